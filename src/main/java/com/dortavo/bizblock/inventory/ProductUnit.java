/*
 * Represents one level of a product's unit chain. It holds a QuantityUnit name pair, how many of
 * this unit make one of its parent, the count now held, per-unit prices and a link to the next
 * smaller unit. Deducting more than is held borrows one parent unit and refills this level to
 * unitQuantity, while adding carries each whole unitQuantity up into the parent. The parent isn't
 * stored: it is found each time by walking the owning ProductRecord's chain with equals, which
 * compares names only. getDifference and the name helpers recurse through the sub-unit links to
 * describe a level and all levels below it.
 */
package com.dortavo.bizblock.inventory;

import com.dortavo.bizblock.util.StringManipulator;

import java.util.Objects;

public class ProductUnit extends QuantityUnit {

    /**
     * Number of this unit that make one unit of the parent level. deductQuantity and
     * restoreQuantity use it as the refill and carry size.
     */
    private double unitQuantity;
    private double currentQuantity;
    private double costPrice;
    private double salesPrice;
    private double profit;
    private String unitType;
    private ProductUnit subUnit;
    private String unitStructureDescription;

    public static final String BALANCED_STOCK = "Balanced Stock";
    public static final String INCOMPATIBLE = "Incompatible Product Units";
    public static final String NULL_PRODUCT_UNIT = "Null Unit";

    public ProductUnit() {

    }

    /**
     * Copies only id, business, the name pair and type. Quantities, prices and the sub-unit link
     * keep their defaults.
     */
    public ProductUnit(QuantityUnit qu) {
        super.setId(qu.getId());
        super.setBusinessId(qu.getBusinessId());
        super.setSingularName(qu.getSingularName());
        super.setPluralName(qu.getPluralName());
        super.setType(qu.getType());
    }

    public double getUnitQuantity() {
        return unitQuantity;
    }

    public void setUnitQuantity(double unitQuantity) {
        this.unitQuantity = unitQuantity;
    }

    public double getCurrentQuantity() {
        return currentQuantity;
    }

    public void setCurrentQuantity(double currentQuantity) {
        this.currentQuantity = currentQuantity;
    }

    public double getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(double costPrice) {
        this.costPrice = costPrice;
    }

    public double getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(double salesPrice) {
        this.salesPrice = salesPrice;
    }

    public double getProfit() {
        return profit;
    }

    public void setProfit(double profit) {
        this.profit = profit;
    }

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public ProductUnit getSubUnit() {
        return subUnit;
    }

    public void setSubUnit(ProductUnit subUnit) {
        this.subUnit = subUnit;
    }

    public String getUnitStructureDescription() {
        return unitStructureDescription;
    }

    public void setUnitStructureDescription(String unitStructureDescription) {
        this.unitStructureDescription = unitStructureDescription;
    }

    /**
     * These three totals are the per-unit value times currentQuantity, so they reflect the count
     * at the moment of the call.
     */
    public double getTotalCostPrice() {
        return costPrice * currentQuantity;
    }

    public double getTotalSalesPrice() {
        return salesPrice * currentQuantity;
    }

    public double getTotalProfit() {
        return profit * currentQuantity;
    }

    /**
     * Starts at the chain head; if this is the head, there is no parent. Otherwise each level's
     * sub-unit is compared with this by name, and the level just above the match is returned.
     */
    public ProductUnit getParentUnit(ProductRecord product) {
        ProductUnit unit = product.getUnitStructure();
        if (this.equals(unit)) {
            return null;
        }
        ProductUnit innerUnit;
        do {
            innerUnit = unit.getSubUnit();
            if (this.equals(innerUnit)) {
                return unit;
            }
            unit = innerUnit;
        } while (unit != null);
        return null;
    }

    public void deductQuantity(ProductRecord product, double quantityToDeduct) {
        // Example: packs with unitQuantity 12 and current 5, deducting 8. One carton is deducted
        // from the parent, 3 remain, the count becomes 12, and the recursive call leaves 9. Larger
        // amounts repeat the borrow on each recursive call until the count covers what remains.
        if (currentQuantity < quantityToDeduct) {
            ProductUnit parentUnitLocal = getParentUnit(product);
            if (parentUnitLocal != null) {
                parentUnitLocal.deductQuantity(product, 1);
                double remainingQuantityToDeduct = quantityToDeduct - currentQuantity;
                // The refill replaces the old count, which was already taken off
                // remainingQuantityToDeduct on the line before.
                currentQuantity = unitQuantity;
                System.out.println("Unit Quantity: " + unitQuantity + "\tCurrent Quantity: " + currentQuantity
                        + "\tRemaining Quantity to Deduct: " + remainingQuantityToDeduct);
                this.deductQuantity(product, remainingQuantityToDeduct);
            } else {
                // The head has no parent to borrow from, so it subtracts directly and its count
                // can fall below zero.
                currentQuantity -= quantityToDeduct;
            }
        } else {
            currentQuantity -= quantityToDeduct;
        }
    }

    public void restoreQuantity(ProductRecord product, double quantityToAdd) {
        ProductUnit parentUnitLocal = getParentUnit(product);
        if (parentUnitLocal != null) {
            // Every whole parent unit's worth is carried into the parent.
            if (this.currentQuantity + quantityToAdd >= this.unitQuantity) {
                // Example: current 9, adding 5, unitQuantity 12. 14 / 12 floors to 1, which is
                // carried into the parent, leaving 14 - 12 = 2 here. The parent's own
                // restoreQuantity may carry further up.
                double carried = Math.floor((currentQuantity + quantityToAdd) / unitQuantity);
                parentUnitLocal.restoreQuantity(product, carried);
                currentQuantity = (currentQuantity + quantityToAdd) - carried * unitQuantity;
            } else {
                currentQuantity += quantityToAdd;
            }
        } else {
            currentQuantity += quantityToAdd;
        }
    }

    /**
     * Same as restoreQuantity; ProductRecord.addQuantity calls restoreQuantity directly.
     */
    public void addQuantity(ProductRecord product, double quantityToAdd) {
        restoreQuantity(product, quantityToAdd);
    }

    /**
     * Recurses down the sub-unit links, so calling it on the head zeroes the whole chain.
     */
    public void clearQuantity() {
        currentQuantity = 0;
        if (subUnit != null) {
            subUnit.clearQuantity();
        }
    }

    public String getUnitName() {
        // Only an exact count of 1 takes the singular name; 0, fractions and negatives take the
        // plural.
        return (currentQuantity == 1 ? this.getSingularName() : this.getPluralName());
    }

    public String getUnitName(double quantity) {
        return (quantity == 1 ? this.getSingularName() : this.getPluralName());
    }

    /**
     * Example: a cartons level over packs holding 9 gives "cartons (9 packs)". Further levels are
     * appended in order, separated by commas. This level's own count only chooses its name and
     * isn't printed here.
     */
    public String getUnitNameWithSubs() {
        String str = this.getUnitName();
        if (subUnit != null) {
            ProductUnit subUnitLocal = subUnit;
            str += " (";
            do {
                str += StringManipulator.formatNumber(subUnitLocal.getCurrentQuantity()) + " ";
                str += subUnitLocal.getUnitName();
                subUnitLocal = subUnitLocal.getSubUnit();
                if (subUnitLocal != null) {
                    str += ", ";
                }
            } while (subUnitLocal != null);
            str += ")";
        }
        return str;
    }

    /**
     * Returns a text describing this minus pu, level by level, or one of the three constants for
     * balance, mismatched units or null input. Both chains are assumed to be the same length; a
     * shorter pu chain gives the null-unit text for its missing level.
     */
    public String getDifference(ProductUnit pu) {
        if (pu != null) {
            if (this.equals(pu)) {
                String result = new String();
                // When the counts are equal at this level, the answer comes from the sub-units
                // alone, or is BALANCED_STOCK if there are none.
                if (this.getCurrentQuantity() == pu.getCurrentQuantity()) {
                    boolean subUnitExisted = false;
                    ProductUnit subUnit1 = getSubUnit(), subUnit2 = pu.getSubUnit();
                    // The sub-unit's difference already takes in the levels below it.
                    if (subUnit1 != null) {
                        subUnitExisted = true;
                        result += subUnit1.getDifference(subUnit2);
                    }
                    if (subUnitExisted) {
                        return result.trim();
                    } else {
                        return BALANCED_STOCK;
                    }
                } else {
                    // diff keeps the sign of this minus pu, and tempDiff is its absolute value,
                    // used only to pick the singular or plural name.
                    double diff = this.getCurrentQuantity() - pu.getCurrentQuantity(), 
                            tempDiff = this.getCurrentQuantity() - pu.getCurrentQuantity();
                    tempDiff = (tempDiff < 0 ? tempDiff * -1 : tempDiff);
                    String unitNameSP = (tempDiff == 1 ? this.getSingularName() : this.getPluralName());
                    result += StringManipulator.formatNumber(diff) + " " + unitNameSP;
                    ProductUnit subUnit1 = getSubUnit(), subUnit2 = pu.getSubUnit();
                    // A gap of exactly one at a level that has sub-units drops this level's text,
                    // leaving only the sub-unit result.
                    if (subUnit1 != null && tempDiff == 1) {
                        result = new String();
                    }
                    if (subUnit1 != null) {
                        String subResult = subUnit1.getDifference(subUnit2);
                        if (!(subResult.equals(BALANCED_STOCK))) {
                            if (result.isEmpty()) {
                                result = subResult;
                            } else {
                                // When this level and the levels below both differ, this level's
                                // figure moves one step toward zero before being joined to the
                                // sub-unit text. The name picked from the original gap is kept.
                                // Example: 4 against 1 cartons, with packs differing by 5, gives
                                // "2 cartons, 5 packs".
                                diff = (diff < 0 ? diff + 1 : (diff > 0 ? diff - 1 : diff));
                                result = StringManipulator.formatNumber(diff) + " " + unitNameSP;
                                result += ", " + subResult;
                            }
                        }
                    }
                    return result.trim();
                }
            } else {
                return INCOMPATIBLE;
            }
        } else {
            return NULL_PRODUCT_UNIT;
        }
    }

    @Override
    public String toString() {
        // Prints the count followed by getUnitNameWithSubs, e.g. "2 cartons (9 packs)".
        return StringManipulator.formatNumber(this.getCurrentQuantity()) + " " + this.getUnitNameWithSubs();
    }

    @Override
    public boolean equals(Object obj) {
        // Two units are equal when their singular names match or their plural names match; counts,
        // prices and links aren't compared. This is what lets getParentUnit and getDifference find
        // the same level in different chains.
        if (obj instanceof ProductUnit) {
            ProductUnit productUnit = (ProductUnit) obj;
            return (this.getSingularName().equals(productUnit.getSingularName()))
                    || (this.getPluralName().equals(productUnit.getPluralName()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 47 * hash + (int) (Double.doubleToLongBits(this.costPrice) ^ (Double.doubleToLongBits(this.costPrice) >>> 32));
        hash = 47 * hash + (int) (Double.doubleToLongBits(this.salesPrice) ^ (Double.doubleToLongBits(this.salesPrice) >>> 32));
        hash = 47 * hash + (int) (Double.doubleToLongBits(this.profit) ^ (Double.doubleToLongBits(this.profit) >>> 32));
        hash = 47 * hash + Objects.hashCode(this.unitType);
        return hash;
    }

}
