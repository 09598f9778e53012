/*
 * Lists the four ways a sensor page can be shown, each tied to the string resource id that
 * getStringId returns for its label.
 */
package com.alrevel.mobilemeter.metermode;

import com.alrevel.airflowhood.R;

public enum ViewingMode
{
    GAUGE(R.string.sensor_viewing_mode_guage),
    GRAPH(R.string.sensor_viewing_mode_graph),
    LIST(R.string.sensor_viewing_mode_list),
    CONNECTING(R.string.sensor_viewing_mode_connect)
    ;

    private int resourceId;

    ViewingMode(int resId)
    {
        resourceId = resId;
    }

    public int getStringId()
    {
        return resourceId;
    }
}
