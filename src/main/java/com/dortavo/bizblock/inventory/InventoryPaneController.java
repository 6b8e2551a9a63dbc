/*
 * Drives the inventory pane: on start-up it sizes the toolbar and table, binds each column to a
 * ProductRecord value, loads the business's products and wires the search field and the two
 * buttons. The products field is the shared state. refreshRecords replaces it from the database,
 * searchProducts filters it into the table without changing it, and exportPdf and
 * getProductRecords read it. Because search works on this cached list, records changed elsewhere
 * appear only after refreshRecords runs. Load and dialog failures beep, show an error alert, print
 * the stack trace and are logged against the current user.
 */
package com.dortavo.bizblock.inventory;

import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.sales.SalesRecordsPaneController;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.AppUtil;
import com.dortavo.bizblock.util.CustomTableCellGenerator;
import com.dortavo.bizblock.util.DimensionSetter;
import com.dortavo.bizblock.util.ExportUtil;

import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.Observable;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class InventoryPaneController implements Initializable
{
    @FXML
    private ToolBar toolBar;
       
    @FXML
    private Button stockReportBtn;
    
    @FXML
    private Button exportRecordsButton;
    
    @FXML
    private TextField searchProductTF;
    
    @FXML
    private TableView<ProductRecord> inventoryTable;
    
    @FXML
    private TableColumn<ProductRecord,Number> qtyColumn;
    
    @FXML
    private TableColumn<ProductRecord, String> unitColumn;
    
    @FXML
    private TableColumn<ProductRecord,String> descriptionColumn;
    
    @FXML
    private TableColumn<ProductRecord,String> categoryColumn;
    
    @FXML
    private TableColumn<ProductRecord, Number> salesPriceColumn;
    
    @FXML
    private TableColumn<ProductRecord,Integer> productIdColumn;
    
    @FXML
    private TableColumn<ProductRecord,String> barCodeColumn;
    
    private Stage stockReportDialog;
    
    private Stage exportProduct;
    
    /**
     * Last list loaded by refreshRecords; it starts empty, so a search or export before a
     * successful load sees no rows.
     */
    private List<ProductRecord> products = new ArrayList<>();
    
    /**
     * One generator is shared by the quantity and sales price columns to build their formatted
     * cells.
     */
    private CustomTableCellGenerator<ProductRecord,Number> ctcg = new CustomTableCellGenerator<>();
    
    @Override
    public void initialize(URL url, ResourceBundle rb) 
    {
        //Setting the width for the toolbar items and table.
        DimensionSetter<ProductRecord> ds = new DimensionSetter();
        ds.setTableView(inventoryTable);
        ds.setToolBar(toolBar);
        ds.setAllDimensions();
        
        setColumns();
        refreshRecords();
        
        // The listener runs on every text change, so filtering is live; clearing the field
        // restores every row because any string contains the empty search text.
        searchProductTF.textProperty().addListener((Observable observable)-> searchProducts());
        
        stockReportBtn.setOnAction(event -> showStockReportDialog());
        
        exportRecordsButton.setOnAction(event -> exportPdf());
        
        
    }
    
    
    /**
     * Reloads only when the trimmed search text is blank, so a refresh requested from outside does
     * not replace the rows of an active search with the full list.
     */
    public void refreshIfSearchIsEmpty()
    {
        if(searchProductTF.getText().trim().isEmpty())
        {
            refreshRecords();
        }
    }
    
    /**
     * Refresh the records of the table.
     */
    public void refreshRecords()
    {
        // The products field is assigned only after getAllProducts returns, so if loading throws,
        // both the cached list and the table keep their previous contents.
        try{  
                     
            Business business = BusinessDAO.getClientAppBusiness();
            products = InventoryDAO.getAllProducts(business.getId());

            inventoryTable.getItems().clear();
            // The table receives the same ProductRecord objects held in products, not copies.
            inventoryTable.getItems().setAll(products);

           
        }
        catch(Exception xcp)
        {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait(); 
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, InventoryPaneController.class.getName(), UserDAO.currentAppUser);
        
        }
        
    }
    
    //Sets up the cells for the Main Table.
    private void setColumns()
    {
        // PropertyValueFactory finds the value by name, so "productid" must match a property or
        // getter on ProductRecord or the cell stays empty.
        productIdColumn.setCellValueFactory(new PropertyValueFactory<>("productid"));
        productIdColumn.setStyle( "-fx-alignment: CENTER-RIGHT;");
        // Quantity and price live in the nested unit structure, so each cell gets a fresh property
        // holding a snapshot; later changes to the record show only after the table is refreshed.
        qtyColumn.setCellValueFactory(cellData -> 
                new SimpleDoubleProperty(cellData.getValue().getUnitStructure().getCurrentQuantity()));
        qtyColumn.setStyle("-fx-alignment: CENTER-RIGHT;" );
        qtyColumn.setCellFactory(c -> ctcg.getQuantityCell());
        unitColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getUnitStructure().getUnitNameWithSubs()));        
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));
        categoryColumn.setCellValueFactory(new PropertyValueFactory<>("category"));
        salesPriceColumn.setCellValueFactory(cellData -> 
                new SimpleDoubleProperty(cellData.getValue().getUnitStructure().getSalesPrice()));
        salesPriceColumn.setStyle("-fx-alignment: CENTER-RIGHT;" );
        salesPriceColumn.setCellFactory(c -> ctcg.getCurrencyCell());
        barCodeColumn.setCellValueFactory(new PropertyValueFactory<>("barcode"));
        barCodeColumn.setStyle( "-fx-alignment: CENTER-RIGHT;");
        
    }
    
    private void searchProducts()
    {
        // The search text is trimmed and lowercased once; description, unit name and category are
        // lowercased to match, while the product ID and barcode are compared as they are.
        String searchText = searchProductTF.getText().trim().toLowerCase();
        List<ProductRecord> filteredList = new ArrayList<>();
        for(ProductRecord p : products)
        {
            String productId = String.valueOf(p.getProductid());
            // Description, unit structure, unit name and category must be non-null here, or the
            // filter throws a NullPointerException.
            String d = p.getDescription().toLowerCase();
            String u = p.getUnitStructure().getUnitName().toLowerCase();
            String c = p.getCategory().toLowerCase();
            String bc = p.getBarcode();
           
            // A product with no barcode can still match on its other fields.
            boolean containsBarcode = bc != null ?  bc.contains(searchText) : false;
           
            // A product matches if any field contains the text: searching "12" keeps product ID
            // 312 and also a description "12 pack".
            if(productId.contains(searchText)||d.contains(searchText) 
                    || u.contains(searchText) || c.contains(searchText) || containsBarcode)
            {
                filteredList.add(p);
            }
        }
       
        // Only the table items change; products keeps the full list for the next search and for
        // export.
        inventoryTable.getItems().clear();
        inventoryTable.getItems().setAll(filteredList);
    }
    
    private void showStockReportDialog()
    {
        try{
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/dortavo/bizblock/stock/StockReportDialog.fxml"));
            Parent root = loader.load();  
            Scene scene = new Scene(root);
       
            stockReportDialog = new Stage();
            stockReportDialog.setTitle("Stock Report");
            // The dialog is modal and owned by the pane's window, so showAndWait blocks here until
            // the stock report is closed.
            stockReportDialog.initModality(Modality.APPLICATION_MODAL);
            stockReportDialog.initOwner(inventoryTable.getScene().getWindow());
            stockReportDialog.setScene(scene);
            stockReportDialog.sizeToScene();
            stockReportDialog.setResizable(false);
            stockReportDialog.showAndWait(); 
        }
        catch(IOException xcp){
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
            alert.showAndWait(); 
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, SalesRecordsPaneController.class.getName(), UserDAO.currentAppUser);
        }
    }
    
    /**
     * Exports the product records to a PDF file.
     */   
    public void exportPdf()
    {
        // The first row holds the headers and each later row holds six strings in the same column
        // order.
        List<List> inventoryProducts = new ArrayList<>();
        String[] headers = {"ProductID"," Qty/ Unit ","                   "
            + "Description                     ","    Category   ","Sales Price","            Barcode           "};
        // Export walks the whole cached list, not only the rows a search is currently showing.
        inventoryProducts.add(Arrays.asList(headers));
        
        for(ProductRecord product:products)
        {
            List<String> row = new ArrayList<>();
            row.add(String.valueOf(product.getProductid()));
            // The unit structure's text form fills the Qty/ Unit column.
            row.add(product.getUnitStructure().toString());
            row.add(product.getDescription());
            row.add(product.getCategory());
            row.add(AppUtil.formatCurrencyValue(product.getUnitStructure().getSalesPrice()));
           // A null barcode is written as "No Barcode" so the row keeps six cells.
           String barcode =  product.getBarcode() != null ? product.getBarcode() : "No Barcode";
            row.add(barcode);
            inventoryProducts.add(row);
        }
        
        // The pane's stage and the name "inventory" are handed to the export helper together with
        // the rows.
        ExportUtil.initPDFExport(this.getStage(), inventoryProducts, "inventory");
    }
    
    private Stage getStage()
    {
        // Valid only once the table is in a scene whose window is a Stage; before that getScene
        // returns null and this throws.
        return (Stage) inventoryTable.getScene().getWindow();
    }
    
     /**
     * Returns records from the inventory.
     * @return List of <code> ProductRecord </code> object.
     */
    public List<ProductRecord> getProductRecords()
    {
        // Returns the field itself, so a caller that changes this list also changes what search
        // and export use.
        return products;
    }
    
    
    
}
