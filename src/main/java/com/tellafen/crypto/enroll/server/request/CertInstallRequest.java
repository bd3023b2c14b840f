/*
 * Collects everything needed to request installing a certificate, each value added as a string
 * parameter under a key spelled like its setter.
 */
package com.tellafen.crypto.enroll.server.request;

public class CertInstallRequest extends BasicUrlParam {
	public void setAcceptNo(String acceptNo) {
		addParam("acceptNo", acceptNo);
	}

	public void setCheckCode(String checkCode) {
		addParam("checkCode", checkCode);
	}

	public void setCertType(String certType) {
		addParam("certType", certType);
	}

	public void setKeyType(String keyType) {
		addParam("keyType", keyType);
	}

	public void setSignAlgorithm(String signAlgorithm) {
		addParam("signAlgorithm", signAlgorithm);
	}

	/**
	 * The certificate request is passed on as a string, in whatever encoding the caller produced.
	 */
	public void setCertReq(String certReq) {
		addParam("certReq", certReq);
	}
}
