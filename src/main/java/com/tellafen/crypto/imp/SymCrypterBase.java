/*
 * Base for symmetric crypters that stores the algorithm name and does one-shot symCrypt with a
 * single symCryptFinal call.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.SymCryptException;

import java.util.Arrays;

/**
 * 对称加解密器的基类：一次加解密即 symCryptFinal
 */
public abstract class SymCrypterBase implements SymCrypter {

	private String alg;

	public SymCrypterBase(String alg) {
		this.alg = alg;
	}

	public String getAlg() {
		return alg;
	}

	@Override
	public byte[] symCrypt(byte[] data) throws SymCryptException {
		// 输出可比输入多出填充和设备返回的余量
		byte[] dest = new byte[data.length + 64];
		// For example, 20 input bytes get an 84-byte buffer; if symCryptFinal reports 32 bytes, a
		// 32-byte copy is returned.
		int len = symCryptFinal(data, 0, data.length, dest, 0);
		return Arrays.copyOf(dest, len);
	}
}
