// Stand-in for the IAIK PKCS#11 wrapper (see the class comment).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * Stand-in for the IAIK PKCS#11 wrapper's Module: loads the wrapper library (stubs/src/main/c/pkcs11wrapper.c,
 * which also plays the vendor module with one software token) and calls its natives.
 */
public class Module {

	private final String pkcs11Module;

	private Module(String pkcs11Module) {
		this.pkcs11Module = pkcs11Module;
	}

	public static Module getInstance(String pkcs11Module, String wrapperPath) {
		System.load(wrapperPath);
		return new Module(pkcs11Module);
	}

	public void initialize(Object initArgs) throws PKCS11Exception {
		initializeNative();
	}

	public void finalize(Object reserved) throws PKCS11Exception {
		finalizeNative();
	}

	/** the module's path, once the library answers (not initialized: PKCS11Exception) */
	public String getInfo() throws PKCS11Exception {
		getSlotList(false);
		return pkcs11Module;
	}

	public Slot[] getSlotList(boolean tokenPresent) throws PKCS11Exception {
		long[] ids = slotIds(tokenPresent);
		Slot[] slots = new Slot[ids.length];
		for (int i = 0; i < ids.length; i++) {
			slots[i] = new Slot(ids[i]);
		}
		return slots;
	}

	private static native void initializeNative() throws PKCS11Exception;

	private static native void finalizeNative() throws PKCS11Exception;

	private static native long[] slotIds(boolean tokenPresent) throws PKCS11Exception;

	static native String[] getTokenInfo(long slotId) throws PKCS11Exception;

	static native long openSession(long slotId) throws PKCS11Exception;

	static native void closeSession(long session) throws PKCS11Exception;

	static native void login(long session, String pin) throws PKCS11Exception;

	static native void logout(long session) throws PKCS11Exception;

	static native void setPIN(long session, String oldPin, String newPin) throws PKCS11Exception;

	static native byte[] generateRandom(long session, int len) throws PKCS11Exception;
}
