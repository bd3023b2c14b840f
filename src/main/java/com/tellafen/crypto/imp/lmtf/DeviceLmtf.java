/*
 * An lmkj device whose constructor hands provider, name, auth code, app and container names to its
 * parent.
 */
package com.tellafen.crypto.imp.lmtf;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.imp.lmkj.DeviceLmkj;

public class DeviceLmtf extends DeviceLmkj{

	public DeviceLmtf(Provider provider, String name, String authCode,String appName,String containerName) {
		super(provider, name,authCode,appName,containerName);
	}
	
}
