/*
 * Runs the dialog for entering one cash record. The user picks Income, Expenditure or Bank through
 * a toggle group, fills in the name, description, amount and payment method, and presses save.
 * saveRecord checks the inputs in a fixed order and builds a CashRecord with a generated serial
 * and invoice number. It inserts the record through CashDAO, writes an activity log, registers a
 * newly typed expenditure type, refreshes the owning records pane and closes the window. The
 * owning pane must be supplied through setCashRecordPaneController before a record is saved.
 */
package com.dortavo.bizblock.cash;

import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.business.ClientAppDAO;
import com.dortavo.bizblock.invoices.PaymentMethod;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.sales.AddRecordDialogController;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.NumberUtils;
import com.dortavo.bizblock.util.RandomNumberGenerator;

import java.awt.Toolkit;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

public class AddNewCashRecordDialogController implements Initializable {

    @FXML
    private TextField nameTF;

    @FXML
    private TextArea descriptionTA;

    @FXML
    private TextField amountTF;

    @FXML
    private RadioButton incomeRadioBtn;

    @FXML
    private RadioButton expenditureRadioBtn;

    @FXML
    private RadioButton sentToBankRadioBtn;

    @FXML
    private TextField expenditureTypeTF;

    @FXML
    private ComboBox<PaymentMethod> paymentMethodCB;

    @FXML
    private Button saveRecordBtn;

    /**
     * Holds the user data of the chosen toggle, "Income", "Expenditure" or "Bank"; it is null
     * until the first selection, and saveRecord reports that as a missing type.
     */
    private String selectedType;

    private CashRecordsPaneController cashRecordsPaneController;
    /**
     * Starts as an empty list and is replaced only when the deferred load in bindAutoCompletion
     * succeeds; until then saveRecord finds no existing types.
     */
    private List<ExpenditureType> expenditureTypes = List.of();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Deferred to a later run on the JavaFX thread, so the type lookup and binding happen
        // after initialize returns.
        Platform.runLater(() -> {
            bindAutoCompletion();
        });
        ToggleGroup toggleGroup = new ToggleGroup();
        incomeRadioBtn.setToggleGroup(toggleGroup);
        incomeRadioBtn.setUserData("Income");
        expenditureRadioBtn.setToggleGroup(toggleGroup);
        expenditureRadioBtn.setUserData("Expenditure");
        sentToBankRadioBtn.setToggleGroup(toggleGroup);
        sentToBankRadioBtn.setUserData("Bank");
        // Payment methods are loaded synchronously, so the combo box is already filled when the
        // dialog first shows.
        List<PaymentMethod> paymentMethods = BusinessDAO.getClientPaymentMethods();
        paymentMethodCB.getItems().addAll(paymentMethods);

        toggleGroup.selectedToggleProperty().addListener((ov, oldToggle, newToggle) -> {
            // When the selection is cleared, selectedType keeps its last value and the field's
            // enabled state is left as it was.
            if (toggleGroup.getSelectedToggle() != null) {
                selectedType = toggleGroup.getSelectedToggle().getUserData().toString();
                switch (selectedType) {
                    case "Expenditure":
                        // Only Expenditure enables the type field; text left in it after switching
                        // to Bank or Income is ignored on save, since expensesTypeName is chosen
                        // from selectedType.
                        expenditureTypeTF.setDisable(false);
                        break;
                    case "Bank":
                        expenditureTypeTF.setDisable(true);
                        break;
                    default:
                        expenditureTypeTF.setDisable(true);
                        break;
                }
            }
        });
        saveRecordBtn.setOnAction((event) -> {
            saveRecord();
        });
    }

    private void bindAutoCompletion() {
        try {
            expenditureTypes = ExpenditureTypeDAO.getExpenditureTypes(BusinessDAO.getClientAppBusiness().getId());
            // Suggestions are the loaded types whose toString() text contains the typed text,
            // ignoring case on both sides.
            TextFields.bindAutoCompletion(expenditureTypeTF,
                    (AutoCompletionBinding.ISuggestionRequest request) ->
                            expenditureTypes.stream().filter(elem -> {
                                return elem.toString()
                                        .toLowerCase()
                                        .contains(request.getUserText()
                                                .toLowerCase());
                            }).collect(Collectors.toList()));
        } catch (Exception xcp) {
            // A load failure beeps, shows the message, prints the stack trace and logs it, and the
            // binding is not set up.
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, AddRecordDialogController.class.getName(), UserDAO.currentAppUser);
        }
    }

    private void saveRecord() {
        try {
            Business business = BusinessDAO.getClientAppBusiness();
            ClientApp clientApp = ClientAppDAO.runtimeClientApp;
            int businessId = business.getId();
            String name = nameTF.getText().trim();
            String description = descriptionTA.getText().trim();
            String strAmount = amountTF.getText().trim();
            Date dateCreated = new Date();
            // The invoice number is generated before any check runs, so it is requested on every
            // save attempt, including attempts rejected below.
            String invoiceNumber = CashDAO.generateNextInvoiceNumber(clientApp);
            User user = UserDAO.currentAppUser;
            // Falls back to the email address when the user has no user name.
            String staffId = user.getUserName() != null ? user.getUserName() : user.getEmail();
            // Bank records always get the fixed type name "Sent to Bank". An expenditure uses the
            // field's text as it stands; an income gets an empty type.
            String expensesTypeName = ("Bank".equals(selectedType)) ? "Sent to Bank"
                    : ("Expenditure".equals(selectedType)) ? expenditureTypeTF.getText() : "";
            // Checks run in this order, and only the first failure is reported; for example, an
            // empty name together with an empty amount shows only the name message.
            if (name.isEmpty()) {
                throw new IllegalArgumentException("Please enter the name of the payer or payee.");
            } else if (description.isEmpty()) {
                throw new IllegalArgumentException("Please enter the description of the transaction.");
            } else if (strAmount.isEmpty()) {
                throw new IllegalArgumentException("Please enter the amount of the transaction.");
            } else if (!NumberUtils.isNumber(strAmount)) {
                throw new IllegalArgumentException("Please enter a real number.");
            } else if (NumberUtils.isNegative(strAmount)) {
                throw new IllegalArgumentException("Please enter a non-negative number.");
            } else if (selectedType == null) {
                throw new IllegalArgumentException("Please select the type of transaction.");
            } else if (paymentMethodCB.getSelectionModel().getSelectedItem() == null) {
                throw new IllegalArgumentException("Please select the mode of payment.");
            }
            // strAmount has passed isNumber and isNegative, so it is parsed here as a non-negative
            // number.
            double amount = Double.parseDouble(strAmount);
            PaymentMethod paymentMethod = paymentMethodCB.getSelectionModel().getSelectedItem();
            String serialNumber = RandomNumberGenerator.generateRandomAlphanumericCharacters(10, false);
            CashRecord cashRecord = new CashRecord();
            cashRecord.setSerialNumber(serialNumber);
            cashRecord.setBusinessId(businessId);
            cashRecord.setAmount(amount);
            cashRecord.setDateTimeCreated(dateCreated);
            cashRecord.setTransactionDescription(description);
            cashRecord.setExpensesType(expensesTypeName);
            cashRecord.setInvoiceNumber(invoiceNumber);
            cashRecord.setStaffId(staffId);
            cashRecord.setTransactionName(name);
            cashRecord.setTransactionType(selectedType);
            cashRecord.setModeOfPayment(paymentMethod.getModeOfPayment());

            // When the insert returns false, no branch runs, so the dialog stays open with no
            // message.
            if (CashDAO.insertCashRecord(cashRecord)) {
                String auditDetails = "Created cash record '" + cashRecord.getTransactionDescription()
                        + "' (ID: " + cashRecord.getSerialNumber()
                        + ", invoice: " + cashRecord.getInvoiceNumber() + ") for '"
                        + cashRecord.getTransactionName() + "' with amount " + cashRecord.getAmount()
                        + ". Transaction description: " + cashRecord.getTransactionDescription();

                XLogger.createLog("Activity Log",
                        AddNewCashRecordDialogController.class.getName(),
                        UserDAO.currentAppUser,
                        auditDetails);

                // Matching is exact and case-sensitive on the name, and the typed text is not
                // trimmed, so "Fuel " counts as new beside an existing "Fuel".
                boolean typeAlreadyExist = expenditureTypes.stream()
                        .anyMatch((expenditureType) -> expenditureType.getName().equals(expensesTypeName));

                // Income's empty name is skipped, but Bank's "Sent to Bank" is not blank, so it is
                // also created as a type when it is not among the loaded ones.
                if (!expensesTypeName.isBlank() && !typeAlreadyExist) {
                    createExpensesType(expensesTypeName);
                }

                Toolkit.getDefaultToolkit().beep();
                // The pane is refreshed before the success alert, so its list already includes the
                // new record while the alert is open.
                cashRecordsPaneController.refreshRecords();
                Alert alert = new Alert(Alert.AlertType.INFORMATION, "The Cash Record was created successfully!", ButtonType.OK);
                alert.showAndWait();
                Stage currentStage = (Stage) saveRecordBtn.getScene().getWindow();
                currentStage.close();
            }
        } catch (Exception xcp) {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            // Validation messages are only shown; any other exception is also printed and logged.
            if (!(xcp instanceof IllegalArgumentException)) {
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, AddNewCashRecordDialogController.class.getName(), UserDAO.currentAppUser);
            }
        }
    }

    protected void setCashRecordPaneController(CashRecordsPaneController cashRecordsPaneController) {
        this.cashRecordsPaneController = cashRecordsPaneController;
    }

    /**
     * Stamps the new type with the current business id, the current user's user name as creator,
     * and the present time.
     */
    private void createExpensesType(String expensesTypeName) {
        ExpenditureType expenditureType = new ExpenditureType();
        expenditureType.setBusinessId(BusinessDAO.getClientAppBusiness().getId());
        expenditureType.setCreatedBy(UserDAO.currentAppUser.getUserName());
        expenditureType.setName(expensesTypeName);
        expenditureType.setDateCreated(new java.sql.Timestamp(new Date().getTime()));

        ExpenditureTypeDAO.createExpenditureType(expenditureType);
    }

}
