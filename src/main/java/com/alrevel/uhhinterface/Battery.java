package com.alrevel.uhhinterface;

import com.alrevel.UHHUnits;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The raw reading packs level, state and condition into bytes. No unit conversion is applied.
 */
public class Battery extends Sensor
{
	private static final String TAG = "Battery";

    // All battery units.
    private final List<UHHUnits> _allUnits = Collections
            .unmodifiableList( Arrays.asList( UHHUnits.BATTERY ) );
    
    private static final long serialVersionUID = 2;

    public Battery( Probe probe, String name )
    {
        super( probe, name );

        _function 			= Functions.NONE;				
        _rawUnits 		= UHHUnits.BATTERY;
        _convertedUnits = UHHUnits.BATTERY;
    }

    /**
     * The level is the low byte. For example, raw 0x010250 (66128) gives level 0x50 = 80.
     */
    public int getBatteryLevel() {
	// Battery Level is the low byte of raw value
	return ((int)_rawReading) & 0xFF;
    }

    // Note: Integer division
    public BatteryStatus getBatteryState() {
    	BatteryStatus ret;
	// The state is the second byte: 66128 / 256 = 258, and 258 & 0xFF = 2, which is FULLYCHARGED.
	// Values above 4 map to line power, the same as 4.
	int state = ( ((int)_rawReading) / 256 ) & 0xFF ;	
	switch ( state ) {
	default:
	    ret = BatteryStatus.STATE_LINEPOWER;
	    break;
	case 0:
	    ret = BatteryStatus.STATE_DISCHARGING;
	    break;
	case 1:
	    ret = BatteryStatus.STATE_CHARGING;
	    break;
	case 2:
	    ret = BatteryStatus.STATE_FULLYCHARGED;
	    break;
	case 3:
	    ret = BatteryStatus.STATE_BACKUPPOWER;
	    break;
	case 4:
	    ret = BatteryStatus.STATE_LINEPOWER;
	    break;
	}
	return ret;
    }

    // Note: Integer division
    public BatteryStatus getBatteryCondition() {
    	BatteryStatus ret;
 	// Everything above the low two bytes, not masked: 66128 / 256 / 256 = 1, which is GOOD. Any
 	// value other than 0 or 1 reports unknown.
 	int cond = ( ( (int)_rawReading) / 256 / 256 );
	switch( cond ) {
	default:
	    ret = BatteryStatus.CONDITION_UNKNOWN;
	    break;
	case 0:
	    ret = BatteryStatus.CONDITION_BAD;
	    break;
	case 1:
	    ret = BatteryStatus.CONDITION_GOOD;
	    break;
	case 2:
	    ret = BatteryStatus.CONDITION_UNKNOWN;
	    break;
	}
	return ret;
    }

    @Override
    public synchronized List<UHHUnits> getFunctionalUnitTypes()
    {
        return _allUnits;
    }

    @Override
    public synchronized List<Functions> getFunctionTypes()
    {
        return _functions;
    }

    /**
     * Will always return 1. No sensor data to calculate.
     * 
     * @return 1
     */
    @Override
    public int calculatePrecision(final double value) {
    	return 1;
    }

    /**
     * Will always return the same value since there is no sensor data to be
     * calculated.
     * 
     * Since value is always raw, the return on this is always the same.
     */
    @Override
    public float convertReading(float value, UHHUnits units) {
    	return value;
    }
    
}
