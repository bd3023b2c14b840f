/*
 * Signals a failed key pair import; its message is registered at class initialization, with or
 * without a cause.
 */
package com.tellafen.crypto.exception;

public class ImportKeyPairException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(ImportKeyPairException.class, "导入密钥对失败");
	}

	public ImportKeyPairException() {
		super(ImportKeyPairException.class);
	}

	public ImportKeyPairException(Throwable cause) {
		super(ImportKeyPairException.class, cause);
	}
}
