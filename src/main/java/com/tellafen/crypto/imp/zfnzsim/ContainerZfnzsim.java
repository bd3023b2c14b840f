/*
 * Models one named key container on a device and carries its algorithm type, native handle,
 * certificates, cached public keys and key lengths. open and close manage hContainer, which
 * AsymCrypterZfnzsim reads directly. The create methods open the device and log in before building
 * a signer or crypter. Key generation, key import and certificate import pass hContainer to
 * zfnzSimKeyInterface and turn a non-zero status into an exception. getPubKey and getCert answer
 * only from fields filled by the setters and by generateKeyPair, never from the device.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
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

import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class ContainerZfnzsim extends ContainerBase {

	// 签名密钥长度
	private int signKeyLen;
	// 加密密钥长度
	private int cryptKeyLen;
	// 签名证书
	private X509Certificate signX509Cert;
	// 加密证书
	private X509Certificate cryptX509Cert;
	// 签名证书
	private Cert signCert;
	// 加密证书
	private Cert cryptCert;
	// 设备
	public DeviceZfnzsim dev;
	// 码库句柄
	public long hContainer = 0l;

	/**
	 * Public-key caches: RSA keys are held as PublicKey objects and SM2 keys as raw bytes.
	 * getPubKey throws when the requested one is still null.
	 */
	private PublicKey rsaSignPubKey = null;
	private PublicKey rsaCryptPubKey = null;
	private byte[] sm2SignPubKey = null;
	private byte[] sm2CryptPubKey = null;

	// 记录码库名字
	private String containerName;
	// 记录码库算法
	private String type;

	/**
	 * 初始化码库。
	 *
	 * @param devimp
	 *            设备实现类
	 * @param container
	 *            码库名称
	 */
	public ContainerZfnzsim(DeviceZfnzsim devimp, String type, String container, long hCon) {
		super(devimp);
		this.dev = devimp;
		this.type = type;
		this.containerName = container;
		// hCon may be an already opened handle or 0; open replaces it either way.
		this.hContainer = hCon;
	}

	public long open() {
		// The old handle is closed first so that only the newly opened one is kept.
		if (0l != this.hContainer) {
			zfnzSimKeyInterface.closeContainer(hContainer);
		}
		long[] hCon = new long[2];
		long rtn = zfnzSimKeyInterface.openContainer(dev.hApp, containerName, hCon);
		// hCon is a fresh array, so hCon[0] stays 0 unless openContainer writes it. hContainer
		// takes that value whatever rtn is, and callers read rtn for the status.
		hContainer = hCon[0];
		return rtn;

	}

	public long close() {
		long rtn = 0;
		if (0l != this.hContainer) {
			zfnzSimKeyInterface.closeContainer(hContainer);
			// Resetting to 0 makes a second close a no-op; the method returns 0 in every case.
			hContainer = 0l;
		}
		return rtn;
	}

	public X509Certificate getSignX509Cert() {
		return signX509Cert;
	}

	public void setSignX509Cert(X509Certificate signX509Cert) {
		this.signX509Cert = signX509Cert;
		try {
			// If building the CertImp throws, signCert keeps its previous value while signX509Cert
			// already holds the new certificate.
			signCert = new CertImp(this, this.signX509Cert);
		} catch (Exception e) {

		}
	}

	public X509Certificate getCryptX509Cert() {
		return cryptX509Cert;
	}

	public void setCryptX509Cert(X509Certificate cryptX509Cert) {
		this.cryptX509Cert = cryptX509Cert;
		try {
			cryptCert = new CertImp(this, this.cryptX509Cert);
		} catch (Exception e) {

		}
	}

	public void setRSASignPubKey(PublicKey signPubKey) {
		rsaSignPubKey = signPubKey;
	}

	public void setRSACryptPubKey(PublicKey cryptPubKey) {
		rsaCryptPubKey = cryptPubKey;
	}

	public void setSM2SignPubKey(byte[] signPubKey) {
		// The array is copied, so later changes to the caller's array do not reach the cached sign
		// key; the crypt key setter below keeps the caller's reference instead.
		sm2SignPubKey = new byte[signPubKey.length];
		System.arraycopy(signPubKey, 0, sm2SignPubKey, 0, signPubKey.length);
	}

	public void setSM2CryptPubKey(byte[] cryptPubKey) {
		sm2CryptPubKey = cryptPubKey;
	}

	public byte[] getSM2SignPubKey() {
		return sm2SignPubKey;
	}

	public byte[] getSM2CryptPubKey() {
		return sm2CryptPubKey;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public int getKeyLen(boolean sign) {
		// Returns 0 until setKeyLen has been called for that usage.
		return sign ? signKeyLen : cryptKeyLen;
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
		if (sign) {
			if (null == signCert)
				throw new NoCertExistException();
			return signCert;
		} else {
			if (null == cryptCert)
				throw new NoCertExistException();
			return cryptCert;
		}
	}

	@Override
	public String[] supportSignAlgs() {
		// "SM2" maps to SM3WithSM2 and "RSA" to SHA1WithRSA; any other type yields an empty array.
		if ("SM2".equals(type))
			return new String[] { "SM3WithSM2" };
		if ("RSA".equals(type))
			return new String[] { "SHA1WithRSA" };
		else
			return new String[] {};
	}

	@Override
	public Signer createSigner(String signAlg) throws SignException, LoginException, ConnectionException {
		try {
			// The device is opened and logged in only when needed. An open failure surfaces here
			// as SignException, but as ConnectionException in createAsymCrypter.
			if (!this.getDevice().isOpened())
				this.getDevice().open();
		} catch (DeviceOpenException e) {
			e.printStackTrace();
			throw new SignException(e);
		}
		if (!this.getDevice().isLogined())
			this.getDevice().login();

		try {
			return new SignerZfnzsim(this, signAlg, this.type);
		} catch (Exception e) {
			throw new SignException(e);
		}
	}
	
	@Override
	public AsymCrypter createAsymCrypter(boolean encrypt)
			throws AsymCryptException, LoginException, ConnectionException {

		try {
			if (!this.getDevice().isOpened())
				this.getDevice().open();
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
		if (!this.getDevice().isLogined())
			this.getDevice().login();

		try {
			return new AsymCrypterZfnzsim(this, encrypt, this.type);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}

	@Override
	public void setCert(boolean sign, Cert cert) throws ImportCertException, LoginException, ConnectionException {

		DeviceZfnzsim device = (DeviceZfnzsim) this.getDevice();
		if (!device.isLogined())
			device.login();

		try {
			if (sign)
				setSignX509Cert(cert.getX509Certificate());
			else
				setCryptX509Cert(cert.getX509Certificate());
			// The certificate is cached before the import, so it stays set even when the device
			// rejects it. The ImportCertException thrown here is caught just below and wrapped in
			// another.
			if (0 != zfnzSimKeyInterface.ImportCertificate(hContainer, sign, cert.getX509Certificate().getEncoded()))

				throw new ImportCertException();
		} catch (Exception e) {
			throw new ImportCertException(e);
		}
	}

	@Override
	public void generateKeyPair(int keyLen) throws GenKeyPairException, LoginException, ConnectionException {

		DeviceZfnzsim device = (DeviceZfnzsim) this.getDevice();
		if (!device.isLogined())
			this.login();

		// Only "RSA" takes the RSA path; every other type goes to ECC. In both branches the new
		// public key is cached as the sign key.
		if (this.getType().equals("RSA")) {
			try {
				PublicKey pubRet = zfnzSimKeyInterface.GenRSAKeyPair(hContainer, keyLen);
				this.setRSASignPubKey(pubRet);
			} catch (Exception e) {
				throw new GenKeyPairException(e);
			}
		} else {
			try {
				byte[] pubRet = zfnzSimKeyInterface.GenECCKeyPair(hContainer, keyLen,device.getDeviceHandle());
				this.setSM2SignPubKey(pubRet);
			} catch (Exception e) {
				throw new GenKeyPairException(e);
			}
		}
	}

	@Override
	public void importWappedKeyPair(String symAlg, byte[] wappedSymKey, byte[] encryptedPriKey, byte[] cryptPubKey)
			throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException, ConnectionException {

		DeviceZfnzsim device = (DeviceZfnzsim) this.getDevice();
		if (!device.isLogined())
			this.login();
		if(this.getType().equals("RSA"))
		{
			try {
				// The RSA import does not take cryptPubKey; only the ECC branch passes it to the
				// device.
				if (0 != zfnzSimKeyInterface.ImportWrappedRSAKeyPair(hContainer, 0l, wappedSymKey, encryptedPriKey))
					throw new ImportKeyPairException();
			} catch (Exception e) {
				throw new ImportKeyPairException(e);
			}
		}
		else
		{
			try {
				if (0 != zfnzSimKeyInterface.ImportWrappedECCKeyPair(hContainer, 0l, wappedSymKey, encryptedPriKey,cryptPubKey))
					throw new ImportKeyPairException();
			} catch (Exception e) {
				throw new ImportKeyPairException(e);
			}
		}
	}

	@Override
	public void importKeyPair(byte[] priKey, byte[] publicKey) throws ImportKeyPairException, LoginException {

		DeviceZfnzsim device = (DeviceZfnzsim) this.getDevice();
		if (!device.isLogined())
			try {
				// A connection failure during login is printed and the import still goes ahead.
				this.login();
			} catch (ConnectionException e1) {
				e1.printStackTrace();
			}
		
		if (this.getType().equals("RSA")) {
			try {
				if (0 != zfnzSimKeyInterface.ImportRSAKeyPair(device.getDeviceHandle(), hContainer, priKey))
					throw new ImportKeyPairException();
			} catch (Exception e) {
				throw new ImportKeyPairException(e);
			}
		} else {
			try {
				if (0 != zfnzSimKeyInterface.ImportECCKeyPair(device.getDeviceHandle(), hContainer, publicKey, priKey))
					throw new ImportKeyPairException();
			} catch (Exception e) {
				throw new ImportKeyPairException(e);
			}
		}
	}

	@Override
	public byte[] getPubKey(boolean sign) throws ContainerException {
		byte[] pubKeyData = null;
		if (sign) {
			if ("RSA".equals(this.type)) {
				if (null == this.rsaSignPubKey) {
					ContainerException e = new ContainerException();
					e.setDetailMessage("公钥不存在");
					throw e;
				}
				// RSA returns the key's standard encoding, while SM2 returns the cached array
				// itself. A missing key raises ContainerException with a detail message.
				pubKeyData = this.rsaSignPubKey.getEncoded();
				return pubKeyData;
			} else {
				if (null == this.sm2SignPubKey) {
					ContainerException e = new ContainerException();
					e.setDetailMessage("公钥不存在");
					throw e;
				}
				pubKeyData = this.sm2SignPubKey;
				return pubKeyData;
			}
		} else {
			if ("RSA".equals(this.type)) {
				if (null == this.rsaCryptPubKey) {
					ContainerException e = new ContainerException();
					e.setDetailMessage("公钥不存在");
					throw e;
				}
				pubKeyData = this.rsaCryptPubKey.getEncoded();
				return pubKeyData;
			} else {
				if (null == this.sm2CryptPubKey) {
					ContainerException e = new ContainerException();
					e.setDetailMessage("公钥不存在");
					throw e;
				}
				pubKeyData = this.sm2CryptPubKey;
				return pubKeyData;
			}
		}
	}

	public byte[] intToByte(int number) {
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
			// Little-endian order: 0x01020304 becomes {04, 03, 02, 01}. The arithmetic shift only
			// affects bits beyond the four bytes kept, so negative numbers round-trip too.
			b[i] = (byte) (number & 0xff);// 将最低位保存在最低位
			number = number >> 8;// 向右移8位
		}
		return b;
	}

}
