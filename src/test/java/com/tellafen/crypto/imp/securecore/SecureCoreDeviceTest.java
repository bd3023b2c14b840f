/*
 * setUp registers a securecore provider and has the manager create a SecureCore device with a
 * random identifier and a fixed PIN. It then opens the device, logs in and generates a 256-bit SM2
 * sign pair in the first listed container. The tests check that signatures verify under BC2's
 * SM3WithSM2 and that a default Login supplies the login when keys are generated while logged out.
 * They also check encryption with an imported pair, including decrypting the device's DER
 * ciphertext with BC2 after reordering its parts. importKeyPair lays the key material out in the
 * fixed-width blobs the container reads.
 */
package com.tellafen.crypto.imp.securecore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.Login;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.ext.crypto.sm2.SM2KeyPairGenerator;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.UUID;

import javax.crypto.Cipher;

import org2.bouncycastle.asn1.ASN1OctetString;
import org2.bouncycastle.asn1.ASN1Sequence;
import org2.bouncycastle.asn1.DERInteger;
import org2.bouncycastle.jce.interfaces.ECPrivateKey;
import org2.bouncycastle.jce.interfaces.ECPublicKey;
import org2.bouncycastle.jce.provider.BouncyCastleProvider;
import org2.bouncycastle.math.ec.ECPoint;

/**
 * A SecureCore device as an app gets it: a securecore provider in the manager, then
 * createSecureCoreDevice, opened and logged in, its container holding a generated SM2 sign key pair.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureCoreDeviceTest {

	private static final String BC = BouncyCastleProvider.PROVIDER_NAME;
	private static final String PIN = "123456";
	private static final byte[] DATA = "待加密的数据".getBytes();

	private ProviderManager manager;
	private Container container;

	@Before
	public void setUp() throws Exception {
		manager = ProviderManager.Factory.getInstance(RuntimeEnvironment.getApplication());
		manager.addProvider(new ProviderSecureCore(new ProviderConfigSecureCore("securecore", "SecureCore",
				Version.parse("1.0"), "app", "container")));
		// A random identifier gives each test its own new device.
		Device device = manager.createSecureCoreDevice(UUID.randomUUID().toString(), PIN);
		device.open();
		device.login(PIN);
		container = device.listContainer().get(0);
		container.generateKeyPair(256);
	}

	/**
	 * Left-pads the value with zero bytes to exactly 32 unsigned big-endian bytes, e.g. a 31-byte
	 * value gets one leading zero.
	 */
	private static byte[] fixed(BigInteger v) {
		return BigIntegers.asUnsignedByteArray(32, v);
	}

	/** Imports a new SM2 pair as the container's encryption key pair, in the blobs importKeyPair reads */
	private KeyPair importKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
		generator.initialize(SM2KeyPairGenerator.GetParameterSpec());
		KeyPair pair = generator.generateKeyPair();
		ECPoint q = ((ECPublicKey) pair.getPublic()).getQ();
		// 36 zero bytes, then the 32-byte private scalar D: 68 bytes in all.
		byte[] priKey = Arrays.concatenate(new byte[36], fixed(((ECPrivateKey) pair.getPrivate()).getD()));
		// 36 zero bytes, X in 32 bytes, 32 zero bytes, then Y in 32 bytes: 132 bytes in all.
		byte[] pubKey = Arrays.concatenate(new byte[36], fixed(q.getX().toBigInteger()), new byte[32], fixed(q.getY().toBigInteger()));
		container.importKeyPair(priKey, pubKey);
		return pair;
	}

	@Test
	public void generatedSignKeyPairSigns() throws Exception {
		// The sign public key blob holds X at bytes 4 to 67 and Y at 68 to 131, rebuilt here into
		// an EC key on the SM2 curve.
		byte[] blob = container.getPubKey(true);
		PublicKey key = KeyFactory.getInstance("EC", BC).generatePublic(SM2KeyPairGenerator.CreatePublicKeySpec(
				new BigInteger(1, Arrays.copyOfRange(blob, 4, 68)), new BigInteger(1, Arrays.copyOfRange(blob, 68, 132))));
		Signature verifier = Signature.getInstance("SM3WithSM2", "BC2");
		verifier.initVerify(key);
		verifier.update(DATA);
		assertTrue(verifier.verify(container.createSigner("SM3WithSM2").sign(DATA)));
		// a type string made at run time
		assertTrue(new ContainerSecureCore((DeviceSecureCore) container.getDevice(), "sm2".toUpperCase(), "container", null)
				.isSupportSignAlg("SM3WithSM2"));
	}

	@Test
	public void keyPairIsGeneratedAfterTheLoginItAsksFor() throws Exception {
		Device device = container.getDevice();
		device.logout();
		// The public key can still be read after logout, and it is kept to show that generation
		// replaced the pair.
		byte[] before = container.getPubKey(true);
		// generateKeyPair while logged out calls the manager's default Login, which logs the
		// device in with the PIN.
		manager.setDefaultLogin(new Login() {
			@Override
			public void setContext(Context context) {
			}

			@Override
			public void login(Device d, Container c) throws LoginException, ConnectionException {
				d.login(PIN);
			}
		});
		try {
			container.generateKeyPair(256);
		} finally {
			// Cleared in finally so that the default Login does not stay on the shared manager
			// after this test.
			manager.setDefaultLogin(null);
		}
		assertTrue(device.isLogined());
		assertFalse(Arrays.areEqual(before, container.getPubKey(true)));
	}

	@Test
	public void importedEnvelopedKeyPairIsTheEncryptionKey() throws Exception {
		KeyPair pair = importKeyPair();
		// The device returns a DER sequence: entries 0 and 1 are the C1 point's x and y, entry 2
		// is C3 and entry 3 is C2.
		ASN1Sequence seq = ASN1Sequence.getInstance(container.createAsymCrypter(true).crypt(DATA));
		// C1 is the uncompressed point: the byte 4, then x and y padded to 32 bytes each, 65 bytes
		// in all.
		byte[] c1 = Arrays.concatenate(new byte[] { 4 }, fixed(DERInteger.getInstance(seq.getObjectAt(0)).getValue()),
				fixed(DERInteger.getInstance(seq.getObjectAt(1)).getValue()));
		Cipher cipher = Cipher.getInstance("SM2", "BC2");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		// C1 || C2 || C3
		assertArrayEquals(DATA, cipher.doFinal(Arrays.concatenate(c1, ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets(),
				ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets())));
	}

	@Test
	public void encryptsAndDecryptsOnDevice() throws Exception {
		importKeyPair();
		// Encrypts with the imported public key and decrypts on the device with its private key,
		// so the round trip must give back DATA.
		byte[] cipher = container.createAsymCrypter(true).crypt(DATA);
		assertArrayEquals(DATA, container.createAsymCrypter(false).crypt(cipher));
	}
}
