/*
 * Implements SM3withSM2 signing and verification as a JCA SignatureSpi. Each init stores the key,
 * then reset primes the SM3 digest with Z_A, a hash of the user id, curve coefficients, generator
 * and public key, so that message bytes from engineUpdate follow it. engineSign and engineVerify
 * finish the digest into e through hash, which re-primes the digest for the next message, and then
 * apply the SM2 equations over SM2.DOMAIN. Signing also needs the public key for Z_A, so
 * engineInitSign derives it from d.
 */
package com.tellafen.ext.signature.sm2;

import com.tellafen.ext.crypto.sm2.SM2;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * SM3WithSM2 签名（GM/T 0003.2）：e = SM3(Z_A || M)，Z_A 以默认用户标识 "1234567812345678" 计算；
 * 签名值为 DER 编码的 (r, s)
 */
public class SM3WithSM2Signature extends SignatureSpi {

	private static final byte[] USER_ID = "1234567812345678".getBytes();

	/** 已吸收 Z_A 的 SM3 摘要 */
	protected org2.bouncycastle.crypto.Digest digest = new SM3();

	private ECPrivateKeyParameters priKey;
	private ECPublicKeyParameters pubKey;

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		// The key must be set before reset, because reset hashes pubKey into Z_A.
		pubKey = SM2.publicKey(publicKey);
		priKey = null;
		reset();
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		priKey = SM2.privateKey(privateKey);
		// Q is computed from d because Z_A for signing must match the one a verifier builds from
		// the public key.
		pubKey = SM2.publicKeyOf(priKey);
		reset();
	}

	private void reset() {
		digest.reset();
		// ENTL is the user id length in bits as two big-endian bytes: 16 bytes gives 128, encoded
		// as 0x00, 0x80.
		update(new byte[] { (byte) (USER_ID.length * 8 >> 8), (byte) (USER_ID.length * 8) });
		update(USER_ID);
		update(SM2.CURVE.getCurve().getA().getEncoded());
		update(SM2.CURVE.getCurve().getB().getEncoded());
		update(SM2.DOMAIN.getG().getAffineXCoord().getEncoded());
		update(SM2.DOMAIN.getG().getAffineYCoord().getEncoded());
		update(pubKey.getQ().getAffineXCoord().getEncoded());
		update(pubKey.getQ().getAffineYCoord().getEncoded());
		// doFinal yields Z_A and resets the SM3 state, so the update below leaves the digest
		// holding only Z_A as the message prefix.
		byte[] z = new byte[digest.getDigestSize()];
		digest.doFinal(z, 0);
		update(z);
	}

	private void update(byte[] b) {
		digest.update(b, 0, b.length);
	}

	@Override
	protected void engineUpdate(byte b) {
		digest.update(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) {
		digest.update(b, off, len);
	}

	private BigInteger hash() {
		byte[] e = new byte[digest.getDigestSize()];
		digest.doFinal(e, 0);
		// Re-primes the digest right away, so the same object can sign or verify another message
		// without a new init.
		reset();
		return new BigInteger(1, e);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		BigInteger n = SM2.DOMAIN.getN();
		BigInteger e = hash();
		BigInteger d = priKey.getD();
		SecureRandom random = new SecureRandom();
		while (true) {
			// k is drawn from 1 to n-1 on each attempt, with a new value whenever r or s comes out
			// unusable.
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
			BigInteger x1 = SM2.DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
			BigInteger r = e.add(x1).mod(n);
			// r = 0 or r + k = n would make the signature invalid, so another k is tried.
			if (r.signum() == 0 || r.add(k).equals(n)) {
				continue;
			}
			// s = (1 + d)^-1 · (k - r·d) mod n; a zero s also restarts the loop.
			BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
			if (s.signum() != 0) {
				try {
					// r and s are returned as a DER SEQUENCE of two INTEGERs.
					return StandardDSAEncoding.INSTANCE.encode(n, r, s);
				} catch (Exception ex) {
					throw new SignatureException(ex.getMessage());
				}
			}
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		BigInteger n = SM2.DOMAIN.getN();
		BigInteger e = hash();
		BigInteger[] rs;
		try {
			rs = StandardDSAEncoding.INSTANCE.decode(n, sigBytes);
		} catch (Exception ex) {
			// Any signature that does not decode as DER (r, s) for this order n is reported as not
			// matching rather than as an exception.
			return false;
		}
		BigInteger r = rs[0], s = rs[1];
		// t = (r + s) mod n; a zero t is rejected before the point is computed.
		BigInteger t = r.add(s).mod(n);
		if (t.signum() == 0) {
			return false;
		}
		// Computes s·G + t·Q in one pass; the signature holds when (e + x1) mod n equals r.
		ECPoint p = ECAlgorithms.sumOfTwoMultiplies(SM2.DOMAIN.getG(), s, pubKey.getQ(), t).normalize();
		return e.add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
	}

	@Override
	@Deprecated
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		throw new InvalidParameterException();
	}

	@Override
	@Deprecated
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		throw new InvalidParameterException();
	}

	/**
	 * SM3 摘要（bcprov-jdk18on）作为 BouncyCastle 1.46 的 Digest
	 */
	private static class SM3 implements org2.bouncycastle.crypto.Digest {
		/**
		 * Wraps the current library's SM3 so that it satisfies the org2 Digest interface that the
		 * digest field is declared with.
		 */
		private final org.bouncycastle.crypto.digests.SM3Digest sm3 = new org.bouncycastle.crypto.digests.SM3Digest();

		public String getAlgorithmName() { return sm3.getAlgorithmName(); }
		public int getDigestSize() { return sm3.getDigestSize(); }
		public void update(byte in) { sm3.update(in); }
		public void update(byte[] in, int off, int len) { sm3.update(in, off, len); }
		public int doFinal(byte[] out, int off) { return sm3.doFinal(out, off); }
		public void reset() { sm3.reset(); }
	}
}
