/*
 * Drives the Customers tab of the licensed desktop program through TestFX on a freshly laid-out
 * install, then checks both the screen and the stored rows. Before each test,
 * LicensedInstall.layOut runs and a settings file for business 1 is written into the licence
 * directory. Tests seed customers or payments straight through the DAOs, log in and open the tab
 * with openTab, and then click, type and answer dialogs the way a user would. Results are read
 * back through the tab's table items, through LicensedInstall.count on database tables, and
 * through the receipt file in the invoices directory.
 */
package com.dortavo.bizblock.customers;

import static com.dortavo.bizblock.LicensedInstall.OWNER;
import static com.dortavo.bizblock.LicensedInstall.PASSWORD;
import static com.dortavo.bizblock.LicensedInstall.answerDialog;
import static com.dortavo.bizblock.LicensedInstall.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortavo.bizblock.LicensedInstall;
import com.dortavo.bizblock.MainClass;
import com.dortavo.bizblock.cash.CashDAO;
import com.dortavo.bizblock.cash.CashRecord;
import com.dortavo.bizblock.security.Digester;
import com.dortavo.bizblock.settings.Settings;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;
import com.thoughtworks.xstream.XStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/** Jobs 34-38: the Customers tab of the main window, behind the licence. */
class CustomersTest extends FxRobot {

    @BeforeEach
    void install() throws Exception {
        // Runs before each test, so every test starts on a newly laid-out install; the settings
        // file below is written into its licence directory afterwards.
        LicensedInstall.layOut();
        // The settings as the licence service sends them carry the business the receipt prints.
        Settings settings = new Settings();
        // Business id 1 matches the businessId that every customer, history row and cash record in
        // this class is stored under.
        settings.setBusinessId(1);
        settings.setBusiness(LicensedInstall.business);
        Files.writeString(Paths.get(MainClass.resourceManager.getLicenceDirectory(), "settings.txt"),
                new XStream().toXML(settings));
    }

    @AfterEach
    void close() throws Exception {
        // Closes the windows this test opened, so the next test logs in and opens the tab afresh.
        LicensedInstall.closeWindows();
    }

    /**
     * Inserts a customer directly, bypassing the UI, with a generated id, business 1, status New
     * and the given debt. It returns the customer so tests can use its customerId in their
     * queries.
     */
    private static Customer store(String name, String phone, double debt) throws Exception {
        Customer customer = new Customer();
        customer.setCustomerId(CustomerDAO.generateCustomerId(LicensedInstall.clientApp));
        customer.setBusinessId(1);
        customer.setFullName(name);
        customer.setAddress("Accra");
        customer.setPhoneNumber(phone);
        customer.setStatus("New");
        customer.setDebt(debt);
        customer.setDateTime(new Date());
        CustomerDAO.insertCustomerOnDesktop(customer);
        return customer;
    }

    /** Logs in and opens the Customers tab once the main window's refresh of it has run. */
    private TableView<Customer> openTab(String user, String password) throws Exception {
        LicensedInstall.logIn(this, user, password);
        clickOn("Customers");
        // The fixed pause gives the tab's refresh time to fill the table before waitForFxEvents
        // flushes pending FX events; without it the table may still be empty when read.
        sleep(1500);
        WaitForAsyncUtils.waitForFxEvents();
        return lookup("#customersTable").queryTableView();
    }

    private static List<String> names(TableView<Customer> table) {
        // Gives the full names in the order the table shows them right now, after any filtering by
        // the search field.
        return table.getItems().stream().map(Customer::getFullName).collect(Collectors.toList());
    }

    @Test
    void tabListsSearchesAndTotalsTheDebt() throws Exception {
        // Kofi is stored first yet expected second, so the tab's order is not insertion order.
        store("Kofi Boateng", "0500333444", 300);
        store("Ama Mensah", "0244111222", 1200.5);
        TableView<Customer> table = openTab(OWNER, PASSWORD);
        assertEquals(List.of("Ama Mensah", "Kofi Boateng"), names(table));
        // The total is 300 + 1200.5 = 1500.50, shown with a thousands separator and two decimals.
        assertEquals("Total Debt: \u20A61,500.50", lookup("#totalDebtTF").queryTextInputControl().getText());
        // A lowercase search still finds "Kofi Boateng", so name matching ignores case.
        clickOn("#searchCustomerTF").write("kofi");
        assertEquals(List.of("Kofi Boateng"), names(table));
        // eraseText(4) removes the four letters typed; the phone prefix then matches on phone
        // number alone.
        eraseText(4).write("0244");
        assertEquals(List.of("Ama Mensah"), names(table));
    }

    @Test
    void addedCustomerIsStoredAndListed() throws Exception {
        TableView<Customer> table = openTab(OWNER, PASSWORD);
        clickOn("#addCustomerBtn");
        clickOn("#customerNameTF").write("Esi Owusu");
        clickOn("#customerPhoneNumberTF").write("0277000111");
        clickOn("#saveButton");
        assertEquals("The Customer Record was created successfully!", answerDialog(this, "OK"));
        // No debt was typed in the dialog, so the stored record must carry debt 0.
        assertEquals(1, count("customers", "fullName = ? AND phoneNumber = ? AND debt = 0", "Esi Owusu", "0277000111"));
        assertEquals(List.of("Esi Owusu"), names(table));
    }

    @Test
    void ownerUpdatesACustomer() throws Exception {
        Customer customer = store("Ama Mensah", "0244111222", 80);
        openTab(OWNER, PASSWORD);
        clickOn("Ama Mensah");
        clickOn("#updateCustomerBtn");
        // CONTROL+A selects the field's current value, so write replaces it instead of appending
        // to it.
        clickOn("#customerPhoneNumberTF").push(KeyCode.CONTROL, KeyCode.A).write("0200999888");
        clickOn("#customerDebtTF").push(KeyCode.CONTROL, KeyCode.A).write("95");
        clickOn("#saveButton");
        assertEquals("The Customer Record was updated successfully!", answerDialog(this, "OK"));
        assertEquals(1, count("customers", "customerId = ? AND phoneNumber = '0200999888' AND debt = 95",
                customer.getCustomerId()));
    }

    @Test
    void cashierMayNotUpdateACustomer() throws Exception {
        store("Ama Mensah", "0244111222", 80);
        User cashier = new User();
        cashier.setUserName("cashier1");
        cashier.setEmail("cashier1@shop.test");
        cashier.setName("Till Cashier");
        cashier.setPhoneNumber("0244000001");
        cashier.setUserType("Cashier");
        cashier.setBusiness(LicensedInstall.business);
        // A Cashier with an empty privilege list; clicking update must bring up a refusal dialog
        // instead of the editor.
        cashier.setPrivileges(new String[0]);
        cashier.setDateTimeCreated(new Date());
        // createAccount is given the digest of the password, while openTab types the plain one.
        UserDAO.createAccount(cashier, new Digester().doDigest("cashier-pass"));
        openTab("cashier1", "cashier-pass");
        clickOn("Ama Mensah");
        clickOn("#updateCustomerBtn");
        assertEquals("Not Authorized!", answerDialog(this, "OK"));
    }

    @Test
    void depositLowersTheDebtAndWritesHistoryCashAndReceipt() throws Exception {
        Customer customer = store("Ama & Sons", "0244111222", 500);
        openTab(OWNER, PASSWORD);
        clickOn("Ama & Sons");
        clickOn("#depositBtn");
        clickOn("#amountPaidTF").write("120");
        // The balance left is the debt less the amount typed, 500 − 120 = 380, shown in plain
        // double form.
        assertEquals("380.0", lookup("#balanceLeftTF").queryTextInputControl().getText());
        clickOn("#paymentMethodCB").clickOn("Mobile Money");
        clickOn("#saveBtn");
        assertTrue(answerDialog(this, "OK").startsWith("The Customer Balance was updated successfully"));
        String id = customer.getCustomerId();
        assertEquals(1, count("customers", "customerId = ? AND debt = 380", id));
        // T1-C-1 is the number of the first deposit, and the history row, the cash record and the
        // receipt file all carry it.
        assertEquals(1, count("debt_history", "customerId = ? AND debtType = 'Cash Record' AND balance = 380"
                + " AND invoiceNo = 'T1-C-1'", id));
        assertEquals(1, count("cash_records", "transactionName = 'Ama & Sons' AND transactionType = 'Income'"
                + " AND amount = 120 AND modeOfPayment = 'Mobile Money' AND invoiceNumber = 'T1-C-1'"));
        Path receipt = Paths.get(MainClass.resourceManager.getInvoicesDirectory(), "T1-C-1.html");
        String html = Files.readString(receipt);
        // The receipt writes the currency sign as a numeric HTML entity, escapes & in the customer
        // name as &amp;, and ends with a single newline after </html>.
        assertTrue(html.contains("&#8358;380.00") && html.endsWith("</html>\n"), html);
        assertTrue(html.contains("<td>Ama &amp; Sons</td>"), html);
    }

    @Test
    void failedDepositLeavesTheDebtTheBalanceIsTakenFrom() throws Exception {
        store("Ama Mensah", "0244111222", 500);
        openTab(OWNER, PASSWORD);
        clickOn("Ama Mensah");
        clickOn("#depositBtn");
        clickOn("#amountPaidTF").write("120");
        clickOn("#paymentMethodCB").clickOn("Mobile Money");
        // Longer than the cash book's description column, so the cash record is refused.
        interact(() -> lookup("#descriptionTA").queryTextInputControl().setText("Part payment. ".repeat(20)));
        // Twenty repeats of a 14-character phrase make a 280-character description, set on the FX
        // thread rather than typed.
        clickOn("#saveBtn");
        answerDialog(this, "OK");
        // Retyping 120 recomputes the balance; getting 380 again shows it is still taken from the
        // stored 500 and not from a debt the failed save lowered.
        clickOn("#amountPaidTF").push(KeyCode.CONTROL, KeyCode.A).write("120");
        assertEquals("380.0", lookup("#balanceLeftTF").queryTextInputControl().getText());
    }

    /** Stores a payment the way a deposit does, at the given time. */
    private static void pay(Customer customer, String invoiceNo, double amount, double balance, Date time)
            throws Exception {
        // The history row and the cash record share invoiceNo, which also serves as the cash
        // record's serial number, the link a deposit makes between them.
        DebtHistoryRecord history = new DebtHistoryRecord();
        history.setDebtHistoryId(DebtHistoryDAO.generateDebtHistoryId(LicensedInstall.clientApp));
        history.setBusinessId(1);
        history.setCustomerid(customer.getCustomerId());
        history.setDebtType("Cash Record");
        history.setBalance(balance);
        history.setInvoiceNo(invoiceNo);
        history.setDateTime(time);
        DebtHistoryDAO.insertDebtHistory(history);
        CashRecord cash = new CashRecord();
        cash.setSerialNumber(invoiceNo);
        cash.setBusinessId(1);
        cash.setAmount(amount);
        cash.setDateTimeCreated(time);
        cash.setInvoiceNumber(invoiceNo);
        cash.setStaffId(OWNER);
        cash.setTransactionName(customer.getFullName());
        cash.setTransactionType("Income");
        cash.setTransactionDescription("Part payment");
        cash.setModeOfPayment("Cash");
        CashDAO.insertCashRecord(cash);
    }

    @Test
    void debtHistoryListsThePaymentsFromThePickedDate() throws Exception {
        Customer customer = store("Ama Mensah", "0244111222", 100);
        // 86_400_000 ms is one day, so this payment is dated three days back and the next one
        // today.
        pay(customer, "T1-C-1", 300, 200, new Date(System.currentTimeMillis() - 3 * 86_400_000L));
        pay(customer, "T1-C-2", 100, 100, new Date());
        openTab(OWNER, PASSWORD);
        clickOn("Ama Mensah");
        clickOn("#viewDebtHistoryBtn");
        TableView<DebtHistoryPresentation> history = lookup("#debtHistoryTable").queryTableView();
        // At first only today's payment shows, so the history opens filtered from a date after the
        // older payment; each row reads invoice, amount paid, balance.
        assertEquals(List.of("T1-C-2 \u20A6100.00 \u20A6100.00"), rows(history));
        DatePicker picker = lookup("#datePicker").query();
        // The date is written with the picker's own converter, so the text matches its format, and
        // ENTER commits it; four days back takes in both payments.
        clickOn(picker.getEditor()).push(KeyCode.CONTROL, KeyCode.A)
                .write(picker.getConverter().toString(LocalDate.now().minusDays(4))).push(KeyCode.ENTER);
        assertEquals(List.of("T1-C-1 \u20A6300.00 \u20A6200.00", "T1-C-2 \u20A6100.00 \u20A6100.00"), rows(history));
    }

    private static List<String> rows(TableView<DebtHistoryPresentation> table) {
        // Joins invoice number, amount paid and balance, as the presentation formats them, into
        // one comparable string per row.
        return table.getItems().stream().map(r -> r.getInvoiceNo() + " " + r.getAmountPaid() + " " + r.getBalance())
                .collect(Collectors.toList());
    }
}
