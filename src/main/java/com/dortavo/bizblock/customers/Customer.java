/*
 * Serializable holder for one customer. It has a no-argument constructor, a getter and a setter
 * for each field, and a toString that returns the full name. CustomerDAO fills it from a row and
 * writes it back. updateCustomerDebt sets dateTimeEdited and clears synkronized, both on the
 * object and in the row, so the changed customer appears in getUnsyncCustomers.
 */
package com.dortavo.bizblock.customers;

import java.io.Serializable;
import java.util.Date;

/**
 * A customer of the business, with the debt owed and the most the customer may owe. Travels to
 * the web service as XStream XML, so the field names are part of that format.
 */
public class Customer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Made by CustomerDAO.generateCustomerId from the client application ID, a dash and six
     * characters. For example, application ID A1 gives an ID such as A1-x7k2p9.
     */
    private String customerId;
    private int businessId;
    private String fullName;
    private String address;
    private String phoneNumber;
    private String status;
    /**
     * The setters do not compare debt with maxDebt, so nothing here stops debt from going above
     * the limit.
     */
    private double debt;
    private double maxDebt;
    /**
     * Must be set before CustomerDAO.insertCustomerOnDesktop, which calls getTime on it with no
     * null check.
     */
    private Date dateTime;
    /**
     * May stay null. updateCustomerInfoOnDesktop then stores SQL NULL in the column.
     */
    private Date dateTimeEdited;
    /**
     * Maps the synchronized column. It starts false on a new object.
     */
    private boolean synkronized;

    public Customer() {
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getDebt() {
        return debt;
    }

    public void setDebt(double debt) {
        this.debt = debt;
    }

    public double getMaxDebt() {
        return maxDebt;
    }

    public void setMaxDebt(double maxDebt) {
        this.maxDebt = maxDebt;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public Date getDateTimeEdited() {
        return dateTimeEdited;
    }

    public void setDateTimeEdited(Date dateTimeEdited) {
        this.dateTimeEdited = dateTimeEdited;
    }

    public boolean isSynkronized() {
        return synkronized;
    }

    public void setSynkronized(boolean synkronized) {
        this.synkronized = synkronized;
    }

    /**
     * The full name, as the name autocompletion lists customers.
     */
    @Override
    public String toString() {
        // Returns null if the full name was never set.
        return fullName;
    }
}
