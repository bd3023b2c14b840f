/*
 * Downloads a URL into a file with HttpURLConnection and reports the bytes received through a
 * Progress dialog.
 */
package com.tellafen.crypto.util;

import com.tellafen.crypto.Progress;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP 工具
 */
public class HttpUtil {

	/**
	 * 下载文件到 path，下载中以 progress 显示已下载的字节数
	 */
	public static void downloadFile(String url, String path, Progress progress) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Non-200 responses fail before any progress dialog or file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("下载失败: HTTP " + conn.getResponseCode());
			}
			int total = conn.getContentLength();
			// A missing length (-1) becomes 0, so the dialog shows a spinner instead of a bar.
			progress.beginProgress("下载", "正在下载...", total > 0 ? total : 0);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(path);
			try {
				byte[] buffer = new byte[4096];
				int read, done = 0;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
					done += read;
					progress.setProgress(done);
				}
			} finally {
				// Runs on read or write errors too, so the progress dialog is always dismissed.
				out.close();
				in.close();
				progress.endProgress();
			}
		} finally {
			conn.disconnect();
		}
	}
}
