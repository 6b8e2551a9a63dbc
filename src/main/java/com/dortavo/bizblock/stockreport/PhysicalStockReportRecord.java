/*
 * Extends the base stock report record with the serial number, staff id, app id and sync flag that
 * the physical stock table stores. A record can be built from a base record or have one merged
 * into it. In both cases only the inherited fields are copied, and the four fields added here are
 * left as they are.
 */
package com.dortavo.bizblock.stockreport;

public class PhysicalStockReportRecord extends StockReportRecord {

	private String serialNumber;
	private String staffId;
	private String appId;
	/**
	 * Defaults to false, so a new record counts as unsynchronized until it is set.
	 */
	private boolean synkronized;

	public PhysicalStockReportRecord() {
	}

	/**
	 * Copies the base fields except physicalStock, which stays unset here, unlike in mergeRecord.
	 */
	public PhysicalStockReportRecord(StockReportRecord srr) {
		super.setBusinessid(srr.getBusinessid());
		super.setDescription(srr.getDescription());
		super.setProductid(srr.getProductid());
		super.setReportDate(srr.getReportDate());
		super.setLastUpdated(srr.getLastUpdated());
		super.setAddedStock(srr.getAddedStock());
		super.setOpeningStock(srr.getOpeningStock());
		super.setClosingStock(srr.getClosingStock());
		super.setSalesRecords(srr.getSalesRecords());
	}
	
	/**
	 * Overwrites the inherited fields, physicalStock included, with those of srr and returns this
	 * so calls can be chained.
	 */
	public PhysicalStockReportRecord mergeRecord(StockReportRecord srr) {
		super.setBusinessid(srr.getBusinessid());
		super.setDescription(srr.getDescription());
		super.setProductid(srr.getProductid());
		super.setReportDate(srr.getReportDate());
		super.setLastUpdated(srr.getLastUpdated());
		super.setAddedStock(srr.getAddedStock());
		super.setOpeningStock(srr.getOpeningStock());
		super.setClosingStock(srr.getClosingStock());
		super.setPhysicalStock(srr.getPhysicalStock());
		super.setSalesRecords(srr.getSalesRecords());
		return this;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getStaffId() {
		return staffId;
	}

	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isSynkronized() {
		return synkronized;
	}

	public void setSynkronized(boolean synkronized) {
		this.synkronized = synkronized;
	}
}
