/*
 * Runs asymmetric encryption or decryption through a JCE Cipher and wraps any failure as
 * AsymCryptException.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;

import javax.crypto.Cipher;

/**
 * 以 JCE Cipher 做非对称加解密
 */
public class JceAsymCrypter implements AsymCrypter {

	private Cipher cipher;

	public JceAsymCrypter(Cipher cipher) {
		this.cipher = cipher;
	}

	@Override
	public byte[] crypt(byte[] data) throws AsymCryptException {
		try {
			// The whole input is processed in one call, so the Cipher must already be initialized
			// by whoever built it; otherwise the resulting error is wrapped.
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}
}
