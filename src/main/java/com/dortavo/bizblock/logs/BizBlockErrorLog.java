/*
 * JPA entity for rows of exception_logs that keeps a thrown error and the user involved as XStream
 * XML text, next to request context, business id, creation time and a status. setThrowable and
 * setUser turn objects into XML with a default XStream, and getThrowable and getUser rebuild them
 * through createReader. status is meant to hold one of the three constants declared here, which
 * BizBlockExceptionDAO uses to list and update rows.
 */
package com.dortavo.bizblock.logs;

import com.thoughtworks.xstream.XStream;
import com.dortavo.bizblock.users.User;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The persistent class for the exception_logs database table.
 * 
 */
@Entity
@Table(name="exception_logs")
public class BizBlockErrorLog
implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key; BizBlockExceptionDAO lists rows by sn descending, so the highest sn comes
	 * first.
	 */
	@Id
	private int sn;

	/**
	 * Holds the XML written by setThrowable; the column is named exception, not exceptionXML.
	 */
	@Column(name="exception")
	private String exceptionXML;

	/**
	 * Holds the XML written by setUser, in the column named user.
	 */
	@Column(name="user")
	private String userXML;

	private int businessId;

	private String message;

	private String servletContextName;

	private String requestedURI;

	@Temporal(TemporalType.TIMESTAMP)
	private Date dateCreated;

	/**
	 * Holds UNRESOLVED, SEEN or RESOLVED as set by callers; nothing in this class checks the
	 * value.
	 */
	private String status;
	
	public static final String UNRESOLVED = "unresolved";

	public static final String SEEN = "seen";

	public static final String RESOLVED = "resolved";

	public BizBlockErrorLog() {}


	public int getSn() {
		return this.sn;
	}

	public void setSn(int sn) {
		this.sn = sn;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getServletContextName() {
		return this.servletContextName;
	}

	public void setServletContextName(String servletContextName) {
		this.servletContextName = servletContextName;
	}

	public String getRequestedURI() {
		return this.requestedURI;
	}

	public void setRequestedURI(String requestedURI) {
		this.requestedURI = requestedURI;
	}

	public Date getDateCreated() {
		return this.dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getBusinessId() {
		return this.businessId;
	}

	public void setBusinessId(int businessId) {
		this.businessId = businessId;
	}


	public String getExceptionXML()
	{
		return exceptionXML;
	}


	public void setExceptionXML( String exceptionXML )
	{
		this.exceptionXML = exceptionXML;
	}


	public String getUserXML()
	{
		return userXML;
	}


	public void setUserXML( String userXML )
	{
		this.userXML = userXML;
	}

	/**
	 * Deserializes with the restricted reader, so only types under com.dortavo.bizblock are
	 * rebuilt.
	 */
	public User getUser()
	{
		XStream xs = createReader();
		// Each call builds a new reader and a new User, so edits to the returned user are kept
		// only if passed back through setUser.
		return (User)xs.fromXML(getUserXML());
	}

	public void setUser(User user)
	{
		XStream xs = new XStream();
		setUserXML(xs.toXML(user));
	}

	public Throwable getThrowable()
	{
		XStream xs = createReader();
		return (Throwable)xs.fromXML(getExceptionXML());
	}

	/**
	 * Default security is set up first and then only types under com.dortavo.bizblock are allowed.
	 * A Throwable of any other type will not deserialize.
	 */
	private static XStream createReader()
	{
		XStream xs = new XStream();
		XStream.setupDefaultSecurity(xs);
		xs.allowTypesByWildcard(new String[] { "com.dortavo.bizblock.**" });
		return xs;
	}

	public void setThrowable(Throwable throwable)
	{
		XStream xs = new XStream();
		setExceptionXML(xs.toXML(throwable));
	}
	
}
