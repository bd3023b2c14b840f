/*
 * Sends requests to the online enrollment service over HttpURLConnection and turns each reply into
 * an HttpResult. doGet and doPost both call open, which sets the method and timeouts and records
 * the connection, and then parse, which checks the status, reads the whole body as UTF-8 JSON and
 * rejects replies whose "success" is "false". The recorded connection lets closeClient disconnect
 * it from outside.
 */
package com.tellafen.crypto.enroll.server;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线办证服务的 HTTP 访问：GET 与 multipart POST，应答为 UTF-8 的 JSON 对象，
 * "success" 为 "false" 时以 "msg" 报错。GET 在连接失败时重试，POST 一经发出不再重试。
 */
public class HttpHandler {
	/**
	 * Total number of attempts doGet makes, counting the first.
	 */
	private static final int RETRY_TIMES = 3;
	/**
	 * Milliseconds, applied separately to connecting and to each read wait.
	 */
	private static final int TIMEOUT = 30000;

	private Context context;
	private HttpURLConnection connection;

	public HttpHandler(Context context) {
		this.context = context;
	}

	public HttpResult doGet(String url) throws HttpException, ServerResponseException, ResponseDataException {
		IOException failure = null;
		// Each IOException from open or parse ends that attempt, and the next attempt opens a new
		// connection; after the third failure the last exception is wrapped.
		for (int i = 0; i < RETRY_TIMES; i++) {
			try {
				return parse(open(url, "GET"));
			} catch (IOException e) {
				failure = e;
			}
		}
		throw new HttpException(failure);
	}

	public HttpResult doPost(String url, MultipartEntity entity)
			throws HttpException, ServerResponseException, ResponseDataException {
		HttpURLConnection conn;
		try {
			conn = open(url, "POST");
			conn.setDoOutput(true);
			// A chunk length of zero asks for the default chunk size, so the body streams without
			// a precomputed length.
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
		} catch (IOException e) {
			throw new HttpException(e);
		}
		try {
			OutputStream out = conn.getOutputStream();
			entity.writeTo(out);
			out.close();
			return parse(conn);
		} catch (IOException e) {
			// Once writing has begun, failures are marked not-retryable, unlike the setup failures
			// above.
			throw new NotRetryHttpException(e);
		}
	}

	private HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		connection = conn;
		return conn;
	}

	private HttpResult parse(HttpURLConnection conn)
			throws IOException, HttpException, ServerResponseException, ResponseDataException {
		try {
			int code = conn.getResponseCode();
			// Integer division keeps only the status class: 200 and 204 give 2 and pass, while 302
			// gives 3 and 404 gives 4 and throw.
			if (code / 100 != 2) {
				throw new HttpException(code, conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			JSONObject data;
			try {
				data = new JSONObject(body.toString("UTF-8"));
			} catch (JSONException e) {
				throw new ResponseDataException(e);
			}
			// optString gives "" for a missing key, so a reply without "success" counts as
			// successful.
			if ("false".equals(data.optString("success"))) {
				throw new ServerResponseException(data.optString("msg"));
			}
			return new HttpResult(data);
		} finally {
			conn.disconnect();
		}
	}

	public void shutdownHttp() {
		closeClient();
	}

	public void closeClient() {
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
