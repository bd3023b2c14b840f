// Stand-in for the iie.dcs.securecore SDK (SecureCore software crypto core): ECCCIPHERBLOB of GM/T 0016,
// an SM2 ciphertext as C1's X and Y (64-byte fields), the SM3 HASH (C3) and the Cipher (C2).
package iie.dcs.securecore.blob;

public class ECCCipherBlob {

	private byte[] xCoordinate;
	private byte[] yCoordinate;
	private byte[] hash;
	private byte[] cipher;

	public byte[] getXCoordinate() {
		return xCoordinate;
	}

	public void setXCoordinate(byte[] xCoordinate) {
		this.xCoordinate = xCoordinate;
	}

	public byte[] getYCoordinate() {
		return yCoordinate;
	}

	public void setYCoordinate(byte[] yCoordinate) {
		this.yCoordinate = yCoordinate;
	}

	public byte[] getHASH() {
		return hash;
	}

	public void setHASH(byte[] hash) {
		this.hash = hash;
	}

	public byte[] getCipher() {
		return cipher;
	}

	public void setCipher(byte[] cipher) {
		this.cipher = cipher;
	}
}
