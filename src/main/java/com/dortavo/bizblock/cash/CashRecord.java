/*
 * Serializable holder for one cash book entry. It has only the default constructor, and each field
 * has a getter and a setter. It has the same shape as Customer: a business id, creation and edit
 * times and a synchronization flag stored in the synchronized column. Nothing in the class checks
 * values against each other, so each field is set on its own.
 */
package com.dortavo.bizblock.cash;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the cash book, one row of the cash_records table. transactionType is "Income",
 * "Expenditure" or "Bank"; transactionDescription is stored in the description column and
 * expensesType in the expType column.
 */
public class CashRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private int businessId;
    /**
     * Held as text rather than the int used by ClientApp's serial number, so it can carry letters
     * as well as digits.
     */
    private String serialNumber;
    /**
     * The invoice the entry belongs to, if any. The class does not check that the number exists.
     */
    private String invoiceNumber;
    private String staffId;
    private String transactionName;
    private String transactionType;
    private String transactionDescription;
    private String expensesType;
    /**
     * The class stores whatever value is given. It does not check the sign or match it to
     * transactionType.
     */
    private double amount;
    private String modeOfPayment;
    /**
     * Nothing here ties this to voided, so voiding an entry takes a setVoided call and a
     * setVoidReason call.
     */
    private String voidReason;
    /**
     * Both times are java.util.Date. A java.sql.Timestamp read from a row can be stored here,
     * because it is a subclass of Date.
     */
    private Date dateTimeCreated;
    private Date dateTimeEdited;
    /**
     * Spelt with a k because the field name travels in the record's XML; the column is
     * synchronized.
     */
    private boolean synkronized;
    /**
     * Like synkronized, this is false on a new object until a setter changes it, since Java starts
     * boolean fields at false.
     */
    private boolean voided;

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTransactionDescription() {
        return transactionDescription;
    }

    public void setTransactionDescription(String transactionDescription) {
        this.transactionDescription = transactionDescription;
    }

    public String getExpensesType() {
        return expensesType;
    }

    public void setExpensesType(String expensesType) {
        this.expensesType = expensesType;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getModeOfPayment() {
        return modeOfPayment;
    }

    public void setModeOfPayment(String modeOfPayment) {
        this.modeOfPayment = modeOfPayment;
    }

    public String getVoidReason() {
        return voidReason;
    }

    public void setVoidReason(String voidReason) {
        this.voidReason = voidReason;
    }

    public Date getDateTimeCreated() {
        return dateTimeCreated;
    }

    public void setDateTimeCreated(Date dateTimeCreated) {
        this.dateTimeCreated = dateTimeCreated;
    }

    public Date getDateTimeEdited() {
        return dateTimeEdited;
    }

    public void setDateTimeEdited(Date dateTimeEdited) {
        this.dateTimeEdited = dateTimeEdited;
    }

    /**
     * The boolean getter uses the "is" prefix, so bean tools see the property as synkronized,
     * matching the field.
     */
    public boolean isSynkronized() {
        return synkronized;
    }

    public void setSynkronized(boolean synkronized) {
        this.synkronized = synkronized;
    }

    public boolean isVoided() {
        return voided;
    }

    /**
     * The setter does not change voidReason or dateTimeEdited. The caller sets those separately.
     */
    public void setVoided(boolean voided) {
        this.voided = voided;
    }

}
