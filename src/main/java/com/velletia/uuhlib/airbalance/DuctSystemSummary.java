/*
 * Holds whole-system flow totals through its base summary, plus one DuctTrunkSummary per trunk, as
 * built by DuctSystem.getSummary.
 */
package com.velletia.uuhlib.airbalance;

import java.util.List;

public class DuctSystemSummary extends DuctRegisterSummary
{
	private List<DuctTrunkSummary> summaryList;

	public DuctSystemSummary(int trunkID, boolean pbIsKey, double flowTargetTotal,
		double flowAsIsTotal, double flowInitialTotal, double flowFinalTotal, double pbFlowRatio,
        double flowFinalChangePcnt, List<DuctTrunkSummary> summaryList)
	{
		super(trunkID, pbIsKey, flowTargetTotal, flowAsIsTotal, flowInitialTotal,
            flowFinalTotal, pbFlowRatio, flowFinalChangePcnt);
		this.summaryList = summaryList;
	}

	public List<DuctTrunkSummary> getSummaryList()
	{
		return summaryList;
	}
	
	/**
	 * Scans the whole list without stopping, so with duplicate ids the last match wins; returns
	 * null if no trunk has the id.
	 */
	public DuctTrunkSummary getTrunkSummary(int trunkID)
	{
		DuctTrunkSummary found = null;
		
		for (DuctTrunkSummary summary : summaryList)
			if (summary.getID() == trunkID)
				found = summary;
		
		return found;
	}
}
