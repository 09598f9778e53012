/*
 * Tests the static converter and unit tables. Each case converts a value between two units and
 * compares it with a hand-worked figure within a small delta. The last test checks lookup by
 * display label and by engine name.
 */
package com.alrevel;

import static com.alrevel.UHHUnits.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Conversions against hand-computed values from the converter's own factors. */
public class UHHUnitConverterTest {

    @Test
    public void temperatureShiftsBeforeAndAfterScaling() {
        // 68 F less 32 is 36, and 36 over 1.8 gives 20 C; the next cases go the other way and
        // through Kelvin's 273.15 offset.
        assertEquals(20f, UHHUnitConverter.convertTemperature(68f, DEGREES_FAHRENHEIT, DEGREES_CELSIUS), 1e-4);
        assertEquals(212f, UHHUnitConverter.convertTemperature(100f, DEGREES_CELSIUS, DEGREES_FAHRENHEIT), 1e-4);
        assertEquals(273.15f, UHHUnitConverter.convertTemperature(0f, DEGREES_CELSIUS, DEGREES_KELVIN), 1e-4);
        assertEquals(26.85f, UHHUnitConverter.convertTemperature(300f, DEGREES_KELVIN, DEGREES_CELSIUS), 1e-4);
    }

    @Test
    public void velocityGoesThroughMetresPerSecond() {
        // 1000 / (3.2808 * 60) = 5.08006 m/s; * 3.6 = 18.2882 km/h
        assertEquals(5.08006f, UHHUnitConverter.convertVelocity(1000f, FEET_PER_MINUTE, METERS_PER_SECOND), 1e-4);
        assertEquals(18.2882f, UHHUnitConverter.convertVelocity(1000f, FEET_PER_MINUTE, KILOMETRES_PER_HOUR), 1e-3);
        // The reverse path: 10 m/s * 3.2808 * 60 = 1968.48 FPM.
        assertEquals(1968.48f, UHHUnitConverter.convertVelocity(10f, METERS_PER_SECOND, FEET_PER_MINUTE), 1e-2);
    }

    @Test
    public void volumeFlowGoesThroughCubicMetresPerSecond() {
        // 1000 / 2118.88 * 1000 = 471.947 l/s
        assertEquals(471.947f, UHHUnitConverter.convertVolumeFlow(1000f, CUBIC_FEET_PER_MINUTE, LITERS_PER_SECOND), 1e-2);
        // 1 m3/s times 3600 seconds per hour gives 3600 m3/h.
        assertEquals(3600f, UHHUnitConverter.convertVolumeFlow(1f, CUBIC_METERS_PER_SECOND, CUBIC_METERS_PER_HOUR), 1e-3);
        // 100 l/s is 0.1 m3/s, so the expected 1585.032 GPM means 15850.32 GPM per m3/s.
        assertEquals(1585.032f, UHHUnitConverter.convertVolumeFlow(100f, LITERS_PER_SECOND, GALLONS_PER_MINUTE), 1e-2);
    }

    @Test
    public void pressureGoesThroughPascals() {
        // 2 * 249.082 / 9.80638 = 50.800 mm WC; 6894.757 / 249.082 = 27.6807 in WC
        assertEquals(50.800f, UHHUnitConverter.convertPressure(2f, INCHES_OF_WATER, MILLIMETERS_OF_WATER), 1e-3);
        assertEquals(27.6807f, UHHUnitConverter.convertPressure(1f, POUNDS_FORCE_PER_SQUARE_INCH, INCHES_OF_WATER), 1e-3);
        // 10 kPa is 10000 Pa; an expected 2.953 in Hg means about 3386.4 Pa per in Hg.
        assertEquals(2.95300f, UHHUnitConverter.convertPressure(10f, KILOPASCALS, INCHES_OF_MERCURY), 1e-4);
    }

    @Test
    public void lengthGoesThroughMetres() {
        // 12 / 39.37 * 100 = 30.4801 cm; 1 / 3.2808 * 1000 = 304.804 mm
        assertEquals(30.4801f, UHHUnitConverter.convertLength(12f, INCHES, CENTIMETERS), 1e-3);
        assertEquals(304.804f, UHHUnitConverter.convertLength(1f, FEET, MILLIMETERS), 1e-2);
        // 2 m * 3.2808 = 6.5616 ft.
        assertEquals(6.5616f, UHHUnitConverter.convertLength(2f, METERS, FEET), 1e-4);
    }

    @Test
    public void precisionRoundsReadingsScaledPastTheIntRange() {
        // 5 m3/s in gallons per day, two decimals: about 1.14e10 once scaled by 100
        float gallonsPerDay = UHHUnitConverter.convertVolumeFlow(5f, CUBIC_METERS_PER_SECOND, GALLONS_PER_DAY);
        // Before scaling, the reading is about 1.14e8, where adjacent floats lie 8 apart. A delta
        // of 1 therefore asks for the identical float back, with no value limited to the int range
        // of 2147483647.
        assertEquals(gallonsPerDay, UHHUnitConverter.formatPrecision(gallonsPerDay, 2), 1f);
    }

    @Test
    public void unitsAreFoundByLabelAndByRawEngineName() {
        assertEquals(CUBIC_FEET_PER_MINUTE, UHHUnits.lookup("CFM"));
        assertEquals(DEGREES_FAHRENHEIT, UHHUnits.lookup("\u00B0F"));
        // A label not in the table yields UNKNOWN, not null or an exception.
        assertEquals(UNKNOWN, UHHUnits.lookup("furlongs"));
        // Engine names carry the ENGUNIT_ prefix and lower-case words joined by underscores; an
        // unknown name also maps to UNKNOWN.
        assertEquals(PASCALS, UHHUnits.convertEngUnits("ENGUNIT_pascals"));
        assertEquals(INCHES_OF_WATER, UHHUnits.convertEngUnits("ENGUNIT_inches_of_water"));
        assertEquals(UNKNOWN, UHHUnits.convertEngUnits("ENGUNIT_parsecs"));
    }
}
