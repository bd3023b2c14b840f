/*
 * verify checks a signature over the original data and returns true when it matches.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.VerifyException;

/**
 * 验签器
 */
public interface Verifier {

	boolean verify(byte[] original, byte[] signature) throws VerifyException;
}
