package com.dortavo.bizblock.settings;

import com.dortavo.bizblock.business.Business;
import com.dortavo.bizblock.business.BusinessDAO;
import com.dortavo.bizblock.dbconfig.DBConfiguration;

import java.io.IOException;
import java.sql.SQLException;

import javax.persistence.EntityManager;

/**
 * This DAO should be used to update and retrieve settings infomation of any
 * business in the system.
 *
 */
public class SettingsDAO {

    /**
     * Returns the settings for the business with <code>businessId</code> if it
     * exist in the settings table. Returns null if no settings exist for it.
     *
     * @param businessId the id of the business we are trying to get settings
     * @return the settings of the business with <code>businessId</code> or null
     * if it does not exist.
     */
    public static Settings getSettings(int businessId) {

        // A new EntityManager is opened for each call and closed in finally. The returned entity
        // is therefore detached, and changing it does not write to the database.
        EntityManager em = DBConfiguration.getEntityManager();
        try {
            Settings settings = em.find(Settings.class, businessId);
            // The business is attached only when settings exist. If that lookup fails, the error
            // is only printed and settings come back with a null business rather than throwing.
            if (settings != null) {
                try {
                    Business business = BusinessDAO.getBusiness(businessId);
                    settings.setBusiness(business);
                } catch (IOException | IllegalArgumentException
                        | ClassNotFoundException | SQLException xcp) {
                    xcp.printStackTrace(System.err);
                }
            }
            return settings;
        } finally {
            em.close();
        }
    }

    /**
     * Updates the settings already in the table. <b>DO NOT</b> send arbitrary
     * settings.
     *
     * @param settings the settings to be updated to
     */
    public static void updateSettings(Settings settings) {

        // The transaction is begun but never rolled back here. If commit throws, the finally block
        // only closes the manager.
        EntityManager em = DBConfiguration.getEntityManager();
        try {
            em.getTransaction().begin();

            Settings s = em.find(Settings.class,
                    settings.getBusinessId());
            // If no row exists for this business id, the given object is inserted as it stands,
            // including its logoMarkUp.
            if (s == null) {
                // This should not be done
                em.persist(settings);
            } else {
                // Fields are copied one by one onto the managed entity, which commit then writes.
                // business is not copied, since it is not stored.
                s.setDateModified(settings.getDateModified());
                s.setLogo(settings.getLogo());
                s.setLogoMarkUp(settings.getLogoMarkUp());
                s.setModifiedBy(settings.getModifiedBy());
                s.setReceiptFootNote(settings.getReceiptFootNote());
                s.setTaxPercent(settings.getTaxPercent());
                s.setTaxName(settings.getTaxName());
                s.setTaxType(settings.getTaxType());
                s.setEmailAddress(settings.getEmailAddress());
                s.setReceiptPhoneNumbers(settings.getReceiptPhoneNumbers());
                s.setWebsite(settings.getWebsite());
                s.setShowCashier(settings.isShowCashier());
                s.setEnableCarryForward(settings.isEnableCarryForward());
                // This passes the null-as-true value from the getter, so a null in the incoming
                // object is stored as true.
                s.setAllowZeroStockSales(settings.isAllowZeroStockSales());
                s.setRequireCashierInvoiceApproval(settings.isRequireCashierInvoiceApproval());
                s.setInvoiceCopies(settings.getInvoiceCopies());
            }

            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }
}
