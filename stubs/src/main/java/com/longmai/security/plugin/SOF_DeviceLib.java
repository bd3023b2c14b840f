// Stand-in for the Longmai mToken SOF SDK's device functions (com.longmai.security.plugin.SOF_DeviceLib).
// The real SDK drives a hardware key over Bluetooth, OTG or a TF card; this one drives a software token
// held in memory, one per app data folder (the Context that loads the driver), whatever driver is named.
// The token enumerates as "mToken-<serial>", connects with any auth code, and holds one application
// (SOF_AppLib), issued on a blank token the first time it is asked for. Errors are the SOF codes:
// -18..-1 connection, 0x6A8B no such application, 0x6983 locked, 0x63Cn wrong PIN (n retries left).
package com.longmai.security.plugin;

import android.content.Context;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SOF_DeviceLib {

	static final int ERR_NOT_CONNECTED = -1;
	static final int ERR_NO_DEVICE = -2;
	static final int ERR_NO_APP = 0x6A8B;

	static final SecureRandom random = new SecureRandom();
	private static final Map<String, Token> tokens = new HashMap<String, Token>();
	private static Token token;
	static boolean connected;
	private static int lastError;

	/** 软件令牌：序列号与其中的应用 */
	private static class Token {
		final String serial = String.format("%016X", random.nextLong());
		final Map<String, SOF_AppLib> apps = new HashMap<String, SOF_AppLib>();
	}

	static int fail(int code) {
		lastError = code;
		return code;
	}

	public static int SOF_LoadLibrary(Context context, String type, String model, String driver, String param,
			String[] extra) {
		String folder = context.getFilesDir().getAbsolutePath();
		if (!tokens.containsKey(folder)) {
			tokens.put(folder, new Token());
		}
		token = tokens.get(folder);
		connected = false;
		return 0;
	}

	public static int SOF_EnumDevices(Context context, List<String> devices) {
		if (token == null) {
			return fail(ERR_NO_DEVICE);
		}
		devices.add("mToken-" + token.serial);
		return 0;
	}

	public static int SOF_GetLastError() {
		return lastError;
	}

	public static int SOF_Connect(String device, String authCode) {
		if (token == null || !device.equals("mToken-" + token.serial)) {
			return fail(ERR_NO_DEVICE);
		}
		connected = true;
		return 0;
	}

	public static int SOF_Disconnect() {
		connected = false;
		for (SOF_AppLib app : token.apps.values()) {
			app.SOF_Logout();
		}
		return 0;
	}

	public static int SOF_GetDeviceInfo(byte[] label, byte[] serialNumber, int[] version) {
		if (!connected) {
			return fail(ERR_NOT_CONNECTED);
		}
		byte[] l = "mToken".getBytes(), s = token.serial.getBytes();
		System.arraycopy(l, 0, label, 0, l.length);
		System.arraycopy(s, 0, serialNumber, 0, s.length);
		version[0] = 0x0100;
		return 0;
	}

	/** 返回名为 appName 的应用；空令牌上第一次请求时发行该应用 */
	public static SOF_AppLib SOF_GetInstance(String appName) {
		if (!connected) {
			fail(ERR_NOT_CONNECTED);
			return null;
		}
		if (token.apps.isEmpty()) {
			token.apps.put(appName, new SOF_AppLib(token.serial));
		}
		SOF_AppLib app = token.apps.get(appName);
		if (app == null) {
			fail(ERR_NO_APP);
		}
		return app;
	}

	public static int SOF_GenRandom(int len, byte[] out) {
		if (!connected) {
			return fail(ERR_NOT_CONNECTED);
		}
		byte[] r = new byte[len];
		random.nextBytes(r);
		System.arraycopy(r, 0, out, 0, len);
		return 0;
	}
}
