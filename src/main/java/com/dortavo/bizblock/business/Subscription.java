/*
 * Holds one business's subscription payment record (business id, plan type, payer, payment date
 * and expiry date) in plain fields filled through setters after the no-argument constructor. Four
 * string constants name the plan lengths, and final instance getters return the same values.
 */
package com.dortavo.bizblock.business;

import java.util.Date;

public class Subscription {

    private int businessId;
    private String subscriptionType;
    private String paidBy;
    private Date datePaid;
    private Date expiryDate;

    /**
     * Plan-length values. setSubscriptionType accepts any string, so nothing in this class ties
     * subscriptionType to one of these four.
     */
    public static final String MONTHLY = "Monthly";
    public static final String SEMIANUALLY = "Semiannually";
    public static final String ANNUALLY = "Annually";
    public static final String BIENNIALLY = "Biennially";

    public Subscription() {
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * These final instance getters return the static constants, so the values can also be read
     * through an object as bean-style properties. getSEMIANNUALLY returns SEMIANUALLY, whose value
     * is "Semiannually".
     */
    public final String getMONTHLY() {
        return MONTHLY;
    }

    public final String getSEMIANNUALLY() {
        return SEMIANUALLY;
    }

    public final String getANNUALLY() {
        return ANNUALLY;
    }

    public final String getBIENNIALLY() {
        return BIENNIALLY;
    }


    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getPaidBy() {
        return paidBy;
    }

    public void setPaidBy(String paidBy) {
        this.paidBy = paidBy;
    }

    public Date getDatePaid() {
        return datePaid;
    }

    public void setDatePaid(Date datePaid) {
        this.datePaid = datePaid;
    }

}
