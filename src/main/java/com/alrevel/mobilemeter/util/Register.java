package com.alrevel.mobilemeter.util;

import android.content.Context;
import android.os.Build;

import com.velletia.uuhlib.airbalance.DuctRegister;
import com.alrevel.UHHUnits;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Type;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

/**
 * JSON fields with no matching property are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"diffuser"})
public class Register extends DuctRegister implements Serializable {
    // A diffuser with this exact name marks a manual register, whose diffuser type can be set
    // through setManualType.
    public static String MANUAL_REGISTER_NAME = "Manual Register";
    public static final transient String REGISTER_EXTENSION = ".csv";

    // clearReadings puts a register back to NOT_TAKEN.
    public enum ReadingState {
        NOT_TAKEN,
        CURRENTLY_TAKING,
        TAKEN
    }

    /**
     * Static sequential ID for each new object
     */
    private static int sequenceId = 0;

    private static final String TAG = "Register";
    private static final long serialVersionUID = 1;

    // Stays UNKNOWN until setDisplayUnit is called.
    private UHHUnits mCurrentUnit = UHHUnits.UNKNOWN;

    private boolean mIsRegisterReadingSet = false;

    private double mCurrentReading;

    private double mRunningReading;

    private ReadingState mReadingState = ReadingState.NOT_TAKEN;

    private boolean mIsBalancing = false;
    private boolean mHasBalanced = false;

    private double mBalancingInitialReading;
    private double mBalancedReading;

    private double mFinalReading = 0;

    private boolean mHasProcessed = false;

    // Defaults to 1.0. copy carries it over, and clearReadings leaves it unchanged.
    private double mKfactor = 1d;

    private Diffuser mDiffuser;

    /**
     * Db rec id
     */
    private int mDBRecID;

    // Transient, so not written by Java serialization. getError is also hidden from JSON.
    private transient String mError = "";

    // Holds a manual type that arrived before any diffuser was set. setDiffuser applies it once
    // and then clears it.
    private transient Type mCachedManualType;

    /**
     * Default constructor. Also used for JSON parsing.
     */
    public Register() {
        // Pre-increment, so the first register created gets ID 1. The counter is static and shared
        // by every instance.
        super(++sequenceId);

        VelletiaActivity.logTrackingMessage("[Register] [Register] - Parameters: NONE");
    }

    /**
     * For copying registers
     *
     * @param r the register to copy
     */
    public Register(Register r) {
        // A copy keeps the source's ID instead of drawing a new one.
        super(r.getID());

        VelletiaActivity.logTrackingMessage("[Register] [Register] - Parameters: Register Register to copy");

        copy(r);
    }

    /**
     * This is a second constructor that accepts a name, diffuser, and a target value for the Register
     * @param name the name of the new Register
     * @param diffuser the new Register's diffuser
     * @param targetValue the display target value of the Register
     */
    public Register(String name, Diffuser diffuser, double targetValue) {
        // The diffuser must be non-null, because its backflow coefficients are read right away.
        super(++sequenceId);

        VelletiaActivity.logTrackingMessage("[Register] [Register] - Parameters: Register Name, Diffuser, Target Value");

        registerName = name;
        mDiffuser = diffuser;

        bfcRegCoeff = mDiffuser.getBackflowCoefficientsAsDoubles();

        // Going through the base setter recalculates the ratio. setTargetValue only writes
        // pbFlowTarget and does not recalculate it.
        super.setFlowTargetAndRecalculateRatio(targetValue);
    }

    @Override
    public void setID(int newID) {
        super.setID(newID);

        VelletiaActivity.logTrackingMessage("[Register] [setID] - ID: " + String.valueOf(newID));

        // Keeps new IDs above any ID assigned explicitly. With a counter of 3, setID(10) sets it
        // to 11, so the next new register gets 12. If newID is not larger than the counter, the
        // counter is unchanged.
        Register.sequenceId = newID > Register.sequenceId ? newID + 1 : Register.sequenceId;
    }

    /**
     * Performs a basic clone of this Register
     * @return the cloned Register
     * @throws CloneNotSupportedException There was a problem cloning this Register
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {

        VelletiaActivity.logTrackingMessage("[Register] [clone]");

        return super.clone();
    }

    /**
     * This gets the error string
     * @return the error string
     */
    @JsonIgnore
    public String getError() {
        return mError;
    }

    /**
     * This sets the error string
     * @param error the error string
     */
    public void setError(String error) {
        this.mError = error;
    }

    /**
     * This gets the Register's diffuser
     * @return the Register's diffuser
     */
    @JsonProperty("diffuser")
    public Diffuser getDiffuser() {
        return mDiffuser;
    }

    /**
     * This sets the diffuser of this Register
     * @param diffuser the new diffuser of this Register
     */
    public void setDiffuser(Diffuser diffuser) {

        VelletiaActivity.logTrackingMessage("[Register] [setDiffuser] - Diffuser: " + (diffuser != null ? diffuser.getName() : "NULL"));

        mDiffuser = diffuser;

        // Applies a type cached by setManualType before a diffuser existed. The warning is only
        // logged; the type is still applied to whatever diffuser this is.
        if (mDiffuser != null && mCachedManualType != null) {
            if (!mDiffuser.getName().equals(MANUAL_REGISTER_NAME)) {
                Log.e(TAG, "[WARNING] Restoring manual type to a diffuser of type '" + mDiffuser.getName() + "'. Has the manual diffuser name changed??");
            }
            mDiffuser.setType(mCachedManualType);
            mCachedManualType = null;
        }
    }

    /**
     * This gets the target value of this Register
     * @return the value of this Register
     */
    @JsonProperty("targetValue")
    public double getTargetValue() {

        VelletiaActivity.logTrackingMessage("[Register] [getTargetValue]");

        // The target is stored in the base class field pbFlowTarget.
        return pbFlowTarget;
    }

    /**
     * This gets the ID of this register used in the database
     * @return ID used in db
     */
    public int getDBRecID() {
        return mDBRecID;
    }

    /**
     * this sets the ID of this Register used in the database
     * @param dbId used in the database
     */
    public void setDBRecID(int dbId) {
        this.mDBRecID = dbId;
    }

    /**
     * This sets the target value of this Register
     * @param value the target value for this Register
     */
    public void setTargetValue(double value) {

        VelletiaActivity.logTrackingMessage("[Register] [setTargetValue] - Target: " + String.valueOf(value));

        pbFlowTarget = value;
    }

    /**
     * Gets the current reading of the Register being taken
     * @return the current reading of the meter
     */
    public double getCurrentReading() {
        return mCurrentReading;
    }

    /**
     * Sets the current reading of the Register being taken
     * @param reading value to be set to represent the current reading status of the meter
     */
    public void setCurrentReading(double reading) {
        mCurrentReading = reading;
    }

    /**
     * This gets the current display units of this Register's readings
     * @return the current display units of this Register's readings
     */
    public UHHUnits getDisplayUnit() {

        VelletiaActivity.logTrackingMessage("[Register] [getDisplayUnit]");

        return mCurrentUnit;
    }

    /**
     * This sets the current display units of this Register's readings
     * @param unit the unit for the display readings to be converted to
     */
    public void setDisplayUnit(UHHUnits unit) {

        VelletiaActivity.logTrackingMessage("[Register] [setDisplayUnit] - Units: " + (unit != null ? unit.name() : "NULL"));

        mCurrentUnit = unit;
    }

    /**
     * This sets the state of the Register
     * @param isSet whether the Register  is currently being taken
     */
    public void setRegisterReadingSet(boolean isSet) {

        VelletiaActivity.logTrackingMessage("[Register] [setRegisterReadingSet] - Is Set: " + isSet);

        mIsRegisterReadingSet = isSet;
    }

    /**
     * This checks to see if the Register is currently being taken
     * @return whether the Register is currently being taken
     */
    public boolean mIsRegisterReadingSet() {
        VelletiaActivity.logTrackingMessage("[Register] [mIsRegisterReadingSet]");

        return mIsRegisterReadingSet;
    }

    /**
     * This gets the running reading for this Register
     * @return the running reading for this Register
     */
    public double getRunningReading(){

        VelletiaActivity.logTrackingMessage("[Register] [getRunningReading]");

        return mRunningReading;
    }

    /**
     * This sets the running reading for this Register
     * @param value a double representation of the running reading of this Register
     */
    public void setRunningReading(double value){

        VelletiaActivity.logTrackingMessage("[Register] [setRunningReading] - Running Reading: " + value);

        mRunningReading = value;
    }

    /**
     * This gets the running reading of the Register in display units as a string
     * @param context the context object from the calling class
     * @return the running reading for this Register as a string
     */
    public String getRunningReadingText(Context context) {

        VelletiaActivity.logTrackingMessage("[Register] [getRunningReadingText]");

        // Uses the first entry of the locale list on API 24 and above, and the older single locale
        // field below that. One decimal, so 12.345 becomes "12.3", or "12,3" in locales that use a
        // comma.
        return String.format((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale, "%.1f", mRunningReading);
    }

    /**
     * This gets the final balanced reading of the Register
     * @return a double representation of the balanced reading
     */
    public double getBalancedReading() {
        VelletiaActivity.logTrackingMessage("[Register] [getBalancedReading]");

        return mBalancedReading;
    }

    /**
     * This sets the final balanced reading for the Register
     * @param reading the value for the final balanced reading
     */
    public void setBalancedReading(double reading) {

        VelletiaActivity.logTrackingMessage("[Register] [setBalancedReading] - Balanced Reading: " + reading);

        mBalancedReading = reading;
    }

    /**
     * This gets the string representation of the final balanced reading
     * @param context the context object of the calling class
     * @return the string representation of the final balanced reading
     */
    @JsonIgnore
    public String getBalancedReadingText(Context context) {

        VelletiaActivity.logTrackingMessage("[Register] [getBalancedReadingText]");

        return String.format((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale, "%.1f", mBalancedReading);
    }

    /**
     * This gets the state of the Register
     * @return the current state of the Register
     */
    public ReadingState getReadingState() {

        VelletiaActivity.logTrackingMessage("[Register] [getReadingState]");

        return mReadingState;
    }

    /**
     * This sets the state of the Register
     * @param state the new state of the Register
     */
    public void setReadingState(ReadingState state) {

        VelletiaActivity.logTrackingMessage("[Register] [setReadingState] - Reading State: " + (state != null ? state.toString() : "NULL"));

        mReadingState = state;
    }

    /**
     * Reports whether the Register is currently being balanced
     * @return whether the Register is currently being balanced
     */
    public boolean getIsBalancing() {

        VelletiaActivity.logTrackingMessage("[Register] [getIsBalancing]");

        return mIsBalancing;
    }

    /**
     * This sets the state of the Register as balancing
     * @param value whether Register is currently being balanced
     */
    public void setIsBalancing(boolean value) {

        VelletiaActivity.logTrackingMessage("[Register] [setIsBalancing] - Is Balancing: " + value);

        mIsBalancing = value;
    }

    /**
     * This reports whether the Register has been balanced
     * @return whether Register has been balanced
     */
    public boolean getHasBalanced() {

        VelletiaActivity.logTrackingMessage("[Register] [getHasBalanced]");

        return mHasBalanced;
    }

    /**
     * This sets the state of the Register as having been balanced
     * @param value whether the Register has been balanced
     */
    public void setHasBalanced(boolean value) {

        VelletiaActivity.logTrackingMessage("[Register] [setHasBalanced] - Has Balanced: " + value);

        mHasBalanced = value;
    }

    /**
     * This gets the initial reading taken of the Register
     * @return the initial reading
     */
    public double getInitialReading(){

        VelletiaActivity.logTrackingMessage("[Register] [getInitialReading]");

        // The initial reading is held in the base class field bfcInitialFlow. This class only
        // reads it, apart from the reset in clearReadings.
        return bfcInitialFlow;
    }

    /**
     * This gets the final reading of the Register
     * @return the final reading
     */
    public double getFinalReading() {

        VelletiaActivity.logTrackingMessage("[Register] [getFinalReading]");

        return mFinalReading;
    }

    /**
     * This sets the final reading of the Register
     * @param value the final reading value of the Register
     */
    public void setFinalReading(double value) {

        VelletiaActivity.logTrackingMessage("[Register] [setFinalReading] - Final Reading: " + value);

        mFinalReading = value;
    }

    /**
     * This reports whether the Register has been processed (i.e. balancing/final reading results tabulated and processed)
     * @return has been processed
     */
    public boolean getHasProcessed() {

        VelletiaActivity.logTrackingMessage("[Register] [getHasProcessed]");

        return mHasProcessed;
    }

    /**
     * This sets the state of the Register as either having processed the recent data or not
     * @param value has processed
     */
    public void setHasProcessed(boolean value) {

        VelletiaActivity.logTrackingMessage("[Register] [setHasProcessed] - Has Processed: " + value);

        mHasProcessed = value;
    }

    /**
     * This gets the k-factor of the Register. By default this is set to 1.0
     * @return the k-factor of the Register
     */
    @JsonProperty("kFactor")
    public double getKfactor() {
        VelletiaActivity.logTrackingMessage("[Register] [getKfactor]");

        return mKfactor;
    }

    /**
     * This sets the k-factor of the Register
     * @param value the k-factor to be set for the Register
     */
    public void setKfactor(double value) {

        VelletiaActivity.logTrackingMessage("[Register] [setKfactor] - KFactor: " + value);

        mKfactor = value;
    }

    /**
     * This checks with the candidacy of the Register
     * @return is a key candidate
     */
    @Override
    @JsonProperty("canBeKey")
    public boolean canBeKey() {
        VelletiaActivity.logTrackingMessage("[Register] [canBeKey]");

        return super.canBeKey();
    }

    /**
     * This sets the key candidacy of the Register
     * @param canBeKey the candidacy state of this Register
     */
    public void setCanBeKey(Boolean canBeKey) {

        VelletiaActivity.logTrackingMessage("[Register] [setCanBeKey] - Can Be Key: " + canBeKey);

        // A null argument is treated as false.
        super.setKeyCandidacy(canBeKey == null ? false : canBeKey);
    }

    // Serialized as "manualType". It is null unless the diffuser is named exactly "Manual
    // Register".
    @SuppressWarnings("unused")
    @JsonProperty
    public Type getManualType() {

        VelletiaActivity.logTrackingMessage("[Register] [getManualType]");

        if (getDiffuser() == null) {
            return null;
        }

        if (getDiffuser().getName().equals("Manual Register")) {
            return getDiffuser().getType();
        } else {
            return null;
        }
    }

    public void setManualType(Type type) {

        VelletiaActivity.logTrackingMessage("[Register] [setCanBeKey] - Manual Type: " + (type != null ? type.getName() : "NULL"));

        // A null type is ignored, leaving both the current type and any cached type unchanged.
        if (type == null) {
            return;
        }

        // sometimes we are called before diffuser selection happens
        if (getDiffuser() == null) {
            Log.i(TAG, "Diffuser was not yet initialized, caching the manual type.");

            // Kept until setDiffuser is called.
            mCachedManualType = type;
            return;
        }

        // For any other diffuser the given type is dropped without being applied.
        if (getDiffuser().getName().equals(MANUAL_REGISTER_NAME)) {
            Log.i(TAG, "Diffuser is present, simply updating the type.");
            // mDiffuser is replaced by the object that setType returns.
            mDiffuser = getDiffuser().setType(type);
        }
    }

    /**
     * This method clears the readings data from this Register
     */
    public void clearReadings() {

        VelletiaActivity.logTrackingMessage("[Register] [clearReadings]");

        bfcInitialFlow = 0f;
        mReadingState = ReadingState.NOT_TAKEN;

        // A fresh register is built only to read its default field values. This advances
        // sequenceId as a side effect. It needs a non-null mDiffuser, because that constructor
        // reads the diffuser's backflow coefficients.
        Register r = new Register(registerName, mDiffuser, pbFlowTarget);

        // Name, ID, diffuser, k-factor and DB record ID are kept; only reading and balancing state
        // is reset.
        this.mCurrentReading = r.mCurrentReading;
        this.mCurrentUnit = r.mCurrentUnit;
        this.mIsRegisterReadingSet = r.mIsRegisterReadingSet;
        this.mRunningReading = r.mRunningReading;
        this.mReadingState = r.mReadingState;
        this.mIsBalancing = r.mIsBalancing;
        this.mHasBalanced = r.mHasBalanced;
        this.mBalancingInitialReading = r.mBalancingInitialReading;
        this.mBalancedReading = r.mBalancedReading;
        this.mFinalReading = r.mFinalReading;
        this.mHasProcessed = r.mHasProcessed;

        // Also resets the base-class state from the fresh register.
        copyBFC(r);
        copyPB(r);
    }

    /**
     * Copies the fields of the the specified Register
     * @param r the Register who's fields will be used to copy this object
     */
    public void copy(Register r) {

        VelletiaActivity.logTrackingMessage("[Register] [copy]");

        // Going through setID moves sequenceId past the copied ID. The diffuser reference is
        // shared, not duplicated. mDBRecID, mError and the cached manual type are not copied.
        this.setID(r.getID());
        this.registerName = r.registerName;
        this.mCurrentReading = r.mCurrentReading;
        this.mCurrentUnit = r.mCurrentUnit;
        this.mIsRegisterReadingSet = r.mIsRegisterReadingSet;
        this.mRunningReading = r.mRunningReading;
        this.mReadingState = r.mReadingState;
        this.mIsBalancing = r.mIsBalancing;
        this.mHasBalanced = r.mHasBalanced;
        this.mBalancingInitialReading = r.mBalancingInitialReading;
        this.mBalancedReading = r.mBalancedReading;
        this.mFinalReading = r.mFinalReading;
        this.mDiffuser = r.mDiffuser;
        this.mHasProcessed = r.mHasProcessed;
        this.mKfactor = r.mKfactor;

        copyBFC(r);
        copyPB(r);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Base-class state must match as well. mError, mCachedManualType and mDBRecID take no part
        // in equality.
        if (!super.equals(o)) return false;

        Register register = (Register) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==.
        if (Double.compare(register.mCurrentReading, mCurrentReading) != 0) return false;
        if (mIsRegisterReadingSet != register.mIsRegisterReadingSet) return false;
        if (Double.compare(register.mRunningReading, mRunningReading) != 0) return false;
        if (mIsBalancing != register.mIsBalancing) return false;
        if (mHasBalanced != register.mHasBalanced) return false;
        if (Double.compare(register.mBalancingInitialReading, mBalancingInitialReading) != 0)
            return false;
        if (Double.compare(register.mBalancedReading, mBalancedReading) != 0) return false;
        if (Double.compare(register.mFinalReading, mFinalReading) != 0) return false;
        if (mHasProcessed != register.mHasProcessed) return false;
        if (Double.compare(register.mKfactor, mKfactor) != 0) return false;
        if (mCurrentUnit != register.mCurrentUnit) return false;
        if (mReadingState != register.mReadingState) return false;
        return mDiffuser != null ? mDiffuser.equals(register.mDiffuser) : register.mDiffuser == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        long temp;
        temp = Double.doubleToLongBits(mCurrentReading);
        // Folds the 64-bit pattern into an int by XOR-ing its high and low halves, then combines
        // it using the usual multiplier of 31.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (mCurrentUnit != null ? mCurrentUnit.hashCode() : 0);
        result = 31 * result + (mIsRegisterReadingSet ? 1 : 0);
        temp = Double.doubleToLongBits(mRunningReading);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (mReadingState != null ? mReadingState.hashCode() : 0);
        result = 31 * result + (mIsBalancing ? 1 : 0);
        result = 31 * result + (mHasBalanced ? 1 : 0);
        temp = Double.doubleToLongBits(mBalancingInitialReading);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mBalancedReading);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mFinalReading);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (mDiffuser != null ? mDiffuser.hashCode() : 0);
        result = 31 * result + (mHasProcessed ? 1 : 0);
        temp = Double.doubleToLongBits(mKfactor);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // The register's name is its text form.
        return getRegisterName();
    }

}
