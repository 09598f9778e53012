/*
 * Runs one step of a predictive air-balancing sequence on screen. It picks the register the branch
 * manager marks as balancing and shows a blocking hood-placement dialog; a long press there
 * confirms a reading, a register adjustment or a system adjustment. It then advances the manager's
 * process index and relaunches the balancing activity, or opens the final-reading or results
 * screen, for the next step. Live flow arrives through flowUpdateValue, passes through the
 * back-flow compensator, and is shown in a colour chosen by the probe connection state, which a
 * self-renewing watchdog keeps current. A manual-entry path replaces the probe: the BalanceState
 * stored on the manager records which step a typed value completes, and resultingData sends it to
 * the same read, adjust and final-read handlers. onCreateView has to run before displayDialog
 * because it loads the current register, the predicted step list and the views.
 */
package com.alrevel.mobilemeter.balancing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velletia.uuhlib.airbalance.DuctRegister;
import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.management.types.CapPresent;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.AirFlowHoodConnectionActivity;
import com.alrevel.mobilemeter.AppPreferenceChooserActivity;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.ScreenTimeout;
import com.alrevel.mobilemeter.metermode.ProbeConnectionWatchDog;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.BalancingSimulation;
import com.alrevel.mobilemeter.util.CapStateDialog;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.ManualDataEntryDialog;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.mobilemeter.util.ZeroProbe;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment hosted by BalanceScreenActivity; it registers itself with the branch manager for flow,
 * device and cap callbacks, and with the connection, manual-entry, pause, cap and zero dialogs for
 * their results.
 */
public class BalanceScreenFragment extends Fragment implements
        BranchManager.RegisterManagerAirFlowHoodListener, ConnectionDialog.ConnectResultListener,
        ManualDataEntryDialog.ResultingManualData, ShowPauseDialog.PauseResultsListener,
        CapStateDialog.CapResultsListener, ZeroProbe.zeroFinishObserver {
    /**
     * Log tag for raw flow values written in internalFlowUpdateValue, kept apart from TAG so data
     * lines can be filtered separately.
     */
    private static final String DATA_TAG = "Data Log";
    private static final String TAG = "BalanceScreenFragment";
    /**
     * Name handed to ScreenTimeout when it is built in onCreateView, so this screen keeps its own
     * timeout setting.
     */
    private static final String BALANCE_SCREEN_TIMEOUT_FILE = "Balance_Screen_Timeout";

    // GUI Fields
    private TextView mInstructionText;
    private TextView mReadingText;
    private TextView mReadingUnitText;
    private LinearLayout mTargetLayout;
    private TextView mTargetText;
    private TextView mTargetUnit;
    private TextView mProgressText;
    private TextView mCurrentRegisterText;
    private Button mDoneButton;
    private ProgressBar mProgressBar;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Pending connection-dialog runnable. showConnectionDialog sets it and connectResult clears
     * it, so repeated disconnect events between the two queue at most one dialog; checkConnection
     * posts its own instance without setting this field.
     */
    runConnectionDialog mRunConnectionDialog = null;
    /**
     * Screen timeout helper, reset on resume and after a successful reconnect and opened from
     * drawer item 4.
     */
    private ScreenTimeout mScreenTimeout;

    /**
     * Register this step acts on. It is first read from the manager in onCreateView, then
     * displayDialog replaces it with the first register whose getIsBalancing is true.
     */
    private Register mCurrentRegister;
    /**
     * Manager's previous register as read in displayDialog. Identity with mCurrentRegister means
     * the placement dialog for this register was already confirmed before the activity was
     * recreated, so the screen goes straight to adjusting or closing out.
     */
    private Register mPreviousRegister;
    /**
     * Register that incoming probe values are written into; while it is null
     * internalFlowUpdateValue ignores every update.
     */
    private Register mBalancingRegister = null;
    private BranchManager mRegManager;
    /**
     * Full register list from the manager; a system adjustment resets the reading state of each
     * entry.
     */
    private ArrayList<Register> mRegisters;
    /**
     * Process registers predicted by simulating the run on a copy of the manager. Its size is the
     * progress bar maximum, and mProgressStatus indexes it to mark the current step processed.
     */
    private ArrayList<Register> mPredictedProcessRegisters;
    private DefaultUnits mDefaultUnits;
    private AppPreferences mAppPreferences;
    /**
     * Manager's process stage index read at creation. It is both the number of finished steps
     * shown on the progress bar and the index of this step in mPredictedProcessRegisters.
     */
    private int mProgressStatus = 0;
    /**
     * Handler built on the thread that creates the fragment, the UI thread, used to post progress
     * bar updates.
     */
    private Handler mHandler = new Handler();
    /**
     * Running connection watchdog; setConnectionWatchDog cancels the old one before starting a new
     * one, and onPause cancels it.
     */
    private ProbeConnectionWatchDog mWatchDog;
    /**
     * Set by displayDialog so connectResult builds the screen only once, even when the connection
     * drops and comes back later.
     */
    private boolean mHasInitialized = false;
    /**
     * Last probe state read by the watchdog; setReadingText picks text colours and the "--"
     * placeholder from it.
     */
    private Probe.ConnectionState mProbeConnectionState = Probe.ConnectionState.DISCONNECTED;
    /**
     * Set once startNewBalanceActivity has launched the next screen. From then on
     * startManualDataDialog does nothing, so no entry dialog opens over a screen that is being
     * replaced.
     */
    private boolean mActivityLaunched = false;
    /**
     * Reading text built on the callback thread in internalFlowUpdateValue and read later by the
     * runnable it posts to the UI thread.
     */
    private String mValueText = "";
    /**
     * Placement dialog currently owned by this fragment; every create method assigns it, and
     * dismissHoodPlacementBlockingDialog clears it.
     */
    private HoodPlacementBlockingDialog mHoodPlacementBlockingDialog = null;
    private CapStateDialog mCapStateDialog = null;
    private ShowPauseDialog mShowPauseDialog = null;
    /**
     * True while a placement dialog is logically active, even when toggleDrawer has hidden it
     * behind the open drawer; reShowHoodDialog uses it to bring the dialog back.
     */
    private boolean mDialogShowing = false;
    /**
     * Reminder toast for short taps on Done, kept so a new tap cancels the previous toast instead
     * of stacking them.
     */
    private Toast mToastMessage = null;
    /**
     * Manual-data flag captured when the skip-final-reading prompt appears.
     * startNewBalanceActivity turns manual mode back on from it if the user declines the skip.
     */
    private boolean mWasManualBeforeSkip = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_balance_screen,
                container, false);
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [onCreateView]");


        // Built before anything else reads preferences so the drawer's timeout item and onResume
        // can use it.
        mScreenTimeout = new ScreenTimeout(getActivity(), BALANCE_SCREEN_TIMEOUT_FILE);

        // The cast requires the host to be BalanceScreenActivity; any other host throws
        // ClassCastException here.
        mRegManager = ((BalanceScreenActivity) getActivity())
                .getRegManager();
        // Load the unit preferences
        mAppPreferences = (AppPreferences) PreferenceManager.getPreferences(
                PreferenceTypes.APP, null);
        // Units are loaded again in onResume because the preferences screen reachable from the
        // drawer can change them.
        mDefaultUnits = mAppPreferences.getDefaultUnits();

        // Nav Bar
        String[] menuItems = getResources().getStringArray(
                R.array.balancing_menu_array);
        // The drawer's list items come from the balancing menu array; DrawerOnItemClickListener
        // acts on their positions 0 to 4 in that order.
        ListView drawerList = (ListView) root
                .findViewById(R.id.balance_menu_drawer_list_view);
        mDrawer = (DrawerLayout) root
                .findViewById(R.id.balancing_screen_drawer_layout);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Set the adapter for the list view
        ArrayList<String> menuList = new ArrayList<>(Arrays.asList(menuItems));
        // The adapter works on a mutable ArrayList copy of the string array.
        drawerList.setAdapter(new LoadRegistersNavDrawerAdapter(getContext(),
                menuList));
        // This fragment is passed as the zero-finish observer, so after the drawer's zero action
        // onZeroFinish brings the placement dialog back.
        drawerList.setOnItemClickListener(new DrawerOnItemClickListener(
                mRegManager, getContext(), this));

        // Toggle tied to the drawer; onConfigurationChanged and onActivityCreated keep its state
        // in step.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawer,
                R.string.drawer_open, R.string.drawer_close);


        // Enable the options menu for this fragment
        setHasOptionsMenu(true);
        mRegManager.setIsInInitialFinalReading(false);
        mRegisters = mRegManager.getRegisterList();
        // Simulate the balancing on a copy to predict the process registers
        BranchManager simRegManager = mRegManager.copy();
        // The simulation runs on the copy made above rather than on the live manager, so that its
        // result is only used to predict the order of process steps shown on the progress bar.
        BalancingSimulation.GenerateSimulatedRegisterList(simRegManager);
        Log.i(TAG, "regManager: " + simRegManager);

        // These predicted steps fix the progress bar length; for example, 12 predicted registers
        // give a bar of 12 with the text "0 / 12" on the first step.
        mPredictedProcessRegisters = simRegManager.getProcessRegisters();

        Log.i(TAG, "Predicted Process Registers: \n");
        // Logs each predicted register name under TAG to trace the predicted order.
        for (Register reg : mPredictedProcessRegisters) {
            Log.i(TAG, "Predicted Process Registers: " + reg.getRegisterName());
        }

        // The balancing register becomes the live target for probe updates in
        // internalFlowUpdateValue.
        mBalancingRegister = mRegManager.getBalancingRegister();

        // With no balancing register a long toast is posted to the UI thread, and the
        // current-register index is left as the manager had it.
        if (mBalancingRegister == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BalanceScreenFragment.this.getContext(), BalanceScreenFragment.this.getString(R.string.balance_screen_null_register), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Points the manager's current register at the balancing register by its index in the
            // same list.
            mRegManager.setCurrentRegisterByIndex(mRegManager.getRegisterList()
                    .indexOf(mBalancingRegister));
        }
        // Reading the stage index here means startNewBalanceActivity marks and advances exactly
        // the step this screen was built for.
        mProgressStatus = mRegManager.getProcessStageIndex();

        // GUI
        mCurrentRegisterText = (TextView) root
                .findViewById(R.id.balance_screen_current_register_text);
        // Done starts disabled; it is only enabled once a register enters adjusting or has been
        // read.
        mDoneButton = (Button) root
                .findViewById(R.id.balance_screen_done_button);
        mDoneButton.setEnabled(false);
        mInstructionText = (TextView) root
                .findViewById(R.id.balance_screen_instruction_text);
        mReadingText = (TextView) root
                .findViewById(R.id.balance_screen_reading_text);
        mReadingUnitText = (TextView) root
                .findViewById(R.id.balance_screen_reading_unit_text);
        mTargetText = (TextView) root
                .findViewById(R.id.balance_screen_target_value);
        mTargetUnit = (TextView) root
                .findViewById(R.id.balance_screen_target_unit);

        mTargetLayout = (LinearLayout) root
                .findViewById(R.id.balance_screen_target_layout);
        mProgressBar = (ProgressBar) root
                .findViewById(R.id.balance_screen_progress_bar);
        mProgressText = (TextView) root
                .findViewById(R.id.balace_screen_progress_text);

        // Progress max equals the predicted step count; setProgress later uses mProgressStatus on
        // this same scale.
        mProgressBar.setMax(mPredictedProcessRegisters.size());

        // Provisional current register; displayDialog may replace it with the register flagged as
        // balancing.
        mCurrentRegister = mRegManager.getCurrentRegister();

        // For the incoming data manual state machine
        //check to make sure we are still in for the incoming data overrides
        if (mRegManager.getIsBalancingInManualData()) {
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [onCreateView] - Is in MANUAL data mode.");
            try {
                // Manual-entry mode survives activity recreation through the manager, so the
                // matching entry dialog is reopened here: READ only for set or reset registers,
                // ADJUST always, FINALREAD only while the register's action is SystemAdjust. Each
                // is opened with isAdjusting true. The dialog is posted to the UI thread, so it
                // appears after displayDialog below has run.
                BranchManager.BalanceState balanceState = mRegManager.getBalanceState();
                if (balanceState == BranchManager.BalanceState.READ) {
                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [onCreateView] - Is in READ mode.");
                    if (mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.SetRegister || mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.ResetRegister)
                        startManualDataDialog(BranchManager.BalanceState.READ, true);
                }
                if (balanceState == BranchManager.BalanceState.ADJUST) {
                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [onCreateView] - Is in ADJUST mode.");
                    startManualDataDialog(BranchManager.BalanceState.ADJUST, true);
                }
                if (balanceState == BranchManager.BalanceState.FINALREAD) {
                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [onCreateView] - Is in FINAL READ mode.");
                    if (mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.SystemAdjust)
                        startManualDataDialog(BranchManager.BalanceState.FINALREAD, true);
                }
            } catch (Exception e) {
                // Any exception here, such as a null current register, is logged so view creation
                // can still complete.
                VelletiaActivity.errorTracking("[onCreateView] Issues with starting the proper dialog. " + e);
                e.printStackTrace();
            }
        }
        // Enable the options menu for this fragment
        setHasOptionsMenu(true);
        // When connected the screen is built now; otherwise a connection dialog is shown and
        // connectResult calls displayDialog once it succeeds.
        if (checkConnection())
            displayDialog();

        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [onConfigurationChanged]");
        // The toggle needs the new configuration to redraw its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The drawer is locked closed so edge swipes cannot open it; it is opened only through
        // toggleDrawer from the placement dialog's menu button.
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [onActivityCreated]");
        // Keep the drawer locked closed
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Syncs the toggle indicator with the drawer's restored state after the activity exists.
        mDrawerToggle.syncState();
    }

    /**
     * Method used by other classes to get the Drawer object.
     *
     * @return The Drawer object.
     */

    public DrawerLayout getDrawer() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [getDrawer]");
        return mDrawer;
    }

    /**
     * Counts as connected when the manager has a Wi-Fi device reporting connected, or when a
     * replay is running, which needs no device. This also runs on every onResume, so
     * setupConnection is repeated after each pause.
     */
    private boolean checkConnection() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [checkConnection]");
        boolean isConnected;
        // Check the connection status
        if ((mRegManager.getWiFiDevice() != null && mRegManager
                .getWiFiDevice().getConnected())
                || mRegManager.getIsInReplay()) {
            // Starts polling and listening before the caller builds the screen.
            setupConnection();
            isConnected = true;
        } else {
            // Not connected: the connection dialog is posted to the UI thread and its result
            // arrives in connectResult.
            getActivity().runOnUiThread(new runConnectionDialog(getActivity()));
            isConnected = false;
        }

        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [checkConnection] - IS CONNECTED: " + isConnected);
        return isConnected;
    }

    /**
     * Undoes what onPause tears down: probe polling and the flow listener. It also re-shows a
     * hidden placement dialog and restarts the watchdog.
     */
    private void setupConnection() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [setupConnection]");
        // Starts probe queries so flowUpdateValue begins receiving readings.
        mRegManager.startQueryingProbe(true);
        // Registers for flow, device and cap callbacks; onPause removes this listener.
        mRegManager.addFlowReadingListener(this);

        // Restore the hood placement dialog
        reShowHoodDialog();

        // Set watchdog to refresh the reading text from the probe's
        // connection state.
        setConnectionWatchDog();
    }

    /**
     * Builds the screen for the current register's predictive action. Set and reset adjust the
     * register, pre- and post-adjust read it, FinalRead closes it out, and any other action is
     * treated as a system adjustment. Each branch either shows the placement dialog or, on a
     * return visit for the same register, resumes the step directly.
     */
    private void displayDialog() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [displayDialog]");
        // Marked first so a later connectResult does not build the screen a second time.
        mHasInitialized = true;

        // Restarts the watchdog so the reading colour reflects the probe state from the start.
        setConnectionWatchDog();

        // Find the register that is currently being balanced
        for (Register register : mRegManager.getRegisterList()) {
            // Only the first flagged register is used; the loop stops there and syncs the
            // manager's current index to it.
            if (register.getIsBalancing()) {
                mCurrentRegister = register;
                mRegManager
                        .setCurrentRegisterByIndex(mRegManager
                                .getRegisterList().indexOf(register));
                break;
            }
        }
        // Registers again for flow callbacks.
        mRegManager.addFlowReadingListener(this);
        // Check to see if we need to prompt the user to adjust flow, hold
        // reading or to take a reading.
        mPreviousRegister = mRegManager.getPreviousRegister();
        // The register name is shown for every action type.
        mCurrentRegisterText.setText(mCurrentRegister.getRegisterName());
        // Set and reset both adjust a damper toward the flow set point, so they share the
        // adjusting path and the target display.
        if (mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.SetRegister
                || mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.ResetRegister) {
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [displayDialog] - SET/RESET REGISTER MODE");
            // A null previous register or a different one means this register has not been placed
            // yet, so the placement dialog is shown first.
            if ((mPreviousRegister == null)
                    || (mPreviousRegister != mCurrentRegister)) {
                adjustRegisterDialog();
            } else {
                // Return visit: the raw flow is snapshotted as the pre-adjust flow before
                // StartAdjust, the same steps adjustState takes after a confirmed placement.
                mCurrentRegister.bfcPreAdjustFlow = mCurrentRegister.bfcUncompensatedFlow;
                setReadingText(mDefaultUnits
                        .getReadingStringFromBaseUnit(
                                (float) mCurrentRegister.bfcCompensatedFlow,
                                "VolumeAirFlow"));
                mDoneButton.setEnabled(true);
                mRegManager.getBackFlowCompensator().StartAdjust(
                        mCurrentRegister);
                if (!mRegManager.getIsInReplay()) {
                    BranchManager.saveTransaction(Status.BALANCING,
                            "Starting the adjustment on "
                                    + mCurrentRegister.getRegisterName(),
                            BalanceScreenActivity.class.getCanonicalName(),
                            BalanceScreenActivity.class.getCanonicalName(),
                            false);
                }
                // Recording this register as previous keeps later recreations on the adjusting
                // path.
                mRegManager.setPreviousRegister(mCurrentRegister);
            }

            // Target value
            mTargetLayout.setVisibility(View.VISIBLE);
            // Target is the set point converted from base units to the user's default volume-flow
            // unit.
            DefaultUnits.ReadingAndUnit targetData = mDefaultUnits
                    .getReadingAndUnitFromBaseUnit(
                            (float) mCurrentRegister.pbFlowSetPoint,
                            "VolumeAirFlow");

            mTargetText.setText(targetData.getReading());
            mTargetUnit.setText(targetData.getUnit());

            if (mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.SetRegister) {
                mInstructionText.setText(R.string.balance_screen_instruction_set);
            } else if (mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.ResetRegister) {
                mInstructionText
                        .setText(R.string.balance_screen_instruction_reset);
            } else {
                mInstructionText
                        .setText(R.string.balance_screen_instruction_start_adjust);
            }

            // Shows the register's stored current reading until live values arrive.
            setReadingText(mDefaultUnits
                    .getReadingStringFromBaseUnit(
                            (float) mCurrentRegister.getCurrentReading(),
                            "VolumeAirFlow"));

        } else if (mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.PreAdjReadRegister
                || mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.PostAdjReadRegister) {
            // Reading steps always go through the placement dialog; there is no return-visit
            // shortcut here.
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [displayDialog] - PRE/POST ADJUST READ REGISTER MODE");
            takeReadingDialog();

            // No target is shown while only reading.
            mTargetLayout.setVisibility(View.GONE);
            mInstructionText
                    .setText(R.string.balance_screen_instruction_preadjread);
            setReadingText(mDefaultUnits.getReadingStringFromBaseUnit(
                    (float) mCurrentRegister.bfcUncompensatedFlow,
                    "VolumeAirFlow"));

        } else if (mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.FinalRead) {// FINAL READING
            // The target is hidden because a final read only measures.
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [displayDialog] - FINAL READ MODE");
            mTargetLayout.setVisibility(View.GONE);
            // The user has already been through the dialogs for reading and
            // adjusting, thus just close out
            if ((mPreviousRegister != null)
                    && (mPreviousRegister == mCurrentRegister)) {
                // Return visit: compensates the flow, stores it as the measured flow and runs the
                // done step, which launches the next screen or the skip prompt.
                mRegManager.getBackFlowCompensator().CompensateFlow(mCurrentRegister);
                // Mark that this register is done
                mCurrentRegister.pbFlowMeasured = mCurrentRegister.bfcCompensatedFlow;
                if (!mRegManager.getIsInReplay()) {
                    BranchManager.saveTransaction(Status.BALANCING,
                            "Taking reading on "
                                    + mCurrentRegister.getRegisterName(),
                            BalanceScreenActivity.class.getCanonicalName(),
                            BalanceScreenActivity.class.getCanonicalName(),
                            false);
                }
                mDoneButton.setEnabled(true);
                // check to see if the balance is acceptable
                preformDoneOperation();
                mRegManager.setPreviousRegister(mCurrentRegister);
            } else {
                // First visit shows the placement dialog; its long press leads to finalReadState.
                finalReadingDialog();
            }

            mInstructionText.setText(R.string.balance_screen_instruction_finalread);
            // Shows the raw uncompensated flow.
            setReadingText(mDefaultUnits.getReadingStringFromBaseUnit(
                    (float) mCurrentRegister.bfcUncompensatedFlow,
                    "VolumeAirFlow"));
        } else {// SYSTEM ADJUST
            // Any action not matched above lands here and is handled as a system adjustment, with
            // the target visible.
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [displayDialog] - SYSTEM ADJUST MODE");
            mTargetLayout.setVisibility(View.VISIBLE);

            // On a return visit the action bar title is switched to system adjust and adjusting
            // starts at once, as in systemAdjustState.
            if ((mPreviousRegister != null)
                    && (mPreviousRegister == mCurrentRegister)) {
                // Show the system adjust title
                ActionBar actionBar = ((AppCompatActivity) getActivity())
                        .getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(R.string.balance_screen_system_adjust_title);
                }

                mCurrentRegister.bfcPreAdjustFlow = mCurrentRegister.bfcUncompensatedFlow;
                setReadingText(mDefaultUnits.getReadingStringFromBaseUnit(
                        (float) mCurrentRegister.bfcCompensatedFlow,
                        "VolumeAirFlow"));
                mDoneButton.setEnabled(true);
                mRegManager.getBackFlowCompensator().StartAdjust(
                        mCurrentRegister);
                if (!mRegManager.getIsInReplay()) {
                    BranchManager.saveTransaction(Status.BALANCING,
                            "Starting the adjustment on "
                                    + mCurrentRegister.getRegisterName(),
                            BalanceScreenActivity.class.getCanonicalName(),
                            BalanceScreenActivity.class.getCanonicalName(),
                            false);
                }
                mRegManager.setPreviousRegister(mCurrentRegister);
            } else {
                // First visit shows the placement dialog; its long press leads to
                // systemAdjustState.
                systemAdjustDialog();
            }

            // Target value
            DefaultUnits.ReadingAndUnit targetData = mDefaultUnits
                    .getReadingAndUnitFromBaseUnit(
                            (float) mCurrentRegister.pbFlowSetPoint,
                            "VolumeAirFlow");
            mTargetText.setText(targetData.getReading());
            mTargetUnit.setText(targetData.getUnit());
            mInstructionText
                    .setText(R.string.balance_screen_instruction_systemadj);
            // The placeholder stays until the watchdog or a flow update supplies a value.
            setReadingText("--");

            //For incoming data, override the dialog for the adjusting register
            if (mRegManager.getIsBalancingInManualData())
                startManualDataDialog(BranchManager.BalanceState.SYSTEMADJUST, true);
        }

        // Done Button Controls - Long Hold
        mDoneButton.setOnLongClickListener(new View.OnLongClickListener() {

            // Long press on Done completes the step. It is refused while the probe is disconnected
            // or timed out, or while the register reports an UNDER or OVER range error. On success
            // manual mode is turned off after the done step.
            @Override
            public boolean onLongClick(View v) {
                VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [displayDialog] - Done Button Long Click");
                // The probe state is read separately for each comparison.
                if (probeConnectionCheck() == Probe.ConnectionState.DISCONNECTED || probeConnectionCheck() == Probe.ConnectionState.TIMEDOUT) {
                    Toast.makeText(getContext(), getString(R.string.balance_screen_probe_disconnect_message), Toast.LENGTH_LONG).show();
                } else {
                    // A range error means the last reading is out of the hood's range, so a
                    // wrong-reading dialog is shown instead of finishing.
                    if (mCurrentRegister.getError().equals("UNDER") || mCurrentRegister.getError().equals("OVER")) {
                        ((VelletiaActivity) getActivity()).showDialog(getString(R.string.balancing_screen_wrong_reading_title),
                                getString(R.string.balancing_screen_wrong_reading_message), false);
                    } else {
                        preformDoneOperation();
                        mRegManager.setIsBalancingInManualData(false);
                    }
                }
                return true;
            }
        });

        // Show Toast with instructions for long click on regulator
        mDoneButton.setOnClickListener(new View.OnClickListener() {

            // A short tap only shows the long-press reminder, cancelling any reminder still on
            // screen.
            @Override
            public void onClick(View v) {

                VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [displayDialog] - Done Button Long Click");

                // Cancel any current toast
                if (mToastMessage != null) {
                    mToastMessage.cancel();
                }

                // Show message
                mToastMessage = Toast.makeText(getContext(),
                        R.string.balancing_process_long_click_reminder,
                        Toast.LENGTH_SHORT);
                mToastMessage.show();
            }
        });

        // Hook up the progress bar to the data
        mHandler.post(new Runnable() {
            // Posted through the UI-thread handler, so it runs after onCreateView returns; for
            // example stage 3 of 12 shows a 3 of 12 bar and "3 / 12".
            public void run() {
                mProgressBar.setProgress(mProgressStatus);
                mProgressText.setText(mProgressStatus + " / "
                        + mPredictedProcessRegisters.size());
            }
        });

        (new Thread(new Runnable() {
            // A worker thread posts one more progress update through the same handler; the value
            // is the same mProgressStatus.
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        mProgressBar.setProgress(mProgressStatus);
                    }
                });
            }
        })).start();
    }

    /**
     * Looks up the probe by the manager's handle through the adapter singleton and returns its
     * state. The state can be null, which the log line prints as NULL.
     */
    private Probe.ConnectionState probeConnectionCheck() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [probeConnectionCheck]");
        String mProbeHandle = mRegManager.getProbeHandle();
        Probe mProbe = UHHAdapter.getInstance().getProbe(mProbeHandle);
        Probe.ConnectionState connectionState = mProbe.connectionState();
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [probeConnectionCheck] - Connection State: " + (connectionState != null ? connectionState.toString() : "NULL"));
        return connectionState;
    }

    /**
     * Dismisses the hood placement dialog, if one exists.
     */
    private void dismissHoodPlacementBlockingDialog() {
        // mDialogShowing is cleared only when a dialog actually exists, so reShowHoodDialog will
        // not try to show a dismissed dialog.
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [dismissHoodPlacementBlockingDialog]");
        // Dismiss / hide any existing dialog box
        if (mHoodPlacementBlockingDialog != null) {
            // Clearing the reference means the next dialog method builds a new instance.
            mHoodPlacementBlockingDialog.dismiss();
            mHoodPlacementBlockingDialog = null;
            mDialogShowing = false;
        }
    }

    /**
     * Builds a placement dialog, stores it in mHoodPlacementBlockingDialog and returns it. Callers
     * add the main-button listeners and show it.
     */
    private HoodPlacementBlockingDialog createPlacementDialogBox() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [createPlacementDialogBox]");
        // Create the new dialog box
        mHoodPlacementBlockingDialog = new HoodPlacementBlockingDialog(
                getActivity(), mRegManager);

        int color;

        // The two-argument getColor with a theme exists from API 23; older versions use the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The resolved colour int is passed to the dialog as its decimal string.
            color = mHoodPlacementBlockingDialog.parseColorString(String
                    .valueOf(this.getResources().getColor(R.color.blocking_background_balance, null)));
        } else {
            color = mHoodPlacementBlockingDialog.parseColorString(String
                    .valueOf(this.getResources().getColor(R.color.blocking_background_balance)));
        }

        mHoodPlacementBlockingDialog.setBackgroundColor(color);

        // The dialog shows which register the hood should be placed on.
        mHoodPlacementBlockingDialog.setRegisterText(mCurrentRegister
                .getRegisterName());

        // Set the button functions
        PlacementDialogMenuButtonOnClickListener menuButtonOnClickListener = new PlacementDialogMenuButtonOnClickListener();
        // The dialog's menu button toggles the navigation drawer.
        mHoodPlacementBlockingDialog
                .setMenuButtonOnClickListener(menuButtonOnClickListener);

        return mHoodPlacementBlockingDialog;
    }

    /**
     * Placement dialog for set or reset registers; a long press confirms placement and starts
     * adjusting, and a short tap only shows the long-press reminder.
     */
    private void adjustRegisterDialog() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [adjustRegisterDialog]");
        // Set up the dialog box
        mHoodPlacementBlockingDialog = createPlacementDialogBox();

        // Set up the long press for the main button
        AdjustRegisterPlacementDialogOnLongClickListener onLongClickListener = new AdjustRegisterPlacementDialogOnLongClickListener(
                mHoodPlacementBlockingDialog);
        // The short-tap listener keeps its own toast field, separate from the fragment's.
        AdjustRegisterPlacementDialogOnClickListener onClickListener = new AdjustRegisterPlacementDialogOnClickListener();

        mHoodPlacementBlockingDialog
                .setButtonOnLongClickListener(onLongClickListener);
        mHoodPlacementBlockingDialog.setButtonOnClickListener(onClickListener);

        // Show the dialog...
        mHoodPlacementBlockingDialog.show();
        // Marks the dialog active so the drawer and pause flows can hide and re-show it.
        mDialogShowing = true;
    }

    /**
     * Placement dialog for pre- and post-adjust reads; a confirmed long press ends in readState.
     */
    private void takeReadingDialog() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [takeReadingDialog]");
        // Set up the dialog box
        mHoodPlacementBlockingDialog = createPlacementDialogBox();

        // Set up the button part of the dialog
        TakeReadingPlacementDialogOnLongClickListener onLongClickListener = new TakeReadingPlacementDialogOnLongClickListener(
                mHoodPlacementBlockingDialog);
        TakeReadingPlacementDialogOnClickListener onClickListener = new TakeReadingPlacementDialogOnClickListener();

        mHoodPlacementBlockingDialog
                .setButtonOnLongClickListener(onLongClickListener);
        mHoodPlacementBlockingDialog.setButtonOnClickListener(onClickListener);

        // Show the dialog box...
        mHoodPlacementBlockingDialog.show();
        mDialogShowing = true;
    }

    /**
     * Placement dialog for a final read; a confirmed long press ends in finalReadState.
     */
    private void finalReadingDialog() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [finalReadingDialog]");
        mHoodPlacementBlockingDialog = createPlacementDialogBox();

        mHoodPlacementBlockingDialog
                .setButtonOnLongClickListener(new FinalReadingPlacementDialogOnLongClickListener(
                        mHoodPlacementBlockingDialog));
        mHoodPlacementBlockingDialog
                .setButtonOnClickListener(new FinalReadingPlacementDialogOnClickListener());
        mHoodPlacementBlockingDialog.show();
        mDialogShowing = true;
    }

    /**
     * Placement dialog for the system adjustment; a confirmed long press ends in
     * systemAdjustState.
     */
    private void systemAdjustDialog() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [systemAdjustDialog]");
        mHoodPlacementBlockingDialog = createPlacementDialogBox();
        mHoodPlacementBlockingDialog
                .setButtonOnLongClickListener(new SystemAdjustPlacementDialogOnLongClickListener(
                        mHoodPlacementBlockingDialog));
        mHoodPlacementBlockingDialog
                .setButtonOnClickListener(new SystemAdjustPlacementDialogOnClickListener());
        mHoodPlacementBlockingDialog.show();
        mDialogShowing = true;
    }

    /**
     * Opens the manual-entry dialog for the given step. The manual flag and state are stored on
     * the manager first, so resultingData knows which handler the value completes and a recreated
     * fragment can reopen the same dialog in onCreateView.
     */
    private void startManualDataDialog(final BranchManager.BalanceState stateLabel,
                                       final boolean isAdjusting) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [startManualDataDialog]");
        // Once the next screen has been launched, no entry dialog is opened here.
        if (!mActivityLaunched) {
            mRegManager.setIsBalancingInManualData(true);
            mRegManager.setBalanceState(stateLabel);
            // The dialog is built and shown on the UI thread because this can be reached from
            // callbacks on other threads.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [startManualDataDialog] - Opening the manual dialog.");
                    // The dialog gets this fragment's manager and isAdjusting; its value comes
                    // back through resultingData and a cancel through cancelResult.
                    ManualDataEntryDialog manualFragment = new ManualDataEntryDialog(BalanceScreenFragment.this.getContext(), BalanceScreenFragment.this.mRegManager, isAdjusting);
                    manualFragment
                            .registerResultingDataListener(BalanceScreenFragment.this);
                    manualFragment.showDialog();
                }
            });
        }
    }

    /**
     * Finishes the current step according to the register's action. Set or reset stops adjusting
     * and moves on with manual mode off. SystemAdjust goes to the final-reading screen. Any other
     * action updates the predictive model and moves to the next read, or for a final read may
     * first offer to skip the remaining final readings.
     */
    private void preformDoneOperation() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [preformDoneOperation]");
        if (mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.SetRegister
                || mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.ResetRegister) {
            // The flow is compensated once more before StopAdjust so the adjusted register closes
            // on a fresh compensated value.
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [preformDoneOperation] - Register is adjusting");
            // Stop adjusting
            mRegManager.getBackFlowCompensator().CompensateFlow(mCurrentRegister);
            mRegManager.getBackFlowCompensator().StopAdjust(
                    mCurrentRegister);
            // Mark that this register is done
            mCurrentRegister.setHasBalanced(true);
            // NOTMANUAL makes startNewBalanceActivity clear manual mode before the next screen.
            startNewBalanceActivity(BranchManager.BalanceState.NOTMANUAL);
            if (!mRegManager.getIsInReplay()) {
                BranchManager.saveTransaction(Status.BALANCING,
                        "Done adjusting "
                                + mCurrentRegister.getRegisterName(),
                        BalanceScreenActivity.class.getCanonicalName(),
                        BalanceScreenActivity.class.getCanonicalName(),
                        false);
            }
        } else if (mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.SystemAdjust) {
            // A system adjustment ends the adjusting phase, so this branch advances the stage
            // itself instead of going through startNewBalanceActivity.
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [preformDoneOperation] - System Adjust");
            // Marks this predicted step processed and advances the manager's stage index by one.
            mPredictedProcessRegisters.get(mProgressStatus).setHasProcessed(
                    true);
            mRegManager.setProcessStageIndex(mRegManager.getProcessStageIndex() + 1);

            // Every register's reading is reset to not taken, because the final-reading pass reads
            // each one again.
            for (Register register : mRegisters)
                register.setReadingState(Register.ReadingState.NOT_TAKEN);
            mRegManager.setNextRegisterPosition();
            Intent finalReadingIntent = new Intent(getContext(),
                    FinalReadingActivity.class);
            // CLEAR_TOP removes any activities above an existing FinalReadingActivity in the task.
            finalReadingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(finalReadingIntent);
            if (!mRegManager.getIsInReplay()) {
                BranchManager
                        .saveTransaction(
                                Status.BALANCING,
                                "Done adjusting the system.",
                                BalanceScreenActivity.class.getCanonicalName(),
                                FinalReadingActivity.class.getCanonicalName(),
                                false);
            }
        } else {
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [preformDoneOperation] - Taking a reading");
            // Taking a reading
            mRegManager.getPredictiveBalancing().UpdateRegister(mCurrentRegister);
            if (mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.FinalRead) {
                // Only the EXPRESS method offers the skip, and only on key registers; every other
                // final read moves on to the next final read.
                if (mRegManager.getBalancingMethod() == BalancingSuggestionFragment.PredictiveBalancingMethods.EXPRESS) {//Balancing method == EXPRESS
                    if (mCurrentRegister.isKey()) {
                        // Both flows are converted to display strings in the default unit so the
                        // comparison uses the rounded values the user sees.
                        String finalReadingNumber = mDefaultUnits
                                .getReadingStringFromBaseUnit(
                                        (float) mCurrentRegister.pbFlowFinal,
                                        "VolumeAirFlow");
                        String target = mDefaultUnits
                                .getReadingStringFromBaseUnit(
                                        (float) mCurrentRegister.getFlowTarget(),
                                        "VolumeAirFlow");

                        // Percentage deviation of the predicted final flow from the target, parsed
                        // back from the display strings with the default-locale NumberFormat. For
                        // example, 510 against 500 gives 510 / 500 - 1 = 0.02, or 2 percent.
                        double percentage = ((NumberFormat.getInstance().parse(finalReadingNumber, new ParsePosition(0)).doubleValue()
                                / NumberFormat.getInstance().parse(target, new ParsePosition(0)).doubleValue()) - 1.0);
                        percentage *= 100;
                        // Within plus or minus 3 percent inclusive the user is asked whether to
                        // skip the final readings. For example 2 percent shows the prompt, while
                        // 520 against 500, which is 4 percent, continues with FINALREAD.
                        if ((percentage <= 3) && (percentage >= -3))
                            skipFinalReadingDialog(percentage);
                        else
                            startNewBalanceActivity(BranchManager.BalanceState.FINALREAD);
                    } else
                        startNewBalanceActivity(BranchManager.BalanceState.FINALREAD);
                } else
                    startNewBalanceActivity(BranchManager.BalanceState.FINALREAD);
            } else {
                // Pre- and post-adjust reads continue with a READ step.
                startNewBalanceActivity(BranchManager.BalanceState.READ);
            }

            // Tracking
            if (!mRegManager.getIsInReplay()) {
                BranchManager
                        .saveTransaction(
                                Status.BALANCING,
                                "Done reading "
                                        + mCurrentRegister.getRegisterName(),
                                BalanceScreenActivity.class.getCanonicalName(),
                                BalanceScreenActivity.class.getCanonicalName(),
                                false);
            }
        }
    }

    /*
     * This dialog will be shown if the balance is within
     * tolerance
     */
    private void skipFinalReadingDialog(final double percentage) {
        // Asks whether to skip the remaining final readings because the key register is within
        // tolerance. Yes opens the results screen, and No continues with the next final read.
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [skipFinalReadingDialog]");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.balance_screen_skip_final_reading_header));

        String pString;
        // Formats the percentage to one decimal in the configuration's locale: the first entry of
        // the locale list from API 24, otherwise the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            pString = String.format(getResources().getConfiguration().getLocales().get(0), "%.1f", percentage);
        } else {
            pString = String.format(getResources().getConfiguration().locale, "%.1f", percentage);
        }

        // The resource string is a format string that takes the formatted percentage as its
        // argument.
        builder.setMessage(String
                .format(getString(R.string.balance_screen_skip_final_reading_message),
                        pString));
        // Not cancelable, so the user must choose Yes or No and the step cannot be left hanging.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes),
                new skipFinalReadingPositiveOnClickListener());
        builder.setNegativeButton(getString(R.string.no),
                new skipFinalReadingNegativeOnClickListener());
        AlertDialog dialog = builder.create();
        // Captured before the dialog is shown, so the No path can restore manual mode in
        // startNewBalanceActivity.
        mWasManualBeforeSkip = mRegManager.getIsBalancingInManualData();
        dialog.show();
    }

    /**
     * Declining the skip continues with the normal final-read step.
     */
    private class skipFinalReadingNegativeOnClickListener implements
            DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            startNewBalanceActivity(BranchManager.BalanceState.FINALREAD);
        }
    }

    /**
     * Accepting the skip marks the step processed, advances the stage index, copies each
     * register's predicted final flow into its final reading and opens the results screen flagged
     * as skipped. It does not move the manager to the next register position.
     */
    private class skipFinalReadingPositiveOnClickListener implements
            DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [skipFinalReadingPositiveOnClickListener]");
            // Set the current state to have been processed
            mPredictedProcessRegisters.get(mProgressStatus).setHasProcessed(
                    true);
            mRegManager.setProcessStageIndex(mRegManager.getProcessStageIndex() + 1);

            // Every register in the list receives its predicted pbFlowFinal as its final reading,
            // whether or not it was read.
            for (Register register : mRegManager.getRegisterList()) {
                register.setFinalReading(register.pbFlowFinal);
            }

            Intent intent = new Intent(getContext(), FinalResults.class);
            // FinalResults reads this extra to know the final readings were predicted, not
            // measured.
            intent.putExtra("HasSkippedFinalReading", true);
            startActivity(intent);

            // Tracking
            if (!mRegManager.getIsInReplay()) {
                BranchManager
                        .saveTransaction(
                                Status.BALANCING,
                                "Skipping the Final Readings",
                                BalanceScreenFragment.class.getCanonicalName(),
                                FinalResults.class.getCanonicalName(), false);
            }

        }
    }

    /**
     * Advances to the next step and relaunches the balancing screen. It marks predicted step
     * mProgressStatus processed and raises the manager's stage index by one; for example stage 2
     * marks entry 2 and the new screen starts at 3. Manual mode is cleared for NOTMANUAL,
     * otherwise the given state is stored while manual mode is on, and it is turned back on if it
     * was on when the skip prompt appeared.
     */
    private void startNewBalanceActivity(BranchManager.BalanceState state) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [startNewBalanceActivity]");
        // mProgressStatus must be below the predicted list size here.
        mPredictedProcessRegisters.get(mProgressStatus).setHasProcessed(true);
        mRegManager.setProcessStageIndex(mRegManager.getProcessStageIndex() + 1);
        if (state == BranchManager.BalanceState.NOTMANUAL)
            mRegManager.setIsBalancingInManualData(false);
        // Moves the manager's current register to the next position before the new screen reads it
        // in onCreateView.
        mRegManager.setNextRegisterPosition();
        Intent finalReadingIntent = new Intent(getContext(),
                BalanceScreenActivity.class);
        // The state is only stored while manual mode is still on, so a NOTMANUAL call, which has
        // just cleared the flag, leaves the stored state unchanged.
        if (mRegManager.getIsBalancingInManualData())
            mRegManager.setBalanceState(state);

        // Skip Final Reading
        if (mWasManualBeforeSkip)
            mRegManager.setIsBalancingInManualData(true);
        // CLEAR_TOP removes any activities above an existing BalanceScreenActivity in the task
        // before it is started again.
        finalReadingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(finalReadingIntent);
        // From here on startManualDataDialog does nothing for this fragment.
        mActivityLaunched = true;
    }

    /**
     * Starts adjusting a register after its placement is confirmed. The raw flow is saved as the
     * pre-adjust flow, the compensated flow is shown, Done is enabled, the compensator starts
     * adjusting, and the current register is recorded as previous so a recreated screen resumes in
     * adjusting mode.
     */
    private void adjustState(Register register) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [adjustState]");
        register.bfcPreAdjustFlow = register.bfcUncompensatedFlow;
        setReadingText(mDefaultUnits
                .getReadingStringFromBaseUnit(
                        (float) register.bfcCompensatedFlow,
                        "VolumeAirFlow"));
        mDoneButton.setEnabled(true);
        mRegManager.getBackFlowCompensator().StartAdjust(register);
        if (!mRegManager.getIsInReplay()) {
            BranchManager.saveTransaction(Status.BALANCING,
                    "Starting the adjustment on "
                            + register.getRegisterName(),
                    BalanceScreenActivity.class.getCanonicalName(),
                    BalanceScreenActivity.class.getCanonicalName(),
                    false);
        }

        // The previous register is recorded from mCurrentRegister; callers pass that same
        // register.
        mRegManager.setPreviousRegister(mCurrentRegister);
    }

    /**
     * Completes a read. It acts on mCurrentRegister, which every caller passes: the flow is
     * compensated, stored as the measured flow, the read is recorded outside replay, and the done
     * step launches the next screen.
     */
    private void readState(Register register) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [readState]");
        mRegManager.getBackFlowCompensator().CompensateFlow(mCurrentRegister);
        // Mark that this register is done
        mCurrentRegister.pbFlowMeasured = mCurrentRegister.bfcCompensatedFlow;
        if (!mRegManager.getIsInReplay()) {
            BranchManager.saveTransaction(Status.BALANCING,
                    "Taking reading on "
                            + mCurrentRegister.getRegisterName(),
                    BalanceScreenActivity.class.getCanonicalName(),
                    BalanceScreenActivity.class.getCanonicalName(),
                    false);
        }

        // Done is enabled before the done step.
        mDoneButton.setEnabled(true);
        preformDoneOperation();
        // The register is recorded as previous after the done step has started the next screen.
        mRegManager.setPreviousRegister(mCurrentRegister);
    }

    /**
     * Starts the system adjustment on mCurrentRegister with the same steps as adjustState, so Done
     * and the compensated display become active.
     */
    private void systemAdjustState(Register register) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [systemAdjustState]");
        mCurrentRegister.bfcPreAdjustFlow = mCurrentRegister.bfcUncompensatedFlow;
        setReadingText(mDefaultUnits
                .getReadingStringFromBaseUnit(
                        (float) mCurrentRegister.bfcCompensatedFlow,
                        "VolumeAirFlow"));
        mDoneButton.setEnabled(true);
        mRegManager.getBackFlowCompensator()
                .StartAdjust(mCurrentRegister);
        if (!mRegManager.getIsInReplay()) {
            BranchManager.saveTransaction(Status.BALANCING,
                    "Starting the adjustment on "
                            + mCurrentRegister.getRegisterName(),
                    BalanceScreenActivity.class.getCanonicalName(),
                    BalanceScreenActivity.class.getCanonicalName(),
                    false);
        }

        mRegManager.setPreviousRegister(mCurrentRegister);
    }

    /**
     * Completes a final read on mCurrentRegister. The compensated flow becomes the measured flow
     * before the done step decides between the next final read, the skip prompt or, for a system
     * adjustment, the final-reading screen.
     */
    private void finalReadState(Register register) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [finalReadState]");
        mRegManager.getBackFlowCompensator().CompensateFlow(mCurrentRegister);
        // Mark that this register is done
        mCurrentRegister.pbFlowMeasured = mCurrentRegister.bfcCompensatedFlow;

        if (!mRegManager.getIsInReplay()) {
            BranchManager.saveTransaction(Status.BALANCING,
                    "Taking reading on "
                            + mCurrentRegister.getRegisterName(),
                    BalanceScreenActivity.class.getCanonicalName(),
                    BalanceScreenActivity.class.getCanonicalName(),
                    false);
        }
        mDoneButton.setEnabled(true);
        preformDoneOperation();
        mRegManager.setPreviousRegister(mCurrentRegister);
    }

    /**
     * Manual-entry entry point for a read; it differs from readState only in its log line.
     */
    private void readStateIncomingData(Register register) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [readStateIncomingData]");
        // The typed value has already been pushed through internalFlowUpdateValue by
        // resultingData, so readState compensates that value.
        readState(register);
    }

    private void adjustStateIncomingData(Register register) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [adjustStateIncomingData]");
        adjustState(register);
    }

    private void systemAdjustStateIncomingData(Register register) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [systemAdjustStateIncomingData]");
        systemAdjustState(register);
    }

    private void finalReadStateIncomingData(Register register) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [finalReadStateIncomingData]");
        finalReadState(register);
    }


    /**
     * Releases what setupConnection acquired: the flow listener, probe polling when a device
     * exists, and the watchdog. The cap and pause dialogs are closed; onResume rebuilds the
     * connection through checkConnection.
     */
    @Override
    public void onPause() {
        super.onPause();
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [onPause]");
        mRegManager.removeFlowReadingListener(this);
        // Polling is stopped only when a Wi-Fi device exists.
        if (mRegManager.getWiFiDevice() != null)
            mRegManager.startQueryingProbe(false);
        if (mWatchDog != null)
            mWatchDog.cancel(true);
        // reset any dialogs opened
        dismissCapStateDialog();
        // Clearing both dialog fields lets checkCapState and showPauseDialog open fresh dialogs
        // after resume.
        dismissPauseDialog();

    }

    /**
     * Reloads units that the preferences screen may have changed, refreshes the placement dialog
     * and target text, resets the screen timeout and rechecks the connection, which restarts
     * polling and the watchdog.
     */
    @Override
    public void onResume() {
        super.onResume();
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [onResume]");

        mDefaultUnits = ((AppPreferences) PreferenceManager.getPreferences(
                PreferenceTypes.APP, null)).getDefaultUnits();

        // Sync up any changes to the default unit
        if ((mHoodPlacementBlockingDialog != null)
                && mHoodPlacementBlockingDialog.isShowing()) {
            // Only a visible placement dialog has its units refreshed.
            mHoodPlacementBlockingDialog.resetDefaultUnits();
        }
        // The current register can still be null when the host resumes before any register was
        // found.
        if (mCurrentRegister != null) {
            // Target value
            DefaultUnits.ReadingAndUnit targetData = mDefaultUnits
                    .getReadingAndUnitFromBaseUnit(
                            (float) mCurrentRegister.pbFlowSetPoint,
                            "VolumeAirFlow");
            mTargetText.setText(targetData.getReading());
            mTargetUnit.setText(targetData.getUnit());
        }

        mScreenTimeout.resetScreenTimeout();
        // On first resume this repeats the setup from onCreateView, so the listener is registered
        // again and the watchdog is restarted.
        checkConnection();
    }

    /**
     * Starts a watchdog whose event callback re-arms a new watchdog before refreshing the display,
     * so it keeps running until onPause cancels it. Each event re-reads the probe state and shows
     * "--" when disconnected or when the register's current reading is 0, otherwise the
     * compensated flow.
     */
    private void setConnectionWatchDog() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [setConnectionWatchDog]");
        // Set watchdog to refresh the reading text from the probe's
        // connection state.
        String mProbeHandle = mRegManager.getProbeHandle();
        // The probe is looked up once per arming and captured by the callback.
        final Probe mProbe = UHHAdapter.getInstance().getProbe(
                mProbeHandle);

        // Read at arming time so setReadingText has a state before the first event.
        mProbeConnectionState = mProbe.connectionState();

        // Cancel the old watchdog
        if (mWatchDog != null) {
            // The previous watchdog is cancelled so that repeated calls from setupConnection and
            // displayDialog leave only one running.
            mWatchDog.cancel(true);
        }

        // Create the new WatchDog and kick off
        mWatchDog = new ProbeConnectionWatchDog(
                new ProbeConnectionWatchDog.WatchDogListener() {
                    // The next watchdog is armed before the state is read, so a failure in the
                    // display code below does not stop the polling.
                    @Override
                    public void onWatchDogEvent() {
                        // Restart the watchdog
                        setConnectionWatchDog();

                        // The state read here drives the colour chosen in setReadingText.
                        mProbeConnectionState = mProbe.connectionState();

                        // Display any necessary alerts on hood state change
                        if (mProbeConnectionState == Probe.ConnectionState.DISCONNECTED) {
                            // A disconnected probe shows the placeholder whatever the register
                            // holds.
                            setReadingText("--");
                        } else if (mCurrentRegister != null) {
                            // A current reading of exactly 0 is treated as no reading.
                            if (mCurrentRegister.getCurrentReading() == 0) {
                                setReadingText("--");
                            } else {
                                setReadingText(mDefaultUnits
                                        .getReadingStringFromBaseUnit(
                                                (float) mCurrentRegister.bfcCompensatedFlow,
                                                "VolumeAirFlow"));
                            }
                        }
                    }
                });
        // Starts the watchdog task with the argument 4.
        mWatchDog.execute(4);
    }

    /**
     * Method that will set the color of the reading text depending on the
     * ConnectionState of the hood
     *
     * @param text The reading to display
     */
    private void setReadingText(final String text) {
        // Errors while updating the text, such as a null context after detach, are logged and
        // leave the views unchanged.
        try {
            // A null state makes this switch throw, which the catch logs; a state with no case
            // leaves the views untouched.
            switch (mProbeConnectionState) {
                // Connected and timed-out states show the given text and differ only in colour.
                case CONNECTED:
                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [setReadingText] - CONNECTED");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mReadingText
                                .setTextColor(getContext().getResources().getColor(
                                        R.color.connection_connected_white, null));
                        mReadingUnitText
                                .setTextColor(getContext().getResources().getColor(
                                        R.color.connection_connected_white, null));
                    } else {
                        mReadingText
                                .setTextColor(getContext().getResources().getColor(
                                        R.color.connection_connected_white));
                        mReadingUnitText
                                .setTextColor(getContext().getResources().getColor(
                                        R.color.connection_connected_white));
                    }
                    mReadingText.setText(text);
                    mReadingUnitText.setText(mDefaultUnits.getDefaultVolumeFlowUnit()
                            .toString());
                    break;
                // A timed-out probe still shows the last text in the timed-out colour.
                case TIMEDOUT:
                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [setReadingText] - TIMEDOUT");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mReadingText
                                .setTextColor(getContext().getResources().getColor(
                                        R.color.connection_timed_out, null));
                        mReadingUnitText
                                .setTextColor(getContext().getResources().getColor(
                                        R.color.connection_timed_out, null));
                    } else {
                        mReadingText
                                .setTextColor(getContext().getResources().getColor(
                                        R.color.connection_timed_out));
                        mReadingUnitText
                                .setTextColor(getContext().getResources().getColor(
                                        R.color.connection_timed_out));
                    }
                    mReadingText.setText(text);
                    mReadingUnitText.setText(mDefaultUnits.getDefaultVolumeFlowUnit()
                            .toString());
                    break;
                // A disconnected probe always shows "--", whatever text was passed in.
                case DISCONNECTED:
                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [setReadingText] - DISCONNECTED");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mReadingText
                                .setTextColor(getContext().getResources().getColor(
                                        R.color.connection_disconnected, null));
                        mReadingUnitText
                                .setTextColor(getContext().getResources().getColor(
                                        R.color.connection_disconnected, null));
                    } else {
                        mReadingText
                                .setTextColor(getContext().getResources().getColor(
                                        R.color.connection_disconnected));
                        mReadingUnitText
                                .setTextColor(getContext().getResources().getColor(
                                        R.color.connection_disconnected));
                    }
                    // The unit label is still set so the layout keeps its shape.
                    mReadingText.setText("--");
                    mReadingUnitText.setText(mDefaultUnits.getDefaultVolumeFlowUnit()
                            .toString());
                    break;
            }
        } catch (Exception e) {
            VelletiaActivity.errorTracking("[setReadingText] Issues with displaying the reading. " + e);
            e.printStackTrace();
        }
    }

    /**
     * Probe callback. It is ignored while manual entry is active, so the typed value is not
     * overwritten by live readings.
     */
    @Override
    public void flowUpdateValue(double bfcUncompensatedFlow, String rangeValue) {
        if (!mRegManager.getIsBalancingInManualData())
            internalFlowUpdateValue(bfcUncompensatedFlow, rangeValue);
    }

    /**
     * Turns a raw flow and range flag into display text. "NONE" stores the raw flow on the
     * balancing register, compensates it and formats the result, with 0 shown as "--". "OVER",
     * "UNDER" and any other flag show their localized range text and leave the register unchanged.
     * resultingData also calls this with "NONE" to push a typed value.
     */
    public void internalFlowUpdateValue(double bfcUncompensatedFlow, String rangeValue) {
        Activity act = getActivity();
        // A detached fragment has no activity, so the update is dropped.
        if (act != null) {
            // Make sure we have something to update
            if (mBalancingRegister == null) {
                return;
            }

            // Check the cap state if applicable
            if (mRegManager != null) {
                // Only when the diffuser accepts any cap state, or the manager's cap-on state
                // equals the required state, is the value shown; otherwise it is dropped without
                // any display change.
                if ((mRegManager.getCurrentRegister().getDiffuser().getCapPresent()
                        .equals(CapPresent.ANY))
                        || (mRegManager.getCapOnState() == mRegManager
                        .isCapRequired()))
                    // Make sure we have the items we need
                    if ((mRegManager != null)
                            && (mRegManager.getBackFlowCompensator() != null)) {
                        // Update the display
                        if (rangeValue.equalsIgnoreCase("NONE")) {
                            // Logs the stored raw flow before it is overwritten, under the data
                            // tag.
                            Log.i(DATA_TAG, "[BalanceScreenFragment] [flowUpdateValue] " + mBalancingRegister.bfcUncompensatedFlow);
                            // The raw value is written first because CompensateFlow reads it from
                            // the register.
                            mBalancingRegister.bfcUncompensatedFlow = bfcUncompensatedFlow;
                            // The compensated result is written back to bfcCompensatedFlow, which
                            // the formatting below reads.
                            mRegManager.getBackFlowCompensator().CompensateFlow(
                                    mBalancingRegister);

                            // An exact zero raw flow is shown as "--" rather than a zero reading.
                            if (bfcUncompensatedFlow == 0) {
                                mValueText = "--";
                            } else {
                                mValueText = new StringBuilder()
                                        .append(mDefaultUnits
                                                .getReadingStringFromBaseUnit(
                                                        (float) mBalancingRegister.bfcCompensatedFlow,
                                                        "VolumeAirFlow"))
                                        .toString();
                            }
                            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [internalFlowUpdateValue] - Raw Value: " + String.valueOf(bfcUncompensatedFlow) +
                                    " Converted value: " + (mValueText != null ? mValueText : "NULL"));
                        } else if (rangeValue.equalsIgnoreCase("OVER")) {
                            // Range flags show localized text instead of a number.
                            mValueText = getActivity().getString(R.string.OverRange);
                        } else if (rangeValue.equalsIgnoreCase("UNDER")) {
                            mValueText = getActivity().getString(R.string.UnderRange);
                        } else {
                            mValueText = getActivity().getString(R.string.UnKnown);
                        }

                        // Views may only be touched on the UI thread, so the text built above is
                        // handed over through mValueText.
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                // Convert the value into a readable format
                                setReadingText(mValueText);
                            }
                        });
                    }
            }
        }
    }

    /**
     * Short tap on a reading placement dialog; it only shows the long-press reminder.
     */
    public class TakeReadingPlacementDialogOnClickListener implements
            View.OnClickListener {
        /**
         * This listener's own toast, so repeated taps cancel its previous reminder.
         */
        private Toast mToastMessage;

        @Override
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [TakeReadingPlacementDialogOnClickListener]");

            // Cancel any current toast
            if (mToastMessage != null) {
                mToastMessage.cancel();
            }

            // Show message
            mToastMessage = Toast.makeText(getContext(),
                    R.string.balancing_process_long_click_reminder,
                    Toast.LENGTH_SHORT);
            mToastMessage.show();
        }
    }

    /**
     * Long press on a reading placement dialog. Outside replay it asks whether the hood is in
     * place: Yes rechecks the probe and the range error, then runs readState and dismisses the
     * placement dialog; the neutral button opens manual entry; No closes the question. In replay
     * it skips the question and performs the read directly.
     */
    public class TakeReadingPlacementDialogOnLongClickListener implements
            View.OnLongClickListener {
        private HoodPlacementBlockingDialog mPlacementBlockingDialog;

        public TakeReadingPlacementDialogOnLongClickListener(
                HoodPlacementBlockingDialog placementBlockingDialog) {
            mPlacementBlockingDialog = placementBlockingDialog;
        }

        @Override
        public boolean onLongClick(View v) {
            // Refused while the probe is disconnected or timed out.
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [TakeReadingPlacementDialogOnLongClickListener]");

            // Check if connection is still up
            if (probeConnectionCheck() == Probe.ConnectionState.DISCONNECTED || probeConnectionCheck() == Probe.ConnectionState.TIMEDOUT) {
                Toast.makeText(getContext(), getString(R.string.balance_screen_probe_disconnect_message), Toast.LENGTH_LONG).show();
            } else {
                // Replay runs without the confirmation prompt.
                if (!mRegManager.getIsInReplay()) {
                    // Confirm the placement using an alert dialog
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                    alertBuilder
                            .setTitle(getString(R.string.balance_screen_placement_check_dialog_title));
                    alertBuilder
                            .setMessage(getString(R.string.balance_screen_placement_check_dialog_message));
                    alertBuilder.setPositiveButton(
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [TakeReadingPlacementDialogOnLongClickListener] - Selected Yes");
                                    // The probe is checked again because it may have dropped while
                                    // the question was open.
                                    if (probeConnectionCheck() == Probe.ConnectionState.DISCONNECTED || probeConnectionCheck() == Probe.ConnectionState.TIMEDOUT) {
                                        Toast.makeText(getContext(), getString(R.string.balance_screen_probe_disconnect_message), Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    } else {
                                        // An UNDER or OVER error shows the wrong-reading dialog
                                        // and leaves the placement dialog up for another try.
                                        if (mCurrentRegister.getError().equals("UNDER") || mCurrentRegister.getError().equals("OVER")) {
                                            ((VelletiaActivity) getActivity()).showDialog(getString(R.string.balancing_screen_wrong_reading_title),
                                                    getString(R.string.balancing_screen_wrong_reading_message), false);
                                            dialog.dismiss();
                                        } else {
                                            dialog.dismiss();
                                            // readState launches the next screen, and the
                                            // placement dialog is dismissed afterwards.
                                            readState(mCurrentRegister);
                                            // Dismiss the prompt
                                            mPlacementBlockingDialog.dismiss();
                                            mDialogShowing = false;
                                        }
                                    }
                                }
                            });
                    // Manual entry for a read opens with isAdjusting false; the placement dialog
                    // stays up until a value arrives.
                    alertBuilder.setNeutralButton(
                            R.string.balance_screen_placement_manual_data_button_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [TakeReadingPlacementDialogOnLongClickListener] - Selected Manual Entry");
                                    // Here we're launching the manual entry
                                    dialog.dismiss();
                                    startManualDataDialog(BranchManager.BalanceState.READ, false);
                                }
                            });

                    // No only closes the question, leaving the placement dialog active.
                    alertBuilder.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [TakeReadingPlacementDialogOnLongClickListener] - Selected No");
                                    dialog.dismiss();
                                }
                            });

                    // Show the dialog
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    // Replay path: the readState steps are run inline, and the placement dialog is
                    // dismissed after the done step.
                    mRegManager.getBackFlowCompensator().CompensateFlow(mCurrentRegister);
                    // Mark that this register is done
                    mCurrentRegister.pbFlowMeasured = mCurrentRegister.bfcCompensatedFlow;
                    if (!mRegManager.getIsInReplay()) {
                        BranchManager.saveTransaction(Status.BALANCING,
                                "Taking reading on "
                                        + mCurrentRegister.getRegisterName(),
                                BalanceScreenActivity.class.getCanonicalName(),
                                BalanceScreenActivity.class.getCanonicalName(),
                                false);
                    }
                    mDoneButton.setEnabled(true);
                    preformDoneOperation();

                    // Dismiss the prompt
                    mPlacementBlockingDialog.dismiss();
                    mDialogShowing = false;
                }
            }
            return true;
        }
    }

    /**
     * Short tap on a final-read placement dialog; it only shows the long-press reminder.
     */
    public class FinalReadingPlacementDialogOnClickListener implements
            View.OnClickListener {
        private Toast mToastMessage;

        @Override
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [FinalReadingPlacementDialogOnClickListener]");
            // Cancel any current toast
            if (mToastMessage != null) {
                mToastMessage.cancel();
            }

            // Show message
            mToastMessage = Toast.makeText(getContext(),
                    R.string.balancing_process_long_click_reminder,
                    Toast.LENGTH_SHORT);
            mToastMessage.show();
        }
    }

    /**
     * Long press on a final-read placement dialog. It follows the same confirm, manual or cancel
     * pattern as the reading listener, but Yes runs finalReadState and the neutral button starts
     * manual entry in FINALREAD state.
     */
    public class FinalReadingPlacementDialogOnLongClickListener implements
            View.OnLongClickListener {
        private HoodPlacementBlockingDialog mPlacementBlockingDialog;

        public FinalReadingPlacementDialogOnLongClickListener(
                HoodPlacementBlockingDialog placementBlockingDialog) {
            mPlacementBlockingDialog = placementBlockingDialog;
        }

        @Override
        public boolean onLongClick(View v) {
            // Refused while the probe is disconnected or timed out.
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [FinalReadingPlacementDialogOnLongClickListener]");

            // Check if connection is still up
            if (probeConnectionCheck() == Probe.ConnectionState.DISCONNECTED || probeConnectionCheck() == Probe.ConnectionState.TIMEDOUT) {
                Toast.makeText(getContext(), getString(R.string.balance_screen_probe_disconnect_message), Toast.LENGTH_LONG).show();
            } else {
                // Replay runs without the confirmation prompt.
                if (!mRegManager.getIsInReplay()) {
                    // Confirm the placement using an alert dialog
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                    alertBuilder
                            .setTitle(getString(R.string.balance_screen_placement_check_dialog_title));
                    alertBuilder
                            .setMessage(getString(R.string.balance_screen_placement_check_dialog_message));
                    alertBuilder.setPositiveButton(
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [FinalReadingPlacementDialogOnLongClickListener] - Selected Yes");

                                    // The probe is checked again because the question may have
                                    // been open for some time.
                                    if (probeConnectionCheck() == Probe.ConnectionState.DISCONNECTED || probeConnectionCheck() == Probe.ConnectionState.TIMEDOUT) {
                                        Toast.makeText(getContext(), getString(R.string.balance_screen_probe_disconnect_message), Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    } else {
                                        if (mCurrentRegister.getError().equals("UNDER") || mCurrentRegister.getError().equals("OVER")) {
                                            ((VelletiaActivity) getActivity()).showDialog(getString(R.string.balancing_screen_wrong_reading_title),
                                                    getString(R.string.balancing_screen_wrong_reading_message), false);
                                            dialog.dismiss();
                                        } else {
                                            // finalReadState runs the done step, which moves on
                                            // before the placement dialog is dismissed.
                                            finalReadState(mCurrentRegister);
                                            // Dismiss the prompt
                                            mPlacementBlockingDialog.dismiss();
                                            mDialogShowing = false;
                                        }
                                    }
                                }
                            });
                    // The neutral button starts FINALREAD manual entry with isAdjusting false.
                    alertBuilder.setNeutralButton(
                            R.string.balance_screen_placement_manual_data_button_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [FinalReadingPlacementDialogOnLongClickListener] - Selected Manual Entry");

                                    // Here we're launching the manual entry
                                    startManualDataDialog(BranchManager.BalanceState.FINALREAD,
                                            false);
                                }
                            });

                    // No leaves the placement dialog active.
                    alertBuilder.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [FinalReadingPlacementDialogOnLongClickListener] - Selected No");
                                }
                            });

                    // Show the dialog
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    // Replay path: the finalReadState steps are run inline without the question.
                    mRegManager.getBackFlowCompensator().CompensateFlow(
                            mCurrentRegister);
                    // Mark that this register is done
                    mCurrentRegister.pbFlowMeasured = mCurrentRegister.bfcCompensatedFlow;

                    if (!mRegManager.getIsInReplay()) {
                        BranchManager.saveTransaction(Status.BALANCING,
                                "Taking reading on "
                                        + mCurrentRegister.getRegisterName(),
                                BalanceScreenActivity.class.getCanonicalName(),
                                BalanceScreenActivity.class.getCanonicalName(),
                                false);
                    }
                    mDoneButton.setEnabled(true);
                    preformDoneOperation();

                    // Dismiss the prompt
                    mPlacementBlockingDialog.dismiss();
                    mDialogShowing = false;
                }
            }
            return true;
        }
    }

    /**
     * Short tap on an adjust placement dialog; it only shows the long-press reminder.
     */
    public class AdjustRegisterPlacementDialogOnClickListener implements
            View.OnClickListener {
        private Toast mToastMessage;

        @Override
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [AdjustRegisterPlacementDialogOnClickListener]");
            // Cancel any current toast
            if (mToastMessage != null) {
                mToastMessage.cancel();
            }

            // Show message
            mToastMessage = Toast.makeText(getContext(),
                    R.string.balancing_process_long_click_reminder,
                    Toast.LENGTH_SHORT);
            mToastMessage.show();
        }
    }

    /**
     * Long press on a set or reset placement dialog. Yes starts adjusting through adjustState
     * after rechecking the probe and the range error; the neutral button starts manual entry in
     * ADJUST state. Replay starts adjusting directly.
     */
    public class AdjustRegisterPlacementDialogOnLongClickListener implements
            View.OnLongClickListener {
        private HoodPlacementBlockingDialog mPlacementBlockingDialog;

        public AdjustRegisterPlacementDialogOnLongClickListener(
                HoodPlacementBlockingDialog placementBlockingDialog) {
            mPlacementBlockingDialog = placementBlockingDialog;
        }

        @Override
        public boolean onLongClick(View v) {
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [AdjustRegisterPlacementDialogOnLongClickListener]");

            if (probeConnectionCheck() == Probe.ConnectionState.DISCONNECTED || probeConnectionCheck() == Probe.ConnectionState.TIMEDOUT) {
                Toast.makeText(getContext(), getString(R.string.balance_screen_probe_disconnect_message), Toast.LENGTH_LONG).show();
            } else {
                // Replay runs without the confirmation prompt.
                if (!mRegManager.getIsInReplay()) {
                    // Confirm the placement using an alert dialog
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                    alertBuilder
                            .setTitle(getString(R.string.balance_screen_placement_check_dialog_title));
                    alertBuilder
                            .setMessage(getString(R.string.balance_screen_placement_check_dialog_message));
                    alertBuilder.setPositiveButton(
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [AdjustRegisterPlacementDialogOnLongClickListener] - Selected YES");
                                    // The probe is checked again before adjusting starts.
                                    if (probeConnectionCheck() == Probe.ConnectionState.DISCONNECTED || probeConnectionCheck() == Probe.ConnectionState.TIMEDOUT) {
                                        Toast.makeText(getContext(), getString(R.string.balance_screen_probe_disconnect_message), Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    } else {
                                        if (mCurrentRegister.getError().equals("UNDER") || mCurrentRegister.getError().equals("OVER")) {
                                            ((VelletiaActivity) getActivity()).showDialog(getString(R.string.balancing_screen_wrong_reading_title),
                                                    getString(R.string.balancing_screen_wrong_reading_message), false);
                                            dialog.dismiss();
                                        } else {
                                            // adjustState enables Done and starts the compensator
                                            // before the placement dialog is dismissed.
                                            adjustState(mCurrentRegister);
                                            // Dismiss the prompt
                                            mPlacementBlockingDialog.dismiss();
                                            mDialogShowing = false;
                                        }
                                    }
                                }
                            });
                    // ADJUST manual entry opens with isAdjusting false; resultingData then starts
                    // adjusting and recreates the activity.
                    alertBuilder.setNeutralButton(
                            R.string.balance_screen_placement_manual_data_button_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [AdjustRegisterPlacementDialogOnLongClickListener] - Selected Manual Entry");
                                    // Here we're launching the manual entry
                                    startManualDataDialog(BranchManager.BalanceState.ADJUST, false);
                                }
                            });

                    alertBuilder.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [AdjustRegisterPlacementDialogOnLongClickListener] - Selected No");
                                }
                            });

                    // Show the dialog
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    // Replay path: repeats the adjustState steps except recording the previous
                    // register on the manager.
                    mCurrentRegister.bfcPreAdjustFlow = mCurrentRegister.bfcUncompensatedFlow;
                    setReadingText(mDefaultUnits
                            .getReadingStringFromBaseUnit(
                                    (float) mCurrentRegister.bfcCompensatedFlow,
                                    "VolumeAirFlow"));
                    mDoneButton.setEnabled(true);
                    mRegManager.getBackFlowCompensator().StartAdjust(mCurrentRegister);
                    if (!mRegManager.getIsInReplay()) {
                        BranchManager.saveTransaction(Status.BALANCING, "Starting the adjustment on "
                                        + mCurrentRegister.getRegisterName(),
                                BalanceScreenActivity.class.getCanonicalName(),
                                BalanceScreenActivity.class.getCanonicalName(),
                                false);
                    }

                    // Dismiss the prompt
                    mPlacementBlockingDialog.dismiss();
                    mDialogShowing = false;
                }
            }
            return true;
        }
    }

    /**
     * Menu button on any placement dialog; it toggles the drawer, hiding or re-showing the dialog.
     */
    public class PlacementDialogMenuButtonOnClickListener implements
            View.OnClickListener {

        @Override
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [PlacementDialogMenuButtonOnClickListener]");
            toggleDrawer();
        }
    }

    /**
     * Short tap on the system-adjust placement dialog; it only shows the long-press reminder.
     */
    public class SystemAdjustPlacementDialogOnClickListener implements
            View.OnClickListener {
        private Toast mToastMessage;

        @Override
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [SystemAdjustPlacementDialogOnClickListener]");
            // Cancel any current toast
            if (mToastMessage != null) {
                mToastMessage.cancel();
            }

            // Show message
            mToastMessage = Toast.makeText(getContext(),
                    R.string.balancing_process_long_click_reminder,
                    Toast.LENGTH_SHORT);
            mToastMessage.show();
        }
    }

    /**
     * Long press on the system-adjust placement dialog. Yes starts the system adjustment through
     * systemAdjustState after the usual probe and range checks; the neutral button starts manual
     * entry in SYSTEMADJUST state. Replay starts the adjustment directly.
     */
    public class SystemAdjustPlacementDialogOnLongClickListener implements
            View.OnLongClickListener {
        private HoodPlacementBlockingDialog mPlacementBlockingDialog;

        public SystemAdjustPlacementDialogOnLongClickListener(
                HoodPlacementBlockingDialog placementBlockingDialog) {
            mPlacementBlockingDialog = placementBlockingDialog;
        }

        @Override
        public boolean onLongClick(View v) {
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [SystemAdjustPlacementDialogOnLongClickListener]");
            // Check if connection is still up
            if (probeConnectionCheck() == Probe.ConnectionState.DISCONNECTED || probeConnectionCheck() == Probe.ConnectionState.TIMEDOUT) {
                Toast.makeText(getContext(), getString(R.string.balance_screen_probe_disconnect_message), Toast.LENGTH_LONG).show();
            } else {

                // Replay runs without the confirmation prompt.
                if (!mRegManager.getIsInReplay()) {
                    // Confirm the placement using an alert dialog
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                    alertBuilder
                            .setTitle(getString(R.string.balance_screen_placement_check_dialog_title));
                    alertBuilder
                            .setMessage(getString(R.string.balance_screen_placement_check_dialog_message));
                    alertBuilder.setPositiveButton(
                            getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [SystemAdjustPlacementDialogOnLongClickListener] - Selected Yes");
                                    if (probeConnectionCheck() == Probe.ConnectionState.DISCONNECTED || probeConnectionCheck() == Probe.ConnectionState.TIMEDOUT) {
                                        Toast.makeText(getContext(), getString(R.string.balance_screen_probe_disconnect_message), Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    } else {
                                        if (mCurrentRegister.getError().equals("UNDER") || mCurrentRegister.getError().equals("OVER")) {
                                            ((VelletiaActivity) getActivity()).showDialog(getString(R.string.balancing_screen_wrong_reading_title),
                                                    getString(R.string.balancing_screen_wrong_reading_message), false);
                                            dialog.dismiss();
                                        } else {
                                            // systemAdjustState enables Done; a long press on Done
                                            // later runs the SystemAdjust branch of
                                            // preformDoneOperation.
                                            systemAdjustState(mCurrentRegister);
                                            // Dismiss the prompt
                                            mPlacementBlockingDialog.dismiss();
                                            mDialogShowing = false;
                                        }
                                    }
                                }
                            });
                    alertBuilder.setNeutralButton(
                            R.string.balance_screen_placement_manual_data_button_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [SystemAdjustPlacementDialogOnLongClickListener] - Selected Manual Entry");
                                    // Here we're launching the manual entry
                                    startManualDataDialog(BranchManager.BalanceState.SYSTEMADJUST,
                                            false);
                                }
                            });

                    alertBuilder.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [SystemAdjustPlacementDialogOnLongClickListener] - Selected No");
                                }
                            });

                    // Show the dialog
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    // Replay path: the systemAdjustState steps are run inline.
                    mCurrentRegister.bfcPreAdjustFlow = mCurrentRegister.bfcUncompensatedFlow;
                    setReadingText(mDefaultUnits
                            .getReadingStringFromBaseUnit(
                                    (float) mCurrentRegister.bfcCompensatedFlow,
                                    "VolumeAirFlow"));
                    mDoneButton.setEnabled(true);
                    mRegManager.getBackFlowCompensator().StartAdjust(
                            mCurrentRegister);
                    if (!mRegManager.getIsInReplay()) {
                        BranchManager.saveTransaction(Status.BALANCING,
                                "Starting the adjustment on "
                                        + mCurrentRegister.getRegisterName(),
                                BalanceScreenActivity.class.getCanonicalName(),
                                BalanceScreenActivity.class.getCanonicalName(),
                                false);
                    }
                    // Dismiss the prompt
                    mPlacementBlockingDialog.dismiss();
                    mDialogShowing = false;
                }
            }
            return true;
        }
    }

    /**
     * Listener for user clicking on a nav drawer item.
     */
    private class DrawerOnItemClickListener implements
            AdapterView.OnItemClickListener {
        /**
         * Manager, context and zero listener captured at construction for the drawer actions.
         */
        private BranchManager mRegManager;
        private Context mContext;
        private ZeroProbe.zeroFinishObserver mZeroListener;

        /**
         * The zero listener is the fragment itself, so onZeroFinish runs after zeroing.
         */
        public DrawerOnItemClickListener(BranchManager regManager, Context context, ZeroProbe.zeroFinishObserver zeroListener) {
            mRegManager = regManager;
            mContext = context;
            mZeroListener = zeroListener;
        }

        /**
         * Handles a drawer item by its position in the menu array. Every click, including
         * positions outside 0 to 4, also saves an empty-message balancing transaction.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Close any open navigation menu drawers
            mDrawer.closeDrawers();

            // Positions follow the order of the balancing menu array.
            switch (position) {
                case 0:// Air Flow Hood Connection
                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [DrawerOnItemClickListener] - Air Hood Connection");
                    Intent connectionIntent = new Intent(getContext(),
                            AirFlowHoodConnectionActivity.class);
                    startActivity(connectionIntent);
                    // reShowHoodDialog runs right after startActivity, before the new activity
                    // appears.
                    reShowHoodDialog();
                    break;

                case 1:// Preferences
                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [DrawerOnItemClickListener] - Preferences");
                    Intent preferencesIntent = new Intent();
                    preferencesIntent.setClass(getContext(),
                            AppPreferenceChooserActivity.class);
                    startActivity(preferencesIntent);
                    reShowHoodDialog();
                    break;

                // The pause dialog reports back through pauseResults.
                case 2:// Pause
                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [DrawerOnItemClickListener] - Pause");
                    showPauseDialog();
                    break;

                // Zeroing reports completion through onZeroFinish, which re-shows the placement
                // dialog.
                case 3:// Zero
                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [DrawerOnItemClickListener] - Zero Hood");
                    new ZeroProbe(mRegManager, mContext, mZeroListener).zero();
                    break;

                // Opens this screen's timeout dialog, then re-shows the placement dialog.
                case 4:// Screen Timeout

                    VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [DrawerOnItemClickListener] - Screen Time Out");
                    mScreenTimeout.openScreenTimeoutDialog();
                    reShowHoodDialog();
                    break;

            }
            // The last argument is true here, unlike the step transactions, which pass false.
            BranchManager.saveTransaction(Status.BALANCING, "",
                    BalanceScreenActivity.class.getCanonicalName(),
                    BalanceScreenActivity.class.getCanonicalName(), true);
        }
    }

    /**
     * Opening hides the placement dialog without dismissing it and locks the drawer open, so only
     * this method closes it. Closing re-shows the hidden dialog.
     */
    public void toggleDrawer() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [toggleDrawer]");
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
            reShowHoodDialog();
        } else {
            // hide keeps the dialog instance, so reShowHoodDialog can show it again.
            if (mDialogShowing) {
                mHoodPlacementBlockingDialog.hide();
            }
            mDrawer.openDrawer(GravityCompat.START);
            // Locked open so a swipe cannot close the drawer while the placement dialog is hidden.
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
        }
    }

    /**
     * Shows the placement dialog again after it was hidden by the drawer, another activity, a
     * pause or zeroing; resetHood is called first.
     */
    public void reShowHoodDialog() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [reShowHoodDialog]");
        // Only when a placement dialog is logically active, so dismissed dialogs stay gone.
        if (mDialogShowing) {
            mHoodPlacementBlockingDialog.resetHood();
            mHoodPlacementBlockingDialog.show();
            mDialogShowing = true;
        }
    }

    /**
     * Device callback from the manager; only a disconnect triggers the connection dialog.
     */
    @Override
    public void deviceStatusUpdate(final WiFiDirectDevice device) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [deviceStatusUpdate] " + " - Device: " + (device != null ? device.getWiFiDeviceName() : "NULL") );
        // The device argument must be non-null here.
        if (!device.getConnected()) {
            showConnectionDialog();
        }
    }

    /**
     * Queues a connection dialog unless a pause dialog or an earlier connection dialog is pending.
     */
    private void showConnectionDialog() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [showConnectionDialog]");
        // Both checks keep connection, pause and connection-dialog prompts from stacking on each
        // other.
        if (mShowPauseDialog == null && mRunConnectionDialog == null) {
            mRunConnectionDialog = new runConnectionDialog(getActivity());
            getActivity().runOnUiThread(mRunConnectionDialog);
        }
    }

    /**
     * Runnable that shows a connection dialog reporting to this fragment; it is posted to the UI
     * thread.
     */
    class runConnectionDialog implements Runnable {
        Context mContext;

        runConnectionDialog(Context context) {
            mContext = context;
        }

        @Override
        public void run() {
            VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [skipFinalReadingNegativeOnClickListener]");
            // A null second argument is passed; results arrive through connectResult.
            ConnectionDialog dialog = new ConnectionDialog(mContext, null, mRegManager);
            dialog.registerListener(BalanceScreenFragment.this);
            dialog.show();
        }
    }

    /**
     * A failed connection opens the pause dialog. A success restarts polling, listening and the
     * watchdog, and builds the screen if it was never built. The pending-dialog marker is cleared
     * either way.
     */
    @Override
    public void connectResult(boolean isConnected) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [connectResult] - isConnected: " + isConnected);
        if (!isConnected)
            showPauseDialog();
        else {
            mScreenTimeout.resetScreenTimeout();
            setupConnection();
            // Only the first successful connection builds the screen; later reconnects just
            // resume.
            if (!mHasInitialized)
                displayDialog();
        }
        // Cleared so a later disconnect can queue a new dialog.
        mRunConnectionDialog = null;
    }

    @Override
    public void canceledConnectionDialog(boolean wasCanceled) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [canceledConnectionDialog] - wasCanceled: " + wasCanceled);
        //Not functional in this fragment
    }

    /**
     * Receives a typed value from manual entry. The value becomes the current reading and passes
     * through internalFlowUpdateValue, then the stored BalanceState picks the handler that
     * completes the step. The value is pushed once more afterwards and a transaction is saved.
     */
    @Override
    public void resultingData(double resultingValue, UHHUnits unit) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [resultingData] " + " - ResultingValue: " + String.valueOf(resultingValue) +
                " Unit: " + (unit != null ? unit.toString() : "NULL"));
        // Manual mode is forced on so live probe values do not overwrite the typed one.
        mRegManager.setIsBalancingInManualData(true);

        mCurrentRegister.setCurrentReading(resultingValue);
        // "NONE" makes internalFlowUpdateValue store and compensate the typed value on the
        // balancing register.
        internalFlowUpdateValue(resultingValue, "NONE");
        // Forward this value to the appropriate balancing state
        BranchManager.BalanceState state = mRegManager.getBalanceState();
        // NONE means no manual step is pending, so only the display is updated.
        if (state != BranchManager.BalanceState.NONE)
        {
            if (state == BranchManager.BalanceState.READ) {
                VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [resultingData] - BalancingState: READ");
                // ADJUST is stored before readState. readState's done step can then store READ or
                // FINALREAD through startNewBalanceActivity while manual mode stays on.
                mRegManager.setBalanceState(BranchManager.BalanceState.ADJUST);
                readStateIncomingData(mCurrentRegister);
            } else if (state == BranchManager.BalanceState.ADJUST) {
                VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [resultingData] - BalancingState: ADJUST");
                // adjustState starts the compensator and records the register as previous on the
                // manager.
                adjustStateIncomingData(mCurrentRegister);
                // The field still holds the previous register read in displayDialog. On a first
                // visit the activity is recreated, so displayDialog finds the previous register
                // equal to the current one and shows the adjusting view, and onCreateView reopens
                // ADJUST entry.
                if ((mPreviousRegister == null)
                        || (mPreviousRegister != mCurrentRegister)) {
                    dismissHoodPlacementBlockingDialog();
                    // The placement dialog is dismissed first so it does not outlive the recreated
                    // activity.
                    getActivity().recreate();
                } else {
                    // On a return visit the second typed value completes the adjustment: manual
                    // mode ends and the done step moves on.
                    mRegManager.setBalanceState(BranchManager.BalanceState.DONE);
                    mRegManager.setIsBalancingInManualData(false);
                    preformDoneOperation();
                }
            } else if (state == BranchManager.BalanceState.SYSTEMADJUST) {
                VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [resultingData] - BalancingState: SYSTEMADJUST");
                // Manual mode is cleared before the done step so startNewBalanceActivity does not
                // store a state.
                mRegManager.setBalanceState(BranchManager.BalanceState.DONE);
                mRegManager.setIsBalancingInManualData(false);
                // The system adjustment starts and finishes on the same value, then the done step
                // opens the final-reading screen.
                systemAdjustStateIncomingData(mCurrentRegister);
                preformDoneOperation();

            } else if (state == BranchManager.BalanceState.FINALREAD) {
                VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [resultingData] - BalancingState: FINALREAD");
                // finalReadState runs the done step before the branches below.
                finalReadStateIncomingData(mCurrentRegister);
                //Check to see if were in system adjust still
                if (mCurrentRegister.pbAction == DuctRegister.PredictiveBalancingAction.SystemAdjust)
                    dismissHoodPlacementBlockingDialog();
                else {
                    // Outside a system adjustment the manual sequence ends here.
                    mRegManager.setBalanceState(BranchManager.BalanceState.DONE);
                    mRegManager.setIsBalancingInManualData(false);
                }
            }
        }
        // The value is pushed again after the handlers so the display and current reading show the
        // typed value last.
        internalFlowUpdateValue(resultingValue, "NONE");
        mCurrentRegister.setCurrentReading(resultingValue);
        // Recorded even in replay, unlike the step transactions above.
        BranchManager.saveTransaction(Status.BALANCING,
                "",
                BalanceScreenActivity.class.getCanonicalName(),
                BalanceScreenActivity.class.getCanonicalName(),
                false);
    }

    /**
     * Manual entry was cancelled: either pause as the dialog asks, or leave manual mode so live
     * probe values are shown again.
     */
    @Override
    public void cancelResult(boolean isPauseRequired) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [cancelResult]");
        if (isPauseRequired)
            showPauseDialog();
        else
        {
            // The stored BalanceState is left as it was.
            mRegManager.setIsBalancingInManualData(false);
        }
    }

    /**
     * Closes the pause dialog and clears the field so showPauseDialog can open a new one.
     */
    private void dismissPauseDialog() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [dismissPauseDialog]");
        if (mShowPauseDialog != null) {
            mShowPauseDialog.close();
            mShowPauseDialog = null;
        }
    }

    /**
     * Opens at most one pause dialog, passing this fragment for both listener arguments; results
     * arrive in pauseResults.
     */
    protected void showPauseDialog() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [showPauseDialog]");
        if (mShowPauseDialog == null) {
            // Pausing is recorded under the balancing status.
            mShowPauseDialog = new ShowPauseDialog(mRegManager,
                    getContext(), Status.BALANCING, true, this, this);
            mShowPauseDialog.show();
        }
    }

    /**
     * Closes the cap dialog; a true result then opens the pause dialog.
     */
    @Override
    public void capResults(boolean isCapOn) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [capResults]");
        dismissCapStateDialog();
        if (isCapOn)
            showPauseDialog();
    }

    /**
     * Clearing the field lets checkCapState open a new cap dialog on the next mismatch.
     */
    private void dismissCapStateDialog() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [dismissCapStateDialog]");
        if (mCapStateDialog != null) {
            mCapStateDialog.close();
            mCapStateDialog = null;
        }
    }

    /**
     * Prompts for the cap when the diffuser has a cap requirement and the reported cap state
     * differs from the required one.
     */
    private void checkCapState(boolean capState, boolean requiredState) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [checkCapState] - Current State: " + capState + " required State: " + requiredState);
        // A diffuser that accepts any cap state never triggers the prompt.
        if (!mRegManager.getCurrentRegister().getDiffuser().getCapPresent()
                .equals(CapPresent.ANY)) {
            // No second cap dialog, and none while paused, so prompts do not stack.
            if ((capState != requiredState) && (mCapStateDialog == null)
                    && (mShowPauseDialog == null)) {
                // Show a popup prompting for the state of the cap
                mCapStateDialog = new CapStateDialog(mRegManager,
                        getActivity(), this);
                // The dialog is built on the calling thread and shown on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCapStateDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Manager callback on a cap change; it checks whether a prompt is needed.
     */
    @Override
    public void capStateChanged(boolean isOn, boolean isRequired) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [capStateChanged] - CapState: " + isOn + " Required State: " + isRequired);
        checkCapState(isOn, isRequired);
    }

    /**
     * Closes the pause dialog. A shutdown dismisses the placement dialog; resuming rechecks the
     * cap and re-shows the placement dialog.
     */
    @Override
    public void pauseResults(boolean isShutDownRequired) {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [pauseResults] - Results: " + isShutDownRequired);
        dismissPauseDialog();
        // On shutdown the placement dialog is dismissed for good, so reShowHoodDialog will not
        // bring it back.
        if (isShutDownRequired) {
            // Dismiss the placement dialog
            dismissHoodPlacementBlockingDialog();
        } else {
            // Check the current cap state
            checkCapState(mRegManager.getCapOnState(),
                    mRegManager.isCapRequired());
            // Re-shown after the cap check; a cap dialog opened by that check is posted to the UI
            // thread.
            reShowHoodDialog();
        }
    }

    /**
     * Zeroing hid the placement dialog; it is restored here.
     */
    @Override
    public void onZeroFinish() {
        VelletiaActivity.logTrackingMessage("[BalanceScreenFragment] [onZeroFinish]");
        reShowHoodDialog();
    }
}
