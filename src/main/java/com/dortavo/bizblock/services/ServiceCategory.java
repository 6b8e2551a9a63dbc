/*
 * Mutable record of one service category: setters store values as given and getters return them
 * unchanged, with no checks, so a negative price, an express price below the normal one, or a null
 * name or date is kept as it is.
 */
package com.dortavo.bizblock.services;

import java.util.Date;

/**
 * A kind of service a business offers, with its normal and express prices, one row of the
 * service categories table.
 */
public class ServiceCategory {

    /**
     * Stays 0 until setCategoryId is called, as with any fresh int field.
     */
    private int categoryId;
    private String categoryName;
    /**
     * Both prices are doubles, so sums of them can pick up binary rounding; for example, 0.1 + 0.2
     * gives 0.30000000000000004.
     */
    private double categoryPrice;
    private double expressPrice;
    private Date dateCreated;
    private String addedBy;
    /**
     * dateModifed and modifiedBy describe only the latest change, because each set replaces the
     * earlier value.
     */
    private Date dateModifed;
    private String modifiedBy;
    /**
     * "yes" once sent to the service, "no" until then.
     */
    private String synkronized;

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public double getCategoryPrice() {
        return categoryPrice;
    }

    public void setCategoryPrice(double categoryPrice) {
        this.categoryPrice = categoryPrice;
    }

    public double getExpressPrice() {
        return expressPrice;
    }

    public void setExpressPrice(double expressPrice) {
        this.expressPrice = expressPrice;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    public Date getDateModifed() {
        return dateModifed;
    }

    public void setDateModifed(Date dateModifed) {
        this.dateModifed = dateModifed;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public String getSynkronized() {
        return synkronized;
    }

}
