/*
 * Reads and writes customer debt history rows and total-debt rows, and turns debt history into
 * display entries. Each database method opens its own connection from DBConfiguration, runs one
 * parameterised statement and closes the connection before returning. Every debt history query
 * maps its rows through the private getDebtHistory(ResultSet) mapper, so a column rename there
 * affects all readers at once. generateDebtHistoryId relies on getDebtHistoryOrNull to avoid
 * reusing an existing key. processDebtHistory does no database work: it joins already-loaded debt
 * history, invoice, sales and cash lists into a sorted set of presentation rows, then adds unpaid
 * invoices that have no history row.
 */
package com.dortavo.bizblock.customers;

import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.cash.CashRecord;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.sales.SalesRecord;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.RandomNumberGenerator;
import com.dortavo.bizblock.util.StringManipulator;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Performs the Database Operations on the Debt History table.
 *
 */
public class DebtHistoryDAO {

    /**
     * Copies the columns of the row the cursor is on into a new record, so the caller must already
     * have called next() and got true. The boolean comes from the "synchronized" column, which is
     * the flag that getUnsynchronizedDebtHistories and setDebtHistoryRecordSynchronized work with.
     */
    private static DebtHistoryRecord getDebtHistory(ResultSet rs) throws SQLException {
        DebtHistoryRecord dh = new DebtHistoryRecord();
        dh.setDebtHistoryId(rs.getString("debtHistoryId"));
        dh.setBusinessId(rs.getInt("businessId"));
        dh.setCustomerid(rs.getString("customerId"));
        dh.setDebtType(rs.getString("debtType"));
        dh.setBalance(rs.getDouble("balance"));
        dh.setInvoiceNo(rs.getString("invoiceNo"));
        dh.setDateTime(rs.getTimestamp("dateTime"));
        dh.setDateTimeEdited(rs.getTimestamp("dateTimeEdited"));
        dh.setSynkronized(rs.getBoolean("synchronized"));
        return dh;
    }

    /**
     * Strict lookup by ID alone: a missing row is reported as IllegalArgumentException rather than
     * null, so callers that only want to test for presence should use getDebtHistoryOrNull
     * instead.
     */
    public static DebtHistoryRecord getDebtHistory(String debtHistoryId) throws SQLException,
            IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.DEBT_HISTORY + " WHERE " + "debtHistoryId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, debtHistoryId);
            ResultSet rs = pst.executeQuery();
            // Only the first matching row is read; any further rows with the same ID are ignored.
            if (rs.next()) {
                return getDebtHistory(rs);
            } else {
                throw new IllegalArgumentException("The Debt History record with ID: "
                        + debtHistoryId + " does not exist.");
            }
        } //end of Connection
    }

    /**
     * Same query as the strict lookup but answers null when nothing matches, which is what lets
     * generateDebtHistoryId use it as a collision test without catching exceptions.
     */
    public static DebtHistoryRecord getDebtHistoryOrNull(String debtHistoryId) throws SQLException,
            IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.DEBT_HISTORY + " WHERE " + "debtHistoryId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, debtHistoryId);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return getDebtHistory(rs);
            }
            return null;
        } //end of Connection
    }

    /**
     * Adds a businessId condition, so a valid ID that belongs to another business fails with the
     * same "does not exist" exception as an unknown ID.
     */
    public static DebtHistoryRecord getDebtHistory(String debtHistoryId,
            int businessId) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.DEBT_HISTORY + " WHERE "
                    + "debtHistoryId" + " = ? AND " + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, debtHistoryId);
            pst.setInt(2, businessId);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return getDebtHistory(rs);
            } else {
                throw new IllegalArgumentException("The Debt History record with ID: "
                        + debtHistoryId + " does not exist.");
            }
        } //end of Connection
    }

    /**
     * Finds a history row by invoice number within one business and returns null when there is
     * none. With no ORDER BY, which row comes back when several rows share the invoice number is
     * left to the database.
     */
    public static DebtHistoryRecord getDebtHistoryOrNull(int businessId, String invoiceNo)
            throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.DEBT_HISTORY + " WHERE "
                    + "businessId" + " = ? AND " + "invoiceNo" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, invoiceNo);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return getDebtHistory(rs);
            }
            return null;
        } //end of Connection
    }

    /**
     * Presence test on the business and ID pair; the row contents are never mapped, only whether
     * the cursor can advance.
     */
    public static boolean debtHistoryRecordExists(DebtHistoryRecord debtHistoryRecord)
            throws SQLException, IOException, IllegalArgumentException,
            ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.DEBT_HISTORY + " WHERE "
                    + "businessId" + " = ? AND " + "debtHistoryId" + " = ? ";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, debtHistoryRecord.getBusinessId());
            pst.setString(2, debtHistoryRecord.getDebtHistoryId());
            ResultSet rs = pst.executeQuery();
            return rs.next();
        }
    }

    /**
     * Get the customer's Debt History records, oldest first.
     *
     * @param businessId an integer designating the enterprise
     * @param customerId the customer ID
     *
     * @return a List of the customer's Debt History
     *
     * @throws SQLException an SQL Error occurred
     * @throws IOException An I/O error occurred
     * @throws IllegalArgumentException An illegal argument exception occurred
     * @throws ClassNotFoundException a Class Not Found Exception occurred
     */
    public static List<DebtHistoryRecord> getDebtHistories(int businessId, String customerId)
            throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        // Ascending dateTime order gives the oldest-first list. processDebtHistory accumulates its
        // running balance in list order, so it needs chronological input.
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.DEBT_HISTORY + " WHERE "
                    + "businessId" + " = ? AND " + "customerId" + " = ? ORDER BY "
                    + "dateTime" + " ASC";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, customerId);
            ResultSet rs = pst.executeQuery();
            List<DebtHistoryRecord> debtHistories = new ArrayList<>();
            while (rs.next()) {
                DebtHistoryRecord dh = getDebtHistory(rs);
                debtHistories.add(dh);
            } //end of resultSet
            return debtHistories;
        } //end of Connection
    }

    /**
     * Get the last Debt History record.
     *
     * @param businessId an integer designating the enterprise
     * @param customerId the customer ID
     *
     * @return the Latest Debt History
     *
     * @throws SQLException an SQL Error occurred
     * @throws IOException An I/O error occurred
     * @throws IllegalArgumentException An illegal argument exception occurred
     * @throws ClassNotFoundException a Class Not Found Exception occurred
     */
    public static DebtHistoryRecord getLastDebtHistoryRecord(int businessId,
            String customerId) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            // Descending order with LIMIT 1 keeps only the newest row for the customer.
            String sql = "SELECT * FROM " + TableConstants.DEBT_HISTORY + " WHERE "
                    + "businessId" + " = ?  AND " + "customerId"
                    + " = ?  ORDER BY " + "dateTime" + " DESC  LIMIT 1";
            // This method closes the statement and result set explicitly, in addition to the
            // connection.
            try ( PreparedStatement pst = conn.prepareStatement(sql)) {
                pst.setInt(1, businessId);
                pst.setString(2, customerId);
                try ( ResultSet rs = pst.executeQuery()) {
                    if (rs.next()) {
                        return getDebtHistory(rs);
                    }
                }
            }
        } //end of Connection
        // Reached only when the customer has no rows in this business, so callers must handle
        // null.
        return null;
    }

    /**
     * Get the Debt History records of the enterprise not yet synchronized.
     *
     * @param businessId an integer designating the enterprise
     *
     * @return a List of the unsynchronized Debt History records
     *
     * @throws SQLException an SQL Error occurred
     * @throws IOException An I/O error occurred
     * @throws IllegalArgumentException An illegal argument exception occurred
     * @throws ClassNotFoundException a Class Not Found Exception occurred
     */
    public static List<DebtHistoryRecord> getUnsynchronizedDebtHistories(int businessId)
            throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.DEBT_HISTORY + " WHERE "
                    + "businessId" + " = ? AND " + "synchronized" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            // Binding false selects the rows that setDebtHistoryRecordSynchronized has not yet
            // flagged.
            pst.setBoolean(2, false);
            ResultSet rs = pst.executeQuery();
            List<DebtHistoryRecord> debtHistories = new ArrayList<>();
            while (rs.next()) {
                DebtHistoryRecord dh = getDebtHistory(rs);
                debtHistories.add(dh);
            } //end of resultSet
            return debtHistories;
        } //end of Connection
    }

    /**
     * Get the customer's Debt History records within a Time Range.
     *
     * @param businessId an integer designating the enterprise
     * @param customerId the customer ID
     * @param timeRange the Time Range
     *
     * @return a List of the customer's Debt History within the Time Range
     *
     * @throws SQLException an SQL Error occurred
     * @throws IOException An I/O error occurred
     * @throws IllegalArgumentException An illegal argument exception occurred
     * @throws ClassNotFoundException a Class Not Found Exception occurred
     */
    public static List<DebtHistoryRecord> getDebtHistories(int businessId, String customerId,
            DateTimeUtil.TimeRange timeRange) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            // Both bounds are inclusive, so a row stamped exactly at the begin or end time is
            // returned. With no ORDER BY, the list order is not guaranteed to be chronological.
            String sql = "SELECT * FROM " + TableConstants.DEBT_HISTORY + " WHERE "
                    + "businessId" + " = ? AND " + "customerId" + " = ? AND "
                    + "dateTime" + " >= ? AND " + "dateTime" + " <= ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, customerId);
            pst.setTimestamp(3, timeRange.getBeginTime());
            pst.setTimestamp(4, timeRange.getEndTime());
            ResultSet rs = pst.executeQuery();
            List<DebtHistoryRecord> debtHistories = new ArrayList<>();
            while (rs.next()) {
                DebtHistoryRecord dh = getDebtHistory(rs);
                debtHistories.add(dh);
            }
            return debtHistories;
        } //end of Connection
    }

    /**
     * Writes seven columns only; synchronized and dateTimeEdited are left to the table's defaults.
     * Returns true only when exactly one row was inserted.
     */
    public static boolean insertDebtHistory(DebtHistoryRecord debtHistory)
            throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO " + TableConstants.DEBT_HISTORY + " (" + "debtHistoryId"
                    + ", " + "businessId" + ", " + "customerId" + ", " + "debtType"
                    + ", " + "invoiceNo" + ", " + "balance" + ", "
                    + "dateTime" + ") VALUES (?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, debtHistory.getDebtHistoryId());
            pst.setInt(2, debtHistory.getBusinessId());
            pst.setString(3, debtHistory.getCustomerid());
            pst.setString(4, debtHistory.getDebtType());
            pst.setString(5, debtHistory.getInvoiceNo());
            pst.setDouble(6, debtHistory.getBalance());
            // dateTime must be non-null because getTime() is called on it; the Timestamp keeps the
            // same millisecond value.
            pst.setTimestamp(7, new Timestamp(debtHistory.getDateTime().getTime()));
            return pst.executeUpdate() == 1;
        } //end of Connection
    }

    /**
     * Changes only debtType, balance and dateTimeEdited. The row must match business, customer and
     * ID together, so a record whose customerId differs from the stored one updates nothing and
     * the method returns false.
     */
    public static boolean updateDebtHistory(DebtHistoryRecord debtHistory)
            throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.DEBT_HISTORY + " SET " + "debtType"
                    + " = ?, " + "balance" + " = ?, " + "dateTimeEdited" + " = ? "
                    + "WHERE " + "businessId" + " = ? AND " + "customerId" + " = ? "
                    + "AND " + "debtHistoryId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            // A record that was never edited sends SQL NULL for dateTimeEdited instead of failing
            // on getTime().
            Timestamp timestamp = (debtHistory.getDateTimeEdited() == null) ? null
                    : new Timestamp(debtHistory.getDateTimeEdited().getTime());
            pst.setString(1, debtHistory.getDebtType());
            pst.setDouble(2, debtHistory.getBalance());
            pst.setTimestamp(3, timestamp);
            pst.setInt(4, debtHistory.getBusinessId());
            pst.setString(5, debtHistory.getCustomerid());
            pst.setString(6, debtHistory.getDebtHistoryId());
            return pst.executeUpdate() == 1;
        } //end of Connection
    }

    /**
     * Flags a row as synchronized by ID alone, without a business condition. The affected-row
     * count is discarded, so an unknown ID passes silently.
     */
    public static void setDebtHistoryRecordSynchronized(DebtHistoryRecord debtHistoryRecord)
            throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.DEBT_HISTORY + " SET " + "synchronized"
                    + " = ? WHERE " + "debtHistoryId" + " = ? ";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setBoolean(1, true);
            pst.setString(2, debtHistoryRecord.getDebtHistoryId());
            pst.executeUpdate();
        }
    }

// <editor-fold defaultstate="collapsed" desc="Methods for manipulation of Total Debts instances">
    public static TotalDebt getTotalDebt(ResultSet rs) throws SQLException {
        // Maps one row of the total-debts table; the caller must already have advanced the cursor
        // onto that row.
        TotalDebt td = new TotalDebt();
        td.setSerialNumber(rs.getInt("serialNumber"));
        td.setBusinessid(rs.getInt("businessId"));
        td.setAmount(rs.getDouble("amount"));
        td.setDateTime(rs.getTimestamp("dateTime"));
        return td;
    }

    /**
     * Get the total customer debts recorded within a Time Range.
     *
     * @param businessId an integer designating the enterprise
     * @param timeRange the Time Range
     *
     * @return a List of the total customer debt at particular times
     *
     * @throws SQLException an SQL Error occurred
     * @throws IOException An I/O error occurred
     * @throws IllegalArgumentException An illegal argument exception occurred
     * @throws ClassNotFoundException a Class Not Found Exception occurred
     */
    public static List<TotalDebt> getTotalDebts(int businessId, DateTimeUtil.TimeRange timeRange)
            throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        // Inclusive time bounds as in the debt history range query, with no ordering applied.
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.TOTAL_DEBTS + " WHERE "
                    + "businessId" + " = ? AND " + "dateTime" + " >= ? AND "
                    + "dateTime" + " <= ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setTimestamp(2, timeRange.getBeginTime());
            pst.setTimestamp(3, timeRange.getEndTime());
            ResultSet rs = pst.executeQuery();
            List<TotalDebt> totalDebts = new ArrayList<>();
            while (rs.next()) {
                TotalDebt tb = getTotalDebt(rs);
                totalDebts.add(tb);
            }
            return totalDebts;
        } //end of Connection
    }
// </editor-fold>

    public static String generateDebtHistoryId(ClientApp clientApp)
            throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        // Builds candidate IDs as the client application ID, a hyphen and six random alphanumeric
        // characters. For example, an application ID "A1" yields something like "A1-" followed by
        // six characters. A candidate is retried while getDebtHistoryOrNull finds an existing row,
        // so each attempt costs one query. Another writer could still insert the same ID between
        // this check and the insert.
        String clientAppId = clientApp.getApplicationId();
        String debtHistoryId;
        DebtHistoryRecord debtHistoryRecord;
        do {
            debtHistoryId = clientAppId + "-" + RandomNumberGenerator.
                    generateRandomAlphanumericCharacters(6, false);
            debtHistoryRecord = getDebtHistoryOrNull(debtHistoryId);
        } while (debtHistoryRecord != null);
        return debtHistoryId;
    }

    /**
     * Deletes by ID alone and reports true only when exactly one row was removed; an unknown ID
     * gives false.
     */
    public static boolean deleteDebtHistory(String debtHistoryId)
            throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try ( Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "DELETE FROM " + TableConstants.DEBT_HISTORY + " WHERE "
                    + "debtHistoryId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, debtHistoryId);
            return pst.executeUpdate() == 1;
        } //end of Connection
    }

    /**
     * Process the Debt History to give the List of Debt History Presentations.
     *
     * @param debtHistoryRecords a List of the Debt History records to be
     * processed
     * @param salesRecords the List of the Sales Records
     * @param cashRecords the List of the Cash Records
     * @param invoices the List of the Invoices
     * @param webMode true if web mode, false otherwise
     *
     * @return a Set of Debt History Presentations
     */
    public static Set<DebtHistoryPresentation> processDebtHistory(List<DebtHistoryRecord> debtHistoryRecords,
            List<SalesRecord> salesRecords, List<CashRecord> cashRecords, List<Invoice> invoices, boolean webMode) {
        // Ordering and de-duplication of the result come from DebtHistoryPresentation's
        // comparison. Two entries that compare equal keep only the first one added, and output
        // order does not follow the input list.
        Set<DebtHistoryPresentation> dhps = new TreeSet<>();
        // Running balance used only in web mode. The first matched sale or cash entry seeds it
        // from that row's stored balance; later sales add the invoice balance and later cash
        // entries subtract the amount paid. Example: sale with stored balance 100 gives 100; cash
        // of 40 gives 60; a sale whose invoice balance is 30 gives 90. If the running total ever
        // returns to exactly 0, the next matched entry reseeds it from its stored balance.
        double totalBalance = 0;
        for (DebtHistoryRecord debtHistoryRecord : debtHistoryRecords) {
            DebtHistoryPresentation dhp = new DebtHistoryPresentation();
            String invoiceNo = debtHistoryRecord.getInvoiceNo();
            dhp.setInvoiceNo(invoiceNo);
            // Only the two literal type strings are handled. Any other type produces an entry with
            // just its invoice number, balance and time.
            if (debtHistoryRecord.getDebtType().equals("Sales Record")) {
                Invoice invoice = findInvoice(invoices, invoiceNo);
                // A voided invoice drops the history row entirely. The second loop also skips
                // voided invoices, so such an invoice never appears.
                if (invoice != null && invoice.isVoided()) {
                    continue;
                }
                // When the invoice is not in the supplied list, the entry is still added, with no
                // description, amounts, mode of payment or staff.
                if (invoice != null) {
                    // Sales records are linked to the invoice by invoice number; their
                    // descriptions are joined into one text.
                    List<SalesRecord> filteredSalesRecords = salesRecords.stream()
                            .filter(t -> t.getInvoiceNumber().equals(invoiceNo))
                            .collect(Collectors.toList());
                    String description = getSalesDescription(filteredSalesRecords, webMode);
                    dhp.setDescription(description);
                    if (webMode) {
                        dhp.setTotalAmount(StringManipulator.formatAmount(invoice.getTotalAmount()));
                        dhp.setAmountPaid(StringManipulator.formatAmount(invoice.getAmountPaid()));
                        dhp.setAmountOwed(StringManipulator.formatAmount(invoice.getBalance()));
                        // A zero total means nothing has been seeded yet, so the stored balance is
                        // taken as the starting point instead of adding this invoice's balance.
                        if (totalBalance == 0) {
                            totalBalance = debtHistoryRecord.getBalance();
                        } else {
                            totalBalance += invoice.getBalance();
                        }
                    } else {
                        dhp.setTotalAmount(StringManipulator.formatCurrencyValue(invoice.getTotalAmount()));
                        dhp.setAmountPaid(StringManipulator.formatCurrencyValue(invoice.getAmountPaid()));
                        dhp.setAmountOwed(StringManipulator.formatCurrencyValue(invoice.getBalance()));
                    }
                    dhp.setMop(invoice.getModeOfPayment());
                    dhp.setStaffId(invoice.getStaffId());
                }
            } else if (debtHistoryRecord.getDebtType().equals("Cash Record")) {
                // Cash rows are matched on their invoice number; only the first cash record with
                // that number is ever found.
                CashRecord cashRecord = findCashRecord(cashRecords, invoiceNo);
                if (cashRecord != null) {
                    dhp.setDescription(cashRecord.getTransactionDescription());
                    if (webMode) {
                        dhp.setAmountPaid(StringManipulator.formatAmount(cashRecord.getAmount()));
                        // Seeding mirrors the sales branch; afterwards each payment lowers the
                        // running total by the cash amount.
                        if (totalBalance == 0) {
                            totalBalance = debtHistoryRecord.getBalance();
                        } else {
                            totalBalance -= cashRecord.getAmount();
                        }
                    } else {
                        dhp.setAmountPaid(StringManipulator.formatCurrencyValue(cashRecord.getAmount()));
                    }
                    dhp.setMop(cashRecord.getModeOfPayment());
                    dhp.setStaffId(cashRecord.getStaffId());
                }
            }
            if (webMode) {
                // Exact double comparison flags any difference between the stored balance and the
                // running total. For example, with stored 95 and running 90, the 95 is shown
                // struck through and (90) is shown beneath it in blue. Unmatched entries leave the
                // total unchanged, so they can be flagged too.
                if (totalBalance != debtHistoryRecord.getBalance()) {
                    dhp.setBalance("<div class=\"strikethrough\">"
                            + StringManipulator.formatAmount(debtHistoryRecord.getBalance())
                            + "</div><div style=\"color: blue;\">("
                            + StringManipulator.formatAmount(totalBalance)
                            + ")</div>");
                } else {
                    dhp.setBalance(StringManipulator.formatAmount(debtHistoryRecord.getBalance()));
                }
            } else {
                dhp.setBalance(StringManipulator.formatCurrencyValue(debtHistoryRecord.getBalance()));
            }
            // Date, a comma, then 24-hour time with seconds, in the JVM's default time zone.
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
            dhp.setDateTime(dateTimeFormat.format(debtHistoryRecord.getDateTime()));
            dhps.add(dhp);
        }
        //add those invoices whose debt history were not added
        for (Invoice invoice : invoices) {
            if (!invoice.isVoided() && invoice.getBalance() > 0) {
                DebtHistoryPresentation dhp = new DebtHistoryPresentation();
                String invoiceNo = invoice.getInvoiceNo();
                dhp.setInvoiceNo(invoiceNo);
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
                dhp.setDateTime(dateTimeFormat.format(invoice.getDateCreated()));
                // Linear scan of the entries built so far. Any entry with the same invoice number
                // blocks the invoice, including entries whose invoice was not found in the list.
                if (!dhps.stream().filter(dhpI -> dhpI.getInvoiceNo().equals(dhp.getInvoiceNo())).findFirst().isPresent()) {
                    List<SalesRecord> filteredSalesRecords = salesRecords.stream()
                            .filter(t -> t.getInvoiceNumber().equals(invoiceNo))
                            .collect(Collectors.toList());
                    String description = getSalesDescription(filteredSalesRecords, webMode);
                    dhp.setDescription(description);
                    if (webMode) {
                        dhp.setTotalAmount(StringManipulator.formatAmount(invoice.getTotalAmount()));
                        dhp.setAmountPaid(StringManipulator.formatAmount(invoice.getAmountPaid()));
                        dhp.setAmountOwed(StringManipulator.formatAmount(invoice.getBalance()));
                    } else {
                        dhp.setTotalAmount(StringManipulator.formatCurrencyValue(invoice.getTotalAmount()));
                        dhp.setAmountPaid(StringManipulator.formatCurrencyValue(invoice.getAmountPaid()));
                        dhp.setAmountOwed(StringManipulator.formatCurrencyValue(invoice.getBalance()));
                    }
                    dhp.setMop(invoice.getModeOfPayment());
                    dhp.setStaffId(invoice.getStaffId());
                    dhps.add(dhp);
                }
            }
        }
        return dhps;
    }

    /**
     * Linear search returning the first invoice with an equal number, or null when none matches.
     */
    private static Invoice findInvoice(List<Invoice> invoices,
            String invoiceNo) {
        for (Invoice invoice : invoices) {
            if (invoice.getInvoiceNo().equals(invoiceNo)) {
                return invoice;
            }
        }
        return null;
    }

    /**
     * Returns the first cash record with the matching invoice number, or null. Later payments that
     * carry the same number are never returned.
     */
    private static CashRecord findCashRecord(List<CashRecord> cashRecords, String invoiceNo) {
        for (CashRecord cashRecord : cashRecords) {
            if (cashRecord.getInvoiceNumber().equals(invoiceNo)) {
                return cashRecord;
            }
        }
        return null;
    }

    /**
     * Joins the descriptions with a comma and either an HTML line break (web mode) or a newline. A
     * separator is added only once the text so far is non-blank, so blank leading descriptions add
     * no separator. For example, "Soap" and "Rice" give "Soap, <br/>Rice" in web mode; an empty
     * list gives "".
     */
    private static String getSalesDescription(List<SalesRecord> salesRecords, boolean webMode) {
        String salesDescriptions = new String();
        for (SalesRecord salesRecord : salesRecords) {
            if (!salesDescriptions.trim().isEmpty()) {
                if (webMode) {
                    salesDescriptions += ", <br/>";
                } else {
                    salesDescriptions += ", \n";
                }
            }
            salesDescriptions += salesRecord.getTransactionDescription();
        }
        return salesDescriptions;
    }

}
