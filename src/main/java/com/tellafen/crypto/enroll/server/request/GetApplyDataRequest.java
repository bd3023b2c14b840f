/*
 * Adds the accept number and the requested column names as request parameters.
 */
package com.tellafen.crypto.enroll.server.request;

public class GetApplyDataRequest extends BasicUrlParam {
	public void setAcceptNo(String acceptNo) {
		addParam("acceptNo", acceptNo);
	}

	public void setColumnNames(String columnNames) {
		addParam("columnNames", columnNames);
	}
}
