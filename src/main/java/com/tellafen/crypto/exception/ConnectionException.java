/*
 * A DeviceException for connection failures that passes its own class up, so its own registered
 * message applies.
 */
package com.tellafen.crypto.exception;

public class ConnectionException extends DeviceException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(ConnectionException.class, "设备连接异常");
	}

	public ConnectionException() {
		super(ConnectionException.class);
	}

	public ConnectionException(Throwable cause) {
		super(ConnectionException.class, cause);
	}
}
