/*
 * Holds a certificate install reply: the encryption certificate, the signing certificate and an
 * lrainfo string, all read by parse from keys of the same names. success and msg have accessors,
 * but parse does not set them, so they stay null unless a caller sets them.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import org.json.JSONObject;

public class CertInstallResponse {
    private String encryptCert;
    private String signCert;
    private String lrainfo;
    /**
     * This is a string, not a boolean, and only its setter writes it.
     */
    private String success;
    private String msg;

    public String getEncryptCert() {
        return encryptCert;
    }

    public void setEncryptCert(String encryptCert) {
        this.encryptCert = encryptCert;
    }

    public String getSignCert() {
        return signCert;
    }

    public void setSignCert(String signCert) {
        this.signCert = signCert;
    }

    public String getLrainfo() {
        return lrainfo;
    }

    public void setLrainfo(String lrainfo) {
        this.lrainfo = lrainfo;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public static CertInstallResponse parse(JSONObject obj)
            throws ResponseDataException {
        CertInstallResponse response = new CertInstallResponse();
        try {
            response.setEncryptCert(obj.getString("encryptCert"));
            response.setSignCert(obj.getString("signCert"));
            // All three keys are required. If any of them is missing, the partly filled response
            // is dropped and a ResponseDataException is thrown instead.
            response.setLrainfo(obj.getString("lrainfo"));

            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
