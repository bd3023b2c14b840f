/*
 * A DeviceException raised when no device exists, registering its own message at class
 * initialization.
 */
package com.tellafen.crypto.exception;

public class NoDeviceExistException extends DeviceException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(NoDeviceExistException.class, "设备不存在");
	}

	public NoDeviceExistException() {
		super(NoDeviceExistException.class);
	}
}
