/*
 * Signer bound to a container whose device is reached through the SOF_AppLib of its DeviceLmkj.
 * signUpdate either buffers SM2 input whole or feeds RSA input into a running SHA-1. signFinal
 * hashes, asks the device to sign under the container name, then converts or trims the output. On
 * device failure it logs the last error code and passes it to ErrorMessage.checkMessage before
 * throwing SignException.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.SignerBase;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DERNull;
import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.asn1.x509.DigestInfo;
import org2.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org2.bouncycastle.crypto.digests.SHA1Digest;

/**
 * 用容器的签名密钥在设备上签名：SM2 在本地以 SM3(Z||M) 求杂凑值，RSA 以 SHA-1 的 DigestInfo，交给设备签名。
 * SM2 签名值由设备的 r、s 字段组成 DER 编码。
 */
public class SignerLmkj extends SignerBase {
	private static final int signFlag = 1;
	private ContainerLmkj container = null;
	private boolean sm2;
	/**
	 * Holds all SM2 input until signFinal, because the SM3 value must cover the whole message; it
	 * is reset after hashing.
	 */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * RSA input is hashed as it arrives. SHA1Digest resets itself in doFinal, so the signer can be
	 * reused.
	 */
	private SHA1Digest sha1 = new SHA1Digest();

	public SignerLmkj(ContainerLmkj container, String alg, String containerType) {
		super();
		this.container = container;
		// The alg argument is ignored; only the container type decides, and any type other than
		// SM2 is handled as RSA.
		this.sm2 = "SM2".equals(containerType);
	}

	@Override
	public void signUpdate(byte[] source, int start, int length) throws SignException {
		try {
			if (sm2) {
				out.write(source, start, length);
			} else {
				sha1.update(source, start, length);
			}
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	@Override
	public byte[] signFinal() throws SignException, ConnectionException {
		try {
			DeviceLmkj device = (DeviceLmkj) container.getDevice();
			SOF_AppLib app = device.getApp();
			byte[] hashVal;
			if (sm2) {
				SM3Digest digest = new SM3Digest(container.getSignX509Cert().getPublicKey());
				hashVal = digest.Digest(out.toByteArray());
				out.reset();
			} else {
				byte[] hash = new byte[sha1.getDigestSize()];
				sha1.doFinal(hash, 0);
				hashVal = new DigestInfo(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, DERNull.INSTANCE), hash)
						.getDEREncoded();
			}
			// The device writes into this 512-byte buffer and reports its actual length in
			// signLen[0].
			byte[] sign = new byte[512];
			int[] signLen = new int[1];
			int rtn = app.SOF_SignData(container.getContainerName(), signFlag, hashVal, hashVal.length, sign, signLen);
			if (rtn != 0) {
				int errCode = SOF_DeviceLib.SOF_GetLastError();
				LogUtil.error(container.getContainerName(), "签名失败，错误码:" + errCode);
				ErrorMessage.checkMessage(errCode, device);
				throw new SignException();
			}
			// RSA output is the first signLen bytes as returned by the device.
			return sm2 ? getAsn1Signature(sign, signLen[0]) : Arrays.copyOf(sign, signLen[0]);
		} catch (ConnectionException e) {
			throw e;
		} catch (SignException e) {
			throw e;
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	/**
	 * @param signature 设备返回的签名值 [r|s]，r、s 各占一半并右对齐
	 */
	private byte[] getAsn1Signature(byte[] signature, int len) {
		// module is the key length in bytes; 256 bits gives 32. With a 128-byte [r|s] output, r is
		// bytes 32 to 63 and s is bytes 96 to 127, each the last 32 bytes of its half.
		int module = container.getKeyLen(true) / 8;
		byte[] r = Arrays.copyOfRange(signature, len / 2 - module, len / 2);
		byte[] s = Arrays.copyOfRange(signature, len - module, len);
		ASN1EncodableVector vector = new ASN1EncodableVector();
		// Sign 1 keeps values with the high bit set positive, so each DER INTEGER gets a leading
		// zero byte where needed.
		vector.add(new DERInteger(new BigInteger(1, r)));
		vector.add(new DERInteger(new BigInteger(1, s)));
		return new DERSequence(vector).getDEREncoded();
	}

	@Override
	public void cancel() throws SignException {
		// Cancel always throws, and any buffered input stays in place.
		SignException ex = new SignException();
		ex.setDetailMessage("不支持取消操作");
		throw ex;
	}
}
