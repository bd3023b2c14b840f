package com.tellafen.crypto.imp;

import android.util.Base64;

import com.tellafen.crypto.AsymCrypter;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.DN;
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.Verifier;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.VerifyException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;

import com.tellafen.ext.BC2Provider;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.jce.provider.JCERSAPublicKey;

/**
 * 证书类实现
 *
 */
@SuppressWarnings("deprecation")
public class CertImp implements Cert {

	static {
		// 设置支持SM2 算法的provider
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new BC2Provider());
	}

	private X509Certificate cert;

	@Override
	public X509Certificate getX509Certificate() {
		return cert;
	}

	public void setX509Certificate(X509Certificate cert) {
		this.cert = cert;
	}

	/**
	 * 证书所在容器
	 */
	private Container container;

	/**
	 * 获取证书对应的容器
	 *
	 * @return 证书所在容器
	 */
	@Override
	public Container getContainer() {
		return container;
	}

	/**
	 * 无参数构造函数
	 */
	public CertImp() {
		this.container = null;
		this.cert = null;
	}

	/**
	 * 构造函数
	 *
	 * @param container
	 *            证书容器
	 * @param cert
	 *            证书
	 */
	public CertImp(Container container, X509Certificate cert) {
		this.container = container;
		this.cert = cert;
	}

	/**
	 * 构造函数
	 *
	 * @param certB64
	 *            Base64格式证书
	 * @throws CertException
	 *             证书解析异常
	 */
	public CertImp(String certB64) throws CertException {
		this.container = null;
		this.parse(certB64);
	}

	/**
	 * 构造函数
	 *
	 * @param cert
	 *            二进制格式证书
	 * @throws CertException
	 *             证书解析异常
	 */
	public CertImp(byte[] cert) throws CertException {
		this.container = null;
		this.parse(cert);
	}

	/**
	 * 构造函数
	 *
	 * @param container
	 *            证书容器
	 * @param cert
	 *            二进制格式证书
	 * @throws CertException
	 *             证书解析异常
	 */
	public CertImp(Container container, byte[] cert) throws CertException {
		this.container = container;
		this.parse(cert);
	}

	/**
	 * 构造函数
	 *
	 * @param cert
	 *            证书输入流,证书必须是二进制格式
	 * @throws CertException
	 *             证书解析异常
	 */
	public CertImp(InputStream cert) throws CertException {
		this.container = null;
		this.parse(cert);
	}

	/**
	 * 解析证书
	 *
	 * @param cert
	 *            证书输入流,证书必须是二进制格式
	 * @throws CertException
	 *             证书解析异常
	 */
	@Override
	public void parse(InputStream cert) throws CertException {
		try {
			// 获取X509证书工厂
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			// 实例化证书
			this.cert = (X509Certificate) cf.generateCertificate(cert);
		} catch (Exception e) {
			throw new CertException(e);
		}
	}

	/**
	 * 解析证书
	 *
	 * @param cert
	 *            二进制格式证书
	 * @throws CertException
	 *             证书解析异常
	 */
	@Override
	public void parse(byte[] cert) throws CertException {
		try {
			// 实例化字节输入流
			ByteArrayInputStream bts = new ByteArrayInputStream(cert);
			// 获取X509证书工厂
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			// 实例化证书
			this.cert = (X509Certificate) cf.generateCertificate(bts);
			// 关闭字节输入流
			bts.close();
		} catch (Exception e) {
			throw new CertException(e);
		}
	}

	/**
	 * 解析证书
	 *
	 * @param certB64
	 *            Base64格式证书
	 * @throws CertException
	 *             证书解析异常
	 */
	@Override
	public void parse(String certB64) throws CertException {
		try {
			// 实例化字节输入流
			// 先将字符Base64证书转化为二进制证书
			ByteArrayInputStream bts = new ByteArrayInputStream(Base64.decode(certB64.getBytes(), Base64.DEFAULT));
			// 获取X509证书工厂
			CertificateFactory cf = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
			// 实例化证书
			this.cert = (X509Certificate) cf.generateCertificate(bts);
			// 关闭字节输入流
			bts.close();
		} catch (Exception e) {
			throw new CertException(e);
		}
	}

	/**
	 * 获取Base64格式的证书
	 *
	 * @return Base64格式的证书
	 * @throws CertException
	 *             证书异常
	 */
	@Override
	public String getCertB64() throws CertException {
		try {
			return new String(Base64.encode(this.cert.getEncoded(), Base64.DEFAULT));
		} catch (Exception e) {
			throw new CertException(e);
		}
	}

	/**
	 * 判断是否为签名证书
	 *
	 * @return 如果是签名证书则返回true,否则返回false
	 */
	@Override
	public boolean isSignCert() {
		return this.cert.getKeyUsage() != null && this.cert.getKeyUsage()[0];
	}

	/**
	 * 判断是否为加密证书
	 *
	 * @return 如果是加密证书则返回true,否则返回false
	 */
	@Override
	public boolean isEncryptCert() {
		return this.cert.getKeyUsage() != null && this.cert.getKeyUsage()[3];
	}

	/**
	 * 获取证书主体DN
	 *
	 * @return 证书主体DN
	 */
	@Override
	public DN getSubjectDN() {
		return new DN(this.cert.getSubjectDN().toString());
	}

	/**
	 * 获取证书颁发者DN
	 *
	 * @return 证书颁发者DN
	 */
	@Override
	public DN getIssuerDN() {
		return new DN(this.cert.getIssuerDN().toString());
	}

	/**
	 * 获取证书有效期起始日期
	 *
	 * @return 证书有效期起始日期
	 */
	@Override
	public String getNotBeforeDateString() {
		Date date = this.cert.getNotBefore();
		return (date.getYear() + 1900) + "-" + (date.getMonth() + 1) + "-" + date.getDate();
	}

	/**
	 * 获取证书有效期终止日期
	 *
	 * @return 证书有效期终止日期
	 */
	@Override
	public String getNotAfterDateString() {
		Date date = this.cert.getNotAfter();
		return (date.getYear() + 1900) + "-" + (date.getMonth() + 1) + "-" + date.getDate();
	}

	@Override
	public int getVersion() {
		return this.cert.getVersion();
	}

	@Override
	public Date getNotBefore() {
		return this.cert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return this.cert.getNotAfter();
	}

	@Override
	public BigInteger getSerialNumber() {
		return this.cert.getSerialNumber();
	}

	@Override
	public String getSubject() {
		return this.cert.getSubjectDN().toString();
	}

	@Override
	public String getSubjectItem(int item, int index) {
		return this.getSubjectDN().getItem(item, index);
	}

	@Override
	public String getSubjectItem(String item, int index) {
		return this.getSubjectDN().getItem(item, index);
	}

	@Override
	public String getIssuer() {
		return this.cert.getIssuerDN().toString();
	}

	@Override
	public String getIssuerItem(int item, int index) {
		return this.getIssuerDN().getItem(item, index);
	}

	@Override
	public String getIssuerItem(String item, int index) {
		return this.getIssuerDN().getItem(item, index);
	}

	@Override
	public String getSubjectSameWithSignCtrl() {
		return this.getSubjectDN().toStringSameWithSignCtrl();
	}

	@Override
	public String getIssuerSameWithSignCtrl() {
		return this.getIssuerDN().toStringSameWithSignCtrl();
	}

	@Override
	public String getPubKeyB64() {
		return new String(Base64.encode(this.cert.getPublicKey().getEncoded(), Base64.DEFAULT));
	}

	@Override
	public String getPubKeyType() {
		String ret = "";
		PublicKey publicKey = this.cert.getPublicKey();
		if (publicKey instanceof JCERSAPublicKey) {
			int nBitsLength = ((JCERSAPublicKey) publicKey).getModulus().toString(2).length();

			ret = "RSA " + nBitsLength + "位";
		} else if (publicKey instanceof JCEECPublicKey) {
			ret = "SM2 ";
		}
		return ret;
	}

	/**
	 * 验证证书
	 *
	 * @param caCert
	 *            上级证书
	 * @return 如果证书是由上级证书<code>caCert</code>颁发的则返回<code>true</code>,如果不是上级证书或者签名校验失败则返回<code>false</code>
	 */
	@Override
	public boolean verify(Cert caCert) {
		boolean ret = false;
		try {
			this.cert.verify(caCert.getX509Certificate().getPublicKey());
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * 创建外部校验器
	 *
	 * @param signAlgName
	 *            签名算法。 <br />
			     Signature sgr = Signature.getInstance(signAlgName);<br />
	 * @return 外部校验器
	 * @throws VerifyException
	 *             证书验证异常
	 */
	@Override
	public Verifier createExtVerifier(String signAlgName) throws VerifyException {
		try {
			Signature signature;
			if ("SM3WithSM2".equals(signAlgName)) {
				//SM3withSM2 algo, needs the bouncycastle provider
				signature = Signature.getInstance("SM3WithSM2", "BC2");
				signature.initVerify(this.cert);
				return new JceVerifier(signature);
			} else {
				signature = Signature.getInstance(signAlgName);
				signature.initVerify(this.cert);
				return new JceVerifier(signature);
			}
		} catch (Exception e) {
			throw new VerifyException(e);
		}
	}

	/**
	 * 创建证书容器签名器
	 *
	 * @param signAlgName
	 *            签名算法。 <br />
			     Signature sgr = Signature.getInstance(signAlgName);<br />
	 * @return 证书容器签名器
	 * @throws SignException
	 *             签名异常
	 * @throws CertDetachedContainerException
	 *             证书未绑定容器异常
	 * @throws LoginException
	 *             登陆异常
	 * @throws ConnectionException
	 *             连接异常
	 */
	@Override
	public Signer createSigner(String signAlgName)
			throws SignException, CertDetachedContainerException, LoginException, ConnectionException {
		if (this.container != null) {
			return this.container.createSigner(signAlgName);
		} else {
			throw new CertDetachedContainerException();
		}
	}
	
	/**
	 * 创建证书容器签名器
	 *
	 * @return 证书容器签名器
	 * @throws SignException
	 *             签名异常
	 * @throws CertDetachedContainerException
	 *             证书未绑定容器异常
	 * @throws LoginException
	 *             登陆异常
	 * @throws ConnectionException
	 *             连接异常
	 */
	@Override
	public Signer createSigner()
			throws SignException, CertDetachedContainerException, LoginException, ConnectionException {
		if (this.container != null) {
			Signer signer = null;
			if (this.container.getType().equals("RSA")) {
				signer = this.container.createSigner("SHA1WithRSA");
			} else if (this.container.getType().equals("SM2")) {
				signer = this.container.createSigner("SM3WithSM2");
			} else {
				throw new SignException();
			}
			return signer;
		} else {
			throw new CertDetachedContainerException();
		}
	}

	/**
	 * 创建证书容器非对称算法加解密器
	 *
	 * @param isEncrypt
	 *            是否加密，<code>true</code>创建加密解密器，<code>false</code>创建解密解密器
	 * @return 证书容器非对称算法加解密器
	 * @throws AsymCryptException
	 *             非对称算法加解密异常
	 * @throws CertDetachedContainerException
	 *             证书未绑定容器异常
	 * @throws LoginException
	 *             登陆异常
	 * @throws ConnectionException
	 *             连接异常
	 */
	@Override
	public AsymCrypter createAsymCrypter(boolean isEncrypt)
			throws AsymCryptException, CertDetachedContainerException, LoginException, ConnectionException {
		if (this.container != null) {
			return this.container.createAsymCrypter(isEncrypt);
		} else {
			throw new CertDetachedContainerException();
		}
	}

	/**
	 * 创建外部非对称加解密器。此非对称加解密器用于在非容器环境下（如服务器端）实现加密
	 *
	 * @return 外部非对称算法加解密器
	 * @throws AsymCryptException
	 *             非对称算法加解密异常
	 */
	@Override
	public AsymCrypter createExtEnAsymCrypter() throws AsymCryptException {
		try {
			if (isSM2Cert()) {
				Cipher cipher = Cipher.getInstance("SM2","BC2");
				cipher.init(Cipher.ENCRYPT_MODE, this.cert.getPublicKey());
				return new JceAsymCrypter(cipher);
			} else {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
				cipher.init(Cipher.ENCRYPT_MODE, this.cert.getPublicKey());
				return new JceAsymCrypter(cipher);
			}
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
	}

	/**
	 * 外部加密。用于在非容器环境下（如服务器端）实现加密
	 *
	 * @param data
	 *            待加密数据
	 * @return 经过非对称非算法加密后的数据
	 * @throws AsymCryptException
	 *             非对称算法加解密异常
	 */
	@Override
	public byte[] extAsymEnCrypt(byte[] data) throws AsymCryptException {
		byte[] ret = null;
		try {
			if (isSM2Cert()) {
				Cipher cipher = Cipher.getInstance("SM2","BC2");
				cipher.init(Cipher.ENCRYPT_MODE, this.cert.getPublicKey());
				ret = cipher.doFinal(data);
			} else {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
				cipher.init(Cipher.ENCRYPT_MODE, this.cert.getPublicKey());
				ret = cipher.doFinal(data);
			}
		} catch (Exception e) {
			throw new AsymCryptException(e);
		}
		return ret;
	}

	/**
	 * 验证签名
	 * @param signAlgName
	 *            签名算法。 <br />
			     Signature sgr = Signature.getInstance(signAlgName);<br />
	 * @param original
	 *            原文
	 * @param signature
	 *            签名值
	 * @return 验证签名结果，<code>true</code>表示签名验证成功，<code>false</code>表示签名验证失败
	 * @throws VerifyException
	 *             验证异常
	 */
	@Override
	public boolean verifySignature(String signAlgName, byte[] original, byte[] signature) throws VerifyException {
		
		Verifier v = this.createExtVerifier(signAlgName);
		return v.verify(original, signature);
	}

	/**
	 * 创建证书容器签名器，并且使用签名器签名。
	 *
	 * @param signAlgName
	 *            签名算法。 <br />
			     Signature sgr = Signature.getInstance(signAlgName);<br />
	 * @param original
	 *            原文
	 * @return 签名值
	 * @throws SignException
	 *             签名异常
	 * @throws CertDetachedContainerException
	 *             证书未绑定容器异常
	 * @throws LoginException
	 *             登陆异常
	 * @throws ConnectionException
	 *             连接异常
	 */
	@Override
	public byte[] sign(String signAlgName, byte[] original)
			throws SignException, CertDetachedContainerException, LoginException, ConnectionException {
		// 签名器
		Signer signer;
		// 创建签名器
		signer = this.createSigner(signAlgName);
		// 签名
		return signer.sign(original);
	}

	/**
	 * 创建证书容器签名器，并且使用签名器签名。
	 *
	 * @param original
	 *            原文
	 * @return 签名值
	 * @throws SignException
	 *             签名异常
	 * @throws CertDetachedContainerException
	 *             证书未绑定容器异常
	 * @throws LoginException
	 *             登陆异常
	 * @throws ConnectionException
	 *             连接异常
	 */
	@Override
	public byte[] sign(byte[] original)
			throws SignException, CertDetachedContainerException, LoginException, ConnectionException {
		// 签名器
		Signer signer;
		// 创建签名器
		signer = this.createSigner();
		// 签名
		return signer.sign(original);
	}

	/**
	 * 证书容器非对称算法加解密。 若<code>isEncrypt</code>为<code>true</code>则加密，否则解密
	 *
	 * @param isEncrypt
	 *            是否加密，<code>true</code>创建加密解密器，<code>false</code>创建解密解密器
	 * @param data
	 *            原文
	 * @return 加解密结果
	 * @throws AsymCryptException
	 *             非对称加解密异常
	 * @throws CertDetachedContainerException
	 *             证书未绑定容器异常
	 * @throws LoginException
	 *             登陆异常
	 * @throws ConnectionException
	 *             连接异常
	 */
	@Override
	public byte[] crypt(boolean isEncrypt, byte[] data)
			throws AsymCryptException, CertDetachedContainerException, LoginException, ConnectionException {
		byte[] ret = null;
		if (isEncrypt) {
			AsymCrypter ac = this.createExtEnAsymCrypter();
			ret = ac.crypt(data);
		} else {
			AsymCrypter ac = this.createAsymCrypter(false);
			ret = ac.crypt(data);
		}
		return ret;
	}

	/**
	 * 判断证书是否为RSA证书
	 *
	 * @return 如果是RSA证书则返回true,否则返回false
	 */
	@Override
	public boolean isRSACert() {

		return this.cert.getPublicKey().getAlgorithm().equals("RSA");
	}

	/**
	 * 判断证书是否为SM2证书
	 *
	 * @return 如果是SM2证书则返回true,否则返回false
	 */
	@Override
	public boolean isSM2Cert() {
		String algString = this.cert.getPublicKey().getAlgorithm();
		return algString.equals("1.2.840.10045.2.1") || algString.equals("EC");
	}
}
