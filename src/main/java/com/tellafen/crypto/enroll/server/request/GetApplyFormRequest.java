/*
 * Adds a project ID and a form type as request parameters.
 */
package com.tellafen.crypto.enroll.server.request;

public class GetApplyFormRequest extends BasicUrlParam {
	public void setProjectID(String projectID) {
		addParam("projectID", projectID);
	}

	public void setType(String type) {
		addParam("type", type);
	}
}
