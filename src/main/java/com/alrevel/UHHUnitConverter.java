/*
 * Converts sensor readings between units of temperature, velocity, volume flow, humidity,
 * pressure, length, area and density, and rounds values to a chosen number of decimals. Except for
 * temperature, each public converter runs two switches: the first turns the reading into a base
 * unit through a private helper called with BASELINE, and the second calls a helper with DISPLAY
 * to turn that base value into the target unit. Temperature uses its own offset and degree-size
 * arithmetic instead of the helpers. Nothing is stored between calls apart from the log tag, so
 * calls can happen in any order.
 */
package com.alrevel;

import android.util.Log;

/**
 * A general library used for converting the available units. Each conversion first turns the
 * incoming reading into a metric base unit and then turns that base value into the display unit.
 * Temperatures are treated as instant (absolute) readings.
 */
public class UHHUnitConverter {
    /**
     * Tag for the Log.e messages written when a unit does not belong to the quantity being
     * converted.
     */
    private static final String TAG = "UnitConverter";

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private UHHUnitConverter() { }

    //TODO: Need to look into scenarios where we have differential temperatures.
    public static float convertTemperature(float initialTempReading, UHHUnits initialUnit, UHHUnits displayUnit) {
        // Works in three steps on a double. First it adds an offset when the reading must move
        // from a relative scale onto an absolute one. Then it rescales by the relative degree
        // sizes. Last it subtracts an offset when the target is a relative scale. The offsets are
        // applied only when a conversion crosses between Celsius or Fahrenheit and Kelvin or
        // Rankine, or runs between Celsius and Fahrenheit.
        double baselineReading = initialTempReading;

        if (initialUnit == UHHUnits.DEGREES_CELSIUS) {
            if (displayUnit == UHHUnits.DEGREES_KELVIN || displayUnit == UHHUnits.DEGREES_RANKINE) {
                // Moves Celsius onto the Kelvin zero before the rescale. For example, 0 °C becomes
                // 273.15, and the rescale then gives 273.15 K or 273.15 × 1.8 = 491.67 °R.
                baselineReading += 273.15;
            }
        } else if (initialUnit == UHHUnits.DEGREES_FAHRENHEIT) {
            if (displayUnit == UHHUnits.DEGREES_KELVIN || displayUnit == UHHUnits.DEGREES_RANKINE) {
                // Moves Fahrenheit onto the Rankine zero. The later divide by 1.8 then yields
                // Kelvin: 32 °F becomes 491.67, and 491.67 / 1.8 = 273.15 K.
                baselineReading += 459.67; //Fahrenheit --> Rankine
            } else if (displayUnit == UHHUnits.DEGREES_CELSIUS) {
                // The 32-degree offset must come off before dividing by 1.8. For example, 212 °F
                // becomes 180, then 100 °C.
                baselineReading -= 32;
            }
        }

        // Divides by the source degree size and multiplies by the target's, so pairs with equal
        // degree size keep their value. Fahrenheit to Celsius divides by 1.8, and Celsius to
        // Fahrenheit multiplies by 1.8.
        baselineReading = (baselineReading / getTempConvFactor(initialUnit)) * getTempConvFactor(displayUnit);

        // After the rescale, a Kelvin or Rankine source holds Kelvin when the target degree is
        // Celsius-sized and Rankine when it is Fahrenheit-sized. Only the absolute-zero offset is
        // then left to remove.
        if (displayUnit == UHHUnits.DEGREES_CELSIUS) {
            if (initialUnit == UHHUnits.DEGREES_KELVIN || initialUnit == UHHUnits.DEGREES_RANKINE) {
                baselineReading -= 273.15;
            }
        } else if (displayUnit == UHHUnits.DEGREES_FAHRENHEIT) {
            if (initialUnit == UHHUnits.DEGREES_KELVIN || initialUnit == UHHUnits.DEGREES_RANKINE) {
                // Kelvin to Fahrenheit as a trace: 273.15 × 1.8 = 491.67 °R, minus 459.67 gives 32
                // °F.
                baselineReading -= 459.67; //Rankine --> Fahrenheit
            } else if (initialUnit == UHHUnits.DEGREES_CELSIUS) {
                // Celsius to Fahrenheit adds the offset only after scaling. For example, 100
                // becomes 180, then 212.
                baselineReading += 32;
            }
        }

        // Narrowed to float only here, so the offsets and the 1.8 factor are applied in double
        // precision.
        return (float) baselineReading;
    }

    /**
     * Returns the size of one degree relative to a Celsius or Kelvin degree. A null unit throws
     * NullPointerException at the enum switch.
     */
    private static double getTempConvFactor(UHHUnits unit) {
        switch (unit) {
            //A Fahrenheit or Rankine degree is 1/1.8 of a Celsius or Kelvin degree
            case DEGREES_CELSIUS:
            case DEGREES_KELVIN:
                return 1;
            case DEGREES_FAHRENHEIT:
            case DEGREES_RANKINE:
                return 1.8;
        }

        // Reached for any unit that is not one of the four temperature scales. The factor 1 leaves
        // the rescale step neutral for that side.
        return 1;
    }

    /**
     * Kept only as an alias; it passes its arguments straight to convertVelocity.
     */
    @Deprecated
    public static float convertAirflowVelocity(float initialAirflowVelReading, UHHUnits initialUnit, UHHUnits displayUnit) {
        return convertVelocity(initialAirflowVelReading, initialUnit, displayUnit);
    }

    public static float convertVelocity(float initialReading, UHHUnits initialUnit, UHHUnits displayUnit) {
        // Converts through metres per second. For example, 36 km/h divided by 3.6 gives 10 m/s,
        // and 10 × 3.2808 × 60 gives about 1968.48 ft/min. A null unit throws NullPointerException
        // at the switch.
        float baseReading;

        switch (initialUnit) {
            case FEET_PER_MINUTE:
                baseReading = convertVelocityUnitsFPM(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case FEET_PER_SECOND:
                baseReading = convertVelocityUnitsFPS(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case METERS_PER_SECOND:
                baseReading = convertVelocityUnitsMPS(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case KNOTS:
                baseReading = convertVelocityUnitsKN(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case KILOMETRES_PER_HOUR:
                baseReading = convertVelocityUnitsKPH(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case MILES_PER_HOUR:
                baseReading = convertVelocityUnitsMiPH(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case METERS_PER_HOUR:
                baseReading = convertVelocityUnitsMPH(ConversionTypeEnum.BASELINE, initialReading);
                break;
            // A unit outside this group is logged and its raw number is treated as if it were
            // already metres per second.
            default:
                Log.e(TAG, "Unknown initial Air Flow Velocity unit: " + initialUnit);
                Log.e(TAG, "Sending initial reading");
                baseReading = initialReading;
                break;
        }

        // Reuses the initialReading parameter to hold the result, which matters for the fallback
        // below.
        switch (displayUnit) {
            case FEET_PER_MINUTE:
                initialReading = convertVelocityUnitsFPM(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case FEET_PER_SECOND:
                initialReading = convertVelocityUnitsFPS(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case METERS_PER_SECOND:
                initialReading = convertVelocityUnitsMPS(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case KNOTS:
                initialReading = convertVelocityUnitsKN(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case KILOMETRES_PER_HOUR:
                initialReading = convertVelocityUnitsKPH(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case MILES_PER_HOUR:
                initialReading = convertVelocityUnitsMiPH(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case METERS_PER_HOUR:
                initialReading = convertVelocityUnitsMPH(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            // initialReading is not overwritten here, so an unknown target returns the caller's
            // original number rather than the metres-per-second value. For example, 36 km/h to an
            // unknown unit returns 36.
            default:
                Log.e(TAG, "Unknown target Air Flow Velocity unit: " + displayUnit);
                Log.e(TAG, "Sending initial reading");
                break;
        }
        return initialReading;
    }

    /**
     * Kept only as an alias; it passes its arguments straight to convertVolumeFlow.
     */
    @Deprecated
    public static float convertAirflowVolume(float initialAirflowVolReading, UHHUnits initialUnit, UHHUnits displayUnit) {
        return convertVolumeFlow(initialAirflowVolReading, initialUnit, displayUnit);
    }

    public static float convertVolumeFlow(float initialReading, UHHUnits initialUnit, UHHUnits displayUnit) {
        // Converts through cubic metres per second. For example, 100 L/s divided by 1000 gives 0.1
        // m³/s, and 0.1 × 2118.88 gives 211.888 CFM.
        float baseReading;

        switch (initialUnit) {
            case CUBIC_FEET_PER_MINUTE:
                baseReading = convertVolFlowUnitsCFPM(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case CUBIC_METERS_PER_HOUR:
                baseReading = convertVolFlowUnitsCMPH(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case CUBIC_METERS_PER_MINUTE:
                baseReading = convertVolFlowUnitsCMPM(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case CUBIC_METERS_PER_SECOND:
                baseReading = convertVolFlowUnitsCMPS(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case GALLONS_PER_DAY:
                baseReading = convertVolFlowUnitsGPD(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case GALLONS_PER_HOUR:
                baseReading = convertVolFlowUnitsGPH(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case GALLONS_PER_MINUTE:
                baseReading = convertVolFlowUnitsGPM(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case LITERS_PER_HOUR:
                baseReading = convertVolFlowUnitsLPH(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case LITERS_PER_MINUTE:
                baseReading = convertVolFlowUnitsLPM(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case LITERS_PER_SECOND:
                baseReading = convertVolFlowUnitsLPS(ConversionTypeEnum.BASELINE, initialReading);
                break;
            // As with velocity, an unrecognized source unit is taken as already being in cubic
            // metres per second.
            default:
                Log.e(TAG, "Unknown initial Air Flow Volume unit: " + initialUnit);
                Log.e(TAG, "Sending initial reading");
                baseReading = initialReading;
                break;
        }

        switch (displayUnit) {
            case CUBIC_FEET_PER_MINUTE:
                initialReading = convertVolFlowUnitsCFPM(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case CUBIC_METERS_PER_HOUR:
                initialReading = convertVolFlowUnitsCMPH(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case CUBIC_METERS_PER_MINUTE:
                initialReading = convertVolFlowUnitsCMPM(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case CUBIC_METERS_PER_SECOND:
                initialReading = convertVolFlowUnitsCMPS(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case GALLONS_PER_DAY:
                initialReading = convertVolFlowUnitsGPD(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case GALLONS_PER_HOUR:
                initialReading = convertVolFlowUnitsGPH(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case GALLONS_PER_MINUTE:
                initialReading = convertVolFlowUnitsGPM(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case LITERS_PER_HOUR:
                initialReading = convertVolFlowUnitsLPH(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case LITERS_PER_MINUTE:
                initialReading = convertVolFlowUnitsLPM(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case LITERS_PER_SECOND:
                initialReading = convertVolFlowUnitsLPS(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            // An unknown target leaves initialReading untouched, so the original input is
            // returned.
            default:
                Log.e(TAG, "Unknown target Air Flow Volume unit: " + displayUnit);
                Log.e(TAG, "Sending initial reading");
                break;
        }
        return initialReading;
    }

    public static float convertHumidity(float initialReading, UHHUnits initialUnit, UHHUnits displayUnit) {
        // Only percent relative humidity is recognized. Its factor is 1, so for that unit the
        // value passes through unchanged in both steps.
        float baseReading;

        switch (initialUnit) {
            case PERCENT_RELATIVE_HUMIDITY:
                baseReading = convertHumidityUnitsRH(ConversionTypeEnum.BASELINE, initialReading);
                break;
            default:
                Log.e(TAG, "Unknown initial Humidity unit: " + initialUnit);
                Log.e(TAG, "Sending initial reading");
                baseReading = initialReading;
                break;
        }

        switch (displayUnit) {
            case PERCENT_RELATIVE_HUMIDITY:
                initialReading = convertHumidityUnitsRH(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            default:
                Log.e(TAG, "Unknown target Humidity unit: " + displayUnit);
                Log.e(TAG, "Sending initial reading");
                break;
        }
        return initialReading;
    }

    /**
     * Converts the Air Pressure from initialUnit to displayUnit while maintaining the unit accuracy.
     * Any conversion scheme must begin with converting the incoming unit to a more 'fundamental'
     * one.
     */
    public static float convertPressure(float initialReading, UHHUnits initialUnit, UHHUnits displayUnit) {
        // Converts through pascals. For example, 1 inHg × 3386.389 gives 3386.389 Pa, and 3386.389
        // / 133.3224 gives about 25.4 mmHg.
        float baseReading;

        switch (initialUnit) {
            case INCHES_OF_WATER:
                baseReading = convertPressureUnitsINWC(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case CENTIMETERS_OF_WATER:
                baseReading = convertPressureUnitsCMWC(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case MILLIMETERS_OF_WATER:
                baseReading = convertPressureUnitsMMWC(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case FEET_OF_WATER:
                baseReading = convertPressureUnitsFTWC(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case INCHES_OF_MERCURY:
                baseReading = convertPressureUnitsINHG(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case MILLIMETERS_OF_MERCURY:
                baseReading = convertPressureUnitsMMHG(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case KILOPASCALS:
                baseReading = convertPressureUnitsKPA(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case HECTOPASCAL:
                baseReading = convertPressureUnitsHPA(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case PASCALS:
                baseReading = convertPressureUnitsPA(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case MILLIBARS:
                baseReading = convertPressureUnitsMBAR(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case POUNDS_FORCE_PER_SQUARE_INCH:
                baseReading = convertPressureUnitsPSI(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case OUNCES_PER_SQUARE_INCH:
                baseReading = convertPressureUnitsOZSI(ConversionTypeEnum.BASELINE, initialReading);
                break;
            // An unrecognized source unit is treated as pascals, and an unknown target below
            // returns the original input.
            default:
                Log.e(TAG, "Unknown initial Pressure unit: " + initialUnit);
                Log.e(TAG, "Sending initial reading");
                baseReading = initialReading;
                break;
        }

        switch (displayUnit) {
            case INCHES_OF_WATER:
                initialReading = convertPressureUnitsINWC(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case CENTIMETERS_OF_WATER:
                initialReading = convertPressureUnitsCMWC(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case MILLIMETERS_OF_WATER:
                initialReading = convertPressureUnitsMMWC(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case FEET_OF_WATER:
                initialReading = convertPressureUnitsFTWC(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case INCHES_OF_MERCURY:
                initialReading = convertPressureUnitsINHG(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case MILLIMETERS_OF_MERCURY:
                initialReading = convertPressureUnitsMMHG(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case KILOPASCALS:
                initialReading = convertPressureUnitsKPA(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case HECTOPASCAL:
                initialReading = convertPressureUnitsHPA(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case PASCALS:
                initialReading = convertPressureUnitsPA(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case MILLIBARS:
                initialReading = convertPressureUnitsMBAR(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case POUNDS_FORCE_PER_SQUARE_INCH:
                initialReading = convertPressureUnitsPSI(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case OUNCES_PER_SQUARE_INCH:
                initialReading = convertPressureUnitsOZSI(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            default:
                Log.e(TAG, "Unknown target Pressure unit: " + displayUnit);
                Log.e(TAG, "Sending initial reading");
                break;
        }
        return initialReading;
    }

    /**
     * Converts the Length from initialUnit to displayUnit while maintaining the unit accuracy.
     * Any conversion scheme must begin with converting the incoming unit to a more 'fundamental'
     * one.
     */
    public static float convertLength(float initialReading, UHHUnits initialUnit, UHHUnits displayUnit) {
        // Converts through metres. For example, 12 in divided by 39.37 gives about 0.3048 m, and
        // 0.3048 × 3.2808 gives about 1.0 ft.
        float baseReading;

        switch (initialUnit) {
            case INCHES:
                baseReading = convertLengthUnitsIN(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case FEET:
                baseReading = convertLengthUnitsFT(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case METERS:
                baseReading = convertLengthUnitsM(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case CENTIMETERS:
                baseReading = convertLengthUnitsCM(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case MILLIMETERS:
                baseReading = convertLengthUnitsMM(ConversionTypeEnum.BASELINE, initialReading);
                break;
            default:
                Log.e(TAG, "Unknown initial Length unit: " + initialUnit);
                Log.e(TAG, "Sending initial reading");
                baseReading = initialReading;
                break;
        }

        switch (displayUnit) {
            case INCHES:
                initialReading = convertLengthUnitsIN(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case FEET:
                initialReading = convertLengthUnitsFT(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case METERS:
                initialReading = convertLengthUnitsM(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case CENTIMETERS:
                initialReading = convertLengthUnitsCM(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case MILLIMETERS:
                initialReading = convertLengthUnitsMM(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            default:
                Log.e(TAG, "Unknown target Length Unit: " + displayUnit);
                Log.e(TAG, "Sending initial reading");
                break;
        }
        return initialReading;
    }

    /**
     * Converts the Area from initialUnit to displayUnit while maintaining the unit accuracy.
     * Any conversion scheme must begin with converting the incoming unit to a more 'fundamental'
     * one.
     */
    public static float convertArea(float initialReading, UHHUnits initialUnit, UHHUnits displayUnit) {
        // Converts through square metres. For example, 10.764 ft² / 10.764 gives 1 m², and 1 × 1
        // gives 1 m². Unlike the other converters, an unrecognized unit on either side ends the
        // call with an exception.
        float baseReading;

        switch (initialUnit) {
            case SQUARE_FEET:
                baseReading = convertAreaUnitsFT2(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case SQUARE_METERS:
                baseReading = convertAreaUnitsM2(ConversionTypeEnum.BASELINE, initialReading);
                break;
            default:
                Log.e(TAG, "Unknown initial Length unit: " + initialUnit);
                Log.e(TAG, "Sending initial reading");
                // Writes the two log lines and then throws an IllegalArgumentException with no
                // message, so no value is returned for an unknown source unit.
                throw new IllegalArgumentException();
        }

        switch (displayUnit) {
            case SQUARE_FEET:
                baseReading = convertAreaUnitsFT2(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case SQUARE_METERS:
                baseReading = convertAreaUnitsM2(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            default:
                Log.e(TAG, "Unknown target Length Unit: " + displayUnit);
                Log.e(TAG, "Sending initial reading");
                // Same for an unknown target: the call fails instead of returning the input.
                throw new IllegalArgumentException();
        }

        // baseReading was reused for the display value, so it now holds the converted area.
        return baseReading;
    }

    public static float convertDensity(float initialReading, UHHUnits initialUnit, UHHUnits displayUnit) {
        // Converts through kilograms per cubic metre. For example, 1 lb/ft³ / 0.06243 gives about
        // 16.018 kg/m³, and converting that back multiplies by 0.06243 to give 1. An unknown
        // source is taken as kg/m³, and an unknown target returns the input.
        float baseReading;

        switch (initialUnit) {
            case POUNDS_MASS_PER_CUBIC_FOOT:
                baseReading = convertDensityUnitsLBMF3(ConversionTypeEnum.BASELINE, initialReading);
                break;
            case KILOGRAMS_PER_CUBIC_METER:
                baseReading = convertDensityUnitsKGM3(ConversionTypeEnum.BASELINE, initialReading);
                break;
            default:
                Log.e(TAG, "Unknown initial Density unit: " + initialUnit);
                Log.e(TAG, "Sending initial reading");
                baseReading = initialReading;
                break;
        }

        switch (displayUnit) {
            case POUNDS_MASS_PER_CUBIC_FOOT:
                initialReading = convertDensityUnitsLBMF3(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            case KILOGRAMS_PER_CUBIC_METER:
                initialReading = convertDensityUnitsKGM3(ConversionTypeEnum.DISPLAY, baseReading);
                break;
            default:
                Log.e(TAG, "Unknown target Density Unit: " + displayUnit);
                Log.e(TAG, "Sending initial reading");
                break;
        }
        return initialReading;
    }

    /**
     * Rounds to numOfDecimals places by scaling up, rounding to a whole number and scaling back.
     * Example: 3.14159 with 2 gives 314.159, then 314, then the float nearest 3.14. Math.round on
     * a double returns a long and rounds halves toward positive infinity, so a scaled -2.5 becomes
     * -2. Scaled values beyond the long range clamp to Long.MAX_VALUE or MIN_VALUE. A negative
     * count rounds to tens, hundreds and so on: 1234 with -1 gives 1230.
     */
    public static float formatPrecision(float value, int numOfDecimals) {
        // Both 0 and -0.0 compare equal to 0 here and come back as positive zero. NaN fails this
        // test, stays NaN after scaling, and Math.round turns NaN into 0, so NaN also returns 0.
        if (value == 0) {
            return 0;
        }

        // The scale is computed as a float. For example, 2 decimals gives 100 and -1 gives 0.1.
        // The product on the next line is a float too, so it can overflow to infinity for large
        // values or counts.
        float exponential = (float) Math.pow(10, numOfDecimals);
        value = value * exponential;
        // The cast applies to the long from Math.round before the division, so the division by the
        // scale happens in float arithmetic.
        return (float) Math.round((double) value) / exponential;
    }

    // region Velocity conversion
    private static float convertVelocityUnitsMPS(ConversionTypeEnum conType, float reading) {
        // The velocity helpers use metres per second as the base. Each multiplier is the number of
        // target units in 1 m/s. BASELINE divides by it and DISPLAY multiplies by it, so m/s
        // itself uses 1.
        return convertVelocityUnits(conType, reading, 1f);
    }

    private static float convertVelocityUnitsMPH(ConversionTypeEnum conType, float reading) {
        // Metres per hour: 1 m/s is 60 × 60 = 3600 m/h.
        return convertVelocityUnits(conType, reading, 60f * 60f);
    }

    private static float convertVelocityUnitsKPH(ConversionTypeEnum conType, float reading) {
        return convertVelocityUnits(conType, reading, 3.6f);
    }

    private static float convertVelocityUnitsFPS(ConversionTypeEnum conType, float reading) {
        return convertVelocityUnits(conType, reading, 3.2808f);
    }

    private static float convertVelocityUnitsFPM(ConversionTypeEnum conType, float reading) {
        // Written inline rather than through the shared helper, but it follows the same rule with
        // a multiplier of 3.2808 × 60. For example, 1 m/s becomes 196.848 ft/min.
        return ConversionTypeEnum.BASELINE == conType ? reading / 3.2808f / 60f
                : reading * 3.2808f * 60f;
    }

    private static float convertVelocityUnitsMiPH(ConversionTypeEnum conType, float reading) {
        return convertVelocityUnits(conType, reading, 2.2369f);
    }

    private static float convertVelocityUnitsKN(ConversionTypeEnum conType, float reading) {
        return convertVelocityUnits(conType, reading, 1.9438f);
    }

    /**
     * Shared by the velocity helpers. The reading is divided on the way into metres per second and
     * multiplied on the way out.
     */
    private static float convertVelocityUnits(ConversionTypeEnum conType, float reading, float multiplier) {
        return ConversionTypeEnum.BASELINE == conType ? reading / multiplier
                : reading * multiplier;
    }
    // endregion Velocity conversion

    // region Volumetric flow conversion
    private static float convertVolFlowUnitsCMPS(ConversionTypeEnum conType, float reading) {
        // The volume-flow helpers use cubic metres per second as the base. Each multiplier counts
        // target units per 1 m³/s, and BASELINE divides by it.
        return convertVolFlowUnits(conType, reading, 1f);
    }

    private static float convertVolFlowUnitsCMPM(ConversionTypeEnum conType, float reading) {
        return convertVolFlowUnits(conType, reading, 60f);
    }

    private static float convertVolFlowUnitsCMPH(ConversionTypeEnum conType, float reading) {
        return convertVolFlowUnits(conType, reading, 60f * 60f);
    }

    private static float convertVolFlowUnitsLPS(ConversionTypeEnum conType, float reading) {
        return convertVolFlowUnits(conType, reading, 1000f);
    }

    private static float convertVolFlowUnitsLPM(ConversionTypeEnum conType, float reading) {
        // Litres per minute: the combined multiplier is 1000 × 60 = 60000, so 1 m³/s is 60000
        // L/min.
        return ConversionTypeEnum.BASELINE == conType ? reading / 1000f / 60f
                : reading * 1000f * 60f;
    }

    private static float convertVolFlowUnitsLPH(ConversionTypeEnum conType, float reading) {
        return ConversionTypeEnum.BASELINE == conType ? reading / 1000f / 3600f
                : reading * 1000f * 3600f;
    }

    private static float convertVolFlowUnitsCFPM(ConversionTypeEnum conType, float reading) {
        return convertVolFlowUnits(conType, reading, 2118.88f);
    }

    private static float convertVolFlowUnitsGPM(ConversionTypeEnum conType, float reading) {
        return convertVolFlowUnits(conType, reading, 15850.32f);
    }

    private static float convertVolFlowUnitsGPH(ConversionTypeEnum conType, float reading) {
        // Gallons per hour scales the per-minute figure by 60. For example, 1 m³/s is 15850.32 ×
        // 60 = 951019.2 gal/h.
        return ConversionTypeEnum.BASELINE == conType ? reading / 15850.32f / 60f
                : reading * 15850.32f * 60f;
    }

    private static float convertVolFlowUnitsGPD(ConversionTypeEnum conType, float reading) {
        // Gallons per day multiplies the per-minute figure by 60 × 24 = 1440. For example, 1 m³/s
        // is about 22824460.8 gal/day, which float stores only to about seven significant digits.
        return ConversionTypeEnum.BASELINE == conType ? reading / 15850.32f / 60f / 24f
                : reading * 15850.32f * 60f * 24f;
    }

    private static float convertVolFlowUnits(ConversionTypeEnum conType, float reading, float multiplier) {
        return ConversionTypeEnum.BASELINE == conType ? reading / multiplier
                : reading * multiplier;
    }
    // endregion Volumetric flow conversion

    // region Pressure conversions
    private static float convertPressureUnitsMMWC(ConversionTypeEnum conType, float reading) {
        // The pressure helpers run the other way from the other groups. Each factor is pascals per
        // one unit, so BASELINE multiplies and DISPLAY divides. For example, 10 mmWC becomes
        // 98.0638 Pa.
        return ConversionTypeEnum.BASELINE == conType ?
                reading * 9.80638f
                : reading / 9.80638f;
    }

    private static float convertPressureUnitsCMWC(ConversionTypeEnum conType, float reading) {
        return ConversionTypeEnum.BASELINE == conType ?
                reading * 98.0638f
                : reading / 98.0638f;
    }

    private static float convertPressureUnitsMBAR(ConversionTypeEnum conType, float reading) {
        // Millibars and hectopascals both use 100 Pa, so converting between them keeps the number
        // unchanged.
        return ConversionTypeEnum.BASELINE == conType ?
                reading * 100
                : reading / 100;
    }

    private static float convertPressureUnitsPA(ConversionTypeEnum conType, float reading) {
        return convertPressureUnits(conType, reading, 1);
    }

    private static float convertPressureUnitsHPA(ConversionTypeEnum conType, float reading) {
        return ConversionTypeEnum.BASELINE == conType ?
                reading * 100
                : reading / 100;
    }

    private static float convertPressureUnitsKPA(ConversionTypeEnum conType, float reading) {
        return ConversionTypeEnum.BASELINE == conType ?
                reading * 1000
                : reading / 1000;
    }

    private static float convertPressureUnitsINWC(ConversionTypeEnum conType, float reading) {
        return ConversionTypeEnum.BASELINE == conType ?
                reading * 249.082f
                : reading / 249.082f;
    }

    private static float convertPressureUnitsFTWC(ConversionTypeEnum conType, float reading) {
        // A foot of water is taken as 12 inches of water. For example, 1 ftWC is 249.082 × 12 =
        // 2988.984 Pa.
        return ConversionTypeEnum.BASELINE == conType ?
                reading * 249.082f * 12
                : reading / 249.082f / 12;
    }

    private static float convertPressureUnitsINHG(ConversionTypeEnum conType, float reading) {
        return ConversionTypeEnum.BASELINE == conType ?
                reading * 3386.389f
                : reading / 3386.389f;
    }

    private static float convertPressureUnitsMMHG(ConversionTypeEnum conType, float reading) {
        return ConversionTypeEnum.BASELINE == conType ?
                reading * 133.3224f
                : reading / 133.3224f;
    }

    private static float convertPressureUnitsPSI(ConversionTypeEnum conType, float reading) {
        return ConversionTypeEnum.BASELINE == conType ?
                reading * 6894.757f
                : reading / 6894.757f;
    }

    private static float convertPressureUnitsOZSI(ConversionTypeEnum conType, float reading) {
        return ConversionTypeEnum.BASELINE == conType ?
                reading * 430.922f
                : reading / 430.922f;
    }

    /**
     * Follows the same multiply-on-BASELINE rule as the inline pressure helpers. In this class it
     * is used only for pascals, with a factor of 1.
     */
    private static float convertPressureUnits(ConversionTypeEnum conType, float reading, float multiplier) {
        return ConversionTypeEnum.BASELINE == conType ?
                reading * multiplier
                : reading / multiplier;
    }
    // endregion Pressure conversions

    // region Humidity units
    private static float convertHumidityUnitsRH(ConversionTypeEnum conType, float reading) {
        // The factor is 1, so percent relative humidity is its own base.
        return convertHumidityUnits(conType, reading, 1f);
    }

    private static float convertHumidityUnits(ConversionTypeEnum conType, float reading, float multiplier) {
        // BASELINE divides and DISPLAY multiplies, as in the velocity helpers.
        return ConversionTypeEnum.BASELINE == conType ? reading / multiplier
                : reading * multiplier;
    }
    // endregion Humidity units

    //region length
    private static float convertLengthUnitsCM(ConversionTypeEnum conType, float reading) {
        // The length helpers use metres as the base. Centimetres and millimetres are written
        // inline with 100 and 1000 units per metre, but they follow the same rule as the generic
        // helper: BASELINE divides and DISPLAY multiplies.
        return ConversionTypeEnum.BASELINE == conType ?
                reading / 100f
                : reading * 100f;
    }

    private static float convertLengthUnitsMM(ConversionTypeEnum conType, float reading) {
        return ConversionTypeEnum.BASELINE == conType ?
                reading / 1000f
                : reading * 1000f;
    }
    private static float convertLengthUnitsM(ConversionTypeEnum conType, float reading) {
        return convertLengthUnits(conType, reading, 1f);
    }

    private static float convertLengthUnitsIN(ConversionTypeEnum conType, float reading) {
        // 39.37 inches per metre.
        return convertLengthUnits(conType, reading, 39.37f);
    }

    private static float convertLengthUnitsFT(ConversionTypeEnum conType, float reading) {
        return convertLengthUnits(conType, reading, 3.2808f);
    }

    /**
     * Shared by metres, inches and feet. The reading is divided on the way into metres and
     * multiplied on the way out.
     */
    private static float convertLengthUnits(ConversionTypeEnum conType, float reading, float multiplier) {
        return ConversionTypeEnum.BASELINE == conType ? reading / multiplier
                : reading * multiplier;
    }
    //endregion length

    //region area
    private static float convertAreaUnitsFT2(ConversionTypeEnum conType, float reading) {
        // 10.764 square feet per square metre. Square metres use 1.
        return convertAreaUnits(conType, reading, 10.764f);
    }

    private static float convertAreaUnitsM2(ConversionTypeEnum conType, float reading) {
        return convertAreaUnits(conType, reading, 1f);
    }

    private static float convertAreaUnits(ConversionTypeEnum conType, float reading, float multiplier) {
        return ConversionTypeEnum.BASELINE == conType ? reading / multiplier
                : reading * multiplier;
    }
    //endregion area

    //region density
    private static float convertDensityUnitsLBMF3(ConversionTypeEnum conType, float reading) {
        // 0.06243 lb/ft³ per 1 kg/m³. Although the shared parameter is called divisor, only
        // BASELINE divides by it, and DISPLAY multiplies.
        return convertDensityUnits(conType, reading, .06243f);
    }

    private static float convertDensityUnitsKGM3(ConversionTypeEnum conType, float reading) {
        return convertDensityUnits(conType, reading, 1f);
    }

    private static float convertDensityUnits(ConversionTypeEnum conType, float reading, float divisor) {
        return ConversionTypeEnum.BASELINE == conType ? reading / divisor
                : reading * divisor;
    }
    //endregion density

    private enum ConversionTypeEnum {
        /**
         * BASELINE tells a helper to convert a reading into its group's base unit.
         */
        BASELINE,
        /**
         * DISPLAY tells a helper to convert a base-unit value into that helper's own unit.
         */
        DISPLAY
    }
}
