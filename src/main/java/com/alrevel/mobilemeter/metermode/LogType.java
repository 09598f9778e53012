/*
 * Two log types, manual and duration, each pairing a display label given by toString with a view
 * id taken from R.id.
 */
package com.alrevel.mobilemeter.metermode;

import com.alrevel.airflowhood.R;

/**
 *
 * Purpose : Enum for storing log types
 */
public enum LogType {


    MANUAL("Manual", R.id.stop_manual),
    DURATION("Duration", R.id.stop_duration);

    private String mLogTypeString;
    private int mLogTypeIndex;

    LogType(String logTypeString, int logTypeIndex){
        mLogTypeString = logTypeString;
        mLogTypeIndex = logTypeIndex;
    }

    public String toString(){
        return mLogTypeString;
    }

    /**
     * Returns that R.id view id, not an ordinal position.
     */
    public int getLogTypeIndex(){
        return mLogTypeIndex;
    }

}
