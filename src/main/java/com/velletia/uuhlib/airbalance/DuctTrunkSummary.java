/*
 * Holds a trunk's flow totals through its base summary, plus one DuctBranchSummary per branch in
 * the trunk's list order, as built by DuctTrunk.getTrunkSummary.
 */
package com.velletia.uuhlib.airbalance;

import java.util.List;

public class DuctTrunkSummary extends DuctRegisterSummary
{
	private List<DuctBranchSummary> summaryList;

	public DuctTrunkSummary(int branchID, boolean pbIsKey, double flowTargetTotal,
		double flowAsIsTotal, double flowInitialTotal, double flowFinalTotal,
        double pbFlowRatio, double flowFinalChangePcnt,
		List<DuctBranchSummary> summaryList)
	{
		super(branchID, pbIsKey, flowTargetTotal, flowAsIsTotal, flowInitialTotal,
            flowFinalTotal, pbFlowRatio, flowFinalChangePcnt);
		this.summaryList = summaryList;
	}

	public List<DuctBranchSummary> getSummaryList()
	{
		return summaryList;
	}
	
	/**
	 * Full scan with no early exit: duplicate ids return the last match, and a missing id returns
	 * null.
	 */
	public DuctBranchSummary getBranchSummary(int branchID)
	{
		DuctBranchSummary found = null;
		
		for (DuctBranchSummary summary : summaryList)
			if (summary.getID() == branchID)
				found = summary;
		
		return found;
	}
}
