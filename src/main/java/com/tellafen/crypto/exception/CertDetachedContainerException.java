/*
 * Signals that a certificate has no associated container; its message is registered when the class
 * first initializes.
 */
package com.tellafen.crypto.exception;

public class CertDetachedContainerException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(CertDetachedContainerException.class, "证书没有关联的容器");
	}

	public CertDetachedContainerException() {
		super(CertDetachedContainerException.class);
	}
}
