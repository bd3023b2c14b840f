/*
 * Signals a failed key operation; its message is registered once at class initialization.
 */
package com.tellafen.crypto.exception;

public class KeyException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(KeyException.class, "密钥操作失败");
	}

	public KeyException() {
		super(KeyException.class);
	}

	public KeyException(Throwable cause) {
		super(KeyException.class, cause);
	}
}
