package com.alrevel.mobilemeter.metermode;

import com.rentavan.charts.Data;
import com.rentavan.charts.DataAdapter;

/**
 * The Sensor Graph Fragment Adapter
 * <p> 
 * A DataAdapter that fires its update handler every time a data point
 * is added, so the chart is redrawn with the new data.
 */
public class SensorGraphFragmentAdapter<Tx,Ty> extends
        DataAdapter<Tx,Ty> {
	
	public SensorGraphFragmentAdapter()
	{
		super();
	} // End SensorGraphFragmentAdapter() constructor
	
	
    @Override
    public boolean add(Data<Tx,Ty> item)
    {
		// The update handler is fired after each add so the chart picks up the new point. The
		// result of super.add is returned.
		boolean added = super.add( item );
    	fireUpdateHandler();
		return added;
	} // end method add()
} // End SensorGraphFragmentAdapter class
