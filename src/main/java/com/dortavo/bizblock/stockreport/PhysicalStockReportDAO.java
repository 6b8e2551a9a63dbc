/*
 * Stores and loads physical stock report rows for one table through JDBC, turning each row into a
 * PhysicalStockReportRecord and back. Every public method opens its own connection from a new
 * DBConfiguration and closes it when done, so no connection or state is shared between calls. The
 * physicalStock column holds a ProductUnit written out as XStream XML, and the synchronized column
 * holds the text "true" or "false". Inserts fall back to an update when the row already exists,
 * and unsynchronized rows can be listed and then flagged as synchronized.
 */
package com.dortavo.bizblock.stockreport;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.business.ClientApp;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.inventory.ProductUnit;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class PhysicalStockReportDAO {

	/**
	 * The reader only rebuilds classes under com.dortavo.bizblock, so a stored physicalStock value
	 * naming any other type is refused instead of being instantiated.
	 */
	private static XStream createProductUnitReader() {
		XStream xstream = new XStream();
		// Default security is set up first so that the wildcard allowance below is added on top of
		// the default restrictions.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.dortavo.bizblock.**" });
		return xstream;
	}

	private static PhysicalStockReportRecord getPhysicalStockReportRecord(ResultSet rs) throws SQLException {
		PhysicalStockReportRecord psrr = new PhysicalStockReportRecord();
		psrr.setSerialNumber(rs.getString("serialNo"));
		psrr.setBusinessid(rs.getInt("businessId"));
		psrr.setProductid(rs.getInt("productId"));
		psrr.setDescription(rs.getString("description"));
		// A new restricted reader is built for each row; a stored type that is allowed but is not
		// a ProductUnit fails at this cast with ClassCastException.
		psrr.setPhysicalStock((ProductUnit) createProductUnitReader().fromXML(rs.getString("physicalStock")));
		psrr.setStaffId(rs.getString("staffID"));
		psrr.setReportDate(rs.getDate("reportDate"));
		psrr.setLastUpdated(rs.getTimestamp("timeUpdated"));
		psrr.setAppId(rs.getString("appId"));
		// Boolean.valueOf yields true only for the text "true" in any letter case, and false for
		// null or any other text, which matches how the write methods store the flag.
		psrr.setSynkronized(Boolean.valueOf(rs.getString("synchronized")));
		return psrr;
	}

	/**
	 * Looks a record up by business and serial number and returns the first matching row, or null
	 * when none matches.
	 */
	public static PhysicalStockReportRecord getPhysicalStockReportRecord(int businessId, String serialNo) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		DBConfiguration dbConfig = new DBConfiguration();
		try (Connection conn = dbConfig.getDatabaseConnection()) {
			String sql = "SELECT * FROM " + TableConstants.PHYSICAL_STOCK_REPORT + " WHERE " + "businessId" + " = ? AND "
					+ "serialNo" + " = ? ";
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setInt(1, businessId);
			pst.setString(2, serialNo);
			ResultSet rs = pst.executeQuery();
			if (rs.next()) {
				return getPhysicalStockReportRecord(rs);
			} else {
				return null;
			}
		}
	}
	/**
	 * Looks a record up by business, product and report date and returns the first match, or null.
	 */
	public static PhysicalStockReportRecord getPhysicalStockReportRecord(int businessId, int productId, Date reportDate) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		DBConfiguration dbConfig = new DBConfiguration();
		try (Connection conn = dbConfig.getDatabaseConnection()) {
			String sql = "SELECT * FROM " + TableConstants.PHYSICAL_STOCK_REPORT + " WHERE " + 
					  "businessId" + " = ? AND "+
					  "productId" + " = ? AND " + 
					  "reportDate" + " = ? ";
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setInt(1, businessId);
			pst.setInt(2, productId);
			pst.setDate(3, reportDate);
			ResultSet rs = pst.executeQuery();
			if(rs.next())
				return getPhysicalStockReportRecord(rs);
			else
				return null;
		}
	}

	/**
	 * Returns every record of the business on the given date, or an empty list when there are
	 * none.
	 */
	public static List<PhysicalStockReportRecord> getPhysicalStockReportRecords(int businessId, Date reportDate) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		DBConfiguration dbConfig = new DBConfiguration();
		try (Connection conn = dbConfig.getDatabaseConnection()) {
			String sql = "SELECT * FROM " + TableConstants.PHYSICAL_STOCK_REPORT
					+ " WHERE " + "businessId" + " = ? AND "
					+ "reportDate" + " = ?";
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setInt(1, businessId);
			pst.setDate(2, reportDate);
			ResultSet rs = pst.executeQuery();
			List<PhysicalStockReportRecord> psrrs = new ArrayList<>();
			while (rs.next()) {
				psrrs.add(getPhysicalStockReportRecord(rs));
			}
			return psrrs;
		}
	}

	/**
	 * Must insert without manually setting SN !
	 */
	public static boolean insertPhysicalStockReportRecord(PhysicalStockReportRecord psrr) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		DBConfiguration dbConfig = new DBConfiguration();
		try (Connection conn = dbConfig.getDatabaseConnection()) {
			String sql = 
					"INSERT INTO " + TableConstants.PHYSICAL_STOCK_REPORT + "("
						+ "serialNo" + ", "
						+ "businessId" + ", "
						+ "productId" + ", "
						+ "description" + ", " 
						+ "physicalStock" + ", "
						+ "staffID" + ", "
						+ "reportDate" + ", "
						+ "timeUpdated" + ", "
						+ "appId" + ", "
						+ "synchronized" 
						+ " ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setString(1, psrr.getSerialNumber());
			pst.setInt(2, psrr.getBusinessid());
			pst.setInt(3, psrr.getProductid());
			pst.setString(4, psrr.getDescription());
			// Writing uses a plain XStream, so the XML may name any class, but the reader in this
			// class only rebuilds types under com.dortavo.bizblock.
			pst.setString(5, new XStream().toXML(psrr.getPhysicalStock()));
			pst.setString(6, psrr.getStaffId());
			pst.setDate(7, psrr.getReportDate());
			// timeUpdated is bound here as formatted text from DateTimeUtil, while the update
			// binds it as a Timestamp.
			pst.setString(8, DateTimeUtil.getFormattedTimeStamp(psrr.getLastUpdated()));
			pst.setString(9, psrr.getAppId());
			pst.setString(10, String.valueOf(psrr.isSynkronized()));
			int update = pst.executeUpdate();
			return update == 1;
		} catch (SQLIntegrityConstraintViolationException xcp) {
			// The update matches on serialNo, businessId, reportDate and productId, so it returns
			// false when the clash came from a row that differs in any of these.
			return updatePhysicalStockReportRecord(psrr);
		}
	}

	public static boolean updatePhysicalStockReportRecord(PhysicalStockReportRecord psrr) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		DBConfiguration dbConfig = new DBConfiguration();
		try (Connection conn = dbConfig.getDatabaseConnection()) {
			String sql = 
					"UPDATE " + TableConstants.PHYSICAL_STOCK_REPORT 
					+ " SET " + "physicalStock" + " = ?, "
						+ "staffID" + " = ?, "
						+ "timeUpdated" + " = ?, "
						+ "appId" + " = ?, "
						+ "synchronized" + " = ?"
					+ " WHERE " + "serialNo" + " = ? AND " 
							+ "businessId" + " = ? AND "
							+ "reportDate" + " = ? AND "
							+ "productId" + " = ? ";
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setString(1, new XStream().toXML(psrr.getPhysicalStock()));
			pst.setString(2, psrr.getStaffId());
			// lastUpdated must be set on the record, because getTime() is called on it directly.
			pst.setTimestamp(3, new Timestamp(psrr.getLastUpdated().getTime()));
			pst.setString(4, psrr.getAppId());
			pst.setString(5, String.valueOf(psrr.isSynkronized()));
			pst.setString(6, psrr.getSerialNumber());
			pst.setInt(7, psrr.getBusinessid());
			pst.setDate(8, psrr.getReportDate());
			pst.setInt(9, psrr.getProductid());
			int update = pst.executeUpdate();
			return update == 1;
		}
	}

	/**
	 * Builds the next serial number from the row with the highest sn, taking the third
	 * hyphen-separated part as the counter. For a last serialNo of "A-P-41" the parts are "A", "P"
	 * and "41", so the result is this app's id followed by "-P-42". An empty table gives "-P-1".
	 * The row is chosen across the whole table, whatever its business or app, and the prefix
	 * always comes from the given clientApp.
	 */
	public static String generateNextStockReportSerialNumber(ClientApp clientApp) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		DBConfiguration dbConfig = new DBConfiguration();
		try (Connection conn = dbConfig.getDatabaseConnection()) {
			String sql = "SELECT serialNo, sn FROM " + TableConstants.PHYSICAL_STOCK_REPORT 
					+ " ORDER BY " + "sn" + " DESC";
			Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			// Only the top row of the descending sort is needed, so at most one row is fetched.
			st.setMaxRows(1);
			ResultSet rs = st.executeQuery(sql);
			if (rs.next()) {
				String lastSerialNo = rs.getString("serialNo");
				String[] parts = lastSerialNo.split("-");
				int lastNo = Integer.parseInt(parts[2]);
				int nextNo = lastNo + 1;
				return clientApp.getApplicationId() + "-P-" + nextNo;
			} else {
				return clientApp.getApplicationId() + "-P-1";
			}
		}
	}

	/**
	 * Deletes by serial number and business only, and returns true only when exactly one row was
	 * removed.
	 */
	public static boolean deletePhysicalStockReportRecord(PhysicalStockReportRecord psrr) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		DBConfiguration dbConfig = new DBConfiguration();
		try (Connection conn = dbConfig.getDatabaseConnection()) {
			String sql = "DELETE FROM " + TableConstants.PHYSICAL_STOCK_REPORT + " WHERE " + "serialNo"
					+ " = ? AND " + "businessId" + " = ?";
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setString(1, psrr.getSerialNumber());
			pst.setInt(2, psrr.getBusinessid());
			int update = pst.executeUpdate();
			return update == 1;
		}
	}

	public static List<PhysicalStockReportRecord> getUnsyncPhysicalStockReportRecords(int businessId) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		DBConfiguration dbConfig = new DBConfiguration();
		try (Connection conn = dbConfig.getDatabaseConnection()) {
			String sql = "SELECT * FROM " + TableConstants.PHYSICAL_STOCK_REPORT 
					+ " WHERE " + "businessId" + " = ? AND "
					+ "synchronized" + " = ?";
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setInt(1, businessId);
			// Unsynchronized rows are the ones whose text flag equals "false", the form that
			// String.valueOf(false) produces on insert.
			pst.setString(2, String.valueOf(false));
			ResultSet rs = pst.executeQuery();
			List<PhysicalStockReportRecord> psrrs = new ArrayList<>();
			while (rs.next()) {
				psrrs.add(getPhysicalStockReportRecord(rs));
			}
			return psrrs;
		}
	}

	public static void setPhysicalStockReportRecordSynchronized(PhysicalStockReportRecord psrr) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		DBConfiguration dbConfig = new DBConfiguration();
		try(Connection conn = dbConfig.getDatabaseConnection()){
			String sql = "UPDATE " + TableConstants.PHYSICAL_STOCK_REPORT
					+ " SET " + "synchronized" + " = ?"
					+ " WHERE " + "serialNo" + " = ? AND "
					+ "businessId" + " = ?";
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setString(1, String.valueOf(true));
			pst.setString(2, psrr.getSerialNumber());
			pst.setInt(3, psrr.getBusinessid());
			// The row count is ignored, so a record that matches no row is skipped without any
			// error.
			pst.executeUpdate();
		}
	}
}
