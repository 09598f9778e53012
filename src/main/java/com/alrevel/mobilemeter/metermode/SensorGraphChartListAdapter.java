package com.alrevel.mobilemeter.metermode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.preferences.ProbePreferences;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.AxisTitleStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.GridlineStyle;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.Title;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Lists one chart per probe sensor, with the priority sensor first. Each chart shows the sensor's
 * recent converted readings against seconds since this adapter was created.
 */
public class SensorGraphChartListAdapter extends BaseAdapter
{
    // Constants
    private static final String TAG = "SensorGraphChartListAdapter";

    private static final int DP_DIVISOR = 160;
    private static final double CHART_SIZE_PERCENTAGE = 1.0;
    private static final double YAXIS_PADDING_PERCENTAGE = 0.1;

    /**
     * Screen size in inches, shared by every instance. 0 means not yet computed, so it is measured
     * once per process and not again after a rotation.
     */
    private static double mX = 0;
    private static double mY = 0;

    // Adapter fields
    private Context mContext;
    private Probe mProbe;
    private ArrayList<Sensor> mSensors;
    private Sensor mPrioritySensor;
    private HashMap<Sensor, LinkedList<Float>> mFIFOQueueHash;  // Recent readings of each sensor, newest first.

    // Time of adapter creation; the x value of each data point is the number of seconds since then.
    private long mStartTime;

    // Graph fields
    private HashMap<Sensor, ShinobiChart> mSensorsGraphCharts;
    private SensorGraphFragmentAdapter<Long, Float> mSensorsGraphAdapter = null;
    private ShinobiChart mNewChart;
    private boolean mPanZoomToggle = false;

    // Number of data points kept in each chart and used for the y axis range.
    private int mNumberOfPointsToShow = 40;

    private DisplayMetrics mDm;
    private double mDensity;

    public SensorGraphChartListAdapter(Context context, Probe probe)
    {
        super();

        VelletiaActivity.logTrackingMessage("[SensorGraphChartListAdapter] [SensorGraphChartListAdapter]");

        mProbe = probe;
        mSensors = new ArrayList<>(mProbe.getSensors());

        // Get priority setting
        ProbePreferences probePrefs = (ProbePreferences) PreferenceManager.getPreferences(PreferenceTypes.PROBE, mProbe);
        mPrioritySensor = probePrefs.getPrioritySensor();

        mContext = context;
        mStartTime = System.currentTimeMillis();

        mFIFOQueueHash = new HashMap<>();
        mSensorsGraphCharts = new HashMap<>();

        mDm = mContext.getResources().getDisplayMetrics();
        // Pixels per inch from the density scale. For example, density 2.0 gives 160 * 2.0 = 320.
        mDensity = DP_DIVISOR * mDm.density;    // Assumes that 'xdpi' and 'ydpi' are the same value.

        // Determine the screen size in inches once
        if (mX == 0 && mY == 0)
        {
            // The shorter side is the portrait width, for example 1080 px / 320 = 3.375 inches.
            mX = ((double) Math.min(mDm.widthPixels, mDm.heightPixels)) / mDensity;
            mY = ((double) Math.max(mDm.widthPixels, mDm.heightPixels)) / mDensity;
        }
    }

    // ViewHolder pattern for efficient processing of list item data
    static class ViewHolder
    {
        public ChartView chartView;
    }

    /**
     * Used to decide to inflate a new view or to use view from ListView
     *
     * @param position          Position to choose in list
     * @param convertView       View used from ListView, can be null
     * @param parent            Parent ListView for this View
     * @return                  Generated View for display
     */

    @Override public View getView( int position, View convertView, ViewGroup parent )
    {
        // Objects
        ViewHolder holder = new ViewHolder();

        // Get sensor data
        Sensor sensorData = ( Sensor ) getItem( position );

        // If no view established, inflate new view
        // else reuse the view unless it was built for another position
        if ( convertView == null )
        {
            convertView = newView( convertView, holder, sensorData, position );
        }
        else
        {
            // A recycled view keeps the ViewHolder that newView stored as its tag.
            ViewHolder vHolder = ( ViewHolder ) convertView.getTag();
            // The chart view id holds the position the view was built for.
            int viewId = vHolder.chartView.getId();
            Log.i(TAG, "ViewId: " + viewId );
            Log.i(TAG, "Position: " + position );
            // A view built for another position shows another sensor's chart, so it is rebuilt
            // rather than reused.
            if ( viewId != position )
            {
                convertView = newView( convertView, holder, sensorData, position );
            }
        }

        return convertView;
    }

    @SuppressLint("InflateParams")
    /**
     * Create a new view for the list item
     * @param convertView   View from the ListView
     * @param holder        ViewHolder for View
     * @param sensor        Sensor data for position
     * @param position      Position in ListView
     * @return              Newly constructed view for display
     */
    private View newView( View convertView, ViewHolder holder, Sensor sensor, int position )
    {
        convertView = LayoutInflater.from( mContext ).inflate( R.layout.sensor_list_graph_layout_item, null );

        int requestedOrientation = ( (VelletiaActivity) mContext ).getRequestedOrientation();
        // Create a linked list to hold the recent sensor values as a FIFO queue
        LinkedList<Float> queue = new LinkedList<>();
        // This replaces any earlier queue for the sensor, so after a rebuild the y range is worked
        // out only from readings that arrive later.
        mFIFOQueueHash.put( sensor, queue );

        holder.chartView = ( ChartView ) convertView.findViewById( R.id.sensors_list_gauge_chart_view );

        // getView compares this id with the position to decide whether a recycled view still fits.
        holder.chartView.setId( position );

        mNewChart = null;

        // Stash the SHINOBI Chart object for retrieval during callbacks
        mNewChart = holder.chartView.getShinobiChart();

        // Add the license key.
        mNewChart.setLicenseKey( "YOUR_SHINOBI_LICENSE_KEY" );

        // Set the title of the Chart based on the displayed Sensor.
        mNewChart.setTitle( sensor.toString() );

        // Customize the X-Axis:

        NumberAxis xAxis = new NumberAxis();

        // Add a X Axis
        mNewChart.setXAxis( xAxis );

        // Customize the axis title.
        xAxis.setTitle( mContext.getString( R.string.sensors_list_graph_xAxis_title ) );
        AxisStyle xAxisStyle = new AxisStyle();
        AxisTitleStyle xAxisTitleStyle = new AxisTitleStyle();
        xAxisTitleStyle.setTextSize(xAxisTitleStyle.getTextSize());
        xAxisTitleStyle.setOrientation(Title.Orientation.HORIZONTAL);
        xAxisTitleStyle.setMargin( 1 );
        xAxisStyle.setTitleStyle( xAxisTitleStyle );
        xAxis.setStyle( xAxisStyle );

        // Y-Axis Properties

        final NumberAxis yAxis = new NumberAxis();
        mNewChart.setYAxis(yAxis);
        // New charts take the current pan/zoom state, so charts built after a toggle match the
        // older ones.
        yAxis.enableGesturePanning( mPanZoomToggle );
        yAxis.enableGestureZooming( mPanZoomToggle );
        yAxis.enableDoubleTap( mPanZoomToggle );
        // The padding comes from the axis data range as it is before any data is added.
        // dataChanged later sets the default range itself.
        double spacePadding = ( yAxis.getDataRange().getSpan() ) * YAXIS_PADDING_PERCENTAGE;
        yAxis.setRangePaddingHigh( spacePadding );
        yAxis.setRangePaddingLow(spacePadding);
        yAxis.setDoubleTapBehavior( Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE );

        // The Y axis title is the sensor's converted units
        yAxis.setTitle( sensor.getConvertedUnits().toString() );
        AxisStyle yAxisStyle = new AxisStyle();
        AxisTitleStyle yAxisTitleStyle = new AxisTitleStyle();
        yAxisTitleStyle.setTextSize(yAxisTitleStyle.getTextSize());
        yAxisTitleStyle.setOrientation(Title.Orientation.VERTICAL);
        yAxisTitleStyle.setMargin( 1 );
        yAxisStyle.setTitleStyle( yAxisTitleStyle );
        yAxis.setStyle( yAxisStyle );

        GridlineStyle gridLineStyle = new GridlineStyle();
        gridLineStyle.setLineColor(mContext.getResources().getColor(R.color.velletia_grid_line_light_gray));
        yAxis.getStyle().setGridlineStyle(gridLineStyle);
        yAxis.getStyle().getGridlineStyle().setGridlinesShown( true );
        yAxis.setCurrentDisplayedRangePreservedOnUpdate( mPanZoomToggle );

        // Set the graph height from the screen size for the requested orientation.
        LinearLayout.LayoutParams params = ( LinearLayout.LayoutParams ) holder.chartView.getLayoutParams();

        if ( requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT )

        {
            // Height in dp is screen inches * 160 * 1.0. In portrait this is the full screen
            // height, for example 5.0 inches gives 800 dp.
            params.height = dpToPx( (int) ( ( mY ) * DP_DIVISOR * CHART_SIZE_PERCENTAGE ) );
        }

        else
        {
            params.height = dpToPx( (int) ( ( mX ) * DP_DIVISOR * CHART_SIZE_PERCENTAGE ) );
        }

        // Create a new adapter for this sensor graph's LineSeries.
        mSensorsGraphAdapter = new SensorGraphFragmentAdapter<>();

        // creating a LineSeries and setting the adapter for it.
        LineSeries lineSeries = new LineSeries();

        lineSeries.setDataAdapter( mSensorsGraphAdapter );

        mNewChart.addSeries( lineSeries );

        // Add chart object to data structure.
        mSensorsGraphCharts.put(sensor, mNewChart);

        convertView.setTag( holder );

        return convertView;
    }

    public int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        // Scales by the density bucket, as the dp value was worked out. For example, 800 dp at
        // density 2.0 gives 1600 px.
        int px = Math.round( dp * displayMetrics.density );

        return px;
    }

    /**
     * Toggles pan/zoom on the y axis of every chart.
     */
    public void panZoomToggle()
    {
        // Process each chart object.
        for (Sensor mSensor : mSensors)
        {
            // Only sensors whose view has been built have a chart.
            ShinobiChart currentChart = mSensorsGraphCharts.get( mSensor );

            if (currentChart == null)
                continue;

            NumberAxis yAxis = (NumberAxis) currentChart.getYAxis();

            if ( yAxis != null )
            {
                // Each chart is set to the opposite of the current state, and the flag is flipped
                // only after the loop.
                if ( mPanZoomToggle )
                {
                    // Disable pan and zoom
                    yAxis.enableGesturePanning(false);
                    yAxis.enableGestureZooming(false);
                    yAxis.enableDoubleTap( false );
                    yAxis.setCurrentDisplayedRangePreservedOnUpdate(false);
                }
                else
                {
                    // Enable pan and zoom
                    yAxis.enableGesturePanning(true);
                    yAxis.enableGestureZooming(true);
                    yAxis.enableDoubleTap( true );
                    yAxis.setCurrentDisplayedRangePreservedOnUpdate(true);
                }
            }

            // Redraw the chart.
            currentChart.redrawChart();
        }

        mPanZoomToggle = !mPanZoomToggle;
    }

    /**
     * Adds the sensor's current reading to its chart and adjusts the y axis range.
     *
     * @param sensorData    Sensor whose data changed
     */
    public void dataChanged( Sensor sensorData )
    {
        // Retrieve the chart object.
        ShinobiChart currentChart = mSensorsGraphCharts.get( sensorData );

        if ( currentChart == null )
        {
            return;
        }

        // Relies on the chart's first series being the one LineSeries added in newView.
        DataAdapter<Long, Float> incomingSeries = ( (Series<Long, Float>) currentChart.getSeries().get( 0 ) ).getDataAdapter();

        // Implement the sliding window.
        if ( incomingSeries.size() >= mNumberOfPointsToShow )
        {
            incomingSeries.remove( 0 );  //@TODO: Multi-threaded code could really screw up this operation.
        }

        // ***** Incoming Sensor Data *****

        float incomingSensorData = sensorData.getConvertedReading();

        // Seconds since the adapter was created
        long mSecondsInTimeSpent = ( System.currentTimeMillis() - mStartTime ) / 1000;

        final NumberAxis yAxis = ( NumberAxis ) currentChart.getYAxis();

        // Insert the reading into the FIFO queue.
        LinkedList<Float> linkedList = mFIFOQueueHash.get( sensorData );
        linkedList.addFirst( incomingSensorData );

        // Remove the oldest value if the size is exceeded.
        if ( linkedList.size() > mNumberOfPointsToShow )
        {
            linkedList.removeLast();
        }

        // Get the most extreme values of the recent readings, then use these values to adjust the axis range
        float extremeHighValue = Float.NEGATIVE_INFINITY;
        float extremeLowValue = Float.POSITIVE_INFINITY;

        for ( float node : linkedList )
        {
            if ( node > extremeHighValue )
                extremeHighValue = node;

            if ( node < extremeLowValue )
                extremeLowValue = node;
        }

        // A flat or single reading would give a zero-width range. Instead the range is widened by
        // 10% of the value's magnitude: 50 gives 45..55, -50 gives -55..-45, and for 0 a
        // magnitude of 1 is used, giving -0.1..0.1.
        if ( extremeLowValue == extremeHighValue )
        {
            float magnitude = ( extremeLowValue == 0 ) ? 1 : Math.abs( extremeLowValue );
            extremeLowValue = ( float ) ( extremeHighValue - magnitude * YAXIS_PADDING_PERCENTAGE );
            extremeHighValue = ( float ) ( extremeHighValue + magnitude * YAXIS_PADDING_PERCENTAGE );
        }

        // A negative low gets 10% of its magnitude added below it. When both ends are negative,
        // the high is also raised by 15% of its magnitude. For example, -20..-10 becomes
        // -22..-8.5.
        if ( extremeLowValue < 0 )
        {
            float absoluteLow = Math.abs( extremeLowValue );

            if ( extremeHighValue < 0 )
            {
                float absoluteHigh = Math.abs( extremeHighValue );
                extremeHighValue += ( absoluteHigh ) * ( 1.5f * YAXIS_PADDING_PERCENTAGE );
                extremeLowValue -= ( ( absoluteLow ) * YAXIS_PADDING_PERCENTAGE );
            }
            else
            {
                extremeLowValue -= ( ( absoluteLow ) * YAXIS_PADDING_PERCENTAGE );
            }
        }

        // Both ends are then padded by 10% of the span. For example, readings 10..20 give a
        // padding of 1 and a range of 9..21.
        double spacePadding = ( extremeHighValue - extremeLowValue ) * YAXIS_PADDING_PERCENTAGE;
        double leading = ( double ) extremeLowValue  - spacePadding;
        double trailing = ( double ) extremeHighValue  + spacePadding;
        // This is the range a double tap resets to. While pan/zoom is on, the range the user has
        // set is kept on updates.
        yAxis.setDefaultRange( new NumberRange( leading, trailing ) );

        // Build the next data point and add it to the adapter.
        DataPoint<Long, Float> pair = new DataPoint<>( mSecondsInTimeSpent, incomingSensorData );
        // SensorGraphFragmentAdapter fires its update handler on every add.
        incomingSeries.add( pair );

        // Redraw the chart.
        currentChart.redrawChart();
    }

    @Override
    /**
     * The number of items in the dataset
     *
     * @return  The number of sensors of the probe
     */
    public int getCount()
    {
        // The count comes from the probe, while getItem walks the list copied in the constructor.
        return mProbe.getSensorCount();
    }

    @Override
    /**
     * Returns the priority sensor at position 0, and the other sensors in their
     *    original order at the following positions.
     *
     * @param position
     *
     * @return The sensor to display at the position, or null
     */
    public Object getItem( int position )
    {
        // Position 0 is the priority sensor, and the others follow in list order with the priority
        // one skipped. For example, A, B, C with B as priority gives B, A, C.
        int size = this.getCount();

        if ( position == 0 )
            return mPrioritySensor;

        else if ( position < size )
        {
            int index = 0;

            for( int i = 0; i < mSensors.size(); i++ )
            {
                Sensor currentSensor = ( Sensor ) mSensors.get( i );

                if ( mPrioritySensor.equals( currentSensor ) )
                    continue;

                index++;
                if ( index == position )
                    return currentSensor;
            }

            return null;
        }

        else
            return null;
    }

    @Override
    /**
     * Please note that if this is not overridden to return a unique value
     * for each possible entry in your list it can lead to unpredictable
     * consequences.
     *
     * @param position The position in the list.
     *
     * @return The unique id based on the position.
     */
    public long getItemId( int position )
    {
        // getView also treats a view's id as its position.
        return position;
    }
}
