package com.dortavo.bizblock.invoices;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A mode of payment a business accepts, one row of the payment_methods table. Only methods whose
 * status is true are active.
 */
@Entity
@Table(name = "payment_methods")
public class PaymentMethod implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The primary key. PaymentMethodDAO.generatePaymentMethodId draws 5-character values for it
     * and checks that each one is unused.
     */
    @Id
    private String paymentMethodId;

    private int businessId;

    private String modeOfPayment;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateAdded;

    private String addedBy;

    /**
     * getAllActivePaymentMethods returns only rows where this is true. getAllPaymentMethods
     * ignores it.
     */
    private boolean status;

    public String getModeOfPayment() {
        return modeOfPayment;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * The mode of payment, as the payment method combo boxes show it.
     */
    @Override
    public String toString() {
        // Returns null when modeOfPayment was never set.
        return modeOfPayment;
    }

}
