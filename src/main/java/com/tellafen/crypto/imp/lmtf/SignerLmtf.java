/*
 * An lmkj signer built from an lmtf container, algorithm and container type.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.imp.lmkj.SignerLmkj;

public class SignerLmtf extends SignerLmkj {

	public SignerLmtf(ContainerLmtf container, String alg,String containerType) {
		super(container, alg,containerType);
	}

	
}
