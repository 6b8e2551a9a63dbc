/*
 * Reads and writes payment methods through JPA. Each method gets its own EntityManager from
 * DBConfiguration and closes it in a finally block. The two writing methods run inside a
 * transaction, and their finally block rolls it back if it is still active. Lookups by business
 * use native SQL mapped to PaymentMethod. generatePaymentMethodId draws random ids until
 * getPaymentMethodById finds none.
 */
package com.dortavo.bizblock.invoices;

import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.RandomNumberGenerator;
import com.dortavo.bizblock.util.TableConstants;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

public class PaymentMethodDAO {
  public static void insertNewPaymentMethod(PaymentMethod pm) {

    // Create an EntityManager to handle entity persistence and create a transaction

    EntityManager em = DBConfiguration.getEntityManager();

    try {
      em.getTransaction().begin();
      // Persist the entity to the database
      em.persist(pm);
      em.getTransaction().commit();

    } finally {
      // The transaction is still active only if something threw before or during commit, so this
      // rollback runs only when persisting failed.
      if (em.getTransaction().isActive()) {
        em.getTransaction().rollback();
      }
      em.close();
    }
  }

  /**
   * Looks up by primary key; find returns null when no row has this id, and
   * generatePaymentMethodId relies on that null.
   */
  public static PaymentMethod getPaymentMethodById(String id) {
    EntityManager em = DBConfiguration.getEntityManager();

    try {
      return em.find(PaymentMethod.class, id);
    } finally {
      em.close();
    }
  }

  public static List<PaymentMethod> getAllPaymentMethods(int businessId) {
    EntityManager em = DBConfiguration.getEntityManager();

    try {
      String sql =
          "SELECT * FROM "
              + TableConstants.PAYMENT_METHODS
              + " WHERE "
              + "businessId"
              + " = ?";

      Query query = em.createNativeQuery(sql, PaymentMethod.class);
      query.setParameter(1, businessId);
      return query.getResultList();

    } finally {
      em.close();
    }
  }

  public static List<PaymentMethod> getAllActivePaymentMethods(int businessId) {
    EntityManager em = DBConfiguration.getEntityManager();

    try {
      String sql =
          "SELECT * FROM "
              + TableConstants.PAYMENT_METHODS
              + " WHERE "
              + "businessId"
              + " = ? AND "
              + "status"
              + " = ?";

      Query query = em.createNativeQuery(sql, PaymentMethod.class);
      query.setParameter(1, businessId);
      // Only rows whose status equals true are returned.
      query.setParameter(2, true);
      return query.getResultList();

    } finally {
      em.close();
    }
  }

  public static PaymentMethod getPaymentMethodByModeOfPayment(
      int businessId, String modeOfPayment) {
    EntityManager em = DBConfiguration.getEntityManager();
    try {
      String sql =
          "SELECT * FROM "
              + TableConstants.PAYMENT_METHODS
              + " WHERE "
              + "businessId"
              + " = ? AND "
              + "modeOfPayment"
              + " = ?";

      Query query = em.createNativeQuery(sql, PaymentMethod.class);
      query.setParameter(1, businessId);
      query.setParameter(2, modeOfPayment);
      // Returns null when nothing matches. If more than one row matches, getSingleResult throws
      // NonUniqueResultException, which is not caught here.
      return (PaymentMethod) query.getSingleResult();
    } catch (NoResultException nre) {
      return null;
    } finally {
      em.close();
    }
  }

  public static void changePaymentMethodStatus(String id, boolean status) {
    // Create an EntityManager to handle entity persistence and create a transaction
    EntityManager em = DBConfiguration.getEntityManager();

    try {
      em.getTransaction().begin();
      // change the status of the entity
      PaymentMethod pm = em.find(PaymentMethod.class, id);
      // pm is managed by this EntityManager, so the status change is written at commit without an
      // explicit merge.
      pm.setStatus(status);
      em.getTransaction().commit();

    } finally {
      if (em.getTransaction().isActive()) {
        em.getTransaction().rollback();
      }
      em.close();
    }
  }

  public static String generatePaymentMethodId() {
    // Each attempt draws a 5-character id and does one lookup with a fresh EntityManager; the loop
    // ends only when an unused id comes up.
    while (true) {
      String randomId = RandomNumberGenerator.generateRandomAlphanumericCharacters(5, false);
      // validate that the generated id does not already exist in the database
      PaymentMethod pm = getPaymentMethodById(randomId);
      if (pm == null) return randomId;
    }
  }
}
