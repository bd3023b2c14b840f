/*
 * Turns a library return code into an exception: any nonzero code raises DeviceException, and zero
 * is returned; the device argument is not read.
 */
package com.tellafen.crypto.imp.zfnzsim;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;

public class ErrorMessage {
	static int checkMessage(int code, DeviceZfnzsim d)
			throws DeviceException, LoginException, ConnectionException {
		if (code != 0) {
			throw new DeviceException();
		}

		return code;
	}
}
