/*
 * Parses the "certList" array of a JSON reply into a list of strings, one per element in order,
 * exposed through getCertList. An empty array gives an empty list. A missing key or an unreadable
 * element makes parse throw ResponseDataException.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CertListQueryResponse {
    private List<String> certs;

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getCertList() {
        return certs;
    }

    /**
     * The given list is stored by reference, so later changes made through the caller's reference
     * show through getCertList.
     */
    public void setCertList(List<String> certs) {
        this.certs = certs;
    }

    public static CertListQueryResponse parse(JSONObject obj)
            throws ResponseDataException {
        try {
            CertListQueryResponse response = new CertListQueryResponse();
            List<String> certs = new ArrayList<String>();
            JSONArray list = obj.getJSONArray("certList");
            for (int i = 0; i < list.length(); i++) {
                certs.add(list.getString(i));
            }
            response.setCertList(certs);
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
