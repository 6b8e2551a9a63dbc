/*
 * Writes error-log rows and lists or updates their status, each call using its own EntityManager
 * closed in finally; handleException rethrows any cause except IllegalAccessException.
 */
package com.dortavo.bizblock.logs;

import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.TableConstants;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;

public class BizBlockExceptionDAO {
	
	public static void insertNewException(BizBlockErrorLog exception) {
		EntityManager em=DBConfiguration.getEntityManager();
		try{
			em.getTransaction().begin();
			em.persist(exception);
			em.getTransaction().commit();
		}finally{
			em.close();
		}
	}
	
	public static List<BizBlockErrorLog> getAllUnResolveExceptions(String businessId) {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			// The != RESOLVED test keeps both UNRESOLVED and SEEN rows, highest sn first.
			String sql="SELECT * FROM "+TableConstants.BIZBLOCK_EXCEPTIONS+" WHERE "+"businessId"+" = ? AND "+"status"+" != ? ORDER BY sn DESC";
			Query q = em.createNativeQuery(sql,BizBlockErrorLog.class);
			q.setParameter(1,businessId);
			q.setParameter(2,BizBlockErrorLog.RESOLVED);
			return q.getResultList();
		} finally {
			em.close();
		}
	}
	
	public static boolean updateExceptionToResolved(String id) {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			// Integer.valueOf throws NumberFormatException for a non-numeric id; find runs before
			// the transaction, but the entity stays managed, so the status change is flushed at
			// commit.
			BizBlockErrorLog exception = em.find(BizBlockErrorLog.class, Integer.valueOf(id));
			em.getTransaction().begin();
			exception.setStatus(BizBlockErrorLog.RESOLVED);
			em.getTransaction().commit();
			return true;
		} finally {
			em.close();
		}
	}
	
	public static boolean updateExceptionToSeen(String id) {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			BizBlockErrorLog exception = em.find(BizBlockErrorLog.class, Integer.valueOf(id));
			em.getTransaction().begin();
			exception.setStatus(BizBlockErrorLog.SEEN);
			em.getTransaction().commit();
			return true;
		} finally {
			em.close();
		}
	}
	
	public static void handleException(Throwable cause, HttpServletRequest request) {
		// IllegalAccessException is dropped; anything else is wrapped with the request in
		// BizBlockException, which must be unchecked since this method declares no throws.
		if(!( cause instanceof IllegalAccessException ))
			throw new BizBlockException(cause, request);
	}

}
