/*
 * Adapts the generic sensor to a switch, passing raw values through unchanged, using NONE as
 * function and units, and fixing precision at one decimal place whatever the range.
 */
package com.alrevel.uhhinterface;

import com.alrevel.UHHUnits;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sensor class to handle Switch type.
 */



public class Switch extends Sensor {

	private static final long serialVersionUID = 2L;

	private final static String TAG = "Switch";

    private final List<UHHUnits> _allUnits = Collections
            .unmodifiableList(Arrays.asList(UHHUnits.NONE));

    public Switch(Probe parentTemp, String type) {
        super(parentTemp, type);
        // For a Switch type the base constructor sets no function, so it is chosen here.
        _function = Functions.NONE;
        _rawUnits = UHHUnits.NONE;
        _convertedUnits = UHHUnits.NONE;

    }

    @Override
    public float convertReading(float rawValue, UHHUnits units) {
        return rawValue;
    }

    @Override
    public synchronized List<UHHUnits> getFunctionalUnitTypes() {
        // Replaces the base reflection lookup, which for function NONE yields the thermal units
        // and would make setConvertedUnits reject NONE.
        return _allUnits;
    }

    @Override
    public synchronized List<Functions> getFunctionTypes() {
        return _functions;
    }

    @Override
    public int calculatePrecision(double value) {
        // Fixed at 1, so setMaxValue gives raw and converted precision 1 for any maximum, where
        // the base rule would give 3 for 12.3.
        return 1;
    }
    
}
