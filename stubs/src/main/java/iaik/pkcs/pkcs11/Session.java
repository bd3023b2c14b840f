// Stand-in for the IAIK PKCS#11 wrapper (see the class comment).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/** Stand-in for the IAIK PKCS#11 wrapper's Session: a session handle of the stand-in module. */
public class Session {

	/** user types of login */
	public interface UserType {
		boolean USER = true;
	}

	private final long handle;

	Session(long handle) {
		this.handle = handle;
	}

	public void closeSession() throws PKCS11Exception {
		Module.closeSession(handle);
	}

	/** the stand-in token knows the normal user only */
	public void login(boolean userType, char[] pin) throws PKCS11Exception {
		Module.login(handle, new String(pin));
	}

	public void logout() throws PKCS11Exception {
		Module.logout(handle);
	}

	public void setPIN(char[] oldPin, char[] newPin) throws PKCS11Exception {
		Module.setPIN(handle, new String(oldPin), new String(newPin));
	}

	public byte[] generateRandom(int numberOfBytesToGenerate) throws PKCS11Exception {
		return Module.generateRandom(handle, numberOfBytesToGenerate);
	}
}
