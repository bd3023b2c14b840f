// Stand-in for the iie.dcs.securecore SDK (SecureCore software crypto core): BLOCKCIPHERPARAM of GM/T 0016.
package iie.dcs.securecore.blob;

public class BlockCipherParam {

	private byte[] iv;
	private int paddingType;
	private int feedBitLen;

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	public int getPaddingType() {
		return paddingType;
	}

	public void setPaddingType(int paddingType) {
		this.paddingType = paddingType;
	}

	public void setFeedBitLen(int feedBitLen) {
		this.feedBitLen = feedBitLen;
	}
}
