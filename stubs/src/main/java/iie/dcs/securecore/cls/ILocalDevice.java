// Stand-in for the iie.dcs.securecore SDK (SecureCore software crypto core): a device, one software core
// per key id, kept in memory for the life of the process, its keys in containers under applications.
package iie.dcs.securecore.cls;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.excep.SecureCoreException;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ILocalDevice {

	static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);

	private static final Map<String, ILocalDevice> CORES = new HashMap<String, ILocalDevice>();

	private final String pin;
	private final Map<String, ILocalContainer> containers = new HashMap<String, ILocalContainer>();

	private ILocalDevice(String pin) {
		this.pin = pin;
	}

	/** The core of this key id; a new one takes pin as its user PIN */
	public static synchronized ILocalDevice SKF_ConnectDev(String keyID, String pin) {
		ILocalDevice device = CORES.get(keyID);
		if (device == null) {
			device = new ILocalDevice(pin);
			CORES.put(keyID, device);
		}
		return device;
	}

	/**
	 * Unlike SKF_VerifyPIN in GM/T 0016, this stub keeps no retry counter and never locks the PIN;
	 * a wrong PIN only returns SAR_PIN_INCORRECT.
	 */
	public ResultCode SKF_VerifyPIN(String pin) {
		return this.pin.equals(pin) ? ResultCode.SAR_OK : ResultCode.SAR_PIN_INCORRECT;
	}

	void checkPIN(String pin) throws SecureCoreException {
		if (SKF_VerifyPIN(pin) != ResultCode.SAR_OK) {
			throw new SecureCoreException(ResultCode.SAR_PIN_INCORRECT);
		}
	}

	/** Opens the container, creating it (and its application) when absent */
	public synchronized ILocalContainer SKF_OpenContainer(String appName, String containerName) {
		String key = appName + "/" + containerName;
		ILocalContainer container = containers.get(key);
		if (container == null) {
			container = new ILocalContainer(this);
			containers.put(key, container);
		}
		return container;
	}

	/** SM2 encryption with an outside public key */
	public ResultCode SKF_ExtECCEncrypt(ECCPublicKeyBlob pubKey, byte[] data, ECCCipherBlob cipher) {
		try {
			encrypt(pubKey, data, cipher);
			return ResultCode.SAR_OK;
		} catch (Exception e) {
			return ResultCode.SAR_FAIL;
		}
	}

	static void encrypt(ECCPublicKeyBlob pubKey, byte[] data, ECCCipherBlob cipher) throws InvalidCipherTextException {
		ECPublicKeyParameters key = new ECPublicKeyParameters(SM2.getCurve().createPoint(
				new BigInteger(1, pubKey.getXCoordinate()), new BigInteger(1, pubKey.getYCoordinate())), DOMAIN);
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(true, new ParametersWithRandom(key, new SecureRandom()));
		// 04 || X || Y || C3 || C2
		byte[] c = engine.processBlock(data, 0, data.length);
		cipher.setXCoordinate(ECCPublicKeyBlob.field(Arrays.copyOfRange(c, 1, 33)));
		cipher.setYCoordinate(ECCPublicKeyBlob.field(Arrays.copyOfRange(c, 33, 65)));
		cipher.setHASH(Arrays.copyOfRange(c, 65, 97));
		cipher.setCipher(Arrays.copyOfRange(c, 97, c.length));
	}

	static byte[] decrypt(ECPrivateKeyParameters key, ECCCipherBlob cipher) throws SecureCoreException {
		byte[] c1 = Arrays.concatenate(new byte[] { 4 }, coordinate(cipher.getXCoordinate()), coordinate(cipher.getYCoordinate()));
		byte[] c = Arrays.concatenate(c1, cipher.getHASH(), cipher.getCipher());
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, key);
		try {
			return engine.processBlock(c, 0, c.length);
		} catch (Exception e) {
			throw new SecureCoreException(ResultCode.SAR_FAIL);
		}
	}

	private static byte[] coordinate(byte[] value) {
		return BigIntegers.asUnsignedByteArray(32, new BigInteger(1, value));
	}
}
