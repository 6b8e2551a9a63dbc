/*
 * Saves and reads ActivityLog rows through JPA. Each method gets its own EntityManager from
 * DBConfiguration and closes it in finally, so returned entities are detached. Writes run inside
 * begin/commit, and list reads map native SQL on activity_logs back to ActivityLog. XLogger
 * inserts logs with synchronized "false", so a sync pass can read getUnsynchronizedActivityLogs
 * and mark each log by id.
 */
package com.dortavo.bizblock.logs;

import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.DateTimeUtil;

import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class ActivityLogDAO {
	
	public static void insertActivityLog(ActivityLog activityLog) {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			em.getTransaction().begin();
			// persist needs an active transaction; the row is written at commit, and a failing
			// commit still reaches the finally that closes the manager.
			em.persist(activityLog);
			em.getTransaction().commit();
		} finally {
			em.close();
		}
	}
	
	/**
	 * Returns null when no row has this id.
	 */
	public static ActivityLog getActivityLogById(String id) {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			em.getTransaction().begin();
			ActivityLog log = em.find(ActivityLog.class, id);
			em.getTransaction().commit();
			return log;
		} finally {
			em.close();
		}
	}
	
	public static List<ActivityLog> getAllActivityLogs(int businessId) {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			String sql = "SELECT * FROM activity_logs WHERE businessId = ?";
			Query query = em.createNativeQuery(sql, ActivityLog.class);
			query.setParameter(1, businessId);
			// Reads need no transaction; a business with no logs yields an empty list.
			return query.getResultList();
		} finally {
			em.close();
		}
	}
	
	public static List<ActivityLog> getActivityLogs(int businessId,
			DateTimeUtil.TimeRange tr) {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			Timestamp beginTS = tr.getBeginTime();
			Timestamp endTS = tr.getEndTime();
			// BETWEEN includes both ends, so rows stamped exactly at the begin or end time are
			// returned.
			String sql = "SELECT * FROM activity_logs WHERE businessId = ? AND dateCreated BETWEEN ? AND ?";
			Query query = em.createNativeQuery(sql, ActivityLog.class);
			query.setParameter(1, businessId);
			// Timestamps are bound as Timestamp.toString text (yyyy-mm-dd hh:mm:ss.f), which the
			// database compares against dateCreated.
			query.setParameter(2, beginTS.toString());
			query.setParameter(3, endTS.toString());
			return query.getResultList();
		} finally {
			em.close();
		}
	}
	
	public static List<ActivityLog> getActivityLogs(int businessId,
			String username, DateTimeUtil.TimeRange tr) {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			Timestamp beginTS = tr.getBeginTime();
			Timestamp endTS = tr.getEndTime();
			String sql = "SELECT * FROM activity_logs WHERE businessId = ? AND userId = ? AND dateCreated BETWEEN ? AND ?";
			Query query = em.createNativeQuery(sql, ActivityLog.class);
			query.setParameter(1, businessId);
			// The userId column is matched against the username, since XLogger stores
			// User.getUserName there.
			query.setParameter(2, username);
			query.setParameter(3, beginTS.toString());
			query.setParameter(4, endTS.toString());
			return query.getResultList();
		} finally {
			em.close();
		}
	}
	
	public static List<ActivityLog> getUnsynchronizedActivityLogs() {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			String sql = "SELECT * FROM activity_logs WHERE synchronized = false";
			Query query = em.createNativeQuery(sql, ActivityLog.class);
			return query.getResultList();
		} finally {
			em.close();
		}
	}
	
	public static void setActivityLogSynchronized(String logID) {
		EntityManager em = DBConfiguration.getEntityManager();
		try {
			em.getTransaction().begin();
			ActivityLog log = em.find(ActivityLog.class, logID);
			// The found entity is managed, so the change is flushed at commit without merge; the
			// flag is stored as the string "true".
			log.setSynkronized("true");
			em.getTransaction().commit();
		} finally {
			em.close();
		}
	}
	
	public static boolean activityLogExists(ActivityLog activityLog) {
		// Only the argument's log id is used, and the lookup opens its own EntityManager and
		// transaction.
		ActivityLog al = getActivityLogById(activityLog.getLogId());
		return al != null;
	}

}
