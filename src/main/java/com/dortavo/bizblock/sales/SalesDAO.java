/*
 * Reads and writes sales rows through JDBC, turning each row into a SalesRecord with the private
 * getSalesRecord(ResultSet) mapper that every query method shares. Each method that touches the
 * database opens its own connection from a new DBConfiguration and closes it on return.
 * insertOnlineSalesRecordAndDeductInventory is the one exception: it runs the sale insert and the
 * inventory deduction as one transaction on a single connection. The period, search and year
 * queries left-join the invoice table to drop sales on voided invoices, while the key, invoice,
 * all-record and unsynchronized lookups do not. The synchronized flag is kept as the text "true"
 * or "false", so it is bound with String.valueOf and read back by parsing.
 */
package com.dortavo.bizblock.sales;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SalesDAO {

    /**
     * Maps the current row without moving the cursor, so callers must call rs.next() first. The
     * synchronized column is read as text through Boolean.valueOf: only a case-insensitive "true"
     * gives true, and null or any other value gives false. voided is read as a real boolean, and
     * both date columns are read as strings and parsed by DateTimeUtil.stringTimestamp2Date.
     */
    private static SalesRecord getSalesRecord(ResultSet rs) throws SQLException, ParseException {
        SalesRecord salesRecord = new SalesRecord();
        salesRecord.setBusinessId(rs.getInt("businessId"));
        salesRecord.setSerialNumber(rs.getString("serialNumber"));
        salesRecord.setInvoiceNumber(rs.getString("invoiceNumber"));
        salesRecord.setProductid(rs.getInt("productId"));
        salesRecord.setSalesPrice(rs.getDouble("salesPrice"));
        salesRecord.setUnit(rs.getString("unit"));
        salesRecord.setQuantity(rs.getDouble("quantity"));
        salesRecord.setQuantityPrice(rs.getDouble("quantityPrice"));
        salesRecord.setStaffId(rs.getString("staffId"));
        salesRecord.setProfit(rs.getDouble("profit"));
        salesRecord.setDescription(rs.getString("description"));
        salesRecord.setDateTimeCreated(DateTimeUtil.stringTimestamp2Date(rs.getString("dateTimeCreated")));
        salesRecord.setDateTimeEdited(DateTimeUtil.stringTimestamp2Date(rs.getString("dateTimeEdited")));
        salesRecord.setSynkronized(Boolean.valueOf(rs.getString("synchronized")));
        salesRecord.setVoided(rs.getBoolean("voided"));
        salesRecord.setVoidReason(rs.getString("voidReason"));

        return salesRecord;
    }

    /**
     * Looks up a row by the table's sn column and maps only the first match. An absent row throws
     * IllegalArgumentException instead of returning null, so callers that test for existence must
     * catch it.
     */
    public static SalesRecord getSalesRecord(int sn) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.SALES_RECORDS
                    + " WHERE sn = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, sn);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return getSalesRecord(rs);
            } else {
                throw new IllegalArgumentException("The sales record with sn: " + sn + "  does not exist");
            }
        }
    }

    /**
     * Same lookup keyed by businessId and serialNumber. If several rows share that pair, only the
     * first one returned is mapped, and no match throws IllegalArgumentException.
     */
    public static SalesRecord getSalesRecord(int businessId, String serialNumber) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.SALES_RECORDS
                    + " WHERE businessId = ?"
                    + " AND serialNumber = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, businessId);
            ps.setString(2, serialNumber);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return getSalesRecord(rs);
            } else {
                throw new IllegalArgumentException("The sales record with sn: " + businessId + " and serialNumber" + serialNumber + "  does not exist");
            }
        }
    }

    /**
     * The term is wrapped as %term%, so an empty string matches every row of the business, and a %
     * or _ inside the term acts as a LIKE wildcard. Sales whose invoice row is voided are dropped,
     * but the sales row's own voided flag is not checked, so voided lines on a live invoice are
     * still returned.
     */
    public static List<SalesRecord> searchSalesRecord(int businessId, String description) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT sr.* FROM " + TableConstants.SALES_RECORDS + " sr"
                    + " LEFT JOIN " + TableConstants.INVOICE_RECORDS + " i ON sr.businessId"
                    + " = i.businessId AND sr.invoiceNumber = i.invoiceNumber"
                    + " WHERE sr.businessId = ?"
                    + " AND sr.description LIKE ?"
                    + " AND (i.invoiceNumber IS NULL OR i.voided = FALSE)";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, businessId);
            ps.setString(2, "%" + description + "%");
            ResultSet rs = ps.executeQuery();

            List<SalesRecord> salesRecords = new ArrayList<>();
            while (rs.next()) {

                SalesRecord salesRecord = getSalesRecord(rs);
                salesRecords.add(salesRecord);
            }
            return salesRecords;
        }
    }

    /**
     * Returns every row for the business with no invoice join. Unlike the period queries, it
     * includes sales on voided invoices and voided lines, and an unknown businessId gives an empty
     * list.
     */
    public static List<SalesRecord> getAllSalesRecords(int businessId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.SALES_RECORDS
                    + " WHERE businessId = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, businessId);
            ResultSet rs = ps.executeQuery();

            List<SalesRecord> salesRecords = new ArrayList<>();

            while (rs.next()) {
                SalesRecord salesRecord = getSalesRecord(rs);
                salesRecords.add(salesRecord);
            }
            return salesRecords;
        }

    }

    /**
     * Gets the years in which sales were recorded, up to the current year.
     */
    public static Set<Integer> getSalesYears(int businessId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        // Only salesRecords.get(0), the row read first from the ascending branch, decides the
        // first year. The union can return up to two rows.
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Each branch is in parentheses so that its ORDER BY and LIMIT 1 apply to that branch
            // alone and not to the whole union. Because the two branches each have a placeholder,
            // businessId is bound twice.
            String sql = "(SELECT sr.* FROM " + TableConstants.SALES_RECORDS + " sr"
                    + " LEFT JOIN " + TableConstants.INVOICE_RECORDS + " i ON sr.businessId"
                    + " = i.businessId AND sr.invoiceNumber = i.invoiceNumber"
                    + " WHERE sr.businessId = ?"
                    + " AND (i.invoiceNumber IS NULL OR i.voided = FALSE)"
                    + " ORDER BY sr.dateTimeCreated ASC LIMIT 1)"
                    + " UNION ALL"
                    + " (SELECT sr.* FROM " + TableConstants.SALES_RECORDS + " sr"
                    + " LEFT JOIN " + TableConstants.INVOICE_RECORDS + " i ON sr.businessId"
                    + " = i.businessId AND sr.invoiceNumber = i.invoiceNumber"
                    + " WHERE sr.businessId = ?"
                    + " AND (i.invoiceNumber IS NULL OR i.voided = FALSE)"
                    + " ORDER BY sr.dateTimeCreated DESC LIMIT 1)";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setInt(2, businessId);
            ResultSet rs = pst.executeQuery();

            // TreeSet keeps the years ascending and ignores duplicates.
            Set<Integer> salesYears = new TreeSet<>();
            List<SalesRecord> salesRecords = new ArrayList<>();
            while (rs.next()) {
                SalesRecord salesRecord = getSalesRecord(rs);
                salesRecords.add(salesRecord);
            }

            //create SimpleDateFormat to format the years to get sales years
            Format formatter = new SimpleDateFormat("yyyy");

            // Years come from formatting a date with the yyyy pattern in the default time zone and
            // parsing the text back to an int. The current year and the first sale's year are
            // therefore taken from the same calendar.
            Date currentDate = DateTimeUtil.getCurrentTimestamp();
            int currentYear = Integer.parseInt(formatter.format(currentDate));
            // With no qualifying sales, the set holds only the current year. Otherwise every year
            // from the first sale's year up to the current one is added, inclusive: a first sale
            // two years back gives three entries. The equal-year branch gives the same single
            // entry the loop would, and a first year later than the current year leaves the set
            // empty.
            if (salesRecords.size() > 0) {
                Date dateCreated = salesRecords.get(0).getDateTimeCreated();
                int firstYear = Integer.parseInt(formatter.format(dateCreated));
                if (firstYear == currentYear) {
                    salesYears.add(currentYear);
                } else {
                    for (int nextYear = firstYear; nextYear <= currentYear; nextYear++) {
                        salesYears.add(nextYear);
                    }
                }
            } else {
                salesYears.add(currentYear);
            }
            return salesYears;
        }

    }

    /**
     * Gets a list of sales records that have not been synchronized yet.
     */
    public static List<SalesRecord> getUnsyncSalesRecords(int businessId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Matches synchronized exactly against the text "false", so rows whose column holds
            // null or any other spelling are not returned.
            String sql = "SELECT * FROM " + TableConstants.SALES_RECORDS
                    + " WHERE businessId = ? AND "
                    + "synchronized = ?";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, String.valueOf(false));
            ResultSet rs = pst.executeQuery();

            List<SalesRecord> salesRecords = new ArrayList<>();
            while (rs.next()) {

                SalesRecord salesRecord = getSalesRecord(rs);
                salesRecords.add(salesRecord);
            }
            return salesRecords;
        }

    }

    /**
     * Returns every line of one invoice, including voided lines and lines of a voided invoice,
     * because there is no invoice join. An unknown invoice number gives an empty list.
     */
    public static List<SalesRecord> getSalesRecords(int businessId, String invoiceNo) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.SALES_RECORDS
                    + " WHERE businessId =? AND invoiceNumber = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, invoiceNo);
            ResultSet rs = pst.executeQuery();

            List<SalesRecord> salesRecords = new ArrayList<>();
            while (rs.next()) {
                SalesRecord salesRecord = getSalesRecord(rs);
                salesRecords.add(salesRecord);
            }
            return salesRecords;

        }
    }

    /**
     * Retrieves sales records for a particular period.
     */
    public static List<SalesRecord> getSalesRecords(int businessId, DateTimeUtil.TimeRange tr) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {

        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Both ends are bound as Timestamp.toString() text (yyyy-mm-dd hh:mm:ss.fffffffff),
            // and BETWEEN includes both ends, so a sale stamped exactly at either bound is
            // returned. A null range or null bound throws before the query runs.
            Timestamp beginTS = tr.getBeginTime();
            Timestamp endTS = tr.getEndTime();
            // The IS NULL branch keeps sales that have no matching invoice row. For those sales
            // i.voided is null, and null = FALSE is never true, so without this branch they would
            // be dropped.
            String sql = "SELECT sr.* FROM " + TableConstants.SALES_RECORDS + " sr"
                    + " LEFT JOIN " + TableConstants.INVOICE_RECORDS + " i ON sr.businessId"
                    + " = i.businessId AND sr.invoiceNumber = i.invoiceNumber"
                    + " WHERE sr.businessId = ?"
                    + " AND (i.invoiceNumber IS NULL OR i.voided = FALSE)"
                    + " AND sr.dateTimeCreated BETWEEN ? AND ? ";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, beginTS.toString());
            pst.setString(3, endTS.toString());
            ResultSet rs = pst.executeQuery();
            List<SalesRecord> salesRecords = new ArrayList<>();

            while (rs.next()) {
                SalesRecord salesRecord = getSalesRecord(rs);
                salesRecords.add(salesRecord);
            }
            return salesRecords;

        }
    }

    /**
     * Retrieves sales records for a particular product, within
     * a particular period.
     */
    public static List<SalesRecord> getSalesRecords(int businessId, int productId, DateTimeUtil.TimeRange tr) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Same range and invoice filtering as the period query above, narrowed to one
            // productId.
            Timestamp beginTS = tr.getBeginTime();
            Timestamp endTS = tr.getEndTime();
            String sql = "SELECT sr.* FROM " + TableConstants.SALES_RECORDS + " sr"
                    + " LEFT JOIN " + TableConstants.INVOICE_RECORDS + " i ON sr.businessId"
                    + " = i.businessId AND sr.invoiceNumber = i.invoiceNumber"
                    + " WHERE sr.businessId = ?"
                    + " AND (i.invoiceNumber IS NULL OR i.voided = FALSE)"
                    + " AND sr.productId = ? AND sr.dateTimeCreated BETWEEN ? AND ? ";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setInt(2, productId);
            pst.setString(3, beginTS.toString());
            pst.setString(4, endTS.toString());
            ResultSet rs = pst.executeQuery();
            List<SalesRecord> salesRecords = new ArrayList<>();

            while (rs.next()) {
                SalesRecord salesRecord = getSalesRecord(rs);
                salesRecords.add(salesRecord);
            }
            return salesRecords;

        }
    }

    /**
     * Obtains sales records for a particular staff, within a particular period.
     */
    public static List<SalesRecord> getSalesRecords(int businessId, String staffId, DateTimeUtil.TimeRange tr) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Same filtering as the product variant, narrowed to one staffId instead. A null
            // staffId matches no rows, because a comparison with null never holds.
            Timestamp beginTS = tr.getBeginTime();
            Timestamp endTS = tr.getEndTime();
            String sql = "SELECT sr.* FROM " + TableConstants.SALES_RECORDS + " sr"
                    + " LEFT JOIN " + TableConstants.INVOICE_RECORDS + " i ON sr.businessId"
                    + " = i.businessId AND sr.invoiceNumber = i.invoiceNumber"
                    + " WHERE sr.businessId = ?"
                    + " AND (i.invoiceNumber IS NULL OR i.voided = FALSE)"
                    + " AND sr.staffId = ?"
                    + " AND sr.dateTimeCreated BETWEEN ? AND ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, staffId);
            pst.setString(3, beginTS.toString());
            pst.setString(4, endTS.toString());
            ResultSet rs = pst.executeQuery();

            List<SalesRecord> saleRecords = new ArrayList<>();

            while (rs.next()) {
                SalesRecord salesRecord = getSalesRecord(rs);
                saleRecords.add(salesRecord);
            }
            return saleRecords;

        }
    }

    //Filter and retrieve  a list of specific  sales records created by a certain application, from all sales records
    public static List<SalesRecord> getSalesRecordsByApp(String appId, List<SalesRecord> salesRecords) {
        // Keeps records whose invoice number contains appId anywhere, not only as a prefix. A
        // shorter id such as 4001 also matches 40015-S-23, and an empty appId keeps every record.
        // Input order is preserved and no database access happens.
        List<SalesRecord> filteredSalesRecords = new ArrayList<>();
        for (SalesRecord salesRecord : salesRecords) {
            String invoiceNo = salesRecord.getInvoiceNumber();
            //inovice no format: AppId-S-No e.g 40015-S-23

            if (invoiceNo.contains(appId)) {
                filteredSalesRecords.add(salesRecord);
            }
        }
        return filteredSalesRecords;

    }

    //Get Application Ids from all sales records generated by different applications
    public static List<String> getSalesAppIds(List<SalesRecord> salesRecords) {
        // Collects distinct application ids in the order they first appear. An invoice is skipped
        // when an id already collected occurs in it. Otherwise its first five characters become a
        // new id, so 40015-S-23 gives 40015. Invoice numbers shorter than five characters throw
        // StringIndexOutOfBoundsException, which is caught, so that record adds nothing.
        List<String> appIds = new ArrayList<>();
        for (SalesRecord salesRecord : salesRecords) {
            String invoiceNo = salesRecord.getInvoiceNumber();
            //inovice no format: AppId-S-No e.g 40015-S-23

            boolean found = false;
            for (String appId : appIds) {
                if (invoiceNo.contains(appId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                try {
                    String appId = invoiceNo.substring(0, 5);
                    appIds.add(appId);
                } catch (StringIndexOutOfBoundsException ex) {
                    // Ignore the exception
                }
            }
        }
        return appIds;

    }

    /**
     * Generates the next invoice number, given the app Id.
     */
    public static String generateNextInvoiceNumber(ClientApp clientApp) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {

            // Picks this app's most recent sale on a non-voucher invoice, and its trailing number
            // plus one becomes the next number for this app.
            String sql = "SELECT sr.invoiceNumber FROM " + TableConstants.SALES_RECORDS + " sr"
                    + " LEFT JOIN " + TableConstants.INVOICE_RECORDS + " i ON sr.invoiceNumber"
                    + " = i.invoiceNumber"
                    + " WHERE i.voucher = 'false' AND i.voucher IS NOT NULL AND sr.invoiceNumber LIKE ?"
                    + " ORDER BY sr.dateTimeCreated DESC";

            // The join uses invoiceNumber alone, and the voucher conditions in WHERE drop sales
            // with no invoice row, so the left join acts as an inner join; voucher is compared as
            // the text 'false'. Rows are ordered by creation time, so the next number comes from
            // the newest sale for this app, not from the highest number ever used.
            PreparedStatement st = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            st.setString(1, clientApp.getApplicationId() + "-S-%");
            //fetch the first row only, as it is the last record added
            st.setMaxRows(1);
            ResultSet rs = st.executeQuery();
            // The part after the second dash is incremented: 40015-S-23 splits into 40015, S and
            // 23, which gives 40015-S-24. With no earlier sale the sequence starts at 1. A
            // trailing part that is not an integer makes parseInt throw NumberFormatException.
            if (rs.next()) {
                String lastInvoiceNo = rs.getString("invoiceNumber");
                String[] parts = lastInvoiceNo.split("-");
                int lastNo = Integer.parseInt(parts[2]);
                int nextNo = lastNo + 1;
                return clientApp.getApplicationId() + "-S-" + nextNo;
            } else {
                return clientApp.getApplicationId() + "-S-" + 1;
            }

        }
    }

    /**
     * Saves a sales record to the database.
     */
    public static boolean insertNewSalesRecord(SalesRecord salesRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // Inserts on a fresh connection and reports success as exactly one row affected. The
        // description column is filled from getTransactionDescription(). The creation time is
        // bound as a real Timestamp, so getDateTimeCreated() must not be null. Columns not listed,
        // such as synchronized and dateTimeEdited, take whatever the table assigns.
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO " + TableConstants.SALES_RECORDS
                    + " ( serialNumber, businessId"
                    + ", invoiceNumber"
                    + ", productId, description"
                    + ", salesPrice, unit"
                    + ", quantity, quantityPrice"
                    + ", staffId"
                    + ", profit, dateTimeCreated"
                    + ", voided"
                    + ", voidReason ) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, salesRecord.getSerialNumber());
            pst.setInt(2, salesRecord.getBusinessId());
            pst.setString(3, salesRecord.getInvoiceNumber());
            pst.setInt(4, salesRecord.getProductid());
            pst.setString(5, salesRecord.getTransactionDescription());
            pst.setDouble(6, salesRecord.getSalesPrice());
            pst.setString(7, salesRecord.getUnit());
            pst.setDouble(8, salesRecord.getQuantity());
            pst.setDouble(9, salesRecord.getQuantityPrice());
            pst.setString(10, salesRecord.getStaffId());
            pst.setDouble(11, salesRecord.getProfit());
            pst.setTimestamp(12, new Timestamp(salesRecord.getDateTimeCreated().getTime()));
            pst.setBoolean(13, salesRecord.isVoided());
            pst.setString(14, salesRecord.getVoidReason());

            int update = pst.executeUpdate();

            return update == 1;
        }
    }

    /**
     *
     * Saves a sales record to online database.
     */
    public static boolean insertOnlineSalesRecord(SalesRecord salesRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {

        // Delegates to the overload that takes a connection, using its own connection here. That
        // overload throws whenever the insert does not affect exactly one row, so the true
        // returned here only follows a successful insert.
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            insertOnlineSalesRecord(conn, salesRecord);
            return true;
        }

    }

    /**
     * Saves a synchronized sales record and deducts the corresponding
     * inventory balance atomically on the online database.
     */
    public static ProductRecord insertOnlineSalesRecordAndDeductInventory(SalesRecord salesRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // The original auto-commit mode is saved so that the finally block can restore it.
            // Auto-commit is then turned off so that the sale insert and the inventory update
            // commit or roll back together.
            final boolean originalAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                insertOnlineSalesRecord(conn, salesRecord);

                ProductRecord product = null;
                // A voided sale is recorded without touching inventory, and the method then
                // returns null.
                if (!salesRecord.isVoided()) {
                    // FOR UPDATE locks the inventory row until commit. A concurrent sync of the
                    // same product then waits, instead of deducting from a balance that is about
                    // to change.
                    final String selectSQL = "SELECT * FROM " + TableConstants.INVENTORY_RECORDS
                            + " WHERE businessId = ?"
                            + " AND productId = ?"
                            + " FOR UPDATE";

                    try (final PreparedStatement select = conn.prepareStatement(selectSQL)) {
                        select.setInt(1, salesRecord.getBusinessId());
                        select.setInt(2, salesRecord.getProductid());
                        try (final ResultSet rs = select.executeQuery()) {
                            if (rs.next()) {
                                product = InventoryDAO.getProduct(rs);
                            }
                        }
                    }

                    // When no inventory row exists for the product, the sale is still committed
                    // and null is returned. A null result therefore means either a voided sale or
                    // a product with no inventory row. Otherwise the deduction is applied in
                    // memory, and the unit structure (serialized to XML with XStream) and the
                    // three totals are written back.
                    if (product != null) {
                        product.deductQuantity(salesRecord.getUnit(), salesRecord.getQuantity());
                        final String updateSQL = "UPDATE " + TableConstants.INVENTORY_RECORDS
                                + " SET unitStructure = ?,"
                                + " totalExpectedProfit = ?,"
                                + " totalCostPrice = ?,"
                                + " totalSalesPrice = ?"
                                + " WHERE businessId = ?"
                                + " AND productId = ?";

                        try (final PreparedStatement update = conn.prepareStatement(updateSQL)) {
                            update.setString(1, new XStream().toXML(product.getUnitStructure()));
                            update.setDouble(2, product.getTotalExpectedProfit());
                            update.setDouble(3, product.getTotalCostPrice());
                            update.setDouble(4, product.getTotalSalesPrice());
                            update.setInt(5, product.getBusinessid());
                            update.setInt(6, product.getProductid());
                            // A row count other than one throws SQLException. The catch below
                            // turns that into a rollback, which also undoes the sale already
                            // inserted.
                            if (update.executeUpdate() != 1) {
                                throw new SQLException("The inventory record could not be updated for synchronized sale "
                                        + salesRecord.getSerialNumber() + ".");
                            }
                        }
                    }
                }

                conn.commit();
                return product;
            } catch (final SQLException | IOException | ClassNotFoundException | RuntimeException xcp) {
                try {
                    conn.rollback();
                } catch (final SQLException rollbackFailure) {
                    xcp.addSuppressed(rollbackFailure);
                }
                throw xcp;
            } finally {
                // Restores the saved auto-commit mode after either commit or rollback. This runs
                // before try-with-resources closes the connection.
                conn.setAutoCommit(originalAutoCommit);
            }
        }
    }

    /**
     * Inserts on the caller's connection and never commits, so it joins whatever transaction the
     * caller has open. Unlike insertNewSalesRecord, it writes getDescription() and binds the
     * creation time as text from DateTimeUtil.getFormattedTimeStamp. It also throws SQLException,
     * rather than returning false, when the row count is not one.
     */
    private static void insertOnlineSalesRecord(final Connection conn, final SalesRecord salesRecord) throws SQLException, IOException {
        final String sql = "INSERT INTO " + TableConstants.SALES_RECORDS
                + " ( serialNumber, businessId"
                + ", invoiceNumber"
                + ", productId, description"
                + ", salesPrice, unit"
                + ", quantity, quantityPrice"
                + ", staffId"
                + ", profit, dateTimeCreated"
                + ", voided"
                + ", voidReason ) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (final PreparedStatement pst = conn.prepareStatement(sql)) {
            pst.setString(1, salesRecord.getSerialNumber());
            pst.setInt(2, salesRecord.getBusinessId());
            pst.setString(3, salesRecord.getInvoiceNumber());
            pst.setInt(4, salesRecord.getProductid());
            pst.setString(5, salesRecord.getDescription());
            pst.setDouble(6, salesRecord.getSalesPrice());
            pst.setString(7, salesRecord.getUnit());
            pst.setDouble(8, salesRecord.getQuantity());
            pst.setDouble(9, salesRecord.getQuantityPrice());
            pst.setString(10, salesRecord.getStaffId());
            pst.setDouble(11, salesRecord.getProfit());
            pst.setString(12, DateTimeUtil.getFormattedTimeStamp(salesRecord.getDateTimeCreated()));
            pst.setBoolean(13, salesRecord.isVoided());
            pst.setString(14, salesRecord.getVoidReason());
            if (pst.executeUpdate() != 1) {
                throw new SQLException("The synchronized sales record was not inserted.");
            }
        }
    }

    /**
     * Tests business, serial number and invoice number together. A record with the same serial
     * number under a different invoice counts as absent.
     */
    public static boolean salesRecordExists(SalesRecord salesRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.SALES_RECORDS
                    + " WHERE businessId = ? AND "
                    + "serialNumber = ? AND "
                    + "invoiceNumber = ?";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, salesRecord.getBusinessId());
            pst.setString(2, salesRecord.getSerialNumber());
            pst.setString(3, salesRecord.getInvoiceNumber());
            ResultSet rs = pst.executeQuery();

            return rs.next();
        }
    }

    /**
     * Marks a sales record as voided.
     */
    public static boolean markSalesRecordVoided(SalesRecord salesRecord, Date voidedAt) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // The voided = false condition means a record is voided only once. A second call for an
        // already voided record changes nothing and returns false, as does a serial number with no
        // row. Resetting synchronized to "false" makes the record reappear in
        // getUnsyncSalesRecords. voidedAt is stored as dateTimeEdited, and the reason comes from
        // the record.
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.SALES_RECORDS
                    + " SET voided = ?, voidReason"
                    + " = ?, dateTimeEdited = ?, "
                    + "synchronized = ?"
                    + " WHERE businessId = ?"
                    + " AND serialNumber"
                    + " = ? AND voided = ?";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setBoolean(1, true);
            pst.setString(2, salesRecord.getVoidReason());
            pst.setTimestamp(3, new Timestamp(voidedAt.getTime()));
            pst.setString(4, String.valueOf(false));
            pst.setInt(5, salesRecord.getBusinessId());
            pst.setString(6, salesRecord.getSerialNumber());
            pst.setBoolean(7, false);

            return pst.executeUpdate() == 1;
        }

    }

    /**
     * marks a sales record synchronized in the database
     */
    public static void setSalesRecordSynchronized(SalesRecord salesRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // Writes the text "true", matching how the flag is read everywhere else. The affected row
        // count is ignored, so when no row matches, nothing changes and no error is raised.
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.SALES_RECORDS
                    + " SET synchronized = ? "
                    + "WHERE serialNumber = ? "
                    + "AND businessId = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, String.valueOf(true));
            pst.setString(2, salesRecord.getSerialNumber());
            pst.setInt(3, salesRecord.getBusinessId());

            pst.executeUpdate();
        }
    }

    /**
     * Checks whether a sales record has been synchronized.
     */
    public static boolean isSynchronized(SalesRecord salesRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // Reads the flag from the first row matching business and serial number. Only a
        // case-insensitive "true" gives true, and a missing row also gives false, so a false
        // result does not prove the record exists.
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.SALES_RECORDS
                    + " WHERE businessId = ? "
                    + "AND serialNumber = ?";

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, salesRecord.getBusinessId());
            ps.setString(2, salesRecord.getSerialNumber());
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return Boolean.parseBoolean(rs.getString("synchronized"));
            } else {
                return false;
            }
        }
    }

    /**
     * Deletes a sales record from the database.
     */
    public static boolean deleteSalesRecord(SalesRecord salesRecord) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // Deletes by serial number, invoice number and business together, and returns true only
        // when exactly one row was removed. No match gives false. Several rows sharing that triple
        // also give false, although those rows are still deleted.
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "DELETE FROM " + TableConstants.SALES_RECORDS
                    + " WHERE serialNumber = ? AND "
                    + "invoiceNumber = ? AND "
                    + "businessId = ?";

            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, salesRecord.getSerialNumber());
            pst.setString(2, salesRecord.getInvoiceNumber());
            pst.setInt(3, salesRecord.getBusinessId());

            int update = pst.executeUpdate();
            return update == 1;
        }
    }

}
