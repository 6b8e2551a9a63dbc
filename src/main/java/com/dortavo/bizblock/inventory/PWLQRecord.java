/*
 * JPA entity for one row of the table named by LOW_QUANTITIES, keyed by sn. Each row records, for
 * a business, a product description, its quantity with a unit description, and when it was
 * recorded. The public string constants hold the table name and each field's name as text.
 */
package com.dortavo.bizblock.inventory;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The table name refers to the constant, so changing LOW_QUANTITIES changes the mapped table.
 */
@Entity
@Table(name = PWLQRecord.LOW_QUANTITIES)
public class PWLQRecord implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * No generation strategy is declared, so the key is whatever value is set on the object before
     * it is saved.
     */
    @Id
    private int sn;

    private int businessId;

    private String productDescription;

    /**
     * Stored as a double, so quantities may be fractional.
     */
    private double quantity;

    private String unitStructureDescription;

    private Timestamp dateRecorded;

    public static final String LOW_QUANTITIES = "low_quantities";
    public static final String SN = "sn";
    public static final String BUSINESS_ID = "businessId";
    public static final String PRODUCT_DESCRIPTION = "productDescription";
    public static final String QUANTITY = "quantity";
    public static final String UNIT_STRUCTURE_DESCRIPTION = "unitStructureDescription";
    public static final String DATE_RECORDED = "dateRecorded";

    public int getSn()
    {
        return sn;
    }

    public int getBusinessId()
    {
        return businessId;
    }

    public void setBusinessId(int businessId)
    {
        this.businessId = businessId;
    }

    public void setSn(int sn)
    {
        this.sn = sn;
    }

    public String getProductDescription()
    {
        return productDescription;
    }

    public void setProductDescription(String productDescription)
    {
        this.productDescription = productDescription;
    }

    public double getQuantity()
    {
        return quantity;
    }

    public void setQuantity(double quantity)
    {
        this.quantity = quantity;
    }

    public String getUnitStructureDescription()
    {
        return unitStructureDescription;
    }

    public void setUnitStructureDescription(String unitStructureDescription)
    {
        this.unitStructureDescription = unitStructureDescription;
    }

    public Timestamp getDateRecorded()
    {
        return dateRecorded;
    }

    public void setDateRecorded(Timestamp dateRecorded)
    {
        this.dateRecorded = dateRecorded;
    }

}
