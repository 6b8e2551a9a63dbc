/*
 * A modal product picker that leads into entering a physical stock count for the chosen product.
 * The user finds a product either by typing its description, with autocompletion over the product
 * list, or by scanning a barcode; a match enables the select button. Selecting checks whether a
 * record for that product already exists for today and, if so, asks whether to update it. A second
 * modal window is then built at runtime with one quantity field per unit level. Saving updates
 * today's record or inserts a new one, asks the parent StockReportDialogController to refresh, and
 * closes both windows.
 */
package com.dortavo.bizblock.stock;

import com.dortavo.bizblock.business.ClientAppDAO;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.inventory.ProductUnit;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.stockreport.PhysicalStockReportDAO;
import com.dortavo.bizblock.stockreport.PhysicalStockReportRecord;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.NumberUtils;

import java.awt.Toolkit;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

/**
 * FXML Controller class
 *
 */
public class AddStockRecordController implements Initializable {

  @FXML
  private Button selectBtn;
  
  @FXML
  private Button cancelBtn;
  
  @FXML
  private TextField barcodeTF;
  
  @FXML
  private TextField descriptionTF;
  
  /**
   * Candidate products for autocompletion, description matching and barcode matching; both text
   * listeners iterate it, so setProducts must have been called before the user types.
   */
  private List<ProductRecord> products;
  
  /**
   * Product matched by the most recent edit of either text field, or null when nothing matched;
   * the select button is enabled exactly when this is non-null.
   */
  private ProductRecord selectedProduct;
  
  /**
   * Quantity entry window created by getQuantityInput; the save handler looks up the quantity
   * fields in its scene, and both of its buttons close it.
   */
  private Stage addQuantityDialog;
  
  /**
   * Parent screen whose table is reloaded after a successful save.
   */
  private StockReportDialogController srdc;
  
  @Override
  public void initialize(URL url, ResourceBundle rb) {
    // Binding is deferred to a later run of the FX application thread; the suggestion provider
    // reads the products field on each request rather than at bind time.
    Platform.runLater(() -> bindAutoCompletion());
   
    descriptionTF.textProperty()
                 .addListener(observable -> {
                   descriptionTFChange();
                 });

    barcodeTF.textProperty()
             .addListener((Observable observable) -> {
               barcodeTFChange();
             });
    
    // Escape closes the picker window only while focus is in the barcode field; the window is
    // reached through the select button's scene.
    barcodeTF.setOnKeyPressed(event -> { // Close the dialog on Escape
      if (event.getCode() == KeyCode.ESCAPE) {
        Stage stage = (Stage) selectBtn.getScene().getWindow();
        stage.close();
      }
    });
    
    selectBtn.setOnAction(e -> selectBtnClick());
    
    cancelBtn.setOnAction(e -> cancelBtnClick());
  }

  protected void setProducts(List<ProductRecord> products) {
    this.products = products;
  }

  /**
   * Each suggestion request returns every product whose toString() text contains the typed text,
   * ignoring case; for example, typing "MiL" offers a product whose toString() is "Fresh milk".
   */
  private void bindAutoCompletion() {
    try {
      TextFields.bindAutoCompletion(descriptionTF, (AutoCompletionBinding.ISuggestionRequest request) -> {
        return products.stream()
                       .filter(elem -> elem.toString()
                                           .toLowerCase()
                                           .contains(request.getUserText().toLowerCase()))
                       .collect(Collectors.toList());
      });
    } catch (Exception xcp) {
      Toolkit.getDefaultToolkit().beep();
      Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
      alert.showAndWait();
      xcp.printStackTrace(System.err);
      XLogger.createLog(xcp, AddStockRecordController.class.getName(), UserDAO.currentAppUser);
    }
  }
  
  /**
   * Unlike autocompletion, matching here is an exact, case-sensitive comparison with
   * getDescription(), and the first equal product wins; the selection is reset before the search,
   * so any edit that stops matching disables the button.
   */
  private void descriptionTFChange() {
    selectedProduct = null;
    String productDescription = descriptionTF.getText();
    for (ProductRecord product : products) {
      if (productDescription.equals(product.getDescription())) {
        this.selectedProduct = product;
        break;
      }
    }
    
    if (this.selectedProduct != null) {
      selectBtn.setDisable(false);
    } else {
      selectBtn.setDisable(true);
    }
  }
  
  /**
   * A product's barcode field may hold several codes separated by commas, each compared after
   * trimming; for example, stored "123, 456" matches a scanned "456". The scanned text itself is
   * not trimmed, and products with a null barcode are skipped.
   */
  private void barcodeTFChange() {
    selectedProduct = null;
    String scannedBarcode = barcodeTF.getText();
    for (ProductRecord product : products) {
      if (product.getBarcode() == null) {
        continue;
      }

      boolean productFound = false;
      String productBarcode = product.getBarcode();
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
        this.selectedProduct = product;
        // Setting the description fires the description listener, which re-resolves
        // selectedProduct as the first product whose description equals this text.
        descriptionTF.setText(selectedProduct.getDescription());
        break;
      }
    }

    // A scan with no match disables the button but leaves the description field as it was.
    if (this.selectedProduct != null) {
      selectBtn.setDisable(false);
    } else {
      selectBtn.setDisable(true);
    }
  }

  /**
   * YES comes either from the user or directly from confirm when no record exists for today, and
   * it opens quantity entry. NO keeps the picker open with the button enabled. CANCEL, which
   * confirm also returns after a lookup error, closes the picker.
   */
  public void selectBtnClick() {
    ButtonType selection = confirm();
    if (selection == ButtonType.YES) {
      getQuantityInput();
    } else if (selection == ButtonType.NO) {
      selectBtn.setDisable(false);
    } else if (selection == ButtonType.CANCEL) {
      cancelBtnClick();
    }
  }

  /**
   * Walks the unit chain from the top unit through getSubUnit, adding one labelled field per
   * level. For example, a Boxes → Packets chain gives two rows with ids "Boxes" and "Packets".
   * showAndWait blocks until the window closes.
   */
  private void getQuantityInput() {
    String productDescription = selectedProduct.getDescription();
    Label descLabel = new Label("Enter the physical quantity of " + productDescription);
    
    GridPane gridPane = new GridPane();
    gridPane.setPadding(new Insets(10, 10, 10, 10));
    gridPane.setHgap(5);
    gridPane.setVgap(5);
    gridPane.setAlignment(Pos.CENTER);
    
    ProductUnit unit = selectedProduct.getUnitStructure();
    int rowIndex = 0;
    while (unit != null) {
      String unitName = unit.getPluralName();
      Label unitLabel = new Label("Number of " + unitName + ": ");
      unitLabel.setTextAlignment(TextAlignment.RIGHT);
      GridPane.setHalignment(unitLabel, HPos.RIGHT);
      TextField unitQuantityTF = new TextField();
      unitQuantityTF.setPrefWidth(200);
      // The id is how saveQtyButtonClick finds this field again, so it must be unique within the
      // scene; unit plural names within one chain therefore need to differ.
      unitQuantityTF.setId(generateUnitId(unitName));
      gridPane.add(unitLabel, 0, rowIndex);
      gridPane.add(unitQuantityTF, 1, rowIndex);
      unit = unit.getSubUnit();
      rowIndex++;
    }

    Image saveIcon = new Image(getClass().getResourceAsStream("/com/dortavo/bizblock/icons/bbbi/save-as-icon.png"));
    Image cancelIcon = new Image(getClass().getResourceAsStream("/com/dortavo/bizblock/icons/bbbi/close-delete-2-icon.png"));
    Button saveBtn = new Button("Save");
    Button cancel2Btn = new Button("Cancel");
    saveBtn.setGraphic(new ImageView(saveIcon));
    cancel2Btn.setGraphic(new ImageView(cancelIcon));
    
    saveBtn.setOnAction(e -> saveQtyButtonClick());
    cancel2Btn.setOnAction(e -> cancelQtyButtonClick());
    
    HBox hBoxLayout = new HBox(50.0);
    hBoxLayout.setPadding(new Insets(5, 0, 5, 0));
    hBoxLayout.getChildren().addAll(saveBtn, cancel2Btn);
    hBoxLayout.setAlignment(Pos.CENTER);

    VBox vBoxLayout = new VBox(10.0);
    vBoxLayout.setPadding(new Insets(5, 0, 5, 0));
    vBoxLayout.getChildren().addAll(descLabel, gridPane, hBoxLayout);
    vBoxLayout.setAlignment(Pos.CENTER);
    
    Scene scene = new Scene(vBoxLayout);
    // Applying CSS and layout before the stage exists lets the window size itself to the computed
    // content.
    vBoxLayout.applyCss();
    vBoxLayout.layout();
        
    addQuantityDialog = new Stage();
    addQuantityDialog.setMinWidth(370);
    addQuantityDialog.setResizable(false);
    addQuantityDialog.setTitle("Add a new Physical Stock Record");
    addQuantityDialog.initModality(Modality.APPLICATION_MODAL);
    addQuantityDialog.setScene(scene);
    addQuantityDialog.showAndWait();
  }
  
  // Save button in the dialog for getting the physical quantity
  private void saveQtyButtonClick() {
    // Quantities are cleared first and then re-added per unit, following the same chain order the
    // dialog was built from. The first non-numeric entry throws NumberFormatException, which the
    // catch shows as an information alert without logging, leaving the window open for correction.
    try {
      Scene addQtyScene = addQuantityDialog.getScene();
      selectedProduct.clearQuantity();
      ProductUnit unit = selectedProduct.getUnitStructure();
      while (unit != null) {
        String unitName = unit.getPluralName();
        TextField uniTextField = (TextField) addQtyScene.lookup("#" + generateUnitId(unitName));
        String qtyString = uniTextField.getText().trim();
        if (! NumberUtils.isNumber(qtyString)) {
            throw new NumberFormatException("Please enter a valid number for the number of " + unitName);
        }
        double qty = Double.parseDouble(qtyString);
        selectedProduct.addQuantity(unitName, qty);
        unit = unit.getSubUnit();
      }
      
      // The record key uses today's date as a java.sql.Date, the same key confirm checked, not the
      // date chosen in the parent screen.
      Date today = new Date();
      java.sql.Date todayDate = new java.sql.Date(today.getTime());
      int productId = selectedProduct.getProductid();
      int businessId = selectedProduct.getBusinessid();
      
      // The unit structure's description is rebuilt from the unit names including sub-units before
      // the structure is stored as the physical stock.
      String usd = selectedProduct.getUnitStructure().getUnitNameWithSubs();
      selectedProduct.getUnitStructure().setUnitStructureDescription(usd);
      
      PhysicalStockReportRecord psrr = PhysicalStockReportDAO.getPhysicalStockReportRecord(businessId, productId, todayDate);
      // Updating replaces the stored stock with the newly entered quantities, stamps the time and
      // marks the record as not synchronized. A false result from the DAO becomes an exception, so
      // the windows stay open and the error is logged.
      if (psrr != null) { // If existing record exists
        psrr.setPhysicalStock(selectedProduct.getUnitStructure());
        psrr.setLastUpdated(today);
        psrr.setSynkronized(false);
        boolean updated = PhysicalStockReportDAO.updatePhysicalStockReportRecord(psrr);
        if (!updated) {
          throw new RuntimeException("Update failed. Could not update the record of serial number: " + psrr.getSerialNumber());
        }
        srdc.refreshRecords();
      } else {
        // A new record takes the next serial number for the running client application, the
        // current user's name as staff id, and today as report date.
        String nextSerialNo = PhysicalStockReportDAO.generateNextStockReportSerialNumber(ClientAppDAO.runtimeClientApp);
        psrr = new PhysicalStockReportRecord();
        psrr.setSerialNumber(nextSerialNo);
        psrr.setBusinessid(businessId);
        psrr.setProductid(productId);
        psrr.setDescription(selectedProduct.getDescription());
        psrr.setPhysicalStock(selectedProduct.getUnitStructure());
        psrr.setStaffId(UserDAO.currentAppUser.getUserName());
        psrr.setReportDate(todayDate);
        psrr.setLastUpdated(today);
        psrr.setAppId(ClientAppDAO.runtimeClientApp.getApplicationId());
        
        boolean inserted = PhysicalStockReportDAO.insertPhysicalStockReportRecord(psrr);
        if (!inserted) {
          throw new RuntimeException("Update failed. Could not insert the new record.");
        }
        srdc.refreshRecords();
      }
      
      // Reached only after a successful store: the quantity window closes first, then the picker,
      // which is found through its cancel button.
      addQuantityDialog.close();
      Stage parentStage = (Stage) cancelBtn.getScene().getWindow();
      parentStage.close();
    } catch (Exception xcp) {
      // Validation errors get an information alert only; every other failure is shown as an error,
      // printed and logged.
      if (xcp instanceof NumberFormatException) {
        Toolkit.getDefaultToolkit().beep();
        Alert alert = new Alert(Alert.AlertType.INFORMATION, xcp.getMessage(), ButtonType.OK);
        alert.showAndWait();
      } else {
        Toolkit.getDefaultToolkit().beep();
        Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
        alert.showAndWait();
        xcp.printStackTrace(System.err);
        XLogger.createLog(xcp, AddStockRecordController.class.getName(), UserDAO.currentAppUser);
      }
    } 
  }
  
  /**
   * Prompts only when a record for this business, product and today already exists; otherwise
   * returns YES without asking. A failed lookup is reported and logged and yields CANCEL.
   */
  private ButtonType confirm() {
    try {
      Date today = new Date();
      java.sql.Date todayDate = new java.sql.Date(today.getTime());
      int productId = selectedProduct.getProductid();
      int businessId = selectedProduct.getBusinessid();
      
      // If a stock report for this product already exists for today, show warning
      PhysicalStockReportRecord psrr = PhysicalStockReportDAO.getPhysicalStockReportRecord(businessId, productId, todayDate);
      if (psrr != null) {
        String description = selectedProduct.getDescription();
        String formatedDate = DateTimeUtil.getFormattedDate(today);
        String message = "The Physical Stock Report Record of \n" + description + 
                         " already exists for " + formatedDate + ". \nDo you want to update the record?";
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
        alert.showAndWait();
        return alert.getResult();
      } else {
        return ButtonType.YES;
      }
    } catch (Exception xcp) {
      Toolkit.getDefaultToolkit().beep();
      Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
      alert.showAndWait();
      xcp.printStackTrace(System.err);
      XLogger.createLog(xcp, AddStockRecordController.class.getName(), UserDAO.currentAppUser);
      return ButtonType.CANCEL;
    }
  }

  // Cancel button is in the dialog for adding the physical quantity
  private void cancelQtyButtonClick() {
    addQuantityDialog.close();
  }

  /**
   * Closes the picker window itself, unlike cancelQtyButtonClick, which closes only the quantity
   * window.
   */
  private void cancelBtnClick() {
    Stage stage = (Stage) cancelBtn.getScene().getWindow();
    stage.close();
  }
  
  /**
   * Spaces become underscores so the name can serve as an id in a "#" lookup selector; for
   * example, "Small Boxes" becomes "Small_Boxes". Other characters are left unchanged.
   */
  private String generateUnitId(String unitName) {
    return unitName.replace(' ', '_');
  }
  
  /**
   * Must be set before a save, since both save branches call refreshRecords on it.
   */
  protected void setStockReportDialogController(StockReportDialogController srdc) {
    this.srdc = srdc;
  }
}
