package com.dortavo.bizblock.customers;

/**
 * One line of a customer's debt history as shown: every value is text, already formatted. The
 * lines go into a TreeSet, which orders them by dateTime ("yyyy-MM-dd, HH:mm:ss", so text order
 * is time order) and then by invoice number.
 */
public class DebtHistoryPresentation implements Comparable<DebtHistoryPresentation> {

    /**
     * All fields hold display text. Only dateTime and invoiceNo take part in ordering, and both
     * must be non-null for compareTo to work.
     */
    private String invoiceNo;
    private String description;
    private String totalAmount;
    private String amountPaid;
    private String amountOwed;
    private String balance;
    private String mop;
    /**
     * Must keep the "yyyy-MM-dd, HH:mm:ss" form with zero-padded parts. A value such as "2024-1-5"
     * would sort by text, not by time.
     */
    private String dateTime;
    private String staffId;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(String amountPaid) {
        this.amountPaid = amountPaid;
    }

    public String getAmountOwed() {
        return amountOwed;
    }

    public void setAmountOwed(String amountOwed) {
        this.amountOwed = amountOwed;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getMop() {
        return mop;
    }

    public void setMop(String mop) {
        this.mop = mop;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    /**
     * Lines at the same second with the same invoice number are the same line, so the set keeps
     * the first of them.
     */
    @Override
    public int compareTo(DebtHistoryPresentation other) {
        // A null dateTime throws NullPointerException. A TreeSet compares even its first element
        // with itself, so a null fails on the very first add.
        int byTime = dateTime.compareTo(other.dateTime);
        // Invoice numbers compare as text, so at the same second "10" sorts before "9".
        return (byTime != 0) ? byTime : invoiceNo.compareTo(other.invoiceNo);
    }

}
