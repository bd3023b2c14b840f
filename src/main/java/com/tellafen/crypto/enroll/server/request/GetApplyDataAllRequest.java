/*
 * Adds the accept number as the "acceptNo" request parameter.
 */
package com.tellafen.crypto.enroll.server.request;

public class GetApplyDataAllRequest extends BasicUrlParam {
	public void setAcceptNo(String acceptNo) {
		addParam("acceptNo", acceptNo);
	}
}
