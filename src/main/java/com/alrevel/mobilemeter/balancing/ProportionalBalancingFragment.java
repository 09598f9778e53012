/*
 * Runs the proportional balancing screen. It shows the current register's target and diffuser,
 * shows the live volume flow reading, and lets the user log points, keep a running total, and then
 * save, share or view the log. BranchManager drives it by calling back with flow, device and
 * cap-state updates once setupConnection subscribes the fragment. setupConnection also sets mProbe
 * and mLogger, which the reading, logging and save paths depend on, so checkConnection must
 * succeed before those paths run. The dialog fields and the mPointsLogged flag are shared state.
 * They keep duplicate connection, cap and pause dialogs from opening, and they block the drawer
 * menu and pausing while points are logged but not saved.
 */
package com.alrevel.mobilemeter.balancing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevel.airflowhood.R;
import com.alrevel.management.managers.DiffuserManager;
import com.alrevel.management.types.CapPresent;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.AirFlowHoodConnectionActivity;
import com.alrevel.mobilemeter.AppPreferenceChooserActivity;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.ScreenTimeout;
import com.alrevel.mobilemeter.metermode.Logger;
import com.alrevel.mobilemeter.metermode.ProbeConnectionWatchDog;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceActivity;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.trunks.LoadTrunksScreen;
import com.alrevel.mobilemeter.util.CapStateDialog;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.mobilemeter.util.ResourcesUtils;
import com.alrevel.mobilemeter.util.ZeroProbe;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;
import com.alrevel.uhhlogviewer.ListLoggedProbes;
import com.alrevel.uhhlogviewer.ViewLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves as the listener for BranchManager flow, device and cap-state callbacks, for
 * ConnectionDialog connect and cancel results, for ZeroProbe completion, and for the cap-state and
 * pause dialog results. All of these route back into the same connection and dialog state below.
 */
public class ProportionalBalancingFragment extends Fragment implements BranchManager.RegisterManagerAirFlowHoodListener, ConnectionDialog.ConnectResultListener, ZeroProbe.zeroFinishObserver, CapStateDialog.CapResultsListener, ShowPauseDialog.PauseResultsListener {
    private DrawerLayout mDrawer;
    /**
     * Built in onCreateView with this screen's own timeout file name. It is reset in onResume and
     * after a successful connection.
     */
    private ScreenTimeout mScreenTimeout = null;

    private TextView mRegisterName;
    private TextView mTarget;
    private TextView mTargetUnit;
    private TextView mDiffuserName;
    private ImageView mDiffuserImage;
    private TextView mDiffuserDimensions;
    private TextView mDiffuserShape;
    private TextView mVolumeFlowReading;
    private TextView mVolumeFlowUnit;
    private TextView mLogCount;
    private Button mLogButton;
    private Button mDoneButton;
    private Button mSaveLogsButton;
    private TextView mLoggedTotalFlowHeader;
    private TextView mLoggedTotalFlowText;

    /**
     * Passed to ScreenTimeout so this screen keeps its timeout setting under its own name.
     */
    private static final String PROPORTIONAL_SCREEN_TIMEOUT_FILE = "Balance_Screen_Timeout";

    /**
     * Kept as a field so showPauseDialog can dismiss the cancel-logging confirmation if it is
     * still on screen when a pause is requested.
     */
    private AlertDialog mDeleteConfDialog;
    /**
     * Non-null only while a cap-state dialog is open. checkCapState checks it so that it never
     * stacks a second cap dialog.
     */
    private CapStateDialog mCapStateDialog = null;
    /**
     * Non-null only while the pause dialog is open. This suppresses both the connection dialog and
     * the cap dialog, and makes showPauseDialog do nothing.
     */
    private ShowPauseDialog mShowPauseDialog = null;
    /**
     * Non-null from the time a connection dialog is posted until connectResult or onPause clears
     * it. This is what keeps the dialog from being posted twice.
     */
    private runConnectionDialog mRunConnectionDialog = null;

    private DefaultUnits mDefaultUnits;
    private ProbeConnectionWatchDog mWatchDog;
    private Probe mProbe;
    private Logger mLogger;
    private BranchManager mBranchManager;
    /**
     * Register list taken once from BranchManager. startFinalReading resets every entry's reading
     * state in it.
     */
    private List<Register> mRegisters;
    /**
     * Last connection state reported by deviceStatusUpdate or connectResult. It drives whether the
     * log button is enabled.
     */
    private boolean mIsConnected = false;
    /**
     * True from the first logged point until the points are saved, cleared or the user pauses.
     * While true, the drawer refuses to open its menu and a pause request is redirected to the
     * save-or-discard prompt.
     */
    private boolean mPointsLogged = false;
    /**
     * Held so that a repeated tap while disconnected cancels the previous toast instead of queuing
     * another.
     */
    private Toast mNotLoggedToast;
    /**
     * Running sum of the register readings captured at each logged point, kept in the base unit
     * and converted only when displayed. For example, logging at readings of 120 and 80 leaves 200
     * here.
     */
    private double mLoggedTotalFlow = 0;

    /**
     * Set when the user cancels the connection dialog. While it is true, disconnect reports from
     * deviceStatusUpdate do not reopen the dialog. A reconnect or CancelPauseListener clears it.
     */
    private boolean mCanceledConnectionDialog = false;

    /**
     * Placeholder shown in the reading view on resume and whenever the probe reports DISCONNECTED.
     */
    private final static String INITIAL_READING = "--";

    /**
     * Extra key and value put on the PreferenceActivity intent by startPreferences so that the
     * preference screen knows it was opened from meter mode.
     */
    public static final String RUNNING_MODE = "RunningMode";
    public static final String METER_MODE = "MeterMode";

    /**
     * Nothing runs after zeroing completes. The fragment only implements the observer because
     * ZeroProbe, started from the drawer, requires one.
     */
    @Override
    public void onZeroFinish(){}


    /**
     * Caches the manager, units and register list, builds the drawer, binds every view and button
     * listener, and then calls checkConnection before updateRegisterView. That order matters: the
     * connection step creates mProbe and mLogger, which the log button and reading updates need
     * later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [onCreateView]");
        View view = inflater.inflate(R.layout.fragment_proportional_balancing, container, false);
        mBranchManager = BranchManager.getInstance();
        mDefaultUnits = ((AppPreferences)
                PreferenceManager.getPreferences(PreferenceTypes.APP, null)).getDefaultUnits();

        mRegisters = BranchManager.getInstance().getRegisterList();
        mScreenTimeout = new ScreenTimeout(getActivity(), PROPORTIONAL_SCREEN_TIMEOUT_FILE);

        // The order of this string array has to match the position cases 0 to 6 in
        // DrawerOnItemClickListener, because clicks are dispatched by index alone.
        String navMenuTitles[] = getResources().getStringArray(R.array.proportional_balancing_menu_array);

        /* Load menu items into the navigation menu */
        ListView drawerList = (ListView) view.findViewById(R.id.proportional_drawer_listview);
        mDrawer = (DrawerLayout) view.findViewById(R.id.proportional_drawer_layout);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        ArrayList<String> navMenuList = new ArrayList<>(Arrays.asList(navMenuTitles));
        LoadRegistersNavDrawerAdapter navDrawerAdapter = new LoadRegistersNavDrawerAdapter(getContext(), navMenuList);
        drawerList.setAdapter(navDrawerAdapter);
        drawerList.setOnItemClickListener(new DrawerOnItemClickListener(mBranchManager, getContext(), this));
        // The toggle is subclassed so that opening the drawer while unsaved points exist shows an
        // error and closes the drawer again. This enforces the same rule that
        // DrawerOnItemClickListener applies to menu clicks.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawer,
                R.string.drawer_open, R.string.drawer_close){
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if(mPointsLogged){
                    ((VelletiaActivity)getActivity()).showErrorDialog(
                            getString(R.string.error_logging), false);
                    mDrawer.closeDrawers();
                }
            }
        };
        // The toggle must be added as a drawer listener before syncState at the end of this method
        // so that the indicator reflects the drawer's state.
        mDrawer.addDrawerListener(mDrawerToggle);
        this.setHasOptionsMenu(true);

        LinearLayout registerLayout = (LinearLayout) view.findViewById(R.id.proportional_frag_register_layout);
        mRegisterName = (TextView) view.findViewById(R.id.proportional_frag_register_name_text);

        /* Target Views */
        mTarget = (TextView) view.findViewById(R.id.proportional_frag_target);
        mTargetUnit = (TextView) view.findViewById(R.id.proportional_frag_target_unit);

        mDiffuserName = (TextView) view.findViewById(R.id.proportional_frag_diffuser_name);
        mDiffuserImage = (ImageView) view.findViewById(R.id.proportional_frag_diffuser_image);
        mDiffuserDimensions = (TextView) view.findViewById(R.id.proportional_frag_diffuser_dimensions);
        mDiffuserShape = (TextView) view.findViewById(R.id.proportional_frag_diffuser_dimension_shape);

        /* Volume Flow Views */
        mVolumeFlowReading = (TextView) view.findViewById(R.id.proportional_readings_volume_flow);
        mVolumeFlowUnit = (TextView) view.findViewById(R.id.proportional_readings_volume_flow_unit);

        /* Logged Total Flow Views */
        mLoggedTotalFlowText = (TextView) view.findViewById(R.id.proportional_logged_total_flow_value) ;
        mLoggedTotalFlowHeader = (TextView) view.findViewById(R.id.proportional_logged_total_flow_header);
        // The header embeds the current default volume flow unit. onResume rebuilds it because the
        // unit can change in preferences while the screen is away.
        String totalFlowHeader = getString(R.string.proportional_logged_total_flow_header,
                mDefaultUnits.getDefaultVolumeFlowUnit().toString());
        mLoggedTotalFlowHeader.setText(totalFlowHeader);

        /* Log Count Views */
        mLogCount = (TextView) view.findViewById(R.id.proportional_log_count);

        /* Logging Buttons */
        mLogButton = (Button) view.findViewById(R.id.proportional_log_button);
        mSaveLogsButton = (Button) view.findViewById(R.id.proportional_save_logs_button);
        // The save button starts hidden, and the Done button shows in its place. The log button
        // and updateSaveDoneButtons swap the two once points exist.
        mSaveLogsButton.setVisibility(View.GONE);
        mDoneButton = (Button) view.findViewById(R.id.proportional_done_button);

        /* Register onClick/onLongClickListeners for the logging buttons */
        mLogButton.setOnClickListener(new LogButtonOnClickListener());
        mSaveLogsButton.setOnClickListener(new SaveLogsButtonOnClickListener());
        mDoneButton.setOnClickListener(new DoneButtonOnClickListener());
        mDoneButton.setOnLongClickListener(new DoneButtonOnLongClickListener());

        // Hands BranchManager back the register it already reports as current before the register
        // layout and views are wired to it.
        mBranchManager.setCurrentRegister(mBranchManager.getCurrentRegister());
        // Tapping the register area opens RegisterSelectionActivity, and the chosen register comes
        // back through onActivityResult.
        registerLayout.setOnClickListener(new RegisterSelectionOnClickListener());

        // When connected, or in replay, this sets up the probe, logger and listeners. Otherwise it
        // posts the connection dialog and the reading stays unset until connectResult succeeds.
        checkConnection();
        updateRegisterView();
        mDrawerToggle.syncState();

        return view;
    }

    /**
     * Only the register-selection result is handled. The request code matches the one
     * RegisterSelectionOnClickListener starts with, so the request code 0 used by startPreferences
     * falls through untouched. On RESULT_OK the extras are expected to carry the chosen Register
     * under the key read below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1313 && resultCode == Activity.RESULT_OK) {
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [onActivityResult] [REGISTER_SELECTION_REQUEST_CODE] [RESULT_OK]");

            Bundle result = data.getExtras();
            Register curRegisterSelected = (Register) result.getSerializable("Register_seleciton_return_bundle");
            // The new register becomes current in BranchManager before the views are redrawn,
            // because updateRegisterView reads everything back through getCurrentRegister.
            mBranchManager.setCurrentRegister(curRegisterSelected);
            updateRegisterView();

            // Transactions are recorded only outside replay, so that replaying a session does not
            // write its own steps again.
            if (!mBranchManager.getIsInReplay()) {
                BranchManager.saveTransaction(Status.BALANCING, "",
                        "com.alrevel.mobilemeter.balancing.ProportionalBalancingActivity",
                        "com.alrevel.mobilemeter.balancing.ProportionalBalancingActivity", false);
            }
        }

    }

    /**
     * Always closes the cap dialog first so that the field is null again. A cancel then falls back
     * to offering a pause instead of leaving the user stuck.
     */
    @Override
    public void capResults(boolean canceled) {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [capResults] - Was It Canceled: " + canceled);

        dismissCapStateDialog();
        if (canceled) showPauseDialog();
    }

    /**
     * A refused pause re-runs the cap check against BranchManager's live state, so a still-wrong
     * cap reopens the cap dialog. An accepted pause clears mPointsLogged, which unblocks the
     * drawer.
     */
    @Override
    public void pauseResults(boolean pausing) {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [pauseResults] - Results: " + pausing);
        dismissPauseDialog();

        // Cap state is read fresh from BranchManager here and not from the dialog, because it may
        // have changed while the pause dialog was up.
        if (!pausing) checkCapState(mBranchManager.getCapOnState(), mBranchManager.isCapRequired());
        else mPointsLogged = false;
    }

    /**
     * Receives the manager, context and zero observer from onCreateView. The fragment passes
     * itself, so ZeroProbe reports back to onZeroFinish.
     */
    private class DrawerOnItemClickListener implements ListView.OnItemClickListener {

        private BranchManager mRegManager;
        private Context mContext;
        private ZeroProbe.zeroFinishObserver mZeroListener;

        public DrawerOnItemClickListener(BranchManager branchManager, Context context, ZeroProbe.zeroFinishObserver listener){
            mRegManager = branchManager;
            mContext = context;
            mZeroListener = listener;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The drawer closes on any tap, but every menu action is skipped while unsaved points
            // exist. This matches the guard in the drawer toggle.
            mDrawer.closeDrawers();
            if(!mPointsLogged) {
                switch (position) {
                    //Connect to Hood
                    case 0: {
                        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [DrawerOnItemClickListener] - Selected Connect to Hood");
                        Intent intent = new Intent(getContext(), AirFlowHoodConnectionActivity.class);
                        startActivity(intent);
                        break;
                    }
                    //Probe Preferences
                    case 1: {
                        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [DrawerOnItemClickListener] - Selected Probe Preferences");
                        // Probe preferences need a live connection. When checkConnection returns
                        // false, the connection dialog has been posted instead outside replay, and
                        // nothing opens.
                        if (checkConnection()) startPreferences(PreferenceActivity.PreferenceType.PROBE.toString());
                        break;
                    }
                    //Preferences
                    case 2: {
                        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [DrawerOnItemClickListener] - Selected Preferences");
                        // The general preference chooser is gated the same way as probe
                        // preferences.
                        if (checkConnection()) {
                            Intent intent = new Intent(getContext(), AppPreferenceChooserActivity.class);
                            startActivity(intent);
                        }
                        break;

                    }
                    //Pause
                    case 3: {
                        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [DrawerOnItemClickListener] - Selected Pause");
                        // Goes through showPauseDialog, which does nothing if a pause dialog is
                        // already open. mPointsLogged is false here, so the plain pause dialog is
                        // the one shown.
                        showPauseDialog();
                        break;
                    }
                    //Zero Hood
                    case 4: {
                        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [DrawerOnItemClickListener] - Selected Zero Hood");
                        // A new ZeroProbe is built for each request, using the manager and context
                        // captured at construction.
                        ZeroProbe zeroProbe = new ZeroProbe(mRegManager, mContext, mZeroListener);
                        zeroProbe.zero();
                        break;
                    }
                    //Screen Time Out
                    case 5: {
                        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [DrawerOnItemClickListener] - Selected Selected Screen Time Out");
                        mScreenTimeout.openScreenTimeoutDialog();
                        break;
                    }
                    //View Logs
                    case 6: {
                        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [DrawerOnItemClickListener] - Selected View Logs");
                        viewLogs();
                        break;
                    }
                }
                // Every click that gets past the logged-points guard records a transaction outside
                // replay, including taps on positions not listed in the switch.
                if (!mRegManager.getIsInReplay()) {
                    BranchManager.saveTransaction(Status.BALANCING, "",
                            "com.alrevel.mobilemeter.balancing.ProportionalBalancingActivity",
                            "com.alrevel.mobilemeter.balancing.ProportionalBalancingActivity", true);
                }
            }
        }
    }

    /**
     * Exposed so the hosting code can reach the drawer; toggleDrawer below is the usual way to
     * open or close it.
     */
    public DrawerLayout getDrawer() { return mDrawer; }

    /**
     * Not cached: each call asks BranchManager, so a register changed elsewhere is picked up on
     * the next redraw.
     */
    public Register getCurrentRegister() { return mBranchManager.getCurrentRegister(); }

    public DefaultUnits getDefaultUnits() { return mDefaultUnits; }

    /**
     * Redraws the name, target and diffuser of the register BranchManager reports as current. The
     * target is held in the base unit and converted to the default volume flow unit for display.
     */
    private void updateRegisterView() {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [updateRegisterView]");

        mRegisterName.setText(getCurrentRegister().getRegisterName());

        DefaultUnits.ReadingAndUnit readingAndUnit = mDefaultUnits.getReadingAndUnitFromBaseUnit(
                (float)(getCurrentRegister().getTargetValue()), "VolumeAirFlow");

        mTarget.setText(readingAndUnit.getReading());
        mTargetUnit.setText(readingAndUnit.getUnit());

        Diffuser diffuser = getCurrentRegister().getDiffuser();
        DiffuserManager diffuserManager = BranchManager.getDiffuserManager(getContext());
        Bitmap diffuserThumbnail = null;

        // With no DiffuserManager the thumbnail stays null. Passing null to setImageBitmap clears
        // any earlier register's image instead of leaving it behind.
        if (diffuserManager != null)
            diffuserThumbnail = diffuserManager.imageFor(diffuser);

        mDiffuserImage.setImageBitmap(diffuserThumbnail);
        mDiffuserName.setText(diffuser.getName());
        mDiffuserDimensions.setText(ResourcesUtils.getDimensionsString(
                getContext(), mDefaultUnits, diffuser.getDimensions()));
        mDiffuserShape.setText(diffuser.getDimensions().getShape().toString());
    }

    /**
     * Needs mLogger, which exists only after setConnectionWatchDog has run once. It shows the
     * logger's own point count, so it stays in step after a clear.
     */
    private void updateLogCount() {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [updateLogCount]");
        mLogCount.setText(String.valueOf(mLogger.getPointsLogged()));
    }

    /**
     * Updates a TextView based on the given Sensor's value.
     */
    private void updateCurrentReading(Sensor sensor, TextView readingTextView, TextView unitsTextView) {
        // A null sensor leaves both views unchanged.
        if (sensor != null) {
            // Stays -1 if the probe is in none of the three listed states. As an ARGB int, that is
            // opaque white.
            int readingColor = -1;
            switch (mProbe.connectionState()) {
                case CONNECTED:
                    // The two-argument getColor with a theme exists from API 23 on, and older
                    // devices fall back to the deprecated single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        readingColor = getContext().getResources().getColor(R.color.connection_connected_gray, null);
                    else
                        readingColor = getContext().getResources().getColor(R.color.connection_connected_gray);
                    break;

                case DISCONNECTED:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        readingColor = getContext().getResources().getColor(R.color.connection_disconnected, null);
                    else
                        readingColor = getContext().getResources().getColor(R.color.connection_disconnected);
                    break;

                case TIMEDOUT:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        readingColor = getContext().getResources().getColor(R.color.connection_timed_out, null);
                    else
                        readingColor = getContext().getResources().getColor(R.color.connection_timed_out);
                    break;
            }

            // Both the reading and units views must be present. Otherwise only the colour was
            // worked out and nothing is drawn.
            if (readingTextView != null && unitsTextView != null) {
                readingTextView.setTextColor(readingColor);
                unitsTextView.setTextColor(readingColor);

                // When disconnected, the placeholder text replaces the stale value, but the
                // sensor's unit stays visible.
                if (mProbe.connectionState() == Probe.ConnectionState.DISCONNECTED) {
                    readingTextView.setText(INITIAL_READING);
                    unitsTextView.setText(sensor.getConvertedUnits().toString());

                } else if (sensor.isReadingError()) {
                    readingTextView.setText(sensor.getErrorText());
                    unitsTextView.setText(sensor.getConvertedUnits().toString());

                } else if (!sensor.isReadingError()) {
                    // Volume flow is taken from the current register's reading and error state,
                    // not from the sensor's raw value, so the displayed figure matches what gets
                    // logged.
                    if(sensor.getType().equalsIgnoreCase("VolumeAirFlow")) {
                        if(getCurrentRegister() != null) {
                            String errorSt = getCurrentRegister().getError();
                            // If the register's error string is null, the reading becomes empty
                            // and the units view keeps whatever it showed before. The units are
                            // only set on the NONE branch.
                            String reading = "";
                            // The register stores its reading in CFM. Formatting converts it to
                            // the display units. Any non-NONE error text is
                            // replaced by an over, under or unknown label.
                            if (errorSt != null && errorSt.equalsIgnoreCase("NONE")) {
                                double flowValue = getCurrentRegister().getCurrentReading();
                                reading = mDefaultUnits.getReadingStringFromBaseUnit(
                                        (float) flowValue, sensor.getType());
                                unitsTextView.setText(mDefaultUnits.getDefaultVolumeFlowUnit().toString());
                            } else if (errorSt != null) {
                                if (errorSt.equalsIgnoreCase("OVER")) {
                                    reading = getActivity().getString(R.string.OverRange);
                                } else if (errorSt.equalsIgnoreCase("UNDER")) {
                                    reading = getActivity().getString(R.string.UnderRange);
                                } else {
                                    reading = getActivity().getString(R.string.UnKnown);
                                }
                            }
                            readingTextView.setText(reading);
                        }
                    } else {
                        // Any other sensor type is converted from its raw base-unit reading into
                        // the default unit, and both text and unit come from that conversion.
                        DefaultUnits.ReadingAndUnit readingAndUnit = mDefaultUnits.getReadingAndUnitFromBaseUnit(
                                sensor.getRawReading(), sensor.getType());

                        readingTextView.setText(readingAndUnit.getReading());
                        unitsTextView.setText(readingAndUnit.getUnit());
                    }
                } else {
                    if(sensor.getErrorText().equalsIgnoreCase("OVER")) {readingTextView.setText(getActivity().getString(R.string.OverRange)); }
                    else if(sensor.getErrorText().equalsIgnoreCase("UNDER")) {readingTextView.setText(getActivity().getString(R.string.UnderRange)); }
                    else {readingTextView.setText(getActivity().getString(R.string.UnKnown)); }
                }
            }
        }
    }

    /**
     * Only sensors whose type is exactly "VolumeAirFlow" reach the display. This needs mProbe, so
     * it must not run before setConnectionWatchDog.
     */
    private void updateReadings() {
        for (Sensor s : mProbe.getSensors()) {
            if (s.getType().equals("VolumeAirFlow")) updateCurrentReading(s, mVolumeFlowReading, mVolumeFlowUnit);
        }
    }

    /**
     * Returns true when the preferred Wi-Fi Direct device is connected, and also in replay even
     * with no connected device, because replay sets up the connection regardless. Otherwise it
     * posts the connection dialog outside replay and returns false, and callers skip the action.
     */
    private boolean checkConnection() {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [checkConnection]");
        boolean isConnected = false;
        WiFiDirectDevice device = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();
        if (device == null || !device.getConnected()) {
            if (!mBranchManager.getIsInReplay()) showConnectionDialog();
            else {
                setupConnection();
                isConnected = true;
            }
        } else {
            setupConnection();
            isConnected = true;
        }

        return isConnected;
    }

    /**
     * Points BranchManager at the preferred device, starts it querying the probe and subscribes
     * this fragment for callbacks. It then starts the watchdog, which also creates mProbe and
     * mLogger.
     */
    private void setupConnection() {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [setupConnection]");
        WiFiDirectDevice device = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();

        mBranchManager.registerWiFiDevice(device);
        mBranchManager.startQueryingProbe(true);

        // onPause removes this listener, and onResume adds it back through checkConnection, so
        // callbacks only arrive while the screen is in front.
        mBranchManager.addFlowReadingListener(this);

        setConnectionWatchDog();
    }

    /**
     * Looks the probe up again by BranchManager's handle on each run, so mProbe follows the
     * current handle. The logger is created only once, with the probe present at that first call.
     */
    private void setConnectionWatchDog() {
        String handle = mBranchManager.getProbeHandle();
        mProbe = UHHAdapter.getInstance().getProbe(handle);

        if (mLogger == null) mLogger =  new Logger(getActivity(), mProbe, mBranchManager);

        //Sets a watchdog to let us know if the selected probe has disconnected or not.
        if (mWatchDog != null) mWatchDog.cancel(true);
        // Each watchdog event re-arms a fresh watchdog and refreshes the reading. The check
        // therefore repeats until onPause cancels it or the next setup replaces it.
        mWatchDog = new ProbeConnectionWatchDog(new ProbeConnectionWatchDog.WatchDogListener() {
            @Override
            public void onWatchDogEvent() {
                setConnectionWatchDog();
                updateReadings();
            }
        });

        mWatchDog.execute(4);
    }

    /**
     * Public so the hosting activity can open or close the drawer from outside the fragment.
     */
    public void toggleDrawer(){
        if(mDrawer.isDrawerOpen(Gravity.START))
            mDrawer.closeDrawer(Gravity.START);
        else
            mDrawer.openDrawer(Gravity.START);
    }

    /**
     * Reloads the units because preferences may have changed while the screen was away. It puts
     * the placeholder back in the reading view, redraws the register, reconnects and subscribes
     * again, and re-renders the logged total in the possibly new unit.
     */
    @Override
    public void onResume() {
        super.onResume();
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [onResume]");

        mDefaultUnits = ((AppPreferences)
                PreferenceManager.getPreferences(PreferenceTypes.APP, null)).getDefaultUnits();

        // Restarts the screen-timeout countdown each time the fragment returns to the front.
        mScreenTimeout.resetScreenTimeout();
        mVolumeFlowReading.setText(INITIAL_READING);
        updateRegisterView();
        checkConnection();
        if(mPointsLogged) { updateLoggedTotalFlow(); }

        String totalFlowHeader = getString(R.string.proportional_logged_total_flow_header,
                mDefaultUnits.getDefaultVolumeFlowUnit().toString());
        mLoggedTotalFlowHeader.setText(totalFlowHeader);
    }

    /**
     * Undoes what setupConnection started: it unsubscribes, stops querying only if a device was
     * registered, and stops the watchdog so nothing updates views while hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [onPause]");

        // Removing the listener first means no flow, device or cap callback reaches this fragment
        // while it is paused.
        mBranchManager.removeFlowReadingListener(this);

        if(mBranchManager.getWiFiDevice() != null)
            mBranchManager.startQueryingProbe(false);

        //Cancel the watchdog task if still in progress.
        if (mWatchDog != null) mWatchDog.cancel(true);
        // A fresh connection dialog may be posted when the screen resumes.
        mRunConnectionDialog = null;

        //Dismiss the pause and cap state dialogs, anything created from the screen that is
        //not apart of it's window sense it's no longer in the window manager.
        dismissCapStateDialog();
        // Both dialogs are closed and their fields nulled, so their guards do not block new
        // dialogs after resume.
        dismissPauseDialog();
    }

    /**
     * Offers a pause. With no logged points it opens ShowPauseDialog. With logged points it asks
     * whether to save them first, keep working or pause and discard them. An existing pause dialog
     * makes this do nothing.
     */
    protected void showPauseDialog() {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [showPauseDialog]");
        // Closes the cancel-logging confirmation if it is still on screen, so the two dialogs
        // never stack.
        if(mDeleteConfDialog != null && mDeleteConfDialog.isShowing()){
            mDeleteConfDialog.dismiss();
        }
        if (mShowPauseDialog == null) {
            if (!mPointsLogged) {
                mShowPauseDialog = new ShowPauseDialog(mBranchManager, getContext(), Status.BALANCING, true, this, this);
                mShowPauseDialog.show();
            }else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle(R.string.proportional_cannot_pause_title);
                alertDialogBuilder.setMessage(R.string.proportional_cannot_pause_message);
                // Save calls saveLogPoints with a pause to follow, Cancel returns to the
                // connection check, and Pause discards the points and then pauses.
                alertDialogBuilder.setPositiveButton(R.string.proportional_cannot_pause_save_log_button_text,new SaveLoggedPointsOnPauseListener(true));
                alertDialogBuilder.setNeutralButton(R.string.cancel,new CancelPauseListener());
                alertDialogBuilder.setNegativeButton(R.string.pause_text,new SaveLoggedPointsOnPauseListener(false));
                alertDialogBuilder.create().show();
            }
        }
    }

    /**
     * Handles both Save and Pause on the cannot-pause prompt. Saving defers the pause until the
     * user confirms the saved-file dialog, while discarding clears the points and opens the pause
     * dialog at once.
     */
    private class SaveLoggedPointsOnPauseListener implements DialogInterface.OnClickListener{

        private boolean shouldSave = true;

        SaveLoggedPointsOnPauseListener(boolean shouldSave){
            this.shouldSave = shouldSave;
        }

        public void onClick(DialogInterface dialog, int which){
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [SaveLoggedPointsOnPauseListener]");
            if(shouldSave) saveLogPoints(true);
            else clearLoggedPointsAndShowPauseDialog(true);
            dialog.dismiss();
        }
    }

    /**
     * Clears the cancelled-connection flag before checkConnection, so a missing connection can
     * bring the connection dialog back.
     */
    private class CancelPauseListener implements DialogInterface.OnClickListener{
        public void onClick(DialogInterface dialog, int which){
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [CancelPauseListener]");
            dialog.dismiss();
            mCanceledConnectionDialog = false;
            checkConnection();
        }
    }

    /**
     * Closes and forgets the pause dialog, so later checks see it as gone.
     */
    private void dismissPauseDialog() {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [dismissPauseDialog]");
        if (mShowPauseDialog != null) {
            mShowPauseDialog.close();
            mShowPauseDialog = null;
        }
    }

    /**
     * Closes and forgets the cap dialog, so checkCapState can open a new one.
     */
    private void dismissCapStateDialog() {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [dismissCapStateDialog]");
        if (mCapStateDialog != null) {
            mCapStateDialog.close();
            mCapStateDialog = null;
        }
    }

    private void showConnectionDialog() {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [showConnectionDialog]");
        // No connection dialog is created while the pause dialog is up or another connection
        // dialog is pending. connectResult and onPause clear mRunConnectionDialog so a later one can be
        // shown.
        if (mShowPauseDialog == null && mRunConnectionDialog == null) {
            // The dialog is shown through runOnUiThread, so it reaches the UI thread whichever
            // thread reported the lost connection.
            mRunConnectionDialog = new runConnectionDialog(getActivity());
            getActivity().runOnUiThread(mRunConnectionDialog);
        }
    }

    /**
     * The pushed flow value and units are ignored, because internalFlowUpdateValue re-reads
     * everything from the register and probe.
     */
    @Override
    public void flowUpdateValue(double flow, String units) {
        internalFlowUpdateValue();
    }

    /**
     * Skips the update when the fragment is detached. Readings are drawn only when the diffuser
     * accepts any cap state or the cap's on state equals what is required, so a wrong cap freezes
     * the display.
     */
    public void internalFlowUpdateValue() {
        if (getActivity() != null && mBranchManager != null) {
            //If Cap State is either any or correct update the values
            if (mBranchManager.getCurrentRegister().getDiffuser().
                    getCapPresent().equals(CapPresent.ANY) || mBranchManager.getCapOnState() ==
                    mBranchManager.isCapRequired()) {
                updateReadings();
            }
        }
    }

    /**
     * Reflects the device's connection in the log button. A disconnect reopens the connection
     * dialog unless the user cancelled it, and a reconnect clears that cancellation.
     */
    @Override
    public void deviceStatusUpdate(WiFiDirectDevice device) {
        mIsConnected = device.getConnected();
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] " +
                "[deviceStatusUpdate] - Device: "
                + (device != null ? device.getWiFiDeviceName() : "NULL") +
                " Connection State: " + mIsConnected);

        if (!mIsConnected) {
            if(!mCanceledConnectionDialog) showConnectionDialog();
            mLogButton.setEnabled(false);
        } else {
            mCanceledConnectionDialog = false;
            mLogButton.setEnabled(true);
        }
    }

    /**
     * Opens the cap dialog only when the diffuser needs a specific cap state, the reported state
     * differs from the required one, and no cap or pause dialog is open. For example, a cap that
     * is on when required off, with no dialog showing, opens one.
     */
    private void checkCapState(boolean isOn, boolean isRequired) {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [checkCapState] -" +
                " Current State: " + isOn + " Required State: " + isRequired);

        //If the current cap state does not match the cap state required and no cap state
        //or pause dialog is showing then display a dialog.
        if (!mBranchManager.getCurrentRegister().getDiffuser().getCapPresent().equals(
                CapPresent.ANY) && isOn != isRequired && (mCapStateDialog == null && mShowPauseDialog == null)) {
            // The dialog is built on the calling thread and shown through runOnUiThread, so the
            // field is set immediately and blocks a second dialog before the first one appears.
            mCapStateDialog = new CapStateDialog(mBranchManager, getActivity(), this);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCapStateDialog.show();
                }
            });
        }
    }

    @Override
    public void capStateChanged(boolean isOn, boolean isRequired) {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [capStateChanged] - " +
                "Current State: " + isOn + " Required State: " + isRequired);
        checkCapState(isOn, isRequired);
    }

    /**
     * A failed connection offers a pause and disables logging. A success resets the timeout and
     * wires up the probe and listeners through setupConnection.
     */
    @Override
    public void connectResult(boolean isConnected) {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [connectResult] - Results: " + isConnected);

        mIsConnected = isConnected;

        if(!mIsConnected) {
            showPauseDialog();
            mLogButton.setEnabled(false);
        } else {
            mScreenTimeout.resetScreenTimeout();
            setupConnection();
            mLogButton.setEnabled(true);
        }

        mRunConnectionDialog = null;
    }

    @Override
    public void canceledConnectionDialog(boolean isCanceled) {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [canceledConnectionDialog] - Was Canceled: " + isCanceled);
        mCanceledConnectionDialog = isCanceled;
    }

    /**
     * Opens PreferenceActivity in meter mode for the given section and the current probe handle.
     * Its request code 0 is not handled by onActivityResult, so returning from it changes nothing
     * there.
     */
    private void startPreferences(String preferenceType) {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [startPreferences] - Preference Type: " + (preferenceType != null ? preferenceType : "NULL"));

        //Handle starting the appropriate preferences activity here.
        Intent intent = new Intent();
        intent.setClass(getActivity(), PreferenceActivity.class);
        intent.putExtra(RUNNING_MODE, METER_MODE);
        intent.putExtra("Probe", mBranchManager.getProbeHandle());
        intent.putExtra("Preference_Fragment", preferenceType);

        startActivityForResult(intent, 0);
    }

    private class RegisterSelectionOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [Register Selection onClick]");

            Intent intent = new Intent(getContext(), RegisterSelectionActivity.class);
            startActivityForResult(intent, 1313);
        }
    }

    /**
     * Long-pressing Done ends balancing. Returning true consumes the press, so the short-click
     * reminder toast does not show as well.
     */
    private class DoneButtonOnLongClickListener implements View.OnLongClickListener{

        @Override
        public boolean onLongClick(View v) {
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [DoneButtonOnLongClickListener]");

            // This opens the finish-or-continue dialog, and the transaction below is recorded as
            // soon as the dialog is up, before the user chooses.
            startFinalReading();
            if(!mBranchManager.getIsInReplay()){
                BranchManager.saveTransaction(Status.BALANCING,
                        "Done balancing and continuing to final readings.",
                        "com.alrevel.mobilemeter.balancing.ProportionalBalancingActivity",
                        "com.alrevel.mobilemeter.balancing.FinalReadingActivity",
                        false);
            }

            return true;
        }
    }

    /**
     * Marks every register's reading as NOT_TAKEN before asking, so this holds even if the user
     * cancels. The positive button goes to LoadTrunksScreen, the negative one to
     * FinalReadingActivity, and the neutral one only closes the dialog.
     */
    private void startFinalReading(){
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [startFinalReading]");

        // Resets all registers in the list taken at creation, so the final readings start from an
        // untaken state.
        for(Register reg: mRegisters) reg.setReadingState(Register.ReadingState.NOT_TAKEN);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle(getString(R.string.proportional_skip_final_results_dialog_title));
        alertBuilder.setMessage(getString(R.string.proportional_skip_final_results_dialog_message));
        alertBuilder.setPositiveButton(R.string.proportional_skip_final_results_dialog_finish, new SkipFinalResultsDialogNegativeOnClickListener());
        alertBuilder.setNegativeButton(R.string.proportional_skip_final_results_dialog_continue_button, new SkipFinalResultsDialogPositiveOnClickListener());
        alertBuilder.setNeutralButton(R.string.cancel, new SkipFinalResultsDialogNeutralOnClickListener());

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Bound to the dialog's positive finish button. It returns to LoadTrunksScreen with CLEAR_TOP,
     * so that screen comes back instead of stacking a new copy.
     */
    private class SkipFinalResultsDialogNegativeOnClickListener implements DialogInterface.OnClickListener{

        public void onClick(DialogInterface dialog, int button){
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [Skip Final Results No Button]");
            dialog.dismiss();
            Intent i = new Intent(getContext(), LoadTrunksScreen.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * Bound to the dialog's negative continue button. It opens FinalReadingActivity with
     * CLEAR_TOP.
     */
    private class SkipFinalResultsDialogPositiveOnClickListener implements DialogInterface.OnClickListener{

        public void onClick(DialogInterface dialog, int button){
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [Skip Final Results Yes Button]");
            dialog.dismiss();
            Intent i = new Intent(getContext(), FinalReadingActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * Bound to the neutral cancel button. Registers stay marked NOT_TAKEN after this.
     */
    private class SkipFinalResultsDialogNeutralOnClickListener implements DialogInterface.OnClickListener{

        public void onClick(DialogInterface dialog, int button){
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [Skip Final Results Cancel Button]");
            dialog.dismiss();
        }
    }

    /**
     * Shows the connection dialog and registers this fragment for its results.
     */
    class runConnectionDialog implements Runnable {

        /**
         * Activity context captured when the runnable is posted, and used to build the dialog on
         * the UI thread.
         */
        Context mContext;

        runConnectionDialog(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [runConnectionDialog] " +
                    "- Starting connection dialog");
            // Registering the outer fragment routes both connectResult and
            // canceledConnectionDialog back here.
            ConnectionDialog connectionDialog = new ConnectionDialog(mContext, null, mBranchManager);
            connectionDialog.registerListener(ProportionalBalancingFragment.this);
            connectionDialog.show();
        }
    }

    /**
     * Shown instead of Done while points exist. It starts the save prompt.
     */
    private class SaveLogsButtonOnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            promptToSave();
        }
    }

    /**
     * The prompt cannot be dismissed by back or an outside tap, so the user must pick one of three
     * actions. Save writes the log, Cancel asks whether to discard the points, and Continue only
     * closes the prompt and keeps them.
     */
    private void promptToSave(){
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [SaveLogsButtonOnClickListener]");

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle(R.string.proportional_save_log_permission_dialog_title);
        alertBuilder.setPositiveButton(R.string.proportional_save_log_permission_save_log, new SaveLogsPermissionsYesOnClickListener());
        alertBuilder.setNeutralButton(R.string.cancel, new SaveLogsPermissionsCancelOnClickLisener());
        alertBuilder.setNegativeButton(R.string.proportional_save_log_permission_continue_logging, new SaveLogsPermissionsNoOnClickListener());
        alertBuilder.setCancelable(false);

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Saves without a following pause. The logged total is zeroed on screen only when the save
     * went through.
     */
    private class SaveLogsPermissionsYesOnClickListener implements DialogInterface.OnClickListener{

        public void onClick(DialogInterface dialog, int button){
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [Save Logs Permissions YES Button]");
            saveLogPoints(false);
            // The total and the flag are reset here again only when saveLogPoints cleared them;
            // if quickSave returned null they are left as they are.
            if (!mPointsLogged) {
            mLoggedTotalFlow = 0;
            // The reset total is shown as the raw string of 0.0 and not through unit formatting,
            // so it reads "0.0" in any unit.
            String total = String.valueOf(mLoggedTotalFlow);
            mLoggedTotalFlowText.setText(total);
            String totalFlowHeader = mDefaultUnits.getDefaultVolumeFlowUnit().toString();
            mLoggedTotalFlowHeader.setText(getString(R.string.proportional_logged_total_flow_header, totalFlowHeader));
            mPointsLogged = false;
            }

            dialog.dismiss();
        }
    }

    /**
     * Cancel does not discard the points directly. It moves to a yes/no confirmation first.
     */
    private class SaveLogsPermissionsCancelOnClickLisener implements DialogInterface.OnClickListener{

        public void onClick(DialogInterface dialog, int button){
            promptToCancel();
        }
    }

    /**
     * Continue-logging leaves every logged point and the total as they are.
     */
    private class SaveLogsPermissionsNoOnClickListener implements DialogInterface.OnClickListener{

        public void onClick(DialogInterface dialog, int button){
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [Save Logs Permissions NO Button]");

            dialog.dismiss();
        }
    }

    /**
     * Stored in mDeleteConfDialog so a pause request can close it. Yes cancels logging, and No
     * goes back to the save prompt, so the user cannot leave without choosing.
     */
    private void promptToCancel() {
        AlertDialog.Builder delete = new AlertDialog.Builder(getActivity());
        delete.setTitle(getString(R.string.log_prompt_cancel));
        delete.setPositiveButton(R.string.yes, new PromptToCancelPosBtnOnClickListener());
        delete.setNegativeButton(R.string.no, new PromptToCancelNegBtnOnClickListener());
        delete.setCancelable(false);
        mDeleteConfDialog = delete.create();

        mDeleteConfDialog.show();
    }

    /**
     * Confirms the discard.
     */
    private class PromptToCancelPosBtnOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            cancelLogging();
        }
    }

    /**
     * Declines the discard and shows the save prompt again.
     */
    private class PromptToCancelNegBtnOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            promptToSave();
        }
    }

    /**
     * Has the logger cancel its save files, clears all points without pausing, and then re-checks
     * the connection, which may bring the connection dialog back.
     */
    private void cancelLogging(){
        mLogger.cancelSaveFiles();
        clearLoggedPointsAndShowPauseDialog(false);

        checkConnection();
    }

    /**
     * If quickSave returns no file, nothing changes and the points stay logged. Otherwise the
     * points are cleared before the result dialog appears. OK then optionally opens the pause
     * dialog, Share sends the file and Show opens it in the log viewer.
     */
    private void saveLogPoints(boolean hasPauseOption) {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [startFinalReading] - Should Pause: "+hasPauseOption);

        File saveFile = mLogger.quickSave();
        if (saveFile == null) return;

        // Clearing right after the save means that dismissing the result dialog through any button
        // leaves no logged points behind.
        clearLoggedPointsAndShowPauseDialog(false);

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setTitle(R.string.proportional_save_log_dialog_title);
        alertBuilder.setMessage(saveFile.getAbsolutePath());
        alertBuilder.setPositiveButton(R.string.ok, new SaveLogOkDialogOnClickListener(hasPauseOption));
        alertBuilder.setNeutralButton(R.string.proportional_save_log_permission_share_log, new SaveLogDialogShareLogOnClickListener(saveFile));
        alertBuilder.setNegativeButton(R.string.proportional_save_log_permission_show_log, new SaveLogDialogShowLogOnClickListener(saveFile));
        // Not cancelable, so one of the three buttons has to handle the saved file.
        alertBuilder.setCancelable(false);


        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();

        // Outside replay, the save is recorded as a transaction with a fixed description.
        if(!mBranchManager.getIsInReplay())
            BranchManager.saveTransaction(Status.BALANCING,
                    "Saved out logged points.",
                    "com.alrevel.mobilemeter.balancing.ProportionalBalancingActivity",
                    "com.alrevel.mobilemeter.balancing.ProportionalBalancingActivity", false);
    }

    /**
     * Carries the pause choice from saveLogPoints. The points were already cleared, so this clear
     * mostly serves to open the pause dialog when asked and to reset the buttons.
     */
    private class SaveLogOkDialogOnClickListener implements DialogInterface.OnClickListener{

        private boolean shouldAskToPause = false;

        SaveLogOkDialogOnClickListener(boolean shouldAskToPause){
            this.shouldAskToPause = shouldAskToPause;
        }

        public void onClick(DialogInterface dialog,int button){
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [SaveLogOkDialogOnClickListener]");
            dialog.dismiss();
            // mPointsLogged is false again at this point, so a requested pause opens the plain
            // pause dialog and not the save prompt.
            clearLoggedPointsAndShowPauseDialog(shouldAskToPause);
            updateSaveDoneButtons();
        }
    }

    private class SaveLogDialogShowLogOnClickListener implements DialogInterface.OnClickListener{

        /**
         * The file returned by quickSave, handed to openLog when the user picks Show.
         */
        private File saveFile;

        SaveLogDialogShowLogOnClickListener(File file){
            saveFile = file;
        }

        public void onClick(DialogInterface dialog,int button){
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [SaveLogDialogShowLogOnClickListener]");

            dialog.dismiss();
            openLog(saveFile);
        }
    }

    private class SaveLogDialogShareLogOnClickListener implements DialogInterface.OnClickListener{

        /**
         * The same saved file, handed to shareLog when the user picks Share.
         */
        private File saveFile;

        SaveLogDialogShareLogOnClickListener(File file){
            saveFile = file;
        }

        public void onClick(DialogInterface dialog,int button){
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [SaveLogDialogShareLogOnClickListener]");

            dialog.dismiss();
            shareLog(saveFile);
        }
    }

    /**
     * Opens the list of logged probes and passes this screen's class name as the "Class" extra. If
     * no matching activity exists, the error is tracked and the no-apps toast shows.
     */
    private void viewLogs(){
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [viewLogs]");
        try {
            Intent i = new Intent(getContext(), ListLoggedProbes.class);
            Bundle extras = new Bundle();
            extras.putString("Class", "com.alrevel.mobilemeter.balancing.ProportionalBalancingActivity");
            i.putExtras(extras);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        } catch (ActivityNotFoundException ex) {
            VelletiaActivity.errorTracking("The activity was incorrect. " + ex.getMessage());
            Toast.makeText(getActivity(), getString(R.string.error_noapps), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows exactly one of Done and Save, chosen by the logger's count: any logged point shows
     * Save, and none shows Done.
     */
    private void updateSaveDoneButtons(){
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [updateSaveDoneButtons]");
        if(mLogger.getPointsLogged()>0){
            mDoneButton.setVisibility(View.GONE);
            mSaveLogsButton.setVisibility(View.VISIBLE);
        }else{
            mDoneButton.setVisibility(View.VISIBLE);
            mSaveLogsButton.setVisibility(View.GONE);
        }
    }

    /**
     * ViewLog reads the file through its static logFileName, so that field is set before
     * startActivity. The probe handle and this screen's class name travel as extras, so this needs
     * mProbe to be non-null.
     */
    private void openLog(File file) {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [openLog] - File Path: " + (file != null ? file.getAbsolutePath() : "NULL") + " File Name: " + (file != null ? file.getName() : "NULL"));

        try {
            Intent i = new Intent(getActivity(), ViewLog.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle extras = new Bundle();
            extras.putString("Class", "com.alrevel.mobilemeter.balancing.ProportionalBalancingActivity");
            extras.putString("Probe", mProbe.getHandle());
            i.putExtras(extras);
            ViewLog.logFileName = file.getPath();
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            VelletiaActivity.errorTracking("The activity was incorrect. " + ex.getMessage());
            Toast.makeText(getActivity(), getString(R.string.error_noapps), Toast.LENGTH_LONG).show();
        }
        // The button state is refreshed whether or not the viewer started.
        updateSaveDoneButtons();
    }

    /**
     * Shares the file as CSV through ACTION_SEND. The subject is the current time in milliseconds,
     * a space and the file name. The file is exposed through a FileProvider content URI instead of
     * a raw path.
     */
    private void shareLog(File file) {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [shareLog] - File Path: " + (file != null ? file.getAbsolutePath() : "NULL") + " File Name: " + (file != null ? file.getName() : "NULL"));
        try {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/csv");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
            String logFileName = file.getName();
            String subject = System.currentTimeMillis() + " " + logFileName;
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            // The authority string has to match the provider the app declares. getUriForFile
            // throws IllegalArgumentException for a file outside that provider's configured paths,
            // which the second catch handles.
            Uri uri = FileProvider.getUriForFile(getContext(), "com.alrevel.airflowhood.provider", file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(emailIntent);

        } catch (ActivityNotFoundException ex) {
            VelletiaActivity.errorTracking("The activity was incorrect. " + ex.getMessage());
            Toast.makeText(getActivity(), getString(R.string.error_noapps), Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException ex){
            VelletiaActivity.errorTracking("Could not open chosen app. " + ex.getMessage());
        }
        // As in openLog, the buttons are updated after the share attempt whatever its outcome.
        updateSaveDoneButtons();
    }


    /**
     * Logs the current reading while the probe is connected.
     */
    private class LogButtonOnClickListener implements View.OnClickListener{

        /**
         * Logs only while the probe reports CONNECTED. Otherwise it replaces any earlier warning
         * toast, so taps do not queue toasts.
         */
        @Override
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [LogButtonOnClickListener]");

            if(mProbe.connectionState() == Probe.ConnectionState.CONNECTED) {
                // The logger records the point, the register's current reading is added to the
                // total, and the flag then blocks the drawer and pausing until a save or discard.
                mLogger.logPoint(true);
                addLoggedValue();
                mPointsLogged = true;

                // The first logged point swaps Done for Save. Later points find Save already
                // visible and leave the buttons alone.
                if (mDoneButton.getVisibility() == View.VISIBLE && mSaveLogsButton.getVisibility() == View.GONE) {
                    mDoneButton.setVisibility(View.GONE);
                    mSaveLogsButton.setVisibility(View.VISIBLE);
                }
                updateLogCount();
            } else {
                if(mNotLoggedToast != null) mNotLoggedToast.cancel();
                mNotLoggedToast = Toast.makeText(getContext(),
                        R.string.proportional_cannot_log_disconnected_toast, Toast.LENGTH_LONG);
                mNotLoggedToast.show();
            }

            // The transaction is recorded outside replay even when the tap was refused while
            // disconnected.
            if (!mBranchManager.getIsInReplay()) {
                BranchManager.saveTransaction(Status.BALANCING, "", "com.alrevel.mobilemeter.balancing.ProportionalBalancingActivity", "com.alrevel.mobilemeter.balancing.ProportionalBalancingActivity", false);
            }
        }
    }

    /**
     * Adds the register's current reading, which is the value the display shows, and not the
     * sensor's raw value. Then it redraws the total.
     */
    private void addLoggedValue() {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [addLoggedValue]");
        mLoggedTotalFlow += getCurrentRegister().getCurrentReading();
        updateLoggedTotalFlow();
    }

    /**
     * Re-renders the running total and the unit header. onResume calls this too, so a changed
     * default unit applies to the existing total.
     */
    private void updateLoggedTotalFlow() {
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [updateLoggedTotalFlow]");
        // The logged total is in CFM; formatting converts it to the display units.
        double flowValue = mLoggedTotalFlow;
        String total = String.valueOf(mDefaultUnits.getReadingStringFromBaseUnit(
                (float) flowValue, "VolumeAirFlow"));
        mLoggedTotalFlowText.setText(total);
        String totalFlowHeader = mDefaultUnits.getDefaultVolumeFlowUnit().toString();
        mLoggedTotalFlowHeader.setText(getString(R.string.proportional_logged_total_flow_header, totalFlowHeader));
    }

    /*Called when the Done Button is clicked and displays a reminder toast*/
    private class DoneButtonOnClickListener implements View.OnClickListener {

        /**
         * Held so repeated short taps replace the reminder toast instead of stacking.
         */
        private Toast mToastMessage;

        @Override
        public void onClick(View view) {
            VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [DoneButtonOnClickListener]");
            if (mToastMessage != null) { mToastMessage.cancel(); }
            // A short tap only reminds the user that Done needs a long press.
            // DoneButtonOnLongClickListener does the actual work.
            mToastMessage = Toast.makeText(getContext(), getString(R.string.balancing_process_long_click_reminder), Toast.LENGTH_SHORT);
            mToastMessage.show();
        }
    }

    /**
     * Resets everything tied to logged points: the logger, the count, the total, the header and
     * the Done/Save buttons. It clears mPointsLogged before an optional pause, so showPauseDialog
     * takes the plain pause path.
     */
    private void clearLoggedPointsAndShowPauseDialog(boolean shouldPause){
        VelletiaActivity.logTrackingMessage("[ProportionalBalancingFragment] [clearLoggedPointsAndShowPauseDialog] - Should Pause: " + shouldPause);
        mLogger.clear();
        updateLogCount();
        mLoggedTotalFlow = 0;
        // Like the Save-Yes path, this writes the raw string of 0.0 without unit formatting.
        String flow = String.valueOf(mLoggedTotalFlow);
        mLoggedTotalFlowText.setText(flow);
        String totalFlowHeader = mDefaultUnits.getDefaultVolumeFlowUnit().toString();
        mLoggedTotalFlowHeader.setText(getString(R.string.proportional_logged_total_flow_header, totalFlowHeader));

        updateSaveDoneButtons();
        // This must come after the clears and before showPauseDialog. With the flag still set, the
        // pause request would open the save-or-discard prompt again.
        mPointsLogged = false;
        if(shouldPause) showPauseDialog();
    }
}
