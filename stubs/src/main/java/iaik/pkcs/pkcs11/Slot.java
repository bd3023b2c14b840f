package iaik.pkcs.pkcs11;

/** Stand-in for the IAIK PKCS#11 wrapper's Slot: a slot id of the stand-in module. */
public class Slot {

	private final long slotId;

	Slot(long slotId) {
		this.slotId = slotId;
	}

	public Token getToken() {
		return new Token(slotId);
	}
}
