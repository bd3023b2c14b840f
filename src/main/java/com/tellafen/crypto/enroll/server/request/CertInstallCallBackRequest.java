/*
 * Carries the accept number, an error message and a success flag, each added as a string
 * parameter.
 */
package com.tellafen.crypto.enroll.server.request;

public class CertInstallCallBackRequest extends BasicUrlParam {
	public void setAcceptNo(String acceptNo) {
		addParam("acceptNo", acceptNo);
	}

	public void setErrorMsg(String errorMsg) {
		addParam("errorMsg", errorMsg);
	}

	public void setIsSuccess(String isSuccess) {
		addParam("isSuccess", isSuccess);
	}
}
