/*
 * Serializable holder for one installed copy of a business's client application. It has only the
 * default constructor, is filled through its setters and is read through its getters. Its
 * application ID is the prefix CustomerDAO.generateCustomerId puts before each new customer ID, so
 * that ID must be set before the call. businessId links the copy to the id of a Business.
 */
package com.dortavo.bizblock.business;

import java.io.Serializable;
import java.util.Date;

/**
 * One installed copy of a client application of a business, one row of the client_apps table.
 * applicationId is the prefix of the document numbers the copy makes, e.g. "&lt;id&gt;-S-1".
 */
public class ClientApp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * From the sn column.
     */
    private int serialNumber;
    /**
     * The id of the owning Business, as held in that class's id field.
     */
    private int businessId;
    private String applicationType;
    /**
     * CustomerDAO.generateCustomerId reads this as the part before the dash. A null value still
     * concatenates, giving IDs that begin with "null-".
     */
    private String applicationId;
    private String applicationName;
    private String createdBy;
    /**
     * The class keeps two separate dates: this creation time and the download time set through
     * setDateDownloaded.
     */
    private Date dateCreated;
    private Date dateDownloaded;
    /**
     * Null until the copy has been verified.
     */
    private Date dateVerified;

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDateDownloaded(Date dateDownloaded) {
        this.dateDownloaded = dateDownloaded;
    }

    /**
     * Callers must check for null before using the date, since an unverified copy has none.
     */
    public Date getDateVerified() {
        return dateVerified;
    }

    public void setDateVerified(Date dateVerified) {
        this.dateVerified = dateVerified;
    }

}
