package com.dortavo.bizblock.users;

import com.dortavo.bizblock.business.Business;

import java.io.Serializable;
import java.util.Date;

/**
 * A person who signs in to the business, one row of the users table. The password is never held
 * here. privileges are stored in the abilities column as XStream text, and userType is one of
 * "Business Owner", "Prime Admin", "Cashier" or "Disabled".
 */
public class User implements Capable, Serializable {

    /**
     * Changing this value makes instances serialized with the current value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String userName;
    private String email;
    private String name;
    /**
     * getUnsynchronizedUsers leaves out users whose type is exactly "Disabled".
     */
    private String userType;
    /**
     * The file name stored in the profilePictureFileName column.
     */
    private String profilePicture;
    private String phoneNumber;
    /**
     * createAccount reads the business id from this, so it must be set before an account is
     * created.
     */
    private Business business;
    /**
     * The getter and setter pass this array by reference with no copy, so changing an element
     * changes this user's privileges.
     */
    private String[] privileges;
    private boolean verified;
    /**
     * Spelt with a k because the field name travels in the user's XML; the column is synchronized.
     */
    private boolean synkronized;
    /**
     * Must be set before createAccount, which turns it into a SQL timestamp.
     */
    private Date dateTimeCreated;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    @Override
    public String getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public String[] getPrivileges() {
        return privileges;
    }

    @Override
    public void setPrivileges(String[] privileges) {
        this.privileges = privileges;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isSynkronized() {
        return synkronized;
    }

    public void setSynkronized(boolean synkronized) {
        this.synkronized = synkronized;
    }

    public Date getDateTimeCreated() {
        return dateTimeCreated;
    }

    public void setDateTimeCreated(Date dateTimeCreated) {
        this.dateTimeCreated = dateTimeCreated;
    }

}
