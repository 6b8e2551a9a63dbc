package com.dortavo.bizblock.business;

import java.io.Serializable;
import java.util.Date;

/**
 * A business that uses the program, one row of the business table. This install's licence file
 * holds the business as XML.
 */
public class Business implements Serializable {

    /**
     * Java serialization checks this value. Changing it makes earlier serialized Business objects
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The password AppDAO encrypts and decrypts this install's licence.txt and app.txt with. It is
     * a value of this project's own; it opens only files written with it.
     */
    public static final char[] LICENCEKEY = { 'I', 'g', 'D', 'b', 'P', '8', '6', 'k', 'Z', 'r', 'H', '7',
                                              'v', 'n', 'K', 'Q', '7', '3', 'F', 'B', 'R', 'G', '3', 'r' };

    /**
     * The business id. Users, client apps and expenditure types are all looked up by this value as
     * their businessId.
     */
    private int id;
    private String name;
    private String description;
    private String address;
    private String city;
    private String country;
    private String phoneNumber;
    private String type;
    /**
     * The setters keep the Date reference passed in and do not copy it, so the caller's later
     * changes show through.
     */
    private Date dateCreated;
    private Date datePaid;
    private Date expiryDate;
    /**
     * "Trial", "Paid", "Expired" or "Suspended", from the status column.
     */
    private String subscriptionStatus;
    /**
     * The picture file name, from the pictureFileName column.
     */
    private String businessLogo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDatePaid(Date datePaid) {
        this.datePaid = datePaid;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setSubscriptionStatus(String subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public void setBusinessLogo(String businessLogo) {
        this.businessLogo = businessLogo;
    }

}
