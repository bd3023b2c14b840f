// Stand-in for iFlytek's analytics settings (com.iflytek.sunflower.config.a): j turns crash
// collection on, f names the app in each crash record.
package com.iflytek.sunflower.config;

public class a {
    public static boolean j = true;
    public static String f = "";
}
