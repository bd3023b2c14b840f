// Stand-in for the ZhongFu SIM key SKF SDK (com.zf.smart.SmartCTCAPI): a software token (see the class comment).
package com.zf.smart;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * Stand-in for ZhongFu's SKF SDK (GM/T 0016) of the Bluetooth SIM key. The key is a software token
 * kept in this process, one per device name (what SKF_ConnectDev is given), put in range with
 * {@link #insertKey}. It holds applications (user and SO PINs with retry counts, device
 * authentication), containers (an RSA or SM2 signing and encryption key pair each, certificates),
 * files, session keys and hashes behind handles, and does the cryptography with Bouncy Castle:
 * SM2 (sm2p256v1), SM3, SM4 (0x401 ECB, 0x402 CBC), DESede (1), raw RSA. Returns GM/T 0016's SAR
 * codes.
 */
public class SmartCTCAPI {

	static final long SAR_OK = 0, SAR_FAIL = 0x0A000001L, SAR_NOTSUPPORTYETERR = 0x0A000003L,
			SAR_INVALIDHANDLEERR = 0x0A000005L, SAR_INVALIDPARAMERR = 0x0A000006L,
			SAR_INDATALENERR = 0x0A000010L, SAR_INDATAERR = 0x0A000011L, SAR_KEYNOTFOUNTERR = 0x0A00001BL,
			SAR_CERTNOTFOUNTERR = 0x0A00001CL, SAR_BUFFER_TOO_SMALL = 0x0A000020L,
			SAR_DEVICE_REMOVED = 0x0A000023L, SAR_PIN_INCORRECT = 0x0A000024L, SAR_PIN_LOCKED = 0x0A000025L,
			SAR_APPLICATION_EXISTS = 0x0A00002CL, SAR_USER_NOT_LOGGED_IN = 0x0A00002DL,
			SAR_APPLICATION_NOT_EXISTS = 0x0A00002EL, SAR_FILE_ALREADY_EXIST = 0x0A00002FL,
			SAR_FILE_NOT_EXIST = 0x0A000031L;
	static final long SGD_SMS4_ECB = 0x401, SGD_SMS4_CBC = 0x402, SGD_SM2_1 = 0x00020100, SGD_SM3 = 1,
			SGD_RSA = 0x00010000, USER = 0x10, ADMIN = 0x01, ANYONE = 0xFF;

	private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters SM2 = new ECDomainParameters(CURVE);
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Tokens exist only in this process's memory and only after insertKey, so their keys, files
	 * and PIN counters are lost when the process ends, whereas a hardware SIM key keeps them.
	 */
	private static final Map<String, Token> tokens = new HashMap<String, Token>();
	private static final Map<Long, Object> handles = new HashMap<Long, Object>();
	private static long nextHandle = 1;

	static class Token {
		String name, serial;
		byte[] authKey, challenge;
		boolean authenticated;
		Map<String, App> apps = new LinkedHashMap<String, App>();
	}

	static class App {
		Token token;
		byte[] soPin, userPin;
		long soMax, userMax, soLeft, userLeft, createRights;
		boolean user, admin;
		Map<String, Con> containers = new LinkedHashMap<String, Con>();
		Map<String, File> files = new LinkedHashMap<String, File>();
	}

	static class Con {
		App app;
		long type;
		AsymmetricCipherKeyPair signKey, encKey;
		byte[] signCert, encCert;
	}

	static class File {
		byte[] data;
		long readRights, writeRights;
	}

	static class Session {
		long alg;
		byte[] key;
		BufferedBlockCipher cipher;
	}

	public static class VERSION {
		public long major, minor;
	}

	public static class DEVICEINFO {
		public byte[] SerialNumber, Label;
		public VERSION HWVersion = new VERSION(), FirmwareVersion = new VERSION();
		public long DevAuthAlgId;
	}

	public static class FILEATTRIBUTE {
		public long FileSize, ReadRights, WriteRights;
	}

	public static class ECCPUBLICKEYBLOB {
		public long BitLen;
		public byte[] XCoordinate = new byte[64], YCoordinate = new byte[64];
	}

	public static class ECCPRIVATEKEYBLOB {
		public long BitLen;
		public byte[] PrivateKey = new byte[64];
	}

	public static class ECCSIGNATUREBLOB {
		public byte[] r = new byte[64], s = new byte[64];
	}

	public static class ECCCIPHERBLOB {
		public byte[] XCoordinate = new byte[64], YCoordinate = new byte[64], HASH = new byte[32], Cipher;
		public long CipherLen;
	}

	public static class RSAPUBLICKEYBLOB {
		public long AlgID, BitLen;
		public byte[] Modulus = new byte[256], PublicExponent = new byte[4];
	}

	public static class BLOCKCIPHERPARAM {
		public byte[] IV = new byte[32];
		public long IVLen, PaddingType;
	}

	public static class ENVELOPEDKEYBLOB {
		public long Version, ulSymmAlgID, ulBits;
		public byte[] cbEncryptedPriKey;
		public ECCPUBLICKEYBLOB PubKey;
		public ECCCIPHERBLOB ECCCipherBlob;
	}

	/**
	 * Puts a key in range under the device name: personalised as the issuer's format leaves it, with
	 * the application appName (user PIN 123456, 10 tries; SO PIN, 6 tries, and the device
	 * authentication key derived from the serial number: the last 6 and the first 16 characters of
	 * Base64(SHA-1(serial))). A key already there under that name is replaced by a blank one.
	 */
	public static void insertKey(String name, String serialNumber, String appName) {
		Token t = new Token();
		t.name = name;
		t.serial = serialNumber;
		try {
			byte[] b64 = Base64.getEncoder().encode(MessageDigest.getInstance("SHA-1").digest(serialNumber.getBytes()));
			t.authKey = Arrays.copyOf(b64, 16);
			createApp(t, appName, Arrays.copyOfRange(b64, b64.length - 6, b64.length), 6, "123456".getBytes(), 10, USER);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		tokens.put(name, t);
	}

	private static App createApp(Token t, String name, byte[] soPin, long soRetry, byte[] userPin, long userRetry,
			long rights) {
		App a = new App();
		a.token = t;
		a.soPin = soPin;
		a.soMax = a.soLeft = soRetry;
		a.userPin = userPin;
		a.userMax = a.userLeft = userRetry;
		a.createRights = rights;
		t.apps.put(name, a);
		return a;
	}

	private static long handle(Object o, long[] h) {
		h[0] = nextHandle++;
		handles.put(h[0], o);
		return SAR_OK;
	}

	private static Token dev(long h) {
		Object o = handles.get(h);
		return o instanceof Token ? (Token) o : null;
	}

	private static App app(long h) {
		Object o = handles.get(h);
		return o instanceof App && ((App) o).token.apps.containsValue(o) ? (App) o : null;
	}

	private static Con con(long h) {
		Object o = handles.get(h);
		return o instanceof Con && ((Con) o).app.containers.containsValue(o) ? (Con) o : null;
	}

	private static boolean allowed(App a, long rights) {
		return rights == ANYONE || (a.user && (rights & USER) != 0) || (a.admin && (rights & ADMIN) != 0);
	}

	/** Copies data to out (a null out asks for the length only) */
	private static long output(byte[] data, byte[] out, long[] len) {
		len[0] = data.length;
		if (out == null)
			return SAR_OK;
		if (out.length < data.length)
			return SAR_BUFFER_TOO_SMALL;
		System.arraycopy(data, 0, out, 0, data.length);
		return SAR_OK;
	}

	private static byte[] multiString(Iterable<String> names) {
		StringBuilder b = new StringBuilder();
		for (String n : names)
			b.append(n).append('\0');
		return b.length() == 0 ? new byte[0] : (b.append('\0').toString()).getBytes();
	}

	private static byte[] fixed(BigInteger v, int len) {
		return BigIntegers.asUnsignedByteArray(len, v);
	}

	private static int littleEndian(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	private static void putLittleEndian(byte[] b, int off, long v) {
		for (int i = 0; i < 4; i++)
			b[off + i] = (byte) (v >> (8 * i));
	}

	private static BigInteger unsigned(byte[] b) {
		return new BigInteger(1, b);
	}

	// ---- device and applications

	public long SKF_ConnectDev(byte[] name, long[] hDev) {
		Token t = tokens.get(new String(name));
		if (t == null)
			return SAR_DEVICE_REMOVED;
		return handle(t, hDev);
	}

	public long SKF_DisConnectDev(long hDev) {
		Token t = dev(hDev);
		if (t == null)
			return SAR_INVALIDHANDLEERR;
		t.authenticated = false;
		handles.remove(hDev);
		return SAR_OK;
	}

	public long SKF_GetDevInfo(long hDev, DEVICEINFO info) {
		Token t = dev(hDev);
		if (t == null)
			return SAR_INVALIDHANDLEERR;
		info.SerialNumber = t.serial.getBytes();
		info.Label = t.name.getBytes();
		info.HWVersion.major = info.FirmwareVersion.major = 2;
		info.HWVersion.minor = info.FirmwareVersion.minor = 0;
		info.DevAuthAlgId = SGD_SMS4_ECB;
		return SAR_OK;
	}

	public long SKF_GenRandom(long hDev, byte[] out, long len) {
		Token t = dev(hDev);
		if (t == null)
			return SAR_INVALIDHANDLEERR;
		byte[] r = new byte[(int) len];
		RANDOM.nextBytes(r);
		System.arraycopy(r, 0, out, 0, r.length);
		// the last random is the challenge that SKF_DevAuth expects encrypted, zero padded to 16
		t.challenge = Arrays.copyOf(r, 16);
		return SAR_OK;
	}

	public long SKF_DevAuth(long hDev, byte[] auth, long len) {
		Token t = dev(hDev);
		if (t == null)
			return SAR_INVALIDHANDLEERR;
		if (t.challenge == null)
			return SAR_FAIL;
		byte[] expected;
		try {
			expected = blocks(SGD_SMS4_ECB, t.authKey, t.challenge, 16, true);
		} catch (Exception e) {
			return SAR_FAIL;
		}
		t.challenge = null;
		t.authenticated = len == 16 && Arrays.equals(expected, Arrays.copyOf(auth, 16));
		return t.authenticated ? SAR_OK : SAR_FAIL;
	}

	public long SKF_CreateApplication(long hDev, byte[] name, byte[] soPin, long soRetry, byte[] userPin,
			long userRetry, long rights, long[] hApp) {
		Token t = dev(hDev);
		if (t == null)
			return SAR_INVALIDHANDLEERR;
		if (!t.authenticated)
			return SAR_FAIL;
		if (t.apps.containsKey(new String(name)))
			return SAR_APPLICATION_EXISTS;
		return handle(createApp(t, new String(name), soPin.clone(), soRetry, userPin.clone(), userRetry, rights), hApp);
	}

	public long SKF_DeleteApplication(long hDev, byte[] name) {
		Token t = dev(hDev);
		if (t == null)
			return SAR_INVALIDHANDLEERR;
		if (!t.authenticated)
			return SAR_FAIL;
		return t.apps.remove(new String(name)) == null ? SAR_APPLICATION_NOT_EXISTS : SAR_OK;
	}

	public long SKF_OpenApplication(long hDev, byte[] name, long[] hApp) {
		Token t = dev(hDev);
		if (t == null)
			return SAR_INVALIDHANDLEERR;
		App a = t.apps.get(new String(name));
		return a == null ? SAR_APPLICATION_NOT_EXISTS : handle(a, hApp);
	}

	public long SKF_CloseApplication(long hApp) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		a.user = a.admin = false;
		handles.remove(hApp);
		return SAR_OK;
	}

	// ---- PINs

	/** Checks pin against the user (type 1) or SO (type 0) PIN, counting down its tries */
	private static long verify(App a, long type, byte[] pin, long[] retry) {
		boolean user = type == 1;
		long left = user ? a.userLeft : a.soLeft;
		if (left == 0) {
			retry[0] = 0;
			return SAR_PIN_LOCKED;
		}
		boolean ok = Arrays.equals(pin, user ? a.userPin : a.soPin);
		left = ok ? (user ? a.userMax : a.soMax) : left - 1;
		if (user)
			a.userLeft = left;
		else
			a.soLeft = left;
		retry[0] = left;
		return ok ? SAR_OK : left == 0 ? SAR_PIN_LOCKED : SAR_PIN_INCORRECT;
	}

	public long SKF_VerifyPIN(long hApp, long type, byte[] pin, long[] retry) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		long rv = verify(a, type, pin, retry);
		if (rv == SAR_OK) {
			if (type == 1)
				a.user = true;
			else
				a.admin = true;
		}
		return rv;
	}

	public long SKF_ChangePIN(long hApp, long type, byte[] oldPin, byte[] newPin, long[] retry) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		long rv = verify(a, type, oldPin, retry);
		if (rv == SAR_OK) {
			if (type == 1)
				a.userPin = newPin.clone();
			else
				a.soPin = newPin.clone();
		}
		return rv;
	}

	public long SKF_UnblockPIN(long hApp, byte[] soPin, byte[] userPin, long[] retry) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		long rv = verify(a, 0, soPin, retry);
		if (rv == SAR_OK) {
			a.userPin = userPin.clone();
			a.userLeft = a.userMax;
		}
		return rv;
	}

	public long SKF_ClearSecureState(long hApp) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		a.user = a.admin = false;
		return SAR_OK;
	}

	// ---- files

	public long SKF_CreateFile(long hApp, byte[] name, long size, long readRights, long writeRights) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		if (!allowed(a, a.createRights))
			return SAR_USER_NOT_LOGGED_IN;
		if (a.files.containsKey(new String(name)))
			return SAR_FILE_ALREADY_EXIST;
		File f = new File();
		f.data = new byte[(int) size];
		f.readRights = readRights;
		f.writeRights = writeRights;
		a.files.put(new String(name), f);
		return SAR_OK;
	}

	public long SKF_DeleteFile(long hApp, byte[] name) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		File f = a.files.get(new String(name));
		if (f == null)
			return SAR_FILE_NOT_EXIST;
		if (!allowed(a, f.writeRights))
			return SAR_USER_NOT_LOGGED_IN;
		a.files.remove(new String(name));
		return SAR_OK;
	}

	public long SKF_WriteFile(long hApp, byte[] name, long offset, byte[] data, long len) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		File f = a.files.get(new String(name));
		if (f == null)
			return SAR_FILE_NOT_EXIST;
		if (!allowed(a, f.writeRights))
			return SAR_USER_NOT_LOGGED_IN;
		if (offset + len > f.data.length)
			return SAR_INDATALENERR;
		System.arraycopy(data, 0, f.data, (int) offset, (int) len);
		return SAR_OK;
	}

	public long SKF_ReadFile(long hApp, byte[] name, long offset, long size, byte[] out, long[] outLen) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		File f = a.files.get(new String(name));
		if (f == null)
			return SAR_FILE_NOT_EXIST;
		if (!allowed(a, f.readRights))
			return SAR_USER_NOT_LOGGED_IN;
		if (offset > f.data.length)
			return SAR_INDATALENERR;
		return output(Arrays.copyOfRange(f.data, (int) offset, (int) Math.min(f.data.length, offset + size)), out,
				outLen);
	}

	public long SKF_GetFileInfo(long hApp, byte[] name, FILEATTRIBUTE info) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		File f = a.files.get(new String(name));
		if (f == null)
			return SAR_FILE_NOT_EXIST;
		info.FileSize = f.data.length;
		info.ReadRights = f.readRights;
		info.WriteRights = f.writeRights;
		return SAR_OK;
	}

	public long SKF_EnumFiles(long hApp, byte[] names, long[] size) {
		App a = app(hApp);
		return a == null ? SAR_INVALIDHANDLEERR : output(multiString(a.files.keySet()), names, size);
	}

	// ---- containers and certificates

	public long SKF_EnumContainer(long hApp, byte[] names, long[] size) {
		App a = app(hApp);
		return a == null ? SAR_INVALIDHANDLEERR : output(multiString(a.containers.keySet()), names, size);
	}

	public long SKF_CreateContainer(long hApp, byte[] name, long[] hCon) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		if (!a.user)
			return SAR_USER_NOT_LOGGED_IN;
		if (a.containers.containsKey(new String(name)))
			return SAR_FILE_ALREADY_EXIST;
		Con c = new Con();
		c.app = a;
		a.containers.put(new String(name), c);
		return handle(c, hCon);
	}

	public long SKF_DeleteContainer(long hApp, byte[] name) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		if (!a.user)
			return SAR_USER_NOT_LOGGED_IN;
		return a.containers.remove(new String(name)) == null ? SAR_FILE_NOT_EXIST : SAR_OK;
	}

	public long SKF_OpenContainer(long hApp, byte[] name, long[] hCon) {
		App a = app(hApp);
		if (a == null)
			return SAR_INVALIDHANDLEERR;
		Con c = a.containers.get(new String(name));
		return c == null ? SAR_FILE_NOT_EXIST : handle(c, hCon);
	}

	public long SKF_CloseContainer(long hCon) {
		return handles.remove(hCon) instanceof Con ? SAR_OK : SAR_INVALIDHANDLEERR;
	}

	/** 0 empty, 1 RSA, 2 SM2 */
	public long SKF_GetContainerType(long hCon, long[] type) {
		Con c = con(hCon);
		if (c == null)
			return SAR_INVALIDHANDLEERR;
		type[0] = c.type;
		return SAR_OK;
	}

	public long SKF_ImportCertificate(long hCon, boolean sign, byte[] cert, long len) {
		Con c = con(hCon);
		if (c == null)
			return SAR_INVALIDHANDLEERR;
		if (!c.app.user)
			return SAR_USER_NOT_LOGGED_IN;
		if (sign)
			c.signCert = Arrays.copyOf(cert, (int) len);
		else
			c.encCert = Arrays.copyOf(cert, (int) len);
		return SAR_OK;
	}

	public long SKF_ExportCertificate(long hCon, boolean sign, byte[] cert, long[] len) {
		Con c = con(hCon);
		if (c == null)
			return SAR_INVALIDHANDLEERR;
		byte[] der = sign ? c.signCert : c.encCert;
		return der == null ? SAR_CERTNOTFOUNTERR : output(der, cert, len);
	}

	// ---- keys

	/** The public key as a blob: RSA AlgID|BitLen|Modulus[256]|PublicExponent[4], SM2 BitLen|X[64]|Y[64] */
	public long SKF_ExportPublicKey(long hCon, boolean sign, byte[] blob, long[] len) {
		Con c = con(hCon);
		if (c == null)
			return SAR_INVALIDHANDLEERR;
		AsymmetricCipherKeyPair k = sign ? c.signKey : c.encKey;
		if (k == null)
			return SAR_KEYNOTFOUNTERR;
		byte[] b;
		if (c.type == 1) {
			RSAPUBLICKEYBLOB r = rsaBlob((RSAKeyParameters) k.getPublic());
			b = new byte[268];
			putLittleEndian(b, 0, r.AlgID);
			putLittleEndian(b, 4, r.BitLen);
			System.arraycopy(r.Modulus, 0, b, 8, 256);
			System.arraycopy(r.PublicExponent, 0, b, 264, 4);
		} else {
			ECCPUBLICKEYBLOB e = eccBlob((ECPublicKeyParameters) k.getPublic());
			b = new byte[132];
			putLittleEndian(b, 0, e.BitLen);
			System.arraycopy(e.XCoordinate, 0, b, 4, 64);
			System.arraycopy(e.YCoordinate, 0, b, 68, 64);
		}
		return output(b, blob, len);
	}

	private static RSAPUBLICKEYBLOB rsaBlob(RSAKeyParameters k) {
		RSAPUBLICKEYBLOB r = new RSAPUBLICKEYBLOB();
		fillRsaBlob(r, k);
		return r;
	}

	private static void fillRsaBlob(RSAPUBLICKEYBLOB r, RSAKeyParameters k) {
		r.AlgID = SGD_RSA;
		r.BitLen = k.getModulus().bitLength();
		System.arraycopy(fixed(k.getModulus(), 256), 0, r.Modulus, 0, 256);
		System.arraycopy(fixed(k.getExponent(), 4), 0, r.PublicExponent, 0, 4);
	}

	private static ECCPUBLICKEYBLOB eccBlob(ECPublicKeyParameters k) {
		ECCPUBLICKEYBLOB e = new ECCPUBLICKEYBLOB();
		fillEccBlob(e, k);
		return e;
	}

	private static void fillEccBlob(ECCPUBLICKEYBLOB e, ECPublicKeyParameters k) {
		ECPoint q = k.getQ().normalize();
		e.BitLen = 256;
		System.arraycopy(fixed(q.getAffineXCoord().toBigInteger(), 64), 0, e.XCoordinate, 0, 64);
		System.arraycopy(fixed(q.getAffineYCoord().toBigInteger(), 64), 0, e.YCoordinate, 0, 64);
	}

	private static ECPublicKeyParameters eccKey(ECCPUBLICKEYBLOB e) {
		return new ECPublicKeyParameters(CURVE.getCurve().createPoint(unsigned(e.XCoordinate), unsigned(e.YCoordinate)),
				SM2);
	}

	/** A logged-in container with the SM2 (2) or RSA (1) key of the given kind, or null */
	private static Con keyed(long hCon, long type, boolean sign) {
		Con c = con(hCon);
		return c != null && c.app.user && c.type == type && (sign ? c.signKey : c.encKey) != null ? c : null;
	}

	public long SKF_GenRSAKeyPair(long hCon, long bits, RSAPUBLICKEYBLOB blob) {
		Con c = con(hCon);
		if (c == null)
			return SAR_INVALIDHANDLEERR;
		if (!c.app.user)
			return SAR_USER_NOT_LOGGED_IN;
		if (bits != 1024 && bits != 2048)
			return SAR_INVALIDPARAMERR;
		RSAKeyPairGenerator g = new RSAKeyPairGenerator();
		// The key pair is generated here in software with the process's SecureRandom rather than
		// inside a hardware key, and it stays only in process memory.
		g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, (int) bits, 80));
		c.type = 1;
		c.signKey = g.generateKeyPair();
		fillRsaBlob(blob, (RSAKeyParameters) c.signKey.getPublic());
		return SAR_OK;
	}

	public long SKF_GenECCKeyPair(long hCon, long alg, ECCPUBLICKEYBLOB blob) {
		Con c = con(hCon);
		if (c == null)
			return SAR_INVALIDHANDLEERR;
		if (!c.app.user)
			return SAR_USER_NOT_LOGGED_IN;
		if (alg != SGD_SM2_1)
			return SAR_NOTSUPPORTYETERR;
		ECKeyPairGenerator g = new ECKeyPairGenerator();
		g.init(new ECKeyGenerationParameters(SM2, RANDOM));
		c.type = 2;
		c.signKey = g.generateKeyPair();
		fillEccBlob(blob, (ECPublicKeyParameters) c.signKey.getPublic());
		return SAR_OK;
	}

	/**
	 * The encryption key pair, its private key (PKCS#1 RSAPrivateKey) encrypted under a session key
	 * that is wrapped for the signing key (PKCS#1 v1.5); symAlg 0 is the token's default, SMS4-ECB.
	 */
	public long SKF_ImportRSAKeyPair(long hCon, long symAlg, byte[] wrappedKey, long wrappedLen,
			byte[] encryptedKey, long encryptedLen) {
		Con c = keyed(hCon, 1, true);
		if (c == null)
			return SAR_KEYNOTFOUNTERR;
		try {
			RSAKeyParameters priv = (RSAKeyParameters) c.signKey.getPrivate();
			int k = (priv.getModulus().bitLength() + 7) / 8;
			byte[] block = rsa(priv, Arrays.copyOf(wrappedKey, (int) wrappedLen), k);
			int sep = 2;
			while (sep < k && block[sep] != 0)
				sep++;
			if (block[0] != 0 || block[1] != 2 || sep == k)
				return SAR_INDATAERR;
			byte[] plain = blocks(symAlg, Arrays.copyOfRange(block, sep + 1, k), encryptedKey, encryptedLen, false);
			RSAPrivateKey key = RSAPrivateKey.getInstance(new ASN1InputStream(plain).readObject());
			c.encKey = new AsymmetricCipherKeyPair(new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()),
					new RSAKeyParameters(true, key.getModulus(), key.getPrivateExponent()));
			return SAR_OK;
		} catch (Exception e) {
			return SAR_INDATAERR;
		}
	}

	/** The encryption key pair: its private key encrypted under a session key wrapped for the signing key */
	public long SKF_ImportECCKeyPair(long hCon, ENVELOPEDKEYBLOB envelope) {
		Con c = keyed(hCon, 2, true);
		if (c == null)
			return SAR_KEYNOTFOUNTERR;
		try {
			byte[] sessionKey = sm2Decrypt((ECPrivateKeyParameters) c.signKey.getPrivate(), envelope.ECCCipherBlob);
			byte[] d = blocks(envelope.ulSymmAlgID, sessionKey, envelope.cbEncryptedPriKey,
					envelope.cbEncryptedPriKey.length, false);
			c.encKey = new AsymmetricCipherKeyPair(eccKey(envelope.PubKey),
					new ECPrivateKeyParameters(unsigned(Arrays.copyOf(d, 64)), SM2));
			return SAR_OK;
		} catch (Exception e) {
			return SAR_INDATAERR;
		}
	}

	/**
	 * Whole blocks without padding (on import, the importer's padding is left at the end); symAlg 0
	 * is SMS4-ECB
	 */
	private static byte[] blocks(long symAlg, byte[] key, byte[] data, long len, boolean encrypt) throws Exception {
		BufferedBlockCipher c = cipher(symAlg == 0 ? SGD_SMS4_ECB : symAlg, key, null, 0, encrypt);
		if (c == null)
			throw new IllegalArgumentException("algorithm " + symAlg);
		byte[] plain = new byte[(int) len];
		int n = c.processBytes(data, 0, (int) len, plain, 0);
		return Arrays.copyOf(plain, n + c.doFinal(plain, n));
	}

	// ---- signing, digests, asymmetric encryption

	/** PKCS#1 v1.5 (block type 1) over the caller's DigestInfo with the signing key */
	public long SKF_RSASignData(long hCon, byte[] data, long len, byte[] signature, long[] sigLen) {
		Con c = keyed(hCon, 1, true);
		if (c == null)
			return SAR_KEYNOTFOUNTERR;
		RSAKeyParameters priv = (RSAKeyParameters) c.signKey.getPrivate();
		int k = (priv.getModulus().bitLength() + 7) / 8;
		if (len > k - 11)
			return SAR_INDATALENERR;
		byte[] block = new byte[k];
		Arrays.fill(block, 2, (int) (k - len - 1), (byte) 0xFF);
		block[1] = 1;
		System.arraycopy(data, 0, block, (int) (k - len), (int) len);
		return output(rsa(priv, block, k), signature, sigLen);
	}

	/** Signs the hash e (SM3 of Z and the message, done by the caller) with the SM2 signing key */
	public long SKF_ECCSignData(long hCon, byte[] hash, long len, ECCSIGNATUREBLOB signature) {
		Con c = keyed(hCon, 2, true);
		if (c == null)
			return SAR_KEYNOTFOUNTERR;
		if (len != 32)
			return SAR_INDATALENERR;
		BigInteger n = SM2.getN(), d = ((ECPrivateKeyParameters) c.signKey.getPrivate()).getD();
		BigInteger e = unsigned(Arrays.copyOf(hash, 32)), r, s;
		do {
			BigInteger k;
			do {
				k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
				r = e.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			} while (r.signum() == 0 || r.add(k).equals(n));
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
		} while (s.signum() == 0);
		System.arraycopy(fixed(r, 64), 0, signature.r, 0, 64);
		System.arraycopy(fixed(s, 64), 0, signature.s, 0, 64);
		return SAR_OK;
	}

	/** SM3; with a public key and an ID the hash starts with Z = SM3(ENTL|ID|a|b|xG|yG|xA|yA) */
	public long SKF_DigestInit(long hDev, long alg, ECCPUBLICKEYBLOB key, byte[] id, long idLen, long[] hHash) {
		if (dev(hDev) == null)
			return SAR_INVALIDHANDLEERR;
		if (alg != SGD_SM3)
			return SAR_NOTSUPPORTYETERR;
		SM3Digest digest = new SM3Digest();
		if (key != null && idLen > 0) {
			SM3Digest z = new SM3Digest();
			z.update((byte) (idLen * 8 >> 8));
			z.update((byte) (idLen * 8));
			z.update(id, 0, (int) idLen);
			ECPoint q = eccKey(key).getQ();
			for (BigInteger v : new BigInteger[] { CURVE.getCurve().getA().toBigInteger(),
					CURVE.getCurve().getB().toBigInteger(), SM2.getG().getAffineXCoord().toBigInteger(),
					SM2.getG().getAffineYCoord().toBigInteger(), q.getAffineXCoord().toBigInteger(),
					q.getAffineYCoord().toBigInteger() })
				z.update(fixed(v, 32), 0, 32);
			byte[] zValue = new byte[32];
			z.doFinal(zValue, 0);
			digest.update(zValue, 0, 32);
		}
		return handle(digest, hHash);
	}

	public long SKF_DigestUpdate(long hHash, byte[] data, long len) {
		Object d = handles.get(hHash);
		if (!(d instanceof SM3Digest))
			return SAR_INVALIDHANDLEERR;
		((SM3Digest) d).update(data, 0, (int) len);
		return SAR_OK;
	}

	public long SKF_DigestFinal(long hHash, byte[] out, long[] len) {
		Object d = handles.get(hHash);
		if (!(d instanceof SM3Digest))
			return SAR_INVALIDHANDLEERR;
		len[0] = 32;
		if (out == null)
			return SAR_OK;
		if (out.length < 32)
			return SAR_BUFFER_TOO_SMALL;
		((SM3Digest) d).doFinal(out, 0);
		handles.remove(hHash);
		return SAR_OK;
	}

	public long SKF_ExtECCEncrypt(long hDev, ECCPUBLICKEYBLOB key, byte[] data, long len, ECCCIPHERBLOB cipher) {
		if (dev(hDev) == null)
			return SAR_INVALIDHANDLEERR;
		try {
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(true, new ParametersWithRandom(eccKey(key), RANDOM));
			byte[] c = engine.processBlock(data, 0, (int) len);
			// 04 | x | y | hash | cipher
			System.arraycopy(c, 1, cipher.XCoordinate, 32, 32);
			System.arraycopy(c, 33, cipher.YCoordinate, 32, 32);
			System.arraycopy(c, 65, cipher.HASH, 0, 32);
			cipher.Cipher = Arrays.copyOfRange(c, 97, c.length);
			cipher.CipherLen = cipher.Cipher.length;
			return SAR_OK;
		} catch (Exception e) {
			return SAR_INDATAERR;
		}
	}

	private static byte[] sm2Decrypt(ECPrivateKeyParameters key, ECCCIPHERBLOB b) throws Exception {
		byte[] c = new byte[97 + (int) b.CipherLen];
		c[0] = 4;
		System.arraycopy(b.XCoordinate, b.XCoordinate.length - 32, c, 1, 32);
		System.arraycopy(b.YCoordinate, b.YCoordinate.length - 32, c, 33, 32);
		System.arraycopy(b.HASH, 0, c, 65, 32);
		System.arraycopy(b.Cipher, 0, c, 97, (int) b.CipherLen);
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, key);
		return engine.processBlock(c, 0, c.length);
	}

	/** keySpec 1: the encryption key, 2: the signing key */
	public long SKF_PrvKeyDecrypt(long hCon, long keySpec, ECCCIPHERBLOB cipher, byte[] out, long[] outLen) {
		Con c = keyed(hCon, 2, keySpec == 2);
		if (c == null)
			return SAR_KEYNOTFOUNTERR;
		try {
			return output(sm2Decrypt((ECPrivateKeyParameters) (keySpec == 2 ? c.signKey : c.encKey).getPrivate(), cipher),
					out, outLen);
		} catch (Exception e) {
			return SAR_INDATAERR;
		}
	}

	/** Raw RSA with the key of keySpec (1 encryption, 2 signing): the padded block comes back whole */
	public long SKF_RSADecrypt(long hCon, long keySpec, byte[] in, long len, byte[] out, long[] outLen) {
		Con c = keyed(hCon, 1, keySpec == 2);
		if (c == null)
			return SAR_KEYNOTFOUNTERR;
		RSAKeyParameters priv = (RSAKeyParameters) (keySpec == 2 ? c.signKey : c.encKey).getPrivate();
		byte[] block = rsa(priv, Arrays.copyOf(in, (int) len), (priv.getModulus().bitLength() + 7) / 8);
		return block == null ? SAR_INDATAERR : output(block, out, outLen);
	}

	/** Raw RSA with the blob's public key */
	public long SKF_ExtRSAPubKeyOperation(long hDev, RSAPUBLICKEYBLOB key, byte[] in, long len, byte[] out,
			long[] outLen) {
		if (dev(hDev) == null)
			return SAR_INVALIDHANDLEERR;
		RSAKeyParameters pub = new RSAKeyParameters(false, unsigned(key.Modulus), unsigned(key.PublicExponent));
		int k = (int) (key.BitLen + 7) / 8;
		if (out == null) {
			outLen[0] = k;
			return SAR_OK;
		}
		byte[] block = rsa(pub, Arrays.copyOf(in, (int) len), k);
		return block == null ? SAR_INDATAERR : output(block, out, outLen);
	}

	/** in^exponent mod modulus in k bytes, or null when in is not below the modulus */
	private static byte[] rsa(RSAKeyParameters key, byte[] in, int k) {
		BigInteger m = unsigned(in);
		if (m.compareTo(key.getModulus()) >= 0)
			return null;
		return fixed(m.modPow(key.getExponent(), key.getModulus()), k);
	}

	// ---- session keys

	/** A block cipher for alg (SMS4 ECB/CBC, DESede ECB), PKCS#7 padded when padding is 1; null if unknown */
	static BufferedBlockCipher cipher(long alg, byte[] key, byte[] iv, long padding, boolean encrypt) {
		BlockCipher engine;
		if (alg == SGD_SMS4_ECB || alg == SGD_SMS4_CBC)
			engine = new SM4Engine();
		else if (alg == 1)
			engine = new DESedeEngine();
		else
			return null;
		CipherParameters params = new KeyParameter(key);
		if (alg == SGD_SMS4_CBC) {
			engine = CBCBlockCipher.newInstance(engine);
			params = new ParametersWithIV(params, iv, 0, 16);
		}
		BufferedBlockCipher c = padding == 1 ? new PaddedBufferedBlockCipher(engine, new PKCS7Padding())
				: new DefaultBufferedBlockCipher(engine);
		c.init(encrypt, params);
		return c;
	}

	public long SKF_SetSymmKey(long hDev, byte[] key, long alg, long[] hKey) {
		if (dev(hDev) == null)
			return SAR_INVALIDHANDLEERR;
		if (cipher(alg, key, new byte[16], 0, true) == null)
			return SAR_NOTSUPPORTYETERR;
		Session s = new Session();
		s.alg = alg;
		s.key = key.clone();
		return handle(s, hKey);
	}

	private static long init(long hKey, BLOCKCIPHERPARAM param, boolean encrypt) {
		Object s = handles.get(hKey);
		if (!(s instanceof Session))
			return SAR_INVALIDHANDLEERR;
		Session session = (Session) s;
		try {
			session.cipher = cipher(session.alg, session.key, param.IV, param.PaddingType, encrypt);
			return SAR_OK;
		} catch (IllegalArgumentException e) {
			return SAR_INVALIDPARAMERR;
		}
	}

	/** Runs the session's cipher over in (null for the final block), writing out and outLen */
	private static long crypt(long hKey, byte[] in, long len, byte[] out, long[] outLen, boolean last) {
		Object s = handles.get(hKey);
		if (!(s instanceof Session) || ((Session) s).cipher == null)
			return SAR_INVALIDHANDLEERR;
		BufferedBlockCipher c = ((Session) s).cipher;
		int size = last ? c.getOutputSize(in == null ? 0 : (int) len) : c.getUpdateOutputSize((int) len);
		if (out == null) {
			outLen[0] = size;
			return SAR_OK;
		}
		byte[] buf = new byte[size];
		try {
			int n = in == null ? 0 : c.processBytes(in, 0, (int) len, buf, 0);
			if (last)
				n += c.doFinal(buf, n);
			return output(Arrays.copyOf(buf, n), out, outLen);
		} catch (Exception e) {
			return SAR_INDATALENERR;
		}
	}

	public long SKF_EncryptInit(long hKey, BLOCKCIPHERPARAM param) {
		return init(hKey, param, true);
	}

	public long SKF_DecryptInit(long hKey, BLOCKCIPHERPARAM param) {
		return init(hKey, param, false);
	}

	public long SKF_Encrypt(long hKey, byte[] in, long len, byte[] out, long[] outLen) {
		return crypt(hKey, in, len, out, outLen, true);
	}

	public long SKF_EncryptUpdate(long hKey, byte[] in, long len, byte[] out, long[] outLen) {
		return crypt(hKey, in, len, out, outLen, false);
	}

	public long SKF_DecryptUpdate(long hKey, byte[] in, long len, byte[] out, long[] outLen) {
		return crypt(hKey, in, len, out, outLen, false);
	}

	public long SKF_EncryptFinal(long hKey, byte[] out, long[] outLen) {
		return crypt(hKey, null, 0, out, outLen, true);
	}

	public long SKF_DecryptFinal(long hKey, byte[] out, long[] outLen) {
		return crypt(hKey, null, 0, out, outLen, true);
	}
}
