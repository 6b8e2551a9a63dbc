package com.dortavo.bizblock.dbconfig;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.util.TableConstants;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Services of this class are available to dao classes extending it, making
 * it easy for them to make database connections. Any generic database queries
 * which maybe useful to all the dao classes maybe made from this class.
 *
 * @param <T> Data Access Object Class
 */
public class SuperDatabaseDAO<T extends SuperDatabaseDAO> {
    
    protected String dbUrl;
    protected Properties dbProperties;
    
    /**
     * Constructs a super database access object for subsequent database
     * activities.
     * @param daoClass the dao class from which this class is constructed.
     */
    public SuperDatabaseDAO(Class<T> daoClass) {
        // Properties are loaded relative to the subclass's package, not this one. An IOException
        // is only printed and skips driver loading, leaving dbProperties empty. A missing driver
        // class is also only printed.
        try {
            dbProperties = loadDBProperties(daoClass);
            String driverName = dbProperties.getProperty("derby.driver");
            loadDatabaseDriver(driverName);
        } catch (IOException xcp) {
            xcp.printStackTrace(System.err);
        }
    }
    
    /**
     * dbProperties is replaced before reading, so a failed load leaves it empty rather than stale.
     */
    public final Properties loadDBProperties(Class<T> daoClass) throws IOException {
        dbProperties = new Properties();
        try (InputStream dbPropInputStream =
                daoClass.getResourceAsStream("Configuration.properties")) {
            dbProperties.load(dbPropInputStream);
            return dbProperties;
        } catch (IOException xcp) {
            throw xcp;
        }
    }
    
    private void loadDatabaseDriver(String driverName) {
        try {
            Class.forName(driverName);
        } catch (ClassNotFoundException xcp) {
            xcp.printStackTrace(System.err);
        }
    }
    
    public String getDatabaseLocation() {
        // Get the location of the database from the system properties.
        return System.getProperty("app.system.database");
    }
    
    public String getDatabaseUrl() {
        // Obtain the derby url prefix from the db properties file.
        String derbyURL = dbProperties.getProperty("derby.url");
        // Obtain the location of the database from system properties.
        String databaseDir = System.getProperty("app.system.database");
        // Put together the url of the application database.
        this.dbUrl = derbyURL +databaseDir;
        return dbUrl;
    }
    
    /**
     * Shows the same message for every SQLException and never inspects sqlex. The application then
     * ends with status 0.
     */
    public void databaseErrorHandler(Component parentComponent, SQLException sqlex) {
        JOptionPane.showMessageDialog(parentComponent, 
           "The application was launched twice, you are not allowed to run the \n"
           + "application more than once.", "Application Error!", 
           JOptionPane.ERROR_MESSAGE);
        System.err.println("Communication Link Failure with Java DB Embedded Server !!");
        System.exit(0);
    }
    
    /**
     * Establishes a connection to the derby database used for maintaining the
     * local storage of the business block application.
     *
     * @return a derby database connection
     * @throws java.sql.SQLException if an error occurs performing the sql
     * execution.
     */
    public Connection getDatabaseConnection() throws SQLException {
        // Rebuilds dbUrl on every call, so a change to app.system.database after construction is
        // picked up.
        getDatabaseUrl();
        return DriverManager.getConnection(dbUrl, dbProperties);
    }
    
    public boolean createSuperUser(User user, String hashedPassword)
            throws IOException, SQLException {
        // The connection is closed by try-with-resources. Privileges are stored as XStream XML in
        // the abilities column. A null creation date or business makes this throw
        // NullPointerException before the insert.
        try (Connection conn = getDatabaseConnection()) {
            XStream xstream = new XStream();
            String privileges = xstream.toXML(user.getPrivileges());
            String sql = "INSERT INTO APP." +TableConstants.USERS+ " ("
                    + "userName" +", "
                    + "email" +", "
                    + "password" +", "
                    + "name" +", "
                    + "businessId" +", "
                    + "userType" +", "
                    + "abilities" +", "
                    + "phoneNumber" +", "
                    + "dateTimeCreated" +") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, user.getUserName());
            pst.setString(2, user.getEmail());
            pst.setString(3, hashedPassword);
            pst.setString(4, user.getName());
            pst.setInt(5, user.getBusiness().getId());
            pst.setString(6, user.getUserType());
            pst.setString(7, privileges);
            pst.setString(8, user.getPhoneNumber());
            pst.setTimestamp(9, new Timestamp(user.getDateTimeCreated().getTime()));
            int update = pst.executeUpdate();
            // True only when exactly one row was inserted.
            return update == 1;
        }
    }
    
    public void installSQLUpdates(ResourceManager rm) {
        // Execute the sql updates on the database.
        String[] sqlUpdates = rm.getSQLUpdates();
        if (sqlUpdates != null) {
            DBConfiguration dbConfig = new DBConfiguration();
            // Uses DBConfiguration's connection rather than this DAO's, so the target follows
            // propertyType and needs DBConfiguration.prop to be set.
            try (Connection conn = dbConfig.getDatabaseConnection()) {
                for (String sql: sqlUpdates) {
                    // Each statement runs on its own. A failing one, for example a change already
                    // applied, is printed and skipped so the later statements still run. With
                    // JDBC's default auto-commit, each one commits separately.
                    try {
                        Statement st = conn.createStatement();
                        System.out.println("Executing: " +sql);
                        int update = st.executeUpdate(sql);
                        System.out.println(update +" rows affected");
                    } catch (SQLException xcp) {
                        System.out.println(xcp.getMessage());
                    }
                }
            } catch (Exception xcp) {
                xcp.printStackTrace(System.err);
            }
        }
    }
}
