/*
 * Signals that the user cancelled an operation; its message is registered at class initialization.
 */
package com.tellafen.crypto.exception;

public class CancelException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(CancelException.class, "用户取消操作");
	}

	public CancelException() {
		super(CancelException.class);
	}
}
