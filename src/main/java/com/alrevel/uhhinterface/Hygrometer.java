/*
 * Turns a relative humidity reading into RH, wet bulb or dew point, in Celsius or Fahrenheit. It
 * takes the air temperature from the first Thermometer on the same probe. The current function
 * picks which unit list getFunctionalUnitTypes offers, while convertReading branches on the
 * converted unit.
 */
package com.alrevel.uhhinterface;

import com.alrevel.UHHPsychometrics;
import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a sensor capable of measuring humidity.
 * 
 */
public class Hygrometer extends Sensor
{
    // All available humidity units.
    private final List<UHHUnits> _allUnits = Collections
            .unmodifiableList( Arrays.asList(UHHUnits.WETBULB_DEGREES_CELSIUS, 
            		UHHUnits.WETBULB_DEGREES_FAHRENHEIT, UHHUnits.DEWPOINT_DEGREES_CELSIUS, 
            		UHHUnits.DEWPOINT_DEGREES_FAHRENHEIT, UHHUnits.PERCENT_RELATIVE_HUMIDITY) );

    // WetBulb units for calculation.
    private final List<UHHUnits> _wetBulbUnits = Collections
            .unmodifiableList( Arrays.asList(
                    UHHUnits.WETBULB_DEGREES_CELSIUS, UHHUnits.WETBULB_DEGREES_FAHRENHEIT) );

    // Dew Point units for calculation.
    private final List<UHHUnits> _dewPointUnits = Collections
            .unmodifiableList( Arrays.asList( 
                UHHUnits.DEWPOINT_DEGREES_CELSIUS, 
                UHHUnits.DEWPOINT_DEGREES_FAHRENHEIT ) );

    // Relative Humidity units (only one) for calculation
    private final List<UHHUnits> _rhUnits = Collections
                .unmodifiableList( Arrays.asList(
                    UHHUnits.PERCENT_RELATIVE_HUMIDITY ) );

    private transient UHHPsychometrics.WetBulbState _maxWBState;

    private transient UHHPsychometrics.WetBulbState _minWBState;

    /**
     * Being transient, this field is null after deserialization, because the constructor does not
     * run then.
     */
    private transient UHHPsychometrics.WetBulbState _readingWBState;
    
    private static final long serialVersionUID = 2;

    public Hygrometer( Probe probe, String name )
    {
        super( probe, name );

        _function = Functions.RH;

        _convertedUnits = UHHUnits.PERCENT_RELATIVE_HUMIDITY;

        _maxWBState = new UHHPsychometrics.WetBulbState();
        _minWBState = new UHHPsychometrics.WetBulbState();
        _readingWBState = new UHHPsychometrics.WetBulbState();

        // Seeds the parameter map with 0.0f, keyed by the text of the last entry in THERMAL_UNITS.
        _params.put(THERMAL_UNITS.get(THERMAL_UNITS.size()-1).toString(), 0.0f);
    }

    @Override
    public synchronized List<Functions> getFunctionTypes()
    {
        return _functions;
    }

    @Override
    public synchronized List<UHHUnits> getFunctionalUnitTypes()
    {
        switch (_function)
        {
        case DEW_POINT:
            return _dewPointUnits;

        case WET_BULB:
            return _wetBulbUnits;

        case RH:
            return _rhUnits;
        }

        // Any other function, such as PRESSURE, reaches this throw.
        throw new IllegalStateException("Illegal Functions set " + _function);
    }

    @Override
    public float convertReading( float value, UHHUnits units )
    {
        float newValue = 0.0f;
        // The temperature is looked up on every call, even for the plain RH branch, which never
        // uses it.
        float tempTempCelcius = findCurrentTempC();

    	if ( _convertedUnits == UHHUnits.WETBULB_DEGREES_CELSIUS
    	        || _convertedUnits == UHHUnits.WETBULB_DEGREES_FAHRENHEIT )
    	{
            // This rebuilds the state that deserialization left null, so the wet bulb loop always
            // has an object to pass.
            if( _readingWBState == null ) {
    		    _readingWBState = new UHHPsychometrics.WetBulbState();
            }
            // The wet bulb calculation converges over repeated calls
            for( int i = 0; i < 200; i++ )
    		{
                // Both inputs are in Celsius, so the result is Celsius, and a Fahrenheit target is
                // converted only after the loop.
                newValue = UHHPsychometrics.calcWebBulb( value, tempTempCelcius, UHHUnits.DEGREES_CELSIUS, _readingWBState );
            }
    		if ( _convertedUnits == UHHUnits.WETBULB_DEGREES_FAHRENHEIT )
    		{
    		    newValue = UHHUnitConverter.convertTemperature( newValue, UHHUnits.DEGREES_CELSIUS, UHHUnits.DEGREES_FAHRENHEIT );
    		}
    	}
    	else if ( _convertedUnits == UHHUnits.DEWPOINT_DEGREES_FAHRENHEIT
    	        || _convertedUnits == UHHUnits.DEWPOINT_DEGREES_CELSIUS )
    	{
    	    newValue = UHHPsychometrics.calcDewPoint( value, tempTempCelcius, UHHUnits.DEGREES_CELSIUS );
    		if ( _convertedUnits == UHHUnits.DEWPOINT_DEGREES_FAHRENHEIT )
    		{
    		    newValue = UHHUnitConverter.convertTemperature( newValue, UHHUnits.DEGREES_CELSIUS, UHHUnits.DEGREES_FAHRENHEIT );
    		}
    	}
    	else
    	{
    		// This branch handles PERCENT_RELATIVE_HUMIDITY and any unit not matched above.
    		newValue = UHHUnitConverter.convertHumidity( value, units, _convertedUnits );
    	}

    	return newValue;

    } // convertReading

    /* Helper function for convertReading() */
    private float findCurrentTempC() {
        Probe p = (Probe)getProbe();
	    Iterator<Sensor> it = p.getSensors().iterator();
	    
	    Thermometer th = null; 
	    
        // The probe's sensor order decides which thermometer is used; the search stops at the
        // first match.
        while ( it.hasNext() ) {
	    	Sensor sens = it.next();
	    	if(sens instanceof Thermometer) {
	    	    th = (Thermometer) sens;
	    	    break;
            }
        }
	    
	    // A thermometer showing 68 °F yields 20 °C. With no thermometer, 0 °C is used as the air
	    // temperature.
	    return th != null ? 
        UHHUnitConverter.convertTemperature( th.getConvertedReading(), th.getConvertedUnits(), UHHUnits.DEGREES_CELSIUS ):
        0.0f;
	    
    } // findCurrentTempC

    @Override
    public int calculatePrecision(final double value) {
        // The precision is fixed at 1 whatever the value.
        return 1;
    }

}
