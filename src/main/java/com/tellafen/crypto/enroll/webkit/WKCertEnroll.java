/*
 * Wraps an OnlineEnroll for web-page certificate enrollment. The server steps (check code, apply
 * form, apply data, charge plan, new request) pass straight through and throw OnlineException.
 * Certificate requests are built locally: createCertRequest stores the device and the new
 * container in fields, and installCertResponse later installs the server's answer into that same
 * container. A request must therefore come first, on the same instance. These two methods never
 * throw; failures go to the device manager's setError, and they return null or do nothing.
 */
package com.tellafen.crypto.enroll.webkit;

import android.content.Context;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.request.PKCS10CertRequest;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.enroll.server.response.ApplyDataResponse;
import com.tellafen.crypto.enroll.server.response.ApplyFormResponse;
import com.tellafen.crypto.enroll.server.response.PKCS7AndPFXCertResponse;
import com.tellafen.crypto.webkit.WKCert;
import com.tellafen.crypto.webkit.WKDevice;

public class WKCertEnroll {

	private Context context;
	private OnlineEnroll enroll;
	/**
	 * Set by createCertRequest and read by installCertResponse.
	 */
	private WKDevice currentDevice;
	/**
	 * Starts null, so installing before any successful request reports an error instead of
	 * installing.
	 */
	private Container currentContainer;

	private static final String REQUEST_PKCS10 = "PKCS10";
	private static final String RESPONSE_PKCS7_A_PFX = "PKCS7_A_PFX";

	public WKCertEnroll(Context context) {
		this.context = context;
		enroll = new OnlineEnroll(this.context);
		currentContainer = null;
	}

	public void getCheckCode(String acceptNo) throws OnlineException {
		enroll.getCheckCode(acceptNo);
	}

	public ApplyFormResponse getApplyForm(String projectID, String businessType) throws OnlineException {
		return enroll.getApplyForm(projectID, businessType);
	}

	public ApplyDataResponse getApplyData(String acceptNo, String columnNames) throws OnlineException {
		return enroll.getApplyData(acceptNo, columnNames);
	}

	public void applyChargePlan(String acceptNo, String planID) throws OnlineException {
		enroll.applyChargePlan(acceptNo, planID);
	}

	public String requestNew(RequestForm form) throws OnlineException {
		return enroll.requestNew(form);
	}

	/**
	 * Only an RSA container type with the PKCS10 format is accepted; anything else records an
	 * error and returns null. On success a new container is created on the device, a key pair of
	 * bitlen bits is generated in it, and a SHA1WithRSA-signed PKCS#10 is returned as Base64.
	 */
	public String createCertRequest(WKDevice device, String cType, int bitlen, String reqType, String subject) {
		String request = null;
		currentDevice = device;
		try {
			if (!cType.equals("RSA")) {
				currentDevice.getManager().setError("不支持的容器类型：" + cType);
			} else if (!reqType.equals(REQUEST_PKCS10)) {
				currentDevice.getManager().setError("不支持的证书请求格式：" + reqType);
			} else {
				Device cDevice = currentDevice.getDevice();
				// Replaces any earlier container, so a later install always targets the most
				// recent request.
				currentContainer = cDevice.createContainer(cType);
				currentContainer.generateKeyPair(bitlen);
				PKCS10CertRequest pkcs10 = new PKCS10CertRequest("SHA1WithRSA", subject, null, null);
				pkcs10.generate(currentContainer);
				request = pkcs10.getPKCS10B64();
			}
		} catch (Exception e) {
			currentDevice.getManager().setError(e.getMessage());
		}

		return request;
	}

	public void installCertResponse(String type, String cert) {
		String pin = "123456";
		// When the device is also unknown, no error can be recorded and the call does nothing.
		if (currentContainer != null && currentDevice != null) {
			try {
				String pfxCert = null;
				if (type.equals(RESPONSE_PKCS7_A_PFX)) {
					// PKCS7 and optional PFX are separated by a literal '|'
					String certs[] = cert.split("\\|");
					String p7Cert = certs[0];
					// Example: "P7|PFX" splits into two parts and sets pfxCert, while "P7" alone
					// leaves pfxCert null.
					if (certs.length == 2) {
						pfxCert = certs[1];
					}
					PKCS7AndPFXCertResponse resp = new PKCS7AndPFXCertResponse(
							currentDevice.getManager().getContext(), p7Cert, pfxCert, pin);

					resp.install(currentContainer);

				} else {
					currentDevice.getManager().setError("不支持的证书回应格式:" + type);
				}

			} catch (Exception e) {
				currentDevice.getManager().setError(e.getMessage());
			}
		} else if (currentDevice != null) {
			currentDevice.getManager().setError("还没有生成证书请求");
		}
	}


	public void updateCert(WKCert wkCert, String cert) {
		//todo updatecert
	}
}
