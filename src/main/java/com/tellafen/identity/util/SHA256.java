/*
 * Computes an HMAC-SHA256 of data with key as lowercase hex, both strings taken as UTF-8.
 */
package com.tellafen.identity.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 接口返回数据的MAC：以appMacKey为密钥对data做HmacSHA256，十六进制输出
 */
public class SHA256 {

    public static String getHmacSha256Str(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes("utf-8"), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes("utf-8"))) {
            // Two hex digits per byte, so the 32-byte MAC becomes 64 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
