/*
 * Builds a ProviderManager from an inline crypto.xml with an lmkj (Bluetooth) element and an lmtf
 * (TF) element and checks that both devices reach one token. They report the same serial number,
 * and containers made through either are listed through both. setUp creates a throwaway RSA CA
 * key, and issue signs certificates with it for public keys taken from the token, so setCert has
 * something to attach. The tests cover PIN retries and locking, RSA and SM2 signing and
 * encryption, key import and deletion, open failures, symmetric ciphers, data files and random
 * bytes.
 */
package com.tellafen.crypto.imp.lmkj;

import static org.junit.Assert.*;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.longmai.security.plugin.SOF_AppLib;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.AsymCryptException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.lmtf.ProviderLmtf;
import com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import org2.bouncycastle.jce.X509Principal;
import org2.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Longmai keys from a crypto.xml with an lmkj (Bluetooth) and an lmtf (TF) element: both reach the
 * stand-in SOF SDK's software token, each with its own configured container.
 */
@RunWith(RobolectricTestRunner.class)
public class LongmaiKeyTest {

	private static final byte[] DATA = "待签名的数据".getBytes();
	/**
	 * Device 0 comes from lmkj with container RSA_C and device 1 from lmtf with SM2_C; the tests
	 * index devices and containers by this order.
	 */
	private static final String XML = "<crypto version=\"2.0\">"
			+ "<lmkj name=\"lmkj\" deviceName=\"蓝牙Key\" version=\"1.0\"><default authCode=\"0000\" appName=\"APP\""
			+ " containerName=\"RSA_C\" communicateType=\"bluetooth\"/></lmkj>"
			+ "<lmtf name=\"lmtf\" deviceName=\"TF卡\" version=\"1.0\"><default authCode=\"0000\" appName=\"APP\""
			+ " containerName=\"SM2_C\" communicateType=\"TF\"/></lmtf></crypto>";

	private Context context;
	private ProviderManager manager;
	/**
	 * Signs every certificate issue makes, so the certificates chain to one issuer within a test.
	 */
	private KeyPair ca;

	@Before
	public void setUp() throws Exception {
		// an Activity, as the Bluetooth driver asks the user to switch Bluetooth on
		context = Robolectric.buildActivity(Activity.class).setup().get();
		manager = ProviderManager.Factory.getInstance(context);
		manager.reset();
		manager.clearProviders();
		manager.finalize();
		// The XML bytes are parsed into a configuration whose createProviders yields one provider
		// per element, in document order.
		manager.addProviders(CryptoConfigFactory.getInstance(context)
				.create(context, new ByteArrayInputStream(XML.getBytes("UTF-8"))).createProviders());
		ca = rsaPair();
	}

	private static KeyPair rsaPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	private Cert issue(PublicKey key, boolean sign) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// The serial comes from nanoTime, so successive certificates in one test are unlikely to
		// share a serial.
		gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		gen.setIssuerDN(new X509Principal("CN=Test CA, C=CN"));
		gen.setSubjectDN(new X509Principal("CN=" + (sign ? "sign" : "enc") + ", C=CN"));
		// Valid from one minute ago (60000 ms) to one day ahead (86400000 ms), so clock skew does
		// not make a new certificate not yet valid.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm("SHA1WithRSAEncryption");
		return Cert.Creator.create(context, gen.generate(ca.getPrivate(), "BC").getEncoded());
	}

	@Test
	public void bothElementsReachTheTokenAndItsPinRules() throws Exception {
		assertEquals(2, manager.getDeviceCount());
		assertTrue(manager.getProviders().get(1) instanceof ProviderLmtf);
		// Creating the Bluetooth provider started the system's enable-Bluetooth request, which
		// Robolectric records as the next started activity.
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				Shadows.shadowOf((Activity) context).getNextStartedActivity().getAction());
		Device device = manager.getDevice(0), tf = manager.getDevice(1);
		device.open();
		tf.open();
		// Equal serial numbers show that the Bluetooth and TF devices reach the same token.
		assertEquals(device.getDeviceInfo().getSerialNumber(), tf.getDeviceInfo().getSerialNumber());
		try {
			device.login("000000");
			fail();
		} catch (PasswordWithRetryTimesException e) {
			// A wrong PIN on a fresh token reports 5 retries left, and the detail message states
			// the count.
			assertEquals(5, e.getRetryTimes());
			assertTrue(e.getDetailMessage(), e.getDetailMessage().contains("5次"));
		}
		device.login("123456");
		device.setPassword("123456", "654321");
		device.logout();
		// Six wrong logins under the changed PIN exhaust the retries, so the correct PIN "654321"
		// is then refused as locked.
		for (int i = 0; i < 6; i++) {
			try {
				device.login("000000");
				fail();
			} catch (LoginException expected) {
			}
		}
		try {
			device.login("654321");
			fail();
		} catch (PasswordException e) {
			assertEquals("设备已锁定！", e.getDetailMessage());
		}
		// initPassword with a null first argument clears the lock and sets a new PIN, which then
		// logs in.
		device.initPassword(null, "111111");
		device.login("111111");
		assertTrue(device.isLogined());
	}

	@Test
	public void rsaAndSm2ContainersSignAndEncrypt() throws Exception {
		Device bt = manager.getDevice(0), tf = manager.getDevice(1);
		bt.login("123456");
		tf.login("123456");
		// RSA: sign pair made on the key, exchange pair imported (PKCS#8)
		Container rsa = bt.createContainer("RSA");
		rsa.generateKeyPair(1024);
		// getPubKey(true) returns the sign key in X.509 SubjectPublicKeyInfo form, turned into a
		// PublicKey for issue.
		rsa.setCert(true, issue(KeyFactory.getInstance("RSA", "BC").generatePublic(
				new X509EncodedKeySpec(rsa.getPubKey(true))), true));
		KeyPair enc = rsaPair();
		// The PKCS#8 private key becomes the exchange pair; the null second argument is accepted
		// for RSA.
		rsa.importKeyPair(enc.getPrivate().getEncoded(), null);
		rsa.setCert(false, issue(enc.getPublic(), false));
		// SM2: ContainerLmkj generates RSA only, so its pairs are made through the SOF SDK
		Container sm2 = tf.createContainer("SM2");
		SOF_AppLib app = ((DeviceLmkj) tf).getApp();
		// spec 1 then 0: setCert(spec == 1, ...) attaches the sign certificate for 1 and the
		// encryption one for 0.
		for (int spec = 1; spec >= 0; spec--) {
			// The SDK fills 132 bytes: X is read from bytes 4 to 67 and Y from 68 to 131, each 64
			// bytes, as unsigned integers.
			byte[] blob = new byte[132];
			assertEquals(0, app.SOF_GenKeyPair("SM2_C", spec, SOF_AppLib.SGD_SM2_1, 256, blob, new int[1]));
			PublicKey key = KeyFactory.getInstance("EC", "BC").generatePublic(SM2KeyPairGenerator.CreatePublicKeySpec(
					new BigInteger(1, Arrays.copyOfRange(blob, 4, 68)), new BigInteger(1, Arrays.copyOfRange(blob, 68, 132))));
			sm2.setCert(spec == 1, issue(key, spec == 1));
		}

		// Listing through the Bluetooth device also returns the SM2 container made through the TF
		// device, so the size is 2.
		List<? extends Container> containers = bt.listContainer();
		assertEquals(2, containers.size());
		for (Container c : containers) {
			String alg = c.getType().equals("SM2") ? "SM3WithSM2" : "SHA1WithRSA";
			Cert sign = c.getCert(true);
			byte[] signature = sign.sign(DATA);
			assertTrue(alg, sign.verifySignature(alg, DATA, signature));
			// A signature over DATA must not verify for other bytes, so verifySignature is checked
			// in both directions.
			assertFalse(alg, sign.verifySignature(alg, "other".getBytes(), signature));
			assertArrayEquals(alg, DATA, c.createAsymCrypter(false).crypt(c.createAsymCrypter(true).crypt(DATA)));
			assertNotNull(c.getCert(false));
		}
		// The same round trip through the RSA container's encryption certificate, using Cert.crypt
		// instead of the container's crypters.
		assertArrayEquals(DATA, containers.get(0).getCert(false).crypt(false, containers.get(0).getCert(false).crypt(true, DATA)));

		tf.deleteContainer(sm2);
		// Deleting through the TF device leaves only the RSA container, as listed through the
		// Bluetooth device.
		assertEquals(Arrays.asList("RSA"), Arrays.asList(bt.listContainer().get(0).getType()));
	}

	@Test
	public void rsa2048ImportDeleteAndDeviceFailures() throws Exception {
		Device bt = manager.getDevice(0), tf = manager.getDevice(1);
		bt.login("123456");
		tf.login("123456");
		Container rsa = bt.createContainer("RSA");
		// With no exchange pair imported, both encryption and decryption must fail with
		// AsymCryptException.
		for (boolean encrypt : new boolean[] { true, false }) {
			try {
				rsa.createAsymCrypter(encrypt).crypt(DATA); // no exchange pair yet
				fail();
			} catch (AsymCryptException expected) {
			}
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(2048);
		KeyPair enc = g.generateKeyPair();
		rsa.importKeyPair(enc.getPrivate().getEncoded(), null);
		// Encrypting with BC under PKCS#1 padding and decrypting on the token shows that the
		// imported 2048-bit key works.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		cipher.init(Cipher.ENCRYPT_MODE, enc.getPublic());
		assertArrayEquals(DATA, rsa.createAsymCrypter(false).crypt(cipher.doFinal(DATA)));

		// the listed SM2_C, deleted through the device configured with RSA_C
		Container sm2 = tf.createContainer("SM2");
		// Index 1 is the SM2_C container, deleted through the device whose own container is RSA_C.
		bt.deleteContainer(bt.listContainer().get(1));
		List<? extends Container> left = bt.listContainer();
		assertEquals(1, left.size());
		assertEquals("RSA_C", ((ContainerLmkj) left.get(0)).getContainerName());
		try {
			// Its key container is gone, so generating keys through the old SM2 object must fail.
			sm2.generateKeyPair(1024);
			fail();
		} catch (GenKeyPairException expected) {
		}

		// The same token name, "mToken-" with the trimmed serial, but an app name other than the
		// configured APP, must fail to open.
		DeviceLmkj other = new DeviceLmkj(((DeviceLmkj) bt).getProvider(),
				"mToken-" + bt.getDeviceInfo().getSerialNumber().trim(), "0000", "OTHER_APP", "RSA_C");
		try {
			other.open();
			fail();
		} catch (DeviceOpenException expected) {
		}
	}

	@Test
	public void symmetricKeysFilesAndRandom() throws Exception {
		Device device = manager.getDevice(0);
		device.login("123456");
		// 32 bytes is a multiple of the 8- and 16-byte block sizes, so the NoPadding modes accept
		// it.
		byte[] data = device.getRandom(32);
		for (String alg : new String[] { "DES/CBC/PKCS5Padding", "DESede/ECB/NoPadding", "AES/CBC/NoPadding",
				"SMS4/CBC/PKCS5Padding" }) {
			SKey key = device.generateKey("k", alg);
			// The IV matches the block size: 8 bytes for DES and DESede, 16 for AES and SMS4; ECB
			// modes are given one as well.
			byte[] iv = device.getRandom(alg.startsWith("DES") ? 8 : 16);
			byte[] secret = device.createSymCrypter(alg, true, key, iv).symCrypt(data);
			// Padded modes make the ciphertext longer than 32 bytes, so only its first 32 bytes
			// are compared with the plain data.
			assertFalse(alg, Arrays.equals(data, Arrays.copyOf(secret, 32)));
			// getKey("k") finds the key generated under that name in this round, and decryption
			// must restore the data.
			assertArrayEquals(alg, data, device.createSymCrypter(alg, false, device.getKey("k"), iv).symCrypt(secret));
		}
		try {
			// SSF33 is not among the supported ciphers, so creating the crypter must fail.
			device.createSymCrypter("SSF33/ECB/NoPadding", true, device.getKey("k"), null);
			fail();
		} catch (SymCryptException expected) {
		}

		// The last argument marks the file private: readable only while logged in, as the reads
		// after logout show.
		device.writeData("open", "a".getBytes(), false);
		device.writeData("private", "b".getBytes(), true);
		// enumData lists the files in the order they were written.
		assertEquals(Arrays.asList("open", "private"), Arrays.asList(device.enumData()));
		device.logout();
		assertArrayEquals("a".getBytes(), device.readData("open"));
		try {
			device.readData("private");
			fail();
		} catch (DataException expected) {
		}
		device.login("123456");
		assertArrayEquals("b".getBytes(), device.readData("private"));
		device.deleteData("private");
		assertEquals(1, device.enumData().length);
	}
}
