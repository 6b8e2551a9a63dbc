package com.dortavo.bizblock.customers;

import java.util.Date;

/**
 * The total owed by all customers of a business at one moment, one row of the total_debts table.
 */
public class TotalDebt {

    /**
     * Only setters exist; this class gives no way to read the values back.
     */
    private int serialNumber;
    private int businessid;
    private double amount;
    private Date dateTime;

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setBusinessid(int businessid) {
        this.businessid = businessid;
    }

    /**
     * Holds a plain double sum, with no rounding applied here.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

}
