/*
 * Parses a charging reply whose "type" string selects its shape. Type "0" carries a "planInfo"
 * array of PlanInfo entries; any other type carries an integer "lisenceNum". Only the field for
 * the chosen branch is filled, so the other one keeps its default: a null list or 0. parse picks
 * the branch and hands the array to parseValue; any JSON error ends as a ResponseDataException.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargePlanResponse {
    private String type;
    private List<PlanInfo> planInfo;
    private int lisenceNum;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<PlanInfo> getPlanInfo() {
        return planInfo;
    }

    public void setPlanInfo(List<PlanInfo> planInfo) {
        this.planInfo = planInfo;
    }

    public int getLisenceNum() {
        return lisenceNum;
    }

    public void setLisenceNum(int lisenceNum) {
        this.lisenceNum = lisenceNum;
    }

    public static ChargePlanResponse parse(JSONObject obj)
            throws ResponseDataException {
        ChargePlanResponse response = new ChargePlanResponse();
        try {
            response.setType(obj.getString("type"));
            // The check compares the exact string, so "0" takes the plan branch while "1" or "00"
            // read lisenceNum. A missing "type" key has already thrown before this point.
            if (response.getType().equals("0")) {
                JSONArray values = obj.getJSONArray("planInfo");
                response.setPlanInfo(parseValue(values));
            } else {
                // A missing or non-numeric "lisenceNum" throws here and fails the whole parse.
                response.setLisenceNum(obj.getInt("lisenceNum"));
            }
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }

    /**
     * Each plan element needs all five string keys; for example, one complete element gives a
     * one-entry list. validTime and validTimeUnit stay as separate strings and are neither
     * combined nor converted.
     */
    private static List<PlanInfo> parseValue(JSONArray obj) throws JSONException {
        try {
            List<PlanInfo> planInfos = new ArrayList<PlanInfo>();
            for (int i = 0; i < obj.length(); i++) {
                PlanInfo value = new PlanInfo();
                JSONObject jo = obj.getJSONObject(i);
                value.setPlanID(jo.getString("planID"));
                value.setPlanName(jo.getString("planName"));
                value.setCharges(jo.getString("charges"));
                value.setValidTime(jo.getString("validTime"));
                value.setValidTimeUnit(jo.getString("validTimeUnit"));
                planInfos.add(value);
            }
            return planInfos;
        } catch (JSONException e) {
            // The exception is rethrown unchanged, so a JSONException reaches parse exactly as if
            // it had not been caught here.
            throw e;
        }
    }

}
