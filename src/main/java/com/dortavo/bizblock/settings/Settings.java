/*
 * Maps one row of the settings table to a JPA entity, keyed by businessId, so each business has at
 * most one row. The row holds that business's receipt, tax, contact and sales options, plus
 * dateModified and modifiedBy, which the entity stores as given and never fills in itself. The
 * business field is not stored, so whoever loads a row must attach it. The string constants repeat
 * the table name and field names, and SETTINGS is the one the @Table annotation uses.
 * allowZeroStockSales is the only nullable flag, and its getter reads null as true.
 */
package com.dortavo.bizblock.settings;

import com.dortavo.bizblock.business.Business;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Entity class that represents the settings of all businesses in the system.
 * <p>
 * Exclusive of all the attributes are the businessId which is the pk and the
 * dateModified which is timestamp indicating the last modified date of the
 * entry.
 *
 */
@Entity
@Table(name = Settings.SETTINGS)
public class Settings implements Serializable {

    /**
     * Version number used by Java serialization, since the entity implements Serializable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Primary key, and the id that em.find looks up, so two Settings objects with the same
     * businessId refer to the same row.
     */
    @Id
    private int businessId;
    private String logo;
    private String receiptFootNote;
    /**
     * Primitive double, so a new object reads 0.0 until it is set.
     */
    private double taxPercent;
    private String taxName;
    /**
     * Meant to hold INCLUSIVE or EXCLUSIVE, but setTaxType accepts any string.
     */
    private String taxType;
    private String emailAddress;
    private String website;
    private String receiptPhoneNumbers;
    private boolean showCashier;
    private boolean enableCarryForward;
    /**
     * The true default only applies to objects built with new; a loaded row with a null column
     * leaves the field null.
     */
    private Boolean allowZeroStockSales = true; // nullable because of database 
    private boolean requireCashierInvoiceApproval;
    private String invoiceCopies;
    private String logoMarkUp;

    /**
     * Set only through setDateModified, together with modifiedBy; nothing here updates them on
     * change.
     */
    private Timestamp dateModified;
    private String modifiedBy;

    @Transient // This fields should not be auto updated. Must be set manually
    private Business business;

    /**
     * The two tax type values; the letter case matters when taxType is compared against them as
     * strings.
     */
    public static final String INCLUSIVE = "Inclusive";
    public static final String EXCLUSIVE = "Exclusive";

    public static final String SETTINGS = "settings";
    public static final String BUSINESS_ID = "businessId";
    public static final String LOGO = "logo";
    public static final String RECIEPT_FOOTNOTE = "receiptFootNote";
    public static final String TAX_PERCENT = "taxPercent";
    public static final String TAX_NAME = "taxName";
    public static final String EMAIL_ADDRESS = "emailAddress";
    public static final String WEBSITE = "website";
    public static final String RECEIPT_PHONE_NUMBERS = "receiptPhoneNumbers";
    public static final String SHOW_CASHIER = "showCashier";
    public static final String ENABLE_CARRY_FORWARD = "enableCarryForward";
    public static final String ALLOW_ZERO_STOCK_SALES = "allowZeroStockSales"; // can be null
    public static final String REQUIRE_CASHIER_INVOICE_APPROVAL = "requireCashierInvoiceApproval";
    public static final String INVOICE_COPIES = "invoiceCopies";
    public static final String LOGO_MARK_UP = "logoMarkUp";
    public static final String DATE_MODIFIED = "dateModified";
    public static final String MODIFIED_BY = "modifiedBy";

    public int getBusinessId() {
        return this.businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public Timestamp getDateModified() {
        return this.dateModified;
    }

    public void setDateModified(Timestamp dateModified) {
        this.dateModified = dateModified;
    }

    public String getModifiedBy() {
        return this.modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getReceiptFootNote() {
        return receiptFootNote;
    }

    public void setReceiptFootNote(String receiptFootNote) {
        this.receiptFootNote = receiptFootNote;
    }

    public double getTaxPercent() {
        return taxPercent;
    }

    public void setTaxPercent(double taxPercent) {
        this.taxPercent = taxPercent;
    }

    public String getTaxName() {
        return taxName;
    }

    public void setTaxName(String taxName) {
        this.taxName = taxName;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getReceiptPhoneNumbers() {
        return receiptPhoneNumbers;
    }

    public void setReceiptPhoneNumbers(String receiptPhoneNumbers) {
        this.receiptPhoneNumbers = receiptPhoneNumbers;
    }

    public boolean isShowCashier() {
        return showCashier;
    }

    public void setShowCashier(boolean showCashier) {
        this.showCashier = showCashier;
    }

    public boolean isEnableCarryForward() {
        return enableCarryForward;
    }

    public void setEnableCarryForward(boolean enableCarryForward) {
        this.enableCarryForward = enableCarryForward;
    }

    public boolean isAllowZeroStockSales() {
        // Null counts as allowed: null gives true, Boolean.TRUE gives true, and Boolean.FALSE
        // gives false. The null check runs first so that a null is never unboxed.
        return this.allowZeroStockSales == null || this.allowZeroStockSales;
    }

    public void setAllowZeroStockSales(boolean allowZeroStockSales) {
        // Takes a primitive, so once this setter is called the field can never become null again.
        this.allowZeroStockSales = allowZeroStockSales;
    }

    public boolean isRequireCashierInvoiceApproval() {
        return requireCashierInvoiceApproval;
    }

    public void setRequireCashierInvoiceApproval(boolean requireCashierInvoiceApproval) {
        this.requireCashierInvoiceApproval = requireCashierInvoiceApproval;
    }

    public String getInvoiceCopies() {
        return invoiceCopies;
    }

    public void setInvoiceCopies(String invoiceCopies) {
        this.invoiceCopies = invoiceCopies;
    }

    /**
     * @return the logoMarkUp
     */
    public String getLogoMarkUp() {
        return logoMarkUp;
    }

    /**
     * @param logoMarkUp the logoMarkUp to set
     */
    public void setLogoMarkUp(String logoMarkUp) {
        this.logoMarkUp = logoMarkUp;
    }

    /**
     * @return the business
     */
    public Business getBusiness() {
        // Null unless setBusiness was called, because JPA neither loads nor saves this field.
        return business;
    }

    /**
     * @param business the business to set
     */
    public void setBusiness(Business business) {
        this.business = business;
    }

}
