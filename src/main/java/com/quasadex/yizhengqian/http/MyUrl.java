/*
 * Holds the online enrollment base URL that CertDeliverActivity passes to its client; the field is
 * not final and can be reassigned.
 */
package com.quasadex.yizhengqian.http;

public class MyUrl {
    /** 在线办证接口地址：本机的在线办证服务（替身见README） */
    public static String ONLINE_URL = "http://127.0.0.1:9001/Service/interface";
}
