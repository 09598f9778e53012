/*
 * Named k-factor presets, each with a display name and a multiplier. For MANUAL, Barometer ignores
 * this multiplier and uses its own manual value.
 */
package com.alrevel.uhhinterface;

public enum KFactor
{
    FOIL("Foil",        0.81f),
    GRID("Grid",        0.84f),
    HOOD("Hood",        0.81f),
    PITOT("Pitot",       0.9f),
    STRAIGHT_PITOT("Straight Pitot", 0.81f),
    STATTIP("Stat tip", 1.0f),
    MANUAL("Manual",    1.0f),        
    
    ;

    private String _name;
    private float _value;

    KFactor(String name, float kf)
    {
        _name = name;
        _value = kf;
    }
    
    public float getValue() {
    	return _value;
    }

    @Override
    public String toString()
    {
        return _name;
    }
}
