/*
 * Signals a failure to set a password; its message is registered at class initialization.
 */
package com.tellafen.crypto.exception;

public class SetPasswordException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(SetPasswordException.class, "设置口令失败");
	}

	public SetPasswordException() {
		super(SetPasswordException.class);
	}

	public SetPasswordException(Throwable cause) {
		super(SetPasswordException.class, cause);
	}
}
