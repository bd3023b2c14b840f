/*
 * Holds one accepted application as the server reports it: its accept number, project, user name
 * and certificate status. Every value is a plain string, and setters store values as given, nulls
 * included, while getters return them unchanged.
 */
package com.tellafen.crypto.enroll.server.response;

public class AcceptInfo {
    private String acceptNo;
    private String projectName;
    private String userName;
    private String certStatus;

    public String getAcceptNo() {
        return acceptNo;
    }

    public void setAcceptNo(String acceptNo) {
        this.acceptNo = acceptNo;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCertStatus() {
        return certStatus;
    }

    public void setCertStatus(String certStatus) {
        this.certStatus = certStatus;
    }
}
