package com.dortavo.bizblock.cash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CashRecordsSummary {

    // The list of CashRecords to be summarized
    private List<CashRecord> cashRecords;
    // Convenience attribute, points to the specific PhysicalCashRecord that
    // hold the real physical cash value
    private PhysicalCashRecord physicalCashRecord;
    // A list containing all the modes of payment (as Strings)
    // occuring in the non-voided cashRecords
    private List<String> distinctModesOfPayment;
    // A map containing, for each mode of payment, the total for all 
    // related income CashRecords
    private Map<String, Double> totalMopMap = new HashMap<>();
    // The total for all the CashRecords whose TransactionType is neither
    // "Bank" nor "Expenditure" (including NULL)
    private double totalIncome;
    // The total for all the CashRecords, where the TransactionType is
    // "Expenditure"
    private double totalExpenses;
    // The net cash amount: income minus the amounts of the expenditure
    // and bank records
    private double totalCash;
    // Amount paid into the bank
    private double amountToBank;
    
    public CashRecordsSummary() {
        this.distinctModesOfPayment = new ArrayList<>();
    }
    
    /**
     * Computes every total once, here. Setting cashRecords later does not recompute anything, and
     * a null list throws NullPointerException.
     */
    public CashRecordsSummary(List<CashRecord> cashRecords,
            PhysicalCashRecord physicalCashRecord) {
        this();
        this.cashRecords = cashRecords;
        this.physicalCashRecord = physicalCashRecord;
        // Built before the loop, from non-voided records of every transaction type, so bank and
        // expenditure modes show up too even though only income modes get a totalMopMap entry.
        this.distinctModesOfPayment = cashRecords.stream()
                .filter(record -> !record.isVoided())
                .map(CashRecord::getModeOfPayment)
                .distinct()
                .collect(Collectors.toList());
        
        for (CashRecord cashRecord: cashRecords) {
            if (cashRecord.isVoided()) {
                // Ignore voided records
                continue;
            }
            // "Bank" and "Expenditure" are matched exactly and case-sensitively; any other value,
            // null included, falls through and counts as income.
            if (cashRecord.getTransactionType() != null &&
                    cashRecord.getTransactionType().equals("Bank")) {
                // Subtract from the "Total to be deposited"
                this.amountToBank += (-1*cashRecord.getAmount());
                // Also subtract from the TOTAL CASH, since this CashRecord
                // represents an outgoing cash movement
                this.totalCash += (-1*cashRecord.getAmount());
            } else if (cashRecord.getTransactionType() != null &&
                    cashRecord.getTransactionType().equals("Expenditure")) {
                // Subtract from the totalExpenses
                this.totalExpenses += (-1*cashRecord.getAmount());
                // Also subtract from the TOTAL CASH, since this CashRecord
                // represents an outgoing cash movement
                this.totalCash += (-1*cashRecord.getAmount());
            } else {
                // The CashRecord represents an income transaction
                String mop = cashRecord.getModeOfPayment();
                // Starts a mode at its first amount and then adds to it. A null mode of payment is
                // a valid HashMap key, so it gets its own total.
                final Double amt = totalMopMap.get(mop);
                final double val = (amt != null) ? amt + cashRecord.getAmount() :
                        cashRecord.getAmount();
                totalMopMap.put(mop, val);
                this.totalIncome += cashRecord.getAmount();
                // Example: income 500, expenditure 120, bank 200 gives totalCash 180,
                // totalExpenses -120, amountToBank -200.
                this.totalCash += cashRecord.getAmount();
            }
        }
    }

    public PhysicalCashRecord getPhysicalCashRecord() {
        return physicalCashRecord;
    }

    public void setPhysicalCashRecord(PhysicalCashRecord physicalCashRecord) {
        this.physicalCashRecord = physicalCashRecord;
    }
    
    public List<CashRecord> getCashRecords() {
        return cashRecords;
    }

    public void setCashRecords(List<CashRecord> cashRecords) {
        this.cashRecords = cashRecords;
    }

    public List<String> getDistinctModesOfPayment() {
        return distinctModesOfPayment;
    }

    public void setDistinctModesOfPayment(List<String> distinctModesOfPayment) {
        this.distinctModesOfPayment = distinctModesOfPayment;
    }

    public Map<String, Double> getTotalMopMap() {
        return totalMopMap;
    }

    public void setTotalMopMap(Map<String, Double> totalMopMap) {
        this.totalMopMap = totalMopMap;
    }

    public double getTotalIncome() {
        return totalIncome;
    }

    public void setTotalIncome(double totalIncome) {
        this.totalIncome = totalIncome;
    }

    public double getTotalExpenses() {
        return totalExpenses;
    }

    public void setTotalExpenses(double totalExpenses) {
        this.totalExpenses = totalExpenses;
    }

    public double getTotalCash() {
        return totalCash;
    }

    public void setTotalCash(double totalCash) {
        this.totalCash = totalCash;
    }

    public double getAmountToBank() {
        return amountToBank;
    }

    public void setAmountToBank(double amountToBank) {
        this.amountToBank = amountToBank;
    }
    
}
