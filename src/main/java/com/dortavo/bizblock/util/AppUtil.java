/*
 * Static helpers for the JavaFX screens: window icons, sizing and close prompts, loading modal
 * scenes, alert dialogs, date, time and currency text, PDF export of row lists, opening files with
 * the desktop, tray balloons, and a one-off schema step on the record tables. loadScene stores
 * each stage it creates in the static primaryStage field, and getStage hands that stage back, so
 * every load replaces what later callers get. Dialogs block through showAndWait and must be built
 * on the FX application thread; openFileWithDesktop moves its work to a worker thread and posts
 * its alert back. Caught errors end in an alert, an XLogger entry or both, while copySerialNumbers
 * throws its errors to the caller.
 */
package com.dortavo.bizblock.util;

import be.quodlibet.boxable.BaseTable;
import be.quodlibet.boxable.datatable.DataTable;

import com.dortavo.bizblock.MainSceneController;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.cash.CashDAO;
import com.dortavo.bizblock.cash.CashRecord;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.invoices.InvoiceDAO;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.sales.SalesDAO;
import com.dortavo.bizblock.sales.SalesRecord;
import com.dortavo.bizblock.users.UserDAO;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Date;
import java.util.Formatter;
import java.util.FormatterClosedException;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class AppUtil {

    /**
     * Only loadScene assigns this, so getStage returns null before the first load and the latest
     * created stage afterwards.
     */
    private static Stage primaryStage;
    /**
     * Classpath path with a leading slash; the FX Image constructor and Class.getResource in
     * showTrayInfoMessage both resolve it from the classpath root.
     */
    private static final String BIZBLOCK_LOGO_URL = "/com/dortavo/bizblock/icons/bizblockLogo.png";

    public static void setStageIcon(Stage stage) {
        stage.getIcons().add(new Image(BIZBLOCK_LOGO_URL));
    }

    /**
     * Replaces the stage's close handler; after this, the window's close button only closes the
     * stage if the user confirms with OK, and closes just that stage rather than ending the
     * process as closeScene() does.
     */
    public static void CloseOnRequest(Stage stage) {
        stage.setOnCloseRequest(event -> {

            // Consume all incoming window close requests
            event.consume();
            Toolkit.getDefaultToolkit()
                    .beep();

            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Do you want to close BizBlock Application?");
            alert.showAndWait().ifPresent(close -> {
                if (close == ButtonType.OK) {
                    // Stage.close does not fire a new close request, so this call does not
                    // re-enter the handler.
                    stage.close();
                }
            });

        });
    }

    /**
     * The button must belong to a scene shown in a Stage; the window is cast to Stage and closed
     * without any prompt.
     */
    public static void closeScene(Button cancel) {
        Stage stage = (Stage) cancel.getScene().getWindow();
        stage.close();
    }

    /**
     * On OK, System.exit(0) ends the whole process, whatever windows are open; any other choice,
     * or closing the dialog, leaves everything running.
     */
    public static void closeScene() {
        Toolkit.getDefaultToolkit().beep();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Do you want to close BizBlock Application?");
        alert.showAndWait().ifPresent(e -> {
            if (e == ButtonType.OK) {
                System.exit(0);
            }
        });
    }

    /**
     * Loads the FXML into a new application-modal stage of the given size, shows it, then makes it
     * non-resizable. An IOException while loading is logged and the user is asked whether to
     * report it; OK builds a MainSceneController and calls zipAndSendDatabaseDirectory.
     */
    public static void loadScene(int width, int height, String title, URL url) {

        try {
            // Assigned before loading, so after a failed load getStage returns this stage even
            // though it was never shown.
            primaryStage = new Stage();
            FXMLLoader loader = new FXMLLoader(url);
            Parent root = loader.load();

            //create the scene adding the root node as arguments
            //root variable is the layout you created in the fxml file
            primaryStage.setTitle(title);
            //set the application icon
            primaryStage.getIcons().add(new Image(AppUtil.BIZBLOCK_LOGO_URL));
            primaryStage.setScene(new Scene(root, width, height));
            // Modality can only be set before the first show; moving this below show would make it
            // throw IllegalStateException.
            primaryStage.initModality(Modality.APPLICATION_MODAL);
            primaryStage.show();
            primaryStage.setResizable(false);
        } catch (IOException ex) {
            Toolkit.getDefaultToolkit()
                    .beep();
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "There was an error running this application, Please do you want to report this error");
            XLogger.createLog(ex, AppUtil.class.getName(), UserDAO.currentAppUser);
            alert.showAndWait().ifPresent(button -> {
                if (button == ButtonType.OK) {
                    MainSceneController ms = new MainSceneController();
                    ms.zipAndSendDatabaseDirectory();
                }
            });
            ex.printStackTrace(System.err);
        }
    }

    public static Stage getStage() {
        return primaryStage;
    }

    /**
     * Sizes the stage to the primary screen's visual bounds, the area left after taskbars, minus 3
     * pixels, so a 1920 by 1040 area gives a 1917 by 1037 window.
     */
    public static void fullScreen(Stage stage) {
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        stage.setX(primaryScreenBounds.getMinX() + 5);
        stage.setY(primaryScreenBounds.getMinY() + 5);
        stage.setWidth(primaryScreenBounds.getWidth() - 3);
        stage.setHeight(primaryScreenBounds.getHeight() - 3);
        // centerOnScreen recomputes X and Y, so it takes the place of the 5-pixel offsets set
        // above.
        stage.centerOnScreen();

    }

    //Method to displays tray info message
    public static void showTrayInfoMessage(String title, String message) {
        // Each call adds an icon of its own, so calls within the 9-second window show several tray
        // icons until each removal thread runs.
        try {
            final SystemTray tray = SystemTray.getSystemTray();
            URL iconURL = AppUtil.class.getResource(BIZBLOCK_LOGO_URL);
            BufferedImage image = ImageIO.read(iconURL);
            final TrayIcon trayIcon = new TrayIcon(image, "BizBlock");
            trayIcon.setImageAutoSize(true);
            trayIcon.setToolTip("BizBlock - " + message);

            // tray.add throws AWTException when the desktop tray is missing or refuses the icon;
            // that lands in the catch below, and no balloon is shown.
            tray.add(trayIcon);

            trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
            // Removal runs on a thread of its own after a 9 second wait, giving the balloon
            // message time to show first.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(9000);
                        tray.remove(trayIcon);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace(System.err);
                        XLogger.createLog(ex, AppUtil.class.getName(), UserDAO.currentAppUser);
                    }
                }
            }).start();

        } catch (AWTException | IOException exp) {
            exp.printStackTrace(System.err);
            // This log call passes no current user, unlike the interrupt handler above.
            XLogger.createLog(exp, AppUtil.class.getName());
        }
    }

    /**
     * The window title is fixed; content becomes the body, and the stack trace goes to stderr only
     * after the dialog is dismissed.
     */
    public static void showErrorAlert(Exception ex, String title, String content) {
        Toolkit.getDefaultToolkit()
                .beep();
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error occured");
        alert.setContentText(content);
        alert.showAndWait();
        ex.printStackTrace(System.err);
    }

    /**
     * Same fixed window title as the overload above, but title becomes the header text and no
     * stack trace is printed.
     */
    public static void showErrorAlert(String title, String content) {
        Toolkit.getDefaultToolkit()
                .beep();
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Error occured");
        alert.setHeaderText(title);
        alert.setContentText(content);
        alert.showAndWait();
    }

    public static void showInfoAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * The pressed button is not returned, so this dialog only informs and cannot be used to ask a
     * question.
     */
    public static void showConfirmationAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setContentText(content);
        alert.showAndWait();
    }

    public static void showWarningAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * Produces the US medium style: abbreviated month, day and four-digit year. A null date throws
     * NullPointerException from the conversion.
     */
    public static String getFormattedDate(LocalDate date) {
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
        // DateFormat only formats Date or Number values
        return df.format(java.sql.Date.valueOf(date));
    }

    /**
     * US medium time style with seconds and AM/PM, rendered in the JVM's default time zone.
     */
    public static String getFormattedTime(Date date) {
        DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US);
        return tf.format(date);
    }

    /**
     * Method transfers tabular data to a PDF document
     *
     * @param list a List containing a List of Strings as elements, i.e data from
     * a database result set (list of rows) with (a list of columns)
     * @param saveLoc a File object containing the path to store the PDF file
     * @return a status if export is successful or not
     */
    public boolean doExportToPdf(List<List> list, File saveLoc, Orientation orientation) {
        try {
            // ExportUtil passes its save dialog's result here, which is null when the dialog is
            // cancelled, so a cancel returns false with no alert.
            if (saveLoc == null) {
                return false;
            }
            // The suffix test is case-sensitive, so "report.PDF" is saved as "report.PDF.pdf".
            if (!saveLoc.getName().endsWith(".pdf")) {
                saveLoc = new File(saveLoc.getAbsolutePath() + ".pdf");
            }

            PDDocument doc = new PDDocument(); //PDF Document

            PDPage page = new PDPage(); //PDF page
            // Landscape swaps A4's sides, giving about 842 by 595 points instead of 595 by 842.
            if (orientation == Orientation.LANDSCAPE) {
                page.setMediaBox(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
            } else {
                page.setMediaBox(new PDRectangle(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight()));
            }
            doc.addPage(page);

            // With this margin, landscape A4 gives a table about 842 - 20 = 822 points wide,
            // starting about 595 - 20 = 575 points up; the top start subtracts the margin twice.
            float margin = 10;
            float tableWidth = page.getMediaBox()
                    .getWidth() - (2 * margin);
            float yStartNewPage = page.getMediaBox()
                    .getHeight() - (2 * margin);
            float yStart = yStartNewPage;
            float bottomMargin = 0;

            // The two trues are boxable's drawLines and drawContent flags, so cell borders and
            // text are both drawn.
            BaseTable dataTable = new BaseTable(yStart, yStartNewPage, bottomMargin, tableWidth, margin, doc, page, true, true);

            DataTable t = new DataTable(dataTable, page);
            // HASHEADER makes the first inner list the header row; each later inner list is one
            // row, and its elements are the cells in order.
            t.addListToTable(list, DataTable.HASHEADER);

            // The page receives no content until draw runs, so draw must come before save.
            dataTable.draw();

            // An IOException from draw or save goes to the catch, which shows the message and
            // returns false.
            doc.save(saveLoc);
            doc.close();
            return true;
        } catch (IOException ex) {
            AppUtil.showErrorAlert(ex, "Error occurred during PDF export", ex.getMessage());
            return false;
        }
    }

    /**
     * Opens the file in the platform's default application, from a thread of its own started once
     * the current FX event is handled: on Linux the desktop call waits for the GTK lock that the FX
     * thread holds while it handles an event. An IOException, e.g. when no application is
     * associated, becomes an error alert.
     */
    public static void openFileWithDesktop(File file) {
        Platform.runLater(() -> new Thread(() -> {
        try {
            Desktop desktop = Desktop.getDesktop();
            desktop.open(file);
        } catch (IOException ex) {
            // The alert is posted back to the FX thread because this code runs on the worker
            // thread, where an Alert cannot be built.
            Platform.runLater(() -> AppUtil.showErrorAlert(ex, "Error occurred trying to open this file", ex.getMessage()));
        }
        }).start());
    }

    /**
     * "N%,.0f" gives a leading N, comma grouping and no decimals, rounding half up, so 1234567.5
     * becomes "N1,234,568". Any Number, whole or not, is formatted through its double value.
     */
    public static String formatCurrencyValue(Number value) {

        StringBuilder sb = new StringBuilder();
        // The result string is taken before try-with-resources closes the Formatter; the catch
        // rethrows the same exception unchanged. A null value throws NullPointerException at
        // doubleValue.
        try(Formatter formatter = new Formatter(sb, Locale.US)) {
            return	formatter.format("N%,.0f", value.doubleValue()).toString();
        }catch(final IllegalFormatException | FormatterClosedException xcp) {
            throw xcp;
        }
    }

    /**
     * Same grouping and half-up rounding as formatCurrencyValue but with no leading N, so
     * 1234567.5 gives "1,234,568".
     */
    public static String formatCurrencyValuePattern(Number value) {

        StringBuilder sb = new StringBuilder();
        try (Formatter formatter = new Formatter(sb, Locale.US)) {
            return formatter.format("%,.0f", value.doubleValue()).toString();
        } catch (final IllegalFormatException | FormatterClosedException xcp) {
            throw xcp;
        }
    }

    /**
     * For the client app's business, copies every record's serialNumber into an sn column in the
     * sales, cash and invoice tables, then drops the old column, renames sn to serialNumber, and
     * makes it NOT NULL and the primary key. The sn column must already exist on all three tables.
     * After one run sn no longer exists, so a second call fails with SQLException.
     */
    public static void copySerialNumbers() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        DBConfiguration dbConfig = new DBConfiguration();

        try (Connection conn = dbConfig.getDatabaseConnection()) {

            // All three lists are read before any UPDATE, so they hold the serial numbers as they
            // stood at the start.
            int businessId = BusinessDAO.getClientAppBusiness()
                    .getId();
            List<SalesRecord> salesRecords = SalesDAO.getAllSalesRecords(businessId);
            List<CashRecord> cashRecords = CashDAO.getCashRecords(businessId);
            List<Invoice> invoices = InvoiceDAO.getInvoices(businessId);
            
            for (SalesRecord salesRecord : salesRecords) {
                // Both parameters get the same value: the WHERE finds the row by its old column
                // and the SET copies that value into sn.
                String sql = "UPDATE " + TableConstants.SALES_RECORDS + " SET sn = ? WHERE serialNumber = ?";
                PreparedStatement pst = conn.prepareStatement(sql);
                pst.setString(1, salesRecord.getSerialNumber());
                pst.setString(2, salesRecord.getSerialNumber());
                System.out.println("Updating sales records with serial number: " + salesRecord.getSerialNumber());
                pst.executeUpdate();
            }

            for (CashRecord cashRecord : cashRecords) {
                String sql = "UPDATE " + TableConstants.CASH_RECORDS + " SET sn = ? WHERE serialNumber = ?";
                PreparedStatement pst = conn.prepareStatement(sql);
                pst.setString(1, cashRecord.getSerialNumber());
                pst.setString(2, cashRecord.getSerialNumber());
                System.out.println("Updating cash records with serial number: " + cashRecord.getSerialNumber());
                pst.executeUpdate();
            }

            for (Invoice invoice : invoices) {
                String sql = "UPDATE " + TableConstants.INVOICE_RECORDS + " SET sn = ? WHERE serialNumber = ?";
                PreparedStatement pst = conn.prepareStatement(sql);
                pst.setString(1, invoice.getSerialNumber());
                pst.setString(2, invoice.getSerialNumber());
                System.out.println("Updating invoice records with serial number: " + invoice.getSerialNumber());
                pst.executeUpdate();
            }

            // Execute the SQL statement
            Statement st = conn.createStatement();
            // Each table gets four steps in a required order: the drop needs sn already filled,
            // and the rename must come before the NOT NULL and key steps, which refer to the new
            // name.
            String sql1a = "ALTER TABLE " + TableConstants.SALES_RECORDS + " DROP COLUMN serialNumber";
            String sql1b = "RENAME COLUMN " + TableConstants.SALES_RECORDS + ".sn TO serialNumber";
            String sql1c = "ALTER TABLE " + TableConstants.SALES_RECORDS + " ALTER COLUMN serialNumber NOT NULL";
            String sql1d = "ALTER TABLE " + TableConstants.SALES_RECORDS+ " ADD PRIMARY KEY (serialNumber)";
            
            String sql2a = "ALTER TABLE " + TableConstants.CASH_RECORDS + " DROP COLUMN serialNumber";
            String sql2b = "RENAME COLUMN " + TableConstants.CASH_RECORDS + ".sn TO serialNumber";
            String sql2c = "ALTER TABLE " + TableConstants.CASH_RECORDS + " ALTER COLUMN serialNumber NOT NULL";
            String sql2d = "ALTER TABLE " + TableConstants.CASH_RECORDS + " ADD PRIMARY KEY (serialNumber)";
            
            String sql3a = "ALTER TABLE " + TableConstants.INVOICE_RECORDS + " DROP COLUMN serialNumber";
            String sql3b = "RENAME COLUMN " + TableConstants.INVOICE_RECORDS + ".sn TO serialNumber";
            String sql3c = "ALTER TABLE " + TableConstants.INVOICE_RECORDS + " ALTER COLUMN serialNumber NOT NULL";
            String sql3d = "ALTER TABLE " + TableConstants.INVOICE_RECORDS + " ADD PRIMARY KEY (serialNumber)";
            
            
            // A failing statement throws out of the method at that point, after all earlier
            // statements have already been sent.
            System.out.println(sql1a);
            st.executeUpdate(sql1a);
            System.out.println(sql1b);
            st.executeUpdate(sql1b);
            System.out.println(sql1c);
            st.executeUpdate(sql1c);
            System.out.println(sql1d);
            st.executeUpdate(sql1d);
            
            System.out.println(sql2a);
            st.executeUpdate(sql2a);
            System.out.println(sql2b);
            st.executeUpdate(sql2b);
            System.out.println(sql2c);
            st.executeUpdate(sql2c);
            System.out.println(sql2d);
            st.executeUpdate(sql2d);
            
            System.out.println(sql3a);
            st.executeUpdate(sql3a);
            System.out.println(sql3b);
            st.executeUpdate(sql3b);
            System.out.println(sql3c);
            st.executeUpdate(sql3c);
            System.out.println(sql3d);
            st.executeUpdate(sql3d);
        }

    }

    /**
     * Any value other than LANDSCAPE, null included, makes doExportToPdf lay the page out as
     * portrait.
     */
    public static enum Orientation {
        PORTRAIT, LANDSCAPE;
    }

}
