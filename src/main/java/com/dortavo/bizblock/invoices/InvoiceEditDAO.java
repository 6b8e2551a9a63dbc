/*
 * Replaces the sale lines of an existing invoice inside one database transaction. Old sale rows
 * are deleted, and any marked synchronized are first archived as XML into the deleted-records
 * table. Their quantities go back to inventory, the new sale rows are inserted and their
 * quantities are taken out, and then the touched inventory rows, the invoice row and an invoice
 * history event are written. All helpers share the caller's connection, so every step commits or
 * rolls back together. Inventory rows are loaded once each, locked, adjusted in memory across both
 * loops and written back in one pass at the end.
 */
package com.dortavo.bizblock.invoices;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.inventory.InventoryDAO;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.sales.SalesRecord;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InvoiceEditDAO {
  private InvoiceEditDAO() {}

  /**
   * oldSales and newSales are iterated directly, so they must be non-null, but either may be
   * empty. For example, an edit that only changes customer details still updates the invoice and
   * writes the history event.
   */
  public static void replaceInvoice(
      Invoice invoice,
      List<SalesRecord> oldSales,
      List<SalesRecord> newSales,
      InvoiceHistoryRecord history,
      String deletedBy,
      Date deletedAt)
      throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
    if (invoice == null || history == null || deletedAt == null) {
      throw new IllegalArgumentException("Invoice, edit history and edit time are required.");
    }
    DBConfiguration config = new DBConfiguration();
    try (Connection connection = config.getDatabaseConnection()) {
      // The previous auto-commit mode is remembered so the finally block can set the connection
      // back to it once the transaction ends.
      boolean oldAutoCommit = connection.getAutoCommit();
      // With auto-commit off, every statement below joins one transaction that only the commit or
      // the rollback below finishes.
      connection.setAutoCommit(false);
      try {
        // This cache of inventory rows, keyed by product id, is shared by both loops and
        // persistProducts. A product that appears in both old and new lines is read and locked
        // once, and both adjustments act on the same object. For example, an old line of 3 units
        // and a new line of 5 units of product 7 give one SELECT, an add of 3, a deduct of 5 and
        // one UPDATE.
        Map<Integer, ProductRecord> products = new HashMap<>();
        for (SalesRecord oldSale : oldSales) {
          // The synchronized flag must be read before the DELETE below, because once the row is
          // gone the lookup would report false.
          boolean synchronizedSale = isSaleSynchronized(connection, oldSale);
          if (synchronizedSale) {
            insertDeletedSale(connection, oldSale, deletedBy, deletedAt, history.getReason());
          }
          // The delete matches business, invoice number and serial number together, so only a line
          // of this invoice is removed. Any count other than exactly one affected row aborts and
          // rolls back the whole replacement.
          try (PreparedStatement statement =
              connection.prepareStatement(
                  "DELETE FROM "
                      + TableConstants.SALES_RECORDS
                      + " WHERE "
                      + "businessId"
                      + " = ? AND "
                      + "invoiceNumber"
                      + " = ? AND "
                      + "serialNumber"
                      + " = ?")) {
            statement.setInt(1, oldSale.getBusinessId());
            statement.setString(2, oldSale.getInvoiceNumber());
            statement.setString(3, oldSale.getSerialNumber());
            if (statement.executeUpdate() != 1) {
              throw new SQLException("Could not replace existing sale " + oldSale.getSerialNumber() + ".");
            }
          }
          product(connection, products, oldSale.getBusinessId(), oldSale.getProductid())
              .addQuantity(oldSale.getUnit(), oldSale.getQuantity());
        }
        for (SalesRecord newSale : newSales) {
          insertSale(connection, newSale);
          product(connection, products, newSale.getBusinessId(), newSale.getProductid())
              .deductQuantity(newSale.getUnit(), newSale.getQuantity());
        }
        // This runs after both loops so that each product is written once, with its combined
        // adjustments.
        persistProducts(connection, products);
        updateInvoice(connection, invoice);
        // The history insert uses this same connection, so the audit event is committed only
        // together with the edit it describes.
        InvoiceHistoryDAO.insertInvoiceHistory(connection, history);
        connection.commit();
      } catch (SQLException | IOException | ClassNotFoundException | RuntimeException ex) {
        try {
          connection.rollback();
        } catch (SQLException rollbackEx) {
          ex.addSuppressed(rollbackEx);
        }
        throw ex;
      } finally {
        // A failure while restoring auto-commit is swallowed so it cannot hide the outcome of the
        // transaction.
        try {
          connection.setAutoCommit(oldAutoCommit);
        } catch (SQLException ignored) {
        }
      }
    }
  }

  /**
   * Returns true only when a row matches and its synchronized column holds text that
   * Boolean.parseBoolean reads as true, such as "true" or "TRUE". No row, null or any other text
   * gives false. The lookup matches on business and serial number only.
   */
  private static boolean isSaleSynchronized(Connection connection, SalesRecord oldSale)
      throws SQLException {
    String sql =
        "SELECT "
            + "synchronized"
            + " FROM "
            + TableConstants.SALES_RECORDS
            + " WHERE "
            + "businessId"
            + " = ? AND "
            + "serialNumber"
            + " = ?";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setInt(1, oldSale.getBusinessId());
      statement.setString(2, oldSale.getSerialNumber());
      try (ResultSet result = statement.executeQuery()) {
        return result.next() && Boolean.parseBoolean(result.getString(1));
      }
    }
  }

  private static void insertDeletedSale(
      Connection connection, SalesRecord oldSale, String deletedBy, Date deletedAt, String reason)
      throws SQLException {
    // The edit reason is written into the passed sale before it is serialized, so the archived XML
    // carries it; the caller's object is changed too.
    oldSale.setVoidReason(reason);
    String recordXML = new XStream().toXML(oldSale);
    String sql =
        "INSERT INTO "
            + TableConstants.DELETED_RECORDS
            + " ("
            + "businessId"
            + ", "
            + "recordTable"
            + ", "
            + "recordData"
            + ", "
            + "deletedBy"
            + ", "
            + "dateTimeDeleted"
            + ") VALUES (?, ?, ?, ?, ?)";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setInt(1, oldSale.getBusinessId());
      // The source table name is stored beside the XML so the archived row records which table it
      // came from.
      statement.setString(2, TableConstants.SALES_RECORDS.toString());
      statement.setString(3, recordXML);
      statement.setString(4, deletedBy);
      statement.setTimestamp(5, new Timestamp(deletedAt.getTime()));
      if (statement.executeUpdate() != 1) {
        throw new SQLException("Could not record synchronized sale replacement for "
            + oldSale.getSerialNumber() + ".");
      }
    }
  }

  /**
   * Returns the cached record when present. Otherwise it reads the inventory row with FOR UPDATE,
   * which locks the row until this transaction commits or rolls back, so a concurrent edit of the
   * same product waits. The cache is keyed by product id alone.
   */
  private static ProductRecord product(
      Connection connection, Map<Integer, ProductRecord> cache, int businessId, int productId)
      throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
    ProductRecord product = cache.get(productId);
    if (product != null) {
      return product;
    }
    String sql =
        "SELECT * FROM "
            + TableConstants.INVENTORY_RECORDS
            + " WHERE "
            + "businessId"
            + " = ? AND "
            + "productId"
            + " = ? FOR UPDATE";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setInt(1, businessId);
      statement.setInt(2, productId);
      try (ResultSet result = statement.executeQuery()) {
        // A missing inventory row throws the unchecked IllegalArgumentException, which
        // replaceInvoice catches and turns into a rollback.
        if (!result.next()) {
          throw new IllegalArgumentException("Could not find inventory item " + productId + ".");
        }
        product = InventoryDAO.getProduct(result);
        cache.put(productId, product);
        return product;
      }
    }
  }

  /**
   * Inserts one replacement sale with 14 values bound in column order. dateTimeCreated must be
   * non-null or the Timestamp conversion throws, which also rolls back replaceInvoice. Anything
   * other than exactly one inserted row throws as well.
   */
  private static void insertSale(Connection connection, SalesRecord sale) throws SQLException {
    String sql =
        "INSERT INTO "
            + TableConstants.SALES_RECORDS
            + " ("
            + "serialNumber"
            + ", "
            + "businessId"
            + ", "
            + "invoiceNumber"
            + ", "
            + "productId"
            + ", "
            + "description"
            + ", "
            + "salesPrice"
            + ", "
            + "unit"
            + ", "
            + "quantity"
            + ", "
            + "quantityPrice"
            + ", "
            + "staffId"
            + ", "
            + "profit"
            + ", "
            + "dateTimeCreated"
            + ", "
            + "voided"
            + ", "
            + "voidReason"
            + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, sale.getSerialNumber());
      statement.setInt(2, sale.getBusinessId());
      statement.setString(3, sale.getInvoiceNumber());
      statement.setInt(4, sale.getProductid());
      statement.setString(5, sale.getTransactionDescription());
      statement.setDouble(6, sale.getSalesPrice());
      statement.setString(7, sale.getUnit());
      statement.setDouble(8, sale.getQuantity());
      statement.setDouble(9, sale.getQuantityPrice());
      statement.setString(10, sale.getStaffId());
      statement.setDouble(11, sale.getProfit());
      statement.setTimestamp(12, new Timestamp(sale.getDateTimeCreated().getTime()));
      statement.setBoolean(13, sale.isVoided());
      statement.setString(14, sale.getVoidReason());
      if (statement.executeUpdate() != 1) {
        throw new SQLException("Could not save replacement sale " + sale.getSerialNumber() + ".");
      }
    }
  }

  /**
   * Issues one UPDATE per cached product, setting only the unit structure (serialized as XML with
   * a single XStream instance) and the three totals. A count other than one affected row throws
   * and rolls everything back.
   */
  private static void persistProducts(
      Connection connection, Map<Integer, ProductRecord> products) throws SQLException {
    XStream xstream = new XStream();
    String sql =
        "UPDATE "
            + TableConstants.INVENTORY_RECORDS
            + " SET "
            + "unitStructure"
            + " = ?, "
            + "totalExpectedProfit"
            + " = ?, "
            + "totalCostPrice"
            + " = ?, "
            + "totalSalesPrice"
            + " = ? WHERE "
            + "businessId"
            + " = ? AND "
            + "productId"
            + " = ?";
    for (ProductRecord product : products.values()) {
      try (PreparedStatement statement = connection.prepareStatement(sql)) {
        statement.setString(1, xstream.toXML(product.getUnitStructure()));
        statement.setDouble(2, product.getTotalExpectedProfit());
        statement.setDouble(3, product.getTotalCostPrice());
        statement.setDouble(4, product.getTotalSalesPrice());
        statement.setInt(5, product.getBusinessid());
        statement.setInt(6, product.getProductid());
        if (statement.executeUpdate() != 1) {
          throw new SQLException("Could not save inventory quantity for product "
              + product.getProductid() + ".");
        }
      }
    }
  }

  /**
   * Overwrites the editable invoice columns from the given Invoice, matching on serial number,
   * business and invoice number together. If no row or several rows match, the SQLException also
   * rolls back the sale and inventory changes.
   */
  private static void updateInvoice(Connection connection, Invoice invoice) throws SQLException {
    String sql =
        "UPDATE "
            + TableConstants.INVOICE_RECORDS
            + " SET "
            + "customerName"
            + " = ?, "
            + "customerAddress"
            + " = ?, "
            + "customerPhoneNumber"
            + " = ?, "
            + "staffId"
            + " = ?, "
            + "amountPaid"
            + " = ?, "
            + "balance"
            + " = ?, "
            + "discount"
            + " = ?, "
            + "totalPrice"
            + " = ?, "
            + "netProfit"
            + " = ?, "
            + "modeOfPayment"
            + " = ?, "
            + "tax"
            + " = ?, "
            + "dateTimeEdited"
            + " = ?, "
            + "voided"
            + " = ?, "
            + "synchronized"
            + " = ? WHERE "
            + "serialNumber"
            + " = ? AND "
            + "businessId"
            + " = ? AND "
            + "invoiceNumber"
            + " = ?";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, invoice.getCustomerName());
      statement.setString(2, invoice.getCustomerAddress());
      statement.setString(3, invoice.getCustomerPhoneNumber());
      statement.setString(4, invoice.getStaffId());
      statement.setDouble(5, invoice.getAmountPaid());
      statement.setDouble(6, invoice.getBalance());
      statement.setDouble(7, invoice.getDiscount());
      statement.setDouble(8, invoice.getTotalAmount());
      statement.setDouble(9, invoice.getNetProfit());
      statement.setString(10, invoice.getModeOfPayment());
      statement.setDouble(11, invoice.getTax());
      // The edit time is stored as a string formatted by DateTimeUtil, not as a Timestamp.
      statement.setString(12, DateTimeUtil.getFormattedTimeStamp(invoice.getDateEdited()));
      statement.setBoolean(13, invoice.isVoided());
      // The synchronized column gets the text "false", the same textual form isSaleSynchronized
      // parses, so the edited invoice is marked as not synchronized.
      statement.setString(14, String.valueOf(false));
      statement.setString(15, invoice.getSerialNumber());
      statement.setInt(16, invoice.getBusinessId());
      statement.setString(17, invoice.getInvoiceNo());
      if (statement.executeUpdate() != 1) {
        throw new SQLException("The edited invoice could not be saved locally.");
      }
    }
  }
}
