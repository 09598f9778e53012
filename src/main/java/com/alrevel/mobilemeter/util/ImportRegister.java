/*
 * Mutable record for one imported register or return entry: database id, name, diffuser id, K
 * factor, target, manual flag and flow direction. Unset ids default to -1, numbers to 0.0, and the
 * flow to REGISTER. Equality and hashing cover every field except the database record id. So two
 * entries that differ only in mDBRecID count as equal. That also affects ImportProject, whose
 * equality compares its register lists element by element.
 */
package com.alrevel.mobilemeter.util;

/**
 * Register Model class for the import functionality.
 */
public class ImportRegister {

    /**
     * Flow direction of an entry; toString gives the display text "Register" or "Return" instead
     * of the constant name.
     */
    public enum ImportDiffuserFlow {
        REGISTER("Register"), RETURN("Return");

        private String mDiffuserFlowString;

        ImportDiffuserFlow(String diffuserFlowString) {
            this.mDiffuserFlowString = diffuserFlowString;
        }

        @Override
        public String toString() {
            return mDiffuserFlowString;
        }
    }

    /**
     * Stays -1 until the full constructor or setDBRecID assigns it.
     */
    private int mDBRecID = -1;
    private boolean mIsManual = false;
    private String mRegisterName;
    private int mDiffuserId = -1;
    private double mKFactor = 0.0;
    private ImportDiffuserFlow mDiffuserFlow = ImportDiffuserFlow.REGISTER;
    private double mTarget = 0.0;

    /**
     * Constructor
     */
    public ImportRegister() {
    }

    /**
     * Constructor w/ params
     *
     * @param DBRecID
     * @param DiffuserFlow
     * @param DiffuserID
     * @param IsManual
     * @param KFactor
     * @param RegisterName
     * @param Target
     */
    public ImportRegister(int DBRecID, ImportDiffuserFlow DiffuserFlow,
                          int DiffuserID, boolean IsManual, double KFactor,
                          String RegisterName, double Target) {
        // Fields are assigned as given, without range or null checks.
        this.mDBRecID = DBRecID;
        this.mDiffuserFlow = DiffuserFlow;
        this.mDiffuserId = DiffuserID;
        this.mIsManual = IsManual;
        this.mKFactor = KFactor;
        this.mRegisterName = RegisterName;
        this.mTarget = Target;
    }

    /**
     * @return {@link Integer}
     */
    public int getDBRecID() {
        return mDBRecID;
    }

    /**
     * @param mDBRecID
     */
    public void setDBRecID(int mDBRecID) {
        this.mDBRecID = mDBRecID;
    }

    /**
     * @return {@link ImportDiffuserFlow}
     */
    public ImportDiffuserFlow getDiffuserFlow() {
        return mDiffuserFlow;
    }

    /**
     * @param mDiffuserFlow
     */
    public void setDiffuserFlow(ImportDiffuserFlow mDiffuserFlow) {
        this.mDiffuserFlow = mDiffuserFlow;
    }

    /**
     * @return {@link Integer}
     */
    public int getDiffuserId() {
        return mDiffuserId;
    }

    /**
     * @param mDiffuserId
     */
    public void setDiffuserId(int mDiffuserId) {
        this.mDiffuserId = mDiffuserId;
    }

    /**
     * @return {@link Boolean}
     */
    public boolean getIsManual() {
        return mIsManual;
    }

    /**
     * @param mIsManual
     */
    public void setIsManual(boolean mIsManual) {
        this.mIsManual = mIsManual;
    }

    /**
     * @return {@link Double}
     */
    public double getKFactor() {
        return mKFactor;
    }

    /**
     * @param mKFactor
     */
    public void setKFactor(double mKFactor) {
        this.mKFactor = mKFactor;
    }

    /**
     * @return {@link String}
     */
    public String getRegisterName() {
        return mRegisterName;
    }

    /**
     * @param mRegisterName
     */
    public void setRegisterName(String mRegisterName) {
        this.mRegisterName = mRegisterName;
    }

    /**
     * @return {@link Double}
     */
    public double getTarget() {
        return mTarget;
    }

    /**
     * @param mTarget
     */
    public void setTarget(double mTarget) {
        this.mTarget = mTarget;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImportRegister)) return false;

        ImportRegister register = (ImportRegister) o;

        // mDBRecID is not compared, so entries with different record ids but equal other fields
        // are equal.
        if (getIsManual() != register.getIsManual()) return false;
        if (mDiffuserId != register.mDiffuserId) return false;
        // Double.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, matching the
        // doubleToLongBits bits used in hashCode.
        if (Double.compare(register.mKFactor, mKFactor) != 0) return false;
        if (Double.compare(register.mTarget, mTarget) != 0) return false;
        if (!mRegisterName.equals(register.mRegisterName)) return false;
        // Enum constants are singletons, so comparing references is enough.
        return mDiffuserFlow == register.mDiffuserFlow;

    }

    /**
     * Combines the same fields that equals compares, in a 31-multiplier chain, so equal entries
     * always get equal hashes.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        result = (getIsManual() ? 1 : 0);
        result = 31 * result + mRegisterName.hashCode();
        result = 31 * result + mDiffuserId;
        temp = Double.doubleToLongBits(mKFactor);
        // A double's 64 bits are folded to 32 by XOR of its high and low halves; for a K factor of
        // 0.0 the bits are 0, so this step adds nothing beyond the multiply.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + mDiffuserFlow.hashCode();
        temp = Double.doubleToLongBits(mTarget);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
