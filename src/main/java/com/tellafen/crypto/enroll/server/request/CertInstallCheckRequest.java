/*
 * Adds the accept number and the check code as request parameters.
 */
package com.tellafen.crypto.enroll.server.request;

public class CertInstallCheckRequest extends BasicUrlParam {
	public void setAcceptNo(String acceptNo) {
		addParam("acceptNo", acceptNo);
	}

	public void setCheckCode(String checkCode) {
		addParam("checkCode", checkCode);
	}
}
