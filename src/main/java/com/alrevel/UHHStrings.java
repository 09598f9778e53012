package com.alrevel;

/**
 * Standard names. The sensortype_ fields are looked up by reflection as "sensortype_" plus the
 * lower-cased sensor type (Sensor.getGlobalType), so each holds the type name the app compares.
 */
public class UHHStrings {
    public static final String sensortype_anemometer = "Anemometer";
    public static final String sensortype_pressure = "Pressure";
    public static final String sensortype_barometer = "Barometer";
    public static final String sensortype_temperature = "Temperature";
    public static final String sensortype_humidity = "Humidity";
    public static final String sensortype_volumeairflow = "VolumeAirFlow";
    public static final String sensortype_switch = "Switch";
    public static final String sensortype_battery = "Battery";

    /**
     * The probe type shown under the client's OEM string. No OEM renames a type, so the type comes
     * back as the probe reported it.
     */
    public static String resolveOEMProbeType(String oemString, String probeType) {
        return probeType;
    }
}
