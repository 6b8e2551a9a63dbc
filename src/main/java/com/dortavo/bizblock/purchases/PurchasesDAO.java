/*
 * Stores and loads purchase records through JPA. Each method takes its own EntityManager from
 * DBConfiguration and closes it in a finally block. Writes run inside a transaction that finally
 * rolls back if an exception left it open. addPurchaseRecord copies a product's fields into a new
 * record, gets an unused id from generatePurchaseId, and hands the record to insertPurchaseRecord.
 * Reads run without a transaction.
 */
package com.dortavo.bizblock.purchases;

import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.inventory.ProductRecord;
import com.dortavo.bizblock.users.User;
import com.dortavo.bizblock.util.DateTimeUtil;
import com.dortavo.bizblock.util.RandomNumberGenerator;
import com.dortavo.bizblock.util.TableConstants;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class PurchasesDAO {
	

	/**
	 * Retrieves the purchases of a business in a time range
	 * @param businessId
	 * @param tr
	 * @return List<PurchaseRecord>
	 */
	public static List<PurchaseRecord> getPurchaseRecords( int businessId, DateTimeUtil.TimeRange tr ) {

		EntityManager em = DBConfiguration.getEntityManager();
		
		try {
			
			
			StringBuilder sb = new StringBuilder();
			// This native SQL is mapped to PurchaseRecord, and BETWEEN includes both the begin and
			// the end time of the range.
			sb.append("SELECT * FROM ").append( TableConstants.PURCHASES ).append( " WHERE " )
				.append( "businessId" ).append( " = ? AND " ).append( "purchaseDate" )
					.append( " BETWEEN ? AND ?" );
			
			Query q = em.createNativeQuery( sb.toString(), PurchaseRecord.class );
			q.setParameter( 1, businessId );
			q.setParameter( 2, tr.getBeginTime() );
			q.setParameter( 3, tr.getEndTime() );
			
			// The result list is loaded before finally closes the manager, so the returned
			// entities are detached from it.
			return q.getResultList();
			
		}
		finally {
			em.close();
		}

	}
	
	/**
	 * @param purchaseId
	 * @return
	 */
	public static PurchaseRecord getPurchaseRecord(String purchaseId) 
	{
		EntityManager em = DBConfiguration.getEntityManager();
		
		try {
			// find returns null when no record has this id, and generatePurchaseId relies on that
			// null to spot a free id.
			return em.find( PurchaseRecord.class, purchaseId);
		} 
		
		finally {
			em.close();
		}
	}
	
	
	/**
	 * Adds a new purchase to the list of purchases
	 * @param purchaseRecord
	 */
	public static void insertPurchaseRecord( PurchaseRecord purchaseRecord ) {
		
		EntityManager em = DBConfiguration.getEntityManager();
		
		try {
			em.getTransaction().begin();
			em.persist( purchaseRecord );
			em.getTransaction().commit();
		}
		
		finally {
			// Also runs after a successful commit, but the transaction is no longer active then. A
			// rollback happens only when begin succeeded and a later step threw.
			if( em.getTransaction().isActive() ) {
				em.getTransaction().rollback();
			}
			em.close();
		}
		
	}
	
	public static void removePurchaseRecord( String purchaseId ) {
		
		EntityManager em = DBConfiguration.getEntityManager();
		
		try {
			// If the id is unknown, find returns null and remove throws; the transaction is then
			// rolled back before the manager closes.
			em.getTransaction().begin();
			PurchaseRecord purchaseRecord = em.find( PurchaseRecord.class, purchaseId );
			em.remove( purchaseRecord );
			em.getTransaction().commit();
		}
		
		finally {
			if( em.getTransaction().isActive() ) {
				em.getTransaction().rollback();
			}
			em.close();
		}
		
	}
	
	public static String generatePurchaseId() {
		
		// Draws 7-character candidates and returns the first one for which getPurchaseRecord finds
		// no record. It loops with no attempt limit, making one database lookup per try.
		while( true ) {
			
			String candidate = RandomNumberGenerator.generateRandomAlphanumericCharacters(7, false);
			
			PurchaseRecord purchaseRecord = getPurchaseRecord( candidate );
			
			if( purchaseRecord == null ) {
				return candidate;
			}
			
		}
		
		
	}
	
	
	/**
	 * Remove the PurchaeRecord object from the list of purchases
	 * @param purchaseRecord
	 */
	public static void deletePurchaseRecord( PurchaseRecord purchaseRecord ) {	
		
		EntityManager em = DBConfiguration.getEntityManager();
		
		try {
			// The record is re-read by its id in this manager so that remove receives a managed
			// entity rather than the caller's possibly detached object. The lookup happens before
			// the transaction begins.
			purchaseRecord = em.find( PurchaseRecord.class, purchaseRecord.getPurchaseId() );
			em.getTransaction().begin();
			em.remove( purchaseRecord );
			em.getTransaction().commit();
		}
		
		finally {
			if( em.getTransaction().isActive() ) {
				em.getTransaction().rollback();
			}
			em.close();
		}
		
	}
	
	
	
	/**
	 * Quantity, unit name and unit prices come from the product's unit structure, while the totals
	 * come from the product itself. The purchase date is the product's creation time, the staff id
	 * is the user's userName, and the type is the fixed text "New Product Purchase".
	 */
	public static void addPurchaseRecord( ProductRecord product, User user ) {
		
		PurchaseRecord purchaseRecord = new PurchaseRecord();
		purchaseRecord.setAddedBarCode( product.getBarcode() );
		purchaseRecord.setProductId( product.getProductid() );
		purchaseRecord.setProductDescription( product.getDescription() );
		purchaseRecord.setUnitName( product.getUnitStructure().getPluralName() );
		purchaseRecord.setQuantity( product.getUnitStructure().getCurrentQuantity() );
		purchaseRecord.setCostPrice( product.getUnitStructure().getCostPrice() );
		purchaseRecord.setSalesPrice( product.getUnitStructure().getSalesPrice() );
		purchaseRecord.setBusinessId( product.getBusinessid() );
		purchaseRecord.setProfit( product.getUnitStructure().getProfit() );
		purchaseRecord.setPurchaseDate( product.getDateTimeCreated() );
		purchaseRecord.setStaffId( user.getUserName() );
		purchaseRecord.setPurchaseType( "New Product Purchase" );
		// Generating the id queries the database once per candidate before the insert runs.
		purchaseRecord.setPurchaseId( generatePurchaseId() );
		purchaseRecord.setTotalCostPrice( product.getTotalCostPrice() );
		purchaseRecord.setTotalSalesPrice( product.getTotalSalesPrice() );
		purchaseRecord.setTotalProfit( product.getTotalExpectedProfit() );
		purchaseRecord.setManufacturedDate( product.getManufacturedDate() );
		purchaseRecord.setExpiryDate( product.getExpiryDate() );
		
		insertPurchaseRecord( purchaseRecord );
	}
	
	

}
