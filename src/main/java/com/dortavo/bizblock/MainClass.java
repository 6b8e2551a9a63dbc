/*
 * Starts the JavaFX application. start builds the shared ResourceManager, gives it the logo image
 * and sets up its entity manager factory. It then shows the login scene when both the licence and
 * application files exist, and the validation scene otherwise. Any Throwable from start or from
 * launch goes to StartupDiagnosticReporter instead of propagating.
 */
package com.dortavo.bizblock;

import com.dortavo.bizblock.dbconfig.ResourceManager;
import com.dortavo.bizblock.util.StartupDiagnosticReporter;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.ImageIcon;

public class MainClass extends Application {

    /**
     * Public and static so other classes, such as MainSceneController, can read the database
     * properties through it; it stays null until start runs.
     */
    public static ResourceManager resourceManager;
    

    @Override
    public void start(Stage stage) throws Exception {
        try {
            resourceManager = new ResourceManager();
            resourceManager.setLogoImage(
                    new ImageIcon(getClass().getResource("icons/bizblock-logo.png")).getImage());
            resourceManager.setEntityManagerFactory();

            // Both files must exist; if either is missing, the user gets the fixed 740 by 420
            // validation window instead of the login.
            if (resourceManager.licenceFileExists() && resourceManager.applicationFileExists()) {
                UserLoginController.showUserLoginScene(stage);
            } else {
                Parent root = FXMLLoader.load(ValidationSceneController.class.getResource("ValidationScene.fxml"));

                Scene scene = new Scene(root);
                scene.getStylesheets().add("UserLogin.css");

                stage.setScene(scene);
                stage.setWidth(740);
                stage.setHeight(420);
                stage.setResizable(false);
                stage.show();
            }
        } catch (Throwable failure) {
            StartupDiagnosticReporter.reportStartupFailure(failure);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            launch(args);
        } catch (Throwable failure) {
            StartupDiagnosticReporter.reportStartupFailure(failure);
        }
    }

}
