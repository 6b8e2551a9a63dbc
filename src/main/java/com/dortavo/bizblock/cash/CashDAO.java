package com.dortavo.bizblock.cash;

import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.business.ClientAppDAO;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.invoices.InvoiceDAO;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.DateTimeUtil.TimeRange;
import com.dortavo.bizblock.util.RandomNumberGenerator;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CashDAO {

    /**
     * Stored as the description of generated carried-forward records and used to find them again.
     */
    public static final String BALANCE_CARRIED_FORWARD = "BALANCE CARRIED FORWARD";

    /**
     * Retrieve a cash record regardless of its business Id
     *
     * @param sn the cash record serial number
     * @return a cash record
     * @throws IOException
     * @throws SQLException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     * @throws ParseException
     */
    public static CashRecord getCashRecord(int sn) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "sn" + "= ?";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, sn);

            ResultSet rs = pst.executeQuery();

            if (rs.next()) {
                return getCashRecord(rs);
            } else {
                // A missing row is reported by exception rather than a null result.
                throw new IllegalArgumentException("The cash record with serial number (sn): " + sn + " does not exist.");
            }
        }
    }

    private static CashRecord getCashRecord(ResultSet rs) throws SQLException, ParseException {
        CashRecord cr = new CashRecord();

        cr.setBusinessId(rs.getInt("businessId"));
        cr.setSerialNumber(rs.getString("serialNumber"));
        cr.setInvoiceNumber(rs.getString("invoiceNumber"));

        cr.setStaffId(rs.getString("staffId"));
        cr.setTransactionName(rs.getString("transactionName"));
        cr.setTransactionType(rs.getString("transactionType"));
        cr.setTransactionDescription(rs.getString("description"));
        cr.setExpensesType(rs.getString("expType"));
        cr.setAmount(rs.getDouble("amount"));
        cr.setModeOfPayment(rs.getString("modeOfPayment"));

        // Both date columns go through the string parser, which is why every reader declares
        // ParseException.
        cr.setDateTimeCreated(DateTimeUtil.stringTimestamp2Date(rs.getString("dateTimeCreated")));
        cr.setDateTimeEdited(DateTimeUtil.stringTimestamp2Date(rs.getString("dateTimeEdited")));
        // The synchronized column is read as text, and Boolean.valueOf gives true only for "true"
        // ignoring case, so null or any other value reads as false.
        cr.setSynkronized(Boolean.valueOf(rs.getString("synchronized")));

        cr.setVoided(rs.getBoolean("voided"));
        cr.setVoidReason(rs.getString("voidReason"));
        return cr;
    }

    public static List<CashRecord> getCashRecords(int businessId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "businessId" + " = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, businessId);

            ResultSet rs = ps.executeQuery();
            List<CashRecord> cashRecords = new ArrayList<>();
            while (rs.next()) {
                CashRecord cashRecord = getCashRecord(rs);
                cashRecords.add(cashRecord);
            }
            return cashRecords;
        }

    }

    public static List<CashRecord> getUnsyncCashRecords(int businessId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "businessId" + " = ? AND " + "synchronized" + " = ?";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            // The synchronized flag is stored as the text "false" or "true", so the comparison is
            // against that string, not a boolean.
            pst.setString(2, String.valueOf(false));

            ResultSet rs = pst.executeQuery();
            List<CashRecord> cashRecords = new ArrayList<>();
            while (rs.next()) {
                CashRecord cashRecord = getCashRecord(rs);
                cashRecords.add(cashRecord);
            }
            return cashRecords;
        }

    }

    public static void setCashRecordSynchronized(CashRecord cashRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.CASH_RECORDS
                    + " SET " + "synchronized" + " = ? WHERE "
                    + "serialNumber" + " = ? AND " + "businessId" + " = ?";

            PreparedStatement pst = conn.prepareStatement(sql);
            // Matches by serial number and business id; a record that matches nothing is left as
            // is and no error is raised.
            pst.setString(1, String.valueOf(true));
            pst.setString(2, cashRecord.getSerialNumber());
            pst.setInt(3, cashRecord.getBusinessId());

            pst.executeUpdate();
        }

    }

    /**
     * retrieves cash record related to a specific invoice/appointment.
     *
     * @param businessId
     * @param invoiceNo
     * @return
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     * @throws ParseException
     */
    public static List<CashRecord> getCashRecords(int businessId, String invoiceNo) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "businessId" + " =? AND " + "invoiceNumber" + " = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, businessId);
            ps.setString(2, invoiceNo);

            ResultSet rs = ps.executeQuery();

            List<CashRecord> cashRecords = new ArrayList<>();
            while (rs.next()) {
                CashRecord cashRecord = getCashRecord(rs);
                cashRecords.add(cashRecord);
            }
            return cashRecords;
        }

    }

    /**
     * Retrieve single cash record.
     *
     * @param businessId the business id.
     * @param serialNumber the cash record serial number
     * @return cash record.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     * @throws ParseException
     */
    public static CashRecord getClientRecord(int businessId, int serialNumber) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "businessId" + " =? AND " + "serialNumber" + " = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, businessId);
            ps.setInt(2, serialNumber);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return getCashRecord(rs);
            } else {
                // A missing row is reported by exception rather than a null result.
                throw new IllegalArgumentException("The client cash record with businessId "
                        + businessId + " and serialNumber " + serialNumber + " does not exist");
            }
        }

    }

    /**
     * Retrieve cash records for the specified staff member.
     *
     * @param staffUsername staff member username.
     * @return cash records for a staff.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     * @throws ParseException
     */
    public static List<CashRecord> getCashRecords(String staffUsername, int businessId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "staffId" + " = ? AND " + "businessId" + " = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, staffUsername);
            ps.setInt(2, businessId);

            ResultSet rs = ps.executeQuery();

            List<CashRecord> cashRecords = new ArrayList<>();

            while (rs.next()) {
                CashRecord cashRecord = getCashRecord(rs);
                cashRecords.add(cashRecord);
            }
            return cashRecords;
        }
    }

    /**
     * Retrieve cash records created within the given time range.
     *
     * @param businessId
     * @param tr
     * @return cash records for range
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     * @throws ParseException
     */
    public static List<CashRecord> getCashRecords(int businessId, TimeRange tr) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            Timestamp beginTS = tr.getBeginTime();
            Timestamp endTS = tr.getEndTime();

            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "businessId" + " = ? AND " + "dateTimeCreated" + " BETWEEN ? AND ? ";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            // The range bounds are sent as Timestamp.toString text such as "2020-01-01
            // 00:00:00.0", so the BETWEEN comparison, inclusive at both ends, depends on how the
            // column compares with that text.
            pst.setString(2, beginTS.toString());
            pst.setString(3, endTS.toString());

            ResultSet rs = pst.executeQuery();

            List<CashRecord> cashRecords = new ArrayList<>();

            while (rs.next()) {
                CashRecord cashRecord = getCashRecord(rs);
                cashRecords.add(cashRecord);
            }
            return cashRecords;
        }

    }

    /**
     *
     * Retrieve a list of cash records for given staff
     *
     * @param staffUsername the staff username who made the cash record.
     * @param tr the range of time to consider for cash records retrieval.
     * @return a list of cash records for the specified staff.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     * @throws ParseException
     */
    public static List<CashRecord> getCashRecords(int businessId, String staffUsername, TimeRange tr) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {

            Timestamp beginTS = tr.getBeginTime();
            Timestamp endTS = tr.getEndTime();

            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "staffId" + " = ? AND (" + "dateTimeCreated" + " >= ? AND "
                    + "dateTimeCreated" + " <= ?) AND " + "businessId" + " = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, staffUsername);
            ps.setTimestamp(2, beginTS);
            ps.setTimestamp(3, endTS);
            ps.setInt(4, businessId);

            ResultSet rs = ps.executeQuery();

            List<CashRecord> cashRecords = new ArrayList<>();

            while (rs.next()) {
                CashRecord cashRecord = getCashRecord(rs);
                cashRecords.add(cashRecord);
            }
            return cashRecords;

        }
    }

    /**
     * Retrieve the cash records with the given transaction name.
     *
     * @return a map containing the invoice number as key and the related cash record.
     */
    public static Map<String, CashRecord> getAllCashRecordsByTransactionName(int businessId, String transactionName) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "businessId" + " = ? AND " + "transactionName" + " = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, businessId);
            ps.setString(2, transactionName);

            ResultSet rs = ps.executeQuery();

            // Keyed by invoice number, so when several records share one invoice number only the
            // last row read stays in the map.
            Map<String, CashRecord> cashRecords = new HashMap<>();

            while (rs.next()) {
                CashRecord cashRecord = getCashRecord(rs);
                cashRecords.put(cashRecord.getInvoiceNumber(), cashRecord);
            }
            return cashRecords;
        }
    }

    /**
     * Retrieves cash records by transaction name. Retrieves cash records for cash records whose name matches the
     * transaction name provided.
     *
     * @param transactionName
     * @param tr the time range.
     * @return the found cash records.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     * @throws ParseException
     */
    public static List<CashRecord> getCashRecordsByTransactionName(int businessId, String transactionName, TimeRange tr) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            Timestamp beginTS = tr.getBeginTime();
            Timestamp endTS = tr.getEndTime();

            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "businessId" + " = ? AND " + "transactionName" + " = ? AND (" + "dateTimeCreated" + " >= ? AND "
                    + "dateTimeCreated" + " <= ?)";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, businessId);
            ps.setString(2, transactionName);
            ps.setTimestamp(3, beginTS);
            ps.setTimestamp(4, endTS);

            ResultSet rs = ps.executeQuery();
            List<CashRecord> cashRecords = new ArrayList<>();
            while (rs.next()) {
                CashRecord cashRecord = getCashRecord(rs);
                cashRecords.add(cashRecord);
            }
            return cashRecords;
        }
    }

    public static List<CashRecord> getCashRecordsByApp(String appId, List<CashRecord> cashRecords) {
        List<CashRecord> filteredCashRecords = new ArrayList<>();

        for (CashRecord cashRecord : cashRecords) {
            String invoiceNo = cashRecord.getInvoiceNumber();
            // Matching uses contains rather than prefix, so an application id occurring anywhere
            // in the invoice number counts; a null invoice number throws NullPointerException.
            if (invoiceNo.contains(appId)) {
                filteredCashRecords.add(cashRecord);
            }
        }
        return filteredCashRecords;
    }

    /**
     * Collects distinct application ids in the order first seen, each taken as the first five
     * characters of an invoice number.
     */
    public static List<String> getCashRecordsAppIds(List<CashRecord> cashRecords) {
        List<String> appIds = new ArrayList<>();

        for (CashRecord cashRecord : cashRecords) {
            final String invoiceNo = cashRecord.getInvoiceNumber();

            boolean found = false;
            // An invoice is skipped when it contains an id already collected, so "APP01-C-1" and
            // "APP01-C-2" add "APP01" only once.
            for (String appId : appIds) {
                if (invoiceNo.contains(appId)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                try {
                    // app id is actually the first 5 characters of invoice no.
                    String appId = invoiceNo.substring(0, 5);
                    appIds.add(appId);
                } catch (StringIndexOutOfBoundsException e) {
                    // ignore this.
                }
            }
        }

        return appIds;
    }

    /**
     * Retrieve cash records by a specific transaction type where the date falls between two fixed points
     *
     * @param businessId the business identifier.
     * @param tr the two points on the date time plane.
     * @param transactionType
     * @return cash records filtered by transaction type.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     * @throws ParseException
     */
    public static List<CashRecord> getCashRecords(int businessId, TimeRange tr, String transactionType) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            Timestamp beginTS = tr.getBeginTime();
            Timestamp endTS = tr.getEndTime();

            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "transactionType" + " = ? AND ("
                    + "dateTimeCreated" + " >= ? AND "
                    + "dateTimeCreated" + " <= ?) AND " + "businessId" + " = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, transactionType);
            ps.setTimestamp(2, beginTS);
            ps.setTimestamp(3, endTS);
            ps.setInt(4, businessId);

            ResultSet rs = ps.executeQuery();
            List<CashRecord> cashRecords = new ArrayList<>();
            while (rs.next()) {
                CashRecord cashRecord = getCashRecord(rs);
                cashRecords.add(cashRecord);
            }
            return cashRecords;
        }
    }

    /**
     * Inserts a cash record to the database.
     *
     * @param cashRecord cash record object.
     * @return true if insert successful, false otherwise.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     */
    public static boolean insertCashRecord(CashRecord cashRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {

            String sql = "INSERT INTO " + TableConstants.CASH_RECORDS + " ("
                    + "serialNumber" + ", " + "businessId" + ", " + "invoiceNumber" + ", "
                    + "staffId" + ", " + "transactionName" + ", " + "transactionType" + ", "
                    + "description" + ", " + "expType" + ", " + "amount" + ", "
                    + "modeOfPayment" + ", " + "dateTimeCreated" + ", "
                    + "voided" + ", " + "voidReason"
                    + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, cashRecord.getSerialNumber());
            ps.setInt(2, cashRecord.getBusinessId());
            ps.setString(3, cashRecord.getInvoiceNumber());
            ps.setString(4, cashRecord.getStaffId());
            ps.setString(5, cashRecord.getTransactionName());
            ps.setString(6, cashRecord.getTransactionType());
            ps.setString(7, cashRecord.getTransactionDescription());
            ps.setString(8, cashRecord.getExpensesType());
            ps.setDouble(9, cashRecord.getAmount());
            ps.setString(10, cashRecord.getModeOfPayment());
            // dateTimeCreated must be set before insert; a null date throws NullPointerException.
            // dateTimeEdited and synchronized are not written here and take whatever default the
            // table gives.
            ps.setTimestamp(11, new Timestamp(cashRecord.getDateTimeCreated().getTime()));

            ps.setBoolean(12, cashRecord.isVoided());
            ps.setString(13, cashRecord.getVoidReason());

            // True only when exactly one row was inserted.
            return ps.executeUpdate() == 1;
        }

    }

    /**
     * Permanently delete the provided cash record.
     *
     * @param cashRecord the cash record to delete.
     * @return true if cash record delete successful, false otherwise.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     */
    public static boolean deleteCashRecord(CashRecord cashRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "DELETE FROM " + TableConstants.CASH_RECORDS + " WHERE "
                    + "serialNumber" + " = ? AND " + "businessId" + " = ? AND " + "invoiceNumber" + " = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, cashRecord.getSerialNumber());
            ps.setInt(2, cashRecord.getBusinessId());
            ps.setString(3, cashRecord.getInvoiceNumber());

            // Only a row matching serial number, business id and invoice number is removed; true
            // means exactly one row went.
            return ps.executeUpdate() == 1;
        }
    }

    /**
     *
     * Mark the identified cash record as void;
     *
     * @param businessId the business id
     * @param serialNumber the cash record serial number
     * @param reason the void reason
     * @param voidedAt the date and time the record was voided
     * @return true if cash record successfully set to void.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     */
    public static boolean voidCashRecord(int businessId, String serialNumber, String reason, Date voidedAt) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.CASH_RECORDS
                    + " SET " + "voided" + " = ?, " + "voidReason" + " = ?, " + "dateTimeEdited" + " = ?, "
                    + "synchronized" + " = ? WHERE " + "businessId" + " = ? AND "
                    + "serialNumber" + " = ? AND " + "voided" + " = ?";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setBoolean(1, true);
            pst.setString(2, reason);
            pst.setTimestamp(3, new Timestamp(voidedAt.getTime()));
            // Voiding marks the record unsynchronized again so that getUnsyncCashRecords picks it
            // up for the next sync.
            pst.setString(4, String.valueOf(false)); // update cash record to unsynchronized.

            pst.setInt(5, businessId);
            pst.setString(6, serialNumber);
            pst.setBoolean(7, false);

            return pst.executeUpdate() == 1;
        }

    }

    /**
     * Edit the cash record provided.
     *
     * @param cashRecord the cash record
     * @return true if cash record updated successfully, false otherwise.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     */
    public static boolean editCashRecord(CashRecord cashRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Mode of payment, voided state, void reason and synchronized flag are left untouched
            // by an edit.
            String sql = "UPDATE " + TableConstants.CASH_RECORDS + " SET "
                    + "invoiceNumber" + " = ?, "
                    + "staffId" + " = ?, " + "transactionName" + " = ?, "
                    + "transactionType" + " = ?, " + "description" + " = ?, "
                    + "expType" + " = ?, "
                    + "amount" + " = ?, "
                    + "dateTimeEdited" + " = ?"
                    + " WHERE " + "serialNumber" + " = ? AND " + "businessId" + " = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, cashRecord.getInvoiceNumber());
            ps.setString(2, cashRecord.getStaffId());
            ps.setString(3, cashRecord.getTransactionName());
            ps.setString(4, cashRecord.getTransactionType());
            ps.setString(5, cashRecord.getTransactionDescription());
            ps.setString(6, cashRecord.getExpensesType());
            ps.setDouble(7, cashRecord.getAmount());
            // dateTimeEdited must be set before calling; a null value throws NullPointerException.
            ps.setTimestamp(8, new Timestamp(cashRecord.getDateTimeEdited().getTime()));
            ps.setString(9, cashRecord.getSerialNumber());
            ps.setInt(10, cashRecord.getBusinessId());

            // Returns false when no row matches the serial number and business id.
            return ps.executeUpdate() == 1;
        }

    }

    /**
     * Returns next invoice number depending on last invoice number. Last invoice number is retrieved from db. next invoice
     * number generated from the last.
     *
     * @param clientApp
     * @return a invoice number
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     */
    public static String generateNextInvoiceNumber(ClientApp clientApp) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // The newest row by dateTimeCreated decides the counter, so a record inserted with an
            // older creation time does not advance the sequence, and two rows with the same newest
            // time leave the choice between them to the database.
            String sql = "SELECT " + "invoiceNumber" + " FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "invoiceNumber" + " LIKE ? ORDER BY " + "dateTimeCreated" + " DESC";

            PreparedStatement st = conn.prepareStatement(sql,
                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_UPDATABLE
            );
            st.setString(1, clientApp.getApplicationId() + "-C-%");
            // Only the first row of the descending order is needed, so the row limit keeps the
            // driver from fetching the whole table.
            st.setMaxRows(1);

            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                String lastInvoiceNo = rs.getString("invoiceNumber");
                // The previous invoice number is expected to hold at least three hyphen-separated
                // parts with a whole number in the third; for example "APP01-C-41" splits into
                // "APP01", "C" and "41", so the next number is 42. Fewer parts throws
                // ArrayIndexOutOfBoundsException and a non-numeric third part throws
                // NumberFormatException, and neither is caught here.
                String[] parts = lastInvoiceNo.split("-");
                int lastNo = Integer.parseInt(parts[2]);
                int nextNo = lastNo + 1;

                // Only this app's numbers are read, so "OLD01-C-41" of another app leaves
                // "APP02" at its own next number.
                return clientApp.getApplicationId() + "-C-" + nextNo;
            }
            // With an empty table the sequence starts at 1, for example "APP01-C-1".
            return clientApp.getApplicationId() + "-C-1";
        }

    }

    /**
     *
     * Retrieve the time range of the last cash record. The previous cash record carries forward the closing balance.
     *
     * @return the day time range of the last cash record, or null when there is none.
     */
    public static TimeRange getLastCashRecordTimeRange(int businessId) throws IllegalArgumentException, ClassNotFoundException, IOException, SQLException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + "  WHERE " + "businessId" + " = ?  ORDER BY " + "dateTimeCreated" + " DESC";

            // The row limit of one picks the newest record by creation time; an empty result
            // gives null.
            PreparedStatement pst = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            pst.setInt(1, businessId);
            pst.setMaxRows(1); // One record required.

            ResultSet rs = pst.executeQuery();

            if (rs.next()) {
                CashRecord cashRecord = getCashRecord(rs);
                Calendar cal = Calendar.getInstance();
                cal.setTime(cashRecord.getDateTimeCreated());

                // Only the day of the newest record is used, so the returned range spans that
                // whole day rather than the single moment.
                return DateTimeUtil.getDayTimeRange(cal);
            } else {
                // A business with no cash records yet has no balance to carry forward.
                return null;
            }
        }
    }

    /**
     * Check whether the provided cash record exists or not.
     *
     * @param cashRecord the cash record to be checked.
     * @return true if record exists.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     */
    public static boolean cashRecordExists(CashRecord cashRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "businessId" + " = ? AND " + "serialNumber" + " = ? AND " + "invoiceNumber" + " = ?";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, cashRecord.getBusinessId());
            pst.setString(2, cashRecord.getSerialNumber());
            pst.setString(3, cashRecord.getInvoiceNumber());

            ResultSet rs = pst.executeQuery();
            // Any matching row counts; the row contents are not read.
            return rs.next();

        }
    }

    /**
     *
     * Set the online cash record as voided.
     *
     * @param cashRecord
     * @param voidedAt set local timestamp when cash record was voided.
     * @return true if void successful, false otherwise.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     */
    public static boolean markOnlineCashRecordVoided(CashRecord cashRecord, Date voidedAt) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.CASH_RECORDS
                    + " SET " + "voided" + " = ?, " + "voidReason" + " = ?, " + "dateTimeEdited" + " = ?, "
                    + "synchronized" + " = ? WHERE " + "businessId" + " = ? AND "
                    + "serialNumber" + " = ? AND " + "voided" + " = ?";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setBoolean(1, true);
            pst.setString(2, cashRecord.getVoidReason());
            pst.setTimestamp(3, new Timestamp(voidedAt.getTime()));
            pst.setString(4, String.valueOf(false)); // update cash record to unsynchronized.
            pst.setInt(5, cashRecord.getBusinessId());
            pst.setString(6, cashRecord.getSerialNumber());
            pst.setBoolean(7, false);

            return pst.executeUpdate() == 1;
        }
    }

    /**
     * Check to determine whether the cash record has been synchronized.
     *
     * @param cashRecord the cash record object
     * @return true if it was synced, false otherwise.
     */
    public static boolean isSynchronized(CashRecord cashRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CASH_RECORDS
                    + " WHERE " + "businessId" + " = ? AND " + "serialNumber" + " = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, cashRecord.getBusinessId());
            ps.setString(2, cashRecord.getSerialNumber());

            ResultSet rs = ps.executeQuery();
            // A record that is not found reports false, the same as one that is stored but
            // unsynchronized.
            if (rs.next()) {
                return Boolean.parseBoolean(rs.getString("synchronized"));
            }
            // Missing records are reported as not synchronized rather than as an error.
            return false;
        }
    }

    /**
     *
     * Inserts a cash record to the online database.
     *
     * @param cashRecord cash record object.
     * @return true if insert successful, false otherwise.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     */
    public static boolean insertOnlineCashRecord(CashRecord cashRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {

            String sql = "INSERT INTO " + TableConstants.CASH_RECORDS + " ("
                    + "serialNumber" + ", " + "businessId" + ", " + "invoiceNumber" + ", "
                    + "staffId" + ", " + "transactionName" + ", " + "transactionType" + ", "
                    + "description" + ", " + "expType" + ", " + "amount" + ", "
                    + "modeOfPayment" + ", " + "dateTimeCreated" + ", "
                    + "voided" + ", " + "voidReason"
                    + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, cashRecord.getSerialNumber());
            pst.setInt(2, cashRecord.getBusinessId());
            pst.setString(3, cashRecord.getInvoiceNumber());
            pst.setString(4, cashRecord.getStaffId());
            pst.setString(5, cashRecord.getTransactionName());
            pst.setString(6, cashRecord.getTransactionType());
            pst.setString(7, cashRecord.getTransactionDescription());
            pst.setString(8, cashRecord.getExpensesType());
            pst.setDouble(9, cashRecord.getAmount());
            pst.setString(10, cashRecord.getModeOfPayment());

            // Unlike insertCashRecord, the creation time is sent as formatted text rather than a
            // Timestamp.
            pst.setString(11, DateTimeUtil.getFormattedTimeStamp(cashRecord.getDateTimeCreated()));

            pst.setBoolean(12, cashRecord.isVoided());
            pst.setString(13, cashRecord.getVoidReason());

            return pst.executeUpdate() == 1;
        }
    }

    /**
     *
     * Add a balance carried forward record identifying the total current cash balance if record does not exist.
     *
     * @param businessId
     * @throws SQLException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     * @throws IOException
     * @throws ParseException
     */
    public static void setBalanceCarriedForward(int businessId, User user) throws Exception {
        // Runs in a fixed order: stop if any record already exists today, then find the day of the
        // newest record, stop if there is none, and only then sum that day with its invoice income
        // and insert one carried-forward income record for the current time.
        Calendar cal = Calendar.getInstance();
        TimeRange timeRange = DateTimeUtil.getDayTimeRange(cal);

        // Once today has any record, including a carried-forward one inserted by an earlier call,
        // later calls return here, which keeps repeated calls on the same day from adding a second
        // entry.
        boolean cashRecordExists = checkForCashRecord(businessId, timeRange);
        if (cashRecordExists) {
            return;
        }

        // Null when the business has no records at all, so a brand new business gets no
        // carried-forward record.
        TimeRange tr = getLastCashRecordTimeRange(businessId);
        if (tr == null) {
            return;
        }

        List<CashRecord> cashRecords = CashDAO.getCashRecords(businessId, tr);
        cashRecords.addAll(InvoiceDAO.getCashRecordsFromInvoices(businessId, tr));

        // the last record closing balance carries forward
        CashRecordsSummary crs = new CashRecordsSummary(cashRecords, null);
        double totalCash = crs.getTotalCash();

        String serialNumber = RandomNumberGenerator.generateRandomAlphanumericCharacters(10, false);
        // The invoice number comes from the runtime client app, not from the user or the business
        // passed in.
        String invoiceNumber = generateNextInvoiceNumber(ClientAppDAO.runtimeClientApp);

        CashRecord cashRecord = new CashRecord();
        cashRecord.setBusinessId(businessId);
        cashRecord.setSerialNumber(serialNumber);
        cashRecord.setInvoiceNumber(invoiceNumber);
        // "System" as staff id separates generated entries from those entered by staff, while the
        // transaction name takes the current user's name.
        cashRecord.setStaffId("System");
        cashRecord.setTransactionName(user.getName());
        cashRecord.setTransactionType("Income");
        cashRecord.setTransactionDescription(BALANCE_CARRIED_FORWARD);
        cashRecord.setAmount(totalCash);
        cashRecord.setDateTimeCreated(new Date());

        // default mode of payment is cash.
        cashRecord.setModeOfPayment("Cash");

        // The boolean result is ignored, so a failed insert goes unnoticed here apart from a
        // thrown SQLException.
        insertCashRecord(cashRecord);

    }

    /**
     * Check that the cash record entry exists in time range.
     *
     * @param businessId
     * @param tr
     * @return true if cash record exists, false otherwise.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     * @throws ParseException
     */
    public static boolean checkForCashRecord(int businessId, TimeRange tr) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        // Fetches the full records only to test for emptiness, so the same inclusive range rules
        // as getCashRecords apply.
        return !CashDAO.getCashRecords(businessId, tr).isEmpty();
    }
}
