/*
 * Device type that takes the same provider, name, authorization code, application and container
 * names as DeviceLmkj and passes them straight to it.
 */
package com.tellafen.crypto.imp.lmblue;

import com.tellafen.crypto.Provider;
import com.tellafen.crypto.imp.lmkj.DeviceLmkj;

public class DeviceLmblue extends DeviceLmkj{

	public DeviceLmblue(Provider provider, String name, String authCode,
			String appName, String containerName) {
		super(provider, name, authCode, appName, containerName);
	}
}
