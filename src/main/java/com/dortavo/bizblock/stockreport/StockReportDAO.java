package com.dortavo.bizblock.stockreport;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.inventory.ProductUnit;
import com.dortavo.bizblock.sales.SalesDAO;
import com.dortavo.bizblock.sales.SalesRecord;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class StockReportDAO {
    
    /**
     * Maps the current row to a record. The opening, added, sold, closing and physical stock
     * columns hold XStream XML and are turned back into objects here, so their stored form must
     * match what updateStockReport writes.
     */
    private static StockReportRecord getStockReportRecord(ResultSet rs) throws SQLException {
        XStream xStream = new XStream();
        StockReportRecord srr = new StockReportRecord();
        srr.setBusinessid(rs.getInt("businessId"));
        srr.setProductid(rs.getInt("productId"));
        srr.setDescription(rs.getString("description"));
        srr.setOpeningStock((ProductUnit)xStream.fromXML(rs.getString("openingStock")));
        srr.setAddedStock((List<AddedStocksLog>)xStream.fromXML(rs.getString("addedStock")));
        srr.setSalesRecords((List<SalesRecord>)xStream.fromXML(rs.getString("quantitySold")));
        srr.setClosingStock((ProductUnit)xStream.fromXML(rs.getString("closingStock")));
        srr.setPhysicalStock((ProductUnit)xStream.fromXML(rs.getString("physicalStock")));
        srr.setReportDate(rs.getDate("reportDate"));
        srr.setLastUpdated(rs.getTimestamp("lastUpdated"));
        return srr;
    }
    
    /**
     * Get the stock report record of the specified business id, product id and report date.
     * @param businessId
     * @param productId
     * @param date
     * @return a StockReportRecord, may return null if no such stock report record exists.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws java.lang.ClassNotFoundException
     */
    public static StockReportRecord getStockReportRecord(int businessId, int productId, Date date) throws SQLException,
            IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.STOCK_REPORT + " WHERE " +
                    "businessId" + " = ? AND " +
                    "productId" + " = ? AND " +
                    "reportDate" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setInt(2, productId);
            pst.setDate(3, date);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return StockReportDAO.getStockReportRecord(rs);
            } else {
                return null;
            }
        }
    }
    
    /**
     * Get the most recent stock report record of the specified business id and product id.
     * @param businessId
     * @param productId
     * @return a StockReportRecord, may return null if no such stock report record exists.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws java.lang.ClassNotFoundException
     */
    private static StockReportRecord getLastStockReportRecord(int businessId, int productId) throws SQLException,
            IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.STOCK_REPORT + " WHERE " +
                    "businessId" + " = ? AND " +
                    "productId" + " = ? ORDER BY " + "reportDate" + " DESC LIMIT 1";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setInt(2, productId);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return StockReportDAO.getStockReportRecord(rs);
            } else {
                return null;
            }
        }
    }
    
    /**
     * Get all stock report records of the specified business id and report date.
     * @param businessId
     * @param date
     * @return a List StockReportRecord, may return empty if no such stock report
     * record exists.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws java.lang.ClassNotFoundException
     */
    public static List<StockReportRecord> getStockReportRecords(int businessId, Date date) throws SQLException,
            IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.STOCK_REPORT + " WHERE " +
                    "businessId" + " = ? AND " +
                    "reportDate" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setDate(2, date);
            ResultSet rs = pst.executeQuery();

            List<StockReportRecord> stockReportRecords = new ArrayList<>();
            StockReportRecord srr;
            while (rs.next()) {
                srr = StockReportDAO.getStockReportRecord(rs);
                stockReportRecords.add(srr);
            }

            return stockReportRecords;
        }
    }
    
    /**
     * Get all stock report records of the specified business id, product id and interval of dates.
     * @param businessId
     * @param productId
     * @param tr
     * @return a List of StockReportRecord, may return empty if no such stock report
     * record exists.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws java.lang.ClassNotFoundException
     */
    public static List<StockReportRecord> getStockReportRecords(int businessId, int productId, DateTimeUtil.TimeRange tr)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Only the calendar date is kept from each end of the range. The BETWEEN clause
            // therefore covers whole days, both ends inclusive.
            Date beginDate = Date.valueOf(tr.getBeginTime().toLocalDateTime().toLocalDate());
            Date endDate = Date.valueOf(tr.getEndTime().toLocalDateTime().toLocalDate());
            
            String sql = "SELECT * FROM " + TableConstants.STOCK_REPORT + " WHERE " +
                    "businessId" + " = ? AND " +
                    "productId" + " = ? AND " +
                    "reportDate" + " BETWEEN ? AND ? ORDER BY " +
                    "reportDate" + " ASC";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setInt(2, productId);
            // The dates are bound as ISO yyyy-mm-dd strings, not as SQL dates, so the comparison
            // relies on the database converting the string form.
            pst.setString(3, beginDate.toString());
            pst.setString(4, endDate.toString());
            ResultSet rs = pst.executeQuery();

            List<StockReportRecord> stockReportRecords = new ArrayList<>();
            StockReportRecord srr;
            while (rs.next()) {
                srr = StockReportDAO.getStockReportRecord(rs);
                stockReportRecords.add(srr);
            }

            return stockReportRecords;
        }
    }

    /**
     * Get all stock report records of the specified business id, product id and interval of dates,
     * and normalizes the stock report records. Note that this method returns a new
     * List, altering the contents and elements does not affect the state of
     * the database table.
     * @param businessId
     * @param productId
     * @param tr
     * @return a List of StockReportRecord, may return empty if no such stock report
     * record exists.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws java.lang.ClassNotFoundException
     * @throws java.text.ParseException
     */
    public static List<StockReportRecord> getNormalizedStockReportRecords(int businessId, int productId, DateTimeUtil.TimeRange tr)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        // This returns a fresh list of freshly mapped records. Removing matched entries below does
        // not touch the database.
        List<StockReportRecord> stockReportRecords = getStockReportRecords(businessId, productId, tr);
        List<StockReportRecord> normalizedSRRs = new ArrayList<>();
        StockReportRecord srr;
        
        Calendar beginCal = Calendar.getInstance();
        beginCal.setTime(tr.getBeginTime());
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(tr.getEndTime());
        
        // With no stored reports in the range, an empty list is returned and no day is rebuilt
        // from the logs.
        if (!stockReportRecords.isEmpty()) {
            List<Calendar> calendars = getDistinctCalendars(beginCal, endCal);
            
            for (int i = 0; i < calendars.size(); i++) {
                Calendar cal = calendars.get(i);
                srr = null;
                
                for (int j = 0; j < stockReportRecords.size(); j++) {
                    StockReportRecord srrInner = stockReportRecords.get(j);
                    
                    Date srrDate = srrInner.getReportDate();
                    Calendar srrCal = Calendar.getInstance();
                    srrCal.setTime(srrDate);
                    
                    if (cal.get(Calendar.YEAR) == srrCal.get(Calendar.YEAR) &&
                            cal.get(Calendar.MONTH) == srrCal.get(Calendar.MONTH) &&
                            cal.get(Calendar.DATE) == srrCal.get(Calendar.DATE)) {
                        // Each stored report is matched to exactly one calendar day. A duplicate
                        // report for the same date stays in the list and is never used.
                        srr = stockReportRecords.remove(j);
                        break;
                    }
                }
                
                if (srr == null) {
                    // If no record is found:
                    List<AddedStocksLog> addedStocksLogs =
                            AddedStocksLogDAO.getAddedStocksLogs(
                                    businessId, productId, DateTimeUtil.getDayTimeRange(cal));
                    List<SalesRecord> salesRecords =
                            SalesDAO.getSalesRecords(
                                    businessId, productId, DateTimeUtil.getDayTimeRange(cal));
                    srr = new StockReportRecord();
                    srr.setBusinessid(businessId);
                    srr.setProductid(productId);
                    srr.setReportDate(new Date(cal.getTimeInMillis()));
                    srr.setAddedStock(addedStocksLogs);
                    srr.setSalesRecords(salesRecords);
                    // The first day (i == 0) keeps the opening stock of the stored record, or null
                    // for a new record. Every later day opens with the closing stock of the
                    // previous day, which chains the days together.
                    if (i > 0)
                        srr.setOpeningStock(normalizedSRRs.get(i-1).getClosingStock());
                    srr.correctClosingStock(addedStocksLogs, salesRecords);
                } else {
                    // If a record is found:
                    List<AddedStocksLog> addedStocksLogs =
                            AddedStocksLogDAO.getAddedStocksLogs(
                                    businessId, productId, DateTimeUtil.getDayTimeRange(cal));
                    List<SalesRecord> salesRecords =
                            SalesDAO.getSalesRecords(
                                    businessId, productId, DateTimeUtil.getDayTimeRange(cal));
                    srr.setAddedStock(addedStocksLogs);
                    srr.setSalesRecords(salesRecords);
                    if (i > 0)
                        srr.setOpeningStock(normalizedSRRs.get(i-1).getClosingStock());
                    srr.correctClosingStock(addedStocksLogs, salesRecords);
                }
                
                normalizedSRRs.add(srr);
            }
            
            return normalizedSRRs;
        } else {
            return normalizedSRRs;
        }
    }

    /**
     * Similar to {@link #getNormalizedStockReportRecords(int, int, DateTimeUtil.TimeRange)}, except this method
     * goes backward in time from the last date of the range and normalizes the opening stocks.
     * The closing stock of the last date is the product's current unit structure; the closing stock
     * of every earlier date is the opening stock of the following date. For each date the added stocks
     * and sales records are retrieved, the opening stock is corrected, and the record is put in
     * the resulting List.
     *
     * @param businessId
     * @param productId
     * @param tr The TimeRange of the dates we're interested at.
     * @return A List of StockReportRecord, ordered from the last date to the first.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws ClassNotFoundException
     * @throws ParseException
     */
    public static List<StockReportRecord> getBackwardStockReportRecords(int businessId, int productId, DateTimeUtil.TimeRange tr)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        
        List<StockReportRecord> stockReportRecords = getStockReportRecords(businessId, productId, tr);
        // Records come back in ascending date order. Reversing them matches the reversed calendar
        // list, so the newest day is handled first.
        Collections.reverse(stockReportRecords);
        
        List<StockReportRecord> backwardStockReportRecords = new ArrayList<>();
        StockReportRecord srr;
        
        Calendar beginCal = Calendar.getInstance();
        beginCal.setTime(tr.getBeginTime());
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(tr.getEndTime());
        
        List<Calendar> calendars = getDistinctCalendars(beginCal, endCal);
        // The list runs newest to oldest, so index i-1 is always the later day already processed.
        Collections.reverse(calendars);
            
        for (int i = 0; i < calendars.size(); i++) {
            Calendar cal = calendars.get(i);
            srr = null;

            for (int j = 0; j < stockReportRecords.size(); j++) {
                StockReportRecord srrInner = stockReportRecords.get(j);

                Date srrDate = srrInner.getReportDate();
                Calendar srrCal = Calendar.getInstance();
                srrCal.setTime(srrDate);

                if (cal.get(Calendar.YEAR) == srrCal.get(Calendar.YEAR) &&
                        cal.get(Calendar.MONTH) == srrCal.get(Calendar.MONTH) &&
                        cal.get(Calendar.DATE) == srrCal.get(Calendar.DATE)) {
                    srr = stockReportRecords.remove(j);
                    break;
                }
            }

            if (srr == null) {
                // If no record is found:
                List<AddedStocksLog> addedStocksLogs =
                        AddedStocksLogDAO.getAddedStocksLogs(
                                businessId, productId, DateTimeUtil.getDayTimeRange(cal));
                List<SalesRecord> salesRecords =
                        SalesDAO.getSalesRecords(
                                businessId, productId, DateTimeUtil.getDayTimeRange(cal));
                srr = new StockReportRecord();
                srr.setBusinessid(businessId);
                srr.setProductid(productId);
                srr.setReportDate(new Date(cal.getTimeInMillis()));
                srr.setAddedStock(addedStocksLogs);
                srr.setSalesRecords(salesRecords);
                // The walk starts from today's state. The newest day in the range (i == 0) closes
                // with the product's current unit structure, and each earlier day closes with the
                // opening stock of the day after it.
                if (i == 0) {
                    ProductRecord product = InventoryDAO.getProduct(businessId, productId);
                    srr.setClosingStock(product.getUnitStructure());
                } else {
                    StockReportRecord prevSrr = backwardStockReportRecords.get(i-1);
                    srr.setClosingStock(prevSrr.getOpeningStock());
                }
                // The opening stock is derived by undoing the day's added stocks and sales from
                // the closing stock. The loop runs newest first, so this opening value becomes the
                // next iteration's closing value.
                srr.correctOpeningStock(addedStocksLogs, salesRecords);
            } else {
                // If a record is found:
                List<AddedStocksLog> addedStocksLogs =
                        AddedStocksLogDAO.getAddedStocksLogs(
                                businessId, productId, DateTimeUtil.getDayTimeRange(cal));
                List<SalesRecord> salesRecords =
                        SalesDAO.getSalesRecords(
                                businessId, productId, DateTimeUtil.getDayTimeRange(cal));
                srr.setAddedStock(addedStocksLogs);
                srr.setSalesRecords(salesRecords);
                if (i == 0) {
                    ProductRecord product = InventoryDAO.getProduct(businessId, productId);
                    srr.setClosingStock(product.getUnitStructure());
                } else {
                    StockReportRecord prevSrr = backwardStockReportRecords.get(i-1);
                    srr.setClosingStock(prevSrr.getOpeningStock());
                }
                srr.correctOpeningStock(addedStocksLogs, salesRecords);
            }
            
            backwardStockReportRecords.add(srr);
        }
        
        return backwardStockReportRecords;
    }
    
    public static List<Calendar> getDistinctCalendars(Calendar beginCal, Calendar endCal) {
        List<Calendar> calendars = new ArrayList<>();
        
        if (beginCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) &&
                beginCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH) &&
                beginCal.get(Calendar.DATE) == endCal.get(Calendar.DATE)) {
            // When both calendars fall on the same day, the result holds beginCal itself rather
            // than a clone. This check runs before the order check, so a same-day range whose
            // begin time is after its end time is still accepted.
            calendars.add(beginCal);
            return calendars;
        } else if (beginCal.getTimeInMillis() > endCal.getTimeInMillis()) {
            throw new IllegalArgumentException(
                    "The starting date should not be greater " +
                            "than the ending date.");
        }
        
        // beginCal is advanced in place, so the caller's Calendar ends up one day past endCal.
        // Each entry added is a clone taken before the advance. For example, Jan 30 10:00 to Feb 1
        // 08:00 gives Jan 30, Jan 31 and Feb 1, all at 10:00.
        while (true) {
            Calendar clonedCal = (Calendar)beginCal.clone();
            calendars.add(clonedCal);
            
            beginCal.add(Calendar.DATE, 1);
            // The last day is included even when the begin time of day is later than the end time
            // of day, so the loop stops only past endCal's date.
            if (beginCal.getTimeInMillis() > endCal.getTimeInMillis()
                    && !DateTimeUtil.isSameDate(beginCal, endCal))
                break;
        }
        
        return calendars;
    }

    public static boolean updateStockReport(StockReportRecord srr) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql1 = "SELECT * FROM " + TableConstants.STOCK_REPORT + " WHERE " +
                    "reportDate" + " = ? AND " +
                    "businessId" + " = ? AND " +
                    "productId" + " = ?";
            PreparedStatement pst1 = conn.prepareStatement(sql1);
            pst1.setDate(1, srr.getReportDate());
            pst1.setInt(2, srr.getBusinessid());
            pst1.setInt(3, srr.getProductid());
            ResultSet rs1 = pst1.executeQuery();
            
            XStream xStream = new XStream();
            
            // An existing row keeps its stored openingStock, because the UPDATE does not write
            // that column. Only a first insert stores the opening stock.
            if (rs1.next()) {
                // If a record exists:
                String sql2 = "UPDATE " + TableConstants.STOCK_REPORT + " SET " +
                        "description" + " = ?, " +
                        "addedStock" + " = ?, " +
                        "quantitySold" + " = ?, " +
                        "closingStock" + " = ?, " +
                        "physicalStock" + " = ?, " +
                        "lastUpdated" + " = ? WHERE " +
                        "businessId" + " = ? AND " +
                        "reportDate" + " = ? AND " +
                        "productId" + " = ?";
                PreparedStatement pst2 = conn.prepareStatement(sql2);
                pst2.setString(1, srr.getDescription());
                pst2.setString(2, xStream.toXML(srr.getAddedStock()));
                pst2.setString(3, xStream.toXML(srr.getSalesRecords()));
                pst2.setString(4, xStream.toXML(srr.getClosingStock()));
                pst2.setString(5, xStream.toXML(srr.getPhysicalStock()));
                // On the update path, lastUpdated must be non-null; only the insert path falls
                // back to the report date.
                pst2.setTimestamp(6, new Timestamp(srr.getLastUpdated().getTime()));
                pst2.setInt(7, srr.getBusinessid());
                pst2.setDate(8, srr.getReportDate());
                pst2.setInt(9, srr.getProductid());
                int update = pst2.executeUpdate();

                // True only when exactly one row changed. If duplicate rows share the same
                // business, product and date, all of them are updated and the result is false.
                return update == 1;
            } else {
                // If no record exists:
                Timestamp dateUpdated = new Timestamp(
                        srr.getLastUpdated() != null ?
                                srr.getLastUpdated().getTime() :
                                srr.getReportDate().getTime()
                );
                String sql2 = "INSERT INTO " + TableConstants.STOCK_REPORT + " ( " +
                        "businessId" + ", " +
                        "productId" + ", " +
                        "description" + ", " +
                        "openingStock" + ", " +
                        "addedStock" + ", " +
                        "quantitySold" + ", " +
                        "closingStock" + ", " +
                        "physicalStock" + ", " +
                        "reportDate" + ", " +
                        "lastUpdated" + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                PreparedStatement pst2 = conn.prepareStatement(sql2);
                pst2.setInt(1, srr.getBusinessid());
                pst2.setInt(2, srr.getProductid());
                pst2.setString(3, srr.getDescription());
                pst2.setString(4, xStream.toXML(srr.getOpeningStock()));
                pst2.setString(5, xStream.toXML(srr.getAddedStock()));
                pst2.setString(6, xStream.toXML(srr.getSalesRecords()));
                pst2.setString(7, xStream.toXML(srr.getClosingStock()));
                pst2.setString(8, xStream.toXML(srr.getPhysicalStock()));
                pst2.setDate(9, srr.getReportDate());
                pst2.setTimestamp(10, dateUpdated);
                int update = pst2.executeUpdate();

                return update == 1;
            }
        }
    }
    
    /**
     * Generate a StockReportRecord. The Date of the StockReportRecord will
     * always be the current date, even if the date of StockReportRecord
     * in the database is ahead of the current date.
     * @param businessId The business id.
     * @param productId The id of the product.
     * @return The StockReportRecord on success, null if the specified product
     * does not exist in the database.
     * @throws SQLException
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws java.lang.ClassNotFoundException
     * @throws java.text.ParseException
     */
    public static StockReportRecord generateStockReportRecord(int businessId, int productId) throws SQLException,
            IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        // The report date is today's date in the application's time zone, with the time dropped.
        // This keeps it comparable with the DATE column.
        Date reportDate = Date.valueOf(DateTimeUtil.getCurrentTimestamp().toLocalDateTime().toLocalDate());
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(reportDate);
        
        DateTimeUtil.TimeRange tr = DateTimeUtil.getDayTimeRange(cal1);
        
        // This stays true when no earlier report exists, so a brand-new record gets no opening
        // stock copied in.
        boolean sameDay = true;

        // This is the only lookup that may give null. A missing product returns null before any
        // sales or stock logs are read.
        ProductRecord product = InventoryDAO.getProductOrNull(businessId, productId);
        
        if (product == null)
            return null;
        
        ProductUnit unitStructure = product.getUnitStructure();
        List<SalesRecord> salesRecords = SalesDAO.getSalesRecords(businessId, productId, tr);
        List<AddedStocksLog> addedStocksLogs = AddedStocksLogDAO.getAddedStocksLogs(businessId, productId, tr);

        // Get most recent stockReportRecord.
        StockReportRecord srr = getLastStockReportRecord(businessId, productId);
        // The stored report may be dated after today. In that case sameDay is false and its
        // closing stock still becomes the opening stock.
        if (srr != null) {
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(srr.getReportDate());
            sameDay = DateTimeUtil.isSameDate(cal1, cal2);
        } else {
            srr = new StockReportRecord();
        }
        
        srr.setBusinessid(businessId);
        srr.setProductid(product.getProductid());
        srr.setDescription(product.getDescription());
        // The latest stored report is from an earlier day, so its closing stock carries over as
        // today's opening stock. The same object is then reused with today's date, which makes it
        // a new row when saved.
        if (!sameDay) {
            // Set opening stock of a new StockReportRecord
            srr.setOpeningStock(srr.getClosingStock());
        }
        srr.setSalesRecords(salesRecords);
        srr.setAddedStock(addedStocksLogs);
        // The closing stock is always the product's live unit structure at the moment of
        // generation.
        srr.setClosingStock(unitStructure);
        srr.setReportDate(reportDate);
        srr.setLastUpdated(DateTimeUtil.getCurrentTimestamp());
        
        return srr;
    }
}
