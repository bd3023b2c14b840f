/*
 * Base for signers whose one-shot sign feeds the whole array to signUpdate and then returns
 * signFinal, so subclasses implement only the streaming pair.
 */
package com.tellafen.crypto.imp;

import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;

/**
 * 签名器的基类：一次签名即 signUpdate 之后 signFinal
 */
public abstract class SignerBase implements Signer {

	@Override
	public byte[] sign(byte[] data) throws SignException, LoginException, ConnectionException {
		signUpdate(data, 0, data.length);
		return signFinal();
	}
}
