/*
 * Adds a sensor name and a default unit to Probe's name and ID; both start as empty strings and
 * are changed through their setters.
 */
package com.alrevel.uhhlogviewer;

public class Sensor extends Probe {
    protected String sensorName = "";
    protected String defaultUnit = "";
    private final static String TAG = "Logging";

    /**
     * Probe's no-argument constructor runs implicitly, so the inherited name and ID start at the
     * generic probe values.
     */
    public Sensor() {

    }

    public String getSensorName() {
        return sensorName;
    }

    public void setSensorName(String _sensorName) {
        sensorName = _sensorName;
    }

    public String getDefaultUnit() {
        return defaultUnit;
    }

    public void setDefaultUnit(String _defaultUnit) {
        defaultUnit = _defaultUnit;
    }

}
