/*
 * Converts readings held in fixed base units (CFM, degrees Celsius, percent RH, millibars) into
 * user-chosen display units and formats them as decimal strings. Four mutable default-unit fields
 * pick the target unit for each kind of measurement. The instance methods dispatch on a kind name
 * to one of the static format methods. Those methods convert through UHHUnitConverter, look up a
 * decimal-place count in Precision, and hand both to formatStringReading. ReadingAndUnit pairs the
 * formatted string with the unit's name.
 */
package com.alrevel.mobilemeter;

import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;

import java.io.Serializable;
import java.text.DecimalFormat;

public class DefaultUnits implements Serializable
{
    /**
     * Records a tracking message through VelletiaActivity on each construction; the fields below
     * still take their initial values.
     */
    public DefaultUnits()
    {
        VelletiaActivity.logTrackingMessage("[DefaultUnits] [DefaultUnits]");
    }

	/**
	 * Each default starts at the base unit its format method converts from, so source and target
	 * match until a setter runs. A null set here would make toString throw in
	 * getReadingAndUnitFromBaseUnit.
	 */
	private UHHUnits mDefaultVolumeFlowUnit = UHHUnits.CUBIC_FEET_PER_MINUTE;
	private UHHUnits mDefaultTemperatureUnit = UHHUnits.DEGREES_CELSIUS;
	private UHHUnits mDefaultHumidityUnit = UHHUnits.PERCENT_RELATIVE_HUMIDITY;
	private UHHUnits mDefaultBarometricPressureUnit = UHHUnits.MILLIBARS;
	
	public UHHUnits getDefaultVolumeFlowUnit() {
		return mDefaultVolumeFlowUnit;
	}
	public void setDefaultVolumeFlowUnit(UHHUnits volumeFlowUnit) {
		mDefaultVolumeFlowUnit = volumeFlowUnit;
	}
	public UHHUnits getDefaultTemperatureUnit() {
		return mDefaultTemperatureUnit;
	}
	public void setDefaultTemperatureUnit(UHHUnits temperatureUnit) {
		mDefaultTemperatureUnit = temperatureUnit;
	}
	public UHHUnits getDefaultHumidityUnit() {
		return mDefaultHumidityUnit;
	}
	public void setDefaultHumidityUnit(UHHUnits humidityUnit) {
		this.mDefaultHumidityUnit = humidityUnit;
	}
	public UHHUnits getDefaultBarometricPressureUnit() {
		return mDefaultBarometricPressureUnit;
	}
	public void setDefaultBarometricPressureUnit(
			UHHUnits barometricPressureUnit) {
		this.mDefaultBarometricPressureUnit = barometricPressureUnit;
	}
	/**
	 * First passes the reading through UHHUnitConverter.formatPrecision, then builds a
	 * DecimalFormat pattern with exactly precision fraction digits and at least one integer digit.
	 * For precision 2 the pattern is "#0.00", so 3.14159 prints as "3.14" and 0.5 as "0.50".
	 * Precision 0 gives "#0", which prints a value of 12.6 at that point as "13". Separators
	 * follow the default locale.
	 */
	private static String formatStringReading(float inputReading, int precision)
	{
		float reading = UHHUnitConverter.formatPrecision(inputReading, precision);
		StringBuilder stringBuilder = new StringBuilder();
		if(precision == 0) stringBuilder.append("#0");
		else{
			stringBuilder.append("#0.");
			for(int i = 0; i < precision; i++) stringBuilder.append("0");
		}
		String formatString = stringBuilder.toString();
		DecimalFormat format = new DecimalFormat(formatString);
		return format.format(reading);
	}
	
	/**
	 * Converts from CFM, then picks the target unit's decimal places from Precision. Any unit not
	 * in the chain falls through to 0 places. LITERS_PER_SECOND maps to 2, giving the pattern
	 * "#0.00".
	 */
	public static String formatVolumeFlowStringReadingFromCFM(float inputReadingCFM, UHHUnits unit)
	{
		float newReading = UHHUnitConverter.convertVolumeFlow(inputReadingCFM, UHHUnits.CUBIC_FEET_PER_MINUTE, unit);
		return formatStringReading(newReading, unit == UHHUnits.CUBIC_FEET_PER_MINUTE ? Precision.CFM.getPrecisionNumber()
							 : unit == UHHUnits.CUBIC_METERS_PER_HOUR ? Precision.M3H.getPrecisionNumber() 
							 : unit == UHHUnits.CUBIC_METERS_PER_SECOND ? Precision.M3S.getPrecisionNumber()
							 : unit == UHHUnits.LITERS_PER_HOUR ? Precision.LPH.getPrecisionNumber()
							 : unit == UHHUnits.LITERS_PER_MINUTE ? Precision.LPM.getPrecisionNumber()
							 : unit == UHHUnits.LITERS_PER_SECOND ? Precision.LPS.getPrecisionNumber() : 0);
	}
	/**
	 * Follows the same convert-then-format path from Celsius. All three temperature units use one
	 * place, and any other unit uses 0.
	 */
	public static String formatTemperatureStringReadingFromCelsius(float inputReadingCelsius, UHHUnits unit)
	{
		float newReading = UHHUnitConverter.convertTemperature(inputReadingCelsius, UHHUnits.DEGREES_CELSIUS, unit);
		return formatStringReading(newReading, unit == UHHUnits.DEGREES_CELSIUS ? Precision.C.getPrecisionNumber()
							 : unit == UHHUnits.DEGREES_FAHRENHEIT ? Precision.F.getPrecisionNumber() 
							 : unit == UHHUnits.DEGREES_KELVIN ? Precision.K.getPrecisionNumber() : 0);
	}
	/**
	 * Converts from percent RH. Relative humidity and every wet-bulb and dew-point unit use one
	 * place, and other units use 0.
	 */
	public static String formatHumidityStringReadingFromRH(float inputReadingRHelative, UHHUnits unit)
	{
		float newReading = UHHUnitConverter.convertHumidity(inputReadingRHelative, UHHUnits.PERCENT_RELATIVE_HUMIDITY, unit);
		return formatStringReading(newReading, unit == UHHUnits.PERCENT_RELATIVE_HUMIDITY ? Precision.RH.getPrecisionNumber()
							 : unit == UHHUnits.WETBULB_DEGREES_CELSIUS ? Precision.WBC.getPrecisionNumber() 
							 : unit == UHHUnits.WETBULB_DEGREES_FAHRENHEIT ? Precision.WBF.getPrecisionNumber()
							 : unit == UHHUnits.DEWPOINT_DEGREES_CELSIUS ? Precision.DPC.getPrecisionNumber()
							 : unit == UHHUnits.DEWPOINT_DEGREES_FAHRENHEIT ? Precision.DPF.getPrecisionNumber() : 0);
	}
	/**
	 * Converts from millibars. The chain covers twelve units, with counts from 0 (MMWC, MMHG, HPA)
	 * to 2 (INWC, FWC, PSI, INHG), and anything else gets 0.
	 */
	public static String formatPressureStringReadingFromMBar(float inputReadingMBar, UHHUnits unit)
	{
		float newReading = UHHUnitConverter.convertPressure(inputReadingMBar, UHHUnits.MILLIBARS, unit);
		return formatStringReading(newReading, unit == UHHUnits.INCHES_OF_WATER ? Precision.INWC.getPrecisionNumber()
							 : unit == UHHUnits.FEET_OF_WATER ? Precision.FWC.getPrecisionNumber() 
							 : unit == UHHUnits.POUNDS_FORCE_PER_SQUARE_INCH ? Precision.PSI.getPrecisionNumber()
							 : unit == UHHUnits.OUNCES_PER_SQUARE_INCH ? Precision.OZSI.getPrecisionNumber()
							 : unit == UHHUnits.INCHES_OF_MERCURY ? Precision.INHG.getPrecisionNumber()
							 : unit == UHHUnits.CENTIMETERS_OF_WATER ? Precision.CMWC.getPrecisionNumber()
							 : unit == UHHUnits.MILLIMETERS_OF_WATER ? Precision.MMWC.getPrecisionNumber()
							 : unit == UHHUnits.MILLIMETERS_OF_MERCURY ? Precision.MMHG.getPrecisionNumber() 
							 : unit == UHHUnits.KILOPASCALS ? Precision.KPA.getPrecisionNumber()
							 : unit == UHHUnits.HECTOPASCAL ? Precision.HPA.getPrecisionNumber()
							 : unit == UHHUnits.PASCALS ? Precision.PA.getPrecisionNumber()
							 : unit == UHHUnits.MILLIBARS ? Precision.MBAR.getPrecisionNumber() : 0);
	}

        /**
         * Chooses the measurement kind by exact, case-sensitive name and formats the reading in
         * that kind's current default unit. The unit's toString is returned alongside. An
         * unmatched name leaves both strings empty, and a null name throws NullPointerException
         * from the string switch. ReadingAndUnit is an inner class, so the result keeps a
         * reference to this DefaultUnits.
         */
        public ReadingAndUnit getReadingAndUnitFromBaseUnit(float inputReading, String baseUnit)
        {
            String reading = "";
            String unit = "";
            switch(baseUnit)
            {
                case "Barometer":
                    reading = formatPressureStringReadingFromMBar(inputReading, getDefaultBarometricPressureUnit());
                    unit = getDefaultBarometricPressureUnit().toString();
                    break;
                case "Temperature":
                    reading = formatTemperatureStringReadingFromCelsius(inputReading, getDefaultTemperatureUnit());
                    unit = getDefaultTemperatureUnit().toString();
                    break;
                case "Humidity":
                    reading = formatHumidityStringReadingFromRH(inputReading, getDefaultHumidityUnit());
                    unit = getDefaultHumidityUnit().toString();
                    break;
                // As the last case it needs no break.
                case "VolumeAirFlow":
                    reading = formatVolumeFlowStringReadingFromCFM(inputReading, getDefaultVolumeFlowUnit());
                    unit = getDefaultVolumeFlowUnit().toString();
            }
            return new ReadingAndUnit(reading, unit);
        }

        /**
         * Uses the same dispatch as getReadingAndUnitFromBaseUnit but returns only the reading;
         * unmatched names give "".
         */
        public String getReadingStringFromBaseUnit(float inputReading, String baseUnit)
        {
            String reading = "";
            switch(baseUnit)
            {
                case "Barometer":
                    reading = formatPressureStringReadingFromMBar(inputReading, getDefaultBarometricPressureUnit());
                    break;
                case "Temperature":
                    reading = formatTemperatureStringReadingFromCelsius(inputReading, getDefaultTemperatureUnit());
                    break;
                case "Humidity":
                    reading = formatHumidityStringReadingFromRH(inputReading, getDefaultHumidityUnit());
                    break;
                case "VolumeAirFlow":
                    reading = formatVolumeFlowStringReadingFromCFM(inputReading, getDefaultVolumeFlowUnit());
            }
            return reading;
        }

	/**
	 * Each constant's number is the count of fraction digits the format methods put in the
	 * DecimalFormat pattern for that display unit.
	 */
	public enum Precision
	{
		/**
		 * Cubic Feet per Minute
		 */
		CFM(0),
		/**
		 * Cubic Meters per Hour
		 */
		M3H(0),
		/**
		 * Cubic Meters per Second
		 */
		M3S(4),
		/**
		 * Liters per Hour
		 */
		LPH(0),
		/**
		 * Liters per Minute
		 */
		LPM(0),
		/**
		 * Liters per Second
		 */
		LPS(2),
		/**
		 * Degrees Celsius
		 */
		C(1),
		/**
		 * Degrees Fahrenheit
		 */
		F(1),
		/**
		 * Degrees Kelvin
		 */
		K(1),
		/**
		 * Percent Relative Humidity
		 */
		RH(1), 
		/**
		 * Wetbulb Degrees Celsius
		 */
		WBC(1),
                /**
		 * Wetbulb Degrees Fahrenheit
		 */
		WBF(1),
		/**
		 * Dewpoint Degrees Celsius
		 */
		DPC(1),
		/**
		 * Dewpoint Degrees Fahrenheit
		 */
		DPF(1),
            
                /**
                 * Millibars, the base pressure unit, shown with one decimal place.
                 */
                MBAR(1),
		/**
		 * Inches of Water Gauge
		 */
		INWC(2),
		/**
		 * Centimeters of Water Gauge
		 */
		CMWC(1),
		/**
		 * Millimeters of Water Gauge
		 */
		MMWC(0),
		/**
		 * Feet of Water Gauge
		 */
		FWC(2),
		/**
		 * Inches of Mercury
		 */
		INHG(2),
		/**
		 * Millimeters of Mercury
		 */
		MMHG(0),
		/**
		 * Kilopascals
		 */
		KPA(1),
		/**
		 * Hectopascals
		 */
		HPA(0),
		/**
		 * Pascals
		 */
		PA(1),
		/**
		 * Pounds per Square Inch
		 */
		PSI(2),
		/**
		 * Ounces per Square Inch
		 */
		OZSI(1);
		private int mPrecisionNumber;
		private Precision(int precisionNumber)
		{
			mPrecisionNumber = precisionNumber;
		}
		public int getPrecisionNumber()
		{
			return mPrecisionNumber;
		}
		/**
		 * Returns the constant's name, as Enum does by default.
		 */
		public String toString()
		{
			return super.toString();
		}
	}
        
        /**
         * Holds a formatted reading and its unit name. Each setter logs the new value, writing
         * NULL for null, before storing it.
         */
        public class ReadingAndUnit
        {
            private String mReading;
            private String mUnit;
            public ReadingAndUnit(String reading, String unit)
            {
                mReading = reading;
                mUnit = unit;
            }
            public String getReading()
            {
                return mReading;
            }
            public void setReading(String reading)
            {
                VelletiaActivity.logTrackingMessage("[DefaultUnits] [ReadingAndUnit] [setReading] - Reading: " + (reading != null ? reading : "NULL"));
                mReading = reading;
            }
            public String getUnit()
            {
                return mUnit;
            }
            public void setUnit(String unit)
            {
                VelletiaActivity.logTrackingMessage("[DefaultUnits] [ReadingAndUnit] [setUnit] - Unit: " + (unit != null ? unit : "NULL"));
                mUnit = unit;
            }
        }
}
