/*
 * Shows one day's cash book in a JavaFX table and handles adding, voiding, exporting and
 * summarising its records. refreshRecords merges the day's records from CashDAO with the cash
 * records InvoiceDAO builds from invoices, and sorts them by creation time. It then works out a
 * running balance per serial number in recordBalanceMap, which the balance column reads when it
 * draws each row. selectedCalDate is the shared state: the date picker changes it, and every load,
 * the physical cash field, the summary and the carry-forward check read it. The add and physical
 * cash dialogs get a reference back to this controller.
 */
package com.dortavo.bizblock.cash;

import com.dortavo.bizblock.MainSceneController;
import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.invoices.InvoiceDAO;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.sales.SalesRecord;
import com.dortavo.bizblock.settings.Settings;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.AppUtil;
import com.dortavo.bizblock.util.CustomTableCellGenerator;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.DeletionReasonPrompt;
import com.dortavo.bizblock.util.DimensionSetter;
import com.dortavo.bizblock.util.ExportUtil;
import com.dortavo.bizblock.util.StringManipulator;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class CashRecordsPaneController implements Initializable {
    
    /**
     * FXMLLoader injects these fields from the elements whose fx:id matches the field name, so
     * renaming a field means renaming its fx:id in the FXML as well.
     */
    @FXML private ToolBar toolBar;
    @FXML private TextField searchProductTF;
    @FXML private Button newRecordBtn;
    @FXML private Button editRecordBtn;
    @FXML private Button voidRecordBtn;
    @FXML private Button exportRecordsBtn;
    @FXML private Button printRecordsbtn;
    @FXML private Button addPhysicalCashBtn;
    @FXML private Button cashSummaryBtn;
    @FXML private TextField physicalCashTF;
    @FXML private DatePicker datePicker;
    @FXML private TextField grandTotalTF;
    @FXML private TextField recordsCountTF;
    @FXML private TableView<CashRecord> cashTable;
    @FXML private TableColumn<CashRecord, Number> serialNumberColumn;
    @FXML private TableColumn<CashRecord, String> invoiceNumberColumn;
    @FXML private TableColumn<CashRecord, String> nameColumn;
    @FXML private TableColumn<CashRecord, String> descriptionColumn;
    @FXML private TableColumn<CashRecord, Number> amountColumn;
    @FXML private TableColumn<CashRecord, Number> balanceColumn;
    @FXML private TableColumn<CashRecord, String> transactionType;
    @FXML private TableColumn<CashRecord, String> expensesType;
    @FXML private TableColumn<CashRecord, String> modeOfPayment;
    @FXML private TableColumn<CashRecord, String> staffIDColumn;
    @FXML private TableColumn<CashRecord, Date> timeColumn;
    @FXML private TableColumn<CashRecord, Boolean> synchronizedColumn;
    @FXML private TableColumn<CashRecord, Boolean> voidedColumn;
    
    /**
     * The day being shown. It starts as the current moment and becomes local midnight after a date
     * pick. changeDate changes it in place, and getSelectedDate returns this same instance.
     */
    private Calendar selectedCalDate;
    private Stage addNewCashDialog;
    private CustomTableCellGenerator<CashRecord, Number> ctcg = new CustomTableCellGenerator<>();
    /**
     * The day's merged and sorted list, replaced on each refresh. Search and PDF export read this
     * list, not the table's current items, so export covers the whole day even while a filter is
     * showing.
     */
    private List<CashRecord> cashRecords = new ArrayList<>();
    private Stage physicalCashRecordPane;
    private Stage cashSummaryStage;
    /**
     * Maps each serial number to the running total after that record. A new map is built on each
     * refresh. If two records share a serial number, the later one's balance overwrites the
     * earlier one, and both rows show it.
     */
    private Map<String, Double> recordBalanceMap = new HashMap<>();

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        DimensionSetter<CashRecord> ds = new DimensionSetter();
        ds.setTableView(cashTable);
        ds.setToolBar(toolBar);
        ds.setAllDimensions();
        
        // Must be set before setBalanceCarriedForward and refreshRecords, which both read it;
        // moving it later gives a NullPointerException.
        selectedCalDate = Calendar.getInstance();
        
        // Runs before the first refreshRecords call, so the first load comes after the
        // carry-forward step.
        setBalanceCarriedForward();
        
        newRecordBtn.setOnAction((e) -> {
            showNewCashDialog();
        });
        
        setColumns();
        
        refreshRecords();
        
        refreshPhysicalCashTF();
        
        // The value is set before the onAction handler below is registered, so setting today's
        // date here does not trigger a second reload through changeDate.
        datePicker.setValue(LocalDate.now());
        
        datePicker.setOnAction((e) -> {
            changeDate();
        });
        
        // Each key release filters the records already loaded; no database query is made.
        searchProductTF.setOnKeyReleased((e) -> {
            searchRecords();
        });
        
        addPhysicalCashBtn.setOnAction((e) -> {
            addPhysicalCashBtnClicked();
        });
        
        // Clicking the physical cash field opens the same dialog as the button.
        physicalCashTF.setOnMouseClicked((e) -> {
            addPhysicalCashBtnClicked();
        });
        
        exportRecordsBtn.setOnAction((e) -> {
            exportAsPdf();
        });

        voidRecordBtn.setOnAction((e) -> {
            voidRecord();
        });
        
        cashSummaryBtn.setOnAction((e) -> {
            loadCashSummaryView();
        });
        
    }
    
    /**
     * Opens the physical cash dialog only when the selected day is today; any other day gets an
     * error alert. The dialog is application-modal but opened with show, so this method returns at
     * once. A failure to load the FXML is logged and offers to send an error report.
     */
    private void addPhysicalCashBtnClicked() {
        Calendar cal1 = getSelectedDate();
        Calendar cal2 = Calendar.getInstance();
        
        if (DateTimeUtil.isSameDate(cal2, cal1)) {
            try {
                physicalCashRecordPane = new Stage();
            
                FXMLLoader loader = new FXMLLoader(getClass().getResource("PhysicalCash.fxml"));
                Parent root = loader.load();
                physicalCashRecordPane.setTitle("Physical Cash Record");
                PhysicalCashController pcc = loader.getController();
                
                pcc.setCashRecordsPaneController(this);

                AppUtil.setStageIcon(physicalCashRecordPane);

                physicalCashRecordPane.setScene(new Scene(root));
                physicalCashRecordPane.initModality(Modality.APPLICATION_MODAL);
                physicalCashRecordPane.show();
                physicalCashRecordPane.setResizable(false);
            } catch (IOException ex) {
                Toolkit.getDefaultToolkit().beep();

                // Yes sends the error report.
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                                        "There was an error running this application, "
                                        + "Please do you want to report this error", 
                                        ButtonType.YES, ButtonType.NO);

                XLogger.createLog(ex, AppUtil.class.getName(), UserDAO.currentAppUser);

                alert.showAndWait().ifPresent((button) -> {
                    if (button == ButtonType.YES) {
                        // A new MainSceneController is made only to zip and send the database
                        // directory; it is not the one showing the main scene.
                        MainSceneController ms = new MainSceneController();
                        ms.zipAndSendDatabaseDirectory();
                    }
                });
                ex.printStackTrace(System.err);
            }
        } else {
            AppUtil.showErrorAlert("Error", "You can not enter/update physical cash of the "
                                          + "previous/next day");
        }
        
    }
    
    /**
     * A cleared picker gives null and leaves everything as it was. Otherwise the date becomes the
     * start of that day in the system time zone and is written into selectedCalDate. Records and
     * physical cash are then reloaded, and any text in the search field is not reapplied to the
     * new list.
     */
    private void changeDate() {
        LocalDate localDate = datePicker.getValue();
        if (localDate == null) {
            return;
        }
        Instant instant = Instant.from(localDate.atStartOfDay(ZoneId.systemDefault()));
        Date date = Date.from(instant);
        selectedCalDate.setTime(date);
        refreshRecords();
        refreshPhysicalCashTF();
    }
    
    /**
     * Lets callers reload without discarding a filter the user has typed. Text that is only spaces
     * counts as empty and triggers the reload.
     */
    public void refreshIfSearchIsEmpty() {
        if (searchProductTF.getText().trim().isEmpty()) {
            refreshRecords();
        }
    }
    
    /**
     * Loads the day in the order the balances need: fetch, merge, sort, compute balances, then
     * fill the table. The list from CashDAO is appended to directly, so it must be modifiable.
     */
    public void refreshRecords() {
        try {
            Business business = BusinessDAO.getClientAppBusiness();
            int businessId = business.getId();
            
            DateTimeUtil.TimeRange tr = DateTimeUtil.getDayTimeRange(selectedCalDate);
            cashRecords = CashDAO.getCashRecords(businessId, tr);
            
            List<CashRecord> cashRecordsFromInvoices = InvoiceDAO.getCashRecordsFromInvoices(businessId, tr);
            cashRecords.addAll(cashRecordsFromInvoices);
            
            // The running balance depends on this ascending creation-time order. A null creation
            // time throws a NullPointerException, which the catch below reports.
            Collections.sort(cashRecords, (cr1, cr2) -> cr1.getDateTimeCreated().compareTo(cr2.getDateTimeCreated()));
            
            double grandTotal = 0;

            recordBalanceMap = new HashMap<>();

            // Expenditure and Bank rows subtract from the running total and all other types add to
            // it. For example, a sale of 500, then an expenditure of 200, then a bank deposit of
            // 100 give balances of 500, 300 and 200. A voided record stays listed and leaves the
            // balance as it was.
            for (CashRecord cashRecord : cashRecords) {
                if (cashRecord.isVoided()) {
                    // excluded from cash totals
                } else if (cashRecord.getTransactionType() != null
                && cashRecord.getTransactionType().equals("Expenditure")) {
                     grandTotal += (-1 * cashRecord.getAmount());
                } else if (cashRecord.getTransactionType() != null
                && cashRecord.getTransactionType().equals("Bank")) {
                     grandTotal += (-1 * cashRecord.getAmount());
                } else {
                    grandTotal += cashRecord.getAmount();
                }
                
                
                // Voided records also get an entry, equal to the total before them, so their
                // balance cell shows a value.
                recordBalanceMap.put(cashRecord.getSerialNumber(), grandTotal);
            }
            // The grand total is the last running balance; in the example above it would be 200.
            grandTotalTF.setText("Grand Total: " + StringManipulator.formatCurrencyValue(grandTotal));
            
            cashTable.getItems().clear();
            cashTable.getItems().setAll(cashRecords);
            
            int noOfRecords = cashRecords.size();
            // Zero records gives empty text, one gives "1 Record" and three give "3 Records".
            // Voided records are counted.
            String recordsCount = noOfRecords > 0 ? (noOfRecords == 1 ? noOfRecords + " Record"
                    : noOfRecords + " Records") : "";
            recordsCountTF.setText(recordsCount);
            
        } catch (Exception xcp)  {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            
            XLogger.createLog(xcp, CashRecordsPaneController.class.getName(), UserDAO.currentAppUser);
        }
        
    }
    
    /**
     * showAndWait blocks until the add dialog closes. The dialog is owned by this pane's window
     * and gets this controller so it can call back into it.
     */
    private void showNewCashDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("AddNewCashRecordDialog.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root);
            
            AddNewCashRecordDialogController addNewCashRecordDialogController = loader.getController();
            addNewCashRecordDialogController.setCashRecordPaneController(this);
            
            addNewCashDialog = new Stage();
            AppUtil.setStageIcon(addNewCashDialog);
            addNewCashDialog.setTitle("Add new cash record");
            addNewCashDialog.initModality(Modality.APPLICATION_MODAL);
            // getStage needs cashTable to already be in a shown window, so this works only after
            // the pane is displayed.
            addNewCashDialog.initOwner(getStage());
            addNewCashDialog.setScene(scene);
            addNewCashDialog.sizeToScene();
            addNewCashDialog.setResizable(false);
            addNewCashDialog.showAndWait();
            
        } catch (IOException xcp) {
            Toolkit.getDefaultToolkit().beep();

            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            
            XLogger.createLog(xcp, CashRecordsPaneController.class.getName(), UserDAO.currentAppUser);
        }
    }
    
    /**
     * PropertyValueFactory finds each value by reflection from the property name, for example
     * "synkronized" through isSynkronized. A misspelt name gives empty cells, not an error.
     */
    private void setColumns() {
        serialNumberColumn.setCellValueFactory(new PropertyValueFactory("serialNumber"));
        invoiceNumberColumn.setCellValueFactory(new PropertyValueFactory("invoiceNumber"));
        nameColumn.setCellValueFactory(new PropertyValueFactory("transactionName"));
        descriptionColumn.setCellValueFactory(new PropertyValueFactory("transactionDescription"));
        amountColumn.setCellValueFactory(new PropertyValueFactory("amount"));
        // The balance column is bound to amount only so its cells get a non-null value; the cell
        // factory below ignores that value and reads recordBalanceMap.
        balanceColumn.setCellValueFactory(new PropertyValueFactory("amount"));
        transactionType.setCellValueFactory(new PropertyValueFactory("transactionType"));
        expensesType.setCellValueFactory(new PropertyValueFactory("expensesType"));
        modeOfPayment.setCellValueFactory(new PropertyValueFactory("modeOfPayment"));
        staffIDColumn.setCellValueFactory(new PropertyValueFactory("staffId"));
        timeColumn.setCellValueFactory(new PropertyValueFactory("dateTimeCreated"));
        synchronizedColumn.setCellValueFactory(new PropertyValueFactory("synkronized"));
        voidedColumn.setCellValueFactory(new PropertyValueFactory("voided"));

        // A null voided value shows as "Active"; only Boolean.TRUE shows "VOIDED".
        voidedColumn.setCellFactory(column -> new TableCell<CashRecord, Boolean>() {
            @Override
            protected void updateItem(Boolean voided, boolean empty) {
                super.updateItem(voided, empty);
                setText(empty ? null : Boolean.TRUE.equals(voided) ? "VOIDED" : "Active");
            }
        });

        serialNumberColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        invoiceNumberColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        amountColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        balanceColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        timeColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        
        // Expenditure amounts are shown negated in red and Bank amounts negated in green, so 200
        // shows as -200. The colour is reset to black for other types because table cells are
        // reused between rows.
        amountColumn.setCellFactory((column) -> {
            return new TableCell<CashRecord, Number>() {
                @Override
                protected void updateItem(Number amount, boolean empty) {
                    super.updateItem(amount, empty);
                    
                    if (!empty && amount != null) {
                        // The cell value is only the number, so the row's record is fetched to
                        // learn its transaction type.
                        CashRecord cr = getTableRow().getItem();
                        if (cr != null && cr.getTransactionType() != null && cr.getTransactionType().equals("Expenditure")) {
                            setTextFill(Color.RED);
                            setText(StringManipulator.formatCurrencyValue(amount.doubleValue() * -1));
                        } else if (cr != null && cr.getTransactionType() != null && cr.getTransactionType().equals("Bank")) {
                            setTextFill(Color.GREEN);
                            setText(StringManipulator.formatCurrencyValue(amount.doubleValue() * -1));
                        } else {
                            setTextFill(Color.BLACK);
                            setText(StringManipulator.formatCurrencyValue(amount));
                        }
                        
                    } else {
                        // Clearing empty cells matters because a reused cell would otherwise keep
                        // the text of the row it showed before.
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
        });
        
        balanceColumn.setCellFactory(column -> {
            return new TableCell<CashRecord, Number>() {
                @Override
                protected void updateItem(Number amount, boolean empty) {
                    super.updateItem(amount, empty);
                    
                    if (!empty && amount != null) {
                        CashRecord cr = getTableRow().getItem();
                        
                        if (cr != null && cr.getTransactionType() != null
                        && cr.getTransactionType().equals("Expenditure")) {
                            setTextFill(Color.RED);
                        } else if (cr != null && cr.getTransactionType() != null
                        && cr.getTransactionType().equals("Bank")) {
                            setTextFill(Color.GREEN);
                        } else {
                            setTextFill(Color.BLACK);
                        }
                        try {
                            String serialNumber = cr.getSerialNumber();
                            // get returns a Double, and unboxing a missing entry to double is what
                            // throws the NullPointerException caught below.
                            double balance = recordBalanceMap.get(serialNumber);
                            setText(StringManipulator.formatCurrencyValue(balance));
                        } catch (NullPointerException npe) {
                            // no row item or no running balance for this record
                        }
                        
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
        });
        
        // Shows only the time of day, since the table always holds a single day.
        timeColumn.setCellFactory((column) -> {
            return new TableCell<CashRecord, Date>() {
                @Override
                protected void updateItem(Date date, boolean empty) {
                    super.updateItem(date, empty);
                    
                    if (!empty && date != null) {
                        setText(DateTimeUtil.getFormattedTime(date));
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
        });
        
        // The text comes from the row's record through isSynkronized, not from the cell value; the
        // cell value is used only for the empty check.
        synchronizedColumn.setCellFactory((column) -> {
            return new TableCell<CashRecord, Boolean>() {
                @Override
                protected void updateItem(Boolean synkronized, boolean empty) {
                    super.updateItem(synkronized, empty);
                    
                    if (!empty && synkronized != null) {
                        CashRecord cr = getTableRow().getItem();
                        
                        if (cr != null && cr.isSynkronized()) {
                            setTextFill(Color.DARKGREEN);
                            setText("Synchronized");
                        } else {
                            setTextFill(Color.DARKRED);
                            setText("Not Synchronized");
                        }
                        
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
        });
    }
    
    /**
     * Filters only the records already loaded for the selected day; it does not query again. The
     * name is checked only when the first group of fields fails to match, and the type only when
     * the name does not match either. An empty search text matches every record, because
     * contains("") is true. The description, staff ID and invoice number must be non-null or a
     * NullPointerException is thrown.
     */
    private void searchRecords() {
        // Both sides are lowercased, so matching ignores case. The amount is matched through
        // String.valueOf, so 500 becomes "500.0", and a search for "500" or ".0" matches it.
        String searchText = searchProductTF.getText().trim().toLowerCase();
        
        List<CashRecord> filteredList = new ArrayList<>();
        
        for (CashRecord cr : cashRecords) {
            String d = cr.getTransactionDescription().toLowerCase();
            String s = cr.getStaffId().toLowerCase();
            String i = cr.getInvoiceNumber().toLowerCase();
            String t = cr.getTransactionType();
            String n = cr.getTransactionName();
            double am = cr.getAmount();
            
            if (d.contains(searchText) || s.contains(searchText) || String.valueOf(am).contains(searchText)
            || i.contains(searchText)) {
                filteredList.add(cr);
            } else if (n != null && n.toLowerCase().contains(searchText)) {
                filteredList.add(cr);
            } else if (t != null) {
                if (t.toLowerCase().contains(searchText)) {
                filteredList.add(cr);
                }
            }
        }
        
        // Only the table changes; cashRecords stays whole. Filtered rows still show their full-day
        // running balances from recordBalanceMap.
        cashTable.getItems().clear();
        cashTable.getItems().setAll(filteredList);
    }
    
    /**
     * Shows the physical cash stored for the selected day. Any NullPointerException, for example
     * from a null record or business, shows zero instead. Other exceptions are logged, and the
     * field keeps its previous text.
     */
    protected void refreshPhysicalCashTF() {
        try {
            Business business = BusinessDAO.getClientAppBusiness();
            int businessId = business.getId();
            
            PhysicalCashRecord physicalCash = PhysicalCashDAO.getPhysicalCashRecord(businessId, 
                                                DateTimeUtil.getDayTimeRange(selectedCalDate));
            
            physicalCashTF.setText("Physical cash: " + StringManipulator.formatCurrencyValue(physicalCash.getAmount()));
            
        } catch (Exception ex) {
            if (ex instanceof NullPointerException) {
                physicalCashTF.setText("Physical cash: " + StringManipulator.formatCurrencyValue(0.0));
            } else {
                XLogger.createLog(ex, CashRecordsPaneController.class.getName(), UserDAO.currentAppUser);
                ex.printStackTrace(System.err);
            }
        }
    }

    /**
     * Checks run in order: a selection is required, SalesRecord rows are refused, and a record
     * already voided is refused. The user must then give a reason and confirm. Only after that is
     * the record marked voided in the database and the day reloaded.
     */
    private void voidRecord() {
        CashRecord cashRecord = cashTable.getSelectionModel().getSelectedItem();

        if (cashRecord == null) {
            AppUtil.showErrorAlert("Cash record required", "Select a cash record to void.");
            return;
        }
        if (cashRecord instanceof SalesRecord) {
            AppUtil.showErrorAlert("Sales record", "Sales records are voided by voiding their invoice.");
            return;
        }
        if (cashRecord.isVoided()) {
            AppUtil.showErrorAlert("Cash record already voided", "This cash record has already been voided.");
            return;
        }

        String reason = DeletionReasonPrompt.requestVoid("the cash record '" + cashRecord.getTransactionDescription() + "'");
        // A null reason means the prompt was cancelled, so nothing is changed.
        if (reason == null) {
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.WARNING,
                "Void this cash record? It will remain in history and be excluded from cash totals.",
                ButtonType.OK, ButtonType.CANCEL);
        confirm.setTitle("Confirm cash void");
        // Only OK continues; closing the alert gives an empty result and cancels like Cancel does.
        if (!confirm.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
            return;
        }

        try {
            Date now = DateTimeUtil.getCurrentTimestamp();
            // A false result from the DAO is turned into an exception so the same catch shows it
            // to the user and logs it.
            if (!CashDAO.voidCashRecord(cashRecord.getBusinessId(), cashRecord.getSerialNumber(), reason, now)) {
                throw new IllegalStateException("The cash record could not be marked as voided.");
            }
            // The selected object is updated too, though refreshRecords replaces the list with
            // fresh objects; this object is still used for the activity log entry.
            cashRecord.setVoided(true);
            cashRecord.setVoidReason(reason);
            cashRecord.setDateTimeEdited(now);
            refreshRecords();
            XLogger.createLog("Activity Log", CashRecordsPaneController.class.getName(), UserDAO.currentAppUser,
                              "Voided cash record '" + cashRecord.getTransactionDescription()
                                      + "' (ID: " + cashRecord.getSerialNumber() + "). Reason: " + reason,
                              cashRecord);
        } catch (Exception xcp) {
            AppUtil.showErrorAlert("Cash void failed", xcp.getMessage());
            XLogger.createLog(xcp, CashRecordsPaneController.class.getName(), UserDAO.currentAppUser);
        }
    }

    /**
     * Builds a table of strings, header row first, from the whole day's cashRecords whatever the
     * search filter. Voided records are included, with no column marking them.
     */
    private void exportAsPdf() {
        List<List> cashRecordsList = new ArrayList<>();

        String[] headers = {
            "S/N", "Invoice No", " Payer/Receipient ", "                   Description                     ",
            " Amount ", "Expenditure", " Category ", "Staff ID", "   Time   "
        };

        // The header has nine entries, one for each value added per row. "Expenditure" receives
        // the expenses type and " Category " receives the transaction type.
        cashRecordsList.add(Arrays.asList(headers));

        for (CashRecord cashRecord : cashRecords) {
            List<String> row = new ArrayList<>();

            row.add(String.valueOf(cashRecord.getSerialNumber()));

            row.add(cashRecord.getInvoiceNumber());

            // Null names, expenses types and transaction types are written as the text "Null".
            String transactionName = cashRecord.getTransactionName() != null ? cashRecord.getTransactionName() : "Null";
            row.add(transactionName);

            row.add(cashRecord.getTransactionDescription());

            double amount = cashRecord.getAmount();
            String newAmount;
            // Only Expenditure amounts are negated here; Bank amounts export as positive, unlike
            // in the table.
            if (cashRecord.getTransactionType() != null && cashRecord.getTransactionType().equals("Expenditure")) {
                newAmount = AppUtil.formatCurrencyValue(amount * -1);
            } else {
                newAmount = AppUtil.formatCurrencyValue(amount);
            }
            row.add(newAmount);

            String expensesType = cashRecord.getExpensesType() != null ? cashRecord.getExpensesType() : "Null";
            row.add(expensesType);

            String transactionType = cashRecord.getTransactionType() != null ? cashRecord.getTransactionType() : "Null";
            row.add(transactionType);

            row.add(cashRecord.getStaffId());

            row.add(DateTimeUtil.getFormattedTime(cashRecord.getDateTimeCreated()));

            cashRecordsList.add(row);
        }

        ExportUtil.initPDFExport(getStage(), cashRecordsList, "cash");
    }
    
    /**
     * Returns the live Calendar, not a copy, so a caller that changes it changes the pane's date
     * without reloading.
     */
    protected Calendar getSelectedDate() {
        return selectedCalDate;
    }
    
    private Stage getStage() {
        return (Stage) cashTable.getScene().getWindow();
    }
    
    /**
     * Reloads the day from the database rather than reusing cashRecords, so the summary ignores
     * the search filter. Each click opens a new, non-modal stage.
     */
    private void loadCashSummaryView() {
        try {
            Business business = BusinessDAO.getClientAppBusiness();
            int businessId = business.getId();
            
            DateTimeUtil.TimeRange tr = DateTimeUtil.getDayTimeRange(selectedCalDate);
            List<CashRecord> cashRecordsLocal = CashDAO.getCashRecords(businessId, tr);
            List<CashRecord> cashRecordsFromInvoices = InvoiceDAO.getCashRecordsFromInvoices(businessId, tr);
            cashRecordsLocal.addAll(cashRecordsFromInvoices);
            
            PhysicalCashRecord physicalCashRecord = PhysicalCashDAO.getPhysicalCashRecord(businessId, tr);
            
            CashRecordsSummary cashRecordsSummary = new CashRecordsSummary(cashRecordsLocal, physicalCashRecord);
            
            String content = CashSummaryView.getContent(cashRecordsSummary);
            
            cashSummaryStage = new Stage();
            cashSummaryStage.setTitle("Cash SUmmary");
            Scene scene = new Scene(new CashSummaryView(content), 750, 500, Color.web("#666970"));
            cashSummaryStage.setScene(scene);
            cashSummaryStage.show();
            
        } catch (Exception xcp) {
            Toolkit.getDefaultToolkit().beep();

            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            
            XLogger.createLog(xcp, CashRecordsPaneController.class.getName(), UserDAO.currentAppUser);
        }
    }
    
    /**
     * Runs only when settings exist, carry-forward is enabled and the selected day is today. When
     * called from initialize, selectedCalDate was just set to now, so the date check passes.
     * Errors are shown and logged, and loading the pane continues.
     */
    private void setBalanceCarriedForward() {
        Settings settings = BusinessDAO.getClientSettings();

        if (settings != null && settings.isEnableCarryForward()) {
            System.out.println("Setting Balance Carried Forward!");
            try {
                Business business = BusinessDAO.getClientAppBusiness();
                int businessId = business.getId();

                Calendar todayCal = Calendar.getInstance();
                Calendar selectedCal = selectedCalDate;

                if (todayCal.get(Calendar.YEAR) == selectedCal.get(Calendar.YEAR)
                    && todayCal.get(Calendar.MONTH) == selectedCal.get(Calendar.MONTH)
                    && todayCal.get(Calendar.DAY_OF_MONTH) == selectedCal.get(Calendar.DAY_OF_MONTH)) {
                    System.out.println("Date's are equal!");
                    CashDAO.setBalanceCarriedForward(businessId, UserDAO.currentAppUser);
                }

            } catch (Exception xcp) {
                Toolkit.getDefaultToolkit().beep();

                Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
                alert.showAndWait();
                xcp.printStackTrace(System.err);

                XLogger.createLog(xcp, CashRecordsPaneController.class.getName(), UserDAO.currentAppUser);
            }
        }
    }
    
}
