/*
 * Sends an HTTP POST to a URL and returns the response body as a string. post takes ready-made
 * bytes, and httpPost takes a string that it encodes as UTF-8. Both set the same form-urlencoded
 * headers and five-minute timeouts, write the body, and read the reply line by line when the
 * status is 200. Any other status, or any exception along the way, becomes a small JSON string
 * with returnCode "9999" instead of being thrown, so callers must inspect the returned text to
 * tell success from failure.
 */
package com.pelraRen.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONObject;

public class HttpUtil {

	/**
	 * http post请求
	 */
	public static String post(String url, byte[] postdata) throws Exception {

		// The body bytes are written exactly as given, so the caller owns their encoding. The
		// result is the decoded reply, "" for an empty 200 reply, or a JSON error object.
		HttpURLConnection conn = null;
		URL restURL = null;
		BufferedOutputStream output = null;
		InputStream inputStream = null;
		InputStreamReader inputReader = null;
		BufferedReader bReader = null;
		JSONObject json = new JSONObject();
		String resultData = "";
		StringBuffer buffer = new StringBuffer();
		try {
			restURL = new URL(url);
			conn = (HttpURLConnection) restURL.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

			conn.addRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;  charset=UTF-8");

			// 300000 ms is five minutes, applied both to connecting and to waiting on each read.
			conn.setConnectTimeout(300000);
			conn.setReadTimeout(300000);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			output = new BufferedOutputStream(conn.getOutputStream());
			output.write(postdata);
			System.out.println(postdata.length);
			output.flush();
			output.close();
			// getResponseCode sends the request and blocks until the status line arrives, so the
			// body must already be flushed and closed.
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				System.out.println("接口对接成功");
				String line = null;
				inputStream = conn.getInputStream();
				inputReader = new InputStreamReader(inputStream, "utf-8");
				bReader = new BufferedReader(inputReader);
				while ((line = bReader.readLine()) != null) {
					// readLine strips line terminators, so the lines are joined with no separator.
					// Each line is URL-decoded on its own, so "a%20b+c" becomes "a b c".
					buffer.append(URLDecoder.decode(line, "utf-8"));// 采用UTF-8解码
				}
				bReader.close();
				inputReader.close();
				inputStream.close();
				if (!buffer.toString().equals(""))
					resultData = buffer.toString();
			} else {
				// A non-200 status gets a different returnMessage from the catch block below, so a
				// refused request can be told apart from a failed connection.
				json.put("returnCode", "9999");
				json.put("returnMessage", "接口对接失败");
				resultData = json.toString();
			}
		} catch (Exception e) {
			json.put("returnCode", "9999");
			json.put("returnMessage", "服务端连接失败");
			resultData = json.toString();
		} finally {
			// This close covers paths where an exception skipped the closes inside the try block.
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return resultData;
	}

	/**
	 * http post请求
	 * 
	 * @param url
	 *            接口地址
	 * @param param
	 *            参数
	 * @return String 返回响应信息
	 */
	public static String httpPost(String url, String param) throws Exception {
		HttpURLConnection conn = null;
		URL restURL = null;
		OutputStreamWriter osw = null;
		InputStream inputStream = null;
		InputStreamReader inputReader = null;
		BufferedReader bReader = null;
		String resultData = "";
		JSONObject json = new JSONObject();
		StringBuffer buffer = new StringBuffer();
		try {
			restURL = new URL(url);
			conn = (HttpURLConnection) restURL.openConnection();
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

			conn.addRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;  charset=UTF-8");

			conn.setConnectTimeout(300000);
			conn.setReadTimeout(300000);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// Unlike post, the writer encodes the string as UTF-8, matching the charset named in
			// the Content-Type header.
			osw = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
			osw.write(param);
			osw.flush();
			osw.close();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				System.out.println("接口对接成功");
				String line = null;
				inputStream = conn.getInputStream();
				inputReader = new InputStreamReader(inputStream, "utf-8");
				bReader = new BufferedReader(inputReader);
				while ((line = bReader.readLine()) != null) {
					buffer.append(URLDecoder.decode(line, "utf-8"));// 采用UTF-8解码
				}
				bReader.close();
				inputReader.close();
				inputStream.close();
				if (!buffer.toString().equals(""))
					resultData = buffer.toString();
			} else {
				// Here the non-200 case uses the same returnMessage as the catch block, so
				// httpPost callers cannot tell the two cases apart.
				json.put("returnCode", "9999");
				json.put("returnMessage", "服务端连接失败");
				resultData = json.toString();
			}
		} catch (Exception e) {
			json.put("returnCode", "9999");
			json.put("returnMessage", "服务端连接失败");
			resultData = json.toString();
		} finally {
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return resultData;
	}

}
