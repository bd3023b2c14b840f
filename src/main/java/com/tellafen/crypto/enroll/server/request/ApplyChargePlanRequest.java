/*
 * Puts the accept number and the chosen plan ID into the request parameters.
 */
package com.tellafen.crypto.enroll.server.request;

public class ApplyChargePlanRequest extends BasicUrlParam {
	public void setAcceptNo(String acceptNo) {
		addParam("acceptNo", acceptNo);
	}

	public void setPlanID(String planID) {
		addParam("planID", planID);
	}
}
