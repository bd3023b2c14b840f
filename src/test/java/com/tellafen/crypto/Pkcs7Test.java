/*
 * Tests the Pkcs7 helpers for enveloping and signing, with the private keys held by a file device.
 * setUp reloads providers from crypto.xml and writes dave.keystore holding one self-signed RSA
 * entry with sign usage and one with encrypt usage. It then takes the sign and encrypt certs from
 * the manager at index 0 and logs the device in. The only recipient is the encrypt cert as base64
 * DER. The tests check envelop and unenvelop round trips, signing with encapsulated content, and
 * refusals for a signed message with no signer and for a changed signature.
 */
package com.tellafen.crypto;

import static org.junit.Assert.*;

import android.content.Context;

import com.tellafen.crypto.imp.file.ProviderFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org2.bouncycastle.asn1.DERSet;
import org2.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org2.bouncycastle.asn1.cms.ContentInfo;
import org2.bouncycastle.asn1.cms.SignedData;
import org2.bouncycastle.cms.CMSSignedData;
import org2.bouncycastle.jce.X509KeyUsage;
import org2.bouncycastle.jce.X509Principal;
import org2.bouncycastle.util.encoders.Base64;
import org2.bouncycastle.x509.X509V3CertificateGenerator;

/** CMS with the keys of a file device: the envelope is opened and the data signed by the device. */
@RunWith(RobolectricTestRunner.class)
public class Pkcs7Test {

	/**
	 * Compared only byte for byte in the same run, so the default charset does not matter.
	 */
	private static final byte[] DATA = "数字信封的原文".getBytes();

	private Cert signCert;
	private Cert encCert;
	private List<String> recipients;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ProviderManager manager = ProviderManager.Factory.getInstance(context);
		manager.reset();
		manager.clearProviders();
		manager.addProvidersFromLocal(context, "crypto.xml");

		KeyStore ks = KeyStore.getInstance("BKS", "BC");
		ks.load(null, null);
		// The key usage in each entry's cert decides which one getSignCert and getEncryptCert
		// find, each at index 0.
		entry(ks, "sign", X509KeyUsage.digitalSignature);
		entry(ks, "enc", X509KeyUsage.keyEncipherment | X509KeyUsage.dataEncipherment);
		File root = new File(context.getFilesDir(), "tellafen");
		root.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(root, "dave.keystore"));
		ks.store(out, ProviderFile.KEYSTORE_PASSWORD.toCharArray());
		out.close();

		// The certs are taken from the manager, so signing and opening go through the device's
		// keys rather than the local KeyPairs.
		signCert = manager.getSignCert(0);
		encCert = manager.getEncryptCert(0);
		// Logging in with the keystore password lets the sign and unenvelop calls use the device's
		// private keys.
		manager.getDevice(0).login(ProviderFile.KEYSTORE_PASSWORD);
		// A single recipient: the encrypt cert's DER encoding in base64.
		recipients = Collections.singletonList(new String(Base64.encode(encCert.getX509Certificate().getEncoded())));
	}

	private static void entry(KeyStore ks, String alias, int usage) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(1024);
		KeyPair pair = g.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		// Issuer and subject are the same and the cert is signed with its own key, so each cert is
		// self-signed.
		gen.setIssuerDN(new X509Principal("CN=dave, C=CN"));
		gen.setSubjectDN(new X509Principal("CN=dave, C=CN"));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(pair.getPublic());
		gen.setSignatureAlgorithm("SHA1WithRSAEncryption");
		gen.addExtension("2.5.29.15", true, new X509KeyUsage(usage));
		ks.setKeyEntry(alias, pair.getPrivate(), ProviderFile.KEYSTORE_PASSWORD.toCharArray(),
				new X509Certificate[] { gen.generate(pair.getPrivate(), "BC") });
	}

	@Test
	public void envelopeIsOpenedWithTheDeviceKey() throws Exception {
		// Data enveloped for the encrypt cert's public key must come back whole when opened
		// through that cert.
		assertArrayEquals(DATA, Pkcs7.unenvelop(Pkcs7.envelop(DATA, recipients), encCert));
		assertTrue(Pkcs7.unenvelopAndVerify(Pkcs7.signAndEnvelop(DATA, signCert, recipients), encCert));
	}

	@Test
	public void deviceSignatureVerifiesAndATamperedOneFails() throws Exception {
		// The content is encapsulated, so getSignedContent returns DATA itself.
		byte[] signed = Pkcs7.sign(DATA, signCert);
		CMSSignedData cms = new CMSSignedData(signed);
		assertArrayEquals(DATA, (byte[]) cms.getSignedContent().getContent());
		assertTrue(Pkcs7.verifySign(signed));
		// the same without its signer info
		SignedData sd = SignedData.getInstance(cms.getContentInfo().getContent());
		assertFalse(Pkcs7.verifySign(new ContentInfo(CMSObjectIdentifiers.signedData, new SignedData(sd.getDigestAlgorithms(),
				sd.getEncapContentInfo(), sd.getCertificates(), sd.getCRLs(), new DERSet())).getEncoded()));

		byte[] signature = ((org2.bouncycastle.cms.SignerInformation) cms.getSignerInfos().getSigners().iterator().next()).getSignature();
		// ISO-8859-1 maps each byte to one char, so the string index is the byte offset of the
		// signature in the encoding. Flipping the low bit 10 bytes in changes the 128-byte RSA
		// signature, and verification must then fail.
		int at = new String(signed, "ISO-8859-1").indexOf(new String(signature, "ISO-8859-1"));
		signed[at + 10] ^= 1;
		assertFalse(Pkcs7.verifySign(signed));
	}
}
