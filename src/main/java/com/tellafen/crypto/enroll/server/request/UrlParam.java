package com.tellafen.crypto.enroll.server.request;

import java.io.UnsupportedEncodingException;

/**
 * A request sent as URL query parameters: getParam gives "?k=v&..." or "".
 */
public interface UrlParam {
	String getParam() throws UnsupportedEncodingException;
}
