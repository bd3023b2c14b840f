/*
 * Describes one charge plan: its ID, name, charge, and a validity period given as a count plus a
 * unit. Every value is a string, so amounts and periods are neither parsed nor checked here.
 */
package com.tellafen.crypto.enroll.server.response;

public class PlanInfo {
    private String planID;
    private String planName;
    /**
     * Kept as text, so a caller that needs arithmetic must parse it first.
     */
    private String charges;
    /**
     * Only meaningful when read together with validTimeUnit.
     */
    private String validTime;
    private String validTimeUnit;

    public String getPlanID() {
        return planID;
    }

    public void setPlanID(String planID) {
        this.planID = planID;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getCharges() {
        return charges;
    }

    public void setCharges(String charges) {
        this.charges = charges;
    }

    public String getValidTime() {
        return validTime;
    }

    public void setValidTime(String validTime) {
        this.validTime = validTime;
    }

    public String getValidTimeUnit() {
        return validTimeUnit;
    }

    public void setValidTimeUnit(String validTimeUnit) {
        this.validTimeUnit = validTimeUnit;
    }
}
