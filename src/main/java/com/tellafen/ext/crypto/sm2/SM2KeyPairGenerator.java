/*
 * Builds the sm2p256v1 curve parameters in the older org2 BouncyCastle spec types by copying the
 * field characteristic, a, b, generator, order and cofactor from the current library's named
 * curve. The spec is created once on first request and reused, and the two factory methods wrap a
 * private scalar or a public point's coordinates with it so they can become org2 EC keys.
 */
package com.tellafen.ext.crypto.sm2;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

import org2.bouncycastle.jce.spec.ECParameterSpec;
import org2.bouncycastle.jce.spec.ECPrivateKeySpec;
import org2.bouncycastle.jce.spec.ECPublicKeySpec;
import org2.bouncycastle.math.ec.ECCurve;

import java.math.BigInteger;

/**
 * SM2 推荐曲线（GM/T 0003）的参数，以 BouncyCastle 1.46 的 EC 规格给出，用于生成和还原 SM2 密钥
 */
public class SM2KeyPairGenerator {

	/**
	 * Cached after the first GetParameterSpec call; all later callers share this instance.
	 */
	private static ECParameterSpec spec = null;

	/**
	 * Synchronized so that concurrent first calls build the spec only once.
	 */
	public static synchronized ECParameterSpec GetParameterSpec() {
		if (spec == null) {
			X9ECParameters p = GMNamedCurves.getByName("sm2p256v1");
			ECCurve curve = new ECCurve.Fp(p.getCurve().getField().getCharacteristic(),
					p.getCurve().getA().toBigInteger(), p.getCurve().getB().toBigInteger());
			// The generator is rebuilt uncompressed from its affine coordinates, because a point
			// object cannot cross between the two library versions.
			spec = new ECParameterSpec(curve, curve.createPoint(p.getG().getAffineXCoord().toBigInteger(),
					p.getG().getAffineYCoord().toBigInteger(), false), p.getN(), p.getH());
		}
		return spec;
	}

	public static ECPrivateKeySpec CreatePrivateKeySpec(BigInteger d) {
		return new ECPrivateKeySpec(d, GetParameterSpec());
	}

	public static ECPublicKeySpec CreatePublicKeySpec(BigInteger x, BigInteger y) {
		ECParameterSpec s = GetParameterSpec();
		// The point is uncompressed and built directly from the given x and y.
		return new ECPublicKeySpec(s.getCurve().createPoint(x, y, false), s);
	}
}
