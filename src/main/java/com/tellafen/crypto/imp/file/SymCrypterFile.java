/*
 * Symmetric crypter over a Bouncy Castle JCE Cipher, initialized once in the constructor for
 * encryption or decryption. Update and final calls write into the caller's buffer at the given
 * offset and return the number of bytes written. Any failure, including an output buffer that is
 * too small, is wrapped as SymCryptException.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 以 JCE Cipher 做对称加解密，算法形如 "DESede/CBC/PKCS5Padding"
 */
public class SymCrypterFile extends SymCrypterBase {

	private Cipher cipher;

	public SymCrypterFile(String alg, boolean encrypt, byte[] key, byte[] iv) throws SymCryptException {
		super(alg);
		try {
			cipher = Cipher.getInstance(alg, BouncyCastleProvider.PROVIDER_NAME);
			// The key algorithm is the transformation's first segment, for example DESede from
			// DESede/CBC/PKCS5Padding.
			SecretKeySpec keySpec = new SecretKeySpec(key, alg.split("/")[0]);
			int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			// ECB transformations are meant to be used with a null iv.
			if (iv != null) {
				cipher.init(mode, keySpec, new IvParameterSpec(iv));
			} else {
				cipher.init(mode, keySpec);
			}
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}

	@Override
	public int symCryptUpdate(byte[] src, int start, int len, byte[] dest, int off) throws SymCryptException {
		try {
			return cipher.update(src, start, len, dest, off);
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}

	@Override
	public int symCryptFinal(byte[] src, int start, int len, byte[] dest, int off) throws SymCryptException {
		try {
			// doFinal finishes padding and resets the cipher to its initialized state, so the same
			// object can process another message.
			return cipher.doFinal(src, start, len, dest, off);
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}
}
