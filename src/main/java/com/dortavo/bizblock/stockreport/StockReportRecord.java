/*
 * Holds one product's stock report for a business: opening, added, sold, closing and physical
 * stock, plus the report date and a last-updated time. getQuantityAdded and getQuantitySold total
 * the added-stock logs or sales records into a copy of the product's unit hierarchy. They match
 * each entry's unit name against each level's singular or plural name, then return the copy's text
 * form. correctClosingStock and correctOpeningStock derive one end of the period from the other.
 * They load the product through InventoryDAO, put a copy of the known stock in as its unit
 * structure, and replay the period's sales and additions forwards or backwards. Failed lookups and
 * exceptions are swallowed, which yields null or leaves the record unchanged.
 */
package com.dortavo.bizblock.stockreport;

import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.inventory.ProductUnit;
import com.dortavo.bizblock.sales.SalesRecord;

import java.sql.Date;
import java.util.List;

public class StockReportRecord {

    private int businessid;
    private int productid;
    private String description;

    /**
     * Each stock value is a ProductUnit tree: a top unit with a chain of sub-units, each level
     * carrying its own quantity; openingStock and closingStock are also overwritten by the
     * correction methods below.
     */
    private ProductUnit openingStock;
    private List<AddedStocksLog> addedStock;
    private List<SalesRecord> salesRecords;

    private ProductUnit closingStock;
    private ProductUnit physicalStock;

    /**
     * reportDate is a date-only java.sql.Date, while lastUpdated is a full java.util.Date
     * timestamp.
     */
    private Date reportDate;
    private java.util.Date lastUpdated;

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

    public Date getReportDate() {
        return reportDate;
    }

    public void setReportDate(Date reportDate) {
        this.reportDate = reportDate;
    }

    public java.util.Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(java.util.Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public ProductUnit getOpeningStock() {
        return openingStock;
    }

    public void setOpeningStock(ProductUnit openingStock) {
        this.openingStock = openingStock;
    }

    public ProductUnit getClosingStock() {
        return closingStock;
    }

    public void setClosingStock(ProductUnit closingStock) {
        this.closingStock = closingStock;
    }

    public ProductUnit getPhysicalStock() {
        return physicalStock;
    }

    public void setPhysicalStock(ProductUnit physicalStock) {
        this.physicalStock = physicalStock;
    }

    public List<AddedStocksLog> getAddedStock() {
        return addedStock;
    }

    public void setAddedStock(List<AddedStocksLog> addedStock) {
        this.addedStock = addedStock;
    }

    public List<SalesRecord> getSalesRecords() {
        return salesRecords;
    }

    public void setSalesRecords(List<SalesRecord> salesRecords) {
        this.salesRecords = salesRecords;
    }

    /**
     * Returns null when no unit hierarchy can be found, when addedStock is null, or when it is
     * empty; otherwise it returns the text of a fresh hierarchy holding the summed additions per
     * level.
     */
    public String getQuantityAdded(){
        // The hierarchy serves only as a template of unit names and levels; closingStock is tried
        // first, then openingStock, then the stored product.
        ProductUnit productUnitLocal = (closingStock != null) ? closingStock : openingStock;

        if(productUnitLocal == null) {
            try {
                // If getProductOrNull returns null, calling getUnitStructure throws, the catch
                // swallows it, productUnitLocal stays null and the method returns null.
                productUnitLocal = InventoryDAO.getProductOrNull(this.businessid, this.productid)
                        .getUnitStructure();
            } catch (Exception e) {
            }
        }

        if(productUnitLocal != null && addedStock != null){
            if(addedStock.isEmpty()){
                return null;
            }
            // The top unit and every sub-unit are new objects, so the increments below never touch
            // the record's own stock trees.
            ProductUnit unitLocal = new ProductUnit(productUnitLocal);
            unitLocal.setType(productUnitLocal.getType());
            unitLocal.setSubUnit(checkAndGenerateSubUnit(productUnitLocal));
            for (AddedStocksLog asl : addedStock) {
                String addedUnit = asl.getUnitAdded();
                // Example: for a hierarchy carton/cartons over pack/packs, logs of 2 cartons and 3
                // packs add 2 to the top level and 3 to the pack level; no conversion between
                // levels happens here.
                if (addedUnit.equals(unitLocal.getSingularName())
                        || addedUnit.equals(unitLocal.getPluralName())) {
                    unitLocal.setCurrentQuantity(unitLocal.getCurrentQuantity() + asl.getQuantityAdded());
                } else {
                    ProductUnit localSubUnit = unitLocal.getSubUnit();
                    // Walk down the sub-unit chain; unknown units are skipped
                    while(localSubUnit != null) {
                        System.out.println("AddedUnit: " + addedUnit + "\t LocalSubUnit: " + localSubUnit);
                        if (addedUnit.equals(localSubUnit.getSingularName())
                                || addedUnit.equals(localSubUnit.getPluralName())) {
                            localSubUnit.setCurrentQuantity(localSubUnit.getCurrentQuantity() + asl.getQuantityAdded());
                            break;
                        } else {
                            localSubUnit = localSubUnit.getSubUnit();
                            
                            if(localSubUnit == null) break;
                        }
                    }
                }
            }
            return unitLocal.toString();
        }
        return null;
    }

    /**
     * Works the same way as getQuantityAdded but over salesRecords, using each record's unit and
     * quantity; a null or empty list, or no hierarchy, gives null.
     */
    public String getQuantitySold(){
        ProductUnit productUnitLocal = (closingStock != null) ? closingStock : openingStock;

        if(productUnitLocal == null) {
            try {
                productUnitLocal = InventoryDAO.getProductOrNull(this.businessid, this.productid)
                        .getUnitStructure();
            } catch (Exception e) {
            }
        }

        if(productUnitLocal != null && salesRecords != null){
            if(salesRecords.isEmpty()){
                return null;
            }
            ProductUnit unitLocal = new ProductUnit(productUnitLocal);
            unitLocal.setType(productUnitLocal.getType());
            unitLocal.setSubUnit(checkAndGenerateSubUnit(productUnitLocal));
            for(SalesRecord salesRecord:salesRecords){
                String salesUnit = salesRecord.getUnit();
                if(salesUnit.equals(unitLocal.getSingularName())
                        || salesUnit.equals(unitLocal.getPluralName())){
                    unitLocal.setCurrentQuantity(unitLocal.getCurrentQuantity() + salesRecord.getQuantity());
                }else{
                    ProductUnit localSubUnit = unitLocal.getSubUnit();
                    // Descends one level per mismatch; a sale whose unit matches no level is not
                    // counted anywhere.
                    while(localSubUnit != null){
                        if(salesUnit.equals(localSubUnit.getSingularName())
                                || salesUnit.equals(localSubUnit.getPluralName())){
                            localSubUnit.setCurrentQuantity(localSubUnit.getCurrentQuantity() + salesRecord.getQuantity());
                            break;
                        }else{
                            localSubUnit = localSubUnit.getSubUnit();

                            if(localSubUnit == null) break;
                        }
                    }
                }
            }
            return unitLocal.toString();
        }
        return null;
    }

    /**
     * Recursively rebuilds the sub-unit chain below pu with the copy constructor plus its type,
     * returning null at the bottom level, which ends the recursion; current quantity is not set
     * explicitly here, unlike the variant below.
     */
    private ProductUnit checkAndGenerateSubUnit(ProductUnit pu){
        if(pu.getSubUnit() != null){
            ProductUnit subUnit = new ProductUnit(pu.getSubUnit());
            subUnit.setType(pu.getSubUnit().getType());
            subUnit.setSubUnit(checkAndGenerateSubUnit(pu.getSubUnit()));
            return subUnit;
        }
        return null;
    }

    /**
     * Same recursive copy, but each level also carries over its current quantity so the correction
     * methods start from the real stock counts.
     */
    private ProductUnit checkAndGenerateSubUnitWithCurrentQuantity(ProductUnit pu){
        if(pu.getSubUnit() != null){
            ProductUnit subUnit = new ProductUnit(pu.getSubUnit());
            subUnit.setType(pu.getSubUnit().getType());
            subUnit.setCurrentQuantity(pu.getSubUnit().getCurrentQuantity());
            subUnit.setSubUnit(checkAndGenerateSubUnitWithCurrentQuantity(pu.getSubUnit()));
            return subUnit;
        }
        return null;
    }

    /**
     * Computes closing stock as opening stock with each sale deducted and each added log added.
     * Nothing happens unless openingStock is non-null and the product exists; any exception leaves
     * closingStock at its previous value.
     */
    public void correctClosingStock(List<AddedStocksLog> addedStocksLogs, List<SalesRecord> salesRecords){
        if(openingStock != null){
            // Copy of openingStock with quantities and prices, including all sub-unit counts, so
            // changing the product's structure below does not change openingStock itself.
            ProductUnit openingStockLocal = new ProductUnit(openingStock);
            openingStockLocal.setType(openingStock.getType());
            openingStockLocal.setUnitQuantity(openingStock.getUnitQuantity());
            openingStockLocal.setCurrentQuantity(openingStock.getCurrentQuantity());
            openingStockLocal.setSubUnit(checkAndGenerateSubUnitWithCurrentQuantity(openingStock));
            openingStockLocal.setSalesPrice(openingStock.getSalesPrice());
            openingStockLocal.setCostPrice(openingStock.getCostPrice());
            openingStockLocal.setProfit(openingStock.getProfit());

            try {
                ProductRecord product = InventoryDAO.getProductOrNull(this.businessid, this.productid);
                if(product != null){
                    try {
                        // The first sub-unit's unit quantity comes from the product's current
                        // structure rather than the stored opening stock; if either side lacks a
                        // sub-unit, the NullPointerException is ignored and the copied value
                        // stays.
                        openingStockLocal.getSubUnit()
                                .setUnitQuantity(
                                        product.getUnitStructure()
                                                .getSubUnit()
                                                .getUnitQuantity()
                                );
                    }catch(NullPointerException npe){}
                    // The fetched product acts as the calculator: its structure is replaced by the
                    // copy, then its deduct and add methods apply each entry by unit name before
                    // the result is read back.
                    product.setUnitStructure(openingStockLocal);
                    for(SalesRecord salesRecord:salesRecords){
                        product.deductQuantity(salesRecord.getUnit(), salesRecord.getQuantity());
                    }
                    for(AddedStocksLog addedStocksLog:addedStocksLogs){
                        product.addQuantity(addedStocksLog.getUnitAdded(), addedStocksLog.getQuantityAdded());
                    }
                    this.closingStock = product.getUnitStructure();
                }
            }catch(Exception e){}
        }
    }

    /**
     * Inverse of correctClosingStock: starts from closingStock, adds each sale back and deducts
     * each added log, so opening equals closing plus sales minus additions. It needs a non-null
     * closingStock and an existing product; otherwise openingStock is unchanged.
     */
    public void correctOpeningStock(List<AddedStocksLog> addedStocksLogs, List<SalesRecord> salesRecords){
        if(closingStock != null){
            ProductUnit closingStockLocal = new ProductUnit(closingStock);
            closingStockLocal.setType(closingStock.getType());
            closingStockLocal.setUnitQuantity(closingStock.getUnitQuantity());
            closingStockLocal.setCurrentQuantity(closingStock.getCurrentQuantity());
            closingStockLocal.setSubUnit(checkAndGenerateSubUnitWithCurrentQuantity(closingStock));
            closingStockLocal.setSalesPrice(closingStock.getSalesPrice());
            closingStockLocal.setCostPrice(closingStock.getCostPrice());
            closingStockLocal.setProfit(closingStock.getProfit());

            try {
                ProductRecord product = InventoryDAO.getProductOrNull(this.businessid, this.productid);
                if(product != null){
                    // Same sub-unit quantity override as in correctClosingStock, taken from the
                    // product's current structure and skipped when no sub-unit exists.
                    try {
                        closingStockLocal.getSubUnit()
                                .setUnitQuantity(
                                        product.getUnitStructure()
                                                .getSubUnit()
                                                .getUnitQuantity()
                                );
                    }catch(NullPointerException npe){}
                    product.setUnitStructure(closingStockLocal);
                    for(SalesRecord salesRecord:salesRecords){
                        product.addQuantity(salesRecord.getUnit(), salesRecord.getQuantity());
                    }
                    for(AddedStocksLog addedStocksLog:addedStocksLogs){
                        product.deductQuantity(addedStocksLog.getUnitAdded(), addedStocksLog.getQuantityAdded());
                    }
                    this.openingStock = product.getUnitStructure();
                }
            }catch(Exception e){}
        }
    }
}
