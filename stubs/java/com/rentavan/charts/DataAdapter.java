// Stand-in for the chart renderer's data adapter: a plain list of the points given to it.
package com.rentavan.charts;

import java.util.ArrayList;

public class DataAdapter<Tx, Ty> extends ArrayList<Data<Tx, Ty>> {

    /** The stand-in draws nothing, so there is no chart to tell about new data. */
    protected void fireUpdateHandler() { }
}
