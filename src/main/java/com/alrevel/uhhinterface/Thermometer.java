package com.alrevel.uhhinterface;

import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Manages a temperature sensor including serialization
 */

public class Thermometer extends Sensor {
    private final static String TAG = "Thermometer";
    /**
     * Serialized thermometers record this value, so changing it stops previously stored instances
     * from deserializing.
     */
    private final static long serialVersionUID = 2L;

    /**
     * temperature units this sensor can convert between
     */

    private final List<UHHUnits> _allUnits = Collections.unmodifiableList(
            Arrays.asList(UHHUnits.DEGREES_KELVIN, UHHUnits.DEGREES_CELSIUS, UHHUnits.DEGREES_FAHRENHEIT));

    /**
     * constructs a new thermometer and sets function
     * and raw/converted units
     *
     * @param pr pointer to a probe instance
     * @param name name of the sensor
     */

    public Thermometer(Probe pr, String name) {

        // default; create sensor
        super(pr, name);

        // defaults
        _function = Functions.NONE;
        // Defaults only; the probe may report in a different unit, so callers should not assume
        // Fahrenheit.
        _rawUnits = UHHUnits.DEGREES_FAHRENHEIT;
        // convertReading always passes _convertedUnits to the temperature converter, so this
        // default applies to every conversion until it is reassigned.
        _convertedUnits = UHHUnits.DEGREES_CELSIUS;

    } // constructor

    /**
     * returns function types
     * @return _functions
     */

    @Override
    public synchronized List<Functions> getFunctionTypes() {

        // Returns the field itself rather than a copy, so callers share this list instance.
        return _functions;

    }  // getFunctionTypes

    /**
     * returns functional units to derive conversions between
     * @return _allUnits
     */

    @Override
    public synchronized List<UHHUnits> getFunctionalUnitTypes() {

        // return; unmodifiable so return original
        return _allUnits;

    } // getFunctionalUnitTypes

    /**
     * specific implementation of convertReading by Thermometer,
     * converts a temperature into the converted units
     *
     * @param val
     * @param targetUnits
     * @return the converted value
     */

    @Override
    public float convertReading(float val, UHHUnits targetUnits) {

        // return; use temperature converter
        return UHHUnitConverter.convertTemperature(val, targetUnits, _convertedUnits);

    } // convertReading

    /**
     * standard reading for thermometers
     *
     * @return 1
     */

    @Override
    public int calculatePrecision(double readingRaw) {

        // return; default is one decimal place
        return 1;

    } // calculatePrecision

} // class Thermometer
