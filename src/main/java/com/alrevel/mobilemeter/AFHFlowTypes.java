/*
 * Ties each flow type to its display label and to the radio button id used for it on the
 * preferences screen.
 */
package com.alrevel.mobilemeter;

import com.alrevel.airflowhood.R;

public enum AFHFlowTypes
{
    REGISTER("Register", R.id.preferences_afh_flow_type_register_radio),
    RETURN("Return", R.id.preferences_afh_flow_type_return_radio);

    private String mFlowType;
    private int mAFHFlowTypeResId;

    AFHFlowTypes(String flowTypeString, int resId)
    {
        mFlowType = flowTypeString;
        mAFHFlowTypeResId = resId;
    }

    public int getAFHFlowTypeResourceId()
    {
        return mAFHFlowTypeResId;
    }

    @Override
    public String toString()
    {
        return mFlowType;
    }

    /**
     * Matches the label exactly and case-sensitively, so Return gives RETURN, while null or any
     * other text gives null.
     */
    public static AFHFlowTypes fromString(String flowType)
    {
        for(AFHFlowTypes type : AFHFlowTypes.values())
        {
            if(type.toString().equals(flowType))
                return type;
        }
        return null;
    }
}
