package com.alrevel.uhhinterface;

import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents a sensor capable of measuring pressure
 * 
 */
public class Barometer extends Sensor
{
    // All available pressure units.
    private final List<UHHUnits> _allUnits = Collections
            .unmodifiableList( Arrays.asList( 
            		UHHUnits.INCHES_OF_WATER, UHHUnits.CENTIMETERS_OF_WATER,
                    UHHUnits.MILLIMETERS_OF_WATER, UHHUnits.FEET_OF_WATER,
                    UHHUnits.INCHES_OF_MERCURY, UHHUnits.KILOPASCALS,
            		UHHUnits.HECTOPASCAL, UHHUnits.PASCALS,
                    UHHUnits.MILLIBARS, UHHUnits.POUNDS_FORCE_PER_SQUARE_INCH,
                    UHHUnits.OUNCES_PER_SQUARE_INCH) );

    // Pressure units for the pressure function.
    private final List<UHHUnits> _pressureUnits = Collections
            .unmodifiableList( Arrays.asList( UHHUnits.INCHES_OF_WATER,
                    UHHUnits.CENTIMETERS_OF_WATER, UHHUnits.MILLIMETERS_OF_WATER,
                    UHHUnits.FEET_OF_WATER, UHHUnits.INCHES_OF_MERCURY,
                    UHHUnits.KILOPASCALS, UHHUnits.HECTOPASCAL,
                    UHHUnits.PASCALS, UHHUnits.MILLIBARS,
                    UHHUnits.POUNDS_FORCE_PER_SQUARE_INCH,
                    UHHUnits.OUNCES_PER_SQUARE_INCH ) );

    private float                    _correction = 1.0f;

    /**
     * The default is MANUAL with a manual value of 1.0, so getKFactorValue returns 1.0 until one
     * of them is changed.
     */
    private KFactor                  _kFactor    = KFactor.MANUAL;

    private float                    _manualKFactor = 1.0f;
    
    private static final long serialVersionUID = 2;

    /**
     * Starts as pressure in millibars.
     */
    public Barometer( Probe probe, String name )
    {
        super( probe, name );

        _function = Functions.PRESSURE;

        _convertedUnits = UHHUnits.MILLIBARS;
    }

    public synchronized void setManualKFactorValue( float k )
    {
    	_manualKFactor = k;
    }

    public synchronized float getManualKFactorValue()
    {
    	return _manualKFactor;
    }

    public synchronized void setKFactor ( KFactor kf ) {
        _kFactor = kf;
    }

    public KFactor getKFactor() {
        return _kFactor;
    }

    /**
     * Set sensor correction.
     * 
     * @param correction Correction value.
     */
    public synchronized void setCorrection( float correction )
    {
        _correction = correction;
    } // setCorrection

    public synchronized float getCorrection()
    {
        return _correction;
    } // getCorrection

    @Override
    public synchronized int getRawPrecision()
    {
        return _rawPrecision;
    } // getRawPrecision

    /**
     * Get KFactor value of this Barometer.
     * 
     * @return KFactor value.
     */
    protected float getKFactorValue() {
    	float value;
    	// MANUAL returns the user-set _manualKFactor instead of its fixed table value. Every other
    	// factor returns its table value, e.g. PITOT gives 0.9.
    	switch( _kFactor ) {
    		default:
    			value = _kFactor.getValue();
    			break;
    		case MANUAL:
    			value = _manualKFactor;
    			break;
    	}
        return value;
    } // getKFactorValue

    @Override
    public synchronized List<Functions> getFunctionTypes()
    {
        return _functions;
    } // getFunctionTypes

    @Override
    public synchronized List<UHHUnits> getFunctionalUnitTypes()
    {
        // PRESSURE is the only valid function here. Anything else throws.
        switch (getFunction())
        {
        case PRESSURE:
            return _pressureUnits;
        }

        throw new IllegalStateException("Illegal Functions set " + _function);
    }

    /**
     * Convert a pressure reading to new units.
     * 
     * <p>
     * The returned value is rounded to the nearest decimal place according to
     * the current precision in use.
     * 
     * @param value
     *            Value to be converted.
     * @param units
     *            Units of value to be converted.
     * @return New value in new units.
     */
    @Override
    public float convertReading( float value, UHHUnits units )
    {
        float newValue = 0.0f;
        float tempValue = 0.0f;

        // Converts first, then rounds to _convertedPrecision. Any function other than PRESSURE
        // throws IllegalStateException with no message.
        switch ( _function )
        
        	{
            case PRESSURE:
                tempValue = UHHUnitConverter.convertPressure( value, units, _convertedUnits );
                newValue = UHHUnitConverter.formatPrecision( tempValue, _convertedPrecision );
                return newValue;
            default:
                throw new IllegalStateException();
        		}
		
    } // convertReading

	
} // Barometer
