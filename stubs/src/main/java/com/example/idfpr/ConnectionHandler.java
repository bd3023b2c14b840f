// Stand-in for the MB-10000 USB fingerprint SDK's connection callback (see the interface comment).
package com.example.idfpr;

/**
 * Stand-in for the MB-10000 USB fingerprint SDK's connection callback: the results of
 * UsbController.requestDevice().
 */
public interface ConnectionHandler {
	void onPermissionGranted();

	void onPermissionDenied();

	void onDeviceNotFound();
}
