/*
 * Parses the "acceptInfo" array of a JSON reply into AcceptInfo entries, one per element in array
 * order, exposed through getInfo. All four string keys are required, so one missing key in any
 * element aborts the parse.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AcceptNoQueryResponse {
    private List<AcceptInfo> info;

    public List<AcceptInfo> getInfo() {
        return info;
    }

    public void setInfo(List<AcceptInfo> info) {
        this.info = info;
    }

    public static AcceptNoQueryResponse parse(JSONObject obj)
            throws ResponseDataException {
        try {
            AcceptNoQueryResponse response = new AcceptNoQueryResponse();
            List<AcceptInfo> infos = new ArrayList<AcceptInfo>();
            JSONArray acceptInfos = obj.getJSONArray("acceptInfo");
            for (int i = 0; i < acceptInfos.length(); i++) {
                JSONObject jo = acceptInfos.getJSONObject(i);
                AcceptInfo info = new AcceptInfo();
                info.setAcceptNo(jo.getString("acceptNo"));
                info.setProjectName(jo.getString("projectName"));
                info.setUserName(jo.getString("userName"));
                // The key here is camel-case "certStatus".
                info.setCertStatus(jo.getString("certStatus"));
                infos.add(info);
            }
            response.setInfo(infos);
            return response;
        } catch (Exception e) {
            // Only the message of the underlying exception is carried over; the original exception
            // is not attached as the cause.
            throw new ResponseDataException(e.getMessage());
        }
    }
}
