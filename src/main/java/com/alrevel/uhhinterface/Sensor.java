package com.alrevel.uhhinterface;

import com.alrevel.UHHStrings;
import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;
import com.alrevel.uhhdebugglog.Log;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public abstract class Sensor implements Serializable {

    public static final String RAW_UNITS_PREFIX = "ENGUNIT_";
    /**
     * Changing this makes earlier serialized sensors fail to deserialize.
     */
    private static final long serialVersionUID = 3L;
    public static final String TAG = "Sensor";

    // The following variables are used for calculations
    private static final int MAX_VALUE_ANEMOMETER = 6000;

    // The maximum number of digits to display
    public static final int MAX_PRECISION = 5;

    public static final List<Functions> VOLUMEAIRFLOW_FUNCTIONS = Collections
            .unmodifiableList(Arrays.asList(Functions.VOLUME_FLOW));

    public static final List<Functions> VOLUMEAIRFLOWWITHDENSITY_FUNCTIONS = Collections
            .unmodifiableList(Arrays.asList(Functions.getVolumeFlowDensityFunctions()));

    public static final List<Functions> SWITCH_FUNCTIONS = Collections
            .unmodifiableList(Arrays.asList(Functions.NONE));

    public static final List<Functions> BATTERY_FUNCTIONS = Collections
            .unmodifiableList(Arrays.asList(Functions.NONE));

    public static final List<Functions> AIRFLOW_FUNCTIONS = Collections
            .unmodifiableList(Arrays.asList(Functions.getAirflowFunctions()));
    
    public static final List<Functions> BAROMETER_FUNCTIONS = Collections
            .unmodifiableList(Arrays.asList(Functions.PRESSURE));

    /**
     * Each *_UNITS name must match a Functions constant for getUnitTypesFor. Renaming either side
     * makes the lookup return null.
     */
    public static final List<UHHUnits> DEW_POINT_UNITS = Collections
            .unmodifiableList(Arrays.asList(
                    UHHUnits.DEWPOINT_DEGREES_CELSIUS, UHHUnits.DEWPOINT_DEGREES_FAHRENHEIT));

    public static final List<Functions> HUMIDITY_FUNCTIONS = Collections
            .unmodifiableList(Arrays.asList(Functions.getHumidityFunctions()));

    public static final List<Functions> PRESSURE_FUNCTIONS = Collections
            .unmodifiableList(Arrays.asList(Functions.getPressureFunctions()));

    public static final List<UHHUnits> PRESSURE_UNITS = Collections
            .unmodifiableList(Arrays.asList(UHHUnits.MILLIBARS,
                    UHHUnits.INCHES_OF_WATER, UHHUnits.CENTIMETERS_OF_WATER,
                    UHHUnits.MILLIMETERS_OF_WATER, UHHUnits.FEET_OF_WATER, UHHUnits.INCHES_OF_MERCURY,
                    UHHUnits.KILOPASCALS, UHHUnits.HECTOPASCAL,
                    UHHUnits.PASCALS, UHHUnits.POUNDS_FORCE_PER_SQUARE_INCH, UHHUnits.OUNCES_PER_SQUARE_INCH));

    public static final List<UHHUnits> RH_UNITS = Collections
            .unmodifiableList(Arrays.asList(UHHUnits.PERCENT_RELATIVE_HUMIDITY));

    public static final List<Functions> THERMAL_FUNCTIONS = Collections
            .unmodifiableList(Arrays.asList(Functions.NONE));

    public static final List<UHHUnits> THERMAL_UNITS = Collections
            .unmodifiableList(Arrays.asList(UHHUnits.DEGREES_CELSIUS,
                    UHHUnits.DEGREES_KELVIN, UHHUnits.DEGREES_FAHRENHEIT));

    /**
     * Lets Functions.NONE, the function of temperature sensors, resolve to the temperature units.
     */
    public static final List<UHHUnits> NONE_UNITS = THERMAL_UNITS;

    public static final List<UHHUnits> VELOCITY_UNITS = Collections
            .unmodifiableList(Arrays.asList(UHHUnits.FEET_PER_MINUTE,
                    UHHUnits.FEET_PER_SECOND, UHHUnits.METERS_PER_SECOND));

    public static final List<UHHUnits> VOLUME_FLOW_UNITS = Collections
            .unmodifiableList(Arrays.asList(
                    UHHUnits.CUBIC_FEET_PER_MINUTE,
                    UHHUnits.CUBIC_METERS_PER_HOUR,
                    UHHUnits.CUBIC_METERS_PER_SECOND, UHHUnits.LITERS_PER_MINUTE,
                    UHHUnits.LITERS_PER_HOUR,
                    UHHUnits.LITERS_PER_SECOND));

    public static final List<UHHUnits> WET_BULB_UNITS = Collections
            .unmodifiableList(Arrays.asList(UHHUnits.WETBULB_DEGREES_CELSIUS,
                    UHHUnits.WETBULB_DEGREES_FAHRENHEIT));

    /**
     * Not serialized, so it is null after deserialization until the next accepted reading.
     */
    private transient Date _dateTime;
    private Functions _defaultFunction;

    private int dampingDuration = 0;


    protected Functions _function;
    protected float _minRawValue;
    private long _updateTime;
    /**
     * Keys are arrival times in ms, so two readings in the same millisecond keep only the later
     * value.
     */
    private Map<Long, Float> mDampingArray;
    private boolean _overrange = false;
    private boolean _underrange = false;
    private boolean _error = false;
    protected Probe _parentProbe;
    protected String _type;

    protected float _rawReading;
    private float _convertedReading;
    protected UHHUnits _rawUnits;
    protected UHHUnits _convertedUnits;
    // The maximum value with the present function and units which this sensor
    // reads
    protected float _convertedMaxValue;
    // The minimum value with the present function and units which this sensor
    // reads
    protected float _convertedMinValue;
    // Precision in decimal points of converted reading
    protected int _convertedPrecision;
    // Precision in decimal points of raw reading (i.e. precision in terms of
    // percent relative humidity)
    protected int _rawPrecision;
    protected VelocityRange _velocityRange;
    protected  List<Functions> _functions;
    protected float _maxRawValue;
    protected HashMap<String, Object> _params;
    
    /**
     * Leaves every field at its default, so get, set, hasKey and hasFunction fail until _params
     * and _functions are assigned.
     */
    public Sensor() {}
    
    /**
     * The type must be one of the names below or an IllegalArgumentException is thrown. Anemometer
     * and VolumeAirFlow also read the parent probe.
     */
    public Sensor(Probe parentProbe, String type) {

        _parentProbe = parentProbe;
        _type = type;
        _rawReading = 0;
        _convertedReading = 0;
        _rawUnits = UHHUnits.UNKNOWN;
        _convertedUnits = UHHUnits.UNKNOWN;
        _convertedMaxValue = Float.MAX_VALUE;
        _convertedMinValue = -Float.MAX_VALUE;
        _convertedPrecision = 2;
        _rawPrecision = 2;
        _velocityRange = VelocityRange.AUTO;

        // Determine the functions this sensor has
        if (type.equals("Anemometer") || type.equals("Anemometer")) {
            _functions = AIRFLOW_FUNCTIONS;
            // Only AP2 probes get a preset raw max; other anemometers keep 0 until setMaxValue.
            if (parentProbe.getType().equals("AP2")) {
                _maxRawValue = (float) (MAX_VALUE_ANEMOMETER);
            }
        } else if (type.equals("Pressure")) {
            _functions = PRESSURE_FUNCTIONS;
        } else if (type.equals("Barometer")) {
            _functions = BAROMETER_FUNCTIONS;
        } else if (type.equals("Temperature")) {
            _functions = THERMAL_FUNCTIONS;
        } else if (type.equals("Humidity")) {
            _functions = HUMIDITY_FUNCTIONS;
        } else if (type.equals("VolumeAirFlow")) {
            if (parentProbe.isSupportsDensity()) {
                _functions = VOLUMEAIRFLOWWITHDENSITY_FUNCTIONS;
            } else {
                _functions = VOLUMEAIRFLOW_FUNCTIONS;
            }
        } else if (type.equals("Switch")) {
            _functions = SWITCH_FUNCTIONS;
        } else if (type.equals("Battery")) {
            _functions = BATTERY_FUNCTIONS;
        } else {
            throw new IllegalArgumentException("Illegal sensor type " + type);
        }
        if (!type.equals("VolumeAirFlow") && !type.equals("Switch") && !type.equals("Battery")) {
            _defaultFunction = getFunctionForType();
        }
        Log.i(TAG, "Created universal sensor of type " + type);

        _params = new HashMap<String, Object>();
        dampingDuration = 0;
    }

    public int getDampingDuration() {
        return dampingDuration;
    }

    /**
     * @return recommends the number of digits after the decimal place for a
     *         value
     */
    public static int calculatePrecisionStatic(double value) {
        // Floor first, then 5 minus the integer digits, never below 0. For 123.4: 3 digits, so 2
        // decimals. For 0.5: 5 decimals. For 123456: 0. For -12.3 the floor is -13, so 3 decimals.
        double leftSideDigits = Math.floor(value);
        int numdigits = numDigits(leftSideDigits);

        return numdigits > MAX_PRECISION ? 0 : MAX_PRECISION - numdigits;
    }

    /**
     * @param functions
     * @return the units in which this sensor can provide data
     */
    public static List<UHHUnits> getUnitTypesFor(Functions functions) {
        // The units list is found by reflection on a public field named "<function>_UNITS", e.g.
        // PRESSURE to PRESSURE_UNITS. If there is no such field the result is null, not an empty
        // list. A null argument throws from the log call in the catch.
        try {
            String functionsName = functions.name();
            Field unitsField = Sensor.class.getField(functionsName
                    + "_UNITS");

            return (List<UHHUnits>) unitsField.get(null);
        } catch (Exception e) {
            Log.e(TAG, "No units found for function " + functions.toString() +".");
            Log.e(TAG, "Reason: " + Log.getStackTraceString(e));
            return null;
        }
    }

    
    /**
     * @return the digits before the decimal
     */
    public static int numDigits(double value) {
        // Truncates toward zero and counts the digits of the magnitude, so values in (-1, 1) give
        // 0. Negating Integer.MIN_VALUE would overflow and stay negative, so it becomes MAX_VALUE,
        // which has the same 10 digits.
        int intValue = (int) value;
        if (intValue < 0) {
            if (intValue == Integer.MIN_VALUE) {
                intValue = Integer.MAX_VALUE;
            } else {
                intValue = -intValue;
            }
        }
        int numDigits = 0;
        while (intValue > 0) {
            intValue /= 10;
            numDigits += 1;
        }

        return numDigits;
    }
    
    /**
     * Duration is in seconds. Earlier samples are discarded.
     */
    public synchronized void setupDamping(int duration) {
    	dampingDuration = duration;
    	mDampingArray = new HashMap<Long, Float>();
    }

    public synchronized void acceptRawReading(String sensorReading,
            UHHUnits units) {
        try
        {
            _rawReading = Float.valueOf(sensorReading);
            // Sensors never given setupDamping start undamped.
            if (mDampingArray == null)
            {
            	mDampingArray = new HashMap<Long, Float>();
            	dampingDuration = 0;
            }
            // Samples live in the map keyed by arrival time in ms; those older than the window
            // start are removed, and the rest are averaged into _rawReading. The value left after
            // the last pass is the mean of every kept sample, the one just added included, so the
            // map is never empty here.
            if (dampingDuration > 0)
            {
            	// Average the readings taken within the damping window
            	long current = System.currentTimeMillis();
            	// Window start is now minus the damping seconds. With a duration of 3 and now at
            	// 10000 ms, the start is 7000, so a sample at 6500 is dropped and samples at 8000
            	// and 10000 are averaged. The 1000L keeps the product in long arithmetic.
            	Long thePrevious = current - dampingDuration * 1000L;
            	mDampingArray.put(current,_rawReading);
            	Iterator<Entry<Long, Float>> it = mDampingArray.entrySet().iterator();
            	int size = 0;
            	ArrayList<Float> theFloats = new ArrayList<Float>();
            	while (it.hasNext())
            	{
            		Entry<Long, Float> theEntry = it.next();
            		if (theEntry.getKey() < thePrevious)
            		{
            			it.remove();
            		}
            		else
            		{
            			theFloats.add(theEntry.getValue());
            		}
            		size = theFloats.size();
            		Float theSum = 0f;
            		for (Float theFloat : theFloats)
            		{
            			theSum = theSum + theFloat;
            		}
            		if (size != 0.0)
            		{
            			_rawReading = (Float) theSum/size;
            		}
            		
            	}
            }
        }
        catch (NumberFormatException nfe) {
            if (sensorReading.equals("OVERRANGE"))
            {
                _overrange = true;
            }
            else if (sensorReading.equals("UNDERRANGE"))
            {
                _underrange = true;
            }
            _error = true;
            return;
        }
        // UNKNOWN means the reading is already in the current display units, and it is stored as
        // the raw units too.
        if (units == UHHUnits.UNKNOWN) {
            units = _convertedUnits;
        }
        // The flags are cleared only once a reading parses. Until then, OVER or UNDER from an
        // earlier reading stays set.
        _overrange = false;
        _underrange = false;
        _error = false;
        _rawUnits = units;
        _updateTime = Probe.currentTimeMillis();
        _dateTime = new Date();
        _convertedReading = convertReading(_rawReading, units);
    }

    /**
     * @return a recommended precision for the given value
     */
    public int calculatePrecision(double value) {

        return calculatePrecisionStatic(value);
    }
    
    @Override
    public synchronized boolean equals(Object other) {
        // for our purposes and our limited probe and type options, a sensor is defined by its
        // probe and type
        return other instanceof Sensor
                && _parentProbe.equals(((Sensor) other)._parentProbe)
                && _type.equals(((Sensor) other)._type);
    }
    
    public abstract float convertReading(float rawReading, UHHUnits units);

    /**
     * Retrieves the value linked to the given key
     */
    public Object get(String key) {
        return _params.get(key);
    }

    /**
     * @return max value the converted sensor can read
     */
    public synchronized float getConvertedMaxValue() {
        return _convertedMaxValue;
    }

    /**
     * @return minimum value the converted sensor can read
     */
    public synchronized float getConvertedMinValue() {
        return _convertedMinValue;
    }

    /**
     * @return the number of digits after the decimal point the converted value
     *         needs for accuracy
     */
    public synchronized int getConvertedPrecision() {
        return _convertedPrecision;
    }

    /**
     * @return the reading of this sensor obtained from the most recent update
     *         with a units and precision determined by the last set of the
     *         functions
     */
    public synchronized float getConvertedReading() {
        // Rounding happens on read; the stored value keeps full precision.
        return UHHUnitConverter.formatPrecision(_convertedReading,
                _convertedPrecision);
    }

    /**
     * @return the present units in which this sensor is displaying its readings
     */
    public synchronized UHHUnits getConvertedUnits() {
        return _convertedUnits;
    }

    /**
     * @param units
     *            the units in which this sensor should display its values, so
     *            long as the functions gives it such functionality
     */
    public synchronized void setConvertedUnits(UHHUnits units) {
        // Rejects UNKNOWN and any units outside the current function's list. A null list from
        // getUnitTypesFor, or null units, throws NullPointerException instead.
        if (!getFunctionalUnitTypes().contains(units)
                || units == UHHUnits.UNKNOWN) {
            throw new IllegalArgumentException("Illegal units " + units.name() +
                    " for Functions " + getFunction() );
        }
        _convertedUnits = units;
        // Runs after the assignment so the bounds and precisions are recomputed for the new units.
        recalculateRawMaxMinValues();
    }

    /**
     * @return the present error text: OVER, UNDER or UNKNOWN
     */
    public synchronized String getErrorText() {
        // Overrange wins if both flags are set. UNKNOWN is returned also when there is no range
        // error.
        if (_overrange) {
            return "OVER"; // to fit in with {"UNDER","OVER","UNKNOWN"}
        } else if (_underrange) {
            return "UNDER";
        } else {
            return "UNKNOWN";
        }
    }

    /**
     * @return the function relating the sensor's raw and converted values
     */
    public synchronized Functions getFunction() {
        return _function;
    }

    /**
     * Sets the function of the sensor.
     * @pre 1st param is one of getFunctionTypes()
     * @param newFunction
     */
    public synchronized void setFunction(Functions newFunction) {
        // Only the function changes. Converted units, bounds and velocity range are left as they
        // were.
        if (!getFunctionTypes().contains(newFunction)) {
            throw new IllegalArgumentException("Unssuported function " + newFunction.name());
        }
        _function = newFunction;
    }

    /**
     * @return a list of possible units for the present function
     */
    public List<UHHUnits> getFunctionalUnitTypes() {
        // Null when _function is null or has no units list.
        return getUnitTypesFor(_function);
    }

    /**
     * @return the Function automatically determined by the sensor type of this
     *         sensor
     */
    private Functions getFunctionForType() {
        if (_type.equals("Anemometer") || _type.equals("Anemometer")) { // Anemometer
            return Functions.VELOCITY;
        } else if (_type.equals("Pressure") || _type.equals("Barometer")) {
            return Functions.PRESSURE;
        } else if (_type.equals("Temperature")) {
            return Functions.NONE;
        } else if (_type.equals("Humidity")) {
            return Functions.RH;
        } else {
            throw new IllegalArgumentException("Illegal sensor type " + _type);
        }
    }

    /**
     * @return the functions this sensor can provide
     */
    public List<Functions> getFunctionTypes() {
        return _functions;
    }

    /**
     * @return the type of the sensor as standardized in the Strings class
     */
    public synchronized String getGlobalType() {
        // Looks up UHHStrings.sensortype_<lowercased type>, e.g. "Pressure" to
        // sensortype_pressure. Any failure returns "Anemometer".
        String instanceElement;
        try {
            instanceElement = getType().toLowerCase();
            Field functionField = UHHStrings.class.getField("sensortype_"
                    + instanceElement);

            return (String) functionField.get(null);
        } catch (Exception e) {
            Log.e(TAG,
                    "could not find the correct ID for sensor type "
                            + getType());
            e.printStackTrace();
            return "Anemometer";
        }
    }

    /**
     * @return gets the probe to which this sensor reports
     */
    public synchronized Probe getProbe() {
        return _parentProbe;
    }

    /**
     * @return max value the raw sensor can read
     */
    public synchronized float getRawMaxValue() {
        return _maxRawValue;
    }

    /**
     * @return min value the raw sensor can read
     */
    public synchronized float getRawMinValue() {
        return _minRawValue;
    }

    /**
     * @return the number of digits after the decimal point the raw value needs
     *         for accuracy
     */
    public synchronized int getRawPrecision() {
        return _rawPrecision;
    }

    /**
     * @return the raw reading of this sensor obtained from the most recent
     *         update, rounded to the raw precision
     */
    public synchronized float getRawReading() {
        return UHHUnitConverter
        .formatPrecision(_rawReading, _rawPrecision);
    }

    /**
     * @return the units of the raw reading
     */
    public synchronized UHHUnits getRawUnits() {
        return _rawUnits;
    }

    /**
     * @return a list of possible units for the default function
     */
    public List<UHHUnits> getRawUnitTypes() {
        return _defaultFunction == null ? null : getUnitTypesFor(_defaultFunction);
    }

    /**
     * @return the name of the present sensor type
     */
    public synchronized String getType() {
        return _type;
    }
    
    /**
     * @return the time in ms of this reading
     */
    public synchronized long getUpdateTime() {
        return _updateTime;
    }

    /**
     * @return the date-time stamp of the last reading
     */
    public synchronized Date getDateTime() {
        return _dateTime;
    }
    /**
     * @return the range of the velocity readings
     */

    public synchronized VelocityRange getVelocityRange() {
        return _velocityRange;
    }
    /**
     * @param newRange
     *            determining the range of the velocity readings
     */
    public synchronized void setVelocityRange(VelocityRange newRange) {
        // Ignored unless the function is VELOCITY or VOLUME_FLOW.
        if ((_function == Functions.VELOCITY) || (_function == Functions.VOLUME_FLOW)) {
            _velocityRange = newRange;
            updateVelocityRange();
        }
    }

    /**
     * @return true if this sensor provides the given functions
     */
    public boolean hasFunction(Functions checkFunction) {
        return _functions.contains(checkFunction);
    }

    /**
     * @return if a value exists linked to the given key
     */
    public boolean hasKey(String key) {
        return _params.containsKey(key);
    }
    
    /**
     * @return True if the present reading is invalid
     */
    public synchronized boolean isReadingError() {
        return _error;
    }

    public void logSensor() {
        Log.i(TAG, "Designator: " + _parentProbe + " : " + _type);
        Log.i(TAG, "Params: " + _params);
        Log.i(TAG, "Function: " + _function);
        Log.i(TAG, "Functional Unit Types: " + getFunctionalUnitTypes() + "\n");
    }

    public void onDataChange(Probe theProbe, String data, UHHUnits units, String sensorType) {
        if (_type.equals(sensorType)) {
            acceptRawReading(data, units);
            // Subscribers are notified even when the reading failed to parse, so they must check
            // isReadingError.
            _parentProbe.notifyTypeSubscribers(this, _type);
        }
    }

    /**
     * Reapplies the stored raw bounds through the current conversion, max first, so both
     * precisions are recomputed.
     */
    public synchronized void recalculateRawMaxMinValues() {
        setMaxValue(_maxRawValue);
        setMinValue(_minRawValue);
    }

    /**
     * Links the given value to the given key.
     * @param key
     */
    public void set(String key, Object value) {
        _params.put(key, value);
    }

    /**
     * Sets the max raw value and recalculates the precisions and the
     * converted max value
     */
    public synchronized void setMaxValue(float maxValue) {
        // Raw precision follows the raw max and converted precision follows the converted max. A
        // raw max of 6000 (4 digits) gives 1 decimal, and a converted max of 30.48 gives 3.
        _maxRawValue = maxValue;
        _rawPrecision = calculatePrecision(_maxRawValue);
        _convertedMaxValue = convertReading(_maxRawValue, _rawUnits);
        _convertedPrecision = calculatePrecision(_convertedMaxValue);
    }

    /**
     * The units are assigned before setMaxValue so the conversion uses them.
     */
    public synchronized void setMaxValue(float maxValue, UHHUnits units) {
        _rawUnits = units;
        setMaxValue(maxValue);
    }

    /**
     * Sets the min raw value and recalculates the converted min value
     */
    public synchronized void setMinValue(float minValue) {
        _minRawValue = minValue;
        _convertedMinValue = convertReading(_minRawValue, _rawUnits);
    }

    public synchronized void setMinValue(float minValue, UHHUnits units) {
        _rawUnits = units;
        setMinValue(minValue);
    }

    public void zero() {

        // Only pressure sensors can be zeroed; every other type throws.
        if (!getType().equals("Pressure")) {
            throw new RuntimeException("Cannot zero sensor of type " + getType());
        }
        UHHAdapter.getInstance().zeroPressureSensor(getProbe().getHandle());
    }

    @Override
    public synchronized String toString() {
        return getType() + " " + getConvertedUnits();
    }

    /**
     * Only AP2 probes with a velocity or volume-flow function are affected. Range names are split
     * at the first '-', so a name such as 0-100 gives min 0 and max 100, and a name without '-'
     * throws StringIndexOutOfBoundsException. AUTO takes its bounds from HIGHT.
     */
    public synchronized void updateVelocityRange() {
        if (getProbe().getType().equals("AP2")) {
            if ((_function == Functions.VELOCITY) || (_function == Functions.VOLUME_FLOW)) {
                // Range names have the form "<min>-<max>"
                if (_velocityRange == VelocityRange.AUTO) {
                    int separator = VelocityRange.HIGHT.toString().indexOf("-");
                    setMinValue(Float.parseFloat(String.copyValueOf(VelocityRange.HIGHT.toString().toCharArray(), 0, separator)));
                    setMaxValue(Float.parseFloat(String.copyValueOf(VelocityRange.HIGHT.toString().toCharArray(), separator+1,
                            VelocityRange.HIGHT.toString().length() - separator - 1)));
                } else {
                    int separator = _velocityRange.toString().indexOf("-");
                    setMinValue(Float.parseFloat(String.copyValueOf(_velocityRange.toString().toCharArray(), 0, separator)));
                    setMaxValue(Float.parseFloat(String.copyValueOf(_velocityRange.toString().toCharArray(), separator+1,
                            _velocityRange.toString().length() - separator - 1)));
                }
                // The probe receives the enum position, so reordering VelocityRange constants
                // changes what the device is sent.
                UHHAdapter.getInstance().setAPAutoRange(getProbe().getHandle(), _velocityRange.ordinal());
            }
        }
    }
}
