/*
 * Adapts the BouncyCastle SM2Engine to the JCE CipherSpi contract. engineInit picks the direction
 * from the opmode: encrypt and wrap use a converted public key with a random source, and every
 * other mode decrypts with a converted private key. Input from update calls is only buffered, and
 * the whole message is encrypted or decrypted in one processBlock call at doFinal, which then
 * empties the buffer for the next message.
 */
package com.tellafen.ext.crypto.sm2;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * SM2 公钥加密（GM/T 0003.4，密文 C1C2C3），加密用公钥，解密用私钥
 */
public class SM2Cipher extends CipherSpi {

	private SM2Engine engine = new SM2Engine();
	/**
	 * Collects all input between init and doFinal, because SM2 works on the complete message
	 * rather than on blocks.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	@Override
	protected void engineSetMode(String mode) {
	}

	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
	}

	@Override
	protected int engineGetBlockSize() {
		return 0;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		// A fixed 97 bytes are added to the buffered and new input, e.g. 10 buffered plus 5 new
		// bytes gives 112; decryption output is shorter than this bound.
		return buffer.size() + inputLen + 97;
	}

	@Override
	protected byte[] engineGetIV() {
		return null;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	@Override
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		// Drops bytes left over from an earlier, unfinished message before the key changes.
		buffer.reset();
		CipherParameters params;
		if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) {
			// A null SecureRandom is replaced with a new one, because SM2 encryption needs fresh
			// randomness for each message.
			params = new ParametersWithRandom(SM2.publicKey(key), random != null ? random : new SecureRandom());
			engine.init(true, params);
		} else {
			// DECRYPT_MODE, UNWRAP_MODE and any other value fall here and need a private key.
			engine.init(false, SM2.privateKey(key));
		}
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
		// Algorithm parameters are ignored in both overloads; only the key and the random source
		// matter.
		engineInit(opmode, key, random);
	}

	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		buffer.write(input, inputOffset, inputLen);
		// Nothing is produced until doFinal, so update always reports an empty result.
		return new byte[0];
	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		buffer.write(input, inputOffset, inputLen);
		return 0;
	}

	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException {
		// Lets doFinal be called with null input to process only what update buffered.
		if (input != null) {
			buffer.write(input, inputOffset, inputLen);
		}
		byte[] data = buffer.toByteArray();
		// The buffer is emptied before processing, so a failing block still leaves the cipher
		// ready for a new message.
		buffer.reset();
		try {
			return engine.processBlock(data, 0, data.length);
		} catch (Exception e) {
			// Engine errors, such as a corrupted ciphertext, reach the caller as
			// BadPaddingException with the engine's message.
			throw new BadPaddingException(e.getMessage());
		}
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws BadPaddingException {
		byte[] out = engineDoFinal(input, inputOffset, inputLen);
		// The caller's output array must have room for the whole result from its offset on, or
		// arraycopy throws.
		System.arraycopy(out, 0, output, outputOffset, out.length);
		return out.length;
	}
}
