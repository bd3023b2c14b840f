package com.tellafen.crypto.exception;

public class PendingException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(PendingException.class, "正在安装，请稍后重试");
	}

	public PendingException() {
		super(PendingException.class);
	}

	public PendingException(Throwable cause) {
		super(PendingException.class, cause);
	}

	protected PendingException(Class<? extends Throwable> clazz) {
		super(clazz);
	}

	protected PendingException(Class<? extends Throwable> clazz, Throwable cause) {
		super(clazz, cause);
	}
}
