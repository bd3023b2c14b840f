package com.quasadex.yizhengqian.utils;

import android.content.SharedPreferences;

public class PublicStaticData {
    /** 应用配置 "YZQ_APP"，插件 Judge 初始化时设置 */
    public static SharedPreferences mySharedPreferences;
}
