/*
 * Asymmetric crypter for file devices that passes the given Cipher unchanged to JceAsymCrypter.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.imp.JceAsymCrypter;

import javax.crypto.Cipher;

/**
 * 以密钥库中的密钥做非对称加解密，即 JceAsymCrypter
 */
public class AsymCrypterFile extends JceAsymCrypter {

	public AsymCrypterFile(Cipher cipher) {
		super(cipher);
	}
}
