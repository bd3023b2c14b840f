// Stand-in for the IAIK PKCS#11 wrapper (see the class comment).
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/** Stand-in for the IAIK PKCS#11 wrapper's Token: the token in a slot of the stand-in module. */
public class Token {

	private final long slotId;

	Token(long slotId) {
		this.slotId = slotId;
	}

	public long getTokenID() {
		return slotId;
	}

	public TokenInfo getTokenInfo() throws PKCS11Exception {
		return new TokenInfo(Module.getTokenInfo(slotId));
	}

	public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
			throws PKCS11Exception {
		return new Session(Module.openSession(slotId));
	}
}
