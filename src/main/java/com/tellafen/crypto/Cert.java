package com.tellafen.crypto;

import android.content.Context;

import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.CertDetachedContainerException;
import com.tellafen.crypto.exception.CertException;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.exception.VerifyException;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * 证书接口
 */
public interface Cert {
	/**
	 * 获取版本
	 * 
	 * @return 证书中的版本
	 */
	int getVersion();

	/**
	 * 获取序列号
	 * 
	 * @return 证书中的序列号
	 */
	BigInteger getSerialNumber();

	/**
	 * 获取颁发者
	 * 
	 * @return 证书中的颁发者
	 */
	String getIssuer();

	/**
	 * 获取颁发者可辨别名字
	 */
	DN getIssuerDN();

	/**
	 * 获取颁发者别名
	 * 
	 * @return 证书中的颁发者别名
	 */
	String getIssuerSameWithSignCtrl();

	/**
	 * 获取颁发者信息
	 * 
	 * @param oid 对象标识符
	 * @return 证书中指定的颁发者信息
	 */
	String getIssuerItem(String oid, int index);

	String getIssuerItem(int type, int index);

	/**
	 * 获取证书主题
	 * 
	 * @return 证书中的证书主题
	 */
	String getSubject();

	/**
	 * 获取证书主题唯一名字
	 */
	DN getSubjectDN();

	/**
	 * 获取证书主题别名
	 */
	String getSubjectSameWithSignCtrl();

	/**
	 * 获取证书主题信息
	 * 
	 * @param oid 对象标识符
	 * @return 证书中指定的证书主题信息
	 */
	String getSubjectItem(String oid, int index);

	String getSubjectItem(int type, int index);

	/**
	 * 获取证书有效期起始时间
	 * 
	 * @return 证书中的证书有效期起始时间
	 */
	Date getNotBefore();

	/**
	 * 获取证书有效期起始时间
	 * 
	 * @return 证书中的证书有效期起始时间
	 */
	String getNotBeforeDateString();

	/**
	 * 获取证书有效期结束时间
	 * 
	 * @return 证书中的证书有效期结束时间
	 */
	Date getNotAfter();

	/**
	 * 获取证书有效期结束时间
	 * 
	 * @return 证书中的证书有效期结束时间
	 */
	String getNotAfterDateString();

	/**
	 * 获取公钥
	 * 
	 * @return 证书中的公钥
	 */
	String getPubKeyB64();

	String getPubKeyType();

	/**
	 * 获取证书数据
	 * 
	 * @return 证书数据
	 * @throws CertException
	 */
	String getCertB64() throws CertException;

	/**
	 * 所有者是不是加密证书
	 * 
	 * @return 所有者是否加密证书,如果为真则所有者为加密证书
	 */
	boolean isEncryptCert();

	/**
	 * 所有者是不是签名证书
	 * 
	 * @return 所有者是否签名证书,如果为真则所有者为签名证书
	 */
	boolean isSignCert();

	/**
	 * 所有者是不是SM2证书
	 * 
	 * @return 所有者是否SM2证书,如果为真则所有者为SM2证书
	 */
	boolean isSM2Cert();

	/**
	 * 所有者是不是RSA证书
	 * 
	 * @return 所有者是否RSA证书,如果为真则所有者为RSA证书
	 */
	boolean isRSACert();

	/**
	 * 解析证书
	 * 
	 * @param certFileData 证书数据
	 * @throws CertException
	 */
	void parse(byte[] certFileData) throws CertException;

	/**
	 * 解析证书
	 * 
	 * @param certFileStream 证书文件流
	 * @throws CertException
	 */
	void parse(InputStream certFileStream) throws CertException;

	/**
	 * 解析证书
	 * 
	 * @param certFilePath 证书
	 * @throws CertException 证书格式错误
	 */
	void parse(String certFilePath) throws CertException;

	/**
	 * 获取签名使用的X509证书
	 * 
	 * @return 签名使用的X509证书
	 */
	X509Certificate getX509Certificate();

	/**
	 * 验证证书
	 * 
	 * @param issuer 颁发者证书
	 * @return 如果验证成功,则返回true
	 */
	boolean verify(Cert issuer);

	/**
	 * 获取当前证书的验证器对象
	 * 
	 * @param algorithm 验证器算法
	 * @return 验证器对象实例
	 * @throws VerifyException
	 */
	Verifier createExtVerifier(String algorithm) throws VerifyException;

	/**
	 * 使用当前证书验证签名
	 * 
	 * @param algorithm 验证算法
	 * @throws VerifyException
	 */
	boolean verifySignature(String algorithm, final byte[] original,
			final byte[] signature) throws VerifyException;

	/**
	 * 获取签名
	 * 
	 * @param algorithm 签名算法
	 * @param data      原文数据
	 * @return 签名后的数据
	 * @throws SignException                    签名失败时产生的异常
	 * @throws CertDetachedContainerException
	 * @throws LoginException
	 * @throws ConnectionException
	 */
	byte[] sign(String algorithm, byte[] data)
			throws SignException, CertDetachedContainerException,

			LoginException, ConnectionException;

	/**
	 * 获取签名
	 * 
	 * @param data 原文数据
	 * @return 签名后的数据
	 * @throws SignException                    签名失败时产生的异常
	 * @throws CertDetachedContainerException
	 * @throws LoginException
	 * @throws ConnectionException
	 */
	byte[] sign(byte[] data)
			throws SignException, CertDetachedContainerException,

			LoginException, ConnectionException;

	/**
	 * 获取当前证书的签名器对象
	 * 
	 * @return 签名器对象实例
	 * @throws SignException
	 */
	Signer createSigner(String algorithm)
			throws SignException, CertDetachedContainerException,

			LoginException, ConnectionException;

	/**
	 * 获取当前证书的签名器对象
	 * 
	 * @return 签名器对象实例
	 * @throws SignException
	 */
	Signer createSigner()
			throws SignException, CertDetachedContainerException,

			LoginException, ConnectionException;

	byte[] extAsymEnCrypt(final byte[] data) throws AsymCryptException;

	/**
	 * 获取当前证书的加解密对象(外部加解密公钥)
	 */
	AsymCrypter createExtEnAsymCrypter() throws AsymCryptException;

	byte[] crypt(boolean bEncrypt, byte[] data) throws AsymCryptException,
			CertDetachedContainerException, LoginException, ConnectionException;

	/**
	 * 获取当前证书的公钥加解密器
	 * 
	 * @return 加解密器对象实例
	 * @throws AsymCryptException
	 */
	AsymCrypter createAsymCrypter(boolean bEncrypt) throws AsymCryptException,
			CertDetachedContainerException, LoginException, ConnectionException;

	/**
	 * 获取当前证书所属的容器
	 * 
	 * @return 容器
	 */
	Container getContainer();

	/**
	 * 证书 创建器类
	 */
	public class Creator {
		/**
		 * 创建证书实例
		 * 
		 * @param assistor  助手上下文 (例如：Activity, Service或Application)
		 * @param certBytes 证书数据
		 * @return 证书实例
		 * @throws CertException 创建失败时产生的异常
		 */
		public static Cert create(Context assistor, byte[] certBytes)
				throws CertException {
			try {
				Cert result = ObjectFactory.getInstance(assistor).createCert();
				result.parse(certBytes);
				return result;
			} catch (Exception e) {
				throw new CertException(e);
			}
		}

		public static Cert create(Context assistor, String certStr)
				throws CertException {
			try {
				Cert result = ObjectFactory.getInstance(assistor).createCert();
				result.parse(certStr);
				return result;
			} catch (Exception e) {
				throw new CertException(e);
			}
		}

		public static Cert create(Context assistor, InputStream certIS)
				throws CertException {
			try {
				Cert result = ObjectFactory.getInstance(assistor).createCert();
				result.parse(certIS);
				return result;
			} catch (Exception e) {
				throw new CertException(e);
			}
		}
	}
}
