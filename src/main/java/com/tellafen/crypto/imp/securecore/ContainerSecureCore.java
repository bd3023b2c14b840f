/*
 * Represents one key container on a SecureCore device and holds its certificates, cached SM2
 * public-key blobs and key lengths. Operations that touch the device first open it and log in on
 * demand, then call the ILocalContainer handle and turn non-OK result codes into the library's
 * checked exceptions. Signers and asymmetric crypters created here share this object's device and
 * mContainer. getPubKey answers only from in-memory fields set by generateKeyPair or the setters,
 * never from the device.
 */
package com.tellafen.crypto.imp.securecore;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.ContainerBase;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;
import iie.dcs.securecore.excep.SecureCoreException;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

public class ContainerSecureCore extends ContainerBase {

	private int signKeyLen;
	private int cryptKeyLen;

	private Cert signCert;
	private Cert cryptCert;
	private X509Certificate signX509Cert;
	private X509Certificate cryptX509Cert;
	/**
	 * Native container handle; AsymCrypterSecureCore reads it directly, so it must be set before
	 * any crypter runs.
	 */
	public ILocalContainer mContainer = null;

	private String type;

	/**
	 * Cached public-key blobs returned by getPubKey; while null, getPubKey throws
	 * ContainerException.
	 */
	private byte[] sm2SignPubKey = null;
	private byte[] sm2CryptPubKey = null;

	private String containerName;

	public ContainerSecureCore(DeviceSecureCore device, String type, String containerName, ILocalContainer mContainer) {
		super(device);
		this.type = type;
		this.containerName = containerName;
		this.mContainer = mContainer;
	}

	public X509Certificate getSignX509Cert() {
		return signX509Cert;
	}

	/**
	 * Also wraps the certificate as a CertImp, which getCert(true) returns; getCert throws
	 * NoCertExistException while that wrapper is null.
	 */
	public void setSignX509Cert(X509Certificate signX509Cert) {
		this.signX509Cert = signX509Cert;
		try {
			this.signCert = new CertImp(this, this.signX509Cert);
		} catch (Exception e) {
		}
	}

	public X509Certificate getCryptX509Cert() {
		return cryptX509Cert;
	}

	public void setCryptX509Cert(X509Certificate cryptX509Cert) {
		this.cryptX509Cert = cryptX509Cert;
		try {
			this.cryptCert = new CertImp(this, this.cryptX509Cert);
		} catch (Exception e) {
		}
	}

	/**
	 * Stores a copy of the array, whereas setSM2CryptPubKey keeps the caller's array itself, so
	 * later changes by the caller show through only for the crypt key.
	 */
	public void setSM2SignPubKey(byte[] signPubKey) {
		this.sm2SignPubKey = new byte[signPubKey.length];

		System.arraycopy(signPubKey, 0, this.sm2SignPubKey, 0, signPubKey.length);
	}

	public void setSM2CryptPubKey(byte[] cryptPubKey) {
		this.sm2CryptPubKey = cryptPubKey;
	}

	public byte[] getSM2SignPubKey() {
		return this.sm2SignPubKey;
	}

	public byte[] getSM2CryptPubKey() {
		return this.sm2CryptPubKey;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public int getKeyLen(boolean sign) {
		return sign ? this.signKeyLen : this.cryptKeyLen;
	}

	public void setKeyLen(boolean sign, int keyLen) {
		if (sign) {
			this.signKeyLen = keyLen;
		} else {
			this.cryptKeyLen = keyLen;
		}
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Cert getCert(boolean sign) throws NoCertExistException {
		Cert cert;
		if (sign) {
			if (signCert == null) {
				throw new NoCertExistException();
			}
			cert = signCert;
		} else {
			if (cryptCert == null) {
				throw new NoCertExistException();
			}
			cert = cryptCert;
		}
		return cert;
	}

	@Override
	public String[] supportSignAlgs() {
		return "SM2".equals(this.type) ? new String[] { "SM3WithSM2" }
				: ("RSA".equals(this.type) ? new String[] { "SHA1WithRSA" } : new String[] {});
	}

	@Override
	public Signer createSigner(String signAlg) throws SignException, LoginException, ConnectionException {

		// The device is opened, then logged in if needed, before the signer is built. An open
		// failure becomes SignException, while login failures propagate as LoginException or
		// ConnectionException.
		try {
			if (!this.getDevice().isOpened()) {
				this.getDevice().open();
			}
		} catch (DeviceOpenException e1) {
			e1.printStackTrace();
			throw new SignException(e1);
		}
		if (!this.getDevice().isLogined())
			this.getDevice().login();
		try {
			return new SignerSecureCore(this, signAlg, this.type);
		} catch (Exception e) {

			throw new SignException(e);
		}
	}

	@Override
	public AsymCrypter createAsymCrypter(boolean encrypt) throws AsymCryptException, LoginException, ConnectionException {
		try {
			if (!this.getDevice().isOpened()) {
				this.getDevice().open();
			}
		} catch (Exception e) {

			throw new ConnectionException(e);
		}
		// Only decryption logs in here, because it uses the private key and PIN; encryption needs
		// only the public key.
		if (!encrypt) {
			if (!this.getDevice().isLogined())
				this.getDevice().login();
		}
		try {
			return new AsymCrypterSecureCore(this, encrypt, this.type);
		} catch (Exception e) {

			throw new AsymCryptException(e);
		}
	}

	@Override
	public void setCert(boolean sign, Cert cert) throws ImportCertException, LoginException {

		// A ConnectionException during login is reported as LoginException to fit the declared
		// exceptions; a non-OK import result becomes ImportCertException.
		DeviceSecureCore device = (DeviceSecureCore) this.getDevice();
		if (!device.isLogined())
			try {
				device.login();
			} catch (ConnectionException e1) {
				throw new LoginException();
			}
		byte c[] = null;
		try {
			c = cert.getX509Certificate().getEncoded();
		} catch (CertificateEncodingException e) {
			e.printStackTrace();

		}
		ResultCode rtn = mContainer.SKF_ImportCertificate(sign, c);
		if (rtn != ResultCode.SAR_OK) {
			throw new ImportCertException();
		}
	}

	@Override
	public void generateKeyPair(int bitLen) throws GenKeyPairException, LoginException {
		DeviceSecureCore device = (DeviceSecureCore) this.getDevice();
		if (!device.isLogined())
			try {
				device.login();
			} catch (ConnectionException e1) {
				throw new LoginException();
			}

		// The device logs in above when it is not logged in yet, as for setCert.
		if (device.isLogined()) {
			ECCPublicKeyBlob mSignPubKeyBlob = new ECCPublicKeyBlob();
			// The key pair is SM2 whatever bitLen says; bitLen only fills the blob's length field.
			ResultCode code = mContainer.SKF_GenECCKeyPair(SMAlgorithm.SGD_SM2_1.value(), mSignPubKeyBlob);
			if (code != ResultCode.SAR_OK) {
				throw new GenKeyPairException(new CryptoException(code.toString()));
			}
			// Builds a 132-byte blob: a 4-byte bit length, then X right-aligned to end at offset
			// 68 and Y right-aligned to end at offset 132. For example, a 32-byte X lands in bytes
			// 36 to 67 and a 32-byte Y in bytes 100 to 131, with the leading bytes of each 64-byte
			// field left zero.
			byte[] pubkey = new byte[132];
			byte[] x = mSignPubKeyBlob.getXCoordinate();
			byte[] y = mSignPubKeyBlob.getYCoordinate();

			System.arraycopy(Util.intToByte(bitLen), 0, pubkey, 0, 4);
			System.arraycopy(x, 0, pubkey, 68 - x.length, x.length);
			System.arraycopy(y, 0, pubkey, 132 - y.length, y.length);

			// The blob is only cached in memory as the sign public key, which getPubKey(true) then
			// returns.
			this.setSM2SignPubKey(pubkey);
		}
	}

	/**
	 * 不支持导入包装的密钥对，始终抛出异常。
	 */
	@Override
	public void importWappedKeyPair(String symAlg, byte[] wappedSymKey, byte[] encryptedPriKey, byte[] cryptPubKey) throws ImportKeyPairException, AsymCryptException, SymCryptException,
			LoginException {
		throw new ImportKeyPairException();
	}

	@Override
	public void importKeyPair(byte[] encryptedPriKeyBlob, byte[] pubKeyBlob) throws ImportKeyPairException, LoginException {

		try {
			DeviceSecureCore device = (DeviceSecureCore) this.getDevice();
			if (!device.isLogined()) {
				device.login();
			}

			// 数字信封加密算法
			byte[] pubkey = mContainer.SKF_ExportPublicKey(true);// 导出公钥，用于加密会话密钥
			ECCPublicKeyBlob mSignPubKeyBlob = new ECCPublicKeyBlob();
			mSignPubKeyBlob.readFromByteArray(pubkey);
			ECCCipherBlob symKeyCipherBlob = new ECCCipherBlob();
			// A fresh SM4-ECB session key is generated and wrapped under the exported public key.
			// symKeyCipherBlob receives the wrapped key and goes into the envelope so the
			// container can recover it.
			ISessionKey mSessionKey = mContainer.SKF_ECCExportSessionKey(SMAlgorithm.SGD_SM4_ECB.value(), mSignPubKeyBlob, symKeyCipherBlob);
			BlockCipherParam mBlockCipherParam = new BlockCipherParam();
			// Fixed 16-byte IV; with padding off, the 32-byte input below is exactly two 16-byte
			// SM4 blocks.
			mBlockCipherParam.setIV(new byte[] { (byte) 0xd8, (byte) 0xe5, (byte) 0x12, (byte) 0xc0, (byte) 0x87, (byte) 0x6d, (byte) 0xfe, (byte) 0xb1, (byte) 0xd7, (byte) 0x54, (byte) 0xfe,
					(byte) 0xd1, (byte) 0x52, (byte) 0x91, (byte) 0x7c, (byte) 0xf5 });
			mBlockCipherParam.setPaddingType(0);// 不填充
			mBlockCipherParam.setFeedBitLen(1);
			byte[] plain = new byte[32];
			// Takes bytes 36 to 67 of encryptedPriKeyBlob as the 32-byte private key value, so the
			// blob must hold at least 68 bytes; a shorter array throws and is reported as
			// ImportKeyPairException.
			System.arraycopy(encryptedPriKeyBlob, 32 + 4, plain, 0, 32);
			ResultCode rs = mSessionKey.SKF_EncryptInit(mBlockCipherParam);
			if (rs != ResultCode.SAR_OK) {
				ImportKeyPairException ex = new ImportKeyPairException();
				ex.setDetailMessage(rs.toString());
				throw ex;
			}
			byte[] encryptedPriKey = mSessionKey.SKF_Encrypt(plain);// 会话密钥加密后的私钥
			byte[] x = new byte[32];
			byte[] y = new byte[32];

			// 公钥格式：4字节位长 + 64字节X + 64字节Y，各取后32字节
			System.arraycopy(pubKeyBlob, 32 + 4, x, 0, 32);
			System.arraycopy(pubKeyBlob, 32 + 68, y, 0, 32);

			EnvelopedKeyBlob mEnvelopedKeyBlob = new EnvelopedKeyBlob();
			mEnvelopedKeyBlob.getPubKey().setXCoordinate(x);
			mEnvelopedKeyBlob.getPubKey().setYCoordinate(y);
			mEnvelopedKeyBlob.setEncryptedPriKey(encryptedPriKey);
			mEnvelopedKeyBlob.setECCCipherBlob(symKeyCipherBlob);
			mEnvelopedKeyBlob.setSymmAlgID(SMAlgorithm.SGD_SM4_ECB.value());

			// The import passes the device PIN; a non-OK code becomes ImportKeyPairException with
			// the code's text as its detail.
			rs = mContainer.SKF_ImportECCKeyPair(device.pin, mEnvelopedKeyBlob);
			if (rs != ResultCode.SAR_OK) {
				ImportKeyPairException ex = new ImportKeyPairException();
				ex.setDetailMessage(rs.toString());
				throw ex;
			}
		} catch (SecureCoreException e) {
			throw new ImportKeyPairException(e);
		} catch (Exception e) {
			throw new ImportKeyPairException(e);
		}
	}

	@Override
	public byte[] getPubKey(boolean sign) throws ContainerException {

		byte[] pubKey;
		if (sign) {
			if (this.sm2SignPubKey == null) {
				ContainerException ex = new ContainerException();
				ex.setDetailMessage("公钥不存在");
				throw ex;
			}
			pubKey = this.sm2SignPubKey;
		} else {
			if (this.sm2CryptPubKey == null) {
				ContainerException ex = new ContainerException();
				ex.setDetailMessage("公钥不存在");
				throw ex;
			}
			pubKey = this.sm2CryptPubKey;
		}

		return pubKey;
	}

	/**
	 * int到byte[] 由低位到高位
	 * 
	 * @param i
	 *            需要转换为byte数组的整行值。
	 * @return byte数组
	 */
	public byte[] intToByte(int i) {
		// Example: 0x12345678 yields {0x78, 0x56, 0x34, 0x12}.
		byte[] abyte0 = new byte[4];
		abyte0[0] = (byte) (0xff & i);
		abyte0[1] = (byte) ((0xff00 & i) >> 8);
		abyte0[2] = (byte) ((0xff0000 & i) >> 16);
		abyte0[3] = (byte) ((0xff000000 & i) >> 24);
		return abyte0;
	}

	public static int byteToInt(byte[] b) {

		// Reads the bytes little-endian, b[0] being the lowest, so {0x00, 0x01, 0x00, 0x00} gives
		// 256; b must hold at least four bytes.
		int value = 0;
		value += b[0];
		value += b[1] << 8;
		value += b[2] << 16;
		return value + (b[3] << 24);

	}

	/**
	 * RSA公钥{长度，公钥模数，公钥指数} public key blob format
	 */
	public static PublicKey byte2publickey(byte[] publicKeyBlob) {

		// Blob layout: a 4-byte modulus length, a 4-byte exponent length, then a fixed 256-byte
		// modulus at offset 8 and a 4-byte exponent at offset 264. The array must therefore be at
		// least 268 bytes long, and the modulus is always read as 256 bytes.
		int nModuleLen = byteToInt(publicKeyBlob);
		byte[] temp = new byte[4];
		System.arraycopy(publicKeyBlob, 4, temp, 0, 4);
		int nPublicExponentLen = byteToInt(temp);
		byte[] Modulus = new byte[256];
		byte[] PublicExponent = new byte[4];
		// 模数
		System.arraycopy(publicKeyBlob, 8, Modulus, 0, 256);
		// 指数
		System.arraycopy(publicKeyBlob, 264, PublicExponent, 0, 4);
		// The modulus is read as unsigned; the exponent uses the signed constructor, which gives
		// 65537 for the bytes {0x00, 0x01, 0x00, 0x01}.
		BigInteger modulus = new BigInteger(1, Modulus);
		BigInteger exponent = new BigInteger(PublicExponent);
		RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(spec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		// Reached when the platform has no RSA KeyFactory or rejects the key spec.
		return null;
	}

}
