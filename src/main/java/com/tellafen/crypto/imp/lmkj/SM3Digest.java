/*
 * Hashes a byte array with the digest inherited from the SM3-with-SM2 signature class, after
 * preparing that class for verification with a public key.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.ext.signature.sm2.SM3WithSM2Signature;

import java.security.InvalidKeyException;
import java.security.PublicKey;

public class SM3Digest extends SM3WithSM2Signature{

	public SM3Digest(PublicKey pubKey) throws InvalidKeyException {
		super.engineInitVerify(pubKey);
	}
	
	public byte[] Digest(byte[] buff){
		digest.update(buff,0, buff.length );
		int len = digest.getDigestSize();
		byte[] hash = new byte[len];
		digest.doFinal(hash, 0);
		return hash;
	}

}
