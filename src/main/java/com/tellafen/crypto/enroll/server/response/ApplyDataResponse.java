/*
 * Parses the "applyData" array of a JSON reply into ApplyData entries, one per element in order.
 * Each of the four fields is optional and is copied only when its key is present, so an absent key
 * leaves that field unset. JSON errors, such as a missing or non-array "applyData", are rethrown
 * as ResponseDataException with the original message.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyDataResponse {
    private List<ApplyData> applyDatas;

    public List<ApplyData> getApplyDatas() {
        return applyDatas;
    }

    public void setApplyDatas(List<ApplyData> applyDatas) {
        this.applyDatas = applyDatas;
    }

    public static ApplyDataResponse parse(JSONObject obj)
            throws ResponseDataException {
        try {
            ApplyDataResponse response = new ApplyDataResponse();
            List<ApplyData> applyDatas = new ArrayList<ApplyData>();
            JSONArray applyData = obj.getJSONArray("applyData");
            for (int i = 0; i < applyData.length(); i++) {
                JSONObject jo = applyData.getJSONObject(i);
                ApplyData data = new ApplyData();
                // Checking has() first avoids the exception getString throws for a missing key.
                // For example, the element {"columnName":"x"} yields an entry with only columnName
                // set.
                if (jo.has("columnNameCN")) {
                    data.setColumnNameCN(jo.getString("columnNameCN"));
                }
                if (jo.has("columnName")) {
                    data.setColumnName(jo.getString("columnName"));
                }
                if (jo.has("columnWidths")) {
                    data.setColumnWidths(jo.getString("columnWidths"));
                }
                if (jo.has("columnData")) {
                    data.setColumnData(jo.getString("columnData"));
                }
                // An element with none of the four keys is still added as an empty entry, so the
                // list length matches the array length.
                applyDatas.add(data);
            }
            response.setApplyDatas(applyDatas);
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }
}
