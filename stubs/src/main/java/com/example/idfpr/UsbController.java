// Stand-in for the MB-10000 USB fingerprint SDK's USB controller (see the class comment).
package com.example.idfpr;

import android.app.Activity;

/**
 * Stand-in for the MB-10000 USB fingerprint SDK's USB controller. The stand-in sensor (libidfpr,
 * see NativeAPI) is always present, so a request is granted at once.
 */
public class UsbController {
	private final ConnectionHandler handler;
	private boolean connected;

	public UsbController(Activity activity, ConnectionHandler handler, int vid, int pid) {
		this.handler = handler;
	}

	public boolean isConnected() {
		return connected;
	}

	public void requestDevice() {
		connected = true;
		handler.onPermissionGranted();
	}

	public void closeDevice() {
		connected = false;
	}
}
