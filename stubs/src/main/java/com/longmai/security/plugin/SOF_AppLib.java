// Stand-in for the Longmai mToken SOF SDK's application (com.longmai.security.plugin.SOF_AppLib): one
// application on the software token of SOF_DeviceLib. User PIN "123456" when issued; the SO PIN is the
// one the crypto SDK derives from the serial (last 6 characters of Base64(SHA-1(serial))); 6 retries each.
// Containers hold RSA (SGD_RSA) or SM2 (SGD_SM2_1) key pairs, the sign pair at key spec 1 and the exchange
// pair at 0, each with its certificate; files carry read and write rights (0xFF anyone, else the user).
// SOF_SignData signs a prepared hash (SM2, raw r|s in 64-byte fields) or DigestInfo (RSA, PKCS#1).
package com.longmai.security.plugin;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Pack;
import org.bouncycastle.util.encoders.Base64;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SOF_AppLib {

	public static final int SGD_RSA = 0x00010000;
	public static final int SGD_SM2_1 = 0x00020100;

	static final int ERR_PIN = 0x63C0;
	static final int ERR_LOCKED = 0x6983;
	static final int ERR_NOT_LOGINED = 0x6982;
	static final int ERR_PARAM = 0x6A80;
	static final int ERR_NOT_FOUND = 0x6A88;
	static final int ERR_FILE_EXISTS = 0x6A89;
	static final int ERR_NO_FILE = 0x6A93;
	static final int ERR_CONTAINER_EXISTS = 0x6E02;
	static final int ERR_FAILED = 0x6F00;

	private static final int RETRIES = 6, USER = 0, SO = 1, ANYONE = 0xFF;
	private static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

	/**
	 * PINs and retry counters live only in this object, so a new process starts from a freshly
	 * issued application, whereas on the hardware token a changed PIN or a spent retry stays on
	 * the device.
	 */
	private final String[] pins = new String[2];
	private final int[] retries = { RETRIES, RETRIES };
	private boolean logined;
	/**
	 * Containers and files are held only in this object's memory and are gone when the process
	 * ends, unlike the hardware token, which keeps them on the device.
	 */
	private final Map<String, Container> containers = new LinkedHashMap<String, Container>();
	private final Map<String, FileEntry> files = new LinkedHashMap<String, FileEntry>();

	private static class Container {
		final AsymmetricCipherKeyPair[] keys = new AsymmetricCipherKeyPair[2];
		final byte[][] certs = new byte[2][];
	}

	private static class FileEntry {
		final byte[] data;
		final int read, write;

		FileEntry(int size, int read, int write) {
			this.data = new byte[size];
			this.read = read;
			this.write = write;
		}
	}

	/** 以错误码结束一次调用 */
	private static class Failure extends RuntimeException {
		final int code;

		Failure(int code) {
			this.code = code;
		}
	}

	private interface Op {
		void run() throws Exception;
	}

	SOF_AppLib(String serial) {
		SHA1Digest sha1 = new SHA1Digest();
		byte[] hash = new byte[sha1.getDigestSize()];
		sha1.update(serial.getBytes(), 0, serial.length());
		sha1.doFinal(hash, 0);
		String b64 = Base64.toBase64String(hash);
		pins[USER] = "123456";
		pins[SO] = b64.substring(b64.length() - 6);
	}

	private int call(boolean needLogin, Op op) {
		if (!SOF_DeviceLib.connected) {
			return SOF_DeviceLib.fail(SOF_DeviceLib.ERR_NOT_CONNECTED);
		}
		try {
			allowed(needLogin ? USER : ANYONE);
			op.run();
			return 0;
		} catch (Failure f) {
			return SOF_DeviceLib.fail(f.code);
		} catch (Exception e) {
			return SOF_DeviceLib.fail(ERR_FAILED);
		}
	}

	private void allowed(int rights) {
		if (rights != ANYONE && !logined) {
			throw new Failure(ERR_NOT_LOGINED);
		}
	}

	private void verify(int who, String pin, int[] left) {
		if (retries[who] == 0) {
			throw new Failure(ERR_LOCKED);
		}
		if (!pins[who].equals(pin)) {
			left[0] = --retries[who];
			throw new Failure(ERR_PIN + retries[who]);
		}
		left[0] = retries[who] = RETRIES;
	}

	public int SOF_Login(final String pin, final int[] left) {
		return call(false, () -> {
			verify(USER, pin, left);
			logined = true;
		});
	}

	public int SOF_ChanegPassWd(final String oldPin, final String newPin, final int[] retry) {
		return call(false, () -> {
			verify(USER, oldPin, retry);
			pins[USER] = newPin;
		});
	}

	public int SOF_UnblockPIN(final String soPin, final String userPin, final int[] retry) {
		return call(false, () -> {
			verify(SO, soPin, retry);
			pins[USER] = userPin;
			retries[USER] = RETRIES;
		});
	}

	public int SOF_Logout() {
		logined = false;
		return 0;
	}

	private Container container(String name) {
		Container c = containers.get(name);
		if (c == null) {
			throw new Failure(ERR_NOT_FOUND);
		}
		return c;
	}

	private AsymmetricCipherKeyPair key(String name, int keySpec) {
		AsymmetricCipherKeyPair k = container(name).keys[keySpec];
		if (k == null) {
			throw new Failure(ERR_NOT_FOUND);
		}
		return k;
	}

	public int SOF_EnumContainers(final List<String> names) {
		return call(false, () -> names.addAll(containers.keySet()));
	}

	public int SOF_CreateContainer(final String name) {
		return call(true, () -> {
			if (containers.containsKey(name)) {
				throw new Failure(ERR_CONTAINER_EXISTS);
			}
			containers.put(name, new Container());
		});
	}

	public int SOF_DeleteContainer(final String name) {
		return call(true, () -> {
			if (containers.remove(name) == null) {
				throw new Failure(ERR_NOT_FOUND);
			}
		});
	}

	/** type 1 RSA、2 SM2；密钥长度以位计 */
	public int SOF_GetContainerInfo(final String name, final int[] type, final int[] signKeyLen, final int[] exchKeyLen,
			final int[] signCertFlag, final int[] exchCertFlag) {
		return call(false, () -> {
			Container c = container(name);
			type[0] = 0;
			for (int spec = 0; spec < 2; spec++) {
				AsymmetricKeyParameter pub = c.keys[spec] == null ? null : c.keys[spec].getPublic();
				int bits = 0;
				if (pub instanceof RSAKeyParameters) {
					type[0] = 1;
					bits = ((RSAKeyParameters) pub).getModulus().bitLength();
				} else if (pub != null) {
					type[0] = 2;
					bits = 256;
				}
				(spec == 1 ? signKeyLen : exchKeyLen)[0] = bits;
				(spec == 1 ? signCertFlag : exchCertFlag)[0] = c.certs[spec] == null ? 0 : 1;
			}
		});
	}

	public int SOF_ImportCertificate(final String name, final int signFlag, final byte[] cert, final int len) {
		return call(true, () -> container(name).certs[signFlag] = Arrays.copyOf(cert, len));
	}

	public int SOF_ExportUserCert(final String name, final int signFlag, final byte[] out, final int[] len) {
		return call(false, () -> {
			byte[] cert = container(name).certs[signFlag];
			if (cert == null) {
				throw new Failure(ERR_NOT_FOUND);
			}
			System.arraycopy(cert, 0, out, 0, cert.length);
			len[0] = cert.length;
		});
	}

	/**
	 * 生成密钥对，公钥写入 blob：RSA 为 AlgID|BitLen|Modulus[256]|PublicExponent[4]，SM2 为 BitLen|X[64]|Y[64]
	 * （长度小端，整数大端右对齐）
	 */
	public int SOF_GenKeyPair(final String name, final int keySpec, final int algId, final int bits, final byte[] blob,
			final int[] len) {
		return call(true, () -> {
			Container c = container(name);
			AsymmetricCipherKeyPairGenerator g;
			if (algId == SGD_RSA) {
				g = new RSAKeyPairGenerator();
				g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), SOF_DeviceLib.random, bits, 80));
			} else if (algId == SGD_SM2_1) {
				g = new ECKeyPairGenerator();
				g.init(new ECKeyGenerationParameters(SM2, SOF_DeviceLib.random));
			} else {
				throw new Failure(ERR_PARAM);
			}
			AsymmetricCipherKeyPair pair = g.generateKeyPair();
			if (pair.getPublic() instanceof RSAKeyParameters) {
				RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
				Pack.intToLittleEndian(SGD_RSA, blob, 0);
				Pack.intToLittleEndian(bits, blob, 4);
				put(pub.getModulus(), blob, 8, 256);
				put(pub.getExponent(), blob, 264, 4);
				len[0] = 268;
			} else {
				ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ();
				Pack.intToLittleEndian(256, blob, 0);
				put(q.getAffineXCoord().toBigInteger(), blob, 4, 64);
				put(q.getAffineYCoord().toBigInteger(), blob, 68, 64);
				len[0] = 132;
			}
			c.keys[keySpec] = pair;
		});
	}

	/** RSA 私钥 blob：AlgID|BitLen|Modulus[256]|PublicExponent[4]|PrivateExponent[256]|Prime1..Coefficient[128]×5 */
	public int SOF_ImportExtRSAKeyPair(final String name, final int keySpec, final byte[] blob, final int len) {
		return call(true, () -> {
			Container c = container(name);
			BigInteger n = get(blob, 8, 256), e = get(blob, 264, 4);
			BigInteger[] v = new BigInteger[5];
			for (int i = 0; i < 5; i++) {
				v[i] = get(blob, 524 + i * 128, 128);
			}
			c.keys[keySpec] = new AsymmetricCipherKeyPair(new RSAKeyParameters(false, n, e),
					new RSAPrivateCrtKeyParameters(n, e, get(blob, 268, 256), v[0], v[1], v[2], v[3], v[4]));
		});
	}

	/** SM2 密文为 X[64]|Y[64]|HASH[32]|长度[4，小端]|密文 */
	public int SOF_PublicEncrypt(final String name, final int keySpec, final byte[] in, final int len, final byte[] out,
			final int[] outLen) {
		return call(false, () -> {
			AsymmetricKeyParameter pub = key(name, keySpec).getPublic();
			byte[] result;
			if (pub instanceof RSAKeyParameters) {
				result = rsa(true, pub, in, len);
			} else {
				SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
				sm2.init(true, new ParametersWithRandom(pub, SOF_DeviceLib.random));
				byte[] c = sm2.processBlock(in, 0, len);
				result = new byte[164 + len];
				System.arraycopy(c, 1, result, 32, 32);
				System.arraycopy(c, 33, result, 96, 32);
				System.arraycopy(c, 65, result, 128, 32);
				Pack.intToLittleEndian(len, result, 160);
				System.arraycopy(c, 97, result, 164, len);
			}
			System.arraycopy(result, 0, out, 0, result.length);
			outLen[0] = result.length;
		});
	}

	public int SOF_PrivateDecrypt(final String name, final int keySpec, final byte[] in, final int len, final byte[] out,
			final int[] outLen) {
		return call(true, () -> {
			AsymmetricKeyParameter pri = key(name, keySpec).getPrivate();
			byte[] result;
			if (pri instanceof RSAKeyParameters) {
				result = rsa(false, pri, in, len);
			} else {
				int n = Pack.littleEndianToInt(in, 160);
				byte[] c = new byte[97 + n];
				c[0] = 4;
				System.arraycopy(in, 32, c, 1, 32);
				System.arraycopy(in, 96, c, 33, 32);
				System.arraycopy(in, 128, c, 65, 32);
				System.arraycopy(in, 164, c, 97, n);
				SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
				sm2.init(false, pri);
				result = sm2.processBlock(c, 0, c.length);
			}
			System.arraycopy(result, 0, out, 0, result.length);
			outLen[0] = result.length;
		});
	}

	/** 以 keySpec 的私钥签名：SM2 对杂凑值 e 签名，返回 r[64]|s[64]；RSA 对 DigestInfo 做 PKCS#1 签名 */
	public int SOF_SignData(final String name, final int keySpec, final byte[] in, final int len, final byte[] out,
			final int[] outLen) {
		return call(true, () -> {
			AsymmetricKeyParameter pri = key(name, keySpec).getPrivate();
			byte[] result;
			if (pri instanceof RSAKeyParameters) {
				result = rsa(true, pri, in, len);
			} else {
				BigInteger n = SM2.getN(), e = new BigInteger(1, Arrays.copyOf(in, len));
				BigInteger d = ((ECPrivateKeyParameters) pri).getD(), k, r, s;
				do {
					k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), SOF_DeviceLib.random);
					r = e.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
					s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
				} while (r.signum() == 0 || r.add(k).equals(n) || s.signum() == 0);
				result = new byte[128];
				put(r, result, 0, 64);
				put(s, result, 64, 64);
			}
			System.arraycopy(result, 0, out, 0, result.length);
			outLen[0] = result.length;
		});
	}

	private static byte[] rsa(boolean forEncryption, CipherParameters key, byte[] in, int len) throws Exception {
		PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
		rsa.init(forEncryption, key);
		return rsa.processBlock(in, 0, len);
	}

	private static void put(BigInteger v, byte[] dest, int off, int len) {
		byte[] b = BigIntegers.asUnsignedByteArray(v);
		System.arraycopy(b, 0, dest, off + len - b.length, b.length);
	}

	private static BigInteger get(byte[] src, int off, int len) {
		return new BigInteger(1, Arrays.copyOfRange(src, off, off + len));
	}

	private FileEntry file(String name) {
		FileEntry f = files.get(name);
		if (f == null) {
			throw new Failure(ERR_NO_FILE);
		}
		return f;
	}

	public int SOF_GetFileInfo(final String name, final int[] size, final int[] read, final int[] write) {
		return call(false, () -> {
			FileEntry f = file(name);
			size[0] = f.data.length;
			read[0] = f.read;
			write[0] = f.write;
		});
	}

	public int SOF_ReadFile(final String name, final int off, final int len, final byte[] out) {
		return call(false, () -> {
			FileEntry f = file(name);
			allowed(f.read);
			System.arraycopy(f.data, off, out, 0, len);
		});
	}

	public int SOF_CreaterFile(final String name, final int size, final int read, final int write) {
		return call(true, () -> {
			if (files.containsKey(name)) {
				throw new Failure(ERR_FILE_EXISTS);
			}
			files.put(name, new FileEntry(size, read, write));
		});
	}

	public int SOF_WriteFile(final String name, final int off, final byte[] data, final int len) {
		return call(false, () -> {
			FileEntry f = file(name);
			allowed(f.write);
			System.arraycopy(data, 0, f.data, off, len);
		});
	}

	public int SOF_DeleteFile(final String name) {
		return call(true, () -> {
			if (files.remove(name) == null) {
				throw new Failure(ERR_NO_FILE);
			}
		});
	}

	public int SOF_EnumFiles(final List<String> names) {
		return call(false, () -> names.addAll(files.keySet()));
	}
}
