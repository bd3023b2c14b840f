/*
 * Adds the serial number as the "serialNumber" request parameter.
 */
package com.tellafen.crypto.enroll.server.request;

public class AcceptNoQueryBySerialRequest extends BasicUrlParam {
	public void setSerialNumber(String serialNumber) {
		addParam("serialNumber", serialNumber);
	}
}
