/*
 * Signals a failed signature check and always wraps the cause.
 */
package com.tellafen.crypto.exception;

public class VerifyException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(VerifyException.class, "验证签名失败");
	}

	public VerifyException(Throwable cause) {
		super(VerifyException.class, cause);
	}
}
