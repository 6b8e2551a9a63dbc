package com.dortavo.bizblock.logs;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The persistent class for the fx_exceptions database table: one error met by this desktop
 * program, with the exception and the client app as XStream XML.
 */
@Entity
@Table(name="fx_exceptions")
public class FXErrorLog
implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Filled by FXErrorLogDAO.generateErrorLogId as business name, a dash and 10 random
	 * alphanumerics, unique among stored logs.
	 */
	@Id
	private String logId;

	private int businessId;

	/**
	 * The user's userName, or null when the error was logged without a user.
	 */
	private String userId;

	private String region;

	/**
	 * The exception message cut to at most 500 characters. It is null when the exception had no
	 * message.
	 */
	private String message;

	/**
	 * XStream XML of the whole exception object.
	 */
	private String exceptionXML;

	/**
	 * Stored in the clientApp column as XStream XML of ClientAppDAO.runtimeClientApp at the time
	 * of logging.
	 */
	@Column(name="clientApp")
	private String clientAppXML;

	@Temporal(TemporalType.TIMESTAMP)
	private Date dateCreated;

	/**
	 * "unresolved" when written by XLogger.
	 */
	private String status;

	/**
	 * The text "true" or "false", as the column holds it.
	 */
	@Column(name="synchronized")
	private String synkronized;

	/**
	 * JPA needs a no-argument constructor to build entities from rows.
	 */
	public FXErrorLog() {}


	public String getLogId() {
		return this.logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public void setBusinessId(int businessId) {
		this.businessId = businessId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setExceptionXML(String exceptionXML) {
		this.exceptionXML = exceptionXML;
	}

	public void setClientAppXML(String clientAppXML) {
		this.clientAppXML = clientAppXML;
	}

	public Date getDateCreated() {
		return this.dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSynkronized(String synkronized) {
		this.synkronized = synkronized;
	}

}
