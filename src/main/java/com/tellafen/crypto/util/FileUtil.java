/*
 * Gives the app's cache directory path, falling back to internal storage when external storage is
 * unavailable.
 */
package com.tellafen.crypto.util;

import android.content.Context;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 下载文件的缓存目录：外部缓存目录，没有时为内部缓存目录
	 */
	public static String getDefaultCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getPath();
	}
}
