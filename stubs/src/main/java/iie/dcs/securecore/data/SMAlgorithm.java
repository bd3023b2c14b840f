// Stand-in for the iie.dcs.securecore SDK (SecureCore software crypto core): GM/T 0006 algorithm ids.
package iie.dcs.securecore.data;

public enum SMAlgorithm {
	SGD_SM2_1(0x00020100), SGD_SM4_ECB(0x00000401);

	private final int value;

	SMAlgorithm(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
