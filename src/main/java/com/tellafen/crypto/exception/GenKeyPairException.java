package com.tellafen.crypto.exception;

public class GenKeyPairException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(GenKeyPairException.class, "生成密钥对失败");
	}

	public GenKeyPairException() {
		super(GenKeyPairException.class);
	}

	public GenKeyPairException(Throwable cause) {
		super(GenKeyPairException.class, cause);
	}

	protected GenKeyPairException(Class<? extends Throwable> clazz) {
		super(clazz);
	}

	protected GenKeyPairException(Class<? extends Throwable> clazz, Throwable cause) {
		super(clazz, cause);
	}
}
