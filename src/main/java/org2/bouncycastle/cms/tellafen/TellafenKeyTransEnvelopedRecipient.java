/*
 * CMS enveloped-data recipient whose content-encryption key is decrypted by the encryption
 * certificate object instead of a JCE private key. The recovered bytes become a SecretKeySpec, and
 * the parent class then decrypts the content with the chosen JCE provider.
 */
package org2.bouncycastle.cms.tellafen;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

import com.tellafen.crypto.Cert;

/**
 * 数字信封的接收者：内容加密密钥由加密证书所在的容器（设备中的私钥）解密，内容用指定的 JCE 提供者解密。
 */
public class TellafenKeyTransEnvelopedRecipient extends JceKeyTransEnvelopedRecipient {

	private Cert encCert;

	public TellafenKeyTransEnvelopedRecipient(Cert encCert, String provider) {
		// The superclass receives no private key; key decryption happens in extractSecretKey
		// through encCert.
		super(null);
		this.encCert = encCert;
		setProvider(provider);
	}

	@Override
	protected Key extractSecretKey(AlgorithmIdentifier keyEncryptionAlgorithm, AlgorithmIdentifier contentEncryptionAlgorithm,
			byte[] encryptedContentKey) throws CMSException {
		try {
			// The key's algorithm name is the content algorithm OID string, and crypt is called
			// with false to recover the key.
			return new SecretKeySpec(encCert.crypt(false, encryptedContentKey), contentEncryptionAlgorithm.getAlgorithm().getId());
		} catch (Exception e) {
			// Any failure, including a wrong certificate, surfaces as CMSException with the cause
			// attached.
			throw new CMSException("cannot decrypt content key: " + e.getMessage(), e);
		}
	}
}
