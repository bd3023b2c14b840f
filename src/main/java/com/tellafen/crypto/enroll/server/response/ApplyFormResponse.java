/*
 * Parses the "applyForm" array of a JSON reply into ApplyForm field descriptions, one per element
 * in order. columnName, columnNameCN, columnType and isNull are required. columnWidth and the
 * "columnValue" option array are optional and are set to null when absent. Option arrays become
 * ColumnValue lists through parseValue, whose JSON errors travel up to parse and end as a
 * ResponseDataException.
 */
package com.tellafen.crypto.enroll.server.response;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyFormResponse {
    private List<ApplyForm> formlist;

    public List<ApplyForm> getFormlist() {
        return formlist;
    }

    public void setFormlist(List<ApplyForm> formlist) {
        this.formlist = formlist;
    }

    public static ApplyFormResponse parse(JSONObject obj)
            throws ResponseDataException {
        try {
            ApplyFormResponse response = new ApplyFormResponse();
            List<ApplyForm> list = new ArrayList<ApplyForm>();
            JSONArray infos = obj.getJSONArray("applyForm");
            for (int i = 0; i < infos.length(); i++) {
                JSONObject jo = infos.getJSONObject(i);
                ApplyForm applyForm = new ApplyForm();
                applyForm.setColumnName(jo.getString("columnName"));
                applyForm.setColumnNameCN(jo.getString("columnNameCN"));
                applyForm.setColumnType(jo.getString("columnType"));
                // The else branch stores null explicitly, so a form without a width reads back as
                // null.
                if (jo.has("columnWidth")) {
                    applyForm.setColumnWidth(jo.getString("columnWidth"));
                } else {
                    applyForm.setColumnWidth(null);
                }
                // The value is read from the key "isNull" and kept as a string; it is not
                // converted to a boolean.
                applyForm.setIsNULL(jo.getString("isNull"));
                if (jo.has("columnValue")) {
                    // When the key is present it must hold an array of objects; any other value
                    // type throws and fails the whole form.
                    JSONArray values = jo.getJSONArray("columnValue");
                    applyForm.setColumnValues(parseValue(values));
                } else {
                    applyForm.setColumnValues(null);
                }
                list.add(applyForm);
            }
            response.setFormlist(list);
            return response;
        } catch (Exception e) {
            throw new ResponseDataException(e.getMessage());
        }
    }

    /**
     * Each element needs both the codeId and codeName strings. For example,
     * [{"codeId":"1","codeName":"A"}] gives one ColumnValue with those two values.
     */
    private static List<ColumnValue> parseValue(JSONArray obj) throws JSONException {
        try {
            List<ColumnValue> list = new ArrayList<ColumnValue>();
            for (int i = 0; i < obj.length(); i++) {
                ColumnValue cv = new ColumnValue();
                JSONObject jo = obj.getJSONObject(i);
                cv.setCodeId(jo.getString("codeId"));
                cv.setCodeName(jo.getString("codeName"));
                list.add(cv);
            }
            return list;
        } catch (JSONException e) {
            // The stack trace is printed, and then the same exception is rethrown unchanged, so
            // parse still receives the JSONException and wraps it.
            e.printStackTrace();
            throw e;
        }
    }
}
