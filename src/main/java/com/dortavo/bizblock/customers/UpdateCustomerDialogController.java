/*
 * Edits a customer's name, address, phone number and debt. setCustomerRecordPaneController, called
 * after initialize, takes the selected customer from the parent pane and fills the fields.
 * saveRecord parses and checks the fields, writes them onto that customer object and saves it with
 * CustomerDAO; on success it refreshes the parent pane and closes. Input errors are shown to the
 * user; other errors are also printed and logged.
 */
package com.dortavo.bizblock.customers;

import com.dortavo.bizblock.cash.AddNewCashRecordDialogController;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.users.UserDAO;

import java.awt.Toolkit;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class UpdateCustomerDialogController implements Initializable {
    
    @FXML
    private TextField customerNameTF;

    @FXML
    private TextField customerAddressTF;

    @FXML
    private TextField customerPhoneNumberTF;

    @FXML
    private TextField customerDebtTF;

    @FXML
    private Button saveButton;

    @FXML
    private Button cancelButton;
    
    private CustomerRecordsPaneController customerRecordsPaneController;
    
    private Customer selectedCustomer;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        this.saveButton.setOnAction(event -> saveRecord());
        this.cancelButton.setOnAction(event -> cancelDialog());
    }
    
    private void saveRecord() {
        try {
            String customerName = this.customerNameTF.getText().trim();
            String customerAddress  = this.customerAddressTF.getText().trim();
            String customerPhoneNumber = this.customerPhoneNumberTF.getText().trim();
            // The debt is parsed before the name is checked, so text such as "abc" gives the debt
            // message even when the name is also empty.
            double debt = Double.parseDouble(this.customerDebtTF.getText().trim());
            Date dateEdited = new Date();
            
            if (customerName.isEmpty()) {
                throw new IllegalArgumentException("Please enter the name of the customer.");
            }
            
            
            // The fields are copied onto the customer object before saving, and they stay changed
            // even if the save returns false.
            this.selectedCustomer.setFullName(customerName);
            this.selectedCustomer.setAddress(customerAddress);
            this.selectedCustomer.setPhoneNumber(customerPhoneNumber);
            this.selectedCustomer.setDateTimeEdited(dateEdited);
            this.selectedCustomer.setDebt(debt);
            this.selectedCustomer.setSynkronized(false);
                        
            // The maximum debt is set to 50,000.00 on every save, whatever its previous value.
            this.selectedCustomer.setMaxDebt(50_000.00);
            
            // When this returns false, no message is shown and the dialog stays open.
            if (CustomerDAO.updateCustomerInfoOnDesktop(this.selectedCustomer)) {
                Toolkit.getDefaultToolkit().beep();
                this.customerRecordsPaneController.refreshRecords();
                Alert alert = new Alert(Alert.AlertType.INFORMATION, "The Customer Record was updated successfully!", ButtonType.OK);
                alert.showAndWait();
                Stage currentStage = (Stage) this.saveButton.getScene().getWindow();
                currentStage.close();
            }
            
            
        } catch (Exception xcp) {
            String message = xcp.getMessage();
            // NumberFormatException is a subclass of IllegalArgumentException. A bad debt
            // therefore gets this readable message and, like an empty name, is not logged.
            if (xcp instanceof NumberFormatException) {
                message = "Please enter a valid number for customer debt.";
            } 
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
            alert.showAndWait();
            if (!(xcp instanceof IllegalArgumentException)) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, AddNewCashRecordDialogController.class.getName(), UserDAO.currentAppUser);
            }
        }
    }
    
    /**
     * Closes without saving; the customer object is not changed.
     */
    private void cancelDialog() {
        Stage currentStage = (Stage) this.cancelButton.getScene().getWindow();
        currentStage.close();
    }

    /**
     * Must run after FXML loading and before any save, since saveRecord works on the customer set
     * here.
     */
    protected void setCustomerRecordPaneController(CustomerRecordsPaneController customerRecordsPaneController) {
        this.customerRecordsPaneController = customerRecordsPaneController;
        this.selectedCustomer = this.customerRecordsPaneController.getSelectedCustomer();
        this.customerNameTF.setText(this.selectedCustomer.getFullName());
        this.customerAddressTF.setText(this.selectedCustomer.getAddress());
        this.customerPhoneNumberTF.setText(this.selectedCustomer.getPhoneNumber());
        this.customerDebtTF.setText(String.valueOf(this.selectedCustomer.getDebt()));
    }
    
}
