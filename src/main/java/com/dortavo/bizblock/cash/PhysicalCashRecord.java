/*
 * Plain data holder for one physical cash entry: its sn, business id, staff id, amount, record
 * date and a sync flag, each with a getter and setter and no checks.
 */
package com.dortavo.bizblock.cash;

import java.util.Date;

public class PhysicalCashRecord {

    private int sn;
    
    private int businessid;

    private String staffid;

    private double amount;
 
    private Date recordDate;

    /**
     * PhysicalCashDAO's row mapper never sets this, so it is false on records loaded there. The
     * DAO writes the table's synchronized column directly instead.
     */
    private boolean synkronized;

    public int getBusinessid() {
        return businessid;
    }

    public void setBusinessid(int businessid) {
        this.businessid = businessid;
    }

    public String getStaffid() {
        return staffid;
    }

    public void setStaffid(String staffid) {
        this.staffid = staffid;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Date getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(Date recordDate) {
        this.recordDate = recordDate;
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public boolean isSynkronized() {
        return synkronized;
    }

    public void setSynkronized(boolean synkronized) {
        this.synkronized = synkronized;
    }

}
