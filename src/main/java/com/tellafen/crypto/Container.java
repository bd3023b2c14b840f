/*
 * A key container on a Device; getDevice leads back to the device that owns it. The boolean flags
 * on getCert, getPubKey and setCert pick the signing pair when true and the encryption pair when
 * false. Signers and asymmetric crypters are created from the container, and most operations
 * declare LoginException, so they may need a prior login on the container or its device.
 * CertDeliverActivity logs in through getDevice before postponing a container.
 */
package com.tellafen.crypto;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;

/**
 * 容器接口：一对签名密钥和一对加密密钥及其证书
 */
public interface Container {

	Device getDevice();

	/** 容器类型，"RSA" 或 "SM2" */
	String getType();

	String[] supportSignAlgs();

	boolean isSupportSignAlg(String signAlgName);

	/**
	 * The no-argument form leaves the signing algorithm to the implementation; the String form
	 * takes a name such as those from supportSignAlgs.
	 */
	Signer createSigner() throws SignException, LoginException, ConnectionException;

	Signer createSigner(String alg) throws SignException, LoginException, ConnectionException;

	AsymCrypter createAsymCrypter(boolean isEncrypt) throws AsymCryptException, LoginException, ConnectionException;

	void login() throws LoginException, ConnectionException;

	void login(Login login) throws LoginException, ConnectionException;

	void generateKeyPair(int bitLength) throws GenKeyPairException, LoginException, ConnectionException;

	Cert getCert(boolean isSignCert) throws NoCertExistException;

	byte[] getPubKey(boolean isSignPublicKey) throws ContainerException;

	void setCert(boolean isSignCert, Cert cert) throws ImportCertException, LoginException, ConnectionException;

	void importKeyPair(byte[] privateKey, byte[] publicKey) throws ImportKeyPairException, LoginException;

	/**
	 * The encryption private key arrives encrypted under a symmetric key of algorithm symAlg that
	 * is itself wrapped, which is why both asymmetric and symmetric errors can arise.
	 */
	void importWappedKeyPair(String symAlg, byte[] wappedSymKey, byte[] encryptedCryptPriKey, byte[] cryptPubKey)
			throws ImportKeyPairException, AsymCryptException, SymCryptException, LoginException, ConnectionException;
}
