package com.alrevel.mobilemeter.preferences;

/**
 * Enumeration type to specify which set of preferences we are working with.
 */
public enum PreferenceTypes {
    PROBE("Probe"),
    SENSOR("Sensor"),
    APP("App"),
    ALL("ALL");

    private String mPreferenceType;

    PreferenceTypes(String preferenceType) {
        mPreferenceType = preferenceType;
    }

    @Override
    public String toString() {
        return mPreferenceType;
    }

}
