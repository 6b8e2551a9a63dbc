/*
 * Reads and writes rows of the physical cash records table over plain JDBC. Each public method
 * creates a new DBConfiguration, opens a connection in try-with-resources so it closes on return
 * or exception, and binds values into a prepared statement. The synchronized column holds the
 * strings "true" or "false". updatePhysicalCashRecord resets it to "false",
 * getUnsynchronizedPhysicalCashRecords collects those rows, and setPhysicalCashRecordSynchronized
 * sets it to "true" by sn and businessId.
 */
package com.dortavo.bizblock.cash;

import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PhysicalCashDAO {

    /**
     * Maps the row under the cursor to a PhysicalCashRecord by reading five columns. The
     * synchronized column isn't read, so synkronized stays false on every record built here.
     */
    private static PhysicalCashRecord getPhysicalCashRecord(ResultSet rs) throws SQLException {
        PhysicalCashRecord pcr = new PhysicalCashRecord();
        pcr.setSn(rs.getInt("sn"));
        pcr.setBusinessid(rs.getInt("businessId"));
        pcr.setStaffid(rs.getString("staffId"));
        pcr.setAmount(rs.getDouble("amount"));
        pcr.setRecordDate(rs.getDate("recordDate"));
        return pcr;
    }

    /**
     * Returns the first row for the business whose recordDate lies within the range, bounds
     * included, or null when none match. The query has no ORDER BY, so when several rows match,
     * which one comes back isn't fixed here.
     */
    public static PhysicalCashRecord getPhysicalCashRecord(int businessId,
            DateTimeUtil.TimeRange timeRange) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.PHYSICAL_CASH_RECORDS +
                    " WHERE " + "businessId" + " = ? AND " +
                    "recordDate" + " >= ? AND " +
                    "recordDate" + " <= ?";

            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, businessId);
            // Both bounds are bound as java.sql.Date values built from the Date's milliseconds.
            // getBeginTime and getEndTime must be non-null, or getTime throws
            // NullPointerException.
            pst.setDate(2, new Date(timeRange.getBeginTime().getTime()));
            pst.setDate(3, new Date(timeRange.getEndTime().getTime()));
            ResultSet rs = pst.executeQuery();
            if (rs.next())
                return getPhysicalCashRecord(rs);
            return null;
        }
    }

    public static List<PhysicalCashRecord> getUnsynchronizedPhysicalCashRecords(int businessId)
            throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.PHYSICAL_CASH_RECORDS +
                    " WHERE " + "businessId" + " = ? AND " +
                    "synchronized" + " = ?";

            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, businessId);
            // The flag is stored as text, so false is bound as the string "false" rather than as a
            // boolean.
            pst.setString(2, String.valueOf(false));
            ResultSet rs = pst.executeQuery();
            List<PhysicalCashRecord> physicalCashRecords = new ArrayList<>();
            while (rs.next()) {
                physicalCashRecords.add(getPhysicalCashRecord(rs));
            }
            return physicalCashRecords;
        }
    }

    /**
     * Inserts without sn, so that column takes whatever the table supplies. Returns true only when
     * exactly one row was written.
     */
    public static boolean insertPhysicalCashRecord(PhysicalCashRecord pcr)
            throws SQLException, IOException, IllegalArgumentException,
            ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO " + TableConstants.PHYSICAL_CASH_RECORDS
                    + " (" + "businessId" + ", " +
                    "staffId" + ", " +
                    "amount" + ", " +
                    "recordDate" + ") " +
                    "VALUES (?, ?, ?, ?)";

            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, pcr.getBusinessid());
            pst.setString(2, pcr.getStaffid());
            pst.setDouble(3, pcr.getAmount());
            // getRecordDate must not be null, or a NullPointerException is thrown before the
            // insert runs; try-with-resources still closes the connection.
            pst.setDate(4, new Date(pcr.getRecordDate().getTime()));

            return (pst.executeUpdate() == 1);
        }

    }

    /**
     * The same insert as insertPhysicalCashRecord, but it also writes the caller's sn so the
     * stored row keeps the number the record already carries. Every parameter position shifts by
     * one because sn is first.
     */
    public static boolean insertOnlinePhysicalCashRecord(PhysicalCashRecord pcr)
            throws SQLException, IOException, IllegalArgumentException,
            ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO " + TableConstants.PHYSICAL_CASH_RECORDS
                    + " (" + "sn" + ", " +
                    "businessId" + ", " +
                    "staffId" + ", " +
                    "amount" + ", " +
                    "recordDate" + ") " +
                    "VALUES (?, ?, ?, ?, ?)";

            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, pcr.getSn());
            pst.setInt(2, pcr.getBusinessid());
            pst.setString(3, pcr.getStaffid());
            pst.setDouble(4, pcr.getAmount());
            pst.setDate(5, new Date(pcr.getRecordDate().getTime()));

            return (pst.executeUpdate() == 1);
        }

    }

    public static boolean updatePhysicalCashRecord(PhysicalCashRecord pcr)
            throws SQLException, IOException, IllegalArgumentException,
            ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Rows are matched by businessId and exact recordDate, not by sn. staffId and amount
            // are overwritten, and synchronized is reset to "false" so
            // getUnsynchronizedPhysicalCashRecords returns the row again. The result is true only
            // when exactly one row changed, so zero matches and several matches both give false,
            // although several matching rows are still updated.
            String sql = "UPDATE " + TableConstants.PHYSICAL_CASH_RECORDS +
                    " SET " + "staffId" + " = ?, " +
                    "amount" + " = ?, " +
                    "synchronized" + " = ? " +
                    "WHERE " + "businessId" + " = ? AND " +
                    "recordDate" + " = ?";

            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, pcr.getStaffid());
            pst.setDouble(2, pcr.getAmount());
            pst.setString(3, String.valueOf(false));
            pst.setInt(4, pcr.getBusinessid());
            pst.setDate(5, new Date(pcr.getRecordDate().getTime()));

            return (pst.executeUpdate() == 1);
        }
    }

    /**
     * Runs the same range query as getPhysicalCashRecord on its own connection and gives true
     * whenever that finds a row, false when it returns null.
     */
    public static boolean physicalCashRecordExists(int businessId,
            DateTimeUtil.TimeRange timeRange) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        PhysicalCashRecord pcr = PhysicalCashDAO.getPhysicalCashRecord(businessId,
                timeRange);
        if (pcr != null) {
            return true;
        }

        return false;
    }

    public static void setPhysicalCashRecordSynchronized(PhysicalCashRecord pcr)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.PHYSICAL_CASH_RECORDS +
                    " SET " + "synchronized" + " = ? " +
                    "WHERE " + "sn" + " = ? AND " +
                    "businessId" + " = ?";

            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, String.valueOf(true));
            pst.setInt(2, pcr.getSn());
            pst.setInt(3, pcr.getBusinessid());

            // The update count is ignored, so an sn and businessId pair with no matching row
            // leaves the table unchanged and raises no error.
            pst.executeUpdate();
        }
    }
}
