// Stand-in for the iie.dcs.securecore SDK (SecureCore software crypto core): a container with an SM2 signing
// key pair, an SM2 encryption key pair (imported in an envelope) and their certificates.
package iie.dcs.securecore.cls;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;
import iie.dcs.securecore.excep.SecureCoreException;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ILocalContainer {

	private final ILocalDevice device;
	private ECPrivateKeyParameters signKey;
	private ECPrivateKeyParameters cryptKey;
	private byte[] signCert;
	private byte[] cryptCert;

	ILocalContainer(ILocalDevice device) {
		this.device = device;
	}

	private static ECPrivateKeyParameters key(ECPrivateKeyParameters key) throws SecureCoreException {
		if (key == null) {
			throw new SecureCoreException(ResultCode.SAR_KEYNOTFOUNDERR);
		}
		return key;
	}

	private static void setPoint(ECCPublicKeyBlob blob, ECPrivateKeyParameters key) {
		ECPoint q = ILocalDevice.DOMAIN.getG().multiply(key.getD()).normalize();
		blob.setXCoordinate(ECCPublicKeyBlob.field(q.getAffineXCoord().getEncoded()));
		blob.setYCoordinate(ECCPublicKeyBlob.field(q.getAffineYCoord().getEncoded()));
	}

	/** Generates the signing key pair */
	public ResultCode SKF_GenECCKeyPair(int algID, ECCPublicKeyBlob pubKey) {
		if (algID != SMAlgorithm.SGD_SM2_1.value()) {
			return ResultCode.SAR_NOTSUPPORTYETERR;
		}
		BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, ILocalDevice.DOMAIN.getN().subtract(BigInteger.ONE), new SecureRandom());
		signKey = new ECPrivateKeyParameters(d, ILocalDevice.DOMAIN);
		setPoint(pubKey, signKey);
		return ResultCode.SAR_OK;
	}

	/** The signing or encryption public key as an ECCPUBLICKEYBLOB */
	public byte[] SKF_ExportPublicKey(boolean sign) throws SecureCoreException {
		ECCPublicKeyBlob blob = new ECCPublicKeyBlob();
		setPoint(blob, key(sign ? signKey : cryptKey));
		return blob.toByteArray();
	}

	public ResultCode SKF_ImportCertificate(boolean sign, byte[] cert) {
		if (cert == null) {
			return ResultCode.SAR_FAIL;
		}
		if (sign) {
			signCert = cert;
		} else {
			cryptCert = cert;
		}
		return ResultCode.SAR_OK;
	}

	/** The certificate, or null when none was imported */
	public byte[] SKF_ExportCertificate(boolean sign) {
		return sign ? signCert : cryptCert;
	}

	/** SM3WithSM2 signature (user id "1234567812345678") of data with the signing key, DER (r, s) */
	public byte[] SKF_ECCSignData(String pin, byte[] data) throws SecureCoreException {
		device.checkPIN(pin);
		SM2Signer signer = new SM2Signer();
		signer.init(true, new ParametersWithRandom(key(signKey), new SecureRandom()));
		signer.update(data, 0, data.length);
		try {
			return signer.generateSignature();
		} catch (Exception e) {
			throw new SecureCoreException(ResultCode.SAR_FAIL);
		}
	}

	/** Decrypts with the encryption key */
	public byte[] SKF_ECCDecrypt(String pin, ECCCipherBlob cipher) throws SecureCoreException {
		device.checkPIN(pin);
		return ILocalDevice.decrypt(key(cryptKey), cipher);
	}

	/** A new session key, returned SM2-encrypted to pubKey in cipher */
	public ISessionKey SKF_ECCExportSessionKey(int algID, ECCPublicKeyBlob pubKey, ECCCipherBlob cipher) throws SecureCoreException {
		if (algID != SMAlgorithm.SGD_SM4_ECB.value()) {
			throw new SecureCoreException(ResultCode.SAR_NOTSUPPORTYETERR);
		}
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		try {
			ILocalDevice.encrypt(pubKey, key, cipher);
		} catch (Exception e) {
			throw new SecureCoreException(ResultCode.SAR_FAIL);
		}
		return new ISessionKey(key);
	}

	/**
	 * Imports the encryption key pair: the signing key decrypts the symmetric key, which decrypts the
	 * private key
	 */
	public ResultCode SKF_ImportECCKeyPair(String pin, EnvelopedKeyBlob blob) {
		try {
			device.checkPIN(pin);
			byte[] symKey = ILocalDevice.decrypt(key(signKey), blob.getECCCipherBlob());
			byte[] priKey = ISessionKey.sm4(false, blob.getSymmAlgID(), symKey, blob.getEncryptedPriKey());
			cryptKey = new ECPrivateKeyParameters(new BigInteger(1, priKey), ILocalDevice.DOMAIN);
			return ResultCode.SAR_OK;
		} catch (SecureCoreException e) {
			return e.getResultCode();
		}
	}
}
