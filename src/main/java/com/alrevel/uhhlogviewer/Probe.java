/*
 * Holds a probe's name and ID, which are set by the constructors and have no setters.
 */
package com.alrevel.uhhlogviewer;

public class Probe {
    protected String probeName;
    protected String probeID;
    private final static String TAG = "Logging";

    public String getProbeName() {
        return probeName;
    }

    public String getProbeID() {
        return probeID;
    }

    /**
     * Fills in fixed generic values when no name or ID is given.
     */
    public Probe() {
        probeName = "GENERIC-PROBE";
        probeID = "00000000001";
    }

    public Probe(String _probeName, String _probeID) {
        probeName = _probeName;
        probeID = _probeID;
    }
}
