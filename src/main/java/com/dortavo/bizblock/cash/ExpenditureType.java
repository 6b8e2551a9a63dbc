package com.dortavo.bizblock.cash;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named kind of expenditure a business has used in its cash book, one row of the
 * expenditure_types table. The id is made by the database.
 */
@Entity
@Table(name = "expenditure_types")
public class ExpenditureType implements Serializable {

    /**
     * Kept fixed so serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 on a new instance until the database assigns it when the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;

    /**
     * Only written here. The DAO selects rows by this column.
     */
    private int businessId;

    private String name;

    private String createdBy;

    private Timestamp dateCreated;

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setDateCreated(Timestamp dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * The name, as the expenditure type field's autocompletion shows it.
     */
    @Override
    public String toString() {
        return name;
    }

}
