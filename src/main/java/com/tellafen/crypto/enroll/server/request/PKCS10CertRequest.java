/*
 * Builds the request bytes for a key container, choosing the form by key type. An RSA container
 * gets a DER-encoded PKCS#10 request with the subject, an optional extension-request attribute and
 * a signature made through TellafenContentSignerBuilder. A non-RSA ContainerFile gets a raw EC
 * point blob: a 4-byte length header followed by right-aligned X and Y. Any other container gets
 * its public key bytes unchanged. generate must run before getPKCS10 or getPKCS10B64, which only
 * return the stored result.
 */
package com.tellafen.crypto.enroll.server.request;

import android.util.Base64;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.imp.file.ContainerFile;
import com.tellafen.crypto.util.Convertor;

import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org2.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org2.bouncycastle.asn1.x500.X500Name;
import org2.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org2.bouncycastle.asn1.x509.X509Extensions;
import org2.bouncycastle.jce.provider.JCEECPublicKey;
import org2.bouncycastle.jce.provider.JDKKeyFactory;
import org2.bouncycastle.operator.tellafen.TellafenContentSignerBuilder;
import org2.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org2.bouncycastle.pkcs.PKCS10CertificationRequestHolder;

public class PKCS10CertRequest implements CertRequest{
	private X500Principal subject;
	private String signAlg;
	private byte[] pkcs10;
	/**
	 * Extension OIDs and values, paired by index in X509Extensions; the attribute is added only
	 * when both vectors are non-null.
	 */
	private Vector attributeOids;
	private Vector attributeValues;

	public PKCS10CertRequest(String signAlg, String subjectDN, Vector attributeOids, Vector attributeValues) {
		this.signAlg = signAlg;
		// The DN string is parsed at construction, so a malformed DN fails here with
		// IllegalArgumentException rather than in generate.
		this.subject = new X500Principal(subjectDN);
		this.attributeOids = attributeOids;
		this.attributeValues = attributeValues;
	}

	public PKCS10CertRequest(String signAlg, X500Principal subject, Vector attributeOids, Vector attributeValues) {
		this.signAlg = signAlg;
		this.subject = subject;
		this.attributeOids = attributeOids;
		this.attributeValues = attributeValues;
	}

	@Override
	public void generate(Container container) throws CertRequestGenerateException {
		try {
			// Every branch below starts from these encoded public key bytes.
			byte[] pubKeyBytes = container.getPubKey(true);
			
			if("RSA".equals(container.getType())){
				PKCS10CertificationRequestBuilder p10Builder = new PKCS10CertificationRequestBuilder(
	            		X500Name.getInstance(subject.getEncoded()), SubjectPublicKeyInfo.getInstance(pubKeyBytes));
	
				if (attributeOids != null && attributeValues != null)
					p10Builder.addAttribute(
							PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
							new X509Extensions(attributeOids, attributeValues));
	
				TellafenContentSignerBuilder builder = new TellafenContentSignerBuilder();
				// The signer is built from the container itself, so the container performs the
				// signature and the private key is never handled here.
				PKCS10CertificationRequestHolder p10Holder = p10Builder
						.build(builder.build(container)); // 生成Der编码
				pkcs10 = p10Holder.getEncoded();
				
			}else if((container instanceof ContainerFile)){
				JCEECPublicKey pk = (JCEECPublicKey)JDKKeyFactory.createPublicKeyFromDERStream(pubKeyBytes);
				// toByteArray gives signed big-endian bytes, so a coordinate may carry a leading
				// zero sign byte or be shorter than its slot.
				byte[] x=pk.getQ().getX().toBigInteger().toByteArray();
				byte[] y=pk.getQ().getY().toBigInteger().toByteArray();
				int keyBits=256;
				
				// 4字节长度头，X、Y坐标各占64字节，右对齐
				pkcs10=new byte[4+(keyBits/4)*2];//存储生成的公钥
				// With keyBits 256, each coordinate slot is 256/4 = 64 bytes and the blob is 4 +
				// 128 = 132 bytes; the header holds 256 as four bytes.
				byte[] s=Convertor.intToByte(keyBits);
				System.arraycopy(s, 0, pkcs10, 0, 4);
				// Right-aligns each coordinate so that X ends at offset 68 and Y ends at 132.
				// Example: a 32-byte X starts at 64 + 4 − 32 = 36, with zeros before it.
				System.arraycopy(x, 0, pkcs10, (keyBits/4)+4-x.length, x.length);
				System.arraycopy(y, 0, pkcs10, (keyBits/4)*2+4-y.length, y.length);
			}else{
				// Other non-RSA containers send the public key bytes as they are, not a PKCS#10
				// structure.
				pkcs10=pubKeyBytes;
			}
		} catch (Exception e) {
			// Any failure, including a failed cast or a signing error, is wrapped so callers see
			// one exception type.
			throw new CertRequestGenerateException(e);
		}
	}

	public byte[] getPKCS10() {
		return pkcs10;
	}
	
	/**
	 * Base64 without line breaks, so the result can go into a form field or URL parameter as a
	 * single line.
	 */
	public String getPKCS10B64() {
		return Base64.encodeToString(pkcs10, Base64.NO_WRAP);
	}

}
