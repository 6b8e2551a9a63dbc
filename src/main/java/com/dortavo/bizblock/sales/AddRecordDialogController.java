/*
 * Drives a dialog that turns one product choice into an invoice line on the owning sales dialog. A
 * product is picked either by typing its description, helped by auto-completion over the inventory
 * pane's product list, or by scanning a barcode. A barcode match also selects the last unit in the
 * product's unit chain and submits at once. Choosing a unit fills in quantity 1 and that unit's
 * price, and later quantity edits recompute the total. On add, the sales dialog checks stock, then
 * the item either replaces a matching table row after updating the invoice or is appended to both
 * the table and the invoice, and the window closes.
 */
package com.dortavo.bizblock.sales;

import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.inventory.ProductUnit;
import com.dortavo.bizblock.invoice.FXInvoice;
import com.dortavo.bizblock.invoices.Invoice.InvoiceItem;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.NumberUtils;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.controlsfx.control.textfield.TextFields;

/**
 * FXML Controller class
 *
 */
public class AddRecordDialogController implements Initializable {

    @FXML
    private TextField barcodeTF;
    @FXML
    private TextField descriptionTF;
    @FXML
    private ComboBox<ProductUnit> unitCB;
    @FXML
    private TextField quantityTF;
    @FXML
    private TextField priceTF;
    @FXML
    private TextField totalTF;
    @FXML
    private Button addBtn;
    @FXML
    private Button cancelBtn;

    /**
     * Product list fetched from the inventory pane; description and barcode lookups scan it in
     * order and take the first match.
     */
    private List<ProductRecord> products;
    /**
     * Product matched by the last description or barcode edit, or null when neither names a
     * product; addBtnClick refuses to proceed while it is null.
     */
    private ProductRecord selectedProduct;
    /**
     * Kept as one instance so unitCBChange can remove it before adding it again, which leaves at
     * most one registration on the quantity field.
     */
    private ChangeListener<String> changeListener;
    private AddNewSalesDialogController addNewSalesDialogController;
    private FXInvoice invoice;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        try {
            // initialize runs while the FXML is being loaded, before any setter can be called, so
            // the sales dialog controller is still null here; deferring lets the caller set it
            // first.
            Platform.runLater(() -> bindAutoCompletion());
            descriptionTF.textProperty().addListener((observable) -> descriptionTFChange());
            barcodeTF.textProperty().addListener((observable) -> barcodeTFChange());
            // Escape in the barcode field closes the dialog without adding anything.
            barcodeTF.setOnKeyPressed((event) -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    Stage stage = (Stage) addBtn.getScene().getWindow();
                    stage.close();
                }
            });
            changeListener = (observable, oldValue, newValue) -> quantityTFChange(oldValue, newValue);
        } catch (Exception xcp) {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, AddRecordDialogController.class.getName(), UserDAO.currentAppUser);
        }
        // Both the dropdown cells and the button cell show the unit's plural name rather than its
        // toString.
        unitCB.setCellFactory((listView) -> getCustomListCell());
        unitCB.setButtonCell(getCustomListCell());
    }

    private void bindAutoCompletion() {
        try {
            products = addNewSalesDialogController.salesRecordsPaneController.getInventoryPaneController().getProductRecords();
            // Suggestions are products whose toString contains the typed text, ignoring case; for
            // example, typing "sug" offers a product shown as "Brown Sugar".
            TextFields.bindAutoCompletion(descriptionTF, (request) -> {
                return products.stream().filter(elem -> elem.toString().toLowerCase().contains(request.getUserText().toLowerCase())).collect(Collectors.toList());
            });
        } catch (Exception xcp) {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, AddRecordDialogController.class.getName(), UserDAO.currentAppUser);
        }
    }

    /**
     * Runs on every keystroke and also when barcode matching sets the description, so the unit
     * list always follows the current text.
     */
    private void descriptionTFChange() {
        // Units are cleared first so that a description which no longer matches leaves no unit to
        // select.
        unitCB.getItems().clear();
        String productDescription = descriptionTF.getText();

        for (ProductRecord product : products) {
            // The text must equal the product's description exactly, including case; a partial
            // match selects nothing.
            if (productDescription.equals(product.getDescription())) {
                selectedProduct = product;
                List<ProductUnit> subUnits = selectedProduct.getUnits();
                unitCB.getItems().addAll(subUnits);
                // A product with only one unit has it preselected, so the user does not need to
                // choose it.
                if (unitCB.getItems().size() == 1) {
                    unitCB.getSelectionModel().select(unitCB.getItems().get(0));
                }
                return;
            }
        }
        selectedProduct = null;
    }

    /**
     * Runs on every change of the barcode text, so a scanner typing one character at a time
     * matches as soon as the text equals one of a product's barcodes.
     */
    private void barcodeTFChange() {
        unitCB.getItems().clear();
        String scannedBarcode = barcodeTF.getText();

        for (ProductRecord product : products) {
            if (product.getBarcode() != null) {
                boolean productFound = false;
                String productBarcode = product.getBarcode();
                // One field can hold several comma-separated codes; for example, "111, 222" splits
                // into "111" and " 222", and trimming lets a scan of "222" match the second. The
                // scanned text itself is not trimmed.
                if (productBarcode.contains(",")) {
                    String[] barcodes = productBarcode.split(",");
                    for (String barcode : barcodes) {
                        if (barcode.trim().equals(scannedBarcode)) {
                            productFound = true;
                            break;
                        }
                    }
                } else {
                    if (productBarcode.trim().equals(scannedBarcode)) {
                        productFound = true;
                    }
                }

                if (productFound) {
                    selectedProduct = product;
                    // Setting the description runs descriptionTFChange, which refills the unit
                    // list for this product before the unit is selected below.
                    descriptionTF.setText(selectedProduct.getDescription());
                    // Walks the sub-unit chain down to its last unit, the one with no sub-unit;
                    // for example, box -> pack -> piece ends at piece. A product whose top unit
                    // has no sub-unit gets the top unit.
                    ProductUnit unit = selectedProduct.getUnitStructure();
                    while (unit.getSubUnit() != null) {
                        unit = unit.getSubUnit();
                        if (unit.getSubUnit() == null) {
                            break;
                        }
                    }
                    unitCB.getSelectionModel().select(unit);
                    // Set before the automatic add; addBtnClick sets it back to false if the add
                    // fails.
                    addNewSalesDialogController.nextItem = true;
                    addBtnClick();
                    return;
                }
            }
        }
        selectedProduct = null;
    }

    @FXML
    public void unitCBChange() {
        // Null once the unit list has been cleared because the description stopped matching a
        // product.
        ProductUnit unit = unitCB.getSelectionModel().getSelectedItem();
        if (unit != null) {
            // Each unit choice restarts the line at quantity 1, so the price and the total both
            // equal the unit's sales price.
            quantityTF.setText("1");
            priceTF.setText(String.valueOf(unit.getSalesPrice()));
            totalTF.setText(String.valueOf(unit.getSalesPrice()));
            // The listener is reattached only after quantity is reset to 1, so that reset is not
            // validated. Removing it first keeps a single registration across repeated selections.
            quantityTF.textProperty().removeListener(changeListener);
            quantityTF.textProperty().addListener(changeListener);
        } else {
            // No unit is selected once the description no longer names a product (the unit list
            // is cleared), so the quantity is not checked against a product or unit until one is.
            quantityTF.textProperty().removeListener(changeListener);
        }
    }

    private void quantityTFChange(String oldValue, String newValue) {
        // An empty field is accepted without an alert and leaves the total unchanged, so the user
        // can clear the field and type again.
        if (!newValue.isEmpty()) {
            try {
                // The product's quantity type picks the check: "Integer" needs a whole number and
                // "Double" any number. Any other type skips validation and leaves the total
                // unchanged.
                if (selectedProduct.getQuantityType().equals("Integer")) {
                    if (!NumberUtils.isInteger(newValue)) {
                        throw new IllegalArgumentException("Please enter a valid integer number.");
                    }
                    quantityTFChangeBoilerPlate(newValue);
                } else if (selectedProduct.getQuantityType().equals("Double")) {
                    if (!NumberUtils.isNumber(newValue)) {
                        throw new IllegalArgumentException("Please enter a valid number.");
                    }
                    quantityTFChangeBoilerPlate(newValue);
                }
            } catch (IllegalArgumentException xcp) {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
                alert.showAndWait();
                // Putting the old text back fires this listener again with that earlier value,
                // which is either empty or one that already passed validation.
                quantityTF.setText(oldValue);
            }
        }
    }

    private void quantityTFChangeBoilerPlate(String newValue) {
        // For example, a quantity of 2.5 at a unit price of 4.0 gives a total of 10.0. Zero passes
        // the check below and gives a total of 0.
        double quantity = Double.parseDouble(newValue);
        if (quantity < 0) {
            throw new IllegalArgumentException("Negetive numbers are not allowed.");
        }
        ProductUnit unit = unitCB.getSelectionModel().getSelectedItem();
        double unitPrice = unit.getSalesPrice();
        double totalPrice = unitPrice * quantity;
        totalTF.setText(String.valueOf(totalPrice));
    }

    @FXML
    public void cancelBtnClick() {
        Stage stage = (Stage) cancelBtn.getScene().getWindow();
        stage.close();
    }

    /**
     * Any validation, stock, database, I/O or parse failure shows an alert and leaves the dialog
     * open with its fields as they were.
     */
    @FXML
    public void addBtnClick() {
        try {
            ProductUnit unit = unitCB.getSelectionModel().getSelectedItem();
            String quantityStr = quantityTF.getText().trim();
            String productDescription = descriptionTF.getText().trim();

            // Checks run in this order, so the alert names the first missing piece: product, then
            // unit, then quantity.
            if (selectedProduct == null) {
                throw new IllegalArgumentException("Please enter a valid product description.");
            }
            if (unit == null) {
                throw new IllegalArgumentException("Please select a unit.");
            }
            if (quantityStr.isEmpty()) {
                throw new IllegalArgumentException("Please enter a quantity.");
            }
            InvoiceItem invoiceItem = invoice.new InvoiceItem();
            invoiceItem.setProductId(selectedProduct.getProductid());
            // Quantity is parsed from the untrimmed field text, and the total is read from the
            // displayed field rather than recomputed here.
            invoiceItem.setQuantity(Double.parseDouble(quantityTF.getText()));
            // The unit's name is chosen from the parsed quantity, so the quantity has to be set on
            // the item first.
            invoiceItem.setUnit(unit.getUnitName(invoiceItem.getQuantity()));
            invoiceItem.setProductDescription(productDescription);
            invoiceItem.setUnitPrice(unit.getSalesPrice());
            invoiceItem.setTotalPrice(Double.parseDouble(totalTF.getText()));

            // Runs before the invoice or the table changes, so a failed stock check throws with
            // nothing modified.
            addNewSalesDialogController.validateStockBeforeAddingItem(invoiceItem);

            // An item already on the invoice for this product is updated instead of added. The
            // table row with the same product id and the same unit, as resolved from the product
            // by name, is then replaced with the updated item.
            if (invoice.containsInvoiceItem(invoiceItem, selectedProduct)) {
                InvoiceItem updatedItem = invoice.updateInvoiceItem(invoiceItem);
                if (updatedItem != null) {
                    TableView<InvoiceItem> invTable = addNewSalesDialogController.getSalesItemTable();
                    for (int idx = 0; idx < invTable.getItems().size(); idx++) {
                        InvoiceItem item = invTable.getItems().get(idx);
                        ProductUnit itemUnit = selectedProduct.getUnitByName(item.getUnit());
                        ProductUnit updatedItemUnit = selectedProduct.getUnitByName(updatedItem.getUnit());
                        if (item.getProductId() == updatedItem.getProductId()
                                && itemUnit.equals(updatedItemUnit)) {
                            invTable.getItems().set(idx, updatedItem);
                            addNewSalesDialogController.resetSummaryFields();
                            break;
                        }
                    }
                }
            } else {
                // A new line is added to both the visible table and the invoice model.
                addNewSalesDialogController.getSalesItemTable().getItems().add(invoiceItem);
                invoice.addInvoiceItem(invoiceItem);
            }

            // The window closes only after a successful add or update.
            Stage stage = (Stage) addBtn.getScene().getWindow();
            stage.close();
        } catch (IllegalArgumentException | ClassNotFoundException
                | SQLException | IOException | ParseException xcp) {
            addNewSalesDialogController.nextItem = false;
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait();
        }
    }

    protected void setAddNewSalesDialogController(AddNewSalesDialogController addNewSalesDialogController) {
        this.addNewSalesDialogController = addNewSalesDialogController;
    }

    protected void setInvoice(FXInvoice invoice) {
        this.invoice = invoice;
    }

    private ListCell<ProductUnit> getCustomListCell() {
        return new ListCell<ProductUnit>() {
            @Override
            protected void updateItem(ProductUnit unit, boolean empty) {
                super.updateItem(unit, empty);
                // Cells are reused, so empty or null cells must clear their text and graphic, or
                // they would keep an earlier unit's name.
                if (empty || unit == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(unit.getPluralName());
                }
            }
        };
    }
}
