/*
 * Signals a failed key pair generation and always wraps the cause.
 */
package com.tellafen.crypto.exception;

public class GenKeyPairException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(GenKeyPairException.class, "生成密钥对失败");
	}

	public GenKeyPairException(Throwable cause) {
		super(GenKeyPairException.class, cause);
	}
}
