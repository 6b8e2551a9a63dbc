/*
 * Holds one audit event for an invoice as a plain bean: every field is set and read back through a
 * matching getter and setter, with no checks, copies or derived values. Each money figure comes as
 * a before and after pair (total, amount paid, balance), and the two details strings split the
 * same way as text. A caller finds what an event changed by comparing within a pair: beforeTotal
 * 120.0 and afterTotal 90.0 give a change of -30.0.
 */
package com.dortavo.bizblock.invoices;

import java.util.Date;

/**
 * One edit or void of an invoice, one row of the invoice_history table, with the invoice's
 * totals before and after it.
 */
public class InvoiceHistoryRecord {

    private String eventId;
    private int businessId;
    /**
     * Links the event to its invoice by number as text; no Invoice object is held here.
     */
    private String invoiceNumber;
    /**
     * "EDIT" or "VOID", in upper case once stored.
     */
    private String actionType;
    private String userName;
    private String reason;
    /**
     * When the edit or void happened, as distinct from invoiceDate below, which dates the invoice
     * itself.
     */
    private Date eventTime;
    /**
     * When the invoice itself was made. Null in rows stored before the column existed.
     */
    private Date invoiceDate;
    /**
     * Nothing keeps balance equal to total minus amount paid; each of the six figures is stored as
     * given.
     */
    private double beforeTotal;
    private double afterTotal;
    private double beforeAmountPaid;
    private double afterAmountPaid;
    private double beforeBalance;
    private double afterBalance;
    /**
     * Free text kept as passed; nothing in this class parses or compares the two details strings.
     */
    private String beforeDetails;
    private String afterDetails;
    /**
     * Whether the event has been sent to the service, from the syncState column.
     */
    private boolean synchronizedRecord;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getActionType() {
        return actionType;
    }

    /**
     * Stores the text unchanged, so the upper case noted on the field is not applied here: setting
     * "edit" gives "edit" back.
     */
    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Keeps the Date object passed, not a copy, so a later change to that Date shows in this
     * record too.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public double getBeforeTotal() {
        return beforeTotal;
    }

    public void setBeforeTotal(double beforeTotal) {
        this.beforeTotal = beforeTotal;
    }

    public double getAfterTotal() {
        return afterTotal;
    }

    public void setAfterTotal(double afterTotal) {
        this.afterTotal = afterTotal;
    }

    public double getBeforeAmountPaid() {
        return beforeAmountPaid;
    }

    public void setBeforeAmountPaid(double beforeAmountPaid) {
        this.beforeAmountPaid = beforeAmountPaid;
    }

    public double getAfterAmountPaid() {
        return afterAmountPaid;
    }

    public void setAfterAmountPaid(double afterAmountPaid) {
        this.afterAmountPaid = afterAmountPaid;
    }

    public double getBeforeBalance() {
        return beforeBalance;
    }

    public void setBeforeBalance(double beforeBalance) {
        this.beforeBalance = beforeBalance;
    }

    public double getAfterBalance() {
        return afterBalance;
    }

    public void setAfterBalance(double afterBalance) {
        this.afterBalance = afterBalance;
    }

    public String getBeforeDetails() {
        return beforeDetails;
    }

    public void setBeforeDetails(String beforeDetails) {
        this.beforeDetails = beforeDetails;
    }

    public String getAfterDetails() {
        return afterDetails;
    }

    public void setAfterDetails(String afterDetails) {
        this.afterDetails = afterDetails;
    }

    public boolean isSynchronizedRecord() {
        return synchronizedRecord;
    }

    /**
     * Only records the flag; nothing here sends the event or resets the flag after an edit.
     */
    public void setSynchronizedRecord(boolean synchronizedRecord) {
        this.synchronizedRecord = synchronizedRecord;
    }

}
