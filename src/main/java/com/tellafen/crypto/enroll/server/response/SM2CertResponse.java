/*
 * Installs a certificate response that arrives entirely as Base64 text. The signing certificate is
 * always installed. When an encryption certificate is supplied, a packed raw key pair is imported
 * first and that certificate is set afterwards. The constructor only stores the strings, and
 * install does all decoding, wrapping any failure in CertResponseInstallException.
 */
package com.tellafen.crypto.enroll.server.response;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.enroll.alipay.Base64;

import java.security.Security;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;

public class SM2CertResponse implements CertResponse {

    static {
        Security.addProvider(new BouncyCastleProvider());
    }
    
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
    
    private Context context;
    
	private String b64SignCert;
	
	private String b64EncryptedCert;
	
	/**
	 * The decoded blob is laid out as 132 public-key bytes followed by 68 private-key bytes.
	 */
	private String b64Keys;
	
    /**
     * 构造函数
     * 
     * @param b64EncryptedCert 加密证书
     * @param b64SignCert 签名证书
     * @param b64Keys 密钥
     */
	public SM2CertResponse(Context context, String b64EncryptedCert,
	        String b64SignCert, String b64Keys) {
	    
	    // The constructor takes the encryption certificate before the signing certificate, which
	    // is the reverse of the field order, so callers must pass them in that order.
	    this.context = context;
	    this.b64SignCert = b64SignCert;
	    this.b64EncryptedCert = b64EncryptedCert;
	    this.b64Keys = b64Keys;
	}
	
    /**
     * 装载签名证书
     * 
     * @param container  容器
     * @throws CertResponseInstallException 安装证书异常
     */
    private void installSignCert(Container container) throws CertResponseInstallException {
        
        try {
            // The Base64 text goes straight to Cert.Creator.create without being decoded here.
            Cert signCert = Cert.Creator.create(context, b64SignCert);
            container.setCert(true, signCert);
        } catch (Exception e) {
            throw new CertResponseInstallException(e);
        }                    
        
    }
    
    /**
     * 装载加密证书
     * @param container 容器
     * @throws CertResponseInstallException 安装证书异常
     */
    private void installCryptCert(Container container) throws CertResponseInstallException {
        
        try {
        	// 导入密钥对：前132字节为公钥，随后68字节为私钥
        	byte[] keys = Base64.decode(b64Keys);
        	// Worked layout: bytes 0 to 131 become the public key and bytes 132 to 199 the private
        	// key. A blob shorter than 200 bytes makes arraycopy throw, and that exception is
        	// wrapped below. Bytes beyond 200 are ignored.
        	byte[] publicKey = new byte[132];
        	byte[] privateKey = new byte[68];
        	System.arraycopy(keys, 0, publicKey, 0, 132);
        	System.arraycopy(keys, 132, privateKey, 0, 68);
        	// The private key is passed first, the same argument order the PKCS#12 path uses.
        	container.importKeyPair(privateKey, publicKey);

        	// 导入加密证书
            Cert cc = Cert.Creator.create(context, b64EncryptedCert);
            container.setCert(false, cc);
            
        } catch (Exception e) {
                throw new CertResponseInstallException(e);
        }                    
        
    }

    /**
     * 安装证书响应
     * 
     * @param container 容器
     * @throws CertResponseInstallException 安装证书异常
     */
    @Override
    public void install(Container container) throws CertResponseInstallException {
        installSignCert(container);
        // The key blob is imported only together with an encryption certificate, and b64Keys is
        // not read on a sign-only response.
        if (b64EncryptedCert != null) {
            installCryptCert(container);
        }
    }
	
}
