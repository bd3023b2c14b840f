/*
 * Posts form-encoded text to the identity service and returns the URL-decoded response body, or a
 * status string when the call does not succeed.
 */
package com.tellafen.identity.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 认证接口的请求工具
 */
public class HttpUtil {

    // JSON文本按UTF-8做URL编码
    public static String json_urlencode(JSONObject json) throws Exception {
        // The whole JSON text is encoded as a single value, ready to use as a form field.
        return URLEncoder.encode(json.toString(), "utf-8");
    }

    /*
     * 以表单方式POST，返回逐行URL解码后的内容；响应码不是200时返回"1"，连接异常时返回"2"
     */
    public static String httpPost(String path, String param) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
            // Declares a form body in UTF-8, matching the writer below.
            conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
            // Both connecting and reading give up after 30 seconds, which lands in the catch
            // block.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
            out.write(param);
            out.close();
            // Any status other than 200 gives "1" without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "1";
            }
            StringBuilder result = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                // Each line is decoded on its own and lines are joined with no separator.
                result.append(URLDecoder.decode(line, "utf-8"));
            }
            reader.close();
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Network errors, timeouts and a malformed URL all return "2".
            return "2";
        }
    }
}
