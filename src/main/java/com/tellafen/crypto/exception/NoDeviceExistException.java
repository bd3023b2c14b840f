package com.tellafen.crypto.exception;

public class NoDeviceExistException extends DeviceException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(NoDeviceExistException.class, "设备不存在");
	}

	public NoDeviceExistException() {
		super(NoDeviceExistException.class);
	}

	public NoDeviceExistException(Throwable cause) {
		super(NoDeviceExistException.class, cause);
	}

	protected NoDeviceExistException(Class<? extends Throwable> clazz) {
		super(clazz);
	}

	protected NoDeviceExistException(Class<? extends Throwable> clazz, Throwable cause) {
		super(clazz, cause);
	}
}
