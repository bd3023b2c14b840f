package com.tellafen.crypto.exception;

public class NoCertExistException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(NoCertExistException.class, "证书不存在");
	}

	public NoCertExistException() {
		super(NoCertExistException.class);
	}

	public NoCertExistException(Throwable cause) {
		super(NoCertExistException.class, cause);
	}

	protected NoCertExistException(Class<? extends Throwable> clazz) {
		super(clazz);
	}

	protected NoCertExistException(Class<? extends Throwable> clazz, Throwable cause) {
		super(clazz, cause);
	}
}
