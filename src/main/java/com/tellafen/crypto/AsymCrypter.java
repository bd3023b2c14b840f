/*
 * One-shot asymmetric operation; a Container creates it for either encryption or decryption, and
 * crypt applies that direction.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;

/**
 * 非对称加解密器
 */
public interface AsymCrypter {

	byte[] crypt(byte[] data) throws AsymCryptException, ConnectionException;
}
