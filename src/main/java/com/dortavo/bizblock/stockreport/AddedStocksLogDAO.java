/*
 * Reads and writes rows of the added stocks log table over plain JDBC. One method fetches a single
 * entry by its sn, two fetch the entries of a business within a time range (one of them also
 * narrows to one product), and one inserts a new entry. Each public method builds its own
 * DBConfiguration, opens a connection in try-with-resources, and binds every value as a statement
 * parameter. Every query passes its rows through the private getAddedStocksLog(ResultSet), so
 * column names are read in one place. The class keeps no state between calls.
 */
package com.dortavo.bizblock.stockreport;

import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class AddedStocksLogDAO {

    /**
     * Reads the row the cursor points at, so the caller must have called rs.next() and got true
     * first. It reads seven columns by name and never reads sn, so the returned log has no sn set
     * by this method.
     */
    private static AddedStocksLog getAddedStocksLog(ResultSet rs) throws SQLException {
        AddedStocksLog asl = new AddedStocksLog();

        asl.setBusinessid(rs.getInt("businessId"));
        asl.setProductid(rs.getInt("productId"));
        asl.setDescription(rs.getString("description"));
        asl.setUnitAdded(rs.getString("unitAdded"));
        asl.setQuantityAdded(rs.getDouble("quantityAdded"));
        asl.setDateTimeAdded(rs.getTimestamp("dateTimeAdded"));
        asl.setAddedBy(rs.getString("addedBy"));

        return asl;
    }

    /**
     * Returns the single entry whose sn matches. A missing row gives an IllegalArgumentException
     * rather than null, and try-with-resources closes the connection before it reaches the caller.
     */
    public static AddedStocksLog getAddedStocksLog(int sn) throws SQLException,
            IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.ADDED_STOCKS_LOG + " WHERE " + "sn" + " = ?";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, sn);

            ResultSet rs = pst.executeQuery();

            // Only the first matching row is used; any further rows are ignored.
            if (rs.next()) {
                return getAddedStocksLog(rs);
            }

            throw new IllegalArgumentException("The added stocks log with sn: " + sn + " does not exist.");
        }
    }

    /**
     * Fetches the list of all the stocks added to the product corresponding to
     * <code>productId</code> in the business with <code>businessId</code>
     * within <code>timeRange</code>.
     */
    public static List<AddedStocksLog> getAddedStocksLogs(int businessId, int productId,
            DateTimeUtil.TimeRange timeRange) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {

            // BETWEEN includes both ends, so an entry stamped exactly at the end time is returned.
            String sql = "SELECT * FROM " + TableConstants.ADDED_STOCKS_LOG + " WHERE "
                    + "businessId" + " = ? AND " + "productId" + " = ? AND "
                    + "dateTimeAdded" + " BETWEEN ? AND ? ";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setInt(2, productId);
            // Both bounds are bound as the text from toString(), so the database has to read that
            // text as a date-time to compare it with dateTimeAdded.
            pst.setString(3, timeRange.getBeginTime().toString());
            pst.setString(4, timeRange.getEndTime().toString());

            ResultSet rs = pst.executeQuery();

            // Empty when nothing matches, never null.
            List<AddedStocksLog> addedStocksLogs = new ArrayList<>();
            while (rs.next()) {
                AddedStocksLog asl = getAddedStocksLog(rs);
                addedStocksLogs.add(asl);
            }

            return addedStocksLogs;
        }
    }

    /**
     * Fetches the list of all the stocks added to any product in business with
     * <code>businessId</code> within <code>timeRange</code>.
     */
    public static List<AddedStocksLog> getAddedStocksLogs(int businessId, DateTimeUtil.TimeRange timeRange)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {

            // Same query without the productId filter, so the parameter indexes move down by one:
            // begin is 2 and end is 3.
            String sql = "SELECT * FROM " + TableConstants.ADDED_STOCKS_LOG + " WHERE "
                    + "businessId" + " = ? AND "
                    + "dateTimeAdded" + " BETWEEN ? AND ? ";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, timeRange.getBeginTime().toString());
            pst.setString(3, timeRange.getEndTime().toString());

            ResultSet rs = pst.executeQuery();

            List<AddedStocksLog> addedStocksLogs = new ArrayList<>();
            while (rs.next()) {
                AddedStocksLog asl = getAddedStocksLog(rs);
                addedStocksLogs.add(asl);
            }

            return addedStocksLogs;
        }
    }

    /**
     * Inserts <code>addedStocksLog</code> to the AddedStocksLogs table. On
     * successful insertion of a row returns true, else returns false if update
     * returned an anomalous number (i.e. not 1)
     */
    public static boolean insertAddedStockLog(AddedStocksLog addedStocksLog) throws SQLException,
            IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // sn is not listed among the inserted columns, so its value comes from the table
            // definition.
            String sql = "INSERT INTO " + TableConstants.ADDED_STOCKS_LOG + " (" + "businessId" + ", "
                    + "productId" + ", " + "unitAdded" + ", "
                    + "quantityAdded" + ", " + "description" + ", "
                    + "addedBy" + ", " + "dateTimeAdded"
                    + " ) VALUES (?, ?, ?, ?, ?, ?, ?)";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, addedStocksLog.getBusinessid());
            pst.setInt(2, addedStocksLog.getProductid());
            pst.setString(3, addedStocksLog.getUnitAdded());
            pst.setDouble(4, addedStocksLog.getQuantityAdded());
            pst.setString(5, addedStocksLog.getDescription());
            pst.setString(6, addedStocksLog.getAddedBy());
            // Copies the milliseconds into a new Timestamp, so any Date subtype works. A null
            // dateTimeAdded throws NullPointerException before anything is written.
            pst.setTimestamp(7, new Timestamp(addedStocksLog.getDateTimeAdded().getTime()));

            // executeUpdate returns the number of rows affected. A single-row insert gives 1,
            // while a database error is thrown as SQLException instead of returning false.
            int update = pst.executeUpdate();
            return (update == 1);
        }
    }
}
