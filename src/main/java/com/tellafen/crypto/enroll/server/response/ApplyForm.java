/*
 * Describes one field of an application form: its name and Chinese label, type, width, whether it
 * may be empty, and a list of ColumnValue code/name pairs. Apart from the list, all values are
 * strings.
 */
package com.tellafen.crypto.enroll.server.response;

import java.util.List;

public class ApplyForm {
    private String columnName;
    private String columnNameCN;
    private String columnType;
    private String columnWidth;
    /**
     * Kept as the server's string; nothing here converts it to a boolean.
     */
    private String isNULL;
    /**
     * The list reference is stored and returned as given, so the caller and this object share one
     * list; it stays null until set.
     */
    private List<ColumnValue> columnValues;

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

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public String getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(String columnWidth) {
        this.columnWidth = columnWidth;
    }

    public String getIsNULL() {
        return isNULL;
    }

    public void setIsNULL(String isNULL) {
        this.isNULL = isNULL;
    }

    public List<ColumnValue> getColumnValues() {
        return columnValues;
    }

    public void setColumnValues(List<ColumnValue> columnValues) {
        this.columnValues = columnValues;
    }
}
