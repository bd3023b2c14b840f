package com.zf.algsoftimp;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Stand-in for ZhongFu's software algorithm library: SM4-ECB by Bouncy Castle.
 */
public class AlgSoftImp {

	/** Encrypts len bytes (whole blocks) of in under the 16-byte key into out; 0, or -1 for a bad length */
	public int sm4_encrypt(byte[] key, byte[] in, int len, byte[] out) {
		if (len % 16 != 0 || out.length < len)
			return -1;
		SM4Engine engine = new SM4Engine();
		engine.init(true, new KeyParameter(key));
		for (int i = 0; i < len; i += 16)
			engine.processBlock(in, i, out, i);
		return 0;
	}
}
