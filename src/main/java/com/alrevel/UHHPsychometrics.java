/*
 * Psychrometric calculations: saturation vapor pressure, humid air density, relative humidity from
 * a pair of temperatures, dew point and wet bulb. Public entry points convert temperatures to
 * Celsius and pressure to millibars, call a private Celsius routine and convert the result back to
 * the caller's unit. Wet bulb comes from a fixed-step iteration whose progress lives in a
 * caller-supplied WetBulbState, so repeated calls with the same inputs keep refining one estimate.
 */
package com.alrevel;

@SuppressWarnings({"unused"})
public class UHHPsychometrics {
    private UHHPsychometrics() {
    }

    // Magnus approximation of saturation vapor pressure (MBar)
    public static float CalcVaporPressure(float temp) {
        double dBT = temp;
        // At 0 °C the exponent is 0, giving 6.1078 mBar.
        return (float) (6.1078 * Math.pow(10.0, (7.5 * dBT) / (dBT + 237.7)));
    }

    // Calculate Humid Air Density [kg/m^3]
    public static float CalcHumidAirDensity(float dryBulb, float relHumidity, float barPressure) {
        // Multiplying by 100 turns millibars into pascals, so barPressure is expected in
        // millibars. Density is ((P − pv)·ma + pv·mw)/(ug·T): 20 °C, 0 %RH and 1013.25 mBar give
        // 101325×0.028964/(293.15×8.314) ≈ 1.204.
        double vaporPressure = CalcVaporPressure(dryBulb) * 100;
        double vaporPress = (relHumidity / 100.0f) * vaporPressure;
        double barPress = barPressure * 100;
        double mw = 0.018015999346971512;
        double ma = 0.028963999822735786;
        double ug = 8.314000129699707;
        double dBT = dryBulb;
        double airDensity = (((barPress - vaporPress) * ma) + (vaporPress * mw)) / ((dBT + 273.15) * ug);
        return (float) airDensity;
    }

    public static float CalcRelativeHumidity(float temp1, float temp2, final UHHUnits tempUnits, float pres, final UHHUnits presUnits) {
        double t1 = UHHUnitConverter.convertTemperature(temp1, tempUnits, UHHUnits.DEGREES_CELSIUS);
        double t2 = UHHUnitConverter.convertTemperature(temp2, tempUnits, UHHUnits.DEGREES_CELSIUS);
        double pressure = UHHUnitConverter.convertPressure(pres, presUnits, UHHUnits.MILLIBARS);
        return (float) CalcRelativeHumidityC(t1, t2, pressure);
    }

    private static double CalcRelativeHumidityC(double temp1, double temp2, double pres) {
        double rh = 0.0, mb1 = 0.0, mb2 = 0.0;

        // Each intermediate is cast to float, so the result carries only float precision.
        mb1 = (float) (6.112 * Math.pow(Math.E, (17.67 * temp1) / (temp1 + 243.5)));
        mb2 = (float) (6.112 * Math.pow(Math.E, (17.67 * temp2) / (temp2 + 243.5)));
        // Subtracts a term that grows with pressure and with the gap temp1 − temp2; equal
        // temperatures give exactly 100 %, and a large gap can push the result below 0.
        mb2 = (float) (mb2 - (pres * (temp1 - temp2) * 0.00066 * (1 + (0.00115 * temp2))));
        rh = (float) mb2 / (float) mb1 * 100.0f;

        return rh;
    }

    public static float calcDewPoint(float relHumidity, float tempVal, final UHHUnits unit) {
        double tempValCelsius = UHHUnitConverter.convertTemperature(tempVal, unit, UHHUnits.DEGREES_CELSIUS);
        return UHHUnitConverter.convertTemperature((float) calcDewPointC(relHumidity, tempValCelsius), UHHUnits.DEGREES_CELSIUS, unit);
    }

    private static double calcDewPointC(double relHumidity, double tempVal) {
        // Clamping to 1 % keeps Math.log away from log(0), which is −Infinity; values above 100
        // are not clamped.
        if (relHumidity < 1.0)
            relHumidity = 1.0;
        double TpConst;
        double b;
        // Below 0 °C a second pair of constants is used.
        TpConst = tempVal < 0 ? 272.62 : 243.12;
        b = tempVal < 0 ? 22.46 : 17.62;

        // At 100 % the log term is 0 and the formula returns tempVal itself as the dew point.
        double alpha = Math.log(relHumidity / 100) + ((b * tempVal) / (tempVal + TpConst));
        double DewPoint = (TpConst * alpha) / (b - alpha);
        return DewPoint;
    }

    /*************************************************************\
     * WetBulb state
     * NOTE: the starting conditions from the last call to WetBulb are saved so that
     * repeated calls with the same starting conditions continue the iteration
     */
    public static class WetBulbState {
        /**
         * Starting values of MAX_VALUE make the first call initialise; twb carries the Celsius
         * estimate from one call to the next.
         */
        double pw = 0, starting_temp = Double.MAX_VALUE, starting_RH = Double.MAX_VALUE, twb = 0;
    }

    public static float calcWebBulb(float relHumidity, float tempVal, final UHHUnits tUnit, WetBulbState worksp) {
        double tempValCelsius = UHHUnitConverter.convertTemperature(tempVal, tUnit, UHHUnits.DEGREES_CELSIUS);
        return UHHUnitConverter.convertTemperature((float) calcWetBulbC(relHumidity, tempValCelsius, worksp), UHHUnits.DEGREES_CELSIUS, tUnit);
    }

    private static double calcWetBulbC(double starting_RH, double starting_temp, WetBulbState worksp) {
        double t;
        double tF;
        double pw;

        // Exact double comparison: any change in either input restarts from the dry-bulb
        // temperature, otherwise the saved estimate is continued.
        if (starting_temp != worksp.starting_temp || starting_RH != worksp.starting_RH) {
            //init state
            tF = UHHUnitConverter.convertTemperature((float) starting_temp, UHHUnits.DEGREES_CELSIUS, UHHUnits.DEGREES_FAHRENHEIT);
            // The Rankine temperature feeds a cubic exponential, with a different cubic below 32
            // °F; scaling by RH/100 gives the target vapor pressure pw.
            t = tF + 459.67;
            pw = 2.03602;
            if (tF < 32.0) {
                pw = pw * (float) Math.exp(-74.6642974 + 0.303792022 * t + -0.000432319272 * Math.pow(t, 2) + 2.30399178e-07 * Math.pow(t, 3));
            } else {
                pw = pw * (float) Math.exp(-56.105401 + 0.205357341 * t + -0.000250794276 * Math.pow(t, 2) + 1.12256115e-07 * Math.pow(t, 3));
            }
            pw = pw * (starting_RH / 100.0);

            //store state & updates
            worksp.pw = pw;
            worksp.starting_RH = starting_RH;
            worksp.starting_temp = starting_temp;
            worksp.twb = starting_temp;
        }

        int i = 0;
        double pa;
        double td;
        double tdF;
        double dp;

        // Iteratively refine the wet bulb temperature estimate
        for (i = 0; i < 20; i++) {
            tdF = UHHUnitConverter.convertTemperature((float) worksp.twb, UHHUnits.DEGREES_CELSIUS, UHHUnits.DEGREES_FAHRENHEIT);
            td = tdF + 459.67f;

            pa = 2.03602;
            if (tdF < 32.0) {
                pa = pa * (float) Math.exp(-74.6642974 + 0.303792022 * td + -0.000432319272 * Math.pow(td, 2) + 2.30399178e-07 * Math.pow(td, 3));
            } else {
                pa = pa * (float) Math.exp(-56.105401 + 0.205357341 * td + -0.000250794276 * Math.pow(td, 2) + 1.12256115e-07 * Math.pow(td, 3));
            }

            dp = (pa - worksp.pw) / (2.26e-05 * worksp.twb + 0.01977);
            worksp.twb = worksp.twb - (dp - (starting_temp - worksp.twb)) / 4.0;
        }

        return worksp.twb;
    }
}
