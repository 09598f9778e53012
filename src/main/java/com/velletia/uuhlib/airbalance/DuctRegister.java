package com.velletia.uuhlib.airbalance;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Defines a ductwork register for use in BFC and/or PB procedures.
 * 
 */
public class DuctRegister implements Comparable<DuctRegister>, Serializable {
	/**
	 * This is public and part of the serialized form. Changing it makes previously serialized
	 * registers unreadable.
	 */
	public static final long serialVersionUID = 1L;
	
	/**
	 * Divided by the full-open flow to give pbKInitial. For example, a full-open flow of 150 gives
	 * about 14.1255. It is also written out as its own column by exportData.
	 */
	protected static final double K_UNIT_CONVERSION_FACTOR = 2118.825;
	
	public enum PredictiveBalancingAction {SetRegister, PostAdjReadRegister, ResetRegister, PreAdjReadRegister, FinalRead, SystemAdjust};
	
	/** Array containing the register/coefficient sets that define the AirFlow for this Register. **/
    public double[] bfcRegCoeff;
    /** Register initial flow ratio. **/
    public double bfcInitialFlowRatio = 1.0;// Initialize as not adjusted. If unused, will be benign.
    /** Register adjusted flow ratio. **/
    public double bfcAdjustFlowRatio = 1.0;// Initialize as not adjusted. If unused, will be benign.
    /** Register correction factor. **/
    public double bfcCorrectionFactor = 1.0;
    /** The initial airflow of the register. **/
    public double bfcInitialFlow = 0.0;
    /** Uncompensated register flow. **/
    public double bfcUncompensatedFlow = 0.0;
    /** Compensated register flow. **/
    public double bfcCompensatedFlow = 0.0;
    /** The uncompensated, pre-adjust flow. **/
    public double bfcPreAdjustFlow = 0.0;
    /** Whether register value is dynamic or static (Accrued K value exists) **/
    public boolean bfcAdjustActive = false;//false is the default, and we will assume that it is not an adjust.
    /** The damper full open airflow rate of the register. **/
    public double pbFlowDamperFullOpen = 0.0;
    /** The target airflow of the register **/
    public double pbFlowTarget = 1.0;//Initialized to 1 to avoid divide by 0 errors.
    /** The ratio of the full open airflow to the target airflow. **/
    public double pbFlowRatio = 0.0;
    /** Target flow ratio, used to order registers. **/
    public double pbTargetFlowRatio = 0.0;
    /** Boolean indicating whether this register is the key register **/
    public boolean pbIsKey = false;
    /** Boolean indicating whether register can be a key register **/
    public boolean pbCanBeKey = true;
    /**
     * When pbIsKey is true, setkInitial and setkFinal keep these two equal. getKValue reads
     * pbKFinal only once registerFlowSet is true.
     */
    public double pbKInitial = 0.0;
    public double pbKFinal = 0.0;
    /** Flow Set Point **/
    public double pbFlowSetPoint = 0.0;
    /** Flow Prediction **/
    public double pbFlowPrediction = 0.0;
    /** Recently measured airflow value. **/
    public double pbFlowMeasured = 0.0;
    /** Previous airflow value. **/
    public double pbFlowPreviousMeasured = 1.0;//Initialized to 1 to avoid divide by 0 errors.
    /** Final flow **/
    public double pbFlowFinal = 0.0;
    /** Next action taken **/
    public PredictiveBalancingAction pbAction = PredictiveBalancingAction.PostAdjReadRegister;
    /** Last calculated flow value **/
    public double pbLastCalcFlowValue = 0.0;
    /** The current flow as found. **/
    public double flowAsIs = 0.0;
    /** The ID number of this register. **/
    public int registerID = 0;
    /** Boolean indicating whether this register has a SetPoint or is still works as a k value **/
    public boolean registerFlowSet = false;
    public String registerName = "";
    
    /**
     * Instantiate an empty Register.
     */
    public DuctRegister() {
        super();
    }
    
    /**
     * Instantiate an airflow Register
     * @param registerID
     */
    public DuctRegister(int registerID) {
    	this.registerID = registerID;
    }
    
    /**
     * Instantiate an airflow Register
     * @param registerID
     * @param pbFlowTarget
     */
    public DuctRegister(int registerID, double pbFlowTarget) {
    	this.registerID = registerID;
    	// pbFlowDamperFullOpen is still 0.0 here, so pbFlowRatio becomes 0.0 for any nonzero
    	// target.
    	setFlowTargetAndRecalculateRatio(pbFlowTarget);
    }

	/**
	 * Copies every PB field and the shared register fields, but no BFC field.
	 */
	public void copyPB(DuctRegister inRegister){
		this.pbFlowDamperFullOpen = inRegister.pbFlowDamperFullOpen;
	    this.pbFlowTarget = inRegister.pbFlowTarget;
	    this.pbFlowRatio = inRegister.pbFlowRatio;
	    this.pbTargetFlowRatio = inRegister.pbTargetFlowRatio;
	    this.pbIsKey = inRegister.pbIsKey;
	    this.pbCanBeKey = inRegister.pbCanBeKey;
	    this.pbKInitial = inRegister.pbKInitial;
	    this.pbKFinal = inRegister.pbKFinal;
	    this.pbFlowSetPoint = inRegister.pbFlowSetPoint;
	    this.pbFlowPrediction = inRegister.pbFlowPrediction;
	    this.pbFlowMeasured = inRegister.pbFlowMeasured;
	    this.pbFlowPreviousMeasured = inRegister.pbFlowPreviousMeasured;
	    this.pbFlowFinal = inRegister.pbFlowFinal;
	    this.pbAction = inRegister.pbAction;
	    this.pbLastCalcFlowValue = inRegister.pbLastCalcFlowValue;
	    this.flowAsIs = inRegister.flowAsIs;
	    this.registerID = inRegister.registerID;
	    this.registerFlowSet = inRegister.registerFlowSet;
	    this.registerName = inRegister.registerName;
	}
	
	public void copyBFC(DuctRegister inRegister){
		// The array is cloned so the two registers never share coefficients. A null bfcRegCoeff on
		// the source throws NullPointerException here.
		this.bfcRegCoeff = inRegister.bfcRegCoeff.clone();
		this.bfcInitialFlowRatio = inRegister.bfcInitialFlowRatio;
		this.bfcAdjustFlowRatio = inRegister.bfcAdjustFlowRatio;
		this.bfcCorrectionFactor = inRegister.bfcCorrectionFactor;
		this.bfcInitialFlow = inRegister.bfcInitialFlow;
		this.bfcUncompensatedFlow = inRegister.bfcUncompensatedFlow;
		this.bfcCompensatedFlow = inRegister.bfcCompensatedFlow;
		this.bfcPreAdjustFlow = inRegister.bfcPreAdjustFlow;
		this.bfcAdjustActive = inRegister.bfcAdjustActive;
	    this.flowAsIs = inRegister.flowAsIs;
	    this.registerID = inRegister.registerID;
	    this.registerFlowSet = inRegister.registerFlowSet;
	    this.registerName = inRegister.registerName;
	}
	
	/**
	 * Column order must match exportData one to one. The last name has no trailing separator.
	 */
	public String exportFieldNames(){
		String fieldNames = "";
		String fnSep = ",";
		
		//Add the fields for the PB section
		fieldNames += "pbFlowDamperFullOpen" + fnSep;
		fieldNames += "pbFlowTarget" + fnSep;
		fieldNames += "pbFlowRatio" + fnSep;
		fieldNames += "pbTargetFlowRatio" + fnSep;
		fieldNames += "pbIsKey" + fnSep;
		fieldNames += "pbCanBeKey" + fnSep;
		fieldNames += "pbKInitial" + fnSep;
		fieldNames += "pbKFinal" + fnSep;
		fieldNames += "pbFlowSetPoint" + fnSep;
		fieldNames += "pbFlowPrediction" + fnSep;
		fieldNames += "pbFlowMeasured" + fnSep;
		fieldNames += "pbFlowPreviousMeasured" + fnSep;
		fieldNames += "pbFlowFinal" + fnSep;
		fieldNames += "pbAction" + fnSep;
		fieldNames += "K_UNIT_CONVERSION_FACTOR" + fnSep;
		
		//Add the fields for the BFC section
	    fieldNames += "bfcRegCoeff" + fnSep;
	    fieldNames += "bfcInitialFlowRatio" + fnSep;
	    fieldNames += "bfcAdjustFlowRatio" + fnSep;
	    fieldNames += "bfcCorrectionFactor" + fnSep;
	    fieldNames += "bfcInitialFlow" + fnSep;
	    fieldNames += "bfcUncompensatedFlow" + fnSep;
	    fieldNames += "bfcCompensatedFlow" + fnSep;
	    fieldNames += "bfcPreAdjustFlow" + fnSep;
	    fieldNames += "bfcAdjustActive" + fnSep;
	    
	    //Add the external access fields
	    fieldNames += "flowAsIs" + fnSep;
	    fieldNames += "registerID" + fnSep;
	    fieldNames += "registerFlowSet" + fnSep;
	    fieldNames += "registerName";//Not followed by a ','
	    
	    return fieldNames;
	}
	
	/**
	 * Values go in the same order as the names from exportFieldNames. Arrays.toString writes the
	 * coefficients as "[a, b]", or "null" when the array is null, and the quotes keep its commas
	 * inside the one column.
	 */
	public String exportData(){
		String register = "";
		
		//Add the fields for the PB section
		register += pbFlowDamperFullOpen + ",";
		register += pbFlowTarget + ",";
		register += pbFlowRatio + ",";
		register += pbTargetFlowRatio + ",";
		register += pbIsKey + ",";
		register += pbCanBeKey + ",";
		register += pbKInitial + ",";
		register += pbKFinal + ",";
		register += pbFlowSetPoint + ",";
		register += pbFlowPrediction + ",";
		register += pbFlowMeasured + ",";
		register += pbFlowPreviousMeasured + ",";
		register += pbFlowFinal + ",";
		register += pbAction + ",";
		register += K_UNIT_CONVERSION_FACTOR + ",";
		
		//Add the fields for the BFC section
	    register += "\"" + Arrays.toString(bfcRegCoeff) + "\",";
	    register += bfcInitialFlowRatio + ",";
	    register += bfcAdjustFlowRatio + ",";
	    register += bfcCorrectionFactor + ",";
	    register += bfcInitialFlow + ",";
	    register += bfcUncompensatedFlow + ",";
	    register += bfcCompensatedFlow + ",";
	    register += bfcPreAdjustFlow + ",";
	    register += bfcAdjustActive + ",";
	    
	    //Add the external access fields
	    register += flowAsIs + ",";
	    register += registerID + ",";
	    register += registerFlowSet + ",";
	    register += registerName;//Not followed by a ','
	    
	    return register;
	}

	public int getID(){
		return registerID;
	}
	
	public void setID(int registerID) {this.registerID = registerID;}
    
    /**
     * @return the registerName
     */
    public String getRegisterName() {
        return registerName;
    }

    /**
     * @param registerName the registerName to set
     */
    public void setRegisterName(String registerName) {
        this.registerName = registerName;
    }
	
    /**
     * Returns whether this register is the master register of the block it is in.
     * @return Returns whether this register is a key to the block.
     */
    public boolean isKey() {
    	return pbIsKey;
    }
    
    /**
     * 
     * @param keyStatus Sets whether this register is a key to the block.
     */
    public void setKey(boolean keyStatus) {
    	// Copying pbKInitial into pbKFinal and setting registerFlowSet makes getKValue return the
    	// same K as before. Passing false clears only pbIsKey, and leaves registerFlowSet and
    	// pbKFinal as they are.
    	if (keyStatus) {
    		//Reset the FinalK value. regFlowSet will now say it is a setPoint
    		//... and will read from the FinalK value, as it will be the same.
    		pbKFinal = pbKInitial;
    		registerFlowSet = true;
    	}
    	pbIsKey = keyStatus;
    }
    
    public void setKeyCandidacy (boolean canBeKey) {
    	pbCanBeKey = canBeKey;
    }
    
    public boolean canBeKey() {
    	return pbCanBeKey;
    }
    
    /**
     * Returns the register's airflow as found.
     * @return
     */
    public double getFlowAsIs() {
        return flowAsIs;
    }

    public void setFlowAsIs(double flowAsIs) {
        this.flowAsIs = flowAsIs;
    }
	
	/**
     * Returns the full open flow of this damper.
     * @return The full open flow.
     */
    protected double getFlowDamperFullOpen() {
		return pbFlowDamperFullOpen;
	}

    /**
     * Sets the Full Open Flow value of the register.
     * @param inFlowDamperFullOpen New Full Open FLow value
     */
    @JsonSetter
    protected void setFlowDamperFullOpen(double inFlowDamperFullOpen) {
		// Jackson deserialization comes through this plain setter, so pbFlowRatio and pbKInitial
		// are not recomputed from a loaded value.
		pbFlowDamperFullOpen = inFlowDamperFullOpen;
	}
    
    protected void setFlowDamperFullOpenAndRecalculate(double inFlowDamperFullOpen) {
    	// The ratio uses the current pbFlowTarget. For example, full open 150 with target 100
    	// gives 1.5. A zero full-open flow gives Infinity for pbKInitial instead of throwing.
    	this.pbFlowRatio = inFlowDamperFullOpen / this.pbFlowTarget;
    	// Unlike setkInitial, this does not copy the new value into pbKFinal when the register is
    	// key.
    	this.pbKInitial = 1/inFlowDamperFullOpen * K_UNIT_CONVERSION_FACTOR;
    	this.pbFlowDamperFullOpen = inFlowDamperFullOpen;
    }

	/**
     * Returns the Remaining Register Flow Target.
     * @return The remaining register flow target.
     */
    public double getFlowTarget() {
		return pbFlowTarget;
	}

    /**
     * Sets the Remaining Register Flow Target.
     * @param inFlowTarget The remaining register flow target.
     */
    @JsonSetter
    public void setFlowTarget(double inFlowTarget) {
		// Plain setter used by Jackson. It leaves pbFlowRatio unchanged.
		pbFlowTarget = inFlowTarget;
	}

    /**
     * Sets the Remaining Register Flow Target and recalulates the Target Flow Ratio.
     * @param inFlowTarget The remaining register flow target.
     */
    public void setFlowTargetAndRecalculateRatio(double inFlowTarget) {
    	// The ratio is taken from whatever full-open flow is set now, so call this after that
    	// value is in place. A zero target gives Infinity or NaN.
    	this.pbFlowRatio = this.pbFlowDamperFullOpen / inFlowTarget;
		this.pbFlowTarget = inFlowTarget;
	}
    
    /**
     * Get FlowRatio (FlowFull / FlowRemaining)
     * @return Flow Ratio
     */
    @JsonIgnore
    protected double getTargetFlowRatio() {
    	// Returns pbFlowRatio, which is not the pbTargetFlowRatio field that compareTo sorts by.
    	return pbFlowRatio;
    }
    
    /**
     * Set FlowRatio version
     */
    protected void setTargetFlowRatio(double inFlowRatio){
    	this.pbFlowRatio = inFlowRatio;
    }
    
    protected double getkInitial() {
    	return pbKInitial;
    }
    
    public void setkInitial(double inKInitial) {
    	pbKInitial = inKInitial;
    	// A key register keeps initial and final K equal.
    	if (pbIsKey) {
    		pbKFinal = pbKInitial;
    	}
    }
    
    protected double getkFinal() {
    	return pbKFinal;
    }
    
    public void setkFinal(double inKFinal) {
    	pbKFinal = inKFinal;
    	// Same rule as setkInitial, applied the other way.
    	if (pbIsKey) {
    		pbKInitial = pbKFinal;
    	}
    }
    
    public double getKValue() {
    	//use assumption that k_setPoint = FinalK, and k_prediction = InitialK
    	double outK = pbKInitial;
    	// A set point reads the final K; otherwise the initial K is used as the prediction.
    	if (registerFlowSet) {
    		outK = pbKFinal;
    	}
    	return outK;
    }
    
    protected double getFlowSetPoint() {
    	return pbFlowSetPoint;
    }
    
    protected void setFlowSetPoint(double inSetPoint) {
    	pbFlowSetPoint = inSetPoint;
    }

	protected double getDP2() {
		// For example, K 14.1255 with target 100 gives 1412.55.
		return pbKInitial * pbFlowTarget;
	}
	
	protected void setDP2(double inDP2) {
		// Writes pbKFinal, not pbKInitial, and does not sync the pair for a key register. Passing
		// back getDP2() restores the same K only while pbFlowTarget is unchanged.
		pbKFinal = inDP2 / pbFlowTarget;
	}
    
    /**
	 * Compares registers by their target flow ratio values.
	 */
	@Override
	public int compareTo(DuctRegister otherData) {
		// Sorts in ascending order of pbTargetFlowRatio. Two different registers with equal ratios
		// compare as 0, which does not agree with equals, so sorted sets keep only one of them. A
		// NaN ratio compares as 0 with everything.
		if ((this.pbTargetFlowRatio - otherData.pbTargetFlowRatio) < 0.0) {
			return -1;
		} else if ((this.pbTargetFlowRatio - otherData.pbTargetFlowRatio) > 0.0) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * @return the registerFlowSet
	 */
	protected boolean getRegisterFlowSet() {
		return registerFlowSet;
	}

	/**
	 * @param registerFlowSet the registerFlowSet to set
	 */
	public void setRegisterFlowSet(boolean registerFlowSet) {
		this.registerFlowSet = registerFlowSet;
	}
	
	protected double getFlowFinal() {
		return pbFlowFinal;
	}
	
	protected void setFlowFinal(double inFlowFinal) {
		pbFlowFinal = inFlowFinal;
	}
	
	public void reset() {
		// Clears only the key and set-point flags. K values, flows and pbCanBeKey are kept.
		registerFlowSet = false;
		pbIsKey = false;
	}
	
	protected DuctRegisterSummary getRegisterSummary() {
		double finalFlowChange = 0.0;
		try {
			// Percent change from as-found to final flow. For example, 100 to 110 gives 10.0.
			if (this.flowAsIs != 0.0) finalFlowChange = (this.pbFlowFinal - this.flowAsIs) / this.flowAsIs * 100.0;
		} catch (Exception e) {
			//Doesn't matter. FinalFlowChange is set to 0.0
		}
		
		// The summary's targetFlowRatio argument receives pbFlowRatio.
		return new DuctRegisterSummary(this.registerID, this.pbIsKey, this.pbFlowTarget, this.flowAsIs, this.pbFlowDamperFullOpen, this.pbFlowFinal, 
				this.pbFlowRatio, finalFlowChange);
	}

	@Override
	public boolean equals(Object o) {
		// Compares every field, including bfcRegCoeff by content. Double.compare treats NaN as
		// equal to NaN, and 0.0 as different from -0.0. Any field added or removed here must match
		// in hashCode.
		if (this == o) return true;
		if (!(o instanceof DuctRegister)) return false;

		DuctRegister that = (DuctRegister) o;

		if (Double.compare(that.bfcInitialFlowRatio, bfcInitialFlowRatio) != 0)
			return false;
		if (Double.compare(that.bfcAdjustFlowRatio, bfcAdjustFlowRatio) != 0)
			return false;
		if (Double.compare(that.bfcCorrectionFactor, bfcCorrectionFactor) != 0)
			return false;
		if (Double.compare(that.bfcInitialFlow, bfcInitialFlow) != 0)
			return false;
		if (Double.compare(that.bfcUncompensatedFlow, bfcUncompensatedFlow) != 0)
			return false;
		if (Double.compare(that.bfcCompensatedFlow, bfcCompensatedFlow) != 0)
			return false;
		if (Double.compare(that.bfcPreAdjustFlow, bfcPreAdjustFlow) != 0)
			return false;
		if (bfcAdjustActive != that.bfcAdjustActive) return false;
		if (Double.compare(that.pbFlowDamperFullOpen, pbFlowDamperFullOpen) != 0)
			return false;
		if (Double.compare(that.pbFlowTarget, pbFlowTarget) != 0)
			return false;
		if (Double.compare(that.pbFlowRatio, pbFlowRatio) != 0) return false;
		if (Double.compare(that.pbTargetFlowRatio, pbTargetFlowRatio) != 0)
			return false;
		if (pbIsKey != that.pbIsKey) return false;
		if (pbCanBeKey != that.pbCanBeKey) return false;
		if (Double.compare(that.pbKInitial, pbKInitial) != 0) return false;
		if (Double.compare(that.pbKFinal, pbKFinal) != 0) return false;
		if (Double.compare(that.pbFlowSetPoint, pbFlowSetPoint) != 0)
			return false;
		if (Double.compare(that.pbFlowPrediction, pbFlowPrediction) != 0)
			return false;
		if (Double.compare(that.pbFlowMeasured, pbFlowMeasured) != 0)
			return false;
		if (Double.compare(that.pbFlowPreviousMeasured, pbFlowPreviousMeasured) != 0)
			return false;
		if (Double.compare(that.pbFlowFinal, pbFlowFinal) != 0) return false;
		if (Double.compare(that.pbLastCalcFlowValue, pbLastCalcFlowValue) != 0)
			return false;
		if (Double.compare(that.getFlowAsIs(), getFlowAsIs()) != 0)
			return false;
		if (registerID != that.registerID) return false;
		if (getRegisterFlowSet() != that.getRegisterFlowSet()) return false;
		if (!Arrays.equals(bfcRegCoeff, that.bfcRegCoeff)) return false;
		if (pbAction != that.pbAction) return false;
		return registerName != null ? registerName.equals(that.registerName) : that.registerName == null;
	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// Uses the same fields as equals so that equal registers hash alike. Keep the two methods
		// in step.
		result = Arrays.hashCode(bfcRegCoeff);
		temp = Double.doubleToLongBits(bfcInitialFlowRatio);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(bfcAdjustFlowRatio);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(bfcCorrectionFactor);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(bfcInitialFlow);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(bfcUncompensatedFlow);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(bfcCompensatedFlow);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(bfcPreAdjustFlow);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (bfcAdjustActive ? 1 : 0);
		temp = Double.doubleToLongBits(pbFlowDamperFullOpen);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pbFlowTarget);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pbFlowRatio);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pbTargetFlowRatio);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (pbIsKey ? 1 : 0);
		result = 31 * result + (pbCanBeKey ? 1 : 0);
		temp = Double.doubleToLongBits(pbKInitial);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pbKFinal);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pbFlowSetPoint);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pbFlowPrediction);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pbFlowMeasured);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pbFlowPreviousMeasured);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(pbFlowFinal);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (pbAction != null ? pbAction.hashCode() : 0);
		temp = Double.doubleToLongBits(pbLastCalcFlowValue);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(getFlowAsIs());
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + registerID;
		result = 31 * result + (getRegisterFlowSet() ? 1 : 0);
		result = 31 * result + (registerName != null ? registerName.hashCode() : 0);
		return result;
	}
}
