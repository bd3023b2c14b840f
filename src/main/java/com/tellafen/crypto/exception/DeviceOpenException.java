/*
 * A DeviceException for failing to open a device, registering its own message at class
 * initialization.
 */
package com.tellafen.crypto.exception;

public class DeviceOpenException extends DeviceException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(DeviceOpenException.class, "打开设备失败");
	}

	public DeviceOpenException() {
		super(DeviceOpenException.class);
	}

	public DeviceOpenException(Throwable cause) {
		super(DeviceOpenException.class, cause);
	}
}
