/*
 * Holds the Android context and the last error message for web-side device handling.
 */
package com.tellafen.crypto.webkit;

import android.content.Context;

/**
 * 网页端的密码设备管理：上下文与最近一次的错误信息
 */
public class WKManager {

	private Context context;
	private String error;

	public WKManager(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void setError(String error) {
		this.error = error;
	}
}
