package com.dortavo.bizblock.security;

import java.util.Date;

/**
 * A one-time pin a user of a business hands out so that someone can sign up as a user of the given
 * userType, one row of the generated_pin table. username and dateTimeUsed stay null until the pin
 * is used.
 */
public class Pin {

    /**
     * Filled from the businessId column.
     */
    private int businessid;
    /**
     * PinDAO treats a pin as used exactly when this is non-null, whatever dateTimeUsed holds.
     */
    private String username;
    private String generatedBy;
    private String pin;
    private String userType;
    private Date dateTimeGenerated;
    /**
     * PinDAO fills this from the dateTimeUsed column. updatePin writes its own current time and
     * never reads this field.
     */
    private Date dateTimeUsed;

    public int getBusinessid() {
        return businessid;
    }

    public void setBusinessid(int businessid) {
        this.businessid = businessid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGeneratedBy() {
        return generatedBy;
    }

    public void setGeneratedBy(String generatedBy) {
        this.generatedBy = generatedBy;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public Date getDateTimeGenerated() {
        return dateTimeGenerated;
    }

    public void setDateTimeGenerated(Date dateTimeGenerated) {
        this.dateTimeGenerated = dateTimeGenerated;
    }

    public void setDateTimeUsed(Date dateTimeUsed) {
        this.dateTimeUsed = dateTimeUsed;
    }

}
