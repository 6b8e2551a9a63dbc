/*
 * Backs the customer records pane: a table of the current business's customers sorted by name, a
 * total of their debt, a live name and phone filter, and buttons that open modal dialogs for
 * adding a customer, recording deposits or balances, viewing debt history and editing a customer.
 * refreshRecords loads the customers list from CustomerDAO and fills the table; the search filters
 * that cached list instead of querying again. Each dialog is loaded from its FXML file, given
 * either this controller or the selected customer, owned by the pane's window and shown
 * application-modal with showAndWait, so the handler waits until it closes. selectedCustomer is
 * taken from the table selection whenever a customer-specific dialog opens.
 */
package com.dortavo.bizblock.customers;

import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.AppUtil;
import com.dortavo.bizblock.util.CustomTableCellGenerator;
import com.dortavo.bizblock.util.DimensionSetter;
import com.dortavo.bizblock.util.StringManipulator;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class CustomerRecordsPaneController implements Initializable {
    @FXML
    private ToolBar toolBar;
    @FXML
    private Button addCustomerBtn;
    @FXML
    private Button depositBtn;
    @FXML
    private Button viewDebtHistoryBtn;
    @FXML
    private Button updateCustomerBtn;
    @FXML
    private TextField searchCustomerTF;
    @FXML
    private TextField totalDebtTF;
    @FXML
    private TableView<Customer> customersTable;
    @FXML
    private TableColumn<Customer, Number> customerIdColumn;
    @FXML
    private TableColumn<Customer, String> customerNameColumn;
    @FXML
    private TableColumn<Customer, String> customerAddressColumn;
    @FXML
    private TableColumn<Customer, String> phoneNumberColumn;
    @FXML
    private TableColumn<Customer, Number> debtColumn;
    @FXML
    private TableColumn<Customer, Number> maximumDebtColumn;
    @FXML
    private TableColumn<Customer, String> statusColumn;
    @FXML
    private TableColumn<Customer, Boolean> synchronizedColumn;

    /**
     * One generator supplies the currency-formatted cells for both the debt and maximum debt
     * columns.
     */
    private CustomTableCellGenerator<Customer, Number> ctcg = new CustomTableCellGenerator<>();

    /**
     * The list from the last successful load; searchRecords filters this copy, so it only reflects
     * database changes after refreshRecords runs.
     */
    private List<Customer> customers = new ArrayList<>();

    /**
     * Each handler creates a new Stage and stores it here; the debt history window is also stored
     * in depositAndBalanceDialog.
     */
    private Stage addNewCustomerDialog;
    private Stage updateCustomerDialog;
    private Stage depositAndBalanceDialog;

    /**
     * Set from the table selection by the deposit, debt history and edit handlers, and it keeps
     * its last value after the dialog closes; getSelectedCustomer relies on it.
     */
    private Customer selectedCustomer;

    /**
     * Table and toolbar are sized first, then columns are configured, then the first load fills
     * the table before any handler can fire.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        DimensionSetter<Customer> ds = new DimensionSetter<>();
        ds.setTableView(customersTable);
        ds.setToolBar(toolBar);
        ds.setAllDimensions();

        addCustomerBtn.setOnAction(e -> showNewCustomerDialog());

        depositBtn.setOnAction(e -> showDepositAndBalanceDialog());

        setColumns();
        refreshRecords();

        // Runs on every key release, filtering the in-memory list without a database call.
        searchCustomerTF.setOnKeyReleased(ke -> searchRecords());

        viewDebtHistoryBtn.setOnAction(e -> viewDebtHistory());

        updateCustomerBtn.setOnAction(e -> showEditDialog());
    }

    /**
     * Reloads the customer by id so the caller gets current data rather than the possibly stale
     * table row. If selectedCustomer is null or the lookup fails, the exception is caught, shown
     * and logged, and null is returned, so callers must handle null.
     */
    protected Customer getSelectedCustomer() {
        try {
            // retrieve data from the database rather than rely on the selected item from
            // the table view
            return CustomerDAO.getCustomer(selectedCustomer.getCustomerId());
        } catch (Exception xcp) {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, CustomerRecordsPaneController.class.getName(), UserDAO.currentAppUser);
            return null;
        }
    }

    /**
     * No selection is needed to add a customer. Passing this controller lets the dialog call
     * refreshRecords after a successful save.
     */
    private void showNewCustomerDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass()
                    .getResource("AddNewCustomerDialog.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root);
            AddNewCustomerDialogController addNewCustomerDialogController = loader.getController();
            addNewCustomerDialogController.setCustomerRecordPaneController(this); // 'this' references the controller in which this code block
            // is resident
            addNewCustomerDialog = new Stage();
            addNewCustomerDialog.setTitle("Add new Customer record");
            AppUtil.setStageIcon(addNewCustomerDialog);
            // APPLICATION_MODAL blocks input to every other window of the application, and
            // initOwner keeps the dialog tied to the pane's window.
            addNewCustomerDialog.initModality(Modality.APPLICATION_MODAL);
            addNewCustomerDialog.initOwner(customersTable.getScene().getWindow());
            addNewCustomerDialog.setScene(scene);
            addNewCustomerDialog.sizeToScene();
            addNewCustomerDialog.setResizable(false);
            // Blocks until the dialog closes, so nothing after this runs while it is open.
            addNewCustomerDialog.showAndWait();
        } catch (IOException xcp) {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, CustomerRecordsPaneController.class.getName(), UserDAO.currentAppUser);
        }
    }

    /**
     * Requires a table selection; with none selected, an information alert is shown and no dialog
     * opens.
     */
    private void showDepositAndBalanceDialog() {
        selectedCustomer = customersTable.getSelectionModel()
                .getSelectedItem();
        if (selectedCustomer != null) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass()
                        .getResource("DepositAndBalanceDialog.fxml"));
                Parent root = loader.load();
                Scene scene = new Scene(root);
                DepositAndBalanceDialogController depositAndBalanceDialogController = loader.getController();
                depositAndBalanceDialogController.setCustomerRecordPaneController(this);
                depositAndBalanceDialog = new Stage();
                depositAndBalanceDialog.setTitle("Add Deposit/Balance record");
                AppUtil.setStageIcon(depositAndBalanceDialog);
                depositAndBalanceDialog.initModality(Modality.APPLICATION_MODAL);
                depositAndBalanceDialog.initOwner(customersTable.getScene().getWindow());
                depositAndBalanceDialog.setScene(scene);
                depositAndBalanceDialog.sizeToScene();
                depositAndBalanceDialog.setResizable(false);
                depositAndBalanceDialog.showAndWait();
            } catch (IOException xcp) {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
                alert.showAndWait();
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, CustomerRecordsPaneController.class.getName(), UserDAO.currentAppUser);
            }
        } else {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "Please select the Customer that you want to add deposit/balance for.",
                    ButtonType.OK);
            alert.showAndWait();
        }
    }

    /**
     * Unlike getSelectedCustomer, this passes the table row object itself to the debt history
     * dialog, and this window alone among the dialogs is resizable.
     */
    private void viewDebtHistory() {
        selectedCustomer = customersTable.getSelectionModel()
                .getSelectedItem();
        if (selectedCustomer != null) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass()
                        .getResource("DebtHistoryDialog.fxml"));
                Parent root = loader.load();
                Scene scene = new Scene(root);
                DebtHistoryDialogController debtHistoryDialogController = loader.getController();
                debtHistoryDialogController.setSelectedCustomer(selectedCustomer);
                depositAndBalanceDialog = new Stage();
                depositAndBalanceDialog.setTitle(selectedCustomer.getFullName() + "'s Debt History");
                AppUtil.setStageIcon(depositAndBalanceDialog);
                depositAndBalanceDialog.initModality(Modality.APPLICATION_MODAL);
                depositAndBalanceDialog.initOwner(customersTable.getScene().getWindow());
                depositAndBalanceDialog.setScene(scene);
                depositAndBalanceDialog.sizeToScene();
                depositAndBalanceDialog.setResizable(true);
                depositAndBalanceDialog.showAndWait();
            } catch (IOException xcp) {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
                alert.showAndWait();
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, CustomerRecordsPaneController.class.getName(), UserDAO.currentAppUser);
            }
        } else {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "Please select a Customer.",
                    ButtonType.OK);
            alert.showAndWait();
        }
    }

    /**
     * Reloads only when no search text is present, so an active filter's results are not replaced
     * by the full list.
     */
    public void refreshIfSearchIsEmpty() {
        if (searchCustomerTF.getText()
                .trim()
                .isEmpty())
            refreshRecords();
    }

    /**
     * Sorting uses String.compareTo, which is case-sensitive: "Bob" sorts before "alice" because
     * uppercase letters come first. The total sums every loaded customer's debt, e.g. debts
     * 1200.50 and 300.00 give 1500.50, formatted by StringManipulator. If getCustomers throws, the
     * old list and table stay in place and an error is shown; a customer with a null name fails
     * the sort the same way.
     */
    public void refreshRecords() {
        try {
            Business business = BusinessDAO.getClientAppBusiness();
            int businessId = business.getId();
            customers = CustomerDAO.getCustomers(businessId);
            Collections.sort(customers, (c1, c2) -> c1.getFullName()
                    .compareTo(c2.getFullName()));

            double totalDebt = 0;
            for (Customer customer : customers)
                totalDebt += customer.getDebt();
            System.out.println("number of customers: " + customers.size());
            totalDebtTF.setText("Total Debt: " + StringManipulator.formatCurrencyValue(totalDebt));

            // The table is filled with the full list even when search text is still entered, so
            // the visible rows and the search box can disagree until the next key release.
            customersTable.getItems()
                    .clear();
            customersTable.getItems()
                    .setAll(customers);
        } catch (Exception xcp) {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, CustomerRecordsPaneController.class.getName(), UserDAO.currentAppUser);
        }
    }

    /**
     * Each property name must match an accessor on Customer exactly as spelled; with a mismatch,
     * PropertyValueFactory leaves the column's cells blank rather than failing.
     */
    private void setColumns() {
        customerIdColumn.setCellValueFactory(new PropertyValueFactory<>("customerId")); // variable name is used here.
        customerNameColumn.setCellValueFactory(new PropertyValueFactory<>("fullName")); // variable name is used here.
        customerAddressColumn.setCellValueFactory(new PropertyValueFactory<>("address")); // variable name is used here.
        phoneNumberColumn.setCellValueFactory(new PropertyValueFactory<>("phoneNumber")); // variable name is used here.
        debtColumn.setCellValueFactory(new PropertyValueFactory<>("debt")); // variable name is used here.
        maximumDebtColumn.setCellValueFactory(new PropertyValueFactory<>("maxDebt")); // variable name is used here.
        statusColumn.setCellValueFactory(new PropertyValueFactory<>("status")); // variable name is used here.
        // "synkronized" must keep this spelling to match the Customer accessor.
        synchronizedColumn.setCellValueFactory(new PropertyValueFactory<>("synkronized")); // variable name is used here.


        // set the style for columns' cells
        debtColumn.setStyle("-fx-alignment: CENTER-RIGHT;");
        maximumDebtColumn.setStyle("-fx-alignment: CENTER-RIGHT;");

        // The cell factory is called once per created cell, so each cell gets its own currency
        // cell from the shared generator.
        debtColumn.setCellFactory(c -> ctcg.getCurrencyCell());
        maximumDebtColumn.setCellFactory(c -> ctcg.getCurrencyCell());

        // Empty rows and null values show nothing. Otherwise the label comes from the row's
        // Customer rather than the cell value; if the row has no item, it shows "Not Synchronized"
        // in red.
        synchronizedColumn.setCellFactory(c -> new TableCell<Customer, Boolean>() {
            @Override
            protected void updateItem(Boolean synkronized, boolean empty) {
                super.updateItem(synkronized, empty);
                if (empty || synkronized == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    final Customer customer = getTableRow().getItem();
                    if (customer != null && customer.isSynkronized()) {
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
     * Names are compared in lowercase, but phone numbers as stored; e.g. "ann" matches "Joanne"
     * and "055" matches "0551234567". Empty search text matches every customer, because
     * contains("") is true, so clearing the box restores the full cached list. The total debt
     * field is not recomputed for the filtered rows.
     */
    private void searchRecords() {
        String searchText = searchCustomerTF.getText()
                .trim()
                .toLowerCase();
        List<Customer> filteredList = new ArrayList<>();
        String n;
        String p;
        for (Customer c : customers) {
            n = c.getFullName()
                    .toLowerCase();
            p = c.getPhoneNumber();
            if (n.contains(searchText)
                    || p.contains(searchText))
                filteredList.add(c);
        }
        customersTable.getItems()
                .clear();
        customersTable.getItems()
                .setAll(filteredList);
    }

    /**
     * Only the user types "Business Owner" and "Prime Admin", matched exactly, may edit. Any other
     * user gets "Not Authorized!" before the selection is even checked.
     */
    private void showEditDialog() {
        if (UserDAO.currentAppUser.getUserType().equals("Business Owner") ||
                UserDAO.currentAppUser.getUserType().equals("Prime Admin")) {
            selectedCustomer = customersTable.getSelectionModel()
                    .getSelectedItem();
            if (selectedCustomer != null) {
                try {
                    FXMLLoader loader = new FXMLLoader(getClass()
                            .getResource("UpdateCustomerDialog.fxml"));
                    Parent root = loader.load();
                    Scene scene = new Scene(root);
                    UpdateCustomerDialogController updateCustomerDialogController = loader.getController();
                    // The update dialog gets this controller rather than the customer; it can
                    // fetch a fresh copy through getSelectedCustomer, which is already set from
                    // the selection above.
                    updateCustomerDialogController.setCustomerRecordPaneController(this);
                    updateCustomerDialog = new Stage();
                    updateCustomerDialog.setTitle("Update Customer: " + selectedCustomer.getFullName());
                    AppUtil.setStageIcon(updateCustomerDialog);
                    updateCustomerDialog.initModality(Modality.APPLICATION_MODAL);
                    updateCustomerDialog.initOwner(customersTable.getScene().getWindow());
                    updateCustomerDialog.setScene(scene);
                    updateCustomerDialog.sizeToScene();
                    updateCustomerDialog.setResizable(false);
                    updateCustomerDialog.showAndWait();
                } catch (IOException xcp) {
                    Toolkit.getDefaultToolkit().beep();
                    Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
                    alert.showAndWait();
                    xcp.printStackTrace(System.err);
                    XLogger.createLog(xcp, CustomerRecordsPaneController.class.getName(), UserDAO.currentAppUser);
                }
            } else {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.INFORMATION, "Please select a Customer.",
                        ButtonType.OK);
                alert.showAndWait();
            }
        } else {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "Not Authorized!",
                    ButtonType.OK);
            alert.showAndWait();
        }
    }
}
