/*
 * Reads and writes user notifications in the notifications table over plain JDBC, keyed by the
 * recipient's email in the sentTo column. Each public method creates a DBConfiguration, opens a
 * connection in try-with-resources so it closes on return or exception, and binds its values as
 * statement parameters. The read methods all map rows through getNotifications, and the write
 * methods report success as exactly one affected row. getRecentNotifications returns the newest
 * ten by sendDate. getNewNotifications takes the largest id a caller has seen,
 * getNext10Notifications takes a smaller one, and both filter on id but still sort by sendDate.
 * Read state is stored as the strings "READ" and "UNREAD".
 */
package com.dortavo.bizblock.notifications;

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

/**
 * Data access Object for the Notifications
 */
public class NotificationsDAO {
	
	
	
	/**
	 * Advances rs from its current position to the end and builds one Notification per row,
	 * keeping the query's order. An empty result gives an empty list, never null. The caller owns
	 * rs and its connection.
	 */
	private static List<Notification> getNotifications( ResultSet rs ) throws SQLException {
		
		List<Notification> notifications = new ArrayList<>();	
		
		while(rs.next()) {
			
			Notification notification = new Notification();
			notification.setId(rs.getInt( "id" ) );
			notification.setContent(rs.getString( "content" ) );
			notification.setSentBy(rs.getString( "sentBy" ) );
			notification.setDate(rs.getTimestamp( "sendDate" ) );
			notification.setReadStatus(rs.getString( "readStatus" ) );
			// The boolean only mirrors the stored string: it is true only for the exact text
			// "READ", so "UNREAD" or any other value gives false.
			notification.setRead(  rs.getString( "readStatus" ).equals( "READ" ) );
			
			notifications.add( notification );
		}
		
		return notifications;
	}
	
	
	/**
	 * Retrieves the recent ten notifications for the user whose email is passed
	 * @param email
	 * @return
	 */
	public static List<Notification> getRecentNotifications( String email ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException  {
		
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try ( Connection conn = dbConfig.getDatabaseConnection() ){
		
			
			StringBuilder sb = new StringBuilder();
			// The appended spaces keep the fragments apart, producing "SELECT * FROM <table> WHERE
			// sentTo = ? ORDER BY sendDate DESC LIMIT 10", which returns the newest ten rows by
			// sendDate.
			sb.append("SELECT * FROM ").append( TableConstants.NOTIFICATIONS ).append(" WHERE ")
				.append( "sentTo" ).append(" = ? ").append("ORDER BY ")
				.append( "sendDate" ).append(" DESC ").append("LIMIT 10");

			PreparedStatement pst = conn.prepareStatement( sb.toString() );
			pst.setString(1, email);
			ResultSet rs = pst.executeQuery();
			
			// The rows are copied into the list before the try block closes the connection, so the
			// returned list stays usable afterwards.
			return getNotifications( rs );
		}
		
	}
	
	
	
	/**
	 * Returns every notification for the email whose status is exactly "UNREAD", newest sendDate
	 * first, with no row limit.
	 */
	public static List<Notification> getUnreadUserNotifications( String email ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try ( Connection conn = dbConfig.getDatabaseConnection() ){
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT * FROM ").append( TableConstants.NOTIFICATIONS ).append(" WHERE ")
				.append( "sentTo" ).append(" = ? AND ")
				.append( "readStatus" ).append(" = ? ").append("ORDER BY ")
				.append( "sendDate" ).append( " DESC" );
			
			PreparedStatement pst = conn.prepareStatement( sb.toString() );
			
			pst.setString(1, email);
			pst.setString( 2, "UNREAD" );
			ResultSet rs = pst.executeQuery();
			
			return getNotifications( rs );
		}
	}	
	
	
	/**
	 * Retrieves the notifications of the user with an id greater than lastId
	 */
	public static List<Notification> getNewNotifications( String email, int lastId ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try ( Connection conn = dbConfig.getDatabaseConnection() ){
			StringBuilder sb = new StringBuilder();
			// The comparison is strictly greater, so passing 42 returns ids 43 and up and never
			// repeats row 42. The rows are sorted by sendDate, not by id.
			sb.append("SELECT * FROM ").append( TableConstants.NOTIFICATIONS ).append(" WHERE ")
				.append( "sentTo" ).append(" = ? AND ")
				.append( "id" ).append(" > ? ").append("ORDER BY ")
				.append( "sendDate" ).append( " DESC" );
			
			PreparedStatement pst = conn.prepareStatement( sb.toString() );
			
			pst.setString(1, email);
			pst.setInt( 2, lastId );
			ResultSet rs = pst.executeQuery();
			
			return getNotifications( rs );
		}
	}
	
	
	
	/**
	 * Retrieves up to ten notifications of the user with an id less than lastId
	 */
	public static List<Notification> getNext10Notifications(String email, int lastId ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try ( Connection conn = dbConfig.getDatabaseConnection() ) {
			
			StringBuilder sb = new StringBuilder();
			// The comparison is strictly less, and the limit is applied after sorting. With lastId
			// 30, only rows with ids below 30 qualify, and the ten of those with the latest
			// sendDate are returned.
			sb.append("SELECT * FROM ").append( TableConstants.NOTIFICATIONS ).append(" WHERE ")
				.append( "sentTo" ).append(" = ? AND ")
				.append( "id" ).append(" < ? ").append("ORDER BY ")
				.append( "sendDate" ).append( " DESC " ).append( "LIMIT 10" );
			
			PreparedStatement pst = conn.prepareStatement( sb.toString() );
			
			pst.setString( 1, email );
			pst.setInt( 2, lastId );
			ResultSet rs = pst.executeQuery();
			
			return getNotifications( rs );
		}
		
	}
	
	
	/**
	 * The row must match both the id and the recipient, so an id that belongs to another email
	 * changes nothing. In that case the method returns false, as it does for an unknown id.
	 */
	public static boolean markNotificationAsRead(String email, int notificationId ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try ( Connection conn = dbConfig.getDatabaseConnection() ) {
			
			StringBuilder sb = new StringBuilder();
			sb.append("UPDATE ").append( TableConstants.NOTIFICATIONS ).append(" SET ")
				.append( "readStatus" ).append(" = ? WHERE ")
				.append( "sentTo" ).append(" = ? AND ")
				.append( "id" ).append( " = ?");
			
			PreparedStatement pst = conn.prepareStatement( sb.toString() );
			
			pst.setString(1, "READ");
			pst.setString(2, email);
			pst.setInt(3, notificationId);
			int update = pst.executeUpdate();
			return update == 1;
		}
		
	}
	

	/**
	 * Inserts a notification for a given user as the welcome message when he registers 
	 * @param email
	 * @param appName
	 * @throws ClassNotFoundException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static boolean setWelcomeNotification( String email, String appName ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		// appName is used both in the message text and as sentBy. The insert leaves out the id and
		// readStatus columns, so those values come from the table's own defaults.
		String welcomeNotification = "Welcome to " + appName + ", please verify your email address in the profile section to complete your registration.";
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try ( Connection conn = dbConfig.getDatabaseConnection() ) {
			
			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO ").append( TableConstants.NOTIFICATIONS ).append(" (")
				.append("content").append(", ")
				.append("sentTo").append(", ")
				.append("sentBy").append(", ")
				.append("sendDate").append( ") VALUES ( ?, ?, ?, ? )" );
			
			PreparedStatement pst = conn.prepareStatement( sb.toString() );
			
			pst.setString( 1, welcomeNotification );
			pst.setString( 2, email );
			pst.setString( 3, appName );
			// The send time is taken from the JVM clock when the row is inserted.
			pst.setTimestamp( 4, new Timestamp( ( new Date() ).getTime() ) );
			
			int update = pst.executeUpdate();
			
			return update == 1;
		}
	}
	
	
	/**
	 * Updates all notifications which were sent to one of our user to his new
	 * email if the email is updated
	 * @param newEmail
	 * @param oldEmail
	 * @throws IllegalArgumentException 
	 * @throws ClassNotFoundException 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static void updateNotificationsEmail( String newEmail, String oldEmail ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try ( Connection conn = dbConfig.getDatabaseConnection() ) {
			
			StringBuilder sb = new StringBuilder();
			// Moves every row whose sentTo equals oldEmail over to newEmail. The affected-row
			// count is discarded, so a match of zero rows is not reported as a failure.
			sb.append("UPDATE ").append( TableConstants.NOTIFICATIONS ).append(" SET ")
				.append("sentTo").append( " = ? " ).append( "WHERE ")
				.append( "sentTo" ).append(" = ?");
			
			PreparedStatement pst = conn.prepareStatement( sb.toString() );
			
			pst.setString( 1, newEmail );
			pst.setString( 2, oldEmail );
			pst.executeUpdate();
		}
	}
	
	
	/**
	 * Sends notifications to registered users of the application 
	 * @param email
	 * @param notification 
	 * @param appName
	 * @return
	 * @throws ClassNotFoundException 
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws SQLException 
	 */
	public static boolean sendPlatformNotification( String email, String notification, String appName ) throws SQLException, IOException, IllegalArgumentException, ClassNotFoundException {
		
		DBConfiguration dbConfig = new DBConfiguration();
		
		try ( Connection conn = dbConfig.getDatabaseConnection() ) {
			
			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO ").append( TableConstants.NOTIFICATIONS ).append(" (")
				.append("content").append( ", ")
				.append("sentTo").append( ", ")
				.append("sentBy").append( ", ")
				.append("sendDate").append(") VALUES ( ?, ?, ?, ? )" );
			
			PreparedStatement pst = conn.prepareStatement( sb.toString() );
			
			// The parameter order differs from the method's arguments: placeholder 1 gets the
			// message text, 2 the recipient email and 3 the sender name.
			pst.setString(1, notification);
			pst.setString(2, email);
			pst.setString(3, appName);
			pst.setTimestamp( 4, new Timestamp( new Date().getTime() ) );
			
			int update = pst.executeUpdate();
			return update == 1;
			
		}
		
	}

}
