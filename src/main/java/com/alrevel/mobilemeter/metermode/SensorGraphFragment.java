package com.alrevel.mobilemeter.metermode;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;

/**
 * The Sensor Graph Fragment
 * <p>
 * This fragment contains the sensor graphs, for
 * displaying the data fed in from the active probe.
 *
 */

public class SensorGraphFragment extends SensorPageFragment implements Probe.ProbeListener
{
	private static final String TAG = "SensorGraphFragment";
	private static final int DP_DIVISOR = 160;

	private Activity                    mActivity;
	private ListView                    mListView;
	private SensorGraphChartListAdapter mChartListAdapter;

	private DisplayMetrics mDm;
	private double         mDensity;

	/**
	 * Shared by all instances and measured only while both are still 0. Here they are only logged.
	 */
	private static double mX = 0;
	private static double mY = 0;

	public SensorGraphFragment()
	{
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set up
		VelletiaActivity.logTrackingMessage( "[SensorGraphFragment] [onCreate]" );
		mDm = getResources().getDisplayMetrics();
		// For example, density 2.0 gives 320 pixels per inch.
		mDensity = DP_DIVISOR * mDm.density;    // Assumes that 'xdpi' and 'ydpi' are the same value.

		// Determine the screen size in inches once
		if ( mX == 0 && mY == 0 )
		{
			mX = ( ( double ) mDm.widthPixels ) / mDensity;
			mY = ( ( double ) mDm.heightPixels ) / mDensity;

			Log.i(TAG, "Made x: " + mX );
			Log.i(TAG, "Made y: " + mY );
		}

		mActivity = getActivity();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Set up View
		VelletiaActivity.logTrackingMessage( "[SensorGraphFragment] [onCreateView]" );
		View v = inflater.inflate( R.layout.sensor_list_graph_layout, container, false );
		mListView = (ListView) v.findViewById( R.id.lv_sensor_list_graph_chart_list );

		// Every new view gets a fresh adapter, so its charts and its time origin start over each
		// time onCreateView runs.
		mChartListAdapter = new SensorGraphChartListAdapter( getActivity(), mProbe );
		mListView.setAdapter( mChartListAdapter );

		// Update log control views
		super.setupLogViews( v );

		return v;
	}

	/**
	 * Called when data change notification is received from probe
	 * <p>
	 * Updates the charts with the new data value
	 */
	@Override
	public void onDataChange( Sensor sensor )
	{
		// The base class handles the reading first. Then the matching chart, if its view has been
		// built, gets the new point.
		super.onDataChange( sensor );
		mChartListAdapter.dataChanged( sensor );
	}

	/**
	 * Called when the probe info changes
	 */
	@Override
	public void onInfoChange( Probe probe )
	{
		super.onInfoChange( probe );
	}

	/**
	 * Called when the probe sends an unsolicited event
	 */
	@Override
	public void onUnsolicitedEvent( Probe probe, String eventName, String eventDesc )
	{
		super.onUnsolicitedEvent( probe, eventName, eventDesc );
	}

	/**
	 * Called when the probe times out
	 */
	@Override
	public void onTimeout( Probe probe )
	{
		super.onTimeout( probe );
	}

	/**
	 * Shows the pan/zoom item only while the graph is on
	 */
	@Override
	public void onPrepareOptionsMenu( Menu menu )
	{
		// Visibility is worked out again each time the menu is prepared, so it follows the
		// activity's graph state.
		menu.findItem( R.id.sensors_graph_pan_zoom ).setVisible( ( ( VelletiaActivity ) mActivity ).isGraphOn() );

		super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Called to create the options menu
	 */
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		super.onCreateOptionsMenu( menu, inflater );
	}

	/**
	 * Called to handle menu selection
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
			// Toggles pan/zoom on all charts built so far.
			case R.id.sensors_graph_pan_zoom:
				mChartListAdapter.panZoomToggle();
				break;
		}

		return true;
	}
}
