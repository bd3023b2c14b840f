/*
 * Turns a device error code into an exception. Codes from -18 to -1 disconnect the device and
 * raise ConnectionException. Two specific codes raise a device error or a locked-password error,
 * and codes from 25536 to 25551 raise a wrong-password error that carries the retries left. A code
 * of 0 returns 0, and any other unmatched code returns 1 without throwing.
 */
package com.tellafen.crypto.imp.lmkj;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;

public class ErrorMessage{
	public static int checkMessage(int errorcode,DeviceLmkj device) throws DeviceException,LoginException,ConnectionException{
		int rt = 0;
		if(errorcode != 0){
			// -18 到 -1 视为连接断开
			if(errorcode >= -18 && errorcode < 0){
				if(device != null){
					device.disconnect();
				}
				throw new ConnectionException();
			}
			else if (errorcode == 27275) {
				throw new DeviceException("设备异常,找不到指定的应用",null);
			}
			else if (errorcode == 27011) {
				PasswordException px = new PasswordException();
				px.setDetailMessage("设备已锁定！");
				throw px;
		    }
			// 低4位为剩余重试次数
			else if (errorcode >= 25536 && errorcode <= 25551) {
				// For example, code 25539 gives 25539 - 25536 = 3 retries.
				LoginException px = new PasswordWithRetryTimesException(errorcode - 25536);
				px.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！",errorcode - 25536));
				throw px;
		    }
			else{
				rt = 1;
			}
		}
		return rt;
	}
}
