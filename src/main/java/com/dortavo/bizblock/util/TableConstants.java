/*
 * Gathers, in one place, the table and column names the program uses in SQL, plus full
 * create-table statements for some of the tables. Each nested class stands for one table. Its
 * string constants are column names, its TABLE_NAME holds the table name, and its toString returns
 * that name. The outer class keeps one instance of each nested class in a static field, so callers
 * can splice a table name into SQL text by concatenation. Where a CREATE string exists, it is
 * assembled from the same column constants, so the created schema and the queries built from the
 * constants spell each name the same way.
 */
package com.dortavo.bizblock.util;

/**
 * Every member here and in the nested classes is static. The string constants, including the
 * concatenated CREATE statements, are compile-time constant expressions, so javac copies their
 * values into the classes that read them. After changing a name here, those readers must be
 * recompiled as well, or they keep the old text.
 */
public final class TableConstants {

    /**
     * Each field holds a stateless instance whose only job is its toString. String concatenation
     * calls toString, so "select * from " + CASH_RECORDS yields "select * from cash_records".
     * Column constants can also be read through these instances, as in CASH_RECORDS.AMOUNT,
     * because Java resolves a static field through an instance expression by its declared type.
     */
    public static final AddedStocksLog ADDED_STOCKS_LOG = new AddedStocksLog();
    public static final Business BUSINESS = new Business();
    public static final CashRecords CASH_RECORDS = new CashRecords();
    public static final ClientApps CLIENT_APPS = new ClientApps();
    public static final Customers CUSTOMERS = new Customers();
    public static final DebtHistory DEBT_HISTORY = new DebtHistory();
    public static final EmailVerification EMAIL_VERIFICATION = new EmailVerification();
    public static final GeneratedPin GENERATED_PIN = new GeneratedPin();
    public static final InventoryRecords INVENTORY_RECORDS = new InventoryRecords();
    public static final Notifications NOTIFICATIONS = new Notifications();
    public static final PhysicalCashRecords PHYSICAL_CASH_RECORDS = new PhysicalCashRecords();
    public static final ProductCategories PRODUCT_CATEGORIES = new ProductCategories();
    public static final ProductImages PRODUCT_IMAGES = new ProductImages();
    public static final InvoiceRecords INVOICE_RECORDS = new InvoiceRecords();
    public static final InvoiceHistory INVOICE_HISTORY = new InvoiceHistory();
    public static final SalesRecords SALES_RECORDS = new SalesRecords();
    public static final StockReport STOCK_REPORT = new StockReport();
    public static final PhysicalStockReport PHYSICAL_STOCK_REPORT = new PhysicalStockReport();
    public static final Purchases PURCHASES = new Purchases();
    public static final TotalDebts TOTAL_DEBTS = new TotalDebts();
    public static final ServiceCategories SERVICE_CATEGORIES = new ServiceCategories();
    public static final ServiceOrders SERVICE_ORDERS = new ServiceOrders();
    public static final Users USERS = new Users();
    public static final SubscriptionHistory SUBSCRIPTION_HISTORY = new SubscriptionHistory();
    public static final SessionTokens SESSION_TOKENS = new SessionTokens();
    public static final QuantityUnits QUANTITY_UNITS = new QuantityUnits();
    public static final DeletedRecords DELETED_RECORDS = new DeletedRecords();
    public static final Updates UPDATES = new Updates();
    /**
     * This instance's toString gives exception_logs, so SQL built from BIZBLOCK_EXCEPTIONS
     * addresses that table even though the field and class names do not contain it.
     */
    public static final BizBlockExceptions BIZBLOCK_EXCEPTIONS = new BizBlockExceptions();
    public static final FXErrorLogs FX_ERROR_LOGS = new FXErrorLogs();
    public static final ActivityLogs ACTIVITY_LOG = new ActivityLogs();
    public static final DBUploadFiles DB_UPLOAD_FILES = new DBUploadFiles();
    public static final PaymentMethods PAYMENT_METHODS = new PaymentMethods();
    public static final ExpenditureTypes EXPENDITURE_TYPES = new ExpenditureTypes();

    /**
     * Column names for the added_stocks_log table, with no CREATE statement, so nothing in this
     * class defines that table's column types or keys. It is the only nested class not declared
     * final. A subclass would inherit toString and so report the same table name unless it
     * overrides it.
     */
    public static class AddedStocksLog {
        /**
         * Kept private, so code outside the class reaches the table name only through toString,
         * for example by concatenating ADDED_STOCKS_LOG into a statement.
         */
        private static final String TABLE_NAME = "added_stocks_log";
        public static final String SN = "sn";
        public static final String BUSINESS_ID = "businessId";
        public static final String PRODUCT_ID = "productId";
        public static final String DESCRIPTION = "description";
        public static final String UNIT_ADDED = "unitAdded";
        public static final String QUANTITY_ADDED = "quantityAdded";
        public static final String DATE_TIME_ADDED = "dateTimeAdded";
        public static final String ADDED_BY = "addedBy";

        @Override
        public String toString() {
            // Returning the private TABLE_NAME is what lets the outer class's instances stand in
            // for table names in concatenated SQL. Every nested class repeats this same override.
            return TABLE_NAME;
        }
    }

    /**
     * Names only for the business table. No CREATE statement is kept here, so types, keys and
     * defaults for these columns are not fixed by this class.
     */
    public static final class Business {
        private static final String TABLE_NAME = "business";
        public static final String BUSINESS_ID = "businessId";
        public static final String BUSINESS_NAME = "businessName";
        public static final String BUSINESS_DESCRIPTION = "businessDescription";
        public static final String ADDRESS = "address";
        public static final String COUNTRY = "country";
        public static final String CITY = "city";
        public static final String PHONE_NUMBER = "phoneNumber";
        public static final String BUSINESS_TYPE = "businessType";
        public static final String DATE_TIME_CREATED = "dateTimeCreated";
        public static final String DATE_TIME_PAID = "dateTimePaid";
        public static final String EXPIRY_DATE_TIME = "expiryDateTime";
        /**
         * The constant and column names differ: BUSINESS_LOGO resolves to pictureFileName, so any
         * statement built with it reads or writes the pictureFileName column.
         */
        public static final String BUSINESS_LOGO = "pictureFileName";
        public static final String STATUS = "status";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for cash_records. Each row is identified by a serialNumber that the inserting
     * code must supply, since the statement below generates no key.
     */
    public static final class CashRecords {
        private static final String TABLE_NAME = "cash_records";
        public static final String SN = "sn";
        public static final String BUSINESS_ID = "businessId";
        public static final String SERIAL_NUMBER = "serialNumber";
        public static final String INVOICE_NUMBER = "invoiceNumber";
        public static final String STAFF_ID = "staffId";
        public static final String TRANSACTION_NAME = "transactionName";
        public static final String TRANSACTION_TYPE = "transactionType";
        public static final String DESCRIPTION = "description";
        /**
         * Declared DEFAULT NULL without NOT NULL, so an insert may leave this out or pass null.
         * All other text columns here except voidReason are NOT NULL.
         */
        public static final String EXP_TYPE = "expType";
        public static final String AMOUNT = "amount";
        /**
         * NOT NULL with an empty-string default. Leaving the column out of an insert stores an
         * empty string, while passing an explicit null is rejected by the constraint.
         */
        public static final String MODE_OF_PAYMENT = "modeOfPayment";
        public static final String DATE_TIME_CREATED = "dateTimeCreated";
        public static final String DATE_TIME_EDITED = "dateTimeEdited";
        /**
         * Stored as text rather than BOOLEAN. VARCHAR(5) fits 'false' (five characters) and 'true'
         * (four), and the default is 'false'. Queries therefore compare it with those strings,
         * whereas voided below is a real BOOLEAN compared with TRUE or FALSE.
         */
        public static final String SYNCHRONIZED = "synchronized";
        public static final String VOIDED = "voided";
        /**
         * Nullable and up to 1000 characters long. A row inserted without it keeps null here, and
         * the voided flag's FALSE default is set independently of this column.
         */
        public static final String VOID_REASON = "voidReason";

        /**
         * The target schema APP is named explicitly, so the table lands there whatever the
         * connection's current schema. There is no existence check, so running this when
         * APP.cash_records already exists fails. serialNumber is the primary key, at most ten
         * characters and supplied by the caller: a duplicate insert violates the key, and an
         * eleven-character value is rejected. The runs of spaces only align the text and mean
         * nothing to SQL.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + " (" +
                SERIAL_NUMBER + "          VARCHAR(10)           NOT NULL PRIMARY KEY, "
                + BUSINESS_ID + "              INTEGER                   NOT NULL, " +
                INVOICE_NUMBER + "        VARCHAR(100)         NOT NULL, " +
                STAFF_ID + "                    VARCHAR(20)           NOT NULL, " +
                TRANSACTION_NAME + "    VARCHAR(150)         NOT NULL, " +
                TRANSACTION_TYPE + "    VARCHAR(100)         NOT NULL, " +
                DESCRIPTION + "              VARCHAR(250)         NOT NULL, " +
                EXP_TYPE + "                    VARCHAR(100)         DEFAULT NULL, " +
                AMOUNT + "                       DOUBLE PRECISION  NOT NULL, " +
                MODE_OF_PAYMENT + "      VARCHAR(255)         NOT NULL           DEFAULT          '' , " +
                DATE_TIME_CREATED + " TIMESTAMP               NOT NULL, " +
                DATE_TIME_EDITED + "   TIMESTAMP               DEFAULT NULL, " +
                SYNCHRONIZED + "           VARCHAR(5)              NOT NULL            DEFAULT          'false', " +
                VOIDED + "                    BOOLEAN                   NOT NULL DEFAULT FALSE, " +
                VOID_REASON + "              VARCHAR(1000)              DEFAULT NULL " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names only for client_apps, with no CREATE statement, so column types and keys are not fixed
     * here.
     */
    public static final class ClientApps {
        private static final String TABLE_NAME = "client_apps";
        /**
         * In this table the constant SERIAL_NUMBER names the sn column. In CashRecords,
         * InvoiceRecords, SalesRecords and others, SERIAL_NUMBER is serialNumber and sn has its
         * own SN constant, so the same constant name does not always mean the same column.
         */
        public static final String SERIAL_NUMBER = "sn";
        public static final String BUSINESS_ID = "businessId";
        public static final String APPLICATION_TYPE = "applicationType";
        public static final String APPLICATION_ID = "applicationId";
        public static final String APPLICATION_NAME = "applicationName";
        public static final String CREATED_BY = "createdBy";
        public static final String DATE_CREATED = "dateCreated";
        public static final String DATE_DOWNLOADED = "dateDownloaded";
        public static final String DATE_VERIFIED = "dateVerified";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for customers, keyed by full name, with a separately unique customerId.
     */
    public static final class Customers {
        private static final String TABLE_NAME = "customers";
        public static final String CUSTOMER_ID = "customerId";
        public static final String BUSINESS_ID = "businessId";
        public static final String FULL_NAME = "fullName";
        public static final String ADDRESS = "address";
        public static final String PHONE_NUMBER = "phoneNumber";
        /**
         * NOT NULL with no default, so every insert must give a value, unlike maxDebt below, which
         * falls back to its default.
         */
        public static final String DEBT = "debt";
        /**
         * Defaults to 50000.0 when an insert omits it, so a customer created without a limit gets
         * exactly that value.
         */
        public static final String MAX_DEBT = "maxDebt";
        /**
         * Limited to VARCHAR(7). The default 'Current' is exactly seven characters, so it fills
         * the column, and any status longer than seven characters is rejected.
         */
        public static final String STATUS = "status";
        public static final String DATE_TIME = "dateTime";
        public static final String DATE_TIME_EDITED = "dateTimeEdited";
        public static final String SYNCHRONIZED = "synchronized";

        /**
         * fullName is the primary key and customerId is UNIQUE, so inserting a second customer
         * with an existing full name, or with an existing customerId, fails. The definitions put
         * status before debt and maxDebt, which differs from the order of the constants above. An
         * INSERT without a column list must follow this statement's order. dateTime has no default
         * and must always be supplied.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + " (" +
                CUSTOMER_ID + "           VARCHAR(20)                      NOT NULL UNIQUE, " +
                BUSINESS_ID + "           INTEGER                              NOT NULL, " +
                FULL_NAME + "               VARCHAR(250)                    NOT NULL       PRIMARY KEY, " +
                ADDRESS + "                   VARCHAR(255)                    NOT NULL, " +
                PHONE_NUMBER + "         VARCHAR(15)                      NOT NULL, " +
                STATUS + "                     VARCHAR(7)                        NOT NULL           DEFAULT          'Current', " +
                DEBT + "                         DOUBLE PRECISION           NOT NULL, " +
                MAX_DEBT + "                 DOUBLE PRECISION           NOT NULL           DEFAULT          50000.0, " +
                DATE_TIME + "                 TIMESTAMP                       NOT NULL, " +
                DATE_TIME_EDITED + "   TIMESTAMP                       DEFAULT NULL, " +
                SYNCHRONIZED + "         VARCHAR(5)                        NOT NULL           DEFAULT          'false' " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for debt_history, one row per debtHistoryId, which the inserting code
     * supplies.
     */
    public static final class DebtHistory {
        private static final String TABLE_NAME = "debt_history";
        public static final String DEBT_HISTORY_ID = "debtHistoryId";
        public static final String BUSINESS_ID = "businessId";
        public static final String CUSTOMER_ID = "customerId";
        public static final String DEBT_TYPE = "debtType";
        public static final String INVOICE_NO = "invoiceNo";
        public static final String BALANCE = "balance";
        public static final String DATE_TIME = "dateTime";
        public static final String DATE_TIME_EDITED = "dateTimeEdited";
        public static final String SYNCHRONIZED = "synchronized";

        /**
         * debtHistoryId is a caller-supplied primary key of at most 20 characters. customerId has
         * the same width as customers.customerId, but no foreign key is declared, so the database
         * does not check that the customer exists. invoiceNo is defined before debtType, which
         * matters for inserts without a column list. debtType allows at most 15 characters.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + " (" +
                DEBT_HISTORY_ID + "     VARCHAR(20)                     NOT NULL        PRIMARY KEY, " +
                BUSINESS_ID + "             INTEGER                            NOT NULL, " +
                CUSTOMER_ID + "             VARCHAR(20)                    NOT NULL, " +
                INVOICE_NO + "               VARCHAR(100)                  NOT NULL, " +
                DEBT_TYPE + "                 VARCHAR(15)                    NOT NULL, " +
                BALANCE + "                     DOUBLE PRECISION         NOT NULL, " +
                DATE_TIME + "                 TIMESTAMP                       NOT NULL, " +
                DATE_TIME_EDITED + "   TIMESTAMP                       DEFAULT NULL, " +
                SYNCHRONIZED + "           VARCHAR(5)                      NOT NULL            DEFAULT          'false' " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names only for email_verification. No CREATE is kept, so types and keys for these columns
     * are not fixed here.
     */
    public static final class EmailVerification {
        private static final String TABLE_NAME = "email_verification";
        public static final String SN = "sn";
        public static final String EMAIL = "email";
        public static final String VERIFICATION_CODE = "verificationCode";
        public static final String STATUS = "status";
        public static final String DATE_CREATED = "dateCreated";
        public static final String DATE_VERIFIED = "dateVerified";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for generated_pin, where each row is identified by its pin string and also
     * numbered by the database.
     */
    public static final class GeneratedPin {
        private static final String TABLE_NAME = "generated_pin";
        public static final String SN = "sn";
        public static final String BUSINESS_ID = "businessId";
        public static final String USER_NAME = "userName";
        public static final String USER_TYPE = "userType";
        public static final String GENERATED_BY = "generatedBy";
        public static final String DATE_TIME_GENERATED = "dateTimeGenerated";
        public static final String DATE_TIME_USED = "dateTimeUsed";
        /**
         * The pin is the table's primary key (see CREATE), so storing the same pin text a second
         * time fails with a key violation.
         */
        public static final String PIN = "pin";

        /**
         * sn is GENERATED ALWAYS AS IDENTITY starting at 1 with step 1, so inserts leave it out
         * and the database assigns 1, 2, 3 and so on. pin is the primary key, up to twelve
         * characters. userName and dateTimeUsed are the only nullable columns and default to null,
         * so an insert may omit them. userType, generatedBy and dateTimeGenerated have no defaults
         * and must be given.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + " (" +
                SN + "                                    INTEGER           NOT NULL UNIQUE GENERATED ALWAYS AS IDENTITY" +
                "(START WITH 1, INCREMENT BY 1), " +
                BUSINESS_ID + "                  INTEGER           NOT NULL, " +
                PIN + "                                  VARCHAR(12)   NOT NULL PRIMARY KEY, " +
                USER_NAME + "                      VARCHAR(40)   DEFAULT NULL, " +
                USER_TYPE + "                      VARCHAR(40)   NOT NULL, " +
                GENERATED_BY + "                VARCHAR(40)   NOT NULL, " +
                DATE_TIME_GENERATED + "  TIMESTAMP      NOT NULL, " +
                DATE_TIME_USED + "            TIMESTAMP      DEFAULT NULL" +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for inventory_records, one row per integer productId.
     */
    public static final class InventoryRecords {
        private static final String TABLE_NAME = "inventory_records";
        public static final String SN = "sn";
        public static final String BUSINESS_ID = "businessId";
        public static final String PRODUCT_ID = "productId";
        public static final String DESCRIPTION = "description";
        public static final String CATEGORY = "category";
        public static final String TYPE = "type";
        /**
         * Declared LONG VARCHAR in CREATE, so unlike the bounded VARCHAR columns it has no small
         * fixed length limit here.
         */
        public static final String UNIT_STRUCTURE = "unitStructure";
        public static final String QUANTITY_TYPE = "quantityType";
        public static final String TOTAL_EXPECTED_PROFIT = "totalExpectedProfit";
        public static final String TOTAL_COST_PRICE = "totalCostPrice";
        public static final String TOTAL_SALES_PRICE = "totalSalesPrice";
        public static final String DATE_TIME_CREATED = "dateTimeCreated";
        public static final String DATE_TIME_EDITED = "dateTimeEdited";
        public static final String BARCODE = "barcode";
        /**
         * Both this and expiryDate are SQL DATE columns, which keep no time of day, and both
         * default to null, so a product may have neither.
         */
        public static final String MANUFACTURED_DATE = "manufacturedDate";
        public static final String EXPIRY_DATE = "expiryDate";
        public static final String NOTIFICATION_ENABLED = "notificationEnabled";

        /**
         * productId is an INTEGER primary key with no identity clause, so the inserting code picks
         * each id, and a repeated id fails. quantityType allows seven characters. barcode is
         * optional, up to 500 characters. notificationEnabled is a text flag defaulting to
         * 'false', like the synchronized columns of other tables. The three totals are NOT NULL
         * with no default and must be supplied on insert.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + " (" +
                PRODUCT_ID + "                         INTEGER                           NOT NULL      PRIMARY KEY, " +
                BUSINESS_ID + "                       INTEGER                           NOT NULL, " +
                DESCRIPTION + "                       VARCHAR(100)                 NOT NULL, " +
                CATEGORY + "                             VARCHAR(100)                 NOT NULL, " +
                TYPE + "                                     VARCHAR(100)                 NOT NULL, " +
                UNIT_STRUCTURE + "                 LONG VARCHAR               NOT NULL, " +
                QUANTITY_TYPE + "                   VARCHAR(7)                     NOT NULL, " +
                TOTAL_EXPECTED_PROFIT + "   DOUBLE PRECISION         NOT NULL, " +
                TOTAL_COST_PRICE + "             DOUBLE PRECISION         NOT NULL, " +
                TOTAL_SALES_PRICE + "           DOUBLE PRECISION         NOT NULL, " +
                DATE_TIME_CREATED + "           TIMESTAMP                      NOT NULL, " +
                DATE_TIME_EDITED + "             TIMESTAMP                      DEFAULT NULL, " +
                BARCODE + "                               VARCHAR(500)                 DEFAULT NULL, " +
                MANUFACTURED_DATE + "           DATE                                 DEFAULT NULL, " +
                EXPIRY_DATE + "                       DATE                                 DEFAULT NULL, " +
                NOTIFICATION_ENABLED + "     VARCHAR(5)                     NOT NULL DEFAULT 'false' " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names only for notifications, with no CREATE statement in this class.
     */
    public static final class Notifications {
        private static final String TABLE_NAME = "notifications";
        public static final String ID = "id";
        public static final String CONTENT = "content";
        public static final String SENT_TO = "sentTo";
        public static final String SENT_BY = "sentBy";
        public static final String READ_STATUS = "readStatus";
        public static final String SEND_DATE = "sendDate";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for physical_cash_records, with database-numbered rows and one row per record
     * date.
     */
    public static final class PhysicalCashRecords {
        private static final String TABLE_NAME = "physical_cash_records";
        public static final String SN = "sn";
        public static final String BUSINESS_ID = "businessId";
        public static final String STAFF_ID = "staffId";
        public static final String AMOUNT = "amount";
        /**
         * The constant is called DATE, but the column it names is recordDate, so statements built
         * with DATE use recordDate.
         */
        public static final String DATE = "recordDate";
        public static final String SYNCHRONIZED = "synchronized";

        /**
         * sn is an identity column (1, 2, 3 and so on) declared UNIQUE rather than as the primary
         * key, so inserts omit it. recordDate is NOT NULL UNIQUE on its own, without businessId,
         * so the table holds at most one row per recordDate. A second insert for a date already
         * stored fails with a constraint violation. staffId allows at most 20 characters.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + " (" +
                SN + "                          INTEGER                            NOT NULL UNIQUE GENERATED ALWAYS AS IDENTITY" +
                "(START WITH 1, INCREMENT BY 1), " +
                BUSINESS_ID + "        INTEGER                            NOT NULL, " +
                AMOUNT + "                  DOUBLE PRECISION          NOT NULL, " +
                STAFF_ID + "              VARCHAR(20)                    NOT NULL, " +
                DATE + "                      DATE                                  NOT NULL UNIQUE, " +
                SYNCHRONIZED + "      VARCHAR(5)                      NOT NULL            DEFAULT          'false' " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for product_categories, keyed by an integer categoryId supplied by the caller.
     */
    public static final class ProductCategories {
        private static final String TABLE_NAME = "product_categories";
        public static final String SN = "sn";
        public static final String BUSINESS_ID = "businessId";
        public static final String CATEGORY_ID = "categoryId";
        public static final String CATEGORY_NAME = "categoryName";
        public static final String PARENT_CATEGORY = "parentCategory";

        /**
         * categoryId is the primary key with no identity clause, so duplicates are rejected and
         * the caller chooses each id. categoryName and parentCategory are both text of up to 50
         * characters. parentCategory is not an integer like categoryId and is nullable, so a row
         * may have no parent value.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + " (" +
                CATEGORY_ID + "         INTEGER                            NOT NULL                PRIMARY KEY, " +
                BUSINESS_ID + "         INTEGER                            NOT NULL, " +
                CATEGORY_NAME + "     VARCHAR(50)                    NOT NULL, " +
                PARENT_CATEGORY + " VARCHAR(50)                   DEFAULT NULL" +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names only for product_images, with no CREATE statement here.
     */
    public static final class ProductImages {
        private static final String TABLE_NAME = "product_images";
        public static final String SN = "sn";
        public static final String BUSINESS_ID = "businessId";
        public static final String PRODUCT_ID = "productId";
        public static final String IMAGE_FILE_NAME = "imageFileName";
        public static final String DATE_TIME = "dateTime";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for invoice_records, one row per caller-supplied serialNumber. invoiceNumber
     * carries no uniqueness constraint, so several rows may share one invoice number.
     */
    public static final class InvoiceRecords {
        private static final String TABLE_NAME = "invoice_records";
        public static final String SN = "sn";
        public static final String SERIAL_NUMBER = "serialNumber";
        public static final String BUSINESS_ID = "businessId";
        public static final String INVOICE_NUMBER = "invoiceNumber";
        /**
         * A text flag of up to five characters defaulting to 'false', compared as a string like
         * the synchronized columns, not as a BOOLEAN like voided.
         */
        public static final String VOUCHER = "voucher";
        public static final String CUSTOMER_NAME = "customerName";
        public static final String CUSTOMER_ADDRESS = "customerAddress";
        public static final String CUSTOMER_PHONE_NO = "customerPhoneNumber";
        public static final String STAFF_ID = "staffId";
        public static final String TOTAL_PRICE = "totalPrice";
        public static final String AMOUNT_PAID = "amountPaid";
        public static final String BALANCE = "balance";
        public static final String DISCOUNT = "discount";
        public static final String NET_PROFIT = "netProfit";
        public static final String MODE_OF_PAYMENT = "modeOfPayment";
        /**
         * NOT NULL with no default in CREATE, so every insert must pass a tax amount, even when it
         * is zero.
         */
        public static final String TAX = "tax";
        public static final String DATE_TIME_CREATED = "dateTimeCreated";
        public static final String DATE_TIME_EDITED = "dateTimeEdited";
        public static final String VOIDED = "voided";
        public static final String SYNCHRONIZED = "synchronized";

        /**
         * serialNumber, at most ten characters, is the primary key. The money columns are defined
         * in the order amountPaid, balance, discount, totalPrice, netProfit, which differs from
         * the constants above, so an INSERT without a column list must follow this statement.
         * staffId allows 150 characters here, against 20 in cash_records. modeOfPayment defaults
         * to an empty string, and voided to FALSE.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + " (" +
                SERIAL_NUMBER + "                VARCHAR(10)                                NOT NULL PRIMARY KEY, " +
                BUSINESS_ID + "                    INTEGER                                        NOT NULL, " +
                INVOICE_NUMBER + "              VARCHAR(100)                              NOT NULL, " +
                VOUCHER + "                            VARCHAR(5)                                  NOT NULL         DEFAULT   'false', " +
                CUSTOMER_NAME + "                VARCHAR(255)                              NOT NULL, " +
                CUSTOMER_ADDRESS + "          VARCHAR(255)                              NOT NULL, " +
                CUSTOMER_PHONE_NO + "        VARCHAR(50)                                NOT NULL, " +
                STAFF_ID + "                          VARCHAR(150)                              NOT NULL, " +
                AMOUNT_PAID + "                    DOUBLE PRECISION                      NOT NULL, " +
                BALANCE + "                            DOUBLE PRECISION                      NOT NULL, " +
                DISCOUNT + "                          DOUBLE PRECISION                      NOT NULL, " +
                TOTAL_PRICE + "                    DOUBLE PRECISION                      NOT NULL, " +
                NET_PROFIT + "                      DOUBLE PRECISION                      NOT NULL, " +
                MODE_OF_PAYMENT + "            VARCHAR(255)                                NOT NULL           DEFAULT          '' , " +
                TAX + "                                    DOUBLE PRECISION                      NOT NULL, " +
                DATE_TIME_CREATED + "        TIMESTAMP                                   NOT NULL, " +
                DATE_TIME_EDITED + "          TIMESTAMP                                   DEFAULT NULL, " +
                VOIDED + "                              BOOLEAN                                        NOT NULL DEFAULT FALSE, " +
                SYNCHRONIZED + "                  VARCHAR(5)                                  NOT NULL            DEFAULT          'false' " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }


    /**
     * Holds only the table name and its DDL. Its column names are written as literals inside
     * CREATE, with no constants, so queries must spell eventId, beforeTotal and the rest
     * themselves. Its flag column is syncState, not synchronized as in most other tables.
     */
    public static final class InvoiceHistory {
        private static final String TABLE_NAME = "invoice_history";
        
        /**
         * eventId is a caller-supplied primary key of at most 40 characters. Each row stores
         * before and after values for total, amountPaid and balance, and all six are NOT NULL
         * without defaults. beforeDetails and afterDetails are nullable CLOBs, and invoiceDate is
         * a nullable TIMESTAMP. actionType is limited to ten characters, and reason to 1000, and
         * reason must be present.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + " (" +
                "eventId VARCHAR(40) NOT NULL PRIMARY KEY, " +
                "businessId INTEGER NOT NULL, " +
                "invoiceNumber VARCHAR(100) NOT NULL, " +
                "actionType VARCHAR(10) NOT NULL, " +
                "userName VARCHAR(255) NOT NULL, " +
                "reason VARCHAR(1000) NOT NULL, " +
                "eventTime TIMESTAMP NOT NULL, " +
                "invoiceDate TIMESTAMP, " +
                "beforeTotal DOUBLE PRECISION NOT NULL, " +
                "afterTotal DOUBLE PRECISION NOT NULL, " +
                "beforeAmountPaid DOUBLE PRECISION NOT NULL, " +
                "afterAmountPaid DOUBLE PRECISION NOT NULL, " +
                "beforeBalance DOUBLE PRECISION NOT NULL, " +
                "afterBalance DOUBLE PRECISION NOT NULL, " +
                "beforeDetails CLOB, " +
                "afterDetails CLOB, " +
                "syncState VARCHAR(5) NOT NULL DEFAULT 'false'" +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for sales_records, one row per caller-supplied serialNumber, with
     * invoiceNumber left non-unique so many rows can belong to one invoice.
     */
    public static final class SalesRecords {
        private static final String TABLE_NAME = "sales_records";
        public static final String SN = "sn";
        public static final String SERIAL_NUMBER = "serialNumber";
        public static final String BUSINESS_ID = "businessId";
        public static final String INVOICE_NUMBER = "invoiceNumber";
        public static final String PRODUCT_ID = "productId";
        public static final String DESCRIPTION = "description";
        public static final String SALES_PRICE = "salesPrice";
        public static final String UNIT = "unit";
        public static final String QUANTITY = "quantity";
        /**
         * Stored alongside salesPrice and quantity as its own NOT NULL column, so inserts must
         * supply it rather than having the database derive it.
         */
        public static final String QUANTITY_PRICE = "quantityPrice";
        public static final String STAFF_ID = "staffId";
        public static final String PROFIT = "profit";
        public static final String DATE_TIME_CREATED = "dateTimeCreated";
        public static final String DATE_TIME_EDITED = "dateTimeEdited";
        public static final String SYNCHRONIZED = "synchronized";
        public static final String VOIDED = "voided";
        public static final String VOID_REASON = "voidReason";

        /**
         * productId here is VARCHAR(6), text of at most six characters: a six-digit id such as
         * 123456 fits, but 1234567 is rejected. In inventory_records the column is an INTEGER.
         * quantity is DOUBLE PRECISION, so fractional quantities such as 0.5 are accepted. voided
         * defaults to FALSE and voidReason to null, matching cash_records.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + " (" +
                SERIAL_NUMBER + "                VARCHAR(10)                                NOT NULL PRIMARY KEY, " +
                BUSINESS_ID + "                    INTEGER                                        NOT NULL, " +
                INVOICE_NUMBER + "              VARCHAR(100)                              NOT NULL, " +
                PRODUCT_ID + "                      VARCHAR(6)                                  NOT NULL, " +
                DESCRIPTION + "                    VARCHAR(250)                              NOT NULL, " +
                SALES_PRICE + "                    DOUBLE PRECISION                      NOT NULL, " +
                UNIT + "                                    VARCHAR(50)                                NOT NULL, " +
                QUANTITY + "                          DOUBLE PRECISION                      NOT NULL, " +
                QUANTITY_PRICE + "              DOUBLE PRECISION                      NOT NULL, " +
                STAFF_ID + "                          VARCHAR(150)                              NOT NULL, " +
                PROFIT + "                              DOUBLE PRECISION                      NOT NULL, " +
                DATE_TIME_CREATED + "        TIMESTAMP                                   NOT NULL, " +
                DATE_TIME_EDITED + "          TIMESTAMP                                   DEFAULT NULL, " +
                SYNCHRONIZED + "                  VARCHAR(5)                                  NOT NULL            DEFAULT          'false', " +
                VOIDED + "                              BOOLEAN                                        NOT NULL DEFAULT FALSE, " +
                VOID_REASON + "                        VARCHAR(1000)                                  DEFAULT NULL " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names only for stock_report, with no CREATE statement in this class.
     */
    public static final class StockReport {
        private static final String TABLE_NAME = "stock_report";
        public static final String SN = "sn";
        public static final String BUSINESS_ID = "businessId";
        public static final String PRODUCT_ID = "productId";
        public static final String DESCRIPTION = "description";
        public static final String OPENING_STOCK = "openingStock";
        public static final String ADDED_STOCK = "addedStock";
        public static final String QUANTITY_SOLD = "quantitySold";
        public static final String CLOSING_STOCK = "closingStock";
        public static final String PHYSICAL_STOCK = "physicalStock";
        public static final String REPORT_DATE = "reportDate";
        public static final String LAST_UPDATED = "lastUpdated";
        public static final String SYNCHRONIZED = "synchronized";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for physical_stock_report, with a database-generated key and a separately
     * unique serialNo.
     */
    public static final class PhysicalStockReport {
        private static final String TABLE_NAME = "physical_stock_report";
        public static final String SN = "sn";
        public static final String SERIAL_NO = "serialNo";
        public static final String BUSINESS_ID = "businessId";
        public static final String PRODUCT_ID = "productId";
        public static final String DESCRIPTION = "description";
        public static final String PHYSICAL_STOCK = "physicalStock";
        /**
         * Spelled staffID, while the other tables use staffId. SQL matches unquoted identifiers
         * without regard to case, so statements reach the same column either way, but Java string
         * comparisons of these constants are case-sensitive.
         */
        public static final String STAFF_ID = "staffID";
        public static final String REPORT_DATE = "reportDate";
        public static final String TIME_UPDATED = "timeUpdated";
        public static final String APP_ID = "appId";
        public static final String SYNCHRONIZED = "synchronized";

        /**
         * sn is the primary key and an identity column counting from 1, so inserts omit it.
         * serialNo is UNIQUE and supplied by the caller, up to 50 characters. physicalStock is
         * LONG VARCHAR. reportDate is a DATE with no time part, and timeUpdated a full TIMESTAMP.
         * Every column except sn and synchronized must be given on insert.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + " (" +
                SN + "                            INTEGER                                        NOT NULL PRIMARY" +
                " KEY GENERATED ALWAYS AS IDENTITY(START WITH 1, INCREMENT BY 1), " +
                SERIAL_NO + "              VARCHAR(50)                                NOT NULL           UNIQUE, " +
                BUSINESS_ID + "          INTEGER                                        NOT NULL, " +
                PRODUCT_ID + "            INTEGER                                        NOT NULL, " +
                DESCRIPTION + "          VARCHAR(50)                                NOT NULL, " +
                PHYSICAL_STOCK + "    LONG VARCHAR                            NOT NULL, " +
                STAFF_ID + "                 VARCHAR(150)                             NOT NULL, " +
                REPORT_DATE + "          DATE                                              NOT NULL, " +
                TIME_UPDATED + "        TIMESTAMP                                   NOT NULL, " +
                APP_ID + "                    VARCHAR(50)                                NOT NULL, " +
                SYNCHRONIZED + "        VARCHAR(5)                                  NOT NULL            DEFAULT" +
                "          'false' " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names only for purchases. No CREATE statement is kept, so column types and keys are not
     * fixed here.
     */
    public static final class Purchases {
        /**
         * Unlike most classes, the table name is public here, so it can also be read directly as
         * Purchases.TABLE_NAME without going through toString.
         */
        public static final String TABLE_NAME = "purchases";
        public static final String PURCHASE_ID = "purchaseId";
        public static final String BUSINESS_ID = "businessId";
        public static final String PRODUCT_ID = "productId";
        public static final String PRODUCT_DESCRIPTION = "productDescription";
        public static final String PURCHASE_TYPE = "purchaseType";
        public static final String UNIT_NAME = "unitName";
        public static final String QUANTITY = "quantity";
        public static final String COST_PRICE = "costPrice";
        public static final String SALES_PRICE = "salesPrice";
        public static final String PROFIT = "profit";
        public static final String TOTAL_COST_PRICE = "totalCostPrice";
        public static final String TOTAL_SALES_PRICE = "totalSalesPrice";
        public static final String TOTAL_PROFIT = "totalProfit";
        public static final String STAFF_ID = "staffId";
        public static final String PURCHASE_DATE = "purchaseDate";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for total_debts, where the database numbers each row.
     */
    public static final class TotalDebts {
        private static final String TABLE_NAME = "total_debts";
        public static final String SN = "sn";
        public static final String SERIAL_NUMBER = "serialNumber";
        public static final String BUSINESS_ID = "businessId";
        public static final String AMOUNT = "amount";
        public static final String DATE_TIME = "dateTime";

        /**
         * Here serialNumber is an INTEGER identity primary key starting at 1, unlike the
         * caller-supplied VARCHAR(10) serialNumber of cash, invoice and sales records. An insert
         * therefore supplies only businessId, amount and dateTime.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + "(" +
                SERIAL_NUMBER + "            INTEGER                                        NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY(START WITH 1, INCREMENT BY 1), " +
                BUSINESS_ID + "                INTEGER                                        NOT NULL, " +
                AMOUNT + "                          DOUBLE PRECISION                      NOT NULL, " +
                DATE_TIME + "                    TIMESTAMP                                   NOT NULL " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for service_categories, keyed by a caller-supplied integer categoryId.
     */
    public static final class ServiceCategories {
        private static final String TABLE_NAME = "service_categories";
        public static final String SN = "sn";
        public static final String BUSINESS_ID = "businessId";
        public static final String CATEGORY_ID = "categoryId";
        public static final String CATEGORY_NAME = "categoryName";
        public static final String CATEGORY_PRICE = "categoryPrice";
        public static final String EXPRESS_PRICE = "expressPrice";
        public static final String DATE_CREATED = "dateCreated";
        public static final String ADDED_BY = "addedBy";
        public static final String DATE_MODIFIED = "dateModified";
        public static final String MODIFIED_BY = "modifiedBy";
        /**
         * Unlike most tables, this flag is VARCHAR(3) with default 'no'. 'no' and 'yes' fit, but
         * 'false' (five characters) would be rejected, so code writing this column must use values
         * of three characters or fewer.
         */
        public static final String SYNCHRONIZED = "synchronized";

        /**
         * businessId is defined first and categoryId second, with categoryId as the primary key
         * and no identity clause. Both prices are NOT NULL DOUBLE values with no defaults.
         * dateModified and modifiedBy default to null. synchronized has no NOT NULL, so an
         * explicit null is stored; the 'no' default applies only when the column is omitted.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + "(" +
                BUSINESS_ID + "            INTEGER                              NOT NULL, " +
                CATEGORY_ID + "            INTEGER                              NOT NULL    PRIMARY KEY, " +
                CATEGORY_NAME + "        VARCHAR(200)                    NOT NULL, " +
                CATEGORY_PRICE + "      DOUBLE                               NOT NULL, " +
                EXPRESS_PRICE + "        DOUBLE                               NOT NULL, " +
                DATE_CREATED + "          TIMESTAMP                         NOT NULL, " +
                ADDED_BY + "                  VARCHAR(250)                    NOT NULL, " +
                DATE_MODIFIED + "        TIMESTAMP                         DEFAULT NULL, " +
                MODIFIED_BY + "            VARCHAR(250)                    DEFAULT NULL, " +
                SYNCHRONIZED + "          VARCHAR(3)                        DEFAULT 'no'" +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for service_orders, whose ticketId is numbered by the database.
     */
    public static final class ServiceOrders {
        private static final String TABLE_NAME = "service_orders";
        public static final String SN = "sn";
        public static final String BUSINESS_ID = "businessId";
        public static final String TICKET_ID = "ticketId";
        public static final String APP_ID = "appId";
        public static final String CUSTOMER_PHONE_NUMBER = "customerPhoneNumber";
        public static final String CUSTOMER_NAME = "customerName";
        public static final String STATUS = "status";
        public static final String ORDER_DATE = "orderDate";
        public static final String RETURN_DATE = "returnDate";
        public static final String STAFF_ID = "staffId";
        public static final String TOTAL_PRICE = "totalPrice";
        public static final String AMOUNT_PAID = "amountPaid";
        public static final String BALANCE = "balance";
        public static final String DISCOUNT = "discount";
        /**
         * NOT NULL with no default in CREATE, like otherChargesDescription below, so an order with
         * no extra charges still needs a value such as 0.0 here and some text there.
         */
        public static final String OTHER_CHARGES = "otherCharges";
        public static final String OTHER_CHARGES_DESCRIPTION = "otherChargesDescription";
        public static final String DATE_CREATED = "dateCreated";
        public static final String DATE_UPDATED = "dateUpdated";
        public static final String SYNCHRONIZED = "synchronized";

        /**
         * ticketId is an identity column counting from 1 and declared UNIQUE, and no primary key
         * is declared, so inserts omit ticketId. status allows eight characters and appId five.
         * returnDate, dateUpdated and every money column are NOT NULL without defaults, so all
         * must be supplied. synchronized follows the three-character 'no' convention of
         * service_categories.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + " (" +
                BUSINESS_ID + "                             INTEGER                        NOT NULL, " +
                TICKET_ID + "                                 INTEGER                        NOT NULL UNIQUE " +
                "GENERATED ALWAYS AS IDENTITY(START WITH 1, INCREMENT BY 1) , " +
                APP_ID + "                                       VARCHAR(5)                  NOT NULL, " +
                CUSTOMER_PHONE_NUMBER + "         VARCHAR(20)                NOT NULL, " +
                CUSTOMER_NAME + "                         VARCHAR(255)              NOT NULL, " +
                STATUS + "                                       VARCHAR(8)                  NOT NULL, " +
                ORDER_DATE + "                               TIMESTAMP                   NOT NULL, " +
                RETURN_DATE + "                             TIMESTAMP                   NOT NULL, " +
                STAFF_ID + "                                   VARCHAR(250)              NOT NULL, " +
                TOTAL_PRICE + "                             DOUBLE PRECISION      NOT NULL, " +
                AMOUNT_PAID + "                             DOUBLE PRECISION      NOT NULL, " +
                BALANCE + "                                     DOUBLE PRECISION      NOT NULL, " +
                DISCOUNT + "                                   DOUBLE PRECISION      NOT NULL, " +
                OTHER_CHARGES + "                         DOUBLE PRECISION      NOT NULL, " +
                OTHER_CHARGES_DESCRIPTION + " VARCHAR(250)              NOT NULL, " +
                DATE_CREATED + "                           TIMESTAMP                    NOT NULL, " +
                DATE_UPDATED + "                           TIMESTAMP                    NOT NULL, " +
                SYNCHRONIZED + "                           VARCHAR(3)                   DEFAULT     'no' " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }


    /**
     * Names and DDL for users, keyed by userName.
     */
    public static final class Users {
        private static final String TABLE_NAME = "users";
        public static final String USER_NAME = "userName";
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        public static final String NAME = "name";
        public static final String BUSINESS_ID = "businessId";
        public static final String VERIFIED = "verified";
        public static final String USER_TYPE = "userType";
        public static final String ABILITIES = "abilities";
        public static final String PHONE_NUMBER = "phoneNumber";
        /**
         * The constant name and column name differ: PROFILE_PICTURE resolves to
         * profilePictureFileName.
         */
        public static final String PROFILE_PICTURE = "profilePictureFileName";
        public static final String SYNCHRONIZED = "synchronized";

        /**
         * NOT NULL with no default in CREATE, so every insert must supply a creation timestamp.
         */
        public static final String DATE_TIME_CREATED = "dateTimeCreated";

        /**
         * userName, at most 20 characters, is the primary key. phoneNumber is nullable but UNIQUE,
         * so a given non-null number can belong to only one user. verified and synchronized
         * default to 'false' but lack NOT NULL, so an explicit null is stored as null. abilities
         * is LONG VARCHAR and may be null. password allows up to 100 characters.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + "(" +
                USER_NAME + "                    VARCHAR(20)                              NOT NULL     PRIMARY KEY, " +
                EMAIL + "                            VARCHAR(250)                            DEFAULT NULL, " +
                PASSWORD + "                      VARCHAR(100)                            NOT NULL, " +
                NAME + "                              VARCHAR(200)                            NOT NULL, " +
                BUSINESS_ID + "                INTEGER                                      NOT NULL, " +
                VERIFIED + "                      VARCHAR(5)                                DEFAULT      'false', " +
                USER_TYPE + "                    VARCHAR(20)                              NOT NULL, " +
                ABILITIES + "                    LONG VARCHAR                         DEFAULT NULL, " +
                PHONE_NUMBER + "              VARCHAR(20)                              DEFAULT NULL              " +
                "UNIQUE, " +
                PROFILE_PICTURE + "        VARCHAR(255)                            DEFAULT NULL, " +
                SYNCHRONIZED + "              VARCHAR(5)                                DEFAULT      'false', " +
                DATE_TIME_CREATED + "    TIMESTAMP                                 NOT NULL " +
                ")";


        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names only for subscription_history, with no CREATE statement in this class.
     */
    public static final class SubscriptionHistory {
        private static final String TABLE_NAME = "subscription_history";
        public static final String BUSINESS_ID = "businessId";
        public static final String SUBSCRIPTION_TYPE = "subscriptionType";
        public static final String DATE_TIME_PAID = "dateTimePaid";
        public static final String EXPIRY_DATE_TIME = "expiryDateTime";
        public static final String PAID_BY = "paidBy";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names only for session_tokens, with no CREATE statement in this class.
     */
    public static final class SessionTokens {
        private static final String TABLE_NAME = "session_tokens";
        public static final String TOKEN = "token";
        public static final String USER_EMAIL = "userEmail";
        public static final String DATE_CREATED = "dateCreated";
        public static final String EXPIRY_DATE = "expiryDate";
        public static final String STATUS = "status";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for quantity_units, keyed by a caller-supplied integer id.
     */
    public static final class QuantityUnits {
        private static final String TABLE_NAME = "quantity_units";
        public static final String ID = "id";
        public static final String BUSINESS_ID = "businessId";
        public static final String UNIT = "unit";
        public static final String UNITS = "units";
        public static final String TYPE = "type";

        /**
         * id is an INTEGER primary key with no identity clause, so each insert chooses a fresh id,
         * and a repeated one fails. unit, units and type are separate NOT NULL columns of up to
         * 100 characters each, and all three must be given.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + "(" +
                ID + "                       INTEGER                          NOT NULL                   PRIMARY KEY, " +
                BUSINESS_ID + "     INTEGER                          NOT NULL, " +
                UNIT + "                   VARCHAR(100)                NOT NULL, " +
                UNITS + "                 VARCHAR(100)                NOT NULL, " +
                TYPE + "                   VARCHAR(100)                NOT NULL " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for deleted_records, where each row keeps a removed record's table name and
     * data under a database-generated number.
     */
    public static final class DeletedRecords {
        private static final String TABLE_NAME = "deleted_records";
        public static final String SN = "sn";
        public static final String SERIAL_NUMBER = "serialNumber";
        public static final String BUSINESS_ID = "businessId";
        public static final String RECORD_TABLE = "recordTable";
        public static final String RECORD_DATA = "recordData";
        public static final String DELETED_BY = "deletedBy";
        public static final String DATE_TIME_DELETED = "dateTimeDeleted";
        public static final String SYNCHRONIZED = "synchronized";

        /**
         * serialNumber is an identity primary key counting from 1, so inserts omit it. recordTable
         * holds up to 100 characters and recordData is LONG VARCHAR. Both are required, as is
         * deletedBy. dateTimeDeleted is nullable, and synchronized defaults to 'false'.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + "(" +
                SERIAL_NUMBER + "            INTEGER                                        NOT NULL PRIMARY KEY GENERATED ALWAYS AS IDENTITY(START WITH 1, INCREMENT BY 1), " +
                BUSINESS_ID + "                INTEGER                                        NOT NULL, " +
                RECORD_TABLE + "              VARCHAR(100)                              NOT NULL, " +
                RECORD_DATA + "                LONG VARCHAR                            NOT NULL, " +
                DELETED_BY + "                  VARCHAR(250)                              NOT NULL, " +
                DATE_TIME_DELETED + "   TIMESTAMP                                    DEFAULT NULL, " +
                SYNCHRONIZED + "              VARCHAR(5)                                  NOT NULL            DEFAULT          'false' " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for the updates table.
     */
    public static final class Updates {
        private static final String TABLE_NAME = "updates";
        /**
         * These column constants are private, so outside code can use only CREATE and toString.
         * Statements that query this table elsewhere must write the column names out themselves.
         */
        private static final String ID = "id";
        private static final String TYPE = "type";
        private static final String COMMAND = "command";
        private static final String DATE_TIME = "dateTime";
        private static final String STATUS = "status";

        /**
         * id is an INTEGER primary key supplied by the caller, with no identity clause. type,
         * command, dateTime and status are all NOT NULL with no defaults, so every insert must
         * provide all five columns.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + "(" +
                ID + "                         INTEGER                                        NOT NULL PRIMARY KEY, " +
                TYPE + "                     VARCHAR(100)                              NOT NULL, " +
                COMMAND + "               VARCHAR(255)                              NOT NULL, " +
                DATE_TIME + "           TIMESTAMP                                   NOT NULL, " +
                STATUS + "                   VARCHAR(100)                              NOT NULL " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names only for the exception_logs table. The table name is public and differs from the class
     * name, and no CREATE statement is kept here.
     */
    public static final class BizBlockExceptions {
        public static final String TABLE_NAME = "exception_logs";

        public static final String BUSINESS_ID = "businessId";
        public static final String EXCEPTION = "exception";
        public static final String USER = "user";
        public static final String MESSAGE = "message";
        public static final String SERVLET_CONTEXT_NAME = "servletContextName";
        public static final String REQUESTED_URI = "requestedURI";
        public static final String DATE_CREATED = "dateCreated";
        public static final String STATUS = "status";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for the fx_exceptions table.
     */
    public static final class FXErrorLogs {
        public static final String TABLE_NAME = "fx_exceptions";

        public static final String LOG_ID = "logId";
        public static final String BUSINESS_ID = "businessId";
        /**
         * The constant is EXCEPTION, but the column it names is exceptionXML.
         */
        public static final String EXCEPTION = "exceptionXML";
        public static final String CLIENT_APP = "clientApp";
        public static final String USER_ID = "userId";
        public static final String MESSAGE = "message";
        public static final String REGION = "region";
        public static final String DATE_CREATED = "dateCreated";
        public static final String STATUS = "status";
        public static final String SYNCHRONIZED = "synchronized";

        /**
         * logId is a caller-supplied primary key of up to 500 characters. userId, region, message,
         * exceptionXML and clientApp are all nullable. status defaults to 'unresolved', ten
         * characters, within its VARCHAR(20). synchronized defaults to 'false'. Only logId,
         * businessId and dateCreated must be supplied on insert.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + "(" +
                LOG_ID + "                          VARCHAR(500)                              NOT NULL PRIMARY KEY, " +
                BUSINESS_ID + "                INTEGER                                        NOT NULL, " +
                USER_ID + "                        VARCHAR(20)                                DEFAULT NULL, " +
                REGION + "                          VARCHAR(500)                              DEFAULT NULL, " +
                MESSAGE + "                        VARCHAR(500)                              DEFAULT NULL, " +
                EXCEPTION + "                    LONG VARCHAR                            DEFAULT NULL, " +
                CLIENT_APP + "                  LONG VARCHAR                            DEFAULT NULL, " +
                DATE_CREATED + "              TIMESTAMP                                    NOT NULL, " +
                STATUS + "                          VARCHAR(20)                                 NOT NULL            " +
                "DEFAULT 'unresolved', " +
                SYNCHRONIZED + "              VARCHAR(5)                                   NOT NULL            DEFAULT" +
                "          'false' " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for activity_logs, laid out like fx_exceptions but with stricter NOT NULL
     * rules.
     */
    public static final class ActivityLogs {
        public static final String TABLE_NAME = "activity_logs";

        public static final String LOG_ID = "logId";
        public static final String BUSINESS_ID = "businessId";
        public static final String USER_ID = "userId";
        public static final String REGION = "region";
        public static final String DETAILS = "details";
        public static final String REFERENCE_OBJECT = "referenceObject";
        public static final String DATE_CREATED = "dateCreated";
        public static final String SYNCHRONIZED = "synchronized";

        /**
         * logId is a caller-supplied primary key of up to 500 characters. Unlike fx_exceptions,
         * userId, region and details are NOT NULL here, so an activity row without them is
         * rejected. referenceObject is the one optional LONG VARCHAR. synchronized defaults to
         * 'false'.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + "(" +
                LOG_ID + "                          VARCHAR(500)                              NOT NULL PRIMARY KEY, " +
                BUSINESS_ID + "                INTEGER                                        NOT NULL, " +
                USER_ID + "                        VARCHAR(20)                                NOT NULL, " +
                REGION + "                          VARCHAR(500)                              NOT NULL, " +
                DETAILS + "                        LONG VARCHAR                            NOT NULL, " +
                REFERENCE_OBJECT + "      LONG VARCHAR                            DEFAULT NULL, " +
                DATE_CREATED + "              TIMESTAMP                                    NOT NULL, " +
                SYNCHRONIZED + "              VARCHAR(5)                                   NOT NULL            DEFAULT" +
                "          'false' " +
                ")";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names only for db_uploads, with a public table name and no CREATE statement.
     */
    public static final class DBUploadFiles {
        public static final String TABLE_NAME = "db_uploads";

        public static final String SN = "sn";
        public static final String BUSINESS_ID = "businessId";
        public static final String BUSINESS_NAME = "businessName";
        public static final String FILE_NAME = "fileName";
        public static final String UPLOADED_BY = "uploadedBy";
        public static final String DATE_UPLOADED = "dateUploaded";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names only for payment_methods, with a public table name and no CREATE statement.
     */
    public static final class PaymentMethods {
        public static final String TABLE_NAME = "payment_methods";

        public static final String PAYMENT_METHOD_ID = "paymentMethodId";
        public static final String BUSINESS_ID = "businessId";
        public static final String MODE_OF_PAYMENT = "modeOfPayment";
        public static final String DATE_ADDED = "dateAdded";
        public static final String ADDED_BY = "addedBy";
        public static final String STATUS = "status";

        @Override
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Names and DDL for expenditure_types, numbered by the database.
     */
    public static final class ExpenditureTypes {
        public static final String TABLE_NAME = "expenditure_types";

        public static final String ID = "id";
        public static final String BUSINESS_ID = "businessId";
        public static final String NAME = "name";
        public static final String CREATED_BY = "createdBy";
        public static final String DATE_CREATED = "dateCreated";

        /**
         * id is an identity primary key starting at 1 and stepping by 1, so an insert passes only
         * businessId, name, createdBy and dateCreated, all of them NOT NULL.
         */
        public static final String CREATE = "create table APP." + TABLE_NAME + "(" +
                ID + "                              INTEGER                                        NOT NULL PRIMARY" +
                " KEY GENERATED ALWAYS AS IDENTITY" +
                "(START WITH 1, INCREMENT BY 1), " +
                BUSINESS_ID + "            INTEGER                                        NOT NULL, " +
                NAME + "                          VARCHAR(250)                              NOT NULL, " +
                CREATED_BY + "             VARCHAR(250)                              NOT NULL, " +
                DATE_CREATED + "         TIMESTAMP                                   NOT NULL " +
                ")";

        @Override
        public String toString() {
            // Like every nested class, this returns the table name, so EXPENDITURE_TYPES
            // concatenated into SQL yields expenditure_types.
            return TABLE_NAME;
        }
    }

}
