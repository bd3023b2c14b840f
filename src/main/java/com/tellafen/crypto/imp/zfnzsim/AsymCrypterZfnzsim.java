/*
 * Encrypts with a container's public key or decrypts with its private key, choosing RSA or SM2
 * from the container's type. crypt first reopens the container. For RSA it builds PKCS#1 type 2
 * padding itself before the raw public-key operation, and strips that padding after private
 * decryption. For SM2 it converts between the device's cipher blob and a DER sequence of X, Y,
 * hash and cipher, using getAsn1Encrypt and getCipherBlob. Any non-zero native status becomes an
 * AsymCryptException, and the direction fixed in the constructor holds for the crypter's whole
 * life.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.zf.nzsmart.SmartCTCAPI;

import java.security.SecureRandom;

import org2.bouncycastle.asn1.ASN1EncodableVector;
import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.asn1.DEROctetString;
import org2.bouncycastle.asn1.DERSequence;

public class AsymCrypterZfnzsim implements AsymCrypter {
	/**
	 * 非对称数据处理器关联的码库实现
	 */
	private ContainerZfnzsim container = null;

	/**
	 * 加密模式
	 */
	private boolean encrypt;

	/**
	 * 构建非对称加解密处理器
	 *
	 * @param container
	 * 非对称加解密处理器关联的码库实现
	 * @param encrypt
	 * 加密模式
	 * @param containerType
	 * 是否为RSA/SM2算法
	 */
	public AsymCrypterZfnzsim(ContainerZfnzsim container, boolean encrypt, String containerType) 
	{

		// Only the container and the direction are kept; the algorithm is read again from
		// container.getType() on each call.
		this.container = container;
		this.encrypt = encrypt;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.tellafen.crypto.AsymCrypter#crypt(byte[])
	 */
	@Override
	public byte[] crypt(byte data[]) throws AsymCryptException,
			ConnectionException {
		try {
			byte dataRtn[];
			// Null or empty input is rejected before the container is touched.
			if (null == data || data.length <= 0)
				throw new AsymCryptException();
			// open closes any handle the container already holds and opens a new one, so every
			// hContainer use below refers to the handle opened for this call.
			container.open();
			if (encrypt) {
				long lenBlob[] = new long[2];
				// The first call passes a null buffer and only learns the blob size in lenBlob[0];
				// the second call fills a buffer of that size.
				if (zfnzSimKeyInterface.ExportPublicKeyBlob(container.hContainer, container.getType(), false, null, lenBlob) != 0){
					throw new AsymCryptException();
				}
				byte publicKeyBlob[] = new byte[(int) lenBlob[0]];	
				
				if (zfnzSimKeyInterface.ExportPublicKeyBlob(container.hContainer, container.getType(), false, publicKeyBlob, lenBlob) != 0){
					throw new AsymCryptException();
				}
				if (!"SM2".equals(container.getType())) {
					SmartCTCAPI.RSAPUBLICKEYBLOB[] blobKey = new SmartCTCAPI.RSAPUBLICKEYBLOB[1];
					zfnzSimKeyInterface.Byte2RSAPublickeyBlob(publicKeyBlob, blobKey);

					// A 2048-bit key gives moduleLen 256, so at most 245 data bytes fit: 11 bytes
					// go to 00 02, at least eight random bytes and the 00 separator.
					int moduleLen = (int) blobKey[0].BitLen / 8;
					if (data.length > (moduleLen - 11))
						throw new AsymCryptException();
					// PKCS#1 v1.5 type 2 padding: 00 02 <non-zero random> 00 <data>
					byte p1padding[] = new byte[moduleLen];
					p1padding[0] = 0;
					p1padding[1] = 2;
					SecureRandom random = new SecureRandom();
					// nextInt(0xFF)+1 yields 1..255, so no random byte can be mistaken for the
					// separator. With moduleLen 256 and 245 data bytes, indices 2..9 are random,
					// index 10 is 0 and the data starts at 11.
					for (int i = 2; i < moduleLen - 1 - data.length; i++)
						p1padding[i] = (byte) (random.nextInt(0xFF) + 1);
					p1padding[moduleLen - 1 - data.length] = 0;
					System.arraycopy(data, 0, p1padding, moduleLen - data.length, data.length);
					long outputlen[] = new long[2];
					// Same size-then-fill pattern: the null output buffer only asks for the
					// ciphertext length.
					if (0 != zfnzSimKeyInterface.RSAPublicEncrypt(container.dev.getDeviceHandle(), container.getType(), blobKey[0], p1padding, p1padding.length, null, outputlen))
						throw new AsymCryptException();
					byte output[] = new byte[(int) outputlen[0]];
					if (0 != zfnzSimKeyInterface.RSAPublicEncrypt(container.dev.getDeviceHandle(), container.getType(), blobKey[0], p1padding, p1padding.length, output, outputlen)){
						throw new AsymCryptException();
					}
					else {
						dataRtn = new byte[(int) outputlen[0]];
						System.arraycopy(output, 0, dataRtn, 0, (int) outputlen[0]);
						return dataRtn;
					}
				} else {
					SmartCTCAPI.ECCCIPHERBLOB blob = new SmartCTCAPI.ECCCIPHERBLOB();
					// The device writes its result into blob, which is then DER-encoded for the
					// caller.
					if (0 != zfnzSimKeyInterface.EccPublicEncrypt(container.dev.getDeviceHandle(), container.getType(), publicKeyBlob, lenBlob, data, data.length, blob)) {
						throw new AsymCryptException();
					} else {
						dataRtn = getAsn1Encrypt(blob);
						return dataRtn;
					}
				}
			} else {
				if (!"SM2".equals(container.getType())) {
					long outputLen[] = new long[2];
					
					if (zfnzSimKeyInterface.RSAPrivateDecrypt(container.hContainer, data, data.length, null, outputLen) != 0){
						throw new AsymCryptException();
					}
					byte output[] = new byte[(int) outputLen[0]];	
					if (zfnzSimKeyInterface.RSAPrivateDecrypt(container.hContainer, data, data.length, output, outputLen) != 0){
						throw new AsymCryptException();
					}
					// skip the padding up to the zero separator
					int i = 2;
					while (i < outputLen[0]) {
						if (output[i] == 0)
							break;
						else
							i++;
					}
					dataRtn = new byte[(int) outputLen[0] - 1 - i];
					System.arraycopy(output, i + 1, dataRtn, 0, (int) outputLen[0] - 1 - i);
					return dataRtn;
				} else {
					SmartCTCAPI.ECCCIPHERBLOB blobCipher = getCipherBlob(data);
					// The buffer is sized to the whole DER input, which holds the cipher octets
					// plus the point, the hash and the encoding headers.
					byte output[] = new byte[data.length];
					long outputLen[] = new long[1];
					if (0 != zfnzSimKeyInterface.ECCPrivateDecrypt(container.hContainer, blobCipher, output, outputLen)) {
						throw new AsymCryptException();
					} else {
						dataRtn = new byte[(int) outputLen[0]];
						System.arraycopy(output, 0, dataRtn, 0, (int) outputLen[0]);
						return dataRtn;
					}
				}
			}
		} catch (ConnectionException ce) {
			throw ce;
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}
	
	/**
	 * Produces SEQUENCE { INTEGER x, INTEGER y, OCTET STRING hash, OCTET STRING cipher }, the same
	 * field order getCipherBlob reads back by index.
	 */
	private byte[] getAsn1Encrypt(SmartCTCAPI.ECCCIPHERBLOB blob) {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(new DERInteger(blob.XCoordinate));
		vector.add(new DERInteger(blob.YCoordinate));
		vector.add(new DEROctetString(blob.HASH));
		vector.add(new DEROctetString(blob.Cipher));
		DERSequence result = new DERSequence(vector);
		return result.getDEREncoded();
	}

	private SmartCTCAPI.ECCCIPHERBLOB getCipherBlob(byte[] data) {
		SmartCTCAPI.ECCCIPHERBLOB cipherBlob = new SmartCTCAPI.ECCCIPHERBLOB();
		int keylen = container.getKeyLen(true) / 8;
		ASN1Sequence p = ASN1Sequence.getInstance(data);
		DERInteger x = DERInteger.getInstance(p.getObjectAt(0));
		DERInteger y = DERInteger.getInstance(p.getObjectAt(1));
		ASN1OctetString hash = DEROctetString.getInstance(p.getObjectAt(2));
		ASN1OctetString cipher = DEROctetString.getInstance(p.getObjectAt(3));
		int cipherlen = cipher.getOctets().length;
		cipherBlob.XCoordinate = new byte[64];
		byte[] xBytes = x.getValue().toByteArray();
		// Coordinates are right-aligned into 64-byte fields with leading zeros; a 32-byte x lands
		// at offsets 32..63.
		System.arraycopy(xBytes, 0, cipherBlob.XCoordinate, 64 - xBytes.length, xBytes.length);
		cipherBlob.YCoordinate = new byte[64];
		byte[] yBytes = y.getValue().toByteArray();
		System.arraycopy(yBytes, 0, cipherBlob.YCoordinate, 64 - yBytes.length, yBytes.length);
		cipherBlob.HASH = hash.getOctets();
		// CipherLen is set from the octet count so the device knows how much of Cipher to use.
		cipherBlob.CipherLen = cipherlen;
		cipherBlob.Cipher = cipher.getOctets();
		return cipherBlob;
	}

}
