/*
 * Static data access for the client apps table, where rows are identified by a business id
 * together with an application id. Each database method opens its own connection through
 * DBConfiguration in try-with-resources, and rows are mapped by the private
 * getClientApp(ResultSet). A row gains its dateDownloaded through setDownloadDate and its
 * dateVerified through verifyClientApplication, which stamps only once. applicationIsVerified
 * reads that stamp. generateNewAppId relies on appIdExists to pick an id no row uses yet.
 */
package com.dortavo.bizblock.business;

import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.RandomNumberGenerator;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class ClientAppDAO {

    /**
     * Public mutable holder for a client app; this class neither reads nor writes it.
     */
    public static ClientApp runtimeClientApp;


    /**
     * Maps the current row; the caller must have advanced the cursor with next() first.
     */
    private static ClientApp getClientApp(ResultSet rs) throws SQLException {
        ClientApp clientApp = new ClientApp();
        clientApp.setSerialNumber(rs.getInt("sn"));
        clientApp.setBusinessId(rs.getInt("businessId"));
        clientApp.setApplicationType(rs.getString("applicationType"));
        clientApp.setApplicationId(rs.getString("applicationId"));
        clientApp.setCreatedBy(rs.getString("createdBy"));
        clientApp.setApplicationName(rs.getString("applicationName"));
        clientApp.setDateCreated(rs.getTimestamp("dateCreated"));
        clientApp.setDateDownloaded(rs.getTimestamp("dateDownloaded"));
        clientApp.setDateVerified(rs.getTimestamp("dateVerified"));
        return clientApp;
    }


    /**
     * Returns the single app matching both ids, or throws IllegalArgumentException when there is
     * none.
     */
    public static ClientApp getClientApp(int businessId, String applicationId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CLIENT_APPS + " WHERE "
                    + "businessId" + " = ? AND "
                    + "applicationId" + " = ? ";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, applicationId);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return getClientApp(rs);
            } else {
                throw new IllegalArgumentException("The client app with business ID: " + businessId
                        + " and application ID: " + applicationId);
            }
        }
    }


    /**
     * Returns every app of the business in whatever order the database yields, since there is no
     * ORDER BY. An empty list, not an exception, means the business has none.
     */
    public static List<ClientApp> getClientApps(int businessId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM "  + TableConstants.CLIENT_APPS + " WHERE "
                    + "businessId" + " = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, businessId);
            ResultSet rs = ps.executeQuery();
            List<ClientApp> clientApps = new ArrayList<>();
            while(rs.next()) {
                ClientApp clientApp = getClientApp(rs);
                clientApps.add(clientApp);
            }
            return clientApps;
        }
    }

    // Returns true if application is verified
    public static boolean applicationIsVerified(int businessId, String applicationId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // An app counts as verified when its dateVerified is non-null. An unknown application id
        // throws IllegalArgumentException instead of returning false.
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM " + TableConstants.CLIENT_APPS + " WHERE "
                    + "businessId" + " = ? AND "
                    + "applicationId" + " = ? ";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, applicationId);
            ResultSet rs = pst.executeQuery();
            // Return result
            if (rs.next()) {
                ClientApp clientApp = getClientApp(rs);
                return clientApp.getDateVerified() != null;
            } else {
                throw new IllegalArgumentException("Invalid Application ID: " + applicationId);
            }
        }
    }

    public static boolean verifyClientApplication(int businessId, String applicationId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Taken before the update so the stored verification time is the moment of this call.
            Timestamp dateVerified = DateTimeUtil.getCurrentTimestamp();
            // The "dateVerified IS NULL" condition makes verification happen once. The first call
            // updates 1 row and returns true; a second call matches 0 rows and returns false,
            // leaving the original time. An unknown app also returns false, so false alone does
            // not tell the two cases apart.
            String sql = "UPDATE " + TableConstants.CLIENT_APPS + " SET "
                    + "dateVerified" + " = ? WHERE "
                    + "businessId" + " = ? AND "
                    + "applicationId" + " = ? AND "
                    + "dateVerified" + " IS NULL";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setTimestamp(1, dateVerified);
            pst.setInt(2, businessId);
            pst.setString(3, applicationId);
            int update = pst.executeUpdate();
            // Return true if successful
            return update == 1;
        }
    }

    /**
     * Name check scoped to one business, so the same name under another business id reports false.
     * Only whether a row exists is used.
     */
    public static boolean appNameExists(int businessId, String appName)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM "  + TableConstants.CLIENT_APPS + " WHERE "
                    + "businessId" + " = ? AND "
                    + "applicationName" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setString(2, appName);
            ResultSet rs = pst.executeQuery();
            return rs.next();
        }
    }

    /**
     * Checks the application id across all businesses, which is why generateNewAppId uses it to
     * reach an id unused anywhere in the table.
     */
    public static boolean appIdExists(String appID)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "SELECT * FROM "  + TableConstants.CLIENT_APPS + " WHERE "
                    + "applicationId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, appID);
            ResultSet rs = pst.executeQuery();
            return rs.next();
        }
    }

    /**
     * Draws random 5-character ids and repeats while the drawn id already exists, running one
     * query per attempt. The loop ends only when an unused id is found.
     */
    public static String generateNewAppId()
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        // Placeholder only; the do-while assigns a fresh id before it is read.
        String newID = new String();
        do {
            newID = RandomNumberGenerator
                    .generateRandomAlphanumericCharacters(5, false);
        } while (appIdExists(newID));
        return newID;
    }

    /**
     * Inserts a new app row. dateCreated must be non-null, since it is converted through
     * getTime(). The download and verification dates are not written here; they are set later by
     * setDownloadDate and verifyClientApplication.
     */
    public static boolean createClientApp(ClientApp clientApp)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO " + TableConstants.CLIENT_APPS + "("
                    + "businessId" + ", "
                    + "applicationType" + ", "
                    + "applicationId" + ", "
                    + "applicationName" + ", "
                    + "createdBy" + ", "
                    + "dateCreated" + ") VALUES (?, ?, ?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, clientApp.getBusinessId());
            pst.setString(2, clientApp.getApplicationType());
            pst.setString(3, clientApp.getApplicationId());
            pst.setString(4, clientApp.getApplicationName());
            pst.setString(5, clientApp.getCreatedBy());
            pst.setTimestamp(6, new java.sql.Timestamp(clientApp.getDateCreated().getTime()));
            int create = pst.executeUpdate();
            // Return true if successful
            return create == 1;
        }
    }


    /**
     * Unlike verifyClientApplication, this overwrites dateDownloaded on every call, so the stored
     * value is the latest download. It returns false when no row matches both ids.
     */
    public static boolean setDownloadDate(ClientApp clientApp)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "UPDATE " + TableConstants.CLIENT_APPS + " SET "
                    + "dateDownloaded" + " = ? WHERE "
                    + "businessId" + " = ? AND "
                    + "applicationId" + " = ? ";
            PreparedStatement pst = conn.prepareStatement(sql);
            Timestamp dateDownloaded = DateTimeUtil.getCurrentTimestamp();
            pst.setTimestamp(1, dateDownloaded);
            pst.setInt(2, clientApp.getBusinessId());
            pst.setString(3, clientApp.getApplicationId());
            int update = pst.executeUpdate();
            // Return true if successful
            return update == 1;
        }
    }

    public static int checkNumberOfDownloadAttempts(int businessId, String applicationType)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Counts the existing app rows of one type for the business. For example, three rows
            // of that type give 3, and none give 0.
            String sql = "SELECT  COUNT(*)  AS numberOfClientApps FROM "  + TableConstants.CLIENT_APPS + " WHERE "
                    + "businessId" + " = ? AND "
                    + "applicationType" + " = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, businessId);
            ps.setString(2, applicationType);
            ResultSet rs = ps.executeQuery();
            // COUNT(*) yields one row even when nothing matches, so the else branch only guards
            // against an empty result.
            if (rs.next())
                return rs.getInt("numberOfClientApps");
            else
                return 0;
        }
    }

    /**
     * Returns true only when exactly one row was removed; an unknown pair of ids returns false.
     */
    public static boolean deleteClientApp(int businessId, String applicationId)
            throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "DELETE FROM "  + TableConstants.CLIENT_APPS + " WHERE "
                    + "businessId" + " = ? AND "
                    + "applicationId" + " = ?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, businessId);
            ps.setString(2, applicationId);
            int update = ps.executeUpdate();
            return update == 1;
        }
    }
}
