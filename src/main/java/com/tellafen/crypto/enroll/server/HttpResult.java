package com.tellafen.crypto.enroll.server;

import org.json.JSONObject;

/**
 * A successful reply of the online service: its JSON object, with "success" and "msg" beside the data keys.
 */
public class HttpResult {
	private JSONObject data;

	public HttpResult(JSONObject data) {
		this.data = data;
	}

	public JSONObject getData() {
		return data;
	}
}
