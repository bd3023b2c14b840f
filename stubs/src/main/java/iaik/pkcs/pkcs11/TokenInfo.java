package iaik.pkcs.pkcs11;

/** Stand-in for the IAIK PKCS#11 wrapper's TokenInfo, as the stand-in module reports it. */
public class TokenInfo {

	private final String[] info;

	TokenInfo(String[] info) {
		this.info = info;
	}

	public String getLabel() {
		return info[0];
	}

	public String getManufacturerID() {
		return info[1];
	}

	public String getModel() {
		return info[2];
	}

	public String getSerialNumber() {
		return info[3];
	}

	public String getHardwareVersion() {
		return info[4];
	}

	public String getFirmwareVersion() {
		return info[5];
	}

	public long getMinPinLen() {
		return Long.parseLong(info[6]);
	}

	public long getMaxPinLen() {
		return Long.parseLong(info[7]);
	}
}
