/*
 * Runs a PDF export from a screen: a save dialog named after the client business and the record
 * type, a landscape export through AppUtil.doExportToPdf, then an offer to open the result. A
 * cancelled dialog gives null, doExportToPdf returns false for it, and nothing else happens.
 */
package com.dortavo.bizblock.util;

import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class ExportUtil {
    
    public static void initPDFExport( Stage stage, List<List> data, String type) {
        Business business = BusinessDAO.getClientAppBusiness();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save as PDF");
        // There are two spaces before "records", so business "Acme" and type "sales" give "Acme
        // sales  records".
        fileChooser.setInitialFileName(business.getName()+" "+type+"  records");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("PDF files (*.pdf)", "*.pdf");
        fileChooser.getExtensionFilters().add(extFilter);

        File saveLoc = fileChooser.showSaveDialog(stage);
        AppUtil appUtil = new AppUtil();
        boolean flag = appUtil.doExportToPdf(data, saveLoc, AppUtil.Orientation.LANDSCAPE);
        if(flag) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Record was successfully exported, do you want to open?", ButtonType.YES, ButtonType.NO);
            alert.showAndWait().ifPresent(open -> {
                if (open == ButtonType.YES) {
                    // doExportToPdf adds .pdf to its own copy of the path, so the same suffix rule
                    // is repeated here to open the file that was actually written.
                    AppUtil.openFileWithDesktop(saveLoc.getName().endsWith(".pdf") ? saveLoc : new File(saveLoc.getPath() + ".pdf"));
                }
            });
            
        }
        
    }
    
}
