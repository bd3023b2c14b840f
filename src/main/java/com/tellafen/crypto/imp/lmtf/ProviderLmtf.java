/*
 * The lmkj provider unchanged, constructed only from an lmtf configuration.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.imp.lmkj.ProviderLmkj;

public class ProviderLmtf extends ProviderLmkj{

	
	public ProviderLmtf(ProviderConfigLmtf config) {
		super(config);
	}

	
}
