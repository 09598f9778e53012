package com.alrevel.uhhlogviewer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.FileSizeException;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.LogDataFile;
import com.alrevel.mobilemeter.ScreenTimeout;
import com.alrevel.mobilemeter.balancing.LoadRegistersNavDrawerAdapter;
import com.rentavan.charts.Axis;
import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.AxisTitleStyle;
import com.rentavan.charts.ChartFragment;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.GridlineStyle;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.PointStyle;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.Title;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Shows one sensor column of the log file chosen by ViewLog as a line chart. Portrait lets the
 * user pick probe and sensor from spinners. Landscape charts the restored or first probe and
 * sensor.
 */
public class LogChartActivity extends VelletiaActivity {
    private static final double XAXIS_PADDING_PERCENTAGE = 0.1;
    private static final double YAXIS_PADDING_PERCENTAGE = 0.1;
    private static final String TAG = "LoggedDataChartTest";
    private static final String SCREENTIMEOUT_FILE_NAME = "View_Log_Data_Screen_Timeout";
    private static final String LOG_FILE_NAME = "LogFileName";
    private static final String CURRENT_PROBE = "CurrentProbe";
    private static final String CURRENT_SENSOR = "CurrentSensor";
    private DrawerLayout mDrawer;
    private android.support.v7.app.ActionBarDrawerToggle mDrawerToggle;
    private ScreenTimeout _screenTimeout;

    private String mLogDataFileName;
    private ArrayList<String[]> mRawLogDataBlock;
    private List<String> mProbesList;
    private List<String> mSensorsList;
    private ArrayList<Float> mSensorValues;
    private HashMap<String, Integer> mProbeMapping;
    private String mCurrentProbe;
    private String mCurrentSensor;
    private LogDataFile mLogFiler;

    //Spinner views
    private Spinner spProbeSelector;
    private Spinner spSensorSelector;
    private ArrayAdapter<String> saSensorArrayAdapter;

    /**
     * Initialize Activity layout. Create an array, assign to the navigation
     * drawer, then load the log file and set up the probe and sensor selection.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_chart);

        logTrackingMessage("[LogChartActivity] [onCreate]");

        String[] mActivityTitles = getResources().getStringArray(R.array.log_chart_drawer_array);
        ListView mDrawerList = (ListView) findViewById(R.id.log_chart_drawer_list_view);
        mDrawer = (DrawerLayout) findViewById(R.id.log_chart_drawer_layout);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ArrayList<String> mItems = new ArrayList<String>(Arrays.asList(mActivityTitles));
        LoadRegistersNavDrawerAdapter adapter = new LoadRegistersNavDrawerAdapter(this, mItems);
        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every item closes the drawer and saves the transaction; only position 0 also
                // opens the screen timeout dialog.
                mDrawer.closeDrawers();
                if (position == 0) {
                    // _screenTimeout is assigned at the end of onCreate, which runs before any
                    // click can arrive.
                    _screenTimeout.openScreenTimeoutDialog();
                }
                BranchManager.saveTransaction(Status.SETUP, "", "com.alrevel.mobilemeter.uhhlogviewer.ViewLog", "com.alrevel.mobilemeter.uhhlogviewer.ViewLog",
                        true);
            }
        });
        mDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                this,
                mDrawer,
                R.string.drawer_open,
                R.string.drawer_close
        );

        if (savedInstanceState != null) {
            mLogDataFileName = savedInstanceState.getString(LOG_FILE_NAME);
            mCurrentProbe = savedInstanceState.getString(CURRENT_PROBE);
            mCurrentSensor = savedInstanceState.getString(CURRENT_SENSOR);
        }

        mProbesList = new ArrayList<>();
        mSensorsList = new ArrayList<>();
        mProbeMapping = new HashMap<>();

        //Activity layout changes depending on the device's orientation
        int orientation = this.getResources().getConfiguration().orientation;
        // The spinners exist only in the portrait layout, so they stay null in landscape and must
        // not be touched there.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            spProbeSelector = (Spinner) findViewById(R.id.spinner_probe_selector);
            spSensorSelector = (Spinner) findViewById(R.id.spinner_sensor_selector);
        }

        // This replaces any file name restored from savedInstanceState with the one held by
        // ViewLog.
        mLogDataFileName = ViewLog.logFileName;

        // Order matters: getProbeList and getSensorList read the sections that this call loads.
        retrieveLoggedDataAndHeaderBlock();
        getProbeList();
		/* mProbesList et al should have been initialized by this point */

        //Populate probe selector and sensor selector if portrait mode
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ArrayAdapter<String> saProbeArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, mProbesList);
            saProbeArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            spProbeSelector.setAdapter(saProbeArrayAdapter);
            spProbeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    mCurrentProbe = (String) adapter.getItemAtPosition(position);
                    // The mapping value is the probe's column offset in the data header row; an
                    // unmapped name would fail to unbox here.
                    int probeMapPosition = mProbeMapping.get(mCurrentProbe);
                    getSensorList(probeMapPosition);
                    saSensorArrayAdapter = new ArrayAdapter<String>(LogChartActivity.this, android.R.layout.simple_dropdown_item_1line, mSensorsList);
                    saSensorArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
                    spSensorSelector.setAdapter(saSensorArrayAdapter);
                    spSensorSelector.invalidate();
                    spSensorSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                            mCurrentSensor = (String) adapter.getItemAtPosition(position);
                            // Values are rebuilt from scratch on every selection so a previous
                            // sensor's readings never mix in.
                            mSensorValues = new ArrayList<Float>();
                            getSensorValues();
                            showChart();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapter) {
                        }
                    });
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                }
            });
        } else {
            /* Orientation Landscape */
            if (mCurrentProbe == null) {
                // Landscape has no selector, so the first probe is used unless one was restored.
                mCurrentProbe = mProbesList.get(0);
            }

            // Landscape uses the first sensor unless one was restored.
            if (mCurrentSensor == null) {
                getSensorList(mProbeMapping.get(mCurrentProbe));
                mCurrentSensor = mSensorsList.get(0);
            }
            mSensorValues = new ArrayList<>();
            getSensorValues();
            showChart();
        }
        _screenTimeout = new ScreenTimeout(this, SCREENTIMEOUT_FILE_NAME);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    public void toggleDrawer() {
        if (mDrawer.isDrawerOpen(Gravity.LEFT)) {
            mDrawer.closeDrawer(Gravity.LEFT);
        } else {
            mDrawer.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_MENU) {
            toggleDrawer();
            return true;
        }
        return super.onKeyDown(keycode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home button, only toggles the drawer.
        toggleDrawer();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Probe and sensor names are kept across recreation so landscape can reuse them instead of
        // the first entries.
        outState.putString(LOG_FILE_NAME, mLogDataFileName);
        outState.putString(CURRENT_PROBE, mCurrentProbe);
        outState.putString(CURRENT_SENSOR, mCurrentSensor);

        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the log file and stores its data section.
     */
    private void retrieveLoggedDataAndHeaderBlock() {
        logTrackingMessage("[LogChartActivity] [retrieveLoggedDataAndHeaderBlock]" + " - Log Data File Name: " + (mLogDataFileName != null ? mLogDataFileName : "NULL"));

        File tempFileTest = new File(mLogDataFileName);
        String path = tempFileTest.getParent();
        String headerMarker = getString(R.string.logHeaderMarker);
        String dataMarker = getString(R.string.logDataMarker);
        String commentsMarker = getString(R.string.logCommentaMarker);

        // LogDataFile is given the folder, and openFile below gets only the bare name.
        mLogFiler = new LogDataFile(path, headerMarker, dataMarker, commentsMarker);
        String fileName = tempFileTest.getName();

        try {
            mLogFiler.openFile(fileName);
        } catch (FileSizeException ex) {

            // warn user that the log file is too large
            showErrorDialog(getString(R.string.error_large_file_size), true);
            Log.e(TAG, "FileSize is too large!\nFileSize: " + ex.getFileSize());

        }

        mRawLogDataBlock = mLogFiler.getDataLogSection();
    }

    /**
     * Assembles a list of probe names from the BLL file and stores the result.
     */
    private void getProbeList() {
        logTrackingMessage("[LogChartActivity] [getProbeList]");

		/* Only a single probe is read from the header. Sensor list depends upon
         * what probe you've selected. */
        String[] temp = (String[]) mLogFiler.getHeaderLogSection().get(7);

        mProbesList.add(temp[1]);

		/* Update HashMap for Position (in mRawLogData) of Sensors vs. Probe Name */
        mProbeMapping.put(temp[1], 0);
    }

    /**
     * Assembles a list of sensor names and stores the result.
     *
     * @param probeNum probe number to be used in sensor discrimination
     */
    private void getSensorList(int probeNum) {
        logTrackingMessage("[LogChartActivity] [getSensorList]" + " - Mapping Position: " + String.valueOf(probeNum));
        int headerSize = mRawLogDataBlock.get(0).length;
        /* The sensor names of the probe start two columns after its
         * mapping position in the first row of mRawLogData. Only one
         * probe is logged at a time. */
        int pos = probeNum + 2;
		/* Last 2 elements are not sensors, so don't go all the way to the end */
        for (; pos < headerSize - 2; pos++) {
            mSensorsList.add(mRawLogDataBlock.get(0)[pos]);
        }
        Log.i(TAG, "End retrieving sensors.");
    }

    /**
     * Searches and stores all the values of the chosen sensor. Sets {@link #mSensorValues}.
     */
    private void getSensorValues() {
        logTrackingMessage("[LogChartActivity] [getSensorValues]");
        int headerSize = mRawLogDataBlock.get(0).length;
        int fileLength = mRawLogDataBlock.size();
        int pos = 2;
        while (pos < headerSize) {
            if (mRawLogDataBlock.get(0)[pos].equals(mCurrentSensor)) {
                break;
            }
            pos++;
        }
        /* Start looking for values within our selected column */
        for (int i = 1; i < fileLength; i++) {
            try {
                // Unparsable cells are skipped, so the list can be shorter than the number of data
                // rows.
                Float value = Float.valueOf(mRawLogDataBlock.get(i)[pos]);
                mSensorValues.add(value);
            } catch (NumberFormatException e) { /* Not a number, skip this value */}
        }

        Log.i(TAG, mSensorValues.toString());
    }

    /**
     * Method that initializes a {@link LineSeries} object and passes it
     * into the {@link ShinobiChart}.
     */
    private void showChart() {
        logTrackingMessage("[LogChartActivity] [showChart]");

        double data;

        /* if log file is empty */
        if (mSensorValues.isEmpty()) {
			/* An empty chart! 
			 * 1. Have chart object. 
			 * 2. Set title to make clear there are no values.
			 * 3. Remove previous series.
			 * 4. Do nothing. */
            ShinobiChart chart = ((ChartFragment) getFragmentManager().findFragmentById(R.id.chart)).getShinobiChart();
            chart.setTitle(getString(R.string.log_chart_empty_chart, mCurrentProbe, mCurrentSensor));
            // Only the first series is removed, which is enough because this class keeps at most
            // one series on the chart.
            if (chart.getSeries().size() > 0) {
                chart.removeSeries(chart.getSeries().get(0));
            }
            return;
        }

        // Retrieve chart fragment from the page
        ChartFragment chartFragment = (ChartFragment) getFragmentManager().findFragmentById(R.id.chart);
        ShinobiChart shinobiChart = chartFragment.getShinobiChart();

        shinobiChart.setTitle(mCurrentProbe + " " + mCurrentSensor);
		/* Must initialize licenseKey manually or when initializing class. */
        shinobiChart.setLicenseKey("YOUR_SHINOBI_LICENSE_KEY");

        NumberAxis xAxis = new NumberAxis();
        shinobiChart.setXAxis(xAxis);
        NumberAxis yAxis = new NumberAxis();
        shinobiChart.setYAxis(yAxis);
        yAxis.enableGesturePanning(true);
        yAxis.enableGestureZooming(true);
        yAxis.enableDoubleTap(true);
        yAxis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE);
        yAxis.setCurrentDisplayedRangePreservedOnUpdate(false);
        yAxis.getStyle().getGridlineStyle().setGridlinesShown(true);

        yAxis.setTitle(getUnit());
        AxisStyle axisStyle = new AxisStyle();
        AxisTitleStyle titleStyle = new AxisTitleStyle();
        titleStyle.setTextSize(titleStyle.getTextSize());
        titleStyle.setOrientation(Title.Orientation.VERTICAL);
        titleStyle.setMargin((float) 1.0);
        axisStyle.setTitleStyle(titleStyle);
        yAxis.setStyle(axisStyle);

        GridlineStyle gridlineStyle = new GridlineStyle();
        gridlineStyle.setLineColor(getResources().getColor(R.color.velletia_grid_line_light_gray));
        yAxis.getStyle().setGridlineStyle(gridlineStyle);
        yAxis.getStyle().getGridlineStyle().setGridlinesShown(true);
        yAxis.setMinorTickFrequency(0.1);
        yAxis.getStyle().getTickStyle().setMinorTicksShown(true);
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);

        yAxis.setDefaultRange(getRange());

        // X axis
        xAxis.enableGesturePanning(true);
        xAxis.enableGestureZooming(true);
        xAxis.enableDoubleTap(true);
        xAxis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE);
        xAxis.setCurrentDisplayedRangePreservedOnUpdate(false);

        AxisStyle axisStyle2 = new AxisStyle();
        AxisTitleStyle titleStyle2 = new AxisTitleStyle();
        titleStyle2.setTextSize(titleStyle2.getTextSize());
        titleStyle2.setOrientation(Title.Orientation.HORIZONTAL);
        titleStyle2.setMargin((float) 1.0);
        axisStyle2.setTitleStyle(titleStyle2);
        xAxis.setStyle(axisStyle2);

        GridlineStyle gridlineStyle2 = new GridlineStyle();
        gridlineStyle2.setLineColor(getResources().getColor(R.color.velletia_grid_line_light_gray));
        xAxis.getStyle().setGridlineStyle(gridlineStyle2);
        xAxis.getStyle().getGridlineStyle().setGridlinesShown(true);

        xAxis.setTitle(getString(R.string.log_chart_yaxis_title));

        // X padding scales with the point count: 50 values give 5 units of padding on each side.
        data = mSensorValues.size() * XAXIS_PADDING_PERCENTAGE;
        xAxis.setRangePaddingHigh(data);
        xAxis.setRangePaddingLow(data);
        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);

        /* Populate chart with data points */
        SimpleDataAdapter<Integer, Float> dataAdapter = new SimpleDataAdapter<>();
        int counter = 0;
        for (Float value : mSensorValues) {
            dataAdapter.add(new DataPoint<>(++counter, value));
        }

        if (shinobiChart.getSeries().size() > 0) {
            shinobiChart.removeSeries(shinobiChart.getSeries().get(0));
        }

        LineSeries lineSeries = new LineSeries();
        LineSeriesStyle lineSeriesStyle = (LineSeriesStyle) lineSeries.getStyle();
        PointStyle pointStyle = lineSeriesStyle.getPointStyle();
        pointStyle.setPointsShown(true);
        lineSeries.setDataAdapter(dataAdapter);

        shinobiChart.addSeries(lineSeries);
        // The Y data range is only known after the series is added, so this padding must follow
        // addSeries.
        data = yAxis.getDataRange().getSpan() * YAXIS_PADDING_PERCENTAGE;
        yAxis.setRangePaddingHigh(data);
        yAxis.setRangePaddingLow(data);
        shinobiChart.redrawChart();
    }

    /**
     * Iterates through the header and returns as {@link String} the unit for
     * the selected sensor, if it is found.
     *
     * @return the unit, "unknown unit" if an empty header row is reached,
     * otherwise an empty string
     */
    private String getUnit() {
        logTrackingMessage("[LogChartActivity] [getUnit]");
        String result = "";

        ArrayList<String[]> headerBlock = mLogFiler.getHeaderLogSection();

		/* Our array list should be of a size 11 or above */
        final int logHeaderLimit = 11;
        int listSize = headerBlock.size();

		/* Search for units from the logHeaderLimit-1 index. 
		 * The indices before that hold other header values. */
        for (int i = logHeaderLimit - 1; i < listSize; i++) {
			/* An empty row means the unit could not be found */

            if (headerBlock.get(i).length <= 0) {
                result = getString(R.string.log_chart_yaxis_unknown_unit);
                break;
            }

            if (headerBlock.get(i)[0].equals(mCurrentSensor)) {
                result = headerBlock.get(i)[1];
                break;
            }
        }

        return result;
    }

    /**
     * Computes range based on the current data-set.
     *
     * @return {@link NumberRange} object that specifies the min and max y-axis
     * values
     */
    private NumberRange getRange() {
        logTrackingMessage("[LogChartActivity] [getRange]");

        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;

        for (float f : mSensorValues) {
            if (f < min) min = f;
            if (f > max) max = f;
        }

		/* We also want to pad the edges if all the values are the same. */
        if (min == max) {
            if (min == 0) {
                min = -1f;
                max = 1f;
            }

            min = (float) (min - (0.10 * Math.abs(min)));
            max = (float) (max + (0.10 * Math.abs(max)));
        }

        /* Push negative values further away from the zero line */
        if (min < 0f) {
            float newMin = Math.abs(min);
            if (max < 0f) {
                float newMax = Math.abs(max);
                max += (0.10 * newMax);
            }
            min -= (0.10 * newMin);
        }

        /* Pad the range at the top and the bottom of the chart */
        double padding = (max - min) * XAXIS_PADDING_PERCENTAGE;

        Double lower = min - padding;
        Double upper = max + padding;

        return new NumberRange(lower, upper);
    }

    @Override
    public void onBackPressed() {
        logTrackingMessage("[LogChartActivity] [onBackPressed]");
        // Back first closes an open drawer. Temporary log files are deleted only when actually
        // leaving.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            mLogFiler.deleteResidualTempFiles();
        }
    }

    @Override
    public void onResume() {
        logTrackingMessage("[LogChartActivity] [onResume]");
        // The chart is redrawn each time the activity comes back to the foreground.
        ChartFragment chartFragment = (ChartFragment) getFragmentManager().findFragmentById(R.id.chart);
        ShinobiChart shinobiChart = chartFragment.getShinobiChart();
        shinobiChart.redrawChart();
        super.onResume();
    }
}
