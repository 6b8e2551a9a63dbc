/*
 * Handles first-run activation. Submitting checks four required fields and posts them, with the
 * configured application type, to the validation URL, then reads a JSON reply. On success it
 * rebuilds the returned user, hashes the entered password, and writes the encrypted business and
 * client-app XML plus plain settings XML into the directory named by the app.system.licence system
 * property. It then creates the tables and the super user, passes the credentials to
 * UserLoginController and switches to the login scene. Failure replies are turned into exceptions,
 * and every error ends in a single alert.
 */
package com.dortavo.bizblock;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.dbconfig.DatabaseDAO;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.security.AppDAO;
import com.dortavo.bizblock.security.Digester;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.util.DortavoURL;

import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.json.JSONObject;

public class ValidationSceneController implements Initializable
{
   @FXML
   private AnchorPane rootAnchorPane;
   @FXML
   private TextField applicationIdTF;
   @FXML
   private TextField emailTF;
   @FXML
   private TextField businessNameTF;
   @FXML
   private PasswordField passwordTF;
   @FXML
   private Button submitBtn;
   
   public void initialize(URL url, ResourceBundle rb)
   {
      submitBtn.setOnAction((ActionEvent e) -> 
      {
         submitValidation();
      });
   }
   
   /**
    * The blank-field checks throw IllegalArgumentException, whose message becomes the alert text.
    * The catch at the end skips printing and logging for that type, so missing input is not
    * recorded as an error.
    */
   private void submitValidation()
   {
      try
      {
         Properties prop = MainClass.resourceManager.getDBProperties();
         String applicationType = prop.getProperty("applicationType");
         
         String applicationId = applicationIdTF.getText().trim();
         if( applicationId.isEmpty())
            throw new IllegalArgumentException("Please enter an application ID.");
         
         String email = emailTF.getText().trim();
         if( email.isEmpty())
            throw new IllegalArgumentException("Please enter your email address.");
         
         String businessName = businessNameTF.getText().trim();
         if( businessName.isEmpty())
            throw new IllegalArgumentException("Please enter your business name.");
         
         String password = passwordTF.getText().trim();
         if( password.isEmpty())
            throw new IllegalArgumentException("Please enter your password.");
         
         DortavoURL dortavoURL = new DortavoURL(prop.getProperty("app_validation.url"));
         dortavoURL.addParameter("applicationId", applicationId);
         dortavoURL.addParameter("email", email);
         dortavoURL.addParameter("businessName", businessName);
         dortavoURL.addParameter("password", password);
         dortavoURL.addParameter("applicationType", applicationType);
         dortavoURL.setPostRequest();
         System.out.println("Address: "+ dortavoURL.getResultingAddress());
         
         String response = dortavoURL.getResponse();
         System.out.println("Response: " + response);
         
         // getString throws if "response" is absent or the reply is not JSON. That exception
         // reaches the generic catch and is logged like any server failure.
         JSONObject jsono =  new JSONObject( response );
         String jsonResponse = jsono.getString("response");
         if( !jsonResponse.equals("success"))
         {
             // When the reply has an "exception" field, it holds a serialized Java exception that
             // is rebuilt and rethrown, so its own message is shown. Otherwise the "message" field
             // is wrapped in a RuntimeException.
             if( jsono.has("exception"))
             {
                 String xml = jsono.getString("exception");
                 
                 /** Convert String xml to an Exception object*/
                 XStream xStream = new XStream();
                 configureTypePermissions(xStream);
                 Exception xcp = (Exception)xStream.fromXML(xml);
                 throw xcp;
             }
             else
             {
                 throw new RuntimeException( jsono.getString("message"));
             }
         }
         else
         {
             Toolkit.getDefaultToolkit().beep();
             Alert alert = new Alert(Alert.AlertType.INFORMATION, jsono.getString("message"), ButtonType.OK);
             alert.showAndWait();
             
             String businessXML = jsono.getString("business");
             String userXML = jsono.getString("user");
             String clientAppXML = jsono.getString("clientApp");
             String settingsXML = jsono.getString("settings");
             
             XStream xStream = new XStream();
             
             /** Create user object*/
             configureTypePermissions(xStream);
             User user = (User)xStream.fromXML(userXML);
             
             /** Digest password*/
             Digester digester = new Digester();
             // The same hash is stored with the local super user and passed to UserLoginController
             // as the credential for its server requests.
             String hashedPassword = digester.doDigest(password);
             
             /** Create licence */
             String encryptedLicenceString = AppDAO.encryptXML(businessXML);
             
             /** Create application */
             String encryptedClientApp = AppDAO.encryptXML(clientAppXML);
             
             
             File licenceFile = new File(System.getProperty("app.system.licence") + File.separator + "licence.txt");
             File appFile = new File(System.getProperty("app.system.licence") + File.separator + "app.txt");
             File settingsFile = new File(System.getProperty("app.system.licence") + File.separator + "settings.txt");
             
             // createNewFile runs only for missing files. An existing file is still overwritten,
             // because FileWriter without append truncates it.
             if(!licenceFile.exists())
                 licenceFile.createNewFile();
             if(!appFile.exists())
                 appFile.createNewFile();
             if(!settingsFile.exists())
                 settingsFile.createNewFile();
             
             try(
                     FileWriter fw = new FileWriter(licenceFile.getAbsoluteFile());
                     BufferedWriter bw = new BufferedWriter(fw);
                     PrintWriter out = new PrintWriter(bw)
             )
             {
                 out.print(encryptedLicenceString);
             }
             
             try(
                     FileWriter fw = new FileWriter(appFile.getAbsoluteFile());
                     BufferedWriter bw = new BufferedWriter(fw);
                     PrintWriter out = new PrintWriter(bw)
             )
             {
                 out.print(encryptedClientApp);
             }
             
             try( 
                     FileWriter fw = new FileWriter(settingsFile.getAbsoluteFile());
                     BufferedWriter bw = new BufferedWriter(fw);
                     PrintWriter out = new PrintWriter(bw)
             )
             {
                 out.print(settingsXML);
             }
             
             /** Initialize client Application database*/
             DatabaseDAO dbDAO = new DatabaseDAO();
             // Tables are created before the super user is inserted.
             dbDAO.createDatabaseTables();
             
             /** Create SUPER system user */
             dbDAO.createSuperUser(user, hashedPassword);
             
             Toolkit.getDefaultToolkit().beep();
             Alert licenceAlert = new Alert(Alert.AlertType.INFORMATION, "Your licence has been created successfully.", ButtonType.OK);
             licenceAlert.showAndWait();
             
             Stage stage = (Stage)rootAnchorPane.getScene().getWindow();
             
             /**
              * Displays the User login scene
              */
             UserLoginController.setSuperUserCredentials( userXML , user.getUserName(), hashedPassword);
             // The credentials are stored before the login scene is shown, so they are already in
             // place when that view loads and may download payment methods.
             UserLoginController.showUserLoginScene(stage);
         }
            
      }
      catch( Exception xcp)
      {
         Toolkit.getDefaultToolkit().beep();
         Alert errorAlert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
         errorAlert.showAndWait();
         // IllegalArgumentException here comes from the blank-field checks, which is why it is the
         // one type left out of the log.
         if( !(xcp instanceof IllegalArgumentException))
         {
             xcp.printStackTrace(System.err);
             XLogger.createLog(xcp, ValidationSceneController.class.getName());
         }
      }
   }
   
   private static void configureTypePermissions(XStream xStream)
   {
      XStream.setupDefaultSecurity(xStream);
      xStream.allowTypesByWildcard(new String[] { "com.dortavo.bizblock.**" });
   }
}
