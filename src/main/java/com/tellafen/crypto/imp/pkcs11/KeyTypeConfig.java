/*
 * Immutable pair of an algorithm name and a PKCS#11 key type, fixed at construction and exposed
 * through getters only.
 */
package com.tellafen.crypto.imp.pkcs11;

/**
 * 算法名与其 PKCS#11 密钥类型（CKK_...）
 */
public class KeyTypeConfig {

	private String alg;
	private long keyType;

	public KeyTypeConfig(String alg, long keyType) {
		this.alg = alg;
		this.keyType = keyType;
	}

	public String getAlg() {
		return alg;
	}

	public long getKeyType() {
		return keyType;
	}
}
