/*
 * Binds one named key container to the native handle hContainer and exposes it through the
 * ContainerBase API. The open and close methods manage that handle through zfSimKeyInterface, and
 * the certificate-import, key-generation and key-import calls all pass it to native code. Public
 * keys and certificates are cached in fields: generateKeyPair and the setters fill them, and
 * getPubKey and getCert read them back, throwing when a slot is empty. The type string picks the
 * path: "RSA" selects the RSA native calls, and any other value takes the ECC/SM2 calls.
 * createSigner and createAsymCrypter open the device and log in when needed, then hand this
 * container to the signer or crypter they build.
 */
package com.tellafen.crypto.imp.zfsim;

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

public class ContainerZfsim extends ContainerBase {

	/**
	 * Kept as the concrete device type so open can reach its application handle, hApp.
	 */
	public DeviceZfsim dev;
	private String containerName;
	private String type;
	/**
	 * Zero means no container is open; open and close test this before closing.
	 */
	public long hContainer = 0;

	/**
	 * Exactly one of each RSA/SM2 pair is used, chosen by type; getPubKey reads only the matching
	 * one.
	 */
	private PublicKey rsaSignPubKey = null;
	private PublicKey rsaCryptPubKey = null;
	private byte[] sm2SignPubKey = null;
	private byte[] sm2CryptPubKey = null;

	private X509Certificate signX509Cert;
	private X509Certificate cryptX509Cert;
	/**
	 * Wrapped forms of the two X509 fields, built by the setters and returned by getCert.
	 */
	private Cert signCert;
	private Cert cryptCert;

	private int signKeyLen;
	private int cryptKeyLen;

	public ContainerZfsim(DeviceZfsim device, String type,
			String containerName, long hCon) {
		super(device);
		this.dev = device;
		this.type = type;
		this.containerName = containerName;
		hContainer = hCon;
	}

	/**
	 * Returns the native status code from openContainer, so a nonzero value is the caller's to
	 * check.
	 */
	public long open() {
		// Closes any handle already held so reopening does not leave the old one open.
		if (hContainer != 0) {
			zfSimKeyInterface.closeContainer(hContainer);
		}
		long rtn = 0;
		// The native call writes the new handle into element 0; the rest of the array is not read.
		long[] hCon = new long[2];
		rtn = zfSimKeyInterface.openContainer(dev.hApp, containerName, hCon);
		hContainer = hCon[0];
		return rtn;
	}

	/**
	 * Always returns 0; resetting hContainer lets a later open or close skip the native close.
	 */
	public long close() {
		long rtn = 0;
		if (hContainer != 0) {
			zfSimKeyInterface.closeContainer(hContainer);
			hContainer = 0;
		}
		return rtn;
	}

	public X509Certificate getSignX509Cert() {
		return signX509Cert;
	}

	public void setSignX509Cert(X509Certificate signX509Cert) {
		this.signX509Cert = signX509Cert;
		// If CertImp fails, the exception is dropped and signCert keeps its previous value while
		// signX509Cert already holds the new one.
		try {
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
		this.rsaSignPubKey = signPubKey;
	}

	public void setRSACryptPubKey(PublicKey cryptPubKey) {
		this.rsaCryptPubKey = cryptPubKey;
	}

	/**
	 * Stores a copy of the array, whereas setSM2CryptPubKey below stores the caller's array
	 * itself.
	 */
	public void setSM2SignPubKey(byte[] signPubKey) {
		this.sm2SignPubKey = new byte[signPubKey.length];
		System.arraycopy(signPubKey, 0, this.sm2SignPubKey, 0,
				signPubKey.length);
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

	/**
	 * The sign flag picks the signing slot when true and the encryption slot when false; an unset
	 * slot reads 0.
	 */
	public int getKeyLen(boolean sign) {
		return sign ? signKeyLen : cryptKeyLen;
	}

	public void setKeyLen(boolean sign, int keyLen) {
		if (sign)
			signKeyLen = keyLen;
		else
			cryptKeyLen = keyLen;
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

	/**
	 * Returns one algorithm name per known type and an empty array for any other type.
	 */
	@Override
	public String[] supportSignAlgs() {
		if ("SM2".equals(type)) {
			return new String[] { "SM3WithSM2" };
		} else if ("RSA".equals(type)) {
			return new String[] { "SHA1WithRSA" };
		}
		return new String[] {};
	}

	@Override
	public Signer createSigner(String alg) throws SignException,
			LoginException, ConnectionException {
		// Only a DeviceOpenException is caught here and rethrown as SignException; login failures
		// pass through as declared.
		try {
			if (!this.getDevice().isOpened()) {
				this.getDevice().open();
			}
		} catch (DeviceOpenException e) {
			e.printStackTrace();
			throw new SignException(e);
		}
		if (!this.getDevice().isLogined()) {
			this.getDevice().login();
		}
		try {
			return new SignerZfsim(this, alg, type);
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	@Override
	public AsymCrypter createAsymCrypter(boolean encrypt)
			throws AsymCryptException, LoginException, ConnectionException {
		// Unlike createSigner, any failure while opening is rethrown as ConnectionException.
		try {
			if (!this.getDevice().isOpened()) {
				this.getDevice().open();
			}
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
		if (!this.getDevice().isLogined()) {
			this.getDevice().login();
		}
		try {
			return new AsymCrypterZfsim(this, encrypt, type);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}

	@Override
	public void setCert(boolean sign, Cert cert) throws ImportCertException,
			LoginException, ConnectionException {
		DeviceZfsim device = (DeviceZfsim) getDevice();
		if (!device.isLogined()) {
			device.login();
		}
		// The local certificate is cached before the native import, so it stays set even when the
		// import fails.
		try {
			if (sign) {
				setSignX509Cert(cert.getX509Certificate());
			} else {
				setCryptX509Cert(cert.getX509Certificate());
			}
			long rtnCode = zfSimKeyInterface.ImportCertificate(this.hContainer,
					sign, cert.getX509Certificate().getEncoded());
			if (rtnCode == 0) {
				return;
			}
			// A nonzero native status lands here, and the catch below wraps this exception in a
			// second ImportCertException.
			throw new ImportCertException();
		} catch (Exception e) {
			throw new ImportCertException(e);
		}
	}

	@Override
	public void generateKeyPair(int bit) throws GenKeyPairException,
			LoginException, ConnectionException {
		DeviceZfsim device = (DeviceZfsim) getDevice();
		if (!device.isLogined()) {
			login();
		}
		// Both branches store the new public key in the signing slot; the encryption slots are not
		// touched.
		if (getType().equals("RSA")) {
			try {
				PublicKey key = zfSimKeyInterface.GenRSAKeyPair(hContainer, bit);
				setRSASignPubKey(key);
			} catch (Exception e) {
				throw new GenKeyPairException(e);
			}
		} else {
			try {
				// Besides the container handle, the ECC path also passes the device handle, and
				// its key bytes are copied by setSM2SignPubKey.
				byte[] key = zfSimKeyInterface.GenECCKeyPair(hContainer,
						bit, device.getDeviceHandle());
				setSM2SignPubKey(key);
			} catch (Exception e) {
				throw new GenKeyPairException(e);
			}
		}
	}

	@Override
	public void importWappedKeyPair(String symAlg, byte[] wappedSymKey,
			byte[] encryptedPriKey, byte[] cryptPubKey)
			throws ImportKeyPairException, AsymCryptException,
			SymCryptException, LoginException, ConnectionException {
		DeviceZfsim device = (DeviceZfsim) getDevice();
		if (!device.isLogined()) {
			login();
		}
		// The native calls get 0 as their second argument, and any nonzero status becomes
		// ImportKeyPairException.
		if (getType().equals("RSA")) {
			try {
				if (zfSimKeyInterface.ImportWrappedRSAKeyPair(hContainer, 0,
						wappedSymKey, encryptedPriKey) != 0)
					throw new ImportKeyPairException();
			} catch (Exception e) {
				throw new ImportKeyPairException(e);
			}
		} else {
			try {
				if (zfSimKeyInterface.ImportWrappedECCKeyPair(hContainer, 0,
						wappedSymKey, encryptedPriKey, cryptPubKey) != 0)
					throw new ImportKeyPairException();
			} catch (Exception e) {
				throw new ImportKeyPairException(e);
			}
		}

	}

	@Override
	public void importKeyPair(byte[] privateKey, byte[] publicKey)
			throws ImportKeyPairException, LoginException {
		DeviceZfsim device = (DeviceZfsim) getDevice();
		if (!device.isLogined()) {
			// A ConnectionException during login is printed and swallowed, so the import still
			// goes ahead.
			try {
				login();
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
		}
		// The RSA import passes only privateKey; the ECC import below uses both publicKey and
		// privateKey.
		if (getType().equals("RSA")) {
			try {
				if (zfSimKeyInterface.ImportRSAKeyPair(device.getDeviceHandle(),
						this.hContainer, privateKey) != 0)
					throw new ImportKeyPairException();
			} catch (Exception e) {
				throw new ImportKeyPairException(e);
			}
		} else {
			try {
				if (zfSimKeyInterface.ImportECCKeyPair(device.getDeviceHandle(),
						this.hContainer, publicKey, privateKey) != 0)
					throw new ImportKeyPairException();
			} catch (Exception e) {
				throw new ImportKeyPairException(e);
			}
		}
	}

	/**
	 * RSA keys are returned in the PublicKey's standard encoding, while SM2 keys return the cached
	 * bytes as stored; each empty slot throws ContainerException with the same detail message.
	 */
	@Override
	public byte[] getPubKey(boolean sign) throws ContainerException {
		byte[] encoded;
		if (sign) {
			if ("RSA".equals(type)) {
				if (rsaSignPubKey == null) {
					ContainerException e = new ContainerException();
					e.setDetailMessage("公钥不存在");
					throw e;
				}
				encoded = rsaSignPubKey.getEncoded();
			} else {
				if (sm2SignPubKey == null) {
					ContainerException e = new ContainerException();
					e.setDetailMessage("公钥不存在");
					throw e;
				}
				encoded = sm2SignPubKey;
			}
		} else {
			if ("RSA".equals(type)) {
				if (rsaCryptPubKey == null) {
					ContainerException e = new ContainerException();
					e.setDetailMessage("公钥不存在");
					throw e;
				}
				encoded = rsaCryptPubKey.getEncoded();
			} else {
				if (sm2CryptPubKey == null) {
					ContainerException e = new ContainerException();
					e.setDetailMessage("公钥不存在");
					throw e;
				}
				encoded = sm2CryptPubKey;
			}
		}
		return encoded;
	}

	// Little-endian byte order
	public byte[] intToByte(int value) {
		// Example: 0x12345678 yields {0x78, 0x56, 0x34, 0x12}.
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value & 0xFF);
		bytes[1] = (byte) ((0xFF00 & value) >> 8);
		bytes[2] = (byte) ((0xFF0000 & value) >> 16);
		// The mask is a negative int, so the shift is arithmetic. The byte cast keeps only the low
		// 8 bits, so the top byte still comes out right: -1 yields {0xFF, 0xFF, 0xFF, 0xFF}.
		bytes[3] = (byte) ((0xFF000000 & value) >> 24);
		return bytes;
	}

}
