/*
 * Signs either in one call with sign, or step by step with signUpdate over slices of data followed
 * by signFinal; cancel drops a signature in progress.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;

/**
 * 签名器
 */
public interface Signer {

	byte[] sign(byte[] data) throws SignException, LoginException, ConnectionException;

	void signUpdate(byte[] data, int start, int len) throws SignException;

	byte[] signFinal() throws SignException, ConnectionException;

	void cancel() throws SignException;
}
