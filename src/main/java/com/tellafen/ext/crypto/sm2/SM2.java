/*
 * Converts keys from the older org2 BouncyCastle EC interfaces into the parameter objects that the
 * current BouncyCastle SM2 engine and signer take, all bound to the sm2p256v1 domain held in CURVE
 * and DOMAIN. Public keys are rebuilt from their coordinates, private keys keep the scalar d, and
 * publicKeyOf derives Q from d for callers that only hold a private key.
 */
package com.tellafen.ext.crypto.sm2;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * BouncyCastle 1.46 的 EC 密钥与 SM2 运算（bcprov-jdk18on）所用密钥参数之间的转换
 */
public class SM2 {

	/**
	 * Shared by the cipher and the signature, so every converted key and every Z_A value uses this
	 * one curve.
	 */
	public static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
	public static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE);

	public static ECPublicKeyParameters publicKey(Key key) throws InvalidKeyException {
		if (key instanceof org2.bouncycastle.jce.interfaces.ECPublicKey) {
			// The old point belongs to a different curve class, so only its affine x and y are
			// carried over and the point is re-created on CURVE.
			org2.bouncycastle.math.ec.ECPoint q = ((org2.bouncycastle.jce.interfaces.ECPublicKey) key).getQ();
			return new ECPublicKeyParameters(CURVE.getCurve().createPoint(q.getX().toBigInteger(),
					q.getY().toBigInteger()), DOMAIN);
		}
		throw new InvalidKeyException("不是SM2公钥");
	}

	/**
	 * Any key that is not an org2 ECPrivateKey, including null, ends in InvalidKeyException rather
	 * than a cast error.
	 */
	public static ECPrivateKeyParameters privateKey(Key key) throws InvalidKeyException {
		if (key instanceof org2.bouncycastle.jce.interfaces.ECPrivateKey) {
			return new ECPrivateKeyParameters(((org2.bouncycastle.jce.interfaces.ECPrivateKey) key).getD(), DOMAIN);
		}
		throw new InvalidKeyException("不是SM2私钥");
	}

	public static ECPublicKeyParameters publicKeyOf(ECPrivateKeyParameters priKey) {
		// Q = d·G, normalized so that its affine coordinates can be read directly when the
		// signature hashes them into Z_A.
		ECPoint q = DOMAIN.getG().multiply(priKey.getD()).normalize();
		return new ECPublicKeyParameters(q, DOMAIN);
	}
}
