// Stand-in for the iie.dcs.securecore SDK (SecureCore software crypto core): ENVELOPEDKEYBLOB of GM/T 0016,
// an SM2 key pair whose private key is encrypted with a symmetric key, that key being SM2-encrypted
// to the container's signing key.
package iie.dcs.securecore.blob;

public class EnvelopedKeyBlob {

	private int symmAlgID;
	private byte[] encryptedPriKey;
	private final ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
	private ECCCipherBlob eccCipherBlob;

	public ECCPublicKeyBlob getPubKey() {
		return pubKey;
	}

	public int getSymmAlgID() {
		return symmAlgID;
	}

	public void setSymmAlgID(int symmAlgID) {
		this.symmAlgID = symmAlgID;
	}

	public byte[] getEncryptedPriKey() {
		return encryptedPriKey;
	}

	public void setEncryptedPriKey(byte[] encryptedPriKey) {
		this.encryptedPriKey = encryptedPriKey;
	}

	public ECCCipherBlob getECCCipherBlob() {
		return eccCipherBlob;
	}

	public void setECCCipherBlob(ECCCipherBlob eccCipherBlob) {
		this.eccCipherBlob = eccCipherBlob;
	}
}
