/*
 * Signals that no certificate exists; DeviceBase.getSignCert throws it when the index is not
 * found.
 */
package com.tellafen.crypto.exception;

public class NoCertExistException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(NoCertExistException.class, "证书不存在");
	}

	public NoCertExistException() {
		super(NoCertExistException.class);
	}
}
