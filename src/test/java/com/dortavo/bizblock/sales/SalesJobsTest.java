/*
 * Drives the Sales tab and its New, Edit, Add Record, reason and approval dialogs through TestFX.
 * It then checks the stored sales lines, invoices, invoice history, customer debt, stock levels
 * and activity logs, and the HTML and PDF output. Setup lays out a licensed install, writes the
 * service settings with a 10 percent tax, loads the stub product list, and stores customer Ama
 * Mensah owing 100. Helpers find windows by exact title, scope node lookups to one window or to
 * the Sales tab, and set fields on the FX thread with interact. Cashier tests go through the
 * invoice-approval service: its pending requests are read from property files and decided through
 * LicensedInstall.
 */
package com.dortavo.bizblock.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortavo.bizblock.LicensedInstall;
import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.customers.Customer;
import com.dortavo.bizblock.customers.CustomerDAO;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.security.AppDAO;
import com.dortavo.bizblock.security.Digester;
import com.dortavo.bizblock.settings.Settings;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.StringManipulator;
import com.thoughtworks.xstream.XStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import webservice.WebServiceStandIn;

/** Jobs 14 to 18 and 27: the Sales tab of the main window and its dialogs, behind the licence. */
class SalesJobsTest extends FxRobot {

    private static final String WATER = "Mineral Water 500ml";
    /**
     * Window titles of the sales dialogs, matched exactly by enter and showing.
     */
    private static final String NEW_SALE = "Add new sales records";
    private static final String EDIT_SALE = "Edit sales records";

    @BeforeEach
    void install() throws Exception {
        LicensedInstall.layOut();
        // The settings the service holds, with a tax of 10 percent
        Settings settings = AppDAO.deserializeSettingsObject(Files.readString(Paths.get("stubs", "data", "settings.xml")));
        // The 10 percent tax underlies every expected total in this class, e.g. 136 + 13.60 =
        // 149.60.
        settings.setTaxPercent(10);
        Files.writeString(MainClass.resourceManager.getSettingsFile().toPath(), new XStream().toXML(settings));
        // The inventory as a synchronization stores it
        XStream xStream = new XStream();
        // XStream refuses to build types it has not been allowed, so the wildcard admits the
        // program's own classes named in products.xml.
        xStream.allowTypesByWildcard(new String[] { "com.dortavo.bizblock.**" });
        for (Object product : (List<?>) xStream.fromXML(Paths.get("stubs", "data", "products.xml").toFile())) {
            InventoryDAO.insertProduct((ProductRecord) product);
        }
        Customer customer = new Customer();
        customer.setCustomerId("T1-CUST01");
        customer.setBusinessId(1);
        customer.setFullName("Ama Mensah");
        customer.setAddress("2 Beach Road");
        customer.setPhoneNumber("0244111111");
        // A starting debt of 100 lets the tests tell a sale's unpaid balance apart from the debt
        // the customer already had.
        customer.setDebt(100);
        customer.setMaxDebt(50000);
        customer.setStatus("New");
        customer.setDateTime(new Date());
        CustomerDAO.insertCustomerOnDesktop(customer);
    }

    @AfterEach
    void close() throws Exception {
        LicensedInstall.closeWindows();
    }

    /** The first value of a query of ? parameters. */
    static Object value(String sql, Object... values) throws Exception {
        // Opens a new connection on each call and binds parameters in order from index 1. It
        // returns only the first column of the first row, or null when the query yields no rows.
        try (Connection conn = new DBConfiguration().getDatabaseConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /** Current quantity of a unit level (0 the top one) of a product. */
    static double stock(int productId, int level) throws Exception {
        // Level indexes the product's unit list from the top unit downward.
        return InventoryDAO.getProduct(1, productId).getUnits().get(level).getCurrentQuantity();
    }

    /** Waits for the window of that title and gives its root. */
    private Node enter(String title) throws Exception {
        // Polls for up to 10 seconds until a Stage of exactly that title shows, then returns its
        // scene root for scoped lookups.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> showing(title));
        return window(title).getScene().getRoot();
    }

    private boolean showing(String title) {
        // Only Stages carry titles, so other kinds of window are skipped.
        return listTargetWindows().stream().anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()));
    }

    private <T extends Node> T in(Node root, String query) {
        return from(root).lookup(query).query();
    }

    private void set(Node root, String query, String text) {
        TextField field = in(root, query);
        // Sets the text on the FX thread through interact, which waits for FX events to settle.
        // The field changes without keyboard focus, so no suggestion popup opens.
        interact(() -> field.setText(text));
    }

    private void select(Node root, String query, int index) {
        ComboBox<?> comboBox = in(root, query);
        // Selects by position; the tests use index 0 for the first unit or payment method and
        // index 1 for the second.
        interact(() -> comboBox.getSelectionModel().select(index));
    }

    /** Adds an item to the sales dialog by its description: unit level, quantity. */
    private void addByDescription(Node dialog, String description, int level, String quantity) throws Exception {
        // Each click on addRecordBtn opens a fresh Add Record window, which is found by title
        // before its fields are set.
        clickOn(this.<Node>in(dialog, "#addRecordBtn"));
        Node add = enter("Add Record");
        set(add, "#descriptionTF", description);
        select(add, "#unitCB", level);
        set(add, "#quantityTF", quantity);
        clickOn(this.<Node>in(add, "#addBtn"));
    }

    /** Waits for the reason prompt, types the reason and presses OK. */
    private void giveReason(String reason) throws Exception {
        // The reason prompt is recognised by the text field inside a dialog pane.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup(".dialog-pane .text-field").tryQuery().isPresent());
        interact(() -> lookup(".dialog-pane .text-field").queryAs(TextField.class).setText(reason));
        LicensedInstall.answerDialog(this, "OK");
    }

    /** A sale from the Sales tab: crates of water by description, paid in full, no customer. */
    private void sellWater(String crates) throws Exception {
        clickOn(sales("#newRecordBtn"));
        Node dialog = enter(NEW_SALE);
        addByDescription(dialog, WATER, 0, crates);
        select(dialog, "#paymentMethodCB", 0);
        clickOn(this.<Node>in(dialog, "#saveAndPrintBtn"));
        // Paid in full with no customer, so the test only waits for the dialog to close before
        // going on.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !showing(NEW_SALE));
    }

    private TableView<SalesRecord> salesTable() {
        return lookup("#salesTable").queryAs(TableView.class);
    }

    /** A node of the Sales tab (the other tabs hold buttons of the same ids). */
    private Node sales(String query) {
        // Lookups start from the table's parent, so same-id buttons on other tabs are never
        // matched.
        return from(salesTable().getParent()).lookup(query).query();
    }

    /** Selects the sales line of that description once the Sales tab shows it. */
    private void selectLine(String description) throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS,
                () -> salesTable().getItems().stream().anyMatch(r -> description.equals(r.getDescription())));
        // Clicks the table cell that shows the description, which selects its row.
        clickOn(from(salesTable()).lookup(description).<Node>query());
    }

    /** A sales line stored as a new sale stores it. */
    private static void storedLine(String serial, String description, double quantity, double price, Date when) throws Exception {
        SalesRecord line = new SalesRecord();
        line.setSerialNumber(serial);
        line.setBusinessId(1);
        line.setInvoiceNumber("T1-S-" + serial);
        line.setTransactionDescription(description);
        line.setUnit("Crates");
        line.setQuantity(quantity);
        line.setSalesPrice(price);
        // The line total is quantity times price, e.g. 2 × 68 = 136.
        line.setQuantityPrice(quantity * price);
        line.setStaffId(LicensedInstall.OWNER);
        line.setDateTimeCreated(when);
        SalesDAO.insertNewSalesRecord(line);
    }

    @Test
    void salesTabShowsTheDaysLinesWithGrandTotalCountAndSearch() throws Exception {
        // Two lines dated today total 136 + 74 = 210; the third is dated a day back and stays
        // hidden until that date is picked.
        storedLine("1", WATER, 2, 68, new Date());
        storedLine("2", "Mineral Water 1.5L", 1, 74, new Date());
        storedLine("3", "Orange Juice 1L", 1, 90, new Date(System.currentTimeMillis() - 86400000L));
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("Sales");
        assertEquals(List.of(WATER, "Mineral Water 1.5L"), salesTable().getItems().stream().map(SalesRecord::getDescription).toList());
        assertEquals("Grand Total: " + StringManipulator.formatCurrencyValue(210.0), this.<TextField>in(salesTable().getParent(), "#grandTotalTF").getText());
        assertEquals("2 Records", this.<TextField>in(salesTable().getParent(), "#recordsCountTF").getText());
        // Lowercase "1.5l" still matches "1.5L", so the search ignores case.
        clickOn(sales("#searchProductTF")).write("1.5l");
        assertEquals(1, salesTable().getItems().size());
        DatePicker day = (DatePicker) sales("#datePicker");
        // Picking yesterday replaces the list with that day's single line, and the count text
        // switches to the singular "Record".
        interact(() -> day.setValue(LocalDate.now().minusDays(1)));
        assertEquals("Orange Juice 1L", salesTable().getItems().get(0).getDescription());
        assertEquals("1 Record", this.<TextField>in(salesTable().getParent(), "#recordsCountTF").getText());
    }

    @Test
    void newSaleByDescriptionAndBarcodeStoresLinesInvoiceDebtStockAndTheHtmlInvoice() throws Exception {
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("Sales");
        clickOn(sales("#newRecordBtn"));
        Node dialog = enter(NEW_SALE);
        addByDescription(dialog, WATER, 0, "2");
        // By barcode: one bottle of the 1.5L water is added at once, and a new item dialog opens
        clickOn(this.<Node>in(dialog, "#addRecordBtn"));
        // Scanning the barcode adds one bottle at once and opens a fresh Add Record window, which
        // is then cancelled.
        clickOn(this.<Node>in(enter("Add Record"), "#barcodeTF")).write("6000000000002");
        clickOn(this.<Node>in(enter("Add Record"), "#cancelBtn"));
        // 136 + 6.50 and 10 percent tax
        assertEquals(156.75, Double.parseDouble(this.<TextField>in(dialog, "#totalPriceTF").getText()), 1e-9);
        // Typed while the name field has no focus, so that no suggestion list covers the dialog
        set(dialog, "#customerNameTF", "Ama Mensah");
        set(dialog, "#discountTF", "6.75");
        set(dialog, "#amountPaidTF", "100");
        // The balance is total less discount less payment: 156.75 − 6.75 − 100 = 50.
        assertEquals("50.0", this.<TextField>in(dialog, "#balanceTF").getText());
        select(dialog, "#paymentMethodCB", 0);
        clickOn(this.<Node>in(dialog, "#saveAndPrintBtn"));
        assertTrue(LicensedInstall.answerDialog(this, "OK").contains("new balance is: "));

        // T1-S-1 is the first sale's invoice number, holding one sales line per item.
        assertEquals(2, LicensedInstall.count("sales_records", "invoiceNumber = ?", "T1-S-1"));
        assertEquals(1, LicensedInstall.count("invoice_records", "invoiceNumber = ? AND totalPrice = 156.75 AND discount = 6.75"
                + " AND amountPaid = 100 AND balance = 50 AND modeOfPayment = 'Cash' AND customerName = 'Ama Mensah'", "T1-S-1"));
        // The tax is 10 percent of 136 + 6.50 = 142.50, which is 14.25, stored on the invoice.
        assertEquals(14.25, (Double) value("SELECT tax FROM invoice_records"), 1e-9);
        // Ama's earlier 100 plus the 50 left unpaid gives 150, also recorded as the balance in her
        // debt history.
        assertEquals(150.0, (Double) value("SELECT debt FROM customers WHERE customerId = 'T1-CUST01'"));
        assertEquals(1, LicensedInstall.count("debt_history", "invoiceNo = ? AND balance = 150", "T1-S-1"));
        // Two crates sold leave 2 at the top level of product 1, and the single bottle leaves none
        // at level 1 of product 2.
        assertEquals(2.0, stock(1, 0));
        assertEquals(0.0, stock(2, 1));
        // The LIKE pattern matches any log entry whose details begin with the invoice's creation
        // text.
        assertEquals(1, LicensedInstall.count("activity_logs", "details LIKE ?", "Created invoice 'T1-S-1'%"));
        String html = Files.readString(Paths.get(MainClass.resourceManager.getInvoicesDirectory(), "T1-S-1.html"));
        assertTrue(html.contains(WATER) && html.contains("Mineral Water 1.5L"));
        // The Sales tab shows the two lines at once
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> salesTable().getItems().size() == 2);
    }

    @Test
    void editSaleReplacesLinesReconcilesStockAndDebtOnceAndRemovingEveryItemDeletesIt() throws Exception {
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("Sales");
        clickOn(sales("#newRecordBtn"));
        Node dialog = enter(NEW_SALE);
        addByDescription(dialog, WATER, 0, "2");
        addByDescription(dialog, "Mineral Water 1.5L", 1, "1");
        set(dialog, "#customerNameTF", "Ama Mensah");
        set(dialog, "#amountPaidTF", "106.75");
        select(dialog, "#paymentMethodCB", 0);
        clickOn(this.<Node>in(dialog, "#saveAndPrintBtn"));
        LicensedInstall.answerDialog(this, "OK");
        // 156.75 − 106.75 = 50 is owed on the sale, which takes Ama's 100 to 150.
        assertEquals(150.0, (Double) value("SELECT debt FROM customers"));

        // The 1.5L bottle is taken off and 30 of the new total (136 + 13.60 tax) stays owed
        selectLine("Mineral Water 1.5L");
        clickOn(sales("#editRecordBtn"));
        Node edit = enter(EDIT_SALE);
        TableView<?> items = in(edit, "#salesItemsTable");
        // Row 1 is the bottle, the second item added.
        interact(() -> items.getSelectionModel().select(1));
        clickOn(this.<Node>in(edit, "#removeRecordBtn"));
        set(edit, "#amountPaidTF", "119.6");
        clickOn(this.<Node>in(edit, "#saveAndPrintBtn"));
        giveReason("One bottle was returned");
        assertTrue(LicensedInstall.answerDialog(this, "OK").contains("new balance is: "));
        // Only the crate line remains; the history row keeps the old total of 156.75 and the
        // reason given.
        assertEquals(1, LicensedInstall.count("sales_records", "invoiceNumber = 'T1-S-1'"));
        assertEquals(1, LicensedInstall.count("invoice_history", "actionType = 'EDIT' AND reason = ? AND beforeTotal = 156.75",
                "One bottle was returned"));
        assertEquals(2.0, stock(1, 0));
        // The returned bottle is back at level 1, while the crates stay at 2.
        assertEquals(1.0, stock(2, 1));
        // 100 before the sale, 50 owed on it, then 30 instead of the 50
        assertEquals(130.0, (Double) value("SELECT debt FROM customers"));

        selectLine(WATER);
        clickOn(sales("#editRecordBtn"));
        edit = enter(EDIT_SALE);
        TableView<?> rest = in(edit, "#salesItemsTable");
        // Removing the last item and saving deletes the invoice and its lines, returns both crates
        // (2 + 2 = 4), and takes the remaining 30 off the debt, back to 100.
        interact(() -> rest.getSelectionModel().select(0));
        clickOn(this.<Node>in(edit, "#removeRecordBtn"));
        clickOn(this.<Node>in(edit, "#saveAndPrintBtn"));
        giveReason("Sold by mistake");
        assertEquals(0, LicensedInstall.count("invoice_records", null));
        assertEquals(0, LicensedInstall.count("sales_records", null));
        assertEquals(4.0, stock(1, 0));
        assertEquals(100.0, (Double) value("SELECT debt FROM customers"));
    }

    @Test
    void deleteButtonDeletesTheLineAndItsInvoiceAndRestoresTheStock() throws Exception {
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("Sales");
        sellWater("1");
        // The deletion below restores the count to 4, so one crate was taken from 4.
        assertEquals(3.0, stock(1, 0));
        selectLine(WATER);
        clickOn(sales("#deleteBtn"));
        giveReason("Rung up twice");
        // The reason is asked before the confirmation, and OK confirms the deletion.
        assertTrue(LicensedInstall.answerDialog(this, "OK").startsWith("Are you sure you want to delete"));
        assertEquals(0, LicensedInstall.count("sales_records", null));
        assertEquals(0, LicensedInstall.count("invoice_records", null));
        assertEquals(4.0, stock(1, 0));
        // The log entry ends with the reason given.
        assertEquals(1, LicensedInstall.count("activity_logs", "details LIKE ?", "%Reason: Rung up twice"));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> salesTable().getItems().isEmpty());
    }

    /** Types text with the keyboard (the system's file dialog is no JavaFX window). */
    private static void typeKeys(String text) throws Exception {
        // Presses and releases each character as its own extended key code, with a 20 ms delay
        // between events.
        java.awt.Robot keyboard = new java.awt.Robot();
        keyboard.setAutoDelay(20);
        for (char c : text.toCharArray()) {
            int key = java.awt.event.KeyEvent.getExtendedKeyCodeForChar(c);
            keyboard.keyPress(key);
            keyboard.keyRelease(key);
        }
    }

    @Test
    void exportWritesTheDaysLinesWithTheirTotalsToPdf() throws Exception {
        storedLine("1", WATER, 2, 68, new Date());
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("Sales");
        clickOn(sales("#exportButton"));
        // The save dialog is the system's (GTK) one: under Xvfb with no window manager it gets the
        // keyboard only once given the focus.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> new ProcessBuilder("xdotool", "search", "--name",
                "Save as PDF", "windowfocus", "--sync").start().waitFor() == 0);
        // The path is typed into the save dialog, and the newline confirms it.
        Path pdf = Paths.get(System.getProperty("user.home"), "sales.pdf");
        typeKeys(pdf + "\n");
        // Waits up to 20 seconds for a follow-up dialog button attached to a scene, which is
        // answered No.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup(".dialog-pane .button").tryQuery().map(b -> b.getScene() != null).orElse(false));
        LicensedInstall.answerDialog(this, "No");
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            // One row holding unit, description, price, line total and staff, as the PDF text
            // extracts them.
            assertTrue(new PDFTextStripper().getText(document).contains("Crates " + WATER + " N68 N136 owner"));
        }
    }

    /** Logs in as a Cashier stored the way the login stores the service's users. */
    private void logInAsCashier() throws Exception {
        User cashier = new User();
        cashier.setUserName("till");
        cashier.setName("Till Cashier");
        cashier.setUserType("Cashier");
        cashier.setBusiness(LicensedInstall.business);
        cashier.setEmail("till@shop.test");
        cashier.setPrivileges(new String[0]);
        cashier.setDateTimeCreated(new Date());
        // createAccount gets the digest of the password, while logIn types the plain one.
        UserDAO.createAccount(cashier, new Digester().doDigest("till-pass"));
        LicensedInstall.logIn(this, "till", "till-pass");
        clickOn("Sales");
    }

    /** The newest approval request of that invoice the stand-in holds as PENDING, or null. */
    private static Long pendingRequest(String invoiceNumber) throws Exception {
        Long newest = null;
        // Each file under storeDir/approvals is one request stored as properties; requests for
        // other invoices, or with any status but PENDING, are skipped.
        try (var files = Files.list(LicensedInstall.storeDir.resolve("approvals"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Properties request = new Properties();
                try (var in = Files.newBufferedReader(file)) {
                    request.load(in);
                }
                long id = Long.parseLong(request.getProperty("requestId"));
                // The largest requestId wins among the matches, so the newest pending request is
                // the one decided.
                if (invoiceNumber.equals(request.getProperty("invoiceNumber")) && "PENDING".equals(request.getProperty("status"))
                        && (newest == null || id > newest)) {
                    newest = id;
                }
            }
        }
        return newest;
    }

    /** The business owner's decision on the invoice's pending request, given to the stand-in. */
    private void ownerDecides(String invoiceNumber, String decision) throws Exception {
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> pendingRequest(invoiceNumber) != null);
        // pendingRequest is read again here, since the wait above only showed that one exists.
        LicensedInstall.standIn().decide(pendingRequest(invoiceNumber), decision);
        // The program learns the decision at its next poll, then closes its waiting notice
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup(".dialog-pane").queryAllAs(DialogPane.class).stream()
                .noneMatch(pane -> pane.getContentText().startsWith("Your request was sent")));
    }

    @Test
    void cashiersEditGoesOnOnceTheOwnerApproves() throws Exception {
        logInAsCashier();
        sellWater("2");
        selectLine(WATER);
        clickOn(sales("#editRecordBtn"));
        Node edit = enter(EDIT_SALE);
        // Index 1 is the second payment method, checked below as Mobile Money.
        select(edit, "#paymentMethodCB", 1);
        clickOn(this.<Node>in(edit, "#saveAndPrintBtn"));
        giveReason("Paid by mobile money");
        // The cashier's edit waits on the owner, so the history and payment mode are checked only
        // after approval.
        ownerDecides("T1-S-1", "approve");
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !showing(EDIT_SALE));
        assertEquals(1, LicensedInstall.count("invoice_history", "actionType = 'EDIT' AND userName = 'till'"));
        assertEquals("Mobile Money", value("SELECT modeOfPayment FROM invoice_records"));
        // The waiting notice is gone
        assertTrue(lookup(".dialog-pane").tryQuery().isEmpty());
    }

    @Test
    void cashiersDeleteStopsWhenTheOwnerRejectsAndGoesOnWhenNoApprovalIsRequired() throws Exception {
        logInAsCashier();
        sellWater("1");
        selectLine(WATER);
        clickOn(sales("#deleteBtn"));
        giveReason("Rung up twice");
        ownerDecides("T1-S-1", "reject");
        // A rejection leaves the sale and its line in place.
        assertEquals("The invoice deletion request was rejected.", LicensedInstall.answerDialog(this, "OK"));
        assertEquals(1, LicensedInstall.count("sales_records", null));

        // A service whose business settings need no approval
        Path data = Files.createTempDirectory("bizblock-data");
        // Copies the stub data with the approval flag switched to false, so a service started on
        // it asks no approval.
        for (String name : new String[] { "settings.xml", "payment-methods.xml", "categories.xml", "products.xml", "users.xml" }) {
            Files.writeString(data.resolve(name), Files.readString(Paths.get("stubs", "data", name))
                    .replace("<requireCashierInvoiceApproval>true", "<requireCashierInvoiceApproval>false"));
        }
        // Port 0 lets the service take a free port, which is read back through port().
        WebServiceStandIn service = WebServiceStandIn.start(0, data, Files.createTempDirectory("bizblock-store"));
        try {
            // Pointing the approval URL at the new service at run time makes the next delete use
            // it without logging in again.
            MainClass.resourceManager.getDBProperties().setProperty("invoice_approval.url",
                    "http://localhost:" + service.port() + "/bizblock/invoice_approval");
            clickOn(sales("#deleteBtn"));
            giveReason("Rung up twice");
            assertTrue(LicensedInstall.answerDialog(this, "OK").startsWith("Are you sure you want to delete"));
            assertEquals(0, LicensedInstall.count("sales_records", null));
        } finally {
            service.stop();
        }
    }

    @Test
    void quantityTypedAfterTheDescriptionNoLongerNamesAProductRaisesNoError() throws Exception {
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("Sales");
        clickOn(sales("#newRecordBtn"));
        clickOn(this.<Node>in(enter(NEW_SALE), "#addRecordBtn"));
        Node add = enter("Add Record");
        set(add, "#descriptionTF", WATER);
        select(add, "#unitCB", 0);
        // What the FX thread's listeners throw
        List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A one-element array lets the lambda hand the FX thread's previous handler back out; the
        // collecting handler is installed on the FX thread, where the listeners run.
        Thread.UncaughtExceptionHandler[] before = new Thread.UncaughtExceptionHandler[1];
        interact(() -> {
            before[0] = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e));
        });
        set(add, "#descriptionTF", "Mineral Water");
        set(add, "#quantityTF", "3");
        // Puts the previous handler back, so exceptions after this point are handled as before.
        interact(() -> Thread.currentThread().setUncaughtExceptionHandler(before[0]));
        // Changing the description to text that names no product, then typing a quantity, must
        // throw nothing on the FX thread.
        assertEquals(List.of(), thrown);
    }

    @Test
    void aRefusedNewSaleCanBeCorrectedAndSaved() throws Exception {
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("Sales");
        clickOn(sales("#newRecordBtn"));
        Node dialog = enter(NEW_SALE);
        addByDescription(dialog, WATER, 0, "1");
        set(dialog, "#customerNameTF", "Kofi Boateng");
        set(dialog, "#amountPaidTF", "50");
        // One crate costs 68 + 6.80 = 74.80; paying 50 would leave a debt on a customer who is not
        // on record, which is refused.
        select(dialog, "#paymentMethodCB", 0);
        clickOn(this.<Node>in(dialog, "#saveAndPrintBtn"));
        assertEquals("New customer cannot have a debt balance.", LicensedInstall.answerDialog(this, "OK"));
        set(dialog, "#amountPaidTF", this.<TextField>in(dialog, "#totalPriceTF").getText());
        // Paying the full total leaves no balance, so the same still-open dialog now saves.
        clickOn(this.<Node>in(dialog, "#saveAndPrintBtn"));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !showing(NEW_SALE));
        assertEquals(1, LicensedInstall.count("invoice_records", "customerName = 'Kofi Boateng'"));
    }

    @Test
    void anOverLongEditReasonIsAskedForAgain() throws Exception {
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("Sales");
        sellWater("1");
        selectLine(WATER);
        clickOn(sales("#editRecordBtn"));
        Node edit = enter(EDIT_SALE);
        select(edit, "#paymentMethodCB", 1);
        clickOn(this.<Node>in(edit, "#saveAndPrintBtn"));
        // 22 characters × 50 = 1100; the overlong reason is refused with a dialog, and the edit
        // window stays open for a second try.
        giveReason("Paid by mobile money. ".repeat(50));
        LicensedInstall.answerDialog(this, "OK");
        clickOn(this.<Node>in(edit, "#saveAndPrintBtn"));
        giveReason("Paid by mobile money");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !showing(EDIT_SALE));
        assertEquals("Mobile Money", value("SELECT modeOfPayment FROM invoice_records"));
    }

    /** A sale of a crate of water to Ama Mensah with that amount paid. */
    private void sellWaterToAma(String paid) throws Exception {
        clickOn(sales("#newRecordBtn"));
        Node dialog = enter(NEW_SALE);
        addByDescription(dialog, WATER, 0, "1");
        set(dialog, "#customerNameTF", "Ama Mensah");
        set(dialog, "#amountPaidTF", paid);
        select(dialog, "#paymentMethodCB", 0);
        clickOn(this.<Node>in(dialog, "#saveAndPrintBtn"));
        // A part payment may bring up a balance dialog instead of closing at once, so the helper
        // waits for either case and answers any dialog.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !showing(NEW_SALE) || lookup(".dialog-pane").tryQuery().isPresent());
        if (lookup(".dialog-pane").tryQuery().isPresent()) {
            LicensedInstall.answerDialog(this, "OK");
        }
        selectLine(WATER);
        clickOn(sales("#editRecordBtn"));
    }

    @Test
    void editGivingTheBalanceToANewCustomerIsRefusedBeforeAnythingChanges() throws Exception {
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("Sales");
        sellWaterToAma("50");
        Node edit = enter(EDIT_SALE);
        set(edit, "#customerNameTF", "Kofi Boateng");
        clickOn(this.<Node>in(edit, "#saveAndPrintBtn"));
        giveReason("Sold to Kofi");
        assertEquals("New customer cannot have a debt balance.", LicensedInstall.answerDialog(this, "OK"));
        // 74.80 − 50 = 24.80 was owed, so Ama's debt stays 124.80 and the invoice keeps her name
        // after the refused edit.
        assertEquals(124.8, (Double) value("SELECT debt FROM customers WHERE customerId = 'T1-CUST01'"), 1e-9);
        assertEquals("Ama Mensah", value("SELECT customerName FROM invoice_records"));
    }

    @Test
    void editOfAnOverpaidSaleLeavesTheCustomersDebt() throws Exception {
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("Sales");
        sellWaterToAma("100");
        Node edit = enter(EDIT_SALE);
        select(edit, "#paymentMethodCB", 1);
        clickOn(this.<Node>in(edit, "#saveAndPrintBtn"));
        giveReason("Paid by mobile money");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !showing(EDIT_SALE));
        // Paying 100 for 74.80 leaves nothing owed, so the edit must leave the debt at 100.
        assertEquals(100.0, (Double) value("SELECT debt FROM customers WHERE customerId = 'T1-CUST01'"), 1e-9);
    }
}
