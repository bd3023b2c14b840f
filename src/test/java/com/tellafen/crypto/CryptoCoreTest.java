/*
 * Tests the provider manager of the crypto SDK against a file provider under Robolectric. setUp
 * resets and clears the shared manager singleton, reloads providers from the assets' crypto.xml
 * and makes a new RSA pair for the test CA. Tests then write BKS keystores with placeDevice under
 * files/tellafen, and the manager lists these as devices, containers and certificates. The key
 * usage that issue writes into each certificate decides whether the manager counts it as a sign
 * cert or an encrypt cert. Calls that wait on a dialog go through answerDialog, which runs the
 * call on a worker and clicks the dialog on the UI thread.
 */
package com.tellafen.crypto;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.sun.net.httpserver.HttpServer;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.config.GreaterVersionChecker;
import com.tellafen.crypto.config.UpdateCryptoConfigListener;
import com.tellafen.crypto.exception.CryptoConfigException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.NoCertExistException;
import com.tellafen.crypto.exception.NoDeviceExistException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.imp.file.ProviderFile;
import com.tellafen.crypto.imp.ui.UIThread;
import com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org2.bouncycastle.jce.X509KeyUsage;
import org2.bouncycastle.jce.X509Principal;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * The crypto SDK as an app uses it: the manager from ProviderManager.Factory, providers from the
 * assets' crypto.xml, keystore files under the file provider's root as devices.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoCoreTest {

	/**
	 * Every key, cipher, certificate and keystore lookup in this class asks for this provider by
	 * name.
	 */
	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
	/**
	 * Uses the default charset, but the bytes are only compared with themselves in the same run.
	 */
	private static final byte[] DATA = "待签名的数据".getBytes();

	private Context context;
	private ProviderManager manager;
	/**
	 * Made again in setUp. issue signs every certificate with its private key, and no test checks
	 * the chain back to it.
	 */
	private KeyPair ca;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The factory hands back a shared manager, so reset and clearProviders run first to drop
		// devices and providers left by an earlier test.
		manager = ProviderManager.Factory.getInstance(context);
		manager.reset();
		manager.clearProviders();
		// providersComeFromTheAssetsConfig expects this to load exactly one ProviderFile, named
		// "file".
		manager.addProvidersFromLocal(context, "crypto.xml");
		ca = rsaPair();
	}

	private static KeyPair rsaPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", BC);
		// 1024-bit keys keep generation short and give 128-byte signatures, which
		// keysUnderAChangedPinAreCertifiedThroughTheListedContainer asserts.
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/** A certificate for the key, issued by the test CA; sign = digitalSignature, else keyEncipherment, null no key usage */
	private Cert issue(PublicKey key, String cn, Boolean sign) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// The serial comes from nanoTime so that two certs issued in one test differ, and
		// selectsOneOfSeveralSignCertsThroughTheDialog tells the chosen cert apart by its serial.
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X509Principal("CN=Test CA, C=CN"));
		// Given name, state and email are in the subject so that parsesACertAndReadsItsNameItems
		// can read each DN item back.
		gen.setSubjectDN(new X509Principal("CN=" + cn + ", GIVENNAME=G" + cn + ", ST=北京, E=test@example.com, O=Example, C=CN"));
		// notBefore is a minute in the past so a cert is already valid when used at once, and
		// notAfter is one day ahead.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm("SHA1WithRSAEncryption");
		if (sign != null) gen.addExtension("2.5.29.15", true, new X509KeyUsage(sign ? X509KeyUsage.digitalSignature
				: X509KeyUsage.keyEncipherment | X509KeyUsage.dataEncipherment));
		// The DER encoding goes through Cert.Creator so the test gets the SDK's Cert type.
		return Cert.Creator.create(context, gen.generate(ca.getPrivate(), BC).getEncoded());
	}

	private File root() {
		// The directory the file provider scans for devices. The licence test also checks it to
		// show no keystore was written.
		return new File(context.getFilesDir(), "tellafen");
	}

	/** A BKS keystore file under the root, as an enrolled device leaves it */
	private void placeDevice(String label, Object... entries) throws Exception {
		// entries come in pairs of KeyPair and Boolean usage, so an odd count throws at entries[i
		// + 1]. Aliases are k0, k2, k4 because i steps by 2. With no entries, as for carol and
		// dave, the stored keystore is empty.
		KeyStore ks = KeyStore.getInstance("BKS", BC);
		ks.load(null, null);
		for (int i = 0; i < entries.length; i += 2) {
			KeyPair pair = (KeyPair) entries[i];
			Cert cert = issue(pair.getPublic(), label, (Boolean) entries[i + 1]);
			// Entries and the store both use KEYSTORE_PASSWORD, the same password the tests then
			// pass to device login.
			ks.setKeyEntry("k" + i, pair.getPrivate(), ProviderFile.KEYSTORE_PASSWORD.toCharArray(),
					new X509Certificate[] { cert.getX509Certificate() });
		}
		// The directory has to exist before FileOutputStream can create the file, otherwise
		// opening the stream fails.
		root().mkdirs();
		FileOutputStream out = new FileOutputStream(new File(root(), label + ".keystore"));
		ks.store(out, ProviderFile.KEYSTORE_PASSWORD.toCharArray());
		out.close();
	}

	private static KeyPair sm2Pair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
		// An SM2 key here is an EC pair on the parameter spec that SM2KeyPairGenerator supplies.
		g.initialize(SM2KeyPairGenerator.GetParameterSpec());
		return g.generateKeyPair();
	}

	private PublicKey publicKey(Container c, boolean sign) throws Exception {
		// getPubKey gives an X.509 SubjectPublicKeyInfo encoding. Type "RSA" selects the RSA
		// factory and any other type selects EC.
		return KeyFactory.getInstance(c.getType().equals("RSA") ? "RSA" : "EC", BC)
				.generatePublic(new X509EncodedKeySpec(c.getPubKey(sign)));
	}

	@Test
	public void providersComeFromTheAssetsConfig() throws Exception {
		assertEquals(1, manager.getProviders().size());
		assertTrue(manager.getProviders().get(0) instanceof ProviderFile);
		assertEquals("file", manager.getProviders().get(0).getConfig().getName());
		try {
			// A file element with no deviceName is refused, and the detail message names the
			// missing attribute.
			CryptoConfigFactory.getInstance(context).create(context,
					new ByteArrayInputStream("<crypto version=\"2.0\"><file name=\"f\"/></crypto>".getBytes()));
			fail();
		} catch (CryptoConfigException e) {
			assertTrue(e.getDetailMessage().contains("deviceName"));
		}
	}

	@Test
	public void licenceIsRefusedSoNoFileDeviceIsCreated() throws Exception {
		try {
			// The licence is refused, so the createFileDevice call after it throws DeviceException
			// and no new.keystore appears under the root.
			manager.setLicense("YOUR_LICENSE_STRING");
			fail();
		} catch (CryptoConfigException expected) {
		}
		try {
			manager.createFileDevice("new", FileType.BKS, ProviderManager.FileDevicePosition.Memory);
			fail();
		} catch (DeviceException e) {
			assertEquals("授权无效", e.getDetailMessage());
		}
		assertFalse(new File(root(), "new.keystore").exists());
	}

	@Test
	public void listsDevicesContainersAndCertsUnderTheRoot() throws Exception {
		KeyPair rsa = rsaPair();
		// Three entries: RSA sign, RSA encrypt and SM2 sign. The manager reports one device, two
		// containers, three certs, two of them sign and one encrypt.
		placeDevice("alice", rsa, true, rsaPair(), false, sm2Pair(), true);
		assertEquals(1, manager.getDeviceCount());
		assertEquals("alice", manager.getDevice(0).getDeviceInfo().getLabel());
		assertEquals(2, manager.listContainer().size());
		assertEquals(3, manager.getCertCount());
		assertEquals(2, manager.getSignCertCount());
		assertEquals(1, manager.getEncryptCertCount());
		assertTrue(manager.getEncryptCert(0).isRSACert());
		try {
			// Index 2 is past the two sign certs, just as device index 1 below is past the single
			// device.
			manager.getSignCert(2);
			fail();
		} catch (NoCertExistException expected) {
		}
		try {
			manager.getDevice(1);
			fail();
		} catch (NoDeviceExistException expected) {
		}
		// a file provider made without a config lists the same root
		manager.clearProviders();
		manager.addProvider(new ProviderFile());
		assertEquals(1, manager.listDevice().size());
	}

	/** Runs the call off the main thread, answers the dialog it shows, and returns its result */
	private <T> T answerDialog(Callable<T> call, final int button, final int item) throws Exception {
		// The call waits for the dialog's answer, so it runs on a worker while this thread finds
		// the dialog and clicks it.
		ExecutorService worker = Executors.newSingleThreadExecutor();
		Future<T> result = worker.submit(call);
		Dialog dialog = null;
		// Polls up to 200 times at 50 ms, about 10 s. If no dialog shows up, alert stays null.
		for (int i = 0; i < 200 && (dialog = ShadowDialog.getLatestDialog()) == null; i++) {
			Thread.sleep(50);
		}
		final AlertDialog alert = (AlertDialog) dialog;
		// The click is posted to UIThread's looper, the thread that owns the dialog. An item of 0
		// or more clicks that row of the list, and a negative item presses the given button.
		new Handler(UIThread.getUIThread().getLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (item >= 0) {
					alert.getListView().performItemClick(null, item, item);
				} else {
					alert.getButton(button).performClick();
				}
			}
		});
		try {
			// Waits at most 10 s for the result, and a TimeoutException fails the test. The
			// finally block shuts the worker down either way.
			return result.get(10, TimeUnit.SECONDS);
		} finally {
			worker.shutdown();
		}
	}

	@Test
	public void selectsOneOfSeveralSignCertsThroughTheDialog() throws Exception {
		placeDevice("bob", rsaPair(), true, rsaPair(), true);
		// Read by index before the dialog, so its serial identifies the row that should be picked.
		Cert second = manager.getSignCert(1);
		Cert chosen = answerDialog(new Callable<Cert>() {
			@Override
			public Cert call() throws Exception {
				return manager.selectSignCert(true);
			}
		}, 0, 1);
		assertEquals(second.getSerialNumber(), chosen.getSerialNumber());
		// The manager keeps the cert it selected as the same instance.
		assertSame(chosen, manager.getSelectCert());
	}

	@Test
	public void fileDeviceEnrolsSignsEncryptsAndKeepsData() throws Exception {
		placeDevice("carol");
		Device device = manager.getDevice(0);
		// The device is opened before login. A wrong PIN throws, and the exception reports 5
		// retries left.
		device.open();
		try {
			device.login("000000");
			fail();
		} catch (PasswordWithRetryTimesException e) {
			assertEquals(5, e.getRetryTimes());
		}
		device.login(ProviderFile.KEYSTORE_PASSWORD);

		// RSA: key pair on the device, the issued sign cert, a wrapped encryption key pair
		Container rsa = device.createContainer("RSA");
		// The RSA sign pair is generated on the device, and its exported public key is certified
		// and set as the sign cert.
		rsa.generateKeyPair(1024);
		Cert rsaCert = issue(publicKey(rsa, true), "carol", true);
		rsa.setCert(true, rsaCert);
		// The encryption pair arrives wrapped. A DESede key is RSA-PKCS1 encrypted under the sign
		// cert's public key, the PKCS#8 private key is DESede/ECB encrypted under that key, and
		// the X.509 public key stays plain.
		KeyPair enc = rsaPair();
		KeyGenerator kg = KeyGenerator.getInstance("DESede", BC);
		SecretKey sym = kg.generateKey();
		Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1PADDING", BC);
		wrap.init(Cipher.ENCRYPT_MODE, rsaCert.getX509Certificate().getPublicKey());
		Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding", BC);
		des.init(Cipher.ENCRYPT_MODE, sym);
		rsa.importWappedKeyPair("DESede/ECB/PKCS5Padding", wrap.doFinal(sym.getEncoded()),
				des.doFinal(enc.getPrivate().getEncoded()), enc.getPublic().getEncoded());
		rsa.setCert(false, issue(enc.getPublic(), "carol", false));

		// SM2: key pair on the device, its cert, an encryption pair as the enrolment blob
		Container sm2 = device.createContainer("SM2");
		sm2.generateKeyPair(256);
		sm2.setCert(true, issue(publicKey(sm2, true), "carol2", true));
		KeyPair sm2Enc = sm2Pair();
		org2.bouncycastle.jce.interfaces.ECPublicKey q = (org2.bouncycastle.jce.interfaces.ECPublicKey) sm2Enc.getPublic();
		// The blobs are a 4-byte header, left zero here, then 64-byte fields. pub holds X at 4 and
		// Y at 68 (132 bytes) and pri holds D at 4 (68 bytes).
		byte[] pub = new byte[132], pri = new byte[68];
		put(pub, 4, q.getQ().getX().toBigInteger());
		put(pub, 68, q.getQ().getY().toBigInteger());
		put(pri, 4, ((org2.bouncycastle.jce.interfaces.ECPrivateKey) sm2Enc.getPrivate()).getD());
		sm2.importKeyPair(pri, pub);
		sm2.setCert(false, issue(sm2Enc.getPublic(), "carol2", false));

		// After reset the manager reads the keystore file again and finds four certs. The device
		// object is new, so it has to log in again.
		manager.reset();
		assertEquals(4, manager.getCertCount());
		device = manager.getDevice(0);
		device.login(ProviderFile.KEYSTORE_PASSWORD);
		for (int i = 0; i < 2; i++) {
			Cert sign = manager.getSignCert(i);
			// Sign cert 0 and sign cert 1 are one RSA and one SM2, so the algorithm follows the
			// cert's type. Each signature must fail on other data. Each encrypt cert must decrypt
			// what it encrypted.
			String alg = sign.isSM2Cert() ? "SM3WithSM2" : "SHA1WithRSA";
			byte[] signature = sign.sign(DATA);
			assertTrue(alg, sign.verifySignature(alg, DATA, signature));
			assertFalse(alg, sign.verifySignature(alg, "other".getBytes(), signature));
			Cert encCert = manager.getEncryptCert(i);
			assertArrayEquals(DATA, encCert.crypt(false, encCert.crypt(true, DATA)));
		}

		// The key is stored under the name "session". Decryption fetches it back by that name, and
		// the 8-byte IV matches the DESede block size.
		SKey key = device.generateKey("session", "DESede/CBC/PKCS5Padding");
		byte[] iv = device.getRandom(8);
		byte[] secret = device.createSymCrypter("DESede/CBC/PKCS5Padding", true, key, iv).symCrypt(DATA);
		assertArrayEquals(DATA, device.createSymCrypter("DESede/CBC/PKCS5Padding", false, device.getKey("session"), iv).symCrypt(secret));

		// The last argument marks data as private. After logout enumData lists only "open", and
		// "private" can be read again after a new login.
		device.writeData("open", "a".getBytes(), false);
		device.writeData("private", "b".getBytes(), true);
		assertEquals(2, device.enumData().length);
		device.logout();
		assertEquals(Arrays.asList("open"), Arrays.asList(device.enumData()));
		device.login(ProviderFile.KEYSTORE_PASSWORD);
		assertArrayEquals("b".getBytes(), device.readData("private"));
		device.deleteData("private");
		assertEquals(1, device.enumData().length);

		// Deleting the first listed of the two containers leaves one.
		device.deleteContainer(device.listContainer().get(0));
		assertEquals(1, device.listContainer().size());
	}

	@Test
	public void keysUnderAChangedPinAreCertifiedThroughTheListedContainer() throws Exception {
		placeDevice("dave");
		Device device = manager.getDevice(0);
		device.open();
		// The PIN is changed before any login. The later login with 654321 after reset shows that
		// the change was written to the device.
		device.setPassword(ProviderFile.KEYSTORE_PASSWORD, "654321");
		Container rsa = device.createContainer("RSA");
		rsa.generateKeyPair(1024);
		assertEquals(128, rsa.createSigner("SHA1WithRSA").sign(DATA).length);
		KeyPair enc = rsaPair();
		// The encryption pair is imported as plain PKCS#8 and X.509 encodings. An outside
		// RSA-PKCS1 ciphertext must decrypt back to DATA on the device.
		rsa.importKeyPair(enc.getPrivate().getEncoded(), enc.getPublic().getEncoded());
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING", BC);
		cipher.init(Cipher.ENCRYPT_MODE, enc.getPublic());
		assertArrayEquals(DATA, rsa.createAsymCrypter(false).crypt(cipher.doFinal(DATA)));

		// the certs arrive later, on the container as a new listing gives it
		Container listed = device.listContainer().get(0);
		listed.setCert(true, issue(publicKey(rsa, true), "dave", true));
		listed.setCert(false, issue(enc.getPublic(), "dave", false));
		manager.reset();
		Cert sign = manager.getSignCert(0);
		manager.getDevice(0).login("654321");
		assertTrue(sign.verifySignature("SHA1WithRSA", DATA, sign.sign(DATA)));
		Cert encCert = manager.getEncryptCert(0);
		assertArrayEquals(DATA, encCert.crypt(false, encCert.crypt(true, DATA)));
	}

	private static void put(byte[] dest, int off, BigInteger v) {
		// toByteArray is big-endian and may carry a leading zero sign byte. The last n bytes, at
		// most 64, are right-aligned in the 64-byte field at off. For example, a 33-byte X (sign
		// byte plus 32) written at off 4 fills dest[35..67], and the bytes before it stay zero.
		byte[] b = v.toByteArray();
		int n = Math.min(b.length, 64);
		System.arraycopy(b, b.length - n, dest, off + 64 - n, n);
	}

	@Test
	public void parsesACertAndReadsItsNameItems() throws Exception {
		// The cert is parsed again from its base64 form, so this path covers the string overload
		// of create.
		Cert cert = Cert.Creator.create(context, issue(rsaPair().getPublic(), "张三", true).getCertB64());
		assertEquals("张三", cert.getSubjectItem(DN.COMMON_NAME, 0));
		assertEquals("G张三", cert.getSubjectItem(DN.ID_GIVEN_NAME, 0));
		assertEquals("北京", cert.getSubjectItem(DN.ID_STATE, 0));
		assertEquals("test@example.com", cert.getSubjectItem(DN.ID_EMAIL, 0));
		assertEquals("Test CA", cert.getIssuerItem("CN", 0));
		assertTrue(cert.isRSACert() && cert.isSignCert() && !cert.isEncryptCert());
		// The key type string begins with the algorithm and then the bit length.
		assertTrue(cert.getPubKeyType().startsWith("RSA 1024"));
		Cert noUsage = issue(rsaPair().getPublic(), "李四", null);
		assertFalse(noUsage.isSignCert() || noUsage.isEncryptCert());
	}

	@Test
	public void versionCheckRefusesANewerConfigAndTheListenerDownloadsTheAssistor() throws Exception {
		// A checker at 1.0 does not accept a config of version 2.0.
		assertFalse(new GreaterVersionChecker(new Version(1, 0)).checkVersion(Version.parse("2.0")));
		final byte[] apk = "apk".getBytes();
		// The HTTP server runs on loopback with port 0, so the system picks a free port. It serves
		// the three bytes of apk at /assistor.apk.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/assistor.apk", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		try {
			final UpdateCryptoConfigListener listener = new UpdateCryptoConfigListener("助手", "assistor",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/assistor.apk", context);
			Exception e = answerDialog(new Callable<Exception>() {
				@Override
				public Exception call() {
					try {
						// The call shows a dialog and the positive button is pressed. The
						// exception is returned rather than thrown so that answerDialog hands it
						// back for the assertion.
						manager.addProvidersFromAssistor(context, listener, new GreaterVersionChecker(new Version(2, 0)));
						return null;
					} catch (Exception e) {
						return e;
					}
				}
			}, DialogInterface.BUTTON_POSITIVE, -1);
			assertTrue(e instanceof PendingException);
			// The download finishes after the PendingException, so the file in the external cache
			// directory is polled up to 100 times at 50 ms until it holds all three bytes.
			File file = new File(context.getExternalCacheDir(), "assistor.apk");
			for (int i = 0; i < 100 && file.length() != apk.length; i++) {
				Thread.sleep(50);
			}
			assertEquals(apk.length, file.length());
		} finally {
			// The server is stopped in finally so its port is released even when an assertion
			// fails.
			server.stop(0);
		}
	}
}
