/*
 * A DeviceException for a failed device format, which registers its own message when the class
 * first initializes.
 */
package com.tellafen.crypto.exception;

public class FormatDeviceException extends DeviceException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(FormatDeviceException.class, "格式化设备失败");
	}

	public FormatDeviceException() {
		super(FormatDeviceException.class);
	}

	public FormatDeviceException(Throwable cause) {
		super(FormatDeviceException.class, cause);
	}
}
