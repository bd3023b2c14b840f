package com.tellafen.crypto.enroll.server;

/**
 * The server answered "success":"false"; the message is the server's own "msg".
 */
public class ServerResponseException extends Exception {
	public ServerResponseException(String msg) {
		super(msg);
	}
}
