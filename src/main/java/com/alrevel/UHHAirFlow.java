/*
 * Static formulas for duct and hood air flow: volume flow from velocity and duct size, velocity
 * from velocity pressure, scaling of standard velocity to actual temperature, pressure and
 * humidity, and standard flow from actual flow through air density. Volume flow converts every
 * input to metres and metres per second, multiplies area by velocity, then converts to the
 * requested unit; the other corrections draw on UHHPsychometrics and CalcPolynomialExpansion.
 */
package com.alrevel;

public class UHHAirFlow {
    private UHHAirFlow() {
    }

    /**
     * @see calcVolumeFlow
     */
    @Deprecated
    public static float calcVolFlow(UHHUnits toVolumeUnit, float velocity, UHHUnits velUnit, UHHDuctType ductType, UHHUnits dimUnit, float... dimensions) {
        // Forwards every argument unchanged, so both names give identical results.
        return calcVolumeFlow(toVolumeUnit, velocity, velUnit, ductType, dimUnit, dimensions);
    }

    /**
     * @param toVolumeUnit The unit to which to convert. <i>e.g.</i> CFM.
     * @param velocity     The amount of velocity in <i>velUnit</i>.
     * @param velUnit      The unit of velocity.
     * @param ductType     The duct type specified by dimensions.
     * @param dimUnit      The unit of all dimensions.
     * @param dimensions   For Rect: Length, Width<br>
     *                     For Oval: Major Axis, Minor Axis<br>
     *                     For Circle: Diameter<br>
     * @return The volume flow, in toVolumeUnit
     */
    public static float calcVolumeFlow(UHHUnits toVolumeUnit, float velocity, UHHUnits velUnit, UHHDuctType ductType, UHHUnits dimUnit, float... dimensions) {
        float velocityMS = UHHUnitConverter.convertVelocity(velocity, velUnit, UHHUnits.METERS_PER_SECOND);
        // An empty dimensions array yields 0 instead of an index error; the velocity conversion
        // above has already run by then.
        if (dimensions.length <= 0)
            return 0.0f;
        float ductDimension1MS = UHHUnitConverter.convertLength(dimensions[0], dimUnit, UHHUnits.METERS);
        float ductDimension2MS;
        // With one dimension the second copies the first, so OVAL and RECTANGLE get equal sides;
        // values after the second are ignored.
        if (dimensions.length == 1)
            ductDimension2MS = ductDimension1MS;
        else
            ductDimension2MS = UHHUnitConverter.convertLength(dimensions[1], dimUnit, UHHUnits.METERS);
        // Stays 0 for a duct type without a case below, which makes the returned flow 0.
        float areaMeters = 0.0f;
        switch (ductType) {
            case CIRCLE:
                areaMeters = UHHArea.calcAreaCircle(ductDimension1MS);
                break;
            case OVAL:
                areaMeters = UHHArea.calcAreaOval(ductDimension2MS, ductDimension1MS);
                break;
            case RECTANGLE:
                areaMeters = UHHArea.calcAreaRectangle(ductDimension2MS, ductDimension1MS);
                break;
        }
        // Square metres times metres per second gives cubic metres per second: 0.1 m² at 5 m/s is
        // 0.5 m³/s.
        float volumeFlowMS = areaMeters * velocityMS;
        return UHHUnitConverter.convertVolumeFlow(volumeFlowMS, UHHUnits.CUBIC_METERS_PER_SECOND, toVolumeUnit);
    }

    /**
     * The pressure is converted to inches of water whatever unit it arrives in. Signum times the
     * root of the absolute value keeps the sign of a negative pressure instead of producing NaN; 1
     * in WC, coefficient 1 and density 1 give 4004.4 FPM.
     */
    public static float calcVelocityFPM(float vpInWC, UHHUnits iVPUnit, float velCoeff, float airDensity) {
        float velocityFPM = 0;

        float vpUnit = UHHUnitConverter.convertPressure(vpInWC, iVPUnit, UHHUnits.INCHES_OF_WATER);
        velocityFPM = (float) ((4004.40f) * velCoeff * Math.signum(vpUnit) *
                Math.sqrt(Math.abs(vpUnit) / airDensity));

        return velocityFPM;
    }

    public static float CalcActualHumidVelocity(float stdFPM, float dryBulb, float dewPoint, float baroPress) {
        float actFPM;
        // Vapor pressure in mBar, converted to mmHg to match baroPress.
        float vaporPressure = UHHPsychometrics.CalcVaporPressure(dewPoint) * 0.750062f;

        // The 760/baroPress and baroPress factors cancel to 760/(baroPress − vaporPressure), so
        // more vapor raises the result; dryBulb 21.1, baroPress 760 and no vapor leave stdFPM
        // unchanged.
        actFPM = stdFPM * ((dryBulb + 273) / 294.1f) * (760 / baroPress) * baroPress / (baroPress - vaporPressure);

        return actFPM;
    }

    //MUST be in INCHES_OF_WATER
    public static float CalcStandardVelocity(float velPress) {
        float stdVelocity;
        // 0.25 in WC gives 4004.4 × 0.5 = 2002.2; a negative input gives NaN because no sign is
        // kept here.
        stdVelocity = (float) (4004.4 * Math.sqrt(velPress));
        return stdVelocity;
    }

    public static float CalcHoodAirFlow(float vp_static_press, float airTemp, double[] polyCoeffs) {
        //MUST be in INCHES_OF_WATER
        double cfm = 0.0f;
        double airTempF = airTemp;
        // The polynomial is evaluated at the signed pressure; airTemp enters the root term as
        // given, with no offset.
        double fpm = CalcPolynomialExpansion(vp_static_press, polyCoeffs);

        cfm = fpm * 60.0 * Math.signum(vp_static_press) * Math.sqrt((Math.abs(vp_static_press) * 334.83225415967996) / (airTempF * 0.0624));

        return (float) cfm;
    }

    @SuppressWarnings("unused")
    public static float CalcStandardCFMFromActualCFM(float actualCFM, float dryBulb, float relHumidity, float pressure) {
        float standardCFM;
        double actAirDensity, stdAirDensity = 1.199984;

        actAirDensity = UHHPsychometrics.CalcHumidAirDensity(dryBulb, relHumidity, pressure);
        // Scales by actual density over the fixed 1.199984 kg/m³: a density of 1.1 turns 100 into
        // about 91.67.
        standardCFM = (float) (actualCFM * (actAirDensity / stdAirDensity));

        return standardCFM;
    }

    /**
     * Horner evaluation, highest-order coefficient first, 0 for an empty array: {2, 3, 4} at 10
     * gives (2×10+3)×10+4 = 234.
     */
    public static double CalcPolynomialExpansion(double input, double[] coefficients) {
        double result = 0;
        if (coefficients.length == 1)
            result = coefficients[0];
        else if (coefficients.length > 1) {
            result = coefficients[0];
            for (int i = 1; i < coefficients.length; i++) {
                result = (result * input) + coefficients[i];
            }
        }
        return result;
    }

    public static float CalcActualDryVelocity(float stdVelocity, float dryBulb, float baroPress) {
        float actVelocity;

        // Same scaling as CalcActualHumidVelocity without the vapor term: dryBulb 21.1 and
        // baroPress 700 multiply by 760/700 ≈ 1.086.
        actVelocity = stdVelocity * ((dryBulb + 273) / 294.1f) * (760 / baroPress);

        return actVelocity;
    }
}
