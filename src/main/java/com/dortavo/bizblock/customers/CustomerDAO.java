/*
 * Reads and writes customer rows through JDBC. Each public method opens a fresh connection from
 * DBConfiguration and closes it with try-with-resources. Every query binds its values as
 * parameters, and every read maps rows through the private getCustomer(ResultSet). There are four
 * lookups: one by ID that throws, one by business and ID that throws, and two that return null, by
 * name and by ID. insertCustomerOnDesktop and updateCustomerDebt store false in the synchronized
 * column, getUnsyncCustomers lists the rows still false, and setCustomerRecordSynchronized sets
 * one back to true.
 */
package com.dortavo.bizblock.customers;

import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.RandomNumberGenerator;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Performs the Database Operations on the Customers table. fullName is the table's key and
 * customerId is unique, so a customer is found by either.
 */
public class CustomerDAO {

    /**
     * Maps the current row of rs to a Customer. The caller must have advanced rs to a valid row.
     */
    private static Customer getCustomer(ResultSet rs) throws SQLException {
        // Each column is read by name, so the column order in the table does not matter.
        // getTimestamp gives java.sql.Timestamp values, which the Date fields accept.
        Customer customer = new Customer();
        customer.setCustomerId(rs.getString("customerId"));
        customer.setBusinessId(rs.getInt("businessId"));
        customer.setFullName(rs.getString("fullName"));
        customer.setAddress(rs.getString("address"));
        customer.setPhoneNumber(rs.getString("phoneNumber"));
        customer.setStatus(rs.getString("status"));
        customer.setDebt(rs.getDouble("debt"));
        customer.setMaxDebt(rs.getDouble("maxDebt"));
        customer.setDateTime(rs.getTimestamp("dateTime"));
        customer.setDateTimeEdited(rs.getTimestamp("dateTimeEdited"));
        customer.setSynkronized(rs.getBoolean("synchronized"));
        return customer;
    }

    /**
     * Returns every customer of the business in the order the database yields them, since the
     * query has no ORDER BY. When the business has none, the result is an empty list, not null.
     */
    public static List<Customer> getCustomers(int businessId) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CUSTOMERS + " WHERE " + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            ResultSet rs = pst.executeQuery();
            List<Customer> customers = new ArrayList<>();
            while (rs.next()) {
                customers.add(getCustomer(rs));
            }
            return customers;
        } //end of Connection
    }

    /**
     * Returns the customer with this ID or throws IllegalArgumentException if none exists. It is
     * not limited to a single business.
     */
    public static Customer getCustomer(String customerId) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        // Delegates to the lookup that returns null and turns null into the exception, so callers
        // that expect a customer need no null check.
        Customer customer = getCustomerByIdOrNull(customerId);
        if (customer == null) {
            throw new IllegalArgumentException("The customer with ID: " + customerId + " does not exist.");
        }
        return customer;
    }

    /**
     * Both the ID and businessId must match, or IllegalArgumentException is thrown.
     */
    public static Customer getCustomer(int businessId, String customerId) throws SQLException,
            IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        // A customer of another business with the same ID is reported as missing, because the
        // WHERE clause also requires businessId.
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CUSTOMERS + " WHERE "
                    + "businessId" + " = ? AND " + "customerId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, customerId);
            ResultSet rs = pst.executeQuery();
            // Because customerId is unique, at most one row matches, and only the first is read.
            if (rs.next()) {
                return getCustomer(rs);
            } else {
                throw new IllegalArgumentException("The customer with ID: " + customerId + " does not exist.");
            }
        } //end of Connection
    }

    /**
     * Looks the customer up by full name within the business; null when there is none, as for an
     * invoice made out to a name never stored.
     */
    public static Customer getCustomerOrNull(String fullName, int businessId) throws SQLException,
            IOException, IllegalArgumentException, ClassNotFoundException {
        // Note the parameter order: name first, then businessId. This is the reverse of
        // getCustomer(int, String).
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CUSTOMERS + " WHERE "
                    + "businessId" + " = ? AND " + "fullName" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, fullName);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return getCustomer(rs);
            }
            return null;
        } //end of Connection
    }

    /**
     * Searches all businesses, not just one. This lets generateCustomerId check that an ID is free
     * across the whole table.
     */
    private static Customer getCustomerByIdOrNull(String customerId) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CUSTOMERS + " WHERE " + "customerId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, customerId);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return getCustomer(rs);
            }
            return null;
        } //end of Connection
    }

    /**
     * Draws the client application ID, a dash and six random alphanumeric characters until no
     * stored customer uses the ID, as DebtHistoryDAO does for its records. The ID is only known to
     * be free at the moment it is checked.
     */
    public static String generateCustomerId(ClientApp clientApp) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        String clientAppId = clientApp.getApplicationId();
        String customerId;
        // Each pass makes a fresh candidate and opens its own connection to test it. The loop ends
        // at the first candidate that no row holds.
        do {
            customerId = clientAppId + "-" + RandomNumberGenerator.
                    generateRandomAlphanumericCharacters(6, false);
        } while (getCustomerByIdOrNull(customerId) != null);
        return customerId;
    }

    /**
     * A full name already stored throws SQLIntegrityConstraintViolationException. The record
     * starts unsynchronized, with no edit time.
     */
    public static boolean insertCustomerOnDesktop(Customer customer) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO " + TableConstants.CUSTOMERS + " (" + "customerId" + ", "
                    + "businessId" + ", " + "fullName" + ", " + "address" + ", " + "phoneNumber" + ", "
                    + "status" + ", " + "debt" + ", " + "maxDebt" + ", " + "dateTime" + ", "
                    + "synchronized" + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, customer.getCustomerId());
            pst.setInt(2, customer.getBusinessId());
            pst.setString(3, customer.getFullName());
            pst.setString(4, customer.getAddress());
            pst.setString(5, customer.getPhoneNumber());
            pst.setString(6, customer.getStatus());
            pst.setDouble(7, customer.getDebt());
            pst.setDouble(8, customer.getMaxDebt());
            // Calls getTime on the creation date directly. A Customer without dateTime fails here
            // with NullPointerException before anything is written.
            pst.setTimestamp(9, new Timestamp(customer.getDateTime().getTime()));
            // Writes false whatever the object holds. The Customer's own synkronized field is not
            // changed.
            pst.setBoolean(10, false);
            // True only when exactly one row was inserted.
            return pst.executeUpdate() == 1;
        } //end of Connection
    }

    /**
     * Writes the editable details, found by businessId and customerId so that the full name itself
     * may change.
     */
    public static boolean updateCustomerInfoOnDesktop(Customer customer) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        // This method does not set the edit time or clear the flag, unlike updateCustomerDebt. It
        // stores whatever dateTimeEdited and synkronized the caller set, so the caller must set
        // them for getUnsyncCustomers to pick up the change. status and dateTime are not in the
        // SET list, so they keep their stored values.
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.CUSTOMERS + " SET " + "fullName" + " = ?, "
                    + "address" + " = ?, " + "phoneNumber" + " = ?, " + "debt" + " = ?, "
                    + "maxDebt" + " = ?, " + "dateTimeEdited" + " = ?, " + "synchronized" + " = ? "
                    + "WHERE " + "businessId" + " = ? AND " + "customerId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            // A null edit time is bound as SQL NULL instead of calling getTime on null.
            Timestamp timestamp = (customer.getDateTimeEdited() == null) ? null
                    : new Timestamp(customer.getDateTimeEdited().getTime());
            pst.setString(1, customer.getFullName());
            pst.setString(2, customer.getAddress());
            pst.setString(3, customer.getPhoneNumber());
            pst.setDouble(4, customer.getDebt());
            pst.setDouble(5, customer.getMaxDebt());
            pst.setTimestamp(6, timestamp);
            pst.setBoolean(7, customer.isSynkronized());
            pst.setInt(8, customer.getBusinessId());
            pst.setString(9, customer.getCustomerId());
            // False when this business has no row with the ID, for example when the customer
            // belongs to another business.
            return pst.executeUpdate() == 1;
        } //end of Connection
    }

    /**
     * Stores the customer's debt as now edited; the record must then be synchronized again.
     */
    public static boolean updateCustomerDebt(Customer customer) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.CUSTOMERS + " SET " + "debt" + " = ?, "
                    + "dateTimeEdited" + " = ?, " + "synchronized" + " = ? "
                    + "WHERE " + "businessId" + " = ? AND " + "customerId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            // The object is changed before the update runs. So even if no row matches, the
            // caller's Customer afterwards has the new edit time and is marked unsynchronized.
            customer.setDateTimeEdited(new Date());
            customer.setSynkronized(false);
            pst.setDouble(1, customer.getDebt());
            pst.setTimestamp(2, new Timestamp(customer.getDateTimeEdited().getTime()));
            pst.setBoolean(3, false);
            pst.setInt(4, customer.getBusinessId());
            pst.setString(5, customer.getCustomerId());
            return pst.executeUpdate() == 1;
        } //end of Connection
    }

    /**
     * Lists the business's customers whose synchronized column is false. These include new ones
     * from insertCustomerOnDesktop, those changed by updateCustomerDebt, and those saved with the
     * flag false by updateCustomerInfoOnDesktop.
     */
    public static List<Customer> getUnsyncCustomers(int businessId) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CUSTOMERS + " WHERE "
                    + "businessId" + " = ? AND " + "synchronized" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setBoolean(2, false);
            ResultSet rs = pst.executeQuery();
            List<Customer> customers = new ArrayList<>();
            while (rs.next()) {
                customers.add(getCustomer(rs));
            }
            return customers;
        } //end of Connection
    }

    /**
     * Matches on customerId alone, which the table keeps unique. The count of updated rows is not
     * returned, and the flag on the Customer object is not changed.
     */
    public static void setCustomerRecordSynchronized(Customer customer) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.CUSTOMERS + " SET " + "synchronized"
                    + " = ? WHERE " + "customerId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setBoolean(1, true);
            pst.setString(2, customer.getCustomerId());
            pst.executeUpdate();
        }
    }

}
