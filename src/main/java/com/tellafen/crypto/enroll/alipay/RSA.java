/*
 * Signs and verifies order strings with keys given as Base64 text. Both methods catch every
 * exception and signal failure only through their return value.
 */
package com.tellafen.crypto.enroll.alipay;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * 支付宝订单的 RSA 签名与验签（SHA1WithRSA，UTF-8）
 */
public class RSA {

	private static final String SIGN_ALGORITHMS = "SHA1WithRSA";
	private static final String CHARSET = "UTF-8";

	/**
	 * @param content 待签名的订单信息
	 * @param privateKey Base64 的 PKCS#8 私钥
	 * @return Base64 的签名；密钥不可用时为空串
	 */
	public static String sign(String content, String privateKey) {
		try {
			// The key is decoded from Base64 and parsed as PKCS#8 before signing; bad Base64 or
			// key data ends up in the catch.
			PrivateKey priKey = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(privateKey)));
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
			signature.initSign(priKey);
			// Content is signed as UTF-8 bytes, so verification must use the same encoding to
			// match.
			signature.update(content.getBytes(CHARSET));
			return Base64.encode(signature.sign());
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure yields the empty string, so callers cannot tell a bad key from other
			// errors.
			return "";
		}
	}

	/**
	 * @param publicKey Base64 的 X.509 公钥
	 * @return 签名是否正确；任何错误均为 false
	 */
	public static boolean doCheck(String content, String sign, String publicKey) {
		try {
			// The public key must be X.509 encoded; any other format throws and returns false.
			PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey)));
			Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
			signature.initVerify(pubKey);
			signature.update(content.getBytes(CHARSET));
			// A malformed signature throws during decode or verify and is reported as false, the
			// same as a mismatch.
			return signature.verify(Base64.decode(sign));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
