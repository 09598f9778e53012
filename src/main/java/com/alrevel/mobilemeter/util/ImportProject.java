package com.alrevel.mobilemeter.util;

import java.util.ArrayList;

/**
 * Project Model class for import functionality.
 */
public class ImportProject {

    /**
     * Never null: it is initialised here, and the setter ignores null.
     */
    private ArrayList<ImportRegister> mCurrentImportRegisterList = new ArrayList<ImportRegister>();
    private String mBranchName;
    private String mCompany;
    private String mNote;

    /**
     * Gets a full list of all ImportRegister instances added to this
     * ImportProject.
     *
     * @return {@link ArrayList}<{@link ImportRegister}>
     */
    public ArrayList<ImportRegister> getCurrentImportRegisterList() {
        return mCurrentImportRegisterList;
    }

    /**
     * Sets the Register list to the passed in ArrayList.
     *
     * @param mCurrentImportRegisterList
     */
    public void setCurrentImportRegisterList(
            ArrayList<ImportRegister> mCurrentImportRegisterList) {
        if (mCurrentImportRegisterList != null) {
            this.mCurrentImportRegisterList = mCurrentImportRegisterList;
        }
    }

    /**
     * Adds an ImportRegister instance to the list for this ImportProject.
     *
     * @param register
     */
    public void addToImportRegisterList(ImportRegister register) {
        // Null registers are silently dropped.
        if (register != null) {
            mCurrentImportRegisterList.add(register);
        }
    }

    /**
     * @return {@link String}
     */
    public String getBranchName() {
        return mBranchName;
    }

    /**
     * @param mBranchName
     */
    public void setBranchName(String mBranchName) {
        this.mBranchName = mBranchName;
    }

    /**
     * @return {@link String}
     */
    public String getCompany() {
        return mCompany;
    }

    /**
     * @param mCompany
     */
    public void setCompany(String mCompany) {
        this.mCompany = mCompany;
    }

    /**
     * @return {@link String}
     */
    public String getNote() {
        return mNote;
    }

    /**
     * @param mNote
     */
    public void setNote(String mNote) {
        this.mNote = mNote;
    }

    /**
     * Two projects are equal only when every field matches and their register lists match element
     * by element, in order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImportProject)) return false;

        ImportProject project = (ImportProject) o;

        // The branch name may be unset, so it is compared null-safely like the other fields.
        if (mBranchName != null ? !mBranchName.equals(project.mBranchName) : project.mBranchName != null)
            return false;
        if (mCompany != null ? !mCompany.equals(project.mCompany) : project.mCompany != null)
            return false;
        if (mNote != null ? !mNote.equals(project.mNote) : project.mNote != null) return false;
        return mCurrentImportRegisterList.equals(project.mCurrentImportRegisterList);

    }

    @Override
    public int hashCode() {
        // Combines the same four fields used by equals, keeping the two consistent.
        int result = mBranchName != null ? mBranchName.hashCode() : 0;
        result = 31 * result + (mCompany != null ? mCompany.hashCode() : 0);
        result = 31 * result + (mNote != null ? mNote.hashCode() : 0);
        result = 31 * result + mCurrentImportRegisterList.hashCode();
        return result;
    }
}
