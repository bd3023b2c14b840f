/*
 * Signals that an install is still in progress; its message is registered at class initialization.
 */
package com.tellafen.crypto.exception;

public class PendingException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(PendingException.class, "正在安装，请稍后重试");
	}

	public PendingException() {
		super(PendingException.class);
	}
}
