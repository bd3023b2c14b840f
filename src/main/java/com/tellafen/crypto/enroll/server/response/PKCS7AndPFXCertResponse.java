/*
 * Installs a downloaded certificate response into a Container. The signing certificate always
 * comes from a PKCS#7 signed-data structure, and when a PKCS#12 (PFX) blob is present, the
 * encryption key pair and certificate come from that blob. The constructors only store or
 * Base64-decode their input, so nothing is parsed until install runs. install handles the signing
 * part first and then the PFX part only if pfx is non-null. Any failure in either step reaches the
 * caller as a CertResponseInstallException wrapping the cause.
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

/**
 * 下载证书响应
 * 
 * 包括如下两种情况
 * 1. PKCS7
 * 2. PKCS7 + PFX
 * 
 */
public class PKCS7AndPFXCertResponse implements CertResponse {

    static {
        // The provider registered here is the one looked up by name through BC in
        // CertificateFactory.getInstance and KeyStore.getInstance, so those lookups depend on this
        // class having loaded. Security.addProvider returns -1 and changes nothing if a provider
        // of that name is already installed, so the same registration in the sibling response
        // classes does no harm.
        Security.addProvider(new BouncyCastleProvider());
    }
    
    /**
     * Passed to the factory lookups so that parsing uses Bouncy Castle rather than the platform
     * default provider.
     */
    private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
    
    /**
     * Handed to Cert.Creator.create for every certificate this response builds.
     */
    private Context context;
    
    /**
     * DER bytes of the PKCS#7 signed data, which are required because install always parses them.
     */
    private byte[] pkcs7;
    
    /**
     * PKCS#12 bytes. A null value means the response carries only a signing certificate, and
     * install then skips the encryption step.
     */
    private byte[] pfx;
    
    /**
     * Used twice, to open the keystore and to unlock the key entry, so it must be non-null
     * whenever pfx is.
     */
    private String pfxPassword;
    
    /**
     * 构造函数
     * @param pkcs7 PKCS7
     */
    public PKCS7AndPFXCertResponse(Context context, byte[] pkcs7) {
        // Delegates with a null pfx and password, which gives a sign-only response.
        this(context, pkcs7, null, null);
    }

    /**
     * 构造函数
     * @param pkcs7Base64 PKCS7
     */
    public PKCS7AndPFXCertResponse(Context context, String pkcs7Base64) {
        // Delegates to the Base64 constructor with no PFX, so the PKCS#7 text is decoded right
        // away, at construction.
        this(context, pkcs7Base64, null, null);
    }

    /**
     * 构造函数
     * 
     * @param pkcs7 PKCS7
     * @param pfx PFX, null表示没有
     * @param pfxPassword PFX密码
     */
    public PKCS7AndPFXCertResponse(Context context, byte[] pkcs7, byte[] pfx, String pfxPassword) {
        // The arrays are kept as passed and not copied, so changing them afterwards changes what
        // install parses.
        this.context = context;
        this.pkcs7 = pkcs7;
        this.pfx = pfx;
        this.pfxPassword = pfxPassword;
    }

    /**
     * 构造函数
     * 
     * @param b64Pkcs7 PKCS7
     * @param b64Pfx PFX, null表示没有
     * @param pfxPassword PFX密码
     */
    public PKCS7AndPFXCertResponse(Context context, String b64Pkcs7, String b64Pfx, String pfxPassword) {
        this.context = context;
        // The PKCS#7 text is decoded unconditionally, while the PFX is decoded only when present.
        this.pkcs7 = Base64.decode(b64Pkcs7);
        // Skipping the decode leaves pfx null, which is the signal install uses to skip
        // installCryptCert.
        if (b64Pfx != null) {
            this.pfx = Base64.decode(b64Pfx);
        }
        this.pfxPassword = pfxPassword;
    }
    
    /**
     * 装载签名证书
     * @param container 容器
     * @throws CertResponseInstallException 安装证书异常
     */
    private void installSignCert(Container container) throws CertResponseInstallException {
        
        // The exception thrown explicitly for an empty store is also caught below, so callers
        // receive it as the cause of a new CertResponseInstallException.
        try {
            // 装载签名证书
            CMSSignedData sig = new CMSSignedData(pkcs7);
            // A null selector applies no filtering, so this returns every certificate carried in
            // the signed data.
            Collection<?> collection = sig.getCertificates().getMatches(null);
            
            if (collection.isEmpty()) {
                CertResponseInstallException ex = new CertResponseInstallException();
                ex.setDetailMessage("签名证书不存在");
                throw ex;
            }
            
            // Only the first certificate the store's iterator returns is used, and any further
            // certificates in the structure are ignored.
            X509CertificateHolder x509CertificateHolder = (X509CertificateHolder)collection.iterator().next();
            CertificateFactory factory = CertificateFactory.getInstance("X.509", BC);
            
            // The Bouncy Castle holder is re-encoded and parsed by the X.509 factory to obtain a
            // JCA X509Certificate. That certificate's own encoding is then what gets passed to
            // Cert.Creator.create.
            InputStream stream = new ByteArrayInputStream(x509CertificateHolder.toASN1Structure().getEncoded());
            X509Certificate x509SignCert = (X509Certificate)factory.generateCertificate(stream);
            stream.close();
            
            Cert signCert = Cert.Creator.create(context, x509SignCert.getEncoded());
            // The value true is used for the signing certificate here, and installCryptCert uses
            // false for the encryption certificate.
            container.setCert(true, signCert);
        } catch (Exception e) {
            // Parse, provider and container failures all get the same wrapper, with the original
            // exception as the cause.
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
            // 装载加密证书
            ByteArrayInputStream stream = new ByteArrayInputStream(pfx);
            KeyStore keyStore = KeyStore.getInstance("PKCS12", BC);
            // A null pfxPassword throws NullPointerException from toCharArray, which the catch
            // below wraps like any other failure.
            keyStore.load(stream, pfxPassword.toCharArray());
            
            Enumeration<String> alias = keyStore.aliases();
            
            // An empty store has no entry to read, so the method stops before touching the
            // container.
            if (!alias.hasMoreElements()) {
                CertResponseInstallException ex = new CertResponseInstallException();
                ex.setDetailMessage("加密证书和密钥不存在");
                throw ex;
            }
            
            // Only the first alias is read, and any other entries in the PFX are ignored.
            String name = alias.nextElement();
            
            // The cast requires the first entry to be a private-key entry. If it is some other
            // entry type, the ClassCastException is wrapped below.
            KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(name, new KeyStore.PasswordProtection(pfxPassword.toCharArray()));
            
            Certificate cryptCert = pkEntry.getCertificate();
            PrivateKey priKey = pkEntry.getPrivateKey();
            PublicKey pubKey = pkEntry.getCertificate().getPublicKey();
            
            // The standard JCA encodings are passed in the order private key, then public key:
            // PKCS#8 for the private key and X.509 SubjectPublicKeyInfo for the public key.
            container.importKeyPair(priKey.getEncoded(), pubKey.getEncoded());
            
            Cert cc = Cert.Creator.create(context, cryptCert.getEncoded());
            // The certificate is set only after importKeyPair succeeds. If the import throws, no
            // encryption certificate is written.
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
        // The signing certificate is handled first. If it throws, the encryption step is never
        // attempted.
        installSignCert(container);
        // A null pfx means the response is sign-only, so no key pair is imported.
        if (pfx != null) {
            installCryptCert(container);
        }
    }
    
    // ---------------------------------------------------------
    // Unit Test
    // ---------------------------------------------------------
    public static void main(String[] args) throws Exception {
        // 获取签名证书
        String signP7 = "MIID8QYJKoZIhvcNAQcCoIID4jCCA94CAQExADALBgkqhkiG9w0BBwGgggPGMIIDwjCCAqqgAwIBAgIIS7gA1QAAImYwDQYJKoZIhvcNAQEFBQAwJTELMAkGA1UEBhMCQ04xFjAUBgNVBAMMDUhlYmNhU3ViQ0FSU0EwHhcNMTMxMTExMDc0NTQ4WhcNMTgxMTEwMDc0NTQ4WjBnMQswCQYDVQQGEwJDTjEOMAwGA1UECgwFaGViY2ExDjAMBgNVBAsMBWhlYmNhMRIwEAYDVQQLDAnor7fpgInmi6kxFDASBgNVBCoMC3Rlc3Q0MjA5MDYzMQ4wDAYDVQQDDAV0ZXN0NDCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAz2CDbtmviUhO/t5h1PtWlAgUnTerzHMAmz0yIR5SxJduBIMYazoKGWzjXfhkCgudtGLzWpoZ8BGhYN/gFGR685AtUevtaVhkGXrUwHI6cuELHWSGzqr/QtYuBajZiEMzqx7OdzRI4HZxsBxfDbe5C4q29zJhyf6DinMRe83tIO0CAwEAAaOCATYwggEyMAwGA1UdEwQFMAMBAQAwHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMAsGA1UdDwQEAwIAwDARBglghkgBhvhCAQEEBAMCAIAwHwYDVR0jBBgwFoAU7qyMBBMcmek8nilMlokboesp4fAwSwYDVR0fBEQwQjBAoD6gPIY6aHR0cDovL2NlcnQucHVibGlzaC5zZXJ2ZXI6ODg4MC9kb3dubG9hZC9IZWJjYVN1YkNBUlNBLmNybDBWBggrBgEFBQcBAQRKMEgwRgYIKwYBBQUHMAKGOmh0dHA6Ly9jZXJ0LnB1Ymxpc2guc2VydmVyOjg4ODAvZG93bmxvYWQvSGViY2FTdWJDQVJTQS5jZXIwHQYDVR0OBBYEFIws5X3gkD/dQX3bgdCH2zspIhwtMA0GCSqGSIb3DQEBBQUAA4IBAQANZoDxXMDfbvSfXRSFA/AL1Q45A4BpFsqWqO0tAnGqgtWCC3L4Q135Uq0JraWxbobf3RTqXeEpRTumhIbOKc3hcl/b7Bdc35xjfX/MKatAZ6NrHuYuPlOxigFnXmtw9h+El39dO0cS/nzE8qeX9OMmrzR4yBElwI6/RfXSBmcic7mFfj3xhHSEHMNRRcRObW0NnbxDltb8qeVXUqzo730g9f6M46qyjL3oDIS24jCI1OtaqEsKRdNdOBxOZ8iZIUwf/4kbLI54rbMugGhEXPRZy7dHbptewQNYSd786ihMvFw6wMwrnlorhaVACipYk7zlu+z3qqO8wzKw6hVctwZZMQA=";
        // A standalone check using embedded samples. It prints the subject of the first
        // certificate in a PKCS#7, then lists the aliases of a PKCS#12 store.
        CMSSignedData sig = new CMSSignedData(Base64.decode(signP7));
        
        Collection<?> collection = sig.getCertificates().getMatches(null);
        
        if (collection.isEmpty()) {
            CertResponseInstallException ex = new CertResponseInstallException();
            ex.setDetailMessage("签名证书不存在");
            throw ex;
        }
        
        X509CertificateHolder x509SignCert = (X509CertificateHolder)collection.iterator().next();
        System.out.println("SignCert: " + x509SignCert.getSubject().toString());
        
        // 获取加密证书和密钥
        String pfxB64 = "MIIHtwIBAzCCB7AGCSqGSIb3DQEHAaCCB6EEggedMIIHmTCCAx8GCSqGSIb3DQEHAaCCAxAEggMMMIIDCDCCAwQGCyqGSIb3DQEMCgECoIICsTCCAq0wJwYKKoZIhvcNAQwBAzAZBBQ3HclW7U599N6nIZ82bHCGTxvv1gIBFASCAoAoEKOomOsUOFj8pgpGhCQDPPgNGtBngcRrIiJy+ZT/kSPjRmI9CKRXKhlv7un0cYaa1fU03uPESl0eJ1SXJlVvmXRsxhai4PmHr7qNLIuRVgJ1gGaH+jHcuGktipO7zcH5w6PnAqSTK0ngtKEslyeiWu2Hdyb8r79XN33qdhwqTvkDuW2pAuj29atG1UpF/IEyJ1RM4lI+vJk7xZ8pd1w6xlGNXeOgBGFfuu93w7IcgWOMYOPAqbersB5iKq7xdqcqG748e7Wm/2/lA3RotP/shRGydsKI1e/mZwwnrJ6LbUaYKJ1WIOGcy7Eni2sUu3gw0YKNRQqC+vs9J/eZgHEKPjwf+zn0AavITn8vfOfoUkH3NBZCeHMbPlQLFmP3nqAKGakd0T5q1ivn2GXd6d4vugcYYYEiuj7wFLu2ftx1WiGtCPQE+ST9//di0vzqfNteyMALUzObI/QF4gTMDP7DvmdupMzMQx5uMNjfdb59DOTU9VkcbAbV+SDq490zGIU3To8SbBl02AGT7HQIBCRlBaSMmf41OyrH3Cr8TRmJs4d85v/pbjpJ/TOUR2qvWjrqX442CffrEvxkZxQ7Cm4/OS4SWMHPVTViOJza1IgzlhlFBjkq11r7HNYkzvpnR+fS1MBbvrwvlcEibKZEu8AQJNixFrHcjv4zQaFzO2eKNstjAuFuRdxMmFhxX0EHUxBWRCo44GW0UWlXRt/DS/8IZ4m0rb5lVoVB+FUgqDMUE9KssX7IwFQLooUFTS9fKxDCXrOZdRk8JzAehXBzWTSW3ZG+5r5smauNbNUX5rtv6vTEQNSVdc4xlEgQLvznT0wDX+jafxP1YmUx1TWCQUbeMUAwGQYJKoZIhvcNAQkUMQweCgB0AGUAcwB0ADQwIwYJKoZIhvcNAQkVMRYEFICnJ10KfAqWWwH8bxw/46Lqzvl4MIIEcgYJKoZIhvcNAQcGoIIEYzCCBF8CAQAwggRYBgkqhkiG9w0BBwEwJwYKKoZIhvcNAQwBBjAZBBTXIkHQ4KHGbIry32Hv1Ix1CNILhQIBFICCBCDVKW9qhvriCg4qe5+OUYb1NuIGdQLuGTVuolMFjRkbDFIhCe0sdGkjW+OCthBaL3BTdgi1dY9luGWGj2t3/Xu/VsPxqFZmjLijGFKuyaVNTxXFDd505ifB56gVVvCHnPLRhfq1Gb3SioR1T721AT+SZ8/VUN4WBm056QycM8THdVem4xdfMHkuEQjcZVTJJgG5nEWCdoSs2Xhlh60tF7kFd4Y2ccFgNXCJEUeRBLK5hMO20tOyO3NYQgdL4iEgcRvsc6a3oKqDyhzZi1HYA5RsTJ7GpPg3vHjgH1vRY8gyfzUdPSnC3HSsgoozG4JEnZErQ+88XzRNKlq7B3wq9kl8a+uOvOxq0KHL1xrC3lnpCu3cKU3Wkw/PPxOu6YjlI6K59Zp2fehDa5RinuigSu24uKbdEcR2z/Wv1U9TYmy91RDR7zlfWTHLaNdwGvF30eUPdZGkLCO8HPe7CjfUel6VtRRT+ZF3AOEEDbjAhQPi9PLssqSfeJ3lS8FQeIrHgA+9+UbuFvkWJe9sqX0/3cdpSr5s8PCdSjDKXTter2gtjlWXkmaQmGmMrQ6AuePzY6b+SzCrWKWVLR4lQofG4ruNLGzCWtgvPNMBMRacKePIL0n0InMSCQBonT5QT6v2jOy8H7ZxG7tkld2TIsAK9WmYEszrFVa0QPO7Hvj5lmUdQIK3yYjTSllxMO5HyBNuG1ntC8ADT4MLUNLQ3ojoBTFuNJe76WDUSppYmYhIcLZA2xq+H6bmSwcK6Lq7Ds1C8S8j4/pD6SfvI9ueorZqGjK9YzARJvRQf/UJphnynujKvFSzYKpuvx5s3lGe3NRR9Exfj0kh4Gda2GUd8hxSE5N2WCF63wxT93xy5XKT6GvGOei/kUhPa7og2DGmz5H7m6skAZePJuh01XTAQ+m+Y/SIFa9XIRdPSdFIZpQukL86veIVqH/JjHAEFWe7UiFopO+hV/6/dz9c+w1C3rjzIN5LnwLue5iuSzGa4VaUKYeIfBIBwVRjU6WfxKyESCdjVoA2zEpmYrrG3208VWopjH85/C/XcH0mOH0LXeKT27nxjewopJ8vwMrMV4649Q4FZ4qzx9rUwaOF1LnbmJhNTtSMVpD2XaILE+bvvCvyTgG5CSDrMb7iRwORq33UFOYJ9EM7oxiRD82AGRX44XelnzNfuHZDaeAemOmuJv8ESU89l6LkXaCCfP4NWccxUkZPJ4eoUg827MGSM9ImxwChDaHV/gONT7WUkkOiNa84vmFgPWgXzBzrI2UX7AbbjdaA4hjuPIcCUym9JrlRQSPUUtJO/xROer9l/SZGuFjyo29fBfK4NFCLvpoGrdoOICmIUsAVa3wYX5KxnTB3k4p6s3VBoeKItOdPjOr7wTmeajiZIFjFzQDNkP8cNHmUohR6tsE=";
        
        ByteArrayInputStream stream = new ByteArrayInputStream(Base64.decode(pfxB64));
        // Unlike installCryptCert, this uses the default PKCS12 provider rather than BC.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        String password = "123456";
        keyStore.load(stream, password.toCharArray());
    
        
        Enumeration<String> alias = keyStore.aliases();
        
        while (alias.hasMoreElements()) {
            String name = alias.nextElement();
            
            System.out.println(name);
            
            keyStore.getCertificate(name);
             
        }
        
    }
	
}
