package com.tellafen.ext;

import java.security.Provider;

/**
 * 名为 "BC2" 的 JCA 提供者：SM3WithSM2 签名和 SM2 加密，接受 BouncyCastle 1.46 的 EC 密钥
 */
public class BC2Provider extends Provider {

	private static final long serialVersionUID = 1L;

	public static final String PROVIDER_NAME = "BC2";

	public BC2Provider() {
		super(PROVIDER_NAME, 1.0, "SM2/SM3 provider");
		put("Signature.SM3WithSM2", "com.tellafen.ext.signature.sm2.SM3WithSM2Signature");
		put("Cipher.SM2", "com.tellafen.ext.crypto.sm2.SM2Cipher");
	}
}
