/*
 * Renders a sales invoice as a self-contained HTML page meant for printing, with the business
 * header, customer block, item table, tax line, totals and footer. Client settings are read when
 * each instance is created. They supply the business details, optional receipt phone numbers,
 * cashier visibility, tax type and name, foot note, email address and a comma-separated list of
 * copy names. setDateCreated stores a ready-formatted date and time for the header, and
 * setDynamicHTML then rebuilds the whole page, emitting one complete invoice block per copy name
 * through makeCopy. getDynamicHTML returns the result, and escapeHtml guards customer fields and
 * product descriptions.
 */
package com.dortavo.bizblock.invoice;

import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.invoices.Invoice;
import com.dortavo.bizblock.settings.Settings;
import com.dortavo.bizblock.util.StringManipulator;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HTMLInvoice extends Invoice{

    /**
     * Rebuilt from scratch by each setDynamicHTML call.
     */
    private StringBuilder dynamicHTML;

    /**
     * Header date text, set only by setDateCreated; appending it while it is still null writes the
     * word null.
     */
    private String dateTime;
    /**
     * Running sum of item quantities for the footer row, reset at the start of each copy.
     */
    private double totalInvoiceQty;

    /**
     * Read once per instance; the constructor and every rendering step use this same reference.
     */
    private Settings settings = BusinessDAO.getClientSettings();
    /**
     * Copy names in settings order. It is null when settings or its copy list is absent, which
     * yields a single unlabelled copy.
     */
    private List<String> invoiceCopies;

    public HTMLInvoice() {
        if (settings != null && settings.getInvoiceCopies() != null) {
            // Split on bare commas without trimming, so Customer, Store yields Customer and "
            // Store" with its leading space, and each name is printed under its own copy.
            String[] copyNames = settings.getInvoiceCopies().split(",");
            invoiceCopies = Arrays.asList(copyNames);
        }
    }
    
   @Override
    public void setDateCreated(Date dateCreated) {
        super.setDateCreated(dateCreated); 
        Date invoiceDate = super.getDateCreated();

        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK);
        String date = df.format(invoiceDate);

        DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US);
        String time = tf.format(invoiceDate);
        this.dateTime = date + "  " + time;
    }
    
   
    
    /**
     * Starts a new builder on each call, so calling again after changing fields replaces the page
     * instead of appending to it. The body's onload handler opens the print dialog once the page
     * loads, and its onfocus handler closes the window. When copy names exist, each becomes a full
     * invoice block in list order, so a two-name list prints the invoice twice; otherwise one
     * block is made with no copy heading.
     */
    public void setDynamicHTML() {
    
        dynamicHTML = new StringBuilder();
            dynamicHTML.append("<!DOCTYPE html>\n");
            dynamicHTML.append("<html>\n");
            dynamicHTML.append("    <head>\n");
            dynamicHTML.append("       <meta charset=\"utf-8\">\n");
            dynamicHTML.append("        <title>Sales Invoice</title>\n");
            // These classes are used by makeCopy: invTable and t-footer size the text, dataTable
            // fixes a 300px width, borderTable collapses cell borders and voided-banner styles the
            // red voided notice.
            dynamicHTML.append("        <style type=\"text/css\">\n");
            dynamicHTML.append("            .invTable td, .invTable th {\n");
            dynamicHTML.append("                font-size: large;\n");
            dynamicHTML.append("                padding: 5px 3px;\n");
            dynamicHTML.append("            }\n");
            dynamicHTML.append("\n");
            dynamicHTML.append("            .t-footer td, .t-footer th {\n");
            dynamicHTML.append("                font-size: larger;\n");
            dynamicHTML.append("                padding: 5px 3px;\n");
            dynamicHTML.append("            }\n");
            dynamicHTML.append("\n");
            dynamicHTML.append("            h4, h6 {\n");
            dynamicHTML.append("                margin: 0px;\n");
            dynamicHTML.append("            }\n");
            dynamicHTML.append("\n");
            dynamicHTML.append("            .label {\n");
            dynamicHTML.append("                width: 100px;\n");
            dynamicHTML.append("                font-weight: bold;\n");
            dynamicHTML.append("            }\n");
            dynamicHTML.append("\n");
            dynamicHTML.append("            .dataTable {\n");
            dynamicHTML.append("                width: 300px;\n");
            dynamicHTML.append("            }\n");
            dynamicHTML.append("\n");
            dynamicHTML.append("            .borderTable {\n");
            dynamicHTML.append("                border-collapse: collapse;\n");
            dynamicHTML.append("            }\n");
            dynamicHTML.append("            .voided-banner {\n");
            dynamicHTML.append("                color: #b00000;\n");
            dynamicHTML.append("                border: 4px solid #b00000;\n");
            dynamicHTML.append("                box-sizing: border-box;\n");
            dynamicHTML.append("                font-size: 24px;\n");
            dynamicHTML.append("                font-weight: 900;\n");
            dynamicHTML.append("                letter-spacing: 2px;\n");
            dynamicHTML.append("                margin: 8px auto 14px;\n");
            dynamicHTML.append("                padding: 8px 18px;\n");
            dynamicHTML.append("                text-align: center;\n");
            dynamicHTML.append("                max-width: 100%;\n");
            dynamicHTML.append("                width: 300px;\n");
            dynamicHTML.append("            }\n");
            dynamicHTML.append("        </style>\n");
            dynamicHTML.append("    </head>\n");
            dynamicHTML.append("    <body onload=\"window.print()\" onfocus=\"window.close()\" style=\"margin: 0;padding: 0;\">\n");
            
            // invoiceCopies can only be non-null when settings was, so this test reduces to
            // whether copy names were configured.
            if (settings != null && this.invoiceCopies != null) {
                for (String copyName : this.invoiceCopies) {
                    makeCopy(copyName);
                }
            } else {
                makeCopy(null);
            }           
            
            dynamicHTML.append("    </body>\n");
            dynamicHTML.append("</html>\n");
            
    }
    
    /**
     * Appends one complete invoice block to the builder that setDynamicHTML created. The business
     * name and address come straight from settings, so rendering requires the client settings to
     * have loaded.
     */
    private void makeCopy(String copyName) {      
            List<InvoiceItem> invoiceItems;
            
            dynamicHTML.append("        <div align=\"center\">\n");
            // A voided invoice still prints in full, with the red banner above the header.
            if (isVoided()) {
                dynamicHTML.append("            <div class=\"voided-banner\">VOIDED INVOICE</div>\n");
            }
            dynamicHTML.append("            <h2>").append(settings.getBusiness().getDescription()).append("</h2>\n");
            dynamicHTML.append("            <div style=\"font-size: large; width: 300px;\">\n");
            dynamicHTML.append("                ").append(settings.getBusiness().getAddress()).append("<br/>\n");
            // Configured receipt phone numbers take precedence; the business's own number is used
            // when they are null or empty.
            if (settings != null && settings.getReceiptPhoneNumbers() != null && !settings.getReceiptPhoneNumbers().isEmpty()) {
                dynamicHTML.append("                Tel.: ").append(settings.getReceiptPhoneNumbers()).append("\n");
            } else {
                dynamicHTML.append("                Tel.: ").append(settings.getBusiness().getPhoneNumber()).append("\n");
            }
            dynamicHTML.append("            </div>\n");
            dynamicHTML.append("            <table class=\"invTable\">\n");
            dynamicHTML.append("                <tr>\n");
            dynamicHTML.append("                    <td>\n");
            dynamicHTML.append("                        <table class=\"dataTable\">\n");
            dynamicHTML.append("                            <tr>\n");
            dynamicHTML.append("                                <td align=\"left\"><b>Invoice No: </b> ").append(getInvoiceNo()).append("</td>\n");
            dynamicHTML.append("                                <td align=\"right\"><b>Date: </b> ").append(dateTime).append("</td>\n");
            dynamicHTML.append("                            </tr>\n");
            // The cashier row shows the raw staff id, and only when settings enable it.
            if (settings != null && settings.isShowCashier()) {
                dynamicHTML.append("                            <tr>\n");
                dynamicHTML.append("                                <td align=\"left\"><b>Cashier: </b> ").append(getStaffId()).append("</td>\n");                
                dynamicHTML.append("                                <td align=\"right\"></td>\n");
                dynamicHTML.append("                            </tr>\n");
            }
            dynamicHTML.append("                        </table>\n");
            dynamicHTML.append("                    </td>\n");
            dynamicHTML.append("                </tr>\n");            
            
            // The whole customer block is skipped when the name is blank after trimming, even if
            // address or phone are filled. Only these three fields and the product description
            // pass through escapeHtml.
            if (!super.getCustomerName().trim().equals("")) {
                dynamicHTML.append("                <tr>\n");
                dynamicHTML.append("                    <td>\n");
                dynamicHTML.append("                        <table class=\"dataTable\">\n");
                dynamicHTML.append("                            <tr>\n");
                dynamicHTML.append("                                <td class=\"label\">Customer Name:</td>\n");
                dynamicHTML.append("                                <td>").append(escapeHtml(super.getCustomerName())).append("</td>\n");                
                dynamicHTML.append("                            </tr>\n");
                dynamicHTML.append("                            <tr>\n");
                dynamicHTML.append("                                <td class=\"label\">Address:</td>\n");
                dynamicHTML.append("                                <td>").append(escapeHtml(super.getCustomerAddress())).append("</td>\n");
                dynamicHTML.append("                            </tr>\n");
                dynamicHTML.append("                            <tr>\n");
                dynamicHTML.append("                                <td class=\"label\">Phone No:</td>\n");
                dynamicHTML.append("                                <td>").append(escapeHtml(super.getCustomerPhoneNumber())).append("</td>\n");                
                dynamicHTML.append("                            </tr>\n");
                dynamicHTML.append("                        </table>\n");
                dynamicHTML.append("                    </td>\n");
                dynamicHTML.append("                </tr>\n");    
            
            }
            
            dynamicHTML.append("                <tr>\n");
            dynamicHTML.append("                    <td>\n");
            dynamicHTML.append("                        <table class=\"dataTable borderTable\" border=\"1\">\n");
            dynamicHTML.append("                            <tr>\n");
            dynamicHTML.append("                                <th>Qty</th>\n");
            dynamicHTML.append("                                <th>Product Name</th>\n");
            dynamicHTML.append("                                <th>Price</th>\n");
            dynamicHTML.append("                                <th>Total</th>\n");
            dynamicHTML.append("                            </tr>\n");
                    
            invoiceItems = getInvoiceItems();
            
            // Reset per copy because makeCopy runs once per copy name. Without it, a second copy
            // of items with quantities 2 and 3 would show 10 instead of 5.
            this.totalInvoiceQty = 0;
            
            // Each row formats the quantity with formatNumber and both prices with
            // formatCurrencyValue. The line total is printed as stored on the item, not recomputed
            // from quantity and price.
            for (InvoiceItem invoiceItem : invoiceItems) {
                String quantity = StringManipulator.formatNumber(invoiceItem.getQuantity());
                String description = invoiceItem.getProductDescription();
                String price = StringManipulator.formatCurrencyValue(invoiceItem.getUnitPrice());
                String totalPrice = StringManipulator.formatCurrencyValue(invoiceItem.getTotalPrice());
                // Summed from the raw quantities and formatted only once, for the total row.
                this.totalInvoiceQty = this.totalInvoiceQty + invoiceItem.getQuantity();
            
                // the naira sign is written as an HTML entity
                dynamicHTML.append("                            <tr>\n");
                dynamicHTML.append("                                <td align=\"right\">").append(quantity).append("</td>\n");
                // The description is escaped, while the formatted numbers are appended as they
                // are.
                dynamicHTML.append("                                <td align=\"left\">").append(escapeHtml(description)).append("</td>\n");
                dynamicHTML.append("                                <td align=\"right\">").append(price.replace("₦", "&#8358;")).append("</td>\n");
                dynamicHTML.append("                                <td align=\"right\">").append(totalPrice.replace("₦", "&#8358;")).append("</td>\n");
                dynamicHTML.append("                            </tr>\n");            
            }
            
            // The tax row appears only for the exact, case-sensitive tax type Inclusive and a
            // non-zero tax. It sits inside the item table and fills only the name and amount
            // columns, with Tax as the label when no name is set.
            if ("Inclusive".equals(settings.getTaxType())) {
                if (super.getTax() != 0.0) {
                    String tax = StringManipulator.formatCurrencyValue(super.getTax());
                    String taxName = settings.getTaxName();
                    if (taxName == null || taxName.trim().isEmpty()) taxName = "Tax";

                    dynamicHTML.append("                            <tr>\n");
                    dynamicHTML.append("                                <td align=\"right\"></td>\n");
                    dynamicHTML.append("                                <td align=\"left\">").append(taxName).append("</td>\n");
                    dynamicHTML.append("                                <td align=\"right\"></td>\n");
                    dynamicHTML.append("                                <td align=\"right\">").append(tax.replace("₦", "&#8358;")).append("</td>\n");
                    dynamicHTML.append("                            </tr>\n");
                }
            }

            // All four amounts are formatted up front, but discount and balance are printed only
            // when non-zero.
            String totalAmount = StringManipulator.formatCurrencyValue(super.getTotalAmount());
            String amountPaid = StringManipulator.formatCurrencyValue(super.getAmountPaid());
            String discount = StringManipulator.formatCurrencyValue(super.getDiscount());
            String balance = StringManipulator.formatCurrencyValue(super.getBalance());
        
            dynamicHTML.append("                            <tr>\n");
            // Formatted as the per-line quantities are.
            dynamicHTML.append("                                <th align=\"right\">").append(StringManipulator.formatNumber(this.totalInvoiceQty)).append("</th>\n");            
            // The label spans the Product Name and Price columns, so the row lines up as summed
            // quantity, label and total amount.
            dynamicHTML.append("                                <th align=\"left\" colspan=\"2\">Total</th>\n");
            dynamicHTML.append("                                <th align=\"right\">").append(totalAmount.replace("₦", "&#8358;")).append("</th>\n");
            dynamicHTML.append("                            </tr>\n");
            dynamicHTML.append("                        </table>\n");
            dynamicHTML.append("                    </td>\n");
            dynamicHTML.append("                </tr>\n");
            dynamicHTML.append("                <tr>\n");
            dynamicHTML.append("                    <td>\n");
            dynamicHTML.append("                        <table class=\"t-footer\">\n");
            dynamicHTML.append("                            <tr>\n");
            dynamicHTML.append("                                <td align=\"right\">Amount Paid:</td>\n");
            dynamicHTML.append("                                <td align=\"right\">").append(amountPaid.replace("₦", "&#8358;")).append("</td>\n");
            dynamicHTML.append("                            </tr>\n");
            
            // Exact comparison with 0.0, so any non-zero value, negative included, gets its row,
            // while amount paid is always shown.
            if (super.getDiscount() != 0.0) {
                dynamicHTML.append("                            <tr>\n");
                dynamicHTML.append("                                <td align=\"right\">Discount:</td>\n");
                dynamicHTML.append("                                <td align=\"right\">").append(discount.replace("₦", "&#8358;")).append("</td>\n");
                dynamicHTML.append("                            </tr>\n");
            }
            if (super.getBalance() != 0.0) {
                dynamicHTML.append("                            <tr>\n");
                dynamicHTML.append("                                <td align=\"right\">Balance:</td>\n");
                dynamicHTML.append("                                <td align=\"right\">").append(balance.replace("₦", "&#8358;")).append("</td>\n");
                dynamicHTML.append("                            </tr>\n");
            }
            
            dynamicHTML.append("                        </table>\n");
            dynamicHTML.append("                    </td>\n");
            dynamicHTML.append("                </tr>\n");
            dynamicHTML.append("            </table>\n");
            dynamicHTML.append("        </div>\n");
            
            // Each block ends with the settings foot note, an email line only for a non-empty
            // address, the copy name as a heading when one was given, and a horizontal rule that
            // separates it from the next copy.
            if (settings != null) {
            dynamicHTML.append("           <div align=\"center\" width=\"300\">").append(settings.getReceiptFootNote()).append("</div>");
            } else {
                dynamicHTML.append("           <div align=\"center\" width=\"300\">Thank you for shopping with ").append(settings.getBusiness().getDescription()).append("</div>");
            }          
            if (settings != null &&settings.getEmailAddress() != null && !settings.getEmailAddress().isEmpty()) {
                dynamicHTML.append("           <div align=\"center\" width=\"300\">Email us at: ").append(settings.getEmailAddress()).append("</div>");
            }             
            if (copyName != null) {
            dynamicHTML.append("           <div align=\"center\" width=\"300\"><h2>").append(copyName).append("</h2></div>");
            }
            dynamicHTML.append("           <div align=\"center\"><hr width=\"300\"/></div>");    
       
    }

    // Escapes text entered by users before it is placed into the invoice or receipt markup.
    public static String escapeHtml(String text) {
        // A null input yields the four-letter text null instead of an empty cell.
        if (text == null) {
            return "null";
        }
        // Ampersands are replaced first so that the entities added by the later replacements are
        // not escaped again: a<b & c becomes a&lt;b &amp; c, not a&amp;lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Throws a NullPointerException until setDynamicHTML has run, since the builder starts null.
     */
    public String getDynamicHTML() {
        return dynamicHTML.toString();
    }

}
