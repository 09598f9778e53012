package com.alrevel.uhhinterface;

import com.alrevel.UHHAirFlow;
import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents an sensor capable of measuring air velocity
 * 
 */
public class Anemometer extends VolumeFlow
{
    /**
     * The maximum value for the AP2 generation Anemometer
     */
    protected static final int MAX_VALUE_ANEMOMETER = 6000;

    // All available velocity and volume flow units.
    private final List<UHHUnits> _allUnits = Collections
            .unmodifiableList( Arrays.asList(UHHUnits.FEET_PER_MINUTE, 
            		UHHUnits.FEET_PER_SECOND, UHHUnits.METERS_PER_SECOND, 
            		UHHUnits.CUBIC_FEET_PER_MINUTE, UHHUnits.CUBIC_METERS_PER_HOUR, 
            		UHHUnits.CUBIC_METERS_PER_SECOND) );

    // Velocity units for velocity functions
    private final List<UHHUnits> _velocityUnits = Collections
            .unmodifiableList( Arrays.asList(UHHUnits.FEET_PER_MINUTE, 
            		UHHUnits.FEET_PER_SECOND, UHHUnits.METERS_PER_SECOND) );

    // Volume flow units.
    private final List<UHHUnits> _volumeFlowUnits = Collections
            .unmodifiableList( Arrays.asList(UHHUnits.CUBIC_FEET_PER_MINUTE,
            		UHHUnits.CUBIC_METERS_PER_HOUR, UHHUnits.CUBIC_METERS_PER_SECOND) );
    
    private static final long serialVersionUID = 2;

    /**
     * Starts as velocity in feet per minute. AP2 probes get a raw maximum of 6000.
     */
    public Anemometer( Probe probe, String name )
    {
        super( probe, name );

        _function = Functions.VELOCITY;
        _convertedUnits = UHHUnits.FEET_PER_MINUTE;
        if(probe.getType().equals("AP2")){
        	_maxRawValue = MAX_VALUE_ANEMOMETER;
        }
    }

    @Override
    public synchronized void setMaxValue( float rawMaxValue )
    {
		// AP2 probes ignore rawMaxValue and always use 6000. The converted maximum is computed
		// first because the precision is derived from it.
		if (((Probe)_parentProbe).getType().equals("AP2")){
			_maxRawValue = MAX_VALUE_ANEMOMETER;
			_convertedMaxValue = convertReading( _maxRawValue, _rawUnits );
			_convertedPrecision = calculatePrecision( _convertedMaxValue );
			return;
		}
		super.setMaxValue(rawMaxValue);
	}

	@Override
    public synchronized List<Functions> getFunctionTypes()
    {
        return _functions;
    }

    @Override
    public synchronized List<UHHUnits> getFunctionalUnitTypes()
    {
    	// Falls back to the first available function, since a switch on a null enum throws
    	// NullPointerException.
    	if( _function == null )
    		_function = _functions.get( 0 );
    		
        switch (_function)
        {
        case VELOCITY:
            return _velocityUnits;

        case VOLUME_FLOW:
            return _volumeFlowUnits;
        }

        // Reached for any function other than velocity or volume flow.
        throw new IllegalStateException("Illegal Functions set " + _function);
    }

    /**
     * Convert an air flow reading to new flow units.
     * 
     * <p>
     * Volume flow values are rounded to the nearest decimal place according
     * to the current precision in use.
     * 
     * @param value Value to be converted.
     * @param units Units of value to be converted.
     * @return Value of air flow in the selected function and units.
     */
    @Override
    public float convertReading( float value, UHHUnits units )
    {
        float newValue = 0.0f;
        // Chooses the path by target units. Velocity is converted directly and left unrounded.
        // Volume flow also needs the duct type, length units and dimensions X and Y, and is
        // rounded to _convertedPrecision.
        switch ( _convertedUnits )
        {
        // Velocity units
        case FEET_PER_MINUTE:
        case FEET_PER_SECOND:
        case METERS_PER_SECOND:
            newValue = UHHUnitConverter.convertVelocity( value, units, _convertedUnits );
            break;

        // Volume Flow units
        case CUBIC_FEET_PER_MINUTE:
        case CUBIC_METERS_PER_HOUR:
        case CUBIC_METERS_PER_SECOND:
            newValue = UHHAirFlow.calcVolumeFlow( _convertedUnits, value, units,
                    getDuctType(), getLengthUnits(), this.getDimensionX(), this.getDimensionY() );
            newValue = UHHUnitConverter.formatPrecision( newValue, _convertedPrecision );
            break;

        // Other unit types are not supported
        default:
            // Thrown for any target unit that is neither velocity nor volume flow, such as a
            // pressure unit.
            throw new IllegalArgumentException( String.format( "Probe of type %s cannot provide readings in %s!", this.getClass().getName(), _convertedUnits.toString() ) );
        }
        return newValue;
    } // convertReading
}
