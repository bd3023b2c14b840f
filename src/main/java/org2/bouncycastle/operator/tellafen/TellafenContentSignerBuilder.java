/*
 * Builds a CMS ContentSigner backed by the signer of a certificate or container. Bytes written to
 * its stream are buffered, and getSignature hands the whole buffer to Signer.sign and then clears
 * it. The algorithm identifier is SM3withSM2 for SM2 keys and SHA1withRSA otherwise.
 */
package org2.bouncycastle.operator.tellafen;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org2.bouncycastle.asn1.DERNull;
import org2.bouncycastle.asn1.DERObjectIdentifier;
import org2.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org2.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org2.bouncycastle.operator.ContentSigner;
import org2.bouncycastle.operator.OperatorCreationException;
import org2.bouncycastle.operator.RuntimeOperatorException;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Signer;

/**
 * 用设备（容器）中的私钥签名的 ContentSigner：数据先缓存，getSignature 时交给容器的签名器。
 * RSA 容器为 SHA1withRSA，SM2 容器为 SM3withSM2。
 */
public class TellafenContentSignerBuilder {

	/** SM3withSM2 签名算法 OID（GM/T 0006） */
	public static final DERObjectIdentifier SM3_WITH_SM2 = new DERObjectIdentifier("1.2.156.10197.1.501");

	public TellafenContentSignerBuilder() {
	}

	public ContentSigner build(Cert cert) throws OperatorCreationException {
		try {
			// Errors from creating the signer, such as a device failure, become
			// OperatorCreationException.
			return build(cert.createSigner(), cert.isSM2Cert());
		} catch (Exception e) {
			throw new OperatorCreationException("cannot create signer: " + e.getMessage(), e);
		}
	}

	public ContentSigner build(Container container) throws OperatorCreationException {
		try {
			// Only the exact type "SM2" selects SM3withSM2; any other value, including null, gives
			// SHA1withRSA.
			return build(container.createSigner(), "SM2".equals(container.getType()));
		} catch (Exception e) {
			throw new OperatorCreationException("cannot create signer: " + e.getMessage(), e);
		}
	}

	private ContentSigner build(final Signer signer, boolean sm2) {
		final AlgorithmIdentifier algId = sm2 ? new AlgorithmIdentifier(SM3_WITH_SM2)
				: new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
		// One buffer per ContentSigner, so each returned signer keeps its own data.
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		return new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return algId;
			}

			public OutputStream getOutputStream() {
				return stream;
			}

			public byte[] getSignature() {
				try {
					return signer.sign(stream.toByteArray());
				} catch (Exception e) {
					throw new RuntimeOperatorException("exception obtaining signature: " + e.getMessage(), e);
				} finally {
					// Cleared even when signing fails, so the next signature never includes old
					// data.
					stream.reset();
				}
			}
		};
	}
}
