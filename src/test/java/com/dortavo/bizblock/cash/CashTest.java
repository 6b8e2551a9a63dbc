/*
 * Drives the Cash tab of the main window after an owner login and checks what it shows and stores.
 * Records are stored directly through CashDAO with times made by at, or entered through the new
 * record and physical cash dialogs. Checks cover the day's list with invoice income, running
 * balances, totals, search, voiding, PDF export, the summary page, carrying a balance forward and
 * numbering. Lookups are scoped either to the tab's pane, kept after openTab, or to the front
 * dialog, because other tabs reuse the same ids.
 */
package com.dortavo.bizblock.cash;

import static com.dortavo.bizblock.LicensedInstall.OWNER;
import static com.dortavo.bizblock.LicensedInstall.PASSWORD;
import static com.dortavo.bizblock.LicensedInstall.answerDialog;
import static com.dortavo.bizblock.LicensedInstall.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testfx.matcher.control.LabeledMatchers.hasText;

import com.dortavo.bizblock.LicensedInstall;
import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.settings.Settings;
import com.thoughtworks.xstream.XStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/** Jobs 28-33: the Cash tab of the main window, behind the licence. */
class CashTest extends FxRobot {

    /**
     * JUnit makes a new instance for each test, so this counter restarts and each test's first
     * stored record is R1 with invoice T1-C-1.
     */
    private int invoiceNo;
    /**
     * Set by openTab to the cash table's parent; it is null until then, so on may only be called
     * after the tab is opened.
     */
    private Parent pane;

    @BeforeEach
    void install() throws Exception {
        LicensedInstall.layOut();
    }

    @AfterEach
    void close() throws Exception {
        LicensedInstall.closeWindows();
    }

    /**
     * Returns the given hour, in the system zone, of the day the given number of days back; for
     * example, at(1, 10) is yesterday at 10:00.
     */
    private static Date at(int daysAgo, int hour) {
        return Date.from(LocalDate.now().minusDays(daysAgo).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Stores a cash record as the new cash record dialog does. */
    private CashRecord store(String description, String type, double amount, String mode, Date time) throws Exception {
        CashRecord record = new CashRecord();
        // Pre-increment makes the first record R1 with invoice T1-C-1.
        record.setSerialNumber("R" + (++invoiceNo));
        record.setBusinessId(1);
        record.setInvoiceNumber("T1-C-" + invoiceNo);
        record.setStaffId(OWNER);
        record.setTransactionName("Payer " + invoiceNo);
        record.setTransactionType(type);
        record.setTransactionDescription(description);
        record.setAmount(amount);
        record.setModeOfPayment(mode);
        record.setDateTimeCreated(time);
        CashDAO.insertCashRecord(record);
        return record;
    }

    private TableView<CashRecord> openTab() throws Exception {
        LicensedInstall.logIn(this, OWNER, PASSWORD);
        clickOn(lookup(".tab-label").match(hasText("Cash")).queryLabeled());
        // The pause lets the tab load its records before the FX events are flushed and the table
        // is read.
        sleep(1500);
        WaitForAsyncUtils.waitForFxEvents();
        TableView<CashRecord> table = lookup("#cashTable").queryTableView();
        pane = table.getParent();
        return table;
    }

    /** The node of that id in the Cash tab; other tabs use some of the same ids. */
    private Node on(String id) {
        return from(pane).lookup(id).query();
    }

    /** The node of that id in the window opened last, the dialog in front. */
    private Node in(String id) {
        // reduce keeps the last showing window in the order Window.getWindows gives, and that
        // window is taken as the dialog in front.
        Window front = Window.getWindows().stream().filter(Window::isShowing).reduce((a, b) -> b).orElseThrow();
        return from(front.getScene().getRoot()).lookup(id).query();
    }

    private String text(String id) {
        return ((TextInputControl) on(id)).getText();
    }

    private static List<String> descriptions(TableView<CashRecord> table) {
        return table.getItems().stream().map(CashRecord::getTransactionDescription).collect(Collectors.toList());
    }

    @Test
    void tabShowsTheDayWithInvoiceIncomeRunningBalanceAndSearch() throws Exception {
        // Dated yesterday, so it must be missing from the day's list below.
        store("Yesterday's sale", "Income", 999, "Cash", at(1, 10));
        store("Opening float", "Income", 500, "Cash", at(0, 1));
        store("Generator fuel", "Expenditure", 120, "Cash", at(0, 2));
        LicensedInstall.storeInvoice("T1-S-1", 300, at(0, 3));
        CashRecord voided = store("Counted twice", "Income", 1000, "Cash", at(0, 4));
        // A voided record stays listed but adds nothing to the running balance.
        CashDAO.voidCashRecord(1, voided.getSerialNumber(), "counted twice", new Date());
        store("Deposit", "Bank", 80, "Cash", at(0, 5));

        TableView<CashRecord> table = openTab();
        // Rows are in time order, and the stored invoice appears as a payment line.
        assertEquals(List.of("Opening float", "Generator fuel", "Amount paid from invoice T1-S-1 sales",
                "Counted twice", "Deposit"), descriptions(table));
        // Only balance-column cells that have text and sit in visible rows are kept, ordered by
        // row index, so recycled or empty cells are skipped.
        List<String> balances = from(table).lookup(".table-cell").queryAllAs(TableCell.class).stream()
                .filter(c -> "balanceColumn".equals(c.getTableColumn().getId()) && c.getText() != null
                        && c.getTableRow().getParent().isVisible())
                .sorted(Comparator.comparingInt(TableCell::getIndex)).map(TableCell::getText)
                .collect(Collectors.toList());
        // The running balance is 500, then 500 - 120 = 380, then 380 + 300 from the invoice = 680,
        // still 680 after the voided 1000, and 680 - 80 for the bank deposit = 600.
        assertEquals(List.of("\u20A6500.00", "\u20A6380.00", "\u20A6680.00", "\u20A6680.00", "\u20A6600.00"), balances);
        assertEquals("Grand Total: \u20A6600.00", text("#grandTotalTF"));
        assertEquals("5 Records", text("#recordsCountTF"));

        // Search narrows the list to descriptions containing the typed text.
        clickOn(on("#searchProductTF")).write("fuel");
        assertEquals(List.of("Generator fuel"), descriptions(table));
    }

    /** Enters a cash expenditure of 45 for fuel in a new record dialog and saves it. */
    private void saveFuelExpenditure() throws Exception {
        clickOn(on("#newRecordBtn"));
        clickOn(in("#nameTF")).write("Fuel station");
        clickOn(in("#descriptionTA")).write("Generator fuel");
        clickOn(in("#amountTF")).write("45");
        clickOn(in("#expenditureRadioBtn"));
        clickOn(in("#expenditureTypeTF")).write("Fuel");
        // Selection goes through interact on the FX thread; the first method is Cash, as the
        // stored modeOfPayment checked after saving shows.
        interact(() -> ((ComboBox<?>) in("#paymentMethodCB")).getSelectionModel().select(0));
        clickOn(in("#saveRecordBtn"));
        assertEquals("The Cash Record was created successfully!", answerDialog(this, "OK"));
    }

    @Test
    void newRecordIsStoredAndItsExpenditureTypeSuggestedNextTime() throws Exception {
        TableView<CashRecord> table = openTab();
        saveFuelExpenditure();
        // The first record this app makes is numbered T1-C-1.
        assertEquals(1, count("cash_records", "transactionName = 'Fuel station' AND transactionType = 'Expenditure'"
                + " AND amount = 45 AND expType = 'Fuel' AND modeOfPayment = 'Cash' AND invoiceNumber = 'T1-C-1'"));
        assertEquals(1, count("expenditure_types", "name = 'Fuel'"));
        // The table is refreshed with the new record, which is the only one of the day.
        assertEquals(List.of("Generator fuel"), descriptions(table));

        clickOn(on("#newRecordBtn"));
        clickOn(in("#expenditureRadioBtn"));
        clickOn(in("#expenditureTypeTF")).write("fu");
        // Typing "fu" must offer the stored type Fuel in the auto-complete popup, polled for up to
        // 10 seconds.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS,
                () -> lookup(".auto-complete-popup .list-cell").match(hasText("Fuel")).tryQuery().isPresent());
    }

    @Test
    void recordWithoutATypeIsAskedForOneAndAnIncomeAddsNoExpenditureType() throws Exception {
        openTab();
        clickOn(on("#newRecordBtn"));
        clickOn(in("#nameTF")).write("Ama Mensah");
        clickOn(in("#descriptionTA")).write("Opening float");
        clickOn(in("#amountTF")).write("500");
        interact(() -> ((ComboBox<?>) in("#paymentMethodCB")).getSelectionModel().select(0));
        clickOn(in("#saveRecordBtn"));
        // Saving without choosing Income or Expenditure is refused and the dialog stays open for a
        // second try.
        assertEquals("Please select the type of transaction.", answerDialog(this, "OK"));
        clickOn(in("#incomeRadioBtn"));
        clickOn(in("#saveRecordBtn"));
        assertEquals("The Cash Record was created successfully!", answerDialog(this, "OK"));
        // An income is stored with an empty expenditure type, and no expenditure type row is
        // added.
        assertEquals(1, count("cash_records", "transactionType = 'Income' AND expType = ''"));
        assertEquals(0, count("expenditure_types", null));
    }

    @Test
    void voidAsksAReasonAndConfirmationThenLeavesTheTotal() throws Exception {
        store("Opening float", "Income", 500, "Cash", at(0, 1));
        store("Wrong entry", "Income", 200, "Cash", at(0, 2));
        openTab();
        clickOn("Wrong entry");
        clickOn(on("#voidRecordBtn"));
        LicensedInstall.giveReason(this, "typed twice");
        // Cancel at the confirmation leaves the record unvoided despite the reason given.
        answerDialog(this, "Cancel");
        assertEquals(0, count("cash_records", "voided = true"));

        clickOn(on("#voidRecordBtn"));
        LicensedInstall.giveReason(this, "typed twice");
        answerDialog(this, "OK");
        assertEquals(1, count("cash_records", "description = 'Wrong entry' AND voided = true AND voidReason = 'typed twice'"));
        // The voided 200 drops out of the total, leaving 500.
        assertEquals("Grand Total: \u20A6500.00", text("#grandTotalTF"));
        clickOn("Wrong entry");
        clickOn(on("#voidRecordBtn"));
        // A second void of the same record is refused.
        assertEquals("This cash record has already been voided.", answerDialog(this, "OK"));
    }

    @Test
    void exportWritesTheDayToPdf() throws Exception {
        store("Opening float", "Income", 500, "Cash", at(0, 1));
        store("Generator fuel", "Expenditure", 120, "Cash", at(0, 2));
        moveTo(openTab());
        Path pdf = Files.createTempDirectory("pdf").resolve("cash.pdf");
        LicensedInstall.exportTo((Button) on("#exportRecordsBtn"), pdf);
        // The success dialog is answered No, and its text must report the export.
        assertTrue(answerDialog(this, "No").contains("successfully exported"));
        String text;
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            text = new PDFTextStripper().getText(document);
        }
        // In the PDF text, amounts carry an N prefix and expenditures show as negative, such as
        // -120.
        assertTrue(text.contains("Opening float N500 "), text);
        assertTrue(text.contains("Generator fuel N-120 "), text);
    }

    @Test
    void physicalCashIsEnteredThenEditedWithAReason() throws Exception {
        openTab();
        clickOn(on("#addPhysicalCashBtn"));
        clickOn(in("#amountTF")).write("650");
        clickOn(in("#saveButton"));
        assertEquals("Physical cash was successfully saved", answerDialog(this, "OK"));
        assertEquals("Physical cash: \u20A6650.00", text("#physicalCashTF"));

        clickOn(on("#addPhysicalCashBtn"));
        clickOn(in("#amountTF")).write("640");
        clickOn(in("#saveButton"));
        // Saving again on the same day asks for a reason and updates the existing record instead
        // of adding one, as both counts below confirm.
        LicensedInstall.giveReason(this, "recounted");
        assertEquals("Physical cash was successfully updated", answerDialog(this, "OK"));
        assertEquals("Physical cash: \u20A6640.00", text("#physicalCashTF"));
        assertEquals(1, count("physical_cash_records", "amount = 640"));
        assertEquals(1, count("physical_cash_records", null));
    }

    @Test
    void summaryShowsIncomePerPaymentMethodTotalsAndPhysicalCash() throws Exception {
        store("Opening float", "Income", 500, "Cash", at(0, 1));
        store("Transfer in", "Income", 200, "Mobile Money", at(0, 2));
        store("Deposit", "Bank", 100, "Bank Card", at(0, 3));
        store("Generator fuel", "Expenditure", 50, "Cash", at(0, 4));
        LicensedInstall.storeInvoice("T1-S-1", 30, at(0, 5));
        PhysicalCashRecord physical = new PhysicalCashRecord();
        physical.setAmount(570);
        physical.setStaffid(OWNER);
        physical.setBusinessid(1);
        physical.setRecordDate(new Date());
        PhysicalCashDAO.insertPhysicalCashRecord(physical);
        openTab();
        clickOn(on("#cashSummaryBtn"));
        WebView view = lookup(".web-view").query();
        String[] shown = new String[1];
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> {
            interact(() -> shown[0] = String.valueOf(view.getEngine().executeScript("document.body ? document.body.innerText : ''")));
            return shown[0].contains("Total Cash");
        });
        String summary = shown[0].replaceAll("\\s+", " ");
        // Cash is 500 plus the 30 invoice = 530, Mobile Money is 200, and Bank Card is 0 because
        // that record is a bank deposit. Total Income is 530 + 200 = 730, and Total Cash is 730 -
        // 100 - 50 = 580.
        for (String line : new String[] {"Cash: \u20A6530.00", "Mobile Money: \u20A6200.00", "Bank Card: \u20A60.00",
            "Total Income: \u20A6730.00", "Total Cash Sent to Bank: \u20A6-100.00", "Total Expenditure: \u20A6-50.00",
            "Physical Cash: \u20A6570.00", "by: owner", "Total Cash: \u20A6580.00"}) {
            assertTrue(summary.contains(line), line + " in " + summary);
        }
    }

    /** The day of the newest records, with its invoice income, is carried forward once, whatever came before. */
    @Test
    void balanceOfTheLastDayIsCarriedForwardOnceWhenSettingsEnableIt() throws Exception {
        Settings settings = new Settings();
        settings.setBusinessId(1);
        settings.setEnableCarryForward(true);
        // The settings file is written as XStream XML into the licence folder before login, so the
        // tab reads carry-forward as enabled.
        Files.writeString(Paths.get(MainClass.resourceManager.getLicenceDirectory(), "settings.txt"),
                new XStream().toXML(settings));
        // Three days back, so it is older than the newest day and ignored; the newest day gives
        // 300 + 250 - 100 + 50 = 500.
        store("Sale", "Income", 999, "Cash", at(3, 10));
        store(CashDAO.BALANCE_CARRIED_FORWARD, "Income", 300, "Cash", at(1, 0));
        store("Sale", "Income", 250, "Cash", at(1, 9));
        store("Fuel", "Expenditure", 100, "Cash", at(1, 10));
        LicensedInstall.storeInvoice("T1-S-1", 50, at(1, 11));

        TableView<CashRecord> table = openTab();
        // Today's list holds only the carried-forward row made from the newest day's balance.
        assertEquals(List.of(CashDAO.BALANCE_CARRIED_FORWARD), descriptions(table));
        assertEquals("Grand Total: \u20A6500.00", text("#grandTotalTF"));
        // Calling it again must not add a second carried-forward row; the count binds the
        // description as a parameter.
        CashDAO.setBalanceCarriedForward(1, LicensedInstall.owner);
        assertEquals(1, count("cash_records", "description = ? AND amount = 500", CashDAO.BALANCE_CARRIED_FORWARD));
    }

    @Test
    void aBusinessWithNoCashRecordsCarriesNothingForward() throws Exception {
        // With no cash records there is no last day to carry, so nothing is inserted.
        CashDAO.setBalanceCarriedForward(1, LicensedInstall.owner);
        assertEquals(0, count("cash_records", null));
    }

    /** Another app's newer record leaves this app's cash numbers in their own sequence. */
    @Test
    void newRecordTakesTheNextNumberOfThisAppsOwnRecords() throws Exception {
        CashRecord other = store("Opening float", "Income", 500, "Cash", at(0, 1));
        // The same object is stored again under another app's numbering with a later time, so the
        // newest record belongs to T2.
        other.setSerialNumber("T2-R1");
        other.setInvoiceNumber("T2-C-7");
        other.setDateTimeCreated(at(0, 2));
        CashDAO.insertCashRecord(other);
        openTab();
        saveFuelExpenditure();
        // The new record follows this app's own T1-C-1 and becomes T1-C-2, ignoring the newer
        // T2-C-7.
        assertEquals(1, count("cash_records", "transactionName = 'Fuel station' AND invoiceNumber = 'T1-C-2'"));
    }
}
