package com.velletia.uuhlib.airbalance;

import java.util.List;

/**
 * DuctBranchSummary
 * 
 * DuctBranchSummary constitutes the summary for a group of registers
 * (branch). It inherits from DuctRegisterSummary and can be used to report a
 * complete summary of the ductRegister and/or branch.
 * 
 */
public class DuctBranchSummary extends DuctRegisterSummary {
    // Fields
    private List<DuctRegisterSummary> summaryList;

    public DuctBranchSummary(int branchID, boolean pbIsKey, double targetFlowTotal, double asisFlowTotal, double initialFlowTotal, double finalFlowTotal, double targetFlowRatio, double flowChange, List<DuctRegisterSummary> summaryList) {
        super(branchID, pbIsKey, targetFlowTotal, asisFlowTotal, initialFlowTotal, finalFlowTotal, targetFlowRatio, flowChange);
        // The list is kept as passed, not copied, so later changes to it show up in this summary.
        this.summaryList = summaryList;
    }

    public List<DuctRegisterSummary> getSummaryList() {
        // Returns the stored list itself; changes made through it change this summary.
        return this.summaryList;
    }

    public DuctRegisterSummary getRegisterSummary(int registerID) {
        DuctRegisterSummary tempRegSummary = null;
        // Every entry is checked, so with duplicate IDs the last match is returned; null when no
        // entry has the ID.
        for (DuctRegisterSummary regSummary : summaryList)
            if (regSummary.getID() == registerID)
                tempRegSummary = regSummary;

        return tempRegSummary;
    }
}
