package com.alrevel.uhhinterface;

public enum Functions
{
    // Psychometric functions. NOTE: When this is changed, update
    // getHumidityFunctions!!!
    RH("Relative Humidity"), WET_BULB("Wet Bulb"), DEW_POINT("Dew Point"),

    // Air Flow functions. NOTE: When this is changed, update
    // getAirflowFunctions!!!
    VELOCITY("Velocity"), VOLUME_FLOW("Volume Flow"), 
    // Pressure functions.
    PRESSURE("Pressure"),

    // Calculation Density functions.
    STANDARD("Standard"), ACTUAL("Actual"),

    // For sensors without functions
    NONE("n/a"),

    ;
    
    // The pressure functions for the UI.
    public static Functions[] getPressureFunctions()
    {
        // Includes both air flow functions as well as PRESSURE. Each call returns a new array.
        return new Functions[] { VELOCITY, VOLUME_FLOW, PRESSURE };
    } // getPressureFunctions

    // The air flow functions for the UI
    public static Functions[] getAirflowFunctions()
    {
        return new Functions[] { VELOCITY, VOLUME_FLOW };
    }

    // The humidity functions for the UI.
    public static Functions[] getHumidityFunctions()
    {
        return new Functions[] { RH, WET_BULB, DEW_POINT };
    }

    // The density functions for a volumetric flow reading.
    public static Functions[] getVolumeFlowDensityFunctions()
    {
        return new Functions[] { ACTUAL, STANDARD };
    }

    private String _id;

    Functions(String id)
    {
        _id = id;
    }

    /**
     * Returns the display label, e.g. "n/a" for NONE. Use name() for the constant's identifier.
     */
    @Override
    public String toString()
    {
        return _id;
    }
}
