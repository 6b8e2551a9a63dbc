package com.dortavo.bizblock.invoices;

import com.dortavo.bizblock.sales.SalesRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The head of one sale, one row of the invoice_records table. invoiceNo is stored in the
 * invoiceNumber column and totalAmount in the totalPrice column. The lines of the sale are the
 * invoiceItems; the table holds no lines, so an invoice read from the database has none.
 */
public class Invoice {

    /**
     * Together with businessId this identifies the row for InvoiceDAO.setInvoiceSynchronized. The
     * update methods also match on invoiceNo.
     */
    private String serialNumber;
    /**
     * Numbers made by InvoiceDAO.generateNextInvoiceNumber have the form "<applicationId>-S-<n>".
     * The DAO parses the third dash-separated field as an integer, so a number of another shape
     * breaks that parsing.
     */
    private String invoiceNo;
    private int businessId;
    private String customerName;
    private String customerAddress;
    private String customerPhoneNumber;
    private String staffId;
    private String modeOfPayment;
    private double amountPaid;
    /**
     * Balance, discount, tax and the totals are stored as given. Nothing here keeps balance equal
     * to totalAmount minus amountPaid.
     */
    private double balance;
    private double discount;
    private double totalAmount;
    private double netProfit;
    private double tax;
    /**
     * Must be set before InvoiceDAO.insertInvoice, which reads its time and fails on null.
     */
    private Date dateCreated;
    private Date dateEdited;
    /**
     * Voucher invoices are left out when InvoiceDAO picks the next invoice number.
     */
    private boolean voucher;
    /**
     * Spelt with a k because the field name travels in the invoice's XML; the column is
     * synchronized.
     */
    private boolean synkronized;
    private boolean voided;
    private List<InvoiceItem> invoiceItems = new ArrayList<>();

    /**
     * Fields start at Java defaults: text and dates null, amounts 0, flags false, and items an
     * empty list.
     */
    public Invoice() {

    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public int getBusinessId() {
        return businessId;
    }

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerAddress() {
        return customerAddress;
    }

    public void setCustomerAddress(String customerAddress) {
        this.customerAddress = customerAddress;
    }

    public String getCustomerPhoneNumber() {
        return customerPhoneNumber;
    }

    public void setCustomerPhoneNumber(String customerPhoneNumber) {
        this.customerPhoneNumber = customerPhoneNumber;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }

    public String getModeOfPayment() {
        return modeOfPayment;
    }

    public void setModeOfPayment(String modeOfPayment) {
        this.modeOfPayment = modeOfPayment;
    }

    public double getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(double amountPaid) {
        this.amountPaid = amountPaid;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public double getNetProfit() {
        return netProfit;
    }

    public void setNetProfit(double netProfit) {
        this.netProfit = netProfit;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Overridden by invoices that also prepare the date as printed text.
     */
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateEdited() {
        return dateEdited;
    }

    public void setDateEdited(Date dateEdited) {
        this.dateEdited = dateEdited;
    }

    public boolean isVoucher() {
        return voucher;
    }

    public void setVoucher(boolean voucher) {
        this.voucher = voucher;
    }

    public boolean isSynkronized() {
        return synkronized;
    }

    public void setSynkronized(boolean synkronized) {
        this.synkronized = synkronized;
    }

    public boolean isVoided() {
        return voided;
    }

    public void setVoided(boolean voided) {
        this.voided = voided;
    }

    /**
     * Returns the held list, not a copy, so adding to it changes this invoice.
     */
    public List<InvoiceItem> getInvoiceItems() {
        return invoiceItems;
    }

    /**
     * Keeps the list passed, not a copy. A null list is replaced by an empty one, so the items are
     * never null.
     */
    public void setInvoiceItems(List<InvoiceItem> invoiceItems) {
        this.invoiceItems = (invoiceItems != null) ? invoiceItems : new ArrayList<>();
    }

    /**
     * One line of the invoice: a quantity of one product in one unit.
     */
    public class InvoiceItem {

        private int productId;
        private String productDescription;
        private String unit;
        private double quantity;
        private double unitPrice;
        private double totalPrice;

        /**
         * InvoiceItem is an inner class, so every instance is created through an enclosing
         * Invoice, as in invoice.new InvoiceItem().
         */
        public InvoiceItem() {

        }

        /**
         * The line a stored sales record of the invoice stands for. The record's sales price is
         * the unit price and its quantity price the line total.
         */
        public InvoiceItem(Invoice invoice, SalesRecord salesRecord) {
            this.productId = salesRecord.getProductid();
            this.productDescription = salesRecord.getDescription();
            this.unit = salesRecord.getUnit();
            this.quantity = salesRecord.getQuantity();
            this.unitPrice = salesRecord.getSalesPrice();
            // The line total is copied, not recomputed from quantity times unit price. A record
            // with quantity 3, price 2.50 and quantity price 7.00 keeps 7.00.
            this.totalPrice = salesRecord.getQuantityPrice();
        }

        public int getProductId() {
            return productId;
        }

        public void setProductId(int productId) {
            this.productId = productId;
        }

        public String getProductDescription() {
            return productDescription;
        }

        public void setProductDescription(String productDescription) {
            this.productDescription = productDescription;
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

        public double getUnitPrice() {
            return unitPrice;
        }

        public void setUnitPrice(double unitPrice) {
            this.unitPrice = unitPrice;
        }

        public double getTotalPrice() {
            return totalPrice;
        }

        public void setTotalPrice(double totalPrice) {
            this.totalPrice = totalPrice;
        }

    }

}
