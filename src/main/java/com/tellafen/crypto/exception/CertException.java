/*
 * Signals a malformed certificate and always wraps the underlying cause.
 */
package com.tellafen.crypto.exception;

public class CertException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(CertException.class, "证书格式错误");
	}

	public CertException(Throwable cause) {
		super(CertException.class, cause);
	}
}
