// Stand-in for the iie.dcs.securecore SDK (SecureCore software crypto core): a session key (SM4 ECB, no padding).
package iie.dcs.securecore.cls;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;
import iie.dcs.securecore.excep.SecureCoreException;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

public class ISessionKey {

	private final byte[] key;

	ISessionKey(byte[] key) {
		this.key = key;
	}

	public ResultCode SKF_EncryptInit(BlockCipherParam param) {
		// GM/T 0016 also defines padding type 1 (PKCS#5); this stub refuses it and uses no IV.
		return param.getPaddingType() == 0 ? ResultCode.SAR_OK : ResultCode.SAR_NOTSUPPORTYETERR;
	}

	public byte[] SKF_Encrypt(byte[] data) throws SecureCoreException {
		return sm4(true, SMAlgorithm.SGD_SM4_ECB.value(), key, data);
	}

	static byte[] sm4(boolean encrypt, int algID, byte[] key, byte[] data) throws SecureCoreException {
		if (algID != SMAlgorithm.SGD_SM4_ECB.value() || data.length % 16 != 0) {
			throw new SecureCoreException(ResultCode.SAR_NOTSUPPORTYETERR);
		}
		SM4Engine engine = new SM4Engine();
		engine.init(encrypt, new KeyParameter(key));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 16) {
			engine.processBlock(data, i, out, i);
		}
		return out;
	}
}
