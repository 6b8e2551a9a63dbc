/*
 * Stores and reads audit events for invoice edits and voids in the invoice_history table. Every
 * insert first goes through validate, which rejects incomplete events and normalizes the action
 * type and reason in place. bind then maps the record onto 17 parameters in column order. The
 * overload taking a Connection lets a caller such as InvoiceEditDAO write the event inside its own
 * transaction, while the other public methods open and close their own connection. The sync state
 * is kept as the text "true" or "false", written with String.valueOf and read back with
 * Boolean.parseBoolean.
 */
package com.dortavo.bizblock.invoices;

import com.dortavo.bizblock.dbconfig.DBConfiguration;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public final class InvoiceHistoryDAO {
  private static final String TABLE = "invoice_history";

  private InvoiceHistoryDAO() {}

  /**
   * Validates before a connection is opened, so a bad record fails early. The overload validates
   * again, which changes nothing because validate's normalizing gives the same result when
   * repeated.
   */
  public static boolean insertInvoiceHistory(InvoiceHistoryRecord history)
      throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
    validate(history);
    DBConfiguration config = new DBConfiguration();
    try (Connection connection = config.getDatabaseConnection()) {
      return insertInvoiceHistory(connection, history);
    }
  }

  /**
   * Neither commits nor closes the connection, so the row belongs to whatever transaction the
   * caller has open. Returns true only when exactly one row was inserted.
   */
  public static boolean insertInvoiceHistory(Connection connection, InvoiceHistoryRecord history)
      throws SQLException {
    validate(history);
    String sql =
        "INSERT INTO "
            + TABLE
            + " ("
            + "eventId" + ", "
            + "businessId" + ", "
            + "invoiceNumber" + ", "
            + "actionType" + ", "
            + "userName" + ", "
            + "reason" + ", "
            + "eventTime" + ", "
            + "invoiceDate" + ", "
            + "beforeTotal" + ", "
            + "afterTotal" + ", "
            + "beforeAmountPaid" + ", "
            + "afterAmountPaid" + ", "
            + "beforeBalance" + ", "
            + "afterBalance" + ", "
            + "beforeDetails" + ", "
            + "afterDetails" + ", "
            + "syncState" + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      bind(statement, history);
      return statement.executeUpdate() == 1;
    }
  }

  /**
   * Inserts an event only if its eventId is not already stored, so receiving the same event twice
   * stores it once and returns true both times. The existence check and the insert use separate
   * connections.
   */
  public static boolean insertOnlineInvoiceHistory(InvoiceHistoryRecord history)
      throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
    validate(history);
    if (exists(history.getEventId())) {
      return true;
    }
    return insertInvoiceHistory(history);
  }

  /**
   * Returns events oldest first by eventTime, with eventId breaking ties so that events with equal
   * times keep a stable order.
   */
  public static List<InvoiceHistoryRecord> getUnsynchronizedInvoiceHistory(int businessId)
      throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
    return query(
        "SELECT * FROM " + TABLE + " WHERE " + "businessId" + " = ? AND "
            + "syncState" + " = ? ORDER BY " + "eventTime" + ", "
            + "eventId",
        businessId,
        Boolean.FALSE);
  }

  /**
   * Returns events newest first with no sync filter; passing null to query binds only the business
   * id.
   */
  public static List<InvoiceHistoryRecord> getInvoiceHistory(int businessId)
      throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
    return query(
        "SELECT * FROM " + TABLE + " WHERE " + "businessId" + " = ? ORDER BY "
            + "eventTime" + " DESC, " + "eventId" + " DESC",
        businessId,
        null);
  }

  public static List<InvoiceHistoryRecord> getInvoiceHistory(
      int businessId, int offset, int limit)
      throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
    // offset must be zero or more and limit 1 to 100. For example, offset 20 with limit 10 returns
    // the 21st to 30th newest events.
    if (offset < 0 || limit < 1 || limit > 100) {
      throw new IllegalArgumentException("Invoice history page bounds are invalid.");
    }
    DBConfiguration config = new DBConfiguration();
    String sql =
        "SELECT * FROM " + TABLE + " WHERE " + "businessId" + " = ? ORDER BY "
            + "eventTime" + " DESC, " + "eventId"
            + " DESC LIMIT ? OFFSET ?";
    try (Connection connection = config.getDatabaseConnection();
        PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setInt(1, businessId);
      statement.setInt(2, limit);
      statement.setInt(3, offset);
      try (ResultSet result = statement.executeQuery()) {
        return readEvents(result);
      }
    }
  }

  /**
   * Pairs with the paged getInvoiceHistory to work out the page count, and returns 0 if the count
   * query yields no row.
   */
  public static int getInvoiceHistoryCount(int businessId)
      throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
    DBConfiguration config = new DBConfiguration();
    try (Connection connection = config.getDatabaseConnection();
        PreparedStatement statement =
            connection.prepareStatement(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE " + "businessId" + " = ?")) {
      statement.setInt(1, businessId);
      try (ResultSet result = statement.executeQuery()) {
        return result.next() ? result.getInt(1) : 0;
      }
    }
  }

  /**
   * Writes the text "true" into syncState. An unknown eventId updates no row and is not reported.
   */
  public static void setSynchronized(String eventId)
      throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
    DBConfiguration config = new DBConfiguration();
    try (Connection connection = config.getDatabaseConnection();
        PreparedStatement statement =
            connection.prepareStatement(
                "UPDATE " + TABLE + " SET " + "syncState" + " = ? WHERE "
                    + "eventId" + " = ?")) {
      statement.setString(1, "true");
      statement.setString(2, eventId);
      statement.executeUpdate();
    }
  }

  private static boolean exists(String eventId)
      throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
    DBConfiguration config = new DBConfiguration();
    try (Connection connection = config.getDatabaseConnection();
        PreparedStatement statement =
            connection.prepareStatement(
                "SELECT " + "eventId" + " FROM " + TABLE + " WHERE "
                    + "eventId" + " = ?")) {
      statement.setString(1, eventId);
      try (ResultSet result = statement.executeQuery()) {
        return result.next();
      }
    }
  }

  /**
   * The second parameter is bound only when synchronized_ is non-null, so the SQL must then have
   * two placeholders, and one otherwise. Boolean.FALSE is bound as the text "false".
   */
  private static List<InvoiceHistoryRecord> query(String sql, int businessId, Boolean synchronized_)
      throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
    DBConfiguration config = new DBConfiguration();
    try (Connection connection = config.getDatabaseConnection();
        PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setInt(1, businessId);
      if (synchronized_ != null) {
        statement.setString(2, String.valueOf(synchronized_));
      }
      try (ResultSet result = statement.executeQuery()) {
        return readEvents(result);
      }
    }
  }

  /**
   * Builds one record per remaining row by column name; an empty result gives an empty list. A
   * syncState that is null, or anything but "true" in some letter case, reads as false.
   */
  private static List<InvoiceHistoryRecord> readEvents(ResultSet result) throws SQLException {
    List<InvoiceHistoryRecord> events = new ArrayList<>();
    while (result.next()) {
      InvoiceHistoryRecord event = new InvoiceHistoryRecord();
      event.setEventId(result.getString("eventId"));
      event.setBusinessId(result.getInt("businessId"));
      event.setInvoiceNumber(result.getString("invoiceNumber"));
      event.setActionType(result.getString("actionType"));
      event.setUserName(result.getString("userName"));
      event.setReason(result.getString("reason"));
      event.setEventTime(result.getTimestamp("eventTime"));
      event.setInvoiceDate(result.getTimestamp("invoiceDate"));
      event.setBeforeTotal(result.getDouble("beforeTotal"));
      event.setAfterTotal(result.getDouble("afterTotal"));
      event.setBeforeAmountPaid(result.getDouble("beforeAmountPaid"));
      event.setAfterAmountPaid(result.getDouble("afterAmountPaid"));
      event.setBeforeBalance(result.getDouble("beforeBalance"));
      event.setAfterBalance(result.getDouble("afterBalance"));
      event.setBeforeDetails(result.getString("beforeDetails"));
      event.setAfterDetails(result.getString("afterDetails"));
      event.setSynchronizedRecord(
          Boolean.parseBoolean(result.getString("syncState")));
      events.add(event);
    }
    return events;
  }

  private static void bind(PreparedStatement statement, InvoiceHistoryRecord h)
      throws SQLException {
    statement.setString(1, h.getEventId());
    statement.setInt(2, h.getBusinessId());
    statement.setString(3, h.getInvoiceNumber());
    statement.setString(4, h.getActionType());
    statement.setString(5, h.getUserName());
    statement.setString(6, h.getReason());
    // validate has already rejected a null eventTime, so this conversion cannot fail on null.
    statement.setTimestamp(7, new Timestamp(h.getEventTime().getTime()));
    // With no invoice date, the event time is stored in its place, so the column is always filled.
    if (h.getInvoiceDate() == null) {
      statement.setTimestamp(8, new Timestamp(h.getEventTime().getTime()));
    } else {
      statement.setTimestamp(8, new Timestamp(h.getInvoiceDate().getTime()));
    }
    statement.setDouble(9, h.getBeforeTotal());
    statement.setDouble(10, h.getAfterTotal());
    statement.setDouble(11, h.getBeforeAmountPaid());
    statement.setDouble(12, h.getAfterAmountPaid());
    statement.setDouble(13, h.getBeforeBalance());
    statement.setDouble(14, h.getAfterBalance());
    // Null details are stored as empty strings.
    statement.setString(15, h.getBeforeDetails() == null ? "" : h.getBeforeDetails());
    statement.setString(16, h.getAfterDetails() == null ? "" : h.getAfterDetails());
    statement.setString(17, String.valueOf(h.isSynchronizedRecord()));
  }

  /**
   * Checks in order and throws IllegalArgumentException at the first failure. The eventId must be
   * non-blank, and the action type must be EDIT or VOID after trimming and upper-casing, so " void
   * " becomes "VOID" and is written back. The reason must be 1 to 1000 characters after trimming
   * and is also written back. Then a non-blank user name and an event time are required.
   */
  private static void validate(InvoiceHistoryRecord h) {
    if (h == null || h.getEventId() == null || h.getEventId().trim().isEmpty()) {
      throw new IllegalArgumentException("An invoice history event ID is required.");
    }
    String action =
        h.getActionType() == null ? "" : h.getActionType().trim().toUpperCase();
    if (!"EDIT".equals(action) && !"VOID".equals(action)) {
      throw new IllegalArgumentException("Invoice history action must be EDIT or VOID.");
    }
    h.setActionType(action);
    String reason = h.getReason() == null ? "" : h.getReason().trim();
    if (reason.isEmpty() || reason.length() > 1000) {
      throw new IllegalArgumentException(
          "An invoice edit or void reason of 1 to 1000 characters is required.");
    }
    h.setReason(reason);
    if (h.getUserName() == null || h.getUserName().trim().isEmpty()) {
      throw new IllegalArgumentException("The username is required for invoice history.");
    }
    if (h.getEventTime() == null) {
      throw new IllegalArgumentException("The invoice history date and time are required.");
    }
  }
}
