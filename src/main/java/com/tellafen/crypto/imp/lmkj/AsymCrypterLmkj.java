/*
 * Performs asymmetric encryption with a container's public key, or decryption with its private
 * key, through the device's SOF_AppLib. The direction is fixed when the object is built. For SM2
 * containers, ciphertext is converted between the device's fixed byte layout and a DER sequence of
 * r, s, hash and cipher: getAsn1Encrypt runs after encryption and getPlainEncrypt before
 * decryption. A non-zero device return goes to ErrorMessage.checkMessage. A ConnectionException is
 * rethrown as is, and any other exception is wrapped in AsymCryptException.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.util.LogUtil;
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;

public class AsymCrypterLmkj implements AsymCrypter {
	private ContainerLmkj container = null;
	/**
	 * True selects SOF_PublicEncrypt and false selects SOF_PrivateDecrypt on every call to crypt.
	 */
	private boolean encrypt;

	public AsymCrypterLmkj(ContainerLmkj container, boolean encrypt,
			String containerType) {
		this.container = container;
		this.encrypt = encrypt;
	}

	@Override
	public byte[] crypt(byte[] input) throws AsymCryptException,
			ConnectionException {
		try {
			SOF_AppLib app = ((DeviceLmkj) container.getDevice()).getApp();
			byte[] output = null;

			// Null or empty input is rejected before any device call is made.
			if (input == null || input.length <= 0) {
				throw new AsymCryptException();
			} else {
				if (encrypt) {
					// The device writes into this 1024-byte buffer and reports the number of bytes
					// written in inLen[0].
					byte[] ins = new byte[1024];
					int[] inLen = new int[1];
					int rtn = app.SOF_PublicEncrypt(container.getContainerName(), 0, input, input.length, ins, inLen);
					if(rtn != 0){
						ErrorMessage.checkMessage(SOF_DeviceLib.SOF_GetLastError(), (DeviceLmkj)container.getDevice());
						throw new AsymCryptException();
					}
					// For SM2 the raw device layout is re-encoded as DER. Other types return the
					// buffer trimmed to the reported length.
					if("SM2" == container.getType()){
						output = getAsn1Encrypt(ins, inLen[0]);
					}else{
						output = new byte[inLen[0]];
						System.arraycopy(ins, 0, output, 0, inLen[0]);
					}
				} else {
					// SM2 ciphertext arrives as DER and must be unpacked into the device layout
					// before it is decrypted.
					if("SM2" == container.getType()){
						input = getPlainEncrypt(input);
					}
					// The plaintext buffer is as large as the ciphertext, and outLen[0] receives
					// the real plaintext length.
					byte[] outs = new byte[input.length];
					int[] outLen = new int[1];
					
					int rtn = app.SOF_PrivateDecrypt(container.getContainerName(), 0, input, input.length, outs, outLen);
					// A non-zero return is passed to ErrorMessage. Codes it does not recognise end
					// in an AsymCryptException.
					if(rtn != 0){
						int errCode = SOF_DeviceLib.SOF_GetLastError();
						LogUtil.error(container.getType(), "解密失败，错误码:"+errCode);
						ErrorMessage.checkMessage(errCode, (DeviceLmkj)container.getDevice());
						throw new AsymCryptException();
					}
					output = new byte[outLen[0]];
					System.arraycopy(outs, 0, output, 0, outLen[0]);
				}
			}
			return output;
		} catch (ConnectionException e) {
			throw e;
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}

	/*
	 * @param encrypt 设备返回的密文结构 [64(r)+64(s)+32(hash)+4(长度)+cipher.len]
	 */
	private byte[] getAsn1Encrypt(byte[] encrypt, int len) {
				
		// The coordinate size is the signing key length in bytes. For example, a 256-bit key gives
		// 32, so r is read from offset 32 to 63 of its 64-byte field, and s from offset 96 to 127.
		int module = container.getKeyLen(true)/8;
		byte[] rBytes = new byte[module];
		System.arraycopy(encrypt, 64 - module, rBytes, 0, module);

		byte[] sBytes = new byte[module];
		System.arraycopy(encrypt, 128 - module, sBytes, 0, module);

		byte[] hash = new byte[32];
		// After r and s come a 32-byte hash at 128, a 4-byte little-endian cipher length at 160,
		// and the cipher itself from 164.
		System.arraycopy(encrypt, 128, hash, 0, 32);
		
		byte[] lenCipher = new byte[4];
		System.arraycopy(encrypt, 160, lenCipher, 0, 4);
		
		byte[] cipher = new byte[byteToInt(lenCipher)];
		System.arraycopy(encrypt, 164, cipher, 0, cipher.length);
		
		ASN1EncodableVector values = new ASN1EncodableVector();
		values.add(new DERInteger(rBytes));
		values.add(new DERInteger(sBytes));
		values.add(new DEROctetString(hash));
		values.add(new DEROctetString(cipher));

		DERSequence result = new DERSequence(values);

		return result.getDEREncoded();
	}

	/**
	 * Reverses getAsn1Encrypt: it reads r, s, hash and cipher from the DER sequence and lays them
	 * out as the device expects.
	 */
	private byte[] getPlainEncrypt(byte[] encrypt) {
		
		int module = container.getKeyLen(true)/8;
		ASN1Sequence seq = (ASN1Sequence) ASN1Sequence.getInstance(encrypt);

		DERInteger rInt = (DERInteger) DERInteger.getInstance(seq
				.getObjectAt(0));
		DERInteger sInt = (DERInteger) DERInteger.getInstance(seq
				.getObjectAt(1));
		ASN1OctetString dhash = DEROctetString.getInstance(seq.getObjectAt(2));
		ASN1OctetString dcipher = DEROctetString.getInstance(seq.getObjectAt(3));
		
		int cipherLen = dcipher.getOctets().length;
		// The 164-byte header is followed by the cipher. For example, a 16-byte cipher gives a
		// 180-byte buffer.
		int len = cipherLen + 164;
		byte[] result = new byte[len];
		
		// r、s 右对齐写入各自字段，去掉多余的符号字节
		byte[] rBytes = rInt.getValue().toByteArray();
		int rLen = Math.min(rBytes.length, module);
		// Because the array starts zero-filled, a value shorter than the coordinate size keeps
		// leading zeros in its field. For example, a 31-byte r lands at offsets 33 to 63.
		System.arraycopy(rBytes, rBytes.length - rLen, result, 64-rLen, rLen);
		
		byte[] sBytes = sInt.getValue().toByteArray();
		int sLen = Math.min(sBytes.length, module);
		System.arraycopy(sBytes, sBytes.length - sLen, result, 128-sLen, sLen);
		
		byte[] hash = dhash.getOctets();
		System.arraycopy(hash, 0, result, 128, 32);
		
		// intToByte writes little-endian, which matches the order byteToInt reads in
		// getAsn1Encrypt.
		byte[] lenCipher = container.intToByte(cipherLen);
		System.arraycopy(lenCipher, 0, result, 160, 4);
		
		byte[] cipher = dcipher.getOctets();
		System.arraycopy(cipher, 0, result, 164, cipher.length);
		
		return result;
	}

	/**
	 * Each byte is masked with 0xFF so that bytes of 0x80 or more are not sign-extended. For
	 * example, {0x10, 0x01, 0, 0} gives 16 + 256 = 272.
	 */
	public int byteToInt(byte[] bytes) {
		int i = 0;
		// 由低位到高位
		i += bytes[0] & 0xFF;
		i += (bytes[1] & 0xFF) << 8;
		i += (bytes[2] & 0xFF) << 16;
		i += (bytes[3] & 0xFF) << 24;
		return i;
	}
}
