/*
 * Reads the single "certStatus" string from a JSON reply into a response object, which parse
 * creates and fills.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

public class CertStatusQueryResponse {
    private String certStatus;

    public String getCertStatus() {
        return certStatus;
    }

    public void setCertStatus(String certStatus) {
        this.certStatus = certStatus;
    }

    public static CertStatusQueryResponse parse(JSONObject obj)
            throws ResponseDataException {
        try {
            CertStatusQueryResponse response = new CertStatusQueryResponse();
            // A missing key throws a JSONException, which is rethrown as a ResponseDataException
            // with only its message. The status string is stored as it is, without checking its
            // value.
            response.setCertStatus(obj.getString("certStatus"));
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
