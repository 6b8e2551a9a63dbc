/*
 * Shows a customer's debt history in a table, from a date chosen in a date picker up to now.
 * initialize binds the columns and sets the picker to today, but nothing loads until
 * setSelectedCustomer supplies the customer; after that, each picker action reloads the table. A
 * reload fetches cash records, the business's sales records, invoices and debt history rows for
 * the range. Debt history found by customer id and by name is merged and sorted by time, then all
 * four lists go to DebtHistoryDAO.processDebtHistory, whose result becomes the table's rows.
 */
package com.dortavo.bizblock.customers;

import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.cash.CashDAO;
import com.dortavo.bizblock.cash.CashRecord;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.invoices.InvoiceDAO;
import com.dortavo.bizblock.sales.SalesDAO;
import com.dortavo.bizblock.sales.SalesRecord;
import com.dortavo.bizblock.util.DateTimeUtil;

import java.net.URL;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

public class DebtHistoryDialogController implements Initializable {
    
    @FXML
    private DatePicker datePicker;
    
    @FXML
    private TableView<DebtHistoryPresentation> debtHistoryTable;
    
    @FXML
    private TableColumn<DebtHistoryPresentation, String> invoiceNumberColumn;

    @FXML
    private TableColumn<DebtHistoryPresentation, String> descriptionColumn;

    @FXML
    private TableColumn<DebtHistoryPresentation, String> totalAmountColumn;

    @FXML
    private TableColumn<DebtHistoryPresentation, String> amountPaidColumn;

    @FXML
    private TableColumn<DebtHistoryPresentation, String> amountOwedColumn;

    @FXML
    private TableColumn<DebtHistoryPresentation, String> balanceColumn;
    
    @FXML
    private TableColumn<DebtHistoryPresentation, String> modeOfPaymentColumn;

    @FXML
    private TableColumn<DebtHistoryPresentation, String> dateTimeColumn;

    @FXML
    private TableColumn<DebtHistoryPresentation, String> staffIdColumn;
    
    /**
     * Start of the query range. initialize sets it to the current instant, and changeDate replaces
     * it with the picked day.
     */
    private Date selectedDate;
    
    private Customer selectedCustomer;
    
    /**
     * Rows last shown in the table; each refresh replaces the whole set instead of adding to it.
     */
    private Set<DebtHistoryPresentation> dhpRecords = new TreeSet<>();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            setColumns();
        
            // Setting the value here does not run the picker's action handler; setSelectedCustomer
            // loads the records from this date.
            this.datePicker.setValue(LocalDate.now());
        
            this.datePicker.setOnAction(event -> changeDate());
        
            // Holds the current moment, including its time of day. changeDate later uses
            // Date.valueOf, which gives midnight at the start of the picked day instead.
            this.selectedDate = new Date(new java.util.Date().getTime());
        
        } catch (Exception xcp) {
        }
    }
    
    private void changeDate() {
        LocalDate localDate = this.datePicker.getValue();
        // The picker's value can be null, for example when its text is cleared; the table then
        // keeps the rows it already shows.
        if (localDate == null) {
            return;
        }
        this.selectedDate = Date.valueOf(localDate);
        this.refreshRecords();
    }
    
    /**
     * Precondition: setSelectedCustomer has run. Otherwise getFullName throws, the exception is
     * only printed, and the table stays as it was.
     */
    protected void refreshRecords() {
        try {
            Business business = BusinessDAO.getClientAppBusiness();
            int businessId = business.getId();
            
            // The range is built with the selected date as its start and the moment of the refresh
            // as its end; with the picker on today, the start is today's midnight.
            Calendar beginCal = Calendar.getInstance();
            beginCal.setTime(this.selectedDate);
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(new java.util.Date());
            
            DateTimeUtil.TimeRange tr = DateTimeUtil.getAnyTimeRange(beginCal, endCal);
            
            String customerName = this.selectedCustomer.getFullName();
            String customerId = this.selectedCustomer.getCustomerId();
            
            List<CashRecord> cashRecords = CashDAO.getCashRecordsByTransactionName(businessId, customerName, tr);
            // Sales records are fetched for the whole business in the range; they are not filtered
            // by customer here.
            List<SalesRecord> salesRecords = SalesDAO.getSalesRecords(businessId, tr);
            List<Invoice> invoices = InvoiceDAO.getInvoicesByCustomerName(businessId, customerName, tr);
            List<DebtHistoryRecord> debtHistoryRecords = DebtHistoryDAO.getDebtHistories(businessId, customerId, tr);
            // Debt history is looked up both by customer id and by full name, and the second
            // result is appended to the first list.
            debtHistoryRecords.addAll(DebtHistoryDAO.getDebtHistories(businessId, customerName, tr));
            // Sorting after the merge puts rows oldest first. Without it, all the id matches would
            // come before all the name matches, whatever their times.
            Collections.sort(debtHistoryRecords, (dhr1, dhr2) -> dhr1.getDateTime().compareTo(dhr2.getDateTime()));
            this.dhpRecords = DebtHistoryDAO.processDebtHistory(debtHistoryRecords, salesRecords, cashRecords, invoices, false);
            
            this.debtHistoryTable.getItems().clear();
            
            this.debtHistoryTable.getItems().setAll(this.dhpRecords); 
            
        } catch (Exception xcp) {
            xcp.printStackTrace(System.err);
        }
    }
    
    /**
     * Each PropertyValueFactory name must match a property or getter on DebtHistoryPresentation;
     * for example, invoiceNo reads invoiceNoProperty or getInvoiceNo. A name with no match leaves
     * that column blank and raises no error.
     */
    public void setColumns() {
        this.invoiceNumberColumn.setCellValueFactory(new PropertyValueFactory("invoiceNo"));
        this.descriptionColumn.setCellValueFactory(new PropertyValueFactory("description"));
        this.totalAmountColumn.setCellValueFactory(new PropertyValueFactory("totalAmount"));
        this.amountPaidColumn.setCellValueFactory(new PropertyValueFactory("amountPaid"));
        this.amountOwedColumn.setCellValueFactory(new PropertyValueFactory("amountOwed"));
        this.balanceColumn.setCellValueFactory(new PropertyValueFactory("balance"));
        this.modeOfPaymentColumn.setCellValueFactory(new PropertyValueFactory("mop"));
        this.dateTimeColumn.setCellValueFactory(new PropertyValueFactory("dateTime"));
        this.staffIdColumn.setCellValueFactory(new PropertyValueFactory("staffId"));
        
        // Number, amount and time columns are right aligned and text columns left aligned; the
        // description column keeps the default style.
        this.invoiceNumberColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        this.totalAmountColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        this.amountPaidColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        this.amountOwedColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        this.balanceColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        this.dateTimeColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        this.modeOfPaymentColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        this.staffIdColumn.setStyle("-fx-alignment: CENTER-LEFT;");
    }

    /**
     * Called by the opener after FXML loading, because changeDate reads the picker that initialize
     * sets up; this call loads the first rows.
     */
    protected void setSelectedCustomer(Customer selectedCustomer) {
        this.selectedCustomer = selectedCustomer;
        this.changeDate();
    }
    
}
