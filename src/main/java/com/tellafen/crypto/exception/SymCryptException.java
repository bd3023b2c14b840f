/*
 * Signals a failed symmetric encryption or decryption; its message is registered at class
 * initialization.
 */
package com.tellafen.crypto.exception;

public class SymCryptException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(SymCryptException.class, "对称加解密失败");
	}

	public SymCryptException() {
		super(SymCryptException.class);
	}

	public SymCryptException(Throwable cause) {
		super(SymCryptException.class, cause);
	}
}
