/*
 * Collects a new customer's name, address and phone number from a modal form, builds a Customer
 * stamped with the current business id, a generated customer id, the current time, status "New"
 * and a default maximum debt of 50000.00, and inserts it through CustomerDAO. On success it beeps,
 * asks the parent records pane to reload its table, confirms, and closes its own window. The
 * parent pane must pass itself in through setCustomerRecordPaneController before Save is used,
 * because the success path calls back into it.
 */
package com.dortavo.bizblock.customers;

import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.business.ClientAppDAO;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.users.User;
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

public class AddNewCustomerDialogController implements Initializable {
    @FXML
    private TextField customerNameTF;
    @FXML
    private TextField customerAddressTF;
    @FXML
    private TextField customerPhoneNumberTF;
    @FXML
    private Button saveButton;
    @FXML
    private Button cancelButton;

    private CustomerRecordsPaneController customerRecordsPaneController; // dependency injection from our parent controller

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Both handlers run on the JavaFX thread, so the blocking alerts in saveRecord pause only
        // this dialog's event handling.
        saveButton.setOnAction(e -> saveRecord());
        cancelButton.setOnAction(e -> cancelDialog());
    }


    /**
     * Every lookup sits inside the try, so a missing business, client app or current user also
     * ends in the error alert rather than escaping the handler.
     */
    private void saveRecord() {
        try {
            Business business = BusinessDAO.getClientAppBusiness();

            ClientApp clientApp = ClientAppDAO.runtimeClientApp;

            int businessId = business.getId();

            String customerName = customerNameTF.getText().trim();
            String customerAddress = customerAddressTF.getText().trim();
            String customerPhoneNumber = customerPhoneNumberTF.getText().trim();
            Date dateCreated = new Date();

            String customerId = CustomerDAO.generateCustomerId(clientApp);

            User user = UserDAO.currentAppUser;

            String staffId = (user.getUserName() != null) ? user.getUserName() : user.getEmail();

            // Only the name is required; address and phone may be empty. Because the text is
            // trimmed first, a name of only spaces counts as empty.
            if (customerName.isEmpty()) {
                throw new IllegalArgumentException("Please enter the name of the customer.");
            }

            Customer customer = new Customer();
            customer.setCustomerId(customerId);
            customer.setBusinessId(businessId);
            customer.setFullName(customerName);
            customer.setAddress(customerAddress);
            customer.setPhoneNumber(customerPhoneNumber);
            customer.setDateTime(dateCreated);
            customer.setStatus("New");
            customer.setMaxDebt(50000.00); // default maximum debt

            // If the insert returns false, nothing further happens: no message is shown and the
            // dialog stays open with its input intact.
            if (CustomerDAO.insertCustomerOnDesktop(customer)) {
                Toolkit.getDefaultToolkit().beep();

                // The table is reloaded before the confirmation alert, so the new row is already
                // visible behind it.
                customerRecordsPaneController.refreshRecords(); // refresh the table with the new customer added

                Alert alert = new Alert(Alert.AlertType.INFORMATION, "The Customer Record was created successfully!",
                        ButtonType.OK);
                alert.showAndWait();

                Stage currentStage = (Stage) saveButton.getScene()
                        .getWindow();
                currentStage.close();
            }
        } catch (Exception xcp) {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            // An IllegalArgumentException is treated as a user input problem and only shown; any
            // other exception is also printed and written to the log.
            if (!(xcp instanceof IllegalArgumentException)) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, AddNewCustomerDialogController.class.getName(), UserDAO.currentAppUser);
            }
        }
    }

    /**
     * Closes the window without saving anything.
     */
    private void cancelDialog() {
        Stage currentStage = (Stage) cancelButton.getScene()
                .getWindow();
        currentStage.close();
    }

    protected void setCustomerRecordPaneController(CustomerRecordsPaneController customerRecordsPaneController) {
        this.customerRecordsPaneController = customerRecordsPaneController;
    }
}
