/*
 * Maps one activity_logs row to fields through JPA annotations, with accessors that only pass
 * values through. businessId, userId, region and details have setters but no getters here, so
 * these fields are written for storage and not read back by this class.
 */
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
 * The persistent class for the activity_logs database table: one thing a user did, with the
 * object it concerned as XStream XML.
 */
@Entity
@Table(name="activity_logs")
public class ActivityLog
implements Serializable
{
	private static final long serialVersionUID = 1L;

	@Id
	private String logId;

	private int businessId;

	private String userId;

	private String region;

	private String details;

	/**
	 * The field name differs from the column, so the column is named here explicitly and the field
	 * can be renamed without breaking the mapping.
	 */
	@Column(name="referenceObject")
	private String referenceObjectXML;

	/**
	 * TIMESTAMP keeps the time of day as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateCreated;

	/**
	 * The text "true" or "false", as the column holds it.
	 */
	@Column(name="synchronized")
	private String synkronized;

	/**
	 * JPA builds instances through this no-argument constructor when it reads rows.
	 */
	public ActivityLog() {}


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

	public void setDetails(String details) {
		this.details = details;
	}

	public void setReferenceObjectXML(String referenceObjectXML) {
		this.referenceObjectXML = referenceObjectXML;
	}

	public Date getDateCreated() {
		return this.dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setSynkronized(String synkronized) {
		this.synkronized = synkronized;
	}

}
