/*
 * Checks the Inventory tab, its PDF export and the physical stock report dialog against products
 * read from an XML file and stored before each test. Each test starts on a freshly laid-out
 * install logged in as the owner and drives the screens with TestFX. It then compares the table,
 * the exported PDF text or the database rows with the stored products.
 */
package com.dortavo.bizblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.testfx.matcher.control.LabeledMatchers.hasText;

import com.dortavo.bizblock.deleted.DeletedRecordsDAO;
import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.stockreport.PhysicalStockReportDAO;
import com.dortavo.bizblock.stockreport.PhysicalStockReportRecord;
import com.thoughtworks.xstream.XStream;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/** Jobs 11 to 13: the Inventory tab, its PDF export and the stock report dialog. */
class InventoryAndStockTest extends FxRobot {

    /**
     * Products as stored, in file order; index 21 is product 22, whose barcode is cleared before
     * storing.
     */
    private List<ProductRecord> products;

    /** Stores the stand-in's products as a synchronization does (product 22 without barcode). */
    @BeforeEach
    @SuppressWarnings("unchecked")
    void install() throws Exception {
        LicensedInstall.layOut();
        XStream xStream = new XStream();
        // XStream refuses to build types it has not been allowed, so the program's own package
        // tree is allowed before the product records are read.
        xStream.allowTypesByWildcard(new String[] { "com.dortavo.bizblock.**" });
        products = (List<ProductRecord>) xStream.fromXML(Paths.get("stubs", "data", "products.xml").toFile());
        products.get(21).setBarcode(null);
        for (ProductRecord product : products) {
            InventoryDAO.insertProduct(product);
        }
        LicensedInstall.logIn(this, LicensedInstall.OWNER, LicensedInstall.PASSWORD);
    }

    @AfterEach
    void close() throws Exception {
        LicensedInstall.closeWindows();
    }

    @Test
    void inventoryTabShowsAndSearchesTheProducts() {
        TableView<ProductRecord> table = lookup("#inventoryTable").queryTableView();
        assertEquals(products.size(), table.getItems().size());
        // Row index 2 is the third product, and every column's cell value is compared as text in
        // column order, so adding or reordering a column changes this list.
        assertEquals(List.of("3", "6000000000003", "Orange Juice 1L", "Beverages", "6.0", "Cartons (2 Packs)", "160.0"),
                table.getColumns().stream().map(c -> String.valueOf(c.getCellData(2))).collect(Collectors.toList()));

        TextField search = from(table.getParent()).lookup("#searchProductTF").query();
        // Each pair is a search term and the product ids the filtered table must show, in order.
        String[][] searches = { { "juice", "[3, 4]" }, { "snacks", "[13, 14, 15, 16, 17, 18]" },
            { "bales", "[21]" }, { "6000000000007", "[7]" }, { "22", "[22]" } };
        for (String[] s : searches) {
            // Clearing on the FX thread first keeps each term from being appended to the previous
            // one; the term is also the failure message.
            interact(search::clear);
            clickOn(search).write(s[0]);
            assertEquals(s[1], table.getItems().stream().map(ProductRecord::getProductid)
                    .collect(Collectors.toList()).toString(), s[0]);
        }
    }

    @Test
    void exportWritesOneRowAProductWhereTheUserChose() throws Exception {
        Path pdf = Files.createTempDirectory("pdf").resolve("inventory.pdf");
        LicensedInstall.exportTo(lookup("#exportRecordsButton").queryButton(), pdf);
        assertTrue(LicensedInstall.answerDialog(this, "No").contains("successfully exported"));

        String text;
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            text = new PDFTextStripper().getText(document);
        }
        List<String> lines = List.of(text.split("\\R"));
        for (ProductRecord p : products) {
            // A null barcode is expected as No Barcode; the id followed by a space keeps product 2
            // from matching a line of product 22, and the count of 1 catches duplicated rows.
            String barcode = p.getBarcode() == null ? "No Barcode" : p.getBarcode();
            assertEquals(1, lines.stream().filter(l -> l.startsWith(p.getProductid() + " ")
                    && l.contains(p.getDescription()) && l.endsWith(barcode)).count(), p.getDescription());
        }
    }

    @Test
    void stockRecordIsAddedUpdatedAndRemoved() throws Exception {
        clickOn("#stockReportBtn");
        clickOn("#addRecordBtn");
        clickOn("#barcodeTF").write("6000000000003");
        clickOn("#selectBtn");
        clickOn("#Cartons").write("2");
        clickOn("#Packs").write("30");
        clickOn(hasText("Save"));
        TableView<PhysicalStockReportRecord> table = lookup("#psrrTable").queryTableView();
        assertEquals("T1-P-1", table.getItems().get(0).getSerialNumber());
        // Two cartons and thirty packs come back as 4 Cartons (6 Packs), which fits twelve packs a
        // carton: 2 × 12 + 30 = 54 = 4 × 12 + 6.
        assertEquals("4 Cartons (6 Packs)", table.getItems().get(0).getPhysicalStock().toString());

        clickOn("#addRecordBtn");
        clickOn("#descriptionTF").write("Orange");
        // The description suggestions fill in asynchronously, so the list cell is awaited for up
        // to five seconds before it is clicked.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> lookup(".list-cell").match(hasText("Orange Juice 1L")).tryQuery().isPresent());
        clickOn(lookup(".list-cell").match(hasText("Orange Juice 1L")).queryLabeled());
        clickOn("#selectBtn");
        // Choosing a product that already has a record asks first, and Yes goes on with that
        // record rather than adding a second one.
        assertTrue(LicensedInstall.answerDialog(this, "Yes").contains("already exists"));
        clickOn("#Cartons").write("x");
        clickOn("#Packs").write("1");
        clickOn(hasText("Save"));
        assertEquals("Please enter a valid number for the number of Cartons", LicensedInstall.answerDialog(this, "OK"));
        // setText replaces the x, where write would append to it.
        interact(() -> lookup("#Cartons").queryTextInputControl().setText("5"));
        clickOn(hasText("Save"));
        // Still one row, and the quantity is the new 5 cartons and 1 pack rather than a sum with
        // the earlier 4 Cartons (6 Packs).
        assertEquals(1, LicensedInstall.count("physical_stock_report", null));
        assertEquals("5 Cartons (1 Pack)", table.getItems().get(0).getPhysicalStock().toString());

        // The record is marked synchronized before removal; the test then expects the removal
        // logged in the deleted records with its serial in the data.
        PhysicalStockReportDAO.setPhysicalStockReportRecordSynchronized(table.getItems().get(0));
        clickOn(from(table).lookup(".table-cell").match(hasText("Orange Juice 1L")).queryLabeled());
        clickOn("#removeRecordBtn");
        LicensedInstall.answerDialog(this, "Yes");
        assertEquals(0, LicensedInstall.count("physical_stock_report", null));
        assertTrue(table.getItems().isEmpty());
        assertEquals("physical_stock_report", DeletedRecordsDAO.getDeletedRecords(1).get(0).getRecordTable());
        assertTrue(DeletedRecordsDAO.getDeletedRecords(1).get(0).getRecordData().contains("T1-P-1"));
    }
}
