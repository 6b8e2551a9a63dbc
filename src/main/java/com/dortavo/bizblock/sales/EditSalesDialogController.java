/*
 * Lets a user edit or delete a saved sales invoice in a dialog inherited from the add-sales form.
 * setInvoice must be called after initialize and before any save, because saveAndPrint works on
 * the loaded invoice and the balance and customer captured at load time. On save, an empty item
 * list deletes the invoice: its sales records are archived, removed and returned to stock.
 * Otherwise the invoice is replaced with new sales records and a before/after history entry, and
 * customer debt is then adjusted. Cashiers first pass an approval request whose callback re-enters
 * saveAndPrint with a one-use token, while the reasons the user typed are kept in fields between
 * the two calls.
 */
package com.dortavo.bizblock.sales;

import com.thoughtworks.xstream.XStream;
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
import com.dortavo.bizblock.invoice.FXInvoice;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.invoices.InvoiceDAO;
import com.dortavo.bizblock.invoices.InvoiceEditDAO;
import com.dortavo.bizblock.invoices.InvoiceHistoryRecord;
import com.dortavo.bizblock.invoices.PaymentMethod;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.AppUtil;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.DeletionReasonPrompt;
import com.dortavo.bizblock.util.EditReasonPrompt;
import com.dortavo.bizblock.util.TableConstants;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

/**
 * Uses the form fields, customer list, selected customer and dialog invoice declared in
 * AddNewSalesDialogController, and overrides its stock-check hook.
 */
public class EditSalesDialogController extends AddNewSalesDialogController implements Initializable {
    
    /**
     * The invoice balance as it was when loaded, captured before any edit; processPreviousCustomer
     * subtracts it, floored at zero, from the previous customer's debt.
     */
    private double previousBalance;
    /**
     * The customer found by the loaded invoice's customer name, or null when no stored customer
     * matches that name.
     */
    private Customer previousCustomer;
    /**
     * True from the moment an approval request is sent until its callback runs; while true,
     * saveAndPrint sends no second request.
     */
    private boolean invoiceApprovalPending;
    /**
     * The first two hold one-use approval tokens ("EDIT" or "DELETE") set by the approval
     * callback; saveAndPrint clears a matching token and lets the save continue. The two reasons
     * stay set until a save succeeds, so re-entry after approval or a failed save does not prompt
     * again.
     */
    private String approvedInvoiceAction, approvalCheckPassedAction, pendingDeletionReason, pendingEditReason;
    /**
     * The non-modal notice shown while waiting for approval; the callback closes it and sets it to
     * null.
     */
    private Alert approvalWaitingAlert;

    
    public EditSalesDialogController(){
        
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb){
        // Any failure below is shown in an error alert and logged, and the dialog stays open with
        // only the steps done before the failure.
        try{
            User user = UserDAO.currentAppUser;
            List<PaymentMethod> paymentMethods = BusinessDAO.getClientPaymentMethods();
            Business business = BusinessDAO.getClientAppBusiness();
            // The user name falls back to the email when the user has no user name; saveAndPrint
            // derives the staff ID the same way.
            String userName = user.getUserName() != null ? user.getUserName() : user.getEmail();
            // Loads the business's customers for autocompletion and sorts them by full name,
            // compared case-sensitively with String.compareTo.
            customers = CustomerDAO.getCustomers(business.getId());
            Collections.sort(customers, 
                    (c1, c2) -> c1.getFullName().compareTo(c2.getFullName()) );
            // Runs the autocompletion binding later on the FX thread, after initialize has
            // returned.
            Platform.runLater(()->{
                bindCustomersAutoCompletion();
            });
            customerNameTF.textProperty().addListener((o)->{
                customerNameTFChange();
            });
            staffIDTF.setText(userName);
            // Shows the current date and time, not the invoice's creation date.
            dateTF.setText(DateTimeUtil.getCurrFormattedDate() + " - " 
                                + DateTimeUtil.getCurrFormattedTime());
            addRecordBtn.setOnAction(e->{
                showInputDialog();
            });
            removeRecordBtn.setOnAction(e->{
                removeRecord();
            });
            cancelBtn.setOnAction(e->{
                cancelBtnClick();
            });
            setTableColumns();
            saveAndPrintBtn.setOnAction(e->{
                saveAndPrint();
            });
            // setInvoice looks the same payment methods up again to select the one whose mode
            // matches the invoice.
            paymentMethodCB.getItems().addAll(paymentMethods);
        }catch(Exception xcp){
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, EditSalesDialogController.class.getName(), UserDAO.currentAppUser);
        }
    }
    
    public void setInvoice(FXInvoice invoice)throws Exception{
        int businessId = invoice.getBusinessId();
        List<PaymentMethod> paymentMethods = BusinessDAO.getClientPaymentMethods();
        // Captured before any text field is filled, so later edits to the balance field cannot
        // change the amount taken off the previous customer.
        previousBalance = invoice.getBalance();
        previousCustomer = CustomerDAO.getCustomerOrNull(
            invoice.getCustomerName(), businessId);
        // Starts the selected customer as the previous one, so saving without touching the name
        // keeps the same customer.
        selectedCustomer = previousCustomer;
        PaymentMethod selectedPaymentMethod = null;
        // Matches the invoice's mode-of-payment string against the business's payment methods;
        // with no match the combo box stays empty and saving asks for a method.
        if(invoice.getModeOfPayment() != null){
            selectedPaymentMethod = paymentMethods.stream()
              .filter(paymentMethod -> paymentMethod.getModeOfPayment()
                 .equals(invoice.getModeOfPayment()))
              .findFirst().orElse(null);
        }

        fxDialogInvoice = invoice;
        voucherInvoice = invoice.isVoucher();

        invoiceNoTF.setText(fxDialogInvoice.getInvoiceNo());
        // The items are initialised before the listener is attached, so loading them does not
        // trigger a recalculation; any later add or remove recomputes the summary fields through
        // the parent.
        fxDialogInvoice.initInvoiceItems();
        fxDialogInvoice.getInvoiceItems().addListener((ListChangeListener<Object>) c -> super.resetSummaryFields());
        // The fields are filled before the discount and amount-paid listeners are attached, so
        // these initial setText calls do not run discountTFChange or amountPaidTFChange.
        taxTF.setText(String.valueOf(fxDialogInvoice.getTax()));
        totalPriceTF.setText(String.valueOf(fxDialogInvoice.getTotalAmount()));
        amountPaidTF.setText(String.valueOf(fxDialogInvoice.getAmountPaid()));
        discountTF.setText(String.valueOf(fxDialogInvoice.getDiscount()));
        balanceTF.setText(String.valueOf(fxDialogInvoice.getBalance()));
        customerNameTF.setText(fxDialogInvoice.getCustomerName());
        customerAddressTF.setText(fxDialogInvoice.getCustomerAddress());
        phoneNumberTF.setText(fxDialogInvoice.getCustomerPhoneNumber());
        if(selectedPaymentMethod != null)paymentMethodCB.getSelectionModel().select(selectedPaymentMethod);
        discountTF.textProperty().addListener((observable, oldValue, newValue)->{
            discountTFChange(oldValue, newValue);
        });
        amountPaidTF.textProperty().addListener((observable, oldValue, newValue)->{
            amountPaidTFChange(oldValue, newValue);
        });
        // The table receives the same item objects that the invoice holds.
        getSalesItemTable().getItems().addAll(fxDialogInvoice.getInvoiceItems());

    }
    
    /**
     * For each stored sales record of the invoice, in order: archives it as XML if it was
     * synchronized, deletes it, then adds its quantity back to the product's stock in the record's
     * unit. The first failed delete or stock update throws, and the records before it stay
     * processed. The details text is local; it is logged with the records only when deleteAll is
     * true.
     */
    private void fetchAndDeleteSalesRecords(int businessId, String invoiceNo, 
                String staffId, Calendar cal, boolean deleteAll, String details, String tombstoneReason) 
                throws SQLException, IOException, IllegalArgumentException, 
                ClassNotFoundException, ParseException {
        ArrayList<SalesRecord> salesRecords = (ArrayList<SalesRecord>)SalesDAO.
            getSalesRecords(businessId, invoiceNo);
        for(SalesRecord salesRecord:salesRecords){
            // Only synchronized records get a deleted-record entry, carrying the void reason; the
            // others are deleted with no archive.
            if(SalesDAO.isSynchronized(salesRecord)) {
                salesRecord.setVoidReason(tombstoneReason);
                String salesRecordXML = new XStream().toXML(salesRecord);
                List<DeletedRecord> deletedRecords = new ArrayList<>();
                DeletedRecord deletedRecord = new DeletedRecord();
                deletedRecord.setBusinessId(salesRecord.getBusinessId());
                deletedRecord.setDateTimeDeleted(cal.getTime());
                deletedRecord.setDeletedBy(staffId);
                deletedRecord.setRecordData(salesRecordXML);
                deletedRecord.setRecordTable(TableConstants.SALES_RECORDS.toString());
                deletedRecords.add(deletedRecord);
                // Each archive entry is inserted at once as a one-element list, before the
                // record's own delete.
                DeletedRecordsDAO.insertDeletedRecords(deletedRecords);
            }
            if(!SalesDAO.deleteSalesRecord(salesRecord))
                    throw new IllegalStateException("Could not replace existing sale "
                        + salesRecord.getSerialNumber() + ".");
            ProductRecord product = InventoryDAO.getProduct(
                salesRecord.getBusinessId(), salesRecord.getProductid());
            // Adds back the sold quantity, e.g. a sale of 3 box returns 3 box to the product
            // before its quantity is saved.
            product.addQuantity(salesRecord.getUnit(), 
                    salesRecord.getQuantity());
            if(!InventoryDAO.updateProductQuantity(product))
                    throw new IllegalStateException("Could not restore inventory for "
                            + salesRecord.getTransactionDescription() + ".");
            // Appends the description followed by "<br/> ", so the logged text lists one record
            // per line.
            details +=salesRecord.getTransactionDescription() + "<br/> ";
        }
        if(deleteAll){
            details += " was deleted.";
            XLogger.createLog("Activity Log", SalesRecordsPaneController.class.getName(),
                UserDAO.currentAppUser, details, salesRecords);
        }
    }

    /**
     * Returns the invoice's stored sales records, so the stock check counts the quantities this
     * edit is about to release.
     */
    @Override
    protected List<SalesRecord> getSalesRecordsToRestoreForStockCheck()
            throws SQLException, IOException, IllegalArgumentException,
            ClassNotFoundException, ParseException {
        return SalesDAO.getSalesRecords(fxDialogInvoice.getBusinessId(),
                fxDialogInvoice.getInvoiceNo());
    }
    
    /**
     * Archives the invoice if it was synchronized, then deletes it. The log entry and refresh
     * happen only when the delete reports success; otherwise it throws.
     */
    private void checkAndDeleteInvoice(int businessId, String invoiceNo,
                String staffId, Calendar cal) throws SQLException, IOException, 
                IllegalArgumentException, ClassNotFoundException{
        // The invoice is read and archived before the delete, while its row still exists.
        if(InvoiceDAO.isSynchronized(businessId, invoiceNo)) {
            Invoice invoice = InvoiceDAO.getInvoice(businessId, invoiceNo);
            String invoiceXML = new XStream().toXML(invoice);
            List<DeletedRecord> deletedRecords = new ArrayList<>();
            DeletedRecord deletedRecord = new DeletedRecord();
            deletedRecord.setBusinessId(businessId);
            deletedRecord.setDateTimeDeleted(cal.getTime());
            deletedRecord.setDeletedBy(staffId);
            deletedRecord.setRecordData(invoiceXML);
            deletedRecord.setRecordTable(TableConstants.INVOICE_RECORDS.toString());
            deletedRecords.add(deletedRecord);
            DeletedRecordsDAO.insertDeletedRecords(deletedRecords);
        }
        if(InvoiceDAO.deleteInvoice(businessId, invoiceNo)){
            String details = "Deleted invoice '" + invoiceNo + "'. Reason: "
                    + pendingDeletionReason;
            XLogger.createLog("Activity Log", EditSalesDialogController.class.getName(), 
                UserDAO.currentAppUser, details);
            // The caller, saveAndPrint, refreshes the records pane again after this returns.
            salesRecordsPaneController.refreshRecords();
        }else{
            throw new IllegalStateException("Could not delete invoice " + invoiceNo + ".");
        }
    }

    private void saveAndPrint() {
        // A voided invoice cannot be edited; stop with a clear message.
        if(fxDialogInvoice.isVoided()){
            AppUtil.showErrorAlert("Voided invoice",
                "A voided invoice cannot be edited. Create a new invoice instead.");
            return;
        }
        // Empty line-item lists are also an invoice deletion intent. Editing a
        // saved invoice must always provide a justification.
        boolean deletingInvoice = fxDialogInvoice.getInvoiceItems().isEmpty();
        // Each reason is asked for only when none is held yet, so re-entry after approval goes
        // straight on. A cancelled prompt returns null and ends the save.
        if(deletingInvoice && pendingDeletionReason == null){
            pendingDeletionReason = DeletionReasonPrompt.request(
                "invoice '" + fxDialogInvoice.getInvoiceNo() + "'");
            if(pendingDeletionReason == null)return;
        }
        if(!deletingInvoice && pendingEditReason == null){
            pendingEditReason = EditReasonPrompt.request(
                "invoice '" + fxDialogInvoice.getInvoiceNo() + "'");
            if(pendingEditReason == null)return;
        }
        if(!deletingInvoice){
            // Edit reasons are trimmed and must be 1 to 1000 characters; a reason of 1001
            // characters, or only spaces, is rejected and cleared.
            pendingEditReason = pendingEditReason == null ? null : pendingEditReason.trim();
            if(pendingEditReason == null || pendingEditReason.isEmpty()
                    || pendingEditReason.length() > 1000){
                // Dropped, so the next save asks for the reason again.
                pendingEditReason = null;
                AppUtil.showErrorAlert("Edit reason required",
                    "Enter a reason of 1 to 1000 characters before saving this invoice edit.");
                return;
            }
        }
        // A cashier's save goes on only when it consumes a token for the same action, so an
        // approved "EDIT" cannot carry out a "DELETE". Without a token, an edit with no payment
        // method is stopped before any request is sent. Otherwise a request is sent unless one is
        // already pending, and this call returns.
        if(InvoiceApprovalClient.isCurrentUserCashier()){
            String action = deletingInvoice ? "DELETE" : "EDIT";
            if(action.equals(approvedInvoiceAction))approvedInvoiceAction = null;
            else if(action.equals(approvalCheckPassedAction))approvalCheckPassedAction = null;
            else {
                if("EDIT".equals(action)
                        && paymentMethodCB.getSelectionModel().getSelectedItem()==null){
                    Toolkit.getDefaultToolkit().beep();
                    Alert alert = new Alert(Alert.AlertType.INFORMATION,
                            "Please select the mode of payment.", ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if(!invoiceApprovalPending)requestInvoiceApproval(action);
                return;
            }
        }
        // Reached by non-cashiers directly, or by a cashier after a token was consumed.
        Business business = BusinessDAO.getClientAppBusiness();
        int businessId = business.getId();
        String staffId = UserDAO.currentAppUser.getUserName() != null ? 
            UserDAO.currentAppUser.getUserName()
                        : UserDAO.currentAppUser.getEmail();
        Calendar cal = Calendar.getInstance();
        String invoiceNo = fxDialogInvoice.getInvoiceNo();
        // This check comes before the delete branch, so a deletion also needs a selected payment
        // method.
        if(paymentMethodCB.getSelectionModel().getSelectedItem() == null){
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.INFORMATION, 
                    "Please select the mode of payment.", ButtonType.OK);
            alert.showAndWait();
        }else if(fxDialogInvoice.getInvoiceItems().isEmpty()){
            // The reason is inserted before "Sales records: ", and fetchAndDeleteSalesRecords
            // appends each description and " was deleted.".
            String details = "Deleted invoice '" + invoiceNo + "'. Reason: "
                    + pendingDeletionReason + ". Sales records: ";
            try {
                // Sales records go first, restoring stock, then the invoice, then the customer
                // debts.
                fetchAndDeleteSalesRecords(businessId, invoiceNo, staffId,
                        cal, true, details, pendingDeletionReason);
                checkAndDeleteInvoice(businessId, invoiceNo, staffId, cal);
                salesRecordsPaneController.refreshRecords();
                // Takes the loaded balance off the previous customer and removes the invoice's
                // debt history entry; processCustomerRecord then handles the selected customer.
                processPreviousCustomer();
                processCustomerRecord();
                Toolkit.getDefaultToolkit().beep();
                Stage currentStage = (Stage)cancelBtn.getScene().getWindow();
                currentStage.close();
                // Cleared only after success; on failure the reason stays, so a retry does not
                // prompt again.
                pendingDeletionReason = null;
            } catch (Exception xcp) {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
                alert.showAndWait();
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, EditSalesDialogController.class.getName(), 
                        UserDAO.currentAppUser);
            }
        }else{
            // The first try only reads the stored invoice and records and validates; a failure
            // returns before anything is written or the button is disabled.
            ArrayList<SalesRecord> existingSalesRecords;
            Invoice storedInvoice;
            try {
                existingSalesRecords = (ArrayList<SalesRecord>)
                        SalesDAO.getSalesRecords(businessId, invoiceNo);
                storedInvoice = InvoiceDAO.getInvoice(businessId, invoiceNo);
                // Validate against on-hand stock plus the rows replaced by this edit.
                validateStockForSale(fxDialogInvoice.getInvoiceItems(), existingSalesRecords);
                // processCustomerRecord refuses a balance owed without a stored customer only after
                // the invoice is replaced and the previous customer's debt lowered; refused here first.
                if(selectedCustomer == null && fxDialogInvoice.getBalance() > 0.0)
                    throw new IllegalArgumentException(customerNameTF.getText().trim().isEmpty()
                        ? "Customer information must be entered for an invoice that contains debt balance."
                        : "New customer cannot have a debt balance.");
            } catch (Exception xcp) {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
                alert.showAndWait();
                return;
            }
            // Disabled before writing, so a second click cannot start a second replacement while
            // this one runs.
            this.saveAndPrintBtn.setDisable(true);
            Date today = new Date();
            double netProfit = 0;
            String details = "Updated invoice '" + invoiceNo + "'. Reason: "
                    + pendingEditReason + ". Previous sales records: ";
            // Lists the stored records, each followed by "; ", before the new ones are appended.
            for(SalesRecord salesRecord:existingSalesRecords) {
                details += salesRecord.getTransactionDescription() + "; ";
            }
            details += " Updated sales records: ";
            // Taken from the stored invoice, so the history record keeps the old state: the
            // dialog's invoice already holds the totals of the edited items.
            String beforeDetails = buildInvoiceHistoryDetails(storedInvoice, existingSalesRecords);
            // Also taken from the stored invoice, since the dialog's totals already reflect the
            // edit.
            double beforeTotal = storedInvoice.getTotalAmount(),
                    beforeAmountPaid = storedInvoice.getAmountPaid(),
                    beforeBalance = storedInvoice.getBalance();
            try {
                PaymentMethod paymentMethod = paymentMethodCB.getSelectionModel().getSelectedItem();
                // Copies the form values into the invoice object before it is turned into sales
                // records and stored.
                fxDialogInvoice.setCustomerName(customerNameTF.getText());
                fxDialogInvoice.setCustomerAddress(customerAddressTF.getText());
                fxDialogInvoice.setCustomerPhoneNumber(phoneNumberTF.getText());
                fxDialogInvoice.setInvoiceNo(invoiceNoTF.getText());
                fxDialogInvoice.setVoucher(voucherInvoice);
                fxDialogInvoice.setStaffId(staffIDTF.getText());
                fxDialogInvoice.setBusinessId(businessId);
                fxDialogInvoice.setModeOfPayment(paymentMethod.getModeOfPayment());
                fxDialogInvoice.setDateEdited(today);
                details += " was updated to: <br/>";
                ArrayList<SalesRecord> newSalesRecords = 
                        (ArrayList<SalesRecord>)getSalesRecords(fxDialogInvoice.getInvoiceItems());
                for(SalesRecord salesRecord:newSalesRecords) {
                    details +=salesRecord.getTransactionDescription() + "<br/> ";
                    netProfit += salesRecord.getProfit();
                }
                // Net profit is the sum of line profits minus the invoice discount, e.g. profits
                // 120 and 80 with a discount of 30 give 170.
                netProfit -= fxDialogInvoice.getDiscount();
                fxDialogInvoice.setNetProfit(netProfit);
                
                // Each edit gets a new random event ID and starts unsynchronized; the old state
                // comes from the stored invoice and the new state from the dialog's invoice and
                // new records.
                InvoiceHistoryRecord history = new InvoiceHistoryRecord();
                history.setEventId(UUID.randomUUID().toString());
                history.setBusinessId(businessId);
                history.setInvoiceNumber(invoiceNo);
                history.setActionType("EDIT");
                history.setUserName(staffId);
                history.setReason(pendingEditReason);
                history.setEventTime(today);
                history.setInvoiceDate(fxDialogInvoice.getDateCreated());
                history.setBeforeTotal(beforeTotal);
                history.setAfterTotal(fxDialogInvoice.getTotalAmount());
                history.setBeforeAmountPaid(beforeAmountPaid);
                history.setAfterAmountPaid(fxDialogInvoice.getAmountPaid());
                history.setBeforeBalance(beforeBalance);
                history.setAfterBalance(fxDialogInvoice.getBalance());
                history.setBeforeDetails(beforeDetails);
                history.setAfterDetails(buildInvoiceHistoryDetails(fxDialogInvoice, newSalesRecords));
                history.setSynchronizedRecord(false);
                
                // The old records, the new records and the history entry are handed over in one
                // call.
                InvoiceEditDAO.replaceInvoice(fxDialogInvoice, existingSalesRecords, newSalesRecords,
                        history, staffId, today);
                // Debts are adjusted only after the invoice is replaced: the previous customer
                // first loses the loaded balance, then processCustomerRecord handles the selected
                // customer.
                processPreviousCustomer();
                processCustomerRecord();
                // Prints before refreshing and logging; a print failure skips the rest and the
                // dialog stays open.
                print(fxDialogInvoice);
                salesRecordsPaneController.refreshRecords();
                XLogger.createLog("Activity Log", SalesRecordsPaneController.class.getName(),
                        UserDAO.currentAppUser, details, newSalesRecords);
                // Cleared only after every step above succeeded.
                pendingEditReason = null;
                Toolkit.getDefaultToolkit().beep();
                Stage currentStage = (Stage)this.addRecordBtn.getScene().getWindow();
                currentStage.close();
            } catch (Exception xcp) {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
                alert.showAndWait();
                xcp.printStackTrace(System.err);
                XLogger.createLog(xcp, EditSalesDialogController.class.getName(), 
                        UserDAO.currentAppUser);
            }
        }
    }

    /**
     * Builds a multi-line text with customer, payment method (an empty string when null),
     * discount, tax, and then one line per record, e.g. "- 2 box | Soap | product ID 7 | unit
     * price 5.0 | line total 10.0 | sale ID 31".
     */
    private static String buildInvoiceHistoryDetails(Invoice invoice, List<SalesRecord> salesRecords){
        StringBuilder details = new StringBuilder();
        details.append("Customer: ").append(invoice.getCustomerName() == null ? "" : invoice.getCustomerName())
                .append("\nPayment method: ")
                .append(invoice.getModeOfPayment() == null ? "" : invoice.getModeOfPayment())
                .append("\nDiscount: ").append(invoice.getDiscount())
                .append("\nTax: ").append(invoice.getTax()).append("\nItems:");
        for(SalesRecord record : salesRecords){
            details.append("\n- ").append(record.getQuantity()).append(' ')
                    .append(record.getUnit()).append(" | ")
                    .append(record.getTransactionDescription())
                    .append(" | product ID ").append(record.getProductid())
                    .append(" | unit price ").append(record.getSalesPrice())
                    .append(" | line total ").append(record.getQuantityPrice())
                    .append(" | sale ID ").append(record.getSerialNumber());
        }
        return details.toString();
    }
    
    private void requestInvoiceApproval(String action){
        // The flag and the disabled button block further requests until the callback resets them.
        invoiceApprovalPending = true;
        this.saveAndPrintBtn.setDisable(true);
        // Keep the user informed while the request waits for a decision.
        approvalWaitingAlert = new Alert(Alert.AlertType.INFORMATION,
                "Your request was sent. This invoice will continue automatically after a "
                + "Business Owner or Prime Admin approves it.");
        approvalWaitingAlert.setTitle("Approval requested");
        approvalWaitingAlert.setHeaderText("Waiting for invoice approval");
        // show rather than showAndWait, so this method goes on and sends the request while the
        // notice is open.
        approvalWaitingAlert.show();
        String invoiceNumber = fxDialogInvoice.getInvoiceNo();
        StringBuilder details = new StringBuilder()
            .append("Customer: ").append(customerNameTF.getText())
            .append("; invoice total: ").append(totalPriceTF.getText());
        // Only the first 15 items are listed: itemCount is compared before it is incremented, so
        // items 1 to 15 are appended and the 16th adds "…" instead. From the second item on, each
        // is preceded by ", ".
        if("EDIT".equals(action)){
            details.append("; proposed items: ");
            int itemCount = 0;
            for(Invoice.InvoiceItem item : fxDialogInvoice.getInvoiceItems()){
                if(itemCount++ == 15){
                    details.append("…");
                    break;
                }
                if(itemCount > 1)details.append(", ");
                details.append(item.getQuantity()).append(' ').append(item.getUnit())
                    .append(' ').append(item.getProductDescription());
            }
            details.append("; edit reason: ").append(pendingEditReason);
        } else if("DELETE".equals(action)){
            details.append("; deletion reason: ").append(pendingDeletionReason);
        }
        // The callback is moved onto the FX thread with runLater, since it updates controls and
        // may call saveAndPrint again.
        InvoiceApprovalClient.requestAndWait(invoiceNumber, action,
            details.toString(), result -> Platform.runLater(() -> {
                invoiceApprovalPending = false;
                saveAndPrintBtn.setDisable(false);
                if(approvalWaitingAlert != null){
                    approvalWaitingAlert.close();
                    approvalWaitingAlert = null;
                }
                // If the dialog's scene is gone, the result is dropped after the flags are reset.
                if(cancelBtn.getScene() == null)return;
                // "APPROVED" and "NOT_REQUIRED" set different tokens for the same action, and
                // saveAndPrint consumes whichever matches.
                if("APPROVED".equals(result) || "NOT_REQUIRED".equals(result)){
                    if("APPROVED".equals(result))approvedInvoiceAction = action;
                    else approvalCheckPassedAction = action;
                    saveAndPrint();
                    return;
                }
                // Any other result is shown as is, with a leading "ERROR: " removed.
                String message = "REJECTED".equals(result)
                    ? "The invoice change request was rejected."
                    : "TIMEOUT".equals(result)
                        ? "No decision was received within 30 minutes. Please submit another request."
                        : result.replaceFirst("^ERROR: ", "");
                Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
                alert.setTitle("Invoice approval");
                alert.showAndWait();
            }));
    }

    /**
     * Removes the loaded balance from the original customer's debt. For example, a debt of 500
     * with a previous balance of 200 leaves 300. The invoice's debt history entry is deleted if
     * the invoice was deleted, the customer was cleared or the customer changed. Otherwise it is
     * updated to the new debt. An overpaid invoice (a negative balance) added no debt, so it
     * removes none.
     */
    private void processPreviousCustomer() 
            throws IllegalArgumentException, ClassNotFoundException, IOException, SQLException {
        if (previousCustomer != null) {
            int businessId = fxDialogInvoice.getBusinessId();
            String invoiceNo = fxDialogInvoice.getInvoiceNo();
            // Math.max ignores a negative loaded balance, e.g. debt 500 with a balance of -40
            // stays 500.
            double balance = previousCustomer.getDebt() - Math.max(previousBalance, 0.0);
            previousCustomer.setDebt(balance);
            CustomerDAO.updateCustomerDebt(previousCustomer);
            DebtHistoryRecord debtHistoryRecord = DebtHistoryDAO.
                    getDebtHistoryOrNull(businessId, invoiceNo);
            // Without an entry for this invoice, only the customer's debt changes.
            if(debtHistoryRecord != null) {
                //existing debt history
                if(fxDialogInvoice.getInvoiceItems().isEmpty()){
                    //invoice deleted
                    DebtHistoryDAO.deleteDebtHistory(debtHistoryRecord.getDebtHistoryId());
                }else if(selectedCustomer == null) {
                    // The customer field was cleared, or the name matched no stored customer.
                    DebtHistoryDAO.deleteDebtHistory(debtHistoryRecord.getDebtHistoryId());
                } else if(selectedCustomer.getCustomerId() != null &&
                        !previousCustomer.getCustomerId().equals(selectedCustomer.getCustomerId())) {
                    DebtHistoryDAO.deleteDebtHistory(debtHistoryRecord.getDebtHistoryId());
                } else {
                    // Same customer: the entry's balance becomes the customer's debt after the
                    // removal above, not the invoice's new balance.
                    debtHistoryRecord.setDebtType("Sales Record");
                    debtHistoryRecord.setBalance(balance);
                    debtHistoryRecord.setDateTimeEdited(new Date());
                    DebtHistoryDAO.updateDebtHistory(debtHistoryRecord);
                }
            }
        }
    }
     
    /** checks if user is authorized to edit invoice
     * @param invoice the invoice to edit
     * @return true if user is authorized to edit false if not
    */
    public static boolean isAuthorizedToEdit(Invoice invoice) {
        // Prime Admins and Business Owners may always edit; other users may edit only when today's
        // year, month and day match the invoice's creation date in the default time zone. For
        // example, an invoice created yesterday at 23:50 is refused to a cashier today.
        Calendar cal = Calendar.getInstance();
        Date salesDate = invoice.getDateCreated();
        Calendar sCal = Calendar.getInstance();
        sCal.setTime(salesDate);
        // User types are compared by exact, case-sensitive string equality.
        boolean isPrimeAdmin = UserDAO.currentAppUser.getUserType().equals("Prime Admin");
        boolean isBusinessOwner = UserDAO.currentAppUser.getUserType().equals("Business Owner");
        boolean sameDay = cal.get(Calendar.YEAR) == sCal.get(Calendar.YEAR) && 
            cal.get(Calendar.MONTH) == sCal.get(Calendar.MONTH) &&
            cal.get(Calendar.DAY_OF_MONTH) == sCal.get(Calendar.DAY_OF_MONTH);
        if(!isPrimeAdmin && !isBusinessOwner && !sameDay) {
            return false;
        }
        return true;
    }
}
