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

	protected ImportKeyPairException(Class<? extends Throwable> clazz) {
		super(clazz);
	}

	protected ImportKeyPairException(Class<? extends Throwable> clazz, Throwable cause) {
		super(clazz, cause);
	}
}
