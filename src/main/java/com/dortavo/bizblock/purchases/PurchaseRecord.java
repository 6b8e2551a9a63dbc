/*
 * Maps one purchases row to fields through JPA annotations. Each setter stores its value as given,
 * and purchaseId is the only field with a getter here. The per-unit prices and the totals for the
 * quantity are separate fields that nothing in the class keeps in step.
 */
package com.dortavo.bizblock.purchases;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The persistent class for the purchases database table: one buying-in of stock of a product,
 * with the prices of the unit it was bought in and the totals for the quantity bought.
 */
@Entity
@Table(name = "purchases")
public class PurchaseRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key has no generated value, so purchaseId has to be set before the record is saved.
     */
    @Id
    private String purchaseId;

    private int businessId;

    private int productId;

    private String productDescription;

    private String purchaseType;

    private String unitName;

    private double quantity;

    private double costPrice;

    private double salesPrice;

    /**
     * Per-unit profit is stored as set; it is not worked out from salesPrice and costPrice.
     */
    private double profit;

    /**
     * Stays 0.0 until its setter is called: quantity 3 and costPrice 4.0 do not fill in 12.0 by
     * themselves.
     */
    private double totalCostPrice;

    private double totalSalesPrice;

    private double totalProfit;

    private String staffId;

    /**
     * TIMESTAMP keeps the time of purchase, while the two DATE fields below keep only the day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date purchaseDate;

    private String addedBarCode;

    @Temporal(TemporalType.DATE)
    private Date manufacturedDate;

    @Temporal(TemporalType.DATE)
    private Date expiryDate;

    public String getPurchaseId() {
        return purchaseId;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setCostPrice(double costPrice) {
        this.costPrice = costPrice;
    }

    public void setSalesPrice(double salesPrice) {
        this.salesPrice = salesPrice;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public void setTotalCostPrice(double totalCostPrice) {
        this.totalCostPrice = totalCostPrice;
    }

    public void setTotalSalesPrice(double totalSalesPrice) {
        this.totalSalesPrice = totalSalesPrice;
    }

    public void setTotalProfit(double totalProfit) {
        this.totalProfit = totalProfit;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public void setAddedBarCode(String addedBarCode) {
        this.addedBarCode = addedBarCode;
    }

    /**
     * Keeps the Date object passed, not a copy; the same holds for the other Date setters.
     */
    public void setManufacturedDate(Date manufacturedDate) {
        this.manufacturedDate = manufacturedDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

}
