package com.dortavo.bizblock.inventory;

/**
 * A unit a quantity can be counted in, one row of the quantity_units table: singularName is
 * stored in the unit column and pluralName in the units column. Units with businessId 0 are shared
 * by every business.
 */
public class QuantityUnit {

    private int id;
    private int businessId;
    /**
     * ProductUnit.equals compares this together with pluralName, and a match on either name makes
     * two product units equal.
     */
    private String singularName;
    private String pluralName;
    private String type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    /**
     * ProductUnit uses this name for a count of exactly 1 and pluralName otherwise.
     */
    public String getSingularName() {
        return singularName;
    }

    public void setSingularName(String singularName) {
        this.singularName = singularName;
    }

    public String getPluralName() {
        return pluralName;
    }

    public void setPluralName(String pluralName) {
        this.pluralName = pluralName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
