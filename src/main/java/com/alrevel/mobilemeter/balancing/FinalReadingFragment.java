/*
 * Runs the final-reading step of a balancing job. It lists the registers held by the host
 * activity's BranchManager and lets the user read one register at a time. A register's live
 * compensated flow becomes its final reading when the user taps it again or picks another
 * register. Live flow values arrive through flowUpdateValue and are passed to a copy of the
 * registered listeners, mainly the list adapter, but only while the cap state suits the current
 * diffuser. onResume rebuilds the adapter and then either starts probe querying or opens a
 * connection dialog, and onPause stops querying and detaches. The Next button stays disabled until
 * every register is TAKEN, needs a long press, and opens FinalResults only when no register has a
 * final flow of zero or less.
 */
package com.alrevel.mobilemeter.balancing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.management.types.CapPresent;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.AirFlowHoodConnectionActivity;
import com.alrevel.mobilemeter.AppPreferenceChooserActivity;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.BranchManager.RegisterManagerAirFlowHoodListener;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.ScreenTimeout;
import com.alrevel.mobilemeter.metermode.ProbeConnectionWatchDog;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.CapStateDialog;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.ConnectionDialog.ConnectResultListener;
import com.alrevel.mobilemeter.util.ManualDataEntryDialog;
import com.alrevel.mobilemeter.util.ManualDataEntryDialog.ResultingManualData;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.mobilemeter.util.ZeroProbe;
import com.alrevel.uhhinterface.WiFiDirectDevice;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Listens for flow and device updates, connection results, manually entered values, cap results
 * and pause results, and every callback runs against this fragment's shared register list.
 */
public class FinalReadingFragment extends Fragment implements RegisterManagerAirFlowHoodListener,
        ConnectResultListener, ResultingManualData, CapStateDialog.CapResultsListener, ShowPauseDialog.PauseResultsListener {

    /**
     * Name given to ScreenTimeout when it is built in onCreateView.
     */
    private static final String FINAL_READING_SCREEN_TIMEOUT_FILE = "Final_Reading_Screen_Timeout";

    /**
     * Every add, remove and copy locks on this list itself. flowUpdateValue copies it under the
     * lock and then calls the listeners outside the lock, so a listener can add or remove itself
     * during a dispatch.
     */
    private ArrayList<RegisterManagerAirFlowHoodListener> mAirFlowListener;
    private FinalReadingRegisterListAdapter mRegisterListAdapter;
    /**
     * Replaced on each setupConnection call, and the previous watchdog is cancelled first.
     */
    private ProbeConnectionWatchDog mWatchDog;
    /**
     * Manager owned by FinalReadingActivity. Its register list is the same list the adapter shows
     * and the click handlers change.
     */
    private BranchManager mRegManager;
    private ListView mRegisterListView;

    private TextView mTotalFlowValue;
    private TextView mTotalFlowUnit;

    private Button mNextButton;

    /**
     * Kept so that each short tap on Next cancels the previous reminder toast instead of queuing
     * another one.
     */
    private Toast mNextShortClickToast = null;
    /**
     * Non-null only while a cap dialog is up. checkCapState uses it to avoid opening a second one.
     */
    private CapStateDialog mCapStateDialog = null;
    /**
     * Non-null only while a pause dialog is up. showPauseDialog, checkCapState and
     * deviceStatusUpdate all test it before opening a dialog.
     */
    private ShowPauseDialog mShowPauseDialog = null;

    /**
     * Set by launchConnectionDialog and cleared in connectResult. deviceStatusUpdate opens a
     * dialog only while this is null.
     */
    private runConnectionDialog mRunConnectionDialog = null;
    /**
     * Reloaded from the app preferences in onActivityCreated and on every onResume. Used to format
     * the total flow and returned by getDefaultUnits.
     */
    private DefaultUnits mDefaultUnits = null;

    private ScreenTimeout mScreenTimeout = null;

    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerListView;
    private String[] mDrawerMenuItems;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        
        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [onCreateView]");
        
        mScreenTimeout = new ScreenTimeout(getActivity(), FINAL_READING_SCREEN_TIMEOUT_FILE);
        mAirFlowListener = new ArrayList<RegisterManagerAirFlowHoodListener>();
        View fragmentViewFinalReading = inflater.inflate(R.layout.fragment_final_reading, container, false);

        mRegisterListView = (ListView) fragmentViewFinalReading.findViewById(R.id.final_reading_list_view);
        mNextButton = (Button) fragmentViewFinalReading.findViewById(R.id.final_reading_next_button);
        // Starts disabled. updateBalanceButtons enables it once no register is NOT_TAKEN or
        // CURRENTLY_TAKING.
        mNextButton.setEnabled(false);
        mTotalFlowValue = (TextView) fragmentViewFinalReading.findViewById(R.id.final_reading_flow_total);
        mTotalFlowUnit = (TextView) fragmentViewFinalReading.findViewById(R.id.final_reading_flow_total_unit);

        // Only works when the host is FinalReadingActivity. Any other host makes this cast throw.
        mRegManager = ((FinalReadingActivity) getActivity()).getRegManager();
        mRegManager.setIsInInitialFinalReading(true);

        mDrawerMenuItems = getResources().getStringArray(R.array.final_readings_menu_array);
        mDrawerListView = (ListView)fragmentViewFinalReading.findViewById(R.id.final_reading_menu_drawer_list_view);
        mDrawer = (DrawerLayout)fragmentViewFinalReading.findViewById(R.id.final_reading_drawer_layout);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The array is copied into an ArrayList because the drawer adapter is built from a list.
        ArrayList<String> drawerMenuItemsList = new ArrayList<String>(Arrays.asList(mDrawerMenuItems));
        LoadRegistersNavDrawerAdapter drawerAdapter = new LoadRegistersNavDrawerAdapter(getContext(), drawerMenuItemsList);
        mDrawerListView.setAdapter(drawerAdapter);
        // The order of the menu array must match the switch in DrawerOnItemClickListener: 0
        // connection, 1 preferences, 2 pause, 3 manual entry, 4 zero hood, 5 screen timeout.
        mDrawerListView.setOnItemClickListener(new DrawerOnItemClickListener(mRegManager, getContext()));

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawer, R.string.drawer_open, R.string.drawer_close);

        setHasOptionsMenu(true);

        return fragmentViewFinalReading;
    }

    /**
     * In replay mode no device is needed and querying starts at once. Otherwise querying starts
     * only when a connected WiFi device exists, and in every other case a connection dialog is
     * posted to the UI thread.
     */
    private void checkConnection(){

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [checkConnection]");
        if ((mRegManager.getWiFiDevice() != null && mRegManager.getWiFiDevice().getConnected()) || mRegManager.getIsInReplay()
                ){

            setupConnection();
        }else{
            getActivity().runOnUiThread(new runConnectionDialog(getActivity()));
        }
    }

    public DrawerLayout getDrawer(){

        return mDrawer;
    }

    /**
     * Removing before adding means a listener is stored once and moves to the end of the list. A
     * repeated call, for example from each setupConnection, therefore never doubles the dispatch.
     * A null listener is also stored, once, and flowUpdateValue skips it.
     */
    public void setAirFlowListener(RegisterManagerAirFlowHoodListener airFlowListener){

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [setAirFlowListener] - Listener: " +
                ((airFlowListener != null) ? airFlowListener.toString() : "NULL"));
        synchronized (mAirFlowListener){

            mAirFlowListener.remove(airFlowListener);
            mAirFlowListener.add(airFlowListener);
        }
    }

    /**
     * Removes one occurrence. A listener that is not in the list is ignored.
     */
    public void removeAirFlowListener(RegisterManagerAirFlowHoodListener airFlowListener){

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [removeAirFlowListener] - Listener: " +
                ((airFlowListener != null) ? airFlowListener.toString() : "NULL"));
        synchronized (mAirFlowListener){

            mAirFlowListener.remove(airFlowListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        
        super.onActivityCreated(savedInstanceState);
        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [onActivityCreated]");
        
        AppPreferences prefs = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        mDefaultUnits = prefs.getDefaultUnits();

        // This first adapter is closed and replaced in onResume. Both adapters wrap the same
        // manager list.
        mRegisterListAdapter = new FinalReadingRegisterListAdapter(this, mRegManager.getRegisterList());
        mRegisterListView.setAdapter(mRegisterListAdapter);
        mRegisterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The click position indexes the manager's list directly. This relies on the
                // adapter showing that list in the same order.
                Register selectedRegister = mRegManager.getRegisterList().get(position);
                mRegManager.setCurrentRegisterByIndex(position);

                // The three reading states form a cycle. For example, if A is CURRENTLY_TAKING
                // with no error and the user taps B, which is NOT_TAKEN, then A becomes TAKEN with
                // its compensated flow stored, and B becomes CURRENTLY_TAKING with its values
                // zeroed.
                if (selectedRegister.getReadingState() == Register.ReadingState.NOT_TAKEN) {

                    VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [onActivityCreated] [Register List onItemClick] - Reading NOT TAKEN");

                    // Clear any CURRENTLY_TAKING readings.
                    for (Register reg : mRegManager.getRegisterList()) {

                        if (reg.getReadingState().equals(Register.ReadingState.CURRENTLY_TAKING)) {

                            if (reg != selectedRegister) {

                                // The error is compared with the literal "NONE". A register that
                                // still has an error keeps no partial values: it drops back to
                                // NOT_TAKEN with its flows zeroed.
                                if (reg.getError().equals("NONE")) {
                                    
                                    setFinalReading(reg);
                                }else {
                                    
                                    reg.bfcUncompensatedFlow = 0.0;
                                    reg.pbFlowFinal = 0.0;
                                    reg.setFinalReading(0.0);
                                    reg.setReadingState(Register.ReadingState.NOT_TAKEN);
                                }
                            }
                        }
                    }

                    // Start taking the selected register.
                    selectedRegister.setReadingState(Register.ReadingState.CURRENTLY_TAKING);
                    // Zeroing keeps an older value from showing or being summed before the first
                    // new flow update arrives.
                    selectedRegister.bfcUncompensatedFlow = 0.0;
                    selectedRegister.pbFlowFinal = 0.0;
                    selectedRegister.setFinalReading(0.0);
                    
                }else if (selectedRegister.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {

                    VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [onActivityCreated] [Register List onItemClick] - Reading CURRENTLY TAKING");

                    // Store the current flow as the final reading.
                    if (selectedRegister.getError().equals("NONE")) {
                        // Tapping the register that is being read stores its current compensated
                        // flow as its final reading.
                        setFinalReading(selectedRegister);
                    }else {
                        
                        ((VelletiaActivity)getActivity()).showDialog(getString(R.string.final_reading_reading_error_title),
                                                                  getString(R.string.final_reading_reading_error_message), false);
                    }
                    
                }else {
                    
                    // A TAKEN register is read again. The other registers are cleared as in the
                    // NOT_TAKEN case, but pbFlowFinal is not zeroed below, so the long-press check
                    // still sees the earlier value. updateTotalFlow leaves this register out
                    // because it is no longer TAKEN.
                    VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [onActivityCreated] [Register List onItemClick] - Reading TAKEN");

                    for (Register reg : mRegManager.getRegisterList()) {

                        if (reg.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {

                            if (reg != selectedRegister) {

                                if (reg.getError().equals("NONE")) {
                                    
                                    setFinalReading(reg);
                                }else {
                                    
                                    reg.setReadingState(Register.ReadingState.NOT_TAKEN);
                                    reg.bfcUncompensatedFlow = 0.0;
                                    reg.pbFlowFinal = 0.0;
                                    reg.setFinalReading(0.0);
                                }
                            }
                        }
                    }

                    selectedRegister.setReadingState(Register.ReadingState.CURRENTLY_TAKING);
                    selectedRegister.bfcUncompensatedFlow = 0.0;
                    selectedRegister.setFinalReading(0.0);
                }

                // The total and the button state are recomputed from the changed states before the
                // list is redrawn.
                updateTotalFlow();
                updateBalanceButtons();
                mRegisterListAdapter.notifyDataSetChanged();
                mRegisterListView.invalidateViews();

                // Transactions are recorded only outside replay mode.
                if(!mRegManager.getIsInReplay()) {
                    BranchManager.saveTransaction(Status.FINAL,
                            "Taking final reading on " + selectedRegister.getRegisterName(),
                            "com.alrevel.mobilemeter.balancing.FinalReadingActivity",
                            "com.alrevel.mobilemeter.balancing.FinalReadingActivity",
                            false);
                }
            }
        });

        // Scroll to the currently taking register.
        for (Register reg : mRegManager.getRegisterList()) {

            // Scrolls to the first register still being read, for example one restored from an
            // earlier session, and the break stops at that first match.
            if (reg.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {

                mRegisterListView.setSelection(mRegManager.getRegisterList().indexOf(reg));
                break;
            }
        }

        // Finishing requires a long press, and the short tap below only shows a reminder.
        mNextButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [onActivityCreated] [Next Button onLongClick]");

                ArrayList<Register> regListItems = mRegManager.getRegisterList();
                ArrayList<Register> missingRegs = new ArrayList<Register>();
                boolean anyMissingRegs = false;

                // Looks for any register with a final flow of 0.0 or less.
                for (Register reg : regListItems) {

                    // A final flow of zero or below counts as missing. For example, with final
                    // flows of 120, 0 and 95, only the second register is listed, and FinalResults
                    // is not opened.
                    if (reg.pbFlowFinal <= 0) {

                        anyMissingRegs = true;
                        missingRegs.add(reg);
                    }
                }

                // If no register is missing a reading, launch the final results. Otherwise list
                // the registers with 0.0 flow.
                if (!anyMissingRegs) {

                    Intent finalResults = new Intent(getContext(), FinalResults.class);
                    startActivity(finalResults);

                    if(!mRegManager.getIsInReplay()) {
                        BranchManager.saveTransaction(Status.FINAL,
                                "Finished taking final readings",
                                "com.alrevel.mobilemeter.balancing.FinalReadingActivity",
                                "com.alrevel.mobilemeter.balancing.FinalResults",
                                false);
                    }
                    // Returning true consumes the long press, so the onClick reminder below does
                    // not also fire.
                    return true;
                }else {

                    StringBuilder message = new StringBuilder();

                    // The message is the header string followed by one register name per
                    // CRLF-terminated line.
                    message.append(getString(R.string.initial_reading_has_zero_reading_message));

                    for (Register reg : missingRegs) {

                        message.append(reg.getRegisterName());
                        message.append("\r\n");
                    }

                    ((VelletiaActivity)getActivity()).showDialog(getString(R.string.initial_reading_has_zero_reading_title),
                                                              message.toString(), false);
                }
                // Also consumes the press when registers are missing, so only the dialog appears.
                return true;
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [onActivityCreated] [Next Button onClick]");

                // Cancels the previous toast so that quick repeated taps do not queue several
                // reminders.
                if (mNextShortClickToast != null) {
                    mNextShortClickToast.cancel();
                }

                mNextShortClickToast = Toast.makeText(getContext(), R.string.balancing_process_long_click_reminder, Toast.LENGTH_SHORT);
                mNextShortClickToast.show();
            }
        });

        // Sets the button from the register states as they stand when the fragment is created.
        updateBalanceButtons();

        // Aligns the drawer toggle with whether the drawer is open or closed.
        mDrawerToggle.syncState();
    }

    /**
     * Freezes the live reading: the register's bfcCompensatedFlow is copied into both pbFlowFinal
     * and the final reading, and the register is marked TAKEN. bfcUncompensatedFlow is not
     * touched. For example, a compensated flow of 152.3 gives a final value of 152.3.
     */
    private void setFinalReading(Register selectedRegister) {
        
        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [setFinalReading]");

        double oldFinalReading = selectedRegister.bfcCompensatedFlow;

        selectedRegister.setReadingState(Register.ReadingState.TAKEN);
        selectedRegister.pbFlowFinal = oldFinalReading;
        selectedRegister.setFinalReading(oldFinalReading);
    }

    /**
     * Sums pbFlowFinal over TAKEN registers only, so the register being read is left out. For
     * example, TAKEN registers at 100 and 80 CFM plus one being read at 50 give 180 CFM. That
     * total is cast to float and formatted in the default volume-flow unit, and the unit label is
     * shown beside it.
     */
    private void updateTotalFlow() {
        
        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [updateTotalFlow]");
        
        double totalCFM = 0.0;

        for (Register reg : mRegManager.getRegisterList()) {
            if (reg.getReadingState() == Register.ReadingState.TAKEN && reg.pbFlowFinal != 0.0) {
                totalCFM += reg.pbFlowFinal;
            }
        }

        String flowValueString = DefaultUnits.formatVolumeFlowStringReadingFromCFM((float) totalCFM,
                mDefaultUnits.getDefaultVolumeFlowUnit());

        mTotalFlowValue.setText(String.valueOf(flowValueString));

        mTotalFlowUnit.setText(mDefaultUnits.getDefaultVolumeFlowUnit().toString());
    }

    /**
     * Enables the next button only when every register has a final reading taken.
     */
    private void updateBalanceButtons() {
        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [updateBalanceButtons]");

        boolean enableNextButton = true;

        // The loop does not stop early, and any single unfinished register disables the button. An
        // empty register list leaves the button enabled, and a long press then opens FinalResults
        // because nothing is missing.
        for (Register reg : mRegManager.getRegisterList()) {
            if (reg.getReadingState() == Register.ReadingState.NOT_TAKEN ||
                    reg.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {

                enableNextButton = false;
            }
        }

        mNextButton.setEnabled(enableNextButton);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [onDestroyView]");
    }

    public DefaultUnits getDefaultUnits(){

        return mDefaultUnits;
    }

    /**
     * This fragment is detached from flow updates first, so no value reaches an adapter that is
     * being closed. Probe querying is stopped only for a live connection outside replay, matching
     * the cases in which setupConnection was reached through a device.
     */
    @Override
    public void onPause() {
        
        super.onPause();
        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [onPause]");
        
        mRegManager.removeFlowReadingListener(this);
        if (mRegManager.getWiFiDevice() != null && mRegManager.getWiFiDevice().getConnected() && !mRegManager.getIsInReplay()) {

            mRegManager.startQueryingProbe(false);
        }

        mRegisterListAdapter.close();
        dismissPauseDialog();
    }

    @Override
    public void onResume() {
        
        super.onResume();
        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [onResume]");
        
        // Reloading the units here picks up changes made in the preferences screen that drawer
        // item 1 opens.
        AppPreferences prefs = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        mDefaultUnits = prefs.getDefaultUnits();

        // The previous adapter is closed (onActivityCreated's on the first resume) and replaced.
        mRegisterListAdapter.close();
        // The new adapter wraps the same register list. It must exist before checkConnection,
        // because setupConnection registers mRegisterListAdapter as a flow listener.
        mRegisterListAdapter = new FinalReadingRegisterListAdapter(this, mRegManager.getRegisterList());
        mRegisterListView.setAdapter(mRegisterListAdapter);

        // Restarts the screen timeout each time the screen comes back.
        mScreenTimeout.resetScreenTimeout();
        updateTotalFlow();
        // Runs last, so that either querying starts with the fresh adapter or the user is asked to
        // connect.
        checkConnection();
    }

    /**
     * Closes the start-side drawer if it is open, and opens it otherwise.
     */
    public void toggleDrawer(){

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [toggleDrawer]");

        if (mDrawer.isDrawerOpen(GravityCompat.START)) {

            mDrawer.closeDrawer(GravityCompat.START);
        }else {

            mDrawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Values are forwarded only when the current register's diffuser accepts any cap state, or
     * when the manager's cap-on state equals the state it requires. Otherwise the value is
     * dropped. The manager's current register must be non-null here.
     */
    @Override
    public void flowUpdateValue(final double value, String error) {
        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [toggleDrawer] - Value : " + String.valueOf(value) +
                " Error: " + ((error != null) ? error : "NULL"));

        // For example, if the diffuser requires a cap (isCapRequired is true) but the cap is off
        // (getCapOnState is false), the value is not passed on. The separate capStateChanged path
        // handles prompting the user.
        if(mRegManager != null && (mRegManager.getCurrentRegister().getDiffuser().getCapPresent().equals(CapPresent.ANY) ||
                mRegManager.getCapOnState() == mRegManager.isCapRequired())) {

            ArrayList<RegisterManagerAirFlowHoodListener> listeners;

            synchronized (mAirFlowListener) {

                // Copying under the lock and calling outside it keeps a listener that adds or
                // removes itself from changing the list while it is being iterated.
                listeners = new ArrayList<RegisterManagerAirFlowHoodListener>(mAirFlowListener);
            }

            for (RegisterManagerAirFlowHoodListener listener : listeners) {

                if (listener != null) {

                    listener.flowUpdateValue(value, error);
                }
            }
        }
    }

    /**
     * Storing the runnable marks a connection dialog as pending, so later disconnect events do not
     * open another one.
     */
    private void launchConnectionDialog(){

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [launchConnectionDialog]");

        mRunConnectionDialog = new runConnectionDialog(getActivity());
        getActivity().runOnUiThread(mRunConnectionDialog);
    }

    /**
     * Opens the connection dialog when the device reports disconnected, unless a connection or
     * pause dialog is already showing. The device is dereferenced, so it must not be null.
     */
    @Override
    public void deviceStatusUpdate(WiFiDirectDevice device) {

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [deviceStatusUpdate] - Device: " + ((device != null) ? device.getWiFiDeviceName() : "NULL"));

        if(!device.getConnected() && mRunConnectionDialog == null && mShowPauseDialog == null) {

            launchConnectionDialog();
        }
    }

    /**
     * A failed connection leads to the pause dialog. A successful one restarts the screen timeout
     * and starts querying. The pending-dialog flag is cleared in both cases, so a later disconnect
     * can prompt again.
     */
    @Override
    public void connectResult(boolean result) {
        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [connectResult] - Result: " + result);
        if (!result){

            // Not connected, pause the readings.
            showPauseDialog();
        } else {

            mScreenTimeout.resetScreenTimeout();
            setupConnection();
        }

        // Flag that the dialog is now done.
        mRunConnectionDialog = null;
    }

    /**
     * Only logs, and a cancelled connection dialog changes nothing here.
     */
    @Override
    public void canceledConnectionDialog(boolean canceled) {

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [canceledConnectionDialog]");
    }

    /**
     * Querying starts first, then this fragment subscribes to the manager's flow readings and the
     * adapter subscribes to this fragment. Because of that order, flow values pass from the
     * manager through flowUpdateValue to the list. setAirFlowListener removes duplicates, so
     * repeated calls leave the adapter subscribed once.
     */
    private void setupConnection(){
        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [setupConnection]");

        mRegManager.startQueryingProbe(true);
        mRegManager.addFlowReadingListener(this);
        setAirFlowListener(mRegisterListAdapter);
        // Only one watchdog runs at a time: the old one is cancelled before it is replaced.
        if (mWatchDog != null) {
            mWatchDog.cancel(true);
        }

        mWatchDog = new ProbeConnectionWatchDog(new ProbeConnectionWatchDog.WatchDogListener() {

            @Override
            public void onWatchDogEvent() {

                // Each watchdog event redraws the list, so the rows reflect the probe's connection
                // state.
                mRegisterListAdapter.notifyDataSetChanged();
            }
        });

        mWatchDog.execute(4);
    }

    /**
     * Manual entry needs a register in CURRENTLY_TAKING. Without one, an explanatory dialog is
     * shown instead. The entered value comes back through resultingData.
     */
    private void manuallyEnterData(){

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [manuallyEnterData]");

        mDrawer.closeDrawers();

        Register reg = null;
        boolean hasReg = false;
        for (Register r : mRegManager.getRegisterList()) {
            if (r.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {
                hasReg = true;
                reg = r;
            }
        }

        if (hasReg) {

            ManualDataEntryDialog manualDataEntryDialog = 
                    new ManualDataEntryDialog(getContext(), mRegManager, false);
            manualDataEntryDialog.registerResultingDataListener(this);
            manualDataEntryDialog.showDialog();
        }else {

            ((VelletiaActivity)getContext()).showDialog(getString(R.string.initial_reading_manual_data_no_selected_register_title),
                                                     getString(R.string.initial_reading_manual_data_no_selected_register_message), false);
        }
    }

    /**
     * The value goes to the last CURRENTLY_TAKING register in list order, because the loop does
     * not break. It is written as pbFlowFinal, as the uncompensated flow, as the final reading and
     * as the current reading, and the register becomes TAKEN without calling
     * setFinalReading(Register).
     */
    @Override
    public void resultingData(double value, UHHUnits uhhUnit) {
        
        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [resultingData]");

        Register reg = null;

        for (Register r : mRegManager.getRegisterList()) {

            if (r.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {

                reg = r;
            }
        }

        if (reg != null) {

            reg.pbFlowFinal = value;
            reg.bfcUncompensatedFlow = reg.pbFlowFinal;
            reg.setFinalReading(reg.pbFlowFinal);
            reg.setCurrentReading(value);

            reg.setReadingState(Register.ReadingState.TAKEN);

            // Classifies the value against the diffuser's maximum flow. With a maximum of 300: 250
            // gives NONE, -5 gives UNDER and 320 gives OVER. UNKNOWN is reached only when every
            // comparison fails, as with NaN.
            if (reg.bfcUncompensatedFlow >= 0.0 &&
                    reg.bfcUncompensatedFlow <= reg.getDiffuser().getMaxFlow()) {
                reg.setError("NONE");
            }else if (reg.bfcUncompensatedFlow < 0.0) {

                reg.setError("UNDER");
            }else if (reg.bfcUncompensatedFlow > reg.getDiffuser().getMaxFlow()) {

                reg.setError("OVER");
            }else {

                reg.setError("UNKNOWN");
            }

            // The button state and total are refreshed because this register is now TAKEN.
            updateBalanceButtons();
            updateTotalFlow();
            mRegisterListAdapter.notifyDataSetChanged();
            mRegisterListView.invalidateViews();

            // The transaction is saved only outside replay mode, and the list is redrawn again
            // after saving.
            if(!mRegManager.getIsInReplay()) {
                BranchManager.saveTransaction(Status.INITIALIZING,
                        "Retrieving full open damper reading on " + reg.getRegisterName(),
                        "com.alrevel.mobilemeter.balancing.FinalReadingActivity",
                        "com.alrevel.mobilemeter.balancing.FinalReadingActivity",
                        false);
                mRegisterListAdapter.notifyDataSetChanged();
                mRegisterListView.invalidateViews();
            }
        }
    }

    @Override
    public void cancelResult(boolean done) {

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [cancelResult]");
    }

    // UI methods.
    protected void showPauseDialog(){

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [showPauseDialog]");

        if(mShowPauseDialog == null) {

            mShowPauseDialog = new ShowPauseDialog(mRegManager, getContext(), Status.FINAL, true, this, this);
            mShowPauseDialog.show();
        }
    }

    /**
     * The cap dialog is always closed first. A true result then leads to the pause dialog.
     */
    @Override
    public void capResults(boolean i) {

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [capResults]");

        dismissCapStateDialog();

        if(i) {
            showPauseDialog();
        }
    }

    /**
     * Clearing the field lets showPauseDialog, checkCapState and deviceStatusUpdate open dialogs
     * again.
     */
    private void dismissPauseDialog(){

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [dismissPauseDialog]");

        if(mShowPauseDialog != null){

            mShowPauseDialog.close();
            mShowPauseDialog = null;
        }
    }

    /**
     * Clearing the field lets checkCapState open a new cap dialog later.
     */
    private void dismissCapStateDialog(){

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [dismissCapStateDialog]");

        if(mCapStateDialog != null){

            mCapStateDialog.close();
            mCapStateDialog = null;
        }
    }

    /**
     * Prompts only when all of these hold: a register is being read, its diffuser does not accept
     * any cap state, the actual and required cap states differ, and neither a cap dialog nor a
     * pause dialog is up.
     */
    private void checkCapState(boolean state, boolean required){

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [checkCapState] - Current State: " + state + " Required State: " + required);

        boolean currentlyTaking = false;

        for (Register reg : mRegManager.getRegisterList()) {

            if (reg.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {

                currentlyTaking = true;
            }
        }

        // Show dialog prompting to change the state of the cap. Should only be shown when there is no cap tag.
        if (currentlyTaking &&
            !mRegManager.getCurrentRegister().getDiffuser().getCapPresent().equals(CapPresent.ANY) && 
            state != required && mCapStateDialog == null && mShowPauseDialog == null) {

            // The field is set before showing is posted, so a second call that arrives before the
            // dialog appears still finds it non-null and does not build another.
            mCapStateDialog = new CapStateDialog(mRegManager, getActivity(), this);

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mCapStateDialog.show();
                }
            });
        }
    }

    /**
     * Forwards the manager's cap report to checkCapState with the states it supplies.
     */
    @Override
    public void capStateChanged(boolean state, boolean required) {

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [capStateChanged] - Current State: " + state + " Required State: " + required);

        checkCapState(state, required);
    }

    /**
     * A false result rechecks the cap using the manager's current states. In every case the pause
     * dialog is then closed and its field cleared.
     */
    @Override
    public void pauseResults(boolean result) {

        VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [pauseResults] - Result: " + result);

        if (!result) {

            checkCapState(mRegManager.getCapOnState(), mRegManager.isCapRequired());
        }

        dismissPauseDialog();
    }

    // Listeners
    class runConnectionDialog implements Runnable {

        /**
         * Context captured when the runnable is created and used when it runs.
         */
        Context mContext;

        runConnectionDialog(Context context){

            mContext = context;
        }

        @Override
        public void run() {

            VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [runConnectionDialog] - Opening Connection Dialog");

            ConnectionDialog connectionDialog = new ConnectionDialog(mContext, null, mRegManager);
            connectionDialog.registerListener(FinalReadingFragment.this);
            connectionDialog.show();
        }
    }

    /**
     * Maps drawer positions to actions and closes the drawer first. Every tap, including a
     * position outside 0 to 5, ends by saving a FINAL transaction with an empty message and a true
     * flag. Unlike the other saves in this fragment, this one is not skipped in replay mode.
     */
    private class DrawerOnItemClickListener implements ListView.OnItemClickListener{

        /**
         * Holds the same manager as the outer field, since the constructor is called with it in
         * onCreateView.
         */
        private BranchManager mRegManager;
        private Context mContext;

        public DrawerOnItemClickListener(BranchManager regManager, Context context){

            mRegManager = regManager;
            mContext = context;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            mDrawer.closeDrawers();

            switch (position){

                case 0:
                    VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [DrawerOnItemClickListener] [onItemClick] - Selected Air Hood Connection");
                    // Connect to Air Flow Hood
                    Intent bluetoothConnectionIntent = new Intent(getContext(), AirFlowHoodConnectionActivity.class);
                    startActivity(bluetoothConnectionIntent);
                    break;
                case 1:
                    VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [DrawerOnItemClickListener] [onItemClick] - Selected Preferences");
                    // Preferences
                    Intent preferencesIntent = new Intent(getContext(), AppPreferenceChooserActivity.class);
                    startActivity(preferencesIntent);
                    break;
                case 2:
                    VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [DrawerOnItemClickListener] [onItemClick] - Selected Pause");
                    // Pause
                    showPauseDialog();
                    break;
                case 3:
                    VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [DrawerOnItemClickListener] [onItemClick] - Selected Manual Entry");

                    manuallyEnterData();
                    break;
                case 4:
                    VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [DrawerOnItemClickListener] [onItemClick] - Selected Zero Hood");

                    // Zeroes the hood through the shared manager, using the context captured at
                    // construction.
                    ZeroProbe zero = new ZeroProbe(mRegManager, mContext, null);
                    zero.zero();
                    break;
                case 5:
                    VelletiaActivity.logTrackingMessage("[FinalReadingFragment] [DrawerOnItemClickListener] [onItemClick] - Selected Screen Time Out");

                    // Opens the timeout dialog of the ScreenTimeout built with this screen's file
                    // name.
                    mScreenTimeout.openScreenTimeoutDialog();
                    break;
            }
            BranchManager.saveTransaction(Status.FINAL, "",
                    "com.alrevel.mobilemeter.balancing.FinalReadingActivity",
                    "com.alrevel.mobilemeter.balancing.FinalReadingActivity",
                    true);
        }
    }
}
