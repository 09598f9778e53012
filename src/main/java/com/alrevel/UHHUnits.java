/*
 * Enumerates measurement units grouped by quantity, each with a display label that toString
 * returns. Static helpers hand out fixed groupings of constants and map enum names or labels back
 * to constants, falling back to UNKNOWN when nothing matches.
 */
package com.alrevel;

import java.util.Locale;

public enum UHHUnits {
    //velocity units
    FEET_PER_SECOND("FPS"),
    FEET_PER_MINUTE("FPM"),
    METERS_PER_SECOND("M/S"),
    KNOTS("kn"),
    KILOMETRES_PER_HOUR("km/h"),
    MILES_PER_HOUR("MPH"),
    METERS_PER_HOUR("m/h"),


    //area units
    SQUARE_FEET("ft\u00b2"),
    SQUARE_METERS("m\u00b2"),
    SQUARE_CENTIMETERS("cm\u00b2"),
    SQUARE_INCHES("in\u00b2"),
    SQUARE_MILLIMETERS("mm\u00b2"),

    //volume flow units
    CUBIC_FEET_PER_MINUTE("CFM"),
    CUBIC_METERS_PER_HOUR("M\u00b3/H"), // meters cubed per hour
    CUBIC_METERS_PER_SECOND("M\u00b3/S"),
    CUBIC_METERS_PER_MINUTE("M\u00b3/M"),
    STANDARD_CUBIC_FEET_PER_MINUTE("SCFM"),
    STANDARD_CUBIC_METERS_PER_HOUR("SM\u00b3/H"),
    STANDARD_CUBIC_METERS_PER_SECOND("SM\u00b3/S"),
    GALLONS_PER_DAY("gal/day"),
    GALLONS_PER_HOUR("gph"),
    GALLONS_PER_MINUTE("gpm"),
    LITERS_PER_HOUR("l/hour"),
    LITERS_PER_MINUTE("l/min"),
    LITERS_PER_SECOND("l/s"),

    //temperature units
    DEGREES_CELSIUS("\u00B0C"),
    DEGREES_FAHRENHEIT("\u00B0F"),
    DEGREES_KELVIN("K"),
    DEGREES_RANKINE("R"),
    WETBULB_DEGREES_CELSIUS("WB\u00b0C"),
    WETBULB_DEGREES_FAHRENHEIT("WB\u00b0F"),
    DEWPOINT_DEGREES_CELSIUS("DP\u00b0C"),
    DEWPOINT_DEGREES_FAHRENHEIT("DP\u00b0F"),

    PERCENT_RELATIVE_HUMIDITY("%RH"),

    //pressure units
    INCHES_OF_WATER("in WC"),
    FEET_OF_WATER("ft WC"),
    POUNDS_FORCE_PER_SQUARE_INCH("PSI"),
    OUNCES_PER_SQUARE_INCH("ozSI"),
    INCHES_OF_MERCURY("in Hg"),
    CENTIMETERS_OF_WATER("cm WC"),
    MILLIMETERS_OF_WATER("mm WC"),
    MILLIMETERS_OF_MERCURY("mm Hg"),
    KILOPASCALS("kPa"),
    HECTOPASCAL("hPA"),
    PASCALS("Pa"),
    MILLIBARS("mBar"), //millibars

    //length units
    CENTIMETERS("cm"),
    MILLIMETERS("mm"),
    METERS("m"),
    INCHES("in"),
    FEET("ft"),

    //density units
    POUNDS_MASS_PER_CUBIC_FOOT("lbm/ft\u00b3"),
    KILOGRAMS_PER_CUBIC_METER("kg/m\u00b3"),

    //Battery
    BATTERY("Battery"),

    /**
     * UNKNOWN and NONE share the empty label, so lookup("") returns UNKNOWN, which is declared
     * first.
     */
    UNKNOWN(""),
    NONE("");

    /**
     * Stripped by convertEngUnits before the rest is treated as an enum name.
     */
    public final static String RAW_UNITS_PREFIX = "ENGUNIT_";
    private final String _value;

    UHHUnits(String val) {
        _value = val;
    }

    /**
     * Returns the label, not the constant name, so safeValueOf needs name() while lookup needs
     * toString().
     */
    public String toString() {
        return _value;
    }

    /**
     * Each getter builds a new array per call; this group also holds the volume-flow constants and
     * leaves out KNOTS, KILOMETRES_PER_HOUR, MILES_PER_HOUR and METERS_PER_HOUR.
     */
    public static UHHUnits[] getVelocityUnits() {
        return new UHHUnits[]
                {FEET_PER_SECOND, FEET_PER_MINUTE, METERS_PER_SECOND, CUBIC_FEET_PER_MINUTE,
                        CUBIC_METERS_PER_HOUR, CUBIC_METERS_PER_SECOND, CUBIC_METERS_PER_MINUTE};
    }

    public static UHHUnits[] getTemperatureUnits() {
        return new UHHUnits[]
                {DEGREES_CELSIUS, DEGREES_FAHRENHEIT};
    }

    public static UHHUnits[] getHumidityUnits() {
        return new UHHUnits[]
                {WETBULB_DEGREES_CELSIUS, WETBULB_DEGREES_FAHRENHEIT, DEWPOINT_DEGREES_CELSIUS, DEWPOINT_DEGREES_FAHRENHEIT};
    }

    /**
     * Omits MILLIMETERS_OF_MERCURY, KILOPASCALS and HECTOPASCAL.
     */
    public static UHHUnits[] getPressureUnits() {
        return new UHHUnits[]
                {INCHES_OF_WATER, FEET_OF_WATER, POUNDS_FORCE_PER_SQUARE_INCH, OUNCES_PER_SQUARE_INCH, INCHES_OF_MERCURY, CENTIMETERS_OF_WATER, MILLIMETERS_OF_WATER, PASCALS, MILLIBARS};
    }

    /**
     * MILLIMETERS is not part of this group.
     */
    public static UHHUnits[] getLengthUnits() {
        return new UHHUnits[]
                {CENTIMETERS, METERS, INCHES, FEET};
    }

    public static UHHUnits[] getDensityUnits() {
        return new UHHUnits[]
                {POUNDS_MASS_PER_CUBIC_FOOT, KILOGRAMS_PER_CUBIC_METER};
    }

    /**
     * Returns the appropriate enum from a string passed in, if an enum doesn't exist corresponding to the string, defaults to UNKNOWN, never throws an exception.
     */
    public static UHHUnits safeValueOf(String op) {
        UHHUnits ou;
        try {
            // valueOf throws for a null or unmatched name, and the catch maps both to UNKNOWN;
            // matching is case-sensitive, so "fpm" gives UNKNOWN.
            ou = UHHUnits.valueOf(op);
        } catch (Exception e) {
            ou = UNKNOWN;
        }
        return ou;
    }

    public static UHHUnits lookup(String unitString) {
        // Scans in declaration order and returns the first exact, case-sensitive label match; a
        // null string matches nothing.
        for (UHHUnits u : UHHUnits.values()) {
            if (u._value.equals(unitString))
                return u;
        }
        return UNKNOWN;
    }

    /**
     * Strips the raw units prefix and maps the rest to a unit, returning UNKNOWN when there is no match.
     */
    public static UHHUnits convertEngUnits(String op) {
        // The prefix is removed by length without checking that it is present, and a shorter
        // string throws. "ENGUNIT_feet_per_minute" becomes FEET_PER_MINUTE; Locale.ROOT keeps
        // upper-casing independent of the default locale.
        op = op.substring(RAW_UNITS_PREFIX.length());
        return UHHUnits.safeValueOf(op.toUpperCase(Locale.ROOT));
    }
}
