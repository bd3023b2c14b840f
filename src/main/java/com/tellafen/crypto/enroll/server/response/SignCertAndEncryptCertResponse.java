/*
 * Installs an already-issued pair of certificates, one for signing and one for encryption, into a
 * Container without importing any key. Base64 input is decoded at construction. Both certificates
 * are required, since install builds each Cert before writing either, so a failure to create
 * either one leaves the container unchanged.
 */
package com.tellafen.crypto.enroll.server.response;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.exception.LoginException;

import java.security.Security;

import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.util.encoders.Base64;

/**
 * 签名证书和加密证书响应
 * 
 */
public class SignCertAndEncryptCertResponse implements CertResponse {

    static {
        Security.addProvider(new BouncyCastleProvider());
    }
    
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
    
    private byte[] signCert;
    
    private byte[] encryptCert;
    
    private Context context;
	
    /**
     * 构造函数
     * 
     * @param signCert 签名证书
     * @param encryptCert 加密证书
     */
    public SignCertAndEncryptCertResponse(Context context, String signCert, String encryptCert) {
        // Both strings are decoded eagerly, so install only handles bytes.
        this.signCert = Base64.decode(signCert);
        this.encryptCert = Base64.decode(encryptCert);
        this.context = context;
    }
    
    /**
     * 构造函数
     * 
     * @param signCert 签名证书
     * @param encryptCert 加密证书
     */
    public SignCertAndEncryptCertResponse(Context context, byte[] signCert, byte[] encryptCert) {
        this.signCert = signCert;
        this.encryptCert = encryptCert;
        this.context = context;
    }

    /**
     * 安装证书响应
     * 
     * @param container 容器
     * @throws LoginException 登录异常
     * @throws CertResponseInstallException 安装证书异常
     */
	@Override
	public void install(Container container) throws LoginException,
			CertResponseInstallException {
        try {
            // Both Cert objects are created before any setCert call. That way a bad encryption
            // certificate does not leave a signing certificate half-installed.
            Cert signCert = Cert.Creator.create(context, this.signCert);
            Cert encryptCert = Cert.Creator.create(context, this.encryptCert);
            
            // The value true is used for the signing certificate and false for the encryption
            // certificate, the same convention as the other responses.
            container.setCert(true, signCert);
            container.setCert(false, encryptCert);
        } catch (LoginException e) {
            // LoginException is rethrown unchanged so callers can handle it apart from the
            // failures wrapped below.
            throw e;
        } catch (Exception e) {
            throw new CertResponseInstallException(e);   
        }
	}

}
