/*
 * Signals a failed container operation; its message is registered at class initialization, with or
 * without a cause.
 */
package com.tellafen.crypto.exception;

public class ContainerException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(ContainerException.class, "容器操作失败");
	}

	public ContainerException() {
		super(ContainerException.class);
	}

	public ContainerException(Throwable cause) {
		super(ContainerException.class, cause);
	}
}
