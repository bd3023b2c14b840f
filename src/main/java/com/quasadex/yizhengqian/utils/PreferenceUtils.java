/*
 * Both methods read the static preferences field on every call, so they start working as soon as
 * it is assigned.
 */
package com.quasadex.yizhengqian.utils;

/**
 * 读写应用配置（PublicStaticData.mySharedPreferences）；配置尚未打开时读出默认值，写入不生效。
 */
public class PreferenceUtils {

    public static String getString(String key, String def) {
        if (PublicStaticData.mySharedPreferences == null) {
            return def;
        }
        return PublicStaticData.mySharedPreferences.getString(key, def);
    }

    public static void setString(String key, String value) {
        if (PublicStaticData.mySharedPreferences != null) {
            // commit writes synchronously, and its boolean result is ignored.
            PublicStaticData.mySharedPreferences.edit().putString(key, value).commit();
        }
    }
}
