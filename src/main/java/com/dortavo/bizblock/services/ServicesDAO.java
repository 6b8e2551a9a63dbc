/*
 * Reads and writes service orders and service categories in a relational database through JDBC.
 * Each public static method builds a new DBConfiguration, opens its own connection in
 * try-with-resources, runs one parameterized statement and closes the connection on return or
 * exception, so no state is shared between calls. Rows become objects through two private mappers,
 * one per table, which read columns by name. A text column, synkronized, holds "no" or "yes": the
 * list methods return the "no" rows, the set methods mark one row "yes", and updating a category
 * puts it back to "no". Lookups by a single id throw IllegalArgumentException when nothing
 * matches, while list queries return an empty list.
 */
package com.dortavo.bizblock.services;

import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.DateTimeUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ServicesDAO {

    /**
     * Inserts every order field except ticketId and businessId and returns the int in the first
     * column of the database-generated keys. The four date values must be non-null, because
     * getTime() is called on each before the statement runs. A null one throws
     * NullPointerException and nothing is written. Zero affected rows or a missing generated key
     * are both reported as SQLException.
     */
    public static int createNewServiceOrder(ServiceOrder serviceOrder) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO serviceOrder (appId, customerPhoneNumber, "
                    + "customerName, status, orderDate, returnDate, staffId, totalPrice, amountPaid, balance, discount, otherCharges, otherChargesDescription, dateCreated, dateUpdated ) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // RETURN_GENERATED_KEYS must be requested here, or getGeneratedKeys below would have
            // nothing to return.
            PreparedStatement pst = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            pst.setString(1, serviceOrder.getAppId());
            pst.setString(2, serviceOrder.getCustomerPhoneNumber());
            pst.setString(3, serviceOrder.getCustomerName());
            pst.setString(4, serviceOrder.getStatus());
            // Each date is copied into a Timestamp through its millisecond value, so the full time
            // of day is stored and not just the date.
            pst.setTimestamp(5, new Timestamp(serviceOrder.getOrderDate().getTime()));
            pst.setTimestamp(6, new Timestamp(serviceOrder.getReturnDate().getTime()));
            pst.setString(7, serviceOrder.getStaff());
            pst.setDouble(8, serviceOrder.getTotalPrice());
            pst.setDouble(9, serviceOrder.getAmountPaid());
            pst.setDouble(10, serviceOrder.getBalance());
            pst.setDouble(11, serviceOrder.getDiscount());
            pst.setDouble(12, serviceOrder.getOtherCharges());
            pst.setString(13, serviceOrder.getOtherChargesDescription());
            pst.setTimestamp(14, new Timestamp(serviceOrder.getDateCreated().getTime()));
            // The order's dateEdited is stored in the dateUpdated column, and the row mapper reads
            // it back from that column, so the two names must stay paired.
            pst.setTimestamp(15, new Timestamp(serviceOrder.getDateEdited().getTime()));
            int affectedRows = pst.executeUpdate();
            // executeUpdate returns the number of inserted rows. For this single-row INSERT that
            // is 1 on success, and 0 is treated as a failure.
            if (affectedRows == 0) {
                throw new SQLException("Creating service order failed, no rows affected.");
            } else {
                try (ResultSet generatedKeys = pst.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        return generatedKeys.getInt(1);
                    } else {
                        throw new SQLException("Could not retrieve the generated key for service order.");
                    }
                }
            }
        }
    }

    /**
     * Maps the row at the result set's current cursor position into a new ServiceOrder, so the
     * caller must already have called next() and got true. Columns are read by name, so a renamed
     * column fails with SQLException. Under standard JDBC, a SQL NULL in a numeric column becomes
     * 0 and a NULL timestamp becomes null.
     */
    private static ServiceOrder getServiceOrder(ResultSet rs) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        ServiceOrder serviceOrder = new ServiceOrder();
        serviceOrder.setBusinessId(rs.getInt("businessId"));
        serviceOrder.setAppId(rs.getString("appId"));
        serviceOrder.setTicketId(rs.getInt("ticketId"));
        serviceOrder.setCustomerName(rs.getString("customerName"));
        serviceOrder.setStatus(rs.getString("status"));
        serviceOrder.setOrderDate(rs.getTimestamp("orderDate"));
        serviceOrder.setReturnDate(rs.getTimestamp("returnDate"));
        serviceOrder.setStaff(rs.getString("staffId"));
        serviceOrder.setTotalPrice(rs.getDouble("totalPrice"));
        serviceOrder.setAmountPaid(rs.getDouble("amountPaid"));
        serviceOrder.setBalance(rs.getDouble("balance"));
        serviceOrder.setDiscount(rs.getDouble("discount"));
        serviceOrder.setOtherCharges(rs.getDouble("otherCharges"));
        serviceOrder.setOtherChargesDescription(rs.getString("otherChargesDescription"));
        serviceOrder.setDateCreated(rs.getTimestamp("dateCreated"));
        serviceOrder.setDateEdited(rs.getTimestamp("dateUpdated"));
        return serviceOrder;
    }

    /**
     * Fetches the order whose ticketId equals the argument. If several rows match, only the first
     * one returned is mapped. If none match, IllegalArgumentException is thrown instead of
     * returning null.
     */
    public static ServiceOrder getServiceOrder(int ticketId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM serviceOrder WHERE ticketId = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, ticketId);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return getServiceOrder(rs);
            }
            // This is reached only when the query returned no rows.
            throw new IllegalArgumentException("The service order with ticket id: '" + ticketId + "' does not exist.");
        }
    }

    /**
     * Lists orders whose orderDate lies within the range DateTimeUtil.getDayTimeRange builds from
     * the given calendar. Both bounds are compared inclusively, so an order stamped exactly at the
     * end time is included. No ORDER BY is given, so row order is left to the database, and an
     * empty list means no match.
     */
    public static List<ServiceOrder> getServiceOrdersByOrderDate(Calendar orderDate) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            DateTimeUtil.TimeRange timeRange = DateTimeUtil.getDayTimeRange(orderDate);
            String sql = "SELECT * FROM serviceOrder WHERE orderDate >= ? AND orderDate <= ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setTimestamp(1, timeRange.getBeginTime());
            pst.setTimestamp(2, timeRange.getEndTime());
            ResultSet rs = pst.executeQuery();
            List<ServiceOrder> serviceOrders = new ArrayList<>();
            while (rs.next()) {
                ServiceOrder serviceOrder = getServiceOrder(rs);
                serviceOrders.add(serviceOrder);
            }
            return serviceOrders;
        }
    }

    /**
     * Same range query as the order-date search, applied to the returnDate column. Both ends are
     * inclusive, and the result is empty when nothing falls in the range.
     */
    public static List<ServiceOrder> getServiceOrdersByReturnDate(Calendar returnDate) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            DateTimeUtil.TimeRange timeRange = DateTimeUtil.getDayTimeRange(returnDate);
            String sql = "SELECT * FROM serviceOrder WHERE returnDate >= ? AND returnDate <= ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setTimestamp(1, timeRange.getBeginTime());
            pst.setTimestamp(2, timeRange.getEndTime());
            ResultSet rs = pst.executeQuery();
            List<ServiceOrder> serviceOrders = new ArrayList<>();
            while (rs.next()) {
                ServiceOrder serviceOrder = getServiceOrder(rs);
                serviceOrders.add(serviceOrder);
            }
            return serviceOrders;
        }
    }

    /**
     * Returns every order with no filter or ordering, so the list holds the whole table in memory.
     */
    public static List<ServiceOrder> getAllServiceOrders() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM serviceOrder";
            PreparedStatement ps = conn.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            List<ServiceOrder> serviceOrders = new ArrayList<>();
            while (rs.next()) {
                serviceOrders.add(getServiceOrder(rs));
            }
            return serviceOrders;
        }
    }

    /**
     * Matches status by exact equality, not a pattern. Whether letter case matters depends on the
     * database collation.
     */
    public static List<ServiceOrder> getServiceOrdersByStatus(String status) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM serviceOrder WHERE status = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, status);
            ResultSet rs = pst.executeQuery();
            List<ServiceOrder> serviceOrders = new ArrayList<>();
            while (rs.next()) {
                ServiceOrder serviceOrder = getServiceOrder(rs);
                serviceOrders.add(serviceOrder);
            }
            return serviceOrders;
        }
    }

    /**
     * Returns orders whose flag is exactly "no". Under SQL comparison rules a row whose flag is
     * NULL does not match, so such rows are never listed here.
     */
    public static List<ServiceOrder> getUnsynchronizedServiceOrders() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM serviceorder WHERE synkronized = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, "no");
            ResultSet rs = ps.executeQuery();
            List<ServiceOrder> serviceOrders = new ArrayList<>();
            while (rs.next()) {
                serviceOrders.add(getServiceOrder(rs));
            }
            return serviceOrders;
        }
    }

    /**
     * Marks the order with the given ticketId as "yes". Only getTicketId() is used from the
     * argument. It returns true only when exactly one row was updated, so an unknown ticketId
     * gives false instead of an exception.
     */
    public static boolean setServiceOrderSynchronized(ServiceOrder serviceOrder) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE serviceorder SET synkronized = ? WHERE ticketId = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, "yes");
            ps.setInt(2, serviceOrder.getTicketId());
            int updated = ps.executeUpdate();
            return updated == 1;
        }
    }

    /**
     * Maps the category row at the current cursor position. dateModified and modifiedBy stay null
     * for rows that were never updated, because getTimestamp and getString return null for SQL
     * NULL.
     */
    private static ServiceCategory getServiceCategory(ResultSet rs) throws SQLException {
        ServiceCategory category = new ServiceCategory();
        category.setCategoryId(rs.getInt("categoryId"));
        category.setCategoryName(rs.getString("categoryName"));
        category.setCategoryPrice(rs.getDouble("categoryPrice"));
        category.setExpressPrice(rs.getDouble("expressPrice"));
        category.setDateCreated(rs.getTimestamp("dateCreated"));
        category.setAddedBy(rs.getString("addedBy"));
        category.setDateModifed(rs.getTimestamp("dateModified"));
        category.setModifiedBy(rs.getString("modifiedBy"));
        return category;
    }

    /**
     * Creates a category from its name, both prices, creation date and creator, and returns the id
     * the database generated. categoryId, dateModified, modifiedBy and the sync flag are not
     * written, so they take whatever the table supplies. getDateCreated() must be non-null. Unlike
     * the order insert, failures here are reported as IllegalArgumentException.
     */
    public static int createNewCategory(ServiceCategory category) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO serviceCategories (categoryName, categoryPrice, expressPrice, dateCreated, addedBy) "
                    + "VALUES (?, ?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            pst.setString(1, category.getCategoryName());
            pst.setDouble(2, category.getCategoryPrice());
            pst.setDouble(3, category.getExpressPrice());
            pst.setTimestamp(4, new Timestamp(category.getDateCreated().getTime()));
            pst.setString(5, category.getAddedBy());
            int created = pst.executeUpdate();
            // Any count other than exactly one inserted row skips key retrieval and falls through
            // to the "not created" exception.
            if (created == 1) {
                ResultSet rs = pst.getGeneratedKeys();
                if (rs.next()) {
                    return rs.getInt(1);
                }
                throw new IllegalArgumentException("Could not retrieve generated id.");
            }
            throw new IllegalArgumentException("Record was not created.");
        }
    }

    /**
     * Deletes by the category's id only; no other field of the object is consulted. It returns
     * true when exactly one row was removed and false when the id was not found.
     */
    public static boolean deleteCategory(ServiceCategory category) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "DELETE FROM serviceCategories WHERE categoryId = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, category.getCategoryId());
            int deleted = ps.executeUpdate();
            return deleted == 1;
        }
    }

    /**
     * Same delete as the object overload, keyed directly by id, and it returns false when no row
     * has that id.
     */
    public static boolean deleteCategory(int categoryId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "DELETE FROM serviceCategories WHERE categoryId = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, categoryId);
            int deleted = ps.executeUpdate();
            return deleted == 1;
        }
    }

    /**
     * A plain Statement is enough because the query has no parameters. The whole table is returned
     * in database order.
     */
    public static List<ServiceCategory> getAllServiceCategories() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM serviceCategories";
            Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery(sql);
            List<ServiceCategory> categories = new ArrayList<>();
            while (rs.next()) {
                categories.add(getServiceCategory(rs));
            }
            return categories;
        }
    }

    /**
     * Matches names containing the argument anywhere. For example, "shirt" becomes "%shirt%" and
     * matches "T-shirt wash". A % or _ inside the argument also acts as a wildcard. A null
     * argument is concatenated as the text "null", so the pattern becomes "%null%".
     */
    public static List<ServiceCategory> getCategoriesByCategoryName(String categoryName) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM serviceCategories WHERE categoryName LIKE ?";
            String wildCard = "%" + categoryName + "%";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, wildCard);
            List<ServiceCategory> categories = new ArrayList<>();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                categories.add(getServiceCategory(rs));
            }
            return categories;
        }
    }

    /**
     * Fetches one category by id and throws IllegalArgumentException when no row has that id, so
     * callers never receive null.
     */
    public static ServiceCategory getCategoryByCategoryId(int categoryId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM serviceCategories WHERE categoryId = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, categoryId);
            ResultSet rs = pst.executeQuery();

            if (rs.next()) {
                return getServiceCategory(rs);
            }
            throw new IllegalArgumentException("The ctegory ID: " + categoryId + " does not exist");
        }
    }

    /**
     * Exact-equality filter on the creator field. A null argument matches no rows under SQL
     * comparison rules.
     */
    public static List<ServiceCategory> getCategoriesByAddedBy(String addedBy) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM serviceCategories WHERE addedBy = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, addedBy);
            List<ServiceCategory> categories = new ArrayList<>();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                categories.add(getServiceCategory(rs));
            }
            return categories;
        }
    }

    /**
     * Category counterpart of getUnsynchronizedServiceOrders. Only rows whose flag is exactly "no"
     * are returned, and NULL flags are excluded.
     */
    public static List<ServiceCategory> getUnsynchronizedRecords() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM serviceCategories WHERE synkronized = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, "no");
            List<ServiceCategory> categories = new ArrayList<>();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                categories.add(getServiceCategory(rs));
            }
            return categories;
        }
    }

    /**
     * Sets the flag to "yes" for the category's id and reports success only when exactly one row
     * changed.
     */
    public static boolean setServiceCategorySynchronized(ServiceCategory category) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE serviceCategories SET synkronized = ? WHERE categoryId = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, "yes");
            ps.setInt(2, category.getCategoryId());
            int set = ps.executeUpdate();
            return set == 1;
        }
    }

    /**
     * Overwrites every editable column of the row with the object's values, including addedBy, so
     * the caller must pass a fully populated category. dateCreated is left unchanged. It returns
     * true only when exactly one row had that categoryId.
     */
    public static boolean updateCategory(ServiceCategory category) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE serviceCategories SET categoryName = ?, categoryPrice = ?, "
                    + "expressPrice = ?, addedBy = ?, dateModified = ?, modifiedBy = ?, synkronized = ? WHERE categoryId = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, category.getCategoryName());
            pst.setDouble(2, category.getCategoryPrice());
            pst.setDouble(3, category.getExpressPrice());
            pst.setString(4, category.getAddedBy());
            // A null modification date is written as SQL NULL instead of calling getTime() on
            // null.
            pst.setTimestamp(5, category.getDateModifed() != null ? new Timestamp(category.getDateModifed().getTime()) : null);
            pst.setString(6, category.getModifiedBy());
            // An edited category has to be synchronized again
            pst.setString(7, "no");
            pst.setInt(8, category.getCategoryId());
            int updated = pst.executeUpdate();
            return updated == 1;
        }
    }

    /**
     * Unlike createNewCategory, it writes the caller's own categoryId and sync flag as given and
     * returns only whether one row was inserted. modifiedBy is not written. getDateCreated() must
     * be non-null, while a null dateModified is stored as NULL. An id that already exists makes
     * the insert fail with SQLException if the table enforces unique ids.
     */
    public static boolean insertServiceCategory(ServiceCategory category) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO serviceCategories (categoryId, categoryName, categoryPrice, expressPrice, dateCreated, addedBy, dateModified, synkronized ) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            pst.setInt(1, category.getCategoryId());
            pst.setString(2, category.getCategoryName());
            pst.setDouble(3, category.getCategoryPrice());
            pst.setDouble(4, category.getExpressPrice());
            pst.setTimestamp(5, new Timestamp(category.getDateCreated().getTime()));
            pst.setString(6, category.getAddedBy());
            pst.setTimestamp(7, category.getDateModifed() != null ? new Timestamp(category.getDateModifed().getTime()) : null);
            // The flag is stored as supplied. A category inserted with "yes" is skipped by
            // getUnsynchronizedRecords, and a null flag is stored as NULL and is also never listed
            // there.
            pst.setString(8, category.getSynkronized());
            int created = pst.executeUpdate();
            return created == 1;
        }
    }
}
