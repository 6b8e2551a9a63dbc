package com.dortavo.bizblock;

import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.dbconfig.DatabaseDAO;
import com.dortavo.bizblock.dbconfig.ResourceManager;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.invoices.InvoiceDAO;
import com.dortavo.bizblock.security.AppDAO;
import com.dortavo.bizblock.security.Digester;
import com.dortavo.bizblock.settings.Settings;
import com.dortavo.bizblock.users.User;
import com.thoughtworks.xstream.XStream;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import webservice.WebServiceStandIn;

/**
 * Test fixture: a fresh user.home with a licensed install laid out the way
 * ValidationSceneController leaves it after the licence service's success (licence, app and
 * settings files, the tables and the super user), made from data of the test's own. The
 * web-service stand-in runs on a free port that the loaded settings point at.
 */
public final class LicensedInstall {

    public static final String OWNER = "owner";
    public static final String PASSWORD = "secret1";

    /**
     * Static, so one service serves every test in the JVM.
     */
    private static WebServiceStandIn standIn;
    public static Path storeDir;

    public static Business business;
    public static ClientApp clientApp;
    public static User owner;

    private LicensedInstall() {
    }

    /** Points user.home at a new folder and loads the program's settings there. */
    public static Path freshHome() throws Exception {
        // The configuration copy must be in place before the ResourceManager reads settings.
        standIn();
        Path home = Files.createTempDirectory("bizblock-home");
        // Set before the new ResourceManager is built, so it works in this home.
        System.setProperty("user.home", home.toString());
        MainClass.resourceManager = new ResourceManager();
        MainClass.resourceManager.setEntityManagerFactory();
        return home;
    }

    /**
     * Starts the web-service stand-in, on a free port, once for the whole test run. A copy of
     * Configuration.properties with the service URLs at that port goes into the test classes,
     * which come first on the class path, so every reader of the settings finds the stand-in.
     */
    public static WebServiceStandIn standIn() throws Exception {
        // Runs only once. Later calls return the running service.
        if (standIn == null) {
            storeDir = Files.createTempDirectory("bizblock-standin");
            // Port 0 lets the system choose a free port. Data is read from stubs/data, and what
            // the service stores goes to storeDir.
            standIn = WebServiceStandIn.start(0, Paths.get("stubs", "data"), storeDir);
            String configuration = "com/dortavo/bizblock/dbconfig/Configuration.properties";
            Path classes = Paths.get(MainClass.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // Points every service URL of the packaged configuration at the chosen port.
            String settings = Files.readString(classes.resolve(configuration))
                    .replace("localhost:8765/", "localhost:" + standIn.port() + "/");
            Path testClasses = Paths.get(LicensedInstall.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.createDirectories(testClasses.resolve(configuration).getParent());
            // Written under the test classes, which come first on the class path, so this copy
            // shadows the packaged one.
            Files.writeString(testClasses.resolve(configuration), settings);
        }
        return standIn;
    }

    /** A fresh home holding a licensed install of business 1 with its super user. */
    public static void layOut() throws Exception {
        // freshHome calls standIn again, but that call does nothing once the service is running.
        standIn();
        freshHome();
        writeInstall();
    }

    /** Writes the licence, app and settings files, the tables and the super user into the home. */
    public static void writeInstall() throws Exception {
        business = new Business();
        business.setId(1);
        business.setName("Corner Shop");
        business.setAddress("1 Market Street");
        business.setPhoneNumber("0200000000");
        business.setDateCreated(new Date());
        clientApp = new ClientApp();
        clientApp.setBusinessId(1);
        // "T1" starts the serials of this install, as in T1-P-1 and T1-S-1.
        clientApp.setApplicationId("T1");
        clientApp.setApplicationType("desktop");
        clientApp.setApplicationName("Till 1");
        Settings settings = new Settings();
        settings.setBusinessId(1);
        owner = new User();
        owner.setUserName(OWNER);
        owner.setEmail("owner@shop.test");
        owner.setName("Shop Owner");
        owner.setPhoneNumber("0244000000");
        owner.setUserType("Business Owner");
        owner.setBusiness(business);
        owner.setPrivileges(new String[0]);
        owner.setDateTimeCreated(new Date());

        XStream xStream = new XStream();
        String licenceDir = MainClass.resourceManager.getLicenceDirectory();
        // Licence and app files are encrypted. The settings file is plain XML.
        Files.writeString(Paths.get(licenceDir, "licence.txt"), AppDAO.encryptXML(xStream.toXML(business)));
        Files.writeString(Paths.get(licenceDir, "app.txt"), AppDAO.encryptXML(xStream.toXML(clientApp)));
        Files.writeString(Paths.get(licenceDir, "settings.txt"), xStream.toXML(settings));

        // The owner's stored hash comes from PASSWORD, so logIn with PASSWORD succeeds.
        String hash = new Digester().doDigest(PASSWORD);
        DatabaseDAO dbDAO = new DatabaseDAO();
        // The tables must exist before the super user is inserted.
        dbDAO.createDatabaseTables();
        dbDAO.createSuperUser(owner, hash);
        UserLoginController.setSuperUserCredentials(xStream.toXML(owner), OWNER, hash);
    }

    /** Starts the program as its main class does and returns the stage it shows. */
    public static Stage startProgram() throws Exception {
        Stage stage = FxToolkit.registerPrimaryStage();
        // Builds and starts MainClass on the primary stage registered just above.
        FxToolkit.setupApplication(MainClass::new);
        WaitForAsyncUtils.waitForFxEvents();
        return stage;
    }

    /** Starts the program on the laid-out install and logs in through the login screen. */
    public static Stage logIn(FxRobot robot, String userId, String password) throws Exception {
        Stage stage = startProgram();
        robot.clickOn("#userIDTF").write(userId);
        robot.clickOn("#passwordTF").write(password);
        robot.clickOn("#loginBtn");
        // Lets the login handler run before the caller looks up nodes.
        WaitForAsyncUtils.waitForFxEvents();
        return stage;
    }

    /** Waits for an alert or dialog, returns its text and presses its button of that text. */
    public static String answerDialog(FxRobot robot, String buttonText) throws TimeoutException {
        // Closed dialogs can still be found by lookup, so only panes in a showing window count.
        Predicate<Node> showing = node -> node.getScene() != null && node.getScene().getWindow() != null
                && node.getScene().getWindow().isShowing();
        WaitForAsyncUtils.waitFor(15, java.util.concurrent.TimeUnit.SECONDS,
                () -> robot.lookup(".dialog-pane").match(showing).tryQuery().isPresent());
        // A dialog just shown may still lay out its buttons anew.
        WaitForAsyncUtils.waitForFxEvents();
        DialogPane pane = robot.lookup(".dialog-pane").match(showing).queryAs(DialogPane.class);
        String text = pane.getContentText();
        // Throws NoSuchElementException if the dialog has no button with that text.
        Node button = pane.lookupButton(pane.getButtonTypes().stream()
                .filter(b -> b.getText().equals(buttonText)).findFirst().orElseThrow());
        robot.clickOn(button);
        WaitForAsyncUtils.waitForFxEvents();
        return text;
    }

    /** Stores a paid invoice of that total as a sale does. */
    public static void storeInvoice(String number, double total, Date created) throws Exception {
        Invoice invoice = new Invoice();
        // For example "ST1-S-1" for invoice T1-S-1.
        invoice.setSerialNumber("S" + number);
        invoice.setBusinessId(1);
        invoice.setInvoiceNo(number);
        invoice.setCustomerName("");
        invoice.setCustomerAddress("");
        invoice.setCustomerPhoneNumber("");
        invoice.setStaffId(OWNER);
        invoice.setModeOfPayment("Cash");
        invoice.setTotalAmount(total);
        // Paid in full, so the sale leaves no debt.
        invoice.setAmountPaid(total);
        invoice.setDateCreated(created);
        InvoiceDAO.insertInvoice(invoice);
    }

    /** Types a reason into the open reason prompt and presses OK. */
    public static void giveReason(FxRobot robot, String reason) throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup(".dialog-pane .text-field").tryQuery().isPresent());
        robot.interact(() -> robot.lookup(".dialog-pane .text-field").queryAs(TextField.class).setText(reason));
        answerDialog(robot, "OK");
    }

    /** Closes every window the test left open. */
    public static void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    /** Counts the rows of a table that match a where clause of ? parameters. */
    public static int count(String table, String where, Object... values) throws Exception {
        // A null where clause counts every row. The values are bound to the ? marks in order.
        try (Connection conn = new DBConfiguration().getDatabaseConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM " + table
                        + (where == null ? "" : " WHERE " + where))) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns exactly one row.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Presses an Export button and answers the native save dialog it opens as a user does: types the path
     * into its name field and presses Enter, again until the dialog has gone. With no window
     * manager under Xvfb the keyboard stays with the main window, so a window shown and closed
     * first hands it to the window under the pointer; a mouse click would take it back.
     */
    public static void exportTo(Button export, Path file) throws Exception {
        Window main = export.getScene().getWindow();
        // While the native save dialog is open, the FX thread does not run the check below within
        // 2 seconds. That is how the loop tells the dialog is showing.
        Platform.runLater(() -> {
            Stage focus = new Stage();
            focus.show();
            focus.close();
            export.fire();
        });
        Robot robot = new Robot();
        boolean typed = false;
        // At most 20 rounds of 2 seconds. An FX thread that is free before any typing means the
        // dialog has not opened yet. One that is free after typing means the dialog has closed.
        for (int i = 0; i < 20; i++) {
            CountDownLatch fxFree = new CountDownLatch(1);
            Platform.runLater(fxFree::countDown);
            if (fxFree.await(2, TimeUnit.SECONDS)) {
                if (typed) {
                    return;
                }
                continue;
            }
            robot.mouseMove((int) (main.getX() + main.getWidth() / 2), (int) (main.getY() + main.getHeight() / 2));
            // Ctrl+A selects the suggested name so the typed path replaces it.
            type(robot, KeyEvent.VK_A, KeyEvent.VK_CONTROL);
            for (char c : file.toString().toCharArray()) {
                // Upper-case letters are typed with Shift.
                type(robot, KeyEvent.getExtendedKeyCodeForChar(c), Character.isUpperCase(c) ? KeyEvent.VK_SHIFT : 0);
            }
            type(robot, KeyEvent.VK_ENTER, 0);
            typed = true;
        }
    }

    private static void type(Robot robot, int key, int modifier) {
        // The modifier goes down before the key and comes up after it. A 0 means no modifier and
        // is skipped.
        IntStream.of(modifier, key).filter(k -> k != 0).forEach(robot::keyPress);
        IntStream.of(key, modifier).filter(k -> k != 0).forEach(robot::keyRelease);
    }
}
