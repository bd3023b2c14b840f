/*
 * Signals a failed asymmetric encryption or decryption, with its message registered once when the
 * class initializes.
 */
package com.tellafen.crypto.exception;

public class AsymCryptException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		// Runs at class initialization, before any constructor, so the message exists for every
		// instance.
		ExceptionMessage.setMessage(AsymCryptException.class, "非对称加解密失败");
	}

	public AsymCryptException() {
		super(AsymCryptException.class);
	}

	public AsymCryptException(Throwable cause) {
		super(AsymCryptException.class, cause);
	}
}
