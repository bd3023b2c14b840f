/*
 * Named holder for raw symmetric key bytes; the array is stored and returned as the same
 * reference, not copied.
 */
package com.tellafen.crypto;

/**
 * 对称密钥
 */
public class SKey {

	private String name;
	private byte[] key;

	public SKey(String name, byte[] key) {
		this.name = name;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public byte[] getKey() {
		return key;
	}
}
