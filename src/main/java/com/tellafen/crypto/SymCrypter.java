/*
 * Runs a symmetric cipher in one call, or streams with symCryptUpdate and then symCryptFinal, each
 * writing into dest at off and returning an int count.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.SymCryptException;

/**
 * 对称加解密器
 */
public interface SymCrypter {

	byte[] symCrypt(byte[] data) throws SymCryptException;

	int symCryptUpdate(byte[] src, int start, int len, byte[] dest, int off) throws SymCryptException;

	int symCryptFinal(byte[] src, int start, int len, byte[] dest, int off) throws SymCryptException;
}
