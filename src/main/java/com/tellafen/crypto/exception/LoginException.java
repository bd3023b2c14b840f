/*
 * Signals a failed login and, like DeviceException, offers protected constructors so subclasses
 * pass their own class.
 */
package com.tellafen.crypto.exception;

public class LoginException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(LoginException.class, "登录失败");
	}

	public LoginException() {
		super(LoginException.class);
	}

	public LoginException(Throwable cause) {
		super(LoginException.class, cause);
	}

	/**
	 * Used by PasswordException so CryptoException receives the subclass rather than
	 * LoginException.
	 */
	protected LoginException(Class<? extends Throwable> clazz) {
		super(clazz);
	}

	protected LoginException(Class<? extends Throwable> clazz, Throwable cause) {
		super(clazz, cause);
	}
}
