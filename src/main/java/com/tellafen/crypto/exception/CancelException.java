package com.tellafen.crypto.exception;

public class CancelException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(CancelException.class, "用户取消操作");
	}

	public CancelException() {
		super(CancelException.class);
	}

	public CancelException(Throwable cause) {
		super(CancelException.class, cause);
	}

	protected CancelException(Class<? extends Throwable> clazz) {
		super(clazz);
	}

	protected CancelException(Class<? extends Throwable> clazz, Throwable cause) {
		super(clazz, cause);
	}
}
