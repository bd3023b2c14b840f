/*
 * Signals a failed data operation; its message is registered at class initialization.
 */
package com.tellafen.crypto.exception;

public class DataException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(DataException.class, "数据操作失败");
	}

	public DataException() {
		super(DataException.class);
	}

	public DataException(Throwable cause) {
		super(DataException.class, cause);
	}
}
