/*
 * Mutable record of one service order that carries values between code and the service_orders
 * table without checking or deriving any of them. Setters keep what they are given, and getters
 * hand it back unchanged. The money fields do not update one another, so a caller that changes one
 * amount must set any related amount itself.
 */
package com.dortavo.bizblock.services;

import java.util.Date;

/**
 * A customer's order for a service, one row of the service_orders table. The ticketId is made
 * by the database; staff is stored in the staffId column and dateEdited in the dateUpdated column.
 */
public class ServiceOrder {

    private int businessId;
    /**
     * Stays 0 until setTicketId is called, as with any fresh int field.
     */
    private int ticketId;
    private String appId;
    private String customerPhoneNumber;
    private String customerName;
    /**
     * Free text: any string, including null, is kept, and no set of allowed statuses is checked
     * here.
     */
    private String status;
    private Date orderDate;
    /**
     * May be null or earlier than orderDate, because nothing here compares the two dates.
     */
    private Date returnDate;
    private String staff;
    /**
     * All amounts are doubles, so sums can drift by binary rounding; for example, 0.1 + 0.2 gives
     * 0.30000000000000004.
     */
    private double totalPrice;
    private double amountPaid;
    /**
     * Not worked out from the other amounts. With totalPrice 100, amountPaid 60 and discount 10,
     * this still holds whatever was last set, not 30.
     */
    private double balance;
    private double discount;
    private double otherCharges;
    /**
     * Either this text or otherCharges may be set without the other.
     */
    private String otherChargesDescription;
    /**
     * dateCreated and dateEdited are separate from orderDate, and setting one leaves the others as
     * they were.
     */
    private Date dateCreated;
    private Date dateEdited;

    public void setBusinessId(int businessId) {
        this.businessId = businessId;
    }

    public int getTicketId() {
        return ticketId;
    }

    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCustomerPhoneNumber() {
        return customerPhoneNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public Date getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(Date returnDate) {
        this.returnDate = returnDate;
    }

    public String getStaff() {
        return staff;
    }

    public void setStaff(String staff) {
        this.staff = staff;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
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

    public double getOtherCharges() {
        return otherCharges;
    }

    public void setOtherCharges(double otherCharges) {
        this.otherCharges = otherCharges;
    }

    public String getOtherChargesDescription() {
        return otherChargesDescription;
    }

    public void setOtherChargesDescription(String otherChargesDescription) {
        this.otherChargesDescription = otherChargesDescription;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateEdited() {
        return dateEdited;
    }

    public void setDateEdited(Date dateEdited) {
        this.dateEdited = dateEdited;
    }

}
