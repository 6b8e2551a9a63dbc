/*
 * Reads and writes rows of the quantity-units table as QuantityUnit objects, whose singular and
 * plural names sit in the unit and units columns. Each public method opens its own connection from
 * a new DBConfiguration, runs one parameterised statement and closes the connection through
 * try-with-resources, so the methods share no state and need no call order. The lookups return
 * rows with businessId 0 alongside the given business's own rows.
 */
package com.dortavo.bizblock.inventory;

import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class QuantityUnitsDAO {

    /**
     * Maps the current row only, so the caller must already have moved the cursor onto a row with
     * next().
     */
    private static QuantityUnit getQuantityUnit(ResultSet rs) throws SQLException {

        QuantityUnit quantityUnit = new QuantityUnit();
        quantityUnit.setId(rs.getInt("id"));
        quantityUnit.setBusinessId(rs.getInt("businessId"));
        quantityUnit.setSingularName(rs.getString("unit"));
        quantityUnit.setPluralName(rs.getString("units"));
        quantityUnit.setType(rs.getString("type"));
        return quantityUnit;

    }

    public static boolean insertQuantityUnit(QuantityUnit quantityUnit) throws ClassNotFoundException, SQLException,
            IllegalArgumentException, IOException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            String sql = "INSERT INTO " + TableConstants.QUANTITY_UNITS + " ("
                    + "businessId" + ", "
                    + "unit" + ", "
                    + "units" + ", "
                    + "type" + ") VALUES (?, ?, ?, ?)";
            PreparedStatement pst = conn.prepareStatement(sql);

            // Only the business, names and type are written; the id is not set here.
            pst.setInt(1, quantityUnit.getBusinessId());
            pst.setString(2, quantityUnit.getSingularName());
            pst.setString(3, quantityUnit.getPluralName());
            pst.setString(4, quantityUnit.getType());

            int update = pst.executeUpdate();

            // True only when exactly one row was inserted.
            return update == 1;
        }
    }

    public static boolean unitExists(QuantityUnit quantityUnit) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // Both of the candidate's names are checked against both name columns, so a match on
            // any pairing counts. For example, a new unit whose plural equals an existing unit's
            // singular is reported as existing.
            String sql = "SELECT * FROM " + TableConstants.QUANTITY_UNITS + " WHERE ("
                    + "unit" + " = ? OR "
                    + "units" + " = ? OR "
                    + "unit" + " = ? OR "
                    + "units" + " = ?) AND ("
                    + "businessId" + " = ? OR "
                    + "businessId" + " = 0)";
            PreparedStatement pst = conn.prepareStatement(sql);

            pst.setString(1, quantityUnit.getSingularName());
            pst.setString(2, quantityUnit.getSingularName());
            pst.setString(3, quantityUnit.getPluralName());
            pst.setString(4, quantityUnit.getPluralName());
            pst.setInt(5, quantityUnit.getBusinessId());

            ResultSet rs = pst.executeQuery();
            // True as soon as one matching row is found; the row's values are never read.
            return rs.next();
        }
    }

    public static QuantityUnit getQuantityUnit(String unitName, int businessId) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // The ORDER BY puts the business's own row ahead of a businessId 0 row with the same
            // name, and only the first row is mapped, so the business's own entry wins.
            String sql = "SELECT * FROM " + TableConstants.QUANTITY_UNITS + " WHERE ("
                    + "unit" + " = ? OR " + "units" + " = ?) AND ("
                    + "businessId" + " = ? OR "
                    + "businessId" + " = 0) ORDER BY CASE WHEN "
                    + "businessId" + " = ? THEN 0 ELSE 1 END";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setString(1, unitName);
            pst.setString(2, unitName);
            pst.setInt(3, businessId);
            pst.setInt(4, businessId);
            ResultSet rs = pst.executeQuery();
            if (rs.next()) {
                return getQuantityUnit(rs);
            } else {
                // Null when neither the business nor businessId 0 has a unit under that name.
                return null;
            }
        }
    }

    public static List<QuantityUnit> getAllQuantityUnits(int businessId) throws SQLException, IOException,
            IllegalArgumentException, ClassNotFoundException {
        DBConfiguration dbConfig = new DBConfiguration();
        try (Connection conn = dbConfig.getDatabaseConnection()) {
            // There is no ORDER BY, so the list comes back in whatever order the database returns.
            // The second parameter selects the businessId 0 rows.
            String sql = "SELECT * FROM " + TableConstants.QUANTITY_UNITS + " WHERE "
                    + "businessId" + " = ? OR "
                    + "businessId" + " = ?";
            PreparedStatement pst = conn.prepareStatement(sql);
            pst.setInt(1, businessId);
            pst.setInt(2, 0);
            ResultSet rs = pst.executeQuery();
            List<QuantityUnit> quantityUnits = new ArrayList<>();
            while (rs.next()) {
                QuantityUnit qu = getQuantityUnit(rs);
                quantityUnits.add(qu);
            }
            return quantityUnits;
        }
    }

}
