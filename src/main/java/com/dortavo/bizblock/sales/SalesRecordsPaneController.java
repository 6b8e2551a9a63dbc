/*
 * Shows one day's sales records for the client business in a JavaFX table, with a grand total, a
 * record count, text filtering, add and edit dialogs, deletion and PDF export. initialize wires
 * the controls and loads today's rows through refreshTableRecords, which fills the cached
 * salesRecords list, the table and the two summary fields; searching and exporting work from that
 * cached list without querying again. Deletion starts in the no-argument deleteRecord, which keeps
 * the deletion reason and invoice number in fields between calls. For cashiers, an approval
 * request answered asynchronously can then call deleteRecord again without prompting for the
 * reason a second time. Its two private overloads confirm the deletion and then archive
 * synchronized rows as XML before removing the sales rows and the invoice and returning the stock.
 */
package com.dortavo.bizblock.sales;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.deleted.DeletedRecord;
import com.dortavo.bizblock.deleted.DeletedRecordsDAO;
import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.InventoryPaneController;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.invoice.FXInvoice;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.invoices.InvoiceDAO;
import com.dortavo.bizblock.logs.XLogger;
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
import java.sql.SQLException;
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

import javafx.application.Platform;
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

/**
 * FXML controller class
 */
public class SalesRecordsPaneController implements Initializable {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField searchProductTF;

    @FXML
    private Button newRecordBtn;

    @FXML
    private Button editRecordBtn;

    @FXML
    private Button deleteBtn;

    @FXML
    private Button exportButton;

    @FXML
    private TableView<SalesRecord> salesTable;

    @FXML
    private TableColumn<SalesRecord, Number> serialNumberColumn;

    @FXML
    private TableColumn<SalesRecord, String> invoiceNumberColumn;

    @FXML
    private TableColumn<SalesRecord, Number> quantityColumn;

    @FXML
    private TableColumn<SalesRecord, String> unitColumn;

    @FXML
    private TableColumn<SalesRecord, String> descriptionColumn;

    @FXML
    private TableColumn<SalesRecord, Number> salesPriceColumn;

    @FXML
    private TableColumn<SalesRecord, Number> totalSalesPriceColumn;

    @FXML
    private TableColumn<SalesRecord, String> staffIDColumn;

    @FXML
    private TableColumn<SalesRecord, Date> timeColumn;

    @FXML
    private TableColumn<SalesRecord, Boolean> synchronizedColumn;

    @FXML
    private TableColumn<SalesRecord, Boolean> voidedColumn;

    @FXML
    private DatePicker datePicker;

    @FXML
    private TextField grandTotalTF;

    @FXML
    private TextField recordsCountTF;

    /**
     * Rebuilt each time its dialog opens; the field holds the most recent Stage.
     */
    private Stage addNewSalesDialog;
    private Stage editSalesDialog;
    /**
     * Day shown in the table; refreshTableRecords derives its time range from it and changeDate
     * overwrites it in place.
     */
    private Calendar selectedCalDate;
    /**
     * Shared generator for the quantity and currency cells of the numeric columns.
     */
    private CustomTableCellGenerator<SalesRecord, Number> ctcg = new CustomTableCellGenerator<>();

    /**
     * Result of the last day query; searchRecords filters it and exportAsPdf exports it, so
     * neither needs another database call.
     */
    private List<SalesRecord> salesRecords = new ArrayList<>();
    private InventoryPaneController inventoryPaneController;
    /**
     * Invoice number whose approval request is still in flight; set when the request is sent and
     * cleared in the callback, so deleteRecord does not send a duplicate request.
     */
    private String pendingInvoiceDeletion;
    /**
     * Deletion reason typed for pendingDeletionInvoiceNo, kept so re-entry from the approval
     * callback does not prompt again.
     */
    private String pendingDeletionReason;
    private String pendingDeletionInvoiceNo;
    /**
     * Set when the approval result is APPROVED; deleteRecord uses it once to grant deletion
     * regardless of date or role, then clears it.
     */
    private String approvedInvoiceDeletion;
    /**
     * Set when the approval result is NOT_REQUIRED; used once to get past the cashier check, but
     * unlike an approval it leaves the date and role rules in force.
     */
    private String approvalCheckPassedInvoiceDeletion;
    /**
     * Non-blocking "waiting" alert; the approval callback closes it and sets it to null.
     */
    private Alert invoiceApprovalWaitingAlert;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        DimensionSetter<SalesRecord> ds = new DimensionSetter<SalesRecord>();
        ds.setTableView(salesTable);
        ds.setToolBar(toolBar);
        ds.setAllDimensions();

        // Must be set before refreshRecords below, because refreshTableRecords reads it; it starts
        // at the current moment.
        selectedCalDate = Calendar.getInstance();

        newRecordBtn.setOnAction((ae) -> showNewSalesDialog());
        editRecordBtn.setOnAction((ae) -> showEditSalesDialog());
        deleteBtn.setOnAction((ae) -> deleteRecord());

        setColumns();

        // Loads today's records before the date picker is given a value.
        refreshRecords();

        datePicker.setValue(LocalDate.now());
        // The handler is registered after setValue, so the initial value does not trigger a second
        // reload through changeDate.
        datePicker.setOnAction((ae) -> changeDate());

        // Filters on every key release, using the records already loaded for the selected day.
        searchProductTF.setOnKeyReleased(ke -> searchRecords());

        exportButton.setOnAction(export -> exportAsPdf());
    }

    /**
     * Shows the new Sales Dialog
     */
    private void showNewSalesDialog() {
        try {
            // The FXML is resolved relative to this class's package.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("AddNewSalesDialog.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root);

            AddNewSalesDialogController addNewSalesDialogController = loader.getController();
            // Gives the dialog a reference to this controller.
            addNewSalesDialogController.setSalesRecordsPaneController(this);

            addNewSalesDialog = new Stage();
            addNewSalesDialog.setTitle("Add new sales records");
            AppUtil.setStageIcon(addNewSalesDialog);
            addNewSalesDialog.initModality(Modality.APPLICATION_MODAL);
            // The owner is the window holding salesTable; see getStage.
            addNewSalesDialog.initOwner(getStage());
            addNewSalesDialog.setScene(scene);
            addNewSalesDialog.sizeToScene();
            addNewSalesDialog.setResizable(false);
            // Blocks until the modal dialog closes.
            addNewSalesDialog.showAndWait();
        } catch (IOException xcp) {
            // IOException here comes from loading the FXML; it is shown, printed and logged, and
            // the pane stays as it was.
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();

            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, SalesRecordsPaneController.class.getName(), UserDAO.currentAppUser);
        }
    }

    /**
     * Shows edit sales dialog
     */
    private void showEditSalesDialog() {
        SalesRecord salesRecord = salesTable.getSelectionModel().getSelectedItem();

        if (salesRecord != null) {
            try {
                // Looks up the full invoice of the selected row, because editing works on the
                // whole invoice rather than a single row.
                int businessId = BusinessDAO.getClientAppBusiness().getId();
                String invoiceNo = salesRecord.getInvoiceNumber();

                Invoice invoice = InvoiceDAO.getInvoice(businessId, invoiceNo);

                // Editing requires authorization for this invoice or the cashier role
                if (EditSalesDialogController.isAuthorizedToEdit(invoice) || InvoiceApprovalClient.isCurrentUserCashier()) {
                    // The dialog receives an FXInvoice built from the stored invoice.
                    FXInvoice fXInvoice = convertToFXInvoice(invoice);

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("EditSalesDialog.fxml"));
                    Parent root = loader.load();
                    Scene scene = new Scene(root);

                    EditSalesDialogController editSalesDialogController = loader.getController();
                    editSalesDialogController.setSalesRecordsPaneController(this);
                    editSalesDialogController.setInvoice(fXInvoice);

                    editSalesDialog = new Stage();
                    editSalesDialog.setTitle("Edit sales records");
                    AppUtil.setStageIcon(editSalesDialog);
                    editSalesDialog.initModality(Modality.APPLICATION_MODAL);
                    editSalesDialog.initOwner(getStage());
                    editSalesDialog.setScene(scene);
                    editSalesDialog.sizeToScene();
                    editSalesDialog.setResizable(false);
                    editSalesDialog.showAndWait();
                } else {
                    Toolkit.getDefaultToolkit().beep();
                    Alert alert = new Alert(Alert.AlertType.INFORMATION, "You are not allowed to edit records from a previous date.", ButtonType.OK);
                    alert.showAndWait();
                }
            } catch (Exception xcp) {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
                alert.showAndWait();

                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, SalesRecordsPaneController.class.getName(), UserDAO.currentAppUser);
            }
        } else {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "Please select the sales record that you want to edit.", ButtonType.OK);
            alert.showAndWait();
        }
    }

    /**
     * Converts Invoice to FX Invoice
     */
    private FXInvoice convertToFXInvoice(Invoice invoice) {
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
        // The List overload sets Invoice's own item list; getInvoiceItems of the FXInvoice still
        // returns its own, empty, observable list.
        fXInvoice.setInvoiceItems(invoice.getInvoiceItems());

        return fXInvoice;
    }

    private void changeDate() {
        LocalDate localDate = datePicker.getValue();
        // Converts the picked date to midnight in the system time zone; for example, picking a
        // date gives a Date at 00:00 local time on that day.
        Instant instant = Instant.from(localDate.atStartOfDay(ZoneId.systemDefault()));
        Date date = Date.from(instant);

        selectedCalDate.setTime(date);

        // Reloads from the database, which also discards any search filter shown in the table.
        refreshTableRecords();
    }

    /**
     * Refreshes Sales Records
     */
    private void refreshTableRecords() {
        try {
            Business business = BusinessDAO.getClientAppBusiness();
            int businessId = business.getId();

            // The DAO query is bounded by the time range of the selected day.
            DateTimeUtil.TimeRange tr = DateTimeUtil.getDayTimeRange(selectedCalDate);
            salesRecords = SalesDAO.getSalesRecords(businessId, tr);

            double grandTotal = 0;

            // Voided rows stay in the table but are excluded from the total; rows of 100, 50
            // (voided) and 25 give a Grand Total of 125.
            for (SalesRecord salesRecord : salesRecords) {
                if (!salesRecord.isVoided()) {
                    grandTotal = grandTotal + salesRecord.getQuantityPrice();
                }
            }

            grandTotalTF.setText("Grand Total: "+StringManipulator.formatCurrencyValue(grandTotal));

            salesTable.getItems().clear();
            salesTable.getItems().setAll(salesRecords);

            int noOfRecords = salesRecords.size();
            // Zero rows give an empty string, one row gives "1 Record", and five rows give "5
            // Records".
            String recordsCount = (noOfRecords > 0) ? ((noOfRecords == 1) ? noOfRecords + " Record" : noOfRecords + " Records") : "";
            recordsCountTF.setText(recordsCount);
        } catch (Exception xcp) {
            // On failure the error is shown and logged, and the table and totals keep their
            // previous contents.
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();

            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, SalesRecordsPaneController.class.getName(), UserDAO.currentAppUser);
        }
    }

    /**
     * Refreshes Sales Records only if search text is empty
     */
    public void refreshIfSearchIsEmpty() {
        // Whitespace-only text counts as empty; a non-empty search is left alone so a reload does
        // not replace the filtered view.
        if (searchProductTF.getText().trim().isEmpty()) {
            refreshRecords();
        }
    }

    /**
     * Refreshes Sales Records
     */
    public void refreshRecords() {
        refreshTableRecords();
    }

    /**
     * Sets Sales Records Columns
     */
    private void setColumns() {
        // PropertyValueFactory finds each value by property name through reflection, so these
        // strings must match SalesRecord's accessors, including "synkronized".
        serialNumberColumn.setCellValueFactory(new PropertyValueFactory("serialNumber"));
        invoiceNumberColumn.setCellValueFactory(new PropertyValueFactory("invoiceNumber"));
        quantityColumn.setCellValueFactory(new PropertyValueFactory("quantity"));
        unitColumn.setCellValueFactory(new PropertyValueFactory("unit"));
        descriptionColumn.setCellValueFactory(new PropertyValueFactory("description"));
        salesPriceColumn.setCellValueFactory(new PropertyValueFactory("salesPrice"));
        staffIDColumn.setCellValueFactory(new PropertyValueFactory("staffId"));
        timeColumn.setCellValueFactory(new PropertyValueFactory("dateTimeCreated"));
        totalSalesPriceColumn.setCellValueFactory(new PropertyValueFactory("quantityPrice"));
        synchronizedColumn.setCellValueFactory(new PropertyValueFactory("synkronized"));
        voidedColumn.setCellValueFactory(new PropertyValueFactory("voided"));
        
        // 'Active' = false, 'VOIDED' = true
        voidedColumn.setCellFactory(column -> new TableCell<SalesRecord, Boolean>() {
            @Override
            protected void updateItem(Boolean voided, boolean empty) {
                super.updateItem(voided, empty);
                // Only Boolean.TRUE shows "VOIDED"; both false and a null value show "Active".
                setText(empty ? null : (Boolean.TRUE.equals(voided) ? "VOIDED" : "Active" ));
            }
        });

        // Right-aligns the numeric and time columns through inline CSS.
        serialNumberColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        invoiceNumberColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        quantityColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        salesPriceColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        timeColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        totalSalesPriceColumn.setStyle("-fx-alignment: CENTER-RIGHT;");

        // The quantity and both price columns use the shared generator's cells instead of plain
        // toString text.
        quantityColumn.setCellFactory(c -> ctcg.getQuantityCell());
        salesPriceColumn.setCellFactory(c -> ctcg.getCurrencyCell());
        totalSalesPriceColumn.setCellFactory(c -> ctcg.getCurrencyCell());

        timeColumn.setCellFactory(column -> new TableCell<SalesRecord, Date>() {
            @Override
            protected void updateItem(Date date, boolean empty) {
                super.updateItem(date, empty);

                // An empty row or a missing date clears both text and graphic, so recycled cells
                // show nothing stale.
                if ((empty) || (date == null)) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(DateTimeUtil.getFormattedTime(date));
                }
            }
        });

        synchronizedColumn.setCellFactory(column -> new TableCell<SalesRecord, Boolean>() {
            @Override
            protected void updateItem(Boolean synkronized, boolean empty) {
                super.updateItem(synkronized, empty);

                if ((empty) || (synkronized == null)) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // Reads the flag from the row's SalesRecord rather than from the cell value;
                    // if the row has no item, the cell falls through to "Not Synchronized".
                    SalesRecord sr = getTableRow().getItem();
                    if (sr != null && sr.isSynkronized()) {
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
     * Searches Sales Records
     */
    private void searchRecords() {
        // The search is case-insensitive; empty text is contained in every string, so clearing the
        // field shows the whole cached day again.
        String searchText = searchProductTF.getText().trim().toLowerCase();
        List<SalesRecord> filteredList = new ArrayList<>();

        for (SalesRecord sr : salesRecords) {
            String s = sr.getSerialNumber().toLowerCase();
            String d = sr.getDescription().toLowerCase();
            String u = sr.getUnit().toLowerCase();
            String i = sr.getInvoiceNumber().toLowerCase();
            String si = sr.getStaffId().toLowerCase();
            // Prices are matched through String.valueOf(double), so a price of 25.0 becomes "25.0"
            // and matches a search for "25" or "5.0".
            double sp = sr.getSalesPrice();
            double tp = sr.getQuantityPrice();

            if (d.contains(searchText) || u.contains(searchText) || i.contains(searchText) || si.contains(searchText) || s.contains(searchText) || String.valueOf(sp).contains(searchText) || String.valueOf(tp).contains(searchText)) {
                filteredList.add(sr);
            }
        }

        salesTable.getItems().clear();
        salesTable.getItems().setAll(filteredList);
    }

    /**
     * Deletes a Sales Record
     */
    private void deleteRecord() {
        SalesRecord salesRecord = salesTable.getSelectionModel().getSelectedItem();

        if (salesRecord != null) {
            String invoiceNoForApproval = salesRecord.getInvoiceNumber();
            // Selecting a row from another invoice drops the remembered reason, so a reason is
            // never reused across invoices.
            if (!invoiceNoForApproval.equals(pendingDeletionInvoiceNo)) {
                pendingDeletionReason = null;
                pendingDeletionInvoiceNo = invoiceNoForApproval;
            }

            String deletionReason = pendingDeletionReason;
            if (deletionReason == null) {
                // A null reason means the prompt was dismissed; the return below also skips the
                // refresh and the field reset at the end.
                deletionReason = DeletionReasonPrompt.request(
                        "sales record '" + salesRecord.getDescription() + "' (ID: " + salesRecord.getSerialNumber() + ")");
                if (deletionReason == null) {
                    return;
                }
                pendingDeletionReason = deletionReason;
            }

            boolean approvalGranted = false;
            // Cashiers need an approval decision first: one recorded approval grants the deletion
            // once, NOT_REQUIRED lets it continue under the normal rules, and anything else sends
            // a request and stops here.
            if (InvoiceApprovalClient.isCurrentUserCashier()) {
                if (invoiceNoForApproval.equals(approvedInvoiceDeletion)) {
                    approvalGranted = true;
                    approvedInvoiceDeletion = null;
                } else if (invoiceNoForApproval.equals(approvalCheckPassedInvoiceDeletion)) {
                    approvalCheckPassedInvoiceDeletion = null;
                } else {
                    // While a request for this invoice is still pending, pressing delete again
                    // does nothing further.
                    if (!invoiceNoForApproval.equals(pendingInvoiceDeletion)) {
                        requestInvoiceDeletionApproval(salesRecord, deletionReason);
                    }
                    // Returning keeps pendingDeletionReason and pendingDeletionInvoiceNo, so the
                    // approval callback can re-enter with the same reason.
                    return;
                }
            }

            // Also used later as the deletion timestamp for archived records.
            Calendar cal = Calendar.getInstance();
            Date salesDate = salesRecord.getDateTimeCreated();
            Calendar sCal = Calendar.getInstance();
            sCal.setTime(salesDate);

            // Compares year, month and day in the default time zone; a record created yesterday at
            // 23:50 is not the same day, even a few minutes later.
            boolean sameDay = cal.get(Calendar.YEAR) == sCal.get(Calendar.YEAR)
                    && cal.get(Calendar.MONTH) == sCal.get(Calendar.MONTH)
                    && cal.get(Calendar.DATE) == sCal.get(Calendar.DATE);

            // Deletion proceeds with a granted approval, a record from today, or a user type of
            // exactly "Business Owner" or "Prime Admin".
            if (approvalGranted || sameDay || UserDAO.currentAppUser.getUserType().equals("Business Owner") || UserDAO.currentAppUser.getUserType().equals("Prime Admin")) {
                System.out.println("Not a previous date or it's an admin/business owner user");
                try {
                    int businessId = BusinessDAO.getClientAppBusiness().getId();
                    String invoiceNo = salesRecord.getInvoiceNumber();

                    // Unlike getInvoice, this lookup can return null, which selects the first
                    // branch below.
                    Invoice invoice = InvoiceDAO.getInvoiceOrNull(businessId, invoiceNo);
                    // All sales rows sharing the invoice number decide whether a single-row
                    // deletion is allowed.
                    List<SalesRecord> invoiceSalesRecords = SalesDAO.getSalesRecords(businessId, invoiceNo);

                    // With no invoice stored, one confirmation covers every row of that invoice
                    // number when there are several, otherwise just the selected row; a null
                    // invoice is passed on, so no invoice is archived.
                    if (invoice == null) {
                        Toolkit.getDefaultToolkit().beep();
                        Alert alert = new Alert(Alert.AlertType.WARNING, "Are you sure you want to delete the sales record " + salesRecord.getQuantity() + " " + salesRecord.getUnit() + " of " + salesRecord.getDescription() + "?", ButtonType.OK, ButtonType.CANCEL);
                        alert.setTitle("Confirm");

                        Optional<ButtonType> result = alert.showAndWait();

                        if (result.get() == ButtonType.OK) {
                            // The staff ID recorded as the deleter is the user's email when
                            // present, otherwise the user name.
                            String staffId = (UserDAO.currentAppUser.getEmail() != null) ? UserDAO.currentAppUser.getEmail() : UserDAO.currentAppUser.getUserName();

                            System.out.println("Invoice is NULL");
                            
                            if (invoiceSalesRecords.size() > 1) {
                                for (SalesRecord sr : invoiceSalesRecords) {
                                    deleteRecord(sr, invoice, cal, staffId, deletionReason);
                                }
                            } else {
                                deleteRecord(salesRecord, invoice, cal, staffId, deletionReason);
                            }
                        } else {
                            alert.close();
                        }
                    } else if (invoice.getBalance() != 0) {
                        Toolkit.getDefaultToolkit().beep();
                        Alert alert = new Alert(Alert.AlertType.INFORMATION, "This sales record invoice has a pending balance, please edit the invoice records", ButtonType.OK);
                        alert.showAndWait();
                    } else if (invoice.getDiscount() != 0) {
                        Toolkit.getDefaultToolkit().beep();
                        Alert alert = new Alert(Alert.AlertType.INFORMATION, "This sales record invoice has a discount, please edit the invoice records", ButtonType.OK);
                        alert.showAndWait();
                    } else if (invoiceSalesRecords.size() > 1) {
                        Toolkit.getDefaultToolkit().beep();
                        Alert alert = new Alert(Alert.AlertType.INFORMATION, "Invoice number of this sales record is associated with other sales record(s), \nplease edit the invoice records", ButtonType.OK);
                        alert.showAndWait();
                    } else {
                        // This overload asks for confirmation before deleting.
                        deleteRecord(salesRecord, invoice, cal, deletionReason);
                    }
                } catch (Exception xcp) {
                    Toolkit.getDefaultToolkit().beep();
                    Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
                    alert.showAndWait();

                    xcp.printStackTrace(System.err);
                    XLogger.createLog(xcp, SalesRecordsPaneController.class.getName(), UserDAO.currentAppUser);
                }
            } else {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.INFORMATION, "You are not allowed to delete records from a previous date.", ButtonType.OK);
                alert.showAndWait();
            }
        } else {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "Please select the sales record that you want to delete.", ButtonType.OK);
            alert.showAndWait();
        }
        // Runs after every path that reaches this point, including the warnings and a cancelled
        // confirmation, so the next deletion always asks for a new reason.
        refreshRecords();
        pendingDeletionReason = null;
        pendingDeletionInvoiceNo = null;
    }

    private void requestInvoiceDeletionApproval(SalesRecord salesRecord, String deletionReason) {
        String invoiceNumber = salesRecord.getInvoiceNumber();
        // Marks the request as in flight; deleteRecord checks this to avoid sending a second
        // request.
        pendingInvoiceDeletion = invoiceNumber;
        // Disabled until the callback runs, so no further delete attempts happen while waiting.
        deleteBtn.setDisable(true);

        invoiceApprovalWaitingAlert = new Alert(
                Alert.AlertType.INFORMATION,
                "Your request was sent. The invoice deletion will continue automatically after a "
                + "Business Owner or Prime Admin approves it.");
        invoiceApprovalWaitingAlert.setTitle("Approval requested");
        invoiceApprovalWaitingAlert.setHeaderText("Waiting for invoice approval");
        // show rather than showAndWait leaves the window usable while the decision is pending.
        invoiceApprovalWaitingAlert.show();

        // Sends a "DELETE" request for the invoice with a description that includes the reason;
        // the result string is handled in Platform.runLater, so control and field updates run on
        // the JavaFX application thread.
        InvoiceApprovalClient.requestAndWait(
                invoiceNumber,
                "DELETE",
                "Sales record: " + salesRecord.getQuantity() + " " + salesRecord.getUnit()
                + " " + salesRecord.getDescription() + ". Reason: " + deletionReason,
                result -> Platform.runLater(() -> {
            pendingInvoiceDeletion = null;
            deleteBtn.setDisable(false);
            if (invoiceApprovalWaitingAlert != null) {
                invoiceApprovalWaitingAlert.close();
                invoiceApprovalWaitingAlert = null;
            }

            // Both outcomes record the invoice in their one-use field and call deleteRecord again
            // only if the same invoice is still selected; otherwise the field waits for the next
            // deletion of that invoice.
            if ("APPROVED".equals(result) || "NOT_REQUIRED".equals(result)) {
                if ("APPROVED".equals(result)) {
                    approvedInvoiceDeletion = invoiceNumber;
                } else {
                    approvalCheckPassedInvoiceDeletion = invoiceNumber;
                }

                SalesRecord selected = salesTable.getSelectionModel().getSelectedItem();
                if (selected != null && invoiceNumber.equals(selected.getInvoiceNumber())) {
                    deleteRecord();
                }
                return;
            }

            // Any other result forgets the reason, so a later attempt prompts again.
            pendingDeletionReason = null;
            pendingDeletionInvoiceNo = null;
            String message;
            if ("REJECTED".equals(result)) {
                message = "The invoice deletion request was rejected.";
            } else if ("TIMEOUT".equals(result)) {
                message = "No decision was received within 30 minutes. Please submit another request.";
            } else {
                // Any other result is shown as an error text with a leading "ERROR: " removed, for
                // example "ERROR: offline" becomes "offline".
                message = result.replaceFirst("^ERROR: ", "");
            }

            Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
            alert.setTitle("Invoice approval");
            alert.showAndWait();
        })
        );
    }

    /**
     * Asks for confirmation, then deletes the Sales Record
     */
    private void deleteRecord(SalesRecord salesRecord, Invoice invoice, Calendar cal, String deletionReason)
            throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        // Confirmation step for the single-row case; cancelling closes the alert without changing
        // anything.
        Toolkit.getDefaultToolkit().beep();
        Alert alert = new Alert(Alert.AlertType.WARNING, "Are you sure you want to delete the sales record " + salesRecord.getQuantity() + " " + salesRecord.getUnit() + " of " + salesRecord.getDescription() + "?", ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle("Confirm");

        Optional<ButtonType> result = alert.showAndWait();

        // The user who confirms is recorded as the deleter, using email when present, otherwise
        // user name.
        if (result.get() == ButtonType.OK) {
            String staffId = (UserDAO.currentAppUser.getEmail() != null) ? UserDAO.currentAppUser.getEmail() : UserDAO.currentAppUser.getUserName();
            deleteRecord(salesRecord, invoice, cal, staffId, deletionReason);
        } else {
            alert.close();
        }
    }

    private void deleteRecord(SalesRecord salesRecord, Invoice invoice, Calendar cal, String staffId,
            String deletionReason)
            throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        // Only rows the DAO reports as synchronized are archived, as XStream XML tagged with the
        // sales table constant and the time taken from cal.
        if (SalesDAO.isSynchronized(salesRecord)) {
            XStream xs = new XStream();
            String salesRecordXML = xs.toXML(salesRecord);

            List<DeletedRecord> deletedRecords = new ArrayList<>();

            DeletedRecord deletedRecord = new DeletedRecord();
            deletedRecord.setBusinessId(salesRecord.getBusinessId());
            deletedRecord.setDateTimeDeleted(cal.getTime());
            deletedRecord.setDeletedBy(staffId);
            deletedRecord.setRecordData(salesRecordXML);
            deletedRecord.setRecordTable(TableConstants.SALES_RECORDS.toString());

            deletedRecords.add(deletedRecord);

            DeletedRecordsDAO.insertDeletedRecords(deletedRecords);
        }

        // The invoice, stock and log steps run only when the sales row was actually deleted.
        if (SalesDAO.deleteSalesRecord(salesRecord)) {
            // The invoice is archived only when it exists and is itself synchronized.
            if (invoice != null && InvoiceDAO.isSynchronized(invoice.getBusinessId(), invoice.getInvoiceNo())) {
                XStream xs = new XStream();
                String invoiceXML = xs.toXML(invoice);

                List<DeletedRecord> deletedRecords = new ArrayList<>();

                DeletedRecord deletedRecord = new DeletedRecord();
                deletedRecord.setBusinessId(salesRecord.getBusinessId());
                deletedRecord.setDateTimeDeleted(cal.getTime());
                deletedRecord.setDeletedBy(staffId);
                deletedRecord.setRecordData(invoiceXML);
                deletedRecord.setRecordTable(TableConstants.INVOICE_RECORDS.toString());

                deletedRecords.add(deletedRecord);

                DeletedRecordsDAO.insertDeletedRecords(deletedRecords);
            }

            // Deletion is attempted by business and invoice number even when invoice is null; when
            // several rows are deleted in a loop, the later attempts simply find nothing and print
            // nothing.
            if (InvoiceDAO.deleteInvoice(salesRecord.getBusinessId(), salesRecord.getInvoiceNumber())) {
                System.out.println("Invoice " + salesRecord.getInvoiceNumber() + " is Deleted");
            }

            // Returns the sold quantity to stock in the row's unit, for example 3 of a unit adds 3
            // of that unit through addQuantity, then saves the product.
            ProductRecord product = InventoryDAO.getProduct(salesRecord.getBusinessId(), salesRecord.getProductid());
            product.addQuantity(salesRecord.getUnit(), salesRecord.getQuantity());

            InventoryDAO.updateProductQuantity(product);

            // Log the deletion activity
            String details = "Deleted sales record '" + salesRecord.getTransactionDescription()
                    + "' (ID: " + salesRecord.getSerialNumber() + "). Reason: " + deletionReason;
            // The activity log records the reason and the deleted row.
            XLogger.createLog("Activity Log", SalesRecordsPaneController.class.getName(), UserDAO.currentAppUser, details, salesRecord);
        }
    }

    /**
     * Export PDF
     */
    private void exportAsPdf() {
        // Rows of strings for the PDF export, header row first
        List<List> salesRecordsList = new ArrayList<>();

        // The header strings, spaces included, are passed to the export exactly as written.
        String[] headers = new String[]{"S/N", "Invoice No", " Qty", " Unit ", "                   Description                     ", " Sales Price ", "Total Sales Price", "Staff ID", "   Time    "};

        salesRecordsList.add(Arrays.asList(headers));

        // Exports the whole cached day, including voided rows, whatever the search field currently
        // filters.
        for (SalesRecord salesRecord : salesRecords) {

            List<String> row = new ArrayList<>();

            // Each row follows the header order, with quantity and prices formatted as text.
            row.add(String.valueOf(salesRecord.getSerialNumber()));
            row.add(salesRecord.getInvoiceNumber());
            row.add(StringManipulator.formatNumber(salesRecord.getQuantity()));
            row.add(salesRecord.getUnit());
            row.add(salesRecord.getDescription());

            row.add(AppUtil.formatCurrencyValue(salesRecord.getSalesPrice()));
            row.add(AppUtil.formatCurrencyValue(salesRecord.getQuantityPrice()));

            row.add(salesRecord.getStaffId());
            row.add(DateTimeUtil.getFormattedTime(salesRecord.getDateTimeCreated()));

            salesRecordsList.add(row);
        }

        // The current window is passed to the export along with the rows and "sales".
        ExportUtil.initPDFExport(getStage(), salesRecordsList, "sales");
    }

    /**
     * Get Stage
     */
    private Stage getStage() {
        // Get current stage from the window of salesTable
        return (Stage) salesTable.getScene().getWindow();
    }

    /**
     * Get Inventory Pane Controller
     */
    public InventoryPaneController getInventoryPaneController() {
        // Only stored and returned here; nothing in this class calls it.
        return inventoryPaneController;
    }

    /**
     * Set Inventory Pane Controller
     */
    public void setInventoryPaneController(InventoryPaneController inventoryPaneController) {
        // Only stored here for later retrieval through the getter.
        this.inventoryPaneController = inventoryPaneController;
    }
}
