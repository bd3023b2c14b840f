/*
 * Checked exception with two messages: a main message, either given directly or looked up in
 * ExceptionMessage by exception class, and a separate detail message copied from the cause.
 * getMessageAndDetail joins them as "message: detail" when the detail is not empty.
 */
package com.tellafen.crypto.exception;

public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so the combined text stays plain unless a cause or a setter supplies a detail;
	 * a null cause leaves it unchanged.
	 */
	private String detailMessage = "";

	public CryptoException() {
		super(ExceptionMessage.getMessage(CryptoException.class));
	}

	public CryptoException(Class<? extends Throwable> clazz) {
		super(ExceptionMessage.getMessage(clazz));
	}

	public CryptoException(Class<? extends Throwable> clazz, Throwable cause) {
		super(ExceptionMessage.getMessage(clazz), cause);
		this.setDetailMessage(cause);
	}

	public CryptoException(String detailMessage) {
		super(detailMessage);
	}

	public CryptoException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
		this.setDetailMessage(cause);

	}

	public CryptoException(Throwable cause) {
		super(ExceptionMessage.getMessage(CryptoException.class), cause);
		this.setDetailMessage(cause);
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}

	public void setDetailMessage(Throwable cause) {
		if (cause != null) {
			this.detailMessage = cause.getMessage();
		}
	}

	public String getMessageAndDetail() {
		String msg = this.getMessage();
		// The detail can be null when a cause or a caller supplies a null message, hence both
		// checks.
		if (this.detailMessage != null && this.detailMessage.length() != 0) {
			msg =  msg + ": " + getDetailMessage();
		}
		return msg;
	}
}
