/*
 * Holds one code and its display name, the pairs listed by ApplyForm.getColumnValues; both are
 * strings and stay null until set.
 */
package com.tellafen.crypto.enroll.server.response;

public class ColumnValue {
    private String codeId;
    private String codeName;

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getCodeName() {
        return codeName;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }
}
