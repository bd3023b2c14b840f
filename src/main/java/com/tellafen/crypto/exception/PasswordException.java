/*
 * A LoginException for a wrong password; the protected constructor lets a subclass pass its own
 * class.
 */
package com.tellafen.crypto.exception;

public class PasswordException extends LoginException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(PasswordException.class, "口令错误");
	}

	public PasswordException() {
		super(PasswordException.class);
	}

	public PasswordException(Throwable cause) {
		super(PasswordException.class, cause);
	}

	protected PasswordException(Class<? extends Throwable> clazz) {
		super(clazz);
	}
}
