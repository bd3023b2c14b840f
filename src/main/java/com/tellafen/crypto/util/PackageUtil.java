/*
 * Opens the system package installer for an APK file path through a VIEW intent.
 */
package com.tellafen.crypto.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * 应用安装工具
 */
public class PackageUtil {

	/**
	 * 启动系统的安装界面安装 apk 文件
	 */
	public static void startInstallForResult(Context context, String apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkFile)), "application/vnd.android.package-archive");
		// Needed because the given context need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
