/*
 * Volume-flow sensor that reports in cubic feet per minute by default, offers six flow units, and
 * converts each reading from its source units into the current _convertedUnits through
 * UHHUnitConverter.
 */
package com.alrevel.uhhinterface;

import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VolumeFlowSensor extends VolumeFlow {

    public VolumeFlowSensor(Probe daddy, String netName) {
        super(daddy, netName);
        _convertedUnits = UHHUnits.CUBIC_FEET_PER_MINUTE;
    }
    
    @Override
    public synchronized void setMaxValue(float value){
        super.setMaxValue(value);
        if(_convertedUnits == UHHUnits.CUBIC_FEET_PER_MINUTE){
            _convertedPrecision = 0;
        }
    }
    
    /**
     * Unmodifiable, so every caller of getFunctionalUnitTypes shares this one list and cannot
     * alter it.
     */
    private final List<UHHUnits> _allUnits = Collections.unmodifiableList(
            Arrays.asList(
                UHHUnits.CUBIC_FEET_PER_MINUTE,
                UHHUnits.CUBIC_METERS_PER_HOUR,
                UHHUnits.CUBIC_METERS_PER_SECOND,
                UHHUnits.LITERS_PER_MINUTE,
                UHHUnits.LITERS_PER_HOUR,
                UHHUnits.LITERS_PER_SECOND
            ));
    
    @Override
    public float convertReading(float result, UHHUnits units) {
        return UHHUnitConverter.convertVolumeFlow(result,units, _convertedUnits);
    }

    @Override
    public synchronized List<UHHUnits> getFunctionalUnitTypes() {
        return _allUnits;
    }

    @Override
    public synchronized List<Functions> getFunctionTypes() {
        return _functions;
    }

}
