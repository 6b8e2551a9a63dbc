/*
 * Builds log records from an exception or from an activity description and writes them to the
 * database as FXErrorLog or ActivityLog rows. A chain of constructors fills the shared fields,
 * each calling an earlier one and then adding region, user, details or a reference object. The
 * static createLog overloads build an instance and call createErrorLog for exceptions or the
 * instance createLog for activity. The exception, the reference data and the runtime client app
 * are stored as XStream XML, and the static customDate, when set, replaces the current time in
 * every instance created afterwards.
 */
package com.dortavo.bizblock.logs;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.business.ClientAppDAO;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.users.UserDAO;
import com.dortavo.bizblock.util.RandomNumberGenerator;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class XLogger implements Serializable{
	/**
	 * Error messages longer than this are cut to this many characters before saving.
	 */
	private static final int MAX_ERROR_MESSAGE_LENGTH = 500;
	private String applicationName;
	private String logType;
	private User user;
	private String region;
	private String fileName;
	private boolean synkronized;
	private String details;
	private Exception exception;
	private Serializable refDataObject;
	private Date date;
	
	/**
	 * Shared by all instances and threads; when non-null every new XLogger takes it as its date,
	 * though createErrorLog then overwrites date with the current time.
	 */
	public static transient Date customDate;

	public static final transient String ERROR_LOG = "Error Log";
	public static final transient String ACTIVITY_LOG = "Activity Log";
	public static final transient String SYNCHRONIZATION_LOG = "Synchronization Log";

	public XLogger(){
		Calendar cal = Calendar.getInstance();
		int dayDate = cal.get(Calendar.DAY_OF_MONTH);
		// Only date honours customDate; fileName below is always built from the real clock.
		date = (customDate != null)? customDate : (cal.getTime());
		String monthAbbr = new SimpleDateFormat("MMM").format(cal.getTime());
		int year = cal.get(Calendar.YEAR);
		int hour24 = cal.get(Calendar.HOUR_OF_DAY);
		String ampm = (hour24 < 12)? "AM" : "PM";
		// Converts to a 12-hour display: hour 15 gives 3 PM, hour 12 stays 12 PM, and hour 0 stays
		// 0 AM.
		int hour = (hour24 > 12)? hour24 - 12 : hour24;
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		// For day 7, hour 15, minute 4 and second 9 this yields 7-<month>-<year>@3-4-9PM.xml; the
		// fields are not zero-padded.
		fileName = dayDate+"-"+monthAbbr+"-"+year+"@"+hour+"-"+minute+"-"+second+ampm+".xml";
		applicationName = "BIZBLOCK BUSINESS MANAGEMENT SOFTWARE";
	}
	
	public XLogger(Exception xcp){
		this();
		exception = xcp;
		logType = ERROR_LOG;	
	}
	public XLogger(Exception xcp, String region){
		this(xcp);
		this.region = region;
	}
	public XLogger( Exception xcp, String region, User user ){
		this(xcp, region);
		this.user = user;
	}
	
	public XLogger(String logType, String region, String details) {
		this();
		this.region = region;
		this.details = details;
		// Any type other than SYNCHRONIZATION_LOG, including ERROR_LOG, becomes ACTIVITY_LOG; a
		// null logType throws NullPointerException.
		if(logType.equals(SYNCHRONIZATION_LOG))
			this.logType = SYNCHRONIZATION_LOG;
		else 
			this.logType = ACTIVITY_LOG;
	}
	
	public XLogger(String logType, String region, User user, String details) {
		this(logType, region, details);
		this.user = user;
	}
	
	public XLogger(String logType, String region, User user, String details, Serializable refDataObject) {
		this(logType, region, user, details);
		this.refDataObject = refDataObject;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName( String applicationName )
	{
		this.applicationName = applicationName;
	}

	public String getLogType()
	{
		return logType;
	}

	public void setLogType( String logType )
	{
		this.logType = logType;
	}

	public User getUser()
	{
		return user;
	}

	public void setUser( User user )
	{
		this.user = user;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion( String region )
	{
		this.region = region;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setException( Exception exception )
	{
		this.exception = exception;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails( String details )
	{
		this.details = details;
	}

	public boolean isSynkronized()
	{
		return this.synkronized;
	}

	public void setSynkronized( boolean synkronized )
	{
		this.synkronized = synkronized;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName( String fileName )
	{
		this.fileName = fileName;
	}
	
	public Serializable getRefDataObject()
	{
		return refDataObject;
	}

	public void setRefDataObject( Serializable refDataObject )
	{
		this.refDataObject = refDataObject;
	}
	
	public void createLog(){
		ActivityLog activityLog = new ActivityLog();
		// user must be set, since its business supplies both the business id and the log id
		// prefix.
		Business business = user.getBusiness();
		int businessId = business.getId();
		String randomString = RandomNumberGenerator.generateRandomAlphanumericCharacters(10, true);
		// The id is drawn once with no lookup, unlike generateErrorLogId, which error logs use.
		String logId = business.getName()+"-"+randomString;
		XStream xStream = new XStream();
		String referenceObjectXML = xStream.toXML(refDataObject);
		activityLog.setBusinessId(businessId);
		activityLog.setLogId(logId);
		activityLog.setUserId(user.getUserName());
		activityLog.setRegion(region);
		activityLog.setDetails(details);
		activityLog.setReferenceObjectXML(referenceObjectXML);
		// Uses the constructor's date, so customDate applies to activity logs.
		activityLog.setDateCreated(date);
		activityLog.setSynkronized("false");
		ActivityLogDAO.insertActivityLog(activityLog);
	}
	
	public void createErrorLog() {
		FXErrorLog fXErrorLog = new FXErrorLog();
		// The business comes from the client app, not from user, so user may be null here.
		Business business = BusinessDAO.getClientAppBusiness();
		int businessId = business.getId();
		XStream xStream = new XStream();
		String exceptionXML = xStream.toXML(exception);
		String clientAppXML = xStream.toXML(ClientAppDAO.runtimeClientApp);
		String userId = (user != null)? user.getUserName() : null;
		String logId = FXErrorLogDAO.generateErrorLogId();
		// Replaces the constructor's date, so error logs always carry the time they are written.
		date = new Date();
		fXErrorLog.setBusinessId(businessId);
		fXErrorLog.setLogId(logId);
		fXErrorLog.setUserId(userId);
		fXErrorLog.setRegion(region);
		fXErrorLog.setExceptionXML(exceptionXML);
		// exception must be non-null here; a null message stays null, and a 750-character message
		// becomes its first 500 characters.
		String errorMessage = exception.getMessage();
		if (errorMessage != null && errorMessage.length() > MAX_ERROR_MESSAGE_LENGTH) {
			errorMessage = errorMessage.substring(0, MAX_ERROR_MESSAGE_LENGTH);
		}
		fXErrorLog.setMessage(errorMessage);
		fXErrorLog.setClientAppXML(clientAppXML);
		fXErrorLog.setStatus("unresolved");
		fXErrorLog.setDateCreated(date);
		fXErrorLog.setSynkronized("false");
		FXErrorLogDAO.insertFXErrorLog(fXErrorLog);
	}
	
	public static void createLog(Exception xcp, String region){
		XLogger xLogger = new XLogger(xcp, region);
		xLogger.createErrorLog();
	}
	
	public static void createLog(Exception xcp, String region, User user){
		XLogger xLogger = new XLogger(xcp, region, user);
		xLogger.createErrorLog();
	}
	
	public static void createLog(String logType, String region, String details){
		// Uses UserDAO.currentAppUser, which must be set before calling, because createLog reads
		// its business.
		XLogger xLogger = new XLogger(logType, region, UserDAO.currentAppUser, details);
		xLogger.createLog();
	}
	
	public static void createLog(String logType, String region, User user, String details){
		XLogger xLogger = new XLogger(logType, region, user, details);
		xLogger.createLog();
	}
	
	public static void createLog(String logType, String region, User user, String details, Serializable refDataObject){
		XLogger xLogger = new XLogger(logType, region, user, details, refDataObject);
		xLogger.createLog();
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		this.date = date;
	}
	

}
