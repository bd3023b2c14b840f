/*
 * The lmkj symmetric crypter, constructed for an lmtf device with unchanged arguments.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.imp.lmkj.SymCrypterLmkj;

public class SymCrypterLmtf extends SymCrypterLmkj {
	
	public SymCrypterLmtf(DeviceLmtf device, String alg, boolean encrypt,
			byte[] key, byte[] iv) {
		super(device, alg, encrypt, key, iv);
	}

	
}
