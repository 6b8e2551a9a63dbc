package com.dortavo.bizblock.sales;

import com.dortavo.bizblock.cash.CashRecord;

/**
 * One product line of a sale, one row of the sales_records table. The line's text is held once,
 * in description: getTransactionDescription and setTransactionDescription read and write the
 * same value, since callers use both names for it.
 */
public class SalesRecord extends CashRecord {

    /**
     * The serialization version is fixed, so changing the fields can break reading data stored
     * under the old layout.
     */
    private static final long serialVersionUID = 1L;

    private int productid;
    private double salesPrice;
    /**
     * The deletion flow passes this unit to ProductRecord.addQuantity together with quantity, so
     * stock goes back under this unit.
     */
    private String unit;
    private double quantity;
    /**
     * The pane adds this field, not salesPrice times quantity, into the grand total, and shows it
     * as Total Sales Price.
     */
    private double quantityPrice;
    private double profit;
    private String description;

    public int getProductid() {
        return productid;
    }

    public void setProductid(int productid) {
        this.productid = productid;
    }

    public double getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(double salesPrice) {
        this.salesPrice = salesPrice;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getQuantityPrice() {
        return quantityPrice;
    }

    public void setQuantityPrice(double quantityPrice) {
        this.quantityPrice = quantityPrice;
    }

    public double getProfit() {
        return profit;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getTransactionDescription() {
        return description;
    }

    @Override
    public void setTransactionDescription(String transactionDescription) {
        // This writes the description field, so it replaces whatever setDescription stored.
        this.description = transactionDescription;
    }

}
