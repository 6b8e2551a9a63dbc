/*
 * Drives the staff login screen. When the view loads, it restores the business, client app,
 * settings and payment-method state from local files into static DAO holders and prepares the
 * database. It then pulls the web users the server reports as unsynchronized and writes each one
 * locally before confirming it back to the server. The Enter key and the login button both check
 * credentials through UserDAO and swap the window to the main scene. The super-user credentials
 * live in static fields set by setSuperUserCredentials, and downloadPaymentMethods reads them
 * whenever no cached payment-methods file exists yet.
 */
package com.dortavo.bizblock;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.business.ClientAppDAO;
import com.dortavo.bizblock.dbconfig.DatabaseDAO;
import com.dortavo.bizblock.invoices.PaymentMethod;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.security.AppDAO;
import com.dortavo.bizblock.settings.Settings;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.HTTPXMLResponse;
import com.dortavo.bizblock.util.UrlPathUtil;
import com.dortavo.bizblock.util.DortavoURL;

import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class UserLoginController implements Initializable
{
    @FXML
    private AnchorPane rootAnchorPane;
    @FXML
    private TextField userIDTF;
    @FXML
    private PasswordField passwordTF;
    @FXML
    private Button loginBtn;
    @FXML
    private Label loginTitle;
    
    /**
     * Used only as request data by downloadPaymentMethods. They are static so values set before
     * the view is loaded are visible to whichever controller instance FXML creates.
     */
    private static String superUserXML;
    private static String superUserName;
    private static String superUserHash;
    
    /**
     * The four loaders each catch their own file errors and show an alert, so startup continues
     * even when one file is missing. They run before the title line reads the business from
     * BusinessDAO.
     */
    public void initialize(URL url, ResourceBundle rb)
    {
        initializeBusinessObject();
        initializeClientAppObject();
        initializeSettingsObject();
        initializePaymentMethodsList();
        
        DatabaseDAO dbDAO = new DatabaseDAO();
        // Pending SQL updates are applied first, then table creation runs, in that order on every
        // start.
        dbDAO.installSQLUpdates();
        dbDAO.createDatabaseTables();
        
        loginTitle.setText( BusinessDAO.getClientAppBusiness().getName() + " Staff Login");
        
        // The button click and Enter in either field all call the same loginUser, so login
        // behaviour stays identical whichever way it is triggered.
        loginBtn.setOnAction(e -> loginUser());
        userIDTF.setOnKeyPressed((KeyEvent event) -> 
        {
            if( event.getCode() == KeyCode.ENTER)
                loginUser();
        });
        passwordTF.setOnKeyPressed((KeyEvent event) -> 
        {
            if( event.getCode() == KeyCode.ENTER)
                loginUser();
        });
        
        
        // Each user is synchronized inside its own try, so a failure for one user is only printed
        // and the loop moves on to the next. Only a failure while fetching the list reaches the
        // outer catch.
        try
        {
            Map<String, User> users = fetchUnsynchronizedWebUsers();
            Set<String> keys = users.keySet();
            for(String key : keys)
            {
                User user = users.get(key);
                try
                {
                    // The map key is handed over as the encoded password and the value as the User
                    // to store.
                    boolean userSynchronized = synchronizeWebUser(user, key);
                    if(userSynchronized)
                        System.out.println("User: " + user.getEmail() + " has been synchronized successfully.");
                }
                catch(SQLException | ClassNotFoundException | IllegalArgumentException | IOException | XStreamException xcp)
                {
                    xcp.printStackTrace(System.err);
                }
            }
        }
        catch(Exception xcp)
        {
            
            // An unresolvable host gets a plain information alert with no stack trace. Every other
            // exception shows its own message and prints its trace.
            if(xcp instanceof UnknownHostException)
            {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.INFORMATION, 
                        "Could not connect to the internet.", ButtonType.OK);
                alert.showAndWait();
            }
            else 
            {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.ERROR, xcp.getMessage(), ButtonType.OK);
                alert.showAndWait();
                xcp.printStackTrace(System.err);
            }
            
             
        }
        
    }
    
    /**
     * Decrypts the licence file to XML, deserializes a Business and registers it with BusinessDAO.
     * FileNotFoundException is caught before its parent IOException so the missing-file case gets
     * its own message. On either failure initBusiness is not called and the error is alerted,
     * printed and logged.
     */
    private void initializeBusinessObject()
    {
        try
        {
            File licenseFile = MainClass.resourceManager.getLicenceFile();
            String xml = AppDAO.decryptFile(licenseFile);
            Business business = AppDAO.deserializeBusinessObject(xml);
            BusinessDAO.initBusiness(business);
        }
        catch(FileNotFoundException xcp)
        {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, "License file not found!", ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, UserLoginController.class.getName());
        }
        catch(IOException xcp)
        {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Input/Output Error, contact BizBlock", ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, UserLoginController.class.getName());
        } 
    }
    
    /**
     * Same decrypt-and-deserialize path as the licence, but the result is assigned straight to the
     * static ClientAppDAO.runtimeClientApp field instead of going through an init method.
     */
    private void initializeClientAppObject()
    {
        try
        {
            File file = MainClass.resourceManager.getApplicationFile();
            String xml = AppDAO.decryptFile(file);
            ClientApp clientApp = AppDAO.deserializeClientAppObject(xml);
            ClientAppDAO.runtimeClientApp = clientApp;
        }
        catch(FileNotFoundException xcp)
        {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Application file not found!", ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, UserLoginController.class.getName());
        }
        catch(IOException xcp)
        {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Input/Output Error, contact BizBlock", ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, UserLoginController.class.getName());
        } 
    }
    
    private void initializeSettingsObject()
    {
        try
        {
            File settingsFile = MainClass.resourceManager.getSettingsFile();
            // Unlike the licence and application files, the settings file is read as plain text
            // rather than decrypted.
            String xml = AppDAO.readFile(settingsFile);
            Settings settings = AppDAO.deserializeSettingsObject(xml);
            BusinessDAO.initSettings(settings);
        }
        catch(FileNotFoundException xcp)
        {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Settings file not found!", ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, UserLoginController.class.getName());
        }
        catch(IOException xcp)
        {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Input/Output Error, contact BizBlock", ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, UserLoginController.class.getName());
        } 
    }
    
    /**
     * Sends a PUT request carrying the super-user name, hash and XML, then unwraps the
     * HTTPXMLResponse envelope to reach the payment-methods XML. That XML is cached in the
     * payment-methods file, then read back from the file to deserialize and register the list.
     * IOExceptions are rethrown to the caller.
     */
    private List<PaymentMethod> downloadPaymentMethods()throws IOException
    {
        try
        {
            String paymentMethodsURL = MainClass.resourceManager.getDBProperties().getProperty("sync_payment_methods.url");

            /** XStream for reading the response */
            XStream xStream = new XStream();
            // Permissions are set before fromXML so the reply can only be turned into the allowed
            // types.
            configureTypePermissions(xStream);

            /** Create an URL Object*/
            DortavoURL dortavoURL = new DortavoURL(paymentMethodsURL);

            /** Add data */
            dortavoURL.addProperty("userName", superUserName);
            dortavoURL.addProperty("hash", superUserHash);
            dortavoURL.addXML(superUserXML);
            dortavoURL.setPutRequest();

            /** Make the request and get response XML */
            String xmlResponseXML = dortavoURL.getResponse();

            /** Create a XMLResponse object from xmlResponseXML */
            HTTPXMLResponse xmlResponse = (HTTPXMLResponse)xStream.fromXML(xmlResponseXML);

            /** Get the payment methods XML */
            String paymentMethodsXML = xmlResponse.getXmlObject();

            /** Store payment methods XML object in paymentMethodsFile */
            File paymentMethodsFile = MainClass.resourceManager.getPaymentMethodsFile();
            // An existing cache file is deleted and recreated before writing, so the new content
            // replaces the previous download.
            if( !paymentMethodsFile.exists())
                paymentMethodsFile.createNewFile();
            else
            {
                paymentMethodsFile.delete();
                paymentMethodsFile.createNewFile();
            }

            // Closing the PrintWriter at the end of the try flushes the buffered XML to disk
            // before readFile reads it back.
            try( FileWriter fw = new FileWriter( paymentMethodsFile.getAbsoluteFile()); 
                    BufferedWriter bw = new BufferedWriter(fw); 
                    PrintWriter out = new PrintWriter(bw) ) 
            {
                out.print(paymentMethodsXML);
            }

            /** Initialize payment methods*/
            String xml = AppDAO.readFile(paymentMethodsFile);
            System.out.println("Payment Methods: \n" + xml); 
            List<PaymentMethod> paymentMethods = AppDAO.deserializePaymentMethodsList(xml);
            BusinessDAO.initPaymentMethods(paymentMethods);

            System.out.println( "Payment Methods was updated successfully.");
            
            return paymentMethods;
        }
        catch(IOException xcp)
        {
            throw xcp;
        }
    }
    
    /**
     * Reads the cached file when it exists and downloads only when it is absent, so later starts
     * work offline. A NullPointerException anywhere in the block shows the same "not found" alert
     * as a missing file.
     */
    private void initializePaymentMethodsList()
    {
        try
        {
            File paymentMethodsFile = MainClass.resourceManager.getPaymentMethodsFile();
            List<PaymentMethod> paymentMethods;
            if(!paymentMethodsFile.exists())
            {
               paymentMethods = downloadPaymentMethods(); 
            }
            else
            {
               String xml = AppDAO.readFile(paymentMethodsFile);
               paymentMethods = AppDAO.deserializePaymentMethodsList(xml);
            }
            BusinessDAO.initPaymentMethods(paymentMethods);
        }
        catch(FileNotFoundException | NullPointerException xcp)
        {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Payment Methods file not found!", ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, UserLoginController.class.getName());
        }
        catch(IOException xcp)
        {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR, "Input/Output Error, contact BizBlock", ButtonType.OK);
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, UserLoginController.class.getName());
        }
        
    }
    
    /**
     * Sends the decrypted licence XML as a GET parameter to the configured fetch URL. The reply is
     * either a serialized exception, which is rethrown unchanged, or a map from encoded password
     * to User.
     */
    public static Map<String, User> fetchUnsynchronizedWebUsers()throws IOException, Exception
    {
        try
        {
            XStream xStream = new XStream();			
            
            File licenceFile = MainClass.resourceManager.getLicenceFile();
            String businessXML = AppDAO.decryptFile(licenceFile);
            
            String webUsersURL = MainClass.resourceManager.getDBProperties().getProperty("fetch_web_users.url");

            DortavoURL dortavoURL = new DortavoURL(webUsersURL);
            dortavoURL.addParameter("business", businessXML);
            dortavoURL.setGetRequest();
            System.out.println("URL: " + dortavoURL.getResultingAddress());
            
            String responseXML = dortavoURL.getResponse();
            System.out.println("responseXML: " + responseXML);

            configureTypePermissions(xStream);
            Object object = xStream.fromXML(responseXML);

            // The server reports failures by serializing the exception itself, so any reply that
            // deserializes to an Exception is thrown here instead of being cast to a map.
            if(object instanceof Exception)
                throw (Exception)object;

            // The reply is parsed a second time here, and the cast is unchecked, so any
            // non-exception reply that is not a map fails with a ClassCastException.
            Map<String, User> unsynchronizedUsers = (Map)xStream.fromXML(responseXML); 

            return unsynchronizedUsers;
        }
        catch(IOException xcp)
        {
            throw xcp;
        }
        
  
    }
    
    /**
     * Marks the user as synchronized before serializing, so the XML sent to the server carries the
     * flag. It first inserts the account locally. A constraint violation means the account already
     * exists, so it is updated instead. Only after a local write succeeds is the XML POSTed. The
     * method returns true only when the reply deserializes to the String "success", and false
     * whenever createAccount or updateUser report false.
     */
    public static boolean synchronizeWebUser(User user, 
            String encPassword)throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException
    {
        user.setSynkronized( true);
        
        String syncWebUsersURL = MainClass.resourceManager.getDBProperties().getProperty("sync_web_users.url");
			
        /** Serialize User object*/
        XStream xStream = new XStream();			
        String userXML = xStream.toXML(user);
        configureTypePermissions(xStream);

        try
        {
            /** Create user on local database */
            boolean createAccount = UserDAO.createAccount(user, encPassword);

            if( !createAccount)
                return false;

            // The insert path appends the user name as a path segment of the sync URL, while the
            // update path below posts to the bare sync URL.
            DortavoURL dortavoURL = new DortavoURL( UrlPathUtil.appendPathSegment(syncWebUsersURL, user.getUserName()));
            dortavoURL.addParameter("user", userXML);
            dortavoURL.setPostRequest();

            /** Send POST request containing the users XML */
            String responseXML = dortavoURL.getResponse();
            
            Object obj = xStream.fromXML(responseXML);
            
            return (obj instanceof String) && ((String)obj).equals("success");
            
        }
        catch(SQLIntegrityConstraintViolationException  xcp)
        {
            /** User already exists, update existing User account */
            boolean updateUser = UserDAO.updateUser(user, encPassword);

            if( updateUser)
            {
                DortavoURL dortavoURL = new DortavoURL(syncWebUsersURL);
                dortavoURL.addParameter("user", userXML);
                dortavoURL.setPostRequest();

                /** Send POST request containing the users XML */
                String responseXML = dortavoURL.getResponse();

                Object obj = xStream.fromXML(responseXML);
               
                return ( obj instanceof String) && ((String)obj).equals("success");
            }
            
        }
        
        return false;
    }
    
    /**
     * Both fields are trimmed, so spaces around the password are dropped as well. A null user
     * means bad credentials. A user of type "Disabled" is refused before any state changes. Any
     * exception, including a failure to load the main FXML, ends in one generic alert plus a log
     * entry.
     */
    private void loginUser()
    {
        try
        {
            String userID = userIDTF.getText().trim();
            String password = passwordTF.getText().trim();
       
            User user = UserDAO.loginUser(userID, password);

            if( user != null)
            {
                if(user.getUserType().equals("Disabled"))
                {
                    Toolkit.getDefaultToolkit().beep();
                    Alert alert = new Alert(Alert.AlertType.ERROR,"Access Denied!", ButtonType.OK );
                    alert.showAndWait();
                    return;
                }
                // Set before the main FXML loads, so the current user is already available while
                // that scene is being built.
                UserDAO.currentAppUser = user;
                FXMLLoader loader = new FXMLLoader(getClass().getResource("MainScene.fxml"));
                Parent root = loader.load();
                Scene scene = new Scene(root);
                scene.getStylesheets().add("MainScene.css");
                
                Stage stage = (Stage)rootAnchorPane.getScene().getWindow();
                stage.setScene(scene);
                // Fills the primary screen's visual bounds with a 5-pixel margin on each side. For
                // example, a 1920x1040 visible area at origin (0,0) gives a window at (5,5) sized
                // 1910x1030.
                Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
                stage.setX(primaryScreenBounds.getMinX() + 5);
                stage.setY(primaryScreenBounds.getMinY() + 5);
                stage.setWidth(primaryScreenBounds.getWidth() - 10);
                stage.setHeight(primaryScreenBounds.getHeight() - 10);
                stage.setResizable(false);
                // Closing the main window writes the logout entry and then ends the whole JVM.
                stage.setOnCloseRequest(close ->
                {
                    XLogger.createLog("Activity Log", UserLoginController.class.getName(), 
                        user, "logged out successfully ");
                    System.exit(0);
                });
                stage.setTitle(user.getUserName() + " - " + user.getBusiness().getName());
                stage.getIcons().add(new Image("/com/dortavo/bizblock/icons/bizblockLogo.png"));
                stage.show();
                
                XLogger.createLog("Activity Log", UserLoginController.class.getName(), 
                        user, " logged in successfully ");
            }
            else
            {
                Toolkit.getDefaultToolkit().beep();
                Alert alert = new Alert(Alert.AlertType.ERROR,"Invalid username or password", ButtonType.OK );
                alert.showAndWait();
            }
                
        }
        catch(Exception xcp)
        {
            Toolkit.getDefaultToolkit().beep();
            Alert alert = new Alert(Alert.AlertType.ERROR,
                    "There was an error, please contact the software developers.", ButtonType.OK );
            alert.showAndWait();
            xcp.printStackTrace(System.err);
            XLogger.createLog(xcp, UserLoginController.class.getName());
        }
    }
    
    /**
     * Replaces the given stage's scene with the login view at a fixed, non-resizable 700x500 size.
     */
    public static void showUserLoginScene( Stage currentStage)throws IOException
    {
        Parent root = FXMLLoader.load(UserLoginController.class.getResource("UserLogin.fxml"));
        Scene scene = new Scene( root);
        scene.getStylesheets().add("UserLogin.css");
        
        currentStage.setScene( scene);
        currentStage.setTitle("User Login");
        currentStage.setWidth(700);
        currentStage.setHeight(500);
        currentStage.setResizable(false);
        currentStage.getIcons().add(new Image("/com/dortavo/bizblock/icons/bizblockLogo.png"));
        currentStage.show();
    }
    
    /**
     * Stores the three values in static fields for the later payment-methods request, so it must
     * be called before the login view is shown.
     */
    public static void setSuperUserCredentials(String userXML, String userName, String hash)
    {
        UserLoginController.superUserXML = userXML;
        UserLoginController.superUserName = userName;
        UserLoginController.superUserHash = hash;
    }
    
    /**
     * Starts from XStream's default security and also allows every type under com.dortavo.bizblock
     * and its sub-packages, since ** matches nested packages.
     */
    private static void configureTypePermissions(XStream xStream)
    {
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypesByWildcard(new String[] { "com.dortavo.bizblock.**" });
    }
}
