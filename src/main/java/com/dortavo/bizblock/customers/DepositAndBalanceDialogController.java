/*
 * Records a customer's payment against their debt and issues a receipt. initialize loads the
 * payment methods, wires the buttons and listens to the amount-paid field;
 * setCustomerRecordPaneController must then be called to set the customer and fill the owed and
 * balance fields. While an amount is typed, the balance field shows debt minus payment. On save,
 * three things are written in order under one invoice number: a debt history row, the customer's
 * new debt and an Income cash record. On success the parent pane refreshes, the dialog closes, and
 * an HTML receipt is written and opened.
 */
package com.dortavo.bizblock.customers;

import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.business.ClientAppDAO;
import com.dortavo.bizblock.cash.AddNewCashRecordDialogController;
import com.dortavo.bizblock.cash.CashDAO;
import com.dortavo.bizblock.cash.CashRecord;
import com.dortavo.bizblock.cash.HTMLCashReceipt;
import com.dortavo.bizblock.dbconfig.ResourceManager;
import com.dortavo.bizblock.invoices.PaymentMethod;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.AppUtil;
import com.dortavo.bizblock.util.RandomNumberGenerator;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class DepositAndBalanceDialogController implements Initializable {
    
    @FXML
    private TextField customerNameTF;

    @FXML
    private TextArea descriptionTA;
    
    @FXML
    private TextField amountOwedTF;

    @FXML
    private TextField amountPaidTF;
    

    @FXML
    private TextField balanceLeftTF;
    
    @FXML
    private ComboBox<PaymentMethod> paymentMethodCB;
    
    @FXML
    private Button saveBtn;

    @FXML
    private Button cancelBtn;
    
    /**
     * The customer being paid for. Its debt is the base for every balance calculation, and save
     * overwrites it with the new balance.
     */
    private Customer selectedCustomer;
    
    /**
     * The pane that opened this dialog; it supplies the selected customer and is refreshed after a
     * successful save.
     */
    private CustomerRecordsPaneController customerRecordsPaneController;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        List<PaymentMethod> paymentMethods = BusinessDAO.getClientPaymentMethods();
        
        this.saveBtn.setOnAction(event -> saveRecord());
        this.cancelBtn.setOnAction(event -> cancelDialog());
        this.paymentMethodCB.getItems().addAll(paymentMethods);
        
        // The listener runs only when the text changes, so saveRecord checks for an empty amount
        // itself.
        this.amountPaidTF.textProperty().addListener((observable, oldValue, newValue) -> amountPaidTFChange(oldValue, newValue)); 
    }
    
    protected void setCustomerRecordPaneController(CustomerRecordsPaneController customerRecordsPaneController) {
        this.customerRecordsPaneController = customerRecordsPaneController;
        this.selectedCustomer = this.customerRecordsPaneController.getSelectedCustomer();
        this.customerNameTF.setText(selectedCustomer.getFullName());
        // Owed and balance both start at the current debt, which matches a payment of zero.
        this.amountOwedTF.setText(String.valueOf(selectedCustomer.getDebt()));
        this.balanceLeftTF.setText(String.valueOf(selectedCustomer.getDebt()));
    }
    
    private void saveRecord() {
        // Checks run in order: an empty amount is reported before a missing payment method, and
        // nothing is saved until both pass.
        PaymentMethod paymentMethod = this.paymentMethodCB.getSelectionModel().getSelectedItem();
        if (this.amountPaidTF.getText().isEmpty()) {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "Please enter the amount paid.", ButtonType.OK);
            alert.showAndWait();
        } else if (paymentMethod == null) {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.INFORMATION, "Please select the mode of payment.", ButtonType.OK);
            alert.showAndWait();
        } else {
            double debt = selectedCustomer.getDebt();
            try {
                Business business = BusinessDAO.getClientAppBusiness();
                ClientApp clientApp = ClientAppDAO.runtimeClientApp;
                int businessId = business.getId();
                String customerName = this.customerNameTF.getText().trim();
                String description = this.descriptionTA.getText().trim();
                String amountOwed = this.amountOwedTF.getText().trim();
                String amountPaid = this.amountPaidTF.getText().trim();
                // Throws NumberFormatException on text that is not a number; it is caught below
                // and, being an IllegalArgumentException subclass, shown but not logged.
                double amount = Double.parseDouble(amountPaid);
                String balanceLeft = this.balanceLeftTF.getText().trim();
                // The new balance is read back from the field the listener filled, so it is debt
                // minus amount as of the last valid edit; for example, debt 500 and amount 120
                // give 380.0.
                double newBalance = Double.parseDouble(balanceLeft);
                // The customer object is changed before any save; if a later save fails, the
                // catch below puts the debt back.
                selectedCustomer.setDebt(newBalance);
                selectedCustomer.setSynkronized(false);
                Date dateCreated = new Date();
                User user = UserDAO.currentAppUser;
                // The staff id falls back to the user's email when no user name is set.
                String staffId = user.getUserName() != null ? user.getUserName() : user.getEmail();

                String serialNumber = RandomNumberGenerator.generateRandomAlphanumericCharacters(10, false);
                // One invoice number links the debt history row, the cash record and the receipt
                // file name.
                String debtHistoryId = DebtHistoryDAO.generateDebtHistoryId(clientApp);
                String invoiceNumber = CashDAO.generateNextInvoiceNumber(clientApp);

                DebtHistoryRecord debtHistoryRecord = new DebtHistoryRecord();
                debtHistoryRecord.setDebtHistoryId(debtHistoryId);
                debtHistoryRecord.setBusinessId(businessId);
                debtHistoryRecord.setCustomerid(selectedCustomer.getCustomerId());
                debtHistoryRecord.setDebtType("Cash Record");
                debtHistoryRecord.setBalance(newBalance);
                debtHistoryRecord.setInvoiceNo(invoiceNumber);
                debtHistoryRecord.setDateTime(new Date());

                // The debt history row is written first; if that insert returns false, nothing
                // else is saved and the exception below is thrown.
                if (DebtHistoryDAO.insertDebtHistory(debtHistoryRecord)) {
                    CashRecord cashRecord = new CashRecord();
                    cashRecord.setSerialNumber(serialNumber);
                    cashRecord.setBusinessId(businessId);
                    cashRecord.setAmount(amount);
                    cashRecord.setDateTimeCreated(dateCreated);
                    cashRecord.setTransactionDescription(description);
                    cashRecord.setExpensesType("Default");
                    cashRecord.setInvoiceNumber(invoiceNumber);
                    cashRecord.setStaffId(staffId);
                    cashRecord.setTransactionName(customerName);
                    cashRecord.setTransactionType("Income");
                    cashRecord.setModeOfPayment(paymentMethod.getModeOfPayment());
                    // Because of &&, insertCashRecord runs only after updateCustomerDebt returns
                    // true; either call returning false falls through to the exception below.
                    if (CustomerDAO.updateCustomerDebt(selectedCustomer) && CashDAO.insertCashRecord(cashRecord)) {
                        Toolkit.getDefaultToolkit().beep();
                        this.customerRecordsPaneController.refreshRecords(); 
                        Alert alert = new Alert(Alert.AlertType.INFORMATION, "The Customer Balance was updated successfully and a Cash Record was created!", ButtonType.OK);
                        alert.showAndWait();
                        Stage currentStage = (Stage) this.saveBtn.getScene().getWindow();
                        currentStage.close();
                        // Printing comes only after every record is saved and the dialog has
                        // closed.
                        this.print(debtHistoryRecord, selectedCustomer, cashRecord, amountOwed);
                        return;
                    }
                }
                // Reached whenever any save returns false. IllegalStateException is not an
                // IllegalArgumentException, so this message is both shown and logged.
                throw new IllegalStateException("The payment was not saved in full. Please check the Customer Balance and the Cash Records.");
                
            } catch (Exception xcp) {
                selectedCustomer.setDebt(debt);
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
                alert.showAndWait();
                // Exceptions other than IllegalArgumentException and its subclasses are printed
                // and logged as well as shown; these include database failures and the
                // IllegalStateException above.
                if (!(xcp instanceof IllegalArgumentException)) {
                    xcp.printStackTrace(System.err);
                    XLogger.createLog(xcp, AddNewCashRecordDialogController.class.getName(), UserDAO.currentAppUser);
                }
            }
        }
    }
    
    /**
     * Recomputes the balance as current debt minus the typed amount; for example, debt 500 and
     * "120" give "380.0". Empty text resets the balance to the debt and disables save.
     */
    protected void amountPaidTFChange(String oldValue, String newValue) {
        if (this.amountPaidTF.getText().isEmpty()) {
            double amountOwed = this.selectedCustomer.getDebt();
            this.balanceLeftTF.setText(String.valueOf(amountOwed));
            this.saveBtn.setDisable(true);
        } else {
            try {
                double amountPaid = Double.parseDouble(newValue);
                double balanceLeft = this.selectedCustomer.getDebt() - amountPaid;
                this.balanceLeftTF.setText(String.valueOf(balanceLeft));
                this.saveBtn.setDisable(false);
            } catch (NumberFormatException nfe) {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.ERROR, "Please enter a valid number", ButtonType.OK);
                alert.showAndWait();
                this.amountPaidTF.setText(oldValue);
            }
        }
    }
    
    /**
     * Writes the receipt to the invoices directory as the invoice number plus ".html", replacing
     * any file with that name. Write errors propagate to the caller.
     */
    protected void print(DebtHistoryRecord debtHistoryRecord, Customer customer, CashRecord cashRecord, String amountOwed) throws IOException {
        ResourceManager resourceManager = MainClass.resourceManager;
        
        File paymentReceipt = new File(resourceManager.getInvoicesDirectory() + File.separator + cashRecord.getInvoiceNumber() + ".html");

        // Try-with-resources closes the writers in reverse order, which flushes the buffered text
        // into the file.
        try (FileWriter fw = new FileWriter(paymentReceipt.getAbsoluteFile());
                BufferedWriter bw = new BufferedWriter(fw);
                PrintWriter  out = new PrintWriter(bw)) {
            HTMLCashReceipt cashReceipt = new HTMLCashReceipt(debtHistoryRecord, customer, cashRecord, amountOwed);
            out.print(cashReceipt.getDynamicHTML());
        } 
        // Opened once the writer is closed, so the whole receipt is on disk.
        AppUtil.openFileWithDesktop(paymentReceipt);
    }
    
    /**
     * Closes without saving; the customer object is not changed.
     */
    private void cancelDialog() {
        Stage currentStage = (Stage) this.cancelBtn.getScene().getWindow();
        currentStage.close();
    }
    
}
