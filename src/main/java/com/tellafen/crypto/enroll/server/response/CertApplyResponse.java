/*
 * Reads the accept number out of a successful apply reply into a small holder.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

public class CertApplyResponse {
    private String acceptNo;

    public String getAcceptNo() {
        return acceptNo;
    }

    public void setAcceptNo(String acceptNo) {
        this.acceptNo = acceptNo;
    }

    /**
     * "acceptNo" (受理号) is required.
     */
    public static CertApplyResponse parse(JSONObject obj)
            throws ResponseDataException {
        try {
            CertApplyResponse response = new CertApplyResponse();
            response.setAcceptNo(obj.getString("acceptNo"));
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
