/*
 * Turns the "acceptInfo" array of a JSON reply into a list of AcceptInfo entries, one per element
 * and in array order. The static parse builds a fresh instance and fills it through setInfos; any
 * JSON error becomes a ResponseDataException.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptNoQueryBySerialResponse {
    private List<AcceptInfo> infos;

    public List<AcceptInfo> getInfos() {
        return infos;
    }

    public void setInfos(List<AcceptInfo> infos) {
        this.infos = infos;
    }

    public static AcceptNoQueryBySerialResponse parse(JSONObject obj)
            throws ResponseDataException {
        try {
            AcceptNoQueryBySerialResponse response = new AcceptNoQueryBySerialResponse();
            List<AcceptInfo> infos = new ArrayList<AcceptInfo>();
            // If the "acceptInfo" key is missing or is not an array, this throws and the whole
            // parse fails; an empty array gives an empty list, not null.
            JSONArray acceptInfos = obj.getJSONArray("acceptInfo");
            for (int i = 0; i < acceptInfos.length(); i++) {
                JSONObject jo = acceptInfos.getJSONObject(i);
                AcceptInfo info = new AcceptInfo();
                info.setAcceptNo(jo.getString("acceptNo"));
                info.setUserName(jo.getString("userName"));
                info.setProjectName(jo.getString("projectName"));
                // The status key is read in all lowercase here, unlike the camel-case "certStatus"
                // key read by AcceptNoQueryResponse.
                info.setCertStatus(jo.getString("certstatus"));
                infos.add(info);
            }
            response.setInfos(infos);
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
