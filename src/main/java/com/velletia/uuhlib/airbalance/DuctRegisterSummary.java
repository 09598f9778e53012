/*
 * Holds a fixed snapshot of one register for summary reports: the constructor copies eight values
 * into private fields and only getters read them back, so nothing changes after construction.
 * DuctRegister.getRegisterSummary builds it from a register's current fields.
 */
package com.velletia.uuhlib.airbalance;

/**
 * Read-only object to carry data representing the Register. Used in the
 * reporting of process summaries.
 * 
 */
public class DuctRegisterSummary {
    private double targetFlowRatio;
    private int registerId;
    private boolean isKey;
    private double flowTarget;
    private double flowAsIs;
    private double flowDamperFullOpen;
    private double flowFinal;
    private double finalFlowChange;

    /**
     * Argument order differs from field order: targetFlowRatio comes seventh, after flowFinal, and
     * DuctRegister passes its pbFlowRatio in that slot.
     */
    public DuctRegisterSummary(int registerId, boolean isKey, double flowTarget,
                         double flowAsIs, double flowDamperFullOpen, double flowFinal, double targetFlowRatio, double finalFlowChange) {
        this.registerId = registerId;
        this.isKey = isKey;
        this.flowTarget = flowTarget;
        this.flowAsIs = flowAsIs;
        this.flowDamperFullOpen = flowDamperFullOpen;
        this.flowFinal = flowFinal;
        this.targetFlowRatio = targetFlowRatio;
        this.finalFlowChange = finalFlowChange;
    }

    public int getID() {
        return registerId;
    }

    public boolean isKey() {
        return isKey;
    }

    public double getFlowTarget() {
        return flowTarget;
    }

    public double getFlowAsIs() {
        return flowAsIs;
    }

    /**
     * @return the full open damper flow
     */
    public double getFlowDamperFullOpen() {
        return flowDamperFullOpen;
    }

    /**
     * @return the final flow
     */
    public double getFlowFinal() {
        return flowFinal;
    }

	/**
	 * @return the targetFlowRatio
	 */
	public double getTargetFlowRatio() {
		return targetFlowRatio;
	}

	/**
	 * @return the finalFlowChange
	 */
	public double getFinalFlowChange() {
		// Percent change from flowAsIs to flowFinal as computed by the caller, e.g. 200 to 250
		// gives 25.0; it is 0.0 when flowAsIs was zero.
		return finalFlowChange;
	}
}
