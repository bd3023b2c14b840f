package com.tellafen.crypto.exception;

public class ObjectCreateException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(ObjectCreateException.class, "创建对象失败");
	}

	public ObjectCreateException() {
		super(ObjectCreateException.class);
	}

	public ObjectCreateException(Throwable cause) {
		super(ObjectCreateException.class, cause);
	}

	protected ObjectCreateException(Class<? extends Throwable> clazz) {
		super(clazz);
	}

	protected ObjectCreateException(Class<? extends Throwable> clazz, Throwable cause) {
		super(clazz, cause);
	}
}
