/*
 * A wrong-password error that also carries how many attempts remain.
 */
package com.tellafen.crypto.exception;

public class PasswordWithRetryTimesException extends PasswordException {

	private static final long serialVersionUID = 1L;

	static {
		ExceptionMessage.setMessage(PasswordWithRetryTimesException.class, "口令错误");
	}

	private int retryTimes;

	public PasswordWithRetryTimesException(int retryTimes) {
		super(PasswordWithRetryTimesException.class);
		this.retryTimes = retryTimes;
		// Example: retryTimes 2 gives the detail "剩余重试次数2".
		setDetailMessage("剩余重试次数" + retryTimes);
	}

	public int getRetryTimes() {
		return retryTimes;
	}
}
