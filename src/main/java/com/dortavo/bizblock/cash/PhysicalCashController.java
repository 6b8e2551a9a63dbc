/*
 * JavaFX controller for a small dialog that records the physical cash counted for today's sales
 * for the app's current business. Save, or Enter in the amount field, validates the typed amount
 * and looks for a record already dated today. If one exists, it asks for an edit reason and
 * updates; otherwise it inserts a new record. Each successful path writes an audit log, shows a
 * success alert, refreshes the owning cash records pane and closes the dialog.
 * setCashRecordsPaneController must be called before a save can succeed.
 */
package com.dortavo.bizblock.cash;

import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.AppUtil;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.EditReasonPrompt;
import com.dortavo.bizblock.util.NumberUtils;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;

/**
 * FXML Controller class
 */
public class PhysicalCashController implements Initializable {

    @FXML
    private TextField amountTF;
    @FXML
    private Button saveButton;
    @FXML
    private Button cancelButton;

    private Calendar cal;
    /**
     * Owning pane, set through setCashRecordsPaneController; both success paths call
     * refreshPhysicalCashTF on it.
     */
    private CashRecordsPaneController cashRecordPaneController;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Set again from the moment Save is pressed, the day the record is dated.
        this.cal = Calendar.getInstance();

        // The Save button and the Enter key both route to the same handler.
        saveButton.setOnAction(save -> {
            saveButtonClicked();
        });

        cancelButton.setOnAction(cancel -> {
            closeButtonClicked();
        });

        amountTF.setTooltip(new Tooltip("Enter the physical cash of today sales"));

        // Reacts on key release so that one Enter press triggers a single save attempt.
        amountTF.setOnKeyReleased(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                saveButtonClicked();
            }
        });

    }

    private void saveButtonClicked() {
        try {
            Date dateCreated = new Date();
            cal.setTime(dateCreated);
            Business business = BusinessDAO.getClientAppBusiness();
            User user = UserDAO.currentAppUser;
            int businessId;
            String staffId;

            businessId = business.getId();
            // Falls back to the email when the user has no user name.
            staffId = user.getUserName() != null ? user.getUserName() : user.getEmail();

            String strAmount = amountTF.getText().trim();

            // Each failed check throws with a user-facing message, which the catch block below
            // shows in an error alert, so the checks run in order and the first one that fails
            // decides what the user sees.
            if (strAmount.isEmpty()) {
                throw new IllegalArgumentException("Please enter the amount of the transaction.");
            }

            if (!NumberUtils.isNumber(strAmount)) {
                throw new IllegalArgumentException("Please enter a real number.");

            } else if (NumberUtils.isNegative(strAmount)) {
                throw new IllegalArgumentException("Please enter a non-negative number.");
            }

            double amount = Double.parseDouble(strAmount);

            PhysicalCashRecord physicalCashRecord = new PhysicalCashRecord();
            physicalCashRecord.setAmount(amount);
            physicalCashRecord.setStaffid(staffId);
            physicalCashRecord.setBusinessid(businessId);
            physicalCashRecord.setRecordDate(dateCreated);

            // Looks up a record for the business within the day range derived from cal, which is
            // today at this point, so at most one save per day takes the insert path.
            PhysicalCashRecord existingRecord = PhysicalCashDAO.getPhysicalCashRecord(businessId, DateTimeUtil.getDayTimeRange(cal));
            if (existingRecord != null) {
                // update physical cash
                System.out.println("Physical Cash Record Exists!");
                String editReason = EditReasonPrompt.request("physical cash record " + existingRecord.getSn());
                // A null reason is treated as a cancelled prompt: nothing is saved and the dialog
                // stays open.
                if (editReason == null) {
                    return;
                }
                // When the DAO reports false, no alert or log is produced and the dialog stays
                // open.
                if (PhysicalCashDAO.updatePhysicalCashRecord(physicalCashRecord)) {
                    String auditDetails = "Updated physical cash record (ID: " + existingRecord.getSn()
                            + ") from " + existingRecord.getAmount() + " to " + amount + ". Reason: " + editReason;
                    XLogger.createLog("Activity Log", PhysicalCashController.class.getName(), user, auditDetails);
                    AppUtil.showInfoAlert("Success", "Physical cash was successfully updated");
                    cashRecordPaneController.refreshPhysicalCashTF();
                    closeButtonClicked();
                }

            } else {
                // insert new physical cash
                if (PhysicalCashDAO.insertPhysicalCashRecord(physicalCashRecord)) {
                    // Read back after inserting to get the serial number assigned to the new
                    // record; if it cannot be found, the log says "unavailable" instead.
                    PhysicalCashRecord insertedRecord = PhysicalCashDAO.getPhysicalCashRecord(businessId, DateTimeUtil.getDayTimeRange(cal));
                    String auditDetails = "Created physical cash record (ID: "
                            + (insertedRecord != null ? insertedRecord.getSn() : "unavailable")
                            + ") for business ID " + businessId + " with amount " + amount + ".";
                    XLogger.createLog("Activity Log", PhysicalCashController.class.getName(), user, auditDetails);
                    AppUtil.showInfoAlert("Success", "Physical cash was successfully saved");
                    cashRecordPaneController.refreshPhysicalCashTF();
                    closeButtonClicked();
                }
            }

        } catch (Exception ex) {
            // Validation messages and any unexpected error both end here; the dialog stays open so
            // the user can correct the amount.
            AppUtil.showErrorAlert("Error", ex.getMessage());
            ex.printStackTrace(System.err);
            XLogger.createLog(ex, PhysicalCashController.class.getName(), UserDAO.currentAppUser);
        }
    }

    private void closeButtonClicked() {
        // Closes whichever window contains the cancel button, which is this dialog.
        AppUtil.closeScene(cancelButton);
    }

    protected void setCashRecordsPaneController(CashRecordsPaneController cash) {
        cashRecordPaneController = cash;
    }

}
