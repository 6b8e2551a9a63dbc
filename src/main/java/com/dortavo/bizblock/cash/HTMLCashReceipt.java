/*
 * Builds a printable HTML cash receipt for one customer payment, combining the business header
 * from client settings with the customer details, the cash record and the resulting debt balance.
 * The constructor stores the three records and the owed amount, formats the record's creation
 * time, and then renders the whole page once into a StringBuilder. getDynamicHTML returns that
 * rendered text. The setters only replace the stored values, so a caller who changes anything
 * after construction must call setDynamicHTML again before reading the HTML. The page prints
 * itself when it loads.
 */
package com.dortavo.bizblock.cash;

import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.customers.Customer;
import com.dortavo.bizblock.customers.DebtHistoryRecord;
import com.dortavo.bizblock.invoice.HTMLInvoice;
import com.dortavo.bizblock.settings.Settings;
import com.dortavo.bizblock.util.StringManipulator;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class HTMLCashReceipt {

    /**
     * Holds the full rendered page; it is rebuilt from empty on every setDynamicHTML call, so
     * repeated calls never duplicate content.
     */
    private StringBuilder dynamicHTML;
    /**
     * Preformatted creation stamp shown beside the invoice number, filled by setDateCreated before
     * rendering.
     */
    private String dateTime;
    /**
     * Read once when the object is created, as a field initializer that runs before the
     * constructor body, so later settings changes do not affect an existing receipt.
     */
    private Settings settings = BusinessDAO.getClientSettings();
    private DebtHistoryRecord debtHistoryRecord;
    private Customer customer;
    private CashRecord cashRecord;
    /**
     * Balance before this payment, printed as "Amount Owed"; it is shown as given and is not
     * checked against the paid amount or the new balance.
     */
    private double amountOwed;

    public HTMLCashReceipt(DebtHistoryRecord debtHistoryRecord, Customer customer, CashRecord cashRecord,
            String amountOwedText) {
        this.debtHistoryRecord = debtHistoryRecord;
        this.customer = customer;
        this.cashRecord = cashRecord;
        // Parsed before any rendering, so text that Double.parseDouble rejects (for example
        // "1,500.00" with a grouping comma) makes the constructor throw and no receipt is
        // produced.
        this.amountOwed = Double.parseDouble(amountOwedText);
        // Must run after the fields are assigned and before setDynamicHTML, because makeCopy reads
        // dateTime and all three records.
        setDateCreated(cashRecord.getDateTimeCreated());
        setDynamicHTML();
    }

    public final void setDateCreated(Date dateCreated) {
        // Mixes locales: a UK short date (day before month) followed, after two spaces, by a US
        // medium time with seconds and an AM/PM marker.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK);
        String date = df.format(dateCreated);
        DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.US);
        String time = tf.format(dateCreated);
        this.dateTime = date + "  " + time;
    }

    public final void setDynamicHTML() {
        // A fresh builder here is what lets this method be called again after a setter to
        // re-render the page.
        dynamicHTML = new StringBuilder();
        dynamicHTML.append("<!DOCTYPE html>\n");
        dynamicHTML.append("<html>\n");
        dynamicHTML.append("    <head>\n");
        dynamicHTML.append("       <meta charset=\"utf-8\">\n");
        dynamicHTML.append("        <title>Sales Invoice</title>\n");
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
        dynamicHTML.append("        </style>\n");
        dynamicHTML.append("    </head>\n");
        // The browser opens the print dialog as soon as the page loads, and the window closes when
        // it next gains focus, which usually happens after that dialog is dismissed.
        dynamicHTML.append("    <body onload=\"window.print()\" onfocus=\"window.close()\" style=\"margin: 0;padding: 0;\">\n");
        // All visible receipt content comes from makeCopy, placed between the fixed head and the
        // closing tags.
        makeCopy();
        dynamicHTML.append("    </body>\n");
        dynamicHTML.append("</html>\n");
    }

    private void makeCopy() {
        dynamicHTML.append("        <div align=\"center\">\n");
        dynamicHTML.append("            <h2>").append(settings.getBusiness().getDescription()).append("</h2>\n");
        dynamicHTML.append("            <div style=\"font-size: large; width: 300px;\">\n");
        dynamicHTML.append("                ").append(settings.getBusiness().getAddress()).append("<br/>\n");
        // Dedicated receipt phone numbers win when set and non-empty; otherwise the business's own
        // phone number is printed.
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
        dynamicHTML.append("                                <td align=\"left\"><b>Invoice No: </b> ").append(getCashRecord().getInvoiceNumber()).append("</td>\n");
        dynamicHTML.append("                                <td align=\"right\"><b>Date: </b> ").append(dateTime).append("</td>\n");
        dynamicHTML.append("                            </tr>\n");
        // The cashier row, which shows the cash record's staff id, appears only when the settings
        // enable it; otherwise the first table has just the invoice number and date.
        if (settings != null && settings.isShowCashier()) {
            dynamicHTML.append("                            <tr>\n");
            dynamicHTML.append("                                <td align=\"left\"><b>Cashier: </b> ").append(getCashRecord().getStaffId()).append("</td>\n");
            dynamicHTML.append("                                <td align=\"right\"></td>\n");
            dynamicHTML.append("                            </tr>\n");
        }
        dynamicHTML.append("                        </table>\n");
        dynamicHTML.append("                    </td>\n");
        dynamicHTML.append("                </tr>\n");
        dynamicHTML.append("                <tr>\n");
        dynamicHTML.append("                    <td>\n");
        dynamicHTML.append("                        <table class=\"dataTable\">\n");
        dynamicHTML.append("                            <tr>\n");
        dynamicHTML.append("                                <td class=\"label\">Customer Name:</td>\n");
        // Customer name, address and phone are passed through HTMLInvoice.escapeHtml before they
        // are inserted into the markup.
        dynamicHTML.append("                                <td>").append(HTMLInvoice.escapeHtml(getCustomer().getFullName())).append("</td>\n");
        dynamicHTML.append("                            </tr>\n");
        dynamicHTML.append("                            <tr>\n");
        dynamicHTML.append("                                <td class=\"label\">Address:</td>\n");
        dynamicHTML.append("                                <td>").append(HTMLInvoice.escapeHtml(getCustomer().getAddress())).append("</td>\n");
        dynamicHTML.append("                            </tr>\n");
        dynamicHTML.append("                            <tr>\n");
        dynamicHTML.append("                                <td class=\"label\">Phone No:</td>\n");
        dynamicHTML.append("                                <td>").append(HTMLInvoice.escapeHtml(getCustomer().getPhoneNumber())).append("</td>\n");
        dynamicHTML.append("                            </tr>\n");
        dynamicHTML.append("                        </table>\n");
        dynamicHTML.append("                    </td>\n");
        dynamicHTML.append("                </tr>\n");

        // The three totals come from three separate sources: the constructor argument, the cash
        // record and the debt history record; nothing here derives one from the others.
        String amountOwedText = StringManipulator.formatCurrencyValue(getAmountOwed());
        String amountPaidText = StringManipulator.formatCurrencyValue(getCashRecord().getAmount());
        String newBalanceText = StringManipulator.formatCurrencyValue(getDebtHistoryRecord().getBalance());

        dynamicHTML.append("                <tr>\n");
        dynamicHTML.append("                    <td>\n");
        dynamicHTML.append("                        <table class=\"t-footer\">\n");
        dynamicHTML.append("                           <tr>\n");
        dynamicHTML.append("                               <td align=\"right\">Amount Owed:</td>\n");
        // The currency sign from the formatter is swapped for its numeric HTML character
        // reference, so the sign is written as plain ASCII in the markup.
        dynamicHTML.append("                               <td align=\"right\">").append(amountOwedText.replace("₦", "&#8358;")).append("</td>\n");
        dynamicHTML.append("                           </tr>\n");
        dynamicHTML.append("                           <tr>\n");
        dynamicHTML.append("                               <td align=\"right\">Amount Paid:</td>\n");
        dynamicHTML.append("                               <td align=\"right\">").append(amountPaidText.replace("₦", "&#8358;")).append("</td>\n");
        dynamicHTML.append("                           </tr>\n");
        dynamicHTML.append("                           <tr>\n");
        dynamicHTML.append("                               <td align=\"right\">New Balance:</td>\n");
        dynamicHTML.append("                               <td align=\"right\">").append(newBalanceText.replace("₦", "&#8358;")).append("</td>\n");
        dynamicHTML.append("                           </tr>\n");
        dynamicHTML.append("                        </table>\n");
        dynamicHTML.append("                    </td>\n");
        dynamicHTML.append("                </tr>\n");

        dynamicHTML.append("            </table>\n");
        dynamicHTML.append("        </div>\n");
        // Closes the receipt with a centred 300-pixel rule, matching the 300-pixel width of the
        // data tables above.
        dynamicHTML.append("           <div align=\"center\"><hr width=\"300\"/></div>");
    }

    /**
     * @return the debtHistoryRecord
     */
    public DebtHistoryRecord getDebtHistoryRecord() {
        return debtHistoryRecord;
    }

    /**
     * @param debtHistoryRecord the debtHistoryRecord to set
     */
    public void setDebtHistoryRecord(DebtHistoryRecord debtHistoryRecord) {
        // Only stores the record; the rendered HTML keeps the old values until setDynamicHTML runs
        // again.
        this.debtHistoryRecord = debtHistoryRecord;
    }

    /**
     * @return the customer
     */
    public Customer getCustomer() {
        return customer;
    }

    /**
     * @param customer the customer to set
     */
    public void setCustomer(Customer customer) {
        // Same as the other setters: call setDynamicHTML afterwards for the new customer to
        // appear.
        this.customer = customer;
    }

    /**
     * @return the cashRecord
     */
    public CashRecord getCashRecord() {
        return cashRecord;
    }

    /**
     * @param cashRecord the cashRecord to set
     */
    public void setCashRecord(CashRecord cashRecord) {
        // Replacing the cash record does not update dateTime; call setDateCreated and then
        // setDynamicHTML to re-render with its time.
        this.cashRecord = cashRecord;
    }

    /**
     * @return the dynamicHTML
     */
    public String getDynamicHTML() {
        // Returns a snapshot of the builder as it is now; it is never null once the constructor
        // has finished.
        return dynamicHTML.toString();
    }

    /**
     * @return the amountOwed
     */
    public double getAmountOwed() {
        return amountOwed;
    }

    /**
     * @param amountOwed the amountOwed to set
     */
    public void setAmountOwed(double amountOwed) {
        // Takes effect in the output only after setDynamicHTML is called again.
        this.amountOwed = amountOwed;
    }

}
