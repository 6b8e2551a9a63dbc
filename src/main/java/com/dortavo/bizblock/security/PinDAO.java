package com.dortavo.bizblock.security;

import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.TableConstants;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PinDAO {
	
	
	/**
	 * Converts the current row of rs to a Pin
	 * @param rs
	 * @return
	 * @throws SQLException 
	 */
	private static Pin getPin( ResultSet rs ) throws SQLException {
		
		Pin pin = new Pin();
		
		pin.setBusinessid( rs.getInt( "businessId" ) );
		pin.setUsername( rs.getString( "userName" ) );
		pin.setGeneratedBy(rs.getString("generatedBy") );
		pin.setPin(rs.getString("pin") );
		pin.setUserType( rs.getString("userType") );
		pin.setDateTimeGenerated( rs.getTimestamp( "dateTimeGenerated" ) );
		pin.setDateTimeUsed( rs.getTimestamp( "dateTimeUsed" ));
		
		return pin;
	}	
	
	
	/**
	 * Inserts a generated pin
	 * @param pin
	 * @return 
	 * @throws ClassNotFoundException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static boolean insertPin( Pin pin ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		StringBuilder sb = new StringBuilder();
		// userName and dateTimeUsed are left out, so a new pin starts unused until updatePin fills
		// them.
		sb.append("INSERT INTO ").append(TableConstants.GENERATED_PIN).append(" (")
		.append("businessId").append(", ")
		.append("pin").append(", ")
		.append("userType").append(", ")
		.append("generatedBy").append(", ")
		.append("dateTimeGenerated")
		.append(") VALUES (?, ?, ?, ?, ?)");
		
		final String sql = sb.toString();
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try (Connection conn = dbConfig.getDatabaseConnection()) {
			
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setInt(1, pin.getBusinessid());
			pst.setString(2, pin.getPin());
			pst.setString(3, pin.getUserType());
			pst.setString(4, pin.getGeneratedBy());
			// Throws NullPointerException if the pin has no generation date.
			pst.setTimestamp(5, new Timestamp(pin.getDateTimeGenerated().getTime()));

			int inserted = pst.executeUpdate();
			return inserted == 1;
		}
		
	}
	
	/**
	 * Verifies the existance of a generated pin and retrieves it
	 * @param pin
	 * @return
	 * @throws IllegalArgumentException 
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static Pin validatePin( String pin ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append(TableConstants.GENERATED_PIN).append(" WHERE ")
		.append("pin").append(" = ?");
		
		final String sql = sb.toString();
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try (Connection conn = dbConfig.getDatabaseConnection()) {
			
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setString(1, pin);
			
			ResultSet rs = pst.executeQuery();
			
			// Only the first matching row is used if the same pin value is stored more than once.
			if(rs.next()) {
				return getPin(rs);
			}
			else {
				// A missing pin is reported through an exception, never through a null return.
				throw new IllegalArgumentException("Pin " + pin + " does not exist" ); 
			}
		}
		
	}
	
	/**
	 * Updates an existing pin's details
	 * @param pin
	 * @return
	 * @throws IllegalArgumentException 
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static boolean updatePin( Pin pin ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		StringBuilder sb = new StringBuilder();
		// Marking a pin used sets userName, which is the column getUnusedPins and getUsedPins
		// test.
		sb.append("UPDATE ").append(TableConstants.GENERATED_PIN).append(" SET ")
		.append("userName").append(" = ?, ")
		.append("dateTimeUsed").append(" = ? ").append("WHERE ")
		.append("pin").append(" = ?");
		
		final String sql = sb.toString();
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try(Connection conn = dbConfig.getDatabaseConnection()) {
			
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setString(1, pin.getUsername());
			// Records the server's current time, ignoring any dateTimeUsed already on the pin.
			pst.setTimestamp(2, new Timestamp((new Date()).getTime()));
			pst.setString(3, pin.getPin());
			
			// False means no row had this pin; more than one matching row also returns false, but
			// those rows are still updated.
			int updated = pst.executeUpdate();
			return updated == 1;
		}
		
	}
	
	/**
	 * Retrieves the list of the pins generated for a business
	 * @param businessId
	 * @return
	 * @throws IllegalArgumentException 
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static List<Pin> getPins( int businessId ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append(TableConstants.GENERATED_PIN)
		.append(" WHERE ").append("businessId").append(" = ?");
		
		final String sql = sb.toString();
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try(Connection conn = dbConfig.getDatabaseConnection()) {
			
			
			PreparedStatement pst = conn.prepareStatement(sql);
			pst.setInt(1, businessId);
			
			ResultSet rs = pst.executeQuery();
			
			List<Pin> pins = new ArrayList<>();
			while(rs.next()) {
				Pin pin = getPin(rs);
				pins.add(pin);
			}
			return pins;
		}
		
	}
	
	/**
	 * Getting the list of unused pins related to a given business
	 * @param businessId
	 * @return
	 * @throws IllegalArgumentException 
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static List<Pin> getUnusedPins( int businessId ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		StringBuilder sb = new StringBuilder();
		// An unused pin is one with a null userName, whatever dateTimeUsed holds.
		sb.append("SELECT * FROM ").append(TableConstants.GENERATED_PIN)
		.append(" WHERE ").append("userName").append(" IS NULL AND ")
		.append("businessId").append(" = ?");
		
		final String sql = sb.toString();
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try(Connection conn = dbConfig.getDatabaseConnection()) {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, businessId);
			ResultSet rs = ps.executeQuery();

			List<Pin> pins = new ArrayList<>();
			while (rs.next()) {
				Pin pin = getPin(rs);
				pins.add(pin);
			}
			return pins;
		}
	}
	
	/**
	 * Getting the list of the used pins for a certain businessId
	 * @param businessId
	 * @return
	 * @throws IllegalArgumentException 
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static List<Pin> getUsedPins( int businessId ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append(TableConstants.GENERATED_PIN)
		.append(" WHERE ").append("userName").append(" IS NOT NULL AND ")
		.append("businessId").append(" = ?");
		
		final String sql = sb.toString();
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try(Connection conn = dbConfig.getDatabaseConnection()) {
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, businessId);
			ResultSet rs = ps.executeQuery();

			List<Pin> pins = new ArrayList<>();
			while (rs.next()) {
				Pin pin = getPin(rs);
				pins.add(pin);
			}
			return pins;
		}
	}

}
