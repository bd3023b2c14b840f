package com.tellafen.crypto.imp;

import android.content.Context;

import com.tellafen.crypto.exception.CryptoConfigException;

/**
 * 授权检查。
 * Stand-in: the maker's licence format and verification key are not part of the project, so this
 * class keeps the licence it is given and refuses every licence; nothing passes the check.
 */
public class LICENSE {

	private static LICENSE instance = null;

	private Context context;
	private String license;

	public static synchronized LICENSE getInstance() {
		if (instance == null) {
			instance = new LICENSE();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setLicense(String license) throws CryptoConfigException {
		this.license = license;
		CryptoConfigException e = new CryptoConfigException();
		e.setDetailMessage(checkLicense().getMessage());
		throw e;
	}

	public CheckLicenseResult checkLicense() {
		return new CheckLicenseResult(0, license == null ? "没有授权" : "授权无效");
	}

	public static class CheckLicenseResult {
		private int result;
		private String message;

		public CheckLicenseResult(int result, String message) {
			this.result = result;
			this.message = message;
		}

		/** 0 表示未通过授权检查 */
		public int getResult() {
			return result;
		}

		public String getMessage() {
			return message;
		}
	}
}
