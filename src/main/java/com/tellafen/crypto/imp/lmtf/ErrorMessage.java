/*
 * Turns a device return code into an exception, returning 0 only when the code is 0.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.exception.ConnectionException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.LoginException;
import com.tellafen.crypto.exception.PasswordException;

public class ErrorMessage {
	
	static int checkMessage(int nRet,DeviceLmtf device) throws DeviceException,LoginException,ConnectionException{
		
		if(nRet==0){
			return 0;
		}
		// Codes -18 to -1 first disconnect the device when one is given.
		if(nRet>=-18&&nRet<0)
		{
			if(device!=null)
			device.disconnect();
			throw new ConnectionException();
		}
		if(nRet==0x6A8B)
		{
			throw new DeviceException("设备异常,找不到指定的应用",null);
		}
		
		if(nRet==0x6983)
		{
			PasswordException px = new PasswordException();
			px.setDetailMessage("设备已锁定！");
			throw px;
		}
			
			// The low four bits give the retries left, e.g. 0x63C3 reports 3; any other nonzero
			// code becomes a plain DeviceException.
			if(nRet>=0x63C0&&nRet<=0x63CF)
			{
				LoginException px = new LoginException();
				px.setDetailMessage(String.format("数字证书密码错误，您还有%d次重试机会！", nRet-0x63C0));
				throw px;
			}
		
			else
			throw new DeviceException();
	}
	
	
}
