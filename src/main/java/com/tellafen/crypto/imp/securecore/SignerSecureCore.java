/*
 * Collects all data passed to signUpdate in memory and signs it in one SecureCore call at
 * signFinal, using the container's SM2 key and the device's current pin. The buffer is emptied
 * after every signFinal and on cancel, so each signature covers only the data since the previous
 * one.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;

import iie.dcs.securecore.excep.SecureCoreException;

import java.io.ByteArrayOutputStream;

/**
 * 以容器的 SM2 签名私钥做 SM3WithSM2 签名，签名值为 DER 编码的 (r, s)
 */
public class SignerSecureCore extends SignerBase {

	private ContainerSecureCore container;

	private ByteArrayOutputStream data = new ByteArrayOutputStream();

	public SignerSecureCore(ContainerSecureCore container, String alg, String type) throws SignException {
		// Matched without regard to case, so "sm3withsm2" is accepted too; anything else fails
		// construction.
		if (!"SM3WithSM2".equalsIgnoreCase(alg)) {
			SignException ex = new SignException();
			ex.setDetailMessage("不支持的签名算法" + alg);
			throw ex;
		}
		this.container = container;
	}

	@Override
	public void signUpdate(byte[] data, int start, int len) throws SignException {
		this.data.write(data, start, len);
	}

	@Override
	public byte[] signFinal() throws SignException {
		DeviceSecureCore device = (DeviceSecureCore) container.getDevice();
		try {
			// Passes the pin stored by the last successful login, or the one given when the device
			// was created, along with the whole buffer.
			return container.mContainer.SKF_ECCSignData(device.pin, data.toByteArray());
		} catch (SecureCoreException e) {
			throw new SignException(e);
		} finally {
			// Runs on failure too, so the data of a failed signature does not carry over into the
			// next one.
			data.reset();
		}
	}

	@Override
	public void cancel() throws SignException {
		data.reset();
	}
}
