/*
 * Lets an lmtf container use the lmkj asymmetric crypter, passing container, direction and
 * container type straight to the parent.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.imp.lmkj.AsymCrypterLmkj;

public class AsymCrypterLmtf extends AsymCrypterLmkj{

	private ContainerLmtf container = null;
	@SuppressWarnings("unused")
	private boolean encrypt;
	public AsymCrypterLmtf(ContainerLmtf container, boolean encrypt,String containerType) {
		super(container, encrypt,containerType);
	}
}
