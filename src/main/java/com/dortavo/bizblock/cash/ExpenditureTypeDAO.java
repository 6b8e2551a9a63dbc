package com.dortavo.bizblock.cash;

import com.dortavo.bizblock.dbconfig.DBConfiguration;
import com.dortavo.bizblock.util.TableConstants;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Database access methods for expenditure types
 */
public class ExpenditureTypeDAO {
    
    /**
     * Opens its own EntityManager and closes it in every case. If persist or commit throws, the
     * transaction is rolled back before close.
     */
    public static void createExpenditureType(ExpenditureType expenditureType) {
        EntityManager em = DBConfiguration.getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(expenditureType);
            em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }
    
    /**
     * Returns every expenditure type for the business, or an empty list if there are none. Results
     * come from a closed EntityManager, so they are detached.
     */
    public static List<ExpenditureType> getExpenditureTypes(int businessId) {
        EntityManager em = DBConfiguration.getEntityManager();
        try {
            String sql = "SELECT * FROM " + TableConstants.EXPENDITURE_TYPES +
                    " WHERE " + "businessId" + " = ?";

            Query q = em.createNativeQuery(sql, ExpenditureType.class);
            q.setParameter(1, businessId);
               
            return q.getResultList();
        } finally {
            em.close();
        }
    }
    
}
