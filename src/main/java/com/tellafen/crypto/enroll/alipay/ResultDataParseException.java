/*
 * Checked error raised when a payment result cannot be parsed or verified.
 */
package com.tellafen.crypto.enroll.alipay;

public class ResultDataParseException extends Exception {

	public ResultDataParseException(String detailMessage) {
		super(detailMessage);
	}

	public ResultDataParseException(Throwable throwable) {
		super(throwable);
	}

}
