/*
 * Base for device errors: each subclass hands its own class to the protected constructors, so
 * CryptoException receives the subclass rather than DeviceException.
 */
package com.tellafen.crypto.exception;

public class DeviceException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(DeviceException.class, "设备异常");
	}

	public DeviceException() {
		super(DeviceException.class);
	}

	public DeviceException(Throwable cause) {
		super(DeviceException.class, cause);
	}

	public DeviceException(String detailMessage, Throwable cause) {
		super(DeviceException.class, cause);
		// The detail text is set only after the superclass constructor returns.
		setDetailMessage(detailMessage);
	}

	protected DeviceException(Class<? extends Throwable> clazz) {
		super(clazz);
	}

	protected DeviceException(Class<? extends Throwable> clazz, Throwable cause) {
		super(clazz, cause);
	}
}
