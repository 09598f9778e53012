/*
 * Provides the shared base for one probe's sensor page: a footer that logs data points, sums a
 * logged total flow, and runs the save, share and discard dialogs that end a log. newInstance
 * picks a concrete subclass by viewing mode and stores only the probe handle. onCreate uses that
 * handle to look up the probe and register for its callbacks, and a subclass must call
 * setupLogViews with its layout before onActivityCreated runs refreshFooter. Logging starts from
 * the footer button or a probe button press. In timed mode, onDataChange keeps logging until the
 * sensor's end time passes, then stopLogging shows the save prompt. The static branch manager,
 * data handle and prompt flag are shared by every instance.
 */
package com.alrevel.mobilemeter.metermode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevel.UHHUnitConverter;
import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.preferences.ProbePreferences;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhlogviewer.ViewLog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.HashMap;

public abstract class SensorPageFragment extends Fragment implements Probe.ProbeListener {
    /**
     * Delay in milliseconds passed to collapsePanel, so an auto-expanded footer collapses two
     * seconds later.
     */
    private static final int COLLAPSE_FOOTER_TIMER = 2000;
    /**
     * Created with the fragment, so its posted runnables run on the looper of the thread that
     * constructed it.
     */
    private final Handler mPanelCollapseHandler = new Handler();
    private static final String TOTAL_FLOW_VALUE_SAVE_INSTANCE_KEY = "TotalFlowValue";
    /**
     * Static, so the branch manager from the latest newInstance call serves every instance; the
     * Logger is built with it and addTotalFlow reads its current register.
     */
    private static BranchManager mBranchManager;

    private static final String LOGGING_SAVE_INSTANCE_KEY = "logging";
    private static final String LOGGER_SAVE_INSTANCE_KEY = "logger";

    /**
     * Holds the most recent dialog from promptToSave or promptToCancel, so onPause can dismiss
     * whichever one is open.
     */
    private Dialog mSaveLogDialog;

    /**
     * Cleared whenever the page becomes visible; while it is true, updateLogAccessibility leaves
     * both footer buttons as they are.
     */
    private boolean mPaused = false;
    /**
     * Set only when onCreate finds the probe and cleared in onDestroy; startLogging enters the
     * logging state only while it is true.
     */
    private boolean mRunning = false;
    /**
     * When false, startLogging shows an error toast instead of logging.
     */
    private boolean mEnableLogging = true;

    private LinearLayout mPullTabLayout, mSensorsListMainLogFooter, mSensorsLogFooter, mSensorsButtonFooter;
    private ImageView mPullTabImage;
    private Drawable[] mLowBatFrames;

    protected Probe mProbe;
    protected boolean mLogging = false;
    /**
     * Maps a sensor to the end of its timed log, in epoch milliseconds; an entry exists only while
     * a timed log runs, and the map is created only when onCreate finds the probe.
     */
    private HashMap<Sensor, Long> mContinuousLogDurations;
    protected Activity mActivity;

    /**
     * Restored from saved state while a log is in progress, otherwise created fresh in
     * onActivityCreated.
     */
    private Logger mLogger;

    private TextView mPointsLoggedView, mLoggedTotalFlowText, mLoggedTotalFlowHeader;
    private SlidingUpPanelLayout mSlidingLayout;
    private Runnable mPanelCollapseRunnable;
    /**
     * Running sum of register readings, one per logged point; reset to zero on save or cancel and
     * kept across recreation under TotalFlowValue.
     */
    private double mLoggedTotalFlow = 0;

    private AppPreferences mAppPreferences;

    private DefaultUnits mDefaultUnits;

    /**
     * Static, so all instances share it; startProbeDataListener sets it, instance state saves and
     * restores it, and openLog passes it to the log viewer.
     */
    private static String probe_to_collect_data_on; //This field is to keep track of which probe to collect data on for this fragment if the app resumes.

    /**
     * The handle from the fragment arguments; onCreate uses it to look up the probe.
     */
    private String mHandle;

    private static final String PROBE_HANDLE_SAVE_INSTANCE_KEY = "ProbeHandle";

    private Button mStartButton, mStopButton;

    /**
     * Static guard that allows one save prompt across all instances; each save-dialog button, the
     * confirmed cancel and onPause clear it again.
     */
    private static boolean promptToSaveDisplayed = false;

    /**
     * The Probe is used to access Sensors
     * @param probe
     * @return A newly created fragment based on the parameters
     */
    public static SensorPageFragment newInstance(Probe probe, BranchManager branchManager,ViewingMode mode) {
        SensorPageFragment fragment = null;

        if (probe != null)
            VelletiaActivity.logTrackingMessage("[SensorPageFragment] [newInstance]" + " - Probe: " + (probe != null ? probe.getProbeName() : "NULL"));
        else
            VelletiaActivity.logTrackingMessage("[SensorPageFragment] [newInstance]" + " - Probe: NULL");

        // Overwrites the static field, so existing pages also switch to this branch manager.
        mBranchManager = branchManager;

        // Any mode other than GRAPH or CONNECTING gets the list page, including the default
        // branch.
        switch (mode){
            case GRAPH:
                fragment = new SensorGraphFragment();
                break;
            case LIST:
                fragment = new SensorListFragment();
                break;
            case CONNECTING:
                fragment = new SensorConnectionFragment();
                break;
            default:
                fragment = new SensorListFragment();
        }

        // Only the handle goes into the arguments, so a fragment the framework recreates from them
        // can look the probe up again in onCreate.
        Bundle args = new Bundle();
        args.putString(PROBE_HANDLE_SAVE_INSTANCE_KEY, probe.getHandle());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would get no options-menu callbacks such as
        // onPrepareOptionsMenu.
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();

        mActivity = getActivity();

        mHandle = bundle.getString(PROBE_HANDLE_SAVE_INSTANCE_KEY);
        // Returns the live probe for the handle; a null result sends control to the branch that
        // finishes the activity.
        mProbe = UHHAdapter.getInstance(getActivity()).getProbe(mHandle);

        mAppPreferences = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, false);

        if (mProbe != null) {
            VelletiaActivity.logTrackingMessage("[SensorPageFragment] [onCreate]" + " - Probe: " + (mProbe != null ? mProbe.getProbeName() : "NULL"));
            // Registering as listener and subscribing to every sensor is what delivers
            // onDataChange, onInfoChange, onTimeout and onUnsolicitedEvent; onDestroy removes the
            // listener.
            mProbe.addListener(this);
            mProbe.subscribeToAll(this);
            // A probe that is already disconnected or timed out refreshes a new pager adapter and
            // switches the title to the connect text.
            if(mProbe.connectionState() == Probe.ConnectionState.DISCONNECTED || mProbe.connectionState() == Probe.ConnectionState.TIMEDOUT){
                new SensorPagerAdapter(getActivity().getSupportFragmentManager(), mBranchManager, mProbe).notifyDataSetChanged();
                getActivity().setTitle(R.string.sensor_viewing_mode_connect);
            }

            mContinuousLogDurations = new HashMap<>();
            mRunning = true;
        }
        else {
            VelletiaActivity.logTrackingMessage("[SensorPageFragment] [onCreate]" + " - Probe: NULL");
            // Without a probe the page cannot work, so the hosting activity is closed.
            getActivity().finish();
        }
    }

    /**
     * Binds the footer views from the inflated layout; it must run before onActivityCreated,
     * because refreshFooter there and onResume use these fields.
     */
    public void setupLogViews(View view) {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [setupLogViews]");

        mPointsLoggedView = (TextView) view.findViewById(R.id.data_points_logged);
        mLoggedTotalFlowText = (TextView) view.findViewById(R.id.logged_total_flow_value);
        mLoggedTotalFlowHeader = (TextView) view.findViewById(R.id.logged_total_flow_header);

        mStartButton = (Button) view.findViewById(R.id.log_start);
        mStopButton = (Button) view.findViewById(R.id.log_stop);

        mPullTabLayout = (LinearLayout) view.findViewById(R.id.sensors_list_pull_tab_layout);
        mPullTabImage = (ImageView) view.findViewById(R.id.sensors_list_pull_tab_image);

        mSensorsListMainLogFooter = (LinearLayout) view.findViewById(R.id.sensors_list_main_log_footer);
        mSensorsLogFooter = (LinearLayout) view.findViewById(R.id.sensors_log_footer);
        mSensorsButtonFooter = (LinearLayout) view.findViewById(R.id.sensors_buttons_footer);

        mSlidingLayout = (SlidingUpPanelLayout) view.findViewById(R.id.sensors_list_sliding_layout);

        mDefaultUnits = mAppPreferences.getDefaultUnits();

        if (mSlidingLayout != null){
            mSlidingLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mSlidingLayout.setCoveredFadeColor(getResources().getColor(android.R.color.transparent));
            mSlidingLayout.setOverlayed(true);

            // The shared SensorActivity flag makes only the first page to set up expand its footer
            // and schedule the collapse; later pages start collapsed.
            if (!SensorActivity._hasFooterExpanded) {
                mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                collapsePanel(COLLAPSE_FOOTER_TIMER);
                SensorActivity._hasFooterExpanded = true;
            }

            mPullTabLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mPullTabImage.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            // Footer heights are known only after layout, so the panel height is set from a
            // one-shot layout listener. It is main minus (log + button); for example 300 - (120 +
            // 80) gives a 100-pixel strip visible when collapsed.
            mSlidingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    int main_footer_height = mSensorsListMainLogFooter.getHeight();
                    int log_footer_height = mSensorsLogFooter.getHeight();
                    int button_footer_height = mSensorsButtonFooter.getHeight();
                    mSlidingLayout.setPanelHeight(main_footer_height - (log_footer_height + button_footer_height));

                    ViewTreeObserver obs = mSlidingLayout.getViewTreeObserver();
                    // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older releases
                    // only have the deprecated removeGlobalOnLayoutListener.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            });

            mSlidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }

                @Override
                public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                }
            });

        }

        Resources res = view.getResources();
        mLowBatFrames = new Drawable[2];
        mLowBatFrames[0] = res.getDrawable(R.drawable.low_battery_bars);
        mLowBatFrames[1] = res.getDrawable(R.drawable.low_battery_empty);
    }

    /**
     * Each call replaces mPanelCollapseRunnable, so stopPanelCollapse can only remove the runnable
     * from the latest call.
     */
    public void collapsePanel(int delay){
        mPanelCollapseRunnable = new Runnable() {
            public void run() {
                VelletiaActivity.logTrackingMessage("[SensorPageFragment] [collapsePanel]");
                mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        };

        mPanelCollapseHandler.postDelayed(mPanelCollapseRunnable, delay);
    }

    /**
     * Used when the user touches the footer or presses start, so a pending auto-collapse does not
     * close the panel under them.
     */
    private void stopPanelCollapse(){
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [stopPanelCollapse]");
        mPanelCollapseHandler.removeCallbacks(mPanelCollapseRunnable);
    }

    public String getProbeHandle(){
        return mHandle;
    }

    /**
     * Pager adapters toggle menu visibility as pages change, so the current page starts probe
     * querying and hidden pages ask to stop it.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (mProbe != null) {
            if (menuVisible){
                mPaused = false;
                startProbeDataListener();
            }
            else {
                stopProbeDataListener();
            }
        }
    }

    /**
     * Handles the user-visible hint the same way as setMenuVisibility, so either pager signal
     * starts or stops querying.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mProbe != null) {
            if (isVisibleToUser){
                mPaused = false;
                startProbeDataListener();
            }
            else {
                stopProbeDataListener();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [onActivityCreated]");

        if (savedInstanceState != null)
            mLogging = savedInstanceState.getBoolean(LOGGING_SAVE_INSTANCE_KEY, false);

        // A new instance starts with mLogging false, so this branch is reached only when the
        // bundle restored a running log, and the pager stays locked on this page.
        if (mLogging) {
            mLogger = (Logger) savedInstanceState.getSerializable(LOGGER_SAVE_INSTANCE_KEY);
            ((SensorActivity) getActivity()).setPagerLocked(true);
        }
        else
            mLogger = new Logger(getActivity(), mProbe, mBranchManager);

        if (savedInstanceState != null)
            probe_to_collect_data_on = savedInstanceState.getString(PROBE_HANDLE_SAVE_INSTANCE_KEY);

        // The value is read as an Object and unboxed to double; if the key is missing, the total
        // keeps its current value.
        if (savedInstanceState != null && savedInstanceState.containsKey(TOTAL_FLOW_VALUE_SAVE_INSTANCE_KEY))
            mLoggedTotalFlow = (double) savedInstanceState.get(TOTAL_FLOW_VALUE_SAVE_INSTANCE_KEY);

        refreshFooter();
    }

    @Override
    public void onResume() {
        super.onResume();
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [onResume]");
        refreshFooter();
        updateConnectionStatus();

        // Units are read again on resume so the header and total follow any change made to the
        // preferences while paused.
        mDefaultUnits = mAppPreferences.getDefaultUnits();

        String loggedTotalFlowStr = getString(R.string.logged_total_flow_header,  mDefaultUnits.getDefaultVolumeFlowUnit().toString());

        mLoggedTotalFlowHeader.setText(loggedTotalFlowStr);

        // The total is formatted with the type of the probe's priority sensor.
        Sensor mSensor = ((ProbePreferences) PreferenceManager.getPreferences(PreferenceTypes.PROBE, mProbe)).getPrioritySensor();
        updateTotalFlow(mSensor);

        mSlidingLayout.setDragView(mPullTabLayout);
        // Tapping the footer cancels the pending auto-collapse.
        mSensorsListMainLogFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPanelCollapse();
            }
        });

        // Repeats the first-time expand and collapse, but unlike setupLogViews it does not set the
        // flag.
        if (mSlidingLayout != null && !SensorActivity._hasFooterExpanded) {
            mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            collapsePanel(COLLAPSE_FOOTER_TIMER);
        }

        startProbeDataListener();
    }

    /**
     * Reacts only to sensors with a running timed log. For example, a 10 s log started at
     * 1,000,000 ms ends at 1,010,000: each change before then logs a point and adds flow. The
     * first change at or after it removes the entry, and when no entries remain the save prompt
     * opens.
     */
    @Override
    public void onDataChange(Sensor sensor) {
        if (mContinuousLogDurations.containsKey(sensor)) {
            long currentTime = System.currentTimeMillis();
            if (mContinuousLogDurations.get(sensor) > currentTime) {
                mLogger.logPoint(false);
                addTotalFlow(sensor);
                refreshFooter();
            }
            else {
                mContinuousLogDurations.remove(sensor);

                if (mContinuousLogDurations.isEmpty())
                    stopLogging();
            }
        }

    }

    /**
     * Adds the branch manager's current reading whatever the sensor; the sensor only decides
     * formatting. Two points read at 100 and 120 give a total of 220.
     */
    private void addTotalFlow(Sensor sensor) {
        mLoggedTotalFlow += mBranchManager.getCurrentRegister().getCurrentReading();

        updateTotalFlow(sensor);
    }

    private void updateTotalFlow(Sensor sensor) {
        // The stored CFM total is passed as a base-unit value, and formatting converts it to display units.
        float flow_value = (float) mLoggedTotalFlow;
        // The unit conversion depends on the sensor's type.
        String flow_value_string = mDefaultUnits.getReadingStringFromBaseUnit(flow_value, sensor.getType());

        mLoggedTotalFlowText.setText(String.valueOf(flow_value_string));

        String loggedTotalFlowStr = getString(R.string.logged_total_flow_header,  mDefaultUnits.getDefaultVolumeFlowUnit().toString());

        mLoggedTotalFlowHeader.setText(loggedTotalFlowStr);

        refreshFooter();
    }

    @Override
    public void onDestroy() {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [onDestroy]");
        // Clearing this stops later startLogging calls from entering the logging state.
        mRunning = false;
        if (mProbe != null)
            mProbe.removeListener(this);

        super.onDestroy();
    }

    @Override
    public void onInfoChange(Probe probe) {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [onInfoChange]");
        // Refreshing re-evaluates the start button against the probe's current connection state.
        refreshFooter();
    }

    @Override
    public void onTimeout(Probe probe) {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [onTimeout]");
        refreshFooter();
    }

    @Override
    public void onPause() {
        super.onPause();
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [onPause]");
        // Dismissing the open dialog also clears the static prompt guard, so a later stopLogging
        // can prompt again.
        if (mSaveLogDialog != null){
            mSaveLogDialog.dismiss();
            promptToSaveDisplayed = false;
        }

        stopProbeDataListener();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [onSaveInstanceState]");

        // Stores the shared static handle, so every instance saves the same value.
        savedInstanceState.putString(PROBE_HANDLE_SAVE_INSTANCE_KEY, probe_to_collect_data_on);
        savedInstanceState.putSerializable(LOGGER_SAVE_INSTANCE_KEY, mLogger);
        savedInstanceState.putBoolean(LOGGING_SAVE_INSTANCE_KEY, mLogging);

        // The total is written only when the bundle does not already hold it, so an existing value
        // stays.
        if (!savedInstanceState.containsKey(TOTAL_FLOW_VALUE_SAVE_INSTANCE_KEY))
            savedInstanceState.putDouble(TOTAL_FLOW_VALUE_SAVE_INSTANCE_KEY, mLoggedTotalFlow);
    }


    @Override
    public void onUnsolicitedEvent(Probe probe, String eventType, String eventData) {
        if (probe != null)
            VelletiaActivity.logTrackingMessage("[SensorPageFragment] [onUnsolicitedEvent]" + " - Probe: " + (probe != null ? probe.getProbeName() : "NULL"));
        else
            VelletiaActivity.logTrackingMessage("[SensorPageFragment] [onUnsolicitedEvent]" + " - Probe: NULL");

        // A button press on a present probe toggles logging. During a timed log (stop_duration) it
        // stops. In any other logging mode it logs one more point, and with no log running it
        // starts one. Losing the probe ends a running log through the save prompt.
        if (probe.isPresent()) {
            if (probe.isButtonPushed()) {
                if (mLogging) {
                    if (mAppPreferences.getLoggingDurationTypeID() == R.id.stop_duration)
                        stopLogging();
                    else {
                        startLogging();
                        refreshFooter();
                    }
                } else {
                    startLogging();
                    refreshFooter();
                }
            }
        }
        else {
            if (mLogging)
                stopLogging();
        }
        refreshFooter();

        // The event is acknowledged back to the probe after it has been handled.
        probe.sendEventHandled(eventType, eventData);
    }

    /**
     * Does nothing while detached or without a probe. Otherwise it updates the point count and
     * replaces both button listeners on every call.
     */
    private void refreshFooter() {
        if (getActivity() != null && mProbe != null) {
            mPointsLoggedView.setText(String.valueOf(mLogger.getPointsLogged()));
            updateConnectionStatus();

            mStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopPanelCollapse();
                    // Start also serves as "log another point", since startLogging logs a point on
                    // every call.
                    startLogging();
                    refreshFooter();
                }
            });

            mStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopLogging();
                }
            });

            updateLogAccessibility();

        }
    }

    /**
     * Records this probe as the one to collect data on and switches it to querying mode.
     */
    public void startProbeDataListener() {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [startProbeDataListener]");
        if (mProbe != null) {
            probe_to_collect_data_on = mProbe.getHandle();
            mProbe.setQueryingMode(true);
        }
    }

    public void updateFlowValue(){

    }

    /**
     * Only opens the save prompt; mLogging stays true until the user saves or cancels, and
     * "Continue" leaves logging running.
     */
    private void stopLogging() {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [stopLogging]");
        if (mLogging) {
            promptToSave();
            refreshFooter();
        }
    }

    public void stopProbeDataListener() {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [stopProbeDataListener]");
        // Querying stays on only while a timed log is pending and logging is active, so a hidden
        // page can still finish a timed log; in every other case it is turned off.
        if ((mContinuousLogDurations == null || mContinuousLogDurations.isEmpty() || mLogging == false) && mProbe != null) {
            mProbe.setQueryingMode(false);
        }
    }

    protected void updateConnectionStatus() {
        if (getActivity() != null) {
            switch (mProbe.connectionState()) {
                default:
                    break;
            }
        }
    }

    /**
     * Stop is enabled only while logging, and start only while the probe is connected, even during
     * a log.
     */
    private void updateLogAccessibility() {
        if (!mPaused) {
            mStopButton.setEnabled(mLogging);
            mStartButton.setEnabled(mProbe.connectionState() == Probe.ConnectionState.CONNECTED);
        }
    }

    /**
     * Needs the sliding layout found by setupLogViews.
     */
    public int getTopOfPanel(){
        return mSlidingLayout.getTop();
    }

    private void startLogging() {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [startLogging]"  + " - Logging Enabled: " + mEnableLogging);
        if (mEnableLogging) {

            Sensor sensor = ((ProbePreferences) PreferenceManager.getPreferences(PreferenceTypes.PROBE, mProbe)).getPrioritySensor();
            // Without mRunning the point below is still logged, but the fragment does not enter
            // the logging state.
            if (mRunning) {
                mLogging = true;
                ((VelletiaActivity) mActivity).setLogging(true);
                ((SensorActivity) getActivity()).setPagerLocked(true);

                // Timed mode stores an end time for the priority sensor; put replaces any earlier
                // entry, so a new start restarts the timer. For 30 s this is 30 * 1000 = 30000 ms
                // added to now.
                if (mAppPreferences.getLoggingDurationTypeID() == R.id.stop_duration) {
                    int log_duration = mAppPreferences.getLoggingDuration();
                    // The product is computed in int before widening, so it holds for durations up
                    // to 2,147,483 seconds.
                    long duration_ms = log_duration * 1000;
                    long end_time = System.currentTimeMillis() + duration_ms;
                    mContinuousLogDurations.put(sensor, end_time);
                }

                ((VelletiaActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            }
            // Every call logs one point and adds the current reading, whether or not a log was
            // already running.
            mLogger.logPoint(false);
            addTotalFlow(sensor);
        }
        else {
            Toast.makeText(getActivity(), R.string.error_logging_not_enabled, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Sends the saved CSV through the system chooser. The subject is the current time in
     * milliseconds plus the file name.
     */
    private void shareLog(File saveFile) {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [shareLog]" + " - Save File Path: " + (saveFile != null ? saveFile.getAbsolutePath() : "NULL") + " Save File Name: " + (saveFile != null ? saveFile.getName() : "NULL"));
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/csv");
            send.putExtra(Intent.EXTRA_EMAIL, "");
            send.putExtra(Intent.EXTRA_SUBJECT, System.currentTimeMillis() + " " + saveFile.getName());
            send.putExtra(Intent.EXTRA_TEXT, "");
            // The file is exposed through FileProvider; the authority must match a provider
            // declared in the manifest.
            Uri fileUri = FileProvider.getUriForFile(getContext(), "com.alrevel.airflowhood.provider", saveFile);
            send.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(send);
        } catch (ActivityNotFoundException e) {
            VelletiaActivity.errorTracking("Having issues finding Send Action");
            Toast.makeText(getActivity(), getString(R.string.error_noapps), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the log, then resets logger, flags and timed entries; the total flow is left for the
     * caller to reset.
     */
    public File saveLog() {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [saveLog]");
        File saveFile = mLogger.quickSave();
        mLogger.clear();
        mLogging = false;
        ((VelletiaActivity) mActivity).setLogging(false);
        mContinuousLogDurations.clear();

        return saveFile;

    }

    /**
     * The saved-file dialog cannot be dismissed without a choice: OK checks the connection, Open
     * shows the log, Share sends it. When detached, it is built from the stored activity and its
     * title includes the file name.
     */
    private void saveLogToDisk() {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [saveLogToDisk]");
        final File saveFile = saveLog();

        SensorActivity activity = ((SensorActivity) getActivity());

        if (activity != null) {
            activity.setPagerLocked(false);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getContext().getString(R.string.log_status_saved));
            builder.setMessage(saveFile.getAbsolutePath());
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkConnection();
                }
            });

            builder.setPositiveButton(getActivity().getApplication().getApplicationContext().getString(R.string.log_button_openlog), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openLog(saveFile);
                }
            });

            builder.setNeutralButton(getActivity().getApplication().getApplicationContext().getString(R.string.log_button_sharelog), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareLog(saveFile);
                }
            });

            builder.setCancelable(false);
            builder.show();
        }

        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(saveFile.getName() + " " + mActivity.getString(R.string.log_status_saved));
            builder.setMessage(saveFile.getAbsolutePath());
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkConnection();
                }
            });

            builder.setPositiveButton(mActivity.getString(R.string.log_button_openlog), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openLog(saveFile);
                }
            });

            builder.setNeutralButton(mActivity.getString(R.string.log_button_sharelog), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareLog(saveFile);
                }
            });

            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * The static guard stops a second prompt from stacking. Save writes the log, Cancel asks to
     * confirm a discard, and Continue closes the dialog and leaves logging running.
     */
    private void promptToSave() {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [promptToSave]");
        if (!promptToSaveDisplayed){
            promptToSaveDisplayed = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.log_prompt_save));

            builder.setPositiveButton(getActivity().getString(R.string.log_button_save), new promptToSavePosBtnOnClickListener());
            builder.setNeutralButton(getActivity().getString(R.string.cancel), new promptToSaveNutBtnOnClickListener());
            builder.setNegativeButton(getActivity().getString(R.string.log_button_continue), new promptToSaveNegBtnOnClickListener());

            builder.setCancelable(false);
            mSaveLogDialog = builder.create();
            mSaveLogDialog.show();
        }
    }

    /**
     * Saves, then resets the total to zero and redraws the footer.
     */
    private class promptToSavePosBtnOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            saveLogToDisk();
            mLoggedTotalFlow = 0;
            Sensor mSensor = ((ProbePreferences) PreferenceManager.getPreferences(PreferenceTypes.PROBE, mProbe)).getPrioritySensor();
            updateTotalFlow(mSensor);
            refreshFooter();

            promptToSaveDisplayed = false;
        }
    }

    private class promptToSaveNutBtnOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            promptToCancel();
            promptToSaveDisplayed = false;
        }
    }

    /**
     * Only clears the guard; the log, its points and any timed entries stay as they are.
     */
    private class promptToSaveNegBtnOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            promptToSaveDisplayed = false;
        }
    }

    /**
     * Yes discards the log; No goes back to the save prompt.
     */
    private void promptToCancel(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.log_prompt_cancel));

        builder.setPositiveButton(R.string.yes, new promptToCancelPosBtnOnClickListener());
        builder.setNegativeButton(R.string.no, new promptToCancelNegBtnOnClickListener());

        builder.setCancelable(false);
        mSaveLogDialog = builder.create();
        mSaveLogDialog.show();
    }

    private class promptToCancelPosBtnOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {

            cancelLogging();
            promptToSaveDisplayed = false;
        }
    }

    /**
     * This works because the neutral listener clears the guard right after opening this dialog.
     */
    private class promptToCancelNegBtnOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            promptToSave();
        }
    }

    /**
     * Discards the log: the logger cancels its save files and clears, the flags and total reset,
     * and the pager unlocks if the fragment is still attached.
     */
    private void cancelLogging(){
        mLogger.cancelSaveFiles();
        mLogger.clear();
        mLogging = false;
        mLoggedTotalFlow = 0;
        Sensor mSensor = ((ProbePreferences) PreferenceManager.getPreferences(PreferenceTypes.PROBE, mProbe)).getPrioritySensor();
        updateTotalFlow(mSensor);

        ((VelletiaActivity) mActivity).setLogging(false);
        mContinuousLogDurations.clear();

        SensorActivity activity = ((SensorActivity) getActivity());
        if (activity != null) {
            activity.setPagerLocked(false);
            refreshFooter();
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        checkConnection();
    }

    /**
     * Opens the log viewer with CLEAR_TOP. The file path goes through the static
     * ViewLog.logFileName, while the caller class and probe handle go in the extras.
     */
    private void openLog(File saveFile) {
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [openLog]" + " - Save File Path: " + (saveFile != null ? saveFile.getAbsolutePath() : "NULL") + " Save File Name: " + (saveFile != null ? saveFile.getName() : "NULL"));
        try {
            Intent send = new Intent(getActivity(), ViewLog.class);
            send.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Bundle b = new Bundle();
            b.putString("Class", "SensorActivity.class");
            b.putString("Probe", probe_to_collect_data_on);
            send.putExtras(b);

            ViewLog.logFileName = saveFile.getPath();

            startActivity(send);
        } catch (ActivityNotFoundException e) {
            VelletiaActivity.errorTracking("Having issues finding Send Action");
            Toast.makeText(getActivity(), getString(R.string.error_noapps), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands off to the activity's connection check only when the preferred WiFi Direct device
     * reports it is not connected.
     */
    private void checkConnection(){
        VelletiaActivity.logTrackingMessage("[SensorPageFragment] [checkConnection]");
        if (!UHHAdapter.getInstance().getPreferredWiFiDirectDevice().getConnected()){
            ((SensorActivity) getActivity()).checkConnection();
        }
    }

}
