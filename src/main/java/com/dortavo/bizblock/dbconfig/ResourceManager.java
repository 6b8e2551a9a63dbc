package com.dortavo.bizblock.dbconfig;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.Persistence;

/**
 * Contains useful properties of the application's database configuration.
 *
 */
public class ResourceManager {
    private Image logoImage;
    private Properties dbProperties;
    /**
     * Properties must load before the directories are created, because every directory name comes
     * from dbProperties. An IOException is only printed. In that case DBConfiguration.prop stays
     * unset and no directories or system properties are set. A missing resource gives load a null
     * stream, and the resulting NullPointerException escapes this constructor.
     */
    public ResourceManager() {
        // Load database properties and create the application's directories.
        try {
            setDBProperties();
            createUserSystemDirectories();
        } catch (IOException xcp) {
            xcp.printStackTrace(System.err);
        }
    }
   
    /**
     * The resource is resolved relative to this class's package. As a side effect, the loaded set
     * is published to DBConfiguration.prop, which all of DBConfiguration depends on.
     */
    private void setDBProperties() throws IOException {
        // We obtain the database properties from a properties file within
        // the package of this class.
        try (InputStream dbPropInputStream =
                ResourceManager.class.getResourceAsStream("Configuration.properties")) {
            dbProperties = new Properties();
            dbProperties.load(dbPropInputStream);
            DBConfiguration.prop = dbProperties;
        } catch (IOException xcp) {
            throw xcp;
        }
    }
    
    /**
     * Returns the same object held in DBConfiguration.prop, so changes made through it show up
     * there too.
     */
    public Properties getDBProperties() {
        return dbProperties;
    }
    
    /**
     * Creates the user's local system directories to be used by the application.
     */
    private void createUserSystemDirectories() {
        
        // Obtain the User Home Directory
        String user_home_dir = System.getProperty("user.home", ".");
        
        // Obtain the Application System Directory Name from the descriptor file.
        String app_sys_dir = dbProperties.getProperty("app_sys.dir");
        
        // Stitch together the SystemDirectory.
        String app_system_dir = user_home_dir + File.separator + app_sys_dir;
        
        // Set the system property app.system.home for the application.
        System.setProperty("app.system.home", app_system_dir);
        
        // Create the application system directory.
        File app_system_file_dir = new File(app_system_dir);
        // Each path built here is also published as a system property, and the getters below read
        // only those properties. They return null until this method has run. A key missing from
        // the descriptor puts the text "null" into the path. For example, user.home /home/u and
        // app_sys.dir appdir give /home/u/appdir. mkdir creates one level only and its result is
        // ignored, so an existing directory is fine but a failed creation goes unnoticed. The
        // database directory only gets its path here; it is not created.
        app_system_file_dir.mkdir();
        
        // Obtain the Database Directory Name from the descriptor file.
        String database_dir = dbProperties.getProperty("database.dir");

        // Stitch together the DatabaseDirectory.
        String db_dir = app_system_dir + File.separator + database_dir;

        // Set the system property app.system.database for the application.
        System.setProperty("app.system.database", db_dir);
        
        // Obtain the Images Directory Name from the descriptor file.
        String images_dir = dbProperties.getProperty("images.dir");

        // Stitch together the Images Directory.
        String img_dir = app_system_dir + File.separator + images_dir;

        // Set the system property for the application images directory.
        System.setProperty("app.system.images", img_dir);

        // Create the images directory.
        File images_file_dir = new File(img_dir);
        images_file_dir.mkdir();
        
        // Obtain the Licence Directory Name from the descriptor file.
        String licence_dir = dbProperties.getProperty("licence.dir");

        // Stitch together the Licence Directory.
        String lcc_dir = app_system_dir + File.separator + licence_dir;

        // Set the system property for the application licence directory.
        System.setProperty("app.system.licence", lcc_dir);

        // Create the licence directory.
        File licensing_file_dir = new File(lcc_dir);
        licensing_file_dir.mkdir();
        
        // Obtain the User Invoices Directory Name from the descriptor file.
        String invoices_dir = dbProperties.getProperty("invoices.dir");

        // Stitch together the user invoices Directory.
        String invc_dir = app_system_dir + File.separator + invoices_dir;

        // Set the system property for the application invoices directory.
        System.setProperty("app.system.invoices", invc_dir);

        // Create the invoices directory.
        File invoicing_file_dir = new File(invc_dir);
        invoicing_file_dir.mkdir();
        
        // Obtain the Log Files Directory Name from the descriptor file.
        String log_dir = dbProperties.getProperty("log_files.dir");

        // Stitch together the Log Files Directory.
        String lf_dir = app_system_dir + File.separator + log_dir;

        // Set the system property for the application log files directory.
        System.setProperty("app.system.log", lf_dir);

        // Create the log files directory.
        File log_file_dir = new File(lf_dir);
        // The log directory must be created before the activity, error and sync directories. Those
        // are nested inside it, and mkdir does not create parents.
        log_file_dir.mkdir();
        
        // Obtain the Activity Logs Directory Name from the descriptor file.
        String activity_log_dir = dbProperties.getProperty("activity_logs.dir");

        // Stitch together the Activity Logs Directory.
        String al_dir = lf_dir + File.separator + activity_log_dir;

        // Set the system property for the application activity logs directory.
        System.setProperty("app.system.log.activity", al_dir);

        // Create the activity logs directory.
        File al_file_dir = new File(al_dir);
        al_file_dir.mkdir();
        
        // Obtain the Error Logs Directory Name from the descriptor file.
        String error_log_dir = dbProperties.getProperty("error_logs.dir");

        // Stitch together the Error Logs Directory.
        String el_dir = lf_dir + File.separator + error_log_dir;

        // Set the system property for the application error logs directory.
        System.setProperty("app.system.log.error", el_dir);

        // Create the error logs directory.
        File el_file_dir = new File(el_dir);
        el_file_dir.mkdir();

        // Obtain the Sync Logs Directory Name from the descriptor file.
        String sync_log_dir = dbProperties.getProperty("sync_logs.dir");

        // Stitch together the Sync Logs Directory.
        String sl_dir = lf_dir + File.separator + sync_log_dir;

        // Set the system property for the application sync logs directory.
        System.setProperty("app.system.log.sync", sl_dir);

        // Create the sync logs directory.
        File sl_file_dir = new File(sl_dir);
        sl_file_dir.mkdir();
    }
    
    /**
     * Returns the directory of the application within which all required
     * system files for all business blocks in the application are hosted.
     * @return the directory in which all the application system files are stored.
     */
    public String getAppSystemDirectory() {
        // Reads the property set by createUserSystemDirectories. It is null if the constructor
        // failed before that step.
        return System.getProperty("app.system.home");
    }
   
    /**
     * Returns the database directory for the application.
     * @return the directory of the application database
     */
    public String getDatabaseDirectory() {
        return System.getProperty("app.system.database");
    }
    
    /**
     * Returns the directory for all images used in the application.
     * @return the directory for all images used by the application.
     */
    public String getUserImagesDirectory() {
        return System.getProperty("app.system.images");
    }
    
    /**
     * Returns the directory for all invoices created by users of the application.
     * @return the directory in which invoices generated by users are stored.
     */
    public String getInvoicesDirectory() {
        return System.getProperty("app.system.invoices");
    }
    
    /**
     * Returns the directory for activity logs of the application.
     * @return the directory for activity logs of the application.
     */
    public String getActivityLogDirectory() {
        return System.getProperty("app.system.log.activity");
    }
    
    /**
     * Returns the directory for error log files for the application.
     * @return the directory for error log files of the application.
     */
    public String getErrorLogDirectory() {
        return System.getProperty("app.system.log.error");
    }
    
    /**
     * Returns the directory for sync logs of the application.
     * @return the directory for sync logs of the application.
     */
    public String getSyncLogDirectory() {
        return System.getProperty("app.system.log.sync");
    }
    
    /**
     * Returns the directory that hosts all licensing files for the application.
     * @return the directory for licensing of the application.
     */
    public String getLicenceDirectory() {
        return System.getProperty("app.system.licence");
    }
    
    /**
     * Return the default logo image that is to be used throughout the system.
     * @return the default logo image for the application.
     */
    public Image getLogoImage() {
        return logoImage;
    }

    /**
     * Sets the default logo for all the applications that is to be used
     * throughout the system.
     * @param logoImage the default logo for the application.
     */
    public void setLogoImage(Image logoImage) {
        this.logoImage = logoImage;
    }
    
    /**
     * The licence, app, settings and payment-methods files all live in the licence directory. If
     * that property is unset, the path becomes null/licence.txt, relative to the working
     * directory.
     */
    public boolean licenceFileExists() {
        String licenceDir = getLicenceDirectory();
        File file = new File(licenceDir + File.separator + "licence.txt");
        return file.exists();
    }
    
    public File getLicenceFile() {
        String licenceDir = getLicenceDirectory();
        File file = new File(licenceDir + File.separator + "licence.txt");
        return file;
    }
    
    public boolean applicationFileExists() {
        String licenceDir = getLicenceDirectory();
        File file = new File(licenceDir + File.separator + "app.txt");
        return file.exists();
    }
    
    public File getApplicationFile() {
        String licenceDir = getLicenceDirectory();
        File file = new File(licenceDir + File.separator + "app.txt");
        return file;
    }
    
    public boolean settingsFileExists() {
        String licenceDir = getLicenceDirectory();
        File file = new File(licenceDir + File.separator + "settings.txt");
        return file.exists();
    }
    
    public File getSettingsFile() {
        String licenceDir = getLicenceDirectory();
        File file = new File(licenceDir + File.separator + "settings.txt");
        return file;
    }
    
    public boolean paymentMethodsFileExists() {
        String licenceDir = getLicenceDirectory();
        File file = new File(licenceDir + File.separator + "paymentMethods.txt");
        return file.exists();
    }
    
    public File getPaymentMethodsFile() {
        String licenceDir = getLicenceDirectory();
        File file = new File(licenceDir + File.separator + "paymentMethods.txt");
        return file;
    }

    /**
     * Returns the sql statements which are sequentially executed on any current
     * database of the application to correct old structural discrepancies 
     * between the database and the supposed expectations of the application.
     * @return the sql statements which maybe used to update the application 
     * database if required.
     */
    public String[] getSQLUpdates() {
        // A missing updates.sql gives a null stream, and the resulting NullPointerException is not
        // caught here. Only an IOException leads to the null return.
        try (InputStream in = getClass().getResourceAsStream("updates.sql")) {
            byte data[] = in.readAllBytes();
            String fileText = new String(data);
            // Splits on every semicolon, so a semicolon inside a string literal or SQL comment
            // would also split a statement. Blank pieces, such as the one after the final
            // semicolon, are dropped. For example, "A;\n\nB;" yields two statements, A and B.
            String statements[] = fileText.split(";");
            List<String> sqlUpdates = new ArrayList<>();
            for (String statement: statements) {
                String sql = statement.trim();
                if (!sql.isEmpty()) {
                    sqlUpdates.add(sql);
                }
            }
            return sqlUpdates.toArray(new String[]{});
        } catch (IOException xcp) {
            xcp.printStackTrace(System.err);
            // installSQLUpdates checks for this null and then skips all updates.
            return null;
        }
    }
    
    /**
     * Sets the entity manager factory to use for the persistence context
     * of the application.
     */
    public void setEntityManagerFactory() {
        // The map allows the persistence-unit properties of the
        // Persistence.xml file to be modified as required.
        Map<String, String> persistenceMap = new HashMap<>();

        // The properties from the descriptor file are used to form
        // parts of the derby database URL.
        String derbyURL = DBConfiguration.prop.getProperty("derby.url");

        // Obtain the location of the database from the app's system property.
        String databaseDir = System.getProperty("app.system.database");

        // Forming the derby url.
        String dbUrl = derbyURL + databaseDir;

        // Set map properties. This overrides the Persistence.xml equivalents.
        persistenceMap.put("javax.persistence.jdbc.url", dbUrl);
        // Requires DBConfiguration.prop and app.system.database to be set by the constructor
        // first. Missing user, password or derby.driver keys put null values into the map.
        persistenceMap.put("javax.persistence.jdbc.user", DBConfiguration.prop.getProperty("user"));
        persistenceMap.put("javax.persistence.jdbc.password", DBConfiguration.prop.getProperty("password"));
        persistenceMap.put("javax.persistence.jdbc.driver", DBConfiguration.prop.getProperty("derby.driver"));

        // Obtain the entity manager factory for the application through
        // the properties map prepared.
        DBConfiguration.emf = Persistence.createEntityManagerFactory("BizBlockDesktopPU", persistenceMap);
    }
}
