package iaik.pkcs.pkcs11.wrapper;

/** Stand-in for the IAIK PKCS#11 wrapper's PKCS11Exception: a PKCS#11 return code (CKR_...). */
public class PKCS11Exception extends Exception {

	private static final long serialVersionUID = 1L;

	private final long errorCode;

	public PKCS11Exception(long errorCode) {
		super("CKR 0x" + Long.toHexString(errorCode));
		this.errorCode = errorCode;
	}

	public long getErrorCode() {
		return errorCode;
	}
}
