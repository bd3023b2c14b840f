/*
 * Signals a failed version check; its message is registered at class initialization.
 */
package com.tellafen.crypto.exception;

public class VersionCheckException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(VersionCheckException.class, "版本校验失败");
	}

	public VersionCheckException() {
		super(VersionCheckException.class);
	}
}
