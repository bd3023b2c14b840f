/*
 * Tests two SIM key providers, zfsim and zfnzsim, built from an inline crypto.xml, with keys put
 * in place through SmartCTCAPI. The zfsim key is found by Bluetooth address and the zfnzsim key by
 * Bluetooth name. setUp builds an activity, grants BLUETOOTH_CONNECT, turns on the BLE feature and
 * reloads the manager, and tearDown finalizes the manager. Tests get devices either from
 * discover(), which answers the scan with broadcasts, or from openBound(), which binds each type
 * to its address or name. The later tests build SM2 blobs and wrapped keys by hand and check the
 * devices' output against Bouncy Castle.
 */
package com.tellafen.crypto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceOpenException;
import com.tellafen.crypto.exception.GenKeyPairException;
import com.tellafen.crypto.exception.ImportKeyPairException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.zfnzsim.zfnzSimKeyInterface;
import com.tellafen.crypto.imp.zfsim.zfSimKeyInterface;
import com.tellafen.ext.crypto.sm2.SM2;
import com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator;
import com.zf.smart.SmartCTCAPI;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org2.bouncycastle.jce.X509KeyUsage;
import org2.bouncycastle.jce.X509Principal;
import org2.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * The ZhongFu SIM keys from a crypto.xml (zfsim by Bluetooth address, zfnzsim by Bluetooth name),
 * on the stand-in SKF SDKs, each key discovered through Robolectric's Bluetooth adapter.
 */
@RunWith(RobolectricTestRunner.class)
public class SimKeyTest {

	/**
	 * The two providers differ only in communicateType. appName must match the application
	 * inserted on the key, and keyWithoutTheApplicationStaysClosed shows that a mismatch keeps the
	 * device closed.
	 */
	private static final String CONFIG = "<crypto version=\"2.0\">"
			+ "<zfsim name=\"zfsim\" deviceName=\"SIM盾\" version=\"1.0\"><default communicateType=\"bluetooth\" appName=\"TLF\"/></zfsim>"
			+ "<zfnzsim name=\"zfnzsim\" deviceName=\"SIM盾\" version=\"1.0\"><default communicateType=\"ble\" appName=\"TLF\"/></zfnzsim>"
			+ "</crypto>";
	/**
	 * The zfsim key is found at ZF_ADDRESS and the zfnzsim key by NZ_NAME, both in discovery and
	 * in bindDevice.
	 */
	private static final String ZF_ADDRESS = "00:11:22:33:44:55", NZ_NAME = "13800138000F";
	private static final byte[] DATA = ("待签名的数据" + "0123456789abcd").getBytes(); // two SM4 blocks
	private static final SecureRandom RANDOM = new SecureRandom();

	private Activity activity;
	private ProviderManager manager;

	@Before
	public void setUp() throws Exception {
		// The activity is the context for the manager and also sends the Bluetooth broadcasts.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		manager = ProviderManager.Factory.getInstance(activity);
		manager.finalize();
		manager.reset();
		manager.clearProviders();
		// The providers come from the inline CONFIG instead of the assets file.
		manager.addProviders(CryptoConfigFactory.getInstance(activity)
				.create(activity, new ByteArrayInputStream(CONFIG.getBytes("UTF-8"))).createProviders());
		// The third argument is the application on the key, TLF here to match appName.
		SmartCTCAPI.insertKey(ZF_ADDRESS, "ZF00000001", "TLF");
		SmartCTCAPI.insertKey(NZ_NAME, "NZ00000002", "TLF");
	}

	@After
	public void tearDown() {
		manager.finalize();
	}

	/** Lists the devices while announcing the keys (and a headset) as Android's discovery does */
	private List<Device> discover() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ExecutorService worker = Executors.newSingleThreadExecutor();
		// listDevice waits on discovery, so it runs on a worker. Every 100 ms this thread idles
		// the main looper so the receivers run.
		Future<List<Device>> listed = worker.submit(() -> manager.listDevice());
		while (!listed.isDone()) {
			// Once a scan is running, three devices are announced and then discovery finishes. The
			// headset must be ignored, since both tests expect exactly two devices.
			if (adapter.isDiscovering()) {
				announce(adapter, "00:11:22:33:44:66", "Headset");
				announce(adapter, ZF_ADDRESS, "ZHONGFU-SIMKEY-V2.0");
				announce(adapter, "00:11:22:33:44:77", NZ_NAME);
				activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		worker.shutdown();
		return listed.get();
	}

	private void announce(BluetoothAdapter adapter, String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		// ACTION_FOUND carries the device and an RSSI as a short.
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
	}

	/** The two keys bound by name, logged in */
	private List<Device> openBound() throws Exception {
		// Types are paired with address and name by position. listDevice then has to return
		// exactly the two keys, each opened and logged in with 123456.
		manager.bindDevice(java.util.Arrays.asList("zfsim-key", "zfnzsim-key"),
				java.util.Arrays.asList(ZF_ADDRESS, NZ_NAME));
		List<Device> devices = manager.listDevice();
		assertEquals(2, devices.size());
		for (Device d : devices) {
			d.open();
			d.login("123456");
		}
		return devices;
	}

	@Test
	public void discoveredKeysOpenAndManagePins() throws Exception {
		List<Device> devices = discover();
		assertEquals(2, devices.size());
		// Devices come back in provider order, zfsim first and then zfnzsim.
		String[] types = { "zfsim-key", "zfnzsim-key" };
		for (int i = 0; i < 2; i++) {
			Device d = devices.get(i);
			d.open();
			assertEquals(types[i], d.getDeviceInfo().getType());
			try {
				d.login("000000");
				fail();
			} catch (PasswordWithRetryTimesException e) {
				// A wrong PIN on a fresh key reports 9 retries left.
				assertEquals(9, e.getRetryTimes());
			}
			d.login("123456");
			// Changing the PIN, logging out and logging in with the new PIN shows the change took
			// effect.
			d.setPassword("123456", "654321");
			d.logout();
			d.login("654321");
			d.logout();
			// the SO PIN is derived from the serial number
			d.initPassword(null, "111111");
			d.login("111111");
		}
	}

	@Test
	public void keyWithoutTheApplicationStaysClosed() throws Exception {
		// The keys are inserted again with application OTHER, which is not the TLF the config asks
		// for.
		SmartCTCAPI.insertKey(ZF_ADDRESS, "ZF00000001", "OTHER");
		SmartCTCAPI.insertKey(NZ_NAME, "NZ00000002", "OTHER");
		manager.bindDevice(java.util.Arrays.asList("zfsim-key", "zfnzsim-key"),
				java.util.Arrays.asList(ZF_ADDRESS, NZ_NAME));
		for (Device d : manager.listDevice()) {
			try {
				d.open();
				fail();
			} catch (DeviceOpenException expected) {
			}
			// A failed open leaves the device not opened.
			assertFalse(d.isOpened());
		}
	}

	@Test
	public void uninitializeAfterFailedInitialize() {
		// Without BLE the zfnzsim interface does not initialize, and without Bluetooth the zfsim
		// interface does not. Calling uninitialize after each failure must not throw.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertFalse(zfnzSimKeyInterface.initialize(activity));
		zfnzSimKeyInterface.uninitialize();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertFalse(zfSimKeyInterface.initialize(activity));
		zfSimKeyInterface.uninitialize();
	}

	private static byte[] blob(ECPoint q) {
		// Normalizing first makes the affine coordinates defined. The header 0,1,0,0 read
		// little-endian is 256, the BitLen. asUnsignedByteArray left-pads each coordinate to 64
		// bytes, giving 4 + 64 + 64 = 132 bytes.
		q = q.normalize();
		return Arrays.concatenate(new byte[] { 0, 1, 0, 0 },
				BigIntegers.asUnsignedByteArray(64, q.getAffineXCoord().toBigInteger()),
				BigIntegers.asUnsignedByteArray(64, q.getAffineYCoord().toBigInteger()));
	}

	/** The point of a BitLen|X[64]|Y[64] blob */
	private static ECPoint point(byte[] blob) {
		// Bytes 4 to 67 are X and bytes 68 to 131 are Y, read as unsigned values and placed on the
		// SM2 curve.
		return SM2.CURVE.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(blob, 4, 68)),
				new BigInteger(1, Arrays.copyOfRange(blob, 68, 132)));
	}

	private static AsymmetricCipherKeyPair sm2Pair() {
		ECKeyPairGenerator g = new ECKeyPairGenerator();
		g.init(new ECKeyGenerationParameters(SM2.DOMAIN, RANDOM));
		return g.generateKeyPair();
	}

	/** A certificate for the key from a throwaway CA; sign = digitalSignature */
	private Cert issue(PublicKey key) throws Exception {
		// A new CA pair is made on each call and the serial is always 1, since these certs are
		// only attached to containers and read back.
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		g.initialize(1024);
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.ONE);
		gen.setIssuerDN(new X509Principal("CN=Test CA, C=CN"));
		gen.setSubjectDN(new X509Principal("CN=SIM, C=CN"));
		gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm("SHA1WithRSAEncryption");
		gen.addExtension("2.5.29.15", true, new X509KeyUsage(X509KeyUsage.digitalSignature));
		return Cert.Creator.create(activity, gen.generate(g.generateKeyPair().getPrivate(), "BC").getEncoded());
	}

	private static byte[] roundTrip(Container c, byte[] data) throws Exception {
		// crypt is first called on the crypter made with true, then on the one made with false, so
		// DATA must come back after passing through the container's key both ways.
		return c.createAsymCrypter(false).crypt(c.createAsymCrypter(true).crypt(data));
	}

	@Test
	public void containersKeysCertsSigningAndEncryption() throws Exception {
		for (Device d : openBound()) {
			Container c = d.createContainer("SM2");
			c.generateKeyPair(256);
			// The sign public key is read from the blob, rebuilt as a JCA EC key with
			// CreatePublicKeySpec, and certified as the sign cert.
			ECPoint signKey = point(c.getPubKey(true));
			c.setCert(true, issue(KeyFactory.getInstance("EC", "BC").generatePublic(SM2KeyPairGenerator
					.CreatePublicKeySpec(signKey.getAffineXCoord().toBigInteger(), signKey.getAffineYCoord().toBigInteger()))));
			// The container is read back from a new listing to show that the cert was stored on
			// the device.
			List<? extends Container> listed = d.listContainer();
			assertEquals(1, listed.size());
			c = listed.get(0);
			Cert cert = c.getCert(true);
			// Four signatures in a row must each verify under the cert.
			for (int i = 0; i < 4; i++)
				assertTrue(cert.createExtVerifier("SM3WithSM2").verify(DATA, c.createSigner("SM3WithSM2").sign(DATA)));

			AsymmetricCipherKeyPair enc = sm2Pair();
			// The private blob is the same 4-byte header followed by D in 64 bytes, 68 bytes in
			// all.
			byte[] encPrivate = Arrays.concatenate(new byte[] { 0, 1, 0, 0 },
					BigIntegers.asUnsignedByteArray(64, ((ECPrivateKeyParameters) enc.getPrivate()).getD()));
			byte[] encPublic = blob(((ECPublicKeyParameters) enc.getPublic()).getQ());
			c.importKeyPair(encPrivate, encPublic);
			assertArrayEquals(DATA, roundTrip(c, DATA));

			// an enveloped key: SM4 key wrapped (C1|C3|C2) for a new signing key, private key under it
			d.deleteContainer(c);
			assertTrue(d.listContainer().isEmpty());
			c = d.createContainer(new String("SM2")); // a type string made at run time, as a caller's may be
			assertArrayEquals(new String[] { "SM3WithSM2" }, c.supportSignAlgs());
			try {
				c.importKeyPair(encPrivate, encPublic); // no signing key yet to wrap it for
				fail();
			} catch (ImportKeyPairException expected) {
			}
			c.generateKeyPair(256);
			byte[] symKey = new byte[16];
			RANDOM.nextBytes(symKey);
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(point(c.getPubKey(true)), SM2.DOMAIN), RANDOM));
			// C1C3C2 of a 16-byte key is 113 bytes: 0x04, X (1..32), Y (33..64), C3 (65..96), C2
			// (97..112). The wrapped blob pads X and Y to 64 bytes with 32 leading zeros each.
			// Range 33..96 carries Y and then the hash, and C2 follows its length 16 in
			// little-endian, for 180 bytes.
			byte[] c1c3c2 = engine.processBlock(symKey, 0, 16);
			// X[64] | Y[64] | HASH | CipherLen (LE) | Cipher
			byte[] wrapped = Arrays.concatenate(new byte[][] { new byte[32], Arrays.copyOfRange(c1c3c2, 1, 33), new byte[32],
					Arrays.copyOfRange(c1c3c2, 33, 97), { 16, 0, 0, 0 }, Arrays.copyOfRange(c1c3c2, 97, 113) });
			enc = sm2Pair();
			// A 64-byte D is four SM4 blocks, so no padding is needed. The encrypted D is handed
			// over as the wrapped private key with algorithm name SMS4.
			Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
			sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(symKey, "SM4"));
			c.importWappedKeyPair("SMS4", wrapped,
					sm4.doFinal(BigIntegers.asUnsignedByteArray(64, ((ECPrivateKeyParameters) enc.getPrivate()).getD())),
					blob(((ECPublicKeyParameters) enc.getPublic()).getQ()));
			assertArrayEquals(DATA, roundTrip(c, DATA));

			d.deleteContainer(c);
			c = d.createContainer(new String("RSA"));
			assertArrayEquals(new String[] { "SHA1WithRSA" }, c.supportSignAlgs());
			try {
				c.generateKeyPair(512); // a size the key does not make
				fail();
			} catch (GenKeyPairException expected) {
			}
			c.generateKeyPair(2048);
			// The exported key is X.509 encoded, and its modulus must be exactly 2048 bits.
			PublicKey rsa = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(c.getPubKey(true)));
			assertEquals(2048, ((RSAPublicKey) rsa).getModulus().bitLength());
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(rsa);
			verifier.update(DATA);
			assertTrue(verifier.verify(c.createSigner("SHA1WithRSA").sign(DATA)));
			// the device's key import wraps for a 1024-bit signing key
			c.generateKeyPair(1024);
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			KeyPair pair = g.generateKeyPair();
			// The RSA pair is imported as plain PKCS#8 and X.509 encodings, and the round trip
			// then has to go through it.
			c.importKeyPair(pair.getPrivate().getEncoded(), pair.getPublic().getEncoded());
			assertArrayEquals(DATA, roundTrip(c, DATA));
		}
	}

	@Test
	public void filesSymmetricCryptAndFormat() throws Exception {
		for (Device d : openBound()) {
			// true stores the file as private data. Once deleted, reading it again throws
			// DataException.
			d.writeData("note", DATA, true);
			assertArrayEquals(DATA, d.readData("note"));
			assertEquals("note", d.enumData()[0]);
			d.deleteData("note");
			try {
				d.readData("note");
				fail();
			} catch (DataException expected) {
			}

			byte[] key = new byte[16];
			RANDOM.nextBytes(key);
			// The raw 16-byte key is imported under the name "k" as an SMS4 key.
			SKey skey = d.importKey("k", "SMS4", key);
			byte[] iv = new byte[16];
			byte[] cipher = d.createSymCrypter("SMS4/ECB/NoPadding", true, skey, iv).symCrypt(DATA);
			Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
			sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
			// The device's ECB output must equal Bouncy Castle's SM4/ECB over the same key, and
			// DATA is two whole blocks.
			assertArrayEquals(sm4.doFinal(DATA), cipher);
			assertArrayEquals(DATA, d.createSymCrypter("SMS4/ECB/NoPadding", false, skey, iv).symCrypt(cipher));
			try {
				d.createSymCrypter("SMS4/ECB/NoPadding", true, skey, iv).symCrypt(Arrays.copyOf(DATA, 15));
				fail();
			} catch (SymCryptException expected) { // not whole blocks
			}
			// With a random IV, CBC output must also match Bouncy Castle's SM4/CBC.
			RANDOM.nextBytes(iv);
			Cipher cbc = Cipher.getInstance("SM4/CBC/NoPadding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
			cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
			assertArrayEquals(cbc.doFinal(DATA), d.createSymCrypter("SMS4/CBC/NoPadding", true, skey, iv).symCrypt(DATA));

			// Data "kept" is written and a container is created while the login is still active.
			d.writeData("kept", DATA, false);
			d.createContainer("SM2");
			// another object of the key closes the application there, which ends this one's login
			Device other = d.getProvider().listDevices().get(0);
			other.open();
			other.close();
			try {
				// The login has ended, so creating a container fails.
				d.createContainer("SM2");
				fail();
			} catch (ContainerException expected) {
			}
			assertArrayEquals(DATA, d.readData("kept")); // not formatted
			// After format, a new login finds no containers on the device.
			d.format("", "SIM");
			d.logout();
			d.login("123456");
			assertTrue(d.listContainer().isEmpty());
		}
	}
}
