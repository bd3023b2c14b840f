/*
 * Signals a failure to initialize the assistor; its message is registered at class initialization,
 * with or without a cause.
 */
package com.tellafen.crypto.exception;

public class InitAssistorException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(InitAssistorException.class, "初始化助手失败");
	}

	public InitAssistorException() {
		super(InitAssistorException.class);
	}

	public InitAssistorException(Throwable cause) {
		super(InitAssistorException.class, cause);
	}
}
