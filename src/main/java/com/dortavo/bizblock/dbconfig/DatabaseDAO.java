/*
 * Builds and upgrades the embedded Derby schema under APP, and also runs a few one-off database
 * tasks. createDatabaseTables opens one connection with the inherited dbUrl and dbProperties,
 * temporarily adding create=true, and passes that connection to a series of private create
 * methods. Each create method issues one CREATE TABLE and treats an existing table as success; the
 * ensure steps then add any columns that tables created without them still lack. Separately,
 * createCashier inserts a user row, installSQLUpdates runs SQL strings supplied by the resource
 * manager, runSyncFixIfNeeded resets the synchronized flag once per working directory, and
 * shutDownDerby stops the engine. The create and ensure calls must stay in their listed order,
 * because each ensure step reads or alters a table created just before it.
 */
package com.dortavo.bizblock.dbconfig;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.util.TableConstants;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Relies on the inherited dbUrl and dbProperties fields and on getDatabaseConnection from
 * SuperDatabaseDAO, and passes its own class to the generic base.
 */
public class DatabaseDAO extends SuperDatabaseDAO<DatabaseDAO> {
    public DatabaseDAO() {
        super(DatabaseDAO.class);
    }
    
    /**
     * Creates every table and missing column in one pass over a single connection. Each create and
     * ensure method catches its own SQLException, logs it and lets the pass continue, so one bad
     * table does not stop the rest. Only a failure to open or close the connection reaches the
     * catch below.
     */
    public void createDatabaseTables() {
        // Refreshes the inherited dbUrl before connecting, so the URL that is printed and used is
        // the current value from getDatabaseUrl.
        dbUrl = getDatabaseUrl();
        System.out.println("Database URL: " + dbUrl);

        // Derby's create=true attribute makes the connection create the database when it does not
        // exist yet. It is removed again after the pass, so later connections that share
        // dbProperties do not carry it.
        dbProperties.put("create", "true");
        
        try (var conn = DriverManager.getConnection(dbUrl, dbProperties)) {
            // Order matters here: invoice_records must exist before ensureInvoiceVoidedColumn
            // inspects it, invoice_history before its invoiceDate check, and cash_records and
            // sales_records before ensureVoidColumns alters them.
            createUsersTable(conn);
            createInventoryTable(conn);
            createSalesRecordsTable(conn);
            createInvoiceRecordsTable(conn);
            // Runs right after the invoice_records create, so a table that lacks the voided column
            // gets it before anything else reads it. On a freshly created table the column already
            // exists and nothing is altered.
            ensureInvoiceVoidedColumn(conn);
            createInvoiceHistoryTable(conn);
            // Adds invoiceDate to an invoice_history table that lacks it. The names are in
            // uppercase because Derby stores unquoted identifiers that way, and the metadata
            // lookup in ensureColumn matches them as given.
            ensureColumn(conn, "INVOICE_HISTORY", "INVOICEDATE", "TIMESTAMP");
            createUserPinTable(conn);
            createCashRecordsTable(conn);
            // Placed after both cash_records and sales_records are created, since it alters both
            // tables.
            ensureVoidColumns(conn);
            createCustomerRecordsTable(conn);
            createCustomerDebtHistory(conn);
            createTotalPhysicalCashTable(conn);
            createProductCategoriesTable(conn);
            createPhysicalStockReportTable(conn);
            createDeletedRecordsTable(conn);
            createExpenditureTypesTable(conn);
            createActivityLogsTable(conn);
            createUpdatesTable(conn);
            createExceptionLogsTable(conn);
        } catch (SQLException xcp) {
            // Another running instance already holds the embedded database
            if (xcp.getMessage().contains("Failed to start database")) {
            	// The beep and the modal alert tell the user why the app is about to close.
            	// showAndWait blocks until OK is pressed and, as JavaFX requires, must run on the
            	// JavaFX application thread.
            	Toolkit.getDefaultToolkit().beep();
            	Alert alert = new Alert(Alert.AlertType.ERROR, "You have already launched this application"
            			+ "\nPlease wait for the first instance to load.", ButtonType.OK);
            	alert.showAndWait();
            	// Exits with status 0, so the second instance ends without touching the database
            	// held by the first. The logging and the property cleanup below are not reached on
            	// this path.
            	System.exit(0);
            }
            
            // Any other connection failure is printed and logged, and the method then returns
            // normally without telling the caller that the schema may not have been built.
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, DatabaseDAO.class.getName());
        }
        
        // Runs after success and after a logged SQLException alike, so create=true does not stay
        // in the shared properties after a normal return.
        dbProperties.remove("create");
    }
    
    /**
     * Creates the users table, keyed by userName. Every create method in this class follows the
     * same pattern: it prints a message on success and silently ignores SQLState X0Y32, which
     * Derby raises when the table already exists, so every start after the first passes quietly.
     * Other errors are printed and logged and do not propagate.
     */
    private void createUsersTable(Connection dbConnection) {
        try {
            Statement statement = dbConnection.createStatement();
            // Omitted columns take their defaults: verified and synchronized become the text
            // 'false', and email, abilities, phoneNumber and profilePictureFileName become NULL.
            // phoneNumber is UNIQUE. Boolean-like flags in this schema are stored as VARCHAR(5)
            // text, which is just wide enough for 'false'.
            statement.execute("create table APP."
                    + "users(userName                    VARCHAR(20)                              NOT NULL     "
                    + "PRIMARY KEY, "
                    + "email                            VARCHAR(250)                            DEFAULT NULL, "
                    + "password                      VARCHAR(100)                            NOT NULL, "
                    + "name                              VARCHAR(200)                            NOT NULL, "
                    + "businessId                INTEGER                                      NOT NULL, "
                    + "verified                      VARCHAR(5)                                DEFAULT      'false', "
                    + "userType                    VARCHAR(20)                              NOT NULL, "
                    + "abilities                    LONG VARCHAR                         DEFAULT NULL, "
                    + "phoneNumber              VARCHAR(20)                              DEFAULT NULL "
                    + "             UNIQUE, "
                    + "profilePictureFileName        VARCHAR(255)                            DEFAULT NULL, "
                    + "synchronized              VARCHAR(5)                                DEFAULT      'false', "
                    + "dateTimeCreated    TIMESTAMP                                 NOT NULL )");
            
            System.out.println("Users' Table Successfully Created !!");
        } catch (SQLException xcp) {
            // Only the already-exists state is swallowed; any other failure, such as a syntax
            // error, still reaches stderr and the log.
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates generated_pin, where the PIN text itself is the primary key, so the same PIN cannot
     * be stored twice. sn is a GENERATED ALWAYS identity that Derby fills with 1, 2, 3 and so on,
     * and inserts must not supply it.
     */
    private void createUserPinTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            // userName and dateTimeUsed default to NULL, so a PIN row has no user and no use time
            // until those columns are set.
            statement.execute("create table APP."
                    + "generated_pin (sn                                    INTEGER           NOT NULL UNIQUE GENERATED ALWAYS AS "
                    + "IDENTITY(START WITH 1, INCREMENT BY 1), "
                    + "businessId                  INTEGER           NOT NULL, "
                    + "pin                                  VARCHAR(12)   NOT NULL PRIMARY KEY, "
                    + "userName                      VARCHAR(40)   DEFAULT NULL, "
                    + "userType                      VARCHAR(40)   NOT NULL, "
                    + "generatedBy                VARCHAR(40)   NOT NULL, "
                    + "dateTimeGenerated  TIMESTAMP      NOT NULL, "
                    + "dateTimeUsed            TIMESTAMP      DEFAULT NULL)");
            
            System.out.println("Users Pin Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates cash_records, keyed by a serialNumber of up to ten characters that the caller
     * supplies.
     */
    private void createCashRecordsTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            // modeOfPayment is NOT NULL but defaults to an empty string, so inserts may omit it.
            // voided defaults to FALSE and voidReason to NULL, which matches the definitions
            // ensureVoidColumns uses for tables that lack those columns.
            statement.execute("create table APP."
                    + "cash_records (serialNumber          VARCHAR(10)           NOT NULL PRIMARY KEY, "
                    + "businessId              INTEGER                   NOT NULL, "
                    + "invoiceNumber        VARCHAR(100)         NOT NULL, "
                    + "staffId                    VARCHAR(20)           NOT NULL, "
                    + "transactionName    VARCHAR(150)         NOT NULL, "
                    + "transactionType    VARCHAR(100)         NOT NULL, "
                    + "description              VARCHAR(250)         NOT NULL, "
                    + "expType                    VARCHAR(100)         DEFAULT NULL, "
                    + "amount                       DOUBLE PRECISION  NOT NULL, "
                    + "modeOfPayment      VARCHAR(255)         NOT NULL "
                    + "          DEFAULT          '' , "
                    + "dateTimeCreated TIMESTAMP               NOT NULL, "
                    + "dateTimeEdited   TIMESTAMP               DEFAULT NULL, "
                    + "synchronized           VARCHAR(5)              NOT NULL "
                    + "            DEFAULT          'false', "
                    + "voided                    BOOLEAN                   NOT NULL DEFAULT FALSE, "
                    + "voidReason              VARCHAR(1000)              DEFAULT NULL )");
            
            System.out.println("Cash Book Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates inventory_records, keyed by an INTEGER productId that the caller must supply,
     * because the table has no identity column.
     */
    private void createInventoryTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            // unitStructure is required LONG VARCHAR text, and quantityType is limited to seven
            // characters. notificationEnabled is a text flag defaulting to 'false'. barcode,
            // manufacturedDate and expiryDate are optional.
            statement.execute("create table APP."
                    + "inventory_records (productId                         INTEGER                           NOT NULL      PRIMARY KEY, "
                    + "businessId                       INTEGER                           NOT NULL, "
                    + "description                       VARCHAR(100)                 NOT NULL, "
                    + "category                             VARCHAR(100)                 NOT NULL, "
                    + "type                                     VARCHAR(100)                 NOT NULL, "
                    + "unitStructure                 LONG VARCHAR               NOT NULL, "
                    + "quantityType                   VARCHAR(7)                     NOT NULL, "
                    + "totalExpectedProfit   DOUBLE PRECISION         NOT NULL, "
                    + "totalCostPrice             DOUBLE PRECISION         NOT NULL, "
                    + "totalSalesPrice           DOUBLE PRECISION         NOT NULL, "
                    + "dateTimeCreated           TIMESTAMP                      NOT NULL, "
                    + "dateTimeEdited             TIMESTAMP                      DEFAULT NULL, "
                    + "barcode                               VARCHAR(500)                 DEFAULT NULL, "
                    + "manufacturedDate           DATE                                 DEFAULT NULL, "
                    + "expiryDate                       DATE                                 DEFAULT NULL, "
                    + "notificationEnabled     VARCHAR(5)                     NOT NULL DEFAULT 'false' )");
            
            System.out.println("Inventory Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates sales_records, keyed by serialNumber and linked to invoices only through the
     * invoiceNumber text, without a foreign key. Here productId is stored as text of at most six
     * characters.
     */
    private void createSalesRecordsTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            // quantity and quantityPrice are DOUBLE PRECISION, so fractional quantities are
            // allowed. voided and voidReason default to FALSE and NULL.
            statement.execute("create table APP."
                    + "sales_records (serialNumber                VARCHAR(10)                                NOT NULL PRIMARY KEY, "
                    + "businessId                    INTEGER                                        NOT NULL, "
                    + "invoiceNumber              VARCHAR(100)                              NOT NULL, "
                    + "productId                      VARCHAR(6)                                  NOT NULL, "
                    + "description                    VARCHAR(250)                              NOT NULL, "
                    + "salesPrice                    DOUBLE PRECISION                      NOT NULL, "
                    + "unit                                  VARCHAR(50)                                NOT NULL, "
                    + "quantity                          DOUBLE PRECISION                      NOT NULL, "
                    + "quantityPrice              DOUBLE PRECISION                      NOT NULL, "
                    + "staffId                          VARCHAR(150)                              NOT NULL, "
                    + "profit                              DOUBLE PRECISION                      NOT NULL, "
                    + "dateTimeCreated        TIMESTAMP                                   NOT NULL, "
                    + "dateTimeEdited          TIMESTAMP                                   DEFAULT NULL, "
                    + "synchronized                  VARCHAR(5)                                  NOT NULL "
                    + "            DEFAULT          'false', "
                    + "voided                              BOOLEAN                                        NOT NULL DEFAULT FALSE, "
                    + "voidReason                        VARCHAR(1000)                                  DEFAULT NULL )");
            
            System.out.println("Sales Records Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates invoice_records. There is no unique constraint on invoiceNumber, so only
     * serialNumber keeps rows distinct.
     */
    private void createInvoiceRecordsTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            // voucher is a text flag defaulting to 'false', modeOfPayment defaults to an empty
            // string and voided defaults to FALSE. Every money column is a required DOUBLE
            // PRECISION value.
            statement.execute("create table APP."
                    + "invoice_records (serialNumber                VARCHAR(10)                                NOT NULL PRIMARY KEY, "
                    + "businessId                    INTEGER                                        NOT NULL, "
                    + "invoiceNumber              VARCHAR(100)                              NOT NULL, "
                    + "voucher                            VARCHAR(5)                                  NOT NULL "
                    + "        DEFAULT   'false', "
                    + "customerName                VARCHAR(255)                              NOT NULL, "
                    + "customerAddress          VARCHAR(255)                              NOT NULL, "
                    + "customerPhoneNumber        VARCHAR(50)                                NOT NULL, "
                    + "staffId                          VARCHAR(150)                              NOT NULL, "
                    + "amountPaid                    DOUBLE PRECISION                      NOT NULL, "
                    + "balance                            DOUBLE PRECISION                      NOT NULL, "
                    + "discount                          DOUBLE PRECISION                      NOT NULL, "
                    + "totalPrice                    DOUBLE PRECISION                      NOT NULL, "
                    + "netProfit                      DOUBLE PRECISION                      NOT NULL, "
                    + "modeOfPayment            VARCHAR(255)                                NOT NULL "
                    + "          DEFAULT          '' , "
                    + "tax                                    DOUBLE PRECISION                      NOT NULL, "
                    + "dateTimeCreated        TIMESTAMP                                   NOT NULL, "
                    + "dateTimeEdited          TIMESTAMP                                   DEFAULT NULL, "
                    + "voided                              BOOLEAN                                        NOT NULL DEFAULT FALSE, "
                    + "synchronized                  VARCHAR(5)                                  NOT NULL "
                    + "            DEFAULT          'false' )");
            
            
            System.out.println("Invoice Records Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates invoice_history, which holds before and after values of the total, the amount paid
     * and the balance for each event row. Unlike the other create methods, it closes its Statement
     * through try-with-resources and prints nothing on success.
     */
    private void createInvoiceHistoryTable(Connection dbConnection) {
        try (Statement statement = dbConnection.createStatement()) {
            // beforeDetails and afterDetails are CLOBs for larger text. The sync flag here is
            // named syncState rather than synchronized, so statements that filter on synchronized
            // do not touch this table.
            statement.execute("create table APP.invoice_history ("
                    + "eventId VARCHAR(40) NOT NULL PRIMARY KEY, "
                    + "businessId INTEGER NOT NULL, "
                    + "invoiceNumber VARCHAR(100) NOT NULL, "
                    + "actionType VARCHAR(10) NOT NULL, "
                    + "userName VARCHAR(255) NOT NULL, "
                    + "reason VARCHAR(1000) NOT NULL, "
                    + "eventTime TIMESTAMP NOT NULL, "
                    + "invoiceDate TIMESTAMP, "
                    + "beforeTotal DOUBLE PRECISION NOT NULL, "
                    + "afterTotal DOUBLE PRECISION NOT NULL, "
                    + "beforeAmountPaid DOUBLE PRECISION NOT NULL, "
                    + "afterAmountPaid DOUBLE PRECISION NOT NULL, "
                    + "beforeBalance DOUBLE PRECISION NOT NULL, "
                    + "afterBalance DOUBLE PRECISION NOT NULL, "
                    + "beforeDetails CLOB, "
                    + "afterDetails CLOB, "
                    + "syncState VARCHAR(5) NOT NULL DEFAULT 'false')");
        }
        catch (SQLException xcp) {
            // The constant is written first, so a null SQLState counts as a real error and is
            // logged instead of throwing.
            if (! "X0Y32".equals(xcp.getSQLState())) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Adds voided to invoice_records only when the metadata lookup finds no such column.
     * getColumns is called with schema APP, table INVOICE_RECORDS and column VOIDED in uppercase,
     * the form in which Derby stores unquoted names.
     */
    private void ensureInvoiceVoidedColumn(Connection dbConnection) {
        
        try (ResultSet rs = dbConnection.getMetaData().getColumns(null, "APP", "INVOICE_RECORDS", "VOIDED")) {
            // One matching row means the column exists, so the method returns before any ALTER,
            // and the try still closes the ResultSet.
            if (rs.next()) {
                return;
            }
            
            try (Statement statement = dbConnection.createStatement()) {
                // Pairing NOT NULL with DEFAULT FALSE gives every existing row a value for the new
                // column.
                statement.execute("ALTER TABLE APP.invoice_records ADD COLUMN voided BOOLEAN NOT NULL DEFAULT FALSE");
            }
        } catch (SQLException xcp) {
            // Any failure, including one from the ALTER, is logged and swallowed, so
            // createDatabaseTables goes on with the next table.
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, DatabaseDAO.class.getName());
        }
    }
    
    /**
     * Adds the void columns to cash_records and sales_records when they lack them; the create
     * statements for both tables already define these columns. Each call only costs a metadata
     * lookup when the column is present, so this can run on every start.
     */
    private void ensureVoidColumns(Connection dbConnection) {
        ensureColumn(dbConnection, "CASH_RECORDS", "VOIDED", "BOOLEAN NOT NULL DEFAULT FALSE");
        ensureColumn(dbConnection, "CASH_RECORDS", "VOIDREASON", "VARCHAR(1000) DEFAULT NULL");
        
        ensureColumn(dbConnection, "SALES_RECORDS", "VOIDED", "BOOLEAN NOT NULL DEFAULT FALSE");
        ensureColumn(dbConnection, "SALES_RECORDS", "VOIDREASON", "VARCHAR(1000) DEFAULT NULL");
    }
    
    /**
     * Adds one column when it is absent. table and column must be uppercase for the metadata
     * match, while definition is the raw SQL type and constraints appended after the name. For
     * example, ensureColumn(conn, "SALES_RECORDS", "VOIDREASON", "VARCHAR(1000) DEFAULT NULL")
     * runs ALTER TABLE APP.sales_records ADD COLUMN voidreason VARCHAR(1000) DEFAULT NULL when the
     * lookup returns no row.
     */
    private void ensureColumn(Connection connection, String table, String column, String definition) {
        try (ResultSet rs = connection.getMetaData().getColumns(null, "APP", table, column)) {
            if (rs.next()) {
                return;
            }
            
            try (Statement statement = connection.createStatement()) {
                // Lowercasing only changes the text, because Derby folds these unquoted
                // identifiers back to uppercase. The names are concatenated straight into the SQL,
                // and every call in this class passes fixed literals.
                statement.execute("ALTER TABLE APP." + table.toLowerCase()
                    + " ADD COLUMN " + column.toLowerCase() + " " + definition);
            }
        } catch (SQLException xcp) {
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, DatabaseDAO.class.getName());
        }
    }
    
    /**
     * Creates customers with fullName as the primary key and customerId only UNIQUE, so two
     * customers cannot share a full name even when their ids differ.
     */
    private void createCustomerRecordsTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            // status is limited to seven characters and defaults to 'Current'. maxDebt defaults to
            // 50000.0 when an insert omits it, while debt itself must be supplied.
            statement.execute("create table APP."
                    + "customers (customerId           VARCHAR(20)                      NOT NULL UNIQUE, "
                    + "businessId           INTEGER                              NOT NULL, "
                    + "fullName               VARCHAR(250)                    NOT NULL       PRIMARY KEY, "
                    + "address                   VARCHAR(255)                    NOT NULL, "
                    + "phoneNumber         VARCHAR(15)                      NOT NULL, "
                    + "status                     VARCHAR(7)                        NOT NULL "
                    + "          DEFAULT          'Current', "
                    + "debt                         DOUBLE PRECISION           NOT NULL, "
                    + "maxDebt                 DOUBLE PRECISION           NOT NULL "
                    + "          DEFAULT          50000.0, "
                    + "dateTime                 TIMESTAMP                       NOT NULL, "
                    + "dateTimeEdited   TIMESTAMP                       DEFAULT NULL, "
                    + "synchronized         VARCHAR(5)                        NOT NULL "
                    + "          DEFAULT          'false' )");
            
            
            System.out.println("Customer Records Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates debt_history, keyed by debtHistoryId. It refers to customers and invoices only
     * through the customerId and invoiceNo text, with no foreign keys.
     */
    private void createCustomerDebtHistory(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            // debtType is limited to 15 characters, and balance is a required DOUBLE PRECISION.
            statement.execute("create table APP."
                    + "debt_history (debtHistoryId     VARCHAR(20)                     NOT NULL        PRIMARY KEY, "
                    + "businessId             INTEGER                            NOT NULL, "
                    + "customerId             VARCHAR(20)                    NOT NULL, "
                    + "invoiceNo               VARCHAR(100)                  NOT NULL, "
                    + "debtType                 VARCHAR(15)                    NOT NULL, "
                    + "balance                     DOUBLE PRECISION         NOT NULL, "
                    + "dateTime                 TIMESTAMP                       NOT NULL, "
                    + "dateTimeEdited   TIMESTAMP                       DEFAULT NULL, "
                    + "synchronized           VARCHAR(5)                      NOT NULL "
                    + "            DEFAULT          'false' )");
            
            
            System.out.println("Customer Debt History Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates physical_cash_records with an identity sn. recordDate is UNIQUE on its own, so the
     * whole table can hold only one row per date regardless of businessId or staffId. A second
     * insert for the same date fails.
     */
    private void createTotalPhysicalCashTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            statement.execute("create table APP."
                    + "physical_cash_records (sn                          INTEGER                            NOT NULL UNIQUE GENERATED ALWAYS AS "
                    + "IDENTITY(START WITH 1, INCREMENT BY 1), "
                    + "businessId        INTEGER                            NOT NULL, "
                    + "amount                  DOUBLE PRECISION          NOT NULL, "
                    + "staffId              VARCHAR(20)                    NOT NULL, "
                    + "recordDate                      DATE                                  NOT NULL UNIQUE, "
                    + "synchronized      VARCHAR(5)                      NOT NULL "
                    + "            DEFAULT          'false' )");
            
            
            System.out.println("Total Physical Cash Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates product_categories, keyed by a categoryId that the caller supplies. parentCategory
     * is a nullable VARCHAR(50), not an INTEGER like categoryId.
     */
    private void createProductCategoriesTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            statement.execute("create table APP."
                    + "product_categories (categoryId         INTEGER                            NOT NULL "
                    + "               PRIMARY KEY, "
                    + "businessId         INTEGER                            NOT NULL, "
                    + "categoryName     VARCHAR(50)                    NOT NULL, "
                    + "parentCategory VARCHAR(50)                   DEFAULT NULL)");
            
            System.out.println("Product categories Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates physical_stock_report with an identity primary key sn and a separate UNIQUE
     * serialNo, so each row needs a distinct serialNo from the caller. physicalStock is LONG
     * VARCHAR text.
     */
    private void createPhysicalStockReportTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            statement.execute("create table APP."
                    + "physical_stock_report (sn                            INTEGER                                        NOT NULL PRIMARY KEY "
                    + "GENERATED ALWAYS AS "
                    + "IDENTITY(START WITH 1, INCREMENT BY 1), "
                    + "serialNo              VARCHAR(50)                                NOT NULL "
                    + "           UNIQUE, "
                    + "businessId          INTEGER                                        NOT NULL, "
                    + "productId            INTEGER                                        NOT NULL, "
                    + "description          VARCHAR(50)                                NOT NULL, "
                    + "physicalStock    LONG VARCHAR                            NOT NULL, "
                    + "staffID                 VARCHAR(150)                             NOT NULL, "
                    + "reportDate          DATE                                              NOT NULL, "
                    + "timeUpdated        TIMESTAMP                                   NOT NULL, "
                    + "appId                    VARCHAR(50)                                NOT NULL, "
                    + "synchronized        VARCHAR(5)                                  NOT NULL "
                    + "            DEFAULT          'false' )");
            
            
            System.out.println("Physical Stock report Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates deleted_records, where each row keeps a table name and a record's data as LONG
     * VARCHAR text. serialNumber is an identity, and dateTimeDeleted is nullable.
     */
    private void createDeletedRecordsTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            statement.execute("create table APP."
                    + "deleted_records(serialNumber            INTEGER                                        NOT NULL PRIMARY KEY GENERATED ALWAYS "
                    + "AS "
                    + "IDENTITY(START WITH 1, INCREMENT BY 1), "
                    + "businessId                INTEGER                                        NOT NULL, "
                    + "recordTable              VARCHAR(100)                              NOT NULL, "
                    + "recordData                LONG VARCHAR                            NOT NULL, "
                    + "deletedBy                  VARCHAR(250)                              NOT NULL, "
                    + "dateTimeDeleted   TIMESTAMP                                    DEFAULT NULL, "
                    + "synchronized              VARCHAR(5)                                  NOT NULL "
                    + "            DEFAULT          'false' )");
            
            
            System.out.println("Deleted Records Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates expenditure_types with an identity id. The SQL is built into a variable so the same
     * text can be executed and then printed.
     */
    private void createExpenditureTypesTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            String sql = "create table APP."
                    + "expenditure_types(id                              INTEGER                                        NOT NULL PRIMARY KEY "
                    + "GENERATED ALWAYS AS "
                    + "IDENTITY(START WITH 1, INCREMENT BY 1), "
                    + "businessId            INTEGER                                        NOT NULL, "
                    + "name                          VARCHAR(250)                              NOT NULL, "
                    + "createdBy              VARCHAR(250)                              NOT NULL, "
                    + "dateCreated          TIMESTAMP                                   NOT NULL )";
            statement.execute(sql);
            
            // Printed only after execute succeeds; on an existing table the exception path skips
            // both prints.
            System.out.println("Query: " + sql);
            System.out.println("ExpenditureTypes Records Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates activity_logs, keyed by a logId of up to 500 characters that the caller supplies.
     * details is required text, and referenceObject is optional.
     */
    private void createActivityLogsTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            statement.execute("create table APP."
                    + "activity_logs(logId                          VARCHAR(500)                              NOT NULL PRIMARY KEY, "
                    + "businessId                INTEGER                                        NOT NULL, "
                    + "userId                        VARCHAR(20)                                NOT NULL, "
                    + "region                          VARCHAR(500)                              NOT NULL, "
                    + "details                        LONG VARCHAR                            NOT NULL, "
                    + "referenceObject      LONG VARCHAR                            DEFAULT NULL, "
                    + "dateCreated              TIMESTAMP                                    NOT NULL, "
                    + "synchronized              VARCHAR(5)                                   NOT NULL "
                    + "            DEFAULT          'false' )");
            
            
            System.out.println("Activity Logs Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates fx_exceptions, which has the same shape as activity_logs but makes every descriptive
     * column optional. status defaults to 'unresolved' and synchronized to 'false'.
     */
    private void createExceptionLogsTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            statement.execute("create table APP."
                    + "fx_exceptions(logId                          VARCHAR(500)                              NOT NULL PRIMARY KEY, "
                    + "businessId                INTEGER                                        NOT NULL, "
                    + "userId                        VARCHAR(20)                                DEFAULT NULL, "
                    + "region                          VARCHAR(500)                              DEFAULT NULL, "
                    + "message                        VARCHAR(500)                              DEFAULT NULL, "
                    + "exceptionXML                    LONG VARCHAR                            DEFAULT NULL, "
                    + "clientApp                  LONG VARCHAR                            DEFAULT NULL, "
                    + "dateCreated              TIMESTAMP                                    NOT NULL, "
                    + "status                          VARCHAR(20)                                 NOT NULL "
                    + "            DEFAULT 'unresolved', "
                    + "synchronized              VARCHAR(5)                                   NOT NULL "
                    + "            DEFAULT          'false' )");
            
            
            System.out.println("Error Logs Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Creates updates, the only table here without businessId or a sync flag. Its id is supplied
     * by the caller.
     */
    private void createUpdatesTable(Connection dbConnection) throws SQLException {
        try {
            Statement statement = dbConnection.createStatement();
            statement.execute("create table APP."
                    + "updates(id                         INTEGER                                        NOT NULL PRIMARY KEY, "
                    + "type                     VARCHAR(100)                              NOT NULL, "
                    + "command               VARCHAR(255)                              NOT NULL, "
                    + "dateTime           TIMESTAMP                                   NOT NULL, "
                    + "status                 VARCHAR(100)                              NOT NULL )");
            
            System.out.println("Updates Table Successfully Created !!");
        } catch (SQLException xcp) {
            if (!xcp.getSQLState().equals("X0Y32")) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * The privileges are stored as XStream XML in the abilities column, as UserDAO reads them. The
     * insert returns true only when exactly one row was added, and a duplicate userName throws
     * SQLException.
     */
    public boolean createCashier(User user, String hashedPassword) throws IOException, SQLException {
        // The connection comes from the inherited getDatabaseConnection, and the
        // try-with-resources closes it when the method returns or throws.
        try (Connection conn = getDatabaseConnection()) {
                    String privileges = new XStream().toXML(user.getPrivileges());
                    
                    // Only eight columns are listed, so email, phoneNumber, verified and
                    // synchronized fall back to their table defaults. A new cashier therefore
                    // starts with verified and synchronized set to 'false'.
                    String sql = "INSERT INTO APP." + TableConstants.USERS
                        + " (userName, password, name, businessId, userType, abilities,profilePictureFileName, dateTimeCreated) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                    PreparedStatement pst = conn.prepareStatement(sql);
                    pst.setString(1, user.getUserName());
                    pst.setString(2, hashedPassword);
                    pst.setString(3, user.getName());
                    // businessId is read from the user's business, so the business must be set on
                    // the user before this call.
                    pst.setInt(4, user.getBusiness().getId());
                    pst.setString(5, user.getUserType());
                    pst.setString(6, privileges);
                    pst.setString(7, user.getProfilePicture());
                    // dateTimeCreated must be set on the user; its getTime() value builds the
                    // Timestamp for the NOT NULL column.
                    pst.setTimestamp(8, new Timestamp(user.getDateTimeCreated().getTime()));
                    
                    int update = pst.executeUpdate();
                    return update == 1;
                }
    }
    
    /**
     * Runs each SQL string from MainClass.resourceManager.getSQLUpdates() over one connection from
     * DBConfiguration. A null array does nothing, null or blank entries are skipped, and a
     * statement's SQLException is only printed so the rest still run. For {"  ", null, "ALTER
     * ..."}, only the third entry executes. Nothing records which statements already ran, so they
     * run again on each call, and a repeated statement that fails is just printed.
     */
    public void installSQLUpdates() {
        String[] sqlUpdates = MainClass.resourceManager.getSQLUpdates();
        if (sqlUpdates != null) {
            DBConfiguration dbConfig = new DBConfiguration();
            try (Connection conn = dbConfig.getDatabaseConnection()) {
                for (String updateStatement : sqlUpdates) {
                    // Trimming lets entries padded with spaces or newlines run, and mapping null
                    // to an empty string lets the next check skip it.
                    String sql = updateStatement == null ? "" : updateStatement.trim();
                    if (! sql.isEmpty()) {
                        try (Statement st = conn.createStatement()) {
                            System.out.println("Executing: " + sql);
                            // executeUpdate returns the affected row count, or 0 for statements
                            // that return nothing, such as DDL.
                            int update = st.executeUpdate(sql);
                            System.out.println(update + " rows affected");
                        }
                        catch (SQLException xcp) {
                            System.out.println(xcp.getMessage());
                        }
                    }
                }
            } catch (Exception xcp) {
                // Reached when the connection cannot be opened or closed, or on any exception
                // outside the per-statement handler, which stops the remaining statements.
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, DatabaseDAO.class.getName());
            }
        }
    }
    
    /**
     * Stops the whole Derby engine. An empty database name with shutdown=true shuts down every
     * booted database, and deregister=false keeps the driver registered so a later getConnection
     * can boot it again.
     */
    public static void shutDownDerby() {
        try {
            // Derby signals even a successful engine shutdown by throwing SQLException, so the
            // exception is expected here and ignored.
            DriverManager.getConnection("jdbc:derby:;shutdown=true;deregister=false");
        } catch (Exception ignored) {
            
        }
    }
    
    /**
     * Sets synchronized back to 'false' for rows dated at or after a fixed cutoff in eleven
     * tables, once per working directory. The marker is a flag file named relative to the
     * process's working directory, so starting the app from another directory repeats the reset.
     */
    public void runSyncFixIfNeeded() {
        DBConfiguration dbConfig = new DBConfiguration();
        // The connection is opened before the flag check, so it is opened and closed even when the
        // fix is skipped.
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            File flagFile = new File("update_sync_fix_applied.flag");
            
            if (flagFile.exists()) {
                System.out.println("[SYNC FIX] Skipped — already applied.");
                return;
            }

            System.out.println("[SYNC FIX] Applying synchronization reset updates...");

            // Each statement compares the table's own timestamp or date column with the same
            // cutoff. physical_cash_records uses DATE because recordDate has no time part.
            // invoice_history, whose flag column is syncState, is not in the list.
            String[] updates = {

                "UPDATE APP.ACTIVITY_LOGS SET synchronized = 'false' WHERE dateCreated >= TIMESTAMP('2025-11-28 00:00:00.000')",
                "UPDATE APP.CASH_RECORDS SET synchronized = 'false' WHERE dateTimeCreated >= TIMESTAMP('2025-11-28 00:00:00.000')",
                "UPDATE APP.CUSTOMERS SET synchronized = 'false' WHERE dateTime >= TIMESTAMP('2025-11-28 00:00:00.000')",
                "UPDATE APP.DEBT_HISTORY SET synchronized = 'false' WHERE dateTime >= TIMESTAMP('2025-11-28 00:00:00.000')",
                "UPDATE APP.DELETED_RECORDS SET synchronized = 'false' WHERE dateTimeDeleted >= TIMESTAMP('2025-11-28 00:00:00.000')",
                "UPDATE APP.INVOICE_RECORDS SET synchronized = 'false' WHERE dateTimeCreated >= TIMESTAMP('2025-11-28 00:00:00.000')",
                "UPDATE APP.PHYSICAL_CASH_RECORDS SET synchronized = 'false' WHERE recordDate >= DATE('2025-11-28')",
                "UPDATE APP.PHYSICAL_STOCK_REPORT SET synchronized = 'false' WHERE timeUpdated >= TIMESTAMP('2025-11-28 00:00:00.000')",
                "UPDATE APP.SALES_RECORDS SET synchronized = 'false' WHERE dateTimeCreated >= TIMESTAMP('2025-11-28 00:00:00.000')",
                "UPDATE APP.USERS SET synchronized = 'false' WHERE dateTimeCreated >= TIMESTAMP('2025-11-28 00:00:00.000')",
                "UPDATE APP.FX_EXCEPTIONS SET synchronized = 'false' WHERE dateCreated >= TIMESTAMP('2025-11-28 00:00:00.000')",
                
            };

            // Runs the eleven updates as one transaction, so the flag resets are committed
            // together, and if any update throws, the commit is never reached.
            conn.setAutoCommit(false);

            try (Statement st = conn.createStatement()) {
                for (String sql : updates) {
                    System.out.println("[SYNC FIX] Executing: " + sql);
                    st.executeUpdate(sql);
                }
            }

            // Committed only after every update has run without throwing.
            conn.commit();

            // The flag file is created only after the commit, so a failed run leaves no flag and
            // the reset is attempted again on the next call.
            flagFile.createNewFile();

            System.out.println("[SYNC FIX] Completed successfully. Flag file created.");

        } catch (Exception ex) {
            // Failures here are printed to stderr only and are not sent to XLogger, unlike the
            // other methods in this class.
            ex.printStackTrace();
            System.err.println("[SYNC FIX] ERROR — updates not applied.");
        }
    }
    
}
