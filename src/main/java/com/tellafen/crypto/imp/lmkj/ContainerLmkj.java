/*
 * Holds one device container's state: its name, its key type, signing and encryption key lengths,
 * and the certificates and public keys for each usage. It creates SignerLmkj and AsymCrypterLmkj
 * objects, opening the device and logging in first when needed. It also writes certificates,
 * generated key pairs and imported RSA key pairs to the device through SOF_AppLib. Generated
 * public keys come back as a byte blob, which byte2publickey turns into a JCA RSA key. The getters
 * for certificates and public keys throw when the value was never set.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DeviceException;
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
import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org2.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org2.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;

public class ContainerLmkj extends ContainerBase {

	private String containerName;
	private String type;
	/**
	 * Key lengths are in bits. AsymCrypterLmkj divides the signing length by 8 to size SM2
	 * coordinates.
	 */
	private int signKeyLen;
	// 加密密钥长度
	private int cryptKeyLen;
	private X509Certificate signX509Cert;
	private X509Certificate cryptX509Cert;
	/**
	 * Built from the X509 certificate in the setters. getCert reports a null value as
	 * NoCertExistException.
	 */
	private Cert signCert;
	private Cert cryptCert;
	private PublicKey signPubKey;
	private PublicKey cryptPubKey;

	public X509Certificate getSignX509Cert() {
		return signX509Cert;
	}

	/**
	 * 将签名证书设置入容器，并组装成证书实例。
	 */
	public void setSignX509Cert(X509Certificate signX509Cert) {
		this.signX509Cert = signX509Cert;
		// If CertImp throws, the exception is dropped and signCert keeps its earlier value, which
		// is null if it was never set.
		try {
			this.signCert = new CertImp(this, this.signX509Cert);
		} catch (Exception e) {
		}
	}

	public X509Certificate getCryptX509Cert() {
		return cryptX509Cert;
	}

	/**
	 * 将加密证书设置入容器，并组装成证书实例。
	 */
	public void setCryptX509Cert(X509Certificate cryptX509Cert) {
		this.cryptX509Cert = cryptX509Cert;
		// As with the signing certificate, a CertImp failure is ignored and cryptCert keeps its
		// earlier value.
		try {
			this.cryptCert = new CertImp(this, this.cryptX509Cert);
		} catch (Exception e) {
		}
	}

	public PublicKey getSignPubKey() {
		return signPubKey;
	}

	/**
	 * 将签名公钥设置入容器。
	 */
	public void setSignPubKey(PublicKey signPubKey) {
		this.signPubKey = signPubKey;
	}

	public PublicKey getCryptPubKey() {
		return cryptPubKey;
	}

	/**
	 * 将加密公钥设置入容器。
	 */
	public void setCryptPubKey(PublicKey cryptPubKey) {
		this.cryptPubKey = cryptPubKey;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	/**
	 * True selects the signing key length, and false the encryption key length.
	 */
	public int getKeyLen(boolean sign) {
		return sign ? signKeyLen : cryptKeyLen;
	}

	public void setKeyLen(boolean sign, int keyLen) {
		if (sign)
			this.signKeyLen = keyLen;
		else
			this.cryptKeyLen = keyLen;
	}

	public ContainerLmkj(DeviceLmkj device, String type, String containerName) {
		super(device);
		this.type = type;
		this.containerName = containerName;
	}

	// 返回容器类型
	@Override
	public String getType() {
		return this.type;
	}

	/**
	 * 获取容器中证书
	 * 
	 * @param sign
	 *            true：容器中的签名证书；false：容器中的加密证书
	 * @return Cert 证书对象
	 */
	@Override
	public Cert getCert(boolean sign) throws NoCertExistException {
		Cert certData;
		if (sign) {
			if (this.signCert == null) {
				throw new NoCertExistException();
			}
			certData = this.signCert;
		} else {
			if (this.cryptCert == null) {
				throw new NoCertExistException();
			}
			certData = this.cryptCert;
		}
		return certData;
	}

	/**
	 * 获取该容器对象支持的签名算法
	 * 
	 * @return 返回签名算法字符串数组
	 */
	@Override
	public String[] supportSignAlgs() {
		// SM2 containers offer only SM3WithSM2 and RSA containers only SHA1WithRSA. Any other type
		// gets an empty array.
		if (this.type == "SM2") {
			return new String[] { "SM3WithSM2" };
		} else if (this.type == "RSA") {
			return new String[] { "SHA1WithRSA" };
		}
		return new String[0];
	}

	/**
	 * 根据签名算法生成签名器对象
	 * 
	 * @param alg
	 * @return Signer对象
	 */
	@Override
	public Signer createSigner(String alg) throws SignException,
			LoginException, ConnectionException {
		// The device is opened before login. A failure to open becomes a SignException here, while
		// createAsymCrypter turns it into a ConnectionException.
		try {
			if (!this.getDevice().isOpened()) {
				this.getDevice().open();
			}
		} catch (DeviceOpenException e) {
			e.printStackTrace();
			throw new SignException(e);
		}
		// A LoginException or ConnectionException from login propagates to the caller unchanged.
		if (!this.getDevice().isLogined()) {
			this.getDevice().login();
		}
		try {
			return new SignerLmkj(this, alg, this.type);
		} catch (Exception e) {
			throw new SignException(e);
		}
	}

	/**
	 * 根据容器内密钥生成非对称加解密器对象
	 * 
	 * @param en
	 *            true加密；false解密
	 * @return AsymCrypter对象
	 */
	@Override
	public AsymCrypter createAsymCrypter(boolean en) throws AsymCryptException,
			LoginException, ConnectionException {
		// Any exception from opening the device is wrapped as a ConnectionException.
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
			return new AsymCrypterLmkj(this, en, this.type);
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}

	/**
	 * 导入证书
	 * 
	 * @param sign
	 *            true导入签名证书；false导入加密证书
	 * @param cert
	 *            证书对象，不能为null
	 * @throws ImportCertException
	 *             操作失败
	 * @throws LoginException
	 *             设备登录失败
	 */
	@Override
	public void setCert(boolean sign, Cert cert) throws ImportCertException,
			LoginException {
		// Login is attempted if needed, and a ConnectionException from login is reported as a
		// LoginException.
		DeviceLmkj dev = (DeviceLmkj) this.getDevice();
		if (!dev.isLogined()) {
			try {
				dev.login();
			} catch (ConnectionException e) {
				throw new LoginException();
			}
		}
		SOF_AppLib app = null;
		try {
			app = dev.getApp();
		} catch (DeviceException e1) {
			e1.printStackTrace();
		}
		byte[] safeCertBlob = null;
		try {
			safeCertBlob = cert.getX509Certificate().getEncoded();
		} catch (CertificateEncodingException e1) {
			e1.printStackTrace();
		}
		// The flag passed is 1 for the signing certificate and 0 for the encryption certificate.
		int rtn = app.SOF_ImportCertificate(this.containerName, sign ? 1 : 0,
				safeCertBlob, safeCertBlob.length);
		if (rtn != 0) {
			SOF_DeviceLib.SOF_GetLastError();
			throw new ImportCertException();
		}
	}

	/**
	 * 在设备上生成非对称密钥对，设备未登录时不执行
	 * 
	 * @param bit
	 *            密钥长度
	 */
	@Override
	public void generateKeyPair(int bit) throws GenKeyPairException,
			LoginException {
		DeviceLmkj dev = (DeviceLmkj) this.getDevice();
		// Unlike setCert, this returns without doing anything when the device is not logged in,
		// and it raises no error.
		if (!dev.isLogined()) {
			return;
		}
		SOF_AppLib app = null;
		try {
			app = dev.getApp();
		} catch (DeviceException e1) {
			e1.printStackTrace();
		}
		// The buffer holds bit bytes, and keyLen[0] is set to that same size. For example, a
		// 1024-bit request gives 1024 bytes, which covers the 268 bytes byte2publickey reads.
		byte[] pubKey = new byte[bit];
		int[] keyLen = new int[2];
		keyLen[0] = bit;
		// The value 65536 is also written as AlgID at the start of importKeyPair's blob.
		int rtn = app.SOF_GenKeyPair(this.containerName, 1, 65536, bit, pubKey, keyLen);
		if (rtn != 0) {
			throw new GenKeyPairException(new DeviceException("错误码:" + SOF_DeviceLib.SOF_GetLastError(), null));
		}
		// The generated public key is always stored as the signing public key. It is null if
		// byte2publickey cannot build it.
		this.setSignPubKey(byte2publickey(pubKey));
	}

	/**
	 * 在设备上导入包装的密钥对，当前不支持
	 * 
	 * @param symAlg
	 *            对称密钥包装使用的算法
	 * @param wappedSymKey
	 *            对称密钥数据
	 * @param encryptedPriKey
	 *            加密的私钥数据
	 * @param cryptPubKey
	 *            公钥加密证书的公钥数据
	 * @throws ImportKeyPairException
	 *             始终抛出
	 */
	@Override
	public void importWappedKeyPair(String symAlg, byte[] wappedSymKey,
			byte[] encryptedPriKey, byte[] cryptPubKey)
			throws ImportKeyPairException, AsymCryptException,
			SymCryptException, LoginException {
		throw new ImportKeyPairException();
	}

	/**
	 * 在设备上导入非对称密钥对，设备未登录时不执行
	 * 
	 * @param privateKey
	 *            密钥对的私钥数据
	 * @param publicKey
	 *            密钥对的公钥数据
	 * @throws ImportKeyPairException
	 *             操作失败
	 */
	@Override
	public void importKeyPair(byte[] privateKey, byte[] publicKey)
			throws ImportKeyPairException, LoginException {
		DeviceLmkj dev = (DeviceLmkj) this.getDevice();
		if (!dev.isLogined()) {
			return;
		}
		SOF_AppLib app = null;
		try {
			app = dev.getApp();
		} catch (DeviceException e1) {
			e1.printStackTrace();
		}
		// privateKey is parsed as a PKCS#8 PrivateKeyInfo wrapping an RSA private key structure. A
		// different encoding fails here.
		PrivateKeyInfo info = PrivateKeyInfo.getInstance(privateKey);
		RSAPrivateKeyStructure pk = RSAPrivateKeyStructure.getInstance(info.getPrivateKey());
		
		final int MAX_RSA_EXPONENT_LEN  = 4;
		int AlgID = 65536;
		// Field sizes follow from this bit length. For example, 2048 bits gives 256 bytes each for
		// the modulus and private exponent, and 128 bytes for each CRT value.
		int BitLen = pk.getModulus().bitLength();
		byte[] modulus = pk.getModulus().toByteArray();
		byte[] publicExponent = pk.getPublicExponent().toByteArray();
		byte[] privateExponent = pk.getPrivateExponent().toByteArray();
		byte[] prime1 = pk.getPrime1().toByteArray();
		byte[] prime2 = pk.getPrime2().toByteArray();
		byte[] exponent1 = pk.getExponent1().toByteArray();
		byte[] exponent2 = pk.getExponent2().toByteArray();
		byte[] coefficient = pk.getCoefficient().toByteArray();
		// The 1164-byte blob has fixed fields sized for keys of up to 2048 bits, and each value is
		// right-aligned in its field. For example, the modulus field spans offsets 8 to 264, so a
		// 128-byte modulus starts at 136. The private exponent ends at 524, and the five CRT values
		// end at 652, 780, 908, 1036 and 1164.
		byte[] privateKeyBlob = new byte[1164];
		// The header holds AlgID and then the bit length, each as 4 bytes little-endian from
		// intToByte.
		System.arraycopy(intToByte(AlgID), 0, privateKeyBlob, 0, 4);
		System.arraycopy(intToByte(BitLen), 0, privateKeyBlob, 4, 4);
		// toByteArray gives one byte more than BitLen/8 when the top bit of the modulus is set.
		// Taking the last BitLen/8 bytes drops that sign byte.
		System.arraycopy(modulus, modulus.length-(BitLen/8), privateKeyBlob, 264-(BitLen/8), (BitLen/8));
		// 公钥指数不足4字节时右对齐写入
		if(publicExponent.length < MAX_RSA_EXPONENT_LEN){
			// For example, 65537 comes out of toByteArray as the three bytes 01 00 01, which are
			// written to offsets 265 to 267.
			System.arraycopy(publicExponent, 0, privateKeyBlob, 268-publicExponent.length, publicExponent.length);
		}else{
			System.arraycopy(publicExponent, 0, privateKeyBlob, 264, MAX_RSA_EXPONENT_LEN);
		}
		// The CRT values use BitLen/16 bytes each, half the modulus size.
		putRight(privateExponent, privateKeyBlob, 524, BitLen/8);
		putRight(prime1, privateKeyBlob, 652, BitLen/16);
		putRight(prime2, privateKeyBlob, 780, BitLen/16);
		putRight(exponent1, privateKeyBlob, 908, BitLen/16);
		putRight(exponent2, privateKeyBlob, 1036, BitLen/16);
		putRight(coefficient, privateKeyBlob, 1164, BitLen/16);

		int rtn = app.SOF_ImportExtRSAKeyPair(containerName, 0, privateKeyBlob, privateKeyBlob.length);
		if(rtn != 0){
			SOF_DeviceLib.SOF_GetLastError();
			throw new ImportKeyPairException();
		}
	}

	/**
	 * 将 toByteArray 的值右对齐写入 blob 中结束于 end 的字段，去掉符号字节，较短的值前补零
	 */
	private static void putRight(byte[] value, byte[] blob, int end, int len) {
		// For example, a 129-byte value with len 128 gives n = 128 and copies from index 1,
		// dropping the sign byte. A 127-byte value gives n = 127 and leaves one zero byte at end -
		// 128.
		int n = Math.min(value.length, len);
		System.arraycopy(value, value.length - n, blob, end - n, n);
	}

	/**
	 * 获取容器内的公钥数据
	 * 
	 * @param sign
	 *            true对应于签名密钥公钥，false对应于加密密钥公钥
	 * @throws ContainerException
	 *             当公钥内容不存在时抛出
	 */
	@Override
	public byte[] getPubKey(boolean sign) throws ContainerException {
		// Returns the stored key's getEncoded() form, which for JCA public keys is normally X.509
		// SubjectPublicKeyInfo. If the key is absent, it throws a ContainerException whose detail
		// message says so.
		byte[] rc;
		if (sign) {
			if (this.signPubKey == null) {
				ContainerException cx = new ContainerException();
				cx.setDetailMessage("公钥不存在");
				throw cx;
			} else {
				rc = this.signPubKey.getEncoded();
			}
		} else {
			if (this.cryptPubKey == null) {
				ContainerException cx = new ContainerException();
				cx.setDetailMessage("公钥不存在");
				throw cx;
			} else {
				rc = this.cryptPubKey.getEncoded();
			}
		}
		return rc;
	}

	/**
	 * Little-endian. For example, 2048 (0x800) becomes {0x00, 0x08, 0x00, 0x00}.
	 */
	public byte[] intToByte(int i) {
		byte[] bytes = { (byte) (0xFF & i), (byte) ((0xFF00 & i) >> 8),
				(byte) ((0xFF0000 & i) >> 16), (byte) ((0xFF000000 & i) >> 24) };

		return bytes;
	}

	/**
	 * Unlike AsymCrypterLmkj.byteToInt, the bytes are not masked, so any byte of 0x80 or more is
	 * sign-extended. For example, {0x80, 0, 0, 0} yields -128.
	 */
	public static int byteToInt(byte[] bytes) {
		int i = 0;
		i += (bytes[0]);
		i += (bytes[1]) << 8;
		i += (bytes[2]) << 16;
		i += (bytes[3]) << 24;
		return i;
	}

	/**
	 * Reads a 256-byte modulus from offset 8 and a 4-byte exponent from 264, the same offsets
	 * importKeyPair uses. The modulus is taken as unsigned, and the exponent as signed big-endian,
	 * so 00 01 00 01 gives 65537. The method returns null if the key factory fails.
	 */
	public static PublicKey byte2publickey(byte[] publicKeyBlob){
		byte[] Modulus = new byte[256];
		byte[] PublicExponent = new byte[4];
		System.arraycopy(publicKeyBlob, 8, Modulus, 0, 256);
		System.arraycopy(publicKeyBlob, 264, PublicExponent, 0, 4);
		
		BigInteger m = new BigInteger(1, Modulus);
		BigInteger exponent = new BigInteger(PublicExponent);
		RSAPublicKeySpec spec = new RSAPublicKeySpec(m, exponent);
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(spec);
			return publicKey;	
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (InvalidKeySpecException e1) {
			e1.printStackTrace();
		}
		return null;		
	}
}
