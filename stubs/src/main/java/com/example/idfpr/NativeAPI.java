// Stand-in for the MB-10000 USB fingerprint SDK's native API (see the class comment).
package com.example.idfpr;

/**
 * Stand-in for the MB-10000 USB fingerprint SDK's native API. Capture, quality and image matching
 * run in the stand-in sensor libidfpr (stubs/src/main/c), whose finger image is the file that the
 * system property fingerprint.image names. Returns 1 on success.
 */
public class NativeAPI {
	static {
		System.loadLibrary("idfpr");
	}

	private UsbController controller;

	public void setController(UsbController controller) {
		this.controller = controller;
	}

	public int FpBegin() {
		return controller != null && controller.isConnected() ? 1 : 0;
	}

	public int FpEnd() {
		return 1;
	}

	/** Fills image (256 x 360) and its size; 1 when a finger was on the sensor. */
	public native int FpCaptureImage(byte[] image, int[] width, int[] height);

	/** score[0] = image quality 0-100. */
	public native int FpGetQualityScore(byte[] image, byte[] score);

	/** score[0] = similarity 0-100 of two images; 1 when they match. */
	public native int FpImageMatch(byte[] image1, byte[] image2, float[] score);
}
