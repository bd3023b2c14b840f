/*
 * Signals that an object was not found; the object's name is stored as detail text.
 */
package com.tellafen.crypto.exception;

public class NotFindObjectException extends CryptoException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(NotFindObjectException.class, "找不到对象");
	}

	public NotFindObjectException(String objName) {
		super(NotFindObjectException.class);
		setDetailMessage(objName);
	}
}
