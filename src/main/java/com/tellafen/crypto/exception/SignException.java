/*
 * Signals a failed signing; its message is registered at class initialization.
 */
package com.tellafen.crypto.exception;

public class SignException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(SignException.class, "签名失败");
	}

	public SignException() {
		super(SignException.class);
	}

	public SignException(Throwable cause) {
		super(SignException.class, cause);
	}
}
