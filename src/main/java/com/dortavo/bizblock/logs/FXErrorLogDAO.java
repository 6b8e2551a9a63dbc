/*
 * Stores, finds and flags FXErrorLog rows in fx_exceptions, one EntityManager per call, and builds
 * unique log ids from the client app business name. XLogger.createErrorLog calls
 * generateErrorLogId and then insertFXErrorLog; inserted rows carry synchronized "false" until
 * setFXErrorLogSynchronized marks them.
 */
package com.dortavo.bizblock.logs;

import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.RandomNumberGenerator;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class FXErrorLogDAO {
	
	public static void insertFXErrorLog(FXErrorLog fXErrorLog) {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			em.getTransaction().begin();
			em.persist(fXErrorLog);
			em.getTransaction().commit();
		} finally {
			em.close();
		}
	}
	
	public static FXErrorLog getFXErrorLogById(String id) {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			em.getTransaction().begin();
			FXErrorLog log = em.find(FXErrorLog.class, id);
			em.getTransaction().commit();
			return log;
		} finally {
			em.close();
		}
	}
	
	public static List<FXErrorLog> getAllFXErrorLogs() {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			// Only rows already marked synchronized are returned; unsynchronized ones come from
			// getUnsynchronizedFXErrorLogs.
			String sql = "SELECT * FROM fx_exceptions WHERE synchronized = true";
			Query query = em.createNativeQuery(sql, FXErrorLog.class);
			return query.getResultList();
		} finally {
			em.close();
		}
	}
	
	public static List<FXErrorLog> getUnsynchronizedFXErrorLogs() {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			String sql = "SELECT * FROM fx_exceptions WHERE synchronized = false";
			Query query = em.createNativeQuery(sql, FXErrorLog.class);
			return query.getResultList();
		} finally {
			em.close();
		}
	}
	
	public static void setFXErrorLogSynchronized(String lodId) {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			em.getTransaction().begin();
			FXErrorLog log = em.find(FXErrorLog.class, lodId);
			// The entity is managed, so the string flag is written at commit without merge.
			log.setSynkronized("true");
			em.getTransaction().commit();
		} finally {
			em.close();
		}
	}
	
	
	public static boolean errorLogExists(FXErrorLog fXErrorLog) {
		FXErrorLog fxel = getFXErrorLogById(fXErrorLog.getLogId());
		return fxel != null;
	}

	
	public static String generateErrorLogId(){
		// The business name is read once and reused for every attempt, while each lookup in the
		// loop opens its own EntityManager and transaction.
		Business business = BusinessDAO.getClientAppBusiness();
		String randomString = RandomNumberGenerator.generateRandomAlphanumericCharacters(10, true);
		// Ids take the form name-random, so a business named Shop gives "Shop-" followed by ten
		// generated characters.
		String logId = business.getName()+"-"+randomString;
		// Draw a new id until no stored log uses it
		while(getFXErrorLogById(logId) != null) {
			randomString = RandomNumberGenerator.generateRandomAlphanumericCharacters(10, true);
			logId = business.getName()+"-"+randomString;
		}
		return logId;
	}

}
