/*
 * Holds one customer debt history entry as a mutable bean: business and customer ids, a debt type,
 * a double balance, an invoice number, creation and edit timestamps and a sync flag, each with a
 * getter and setter. Two string constants offer debt-type labels, also reachable through final
 * getters.
 */
package com.dortavo.bizblock.customers;

import java.util.Date;

public class DebtHistoryRecord {
    
    private String debtHistoryId;
    private int businessId;
    private String customerid;
    private String debtType;
    private double balance;
    private String invoiceNo;
    /**
     * Both Date fields keep the reference passed to the setter, so later changes to that Date
     * object show through this record.
     */
    private Date dateTime;
    private Date dateTimeEdited;
    /**
     * Starts false until setSynkronized is called.
     */
    private boolean synkronized;
    
    public static final String SALES = "Sales Record";
    public static final String CASH = "Cash Record";

    /**
     * These final getters return the static constants unchanged, and subclasses cannot override
     * them.
     */
    public final String getSALES() {
        return SALES;
    }

    public final String getCASH() {
        return CASH;
    }
    
    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }
    
    public String getCustomerid() {
        return customerid;
    }

    public void setCustomerid(String customerid) {
        this.customerid = customerid;
    }
    
    public String getDebtType() {
        return debtType;
    }

    public void setDebtType(String debtType) {
        this.debtType = debtType;
    }
    
    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }
    
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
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
    
    public String getDebtHistoryId() {
        return debtHistoryId;
    }

    public void setDebtHistoryId(String debtHistoryId) {
        this.debtHistoryId = debtHistoryId;
    }
    
    public boolean isSynkronized() {
        return synkronized;
    }

    public void setSynkronized(boolean synkronized) {
        this.synkronized = synkronized;
    }    
}
