/*
 * Logs in as owner, opens the Synchronization tab and drives the exchange with the web service
 * through its controls. A synchronization must turn every unsent row of eleven tables into a file
 * under the service's store. It then pages in the inventory, and a second run sends nothing. A
 * failed write leaves the record unsent. Other tests cover stop, auto sync, database backup
 * upload, installer download and a failed start reported through Swing dialogs. Progress is read
 * back from the on-screen log TextFlow and from database counts and store files through
 * LicensedInstall.
 */
package com.dortavo.bizblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortavo.bizblock.business.ClientAppDAO;
import com.dortavo.bizblock.cash.CashDAO;
import com.dortavo.bizblock.cash.CashRecord;
import com.dortavo.bizblock.cash.PhysicalCashDAO;
import com.dortavo.bizblock.cash.PhysicalCashRecord;
import com.dortavo.bizblock.customers.Customer;
import com.dortavo.bizblock.customers.CustomerDAO;
import com.dortavo.bizblock.customers.DebtHistoryDAO;
import com.dortavo.bizblock.customers.DebtHistoryRecord;
import com.dortavo.bizblock.deleted.DeletedRecord;
import com.dortavo.bizblock.deleted.DeletedRecordsDAO;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.invoices.InvoiceDAO;
import com.dortavo.bizblock.invoices.InvoiceHistoryDAO;
import com.dortavo.bizblock.invoices.InvoiceHistoryRecord;
import com.dortavo.bizblock.logs.XLogger;
import com.dortavo.bizblock.sales.SalesDAO;
import com.dortavo.bizblock.sales.SalesRecord;
import com.dortavo.bizblock.stockreport.PhysicalStockReportDAO;
import com.dortavo.bizblock.stockreport.PhysicalStockReportRecord;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.UploadDatabaseTask;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Jobs 7 to 9 and 39 to 41: what the main window exchanges with the web service. */
class ServiceJobsTest extends FxRobot {

    /** Tables of the eleven kinds a synchronization sends, with their flag column and store folder. */
    private static final String[][] KINDS = { { "sales_records", "synchronized", "sync_sales_records" },
            { "cash_records", "synchronized", "sync_cash_records" },
            { "invoice_records", "synchronized", "sync_invoice_records" },
            { "invoice_history", "syncState", "sync_invoice_records/history" },
            { "physical_stock_report", "synchronized", "sync_stock_records" },
            { "customers", "synchronized", "sync_customer_records" },
            { "debt_history", "synchronized", "sync_debt_history" },
            { "deleted_records", "synchronized", "sync_deleted_records" },
            { "activity_logs", "synchronized", "sync_activities_log" },
            { "fx_exceptions", "synchronized", "sync_errors_log" },
            { "physical_cash_records", "synchronized", "sync_physical_cash" } };

    @AfterEach
    void close() throws Exception {
        LicensedInstall.closeWindows();
    }

    /**
     * A folder that does not exist yet yields 0, so a kind never sent before counts as empty
     * instead of throwing.
     */
    private static long files(Path folder) throws Exception {
        if (!Files.isDirectory(folder))
            return 0;
        // Files.list holds an open directory stream, which the try block closes; only files
        // directly in the folder are counted.
        try (Stream<Path> list = Files.list(folder)) {
            return list.filter(Files::isRegularFile).count();
        }
    }

    /**
     * Unlike files, this walks the whole records tree, including nested folders such as the
     * invoice history folder, to count everything stored.
     */
    private static long storedRecords() throws Exception {
        try (Stream<Path> all = Files.walk(LicensedInstall.storeDir.resolve("records"))) {
            return all.filter(Files::isRegularFile).count();
        }
    }

    /**
     * Every test that needs the main window starts here, so it always begins on the
     * Synchronization tab as owner.
     */
    private void logIn() throws Exception {
        LicensedInstall.layOut();
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("Synchronization");
    }

    private List<Text> log() throws Exception {
        // The TextFlow is read on the FX thread through asyncFx, and get blocks until the list is
        // built; each child is cast to Text, so any other node type would throw.
        return WaitForAsyncUtils.asyncFx(() -> lookup("#textFlow").queryAs(TextFlow.class).getChildren()
                .stream().map(Text.class::cast).collect(Collectors.toList())).get();
    }

    private String logText() throws Exception {
        // Pieces are joined with no separator, so a phrase split over several Text nodes still
        // matches.
        return log().stream().map(Text::getText).collect(Collectors.joining());
    }

    private void waitForLog(int seconds, String line) throws Exception {
        // waitFor throws TimeoutException if the line has not appeared within the given seconds;
        // waitForFxEvents then lets pending UI updates finish before the caller asserts.
        WaitForAsyncUtils.waitFor(seconds, TimeUnit.SECONDS, () -> logText().contains(line));
        WaitForAsyncUtils.waitForFxEvents();
    }

    private String synchronize() throws Exception {
        // Up to 60 seconds are allowed for one full run, upload and inventory pages included; the
        // whole log is returned for the caller to search.
        clickOn("#startBtn");
        waitForLog(60, "Synchronization Completed!");
        return logText();
    }

    /**
     * The serial and invoice numbers are the same string, so the file written for this record is
     * named after the serial, as the obstacle test relies on.
     */
    private static CashRecord cashRecord(String serialNumber) throws Exception {
        CashRecord cash = new CashRecord();
        cash.setSerialNumber(serialNumber);
        cash.setInvoiceNumber(serialNumber);
        cash.setBusinessId(1);
        cash.setStaffId(LicensedInstall.OWNER);
        cash.setTransactionName("Rent");
        cash.setTransactionType("Expenditure");
        cash.setTransactionDescription("Shop rent");
        cash.setModeOfPayment("Cash");
        cash.setAmount(50);
        cash.setDateTimeCreated(new Date());
        CashDAO.insertCashRecord(cash);
        return cash;
    }

    /** One record of each kind but the activity logs (the login writes those), made by the program's DAOs. */
    private static void oneRecordOfEachKind() throws Exception {
        // One timestamp is shared by every record, so all fall within the same day.
        Date now = new Date();
        SalesRecord sale = new SalesRecord();
        sale.setSerialNumber("T1-S-1");
        sale.setInvoiceNumber("T1-1");
        sale.setBusinessId(1);
        sale.setProductid(1);
        sale.setTransactionDescription("Mineral Water 500ml");
        sale.setUnit("bottle");
        sale.setStaffId(LicensedInstall.OWNER);
        sale.setDateTimeCreated(now);
        SalesDAO.insertNewSalesRecord(sale);
        cashRecord("T1-C-1");
        Invoice invoice = new Invoice();
        invoice.setSerialNumber("1");
        invoice.setInvoiceNo("T1-1");
        invoice.setBusinessId(1);
        invoice.setCustomerName("Ama Mensah");
        invoice.setCustomerAddress("Harbour Road");
        invoice.setCustomerPhoneNumber("0240000001");
        invoice.setStaffId(LicensedInstall.OWNER);
        invoice.setModeOfPayment("Cash");
        invoice.setDateCreated(now);
        InvoiceDAO.insertInvoice(invoice);
        InvoiceHistoryRecord history = new InvoiceHistoryRecord();
        history.setEventId("T1-E-1");
        history.setBusinessId(1);
        history.setInvoiceNumber("T1-1");
        history.setActionType("EDIT");
        history.setUserName(LicensedInstall.OWNER);
        history.setReason("Wrong quantity");
        history.setEventTime(now);
        InvoiceHistoryDAO.insertInvoiceHistory(history);
        PhysicalStockReportRecord stock = new PhysicalStockReportRecord();
        stock.setSerialNumber("T1-P-1");
        stock.setBusinessid(1);
        stock.setProductid(1);
        stock.setDescription("Mineral Water 500ml");
        stock.setStaffId(LicensedInstall.OWNER);
        stock.setReportDate(new java.sql.Date(now.getTime()));
        stock.setLastUpdated(now);
        stock.setAppId("T1");
        PhysicalStockReportDAO.insertPhysicalStockReportRecord(stock);
        Customer customer = new Customer();
        // The customer id is generated before insertion, and the debt record below reuses it at
        // its setCustomerid call.
        customer.setCustomerId(CustomerDAO.generateCustomerId(ClientAppDAO.runtimeClientApp));
        customer.setBusinessId(1);
        customer.setFullName("Ama Mensah");
        customer.setAddress("Harbour Road");
        customer.setPhoneNumber("0240000001");
        customer.setStatus("New");
        customer.setDateTime(now);
        CustomerDAO.insertCustomerOnDesktop(customer);
        DebtHistoryRecord debt = new DebtHistoryRecord();
        debt.setDebtHistoryId(DebtHistoryDAO.generateDebtHistoryId(ClientAppDAO.runtimeClientApp));
        debt.setBusinessId(1);
        debt.setCustomerid(customer.getCustomerId());
        debt.setInvoiceNo("T1-1");
        debt.setDebtType("Debt");
        debt.setDateTime(now);
        DebtHistoryDAO.insertDebtHistory(debt);
        DeletedRecord deleted = new DeletedRecord();
        deleted.setBusinessId(1);
        deleted.setRecordTable("physical_stock_report");
        deleted.setRecordData("<stock/>");
        deleted.setDeletedBy(LicensedInstall.OWNER);
        deleted.setDateTimeDeleted(now);
        DeletedRecordsDAO.insertDeletedRecords(List.of(deleted));
        // Logging an exception through XLogger supplies the error-log kind; the other kinds are
        // inserted through their DAOs.
        XLogger.createLog(new IllegalStateException("A failure to report"), ServiceJobsTest.class.getName(), UserDAO.currentAppUser);
        PhysicalCashRecord cash = new PhysicalCashRecord();
        cash.setBusinessid(1);
        cash.setStaffid(LicensedInstall.OWNER);
        cash.setAmount(120);
        cash.setRecordDate(now);
        PhysicalCashDAO.insertPhysicalCashRecord(cash);
    }

    @Test
    void synchronizeSendsEveryKindThenDownloadsTheInventoryInPagesAndASecondRunSendsNothing() throws Exception {
        logIn();
        oneRecordOfEachKind();
        // The expected file count per kind is the files already stored plus every row of its
        // table. For example, an empty cash folder and one cash row must give exactly one file
        // after the run.
        long[] before = new long[KINDS.length];
        for (int k = 0; k < KINDS.length; k++)
            before[k] = files(LicensedInstall.storeDir.resolve("records/" + KINDS[k][2])) + LicensedInstall.count(KINDS[k][0], null);
        String log = synchronize();
        for (int k = 0; k < KINDS.length; k++) {
            assertEquals(before[k], files(LicensedInstall.storeDir.resolve("records/" + KINDS[k][2])), KINDS[k][0]);
            // KINDS[k][1] is the flag column, which is syncState for invoice history; no row of
            // any kind may still read 'false'.
            assertEquals(0, LicensedInstall.count(KINDS[k][0], KINDS[k][1] + " = 'false'"), KINDS[k][0]);
        }
        // Inventory comes in pages of 20, 5 and then 0, where the empty page ends the paging, for
        // 25 items in all.
        assertTrue(log.contains("Received 20 Inventory") && log.contains("Received 5 Inventory")
                && log.contains("Received 0 Inventory"), log);
        assertEquals(25, LicensedInstall.count("inventory_records", null));
        assertEquals(4, LicensedInstall.count("product_categories", null));
        assertEquals(25, lookup("#inventoryTable").queryAs(TableView.class).getItems().size());
        // A progress of exactly 1.0 shows the bar was driven to full.
        assertEquals(1.0, lookup("#progressBar").queryAs(ProgressBar.class).getProgress());
        // Success lines are drawn in green, which the fill check tells apart from the red of an
        // error.
        assertTrue(log().stream().anyMatch(t -> t.getText().contains("was saved on the service") && t.getFill().equals(Color.GREEN)));

        // Counted after the first run, so the second run can be shown to add no file anywhere in
        // the store.
        long stored = storedRecords();
        log = synchronize();
        // split with limit -1 keeps trailing empty parts, so length minus 1 is the number of
        // occurrences; 11 is one per entry of KINDS.
        assertEquals(11, log.split("for synchronization. Done!", -1).length - 1, log);
        assertEquals(stored, storedRecords());
    }

    @Test
    void aRecordIsMarkedSynchronizedOnlyAfterTheServiceTookIt() throws Exception {
        logIn();
        cashRecord("T1-C-7");
        // A directory at the exact path of the record's XML file makes writing that file fail.
        Path obstacle = Files.createDirectories(LicensedInstall.storeDir.resolve("records/sync_cash_records/T1-C-7.xml"));
        clickOn("#startBtn");
        // The error dialog names the file that could not be written.
        assertTrue(LicensedInstall.answerDialog(this, "OK").contains("T1-C-7.xml"));
        assertTrue(log().stream().anyMatch(t -> t.getText().contains("There was an Error") && t.getFill().equals(Color.RED)));
        // The failed record keeps its 'false' flag, so it is sent again on the next run.
        assertEquals(1, LicensedInstall.count("cash_records", "synchronized = 'false'"));

        Files.delete(obstacle);
        // Stop is pressed after the failed run before Start is clicked again;
        // stopCancelsARunningSynchronization shows that Stop leaves Start enabled.
        clickOn("#stopBtn");
        synchronize();
        // The path that held the directory now holds the sent record as a regular file.
        assertTrue(Files.isRegularFile(obstacle));
        assertEquals(0, LicensedInstall.count("cash_records", "synchronized = 'false'"));
        // The error logged during the failure was itself sent on this run.
        assertEquals(0, LicensedInstall.count("fx_exceptions", "synchronized = 'false'"));
    }

    @Test
    void aRefusedSettingsDownloadLeavesTheLocalSettingsFile() throws Exception {
        logIn();
        UserDAO.currentAppUser.getBusiness().setId(2); // a business the service does not hold
        // Read before the run, so the comparison below proves the refused download left the file
        // unchanged.
        String settings = Files.readString(MainClass.resourceManager.getSettingsFile().toPath());
        clickOn("#startBtn");
        assertTrue(LicensedInstall.answerDialog(this, "OK").contains("holds no business"));
        assertEquals(settings, Files.readString(MainClass.resourceManager.getSettingsFile().toPath()));
    }

    @Test
    void stopCancelsARunningSynchronization() throws Exception {
        logIn();
        Button start = lookup("#startBtn").queryButton();
        Button stop = lookup("#stopBtn").queryButton();
        // Both fires run back to back in one FX-thread task, so Stop arrives while the run just
        // started is still going.
        interact(() -> {
            start.fire();
            stop.fire();
        });
        // The phrase is matched exactly as the program logs it, spelling included.
        waitForLog(10, "Synchroniztion stopped by user.");
        assertFalse(logText().contains("Synchronization Completed!"));
        // After a stop, Start is usable again and Stop is disabled.
        assertFalse(start.isDisabled());
        assertTrue(stop.isDisabled());
    }

    @Test
    void autoSyncCountsDownSynchronizesStartsAgainAndStopsWhenTurnedOff() throws Exception {
        logIn();
        Label time = lookup("#timeLabel").queryAs(Label.class);
        ComboBox<?> interval = lookup("#intervalCB").queryComboBox();
        // Turning auto sync on selects a one-minute interval by default and disables manual Start.
        clickOn("#autoSyncBtn");
        assertEquals("1 Minute", interval.getValue());
        assertTrue(lookup("#startBtn").queryButton().isDisabled());
        // A label starting "00:5" within 5 seconds shows the countdown began from one minute.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> time.getText().startsWith("00:5"));

        // 75 seconds cover the 60-second countdown plus the run itself.
        waitForLog(75, "Synchronization Completed!");
        // The activity logs written by the login were sent by this automatic run.
        assertEquals(0, LicensedInstall.count("activity_logs", "synchronized = 'false'"));
        // The countdown starting again from one minute shows auto sync re-armed after the run.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> time.getText().startsWith("00:5"));

        clickOn("#autoSyncBtn");
        // The pause gives the timer time to stop before the reset label and control states are
        // checked.
        WaitForAsyncUtils.sleep(1500, TimeUnit.MILLISECONDS);
        assertEquals("00:00", time.getText());
        assertTrue(interval.isDisabled());
        assertFalse(lookup("#startBtn").queryButton().isDisabled());
    }

    @Test
    void uploadDatabaseBackupSendsTheZipAndShowsTheServiceAnswer() throws Exception {
        logIn();
        interact(() -> lookup("#uploadDatabaseBtn").queryButton().fire());
        String answer = LicensedInstall.answerDialog(this, "OK");
        assertTrue(answer.contains("was received"), answer);
        // The file name lies between "backup " (7 characters, hence +7) and " of ". For example,
        // "backup x.zip of ..." yields "x.zip".
        String fileName = answer.substring(answer.indexOf("backup ") + 7, answer.indexOf(" of "));
        // The backup is looked for anywhere under the backups folder; orElseThrow fails the test
        // if none ends with that name.
        try (Stream<Path> backups = Files.walk(LicensedInstall.storeDir.resolve("backups"));
                ZipFile zip = new ZipFile(backups.filter(p -> p.endsWith(fileName)).findFirst().orElseThrow().toFile())) {
            assertTrue(zip.stream().anyMatch(entry -> entry.getName().contains("database")));
        }
    }

    @Test
    void updateDownloadsTheInstallerIntoUserHome() throws Exception {
        logIn();
        interact(() -> lookup("#updateBizBlockBtn").queryButton().fire());
        String url = MainClass.resourceManager.getDBProperties().getProperty("app_download.url");
        // The installer is saved in the user's home directory under the last path segment of
        // app_download.url.
        Path installer = Paths.get(System.getProperty("user.home"), url.substring(url.lastIndexOf('/') + 1));
        byte[] expected = Files.readAllBytes(Paths.get("stubs", "data", "installer.txt"));
        // The test waits until the file has the stub's full size, so its content is compared only
        // after the download is complete.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> Files.exists(installer)
                && Files.size(installer) == expected.length);
        assertEquals(new String(expected), Files.readString(installer));
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS,
                () -> lookup("#dbProgressLabel").queryAs(Label.class).getText().equals("Downloaded: " + expected.length + " bytes"));
        WaitForAsyncUtils.sleep(6, TimeUnit.SECONDS); // the program opens the installer 5 s after the download
    }

    /** A start that fails outside the FX thread (here: a second launch) reports through Swing dialogs. */
    @Test
    void failedStartWritesTheLogUploadsTheZipAndShowsTheReportId() throws Exception {
        LicensedInstall.layOut();
        FxToolkit.registerPrimaryStage();
        // main runs on its own thread because the failing start blocks on modal Swing dialogs
        // until closeSwingDialog answers them, in the order they appear.
        Thread start = new Thread(() -> MainClass.main(new String[0]));
        start.start();
        closeSwingDialog("BizBlock startup error");
        String report = closeSwingDialog("BizBlock startup report");
        // The join is bounded, so a start thread that never ends cannot hang the test.
        start.join(10000);
        assertTrue(report.contains("Report ID: SR-"), report);
        // The id runs from "SR-" to the end of the message; the uploaded report zip carries that
        // id as its name.
        String reportId = report.substring(report.indexOf("SR-")).trim();
        try (Stream<Path> reports = Files.walk(LicensedInstall.storeDir.resolve("reports"))) {
            assertTrue(reports.anyMatch(p -> p.getFileName().toString().equals(reportId + ".zip")));
        }
        // A startup error log must also be left locally, under the hidden program folder in the
        // user's home.
        try (Stream<Path> logs = Files.list(Paths.get(System.getProperty("user.home"), ".bizblock", "log", "error_logs"))) {
            assertTrue(logs.anyMatch(p -> p.getFileName().toString().startsWith("startup-")));
        }
    }

    /** Waits for the Swing message dialog of that title, returns its message and presses OK. */
    private static String closeSwingDialog(String title) throws Exception {
        // The dialog is polled for up to 30 seconds, because it appears only after the start fails
        // on another thread.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> swingDialog(title) != null);
        // The dialog's first content component is taken as its JOptionPane, from which both the
        // message and the answer are handled.
        JOptionPane pane = (JOptionPane) swingDialog(title).getContentPane().getComponent(0);
        Object message = pane.getMessage();
        // Setting the pane's value on the Swing thread closes the dialog as if OK were pressed,
        // which lets the blocked start thread go on.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        // An array message reports its first element; any other message is turned into a string.
        return message instanceof Object[] ? String.valueOf(((Object[]) message)[0]) : String.valueOf(message);
    }

    private static JDialog swingDialog(String title) {
        // Only a showing JDialog with exactly this title counts; anything else leaves the result
        // null.
        for (Window window : Window.getWindows())
            if (window.isShowing() && window instanceof JDialog && title.equals(((JDialog) window).getTitle()))
                return (JDialog) window;
        return null;
    }

    /** Whether some thread is in a method that the frame test picks. */
    private static boolean anyThreadIn(Predicate<StackTraceElement> frame) {
        // The stack frames of all live threads are flattened into one stream, so a single matching
        // frame anywhere is enough.
        return Thread.getAllStackTraces().values().stream().flatMap(Stream::of).anyMatch(frame);
    }

    /** A shop photo makes the zipping long enough to press Cancel during it. */
    @Test
    void cancelWhileZippingStartsNoUpload() throws Exception {
        logIn();
        // 32 << 20 is 33,554,432 bytes of seeded random data, which compresses poorly, so zipping
        // the program folder takes long enough to cancel.
        byte[] photo = new byte[32 << 20];
        new Random(7).nextBytes(photo);
        Files.write(Paths.get(MainClass.resourceManager.getAppSystemDirectory(), "images", "shop.jpg"), photo);
        Path zip = Paths.get(System.getProperty("user.home"), ".bizblock.zip");
        Platform.runLater(() -> lookup("#uploadDatabaseBtn").queryButton().fire());
        // The zip file appearing in the home directory shows zipping has begun, the moment at
        // which Cancel must be pressed.
        WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> Files.exists(zip));
        Platform.runLater(() -> lookup("Cancel").queryButton().fire());
        // The wait is expected to time out: for 5 seconds no thread may be running
        // UploadDatabaseTask code, so no upload started.
        assertThrows(TimeoutException.class, () -> WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS,
                () -> anyThreadIn(frame -> frame.getClassName().equals(UploadDatabaseTask.class.getName()))));
    }

    /** An update the service does not publish: the download fails and the progress poll ends. */
    @Test
    void aFailedUpdateDownloadStopsPollingItsProgress() throws Exception {
        logIn();
        Properties settings = MainClass.resourceManager.getDBProperties();
        // Appending "_2" points the download at a file the service does not publish, so the
        // download must fail.
        settings.setProperty("app_download.url", settings.getProperty("app_download.url") + "_2");
        interact(() -> lookup("#updateBizBlockBtn").queryButton().fire());
        // The progress poll is found as a call frame in a nested class of MainSceneController; the
        // test passes once no thread shows such a frame.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !anyThreadIn(frame -> frame.getMethodName().equals("call")
                && frame.getClassName().startsWith(MainSceneController.class.getName() + "$")));
    }
}
