/*
 * Collects key/value pairs and renders them as the URL-encoded query string that ServerManager
 * appends to an action path.
 */
package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BasicUrlParam implements UrlParam {
	/**
	 * HashMap, so adding the same key again replaces the earlier value and parameters come out in
	 * no fixed order.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public void addParam(String key, int value) {
		params.put(key, Integer.toString(value));
	}

	public void addParam(String key, long value) {
		params.put(key, Long.toString(value));
	}

	public void addParam(String key, boolean value) {
		params.put(key, Boolean.toString(value));
	}

	@Override
	public String getParam() throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();

		Set<String> keys = params.keySet();
		for (String key : keys) {
			if (builder.length() != 0)
				builder.append("&");
			String value = params.get(key);
			if (value != null)
				builder.append(key + "=" + URLEncoder.encode(value));
		}
	// URLEncoder writes spaces as "+", which is rewritten to %20, while a literal "+" was already
	// encoded as %2B. Example: a = "x y" gives ?a=x%20y, and no pairs give an empty string with no
	// "?".
	return builder.length() == 0 ? "" :  "?" + builder.toString().replace("+", "%20").replace("\n", "");
	}
}
