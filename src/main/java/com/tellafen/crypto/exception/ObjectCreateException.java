/*
 * Signals a failure to create an object and always wraps the cause.
 */
package com.tellafen.crypto.exception;

public class ObjectCreateException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(ObjectCreateException.class, "创建对象失败");
	}

	public ObjectCreateException(Throwable cause) {
		super(ObjectCreateException.class, cause);
	}
}
