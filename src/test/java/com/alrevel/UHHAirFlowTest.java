package com.alrevel;

import static com.alrevel.UHHUnits.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Air-flow and psychrometric results against values worked out by hand from the code's formulas. */
public class UHHAirFlowTest {

    @Test
    public void volumeFlowIsAreaTimesVelocityForEachDuctShape() {
        // 12 in round: pi * 0.3048006^2 / 4 m^2 * 5.080062 m/s * 2118.88 = 785.41 CFM
        assertEquals(785.41f, UHHAirFlow.calcVolumeFlow(CUBIC_FEET_PER_MINUTE, 1000f, FEET_PER_MINUTE,
                UHHDuctType.CIRCLE, INCHES, 12f), 0.05f);
        // 24 x 12 in (2 ft^2) at 500 FPM: 1000.02 CFM
        assertEquals(1000.02f, UHHAirFlow.calcVolumeFlow(CUBIC_FEET_PER_MINUTE, 500f, FEET_PER_MINUTE,
                UHHDuctType.RECTANGLE, INCHES, 24f, 12f), 0.05f);
        // 20 x 10 in oval: a 10 in circle plus a 10 x 10 in rectangle = 178.54 in^2, at 1000 FPM: 1239.88 CFM
        assertEquals(1239.88f, UHHAirFlow.calcVolumeFlow(CUBIC_FEET_PER_MINUTE, 1000f, FEET_PER_MINUTE,
                UHHDuctType.OVAL, INCHES, 20f, 10f), 0.05f);
    }

    @Test
    public void velocityFromVelocityPressureKeepsTheSign() {
        // 4004.4 * sqrt(0.25) = 2002.2; a negative pressure gives a negative velocity, not NaN
        assertEquals(2002.2f, UHHAirFlow.calcVelocityFPM(0.25f, INCHES_OF_WATER, 1f, 1f), 0.01f);
        assertEquals(-2002.2f, UHHAirFlow.calcVelocityFPM(-0.25f, INCHES_OF_WATER, 1f, 1f), 0.01f);
        // 62.2705 Pa is 0.25 in WC; at density 0.25, sqrt(0.25 / 0.25) = 1, so coefficient 0.9 gives 0.9 * 4004.4 = 3603.96
        assertEquals(3603.96f, UHHAirFlow.calcVelocityFPM(62.2705f, PASCALS, 0.9f, 0.25f), 0.05f);
    }

    @Test
    public void hoodFlowAndDensityCorrections() {
        // polynomial 2p + 1 at p = 0.5 gives 2 FPM; 2 * 60 * sqrt(0.5 * 334.832 / (70 * 0.0624)) = 742.91
        assertEquals(742.91f, UHHAirFlow.CalcHoodAirFlow(0.5f, 70f, new double[]{2, 1}), 0.01f);
        // 1000 * (25 + 273) / 294.1 * 760 / 700 = 1100.11
        assertEquals(1100.11f, UHHAirFlow.CalcActualDryVelocity(1000f, 25f, 700f), 0.01f);
    }

    @Test
    public void psychrometrics() {
        // 6.1078 * 10^(7.5 * 20 / 257.7) = 23.332 mBar
        assertEquals(23.332f, UHHPsychometrics.CalcVaporPressure(20f), 1e-3);
        // dry air at 20 C and 1013.25 mBar: 101325 * 0.028964 / (293.15 * 8.314) = 1.2041 kg/m^3
        assertEquals(1.2041f, UHHPsychometrics.CalcHumidAirDensity(20f, 0f, 1013.25f), 1e-4);
        // Magnus dew point of 50 %RH at 20 C: 9.255 C; the Fahrenheit call converts in and out (48.66 F)
        assertEquals(9.255f, UHHPsychometrics.calcDewPoint(50f, 20f, DEGREES_CELSIUS), 1e-3);
        assertEquals(48.659f, UHHPsychometrics.calcDewPoint(50f, 68f, DEGREES_FAHRENHEIT), 1e-2);
        // below 0 C the ice constants 22.46 / 272.62 apply: 60 %RH at -10 C gives -15.631 C
        assertEquals(-15.631f, UHHPsychometrics.calcDewPoint(60f, -10f, DEGREES_CELSIUS), 1e-2);
        // psychrometer equation, dry 20 C, wet 15 C, 1013.25 mBar: 58.36 %RH
        assertEquals(58.36f, UHHPsychometrics.CalcRelativeHumidity(20f, 15f, DEGREES_CELSIUS, 1013.25f, MILLIBARS), 0.01f);
        // saturated air: wet bulb equals dry bulb; 50 %RH at 20 C settles at 13.88 C (chart: about 13.7)
        assertEquals(20f, UHHPsychometrics.calcWebBulb(100f, 20f, DEGREES_CELSIUS, new UHHPsychometrics.WetBulbState()), 0.01f);
        assertEquals(13.88f, UHHPsychometrics.calcWebBulb(50f, 20f, DEGREES_CELSIUS, new UHHPsychometrics.WetBulbState()), 0.02f);
    }
}
