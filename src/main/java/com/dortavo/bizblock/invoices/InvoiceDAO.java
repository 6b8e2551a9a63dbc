/*
 * Reads and writes invoice rows in the invoice records table, and also voided-state rows in the
 * sales records table, all through plain JDBC. Each public method opens its own connection from a
 * fresh DBConfiguration and closes it before returning, so the class holds no state between calls.
 * Query methods turn each result row into an Invoice through the private ResultSet mapper, and
 * some return types are built from those lists, such as cash records and application IDs. Writers
 * store the voucher and synchronized flags as the text "true" or "false". They rely on serial
 * number, business ID and invoice number together to find a row.
 */
package com.dortavo.bizblock.invoices;

import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.cash.CashRecord;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Data Access Object for {@link Invoice} - the invoice table in the database.
 * Access the database table from here.
 */
public class InvoiceDAO {

    /**
     * Abstracts the creation of an {@link Invoice} object from a {@link ResultSet} object.
     *
     * @param rs
     *         {@link ResultSet}
     * @return {@link Invoice}
     */
    private static Invoice getInvoice(final ResultSet rs) throws SQLException {
        // Copies one row at the cursor's current position into a new Invoice; the caller must have
        // already advanced the ResultSet with next(), and the column names here must match those
        // used by the INSERT and UPDATE statements below.
        final Invoice invoice = new Invoice();
        invoice.setSerialNumber(rs.getString("serialNumber"));
        invoice.setBusinessId(rs.getInt("businessId"));
        invoice.setInvoiceNo(rs.getString("invoiceNumber"));
        // The voucher column is read as text, so only a value equal to "true" ignoring case gives
        // true; null or any other text gives false, matching the "true"/"false" strings the insert
        // methods write.
        invoice.setVoucher(Boolean.parseBoolean(rs.getString("voucher")));
        invoice.setCustomerName(rs.getString("customerName"));
        invoice.setCustomerAddress(rs.getString("customerAddress"));
        invoice.setCustomerPhoneNumber(rs.getString("customerPhoneNumber"));
        invoice.setStaffId(rs.getString("staffId"));
        invoice.setAmountPaid(rs.getDouble("amountPaid"));
        invoice.setBalance(rs.getDouble("balance"));
        invoice.setDiscount(rs.getDouble("discount"));
        // The stored column is named totalPrice but fills the invoice's total amount, the same
        // pairing the insert and update statements use in reverse.
        invoice.setTotalAmount(rs.getDouble("totalPrice"));
        invoice.setNetProfit(rs.getDouble("netProfit"));
        invoice.setModeOfPayment(rs.getString("modeOfPayment"));
        invoice.setTax(rs.getDouble("tax"));
        invoice.setDateCreated(rs.getTimestamp("dateTimeCreated"));
        invoice.setDateEdited(rs.getTimestamp("dateTimeEdited"));
        // The synchronized flag is read with getBoolean here, while the writers in this class bind
        // it as the string "true" or "false".
        invoice.setSynkronized(rs.getBoolean("synchronized"));
        invoice.setVoided(rs.getBoolean("voided"));
        return invoice;
    }

    /**
     * Inserts the new {@param invoice} into the database as a new invoice.
     *
     * @return true if exactly one row was inserted.
     */
    public static boolean insertInvoice(final Invoice invoice)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // A new configuration and connection are made on every call; try-with-resources closes the
        // connection on both return and exception.
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Seventeen columns pair with seventeen placeholders in order; synchronized and
            // dateTimeEdited are not listed, so a new row gets whatever the table supplies for
            // them.
            final String sql = "INSERT INTO " + TableConstants.INVOICE_RECORDS + " ( "
                    + "serialNumber" + ", "
                    + "businessId" + ", "
                    + "invoiceNumber" + ", "
                    + "voucher" + ", "
                    + "customerName" + ", "
                    + "customerAddress" + ", "
                    + "customerPhoneNumber" + ", "
                    + "staffId" + ", "
                    + "amountPaid" + ", "
                    + "balance" + ", "
                    + "discount" + ", "
                    + "totalPrice" + ", "
                    + "netProfit" + ", "
                    + "modeOfPayment" + ", "
                    + "tax" + ", "
                    + "voided" + ", "
                    + "dateTimeCreated"
                    + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, invoice.getSerialNumber());
            pst.setInt(2, invoice.getBusinessId());
            pst.setString(3, invoice.getInvoiceNo());
            // Written as the text "true" or "false" so that generateNextInvoiceNumber can filter
            // on voucher = 'false'.
            pst.setString(4, String.valueOf(invoice.isVoucher()));
            pst.setString(5, invoice.getCustomerName());
            pst.setString(6, invoice.getCustomerAddress());
            pst.setString(7, invoice.getCustomerPhoneNumber());
            pst.setString(8, invoice.getStaffId());
            pst.setDouble(9, invoice.getAmountPaid());
            pst.setDouble(10, invoice.getBalance());
            pst.setDouble(11, invoice.getDiscount());
            pst.setDouble(12, invoice.getTotalAmount());
            pst.setDouble(13, invoice.getNetProfit());
            pst.setString(14, invoice.getModeOfPayment());
            pst.setDouble(15, invoice.getTax());
            pst.setBoolean(16, invoice.isVoided());
            // getDateCreated() must not be null, since getTime() on null throws
            // NullPointerException before the insert runs.
            pst.setTimestamp(17, new Timestamp(invoice.getDateCreated().getTime()));

            final int update = pst.executeUpdate();
            // A database error throws SQLException instead of returning; false is returned only
            // when the driver reports a count other than one.
            return (update == 1);
        }
    }

    /*
     * Generates the next unused invoice number for the client application, based on the
     * highest number among the most recent non-voucher invoices.
     */
    public static String generateNextInvoiceNumber(final ClientApp clientApp)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // Works in two stages: it finds the highest trailing number among recent non-voucher
        // invoices, then probes upward until a number unused in this business is found.
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Voucher rows are left out, so voucher invoice numbers never set the starting point;
            // rows come newest first so that the row cap below keeps the most recent ones.
            final String sql = "SELECT * FROM " + TableConstants.INVOICE_RECORDS + " WHERE "
                    + "voucher"
                    + " = 'false' ORDER BY " + "dateTimeCreated" + " DESC";

            // A scrollable result set is needed because the row count is taken by jumping to the
            // last row and back; a forward-only set would reject last() and beforeFirst().
            final Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // Caps the result at 120 rows, so the highest number is taken only from the 120 most
            // recent non-voucher invoices.
            st.setMaxRows(20 + 100);
            final ResultSet rs = st.executeQuery(sql);

            // count the number of rows
            rs.last();
            final int noOfRows = rs.getRow();
            // Rewinds to before the first row so the while loop below reads every row; without it
            // next() would return false straight after the last row.
            rs.beforeFirst();
            String nextInvoiceNo;

            final List<Invoice> invoices;
            // With no non-voucher rows at all, the else branch starts the sequence at 1 for this
            // application.
            if (noOfRows > 0) {
                invoices = new ArrayList<>();
                while (rs.next()) {
                    invoices.add(getInvoice(rs));
                }
                // Orders by the third hyphen-separated part read as an integer, e.g. "AB123-S-9"
                // before "AB123-S-10", which text ordering would reverse. Every fetched number
                // must have a numeric third part, otherwise split or parseInt throws and the
                // method fails.
                Collections.sort(invoices, (i1, i2) -> {
                    final String[] invoiceNo1 = i1.getInvoiceNo().split("-");
                    final String[] invoiceNo2 = i2.getInvoiceNo().split("-");
                    final int number1 = Integer.parseInt(invoiceNo1[2]);
                    final int number2 = Integer.parseInt(invoiceNo2[2]);
                    return Integer.valueOf(number1).compareTo(number2);
                });
                // Reversing the ascending order puts the invoice with the largest number at index
                // 0.
                Collections.reverse(invoices);

                final String lastInvoiceNo = invoices.get(0).getInvoiceNo();
                final String[] parts = lastInvoiceNo.split("-");
                // The starting point keeps only the number; the prefix of that invoice is dropped
                // and the current application's ID is used for every candidate.
                int lastNo = Integer.parseInt(parts[2]);
                nextInvoiceNo = clientApp.getApplicationId() + "-S-" + lastNo;
                boolean invoiceNumberExists;
                // The number is incremented before each candidate is built: with a highest of 41
                // it tries "<appId>-S-42", and if getInvoiceOrNull finds that in this business it
                // tries 43, and so on. Each probe opens a second connection while this one is
                // still open.
                do {
                    nextInvoiceNo = clientApp.getApplicationId() + "-S-" + ++lastNo;
                    final Invoice invoice = getInvoiceOrNull(clientApp.getBusinessId(), nextInvoiceNo);
                    invoiceNumberExists = (invoice != null);
                } while (invoiceNumberExists);
            } else {
                // First invoice number for an empty history, e.g. "<appId>-S-1".
                nextInvoiceNo = clientApp.getApplicationId() + "-S-1";
            }
            return nextInvoiceNo;
        }
    }

    /*
     * Returns the invoices of the business that are not yet synchronized.
     */
    public static List<Invoice> getUnsyncInvoices(final int businessId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // Lists invoices of one business whose synchronized column matches the text "false"; rows
        // set by updateAndUnsynchronizeInvoice or voidInvoice match again here.
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "SELECT * FROM " + TableConstants.INVOICE_RECORDS + " WHERE "
                    + "businessId"
                    + " = ? AND " + "synchronized" + " = ?";

            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, businessId);
            // Bound as the string "false" rather than a boolean, matching how the update and void
            // methods write the flag.
            pst.setString(2, String.valueOf(false));

            final ResultSet rs = pst.executeQuery();

            final List<Invoice> invoices = new ArrayList<>();
            while (rs.next()) {
                final Invoice invoice = getInvoice(rs);
                invoices.add(invoice);
            }
            return invoices;
        }
    }

    /**
     * Marks the {@link Invoice} as synchronized, using its serial number and business ID as reference.
     *
     * @param invoice
     */
    public static void setInvoiceSynchronized(final Invoice invoice)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // The row is matched on serial number and business ID only; the affected-row count is
        // ignored, so no match is a silent no-op.
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "UPDATE " + TableConstants.INVOICE_RECORDS + " SET "
                    + "synchronized" + " = ? WHERE " + "serialNumber"
                    + " = ? AND "
                    + "businessId" + " = ?";

            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, String.valueOf(true));
            pst.setString(2, invoice.getSerialNumber());
            pst.setInt(3, invoice.getBusinessId());

            pst.executeUpdate();
        }
    }

    /**
     * Returns the specified invoices based on the specified criteria {@param tr} and {@param businessId}.
     */
    public static List<Invoice> getInvoices(final int businessId, final DateTimeUtil.TimeRange tr)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Both bounds come from the TimeRange and are bound as Timestamp.toString() text of
            // the form yyyy-mm-dd hh:mm:ss.f.
            Timestamp beginTS = tr.getBeginTime();
            Timestamp endTS = tr.getEndTime();

            // BETWEEN includes both ends, so an invoice created exactly at the begin or end time
            // is returned.
            final String sql = "SELECT * FROM " + TableConstants.INVOICE_RECORDS + " WHERE "
                    + "businessId"
                    + " = ? AND " + "dateTimeCreated" + " BETWEEN ? AND ? ";

            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, businessId);
            pst.setString(2, beginTS.toString());
            pst.setString(3, endTS.toString());

            final ResultSet rs = pst.executeQuery();

            final List<Invoice> invoices = new ArrayList<>();
            while (rs.next()) {
                final Invoice invoice = getInvoice(rs);
                invoices.add(invoice);
            }
            return invoices;
        }
    }

    /**
     * Exact match on customer name within one business, keyed by invoice number; if two rows share
     * a number, the one read later replaces the earlier in the map. An empty map means no match.
     */
    public static Map<String, Invoice> getAllInvoicesByCustomerName(final int businessId, final String customerName)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "SELECT * FROM " + TableConstants.INVOICE_RECORDS + " WHERE "
                    + "businessId"
                    + " = ? AND " + "customerName" + " = ? ";

            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, businessId);
            pst.setString(2, customerName);

            final ResultSet rs = pst.executeQuery();

            final Map<String, Invoice> invoices = new HashMap<>();
            while (rs.next()) {
                final Invoice invoice = getInvoice(rs);
                invoices.put(invoice.getInvoiceNo(), invoice);
            }
            return invoices;
        }
    }

    /**
     * Combines the exact customer name filter with the inclusive creation time window used by
     * getInvoices(businessId, tr).
     */
    public static List<Invoice> getInvoicesByCustomerName(
            final int businessId, final String customerName, final DateTimeUtil.TimeRange tr) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            Timestamp beginTS = tr.getBeginTime();
            Timestamp endTS = tr.getEndTime();

            final String sql = "SELECT * FROM " + TableConstants.INVOICE_RECORDS + " WHERE "
                    + "businessId"
                    + " = ? AND " + "customerName" + " = ? AND "
                    + "dateTimeCreated" + " BETWEEN ? AND ? ";

            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, businessId);
            pst.setString(2, customerName);
            pst.setString(3, beginTS.toString());
            pst.setString(4, endTS.toString());

            final ResultSet rs = pst.executeQuery();

            final List<Invoice> invoices = new ArrayList<>();
            while (rs.next()) {
                final Invoice invoice = getInvoice(rs);
                invoices.add(invoice);
            }
            return invoices;
        }
    }

    /**
     * Filters in memory with no database access; contains() matches the ID anywhere in the invoice
     * number, not only as its prefix. A null element or invoice number throws
     * NullPointerException.
     */
    public static List<Invoice> getInvoicesByApp(final String appId, final List<Invoice> invoices) {
        return invoices.stream()
                .filter(t -> t.getInvoiceNo().contains(appId))
                .collect(Collectors.toList());
    }

    /**
     * Returns every invoice of the business in the order the database yields, with no sorting;
     * voided and voucher rows are included.
     */
    public static List<Invoice> getInvoices(final int businessId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "SELECT * FROM " + TableConstants.INVOICE_RECORDS + " WHERE "
                    + "businessId" + " = ? ";

            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, businessId);

            final ResultSet rs = pst.executeQuery();

            final List<Invoice> invoices = new ArrayList<>();
            while (rs.next()) {
                final Invoice invoice = getInvoice(rs);
                invoices.add(invoice);
            }
            return invoices;
        }
    }

    /**
     * Unlike getInvoiceOrNull, a missing invoice throws IllegalArgumentException; when several
     * rows match, only the first read is returned.
     */
    public static Invoice getInvoice(final int businessId, final String invoiceNo)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "SELECT * FROM " + TableConstants.INVOICE_RECORDS + " WHERE "
                    + "businessId"
                    + " = ? AND " + "invoiceNumber" + " = ? ";

            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, businessId);
            pst.setString(2, invoiceNo);

            final ResultSet rs = pst.executeQuery();

            if (rs.next()) {
                return getInvoice(rs);
            } else {
                throw new IllegalArgumentException("The Invoice with invoice number: " + invoiceNo + " does not exist");
            }
        }
    }

    /**
     * Same lookup as getInvoice(businessId, invoiceNo) but returns null when absent, which lets
     * generateNextInvoiceNumber test a candidate number without catching an exception.
     */
    public static Invoice getInvoiceOrNull(final int businessId, final String invoiceNo)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "SELECT * FROM " + TableConstants.INVOICE_RECORDS + " WHERE "
                    + "businessId"
                    + " = ? AND " + "invoiceNumber" + " = ? ";

            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, businessId);
            pst.setString(2, invoiceNo);

            final ResultSet rs = pst.executeQuery();

            if (rs.next()) {
                return getInvoice(rs);
            } else return null;
        }
    }

    /**
     * Builds one Income cash record per non-voided invoice in the time range, using
     * getInvoices(businessId, tr) for the rows; nothing is written to the database.
     */
    public static List<CashRecord> getCashRecordsFromInvoices(final int businessId, final DateTimeUtil.TimeRange tr)
            throws Exception {
        try {
            final List<CashRecord> cashRecords = new ArrayList<>();
            final List<Invoice> invoices = getInvoices(businessId, tr);

            for (final Invoice invoice : invoices) {
                // Voided invoices give no cash record, so the result can be shorter than the
                // invoice list.
                if (invoice.isVoided()) continue;
                final CashRecord cr = new CashRecord();
                cr.setBusinessId(businessId);
                cr.setSerialNumber(invoice.getSerialNumber());
                cr.setInvoiceNumber(invoice.getInvoiceNo());
                cr.setStaffId(invoice.getStaffId());
                cr.setTransactionName(invoice.getCustomerName());
                cr.setTransactionType("Income");
                cr.setTransactionDescription("Amount paid from invoice " + invoice.getInvoiceNo() + " sales");
                // The cash amount is what was paid, not the total: an invoice with total 500 and
                // amount paid 300 yields a record of 300.
                cr.setAmount(invoice.getAmountPaid());
                cr.setModeOfPayment(invoice.getModeOfPayment());
                cr.setDateTimeCreated(invoice.getDateCreated());
                cr.setDateTimeEdited(invoice.getDateEdited());
                cr.setSynkronized(invoice.isSynkronized());
                cashRecords.add(cr);
            }
            return cashRecords;
        } catch (Exception xcp) {
            // The exception is rethrown unchanged, so callers see the same SQL, I/O or argument
            // exception the lookup raised.
            throw xcp;
        }
    }

    /*
     * Checks if the specified invoice exists in the business database.
     */
    public static boolean invoiceExists(final Invoice invoice)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // Exists only when a row matches business ID, serial number and invoice number together; a
        // row with the same invoice number but another serial number does not count.
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "SELECT * FROM " + TableConstants.INVOICE_RECORDS + " WHERE "
                    + "businessId" + " = ?"
                    + " AND " + "serialNumber" + " = ? AND " + "invoiceNumber"
                    + " = ? ";

            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setInt(1, invoice.getBusinessId());
            pst.setString(2, invoice.getSerialNumber());
            pst.setString(3, invoice.getInvoiceNo());

            final ResultSet rs = pst.executeQuery();

            return rs.next();
        }
    }

    /**
     * Inserts the new {@param invoice} into the database as a new invoice.
     *
     * @return true if exactly one row was inserted.
     */
    public static boolean insertOnlineInvoice(final Invoice invoice)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // Same columns and bindings as insertInvoice except the creation time, which is bound as a
        // formatted string instead of a Timestamp.
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "INSERT INTO " + TableConstants.INVOICE_RECORDS + " ( "
                    + "serialNumber" + ", "
                    + "businessId" + ", "
                    + "invoiceNumber" + ", "
                    + "voucher" + ", "
                    + "customerName" + ", "
                    + "customerAddress" + ", "
                    + "customerPhoneNumber" + ", "
                    + "staffId" + ", "
                    + "amountPaid" + ", "
                    + "balance" + ", "
                    + "discount" + ", "
                    + "totalPrice" + ", "
                    + "netProfit" + ", "
                    + "modeOfPayment" + ", "
                    + "tax" + ", "
                    + "voided" + ", "
                    + "dateTimeCreated"
                    + " ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, invoice.getSerialNumber());
            pst.setInt(2, invoice.getBusinessId());
            pst.setString(3, invoice.getInvoiceNo());
            pst.setString(4, String.valueOf(invoice.isVoucher()));
            pst.setString(5, invoice.getCustomerName());
            pst.setString(6, invoice.getCustomerAddress());
            pst.setString(7, invoice.getCustomerPhoneNumber());
            pst.setString(8, invoice.getStaffId());
            pst.setDouble(9, invoice.getAmountPaid());
            pst.setDouble(10, invoice.getBalance());
            pst.setDouble(11, invoice.getDiscount());
            pst.setDouble(12, invoice.getTotalAmount());
            pst.setDouble(13, invoice.getNetProfit());
            pst.setString(14, invoice.getModeOfPayment());
            pst.setDouble(15, invoice.getTax());
            pst.setBoolean(16, invoice.isVoided());
            // The creation time goes through DateTimeUtil.getFormattedTimeStamp and is sent as
            // text.
            pst.setString(17, DateTimeUtil.getFormattedTimeStamp(invoice.getDateCreated()));

            final int update = pst.executeUpdate();
            return (update == 1);
        }
    }

    /**
     * Updates the {@link Invoice} in the database and marks it as not synchronized, using its
     * serial number, business ID and invoice number as reference.
     *
     * @param invoice
     */
    public static boolean updateAndUnsynchronizeInvoice(final Invoice invoice)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        // Rewrites the editable fields and sets synchronized to "false"; the three key columns,
        // voucher and dateTimeCreated are not changed.
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "UPDATE " + TableConstants.INVOICE_RECORDS + " SET "
                    + "customerName" + " = ?, "
                    + "customerAddress" + " = ?, "
                    + "customerPhoneNumber" + " = ?, "
                    + "staffId" + " = ?, "
                    + "amountPaid" + " = ?, "
                    + "balance" + " = ?, "
                    + "discount" + " = ?, "
                    + "totalPrice" + " = ?, "
                    + "netProfit" + " = ?, "
                    + "modeOfPayment" + " = ?, "
                    + "tax" + " = ?, "
                    + "dateTimeEdited" + " = ?, "
                    + "voided" + " = ?, "
                    + "synchronized" + " = ?"
                    + " WHERE " + "serialNumber" + " = ?"
                    + " AND " + "businessId" + " = ?"
                    + " AND " + "invoiceNumber" + " = ? ";


            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, invoice.getCustomerName());
            pst.setString(2, invoice.getCustomerAddress());
            pst.setString(3, invoice.getCustomerPhoneNumber());
            pst.setString(4, invoice.getStaffId());
            pst.setDouble(5, invoice.getAmountPaid());
            pst.setDouble(6, invoice.getBalance());
            pst.setDouble(7, invoice.getDiscount());
            pst.setDouble(8, invoice.getTotalAmount());
            pst.setDouble(9, invoice.getNetProfit());
            pst.setString(10, invoice.getModeOfPayment());
            pst.setDouble(11, invoice.getTax());
            pst.setString(12, DateTimeUtil.getFormattedTimeStamp(invoice.getDateEdited()));
            pst.setBoolean(13, invoice.isVoided());
            // Resetting the flag makes the edited invoice show up again in getUnsyncInvoices.
            pst.setString(14, String.valueOf(false));
            pst.setString(15, invoice.getSerialNumber());
            pst.setInt(16, invoice.getBusinessId());
            pst.setString(17, invoice.getInvoiceNo());

            final int update = pst.executeUpdate();
            // True when exactly one row changed; with any other count it still returns true if
            // invoiceExists finds the row, which opens a second connection.
            return (update == 1) || InvoiceDAO.invoiceExists(invoice);
        }
    }

    /**
     * Updates the {@link Invoice} in the database using its serial number, business ID and
     * invoice number as reference.
     *
     * @param invoice
     */
    public static boolean updateInvoice(final Invoice invoice)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        // Same field updates as updateAndUnsynchronizeInvoice but leaves the synchronized column
        // as it was.
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "UPDATE " + TableConstants.INVOICE_RECORDS + " SET "
                    + "customerName" + " = ?, "
                    + "customerAddress" + " = ?, "
                    + "customerPhoneNumber" + " = ?, "
                    + "staffId" + " = ?, "
                    + "amountPaid" + " = ?, "
                    + "balance" + " = ?, "
                    + "discount" + " = ?, "
                    + "totalPrice" + " = ?, "
                    + "netProfit" + " = ?, "
                    + "modeOfPayment" + " = ?, "
                    + "tax" + " = ?, "
                    + "dateTimeEdited" + " = ?, "
                    + "voided" + " = ? WHERE "
                    + "serialNumber" + " = ? AND "
                    + "businessId" + " = ? AND "
                    + "invoiceNumber" + " = ? ";


            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, invoice.getCustomerName());
            pst.setString(2, invoice.getCustomerAddress());
            pst.setString(3, invoice.getCustomerPhoneNumber());
            pst.setString(4, invoice.getStaffId());
            pst.setDouble(5, invoice.getAmountPaid());
            pst.setDouble(6, invoice.getBalance());
            pst.setDouble(7, invoice.getDiscount());
            pst.setDouble(8, invoice.getTotalAmount());
            pst.setDouble(9, invoice.getNetProfit());
            pst.setString(10, invoice.getModeOfPayment());
            pst.setDouble(11, invoice.getTax());
            pst.setString(12, DateTimeUtil.getFormattedTimeStamp(invoice.getDateEdited()));
            pst.setBoolean(13, invoice.isVoided());
            pst.setString(14, invoice.getSerialNumber());
            pst.setInt(15, invoice.getBusinessId());
            pst.setString(16, invoice.getInvoiceNo());

            final int update = pst.executeUpdate();
            // Any positive count is success here, while the unsynchronizing variant requires
            // exactly one; zero rows still succeed when the invoice exists.
            return (update > 0) || InvoiceDAO.invoiceExists(invoice);
        }
    }

    /**
     * Voids with an empty reason by delegating to the four-argument overload.
     */
    public static boolean voidInvoice(final int businessId,
                                      final String invoiceNumber,
                                      final Date dateVoided)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        return voidInvoice(businessId, invoiceNumber, dateVoided, "");
    }

    /**
     * Voids the invoice and the matching sales rows in one transaction, so either both tables
     * change or neither does.
     */
    public static boolean voidInvoice(final int businessId,
                                      final String invoiceNumber,
                                      final Date dateVoided,
                                      final String reason)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final boolean previousAutoCommit = conn.getAutoCommit();
            // The previous auto-commit setting is saved so it can be put back after the commit.
            conn.setAutoCommit(false);

            // The voided = false condition makes voiding idempotent: an invoice already voided, or
            // not present, updates no row.
            final String sql = "UPDATE " + TableConstants.INVOICE_RECORDS
                    + " SET " + "voided" + " = ?, " + "dateTimeEdited" + " = ?, "
                    + "synchronized" + " = ?"
                    + " WHERE " + "businessId" + " = ?"
                    + " AND " + "invoiceNumber" + " = ?"
                    + " AND " + "voided" + " = ?";

            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setBoolean(1, true);
            pst.setString(2, DateTimeUtil.getFormattedTimeStamp(dateVoided));
            pst.setString(3, String.valueOf(false));
            pst.setInt(4, businessId);
            pst.setString(5, invoiceNumber);
            pst.setBoolean(6, false);

            // Only when exactly one invoice row was voided does it go on to the sales rows; any
            // other count falls through to the rollback.
            if (pst.executeUpdate() == 1) {
                final String salesSql = "UPDATE " + TableConstants.SALES_RECORDS
                        + " SET " + "voided" + " = ?, " + "voidReason" + " = ?, "
                        + "dateTimeEdited" + " = ?, " + "synchronized" + " = ?"
                        + " WHERE " + "businessId" + " = ?"
                        + " AND " + "invoiceNumber" + " = ?"
                        + " AND " + "voided" + " = ?";

                final PreparedStatement salesPst = conn.prepareStatement(salesSql);

                salesPst.setBoolean(1, true);
                salesPst.setString(2, reason);
                // The sales table gets the void time as a Timestamp, while the invoice row above
                // got the formatted string.
                salesPst.setTimestamp(3, new Timestamp(dateVoided.getTime()));
                salesPst.setString(4, String.valueOf(false));
                salesPst.setInt(5, businessId);
                salesPst.setString(6, invoiceNumber);
                salesPst.setBoolean(7, false);

                // The number of sales rows changed is not checked, so an invoice with no unvoided
                // sales rows still commits and returns true.
                salesPst.executeUpdate();

                conn.commit();

                // Puts the saved auto-commit mode back before the connection is closed.
                conn.setAutoCommit(previousAutoCommit);

                return true;
            }

            // Undoes the invoice update when the count was not one, so a multi-row match leaves
            // the table unchanged.
            conn.rollback();
            return false;
        }
    }

    /**
     * Deletes from the invoice table only; sales rows for the same invoice number are left in
     * place. True only when exactly one row was removed.
     */
    public static boolean deleteInvoice(final int businessId, final String invoiceNumber)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "DELETE FROM " + TableConstants.INVOICE_RECORDS
                    + " WHERE " + "invoiceNumber" + " = ?"
                    + " AND " + "businessId" + " = ?";

            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, invoiceNumber);
            pst.setInt(2, businessId);

            final int update = pst.executeUpdate();
            return (update == 1);
        }
    }

    /**
     * Same delete as the two-argument overload, taking the keys from the invoice; its serial
     * number plays no part in the match.
     */
    public static boolean deleteInvoice(final Invoice invoice)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "DELETE FROM " + TableConstants.INVOICE_RECORDS
                    + " WHERE " + "invoiceNumber" + " = ?"
                    + " AND " + "businessId" + " = ?";

            final PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, invoice.getInvoiceNo());
            pst.setInt(2, invoice.getBusinessId());

            final int update = pst.executeUpdate();
            return (update == 1);
        }
    }

    /**
     * Reports the synchronized flag of one invoice; a missing invoice gives false, the same as an
     * unsynchronized one.
     */
    public static boolean isSynchronized(int businessId, String invoiceNo)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            final String sql = "SELECT * FROM " + TableConstants.INVOICE_RECORDS + " WHERE "
                    + "businessId" + " = ? AND " + "invoiceNumber" + " = ?";
            final PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, businessId);
            ps.setString(2, invoiceNo);
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // Read as text and parsed, so only "true" ignoring case gives true; null or any
                // other text gives false.
                return Boolean.parseBoolean(rs.getString("synchronized"));
            }
        }

        return false;
    }

    /**
     * Collects the distinct five-character prefixes of the invoice numbers in order of first
     * appearance, e.g. "AB123-S-1", "AB123-S-2", "CD456-S-1" give ["AB123", "CD456"]; an empty
     * list gives an empty result.
     */
    public static List<String> getInvoiceRecordsAppIds(final List<Invoice> invoiceRecords) {
        final List<String> appIds = new ArrayList<>();

        for (final Invoice invoice : invoiceRecords) {
            final String invoiceNo = invoice.getInvoiceNo();
            boolean found = false;
            for (final String appId : appIds) {
                // An invoice counts as covered if an ID already collected appears anywhere in its
                // number, not only at the start.
                if (invoiceNo.contains(appId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                try {
                    // the application ID is the first five characters of the invoice number
                    final String appId = invoiceNo.substring(0, 5);
                    appIds.add(appId);
                } catch (final StringIndexOutOfBoundsException e) {
                    // too short to hold an application ID; skipped
                }
            }
        }
        // Numbers shorter than five characters add nothing, so the result can hold fewer IDs than
        // there are applications in the input.
        return appIds;
    }
}
