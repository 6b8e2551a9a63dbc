/*
 * Reads and writes the deleted-records table one business at a time, mapping each row to a
 * DeletedRecord through the shared private row mapper. Each public method creates a
 * DBConfiguration, opens its own connection in try-with-resources and closes it before returning,
 * so calls share no state. The synchronized column holds the text "true" or "false":
 * getUnsyncDeletedRecords selects the "false" rows and setDeletedRecordSynchronized sets one row
 * to "true". A caller can therefore fetch pending rows, send them on, then mark each one.
 * insertOnlineDeletedRecord stores rows that arrive with their serial number already set.
 */
package com.dortavo.bizblock.deleted;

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

public class DeletedRecordsDAO
{

    /**
     * Copies the columns of the row the cursor is on without moving it, so the caller must already
     * have called next() and got true. The sn field is left unset.
     */
    private static DeletedRecord getDeletedRecord(ResultSet rs) throws SQLException
    {
        DeletedRecord deletedRecord = new DeletedRecord();
        deletedRecord.setSerialNumber(rs.getInt("serialNumber"));
        deletedRecord.setBusinessId(rs.getInt("businessId"));
        deletedRecord.setRecordTable(rs.getString("recordTable"));
        deletedRecord.setRecordData(rs.getString("recordData"));
        deletedRecord.setDeletedBy(rs.getString("deletedBy"));
        deletedRecord.setDateTimeDeleted(rs.getTimestamp("dateTimeDeleted"));
        return deletedRecord;
    }

    /**
     * Matches on business and serial number together, so the same serial number under another
     * business is not found. A missing row raises IllegalArgumentException instead of returning
     * null, and only the first matching row is read.
     */
    public static DeletedRecord getDeletedRecord(int businessId, int serialNo) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "SELECT * FROM " + TableConstants.DELETED_RECORDS
                    + " WHERE " + "businessId" + " = ? AND " + "serialNumber" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setInt(2, serialNo);
            ResultSet rs = pst.executeQuery();
            if (rs.next())
            {
                return getDeletedRecord(rs);
            }
            else
            {
                throw new IllegalArgumentException("The deleted record with serialNo: " + serialNo + " does not exist.");
            }
        }
    }

    /**
     * Returns the business's records in whatever order the database yields them, since the query
     * has no ORDER BY. An unknown business gives an empty list, not an error.
     */
    public static List<DeletedRecord> getDeletedRecords(int businessId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "SELECT * FROM " + TableConstants.DELETED_RECORDS
                    + " WHERE " + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            ResultSet rs = pst.executeQuery();
            List<DeletedRecord> deletedRecords = new ArrayList<>();
            while (rs.next())
            {
                DeletedRecord dr = getDeletedRecord(rs);
                deletedRecords.add(dr);
            }
            return deletedRecords;
        }
    }

    public static List<DeletedRecord> getUnsyncDeletedRecords(int businessId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "SELECT * FROM " + TableConstants.DELETED_RECORDS
                    + " WHERE " + "businessId" + " = ? AND " + "synchronized" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            // The flag is compared as the string "false", so only rows whose column holds exactly
            // that text are returned; rows holding NULL or any other value are skipped.
            pst.setString(2, String.valueOf(false));
            ResultSet rs = pst.executeQuery();
            List<DeletedRecord> deletedRecords = new ArrayList<>();
            while (rs.next())
            {
                DeletedRecord dr = getDeletedRecord(rs);
                deletedRecords.add(dr);
            }
            return deletedRecords;
        }
    }

    /**
     * Only the record's serialNumber and businessId are used, to find the row. The update count is
     * ignored, so when no row matches, the table stays unchanged and no error is raised.
     */
    public static void setDeletedRecordSynchronized(DeletedRecord deletedRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            String sql = "UPDATE " + TableConstants.DELETED_RECORDS
                    + " SET " + "synchronized" + " = ? WHERE " + "serialNumber" + " = ? AND " + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, String.valueOf(true));
            pst.setInt(2, deletedRecord.getSerialNumber());
            pst.setInt(3, deletedRecord.getBusinessId());
            pst.executeUpdate();
        }
    }

    public static void insertDeletedRecords(List<DeletedRecord> deletedRecords) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {
            // serialNumber and synchronized are not in the column list, so their stored values
            // come from the table, not from the records. The one prepared statement is rebound and
            // executed once per element, so rows before a failing one have already been sent.
            String sql = "INSERT INTO " + TableConstants.DELETED_RECORDS
                    + " (" + "businessId" + ", " + "recordTable" + ", " + "recordData" + ", " + "deletedBy" + ", " + "dateTimeDeleted" + ")"
                    + " VALUES (?, ?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql);
            for (DeletedRecord d : deletedRecords)
            {
                pst.setInt(1, d.getBusinessId());
                pst.setString(2, d.getRecordTable());
                pst.setString(3, d.getRecordData());
                pst.setString(4, d.getDeletedBy());
                // Each record's deletion time must be non-null, because getTime() is called on it.
                // An empty list inserts nothing.
                pst.setTimestamp(5, new Timestamp(d.getDateTimeDeleted().getTime()));
                pst.executeUpdate();
            }
        }
    }

    /**
     * Returns true without writing when a row with the same business and serial number already
     * exists, so repeating the call with the same record leaves one row. Otherwise it returns
     * whether the insert added exactly one row.
     */
    public static boolean insertOnlineDeletedRecord(DeletedRecord deletedRecord, boolean sync) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection())
        {

            String existsSql = "SELECT 1 FROM " + TableConstants.DELETED_RECORDS
                    + " WHERE " + "businessId" + " = ? AND " + "serialNumber" + " = ?";
            try (PreparedStatement exists = conn.prepareStatement(existsSql))
            {
                exists.setInt(1, deletedRecord.getBusinessId());
                exists.setInt(2, deletedRecord.getSerialNumber());
                try (ResultSet result = exists.executeQuery())
                {
                    if (result.next())
                    {
                        return true;
                    }
                }
            }

            // Unlike insertDeletedRecords, the caller supplies the serial number and the sync flag
            // here. The flag is stored as "true" or "false" text, the same form the sync query and
            // update use.
            String sql = "INSERT INTO " + TableConstants.DELETED_RECORDS
                    + " (" + "serialNumber" + ", " + "businessId" + ", " + "recordTable" + ", " + "recordData" + ", "
                    + "deletedBy" + ", " + "dateTimeDeleted" + ", " + "synchronized" + " )"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, deletedRecord.getSerialNumber());
            pst.setInt(2, deletedRecord.getBusinessId());
            pst.setString(3, deletedRecord.getRecordTable());
            pst.setString(4, deletedRecord.getRecordData());
            pst.setString(5, deletedRecord.getDeletedBy());
            // The deletion time is bound as text from DateTimeUtil.getFormattedTimeStamp, not as a
            // Timestamp as in insertDeletedRecords.
            pst.setString(6, DateTimeUtil.getFormattedTimeStamp(deletedRecord.getDateTimeDeleted()));
            pst.setString(7, String.valueOf(sync));
            int update = pst.executeUpdate();
            return update == 1;
        }
    }

}
