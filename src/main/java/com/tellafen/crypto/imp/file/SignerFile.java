/*
 * Wraps a JCE Signature that must already be initialized for signing. Updates and final signing
 * pass straight through, and any failure is wrapped as SignException.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;

import java.security.Signature;

/**
 * 以密钥库中的私钥签名
 */
public class SignerFile extends SignerBase {

	private Signature signature;

	public SignerFile(Signature signature) {
		this.signature = signature;
	}

	@Override
	public void signUpdate(byte[] data, int start, int len) throws SignException {
		try {
			signature.update(data, start, len);
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	@Override
	public byte[] signFinal() throws SignException {
		try {
			return signature.sign();
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	/**
	 * Cancel does nothing, so data already fed in stays in the Signature until sign resets it.
	 */
	@Override
	public void cancel() throws SignException {
	}
}
