/*
 * Builds and runs a JavaFX background job that pushes every locally unsynchronized record to the
 * server and then pulls settings, payment methods, categories and inventory back down. The
 * constructor loads the pending records and queues one upload task per record, or one placeholder
 * task per empty record type, into a queue. call() drains that queue; when it first runs dry, the
 * queue hands out one extra task that enqueues the four download tasks, and the second time it
 * runs dry the resulting NoSuchElementException ends the run as a success. Uploads share 50
 * progress points equally, and the downloads add fixed shares that make up the other 50. Every
 * step reports its text to the pane controller, and failures go through updateStatus before being
 * rethrown.
 */
package com.dortavo.bizblock.synchronization;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.business.ClientAppDAO;
import com.dortavo.bizblock.cash.CashDAO;
import com.dortavo.bizblock.cash.CashRecord;
import com.dortavo.bizblock.cash.PhysicalCashDAO;
import com.dortavo.bizblock.cash.PhysicalCashRecord;
import com.dortavo.bizblock.customers.Customer;
import com.dortavo.bizblock.customers.CustomerDAO;
import com.dortavo.bizblock.customers.DebtHistoryDAO;
import com.dortavo.bizblock.customers.DebtHistoryRecord;
import com.dortavo.bizblock.deleted.DeletedRecord;
import com.dortavo.bizblock.deleted.DeletedRecordsDAO;
import com.dortavo.bizblock.inventory.CategoriesDAO;
import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.ProductCategory;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.invoices.InvoiceDAO;
import com.dortavo.bizblock.invoices.InvoiceHistoryDAO;
import com.dortavo.bizblock.invoices.InvoiceHistoryRecord;
import com.dortavo.bizblock.invoices.PaymentMethod;
import com.dortavo.bizblock.logs.ActivityLog;
import com.dortavo.bizblock.logs.ActivityLogDAO;
import com.dortavo.bizblock.logs.FXErrorLog;
import com.dortavo.bizblock.logs.FXErrorLogDAO;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.sales.SalesDAO;
import com.dortavo.bizblock.sales.SalesRecord;
import com.dortavo.bizblock.security.AppDAO;
import com.dortavo.bizblock.settings.Settings;
import com.dortavo.bizblock.stockreport.PhysicalStockReportDAO;
import com.dortavo.bizblock.stockreport.PhysicalStockReportRecord;
import com.dortavo.bizblock.stockreport.StockReportRecord;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.HTTPXMLResponse;
import com.dortavo.bizblock.util.UrlPathUtil;
import com.dortavo.bizblock.util.DortavoURL;

import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class SynchronizationTask extends Task<Void>{

    /**
     * Receives every progress, warning and error line, and supplies the inventory pane controller
     * that is refreshed after the inventory import.
     */
    private SynchronizationPaneController controller;

    /**
     * Upload base addresses read from the database properties; each upload appends the record's
     * own key to one of them as a path segment.
     */
    private String sales_records_url;
    private String cash_records_url;
    private String invoice_records_url;
    private String deleted_records_url;
    private String inventory_records_url;
    private String category_records_url;

    private String sync_stock_records_url;
    private String sync_customer_records_url;
    private String sync_debt_history_url;
    private String sync_activities_log_url;
    private String sync_physical_cash_url;
    private String sync_error_log_url;
    private String sync_settings_url;
    private String sync_payment_methods_url;
    
    /**
     * Download addresses; these requests go out as PUT with the serialized current user as the
     * body.
     */
    private String fetch_categories_records_url;
    private String total_products_url;
    private String fetch_inventory_part_url;
    
    /**
     * Filled once in the constructor; records that become unsynchronized after construction wait
     * for the next task instance.
     */
    private List<SalesRecord> salesRecords;
    private List<CashRecord> cashRecords;
    private List<Invoice> invoiceRecords;
    private List<InvoiceHistoryRecord> invoiceHistoryRecords;
    private List<PhysicalStockReportRecord> physicalStockReportRecords;
    private List<Customer> customerRecords;
    private List<DebtHistoryRecord> debtHistoryRecords;
    private List<ActivityLog> activityLogs;
    private List<FXErrorLog> fxErrorLogs;
    private List<DeletedRecord> deletedRecords;
    private List<PhysicalCashRecord> physicalCashRecords;

    
    /**
     * Holds the queued work, uploads first; while call() runs, the download methods append to it
     * again.
     */
    private QueueOfTasks<TaskItem> listOfTasks;
    
    private List<ProductCategory> categories;
    private List<ProductRecord> allProducts;

    /**
     * Sent as the "hash" property on every request, together with the user name.
     */
    private String hashedPassword;
    /**
     * Body of each download request, which the server receives instead of any record data.
     */
    private String userXML;
    /**
     * Static and volatile, so the value is shared by all instances; initializeAllTasks resets
     * percentDone to zero on each new instance.
     */
    public static volatile double chunkOfPercent;
    public static volatile double percentDone;

    /**
     * Volatile because cancelTask sets it from another thread while the worker thread reads it in
     * call() and in the inventory paging loop.
     */
    private volatile boolean cancelled;
    /**
     * Formats each record's timestamp into the "dateString" property; the pattern uses dashes and
     * an underscore, with no colons or spaces.
     */
    private SimpleDateFormat simpleDateFormat;
    
    //Constants
    public static final String ONE_MINUTE = "1 Minute";
    public static final String FIVE_MINUTES = "5 Minutes";
    public static final String TEN_MINUTES = "10 Minutes";
    public static final String FIFTEEN_MINUTES = "15 Minutes";
    public static final String TWENTY_MINUTES = "20 Minutes";
    public static final String THIRTY_MINUTES = "30 Minutes";
    public static final String ONE_HOUR = "1 Hour";
    
    /**
     * The business id scopes most record queries, so a client app business must exist before
     * construction; the URLs, records, user XML, hash and date format must all be set before
     * initializeAllTasks runs, since the queued closures capture them.
     */
    public SynchronizationTask(SynchronizationPaneController controller) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException{
        this.controller = controller;
        Properties prop = MainClass.resourceManager.getDBProperties();
        int businessId = BusinessDAO.getClientAppBusiness().getId();
        
        sales_records_url = prop.getProperty("sync_sales_records.url");
        cash_records_url = prop.getProperty("sync_cash_records.url");
        invoice_records_url = prop.getProperty("sync_invoice_records.url");
        deleted_records_url = prop.getProperty("sync_deleted_records.url");
        inventory_records_url = prop.getProperty("sync_inventory_records.url");
        category_records_url = prop.getProperty("sync_category_records.url");
        
        sync_stock_records_url = prop.getProperty("sync_stock_records.url");
        sync_customer_records_url = prop.getProperty("sync_customer_records.url");
        sync_debt_history_url = prop.getProperty("sync_debt_history.url");
        sync_activities_log_url = prop.getProperty("sync_activities_log.url");
        sync_error_log_url = prop.getProperty("sync_errors_log.url");
        sync_settings_url = prop.getProperty("sync_settings.url");
        sync_physical_cash_url = prop.getProperty("sync_physical_cash.url");
        sync_payment_methods_url = prop.getProperty("sync_payment_methods.url");
        
        fetch_categories_records_url = prop.getProperty("fetch_categories_records.url");
        total_products_url = prop.getProperty("check_total_products.url");
        fetch_inventory_part_url = prop.getProperty("fetch_inventory_part.url");
        
        // Activity and error logs are fetched without the business id; the other nine lists are
        // limited to this business.
        salesRecords = SalesDAO.getUnsyncSalesRecords(businessId); 
        cashRecords = CashDAO.getUnsyncCashRecords(businessId); 
        invoiceRecords = InvoiceDAO.getUnsyncInvoices(businessId);
        invoiceHistoryRecords = InvoiceHistoryDAO.getUnsynchronizedInvoiceHistory(businessId);
        physicalStockReportRecords = PhysicalStockReportDAO.getUnsyncPhysicalStockReportRecords(businessId);
        customerRecords = CustomerDAO.getUnsyncCustomers(businessId);
        debtHistoryRecords = DebtHistoryDAO.getUnsynchronizedDebtHistories(businessId);
        activityLogs = ActivityLogDAO.getUnsynchronizedActivityLogs();
        fxErrorLogs = FXErrorLogDAO.getUnsynchronizedFXErrorLogs();
        deletedRecords = DeletedRecordsDAO.getUnsyncDeletedRecords(businessId);
        physicalCashRecords = PhysicalCashDAO.getUnsynchronizedPhysicalCashRecords(businessId);
                
        listOfTasks = new QueueOfTasks<>();
        XStream xStream = new XStream();
        // The current user must already be signed in; a null currentAppUser fails here with an
        // exception before any task is queued.
        userXML = xStream.toXML(UserDAO.currentAppUser);
        // The password hash is looked up by the first identifier that is present: email, then user
        // name, then phone number.
        String staffId = UserDAO.currentAppUser.getEmail() != null ? 
                UserDAO.currentAppUser.getEmail() : 
                UserDAO.currentAppUser.getUserName() != null ? 
                        UserDAO.currentAppUser.getUserName() : 
                        UserDAO.currentAppUser.getPhoneNumber();
        hashedPassword = UserDAO.getUserHashedPassword(staffId);
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss"); 
        initializeAllTasks();
    }
    
    /**
     * The eleven record types are queued in a fixed order, and that is the order in which call()
     * uploads them.
     */
    private void initializeAllTasks() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException{
        percentDone = 0;
        initSalesRecords(); 
        initCashRecords();
        initInvoices();
        initPhysicalStockReportRecords();
        initCustomerRecords();
        initDebtHistoryRecords();
        initDeletedRecords();
        initInvoiceHistoryRecords();
        initActivityLogs();
        initFxErrorLogs();
        initPhysicalCashRecords();
        // Must run last, because the share per task depends on how many tasks all the init methods
        // queued.
        calculateTasks(); 
    }

    /**
     * Each record becomes its own task: it is serialized with XStream, its serial number is added
     * to the address, the user name, hash and creation time are attached, and the record is marked
     * synchronized only after the server accepts it.
     */
    private void initSalesRecords() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException{
        int noOfRecords = salesRecords.size(); 
        System.out.println("No of sales records to export: " + noOfRecords);
        if(noOfRecords == 0){
            String info = "There are no sales records for synchronization. Done!";
            // The placeholder still takes one share of progress, so the 50 upload points are
            // reached even when nothing needs sending.
            listOfTasks.add(getNoRecordTask(info));
        }else{
            for(SalesRecord salesRecord: salesRecords){
            XStream xStream = new XStream();
            String salesRecordXML = xStream.toXML(salesRecord);
            DortavoURL dortavoURL = new DortavoURL(UrlPathUtil.appendPathSegment(sales_records_url, salesRecord.getSerialNumber()));
            dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
            dortavoURL.addProperty("hash", hashedPassword);
            dortavoURL.addProperty("dateString", simpleDateFormat.format(salesRecord.getDateTimeCreated()));
            dortavoURL.addXML(salesRecordXML);
            // The closure captures this record alone, so a failure leaves it and every record
            // after it unmarked for the next run.
            listOfTasks.add(() -> 
                    executeTask(dortavoURL, "PUT", () -> 
                            SalesDAO.setSalesRecordSynchronized(salesRecord)));
            }
        }
    }
    
    /**
     * Same pattern as sales; the key is the invoice serial number and the date is the invoice's
     * creation date.
     */
    private void initInvoices(){
        int noOfRecords = invoiceRecords.size(); 
        System.out.println("No of invoices to export: " + noOfRecords);
        if(noOfRecords == 0){
            String info = "There are no invoices for synchronization. Done!";
            listOfTasks.add(getNoRecordTask(info));
        }else{
            for(Invoice invoice: invoiceRecords){
            XStream xStream = new XStream(); 
            String invoiceXML = xStream.toXML(invoice);
            DortavoURL dortavoURL = new DortavoURL(UrlPathUtil.appendPathSegment(invoice_records_url, invoice.getSerialNumber()));
            dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
            dortavoURL.addProperty("hash", hashedPassword);
            dortavoURL.addProperty("dateString", simpleDateFormat.format(invoice.getDateCreated()));
            dortavoURL.addXML(invoiceXML);
            listOfTasks.add(() -> 
                    executeTask(dortavoURL, "PUT", () -> 
                            InvoiceDAO.setInvoiceSynchronized(invoice)));
            }
        }
    }
    
    /**
     * Same pattern as sales, keyed by the cash record serial number and stamped with its creation
     * time.
     */
    private void initCashRecords(){
        int noOfRecords = cashRecords.size();
        System.out.println("No of cash records to export: " + noOfRecords);
        if(noOfRecords == 0){
            String info = "There are no cash records for synchronization. Done!";
            listOfTasks.add(getNoRecordTask(info));
        }else{
            for(CashRecord cashRecord: cashRecords){
            XStream xStream = new XStream(); 
            String cashRecordXML = xStream.toXML(cashRecord);
            DortavoURL dortavoURL = new DortavoURL(UrlPathUtil.appendPathSegment(cash_records_url, cashRecord.getSerialNumber()));
            dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
            dortavoURL.addProperty("hash", hashedPassword);
            dortavoURL.addProperty("dateString", simpleDateFormat.format(cashRecord.getDateTimeCreated()));
            dortavoURL.addXML(cashRecordXML); 
            listOfTasks.add(() -> 
                    executeTask(dortavoURL, "PUT", () -> 
                            CashDAO.setCashRecordSynchronized(cashRecord)));
            }
        }
    }
    
    /**
     * Same pattern, keyed by serial number and stamped with the report date.
     */
    private void initPhysicalStockReportRecords(){
        int noOfRecords = physicalStockReportRecords.size();
        System.out.println("No of physical stock report records to export: " + noOfRecords);
        if(noOfRecords == 0){
            String info = "There are no physical stock report records for synchronization. Done!";
            listOfTasks.add(getNoRecordTask(info));
        }else{
            for(PhysicalStockReportRecord psrr: physicalStockReportRecords){
            XStream xStream = new XStream();
            // The historyView field is declared on StockReportRecord and is left out of the XML
            // sent to the server.
            xStream.omitField(StockReportRecord.class, "historyView");
            String psrrXML = xStream.toXML(psrr);
            DortavoURL dortavoURL = new DortavoURL(UrlPathUtil.appendPathSegment(sync_stock_records_url, psrr.getSerialNumber()));
            dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
            dortavoURL.addProperty("hash", hashedPassword);
            dortavoURL.addProperty("dateString", simpleDateFormat.format(psrr.getReportDate()));
            dortavoURL.addXML(psrrXML); 
            listOfTasks.add(() -> 
                    executeTask(dortavoURL, "PUT", () -> 
                            PhysicalStockReportDAO.setPhysicalStockReportRecordSynchronized(psrr)));
            }
        }
    }
    
    /**
     * Customers are keyed by customer id instead of by serial number.
     */
    private void initCustomerRecords(){
        int noOfRecords = customerRecords.size();
        System.out.println("No of customer records to export: " + noOfRecords);
        if(noOfRecords == 0){
            String info = "There are no customer records for synchronization. Done!";
            listOfTasks.add(getNoRecordTask(info));
        }else{
            for(Customer customer: customerRecords){
            XStream xStream = new XStream(); 
            String customerXML = xStream.toXML(customer);
            DortavoURL dortavoURL = new DortavoURL(UrlPathUtil.appendPathSegment(sync_customer_records_url, customer.getCustomerId()));
            dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
            dortavoURL.addProperty("hash", hashedPassword);
            // An edited customer is stamped with its edit time and an unedited one with its
            // creation time, so the date reflects the latest change.
            dortavoURL.addProperty("dateString", simpleDateFormat.format(
                    (customer.getDateTimeEdited() != null) ?
                    customer.getDateTimeEdited() : 
                    customer.getDateTime()
            ));
            dortavoURL.addXML(customerXML); 
            listOfTasks.add(() -> 
                    executeTask(dortavoURL, "PUT", () -> 
                            CustomerDAO.setCustomerRecordSynchronized(customer)));
            }
        }
    }
    
    /**
     * Keyed by the debt history id and stamped with the entry's own time.
     */
    private void initDebtHistoryRecords(){
        int noOfRecords = debtHistoryRecords.size();
        System.out.println("No of debt history records to export: " + noOfRecords);
        if(noOfRecords == 0){
            String info = "There are no debt history records for synchronization. Done!";
            listOfTasks.add(getNoRecordTask(info));
        }else{
            for(DebtHistoryRecord debtHistoryRecord: debtHistoryRecords){
            XStream xStream = new XStream(); 
            String debtHistoryRecordXML = xStream.toXML(debtHistoryRecord);
            DortavoURL dortavoURL = new DortavoURL(UrlPathUtil.appendPathSegment(sync_debt_history_url, debtHistoryRecord.getDebtHistoryId()));
            dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
            dortavoURL.addProperty("hash", hashedPassword);
            dortavoURL.addProperty("dateString", simpleDateFormat.format(debtHistoryRecord.getDateTime()));
            dortavoURL.addXML(debtHistoryRecordXML); 
            listOfTasks.add(() -> 
                    executeTask(dortavoURL, "PUT", () -> 
                            DebtHistoryDAO.setDebtHistoryRecordSynchronized(debtHistoryRecord)));
            }
        }
    }
    
    /**
     * Log entries are keyed and marked by log id rather than by passing the whole object to the
     * DAO.
     */
    private void initActivityLogs(){
        int noOfRecords = activityLogs.size();
        System.out.println("No of activity logs to export: " + noOfRecords);
        if(noOfRecords == 0){
            String info = "There are no activity logs for synchronization. Done!";
            listOfTasks.add(getNoRecordTask(info));
        }else{
            for(ActivityLog activityLog: activityLogs){
            XStream xStream = new XStream(); 
            String activityLogXML = xStream.toXML(activityLog);
            DortavoURL dortavoURL = new DortavoURL(UrlPathUtil.appendPathSegment(sync_activities_log_url, activityLog.getLogId()));
            dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
            dortavoURL.addProperty("hash", hashedPassword);
            dortavoURL.addProperty("dateString", simpleDateFormat.format(activityLog.getDateCreated()));
            dortavoURL.addXML(activityLogXML); 
            listOfTasks.add(() -> 
                    executeTask(dortavoURL, "PUT", () -> 
                            ActivityLogDAO.setActivityLogSynchronized(activityLog.getLogId())));
            }
        }
    }
    
    /**
     * Mirrors the activity log upload, using the error log's id and creation date.
     */
    private void initFxErrorLogs(){
        int noOfRecords = fxErrorLogs.size();
        System.out.println("No of error logs to export: " + noOfRecords);
        if(noOfRecords == 0){
            String info = "There are no error logs for synchronization. Done!";
            listOfTasks.add(getNoRecordTask(info));
        }else{
            for(FXErrorLog fXErrorLog: fxErrorLogs){
            XStream xStream = new XStream(); 
            String fXErrorLogXML = xStream.toXML(fXErrorLog);
            DortavoURL dortavoURL = new DortavoURL(UrlPathUtil.appendPathSegment(sync_error_log_url, fXErrorLog.getLogId()));
            dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
            dortavoURL.addProperty("hash", hashedPassword);
            dortavoURL.addProperty("dateString", simpleDateFormat.format(fXErrorLog.getDateCreated()));
            dortavoURL.addXML(fXErrorLogXML); 
            listOfTasks.add(() -> 
                    executeTask(dortavoURL, "PUT", () -> 
                            FXErrorLogDAO.setFXErrorLogSynchronized(fXErrorLog.getLogId())));
            }
        }
    }
    
    /**
     * Physical cash records carry no id in this code, so the record date in epoch milliseconds
     * serves as the path key.
     */
    private void initPhysicalCashRecords(){
        int noOfRecords = physicalCashRecords.size();
        System.out.println("No of physical cash records to export: " + noOfRecords);
        if(noOfRecords == 0){
            String info = "There are no physical cash records for synchronization. Done!";
            listOfTasks.add(getNoRecordTask(info));
        }else{
            for(PhysicalCashRecord physicalCashRecord: physicalCashRecords){
            XStream xStream = new XStream(); 
            String physicalCashRecordXML = xStream.toXML(physicalCashRecord);
            DortavoURL dortavoURL = new DortavoURL(UrlPathUtil.appendPathSegment(sync_physical_cash_url, String.valueOf(physicalCashRecord.getRecordDate().getTime())));
            dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
            dortavoURL.addProperty("hash", hashedPassword);
            dortavoURL.addProperty("dateString", simpleDateFormat.format(physicalCashRecord.getRecordDate()));
            dortavoURL.addXML(physicalCashRecordXML); 
            listOfTasks.add(() -> 
                    executeTask(dortavoURL, "PUT", () -> 
                            PhysicalCashDAO.setPhysicalCashRecordSynchronized(physicalCashRecord)));
            }
        }
    }
    
    private void initDeletedRecords(){
        int noOfRecords = deletedRecords.size();
        System.out.println("No of deleted records to export: " + noOfRecords);
        if(noOfRecords == 0){
            String info = "There are no deleted records for synchronization. Done!";
            listOfTasks.add(getNoRecordTask(info));
        }else{
            for(DeletedRecord deletedRecord: deletedRecords){
            XStream xStream = new XStream(); 
            String deletedRecordXML = xStream.toXML(deletedRecord);
            // The serial number is converted with String.valueOf before it is added to the path.
            DortavoURL dortavoURL = new DortavoURL(UrlPathUtil.appendPathSegment(deleted_records_url, String.valueOf(deletedRecord.getSerialNumber())));
            dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
            dortavoURL.addProperty("hash", hashedPassword);
            dortavoURL.addProperty("dateString", simpleDateFormat.format(deletedRecord.getDateTimeDeleted()));
            dortavoURL.addXML(deletedRecordXML); 
            listOfTasks.add(() -> 
                    executeTask(dortavoURL, "PUT", () -> 
                            DeletedRecordsDAO.setDeletedRecordSynchronized(deletedRecord)));
            }
        }
    }
    
    /**
     * Uses the invoice address with an extra "history" segment and then the event id, giving
     * base/history/eventId.
     */
    private void initInvoiceHistoryRecords() {
        if (invoiceHistoryRecords.isEmpty()){
            listOfTasks.add(getNoRecordTask("There are no invoice history records for synchronization. Done!"));
            return;
        }
        for (InvoiceHistoryRecord event: invoiceHistoryRecords) {
            XStream xStream = new XStream();
            String xml = xStream.toXML(event);
            String historyUrl = UrlPathUtil.appendPathSegment(invoice_records_url, "history"); 
            DortavoURL url = new DortavoURL(UrlPathUtil.appendPathSegment(historyUrl, event.getEventId()));
            url.addProperty("userName", UserDAO.currentAppUser.getUserName());
            url.addProperty("hash", hashedPassword);
            url.addProperty("dateString", simpleDateFormat.format(event.getEventTime()));
            url.addXML(xml);
            listOfTasks.add(() -> 
                    executeTask(url, "PUT", () -> 
                            InvoiceHistoryDAO.setSynchronized(event.getEventId())));
        }
    }
    
    /**
     * Queues a download that replaces local categories with the server's list: 5 points once the
     * response arrives and 5 more spread across the categories.
     */
    private void downloadCategories(){
        listOfTasks.add(() -> {
            try{
                DortavoURL dortavoURL = new DortavoURL(fetch_categories_records_url);
                XStream xStream = AppDAO.createXStream();
                dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
                dortavoURL.addProperty("hash", hashedPassword);
                dortavoURL.addXML(userXML);
                dortavoURL.setPutRequest();
                String categoriesXML = dortavoURL.getResponse();

                percentDone += 5;
                System.out.println("Percent Done: " + percentDone);
                updateProgress(percentDone, 100.0);

                // The response is cast to a list of categories without any type check; a different
                // payload fails here with a ClassCastException or an XStream error.
                categories = (List<ProductCategory>)xStream.fromXML(categoriesXML);
                double categoriesCount = categories.size();
                // Example: with 4 categories each one adds 1.25, so the loop contributes exactly 5
                // points.
                double percentFraction = (5d / categoriesCount);
                
                // The table is cleared before inserting, so categories the server no longer sends
                // disappear from the local copy.
                CategoriesDAO.truncateCategoriesOnClientApp(ClientAppDAO.runtimeClientApp);
                
                for(ProductCategory category: categories){
                    try{ 
                        CategoriesDAO.insertNewCategory(category, false);
                        String message = "Category record ID " + category.getCategoryId() + " - " + category.getCategoryName() + " was inserted successfully.";
                        System.out.println(message);
                        controller.appendTextLine(message); 
                        percentDone += percentFraction;
                        System.out.println("Percent Done: " + percentDone);
                        updateProgress(percentDone, 100.0);
                    }catch(SQLIntegrityConstraintViolationException xcp){
                        CategoriesDAO.updateCategory(category);
                        String message = "Category record ID " + category.getCategoryId() + " - " + category.getCategoryName() + " was updated successfully.";
                        System.out.println(message);
                        controller.appendTextLine(message);
                        
                        percentDone += percentFraction;
                        System.out.println("Percent Done: " + percentDone);
                        updateProgress(percentDone, 100.0);
                    } 
                } 
            } catch (Exception xcp){
                updateStatus(xcp);
                throw xcp;
            }
        });
    }
    
    /**
     * Queues a download that saves the server's settings XML to the settings file and applies it;
     * worth 2.5 points.
     */
    private void downloadSettings(){
        listOfTasks.add(() -> {
            try{
                XStream xStream = AppDAO.createXStream();
                DortavoURL dortavoURL = new DortavoURL(sync_settings_url);
                dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
                dortavoURL.addProperty("hash", hashedPassword);
                dortavoURL.addXML(userXML);
                dortavoURL.setPutRequest();
                String xmlResponseXML = dortavoURL.getResponse();
                
                HTTPXMLResponse xmlResponse = (HTTPXMLResponse)xStream.fromXML(xmlResponseXML);
                // The server signals failure with an "error_message" wrapper whose payload is a
                // serialized exception, which is rebuilt and thrown here.
                if(xmlResponse.getMessageType().equals("error_message"))
                    throw (Exception)xStream.fromXML(xmlResponse.getXmlObject());
                String settingsXML = xmlResponse.getXmlObject();
                
                File settingsFile = MainClass.resourceManager.getSettingsFile();
                // An existing file is deleted and created again, so it holds only the new
                // settings.
                if(!settingsFile.exists())
                    settingsFile.createNewFile();
                else{
                    settingsFile.delete();
                    settingsFile.createNewFile();
                }
                
                try(FileWriter fw = new FileWriter(settingsFile.getAbsoluteFile());
                    BufferedWriter bw = new BufferedWriter(fw);
                    PrintWriter out = new PrintWriter(bw); ){
                    out.print(settingsXML);
                }
                
                // Settings are applied from the file just written, so what is in memory matches
                // what is on disk.
                String xml = AppDAO.readFile(settingsFile);
                System.out.println("Settings: \n" + xml);
                Settings settings = AppDAO.deserializeSettingsObject(xml);
                BusinessDAO.initSettings(settings);
                String message = "Settings was updated successfully.";
                System.out.println(message);
                controller.appendTextLine(message);
                
                percentDone += 2.5;
                System.out.println("Percent Done: " + percentDone);
                updateProgress(percentDone, 100.0);
            }catch(Exception xcp){
                updateStatus(xcp);
                throw xcp;
            }
        });
    }
    
    /**
     * Mirrors downloadSettings but writes and applies the payment methods list; also worth 2.5
     * points.
     */
    private void downloadPaymentMethods(){
        listOfTasks.add(() -> {
            try{
                XStream xStream = AppDAO.createXStream();
                DortavoURL dortavoURL = new DortavoURL(sync_payment_methods_url);
                dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
                dortavoURL.addProperty("hash", hashedPassword);
                dortavoURL.addXML(userXML);
                dortavoURL.setPutRequest();
                String xmlResponseXML = dortavoURL.getResponse();
                
                HTTPXMLResponse xmlResponse = (HTTPXMLResponse)xStream.fromXML(xmlResponseXML);
                if(xmlResponse.getMessageType().equals("error_message"))
                    throw (Exception)xStream.fromXML(xmlResponse.getXmlObject());
                String paymentMethodsXML = xmlResponse.getXmlObject();
                
                File paymentMethodsFile = MainClass.resourceManager.getPaymentMethodsFile();
                if(!paymentMethodsFile.exists())
                    paymentMethodsFile.createNewFile();
                else{
                    paymentMethodsFile.delete();
                    paymentMethodsFile.createNewFile();
                }
                
                try(FileWriter fw = new FileWriter(paymentMethodsFile.getAbsoluteFile());
                    BufferedWriter bw = new BufferedWriter(fw);
                    PrintWriter out = new PrintWriter(bw); ){
                    out.print(paymentMethodsXML);
                }
                
                String xml = AppDAO.readFile(paymentMethodsFile);
                System.out.println("Payment Methods: \n" + xml);
                List<PaymentMethod> paymentMethods = AppDAO.deserializePaymentMethodsList(xml);
                BusinessDAO.initPaymentMethods(paymentMethods);
                String message = "Payment Methods was updated successfully.";
                System.out.println(message);
                controller.appendTextLine(message);
                
                percentDone += 2.5;
                System.out.println("Percent Done: " + percentDone);
                updateProgress(percentDone, 100.0);
            }catch(Exception xcp){
                updateStatus(xcp);
                throw xcp;
            }
        });
    }
    
    
    /**
     * Queues the inventory import: 5 points after the count, 25 across the download pages and 5
     * across the local inserts.
     */
    private void downloadInventory(){
        listOfTasks.add(() -> {
            try{
                int totalInventoryRecords = getTotalProductRecords();
                percentDone += 5;
                System.out.println("Percent Done: " + percentDone);
                updateProgress(percentDone, 100.0);
                // Example: 40 products gives 0.625 per product, so the pages of 20, 20 and 0 add
                // 12.5, 12.5 and 0, a total of 25.
                double percentFraction = totalInventoryRecords == 0 ? 0 : (25d / totalInventoryRecords);
                downloadInventoryProductsPartly(percentFraction);
            } catch (Exception xcp){
                updateStatus(xcp);
                throw xcp;
            }
        });
    }
    
    /**
     * The response body must be a plain integer; anything else makes Integer.parseInt throw
     * NumberFormatException, which downloadInventory reports and rethrows.
     */
    private int getTotalProductRecords() throws Exception{
        DortavoURL dortavoURL = new DortavoURL(total_products_url);
        dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
        dortavoURL.addProperty("hash", hashedPassword);
        dortavoURL.addXML(userXML);
        dortavoURL.setPutRequest();
        String totalStr = dortavoURL.getResponse();
        int totalProductRecords = Integer.parseInt(totalStr);
        System.out.println("Total Inventory Records: " + totalProductRecords);
        return totalProductRecords;
    }

    /**
     * Pages through the server's inventory 20 records at a time and keeps them all in memory; only
     * then does it replace the local inventory with them.
     */
    private void downloadInventoryProductsPartly(double percentFraction) throws Exception{
        int startingPoint = 0;
        int amount = 20;
        allProducts = new ArrayList<>();
        List<ProductRecord> someProducts;
        // The loop only ends on an empty page or on cancellation, so it always makes one more
        // request than there are full pages, for example offsets 0, 20, 40 and 60 for 45 products.
        do{
            someProducts = downloadPart(startingPoint, amount);
            allProducts.addAll(someProducts);
            String dateStr = DateTimeUtil.getCurrFormattedDate();
            String timeStr = DateTimeUtil.getCurrFormattedTime();
                String message = "Received " + someProducts.size() + 
                        " Inventory Product records successfully on " + dateStr + " - " + timeStr + ".";
                System.out.println(message);
                controller.appendTextLine(message); 
                percentDone += (percentFraction * someProducts.size());
                System.out.println("Percent Done: " + percentDone);
                updateProgress(percentDone, 100.0);
            // Offsets advance by the requested page size and not by the number received, so a
            // short page is still followed by a request at the next offset.
            startingPoint += amount;
        }while(!(someProducts.isEmpty()) && ! cancelled);
        
        // Cancellation is checked before the truncate, so a cancelled run leaves the existing
        // local inventory untouched.
        if(cancelled)
            throw new RuntimeException("Synchronization time out!");
        
            // Any failure during paging throws before this point, so the local table is cleared
            // only once the full download is in hand.
            InventoryDAO.truncateInventoryOnClientApp(ClientAppDAO.runtimeClientApp);
            // Example: 40 downloaded products gives 0.125 per product, and 5 points in total if
            // every insert or update reports success.
            double insertingPercentFraction = (5d / allProducts.size());
            for(ProductRecord product: allProducts){
                try{
                    // Progress advances only when the DAO reports true; a false result is skipped
                    // silently.
                    if(InventoryDAO.insertProduct(product)){
                        String message = "Inventory record ID " + product.getProductid() + " - " + product.getDescription() + " was inserted successfully.";
                        System.out.println(message);
                        controller.appendTextLine(message);
                        
                        percentDone += insertingPercentFraction;
                        System.out.println("Percent Done: " + percentDone);
                        updateProgress(percentDone, 100.0);
                    }
                }catch(SQLIntegrityConstraintViolationException xcp){
                    if(InventoryDAO.updateProduct(product)){
                        String message = "Inventory record ID " + product.getProductid() + " - " + product.getDescription() + " was updated successfully.";
                        System.out.println(message);
                        controller.appendTextLine(message);
                    
                        percentDone += insertingPercentFraction;
                        System.out.println("Percent Done: " + percentDone);
                        updateProgress(percentDone, 100.0);
                    }
                }
            }
            // Refreshes the inventory pane with the data just imported.
            controller.getInventoryPaneController().refreshRecords();
    }
    
    /**
     * The offset goes into the address path and is also sent as the "startingPoint" property,
     * together with the page size as "amount".
     */
    private List<ProductRecord> downloadPart(int startingPoint, int amount) throws IOException{
        DortavoURL dortavoURL = new DortavoURL(UrlPathUtil.appendPathSegment(fetch_inventory_part_url, String.valueOf(startingPoint)));
        try{
            XStream xStream = AppDAO.createXStream();
            dortavoURL.addProperty("userName", UserDAO.currentAppUser.getUserName());
            dortavoURL.addProperty("hash", hashedPassword);
            dortavoURL.addProperty("startingPoint", String.valueOf(startingPoint));
            dortavoURL.addProperty("amount", String.valueOf(amount)); 
            dortavoURL.addXML(userXML);
            dortavoURL.setPutRequest();
            String inventoryXML = dortavoURL.getResponse();
            return (List<ProductRecord>) xStream.fromXML(inventoryXML);
        }catch(IOException | CannotResolveClassException xcp){
            // On 403 or an unreadable response, wait and retry the same part
            if(dortavoURL.getStatusCode() == 403 || xcp instanceof CannotResolveClassException){
                try {
                    Thread.sleep(10000);
                    // Each retry is a new recursive call with the same offset and size, so every
                    // further 403 or unreadable reply waits another ten seconds.
                    return downloadPart(startingPoint, amount);
                }catch(InterruptedException ie){
                    throw xcp;
                }
            }
            throw xcp;
        }
    }
    
    /**
     * Example: 3 pending sales and no other records gives 3 + 10 placeholders = 13 tasks, so each
     * adds 50 / 13, about 3.85 points. The download tasks are not counted because they are queued
     * later.
     */
    private void calculateTasks(){
        int noOfExpectedTasks = listOfTasks.size();
        chunkOfPercent = (50 / (double) noOfExpectedTasks);
    }

    /**
     * Runs only after the server has accepted the upload, so a record is never marked locally
     * before that.
     */
    private interface MarkSynchronized{
        void mark() throws Exception;
    }
    
    /**
     * Sends one upload with the given HTTP method, interprets the server's wrapped reply, and on
     * acceptance marks the record and adds one progress share.
     */
    private void executeTask(DortavoURL dortavoURL, String requestType, MarkSynchronized ms) throws Exception{
        try{
            XStream xStream = AppDAO.createXStream();
            try{
                dortavoURL.executeRequest(requestType);

                System.out.println("Final URL: " + dortavoURL.getResultingAddress());
                String response = dortavoURL.getResponse();
                System.out.println("Response from server: " + response);
                // Every reply is expected to be a serialized HTTPXMLResponse; its message type
                // decides whether the record is accepted.
                HTTPXMLResponse xmlResponse = (HTTPXMLResponse)xStream.fromXML(response);
                String messageType = xmlResponse.getMessageType();
                if(messageType.equals("error_message")){
                    throw (Exception)xStream.fromXML(xmlResponse.getXmlObject());
                }else{
                    // A success reply is logged normally and a warning is logged as a warning; a
                    // reply of any other type still marks the record, only without a log line.
                    if(xmlResponse.getMessageType().equals("success_message"))
                        controller.appendTextLine(xmlResponse.getMessage());
                    else if(xmlResponse.getMessageType().equals("warning_message"))
                        controller.appendWarningLine(xmlResponse.getMessage());

                    // The record is marked before progress advances, so if marking throws, no
                    // share is counted.
                    ms.mark();
                    percentDone += chunkOfPercent; 
                    System.out.println("Percent Done: " + percentDone);
                    updateProgress(percentDone, 100.0); 
                }
            }catch(IOException xcp){
                // Replaces the bare host name message with one that asks the user to check the
                // connection; updateStatus also picks a dedicated alert text for this exception
                // type.
                if(xcp instanceof UnknownHostException)
                    throw new UnknownHostException("Unable to connect to " + xcp.getMessage() + ". Please check your internet connection and try again.");
                // A 403 waits ten seconds and resends the same request; the recursive call then
                // does its own marking and progress update.
                if(dortavoURL.getStatusCode() == 403){
                    try {
                        Thread.sleep(10000);
                        executeTask(dortavoURL, requestType, ms);
                    }catch(InterruptedException ie){
                        throw xcp;
                    }
                }else
                    throw xcp;
            }
        }catch(Exception xcp){
            // Every failure is reported to the pane and the alert before it propagates to call().
            updateStatus(xcp);
            throw xcp;
        }
    }

    /**
     * Writes the exception class, its message and each stack frame to the pane's error lines,
     * beeps, and then shows a modal alert and logs the error.
     */
    private void updateStatus(Exception xcp){
        controller.appendErrorLine("There was an Error called: " + xcp.getClass().getName() + ". Message: " + xcp.getMessage());
        StackTraceElement[] steArray = xcp.getStackTrace();
        for(StackTraceElement ste: steArray){
            controller.appendErrorLine("at " + ste.toString());
        }
            
        Toolkit.getDefaultToolkit().beep();
        // The alert must be shown on the JavaFX application thread, and this method runs on the
        // worker thread.
        Platform.runLater(()->{ 
            String errorMessage;
            if(xcp instanceof UnknownHostException)
                errorMessage = "No internet connection. \nPlease check your network connection and try again";
            else
                errorMessage = "There was an error, please try again.\n" + xcp.getMessage();
            Alert alert = new Alert(Alert.AlertType.ERROR, errorMessage, ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            // The log entry is written only after the user closes the alert.
            XLogger.createLog(xcp, SynchronizationTask.class.getName(), UserDAO.currentAppUser);
        });
    }
    
    /**
     * Used for empty record types; it logs the text and adds one share so the 50 upload points are
     * still reached.
     */
    private SynchronizationTask.TaskItem getNoRecordTask(String info){
        return () -> { 
            controller.appendTextLine(info); 
            percentDone += chunkOfPercent; 
            System.out.println("Percent Done: " + percentDone);
            updateProgress(percentDone, 100.0);
        };
    }
    
    /**
     * Tasks run one at a time in queue order, and the first exception stops the rest. The
     * NoSuchElementException from the second empty queue is the normal completion signal and sets
     * progress to 100.
     */
    @Override
    protected Void call() throws Exception{
        try{
            System.out.println("No of tasks to execute: " + listOfTasks.size());
            // A cancellation ends the loop quietly, before the next task is taken, without the
            // completion line.
            while(! cancelled){
                TaskItem task = listOfTasks.remove();
                task.executeTask();
            }
        }catch(Exception xcp){
            if(xcp instanceof NoSuchElementException){
                controller.appendTextLine("Synchronization Completed!");
                updateProgress(100, 100);
            }else{
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, SynchronizationTask.class.getName(), UserDAO.currentAppUser);
                // Rethrowing makes the JavaFX task end in the failed state.
                throw xcp;
            }
        }
        return null;
    }
    
    /**
     * The flag stops the task loop and inventory paging, and super.cancel() marks the JavaFX task
     * cancelled and may interrupt the worker, so a pending ten-second retry wait ends by
     * rethrowing its original error.
     */
    protected void cancelTask(){
        cancelled = true;
        super.cancel();
    }
    
    /**
     * One queued unit of work; it may throw any exception, and call() treats any exception other
     * than NoSuchElementException as a failure of the whole run.
     */
    public interface TaskItem{    
        void executeTask() throws Exception;
    }
    
    // When the export tasks run out, hands out one task that queues the import tasks
    private final class QueueOfTasks<E extends TaskItem> extends LinkedList<TaskItem>{
        
        /**
         * Ensures the download tasks are queued once, so the second time the queue runs out,
         * remove() throws and the run finishes.
         */
        private boolean importTasksAdded = false;
        
        /**
         * Normally behaves like LinkedList.remove(); the first time the queue runs out, it returns
         * the import-queuing task instead of throwing.
         */
        @Override
        public TaskItem remove(){
            try{
                return super.remove();
            }catch(NoSuchElementException xcp){
                if(!importTasksAdded){
                    importTasksAdded = true;
                    return addAllImportTasks();
                }
                // Runs on an empty queue, so this throws the NoSuchElementException that call()
                // treats as completion.
                return super.remove();
            }
            
        }
        
        /**
         * Queuing is deferred until this task runs, so the four downloads are appended to the
         * empty queue in this order after all uploads have finished.
         */
        private SynchronizationTask.TaskItem addAllImportTasks(){
            return () -> { 
                    downloadSettings();
                    downloadPaymentMethods();
                    downloadCategories();
                    
                    downloadInventory();
            }; 
            
        }

        /**
         * Delegates to LinkedList.clone() with no added behaviour.
         */
        @Override
        public Object clone() {
            return super.clone(); 
        }
        
    }
    
}
