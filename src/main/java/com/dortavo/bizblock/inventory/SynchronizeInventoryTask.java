/*
 * Runs as a background JavaFX Task that downloads categories, then products, each from a URL in
 * the database properties with the encrypted user map as a parameter. Each response is parsed from
 * XML by XStream into a list, and every record is inserted, or updated when the insert raises an
 * integrity constraint violation. Both phases share one progress total out of 100: 10 when a
 * response arrives, plus 40 spread over that phase's records. Each phase catches its own failures,
 * so a category error does not stop the inventory download. Only an inventory failure shows an
 * alert.
 */
package com.dortavo.bizblock.inventory;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.security.AppDAO;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.DortavoURL;

import java.awt.Toolkit;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;
import java.util.Properties;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Task to synchronize the Categories and Inventory tables of the database in
 * the background.
 */
public class SynchronizeInventoryTask extends Task<Void>
{
    
    /**
     * Running total out of 100 shared by both phases and never reset.
     */
    private double progress = 0.0;
        
    public SynchronizeInventoryTask(){}
    
    
    @Override
    protected Void call() throws Exception 
    {
        // Categories are downloaded and stored before inventory; call returns null because the
        // task produces no value.
        System.out.println("Downloading Categories...");
        downloadCategories();
        System.out.println("Downloading Inventory...");
        downloadInventory();
        
        return null;
    }
  
    
    private void downloadCategories()
    {
        try{
            Properties prop = MainClass.resourceManager.getDBProperties();
            String categoriesURL = prop.getProperty("sync_category_records.url");
            DortavoURL dortavoURL = new DortavoURL(categoriesURL);
            XStream xStream = AppDAO.createXStream();
            String encryptedUserMap = UserDAO.getEncryptedUserMap();
            dortavoURL.addParameter("user",encryptedUserMap);
            dortavoURL.setGetRequest();
            String categoriesXML = dortavoURL.getResponse();  
            progress += 10.0;
            updateProgress(progress, 100.0);
            System.out.println(categoriesXML);
            List<ProductCategory> categories = (List<ProductCategory>) xStream.fromXML(categoriesXML);
            
            double categoriesCount = categories.size();
            // Each record's share of 40 points: 8 categories give 5.0 each. An empty list gives
            // Infinity, but the loop then never adds it.
            double percentFraction = 40.0/categoriesCount;
            for(ProductCategory category : categories) 
            {
                // Cancellation is checked per record; once cancelled, the remaining records are
                // skipped without stopping the loop.
                if(!isCancelled()){
                    try{
                        CategoriesDAO.insertNewCategory(category,false);
                        System.out.println("Category record ID " + category.getCategoryId() + " - " + category.getCategoryName() +" was inserted successfully.");
                        progress += percentFraction;
                        updateProgress(progress, 100.0);
                    }
                    catch(SQLIntegrityConstraintViolationException xcp)
                    {
                        CategoriesDAO.updateCategory(category);
                        System.out.println("Category record ID " + category.getCategoryId() + " - " + category.getCategoryName() + " was updated successfully.");
                        progress += percentFraction;
                        updateProgress(progress, 100.0);
                    } 
                }
            }
        }
        catch(Exception xcp){
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, SynchronizeInventoryTask.class.getName(), UserDAO.currentAppUser); 
        }
    }
    
    private void downloadInventory()
    {
        try{
            Properties prop = MainClass.resourceManager.getDBProperties();
            String inventoryURL = prop.getProperty("sync_inventory_records.url");
            DortavoURL dortavoURL = new DortavoURL(inventoryURL);
            XStream xStream = AppDAO.createXStream();
            String encryptedUserMap = UserDAO.getEncryptedUserMap();
            dortavoURL.addParameter("user",encryptedUserMap);
            dortavoURL.setGetRequest();
            String inventoryXML = dortavoURL.getResponse();  
            progress += 10.0;
            updateProgress(progress, 100.0);
            System.out.println(inventoryXML);
            List<ProductRecord> allProducts = (List<ProductRecord>) xStream.fromXML(inventoryXML);
            double productsCount = allProducts.size();
            double percentFraction = 40.0/productsCount;
            for(ProductRecord product : allProducts) 
            {
                if(!isCancelled()){
                    try{
                        // Progress advances only when insertProduct returns true, so records that
                        // fail without throwing leave the total below 100.
                        if(InventoryDAO.insertProduct(product)){
                            System.out.println("Inventory record ID " + product.getProductid() + " - " + product.getDescription() +" was inserted successfully.");
                            progress += percentFraction;
                            updateProgress(progress, 100.0);
                        }
                    }
                    catch(SQLIntegrityConstraintViolationException xcp)
                    {
                        // The update path counts toward progress only when updateProduct returns
                        // true.
                        if(InventoryDAO.updateProduct(product)){
                            System.out.println("Inventory record ID " + product.getProductid() + " - " + product.getDescription() + " was updated successfully.");
                            progress += percentFraction;
                            updateProgress(progress, 100.0);
                        }
                    }
                }
            }
        
        }
        catch(Exception xcp){
            Toolkit.getDefaultToolkit().beep();
            // The alert is built and shown on the JavaFX application thread through runLater,
            // since this task runs on a worker thread.
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.ERROR, "There was an error, please contact the software developers.\n"
                        + xcp.getMessage() , ButtonType.OK);
                alert.showAndWait(); 
            });
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, SynchronizeInventoryTask.class.getName(), UserDAO.currentAppUser); 
        }
    }
    
    @Override
    protected void updateProgress(double workDone, double max) {
        // Because the maximum is always 100.0, the running total prints directly as a percentage.
        System.out.println(workDone + "% done.");
        super.updateProgress(workDone, max); 
    }
}
