/*
 * Mutable record of one stock addition: setters store values as given and getters return them
 * unchanged, with nothing checked and nothing converted between units.
 */
package com.dortavo.bizblock.stockreport;

import java.util.Date;

/**
 * One addition of stock to a product, one row of the added_stocks_log table: quantityAdded of the
 * unit named unitAdded. A stock report holds its day's additions as XML of these.
 */
public class AddedStocksLog {

    private int sn;
    private int businessid;
    /**
     * productid and businessid are plain ints, and no link between them is enforced here. Each is
     * 0 before its setter runs.
     */
    private int productid;
    private String description;
    private String unitAdded;
    /**
     * A double, so a fraction such as 2.5 of unitAdded can be recorded, and zero or negative
     * values are kept as well.
     */
    private double quantityAdded;
    /**
     * Holds the Date reference it was given, so a caller that later changes that Date object
     * changes this record too.
     */
    private Date dateTimeAdded;
    private String addedBy;

    public int getBusinessid() {
        return businessid;
    }

    public void setBusinessid(int businessid) {
        this.businessid = businessid;
    }

    public int getProductid() {
        return productid;
    }

    public void setProductid(int productid) {
        this.productid = productid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnitAdded() {
        return unitAdded;
    }

    public void setUnitAdded(String unitAdded) {
        this.unitAdded = unitAdded;
    }

    public double getQuantityAdded() {
        return quantityAdded;
    }

    public void setQuantityAdded(double quantityAdded) {
        this.quantityAdded = quantityAdded;
    }

    public Date getDateTimeAdded() {
        return dateTimeAdded;
    }

    public void setDateTimeAdded(Date dateTimeAdded) {
        this.dateTimeAdded = dateTimeAdded;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

}
