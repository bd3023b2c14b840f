/*
 * Hooks for three configuration failures: a missing file, a parse error and a failed version
 * check.
 */
package com.tellafen.crypto.config;

import android.content.Context;

/**
 * 读取配置文件出错时的处理，返回 0 表示放弃，2 表示已开始安装
 */
public interface CryptoConfigListener {

	int onNotFoundConfig(Context context);

	int onConfigParseError(Context context);

	int onVersionCheckFailed(Context context);
}
