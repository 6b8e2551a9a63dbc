/*
 * Plain mutable holder for one row of the deleted-records table: the business it belongs to, the
 * table the removed row came from, that row's data as text, who deleted it and when.
 * DeletedRecordsDAO builds instances from query rows and reads the getters to bind inserts and
 * updates. The class checks nothing, so any field may stay at its default of 0 or null.
 */
package com.dortavo.bizblock.deleted;

import java.util.Date;

public class DeletedRecord
{

    /**
     * DeletedRecordsDAO's row mapper sets serialNumber, not this field, so it stays 0 on records
     * loaded there.
     */
    private int sn;
    private int serialNumber;
    private int businessId;
    private String recordTable;
    private String recordData;
    private String deletedBy;
    private Date dateTimeDeleted;

    public int getSn()
    {
        return sn;
    }

    public void setSn(int sn)
    {
        this.sn = sn;
    }

    public int getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public int getBusinessId()
    {
        return businessId;
    }

    public void setBusinessId(int businessId)
    {
        this.businessId = businessId;
    }

    public String getRecordTable()
    {
        return recordTable;
    }

    public void setRecordTable(String recordTable)
    {
        this.recordTable = recordTable;
    }

    public String getRecordData()
    {
        return recordData;
    }

    public void setRecordData(String recordData)
    {
        this.recordData = recordData;
    }

    public String getDeletedBy()
    {
        return deletedBy;
    }

    public void setDeletedBy(String deletedBy)
    {
        this.deletedBy = deletedBy;
    }

    public Date getDateTimeDeleted()
    {
        return dateTimeDeleted;
    }

    public void setDateTimeDeleted(Date dateTimeDeleted)
    {
        this.dateTimeDeleted = dateTimeDeleted;
    }

}
