/*
 * Holds one product's details and the head of a chain of ProductUnit levels, from the outermost
 * unit down through each sub-unit, which stores its stock counts. Stock changes arrive by unit
 * name. The chain is walked to the level whose singular or plural name matches, and that level
 * adjusts itself, borrowing from or carrying into its parent. The cached cost, sales and profit
 * totals are then rebuilt by summing every level.
 */
package com.dortavo.bizblock.inventory;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class ProductRecord {

    private int businessid;
    private int productid;
    private String description;
    private String category;
    private String type;
    private ProductUnit unitStructure;
    private String quantityType;
    /**
     * Cached totals across all unit levels. Only resetGrandTotals and the setters change them;
     * changing a unit's count alone leaves them as they were.
     */
    private double totalExpectedProfit;
    private double totalCostPrice;
    private double totalSalesPrice;
    private String barcode;
    private Date manufacturedDate;
    private Date expiryDate;
    private boolean notificationEnabled;
    private java.util.Date dateTimeCreated;
    private java.util.Date dateTimeEdited;

    public static final String WHOLESALE = "wholesale";
    public static final String RETAIL = "retail";
    public static final String WHOLESALE_RETAIL = "wholesale and retail";

    public static final String INTEGER = "Integer";
    public static final String DOUBLE = "Double";

    public ProductRecord() {
    }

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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ProductUnit getUnitStructure() {
        return unitStructure;
    }

    public void setUnitStructure(ProductUnit unitStructure) {
        // The argument must be non-null, since its description is written at once. That text is
        // built from the counts at this moment, so later stock changes leave it unchanged until
        // this setter runs again.
        this.unitStructure = unitStructure;
        this.unitStructure.setUnitStructureDescription(this.unitStructure.getUnitNameWithSubs());
    }

    public String getQuantityType() {
        return quantityType;
    }

    public void setQuantityType(String quantityType) {
        this.quantityType = quantityType;
    }

    public double getTotalExpectedProfit() {
        return totalExpectedProfit;
    }

    public void setTotalExpectedProfit(double totalExpectedProfit) {
        this.totalExpectedProfit = totalExpectedProfit;
    }

    public double getTotalCostPrice() {
        return totalCostPrice;
    }

    public void setTotalCostPrice(double totalCostPrice) {
        this.totalCostPrice = totalCostPrice;
    }

    public double getTotalSalesPrice() {
        return totalSalesPrice;
    }

    public void setTotalSalesPrice(double totalSalesPrice) {
        this.totalSalesPrice = totalSalesPrice;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public Date getManufacturedDate() {
        return manufacturedDate;
    }

    public void setManufacturedDate(Date manufacturedDate) {
        this.manufacturedDate = manufacturedDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    public java.util.Date getDateTimeCreated() {
        return dateTimeCreated;
    }

    public void setDateTimeCreated(java.util.Date dateTimeCreated) {
        this.dateTimeCreated = dateTimeCreated;
    }

    public java.util.Date getDateTimeEdited() {
        return dateTimeEdited;
    }

    public void setDateTimeEdited(java.util.Date dateTimeEdited) {
        this.dateTimeEdited = dateTimeEdited;
    }

    /**
     * If no level's singular or plural name equals unitName, the walk runs off the end and nothing
     * changes, totals included. With cartons over packs, deductQuantity("pack", 3) stops at the
     * packs level, which borrows a carton if it holds fewer than 3.
     */
    public void deductQuantity(String unitName, double quantity) {
        ProductUnit unit = unitStructure;
        while (unit != null && (!unit.getSingularName().equals(unitName) && !unit.getPluralName().equals(unitName))) {
            unit = unit.getSubUnit();
        }
        if (unit != null) {
            unit.deductQuantity(this, quantity);
            resetGrandTotals();
        }
    }

    /**
     * Uses the same name lookup as deductQuantity. The matched level's restoreQuantity carries
     * whole parent units upward, and the totals are rebuilt afterwards.
     */
    public void addQuantity(String unitName, double quantity) {
        ProductUnit unit = unitStructure;
        while (unit != null && (!unit.getSingularName().equals(unitName) && !unit.getPluralName().equals(unitName))) {
            unit = unit.getSubUnit();
        }
        if (unit != null) {
            unit.restoreQuantity(this, quantity);
            resetGrandTotals();
        }
    }

    /**
     * Unlike the loops above, this calls equals on unitName, so a null unitName throws instead of
     * failing to match. An empty chain returns null.
     */
    public ProductUnit getUnitByName(String unitName) {
        ProductUnit unit = unitStructure;
        if (unit != null) {
            do {
                if (unitName.equals(unit.getSingularName()) || unitName.equals(unit.getPluralName())) {
                    return unit;
                }
                unit = unit.getSubUnit();
            } while (unit != null);
        }
        return null;
    }

    /**
     * Each level adds its per-unit price times its current count. Example: 2 cartons at cost 50
     * plus 9 packs at cost 5 give totalCostPrice 100 + 45 = 145.
     */
    public void resetGrandTotals() {
        double tcp = 0, tsp = 0, tep = 0;
        for (ProductUnit unit = this.unitStructure; unit != null; unit = unit.getSubUnit()) {
            tcp += unit.getTotalCostPrice();
            tsp += unit.getTotalSalesPrice();
            tep += unit.getTotalProfit();
        }
        this.totalCostPrice = tcp;
        this.totalSalesPrice = tsp;
        this.totalExpectedProfit = tep;
    }

    /**
     * Zeroes every level from the head down but leaves the cached totals as they were until
     * resetGrandTotals runs. A null chain throws.
     */
    public void clearQuantity() {
        this.unitStructure.clearQuantity();
    }

    /**
     * The list follows chain order, head first, and is new on each call. Adding to or removing
     * from it doesn't alter the chain, though the unit objects are the same ones.
     */
    public List<ProductUnit> getUnits() {
        ProductUnit unit;
        List<ProductUnit> units = new ArrayList<>();
        for (unit = getUnitStructure(); unit != null; unit = unit.getSubUnit()) {
            units.add(unit);
        }
        return units;
    }

    @Override
    public String toString() {
        return description;
    }
}
