/*
 * Static data-access helpers for the business table and its subscription history, plus
 * process-wide holders for the running client's business, settings and payment methods. Each
 * database method builds its own DBConfiguration, opens a connection in try-with-resources and
 * runs one parameterised statement. Rows are turned into Business objects by the private
 * getBusiness(ResultSet). Update methods report success only when exactly one row changed. The
 * cached business set by initBusiness or initSettings also serves as the fallback in
 * getBusiness(int), so it should be initialised before that method can reach its fallback path.
 */
package com.dortavo.bizblock.business;

import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.invoices.PaymentMethod;
import com.dortavo.bizblock.settings.Settings;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class BusinessDAO {

    /**
     * Cached business of the running client, written by initBusiness and by initSettings, and read
     * by getClientAppBusiness and the syntax-error fallback in getBusiness(int).
     */
    private static Business clientBusiness;

    private static Settings clientSettings;

    private static List<PaymentMethod> clientPaymentMethods;

    public static void initBusiness(Business business) { clientBusiness = business; }

    public static void initPaymentMethods(List<PaymentMethod> paymentMethods) {
        clientPaymentMethods = paymentMethods;
    }

    /**
     * Stores the settings and, when they carry a business, replaces the cached business with it;
     * otherwise the earlier cached business is kept and a note is printed. The settings argument
     * must not be null, since getBusiness is called on it. Whichever of initBusiness and
     * initSettings runs last decides the cached business.
     */
    public static void initSettings(Settings settings) {
        clientSettings = settings;
        if (clientSettings.getBusiness() != null)
            clientBusiness = clientSettings.getBusiness();
        else
            System.out.println("Business in Client Settings is Null!");
    }

    public static Business getClientAppBusiness() {
        return clientBusiness;
    }

    public static Settings getClientSettings() {
        return clientSettings;
    }

    public static List<PaymentMethod> getClientPaymentMethods() {
        return clientPaymentMethods;
    }

    /**
     * Looks a business up by id and throws IllegalArgumentException when no row matches. If the
     * query fails with SQLSyntaxErrorException, the cached business is returned when its id equals
     * the requested one, for example requesting 7 while the cached business has id 7; any other id
     * gives the same IllegalArgumentException. Other SQLExceptions propagate unchanged.
     */
    public static Business getBusiness(int businessId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Get business by id
            String sql = "SELECT * FROM "  + TableConstants.BUSINESS + " WHERE "
                    + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            ResultSet rs = pst.executeQuery();
            // Check result set
            if (rs.next()) {
                return getBusiness(rs);
            } else {
                throw new IllegalArgumentException("The business with id: "
                        + businessId + " does not exist.");
            }
        } catch (SQLSyntaxErrorException xcp) {
            // Fall back to the locally initialised business
            if (businessId == clientBusiness.getId()){
                return clientBusiness;
            }
            throw new IllegalArgumentException("The business with id: "
                    + businessId + " does not exist.");
        }
    }

    /**
     * Exact match on the name column; if several rows share the name, only the first row returned
     * is mapped. No match throws IllegalArgumentException.
     */
    public static Business getBusiness(String businessName)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Get business by name
            String sql = "SELECT * FROM "  + TableConstants.BUSINESS + " WHERE "
                    + "businessName" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, businessName);
            ResultSet rs = pst.executeQuery();
            // Check result set
            if (rs.next()) {
                return getBusiness(rs);
            } else {
                throw new IllegalArgumentException("The business with name: "
                        + businessName + " does not exist.");
            }
        }
    }

    /**
     * Same query as getBusiness(String), but returns null on no match, so callers can test whether
     * a name is in use without catching an exception.
     */
    public static Business getBusinessOrNull(String businessName)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Get business by name
            String sql = "SELECT * FROM "  + TableConstants.BUSINESS + " WHERE "
                    + "businessName" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, businessName);
            ResultSet rs = pst.executeQuery();
            // Check result set
            if (rs.next()) {
                return getBusiness(rs);
            } else {
                return null;
            }
        }
    }

    /**
     * Maps the row the cursor is on, so the caller must already have called next() and got true.
     * Only these eleven columns are read; city and country are not mapped.
     */
    private static Business getBusiness(ResultSet rs) throws SQLException {
        Business business = new Business();
        business.setId(rs.getInt("businessId"));
        business.setName(rs.getString("businessName"));
        business.setDescription(rs.getString("businessDescription"));
        business.setAddress(rs.getString("address"));
        business.setPhoneNumber(rs.getString("phoneNumber"));
        business.setType(rs.getString("businessType"));
        business.setDateCreated(rs.getTimestamp("dateTimeCreated"));
        business.setDatePaid(rs.getTimestamp("dateTimePaid"));
        business.setExpiryDate(rs.getTimestamp("expiryDateTime"));
        business.setSubscriptionStatus(rs.getString("status"));
        business.setBusinessLogo(rs.getString("pictureFileName"));
        return business;
    }

    /**
     * Overwrites description, address, phone, type and name for the row with the business's id.
     * Status and dates are left alone. An id matching no row updates 0 rows and returns false.
     */
    public static boolean updateBusinessInfo(Business business)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.BUSINESS + " SET "
                    + "businessDescription" + " = ?, "
                    + "address" + " = ?, "
                    + "phoneNumber" + " = ?, "
                    + "businessType" + " = ?, "
                    + "businessName" + " = ? WHERE "
                    + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, business.getDescription());
            pst.setString(2, business.getAddress());
            pst.setString(3, business.getPhoneNumber());
            pst.setString(4, business.getType());
            pst.setString(5, business.getName());
            pst.setInt(6, business.getId());
            int update = pst.executeUpdate();
            // Return true if successful
            return update == 1;
        }
    }

    /**
     * Renames only; returns false when the id matches no row.
     */
    public static boolean updateBusinessName(int businessId, String businessName)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.BUSINESS + " SET "
                    + "businessName" + " = ? WHERE "
                    + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, businessName);
            pst.setInt(2, businessId);
            int update = pst.executeUpdate();
            // Return true if successful
            return update == 1;
        }
    }

    /**
     * Sets the status column to the literal "Expired", the same column that paySubscription sets
     * to "Paid" and suspendBusiness sets to "Suspended".
     */
    public static boolean expireBusiness(int businessId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.BUSINESS + " SET "
                    + "status" + " = ? WHERE "
                    + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, "Expired");
            pst.setInt(2, businessId);
            int update = pst.executeUpdate();
            // Return true if successful
            return update == 1;
        }
    }

    /**
     * Same shape as expireBusiness with the status "Suspended"; false when no row has the id.
     */
    public static boolean suspendBusiness(int businessId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.BUSINESS + " SET "
                    + "status" + " = ? WHERE "
                    + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, "Suspended");
            pst.setInt(2, businessId);
            int update = pst.executeUpdate();
            // Return true if successful
            return update == 1;
        }
    }

    /**
     * Records a payment on the business row: paid date, new expiry and status "Paid". The dates
     * are converted to Timestamp through their epoch milliseconds, so both must be non-null. The
     * history row is written separately by insertSubscriptionHistory, on its own connection, so
     * the two writes are not in one transaction.
     */
    public static boolean paySubscription(Subscription subscription)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.BUSINESS + " SET "
                    + "dateTimePaid" + " = ?, "
                    + "expiryDateTime" + " = ?, "
                    + "status" + " = ? WHERE "
                    + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setTimestamp(1, new java.sql.Timestamp(subscription.getDatePaid().getTime()));
            pst.setTimestamp(2, new java.sql.Timestamp(subscription.getExpiryDate().getTime()));
            pst.setString(3, "Paid");
            pst.setInt(4, subscription.getBusinessId());
            int update = pst.executeUpdate();
            // Return true if successful
            return update == 1;
        }
    }

    /**
     * Appends one history row per call; nothing here prevents the same subscription being inserted
     * twice.
     */
    public static boolean insertSubscriptionHistory(Subscription subscription)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO " + TableConstants.SUBSCRIPTION_HISTORY
                    + " (" + "businessId" + ", "
                    + "subscriptionType" + ", "
                    + "dateTimePaid" + ", "
                    + "expiryDateTime" + ", "
                    + "paidBy" + ") VALUES (?, ?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, subscription.getBusinessId());
            pst.setString(2, subscription.getSubscriptionType());
            pst.setTimestamp(3, new java.sql.Timestamp(subscription.getDatePaid().getTime()));
            pst.setTimestamp(4, new java.sql.Timestamp(subscription.getExpiryDate().getTime()));
            pst.setString(5, subscription.getPaidBy());
            int insert = pst.executeUpdate();
            // Return true if successful
            return insert == 1;
        }
    }

    /**
     * Inserts a business with a trial period: the range from DateTimeUtil supplies the creation
     * time and the expiry time. The generated key is requested so the new id can be set on the
     * returned object. The status column is not written by the insert; the object is marked
     * "Trial" only in memory. Any integrity constraint violation from the insert is reported as
     * the name being taken, in a message containing HTML bold tags.
     */
    public static Business createNewBusiness(Business business)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO " + TableConstants.BUSINESS + " ( "
                    + "businessName" + ", "
                    + "businessDescription" + ", "
                    + "address" + ", "
                    + "city" + ", "
                    + "country" + ", "
                    + "phoneNumber" + ", "
                    + "businessType" + ", "
                    + "dateTimeCreated" + ", "
                    + "expiryDateTime" + " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            // Trial time-range (create-expiry)
            DateTimeUtil.TimeRange tr = DateTimeUtil.getTrialExpiryDate();
            // Create row in database
            PreparedStatement pst = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            pst.setString(1, business.getName());
            pst.setString(2, business.getDescription());
            pst.setString(3, business.getAddress());
            pst.setString(4, business.getCity());
            pst.setString(5, business.getCountry());
            pst.setString(6, business.getPhoneNumber());
            pst.setString(7, business.getType());
            pst.setTimestamp(8, tr.getBeginTime());
            pst.setTimestamp(9, tr.getEndTime());
            int create = pst.executeUpdate();
            // Return business with generated id if successful
            if (create == 1) {
                try (ResultSet generatedKeys = pst.getGeneratedKeys()) {
                    if (generatedKeys.next()) {
                        business.setId(generatedKeys.getInt(1));
                        business.setDateCreated(tr.getBeginTime());
                        business.setExpiryDate(tr.getEndTime());
                        business.setSubscriptionStatus("Trial");
                        return business;
                    } else {
                        // The insert reported a row but the driver returned no key, so the new id
                        // is unknown.
                        throw new SQLException("Inserting new business failed. No keys generated.");
                    }
                }
            } else {
                // An update count other than 1 is reported as an unchecked failure, unlike the
                // missing-key case above.
                throw new RuntimeException("The business was not created successfully!");
            }
        } catch (SQLIntegrityConstraintViolationException xcp) {
            throw new IllegalArgumentException("The business name: <b>'"
                    + business.getName() + "'</b> has already been taken.", xcp);
        }
    }

    /**
     * Builds four lines of text: the id of the UTC zone, the JVM default zone id, the current
     * instant formatted in UTC with US locale, and the same instant printed by Date.toString in
     * the default zone.
     */
    protected static String getExpiryDate(String subscriptionType) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(timeZone);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        simpleDateFormat.setTimeZone(timeZone);
        return "Time zone: " + timeZone.getID()
                + "\ndefault time zone: " + TimeZone.getDefault().getID()
                + "\nUTC:     " + simpleDateFormat.format(calendar.getTime())
                + "\nDefault: " + calendar.getTime();
    }

    /**
     * Deletes by the business's id only. The update count is ignored, so a missing row passes
     * silently.
     */
    public static void deleteBusiness(Business business)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "DELETE FROM "  + TableConstants.BUSINESS + " WHERE "
                    + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, business.getId());
            pst.executeUpdate();
        }
    }

    /**
     * Exact, case-sensitive comparison against four fixed labels; "retail" is rejected, and a null
     * argument throws NullPointerException.
     */
    public static boolean isValidBusinessType(String businessType) {
        return businessType.equals("Wholesale") ||
                businessType.equals("Retail") ||
                businessType.equals("Wholesale and Retail") ||
                businessType.equals("Services");
    }
}
