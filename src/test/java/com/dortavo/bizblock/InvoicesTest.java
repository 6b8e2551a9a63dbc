/*
 * Drives the Invoices tab through voucher sales made in the sales dialog, then checks invoices,
 * stock, customer debt and history rows through the DAOs and row counts. Each test starts on a
 * fresh install holding the copied settings file, the products from the XML file, one customer and
 * a login as the owner, with the Invoices tab open. newVoucher types the number and then fills,
 * saves and closes the sales dialog, and select waits for the tab to list an invoice before
 * clicking it. Stock starts at four crates of water and one crate sells for 68.0, from which the
 * totals, crate counts and debts below follow.
 */
package com.dortavo.bizblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortavo.bizblock.customers.Customer;
import com.dortavo.bizblock.customers.CustomerDAO;
import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.invoices.InvoiceDAO;
import com.dortavo.bizblock.util.StringManipulator;
import com.thoughtworks.xstream.XStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;
import javafx.geometry.Point2D;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/** Jobs 19 to 26: the Invoices tab of the main window, behind the licence. */
class InvoicesTest extends FxRobot {

    private static final String WATER = "Mineral Water 500ml";

    @BeforeEach
    void install() throws Exception {
        LicensedInstall.layOut();
        // The settings and the inventory the service holds, stored as a synchronization stores them.
        Files.copy(Paths.get("stubs", "data", "settings.xml"),
                MainClass.resourceManager.getSettingsFile().toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        XStream xStream = new XStream();
        xStream.allowTypesByWildcard(new String[] {"com.dortavo.bizblock.**"});
        for (Object product : (List<?>) xStream.fromXML(Paths.get("stubs", "data", "products.xml").toFile())) {
            InventoryDAO.insertProduct((ProductRecord) product);
        }
        Customer customer = new Customer();
        customer.setCustomerId("T1-C-1");
        customer.setBusinessId(1);
        customer.setFullName("Ama Mensah");
        customer.setAddress("2 Beach Road");
        customer.setPhoneNumber("0244111111");
        customer.setStatus("New");
        // A debt ceiling of 50000 leaves room for the debts the void and delete tests run up.
        customer.setMaxDebt(50000.0);
        customer.setDateTime(new Date());
        CustomerDAO.insertCustomerOnDesktop(customer);
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
        clickOn("Invoices");
    }

    @AfterEach
    void close() throws Exception {
        LicensedInstall.closeWindows();
    }

    /** Crates of the water product in stock. */
    private static double crates() throws Exception {
        return InventoryDAO.getProduct(1, 1).getUnitStructure().getCurrentQuantity();
    }

    private void set(String id, String text) {
        // Sets the text on the FX thread instead of typing, so any text already in the field is
        // replaced.
        interact(() -> lookup(id).queryAs(TextField.class).setText(text));
    }

    /** Fills the open sales dialog with crates of water, a customer and the amount paid. */
    private void fillSale(int crates, String customer, String paid) {
        clickOn("#addRecordBtn");
        set("#descriptionTF", WATER);
        // The first unit is the one counted as a crate in the totals and stock below.
        interact(() -> lookup("#unitCB").queryAs(ComboBox.class).getSelectionModel().select(0));
        set("#quantityTF", String.valueOf(crates));
        clickOn("#addBtn");
        if (customer != null) {
            set("#customerNameTF", customer);
        }
        interact(() -> lookup("#paymentMethodCB").queryAs(ComboBox.class).getSelectionModel().select(0));
        if (paid != null) {
            set("#amountPaidTF", paid);
        }
    }

    /** Saves the open sales dialog; where no browser can open the invoice the program says so. */
    private void save() throws Exception {
        clickOn("#saveAndPrintBtn");
        settle();
    }

    private void settle() throws Exception {
        // Every dialog shown after saving, such as the notice that no browser can open the
        // invoice, is answered OK until none is left.
        while (lookup(".dialog-pane").tryQuery().isPresent()) {
            LicensedInstall.answerDialog(this, "OK");
        }
        // If the save button is still there the sales dialog stayed open, so it is cancelled to
        // leave the tab in front.
        if (lookup("#saveAndPrintBtn").tryQuery().isPresent()) {
            clickOn("#cancelBtn");
        }
    }

    private void newVoucher(String number, int crates, String customer, String paid) throws Exception {
        clickOn("New Voucher Invoice");
        set("#invoiceNoTF", number);
        fillSale(crates, customer, paid);
        save();
    }

    private TableView<Invoice> table() {
        return lookup("#invoiceTable").queryAs(TableView.class);
    }

    /** Selects the invoice of that number in the Invoices tab, once the tab shows it. */
    private void select(String number) throws Exception {
        // The tab reloads its table in the background, so the invoice is awaited for up to ten
        // seconds; clickOn then clicks the node showing that number.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS,
                () -> table().getItems().stream().anyMatch(i -> i.getInvoiceNo().equals(number)));
        clickOn(number);
    }

    @Test
    void invoicesTabShowsTheDayWithVoidedShadedAndLeftOutOfTheTotal() throws Exception {
        LicensedInstall.storeInvoice("T1-S-1", 100.0, new Date());
        LicensedInstall.storeInvoice("T1-S-2", 50.0, new Date());
        InvoiceDAO.voidInvoice(1, "T1-S-2", new Date(), "wrong customer");
        // 86400000 ms is 24 hours, so this invoice is dated the day before and must stay out of
        // the day's list.
        LicensedInstall.storeInvoice("T1-S-3", 70.0, new Date(System.currentTimeMillis() - 86400000L));
        // The tab reloads its table when it is chosen again.
        clickOn("Sales");
        clickOn("Invoices");
        // Two rows, not three, shows the older invoice is left out; waiting for FX events lets the
        // total and count fields catch up.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> table().getItems().size() == 2);
        WaitForAsyncUtils.waitForFxEvents();
        // 100.0 because the voided 50.0 invoice is listed but not added.
        assertEquals("Grand Total: " + StringManipulator.formatCurrencyValue(100.0),
                lookup("#grandTotalTF").queryAs(TextField.class).getText());
        assertEquals("2 Records", lookup("#recordsCountTF").queryAs(TextField.class).getText());
        TableRow<?> voided = from(table()).lookup(".table-row-cell").queryAllAs(TableRow.class).stream()
                .filter(r -> r.getItem() != null && ((Invoice) r.getItem()).isVoided()).findFirst().orElseThrow();
        // The voided row is found by its item, since row order is not checked, and its inline
        // style must set a background colour.
        assertTrue(voided.getStyle().contains("-fx-background-color"));
        clickOn("#searchInvoiceTF").write("S-1");
        assertEquals(1, table().getItems().size());
    }

    @Test
    void newVoucherInvoiceTakesTheTypedNumberAndRefusesADuplicate() throws Exception {
        newVoucher("V-100", 1, null, null);
        Invoice invoice = InvoiceDAO.getInvoice(1, "V-100");
        assertTrue(invoice.isVoucher());
        // One crate sells for 68.0 and stock falls from 4 to 3.
        assertEquals(68.0, invoice.getTotalAmount());
        assertEquals(3.0, crates());
        select("V-100");

        clickOn("New Voucher Invoice");
        set("#invoiceNoTF", "V-100");
        fillSale(1, null, null);
        clickOn("#saveAndPrintBtn");
        // The refusal comes as a message on save; cancelling then leaves one invoice row and still
        // 3 crates, so the refused sale took no stock.
        assertEquals("Invoice number: V-100 already exists.", LicensedInstall.answerDialog(this, "OK"));
        clickOn("#cancelBtn");
        assertEquals(1, LicensedInstall.count("invoice_records", null));
        assertEquals(3.0, crates());
    }

    @Test
    void editFromTheInvoicesTabReplacesTheLinesAndKeepsHistory() throws Exception {
        newVoucher("V-200", 1, null, null);
        select("V-200");
        clickOn("#editRecordBtn");
        // The added line keeps the quantity the dialog sets; the new total of 136.0 is two crates
        // at 68.0, leaving 2 in stock.
        clickOn("#addRecordBtn");
        set("#descriptionTF", WATER);
        interact(() -> lookup("#unitCB").queryAs(ComboBox.class).getSelectionModel().select(0));
        clickOn("#addBtn");
        clickOn("#saveAndPrintBtn");
        // Saving an edit asks for a reason, and the edit is then logged once as an EDIT row in
        // invoice_history.
        LicensedInstall.giveReason(this, "customer took another crate");
        settle();
        assertEquals(136.0, InvoiceDAO.getInvoice(1, "V-200").getTotalAmount());
        assertEquals(2.0, crates());
        assertEquals(1, LicensedInstall.count("invoice_history", "invoiceNumber = ? AND actionType = ?", "V-200", "EDIT"));
        // The tab refreshes in the background, so its first row is awaited until it shows the
        // edited total.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> table().getItems().get(0).getTotalAmount() == 136.0);
    }

    @Test
    void deleteButtonRemovesTheInvoiceAndItsSalesRestoresStockAndDebt() throws Exception {
        newVoucher("V-300", 2, "Ama Mensah", "36");
        // Two crates cost 136.0 and 36 was paid, so the customer owes 136 - 36 = 100.0.
        assertEquals(100.0, CustomerDAO.getCustomer(1, "T1-C-1").getDebt());
        assertEquals(2.0, crates());
        select("V-300");
        clickOn("#deleteBtn");
        LicensedInstall.giveReason(this, "entered twice");
        // After the reason a confirmation is answered OK; the invoice and its sales rows must then
        // be gone, stock back at 4 and the debt cleared with no debt history.
        LicensedInstall.answerDialog(this, "OK");
        assertEquals(0, LicensedInstall.count("invoice_records", null));
        assertEquals(0, LicensedInstall.count("sales_records", null));
        assertEquals(4.0, crates());
        assertEquals(0.0, CustomerDAO.getCustomer(1, "T1-C-1").getDebt());
        assertEquals(0, LicensedInstall.count("debt_history", null));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> table().getItems().isEmpty());
    }

    @Test
    void voidRestoresStockReversesTheDebtAndRecordsHistory() throws Exception {
        newVoucher("V-400", 1, "Ama Mensah", "18");
        // One crate at 68.0 with 18 paid leaves 68 - 18 = 50.0 owed.
        assertEquals(50.0, CustomerDAO.getCustomer(1, "T1-C-1").getDebt());
        assertEquals(3.0, crates());
        select("V-400");
        clickOn("#voidInvoiceBtn");
        LicensedInstall.giveReason(this, "goods returned");
        LicensedInstall.answerDialog(this, "OK");
        // The void takes a reason and a confirmation, then reports its result in this message.
        assertEquals("Invoice V-400 was voided.", LicensedInstall.answerDialog(this, "OK"));
        assertTrue(InvoiceDAO.getInvoice(1, "V-400").isVoided());
        assertEquals(4.0, crates());
        assertEquals(0.0, CustomerDAO.getCustomer(1, "T1-C-1").getDebt());
        assertEquals(0, LicensedInstall.count("debt_history", null));
        assertEquals(1, LicensedInstall.count("invoice_history", "invoiceNumber = ? AND actionType = ?", "V-400", "VOID"));
        // The only invoice is now voided, so the day's grand total drops to zero.
        assertEquals("Grand Total: " + StringManipulator.formatCurrencyValue(0.0),
                lookup("#grandTotalTF").queryAs(TextField.class).getText());
    }

    @Test
    void viewDetailsShowsTheInvoiceInAWebView() throws Exception {
        newVoucher("V-500", 1, null, null);
        select("V-500");
        clickOn("#viewDetailsBtn");
        WebView view = lookup(".web-view").queryAs(WebView.class);
        // WebEngine may only be used on the FX thread, so its load state and the page text are
        // read through asyncFx, and the page is awaited until it has loaded.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> WaitForAsyncUtils.asyncFx(
                () -> view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED).get());
        String html = WaitForAsyncUtils.asyncFx(() -> (String) view.getEngine()
                .executeScript("document.body.innerText")).get();
        assertTrue(html.contains("V-500") && html.contains(WATER), html);
    }

    @Test
    void reprintWritesTheInvoiceFileAgain() throws Exception {
        newVoucher("V-600", 1, null, null);
        Path file = Paths.get(MainClass.resourceManager.getInvoicesDirectory(), "V-600.html");
        // Deleting the file first makes the assertion prove that reprinting wrote it again.
        Files.deleteIfExists(file);
        select("V-600");
        clickOn("#reprintInvoiceBtn");
        assertTrue(Files.readString(file).contains("V-600"));
        // Where no browser can show it (the test display), the program says so.
        WaitForAsyncUtils.sleep(2, TimeUnit.SECONDS);
        // The notice is answered only if it shows within the two seconds, since whether it appears
        // depends on the display.
        if (lookup(".dialog-pane").tryQuery().isPresent()) {
            LicensedInstall.answerDialog(this, "OK");
        }
    }

    @Test
    void exportWritesTheDaysInvoicesToPdf() throws Exception {
        newVoucher("V-700", 1, null, null);
        select("V-700");
        // user.home points at the fresh temporary home, so the PDF lands in a folder of this
        // test's own.
        Path pdf = Paths.get(System.getProperty("user.home"), "invoices.pdf");
        clickOn("#exportButton");
        // The save dialog is the desktop's own: type the path into its name field, key by key.
        WaitForAsyncUtils.sleep(2, TimeUnit.SECONDS);
        Window main = table().getScene().getWindow();
        // The pointer is moved over the main window so the typed keys reach the window under it.
        moveTo(new Point2D(main.getX() + main.getWidth() / 2, main.getY() + main.getHeight() / 2));
        for (char c : pdf.toString().toCharArray()) {
            // Slash, period and minus get their own keys; any other character is typed as the key
            // named by its upper-case form, which without Shift gives lower-case letters and
            // digits.
            type(c == '/' ? KeyCode.SLASH : c == '.' ? KeyCode.PERIOD : c == '-' ? KeyCode.MINUS
                    : KeyCode.getKeyCode(String.valueOf(Character.toUpperCase(c))));
        }
        type(KeyCode.ENTER);
        WaitForAsyncUtils.sleep(2, TimeUnit.SECONDS);
        // The export then asks a question, answered No, before the file is read.
        LicensedInstall.answerDialog(this, "No");
        try (PDDocument doc = PDDocument.load(pdf.toFile())) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("V-700") && text.contains("Invoice No"), text);
        }
    }

    @Test
    void anOverpaidInvoiceIsVoided() throws Exception {
        // Paying 100 on a 68.0 invoice overpays it by 32; voiding must still work and bring stock
        // back to 4 crates.
        newVoucher("V-800", 1, null, "100");
        select("V-800");
        clickOn("#voidInvoiceBtn");
        LicensedInstall.giveReason(this, "goods returned");
        LicensedInstall.answerDialog(this, "OK");
        assertEquals("Invoice V-800 was voided.", LicensedInstall.answerDialog(this, "OK"));
        assertEquals(4.0, crates());
    }
}
