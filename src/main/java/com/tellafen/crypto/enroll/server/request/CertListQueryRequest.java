/*
 * Adds the full name as the "fullName" request parameter.
 */
package com.tellafen.crypto.enroll.server.request;

public class CertListQueryRequest extends BasicUrlParam {
	public void setFullName(String fullName) {
		addParam("fullName", fullName);
	}
}
