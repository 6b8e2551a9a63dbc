package com.dortavo.bizblock.dbconfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

/**
 * This class configures the database and provides connections and entity
 * managers to the database of the business block application.
 *
 */
public final class DBConfiguration {
    /**
     * Both fields are static and filled from outside this class. ResourceManager's constructor
     * sets prop, and ResourceManager.setEntityManagerFactory sets emf. Every method here
     * dereferences one of them, so a call made before those run throws NullPointerException.
     */
    public static Properties prop;
    public static EntityManagerFactory emf;
    
    private Connection getWebDatabaseConnection() throws ClassNotFoundException, SQLException,
            IllegalArgumentException {
        try {
            // The remote database is tried first. Only an SQLException from that attempt falls
            // through to the local URL and credentials. A ClassNotFoundException goes straight
            // out.
            try {
                // Load the driver class
                Class.forName(prop.getProperty("driverName"));
                // Establish the connection and return it.
                return DriverManager.getConnection(prop.getProperty(
                        "remoteBizblockUrl"), prop.getProperty("remoteDbUser"),
                        prop.getProperty("remoteDbPass"));
            }
            catch (SQLException xcp) {
                // Fall back to the local database.
                Class.forName(prop.getProperty("driverName"));
                return DriverManager.getConnection(prop.getProperty(
                        "localBizblockUrl"), prop.getProperty("localDbUser"),
                        prop.getProperty("localDbPass"));
            }
        }
        catch (ClassNotFoundException | SQLException
                | IllegalArgumentException xcp) {
            throw xcp;
        }
    }
    
    private Connection getDesktopDatabaseConnection() throws ClassNotFoundException, SQLException,
            IllegalArgumentException {
        try {
            // Load the driver class
            Class.forName(prop.getProperty("derby.driver"));
            
            // Obtain the derby URL prefix from the descriptor file.
            String derbyURL = prop.getProperty("derby.url");
            
            // Obtain the location of the database from the system properties.
            String databaseDir = System.getProperty("app.system.database");
            
            // The prefix and the directory are joined with no separator. For example, jdbc:derby:
            // and /home/u/app/db give jdbc:derby:/home/u/app/db.
            String dbUrl = derbyURL + databaseDir;
            
            // The whole descriptor is passed as connection properties, so any keys in it reach the
            // driver.
            Connection conn = DriverManager.getConnection(dbUrl, prop);
            
            // Sets the connection's default schema to APP, so unqualified table names resolve
            // there. The statement is closed, and so is the connection if setting the schema fails.
            try (PreparedStatement ps = conn.prepareStatement("set schema ?")) {
                ps.setString(1, "APP");
                ps.executeUpdate();
            } catch (SQLException xcp) {
                conn.close();
                throw xcp;
            }
            
            return conn;
        }
        catch (ClassNotFoundException | SQLException
                | IllegalArgumentException xcp) {
            throw xcp;
        }
    }
    
    public Connection getDatabaseConnection() throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        try {
            String propertyType = prop.getProperty("propertyType");
            // A null propertyType makes the switch throw NullPointerException. Any value other
            // than web or desktop throws UnsupportedOperationException.
            switch (propertyType) {
                case "web":
                    return getWebDatabaseConnection();
                case "desktop":
                    return getDesktopDatabaseConnection();
                default:
                    throw new UnsupportedOperationException();
            }
        }
        catch (SQLException | IllegalArgumentException xcp) {
            throw xcp;
        }
    }

    /**
     * Returns an entity manager for the persistence context of the application.
     * @return an entity manager for the persistence context of the application.
     */
    public static EntityManager getEntityManager() {
        
        String propertyType = prop.getProperty("propertyType");
        switch (propertyType) {
            case "web":
               return createRemoteDBEntityManager();
            case "desktop":
                return createDesktopDBEntityManager();
            default:
                throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Creates the entity manager to be used for remote db access.
     * @return the entity manager to be used for remote db access.
     */
    private static EntityManager createRemoteDBEntityManager() {
        // Remote and desktop entity managers both come from the one factory held in emf.
        return emf.createEntityManager();
    }
    
    /**
     * Creates the entity manager to be used for embedded derby db access.
     * @return the entity manager to be used in the embedded derby access.
     */
    private static EntityManager createDesktopDBEntityManager() {
        // Get the entity manager from the entity manager factory.
        EntityManager em = emf.createEntityManager();

        String sql = "set schema ?";

        // Prepare a native query with the 'APP' schema as its parameter and run it; a native
        // update needs an active transaction.
        Query query = em.createNativeQuery(sql);
        query.setParameter(1, "APP");
        em.getTransaction().begin();
        query.executeUpdate();
        em.getTransaction().commit();

        return em;
    }
}
