package com.tellafen.crypto.enroll.server;

/**
 * A request that failed after it was sent and must not be sent again (a multipart POST).
 */
public class NotRetryHttpException extends HttpException {
	public NotRetryHttpException(Throwable throwable) {
		super(throwable);
	}
}
