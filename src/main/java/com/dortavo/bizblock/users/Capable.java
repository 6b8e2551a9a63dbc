/*
 * Defines the privilege labels a user can hold, plus a minimal user contract: a profile picture
 * getter and a privilege setter. Each privilege is a plain text label rather than an enum value,
 * so its exact string is what identifies it.
 */
package com.dortavo.bizblock.users;

public interface Capable {

    final String ALL_PRIVILEGES = "All Privileges";
    final String VIEW_SETTINGS = "View Settings";
    final String GENERATE_PIN = "Generate Pin";
    final String CREATE_DESKTOP_APP = "Create Desktop App";
    final String INPUT_PURCHASES = "Input Purchases";
    final String VIEW_SALES = "View Sales Records";
    final String VIEW_CASH = "View Cash Records";
    final String VIEW_INVOICE = "View Invoice Records";
    final String VIEW_STOCK = "View Stock Report";
    final String VIEW_CUSTOMERS = "View Customers";
    final String VIEW_REPORTS = "View Reports";
    final String VIEW_INVENTORY = "View Inventory";
    final String USE_CASHIER_APP = "Use Cashier App";
    final String VIEW_PRODUCT_HISTORY = "View Product History";
    final String VIEW_STOCK_HISTORY = "View Stock History";
    final String VIEW_ACTIVITY_LOGS = "View Activity Log";
    final String VIEW_ERROR_LOGS = "View Error Logs";
    final String CREATE_CATEGORIES = "Create Categories";
    final String VIEW_PAYMENT_METHODS = "View Payment Methods";
    final String PRINT_PRODUCT_LABELS = "Print Product Labels";

    /**
     * Lists all twenty constants above, in an order that differs from their declarations
     * (INPUT_PURCHASES and VIEW_INVOICE, for instance, sit near the end); as interface fields
     * these are implicitly public, static and final.
     */
    final String[] PRIVILEGES = { ALL_PRIVILEGES, VIEW_SETTINGS, GENERATE_PIN, CREATE_DESKTOP_APP, VIEW_SALES,
                                    VIEW_CASH, VIEW_STOCK, VIEW_CUSTOMERS, VIEW_REPORTS, VIEW_INVENTORY, USE_CASHIER_APP,
                                    VIEW_PRODUCT_HISTORY, VIEW_STOCK_HISTORY, VIEW_ACTIVITY_LOGS, VIEW_ERROR_LOGS,
                                    CREATE_CATEGORIES, INPUT_PURCHASES, VIEW_PAYMENT_METHODS, VIEW_INVOICE,
                                    PRINT_PRODUCT_LABELS};

    String getProfilePicture();
    /**
     * Receives an array of privilege labels such as those in PRIVILEGES.
     */
    void setPrivileges(String[] privileges);
}
