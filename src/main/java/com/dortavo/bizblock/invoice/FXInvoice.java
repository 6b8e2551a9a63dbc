/*
 * Holds an invoice's line items in a JavaFX ObservableList, so listeners on the list see each
 * addition, and turns the invoice into a printable HTMLInvoice. Items arrive one at a time through
 * addInvoiceItem, or in bulk from stored sales records through initInvoiceItems.
 * containsInvoiceItem and updateInvoiceItem treat two items as the same line when their product
 * ids match and their unit names resolve to equal product units. updateInvoiceItem then merges the
 * new quantity into the existing line. convertToHTMLInvoice copies the header and amount fields
 * and the item list before building the markup.
 */
package com.dortavo.bizblock.invoice;

import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.inventory.ProductUnit;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.sales.SalesDAO;
import com.dortavo.bizblock.sales.SalesRecord;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class FXInvoice extends Invoice {

    private ObservableList<InvoiceItem> invoiceItems = FXCollections.observableArrayList();
    
    public FXInvoice() {
       
    }
    
    public void addInvoiceItem(InvoiceItem invoiceItem) {
        invoiceItems.add(invoiceItem);
    }
    
    /**
     * Merges a new item into the first existing line that has the same product and an equal unit,
     * fetching the product for the client business to resolve both unit names. The existing line
     * keeps its own unit price: a line holding 2 at 150, merged with 3, ends with quantity 5 and
     * total 750. Returns that updated line, or null when no line matches and nothing changed.
     */
    public InvoiceItem updateInvoiceItem(InvoiceItem invoiceItem) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        for (InvoiceItem i :  invoiceItems) {
            if (i.getProductId() == invoiceItem.getProductId()) {
                int businessId = BusinessDAO.getClientAppBusiness().getId();
                ProductRecord product = InventoryDAO.getProduct(businessId, i.getProductId());
                ProductUnit unit1 = product.getUnitByName(i.getUnit());
                ProductUnit unit2 = product.getUnitByName(invoiceItem.getUnit());
                if (unit1.equals(unit2)) {
                    i.setQuantity(i.getQuantity()+ invoiceItem.getQuantity());                
                    i.setTotalPrice(i.getQuantity() * i.getUnitPrice());
                    i.setUnit(unit1.getUnitName(i.getQuantity()));
                    return i;
                }
            }
        }
        return null;
    }

    @Override
    public ObservableList<InvoiceItem> getInvoiceItems() {
        return invoiceItems;
    }

    public void setInvoiceItems(ObservableList<InvoiceItem> invoiceItems) {
        this.invoiceItems = invoiceItems;
    }
    
    /**
     * Runs only when an invoice number is set. Each sales record of that invoice for this business
     * becomes one item, appended after whatever the list already holds, and any failure reaches
     * the caller unchanged.
     */
    public void initInvoiceItems() throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException, ParseException {
        if (super.getInvoiceNo() != null) {
            try {
                    List<SalesRecord> salesRecords = SalesDAO.getSalesRecords(super.getBusinessId(), super.getInvoiceNo());
                    for (SalesRecord salesRecord : salesRecords) {
                        invoiceItems.add(new InvoiceItem(this, salesRecord));
                    }                                        
            }catch (IOException | ClassNotFoundException | IllegalArgumentException | SQLException xcp) {
                throw xcp;
            }
       }
        
    }
    
    
    /**
     * Uses the same matching rule as updateInvoiceItem, but resolves units against the caller's
     * product instead of fetching one, and changes nothing.
     */
    public boolean containsInvoiceItem(InvoiceItem invoiceItem, ProductRecord product) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
        for (InvoiceItem i :  invoiceItems) {
            if (i.getProductId() == invoiceItem.getProductId()) {                
                ProductUnit unit1 = product.getUnitByName(i.getUnit());
                ProductUnit unit2 = product.getUnitByName(invoiceItem.getUnit());
                if (unit1.equals(unit2))
                    return true;
            }
        }
        return false;
    }

    public static HTMLInvoice convertToHTMLInvoice(FXInvoice invoice) {
        HTMLInvoice htmlInvoice = new HTMLInvoice();       
        htmlInvoice.setSerialNumber(invoice.getSerialNumber());
        htmlInvoice.setBusinessId(invoice.getBusinessId());
        htmlInvoice.setCustomerName(invoice.getCustomerName());
        htmlInvoice.setCustomerAddress(invoice.getCustomerAddress());
        htmlInvoice.setCustomerPhoneNumber(invoice.getCustomerPhoneNumber());
        htmlInvoice.setInvoiceNo(invoice.getInvoiceNo());
        htmlInvoice.setDateCreated(invoice.getDateCreated());
        htmlInvoice.setDateEdited(invoice.getDateEdited());
        htmlInvoice.setStaffId(invoice.getStaffId());
        htmlInvoice.setTotalAmount(invoice.getTotalAmount());
        htmlInvoice.setAmountPaid(invoice.getAmountPaid());
        htmlInvoice.setDiscount(invoice.getDiscount());
        htmlInvoice.setBalance(invoice.getBalance());
        htmlInvoice.setNetProfit(invoice.getNetProfit());
        htmlInvoice.setTax(invoice.getTax());
        htmlInvoice.setVoucher(invoice.isVoucher());
        htmlInvoice.setVoided(invoice.isVoided());
        
        htmlInvoice.setInvoiceItems(invoice.getInvoiceItems());
        
        // This step runs last because the markup reads every field copied above, including the
        // date text that setDateCreated formats.
        htmlInvoice.setDynamicHTML();
        
        return htmlInvoice;
    }

}
