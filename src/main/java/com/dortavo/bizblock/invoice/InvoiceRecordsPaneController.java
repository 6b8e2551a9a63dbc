/*
 * Shows one day's invoices in a table. The user can search, export, view, reprint, edit, delete or
 * void them, and the grand total and record count follow whatever is loaded. initialize wires the
 * buttons, sets the columns and loads today's invoices. Each reload goes through
 * refreshTableRecords, which reads the day held in selectedCalDate and replaces invoiceRecords,
 * the list that both search and export read. Deleting or voiding an invoice undoes its effects on
 * inventory and customer debt and writes activity logs. For a cashier, each first waits for an
 * approval result, and the approval callback re-enters deleteRecord or voidInvoiceRecord through
 * fields that carry the invoice number and reason from one call to the next.
 */
package com.dortavo.bizblock.invoice;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.customers.Customer;
import com.dortavo.bizblock.customers.CustomerDAO;
import com.dortavo.bizblock.customers.DebtHistoryDAO;
import com.dortavo.bizblock.customers.DebtHistoryRecord;
import com.dortavo.bizblock.deleted.DeletedRecord;
import com.dortavo.bizblock.deleted.DeletedRecordsDAO;
import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.invoices.InvoiceDAO;
import com.dortavo.bizblock.invoices.InvoiceHistoryDAO;
import com.dortavo.bizblock.invoices.InvoiceHistoryRecord;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.sales.AddNewSalesDialogController;
import com.dortavo.bizblock.sales.EditSalesDialogController;
import com.dortavo.bizblock.sales.InvoiceApprovalClient;
import com.dortavo.bizblock.sales.SalesDAO;
import com.dortavo.bizblock.sales.SalesRecord;
import com.dortavo.bizblock.sales.SalesRecordsPaneController;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.AppUtil;
import com.dortavo.bizblock.util.CustomTableCellGenerator;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.DeletionReasonPrompt;
import com.dortavo.bizblock.util.DimensionSetter;
import com.dortavo.bizblock.util.ExportUtil;
import com.dortavo.bizblock.util.StringManipulator;
import com.dortavo.bizblock.util.TableConstants;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class InvoiceRecordsPaneController implements Initializable
{	
    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField searchInvoiceTF;
    
    @FXML
    private Button newRecordBtn;
        
    @FXML
    private Button editRecordBtn;
    
    @FXML
    private Button deleteBtn;
    
    @FXML
    private Button voidInvoiceBtn;
    
    @FXML
    private Button exportButton;
    
    @FXML
    private Button viewDetailsBtn;
    
    @FXML
    private Button reprintInvoiceBtn;
    
    @FXML
    private TableView<Invoice> invoiceTable;
    /**
     * Set by the deletion approval callback when the result is APPROVED. deleteRecord consumes it
     * (sets it back to null) the next time the cashier deletes that same invoice, and only then
     * skips the previous-date authorization check.
     */
    private String approvedInvoiceDeletion;
    /**
     * Set when the approval service answered NOT_REQUIRED. deleteRecord consumes it once and lets
     * the cashier continue, but the authorization check still runs because no approval was
     * granted.
     */
    private String approvalCheckPassedInvoiceDeletion;
    /**
     * Invoice number whose deletion request still awaits a result. While it matches, repeated
     * delete clicks on that invoice return without sending a second request. The callback clears
     * it before looking at the result.
     */
    private String pendingInvoiceDeletion;
    /**
     * Reason typed for the invoice in pendingDeletionInvoiceNo, kept so the automatic re-entry
     * after approval does not prompt again. It is dropped on cancel, refusal, rejection, success
     * or when another invoice is selected.
     */
    private String pendingDeletionReason;
    /**
     * Pairs with pendingDeletionReason: a stored reason is reused only while the selected invoice
     * number equals this value.
     */
    private String pendingDeletionInvoiceNo;
    
    /**
     * Void counterpart of approvedInvoiceDeletion. It is set on an APPROVED result and consumed by
     * the next voidInvoiceRecord call for that invoice, and only that call skips the authorization
     * check.
     */
    private String approvedInvoiceVoid;
    /**
     * Set on a NOT_REQUIRED void result and consumed once. The authorization check still decides
     * afterwards.
     */
    private String approvalCheckPassedInvoiceVoid;
    /**
     * Invoice whose void request is waiting. While it is set, the void button and the table are
     * disabled, and a click on that invoice sends no new request.
     */
    private String pendingInvoiceVoid;
    /**
     * Reason for the void in progress. It has no separate invoice-number field. It survives only
     * while the selected invoice equals the pending, approved or check-passed void number, and it
     * is written to the sales lines, the invoice, its history and the log.
     */
    private String pendingVoidReason;
    // The invoice whose customer debt a void already reversed, so a retry after a later step
    // failed does not reverse it again.
    private String debtReversedInvoiceVoid;
    /**
     * Waiting dialog for a deletion request, held in a field so the callback can close it. The
     * void flow keeps its own waiting dialog in a local variable instead.
     */
    private Alert invoiceApprovalWaitingAlert;
    
    @FXML
    private TableColumn<Invoice, Number> serialNumberColumn;
    @FXML
    private TableColumn<Invoice, String> invoiceNumberColumn;
    @FXML
    private TableColumn<Invoice, String> customerNameColumn;
    @FXML
    private TableColumn<Invoice, String> customerAddressColumn;
    @FXML
    private TableColumn<Invoice, String> customerPhoneNumberColumn;
    @FXML
    private TableColumn<Invoice, Number> totalAmountColumn;
    @FXML
    private TableColumn<Invoice, Number> amountPaidColumn;
    @FXML
    private TableColumn<Invoice, Number> discountColumn;
    @FXML
    private TableColumn<Invoice, Number> balanceColumn;
    @FXML
    private TableColumn<Invoice, String> modeOfPaymentColumn;
    @FXML
    private TableColumn<Invoice, String> staffIDColumn;
    
    @FXML
    private TableColumn<Invoice, Date> timeColumn;
    
    @FXML
    private TableColumn<Invoice, Date> dateEditedColumn;
    @FXML
    private TableColumn<Invoice, Boolean> voidedColumn;
    @FXML
    private TableColumn<Invoice, Boolean> synchronizedColumn;
    
    @FXML
    private DatePicker datePicker;
    
    @FXML
    private TextField grandTotalTF;
    
    @FXML
    private TextField recordsCountTF;
    
    /**
     * Most recent add and edit dialog stages. Each opening replaces the earlier reference.
     */
    private Stage addNewSalesDialog;
    private Stage editSalesDialog;
    /**
     * Day being shown. changeDate moves it to the start of the picked day, and refreshTableRecords
     * turns it into that day's time range.
     */
    private Calendar selectedCalDate;
    
    /**
     * One generator shared by the four amount columns for currency-formatted cells.
     */
    private CustomTableCellGenerator<Invoice, Number> ctcg = 
            new CustomTableCellGenerator<>();
    
    /**
     * Invoices of the selected day as last loaded. Search builds a filtered list from it without
     * changing it, and export reads it directly, so neither ever goes beyond that one day.
     */
    private List<Invoice> invoiceRecords = new ArrayList<>();
    
    /**
     * Sales pane this controller works with. It is handed to the add and edit dialogs, whose FXML
     * is located next to its class.
     */
    private SalesRecordsPaneController salesRecordsPaneController;
    /**
     * Last invoice preview window. Each view replaces the reference, and an earlier window stays
     * open.
     */
    private Stage invoiceViewStage;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // Initialize DimensionSetter class to adjust component dimensions.
        DimensionSetter<Invoice> ds = new DimensionSetter<>();
        ds.setTableView(invoiceTable);
        ds.setToolBar(toolBar);
        ds.setAllDimensions();
       
        // Initialize the selected date to this day.
        selectedCalDate = Calendar.getInstance();
        
        //Initialize newRecordBtn event handler.
        newRecordBtn.setOnAction((ActionEvent event) -> 
                {
                    showNewSalesDialog();
                });
        
        //Initialize editRecordBtn event handler.
        editRecordBtn.setOnAction((ActionEvent event) -> 
                {
                    showEditSalesDialog();
                });
        
        // Initialize the TableView columns.
        setColumns();
        
        // Populate the table with invoice records
        refreshRecords();
        
        // Populate date picker with today's date.
        datePicker.setValue(LocalDate.now());
        // selectedCalDate was set to now before refreshRecords read it. The picker is given
        // today's date before this handler exists, so setting that value starts no second load.
        // Each later pick goes through changeDate.
        datePicker.setOnAction((ActionEvent event) -> 
                {
                    changeDate();
                });
        
        /*
        Initialize searchInvoiceTF event handler that handles 
        user input on the search Text filed.
        */
        searchInvoiceTF.setOnKeyReleased((KeyEvent keyEvent) -> 
                {
                    //Filter the data in the TableView
                    searchRecords();
                });
         // The void, delete, view and reprint actions each act on the row selected at click time.
         // Each shows a prompt when no row is selected.
         voidInvoiceBtn.setOnAction(event -> voidInvoiceRecord());
        deleteBtn.setOnAction(event -> deleteRecord());
        viewDetailsBtn.setOnAction(event -> viewInvoiceDetails());
        reprintInvoiceBtn.setOnAction(event -> reprintSelectedInvoice());

        //Initialize the exportButton event handler.
        exportButton.setOnAction((export) ->
                {
                    // Export takes the whole loaded day, whatever the search box is currently
                    // filtering.
                    exportAsPdf();
                });
    }
    
    /**
     * Handles the event where newRecordBtn is clicked.
     */
    private void showNewSalesDialog()
    {
        try
        {
            // getResource looks for AddNewSalesDialog.fxml next to the sales pane controller's
            // class, so salesRecordsPaneController must be set before this button is used.
            FXMLLoader loader = new FXMLLoader(salesRecordsPaneController.
                    getClass().getResource("AddNewSalesDialog.fxml"));
            
            Parent root = loader.load();
            
            Scene scene = new Scene(root);
                        
            // Get the controller for the new stage
            AddNewSalesDialogController addNewSalesDialogController = 
                    loader.getController();
            
            addNewSalesDialogController.setSalesRecordsPaneController(
                    salesRecordsPaneController);
            
            addNewSalesDialogController.setInvoiceRecordsPaneController(this);
            
            // Clear the invoice number field of the dialog.
            addNewSalesDialogController.clearInvoiceNumberTextField();
            
            addNewSalesDialog = new Stage();
            addNewSalesDialog.setTitle("Add new sales records");
            AppUtil.setStageIcon(addNewSalesDialog);
            // APPLICATION_MODAL with showAndWait blocks input to other windows, and blocks this
            // method until the dialog closes.
            addNewSalesDialog.initModality(Modality.APPLICATION_MODAL);
            addNewSalesDialog.initOwner(root.getScene().getWindow());
            addNewSalesDialog.setScene(scene);
            addNewSalesDialog.sizeToScene();
            addNewSalesDialog.setResizable(false);
            addNewSalesDialog.showAndWait();
        }
        
        catch(IOException xcp)
        {
            // A missing or unreadable FXML file lands here: the user sees the message, the stack
            // trace goes to stderr and a log entry is created.
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), 
                    ButtonType.OK);
            
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            
            XLogger.createLog(xcp, SalesRecordsPaneController.
                    class.getName(), UserDAO.currentAppUser);
        }
    }
    
    /**
     * Stage to Edit sales records
     */
    private void showEditSalesDialog()
    {
        Invoice invoice = invoiceTable.getSelectionModel().getSelectedItem();

        if(invoice == null)
        {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.INFORMATION,
                                    "Please select the invoice that you want to edit.",
                                    ButtonType.OK);

            alert.showAndWait();
            return;
        }

        // First check against the table row. The stored copy is checked again below because the
        // row may be out of date, for example if the invoice was voided after the table last
        // loaded.
        if(invoice.isVoided())
        {
            AppUtil.showErrorAlert("Voided invoice", "A voided invoice cannot be edited.");
            return;
        }

        try
        {
            int businessId = BusinessDAO.getClientAppBusiness().getId();
            // Reloaded by business id and invoice number so the dialog starts from the stored
            // values rather than the table row.
            Invoice storedInvoice = InvoiceDAO.getInvoice(businessId, invoice.getInvoiceNo());
            if(storedInvoice == null)
            {
                // A missing invoice becomes an exception so the catch below shows and logs it.
                throw new IllegalStateException("The selected invoice could not be loaded.");
            }
            if(storedInvoice.isVoided())
            {
                AppUtil.showErrorAlert("Voided invoice", "A voided invoice cannot be edited.");
                return;
            }

            // Unlike view and reprint, initInvoiceItems is not called before the FXInvoice is
            // handed to the dialog.
            FXInvoice fxInvoice = convertToFXInvoice(storedInvoice);

            FXMLLoader loader = new FXMLLoader(salesRecordsPaneController.
                    getClass().getResource("EditSalesDialog.fxml"));

            Parent root = loader.load();

            Scene scene = new Scene(root);

            //Get the EditSalesDialogController
            EditSalesDialogController editSalesDialogController =
                    loader.getController();

            editSalesDialogController.setSalesRecordsPaneController(
                    salesRecordsPaneController);

            editSalesDialogController.setInvoice(fxInvoice);

            editSalesDialog = new Stage();
            editSalesDialog.setTitle("Edit sales records");
            AppUtil.setStageIcon(editSalesDialog);
            editSalesDialog.initModality(Modality.APPLICATION_MODAL);
            editSalesDialog.initOwner(root.getScene().getWindow());
            editSalesDialog.setScene(scene);
            editSalesDialog.sizeToScene();
            editSalesDialog.setResizable(false);
            editSalesDialog.showAndWait();
            // showAndWait returns only once the edit dialog closes, so this reload picks up
            // whatever the dialog saved.
            refreshRecords();
        }
        catch(Exception xcp)
        {
            // Any failure is shown, printed and logged, whether from the lookup, the FXML load or
            // the dialog itself, and the table is then not reloaded.
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(),
                                    ButtonType.OK);

            alert.showAndWait();
            xcp.printStackTrace(System.err);

            XLogger.createLog(xcp, InvoiceRecordsPaneController.
                    class.getName(), UserDAO.currentAppUser);
        }
    }

    /**
     * Copies a stored Invoice field by field onto a new FXInvoice for the edit dialog and for HTML
     * rendering. The argument must not be null, because every line dereferences it.
     */
    private FXInvoice convertToFXInvoice(Invoice invoice)
    {
        FXInvoice fXInvoice = new FXInvoice();
        fXInvoice.setSerialNumber(invoice.getSerialNumber());
        fXInvoice.setBusinessId(invoice.getBusinessId());
        fXInvoice.setCustomerName(invoice.getCustomerName());
        fXInvoice.setCustomerAddress(invoice.getCustomerAddress());
        fXInvoice.setCustomerPhoneNumber(invoice.getCustomerPhoneNumber());
        fXInvoice.setInvoiceNo(invoice.getInvoiceNo());
        fXInvoice.setDateCreated(invoice.getDateCreated());
        fXInvoice.setDateEdited(invoice.getDateEdited());
        fXInvoice.setStaffId(invoice.getStaffId());
        fXInvoice.setTotalAmount(invoice.getTotalAmount());
        fXInvoice.setAmountPaid(invoice.getAmountPaid());
        fXInvoice.setDiscount(invoice.getDiscount());
        fXInvoice.setBalance(invoice.getBalance());
        fXInvoice.setNetProfit(invoice.getNetProfit());
        fXInvoice.setModeOfPayment(invoice.getModeOfPayment());
        fXInvoice.setTax(invoice.getTax());
        fXInvoice.setVoucher(invoice.isVoucher());
        fXInvoice.setVoided(invoice.isVoided());
        // The List overload sets Invoice's own item list; getInvoiceItems of the FXInvoice still
        // returns its own, empty, observable list.
        fXInvoice.setInvoiceItems(invoice.getInvoiceItems());
        return fXInvoice;
    }
    
     /**
     * Determines what happens when the <code>datePicker</code>'s value changes.
     */
    private void changeDate()
    { 
        // The picked date becomes midnight of that day in the system time zone. Date.from gives
        // that instant, and refreshTableRecords later derives the day's range from it.
        LocalDate localDate = datePicker.getValue();
        Instant instant = Instant.from(localDate.atStartOfDay(ZoneId.systemDefault()));
       
        Date date = Date.from(instant);
        
        // The same Calendar object is updated rather than replaced, so the reference set in
        // initialize stays the one in use.
        selectedCalDate.setTime(date);
        
        // Load only the invoices of the selected date (or day).
        refreshTableRecords();
    }
    
    /**
     * Loads the invoices of the selected day and populates the TableView with
     *  them.
     */
    private void refreshTableRecords()
    {
        try
        {
            // The business is fetched on every reload, and its id scopes the invoice query.
            Business business = BusinessDAO.getClientAppBusiness();

            //Get business id
            int businessId = business.getId();
            // Get the start time and end time of the day (or date)
            DateTimeUtil.TimeRange tr = DateTimeUtil.getDayTimeRange(selectedCalDate);
           
            //Load all invoices that were created this day
            invoiceRecords = InvoiceDAO.getInvoices(businessId, tr);

            // Voided invoices stay in the table but are left out of the total. Example: totals of
            // 1,000, 2,500 (voided) and 500 give a grand total of 1,500.
            double grandTotal = 0;

            for(Invoice invoice : invoiceRecords)
            {
                if(!invoice.isVoided())
                {
                    grandTotal += invoice.getTotalAmount();
                }
            }

            /*
            Display grandTotal in grandTotalTF. Use
            StringManipulator class to format grandTotal.
            */
            grandTotalTF.setText("Grand Total: " + 
                    StringManipulator.formatCurrencyValue(grandTotal));

            /*
            This call is very important. It allows you to clear all previous 
            items from the table before the latest set of items (that is, the 
            updated items list) is added. If that code is not added, every
            time the items are refreshed, it will add the items in the updated
            list to the old items without removing the latter. This will lead
            to item duplication. So, your table will look like
            
            A
            B
            C
            A
            B
            C
            A
            B
            C
            …
            
            */
            invoiceTable.getItems().clear();

            //Then display the items in the table
            invoiceTable.getItems().setAll(invoiceRecords);

            // The count includes voided invoices. Example: 0 invoices leave the field empty, 1
            // shows "1 Record" and 7 shows "7 Records".
            int noOfRecords = invoiceRecords.size();

            String recordsCount = noOfRecords > 0 ? (noOfRecords == 1 ?
                                  (noOfRecords + " Record") :(noOfRecords + " Records"))
                                  :
                                  "";
            
            recordsCountTF.setText(recordsCount);
        }
        catch(Exception xcp)
        {
            // Load failures are shown to the user, printed and logged, and the method returns
            // without rethrowing.
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), 
                    ButtonType.OK);
            
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            
            XLogger.createLog(xcp, SalesRecordsPaneController.
                    class.getName(), UserDAO.currentAppUser);
        }
    }
    
     /**
      * Public so other code can ask for a reload. With text in the search box it does nothing, so
      * an active filter is not replaced by the full day. Whitespace-only text counts as empty.
      */
     public void refreshIfSearchIsEmpty()
    {
        //If the search box is empty
        if(searchInvoiceTF.getText().trim().isEmpty())
        {
            refreshRecords();
        }
    }
    
    /**
     * Retrieves the invoices of the selected day and populates the table with 
     * that data.
     */
    public void refreshRecords()
    {
        // Delegates to refreshTableRecords, which reloads the day and shows all of it even if
        // search text is still present.
        refreshTableRecords();
    }
    
    /**
     * Initializes the columns available in the <tt>invoiceTable</tt>.
     */
    private void setColumns()
    {
        //Highlight the background of voided invoices
        invoiceTable.setRowFactory(tbl -> new TableRow<Invoice>() {
                @Override
                protected void updateItem(Invoice invoice, boolean empty)
                {
                    // super.updateItem must run first. Rows are reused, so the style is reset to
                    // empty for rows that are empty or not voided; otherwise a recycled row would
                    // keep the highlight.
                    super.updateItem(invoice, empty);
                    setStyle(!empty && invoice != null && invoice.isVoided()
                                     ? "-fx-background-color: #f56f42;"
                                     : "");
                }
            });

        // PropertyValueFactory finds each name by reflection: it tries a nameProperty() method,
        // then the getter (getName, or isName for booleans). Renaming an Invoice accessor leaves
        // its column empty without an error.
        serialNumberColumn.setCellValueFactory(new PropertyValueFactory<>("serialNumber"));
        invoiceNumberColumn.setCellValueFactory(new PropertyValueFactory<>("invoiceNo")); 
        customerNameColumn.setCellValueFactory(new PropertyValueFactory<>("customerName")); 
        customerAddressColumn.setCellValueFactory(new PropertyValueFactory<>("customerAddress")); 
        customerPhoneNumberColumn.setCellValueFactory(new PropertyValueFactory<>("customerPhoneNumber")); 
        totalAmountColumn.setCellValueFactory(new PropertyValueFactory<>("totalAmount")); 
        amountPaidColumn.setCellValueFactory(new PropertyValueFactory<>("amountPaid")); 
        discountColumn.setCellValueFactory(new PropertyValueFactory<>("discount")); 
        balanceColumn.setCellValueFactory(new PropertyValueFactory<>("balance"));
        modeOfPaymentColumn.setCellValueFactory(new PropertyValueFactory<>("modeOfPayment"));
        staffIDColumn.setCellValueFactory(new PropertyValueFactory<>("staffId"));
        timeColumn.setCellValueFactory(new PropertyValueFactory<>("dateCreated"));
        dateEditedColumn.setCellValueFactory(new PropertyValueFactory<>("dateEdited"));
        voidedColumn.setCellValueFactory(new PropertyValueFactory<>("voided"));
        // Shows the flag as text: true gives VOIDED, false or null gives Active, and an empty row
        // shows nothing.
        voidedColumn.setCellFactory(column -> new TableCell<Invoice, Boolean>()
        {
            @Override
            protected void updateItem(Boolean voided, boolean empty)
            {
                super.updateItem(voided, empty);
                setText(empty ? null : Boolean.TRUE.equals(voided) ? "VOIDED" : "Active");
            }
        });
        // The property name keeps the model's spelling. It must match the Invoice accessor for
        // this column to fill.
        synchronizedColumn.setCellValueFactory(new PropertyValueFactory<>("synkronized"));
                
        //Set alignment for columns
        serialNumberColumn.setStyle("-fx-alignment: CENTER-RIGHT;"); 
        invoiceNumberColumn.setStyle("-fx-alignment: CENTER-RIGHT;"); 
        totalAmountColumn.setStyle("-fx-alignment: CENTER-RIGHT;"); 
        amountPaidColumn.setStyle("-fx-alignment: CENTER-RIGHT;"); 
        discountColumn.setStyle("-fx-alignment: CENTER-RIGHT;"); 
        balanceColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        timeColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        dateEditedColumn.setStyle("-fx-alignment: CENTER-RIGHT;");        

        // The factory lambda runs for each cell the table creates, asking the shared generator for
        // a currency-formatted cell every time.
        totalAmountColumn.setCellFactory((param) -> ctcg.getCurrencyCell());
        amountPaidColumn.setCellFactory((param) -> ctcg.getCurrencyCell());
        discountColumn.setCellFactory((param) -> ctcg.getCurrencyCell());
        balanceColumn.setCellFactory((param) -> ctcg.getCurrencyCell());
        
        // Display the creation time formatted
        timeColumn.setCellFactory((TableColumn<Invoice, Date> param) -> new TableCell<Invoice, Date>() {
            @Override
            protected void updateItem(Date date, boolean empty) {
                super.updateItem(date, empty);
                // A null date leaves the cell blank instead of reaching the formatter.
                if (empty || date == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(DateTimeUtil.getFormattedTime(date));
                }
            }
        });
        
        // Format the synchronized status to apply color styles
        synchronizedColumn.setCellFactory((TableColumn<Invoice, Boolean> param) -> new TableCell<Invoice, Boolean>() {
            @Override
            protected void updateItem(Boolean synkronized, boolean empty) {
                super.updateItem(synkronized, empty);
                if (empty || synkronized == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // The cell value only chooses between blank and text. The status itself is
                    // read again from the row's Invoice, and a missing row item falls into the Not
                    // Synchronized branch.
                    Invoice inv = this.getTableRow().getItem();
                    if (inv != null && inv.isSynkronized()) {
                        setTextFill(Color.DARKGREEN);
                        setText("Synchronized");
                    } else {
                        setTextFill(Color.DARKRED);
                        setText("Not Synchronized");
                    }
                }
            }
        });
    }
    
    /**
     * Filters the table based on the text in the searchInvoiceTF field.
     */
    private void searchRecords()
    {
        // Matching is a case-insensitive substring test over the loaded day only. Empty text
        // matches every invoice, because contains("") is true, which restores the full list.
        String searchText = searchInvoiceTF.getText().trim().toLowerCase();
        List<Invoice> filteredList = new ArrayList<>();

        for(Invoice inv : invoiceRecords)
        {
            String sn = inv.getSerialNumber().toLowerCase();
            String in = inv.getInvoiceNo().toLowerCase();
            String cn = inv.getCustomerName().toLowerCase();
            String ca = inv.getCustomerAddress().toLowerCase();
            String pn = inv.getCustomerPhoneNumber().toLowerCase();
            String si = inv.getStaffId().toLowerCase();
            String mop = inv.getModeOfPayment().toLowerCase();
            // Amounts are matched by their String.valueOf form. Example: 1500.0 becomes "1500.0",
            // so "1500" and "00.0" match but "1,500" does not.
            double ta = inv.getTotalAmount();
            double ap = inv.getAmountPaid();
            double di = inv.getDiscount();
            double bal = inv.getBalance();

            if(sn.contains(searchText) || in.contains(searchText) || cn.contains(searchText) ||
                    ca.contains(searchText) || pn.contains(searchText) || si.contains(searchText) ||
                    mop.contains(searchText) || String.valueOf(ta).contains(searchText) ||
                    String.valueOf(ap).contains(searchText) || String.valueOf(di).contains(searchText) ||
                    String.valueOf(bal).contains(searchText))
            {
                filteredList.add(inv);
            }
        }

        //Display result in the TableView
        invoiceTable.getItems().clear();
        // Only the table changes. invoiceRecords keeps the whole day, so the next search starts
        // again from all of it.
        invoiceTable.getItems().setAll(filteredList);
    }
    
    /**
     * Deletes the currently selected item in the <code>invoiceTable</code>.
     */
    private void deleteRecord()
    { 
        //Get selected item
        Invoice invoice = invoiceTable.getSelectionModel().getSelectedItem();

        if(invoice != null)
        {
            // A voided invoice is refused before any reason is asked for.
            if(invoice.isVoided())
            {
                AppUtil.showErrorAlert("Invoice already voided",
                                       "A voided invoice cannot be deleted.");
                return;
            }

            // A stored reason belongs to one invoice number. Selecting a different invoice drops
            // it, while the re-entry after approval finds the same number and reuses it.
            if(!invoice.getInvoiceNo().equals(pendingDeletionInvoiceNo))
            {
                pendingDeletionReason = null;
                pendingDeletionInvoiceNo = invoice.getInvoiceNo();
            }

            String deletionReason = pendingDeletionReason;
            // A null reply from the prompt ends the delete with nothing stored.
            if(deletionReason == null)
            {
                deletionReason = DeletionReasonPrompt.request("invoice '" + invoice.getInvoiceNo() + "'");
                if(deletionReason == null)
                {
                    return;
                }
                pendingDeletionReason = deletionReason;
            }

            String invoiceNoForApproval = invoice.getInvoiceNo();
            boolean approvalGranted = false;
            // Cashier gate. Example: the first click on invoice A sends a request and returns. The
            // APPROVED callback sets approvedInvoiceDeletion to A and calls this method again,
            // which consumes the value, sets approvalGranted and goes on. A NOT_REQUIRED result is
            // consumed the same way but leaves approvalGranted false. Users who are not cashiers
            // skip this block.
            if(InvoiceApprovalClient.isCurrentUserCashier())
            {
                if(invoiceNoForApproval.equals(approvedInvoiceDeletion))
                {
                    approvalGranted = true;
                    approvedInvoiceDeletion = null;
                }
                else if(invoiceNoForApproval.equals(approvalCheckPassedInvoiceDeletion))
                {
                    approvalCheckPassedInvoiceDeletion = null;
                }
                else
                {
                    // While a request for this invoice is outstanding, further clicks return
                    // without a second request.
                    if(!invoiceNoForApproval.equals(pendingInvoiceDeletion))
                    {
                        requestInvoiceDeletionApproval(invoice, deletionReason);
                    }
                    return;
                }
            }

            // The deletion timestamp is taken here, before the confirmation dialog, and every
            // DeletedRecord written below uses it.
            Calendar cal = Calendar.getInstance();
            /*
            Without an approval, the record may only be deleted if the user is
            authorized to edit it; otherwise records from a previous date are
            refused.
            */
            if(approvalGranted || EditSalesDialogController.isAuthorizedToEdit(invoice))
            {
                try
                {
                    int businessId = BusinessDAO.getClientAppBusiness().getId();

                    String invoiceNo = invoice.getInvoiceNo();

                    //Load all sales associated with the selected invoice record
                    List<SalesRecord> invoiceSalesRecords = SalesDAO.getSalesRecords(businessId,
                                                                invoiceNo);

                    Toolkit.getDefaultToolkit().beep();
                    Alert alert = new Alert(Alert.AlertType.WARNING,
                            "Are you sure you want to delete the invoice record " + 
                                    invoice.getInvoiceNo(), ButtonType.OK, ButtonType.CANCEL);
                    
                    alert.setTitle("Confirm");
                    Optional<ButtonType> result = alert.showAndWait();

                    // Only OK proceeds. Any other answer goes to the else branch, which forgets
                    // the reason.
                    if(result.get() == ButtonType.OK)
                    {
                        String staffId = UserDAO.currentAppUser.getUserName();
                        // If invoice has debt, then...
                        if(invoice.getBalance() != 0)
                        {
                            // Debt history is touched only for a non-zero balance, and only if a
                            // record exists for this invoice number. When its delete succeeds, the
                            // invoice balance is subtracted from the customer's debt. Example: a
                            // balance of 1,200 on a debt of 3,000 leaves 1,800.
                            DebtHistoryRecord debtHistoryRecord = 
                                    DebtHistoryDAO.getDebtHistoryOrNull(businessId, invoiceNo);

                            if(debtHistoryRecord != null)
                            {
                                // If debtHistoryRecord is synchronized, then...
                                if(debtHistoryRecord.isSynkronized())
                                {
                                    // A record already synchronized is serialized with XStream and
                                    // saved as a DeletedRecord tagged with its table before the
                                    // local delete. An unsynchronized one is deleted without that
                                    // copy.
                                    String debtHistoryRecordXML = new XStream().toXML(debtHistoryRecord);

                                    //Store debtHistoryRecordXML in a DeletedRecord object
                                    List<DeletedRecord> deletedRecords = new ArrayList<>();
                                    DeletedRecord deletedRecord = new DeletedRecord();
                                    deletedRecord.setBusinessId(businessId);
                                    deletedRecord.setDateTimeDeleted(cal.getTime());
                                    deletedRecord.setDeletedBy(staffId);
                                    deletedRecord.setRecordData(debtHistoryRecordXML);
                                    deletedRecord.setRecordTable(TableConstants.DEBT_HISTORY.toString());
                                    deletedRecords.add(deletedRecord);

                                    //Insert deletedRecords into DeletedRecords table
                                    DeletedRecordsDAO.insertDeletedRecords(deletedRecords);
                                }

                                // Accounting: Delete the DebtHistoryRecord record
                                if(DebtHistoryDAO.deleteDebtHistory(debtHistoryRecord.getDebtHistoryId()))
                                {
                                    Customer customer = CustomerDAO.getCustomer(debtHistoryRecord.getBusinessId(),
                                            debtHistoryRecord.getCustomerid());
                                    customer.setDebt(customer.getDebt() - invoice.getBalance());
                                    CustomerDAO.updateCustomerDebt(customer);
                                }
                            }
                        }

                        // If invoice is synchronized, then...
                        if(InvoiceDAO.isSynchronized(invoice.getBusinessId(), invoice.getInvoiceNo()))
                        {
                            // Synchronization is looked up in the store by business id and invoice
                            // number. The archived XML is the table row as loaded.
                            String invoiceRecordXML = new XStream().toXML(invoice);

                            //Store invoiceRecordXML in a DeletedRecord object
                            List<DeletedRecord> deletedRecords = new ArrayList<>();
                            DeletedRecord deletedRecord = new DeletedRecord();
                            deletedRecord.setBusinessId(invoice.getBusinessId());
                            deletedRecord.setDateTimeDeleted(cal.getTime());
                            deletedRecord.setDeletedBy(staffId);
                            deletedRecord.setRecordData(invoiceRecordXML);
                            deletedRecord.setRecordTable(TableConstants.INVOICE_RECORDS.toString());
                            deletedRecords.add(deletedRecord);

                            //Insert deletedRecords into DeletedRecords table
                            DeletedRecordsDAO.insertDeletedRecords(deletedRecords);
                        }

                        // Accounting: Delete the InvoiceRecord
                        if(InvoiceDAO.deleteInvoice(invoice))
                        {
                            // Sales lines are removed only after deleteInvoice reports success. If
                            // it returns false, nothing below runs and the stored reason stays, so
                            // another try on the same invoice reuses it.
                            for(SalesRecord salesRecord : invoiceSalesRecords)
                            {
                                /*
                                If salesRecord is synchronized, convert it to XML and store 
                                in the DeletedRecords table.
                                */
                                System.out.println("Check to see if SalesRecord is synchronized");
                                // Both branches delete the line, add its quantity back to the
                                // product in the unit it was sold in, and log the reason. The
                                // synchronized branch also archives the line first.
                                if(SalesDAO.isSynchronized(salesRecord))
                                {
                                    String salesRecordXML = new XStream().toXML(salesRecord);

                                    //Store salesRecordXML in a DeletedRecord object
                                    List<DeletedRecord> deletedRecords = new ArrayList<>();
                                    DeletedRecord deletedRecord = new DeletedRecord();
                                    deletedRecord.setBusinessId(salesRecord.getBusinessId());
                                    deletedRecord.setDateTimeDeleted(cal.getTime());
                                    deletedRecord.setDeletedBy(staffId);
                                    deletedRecord.setRecordData(salesRecordXML);
                                    deletedRecord.setRecordTable(TableConstants.SALES_RECORDS.toString());
                                    deletedRecords.add(deletedRecord);

                                    //Insert deletedRecords into DeletedRecords table
                                    DeletedRecordsDAO.insertDeletedRecords(deletedRecords);

                                    // Accounting: Delete salesRecord from Sales table
                                    SalesDAO.deleteSalesRecord(salesRecord);

                                    // Inventory: Undo quantity deduction for product sold
                                    ProductRecord product = InventoryDAO.getProduct(salesRecord.getBusinessId(),
                                            salesRecord.getProductid());

                                    // The product is read fresh, increased by the sold quantity in
                                    // the sale's unit, then written back.
                                    product.addQuantity(salesRecord.getUnit(), salesRecord.getQuantity());

                                    InventoryDAO.updateProductQuantity(product);
                                    
                                    String details = "Deleted sales record '" +
                                                     salesRecord.getTransactionDescription() +
                                                     "' (ID: " + salesRecord.getSerialNumber() + ") while deleting invoice '" +
                                                     invoiceNo + "'. Reason: " + deletionReason;

                                    XLogger.createLog("Activity Log", SalesRecordsPaneController.
                                            class.getName(), UserDAO.currentAppUser, details, salesRecord);
                                }
                                else
                                {
                                    // Accounting: Delete salesRecord from Sales table
                                    SalesDAO.deleteSalesRecord(salesRecord);

                                    // Inventory: Undo quantity deduction for product sold
                                    ProductRecord product = InventoryDAO.getProduct(salesRecord.getBusinessId(), 
                                        salesRecord.getProductid());

                                    product.addQuantity(salesRecord.getUnit(), salesRecord.getQuantity());

                                    InventoryDAO.updateProductQuantity(product);
                                    
                                    String details = "Deleted sales record '" +
                                                     salesRecord.getTransactionDescription() +
                                                     "' (ID: " + salesRecord.getSerialNumber() + ") while deleting invoice '" +
                                                     invoiceNo + "'. Reason: " + deletionReason;

                                    XLogger.createLog("Activity Log", SalesRecordsPaneController.
                                            class.getName(), UserDAO.currentAppUser, details, salesRecord);
                                }
                            }
                            // The invoice log entry follows all sales lines. The table is then
                            // reloaded and the reason state cleared, so the next delete prompts
                            // anew.
                            String invoiceDetails = "Deleted invoice '" + invoiceNo +
                                                    "' (ID: " + invoice.getSerialNumber() + "). Reason: " + deletionReason;

                            XLogger.createLog("Activity Log", InvoiceRecordsPaneController.
                                    class.getName(), UserDAO.currentAppUser, invoiceDetails);

                            //Update data in the table
                            refreshRecords(); 
                            pendingDeletionReason = null;
                            pendingDeletionInvoiceNo = null;
                        }
                    }
                    else
                    {
                        // Cancelling ends this request and forgets the reason.
                        alert.close();
                        pendingDeletionReason = null;
                        pendingDeletionInvoiceNo = null;
                    }
                }
                catch(Exception xcp)
                {
                    // An exception keeps pendingDeletionReason, so another attempt on the same
                    // invoice skips the reason prompt.
                    Toolkit.getDefaultToolkit().beep();
                    Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(),
                                            ButtonType.OK);

                    alert.showAndWait();
                    xcp.printStackTrace(System.err);

                    XLogger.createLog(xcp, SalesRecordsPaneController.
                            class.getName(), UserDAO.currentAppUser);
                }
            }
            else
            {
                // No approval was granted and isAuthorizedToEdit refused this invoice, so the
                // stored reason is dropped.
                pendingDeletionReason = null;
                pendingDeletionInvoiceNo = null;
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.INFORMATION,
                                        "You are not allowed to delete records from a previous date.",
                                        ButtonType.OK);
                alert.showAndWait();
            }

        }
        else
        {
            // Nothing was selected, so nothing was asked or stored.
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.INFORMATION, 
                    "Please select the Invoice record that you want to delete.", ButtonType.OK);

            alert.showAndWait();
        }
    }

    /**
     * Marks one invoice as voided, reverses inventory and customer debt once, records its audit 
     * history, and records it in the activity log.
     */
    private void voidInvoiceRecord()
    {
        Invoice invoice = invoiceTable.getSelectionModel().getSelectedItem();
        if(invoice == null)
        {
            AppUtil.showErrorAlert("Invoice required", "Select an invoice to void.");
            return;
        }
        // The table row's voided flag is the one checked. Unlike edit, no stored copy is read
        // first.
        if(invoice.isVoided())
        {
            AppUtil.showErrorAlert("Invoice already voided", "This invoice has already been voided.");
            return;
        }

        String invoiceNumber = invoice.getInvoiceNo();
        // Example: the re-entry after approval of invoice A finds A in approvedInvoiceVoid and
        // skips the prompt. A click on invoice B while none of the three fields hold B starts with
        // a fresh prompt.
        if(!invoiceNumber.equals(pendingInvoiceVoid)
           && !invoiceNumber.equals(approvedInvoiceVoid)
           && !invoiceNumber.equals(approvalCheckPassedInvoiceVoid))
        {
            pendingVoidReason = null;
        }
        if(pendingVoidReason == null)
        {
            TextInputDialog reasonDialog = new TextInputDialog();
            reasonDialog.setTitle("Void invoice");
            reasonDialog.setHeaderText("A reason is required to void invoice " + invoiceNumber + ".");
            reasonDialog.setContentText("Reason:");
            Optional<String> result = reasonDialog.showAndWait();
            if(!result.isPresent())
            {
                return;
            }
            String reason = result.get().trim();
            // The trimmed reason must be 1 to 1000 characters. A blank or longer reply stops here
            // with nothing stored, and closing the dialog returns without a message.
            if(reason.isEmpty() || reason.length() > 1000)
            {
                AppUtil.showErrorAlert("Reason required", "Enter a reason of 1 to 1000 characters.");
                return;
            }
            pendingVoidReason = reason;
        }

        boolean approvalGranted = false;
        // Same gate as deletion. An approved number is consumed and grants approval. A
        // check-passed number is consumed without granting it. Otherwise a request is sent, unless
        // one is already pending for this invoice.
        if(InvoiceApprovalClient.isCurrentUserCashier())
        {
            if(invoiceNumber.equals(approvedInvoiceVoid))
            {
                approvalGranted = true;
                approvedInvoiceVoid = null;
            }
            else if(invoiceNumber.equals(approvalCheckPassedInvoiceVoid))
            {
                approvalCheckPassedInvoiceVoid = null;
            }
            else
            {
                if(!invoiceNumber.equals(pendingInvoiceVoid))
                {
                    requestInvoiceVoidApproval(invoice);
                }
                return;
            }
        }

        // Without an approval, the authorization check decides, and a refusal forgets the reason.
        if(!approvalGranted && !EditSalesDialogController.isAuthorizedToEdit(invoice))
        {
            pendingVoidReason = null;
            AppUtil.showErrorAlert("Not allowed", "You are not allowed to void an invoice from a previous date.");
            return;
        }

        // The message sits in a wrapping Label with a maximum width, so the long text wraps inside
        // the 500-pixel dialog instead of widening it.
        Alert confirmation = new Alert(Alert.AlertType.WARNING);
        Label confirmationMessage = new Label("Voiding invoice " + invoiceNumber +
                                              " will restore sold quantities and remove its balance from customer debt.\nContinue?");
        confirmationMessage.setWrapText(true);
        confirmationMessage.setMaxWidth(440);
        confirmation.getDialogPane().setContent(confirmationMessage);
        confirmation.getDialogPane().setPrefWidth(500);
        confirmation.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        confirmation.setTitle("Confirm invoice void");
        // Only OK continues. Cancelling keeps pendingVoidReason, but the next click reuses it only
        // if this invoice still matches one of the three void fields.
        if(!confirmation.showAndWait().filter(ButtonType.OK::equals).isPresent())
        {
            return;
        }

        try
        {
            // The business id comes from the invoice itself. One timestamp, now, is shared by the
            // sales marks, the debt archive, the invoice void and the history event.
            int businessId = invoice.getBusinessId();
            List<SalesRecord> salesRecords = SalesDAO.getSalesRecords(businessId, invoiceNumber);
            java.util.Date now = DateTimeUtil.getCurrentTimestamp();
            // Details and amounts are captured before anything changes, to fill the before side of
            // the history record.
            String beforeDetails = buildHistoryDetails(invoice, salesRecords);
            double beforeTotal = invoice.getTotalAmount();
            double beforeAmountPaid = invoice.getAmountPaid();
            double beforeBalance = invoice.getBalance();

            StringBuilder auditDetails = new StringBuilder("Voided invoice '")
                    .append(invoiceNumber).append("' (ID: ").append(invoice.getSerialNumber())
                    .append(") for customer '").append(invoice.getCustomerName())
                    .append("'. Reason: ").append(pendingVoidReason)
                    .append(". Reversed sales: ");
            for(SalesRecord salesRecord : salesRecords)
            {
                // Lines already voided, for example by an earlier attempt that failed later on,
                // are skipped so their quantities are not restored twice.
                if(salesRecord.isVoided())
                {
                    continue;
                }
                // Inventory is adjusted by the sale's quantity and unit. The line then carries the
                // void reason and is marked voided with the shared timestamp, and a false result
                // aborts the whole void through the catch.
                InventoryDAO.adjustProductQuantity(businessId, salesRecord.getProductid(),
                                                   salesRecord.getUnit(), salesRecord.getQuantity(),
                                                   true);
                salesRecord.setVoidReason(pendingVoidReason);
                if(!SalesDAO.markSalesRecordVoided(salesRecord, now))
                {
                    throw new IllegalStateException("Could not mark sale "
                                                    + salesRecord.getSerialNumber() + " as voided.");
                }
                // Each reversed line adds its description and ID to the log text. A comma and
                // space stay after the last one.
                auditDetails.append(salesRecord.getTransactionDescription())
                        .append(" (ID: ").append(salesRecord.getSerialNumber()).append("), ");
            }

            // Debt is reversed only when a balance is owed (an overpaid invoice added no debt).
            // Example: a balance of 2,000 on a customer owing 5,000 leaves that customer owing 3,000.
            if(invoice.getBalance() > 0 && !invoiceNumber.equals(debtReversedInvoiceVoid))
            {
                DebtHistoryRecord debtHistory = DebtHistoryDAO.getDebtHistoryOrNull(businessId, invoiceNumber);
                if(debtHistory != null)
                {
                    // A synchronized debt history is archived as XML before its delete. Here a
                    // failed delete aborts the void, whereas deleteRecord just skips the customer
                    // update.
                    if(debtHistory.isSynkronized())
                    {
                        DeletedRecord deletedDebt = new DeletedRecord();
                        deletedDebt.setBusinessId(businessId);
                        deletedDebt.setDateTimeDeleted(now);
                        deletedDebt.setDeletedBy(UserDAO.currentAppUser.getUserName());
                        deletedDebt.setRecordData(new XStream().toXML(debtHistory));
                        deletedDebt.setRecordTable(TableConstants.DEBT_HISTORY.toString());
                        List<DeletedRecord> deletedRecords = new ArrayList<>();
                        deletedRecords.add(deletedDebt);
                        DeletedRecordsDAO.insertDeletedRecords(deletedRecords);
                    }
                    if(!DebtHistoryDAO.deleteDebtHistory(debtHistory.getDebtHistoryId()))
                    {
                        throw new IllegalStateException("Could not reverse the invoice's customer debt history.");
                    }
                }
                // The debt history, when present, names the customer. Without one, the customer is
                // looked up by the invoice's customer name instead.
                Customer customer = debtHistory != null
                        ? CustomerDAO.getCustomer(businessId, debtHistory.getCustomerid())
                        : CustomerDAO.getCustomerOrNull(invoice.getCustomerName(), businessId);
                // Not finding a customer aborts the void before the invoice is marked, so the
                // guard field stays unset and a retry attempts the reversal again.
                if(customer == null)
                {
                    throw new IllegalStateException("Could not find the customer balance to reverse.");
                }
                customer.setDebt(customer.getDebt() - invoice.getBalance());
                CustomerDAO.updateCustomerDebt(customer);
                // Set only after updateCustomerDebt returns. Example: if the history insert then
                // fails and the user retries invoice A, the balance test still passes but A equals
                // this field, so the debt is not lowered twice.
                debtReversedInvoiceVoid = invoiceNumber;
            }

            // The invoice row is marked voided only after its sales and debt are reversed. A false
            // result throws, so the success steps below are skipped.
            if(!InvoiceDAO.voidInvoice(businessId, invoiceNumber, now, pendingVoidReason))
            {
                throw new IllegalStateException("The invoice could not be marked as voided.");
            }

            // The table row is updated in memory as well, although refreshRecords below reloads
            // the table anyway.
            invoice.setVoided(true);
            invoice.setDateEdited(now);
            InvoiceHistoryRecord history = new InvoiceHistoryRecord();
            // A random UUID gives each history event its own id.
            history.setEventId(UUID.randomUUID().toString());
            history.setBusinessId(businessId);
            history.setInvoiceNumber(invoiceNumber);
            history.setActionType("VOID");
            // The user name falls back to the email when it is null.
            history.setUserName(UserDAO.currentAppUser.getUserName() != null
                    ? UserDAO.currentAppUser.getUserName() : UserDAO.currentAppUser.getEmail());
            history.setReason(pendingVoidReason);
            history.setEventTime(now);
            history.setInvoiceDate(invoice.getDateCreated());
            history.setBeforeTotal(beforeTotal);
            // This method changes none of the amounts on the in-memory invoice, so each after
            // value equals its before value. The after details differ only by the appended status
            // line.
            history.setAfterTotal(invoice.getTotalAmount());
            history.setBeforeAmountPaid(beforeAmountPaid);
            history.setAfterAmountPaid(invoice.getAmountPaid());
            history.setBeforeBalance(beforeBalance);
            history.setAfterBalance(invoice.getBalance());
            history.setBeforeDetails(beforeDetails);
            history.setAfterDetails(beforeDetails + "\nInvoice status: VOIDED; sold quantities restored.");
            // A new history event starts as not synchronized.
            history.setSynchronizedRecord(false);
            if(!InvoiceHistoryDAO.insertInvoiceHistory(history))
            {
                // By now the invoice is already marked voided. A failed insert reaches the user
                // only through the catch's alert.
                throw new IllegalStateException("The invoice was voided, but its audit history could not be recorded.");
            }
            XLogger.createLog("Activity Log", InvoiceRecordsPaneController.class.getName(),
                              UserDAO.currentAppUser, auditDetails.toString());
            // Cleared only on success. pendingInvoiceVoid is normally already null here, because
            // the approval callback clears it first.
            pendingVoidReason = null;
            pendingInvoiceVoid = null;
            refreshRecords();
            new Alert(Alert.AlertType.INFORMATION, "Invoice " + invoiceNumber + " was voided.",
                      ButtonType.OK).showAndWait();
        }
        catch(Exception xcp)
        {
            Toolkit.getDefaultToolkit().beep();
            // The prefix tells the user the void stopped part way. Unlike the other handlers, no
            // stack trace is printed to stderr.
            Alert alert = new Alert(Alert.AlertType.ERROR, "The invoice void did not complete: "
                                    + xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            XLogger.createLog(xcp, InvoiceRecordsPaneController.class.getName(), UserDAO.currentAppUser);
        }
    }

    /**
     * Builds a plain-text snapshot of the invoice for the history record. It holds customer and
     * payment method (blank when null), discount and tax, then one line per sale in the form "-
     * quantity unit | description | product ID … | unit price … | line total … | sale ID …".
     */
    private static String buildHistoryDetails(Invoice invoice, List<SalesRecord> salesRecords)
    {
        StringBuilder details = new StringBuilder("Customer: ")
                .append(invoice.getCustomerName() == null ? "" : invoice.getCustomerName())
                .append("\nPayment method: ")
                .append(invoice.getModeOfPayment() == null ? "" : invoice.getModeOfPayment())
                .append("\nDiscount: ").append(invoice.getDiscount())
                .append("\nTax: ").append(invoice.getTax())
                .append("\nItems:");
        for(SalesRecord record : salesRecords)
        {
            details.append("\n- ").append(record.getQuantity()).append(' ')
                    .append(record.getUnit()).append(" | ")
                    .append(record.getTransactionDescription()).append(" | product ID ")
                    .append(record.getProductid()).append(" | unit price ")
                    .append(record.getSalesPrice()).append(" | line total ")
                    .append(record.getQuantityPrice()).append(" | sale ID ")
                    .append(record.getSerialNumber());
        }
        return details.toString();
    }

    /**
     * Sends a VOID request for the invoice. The callback passed to requestAndWait handles the
     * outcome and, on approval, calls voidInvoiceRecord again.
     */
    private void requestInvoiceVoidApproval(Invoice invoice)
    {
        pendingInvoiceVoid = invoice.getInvoiceNo();
        // Disabling both the button and the table keeps the selection fixed while waiting, so the
        // callback normally finds the same invoice still selected.
        voidInvoiceBtn.setDisable(true);
        invoiceTable.setDisable(true);

        Alert waiting = new Alert(Alert.AlertType.INFORMATION,
                "Your request was sent. Voiding will continue after a Business Owner or Prime Admin approves it.");
        waiting.setTitle("Approval requested");
        waiting.setHeaderText("Waiting for invoice approval");
        // show, not showAndWait, so this method does not block on the waiting dialog. The callback
        // closes it.
        waiting.show();

        // The callback body is wrapped in Platform.runLater, so every state and UI change runs on
        // the FX thread, whichever thread delivers the result.
        InvoiceApprovalClient.requestAndWait(invoice.getInvoiceNo(), "VOID",
                "Invoice total: " + invoice.getTotalAmount() + "; cashier requested void. Reason: "
                + pendingVoidReason, result -> Platform.runLater(() -> {
                    // Pending state, controls and the waiting dialog are restored before the
                    // result is examined, so a re-entry below sees no outstanding request.
                    pendingInvoiceVoid = null;
                    voidInvoiceBtn.setDisable(false);
                    invoiceTable.setDisable(false);
                    waiting.close();

                    // APPROVED and NOT_REQUIRED each store the invoice number in their own field.
                    // That is how voidInvoiceRecord tells on re-entry whether approval was
                    // granted.
                    if("APPROVED".equals(result) || "NOT_REQUIRED".equals(result))
                    {
                        if("APPROVED".equals(result))
                        {
                            approvedInvoiceVoid = invoice.getInvoiceNo();
                        }
                        else
                        {
                            approvalCheckPassedInvoiceVoid = invoice.getInvoiceNo();
                        }
                        // If the selection changed, the stored number waits for a later void click
                        // on that invoice.
                        Invoice selected = invoiceTable.getSelectionModel().getSelectedItem();
                        if(selected != null && invoice.getInvoiceNo().equals(selected.getInvoiceNo()))
                        {
                            voidInvoiceRecord();
                        }
                    }
                    else
                    {
                        // Any other result drops the reason. Example: "ERROR: Server unavailable"
                        // is shown as "Server unavailable", and a result without that prefix is
                        // shown unchanged.
                        pendingVoidReason = null;
                        String message = "REJECTED".equals(result)
                                ? "The invoice void request was rejected."
                                : "TIMEOUT".equals(result)
                                ? "No decision was received within 30 minutes. Please submit another request."
                                : result.replaceFirst("^ERROR: ", "");
                        new Alert(Alert.AlertType.INFORMATION, message,
                                  ButtonType.OK).showAndWait();
                    }
                }));
    }
    
    /**
     * Requests approval for deleting this invoice and its sales/debt records.
     * The cashier's delete continues automatically after approval.
     */
    private void requestInvoiceDeletionApproval(Invoice invoice, String deletionReason)
    {
        // Only the delete button is disabled. The table stays usable, so the selection can change
        // while waiting.
        pendingInvoiceDeletion = invoice.getInvoiceNo();
        deleteBtn.setDisable(true);

        invoiceApprovalWaitingAlert = new Alert(Alert.AlertType.INFORMATION,
                "Your request was sent. The invoice deletion will continue automatically after a Business Owner or Prime Admin approves it.");
        invoiceApprovalWaitingAlert.setTitle("Approval requested");
        invoiceApprovalWaitingAlert.setHeaderText("Waiting for invoice approval");
        invoiceApprovalWaitingAlert.show();

        // The request text gives the approver the invoice total and the deletion reason.
        InvoiceApprovalClient.requestAndWait(invoice.getInvoiceNo(), "DELETE",
                "Invoice total: " + invoice.getTotalAmount() + "; cashier requested deletion. Reason: "
                + deletionReason, result -> Platform.runLater(() ->
                {
                    // The waiting dialog is closed through the field, which is then nulled so the
                    // closed alert is not reused.
                    pendingInvoiceDeletion = null;
                    deleteBtn.setDisable(false);
                    if(invoiceApprovalWaitingAlert != null)
                    {
                        invoiceApprovalWaitingAlert.close();
                        invoiceApprovalWaitingAlert = null;
                    }

                    // As in the void flow, the result type decides which field receives the
                    // invoice number that deleteRecord will look for.
                    if("APPROVED".equals(result) || "NOT_REQUIRED".equals(result))
                    {
                        if("APPROVED".equals(result))
                        {
                            approvedInvoiceDeletion = invoice.getInvoiceNo();
                        }
                        else
                        {
                            approvalCheckPassedInvoiceDeletion = invoice.getInvoiceNo();
                        }

                        Invoice selectedInvoice = invoiceTable.getSelectionModel().getSelectedItem();
                        if(selectedInvoice != null
                           && invoice.getInvoiceNo().equals(selectedInvoice.getInvoiceNo()))
                        {
                            // deleteRecord finds the approved or check-passed number and the
                            // stored reason. It skips both the request and the reason prompt and
                            // goes to the confirmation.
                            deleteRecord();
                        }
                    }
                    else
                    {
                        // A rejection, timeout or error ends the request and forgets both the
                        // reason and its invoice number. Messages are built the same way as in the
                        // void flow.
                        pendingDeletionReason = null;
                        pendingDeletionInvoiceNo = null;
                        String message = "REJECTED".equals(result)
                                ? "The invoice deletion request was rejected."
                                : "TIMEOUT".equals(result)
                                ? "No decision was received within 30 minutes. Please submit another request."
                                : result.replaceFirst("^ERROR: ", "");
                        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
                        alert.setTitle("Invoice approval");
                        alert.showAndWait();
                    }
                }));
    }

    /**
     * Exports the invoices loaded for the selected day to PDF, voided ones marked.
     */
    private void exportAsPdf()
    {
        // Rows of strings for the PDF export, header row first
        List<List> invoiceRecordsList = new ArrayList<>();
        // Header and row lists must keep the same eleven-column order. Amounts are formatted as
        // currency, and status shows as VOIDED or Active.
        String[] headers = new String[]{"S/N", "Invoice No", "Customer", "Total", "Amount Paid",
                                        "Discount", "Balance", "Payment", "Staff ID", "Time", "Status"};
        invoiceRecordsList.add(Arrays.asList(headers));

        // Rows come from invoiceRecords, so voided invoices are included, and the address and
        // phone the table shows are not exported.
        for(Invoice invoice : invoiceRecords)
        {
            List<String> row = new ArrayList<>();
            row.add(invoice.getSerialNumber());
            row.add(invoice.getInvoiceNo());
            row.add(invoice.getCustomerName());
            row.add(AppUtil.formatCurrencyValue(invoice.getTotalAmount()));
            row.add(AppUtil.formatCurrencyValue(invoice.getAmountPaid()));
            row.add(AppUtil.formatCurrencyValue(invoice.getDiscount()));
            row.add(AppUtil.formatCurrencyValue(invoice.getBalance()));
            row.add(invoice.getModeOfPayment());
            row.add(invoice.getStaffId());
            row.add(DateTimeUtil.getFormattedTime(invoice.getDateCreated()));
            row.add(invoice.isVoided() ? "VOIDED" : "Active");
            invoiceRecordsList.add(row);
        }

        // The export covers all loaded invoices of the day, not just the ones a search shows.
        ExportUtil.initPDFExport((Stage) invoiceTable.getScene().getWindow(), invoiceRecordsList, "invoice");
    }
    
    public SalesRecordsPaneController getSalesRecordsPaneController()
    {
        return salesRecordsPaneController;
    }

    /**
     * Call before the add or edit button is used, since both dialogs load their FXML through this
     * reference.
     */
    public void setSalesRecordsPaneController(SalesRecordsPaneController salesRecordsPaneController)
    {
        this.salesRecordsPaneController = salesRecordsPaneController;
    }
    
    private void viewInvoiceDetails()
    {
        try
        {
            Invoice invoice = invoiceTable.getSelectionModel().getSelectedItem();

            if(invoice != null)
            {
                // The invoice is reloaded from the store and its items initialized before
                // rendering, so the preview shows stored data rather than the table row.
                int businessId = invoice.getBusinessId();
                String invoiceNo = invoice.getInvoiceNo();
                           
                FXInvoice fxInvoice = convertToFXInvoice(InvoiceDAO.getInvoice(businessId, invoiceNo));
                fxInvoice.initInvoiceItems();
                
                // The HTML is shown in a web view inside a new non-modal 750 by 500 window, and
                // each view opens another window.
                HTMLInvoice htmlInvoice = FXInvoice.convertToHTMLInvoice(fxInvoice);
                String content = htmlInvoice.getDynamicHTML();
                
                // Initialize InvoiceWebView
                InvoiceWebView invoiceWebView = new InvoiceWebView(content);
                
                // Show the invoiceWebView in a new stage
                invoiceViewStage = new Stage();
                invoiceViewStage.setTitle("Invoice Output");
                Scene scene = new Scene(invoiceWebView, 750, 500, Color.web("#666970"));
                invoiceViewStage.setScene(scene);
                
                invoiceViewStage.show();
            }
            else
            {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.INFORMATION,
                                        "Please select the Invoice record that you want to view.",
                                        ButtonType.OK);

                alert.showAndWait();
            }
        }
        catch(Exception xcp)
        {
            // Any failure in loading or rendering is shown, printed and logged, and no window
            // opens.
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(),
                                    ButtonType.OK);

            alert.showAndWait();
            xcp.printStackTrace(System.err);

            XLogger.createLog(xcp, InvoiceRecordsPaneController.
                    class.getName(), UserDAO.currentAppUser);
        }
    }

    private void reprintSelectedInvoice()
    {
        Invoice selectedInvoice = invoiceTable.getSelectionModel().getSelectedItem();
        if(selectedInvoice == null)
        {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.INFORMATION,
                    "Please select the invoice that you want to reprint.", ButtonType.OK);
            alert.setTitle("Reprint invoice");
            alert.showAndWait();
            return;
        }

        try
        {
            // Reloaded from the store. A missing invoice throws so the catch reports it.
            Invoice invoice = InvoiceDAO.getInvoice(selectedInvoice.getBusinessId(),
                                                    selectedInvoice.getInvoiceNo());
            if(invoice == null)
            {
                throw new IllegalStateException("The selected invoice could not be loaded.");
            }
            FXInvoice fxInvoice = convertToFXInvoice(invoice);
            fxInvoice.initInvoiceItems();
            HTMLInvoice htmlInvoice = FXInvoice.convertToHTMLInvoice(fxInvoice);
            // Invoice number X is written to X.html inside the invoices directory. Reprinting the
            // same invoice overwrites the earlier file, because FileWriter truncates it.
            java.io.File invoiceFile = new java.io.File(MainClass.resourceManager.getInvoicesDirectory()
                                                        + java.io.File.separator + invoice.getInvoiceNo()
                                                        + ".html");
            java.io.File invoiceDirectory = invoiceFile.getParentFile();
            // mkdirs creates any missing parent folders. A false result with the directory still
            // absent is turned into an IOException.
            if(invoiceDirectory != null && !invoiceDirectory.exists() && !invoiceDirectory.mkdirs())
            {
                throw new java.io.IOException("The invoice output directory could not be created.");
            }
            // The writers close in reverse order when the block ends, flushing the HTML to disk
            // before the browser is asked to open it.
            try(java.io.FileWriter fileWriter = new java.io.FileWriter(invoiceFile.getAbsoluteFile());
                java.io.BufferedWriter bufferedWriter = new java.io.BufferedWriter(fileWriter);
                java.io.PrintWriter out = new java.io.PrintWriter(bufferedWriter))
            {
                out.print(htmlInvoice.getDynamicHTML());
                // PrintWriter swallows write errors, so checkError is the only way to notice a
                // failed write here.
                if(out.checkError())
                {
                    throw new java.io.IOException("The invoice HTML file could not be written.");
                }
            }
            // Checked up front on the FX thread, so an unsupported desktop is reported in the
            // normal error alert.
            if(!java.awt.Desktop.isDesktopSupported()
               || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN))
            {
                throw new java.io.IOException("This computer cannot open the invoice in its default browser.");
            }
            // Opened from a thread of its own: on the FX thread the desktop call waits forever on
            // the GTK lock that thread holds (Linux). A failure is shown back on the FX thread.
            new Thread(() ->
            {
                // Errors in the background thread are logged there and shown through
                // Platform.runLater, since the alert must be created on the FX thread.
                try
                {
                    java.awt.Desktop.getDesktop().open(invoiceFile);
                }
                catch(Exception xcp)
                {
                    XLogger.createLog(xcp, InvoiceRecordsPaneController.class.getName(), UserDAO.currentAppUser);
                    Platform.runLater(() -> AppUtil.showErrorAlert("Could not reprint invoice", xcp.getMessage()));
                }
            }).start();
        }
        catch(Exception xcp)
        {
            // Load, directory, write and desktop-support failures end here. The file may already
            // be written when the desktop check fails.
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.setTitle("Could not reprint invoice");
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, InvoiceRecordsPaneController.class.getName(), UserDAO.currentAppUser);
        }
    }
}
