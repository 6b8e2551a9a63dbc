/*
 * Displays a cash-records summary as HTML in a WebView that fills this region, with a fixed
 * preferred size of 750 by 500. getContent turns a CashRecordsSummary into the HTML page, and
 * callers pass that page to the constructor to be loaded. The page is one table row with two
 * cells. The first lists a total for each distinct mode of payment. The second lists total income,
 * cash sent to bank, expenditure, an optional physical cash count with its staff id, and total
 * cash.
 */
package com.dortavo.bizblock.cash;

import com.dortavo.bizblock.util.StringManipulator;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class CashSummaryView extends Region {

    final WebView browser;
    final WebEngine webEngine;

    public CashSummaryView(String content) {
        this.browser = new WebView();
        this.webEngine = browser.getEngine();
        getStyleClass().add("browser");
        // loadContent renders the given string itself as the page, rather than treating it as a
        // location to fetch.
        webEngine.loadContent(content);
        getChildren().add(browser);
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        // Places the browser at the origin with the region's full width and height, so the page
        // resizes with the region.
        layoutInArea(browser, 0, 0, w, h, 0, HPos.CENTER, VPos.CENTER);
    }

    @Override
    protected double computePrefWidth(double height) {
        // Fixed values that ignore the given height, and the given width below, so the preferred
        // size does not depend on the page content.
        return 750;
    }

    @Override
    protected double computePrefHeight(double width) {
        return 500;
    }

    public static String getContent(CashRecordsSummary cashRecordsSummary) {
        return getHTMLContent(cashRecordsSummary);
    }

    private static String getHTMLContent(CashRecordsSummary cashRecordsSummary) {
        PhysicalCashRecord physicalCashRecord = cashRecordsSummary.getPhysicalCashRecord();
        String totalIncome = StringManipulator.formatCurrencyValue(cashRecordsSummary.getTotalIncome());
        String amountToBank = StringManipulator.formatCurrencyValue(cashRecordsSummary.getAmountToBank());
        String totalExpenses = StringManipulator.formatCurrencyValue(cashRecordsSummary.getTotalExpenses());
        // Left null when the summary has no physical cash record; both values are appended only
        // inside the matching null check below, so the text "null" never reaches the page.
        String physicalCashAmount = physicalCashRecord != null
                ? StringManipulator.formatCurrencyValue(physicalCashRecord.getAmount())
                : null;
        String staffId = physicalCashRecord != null ? physicalCashRecord.getStaffid() : null;
        String totalCash = StringManipulator.formatCurrencyValue(cashRecordsSummary.getTotalCash());
        StringBuilder sb = new StringBuilder();

        // The tabs only indent the markup; no line breaks are appended, so the whole page is built
        // as a single line.
        sb.append("<!doctype html>");
        sb.append("<html>");
        sb.append("\t<head>");
        sb.append("\t\t<title>Cash Records Summary</title>");
        sb.append("\t\t<style>");
        sb.append("\t\t\tbody {font-family: 'Source Sans Pro', 'Helvetica Neue', Helvetica, Arial, sans-serif;}");
        sb.append("\t\t\t.totals-column {text-align: right;}");
        sb.append("\t\t\t.totals-column label {min-width: 150px;}");
        sb.append("\t\t\t.inc {color: #000099;}");
        sb.append("\t\t\t.exp {color: #990000;}");
        sb.append("\t\t\t.income {color: #000099;}");
        sb.append("\t\t\t.bank {color: #009900;}");
        sb.append("\t\t\t.expenditure {color: #990000;}");
        sb.append("\t\t\t.sales {color: #660066;}");
        sb.append("\t\t\t.tax {color: #006633;}");
        sb.append("\t\t\t.cash {}");
        sb.append("\t\t\t.table th, td {white-space: nowrap;}");
        sb.append("\t\t\t.staff-id {position: relative; top: -7px;}");
        sb.append("\t\t</style>");
        sb.append("\t</head>");
        sb.append("\t<body>");
        sb.append("\t\t<table>");
        sb.append("\t\t\t<tfoot>");
        sb.append("\t\t\t\t<tr>");
        sb.append("\t\t\t\t\t<th class=\"totals-column\">");
        sb.append("\t\t\t\t\t\t<table>");
//-------------------       Mode of Payment table
        for (String modeOfPayment : cashRecordsSummary.getDistinctModesOfPayment()) {
            sb.append("\t\t\t\t\t\t\t<tr>");
            sb.append("\t\t\t\t\t\t\t\t<td>").append(modeOfPayment).append(": ").append("</td>");
            // A mode used only by bank or expenditure records has no income entry, so it shows 0.
            sb.append("\t\t\t\t\t\t\t\t<td>").append(StringManipulator
                            .formatCurrencyValue(cashRecordsSummary.getTotalMopMap().getOrDefault(modeOfPayment, 0.0)))
                    .append("</td>");
            sb.append("\t\t\t\t\t\t\t</tr>");
        }
//-------------------        Cash Summary table
        sb.append("\t\t\t\t\t\t</table>");
        sb.append("\t\t\t\t\t</th>");
        sb.append("\t\t\t\t\t<th class=\"totals-column\">");
        sb.append("\t\t\t\t\t\t<table>");
        sb.append("\t\t\t\t\t\t\t<tr>");
        sb.append("\t\t\t\t\t\t\t\t<td><span class=\"income\">Total Income: </span></td>");
        sb.append("\t\t\t\t\t\t\t\t<td><span class=\"income\"><label>")
                .append(totalIncome)
                .append("</label></span></td>");
        sb.append("\t\t\t\t\t\t\t</tr>");
        sb.append("\t\t\t\t\t\t\t<tr>");
        sb.append("\t\t\t\t\t\t\t\t<td><span class=\"bank\">Total Cash Sent to Bank: </span></td>");
        sb.append("\t\t\t\t\t\t\t\t<td><span class=\"bank\"><label>")
                .append(amountToBank)
                .append("</label></span></td>");
        sb.append("\t\t\t\t\t\t\t</tr>");
        sb.append("\t\t\t\t\t\t\t<tr>");
        sb.append("\t\t\t\t\t\t\t\t<td><span class=\"expenditure\">Total Expenditure: </span><hr/></td>");
        sb.append("\t\t\t\t\t\t\t\t<td><span class=\"expenditure\"><label>")
                .append(totalExpenses)
                .append("</label></span><hr/></td>");
        sb.append("\t\t\t\t\t\t\t</tr>");

        // The physical cash and staff rows appear only when a physical cash record exists; the
        // rules under the staff row separate them from Total Cash.
        if (physicalCashRecord != null) {
            sb.append("\t\t\t\t\t\t\t<tr>");
            sb.append("\t\t\t\t\t\t\t\t<td><span class=\"physical\">Physical Cash: </span></td>");
            sb.append("\t\t\t\t\t\t\t\t<td><span class=\"physical\"><label>")
                    .append(physicalCashAmount)
                    .append("</label></span></td>");
            sb.append("\t\t\t\t\t\t\t</tr>");
            sb.append("\t\t\t\t\t\t\t<tr>");
            sb.append("\t\t\t\t\t\t\t\t<td><span class=\"physical\">by: </span><hr/></td>");
            sb.append("\t\t\t\t\t\t\t\t<td><span class=\"physical\"><label>")
                    .append(staffId)
                    .append("</label></span><hr/></td>");
            sb.append("\t\t\t\t\t\t\t</tr>");
        }

        // Total Cash is taken from the summary as given; this page does not derive it from the
        // figures above.
        sb.append("\t\t\t\t\t\t\t<tr>");
        sb.append("\t\t\t\t\t\t\t\t<td><span class=\"cash\">Total Cash: </span></td>");
        sb.append("\t\t\t\t\t\t\t\t<td><span class=\"cash\"><label>")
                .append(totalCash)
                .append("</label></span></td>");
        sb.append("\t\t\t\t\t\t\t</tr>");
        sb.append("\t\t\t\t\t\t</table>");
        sb.append("\t\t\t\t\t\t<hr/>");
        sb.append("\t\t\t\t\t</th>");
        // Closes the single outer row; the whole layout sits inside the tfoot of the outer table.
        sb.append("\t\t\t\t</tr>");
        sb.append("\t\t\t</tfoot>");
        sb.append("\t\t</table>");
        sb.append("\t</body>");
        sb.append("</html>");
        return sb.toString();
    }
}
