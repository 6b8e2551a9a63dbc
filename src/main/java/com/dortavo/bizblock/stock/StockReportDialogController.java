/*
 * Shows, in a table, the physical stock records of the client application's business for a date
 * chosen in a date picker, which starts at today. initialize binds and formats the columns, wires
 * the date picker and buttons, loads the business's products once, and loads the records. Adding
 * opens AddStockRecordController as a modal window, passing it the products and this controller so
 * it can call refreshRecords after saving. Removing deletes the selected record; a record already
 * synchronized is first written as an XML snapshot to the deleted-records table. Every data change
 * ends with refreshRecords re-querying the table contents.
 */
package com.dortavo.bizblock.stock;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.deleted.DeletedRecord;
import com.dortavo.bizblock.deleted.DeletedRecordsDAO;
import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.inventory.ProductUnit;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.stockreport.PhysicalStockReportDAO;
import com.dortavo.bizblock.stockreport.PhysicalStockReportRecord;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.TableConstants;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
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
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 */
public class StockReportDialogController implements Initializable {

  @FXML
  private Button addRecordBtn;
  
  @FXML
  private Button removeRecordBtn;
  
  @FXML
  private DatePicker datePicker;
  
  @FXML
  private TableView<PhysicalStockReportRecord> psrrTable;

  @FXML
  private TableColumn<PhysicalStockReportRecord, Integer> idColumn;
  
  @FXML
  private TableColumn<PhysicalStockReportRecord, String> descriptionColumn;
  
  @FXML
  private TableColumn<PhysicalStockReportRecord, ProductUnit> qtyUnitColumn;
  
  @FXML
  private TableColumn<PhysicalStockReportRecord, Date> timeColumn;
  
  @FXML
  private TableColumn<PhysicalStockReportRecord, String> staffIDColumn;
  
  @FXML()
  private TableColumn<PhysicalStockReportRecord, Boolean> statusColumn;
  
  /**
   * Picker window opened by showAddRecordDialog; showAndWait blocks until the picker closes.
   */
  private Stage addRecordDialog;
  
  /**
   * Loaded once in initialize and handed to every picker opened from this screen.
   */
  private List<ProductRecord> products;
  
  /**
   * Report date the table shows; refreshRecords queries by it, so it must be set before the first
   * refresh.
   */
  private java.sql.Date selectedDate;
  
  /**
   * Result of the last successful refreshRecords query.
   */
  private List<PhysicalStockReportRecord> physicalStockRecords = new ArrayList<>();

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    
    // Columns are bound before any data arrives. If a step fails, for example the business lookup,
    // the error is shown and logged, and every later step is skipped, including wiring the buttons
    // and the first load.
    try {
      // Set columns
      setColumns();
      // Date
      datePicker.setValue(LocalDate.now());
      datePicker.setOnAction(e -> changeDate());
      // Get the business of the client application
      Business business = BusinessDAO.getClientAppBusiness();
      int businessId = business.getId();
      addRecordBtn.setOnAction(e -> showAddRecordDialog());
      removeRecordBtn.setOnAction(e -> deleteRecord());
      products = InventoryDAO.getAllProducts(businessId);
      // Built from the current time rather than from the picker value; both are today at this
      // point.
      selectedDate = new java.sql.Date(new Date().getTime());
      refreshRecords();
    } catch(Exception ex) {
      Toolkit.getDefaultToolkit().beep();
      Alert alert = new Alert(Alert.AlertType.ERROR, ex.getMessage(), ButtonType.OK);
      alert.showAndWait();
      ex.printStackTrace(System.err);
      XLogger.createLog(ex, StockReportDialogController.class.getName(), UserDAO.currentAppUser);
    }
  }

  // Show dialog for selecting the product of a new stock record
  private void showAddRecordDialog() {
    // loader.load runs AddStockRecordController.initialize before the two setters below are
    // called. Owning the picker by the table's window keeps the modal window attached to this
    // screen.
    try {
      FXMLLoader loader = new FXMLLoader(getClass().getResource("AddStockRecord.fxml"));
      Parent root = loader.load();
      Scene scene = new Scene(root);
      AddStockRecordController addStockRecordController = loader.getController();
      addStockRecordController.setProducts(products);
      addStockRecordController.setStockReportDialogController(this);
      addRecordDialog = new Stage();
      addRecordDialog.setTitle("Select Product");
      addRecordDialog.initModality(Modality.APPLICATION_MODAL);
      addRecordDialog.initOwner(psrrTable.getScene().getWindow());
      addRecordDialog.setScene(scene);
      addRecordDialog.sizeToScene();
      addRecordDialog.setResizable(false);
      addRecordDialog.showAndWait();
    } catch (IOException xcp) {
      Toolkit.getDefaultToolkit().beep();
      Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
      alert.showAndWait();
      xcp.printStackTrace(System.err);
      XLogger.createLog(xcp, StockReportDialogController.class.getName(), UserDAO.currentAppUser);
    }
  }

  /***
   * Handles click on the Remove Record Button
   */
  private void deleteRecord() {
    // Nothing selected leads to an information alert. Otherwise, after confirmation, the record is
    // re-read by business and serial number so that the stored synchronization flag decides the
    // path, not the table's copy.
    PhysicalStockReportRecord psrr = psrrTable.getSelectionModel().getSelectedItem();
    if (psrr != null) {
      String message = "Are you sure you want to delete "
                     + "the stock report record for " + psrr.getDescription();
      Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
      confirmAlert.showAndWait();
      if (confirmAlert.getResult() == ButtonType.YES) {
        try {
          psrr = PhysicalStockReportDAO.getPhysicalStockReportRecord(psrr.getBusinessid(), psrr.getSerialNumber());
          // Insert the physical stock report record to DeletedRecord Table
          // only if it has already been synkronized to the online database.
          if (psrr.isSynkronized()) {
            // A synchronized record gets a deleted-record entry first, holding the whole record
            // serialized to XML by XStream together with who deleted it, when, and which table it
            // came from.
            DeletedRecord deletedRecord = new DeletedRecord();
            deletedRecord.setBusinessId(psrr.getBusinessid());
            deletedRecord.setDateTimeDeleted(new Date());
            deletedRecord.setDeletedBy(UserDAO.currentAppUser.getUserName());
            deletedRecord.setRecordTable(TableConstants.PHYSICAL_STOCK_REPORT.toString());
            deletedRecord.setRecordData(new XStream().toXML(psrr));
            List<DeletedRecord> deletedRecords = new ArrayList<>();
            deletedRecords.add(deletedRecord);
            DeletedRecordsDAO.insertDeletedRecords(deletedRecords);
            PhysicalStockReportDAO.deletePhysicalStockReportRecord(psrr);
          } else { // Simply delete if not synkronized
             PhysicalStockReportDAO.deletePhysicalStockReportRecord(psrr);
          }
          refreshRecords(); // Update the UI to reflect the data change
        } catch (Exception xcp) {
          Toolkit.getDefaultToolkit().beep();
          Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
          alert.showAndWait();
          xcp.printStackTrace(System.err);
          XLogger.createLog(xcp, StockReportDialogController.class.getName(), UserDAO.currentAppUser);
        }
      }
    } else {
      Toolkit.getDefaultToolkit().beep();
      Alert alert = new Alert(Alert.AlertType.INFORMATION, "Please select the record that you want to delete.", ButtonType.OK);
      alert.showAndWait();
    }
  }

  private void changeDate() {
    // Changing the date immediately reloads the table for that day.
    LocalDate localDate = datePicker.getValue();
    // Convert local date into Java SQL Date
    selectedDate = java.sql.Date.valueOf(localDate);
    refreshRecords();
  }
  
  /***
   * Refresh data displayed
   */
  protected void refreshRecords() {
    // Each refresh re-reads the client application's business and queries its records for
    // selectedDate. Failures are only printed to standard error with no alert; if the query
    // throws, the table keeps its previous rows.
    try {
      Business business = BusinessDAO.getClientAppBusiness();
      int businessId = business.getId();
      physicalStockRecords = PhysicalStockReportDAO.getPhysicalStockReportRecords(businessId, selectedDate);
      psrrTable.getItems().clear();
      psrrTable.getItems().setAll(physicalStockRecords);
    } catch (SQLException | IOException | IllegalArgumentException | ClassNotFoundException ex) {
      ex.printStackTrace(System.err);
    }
  }
  
  /**
   * PropertyValueFactory resolves each name through the record's property method or getter, so
   * "synkronized" reads the record's synchronization flag. The physicalStock column uses the
   * default cell, which shows the unit structure's toString().
   */
  public void setColumns() {
    // Bind each column to the relevant value field of the physical stock report record
    idColumn.setCellValueFactory(new PropertyValueFactory("productid"));
    descriptionColumn.setCellValueFactory(new PropertyValueFactory("description"));
    qtyUnitColumn.setCellValueFactory(new PropertyValueFactory("physicalStock"));
    timeColumn.setCellValueFactory(new PropertyValueFactory("lastUpdated"));
    staffIDColumn.setCellValueFactory(new PropertyValueFactory("staffId"));
    statusColumn.setCellValueFactory(new PropertyValueFactory("synkronized"));
    
    // Right align
    idColumn.setStyle( "-fx-alignment: CENTER-RIGHT;");
    timeColumn.setStyle( "-fx-alignment: CENTER-RIGHT;");
    
    // Format date
    timeColumn.setCellFactory((column) -> {
      return new TableCell<PhysicalStockReportRecord, Date>() {
        @Override protected void updateItem(Date date, boolean empty) {
          super.updateItem(date, empty);
          if (!empty && (date != null)) {
            setText(DateTimeUtil.getFormattedTime(date));
          } else {
            setText(null);
            setGraphic(null);
          }
        }
      };
    });
    
    // Show the synchronization status in color
    statusColumn.setCellFactory((column) -> {
      return new TableCell<PhysicalStockReportRecord, Boolean>() {
        @Override protected void updateItem(Boolean synkronized, boolean empty) {
          super.updateItem(synkronized, empty);
          if (!empty && (synkronized != null)) {
            if (synkronized) {
              setTextFill(Color.GREEN);
              setText("Synchronized");
            } else {
              setTextFill(Color.RED);
              setText("Not Synchronized");
            }
          } else {
            setText(null);
            setGraphic(null);
          }
        }
      };
    });
  }
}
