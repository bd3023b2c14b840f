/*
 * Signals a configuration error in the crypto module; its message is registered when the class
 * initializes, before first use.
 */
package com.tellafen.crypto.exception;

public class CryptoConfigException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(CryptoConfigException.class, "加密模块配置错误");
	}

	public CryptoConfigException() {
		super(CryptoConfigException.class);
	}

	public CryptoConfigException(Throwable cause) {
		super(CryptoConfigException.class, cause);
	}
}
