package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.List;

import org.json.JSONObject;

public class CertListQueryResponse {
    private List<String> certs;

    /**
     * Returns the stored list itself, not a copy. It is null until setCertList is called.
     */
    public List<String> getCertList() {
        return certs;
    }

    public void setCertList(List<String> certs) {
        this.certs = certs;
    }

    public static CertListQueryResponse parse(JSONObject obj)
            throws ResponseDataException {
        try {
            CertListQueryResponse response = new CertListQueryResponse();

            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
