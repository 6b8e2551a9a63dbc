/*
 * JavaFX controller for a dialog that builds and saves one sales invoice. On load it fills in the
 * next invoice number, the staff name, the date, the sorted customer list and the payment methods.
 * Items are added through a child dialog into the shared fxDialogInvoice; every change to that
 * item list recomputes the totals, and the discount and amount-paid fields keep amount paid and
 * balance in step. Saving checks the input and the stock, then updates the customer record or
 * debt, writes sales records, deducts inventory and inserts the invoice. It then logs the
 * activity, writes and opens an HTML invoice, and refreshes the record panes, so
 * setSalesRecordsPaneController must be called before a save.
 */
package com.dortavo.bizblock.sales;

import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.business.ClientAppDAO;
import com.dortavo.bizblock.customers.Customer;
import com.dortavo.bizblock.customers.CustomerDAO;
import com.dortavo.bizblock.customers.DebtHistoryDAO;
import com.dortavo.bizblock.customers.DebtHistoryRecord;
import com.dortavo.bizblock.dbconfig.ResourceManager;
import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.inventory.ProductUnit;
import com.dortavo.bizblock.invoice.FXInvoice;
import com.dortavo.bizblock.invoice.HTMLInvoice;
import com.dortavo.bizblock.invoice.InvoiceRecordsPaneController;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.invoices.Invoice.InvoiceItem;
import com.dortavo.bizblock.invoices.InvoiceDAO;
import com.dortavo.bizblock.invoices.PaymentMethod;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.settings.Settings;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.CustomTableCellGenerator;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.RandomNumberGenerator;
import com.dortavo.bizblock.util.StringManipulator;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

/**
 * Members are protected, and the stock-restore hook returns an empty list here, so a subclass can
 * change the data sources and supply sales records whose stock is added back before checking.
 */
public class AddNewSalesDialogController implements Initializable{
	
	@FXML protected TextField customerNameTF;
	@FXML protected TextField customerAddressTF;
	@FXML protected TextField phoneNumberTF;
	@FXML protected TextField invoiceNoTF;
	@FXML protected TextField dateTF;
	@FXML protected TextField staffIDTF;
	@FXML protected TextField totalPriceTF;
	@FXML protected TextField amountPaidTF;
	@FXML protected TextField discountTF;
	@FXML protected TextField balanceTF;
	@FXML protected TextField taxTF;
	@FXML protected ComboBox<PaymentMethod> paymentMethodCB;
	@FXML protected TableView<InvoiceItem> salesItemsTable;
	@FXML protected TableColumn<InvoiceItem, Number> quantityColumn;
	@FXML protected TableColumn<InvoiceItem, String> unitColumn;
	@FXML protected TableColumn<InvoiceItem, String> descriptionColumn;
	@FXML protected TableColumn<InvoiceItem, Number> priceColumn;
	@FXML protected TableColumn<InvoiceItem, Number> totalColumn;
	@FXML protected Button addRecordBtn;
	@FXML protected Button removeRecordBtn;
	@FXML protected Button saveAndPrintBtn;
	@FXML protected Button cancelBtn;
	/**
	 * A new stage is created on every call to showInputDialog; this field holds the latest one.
	 */
	protected Stage addRecordDialog;
	/**
	 * Supplies the quantity and currency cells used by the three numeric columns.
	 */
	protected CustomTableCellGenerator<InvoiceItem, Number> ctcg = new CustomTableCellGenerator<>();
	/**
	 * The invoice under construction, shared with the add-record dialog. A listener on its item
	 * list recomputes the summary fields, and the text-field listeners write discount, amount paid
	 * and balance into it.
	 */
	protected FXInvoice fxDialogInvoice;
	/**
	 * Refreshed after a successful save without a null check, so it must be set before saving.
	 */
	protected SalesRecordsPaneController salesRecordsPaneController;
	/**
	 * Optional; when null the invoice pane refresh after saving is skipped.
	 */
	protected InvoiceRecordsPaneController invoiceRecordsPaneController;
	/**
	 * When true at the moment the add-record stage hides, the hidden handler clears it and opens a
	 * fresh add-record stage, so items can be entered one after another.
	 */
	protected boolean nextItem = false;
	/**
	 * Loaded once in initialize and sorted by full name; used both for autocompletion and for
	 * exact-name matching.
	 */
	protected List<Customer> customers;
	/**
	 * Non-null only while the typed name exactly equals an existing customer's full name; null
	 * means a new customer or none.
	 */
	protected Customer selectedCustomer;
	/**
	 * Set true by clearInvoiceNumberTextField and copied into the invoice as its voucher flag on
	 * save.
	 */
	protected boolean voucherInvoice;
	protected Stage invoiceViewStage;
	
	/**
	 * Runs once the FXML fields are injected. Any failure shows the message, logs it and leaves
	 * the dialog only partly set up.
	 */
	public void initialize(URL url, ResourceBundle rb){
		
		try {
			ClientApp clientApp = ClientAppDAO.runtimeClientApp;
			String invoiceNo = InvoiceDAO.generateNextInvoiceNumber(clientApp);
			Business business = BusinessDAO.getClientAppBusiness();
			List<PaymentMethod> paymentMethods = BusinessDAO.getClientPaymentMethods();
			User user = UserDAO.currentAppUser;
			// Users without a user name are shown, and stored as staff ID, by their email.
			String userName = (user.getUserName() != null) ? user.getUserName(): user.getEmail();
			customers = CustomerDAO.getCustomers(business.getId());
			// The order is case-sensitive, because String.compareTo puts upper-case letters before
			// lower-case ones.
			Collections.sort(customers, (Customer c1, Customer c2)->c1.getFullName().compareTo(c2.getFullName()));

			// Deferred to a later FX pulse, so the binding is made after initialize has returned.
			Platform.runLater(()->bindCustomersAutoCompletion());
			// An invalidation listener, so it runs on every edit, including each keystroke.
			customerNameTF.textProperty().addListener(o -> customerNameTFChange());
			staffIDTF.setText(userName);
			dateTF.setText(DateTimeUtil.getCurrFormattedDate()+" - "+DateTimeUtil.getCurrFormattedTime());
			invoiceNoTF.setText(invoiceNo);
			addRecordBtn.setOnAction(e->showInputDialog());
			removeRecordBtn.setOnAction(e->removeRecord());
			cancelBtn.setOnAction(e->{
				cancelBtnClick();
			});
			// The old value is passed along so that an invalid entry can be rolled back.
			discountTF.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue)->{
				discountTFChange(oldValue, newValue);
			});
			amountPaidTF.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue)->{
				amountPaidTFChange(oldValue, newValue);
			});
			paymentMethodCB.getItems().addAll(paymentMethods);
			setTableColumns();
			fxDialogInvoice = new FXInvoice();
			// Any add or remove resets discount, amount paid and balance, so values typed before
			// the item list changes are lost.
			fxDialogInvoice.getInvoiceItems().addListener((ListChangeListener.Change<? extends InvoiceItem> c)->{
				resetSummaryFields();
			});
			saveAndPrintBtn.setOnAction(e->saveAndPrint());
			// Clears HTML invoices left by earlier saves each time the dialog opens.
			emptyInvoiceFolder();
		} catch (Exception xcp) {
			Toolkit.getDefaultToolkit().beep();
			Alert alert = new Alert(AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
			alert.showAndWait();
			xcp.printStackTrace(System.err);
			XLogger.createLog(xcp, AddNewSalesDialogController.class.getName(), UserDAO.currentAppUser);
		}
		
	}
	
	/**
	 * Deletes each entry directly inside the invoices directory and ignores the delete results.
	 * listFiles returns null when the path does not exist or is not a directory, and File.delete
	 * fails on a directory that is not empty.
	 */
	public void emptyInvoiceFolder() {
		ResourceManager resourceManager = MainClass.resourceManager;
		File folder = new File(resourceManager.getInvoicesDirectory());
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
	
	protected void bindCustomersAutoCompletion() {
		try {
			// Suggests the customers whose toString contains the typed text, ignoring case, by
			// scanning the whole list on each request.
			TextFields.bindAutoCompletion(customerNameTF, (AutoCompletionBinding.ISuggestionRequest request)->customers.stream().filter((Customer elem) -> elem.toString().toLowerCase().contains(request.getUserText().toLowerCase())).collect(Collectors.toList()));
		} catch (Exception xcp) {
			Toolkit.getDefaultToolkit().beep();
			Alert alert = new Alert(AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
			alert.showAndWait();
			xcp.printStackTrace(System.err);
			XLogger.createLog(xcp, AddNewSalesDialogController.class.getName(), UserDAO.currentAppUser);
		}
	}
	
	/**
	 * Typing an exact, case-sensitive full name such as "Anna Lee" fills in the address and phone.
	 * Any other text, such as "Anna", clears them and sets selectedCustomer to null.
	 */
	protected void customerNameTFChange(){
		// Clearing happens on every name edit, so an address or phone typed for a new customer is
		// wiped if the name is changed afterwards.
		customerAddressTF.setText("");
		phoneNumberTF.setText("");
		String customerName=customerNameTF.getText();
		for(Customer c:customers){
			// The first match wins, so duplicate full names always resolve to the earlier customer
			// in sorted order.
			if (customerName.equals(c.getFullName())) {
				selectedCustomer = c;
				String address = selectedCustomer.getAddress();
				String phoneNubmer = selectedCustomer.getPhoneNumber();
				customerAddressTF.setText((address!=null)?address:"");
				phoneNumberTF.setText((phoneNubmer!=null)?phoneNubmer:"");
				return;
			}
		}
		selectedCustomer = null;
	}
	
	/**
	 * Opens the modal add-record dialog, handing it this controller and the shared invoice it adds
	 * items to. showAndWait blocks until that dialog hides.
	 */
	protected void showInputDialog(){
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("AddRecordDialog.fxml"));
			Parent root = loader.load();
			Scene scene = new Scene(root);
			AddRecordDialogController addRecordDialogController = loader.getController();
			addRecordDialogController.setAddNewSalesDialogController(this);
			addRecordDialogController.setInvoice(fxDialogInvoice);
			addRecordDialog = new Stage();
			addRecordDialog.setTitle("Add Record");
			addRecordDialog.initModality(Modality.APPLICATION_MODAL);
			addRecordDialog.initOwner(salesItemsTable.getScene().getWindow());
			addRecordDialog.setScene(scene);
			addRecordDialog.sizeToScene();
			addRecordDialog.setResizable(false);	
			// The reopen happens inside the hidden handler, so each further item nests another
			// showAndWait call.
			addRecordDialog.setOnHidden((WindowEvent we) -> {
				if (nextItem) {
					nextItem=false;
					showInputDialog();
				}
			});
			addRecordDialog.showAndWait();
		} catch (IOException xcp) {
			Toolkit.getDefaultToolkit().beep();
			Alert alert = new Alert(AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
			alert.showAndWait();
			xcp.printStackTrace(System.err);
			XLogger.createLog(xcp, AddNewSalesDialogController.class.getName(), UserDAO.currentAppUser);
		}
	}
	
	/**
	 * With no selection the item is null, both removals find nothing and the lists stay unchanged.
	 * Removing from the invoice list fires the listener that recomputes the totals.
	 */
	protected void removeRecord(){
		InvoiceItem selectedItem = salesItemsTable.getSelectionModel().getSelectedItem();
		salesItemsTable.getItems().remove(selectedItem);
		fxDialogInvoice.getInvoiceItems().remove(selectedItem);
	}
	
	protected void setTableColumns(){
		// PropertyValueFactory finds the values by reflection, so these names must match
		// InvoiceItem's property or getter names.
		quantityColumn.setCellValueFactory(new PropertyValueFactory("quantity"));
		unitColumn.setCellValueFactory(new PropertyValueFactory("unit"));
		descriptionColumn.setCellValueFactory(new PropertyValueFactory("productDescription"));
		priceColumn.setCellValueFactory(new PropertyValueFactory("unitPrice"));
		totalColumn.setCellValueFactory(new PropertyValueFactory("totalPrice"));
		quantityColumn.setStyle( "-fx-alignment: CENTER-RIGHT;");
		priceColumn.setStyle( "-fx-alignment: CENTER-RIGHT;");
		totalColumn.setStyle( "-fx-alignment: CENTER-RIGHT;");
		quantityColumn.setCellFactory((TableColumn<InvoiceItem, Number> c) -> ctcg.getQuantityCell());
		priceColumn.setCellFactory((TableColumn<InvoiceItem, Number> c) -> ctcg.getCurrencyCell());
		totalColumn.setCellFactory((TableColumn<InvoiceItem, Number> c) -> ctcg.getCurrencyCell());
	}
	
	protected TableView<InvoiceItem> getSalesItemTable(){
		return salesItemsTable;
	}
	
	protected Invoice getInvoice(){
		return fxDialogInvoice;
	}

	/**
	 * Switches to voucher mode, where the user types the invoice number. saveAndPrint then rejects
	 * an empty or already used number.
	 */
	public void clearInvoiceNumberTextField() {
		invoiceNoTF.clear();
		invoiceNoTF.setEditable(true);
		voucherInvoice = true;
	}
	
	/**
	 * Sums the line totals and adds tax only when the tax type is exactly "Inclusive". For
	 * example, lines of 200 and 300 at 7.5 percent give tax 37.5 and a total of 537.5. Without
	 * settings, no tax is added.
	 */
	protected void resetSummaryFields(){
		List<InvoiceItem> invoiceItems = fxDialogInvoice.getInvoiceItems();
		double grandTotalPrice = 0.0;
		for (InvoiceItem invoiceItem:invoiceItems) {
			grandTotalPrice += invoiceItem.getTotalPrice();
		}
		
		Settings settings = BusinessDAO.getClientSettings();
		double tax = 0.0;
		if(settings!=null){
			tax = (settings.getTaxType().equals("Inclusive"))? 
					(grandTotalPrice/100)*settings.getTaxPercent():
					0.0;
		}
		
		grandTotalPrice = grandTotalPrice + tax;
		totalPriceTF.setText(String.valueOf(grandTotalPrice));
		// Setting these fields fires the amount-paid and discount listeners with intermediate
		// values. The direct setters below then leave the invoice at paid = total, discount 0 and
		// balance 0.
		amountPaidTF.setText(String.valueOf(grandTotalPrice));
		discountTF.setText("0.0");
		balanceTF.setText("0.0");
		taxTF.setText(String.valueOf(tax));
		
		fxDialogInvoice.setTotalAmount(grandTotalPrice);
		fxDialogInvoice.setAmountPaid(grandTotalPrice);
		fxDialogInvoice.setDiscount(0.0);
		fxDialogInvoice.setBalance(0.0);
		fxDialogInvoice.setTax(tax);
	}
	
	/**
	 * Recomputes amount paid as total minus discount, and that field's listener then recomputes
	 * the balance. With a total of 537.5 and a discount of 37.5, paid becomes 500.0 and the
	 * balance 537.5 − 37.5 − 500 = 0.
	 */
	protected void discountTFChange(String oldValue, String newValue){
		if (newValue.trim().isEmpty()) {
			// When the total is empty this sets amount paid to an empty string, which its own
			// listener turns into "0" before the parse below reads it.
			amountPaidTF.setText(totalPriceTF.getText());
			fxDialogInvoice.setAmountPaid(Double.parseDouble(amountPaidTF.getText()));
			fxDialogInvoice.setDiscount(0.0);
		}
		else {
			try{
				double discount = Double.parseDouble(newValue);
				if (!totalPriceTF.getText().trim().isEmpty()) {
					double totalPrice = Double.parseDouble(totalPriceTF.getText());
					amountPaidTF.setText(String.valueOf(totalPrice - discount));
				}
				else {
					// With no total, the discount makes amount paid negative.
					amountPaidTF.setText(String.valueOf(0.0 - discount));
				}
				fxDialogInvoice.setAmountPaid(Double.parseDouble(amountPaidTF.getText()));
				fxDialogInvoice.setDiscount(discount);
			}
			catch(NumberFormatException xcp){
				Toolkit.getDefaultToolkit().beep();
				Alert alert = new Alert(AlertType.ERROR, "Please enter a valid number for the discount.", ButtonType.OK);
				alert.showAndWait();
				// Restoring the old text fires this listener again with that old value.
				discountTF.setText(oldValue);
			}
		}
	}
	
	/**
	 * Balance is total minus discount minus amount paid. For example, a total of 537.5, no
	 * discount and 400 paid give a balance of 137.5, which processCustomerRecord treats as
	 * customer debt. Overpaying gives a negative balance.
	 */
	protected void amountPaidTFChange(String oldValue, String newValue){
		if (newValue.trim().isEmpty()) {
			// Setting "0" fires this listener again through the numeric branch, which yields the
			// same balance as the lines below.
			amountPaidTF.setText("0");
			fxDialogInvoice.setAmountPaid(0.0);
			double totalPrice = (totalPriceTF.getText().trim().isEmpty()) ? 0.0:Double.parseDouble(totalPriceTF.getText());
			double discount = (discountTF.getText().trim().isEmpty()) ? 0.0:Double.parseDouble(discountTF.getText());
			double balance = totalPrice - discount;
			balanceTF.setText(String.valueOf(balance));
			fxDialogInvoice.setBalance(balance);
		}
		else {
			try{
				double amountPaid = Double.parseDouble(newValue);
				double totalPrice = totalPriceTF.getText().trim().isEmpty() ? 0.0:Double.parseDouble(totalPriceTF.getText());
				double discount = discountTF.getText().trim().isEmpty() ? 0.0:Double.parseDouble(discountTF.getText());
				double balance = totalPrice - discount - amountPaid;
				balanceTF.setText(String.valueOf(balance));
				fxDialogInvoice.setAmountPaid(amountPaid);
				fxDialogInvoice.setDiscount(discount);
				fxDialogInvoice.setTotalAmount(totalPrice);
				fxDialogInvoice.setBalance(balance);
			}
			catch(NumberFormatException xcp){
				Toolkit.getDefaultToolkit().beep();
				Alert alert = new Alert(AlertType.ERROR, "Please enter a valid number for the amount paid.", ButtonType.OK);
				alert.showAndWait();
				// Restoring the old text fires this listener again with that old value.
				amountPaidTF.setText(oldValue);
			}
		}
	}
	
	/**
	 * Closes the window that holds this dialog; nothing is saved.
	 */
	public void cancelBtnClick(){
		Stage stage = (Stage)(addRecordBtn.getScene().getWindow());
		stage.close();
	}
	
	/**
	 * The checks run in order, and the first one that fails shows its message and leaves the
	 * dialog open for editing. Only when all pass are records written.
	 */
	private void saveAndPrint() {
		String invoiceNumber = invoiceNoTF.getText().trim();
		if (fxDialogInvoice.getInvoiceItems().isEmpty()) {
			Toolkit.getDefaultToolkit().beep();
			Alert alert = new Alert(AlertType.INFORMATION, "Please enter at least one record.", ButtonType.OK);
			alert.showAndWait();
		}
		else if (paymentMethodCB.getSelectionModel().getSelectedItem() == null) {
			Toolkit.getDefaultToolkit().beep();
			Alert alert = new Alert(AlertType.INFORMATION, "Please select the mode of payment.", ButtonType.OK);
			alert.showAndWait();
		}
		else if (invoiceNumber.isEmpty()) {
			Toolkit.getDefaultToolkit().beep();
			Alert alert = new Alert(AlertType.INFORMATION, "Please enter the invoice number.", ButtonType.OK);
			alert.showAndWait();
		}
		else if(invoiceNumberExists(invoiceNumber)) {
			Toolkit.getDefaultToolkit().beep();
			Alert alert = new Alert(AlertType.INFORMATION, "Invoice number: "+invoiceNumber+" already exists.", ButtonType.OK);
			alert.showAndWait();
		}
		else {
			try {
				// An empty restore list checks the stock as it is stored, and a failure here stops
				// the save before anything is written.
				validateStockForSale(fxDialogInvoice.getInvoiceItems(), Collections.emptyList());
			} catch (Exception xcp) {
				Toolkit.getDefaultToolkit().beep();
				Alert alert = new Alert(AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
				alert.showAndWait();
				return;
			}
			// Disabled while saving so that a second click cannot save the invoice twice;
			// re-enabled only on failure.
			saveAndPrintBtn.setDisable(true);
			Business business = BusinessDAO.getClientAppBusiness();
			int businessId = business.getId();
			Date today = new Date();
			double netProfit = 0.0;
			// Ten random alphanumeric characters identify the invoice, apart from its number.
			String serialNumber = RandomNumberGenerator.generateRandomAlphanumericCharacters(10, false);
			PaymentMethod paymentMethod = paymentMethodCB.getSelectionModel().getSelectedItem();
			try {
				fxDialogInvoice.setSerialNumber(serialNumber);
				fxDialogInvoice.setCustomerName(customerNameTF.getText());
				fxDialogInvoice.setCustomerAddress(customerAddressTF.getText());
				fxDialogInvoice.setCustomerPhoneNumber(phoneNumberTF.getText());
				fxDialogInvoice.setInvoiceNo(invoiceNumber);
				fxDialogInvoice.setVoucher(voucherInvoice);
				fxDialogInvoice.setDateCreated(new Date());
				fxDialogInvoice.setStaffId(staffIDTF.getText());
				fxDialogInvoice.setBusinessId(businessId);
				// Overwrites the date set a few lines above with the timestamp taken before the
				// try block.
				fxDialogInvoice.setDateCreated(today);
				fxDialogInvoice.setModeOfPayment(paymentMethod.getModeOfPayment());
				
				// Runs before any sales record is written, so a debt rule it throws for stops the
				// save at this point.
				processCustomerRecord();
				// Needs the invoice number set above, because each sales record copies it.
				List<SalesRecord> salesRecords = getSalesRecords(fxDialogInvoice.getInvoiceItems());
				for (SalesRecord salesRecord:salesRecords) {
					// Only records whose insert succeeds add to the profit and deduct stock; the
					// product is reloaded each time before its quantity is lowered.
					if (SalesDAO.insertNewSalesRecord(salesRecord)) {
						netProfit += salesRecord.getProfit();
						ProductRecord product = InventoryDAO.getProduct(salesRecord.getBusinessId(), salesRecord.getProductid());
						product.deductQuantity(salesRecord.getUnit(), salesRecord.getQuantity());
						InventoryDAO.updateProductQuantity(product);
					}
				}
				// The discount comes out of profit. Record profits of 120 and 80 with a 37.5
				// discount give a net profit of 162.5.
				netProfit = netProfit - fxDialogInvoice.getDiscount();
				fxDialogInvoice.setNetProfit(netProfit);
				// The invoice row is inserted after its sales records and stock updates.
				if(!InvoiceDAO.insertInvoice(fxDialogInvoice)) {
					throw new IllegalStateException("The invoice could not be saved.");
				}
				// The audit text lists each sales record's description, serial number and product
				// ID.
				StringBuilder auditDetails = new StringBuilder("Created invoice '")
						.append(fxDialogInvoice.getInvoiceNo())
						.append("' (ID: ")
						.append(fxDialogInvoice.getSerialNumber())
						.append(") for customer '")
						.append(fxDialogInvoice.getCustomerName())
						.append("'. Sales records: ");
				for (SalesRecord salesRecord:salesRecords) {
					auditDetails.append(salesRecord.getTransactionDescription())
							.append(" (ID: ")
							.append(salesRecord.getSerialNumber())
							.append(", product ID: ")
							.append(salesRecord.getProductid())
							.append("), ");
				}
				XLogger.createLog("Activity Log", AddNewSalesDialogController.class.getName(), UserDAO.currentAppUser, auditDetails.toString());
				print(fxDialogInvoice);
				// Refreshing happens on a later pulse of the FX thread so the dialog can close without
				// waiting on the reload.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						salesRecordsPaneController.refreshRecords();
						if (invoiceRecordsPaneController!=null) {
							invoiceRecordsPaneController.refreshRecords();
						}
					}
				});
				Toolkit.getDefaultToolkit().beep();
				// The window is looked up through the add button, because any node in the scene
				// leads to it.
				Stage currentStage = (Stage)(addRecordBtn.getScene().getWindow());
				currentStage.close();
			} catch (Exception xcp) {
				Toolkit.getDefaultToolkit().beep();
				Alert alert = new Alert(AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
				alert.showAndWait();
				xcp.printStackTrace(System.err);
				XLogger.createLog(xcp, AddNewSalesDialogController.class.getName(), UserDAO.currentAppUser);
				// The dialog stays open after a failed save, so the input can be corrected and saved again.
				saveAndPrintBtn.setDisable(false);
			}
		}
	}

	/**
	 * Checks the current items plus the candidate item together, so quantities of the same product
	 * on several lines add up. The check is skipped when there are no settings or zero-stock sales
	 * are allowed.
	 */
	protected void validateStockBeforeAddingItem(InvoiceItem newItem) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
		Settings settings = BusinessDAO.getClientSettings();
		if (settings==null || settings.isAllowZeroStockSales()) {
			return;
		}

		List<InvoiceItem> proposedItems = new ArrayList<>(fxDialogInvoice.getInvoiceItems());
		proposedItems.add(newItem);
		validateStockForSale(proposedItems, getSalesRecordsToRestoreForStockCheck());
	}

	/**
	 * Returns no records here. Only validateStockBeforeAddingItem uses it; saveAndPrint passes an
	 * empty list itself.
	 */
	protected List<SalesRecord> getSalesRecordsToRestoreForStockCheck() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException{
		return Collections.emptyList();
	}

	/**
	 * Works on product copies loaded once per check. Each item is compared with what is left in
	 * its unit and then deducted from the copy, so later lines for the same product see less
	 * stock. No inventory update is written here.
	 */
	protected void validateStockForSale(List<InvoiceItem> invoiceItems, List<SalesRecord> salesRecordsToRestore) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		Settings settings = BusinessDAO.getClientSettings();
		if (settings==null || settings.isAllowZeroStockSales()) {
			return;
		}
		int businessId = BusinessDAO.getClientAppBusiness().getId();
		Map<Integer, ProductRecord> products = new HashMap<>();

		// Replace the existing sale impact on the desktop stock before checking the updated invoice.
		for (SalesRecord salesRecord:salesRecordsToRestore) {
			ProductRecord product = getProductForStockCheck(products, businessId, salesRecord.getProductid());
			product.addQuantity(salesRecord.getUnit(), salesRecord.getQuantity());
		}

		for (InvoiceItem invoiceItem:invoiceItems) {
			ProductRecord product = getProductForStockCheck(products, businessId, invoiceItem.getProductId());
			ProductUnit unit = product.getUnitByName(invoiceItem.getUnit());
			if (unit == null) {
				throw new IllegalArgumentException("The inventory unit for "+invoiceItem.getProductDescription()+" could not be found. Refresh the inventory and try again.");
			}
			double availableQuantity = getAvailableQuantityInUnit(product, unit);
			double requestedQuantity = invoiceItem.getQuantity();
			// The small tolerance stops floating-point rounding from rejecting a request that
			// exactly equals the stock.
			if (requestedQuantity > availableQuantity + 0.000000001) {
				// The unit name is chosen for the quantity shown, for example a singular or plural
				// form.
				String unitName = unit.getUnitName(availableQuantity);
				throw new IllegalArgumentException("Not enough stock for "+invoiceItem.getProductDescription()+". "
						+ "Available: "+StringManipulator.formatNumber(availableQuantity)+" "+unitName+"; "
						+ "requested: "+StringManipulator.formatNumber(requestedQuantity)+" "+unit.getUnitName(requestedQuantity)+". "
						+ "Update the desktop inventory before completing this sale.");
			}
			// Deducts from the cached copy only, so a second line for this product is checked
			// against the remaining stock.
			product.deductQuantity(invoiceItem.getUnit(), requestedQuantity);
		}
	}

	private ProductRecord getProductForStockCheck(Map<Integer, ProductRecord> products, int businessId, int productId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		// Caching per product ID keeps deductions for one product cumulative across items within a
		// single check.
		ProductRecord product = products.get(productId);
		if (product==null) {
			product = InventoryDAO.getProduct(businessId, productId);
			products.put(productId, product);
		}
		return product;
	}

	// Sums the stock of the unit and of its parent units, expressed in the given unit.
	private double getAvailableQuantityInUnit(ProductRecord product, ProductUnit unit) {
		// Walks up the parent chain, multiplying the factor by each child unit's unitQuantity.
		// Example: 4 pieces with unitQuantity 12, 2 packs with unitQuantity 10 and 1 carton give 4
		// + 2×12 + 1×120 = 148 pieces.
		double availableQuantity = 0.0;
		double conversionFactor = 1.0;
		ProductUnit unitAtLevel = unit;
		// The loop ends at the unit that has no parent.
		while (unitAtLevel !=null) {
			availableQuantity += unitAtLevel.getCurrentQuantity() * conversionFactor;
			ProductUnit parentUnit = unitAtLevel.getParentUnit(product);
			if (parentUnit != null) {
				conversionFactor *= unitAtLevel.getUnitQuantity();
			}
			unitAtLevel = parentUnit;
		}
		return availableQuantity;
	}

	/**
	 * Applies the customer rules before anything is saved. A positive balance needs an existing
	 * customer; an unknown name creates a customer with no debt; a known customer with a positive
	 * balance has the debt added. A balance of zero or less changes nothing for an existing
	 * customer.
	 */
	protected void processCustomerRecord() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException{
		Business business = BusinessDAO.getClientAppBusiness();
		ClientApp clientApp = ClientAppDAO.runtimeClientApp;
		String customerName = customerNameTF.getText().trim();
		String customerAddress = customerAddressTF.getText().trim();
		String phoneNumber = phoneNumberTF.getText().trim();
		int businessId = business.getId();
		
		// With no name entered, a paid-in-full sale goes through as a walk-in sale.
		if (customerName.isEmpty()) {
			if (fxDialogInvoice.getBalance()>0.0) {
				throw new RuntimeException("Customer information must be entered for an invoice that contains debt balance.");
			}
		}
		else {
			//A customer record is created for the current customer and it is stored on the desktop database.
			if (selectedCustomer == null) {
				if (fxDialogInvoice.getBalance()>0) {
					throw new RuntimeException("New customer cannot have a debt balance.");
				}
				// New customers start with zero debt, a debt limit of 50000 and status "New",
				// whatever the sale total.
				Customer customer = new Customer();
				String customerId = CustomerDAO.generateCustomerId(clientApp);
				customer.setCustomerId(customerId);
				customer.setFullName(customerName);
				customer.setAddress(customerAddress);
				customer.setPhoneNumber(phoneNumber);
				customer.setBusinessId(businessId);
				customer.setDebt(0.0);
				customer.setMaxDebt(50000.0);
				customer.setStatus("New");
				customer.setDateTime(new Date());
				CustomerDAO.insertCustomerOnDesktop(customer);
			}
			//Otherwise a new debt balance is added to the current customer if he/she has a debt balance.
			else if (fxDialogInvoice.getBalance()>0.0) {
				// The current debt is read from the database rather than from the cached list, so
				// debt added since the dialog opened is counted. A previous debt of 200 plus a
				// balance of 137.5 gives 337.5.
				double previousBalance = CustomerDAO.getCustomer(businessId, selectedCustomer.getCustomerId()).getDebt();
				double balance = previousBalance + fxDialogInvoice.getBalance();
				selectedCustomer.setDebt(balance);
				DebtHistoryRecord debtHistoryRecord = new DebtHistoryRecord();
				String debtHistoryId = DebtHistoryDAO.generateDebtHistoryId(clientApp);
				debtHistoryRecord.setDebtHistoryId(debtHistoryId);
				debtHistoryRecord.setBusinessId(business.getId());
				debtHistoryRecord.setCustomerid(selectedCustomer.getCustomerId());
				debtHistoryRecord.setDebtType("Sales Record");
				// The history record stores the customer's new total debt, not just this sale's
				// balance.
				debtHistoryRecord.setBalance(balance);
				debtHistoryRecord.setInvoiceNo(fxDialogInvoice.getInvoiceNo());
				debtHistoryRecord.setDateTime(new Date());
				// The confirmation is shown only when both the history insert and the debt update
				// report success.
				if (DebtHistoryDAO.insertDebtHistory(debtHistoryRecord) && CustomerDAO.updateCustomerDebt(selectedCustomer)) {
					Toolkit.getDefaultToolkit().beep();
					String message = customerName+"'s previous balance is: "+
							StringManipulator.formatCurrencyValue(previousBalance)+"\n";
					message = message+customerName+"'s new balance is: "+
							StringManipulator.formatCurrencyValue(selectedCustomer.getDebt());
					Alert alert = new Alert(AlertType.INFORMATION, message, ButtonType.OK);
					alert.showAndWait();
				}
			}
		}
	}

	/**
	 * Builds one sales record per item; the records share one timestamp and each gets its own
	 * random serial. Profit is the unit's profit times quantity, so a unit profit of 15 over 8
	 * units gives 120.
	 */
	protected List<SalesRecord> getSalesRecords(List<InvoiceItem> invoiceItems) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		Business business = BusinessDAO.getClientAppBusiness();
		int businessId = business.getId();
		List<SalesRecord> salesRecords = new ArrayList<>();
		String staffId = UserDAO.currentAppUser.getUserName() != null ? UserDAO.currentAppUser.getUserName() : UserDAO.currentAppUser.getEmail();
		Date dateTimeCreated = new Date();
		for (InvoiceItem invoiceItem:invoiceItems) {
			SalesRecord salesRecord = new SalesRecord();
			String serialNo = RandomNumberGenerator.generateRandomAlphanumericCharacters(10,false);
			// Reloads each product so that the unit profit reflects the stored inventory.
			ProductRecord product = InventoryDAO.getProduct(businessId, invoiceItem.getProductId());
			ProductUnit unit = product.getUnitByName(invoiceItem.getUnit());
			double singleProfit = unit.getProfit();

			salesRecord.setSerialNumber(serialNo);
			salesRecord.setBusinessId(BusinessDAO.getClientAppBusiness().getId());
			salesRecord.setInvoiceNumber(fxDialogInvoice.getInvoiceNo());
			salesRecord.setProductid(invoiceItem.getProductId());
			salesRecord.setTransactionDescription(invoiceItem.getProductDescription());
			salesRecord.setSalesPrice(invoiceItem.getUnitPrice());
			salesRecord.setUnit(invoiceItem.getUnit());
			salesRecord.setQuantity(invoiceItem.getQuantity());
			salesRecord.setQuantityPrice(invoiceItem.getTotalPrice());
			salesRecord.setStaffId(staffId);
			salesRecord.setProfit(singleProfit * invoiceItem.getQuantity());
			salesRecord.setDateTimeCreated(dateTimeCreated);
			salesRecords.add(salesRecord);
		}
		return salesRecords;
	}
	
	/**
	 * Writes the invoice as HTML to "<invoice number>.html" in the invoices directory, replacing
	 * any file of that name. The writers are closed before the file is opened.
	 */
	protected void print(FXInvoice invoice)throws IOException{
		ResourceManager resourceManager = MainClass.resourceManager;
		File invoiceFile = new File(resourceManager.getInvoicesDirectory()+File.separator+invoice.getInvoiceNo()+".html");
		try (FileWriter fw = new FileWriter(invoiceFile.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			PrintWriter out = new PrintWriter(bw)) {
			System.out.println("Print customer name: " + invoice.getCustomerName());
			HTMLInvoice htmlInvoice = FXInvoice.convertToHTMLInvoice(invoice);
			out.print(htmlInvoice.getDynamicHTML());
		}
		// Opened off the FX thread once this event is handled: the desktop call waits for the GTK
		// lock that the FX thread holds while it handles an event (Linux).
		Platform.runLater(() -> new Thread(() -> { try { Desktop.getDesktop().open(invoiceFile); } catch (IOException xcp) { xcp.printStackTrace(System.err); } }).start());
	}

	/**
	 * Looks up by the runtime client app's business ID. On a lookup error it shows the error and
	 * returns false, so the save continues as if the number were unused.
	 */
	protected boolean invoiceNumberExists(String invoiceNumber) {
		try {
			Invoice invoice = InvoiceDAO.getInvoiceOrNull(ClientAppDAO.runtimeClientApp.getBusinessId(), invoiceNumber);
			return invoice != null;
		} catch (IOException | ClassNotFoundException | IllegalArgumentException | SQLException xcp) {
			Toolkit.getDefaultToolkit().beep();
			Alert alert = new Alert(AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
			alert.showAndWait();
			xcp.printStackTrace(System.err);
			XLogger.createLog(xcp, AddNewSalesDialogController.class.getName(), UserDAO.currentAppUser);
		}
		return false;
	}
	
	/**
	 * Needed before a save, because the refresh after saving calls this controller without
	 * checking for null.
	 */
	public void setSalesRecordsPaneController(SalesRecordsPaneController salesRecordsPaneController){
		this.salesRecordsPaneController = salesRecordsPaneController;
	}

	/**
	 * May stay null; the refresh after saving then skips the invoice pane.
	 */
	public void setInvoiceRecordsPaneController(InvoiceRecordsPaneController invoiceRecordsPaneController) {
		this.invoiceRecordsPaneController = invoiceRecordsPaneController;
	}
}
