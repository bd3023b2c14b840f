/*
 * Holds one column of an application's stored data: its internal name, Chinese label, a width and
 * the value, all kept as strings.
 */
package com.tellafen.crypto.enroll.server.response;

public class ApplyData {
    private String columnName;
    private String columnNameCN;
    /**
     * The width stays in the server's text form, and nothing here parses it into a number.
     */
    private String columnWidths;
    private String columnData;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnNameCN() {
        return columnNameCN;
    }

    public void setColumnNameCN(String columnNameCN) {
        this.columnNameCN = columnNameCN;
    }

    public String getColumnWidths() {
        return columnWidths;
    }

    public void setColumnWidths(String columnWidths) {
        this.columnWidths = columnWidths;
    }

    public String getColumnData() {
        return columnData;
    }

    public void setColumnData(String columnData) {
        this.columnData = columnData;
    }
}
