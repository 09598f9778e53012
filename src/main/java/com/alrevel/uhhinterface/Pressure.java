/*
 * Converts raw pressure readings from a probe into one of three outputs, chosen by the current
 * function: pressure, air velocity or volume flow. convertReading switches on _function. Pressure
 * is converted directly to the output unit. Velocity and volume flow first derive feet per minute
 * from the pressure, the effective k-factor and _correction, and volume flow then also uses the
 * inherited duct geometry. The k-factor setters record their choice in _params as well as in local
 * fields, and getKFactorValue resolves which value applies. getFunctionalUnitTypes offers the unit
 * list that matches the current function.
 */
package com.alrevel.uhhinterface;

import com.alrevel.UHHAirFlow;
import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Pressure extends VolumeFlow {
    private static final long serialVersionUID = 2L;
    /**
     * Holds the three per-function lists below, concatenated in the same order;
     * getFunctionalUnitTypes returns one of those smaller lists, not this one.
     */
    private final List<UHHUnits> _allUnits = Collections.unmodifiableList(
            Arrays.asList(      UHHUnits.INCHES_OF_WATER,
                                UHHUnits.CENTIMETERS_OF_WATER,
                                UHHUnits.MILLIMETERS_OF_WATER,
                                UHHUnits.FEET_OF_WATER,
                                UHHUnits.INCHES_OF_MERCURY,
                                UHHUnits.KILOPASCALS,
                                UHHUnits.HECTOPASCAL,
                                UHHUnits.PASCALS,
                                UHHUnits.MILLIBARS,
                                UHHUnits.POUNDS_FORCE_PER_SQUARE_INCH,
                                UHHUnits.OUNCES_PER_SQUARE_INCH,
                                UHHUnits.FEET_PER_MINUTE,
                                UHHUnits.FEET_PER_SECOND,
                                UHHUnits.METERS_PER_SECOND,
                                UHHUnits.CUBIC_FEET_PER_MINUTE,
                                UHHUnits.CUBIC_METERS_PER_HOUR,
                                UHHUnits.CUBIC_METERS_PER_SECOND));
    /**
     * The units offered while the function is PRESSURE; the list is unmodifiable, so callers
     * receiving it from getFunctionalUnitTypes cannot alter it.
     */
    private final List<UHHUnits> _pressureUnits = Collections.unmodifiableList(
            Arrays.asList(UHHUnits.INCHES_OF_WATER,
                                UHHUnits.CENTIMETERS_OF_WATER,
                                UHHUnits.MILLIMETERS_OF_WATER,
                                UHHUnits.FEET_OF_WATER,
                                UHHUnits.INCHES_OF_MERCURY,
                                UHHUnits.KILOPASCALS,
                                UHHUnits.HECTOPASCAL,
                                UHHUnits.PASCALS,
                                UHHUnits.MILLIBARS,
                                UHHUnits.POUNDS_FORCE_PER_SQUARE_INCH,
                                UHHUnits.OUNCES_PER_SQUARE_INCH));

    private final List<UHHUnits> _velocityUnits = Collections.unmodifiableList(
            Arrays.asList(UHHUnits.FEET_PER_MINUTE,
                                UHHUnits.FEET_PER_SECOND,
                                UHHUnits.METERS_PER_SECOND));
    private final List<UHHUnits> _volumeFlowUnits = Collections.unmodifiableList(
            Arrays.asList(UHHUnits.CUBIC_FEET_PER_MINUTE,
                                UHHUnits.CUBIC_METERS_PER_HOUR,
                                UHHUnits.CUBIC_METERS_PER_SECOND));
    /**
     * Passed with the k-factor to UHHAirFlow.calcVelocityFPM for VELOCITY and VOLUME_FLOW;
     * PRESSURE conversions do not use it.
     */
    private float _correction = 1.0f;
    /**
     * While this stays MANUAL, getKFactorValue returns _manualKFactor (1.0 by default) instead of
     * a preset value.
     */
    private KFactor _kFactor = KFactor.MANUAL;
    private float _manualKFactor = 1.0f;

    /**
     * Starts as a PRESSURE sensor reporting inches of water; convertReading later passes
     * _convertedUnits to the converter of whichever function is current.
     */
    public Pressure(Probe pProbe, String pName) {
        super(pProbe, pName);
        _function = Functions.PRESSURE;
        _convertedUnits = UHHUnits.INCHES_OF_WATER;
    }
  
	/**
	 * Writes the value and MANUAL mode into _params and keeps the value in _manualKFactor;
	 * getKFactorValue reads that field only while _kFactor is MANUAL, which this method leaves
	 * unchanged.
	 */
	public synchronized void setManualKFactorValue(float pValue) {
		_params.put("kFactor", pValue);
		_params.put("kFactorMode", KFactor.MANUAL);
		_manualKFactor = pValue;
	}

	public synchronized float getManualKFactorValue() {
		return _manualKFactor;
	}

	/**
	 * Records the preset and its numeric value in _params; a non-MANUAL preset makes
	 * getKFactorValue return pKfactor.getValue() and ignore _manualKFactor.
	 */
	public synchronized void setKFactor(KFactor pKfactor) {
    	_params.put("kFactorMode", pKfactor);
    	_params.put("kFactor", pKfactor.getValue());
    	_kFactor = pKfactor;
	}

	public KFactor getKFactor() {
		return _kFactor;
	}

	public synchronized void setCorrection(float pCorrectionValue) {
		_correction = pCorrectionValue;
	}

	public synchronized float getCorrection() {
		return _correction;
	}

	@Override
	public synchronized int getRawPrecision() {
		return _rawPrecision;
	}

    /**
     * Resolves the effective k-factor: MANUAL with _manualKFactor 0.9 yields 0.9, and any other
     * preset yields its own getValue().
     */
    protected float getKFactorValue() {
        float retval = 0;
    
        switch (_kFactor) {
            case MANUAL:
                retval = _manualKFactor;
                break;

            default:
                retval = _kFactor.getValue();
        }

        return retval;
    }
    
    @Override
    public synchronized List<Functions> getFunctionTypes() {
        return _functions;
    }

    /**
     * Picks the list by getFunction(); a function outside PRESSURE, VELOCITY and VOLUME_FLOW
     * throws IllegalStateException rather than returning null.
     */
    @Override
	public synchronized List<UHHUnits> getFunctionalUnitTypes() {
    	List<UHHUnits> retval = null;

        switch (getFunction()) {
            case PRESSURE:
                retval = _pressureUnits;
                break;

            case VELOCITY:
                retval = _velocityUnits;
                break;

            case VOLUME_FLOW:
                retval = _volumeFlowUnits;
                break;

            default:
            	String message = "Illegal Functions set " + _function;
                throw new IllegalStateException(message);
        }

        return retval;
    }
    
    /**
     * pReading is a pressure in pUnits; the switch on _function decides whether the result is that
     * pressure, a velocity or a volume flow, expressed in _convertedUnits.
     */
    @Override
    public float convertReading(float pReading, UHHUnits pUnits) {
        float retval = 0;

        switch (_function) {
            case PRESSURE:
                float convertedPressure = UHHUnitConverter.convertPressure(pReading, pUnits, _convertedUnits);
                retval = UHHUnitConverter.formatPrecision(convertedPressure, _convertedPrecision);
                break;

            case VELOCITY:
                // Velocity is computed in feet per minute and converted to the output unit; this
                // branch returns the converted value without passing it through formatPrecision.
                float velocityFPM = UHHAirFlow.calcVelocityFPM(pReading, pUnits, getKFactorValue(), _correction); 
                
                retval = UHHUnitConverter.convertVelocity(velocityFPM, UHHUnits.FEET_PER_MINUTE, _convertedUnits);
                break;

            case VOLUME_FLOW:
                float the_velocity = UHHAirFlow.calcVelocityFPM(pReading, pUnits, getKFactorValue(), _correction); 
                // Duct type, length units and the X and Y dimensions come from the inherited
                // getters; the velocity is passed in FPM and the flow is requested in
                // _convertedUnits before rounding to _convertedPrecision.
                float volumeFlowFPM = UHHAirFlow.calcVolumeFlow(_convertedUnits, 
                                                               the_velocity, 
                                                               UHHUnits.FEET_PER_MINUTE, 
                                                               getDuctType(), 
                                                               getLengthUnits(), 
                                                               getDimensionX(), 
                                                               getDimensionY());

                retval = UHHUnitConverter.formatPrecision(volumeFlowFPM, _convertedPrecision);
                break;

            default:
                throw new IllegalStateException();
        }

        return retval;
    }

	/**
	 * Asks the adapter to zero the pressure sensor on the owning probe, addressed by that probe's
	 * handle; no field of this object changes.
	 */
	@Override
	public void zero() {
	    UHHAdapter.getInstance().zeroPressureSensor( getProbe().getHandle() );
	}
}
