/*
 * Checks a signature with a JCE Signature that was set up for verification before construction,
 * and wraps any failure as VerifyException.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Verifier;
import com.tellafen.crypto.exception.VerifyException;

import java.security.Signature;

/**
 * 以 JCE Signature 验证签名
 */
public class JceVerifier implements Verifier {

	private Signature signature;

	public JceVerifier(Signature signature) {
		this.signature = signature;
	}

	@Override
	public boolean verify(byte[] original, byte[] sign) throws VerifyException {
		try {
			signature.update(original);
			// verify resets the Signature afterwards, so the same object can check another pair
			// next.
			return signature.verify(sign);
		} catch (Exception e) {
			throw new VerifyException(e);
		}
	}
}
