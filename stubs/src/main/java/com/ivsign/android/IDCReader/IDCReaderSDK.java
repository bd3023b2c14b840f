// Stand-in for the ID-card photo decoder (com.ivsign.android.IDCReader.IDCReaderSDK; see the class comment).
package com.ivsign.android.IDCReader;

/**
 * Stand-in for the ID-card photo decoder (wlt to zp.bmp). The decoder needs its maker's licence,
 * which this project does not have, so it always refuses and the card's photo stays empty.
 */
public class IDCReaderSDK {
	/** Initialises the decoder: 0 means ready. */
	public static int e() {
		return -1;
	}

	/** Decodes wlt into zp.bmp: 1 means done. */
	public static int a(byte[] wlt, byte[] pkName) {
		return 0;
	}
}
