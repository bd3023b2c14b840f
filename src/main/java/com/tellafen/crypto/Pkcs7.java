/*
 * Builds and opens CMS (PKCS#7) messages through the bundled Bouncy Castle classes. envelop
 * encrypts data to one or more recipients given as Base64 certificate strings, and unenvelop
 * decrypts for the recipient whose certificate matches a Cert. sign produces an attached signature
 * with a signer built from a Cert, and verifySign checks every signer against certificates
 * embedded in the message. signAndEnvelop and unenvelopAndVerify chain these in order.
 */
package com.tellafen.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org2.bouncycastle.asn1.ASN1InputStream;
import org2.bouncycastle.asn1.cms.ContentInfo;
import org2.bouncycastle.cert.X509CertificateHolder;
import org2.bouncycastle.cms.CMSEnvelopedData;
import org2.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org2.bouncycastle.cms.CMSException;
import org2.bouncycastle.cms.CMSProcessable;
import org2.bouncycastle.cms.CMSProcessableByteArray;
import org2.bouncycastle.cms.CMSSignedData;
import org2.bouncycastle.cms.CMSSignedDataGenerator;
import org2.bouncycastle.cms.CMSSignedDataParser;
import org2.bouncycastle.cms.RecipientInformation;
import org2.bouncycastle.cms.RecipientInformationStore;
import org2.bouncycastle.cms.SignerInfoGenerator;
import org2.bouncycastle.cms.SignerInformation;
import org2.bouncycastle.cms.SignerInformationStore;
import org2.bouncycastle.cms.tellafen.TellafenKeyTransEnvelopedRecipient;
import org2.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.operator.DigestCalculatorProvider;
import org2.bouncycastle.operator.OperatorCreationException;
import org2.bouncycastle.operator.tellafen.TellafenContentSignerBuilder;
import org2.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org2.bouncycastle.util.encoders.Base64;

@SuppressWarnings("unchecked")
public class Pkcs7
{
	/**
	 * JCA lookups by provider name throw NoSuchProviderException unless a provider with this name
	 * is registered in java.security.Security.
	 */
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;

	// 1、数字信封
	public static byte[] envelop(byte[] data, List<String> encryptCert)
			throws OperatorCreationException, CMSException, IOException,
			NoSuchAlgorithmException, NoSuchProviderException,
			CertificateException
	{
		// An empty recipient list returns null, not an exception.
		if (encryptCert.size() >= 1)
		{
			CMSEnvelopedDataGenerator edGen = new CMSEnvelopedDataGenerator();
			for (String cert : encryptCert)
			{
				// Each string must be a Base64 encoding of a DER X.509 certificate.
				ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(cert));
				CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);

				X509Certificate c = (X509Certificate) cf.generateCertificate(bis);
				bis.close();
				// Each certificate adds its own key-transport recipient, so any one of the
				// matching private keys can open the result.
				edGen.addKeyTransRecipient(c);
			}

			// The content is encrypted once with DES-EDE3-CBC, and that content key is wrapped
			// separately for each recipient.
			CMSEnvelopedData ed = edGen.generate(new CMSProcessableByteArray(data),
					CMSEnvelopedDataGenerator.DES_EDE3_CBC, BC);

			return ed.getEncoded();
		}
		return null;
	}

	// 2、数字信封拆封
	public static byte[] unenvelop(byte[] data, Cert encryptCert)
			throws Exception, CMSException
	{
		ByteArrayInputStream bIn = new ByteArrayInputStream(data);
		ASN1InputStream aIn = new ASN1InputStream(bIn);
		// The input must be a DER ContentInfo such as the one envelop returns.
		CMSEnvelopedData ed = new CMSEnvelopedData(ContentInfo.getInstance(aIn
				.readObject()));

		RecipientInformationStore recipients = ed.getRecipientInfos();
		Collection c = recipients.getRecipients();
		Iterator it = c.iterator();

		while (it.hasNext())
		{
			RecipientInformation recipient = (RecipientInformation) it.next();
			// The first recipient whose id matches the encoded certificate of encryptCert wins; if
			// none matches, the method returns null.
			if (recipient.getRID().match(new X509CertificateHolder(encryptCert.getX509Certificate().getEncoded())))
			{
				// Unwrapping the content key is delegated to a recipient object built around the
				// Cert.
				return recipient
						.getContent(new TellafenKeyTransEnvelopedRecipient(
								encryptCert, BC));
			}
		}

		return null;
	}

	// 3、生成签名信息
	public static byte[] sign(byte[] data, Cert signCert)
			throws InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchProviderException,
			OperatorCreationException, CertificateEncodingException,
			CertStoreException, CMSException, IOException
	{
		List certList = new ArrayList();
		CMSProcessable msg = new CMSProcessableByteArray(data);

		// The signer certificate is the only one embedded, which is how verifySign later finds the
		// key for this signer.
		certList.add(signCert.getX509Certificate());

		CertStore certs = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(certList), BC);

		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

		DigestCalculatorProvider digProvider = new JcaDigestCalculatorProviderBuilder().setProvider(BC).build();
		JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(digProvider);
		// The content signer comes from the Cert, and the signer info is tied to that Cert's X.509
		// certificate.
		SignerInfoGenerator signerInfo = builder.build(new TellafenContentSignerBuilder().build(signCert), signCert.getX509Certificate());
		gen.addSignerInfoGenerator(signerInfo);

		gen.addCertificatesAndCRLs(certs);

		// true encapsulates the data, so the signature is attached and the content can be read
		// back from the message.
		CMSSignedData s = gen.generate(msg, true, BC);

		return s.getEncoded();

	}

	// 4、验证签名信息
	@SuppressWarnings("rawtypes")
	public static boolean verifySign(byte[] signature) throws IOException,
            NoSuchAlgorithmException, NoSuchProviderException, CMSException,
            Exception, CertStoreException
	{
		ByteArrayInputStream bIn = new ByteArrayInputStream(signature);

		ASN1InputStream aIn = new ASN1InputStream(bIn);
		CMSSignedData s = new CMSSignedData(ContentInfo.getInstance(aIn
				.readObject()));
		// Certificates are looked up only among those embedded in the message.
		CertStore certs = s.getCertificatesAndCRLs("Collection", BC);
		CMSSignedDataParser dp = new CMSSignedDataParser(signature);
		InputStream ori = dp.getSignedContent().getContentStream();
		byte[] buffer = new byte[signature.length];
		ori.read(buffer);

		SignerInformationStore signers = s.getSignerInfos();

		Collection c = signers.getSigners();
		Iterator it = c.iterator();
		while (it.hasNext())
		{
			SignerInformation signer = (SignerInformation) it.next();
			// The first embedded certificate matching the signer id is used; if none is embedded,
			// certIt.next() throws NoSuchElementException.
			Collection<? extends Certificate> certCollection = certs.getCertificates(signer.getSID());
			Iterator<? extends Certificate> certIt = certCollection.iterator();
			X509Certificate cert = (X509Certificate) certIt.next();
			signer.getSID();
			// One failing signer makes the whole result false at once.
			if (!signer.verify(cert.getPublicKey(), BC))
			{
				return false;
			}
		}

		// 没有签名者信息的数据不算签名正确
		return !c.isEmpty();
	}

	// 5、先签后封
	public static byte[] signAndEnvelop(byte[] data, Cert signCert,
			List<String> encryptCert)
			throws InvalidAlgorithmParameterException,
			NoSuchAlgorithmException, NoSuchProviderException,
			OperatorCreationException, CertStoreException, CMSException,
			IOException, CertificateException
	{
		// Returns null when encryptCert is empty, because envelop does.
		byte[] signature = sign(data, signCert);
		return envelop(signature, encryptCert);
	}

	// 6、拆封后验签
	public static boolean unenvelopAndVerify(byte[] data, Cert encryptCert)
			throws CMSException, Exception
	{
		// When no recipient matches, unenvelop returns null and verifySign then fails with
		// NullPointerException when it wraps the array.
		byte[] signature = unenvelop(data, encryptCert);
		return verifySign(signature);
	}
}
