/*
 * Signals a failed certificate import; its message is registered at class initialization, with or
 * without a cause.
 */
package com.tellafen.crypto.exception;

public class ImportCertException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(ImportCertException.class, "导入证书失败");
	}

	public ImportCertException() {
		super(ImportCertException.class);
	}

	public ImportCertException(Throwable cause) {
		super(ImportCertException.class, cause);
	}
}
