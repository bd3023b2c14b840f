/*
 * Turns a native return code into an exception: any nonzero code throws DeviceException, and zero
 * returns zero.
 */
package com.tellafen.crypto.imp.zfsim;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;

public class ErrorMessage {
	static int checkMessage(int code , DeviceZfsim d) throws DeviceException, LoginException, ConnectionException {
		if(code != 0) {
			throw new DeviceException();
		}
		return 0;
	}
}
