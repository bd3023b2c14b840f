/*
 * Builds a BouncyCastle buffered block cipher from an "algorithm/mode/padding" string and a
 * session key, then streams data through it. symCryptUpdate takes any number of chunks, and
 * symCryptFinal takes the last chunk and writes out the final block or padding. The cipher is
 * keyed once in the constructor, so one instance serves a single encrypt or decrypt direction.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.SymCrypterBase;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * 对称加解密在本机以会话密钥完成（密钥不存入设备）。算法为 DeviceLmkj.supportSymCryptAlgs 所列的
 * “算法/模式/填充”；SSF33 与 SCB2 只有设备硬件实现，创建时即拒绝。
 */
public class SymCrypterLmkj extends SymCrypterBase {

	private BufferedBlockCipher cipher;

	public SymCrypterLmkj(DeviceLmkj device, String alg, boolean encrypt, byte[] key, byte[] iv) {
		super(alg);
		// "AES/CBC/PKCS5Padding" splits into AES, CBC and PKCS5Padding; a bare "AES" has one part
		// and gives a non-CBC cipher without padding.
		String[] parts = alg.split("/");
		BlockCipher engine;
		if (parts[0].equals("DES")) {
			engine = new DESEngine();
		} else if (parts[0].equals("DESede")) {
			engine = new DESedeEngine();
		} else if (parts[0].equals("AES")) {
			engine = AESEngine.newInstance();
		} else if (parts[0].equals("SMS4")) {
			engine = new SM4Engine();
		} else {
			throw new IllegalArgumentException("算法" + alg + "不支持");
		}
		// Any mode other than CBC keeps the plain engine, and then the iv argument is not used.
		boolean cbc = parts.length > 1 && parts[1].equals("CBC");
		if (cbc) {
			engine = CBCBlockCipher.newInstance(engine);
		}
		// PKCS7Padding gives the same padding that Java calls PKCS5Padding. Without padding, the
		// total input must be a whole number of blocks or doFinal fails.
		if (parts.length > 2 && parts[2].equals("PKCS5Padding")) {
			cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
		} else {
			cipher = new DefaultBufferedBlockCipher(engine);
		}
		cipher.init(encrypt, cbc ? new ParametersWithIV(new KeyParameter(key), iv) : new KeyParameter(key));
	}

	@Override
	public int symCryptUpdate(byte[] src, int start, int len, byte[] dest, int off) throws SymCryptException {
		try {
			return cipher.processBytes(src, start, len, dest, off);
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}

	@Override
	public int symCryptFinal(byte[] src, int start, int len, byte[] dest, int off) throws SymCryptException {
		try {
			int n = cipher.processBytes(src, start, len, dest, off);
			// doFinal writes after the n bytes already produced, so dest needs room for both.
			// BouncyCastle resets the cipher after doFinal.
			return n + cipher.doFinal(dest, off + n);
		} catch (Exception e) {
			throw new SymCryptException(e);
		}
	}
}
