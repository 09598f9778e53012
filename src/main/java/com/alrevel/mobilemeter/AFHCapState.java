/*
 * Pairs each cap state with a display label returned by toString and a boolean returned by
 * getBooleanCapState, so ON maps to On and true.
 */
package com.alrevel.mobilemeter;

public enum AFHCapState
{
    ON("On", true),
    OFF("Off", false);

    private String mCapState;
    private boolean mCapStateBoolean;



    AFHCapState(String captype, boolean value)
    {
        mCapState = captype;
        mCapStateBoolean = value;
    }

    public boolean getBooleanCapState()
    {
        return mCapStateBoolean;
    }

    @Override
    public String toString()
    {
        return mCapState;
    }
}
