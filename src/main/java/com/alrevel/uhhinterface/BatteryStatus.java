/*
 * Battery condition and charge state values, each printing a readable label through toString.
 */
package com.alrevel.uhhinterface;

public enum BatteryStatus
{
    // Battery condition values
    CONDITION_GOOD("Good"), CONDITION_BAD("Bad"), CONDITION_UNKNOWN(
            "Unknown"),

    // Battery state values
    STATE_BACKUPPOWER("BackupPower"), STATE_CHARGING("Charging"), 
    STATE_DISCHARGING("Discharging"),STATE_FULLYCHARGED("FullyCharged"),
    STATE_LINEPOWER("LinePower"),
    ;

    /**
     * A new array is built on each call, so a caller can change it freely.
     */
    public static BatteryStatus[] getConditions() {
	return new BatteryStatus[] { CONDITION_GOOD, CONDITION_BAD, CONDITION_UNKNOWN };
    }
    
    /**
     * This order is not the declaration order: charging comes first and line power last.
     */
    public static BatteryStatus[] getStates() {
	return new BatteryStatus[] { STATE_CHARGING, STATE_DISCHARGING, STATE_FULLYCHARGED, STATE_BACKUPPOWER, STATE_LINEPOWER };
    }

    private String _id;

    BatteryStatus(String id)
    {
        _id = id;
    }

    @Override
    public String toString()
    {
        return _id;
    }
}
