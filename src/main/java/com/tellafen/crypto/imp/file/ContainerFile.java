/*
 * Backs a key container with a password-protected Java KeyStore owned by the DeviceFile from
 * getDevice, using RSA or SM2 keys as chosen by the type string. For RSA, generating or importing
 * a pair stores the private key under a fixed device alias, paired with a short-lived self-signed
 * certificate from makeCert. setCert then moves that key under an alias equal to the certificate
 * serial number and writes both the keystore file and the device config. Signers and decrypters
 * use private-key entries loaded lazily from the keystore by alias, while encryption uses the
 * public key of cryptCert. In the SM2 branches, generated or imported pairs are kept only in the
 * instance fields.
 */
package com.tellafen.crypto.imp.file;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.SymCrypter;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportCertException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NotFindObjectException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.CertImp;
import com.tellafen.crypto.imp.ContainerBase;
import com.tellafen.crypto.util.LogUtil;
import com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;

import org2.bouncycastle.asn1.DERSequence;
import org2.bouncycastle.asn1.x509.GeneralName;
import org2.bouncycastle.asn1.x509.GeneralNames;
import org2.bouncycastle.asn1.x509.KeyPurposeId;
import org2.bouncycastle.jce.X509KeyUsage;
import org2.bouncycastle.jce.X509Principal;
import com.tellafen.ext.BC2Provider;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.jce.spec.ECPrivateKeySpec;
import org2.bouncycastle.jce.spec.ECPublicKeySpec;
import org2.bouncycastle.x509.X509V3CertificateGenerator;

public class ContainerFile extends ContainerBase
{
	/**
	 * Provider name for the RSA and EC key generators and factories; the static block registers
	 * that provider.
	 */
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
	
	/**
	 * Pairs generated or imported by this instance; they stay null for a container built around an
	 * existing keystore. getPubKey, setCert and decryptWappedSymKey read them.
	 */
	private KeyPair cryptKeyPair;
	private KeyPair signKeyPair;
	/**
	 * Keystore aliases. After generation or import they hold the DeviceFile constants, and the
	 * lazy entry getters look up entries by them.
	 */
	private String cryptAlias;
	private String signAlias;
	private X509Certificate cryptCert;
	private X509Certificate signCert;
	/**
	 * Cached private-key entries, filled on first lookup or replaced by setCert.
	 */
	private java.security.KeyStore.PrivateKeyEntry signEntry;
	private java.security.KeyStore.PrivateKeyEntry cryptEntry;
	/**
	 * Exactly "RSA" selects the RSA paths in most methods; any other value takes the SM2 paths.
	 */
	private String type;
	private X509Certificate rootCert;

	/**
	 * Runs once per class load, so the "BC" lookups and the SM2 cipher requested from the "BC2"
	 * provider resolve.
	 */
	static
	{
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new BC2Provider());
	}
	
	/**
	 * Builds a self-signed certificate whose issuer and subject are the same fixed name, signed
	 * with the given pair's private key. The certificate is checked for current validity and
	 * verified against the public key, then kept in rootCert as well as returned.
	 */
	private X509Certificate makeCert(KeyPair caPair) throws Exception
	{
		try
		{
			Vector ord = new Vector();
			Vector values = new Vector();
			
	        ord.addElement(X509Principal.CN);	
			ord.addElement(X509Principal.C);
			ord.addElement(X509Principal.O);
			ord.addElement(X509Principal.L);
			ord.addElement(X509Principal.ST);
			
	        values.addElement("root");	
	        values.addElement("CN");
	        values.addElement("exampleorg");
	        values.addElement("examplecity");
	        values.addElement("exampleprovince");
	        
	        X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
	        certGen.setSerialNumber(BigInteger.valueOf(1));  
	        certGen.setIssuerDN(new X509Principal(ord, values));  
	        // The validity window runs from 50,000 ms before now to 50,000 ms after, so it lasts
	        // 100 seconds in total.
	        certGen.setNotBefore(new Date(System.currentTimeMillis()-50000));  
	        certGen.setNotAfter(new Date(System.currentTimeMillis()+50000));  
	        certGen.setSubjectDN(new X509Principal(ord, values));
	        certGen.setPublicKey(caPair.getPublic());  
	        certGen.setSignatureAlgorithm(this.type.equals("RSA") ? "SHA1WithRSAEncryption" : "SM3WithSM2");
	        certGen.addExtension("2.5.29.15",true,new X509KeyUsage(X509KeyUsage.digitalSignature 
	        		| X509KeyUsage.nonRepudiation | X509KeyUsage.keyCertSign | X509KeyUsage.cRLSign));
	        certGen.addExtension("2.5.29.37",true,new DERSequence(KeyPurposeId.anyExtendedKeyUsage));
	        certGen.addExtension("2.5.29.17",true,new GeneralNames(new GeneralName(1, "root@test.test")));
			rootCert = certGen.generate(caPair.getPrivate());
			rootCert.checkValidity(new Date());
			rootCert.verify(caPair.getPublic());
			return rootCert;
		}
		catch (Exception e)
		{
			// Logs the failure and rethrows the same exception, so callers wrap it themselves.
			LogUtil.error("RSACertSigner", "Generate CA cert failed:" + e.getMessage());
			throw e;
		}	
	}
	
	/**
	 * With no type given, the container uses RSA.
	 */
	public ContainerFile(Device dev)
	{
		super(dev);
		this.type = "RSA";
	}
	
	public ContainerFile(Device dev, String type)
	{
		super(dev);
		this.type = type;
	}
	
    public String getSignAlias()
    {
		return this.signAlias;
	}

	public void setSignAlias(String signAlias)
	{
		this.signAlias = signAlias;
	}

	public String getCryptAlias()
	{
		return this.cryptAlias;
	}

	public void setCryptAlias(String cryptAlias)
	{
		this.cryptAlias = cryptAlias;
	}

	public X509Certificate getSignCert()
	{
		return this.signCert;
	}

	public void setSignCert(X509Certificate signCert)
	{
		this.signCert = signCert;
	}

	public X509Certificate getCryptCert()
	{
		return this.cryptCert;
	}

	public void setCryptCert(X509Certificate cryptCert)
	{
		this.cryptCert = cryptCert;
	}

	/**
	 * Prefers the signing certificate's subject, falls back to the encryption certificate, and
	 * returns an empty string when neither is set.
	 */
	public String getContainerSubjectName()
	{
		return signCert != null ? signCert.getSubjectDN().toString()
				: cryptCert != null ? cryptCert.getSubjectDN().toString() : "";
	}
	
	public boolean hasCert(boolean isSignCert)
	{
		return isSignCert ? signCert != null : cryptCert != null;
	}

	@Override
	public String getType()
	{
		return this.type;
	}

	/**
	 * Wraps the requested certificate in a CertImp bound to this container, or throws
	 * NoCertExistException when that field is null.
	 */
	@Override
	public Cert getCert(boolean isSignCert) throws NoCertExistException
	{
		CertImp cert = null;
		if (isSignCert)
		{
			if (signCert == null)
			{
				throw new NoCertExistException();
			}
			cert = new CertImp(this, signCert);
		}
		else
		{
			if (cryptCert == null)
			{
				throw new NoCertExistException();
			}
			cert = new CertImp(this, cryptCert);
		}
		return cert;
	}
	
	/**
	 * Loads the entry once, using the device password. Any exception, including a failed cast, is
	 * swallowed and leaves the field null, so the lookup is tried again on the next call. Returns
	 * null when no alias is set.
	 */
	public java.security.KeyStore.PrivateKeyEntry getSignEntry()
	{
		if (this.signEntry == null && this.signAlias != null)
		{
			DeviceFile d = (DeviceFile) getDevice();
			try
			{
				this.signEntry = (java.security.KeyStore.PrivateKeyEntry) d.getKeyStore().getEntry(this.signAlias, new java.security.KeyStore.PasswordProtection(d.getPassword().toCharArray()));
			}
			catch (Exception e)
			{}
		}
		return this.signEntry;
	}
	
	/**
	 * Same lazy lookup as getSignEntry, but for the encryption alias.
	 */
	public java.security.KeyStore.PrivateKeyEntry getCryptEntry()
	{
		if (this.cryptEntry == null && this.cryptAlias != null)
		{
			DeviceFile d = (DeviceFile) getDevice();
			try
			{
				this.cryptEntry = (java.security.KeyStore.PrivateKeyEntry) d.getKeyStore().getEntry(this.cryptAlias, new java.security.KeyStore.PasswordProtection(d.getPassword().toCharArray()));
			}
			catch (Exception e)
			{}
		}
		return this.cryptEntry;
	}
	
	/**
	 * Returns one algorithm name, chosen by type.
	 */
	@Override
	public String[] supportSignAlgs()
	{
		return this.type.equals("RSA") ? new String[] { "SHA1WithRSA" }
				: new String[] { "SM3WithSM2" };
	}
	
	/**
	 * Logs in first, then initializes a JCA Signature with the stored signing key. The algorithm
	 * name goes to Signature.getInstance without being checked against supportSignAlgs, and a
	 * missing entry becomes a SignException.
	 */
	@Override
	public Signer createSigner(String signAlg) throws SignException, LoginException, ConnectionException
	{
		login();
		java.security.KeyStore.PrivateKeyEntry signEntry = getSignEntry();
		if (signEntry == null)
		{
			throw new SignException(new NotFindObjectException("签名密钥"));
		}
		try
		{
			java.security.Signature sign = Signature.getInstance(signAlg);
			sign.initSign(signEntry.getPrivateKey());
			return new SignerFile(sign);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new SignException(e);
		}
		catch (InvalidKeyException e)
		{
			throw new SignException(e);
		}
	}
	
	/**
	 * Encryption uses only the public key of cryptCert, so it skips login; decryption logs in to
	 * reach the private key. Every failure, including a null certificate or entry, is wrapped as
	 * AsymCryptException.
	 */
	@Override
	public AsymCrypter createAsymCrypter(boolean isEncrypt) throws AsymCryptException, LoginException, ConnectionException
	{
		if (!isEncrypt)
		{
			login();
		}
		
		try
		{
			Cipher cipher = null;
			if (type.equals("RSA"))
			{
				cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			}
			else
			{
				cipher = Cipher.getInstance("SM2", "BC2");
			}
			
			if (isEncrypt)
			{
				cipher.init(Cipher.ENCRYPT_MODE, this.cryptCert.getPublicKey());
			}
			else
			{
				cipher.init(Cipher.DECRYPT_MODE, getCryptEntry().getPrivateKey());
			}
			return new AsymCrypterFile(cipher);
		}
		catch (Exception e)
		{
			throw new AsymCryptException(e);
		}
	}
	
	/**
	 * Attaches the certificate to a stored private key as a one-element chain, re-keys the entry
	 * by the certificate serial number, then persists everything. A login only happens when the
	 * device is not already logged in.
	 */
	@Override
	public void setCert(boolean isSignKey, Cert cert) throws ImportCertException, LoginException
	{
		try
		{
			if (!getDevice().isLogined())
			{
				login();
			}
			
			DeviceFile d = (DeviceFile)getDevice();
			
			X509Certificate[] xc = new X509Certificate[1];
			xc[0] = cert.getX509Certificate();
			
			if (isSignKey) {
				// An entry under the generated alias is replaced by one keyed by the certificate
				// serial number in decimal. This branch takes the private key from signKeyPair
				// held by this instance, else (a container listed anew) from that entry.
				if (d.getKeyStore().containsAlias(DeviceFile.SIGN_ALIAS)) {
					this.signEntry = new java.security.KeyStore.PrivateKeyEntry(signKeyPair != null ? signKeyPair.getPrivate() : (PrivateKey) d.getKeyStore().getKey(DeviceFile.SIGN_ALIAS, d.getPassword().toCharArray()), xc);
					d.getKeyStore().deleteEntry(DeviceFile.SIGN_ALIAS);
					d.getKeyStore().setEntry(cert.getSerialNumber().toString(), this.signEntry, new java.security.KeyStore.PasswordProtection(d.getPassword().toCharArray()));
				} else {
					this.signEntry = new java.security.KeyStore.PrivateKeyEntry(signKeyPair != null ? signKeyPair.getPrivate() : getSignEntry().getPrivateKey(), xc);
					// A stored entry of this container is replaced, as under the generated alias.
					if (signAlias != null) d.getKeyStore().deleteEntry(signAlias);
					d.getKeyStore().setEntry(cert.getSerialNumber().toString(), this.signEntry, new java.security.KeyStore.PasswordProtection(d.getPassword().toCharArray()));
				}
			} else {
				// Mirrors the signing branch, using the encryption alias, pair and entry.
				if (d.getKeyStore().containsAlias(DeviceFile.CRYPT_ALIAS)) {
					this.cryptEntry = new java.security.KeyStore.PrivateKeyEntry(cryptKeyPair != null ? cryptKeyPair.getPrivate() : (PrivateKey) d.getKeyStore().getKey(DeviceFile.CRYPT_ALIAS, d.getPassword().toCharArray()), xc);
					d.getKeyStore().deleteEntry(DeviceFile.CRYPT_ALIAS);
					d.getKeyStore().setEntry(cert.getSerialNumber().toString(), this.cryptEntry, new java.security.KeyStore.PasswordProtection(d.getPassword().toCharArray()));
				} else {
					this.cryptEntry = new java.security.KeyStore.PrivateKeyEntry(cryptKeyPair != null ? cryptKeyPair.getPrivate() : getCryptEntry().getPrivateKey(), xc);
					if (cryptAlias != null) d.getKeyStore().deleteEntry(cryptAlias);
					d.getKeyStore().setEntry(cert.getSerialNumber().toString(), this.cryptEntry, new java.security.KeyStore.PasswordProtection(d.getPassword().toCharArray()));
				}
			}
			
			// The whole keystore file is written under the provider's keystore password, which is
			// separate from the per-entry device password.
			d.getKeyStore().store(new FileOutputStream(new File(d.getPath())), ProviderFile.KEYSTORE_PASSWORD.toCharArray());
			// Rewrites the device config, keeping the soPassword it already holds.
			d.writeSoConfig(d.readSoConfig().getString("soPassword"), d.getPassword(), true, 6);
		}
		catch (LoginException e)
		{
			e.printStackTrace();
			throw new LoginException(e);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ImportCertException(e);
		}
	}

	/**
	 * For RSA, creates a pair of the given size, stores its private key under the generated
	 * signing alias with a self-signed certificate, and saves the keystore so a later setCert can
	 * find it. For SM2, the curve parameters fix the key size, bitLength is not used, and nothing
	 * is stored.
	 */
	@Override
	public void generateKeyPair(int bitLength) throws GenKeyPairException, LoginException
	{
		try
		{
			if (!getDevice().isLogined())
			{
				login();
			}
			
			DeviceFile d = (DeviceFile)getDevice();

			if (type.equalsIgnoreCase("RSA"))
			{
				KeyPairGenerator kg = KeyPairGenerator
						.getInstance("RSA", BC);
				kg.initialize(bitLength);
				signKeyPair = kg.generateKeyPair();
				rootCert = makeCert(signKeyPair);
				X509Certificate[] xc = new X509Certificate[1];
				xc[0] = rootCert;
				
				d.getKeyStore().setKeyEntry(DeviceFile.SIGN_ALIAS, signKeyPair.getPrivate(), d.getPassword().toCharArray(), xc);
				d.getKeyStore().store(new FileOutputStream(new File(d.getPath())), ProviderFile.KEYSTORE_PASSWORD.toCharArray());
				
				// The alias is set only after the store call returns, so it stays unchanged if
				// writing fails.
				this.signAlias = DeviceFile.SIGN_ALIAS;
			}
			else
			{
				KeyPairGenerator kg = KeyPairGenerator
						.getInstance("EC", BC);
				
				kg.initialize(SM2KeyPairGenerator.GetParameterSpec());
				signKeyPair = kg.generateKeyPair();
			}
		}
		catch (LoginException e)
		{
			e.printStackTrace();
			throw new LoginException(e);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new GenKeyPairException(e);
		}
	}
	
	/**
	 * Unwraps the symmetric key with RSA PKCS#1 using the private key of signKeyPair, so a pair
	 * generated by this instance is needed. Any failure raises AsymCryptException without a cause.
	 */
	private byte[] decryptWappedSymKey(byte[] wappedSymKey) throws AsymCryptException
	{
		try
		{
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING",BC);
			cipher.init(Cipher.DECRYPT_MODE, signKeyPair.getPrivate());
			AsymCrypter crypter = new AsymCrypterFile(cipher);
			return crypter.crypt(wappedSymKey);
		}
		catch (Exception e)
		{
			throw new AsymCryptException();
		}
	}
	
	/**
	 * Unwraps the symmetric key, imports it as a temporary device key, decrypts the private-key
	 * bytes with it, and passes them to importKeyPair. The finally block deletes the temporary key
	 * whether or not the import worked, ignoring errors from that deletion.
	 */
	@Override
	public void importWappedKeyPair(String symAlg, byte[] wappedSymKey,
			byte[] encryptedCryptPriKey, byte[] cryptPubKey)
			throws ImportKeyPairException, AsymCryptException,
			SymCryptException, LoginException, ConnectionException
	{
		if (!getDevice().isLogined())
		{
			login();
		}
		Device d = getDevice();
		
		// Called outside the try, so its AsymCryptException reaches the caller directly.
		byte[] symKey = decryptWappedSymKey(wappedSymKey);
		SKey key = null;
		try
		{
			key = d.importKey("_tmp_importCert", symAlg, symKey);
			SymCrypter sc = d.createSymCrypter(symAlg, false, key);
			byte[] priKey = sc.symCrypt(encryptedCryptPriKey);
			importKeyPair(priKey, cryptPubKey);
		}
		catch(DeviceException e)
		{
			e.printStackTrace();
			throw new ImportKeyPairException(e);
		}
		catch(KeyException e)
		{
			e.printStackTrace();
			throw new ImportKeyPairException(e);
		}
		finally
		{
			if (key != null)
			{
				try{ d.deleteKey(key);}catch(Exception e){}
			}
		}
	}
	
	/**
	 * For RSA, parses a PKCS#8 private key and an X.509 SubjectPublicKeyInfo public key, then
	 * stores the private key under the encryption alias with a self-signed certificate. For SM2,
	 * it builds an EC pair from raw coordinates and keeps it only in cryptKeyPair.
	 */
	@Override
	public void importKeyPair(byte[] privateKey, byte[] publicKey)
			throws ImportKeyPairException, LoginException
	{
		DeviceFile d = (DeviceFile)getDevice();
		
		try
		{
			PublicKey pubKey = null;
			PrivateKey priKey = null;
			if (type.equals("RSA"))
			{
				// The entry is stored under the device password, which the login gives.
				if (!getDevice().isLogined())
				{
					login();
				}
				KeyFactory keyFactory = KeyFactory.getInstance("RSA", BC);
				
				PKCS8EncodedKeySpec prikeySpec = new PKCS8EncodedKeySpec(privateKey);
				priKey = keyFactory.generatePrivate(prikeySpec);
	
				X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKey);
				pubKey = keyFactory.generatePublic(pubKeySpec);
				
				cryptKeyPair = new KeyPair(pubKey, priKey);
				rootCert = makeCert(cryptKeyPair);
				X509Certificate[] xc = new X509Certificate[1];
				xc[0] = rootCert;
				
				d.getKeyStore().setKeyEntry(DeviceFile.CRYPT_ALIAS, priKey, d.getPassword().toCharArray(), xc);
				d.getKeyStore().store(new FileOutputStream(new File(d.getPath())), ProviderFile.KEYSTORE_PASSWORD.toCharArray());
				this.cryptAlias = DeviceFile.CRYPT_ALIAS;
			}
			else
			{
				SM2KeyPairGenerator.GetParameterSpec();
				// Fixed offsets: x is read from public-key bytes 4 to 67, y from 68 to 131, and
				// the private scalar from private-key bytes 4 to 67. Inputs shorter than 132 and
				// 68 bytes throw and surface as ImportKeyPairException.
				byte[] x = new byte[64];
				byte[] y = new byte[64];
				System.arraycopy(publicKey, 1+3, x, 0, 64);
				System.arraycopy(publicKey, 1+3+64, y, 0, 64);
				byte[] dd = new byte[64];
				System.arraycopy(privateKey, 1+3, dd, 0, 64);
				
				KeyFactory keyFactory = KeyFactory.getInstance("EC", BC);
				
				ECPrivateKeySpec prikeySpec = SM2KeyPairGenerator.CreatePrivateKeySpec(new BigInteger(dd));
				priKey = keyFactory.generatePrivate(prikeySpec);
	
				ECPublicKeySpec pubKeySpec = SM2KeyPairGenerator.CreatePublicKeySpec(new BigInteger(x), new BigInteger(y));
				pubKey = keyFactory.generatePublic(pubKeySpec);
				
				cryptKeyPair = new KeyPair(pubKey, priKey);
			}
		}
		catch (LoginException e)
		{
			throw new LoginException(e);
		}
		catch (Exception e)
		{
			// Every non-login failure, including parse errors and keystore errors, becomes an
			// ImportKeyPairException with no cause attached.
			throw new ImportKeyPairException();
		}
	}
	
	/**
	 * Returns getEncoded of the in-memory public key, which for JCA public keys is the X.509
	 * SubjectPublicKeyInfo form. A container whose pair was never generated or imported in this
	 * instance throws ContainerException.
	 */
	@Override
	public byte[] getPubKey(boolean isSignPublicKey) throws ContainerException {
		byte[] data;
		if (isSignPublicKey) {
			if (signKeyPair == null) {
				ContainerException ex = new ContainerException();
				ex.setDetailMessage("公钥不存在");
				throw ex;
			} else {
				PublicKey pub = signKeyPair.getPublic();
				data = pub.getEncoded();
			}
		} else {
			if (cryptKeyPair == null) {
				ContainerException ex = new ContainerException();
				ex.setDetailMessage("公钥不存在");
				throw ex;
			} else {
				PublicKey pub = cryptKeyPair.getPublic();
				data = pub.getEncoded();
			}
		}
		
		return data;
	}
}
