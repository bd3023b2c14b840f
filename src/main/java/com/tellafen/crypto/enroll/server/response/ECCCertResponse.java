/*
 * Installs an enrollment server's certificate response into a Container. The response carries a
 * CMS signed-data blob whose first certificate becomes the signing certificate, and optionally a
 * PKCS#12 blob whose first entry supplies a key pair and the encryption certificate. Constructors
 * only store or Base64-decode the inputs; all parsing happens when install is called, which writes
 * the signing certificate before the encryption material. A static block registers the
 * BouncyCastle provider so the provider-named lookups below resolve.
 */
package com.tellafen.crypto.enroll.server.response;

import android.content.Context;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;

import org2.bouncycastle.cert.X509CertificateHolder;
import org2.bouncycastle.cms.CMSSignedData;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.util.encoders.Base64;

public class ECCCertResponse implements CertResponse {


	static {
		// Registration runs once, when the class loads; Security.addProvider leaves the list
		// unchanged if a provider with this name is already installed.
		Security.addProvider(new BouncyCastleProvider());

	}
	/**
	 * Provider name passed to the CertificateFactory and KeyStore lookups, which fail unless the
	 * static block above has registered it.
	 */
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;

	/**
	 * Passed to Cert.Creator.create for every certificate built during install.
	 */
	private Context context;

	/**
	 * pfx may be null; install then writes only the signing certificate.
	 */
	private byte[] pkcs7, pfx;
	/**
	 * Used both to open the PKCS#12 store and to unlock its entry, so the store password and the
	 * entry password must match.
	 */
	private String pfxPassword;

	public ECCCertResponse(Context context, byte[] pkcs7) {
		// Without PFX data the response installs only the signing certificate.
		this(context, pkcs7, null, null);
	}

	public ECCCertResponse(Context context, String pkcs7B64) {
		this(context, pkcs7B64, null, null);
	}

	/**
	 * Stores the arrays by reference; nothing is checked until install runs.
	 */
	public ECCCertResponse(Context context, byte[] pkcs7, byte[] pfx, String pfxPassword) {
		this.context = context;
		this.pkcs7 = pkcs7;
		this.pfx = pfx;
		this.pfxPassword = pfxPassword;
	}

	public ECCCertResponse(Context context, String pkcs7B64, String pfxB64, String pfxPassword) {
		this.context = context;
		this.pkcs7 = Base64.decode(pkcs7B64);
		// A null pfxB64 leaves pfx null, which turns off the encryption step in install.
		if (pfxB64 != null) {
			this.pfx = Base64.decode(pfxB64);
		}
		this.pfxPassword = pfxPassword;
	}

	/**
	 * Throws CertResponseInstallException both for an empty certificate set and for any parse or
	 * container failure.
	 */
	private void installSignCert(Container container) throws CertResponseInstallException {
		try {
			CMSSignedData signed = new CMSSignedData(pkcs7);
			// A null selector matches every certificate in the CMS store.
			Collection<X509CertificateHolder> certOnly = signed.getCertificates().getMatches(null);

			int count = certOnly.size();
			// The exception thrown here is caught by the catch below and wrapped, so callers see
			// it as the cause of a new CertResponseInstallException.
			if (count == 0) {
				CertResponseInstallException ex = new CertResponseInstallException();
				ex.setDetailMessage("签名证书不存在");
				throw ex;
			}
			// Only the first certificate is used; any further certificates, such as a chain, are
			// ignored.
			X509CertificateHolder x509CH = certOnly.iterator().next();
			CertificateFactory factory = CertificateFactory.getInstance("X.509", BC);

			// Round-trips the holder through its DER encoding to get a JCA X509Certificate from
			// the BouncyCastle factory.
			InputStream inputStream = new ByteArrayInputStream(x509CH.toASN1Structure().getEncoded());
			X509Certificate x509signCert = (X509Certificate) factory.generateCertificate(inputStream);
			inputStream.close();

			Cert signCert = Cert.Creator.create(context, x509signCert.getEncoded());
			// true marks the signing slot; installCryptCert passes false for the encryption slot.
			container.setCert(true, signCert);
		} catch (Exception e) {
			throw new CertResponseInstallException(e);
		}
	}

	/**
	 * Needs both pfx and pfxPassword; a null password makes toCharArray throw, and that is wrapped
	 * like any other failure.
	 */
	private void installCryptCert(Container container) throws CertResponseInstallException {
		try {

			ByteArrayInputStream stream = new ByteArrayInputStream(pfx);
			KeyStore keystore = KeyStore.getInstance("PKCS12", BC);
			keystore.load(stream, pfxPassword.toCharArray());
			Enumeration<String> aliases = keystore.aliases();
			if (!aliases.hasMoreElements()) {
				CertResponseInstallException ex = new CertResponseInstallException();
				ex.setDetailMessage("加密证书和密钥不存在");
				throw ex;
			}

			// With several aliases, only the first one enumerated is read.
			String alias = aliases.nextElement();
			// Reads the entry with the PFX password. An entry that is not a private key
			// entry fails the cast and ends up wrapped as CertResponseInstallException.
			KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) keystore.getEntry(alias, new KeyStore.PasswordProtection(pfxPassword.toCharArray()));

			Certificate cryptCert = pkEntry.getCertificate();
			PrivateKey priKey = pkEntry.getPrivateKey();
			// The public key comes from the entry's certificate, so the imported pair and the
			// stored encryption certificate always share one key.
			PublicKey pubKey = pkEntry.getCertificate().getPublicKey();

			// Both keys go in as their standard JCA encodings, and the key pair is imported before
			// the certificate is set.
			container.importKeyPair(priKey.getEncoded(), pubKey.getEncoded());
			Cert cc = Cert.Creator.create(context, cryptCert.getEncoded());
			container.setCert(false, cc);
		} catch (Exception e) {
			throw new CertResponseInstallException(e);
		}
	}

	@Override
	public void install(Container container) throws CertResponseInstallException {
		// The signing step runs first, so if it throws, no encryption key or certificate is
		// written.
		installSignCert(container);
		// pfx is null when a constructor got no PFX bytes or a null pfxB64.
		if (pfx != null) {
			installCryptCert(container);
		}
	}

	/**
	 * Runs the same parsing as the install methods on embedded Base64 samples and prints the first
	 * certificate's subject and each PKCS#12 alias; it never touches a Container.
	 */
	public static void main(String[] args) throws Exception {

		String signP7 = "MIID8QYJKoZIhvcNAQcCoIID4jCCA94CAQExADALBgkqhkiG9w0BBwGgggPGMIIDwjCCAqqgAwIBAgIIS7gA1QAAImYwDQYJKoZIhvcNAQEFBQAwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0EwHhcNMTMxMTExMDc0NTQ4WhcNMTgxMTEwMDc0NTQ4WjBnMQswCQYDVQQGEwJDTjEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRIwEAYDVQQLDAnor7fpgInmi6kxFDASBgNVBCoMC3Rlc3Q0MjA5MDYzMQ4wDAYDVQQDDAV0ZXN0NDCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAz2CDbtmviUhO/t5h1PtWlAgUnTerzHMAmz0yIR5SxJduBIMYazoKGWzjXfhkCgudtGLzWpoZ8BGhYN/gFGR685AtUevtaVhkGXrUwHI6cuELHWSGzqr/QtYuBajZiEMzqx7OdzRI4HZxsBxfDbe5C4q29zJhyf6DinMRe83tIO0CAwEAAaOCATYwggEyMAwGA1UdEwQFMAMBAQAwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMAsGA1UdDwQEAwIAwDARBglghkgBhvhCAQEEBAMCAIAwHwYDVR0jBBgwFoAU7qyMBBMcmek8nilMlokboesp4fAwSwYDVR0fBEQwQjBAoD6gPIY6aHR0cDovL2NlcnQucHVibGlzaC5zZXJ2ZXI6ODg4MC9kb3dubG9hZC9IZWJjYVN1YkNBUlNBLmNybDBWBggrBgEFBQcBAQRKMEgwRgYIKwYBBQUHMAKGOmh0dHA6Ly9jZXJ0LnB1Ymxpc2guc2VydmVyOjg4ODAvZG93bmxvYWQvSGViY2FTdWJDQVJTQS5jZXIwHQYDVR0OBBYEFIws5X3gkD/dQX3bgdCH2zspIhwtMA0GCSqGSIb3DQEBBQUAA4IBAQANZoDxXMDfbvSfXRSFA/AL1Q45A4BpFsqWqO0tAnGqgtWCC3L4Q135Uq0JraWxbobf3RTqXeEpRTumhIbOKc3hcl/b7Bdc35xjfX/MKatAZ6NrHuYuPlOxigFnXmtw9h+El39dO0cS/nzE8qeX9OMmrzR4yBElwI6/RfXSBmcic7mFfj3xhHSEHMNRRcRObW0NnbxDltb8qeVXUqzo730g9f6M46qyjL3oDIS24jCI1OtaqEsKRdNdOBxOZ8iZIUwf/4kbLI54rbMugGhEXPRZy7dHbptewQNYSd786ihMvFw6wMwrnlorhaVACipYk7zlu+z3qqO8wzKw6hVctwZZMQA=";
		
		// Same extraction as installSignCert, without converting to X509Certificate.
		CMSSignedData sig= new CMSSignedData(Base64.decode(signP7));
		Collection<X509CertificateHolder> certOnly = sig.getCertificates().getMatches(null);

		int count = certOnly.size();
		if (count == 0) {
			CertResponseInstallException ex = new CertResponseInstallException();
			ex.setDetailMessage("签名证书不存在");
			throw ex;
		}
		X509CertificateHolder x509CertificateHolder = certOnly.iterator().next();
		System.out.println("SignCert: "+x509CertificateHolder.getSubject().toString());
		
		
		String pfxB64="MIIHtwIBAzCCB7AGCSqGSIb3DQEHAaCCB6EEggedMIIHmTCCAx8GCSqGSIb3DQEHAaCCAxAEggMMMIIDCDCCAwQGCyqGSIb3DQEMCgECoIICsTCCAq0wJwYKKoZIhvcNAQwBAzAZBBQ3HclW7U599N6nIZ82bHCGTxvv1gIBFASCAoAoEKOomOsUOFj8pgpGhCQDPPgNGtBngcRrIiJy+ZT/kSPjRmI9CKRXKhlv7un0cYaa1fU03uPESl0eJ1SXJlVvmXRsxhai4PmHr7qNLIuRVgJ1gGaH+jHcuGktipO7zcH5w6PnAqSTK0ngtKEslyeiWu2Hdyb8r79XN33qdhwqTvkDuW2pAuj29atG1UpF/IEyJ1RM4lI+vJk7xZ8pd1w6xlGNXeOgBGFfuu93w7IcgWOMYOPAqbersB5iKq7xdqcqG748e7Wm/2/lA3RotP/shRGydsKI1e/mZwwnrJ6LbUaYKJ1WIOGcy7Eni2sUu3gw0YKNRQqC+vs9J/eZgHEKPjwf+zn0AavITn8vfOfoUkH3NBZCeHMbPlQLFmP3nqAKGakd0T5q1ivn2GXd6d4vugcYYYEiuj7wFLu2ftx1WiGtCPQE+ST9//di0vzqfNteyMALUzObI/QF4gTMDP7DvmdupMzMQx5uMNjfdb59DOTU9VkcbAbV+SDq490zGIU3To8SbBl02AGT7HQIBCRlBaSMmf41OyrH3Cr8TRmJs4d85v/pbjpJ/TOUR2qvWjrqX442CffrEvxkZxQ7Cm4/OS4SWMHPVTViOJza1IgzlhlFBjkq11r7HNYkzvpnR+fS1MBbvrwvlcEibKZEu8AQJNixFrHcjv4zQaFzO2eKNstjAuFuRdxMmFhxX0EHUxBWRCo44GW0UWlXRt/DS/8IZ4m0rb5lVoVB+FUgqDMUE9KssX7IwFQLooUFTS9fKxDCXrOZdRk8JzAehXBzWTSW3ZG+5r5smauNbNUX5rtv6vTEQNSVdc4xlEgQLvznT0wDX+jafxP1YmUx1TWCQUbeMUAwGQYJKoZIhvcNAQkUMQweCgB0AGUAcwB0ADQwIwYJKoZIhvcNAQkVMRYEFICnJ10KfAqWWwH8bxw/46Lqzvl4MIIEcgYJKoZIhvcNAQcGoIIEYzCCBF8CAQAwggRYBgkqhkiG9w0BBwEwJwYKKoZIhvcNAQwBBjAZBBTXIkHQ4KHGbIry32Hv1Ix1CNILhQIBFICCBCDVKW9qhvriCg4qe5+OUYb1NuIGdQLuGTVuolMFjRkbDFIhCe0sdGkjW+OCthBaL3BTdgi1dY9luGWGj2t3/Xu/VsPxqFZmjLijGFKuyaVNTxXFDd505ifB56gVVvCHnPLRhfq1Gb3SioR1T721AT+SZ8/VUN4WBm056QycM8THdVem4xdfMHkuEQjcZVTJJgG5nEWCdoSs2Xhlh60tF7kFd4Y2ccFgNXCJEUeRBLK5hMO20tOyO3NYQgdL4iEgcRvsc6a3oKqDyhzZi1HYA5RsTJ7GpPg3vHjgH1vRY8gyfzUdPSnC3HSsgoozG4JEnZErQ+88XzRNKlq7B3wq9kl8a+uOvOxq0KHL1xrC3lnpCu3cKU3Wkw/PPxOu6YjlI6K59Zp2fehDa5RinuigSu24uKbdEcR2z/Wv1U9TYmy91RDR7zlfWTHLaNdwGvF30eUPdZGkLCO8HPe7CjfUel6VtRRT+ZF3AOEEDbjAhQPi9PLssqSfeJ3lS8FQeIrHgA+9+UbuFvkWJe9sqX0/3cdpSr5s8PCdSjDKXTter2gtjlWXkmaQmGmMrQ6AuePzY6b+SzCrWKWVLR4lQofG4ruNLGzCWtgvPNMBMRacKePIL0n0InMSCQBonT5QT6v2jOy8H7ZxG7tkld2TIsAK9WmYEszrFVa0QPO7Hvj5lmUdQIK3yYjTSllxMO5HyBNuG1ntC8ADT4MLUNLQ3ojoBTFuNJe76WDUSppYmYhIcLZA2xq+H6bmSwcK6Lq7Ds1C8S8j4/pD6SfvI9ueorZqGjK9YzARJvRQf/UJphnynujKvFSzYKpuvx5s3lGe3NRR9Exfj0kh4Gda2GUd8hxSE5N2WCF63wxT93xy5XKT6GvGOei/kUhPa7og2DGmz5H7m6skAZePJuh01XTAQ+m+Y/SIFa9XIRdPSdFIZpQukL86veIVqH/JjHAEFWe7UiFopO+hV/6/dz9c+w1C3rjzIN5LnwLue5iuSzGa4VaUKYeIfBIBwVRjU6WfxKyESCdjVoA2zEpmYrrG3208VWopjH85/C/XcH0mOH0LXeKT27nxjewopJ8vwMrMV4649Q4FZ4qzx9rUwaOF1LnbmJhNTtSMVpD2XaILE+bvvCvyTgG5CSDrMb7iRwORq33UFOYJ9EM7oxiRD82AGRX44XelnzNfuHZDaeAemOmuJv8ESU89l6LkXaCCfP4NWccxUkZPJ4eoUg827MGSM9ImxwChDaHV/gONT7WUkkOiNa84vmFgPWgXzBzrI2UX7AbbjdaA4hjuPIcCUym9JrlRQSPUUtJO/xROer9l/SZGuFjyo29fBfK4NFCLvpoGrdoOICmIUsAVa3wYX5KxnTB3k4p6s3VBoeKItOdPjOr7wTmeajiZIFjFzQDNkP8cNHmUohR6tsE=";
		ByteArrayInputStream stream = new ByteArrayInputStream(Base64.decode(pfxB64));
		// Unlike installCryptCert, this uses the default PKCS12 provider rather than naming
		// BouncyCastle.
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		String pfxPassword="123456";
		keystore.load(stream, pfxPassword.toCharArray());
		Enumeration<String> aliases = keystore.aliases();
		// Lists every alias, while installCryptCert reads only the first.
		while(aliases.hasMoreElements()){
			String alias = aliases.nextElement();
			System.out.println(alias);
			keystore.getCertificate(alias);
		}

	}
}
