package com.alrevel.mobilemeter.balancing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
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
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.ScreenTimeout;
import com.alrevel.mobilemeter.metermode.ProbeConnectionWatchDog;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.CapStateDialog;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.ManualDataEntryDialog;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.mobilemeter.util.ZeroProbe;
import com.alrevel.uhhinterface.WiFiDirectDevice;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sub-class of {@link Fragment} to display the initial reading page.
 */
public class InitialReadingFragment extends Fragment
        implements BranchManager.RegisterManagerAirFlowHoodListener,
        ConnectionDialog.ConnectResultListener, ManualDataEntryDialog.ResultingManualData,
        CapStateDialog.CapResultsListener, ShowPauseDialog.PauseResultsListener {


    private static final String TAG = "InitialReading";
    private static final String INITIAL_READING_SCREEN_TIMEOUT_FILE =
            "Initial_Reading_Screen_Timeout";


    private TextView mTotalFlowValue;
    private TextView mTotalFlowUnit;
    private ListView mRegisterListView;
    private InitialReadingRegisterListAdapter mRegisterListAdapter;
    private Button mNextButton;
    private BranchManager mRegManager;
    private ShowPauseDialog mShowPauseDialog = null;
    private CapStateDialog mCapStateDialog = null;
    private Toast mNextShortClickToast;
    private DefaultUnits mDefaultUnits = null;
    private ProbeConnectionWatchDog mWatchDog;
    private runConnectionDialog mRunConnectionDialog = null;
    private ScreenTimeout mScreenTimeout = null;

    private String[] mDrawerMenuItems;
    private DrawerLayout mDrawer;
    private ListView mDrawerListView;
    private ActionBarDrawerToggle mDrawerToggle;

    // Functionality to deliver flow updates to other fragments.
    private ArrayList<BranchManager.RegisterManagerAirFlowHoodListener> mAirFlowListener;

    /**
     * Makes the view for this {@link Fragment}.
     * @param inflater      {@link LayoutInflater}
     * @param container     {@link ViewGroup}
     * @param savedInstanceState    {@link Bundle}
     * @return  {@link View}
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialize what we need.
        mAirFlowListener = new ArrayList<BranchManager.RegisterManagerAirFlowHoodListener>();
        // Inflate and get all view instances that we need.
        View view = inflater.inflate(R.layout.fragment_initial_reading, container, false);
        mRegisterListView = (ListView) view.findViewById(R.id.initial_reading_list_view);
        mNextButton = (Button) view.findViewById(R.id.initial_reading_next_button);
        // Stays disabled until updateBalanceButtons runs in onActivityCreated.
        mNextButton.setEnabled(false);
        mTotalFlowValue = (TextView) view.findViewById(R.id.initial_reading_flow_total);
        mTotalFlowUnit = (TextView) view.findViewById(R.id.initial_reading_flow_total_unit);
        // Assumes the host is always InitialReadingActivity; any other host fails this cast.
        mRegManager = ((InitialReadingActivity) getActivity()).getRegManager();
        // Tells the branch manager that the initial/final reading screens are active.
        mRegManager.setIsInInitialFinalReading(true);
        mDrawerMenuItems = getResources().getStringArray(R.array.initial_readings_menu_array);		//Get the list of menu items
        //Initialize the drawer views
        mDrawerListView = (ListView) view.findViewById(R.id.initial_reading_menu_drawer_list_view); //Get the list view off the layout resource
        mDrawer = (DrawerLayout) view.findViewById(R.id.initial_reading_drawer_layout);			//Get the drawer layout
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);


        // A copy is made because Arrays.asList returns a fixed-size list.
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(mDrawerMenuItems));
        // set custom ArrayAdapter for ListView
        LoadRegistersNavDrawerAdapter listAdapter = new LoadRegistersNavDrawerAdapter(getContext(), list);
        // Attach the adapter to the list view
        mDrawerListView.setAdapter(listAdapter);
        // Set the list view's click listener
        mDrawerListView.setOnItemClickListener(new DrawerOnItemClickListener(mRegManager, getContext()));

        // ActionBarDrawerToggle ties together the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this.getActivity(),                  // host Activity
                mDrawer,         // DrawerLayout object
                R.string.drawer_open,  // "open drawer" description for accessibility
                R.string.drawer_close  // "close drawer" description for accessibility
        );
        setHasOptionsMenu(true);


    	//Screen Timeout
        mScreenTimeout = new ScreenTimeout(getActivity(), INITIAL_READING_SCREEN_TIMEOUT_FILE);

        return view;
    }

    private void checkConnection() {
        // && binds tighter than ||, so replay alone is enough to skip the connection dialog,
        // whatever the device state.
        if (mRegManager.getWiFiDevice() != null
                && mRegManager.getWiFiDevice().getConnected() || mRegManager.getIsInReplay()  ) {
            setupConnection();
        } else {
            launchConnectionDialog();
        }
    }

    /**
     * Adds {@link BranchManager.RegisterManagerAirFlowHoodListener} to list that is called in the
     * order it is received.
     * @param listener  {@link BranchManager.RegisterManagerAirFlowHoodListener}
     */
    public void setAirFlowListener(BranchManager.RegisterManagerAirFlowHoodListener listener) {
        synchronized (mAirFlowListener) {
            // Removing first keeps each listener in the list at most once and moves it to the end.
            // setupConnection registers the adapter on every resume and every connect.
            mAirFlowListener.remove(listener);
            mAirFlowListener.add(listener);
        }
    }

    /**
     * Removes {@link BranchManager.RegisterManagerAirFlowHoodListener} from list and is no longer
     * called for flow updates.
     * @param listener {@link BranchManager.RegisterManagerAirFlowHoodListener}
     */
    public void removeAirFlowListener(BranchManager.RegisterManagerAirFlowHoodListener listener) {
        synchronized (mAirFlowListener) {
            mAirFlowListener.remove(listener);
        }
    }

	public void toggleDrawer(){
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            mDrawer.openDrawer(Gravity.START);
        }
	}

    /**
     * Sets up routines to get the {@link DefaultUnits} to display on the page. Sets up click
     * listeners for items in the {@link ListView} and for the button click.
     * @param savedInstanceState    {@link Bundle}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Get the default units.
        mDefaultUnits = ((AppPreferences)PreferenceManager.getPreferences(
                PreferenceTypes.APP, null)).getDefaultUnits();
        // The adapter shares the manager's register list, so state changes made here show on the
        // next notifyDataSetChanged.
        mRegisterListAdapter = new InitialReadingRegisterListAdapter(
                this, this.mRegManager.getRegisterList());
        mRegisterListView.setAdapter(mRegisterListAdapter);
        // Set up on click so that you can start initial reading.
        mRegisterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get the register selected.
                Register reg = mRegManager.getRegisterList().get(position);
                // We will always have a current register based on what is selected.
                mRegManager.setCurrentRegisterByIndex(position);
                // If we have selected a register that has not been taken yet.
                if (reg.getReadingState() == Register.ReadingState.NOT_TAKEN) {
                    // Loop through all registers.
                    for (Register r : mRegManager.getRegisterList()) {
                        // Check if the current register being checked is being taken.
                        if (r.getReadingState() == Register.ReadingState.CURRENTLY_TAKING &&
                                r != reg) {
                            // Ignore the register selected and switch its current state.
                            if(r.getError().equals("NONE")) {
                                // Check if there is a value that must be set before switching.
                                setInitialReadingValue(r);
                            } else {
                            // Just switch the current register state to not taken.
                                r.bfcUncompensatedFlow = 0;
                                r.bfcInitialFlow = 0;
                                r.setReadingState(Register.ReadingState.NOT_TAKEN);
                            }
                        }
                    }
                    // Start the reading for the selected register request.
                    reg.setReadingState(Register.ReadingState.CURRENTLY_TAKING);
                    // set reading to 0
                    reg.bfcUncompensatedFlow = 0;
                    // Zeroing means a started but uncommitted register counts as a zero reading
                    // for the long-press check.
                    reg.bfcInitialFlow = 0;

                } else if (reg.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {
                    // If we have selected a register that is being taken.
                    // Check to make sure the state is ok.
                    if(reg.getError().equals("NONE")) {
                        // Tapping the register already being taken commits its live reading, but
                        // only while its error is "NONE".
                        setInitialReadingValue(reg);
                    } else {
                        // If not we need to keep reading.
                        ((VelletiaActivity)getActivity()).showDialog(getString(R.string.initial_reading_reading_error_title), getString(R.string.initial_reading_reading_error_message), false);
                    }
                } else{
                    // Any other state: restart the reading for the selected register.
                    // Loop through all registers.
                    for (Register r : mRegManager.getRegisterList()) {
                        // Check if the current register being checked is being taken.
                        if (r.getReadingState() == Register.ReadingState.CURRENTLY_TAKING &&
                                r != reg) {
                            // Ignore the register selected and switch its current state.
                            if(r.getError().equals("NONE")) {
                                // Check if there is a value that must be set before switching.
                                setInitialReadingValue(r);
                            } else {
                                // Just switch the current register state to not taken.
                                r.bfcUncompensatedFlow = 0;
                                r.bfcInitialFlow = 0;
                                r.setReadingState(Register.ReadingState.NOT_TAKEN);
                            }
                        }
                    }
                    // Start the reading for the selected register request.
                    reg.setReadingState(Register.ReadingState.CURRENTLY_TAKING);
                    // set reading to 0
                    reg.bfcUncompensatedFlow = 0;
                    reg.bfcInitialFlow = 0;
                }

                // Update the total flow.
                updateTotalFlow();
                updateBalanceButtons();
                // The list is refreshed after state changes so the new register states show at
                // once.
                mRegisterListAdapter.notifyDataSetChanged();
                mRegisterListView.invalidateViews();
                // If not in replay.
                if (!mRegManager.getIsInReplay()) {
                    // Add a transaction.
                    BranchManager.saveTransaction(Status.INITIALIZING,
                            "Retrieving full open damper reading on "
                                    + reg.getRegisterName(),
                            "com.alrevel.mobilemeter." +
                                    "balancing.InitialReadingActivity",
                            "com.alrevel.mobilemeter." +
                                    "balancing.InitialReadingActivity",
                            false);
                    mRegisterListAdapter.notifyDataSetChanged();
                    mRegisterListView.invalidateViews();

                }
            }
        });
        // Check for a current register ready to be displayed by the list.
        for (Register r : mRegManager.getRegisterList()) {
            // If one is found.
            if (r.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {
                // Set the selection to display this register in the list.
                mRegisterListView.setSelection(mRegManager.getRegisterList().indexOf(r));
                // Break out of this loop.
                break;
            }
        }
        // Set the next buttons long click.
        mNextButton.setOnLongClickListener(new View.OnLongClickListener() {
            /**
             * Checks for zero readings and moves forward.
             * @param view  current {@link View}
             * @return  always true, the long click is handled
             */
            @Override
            public boolean onLongClick(View view) {
                boolean found = false;
                ArrayList<Register> registers = mRegManager.getRegisterList();
                ArrayList<Register> zeroList = new ArrayList<>();
                for (Register r : registers) {
                    // The test is <= 0, not == 0, so negative manual readings (error "UNDER") also
                    // block moving on. With an empty register list nothing is found and the screen
                    // advances.
                    if (r.bfcInitialFlow <= 0) {
                        zeroList.add(r);
                        found = true;
                    }
                }
                if (!found) {
                    mRegManager.setPreviousRegister(null);
                    // In replay the project status is left alone and nothing is saved or logged.
                    if (!mRegManager.getIsInReplay()) {
                        Status status = Status.INITIALIZING;
                        // The project is marked IN_PROGRESS, while the transaction below still
                        // logs INITIALIZING as the phase being left.
                        BranchManager.getCurrentProject().setStatus(Status.IN_PROGRESS);
                        BranchManager.saveCurrentProject(getContext());
                        BranchManager.saveTransaction(status,
                                "Done with initial readings.",
                                "com.alrevel.mobilemeter." +
                                        "balancing.InitialReadingActivity",
                                "com.alrevel.mobilemeter." +
                                        "balancing.BalancingSuggestion", false);
                    }
                    Intent intent = new Intent(getContext(), BalancingSuggestion.class);
                    startActivity(intent);
                    return true;
                } else {
                    StringBuilder msg = new StringBuilder();
                    msg.append(getString(R.string.initial_reading_has_zero_reading_message));
                    for (Register r : zeroList) {
                        // Each flagged register name goes on its own line after the message text.
                        msg.append(r.getRegisterName()).append("\r\n");
                    }
                    ((VelletiaActivity) getActivity()).showDialog(getString(R.string.initial_reading_has_zero_reading_title),
                            msg.toString(), false);
                    return true;
                }
            }
        });
        // Short click listener for showing a toast message to long click.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If we have a previous toast up, cancel it.
                if (mNextShortClickToast != null) {
                    // The previous toast is cancelled so repeated short taps replace it and do not
                    // queue messages.
                    mNextShortClickToast.cancel();
                }
                // Make a toast, then set it to toast and show.
                mNextShortClickToast = Toast.makeText(getContext(),
                        R.string.balancing_process_long_click_reminder,
                        Toast.LENGTH_SHORT);
                mNextShortClickToast.show();
            }
        });
        updateBalanceButtons();
        mDrawerToggle.syncState();
    }

    public DrawerLayout getDrawer(){
    	return mDrawer;
    }

    /**
     * Sets the inital reading of the {@link Register} to the current reading.
     * @param reg   {@link Register}
     */
    private void setInitialReadingValue(Register reg) {
        Log.i(TAG, "[InitialReadingFragment][setInitialReadingValue]" +
                "Register: " + reg.getRegisterName());
        Log.i(TAG, "[InitialReadingFragment][setInitialReadingValue]" +
                "Setting bfcInitialFlow to: " + reg.getCurrentReading());
        // Both flows take the live reading, so the uncompensated flow equals the initial flow
        // right after commit.
        reg.bfcInitialFlow = reg.getCurrentReading();
        Log.i(TAG, "[InitialReadingFragment][setInitialReadingValue]" +
                "Setting bfcUncompensatedFlow to: " + reg.bfcInitialFlow);
        reg.bfcUncompensatedFlow = reg.bfcInitialFlow;
        Log.i(TAG, "[InitialReadingFragment][setInitialReadingValue]" +
                "Setting state to TAKEN");
        reg.setReadingState(Register.ReadingState.TAKEN);
    }

    /**
     * Sets the total flow text accumulating flow from readings.
     */
    private void updateTotalFlow() {
        double out = 0;
        for (Register r : mRegManager.getRegisterList()) {
            // Only committed (TAKEN) readings count; a register still being taken adds nothing. A
            // negative manual reading is not zero, so it lowers the total.
            if (r.getReadingState() == Register.ReadingState.TAKEN &&
                    r.bfcInitialFlow != 0) {
                out += r.bfcInitialFlow;
            }
        }
        // The sum is in CFM and narrowed to float before being converted to the user's default
        // volume flow unit.
        String formatted = DefaultUnits.formatVolumeFlowStringReadingFromCFM((float) out,
                mDefaultUnits.getDefaultVolumeFlowUnit());
        mTotalFlowValue.setText(String.valueOf(formatted));
        mTotalFlowUnit.setText(mDefaultUnits.getDefaultVolumeFlowUnit().toString());
    }

    /**
     * Disables the balance buttons when there is a reading that has not been taken or is currently
     * being taken.
     */
    private void updateBalanceButtons() {
        boolean next = true;
        for (Register r : mRegManager.getRegisterList()) {
            if (r.getReadingState() == Register.ReadingState.NOT_TAKEN ||
                    r.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {
                // No early exit; the result is the same. With an empty list, next stays true and
                // the button is enabled.
                next = false;
            }
        }
        mNextButton.setEnabled(next);
    }

    public DefaultUnits getDefaultUnits(){
        return mDefaultUnits;
    }

    /**
     * Reset flow listener and set the WiFiDevice callback if one is available.
     */
    @Override
    public void onResume(){
        super.onResume();
        // Reloaded on every resume so unit changes made in the preference screen (drawer item 1)
        // show on return.
        mDefaultUnits = ((AppPreferences)PreferenceManager.getPreferences(
                PreferenceTypes.APP, null)).getDefaultUnits();
        if (mRegisterListAdapter != null) {
            removeAirFlowListener(mRegisterListAdapter);
            mRegisterListAdapter.close();
        }
        // Must happen before checkConnection, because setupConnection registers whatever adapter
        // mRegisterListAdapter holds at that moment.
        mRegisterListAdapter = new InitialReadingRegisterListAdapter(
                this, this.mRegManager.getRegisterList());
        mRegisterListView.setAdapter(mRegisterListAdapter);
        // The screen timeout restarts each time the fragment returns to the foreground.
        mScreenTimeout.resetScreenTimeout();
        checkConnection();
        updateTotalFlow();
    }

    /**
     * Stop probe flow request messages for WiFi connections and removes the
     * flow reading listener.
     */
    @Override
    public void onPause(){
        super.onPause();
        mRegManager.removeFlowReadingListener(this);
        // Probe querying is stopped only if it could have been started, meaning a live device and
        // not replay.
        if (mRegManager.getWiFiDevice() != null &&
                mRegManager.getWiFiDevice().getConnected() && !mRegManager.getIsInReplay()){
            mRegManager.startQueryingProbe(false);
        }
        if (mWatchDog != null) {
            mWatchDog.cancel(true);
        }
        // A pause dialog is not kept across a pause; the reference is cleared so it can be shown
        // again later.
        dismissPauseDialog();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Releases the adapter's resources along with the view.
        mRegisterListAdapter.close();
    }

    /**
     * Retrieves the flow and gives to listeners.
     * @param flow  the new flow value.
     * @param errorMessage  the error message (only for displaying the error message)
     */
    @Override
    public void flowUpdateValue(double flow, String errorMessage) {
        // We might have a register that isn't setup yet.
        if (mRegManager != null) {
            // Flow is dropped while the register's diffuser needs a particular cap position and
            // the hood's cap state does not match it. A diffuser set to ANY always passes. This
            // assumes a current register exists once mRegManager is set.
            if (!mRegManager.getCurrentRegister().getDiffuser().getCapPresent().equals(CapPresent.ANY)
                    && mRegManager.getCapOnState() != mRegManager.isCapRequired()) {
                return;
            }
            ArrayList<BranchManager.RegisterManagerAirFlowHoodListener> listeners;
            // Ensure thread safety
            synchronized (mAirFlowListener) {
                // The listeners are copied under the lock and called outside it. A listener may
                // then add or remove listeners during the callback without a
                // ConcurrentModificationException, and callbacks never run while holding the lock.
                listeners = new ArrayList<>(mAirFlowListener);
            }
            for (BranchManager.RegisterManagerAirFlowHoodListener listener : listeners) {
                // If we have one.
                if (listener != null) {
                    // Give it the flow reading.
                    listener.flowUpdateValue(flow, errorMessage);
                }
            }
        }
    }

    /**
     * Launches a connection dialog if we are not connected.
     */
    private void launchConnectionDialog() {
        mRunConnectionDialog = new runConnectionDialog(getActivity());
        getActivity().runOnUiThread(mRunConnectionDialog);
    }

    @Override
    public void deviceStatusUpdate(WiFiDirectDevice device) {
        // A new connection dialog opens only when none is pending and no pause dialog is up.
        // mRunConnectionDialog is cleared in connectResult.
        if (!device.getConnected() && mRunConnectionDialog == null && mShowPauseDialog == null) {
            launchConnectionDialog();
        }
    }

    /**
     * Shows the {@link ShowPauseDialog} so the user can save or exit the balancing application.
     */
    protected void showPauseDialog() {
        // Only one pause dialog at a time; dismissPauseDialog clears the reference.
        if (mShowPauseDialog == null) {
            mShowPauseDialog = new ShowPauseDialog(mRegManager, getContext(),
                    Status.INITIALIZING, true, this, this);
            mShowPauseDialog.show();
        }
    }

    @Override
    public void connectResult(boolean connected) {
        if (!connected) {
            showPauseDialog();
        } else {
            // The timeout restarts after a successful connect.
            mScreenTimeout.resetScreenTimeout();
            setupConnection();
        }
        // Cleared after either outcome so a later disconnect can open a fresh connection dialog.
        mRunConnectionDialog = null;
    }

    /**
     * Sets up the connection listeners.
     */
    private void setupConnection() {
        mRegManager.startQueryingProbe(true);
        mRegManager.addFlowReadingListener(this);
        setAirFlowListener(mRegisterListAdapter);
        // Any earlier watchdog is cancelled so only one is running after repeated connects.
        if (mWatchDog != null) {
            mWatchDog.cancel(true);
        }
        // Make the watch dog so the list is refreshed when it fires.
        mWatchDog = new ProbeConnectionWatchDog(new ProbeConnectionWatchDog.WatchDogListener() {
            @Override
            public void onWatchDogEvent() {
                mRegisterListAdapter.notifyDataSetChanged();
            }
        });
        mWatchDog.execute(new Integer[]{Integer.valueOf(4)});
    }

    /**
     * Opens a dialog to allow manual data entry by the user based on the current selected
     * {@link Register}.
     */
    private void manuallyEnterData() {
        mDrawer.closeDrawers();
        Register register = null;
        // Takes the last CURRENTLY_TAKING register. The list click handler keeps at most one in
        // that state.
        for (Register r : mRegManager.getRegisterList()) {
            if (r.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {
                register = r;
            }
        }
        if (register != null) {
            ManualDataEntryDialog manualDataEntryDialog =
                    new ManualDataEntryDialog(getContext(), mRegManager, false);
            manualDataEntryDialog.registerResultingDataListener(this);
            manualDataEntryDialog.showDialog();
        } else {
            ((VelletiaActivity) getContext()).showDialog(
                    getString(R.string.initial_reading_manual_data_no_selected_register_title),
                    getString(R.string.initial_reading_manual_data_no_selected_register_message),
                    false);
        }
    }

    @Override
    public void resultingData(double flow, UHHUnits unit) {
        Register register = null;
        for (Register r : mRegManager.getRegisterList()) {
            if (r.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {
                register = r;
            }
        }
        if (register != null) {
            // Manual entry always commits the register as TAKEN, whatever error it is given below.
            register.bfcInitialFlow = flow;
            register.bfcUncompensatedFlow = register.bfcInitialFlow;
            register.setCurrentReading(flow);
            register.setReadingState(Register.ReadingState.TAKEN);
            // Sorts the value against the diffuser maximum. For example, with a max of 500, 520
            // gives "OVER", -5 gives "UNDER" and 500 gives "NONE". "UNKNOWN" is reached only when
            // every comparison is false, as with NaN.
            if(register.bfcUncompensatedFlow >= 0 && register.bfcUncompensatedFlow <= register.getDiffuser().getMaxFlow()){
                register.setError("NONE");
            } else if(register.bfcUncompensatedFlow < 0) {
                register.setError("UNDER");
            } else if(register.bfcUncompensatedFlow > register.getDiffuser().getMaxFlow()){
                register.setError("OVER");
            } else {
                register.setError("UNKNOWN");
            }
            updateBalanceButtons();
            updateTotalFlow();
            mRegisterListAdapter.notifyDataSetChanged();
            mRegisterListView.invalidateViews();
            // If not in replay.
            if (!mRegManager.getIsInReplay()) {
                // Add a transaction.
                BranchManager.saveTransaction(Status.INITIALIZING,
                        "Retrieving full open damper reading on "
                                + register.getRegisterName(),
                        "com.alrevel.mobilemeter." +
                                "balancing.InitialReadingActivity",
                        "com.alrevel.mobilemeter." +
                                "balancing.InitialReadingActivity",
                        false);
                mRegisterListAdapter.notifyDataSetChanged();
                mRegisterListView.invalidateViews();
            }
        }
    }

    /**
     * Stops all threads associated with this {@link Fragment}.
     */
    public void fragmentClose(){
        mRegisterListAdapter.close();
        super.onStop();
    }

    @Override
    public void capResults(boolean showPause) {
        // Clearing the reference lets a later cap mismatch open a new dialog.
        dismissCapStateDialog();
        if(showPause) {
            showPauseDialog();
        }
    }

    @Override
    public void cancelResult(boolean doNotCancel) {
    }

    @Override
    public void canceledConnectionDialog(boolean doNotCancel) {
    }

    /**
     * Closes the pause dialog.
     */
    private void dismissPauseDialog() {
        if (mShowPauseDialog != null){
            // Close first, then drop the reference so showPauseDialog can create a new one.
            mShowPauseDialog.close();
            mShowPauseDialog = null;
        }
    }

    /**
     * Closes the cap state dialog
     */
    private void dismissCapStateDialog() {
        if (mCapStateDialog != null) {
            mCapStateDialog.close();
            mCapStateDialog = null;
        }
    }

    /**
     * Checks if the air flow hood cap state is incorrect based on the project setting.
     * @param capOnState boolean for the state of the cap.
     * @param capOnRequired boolean for the state of the cap required by the project.
     */
    private void checkCapState(boolean capOnState, boolean capOnRequired) {
        // The cap check applies only while some register is being taken.
        boolean taking = false;
        for (Register register : mRegManager.getRegisterList()) {
            if(register.getReadingState() == Register.ReadingState.CURRENTLY_TAKING) {
                taking = true;
            }
        }
        if (taking) {
            // if cap state does not apply to current register, skip checking cap state
            if (!mRegManager.getCurrentRegister().getDiffuser().getCapPresent().equals(CapPresent.ANY)) {
                // Show a dialog to alert a user if the cap is in the incorrect position.
                if (capOnState != capOnRequired && mCapStateDialog == null && mShowPauseDialog == null) {
                    mCapStateDialog = new CapStateDialog(
                            mRegManager, getActivity(), InitialReadingFragment.this);
                    // The dialog is built here, but showing it is posted to the UI thread as
                    // Android requires for dialog work.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCapStateDialog.show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void pauseResults(boolean showCapState) {
        // The cap state is rechecked after the pause dialog closes, since cap changes were not
        // shown while it was up.
        if (!showCapState) {
            checkCapState(mRegManager.getCapOnState(), mRegManager.isCapRequired());
        }
        dismissPauseDialog();
    }

    @Override
    public void capStateChanged(boolean capOnState, boolean capOnRequired) {
        checkCapState(capOnState, capOnRequired);
    }

    /**
     * Runnable to show the {@link ConnectionDialog}.
     */
    class runConnectionDialog implements Runnable{
        /** Instance of the {@link Context} from the current activity */
        Context mContext;

        /**
         * Constructs this runnable.
         * @param context   {@link Context}
         */
        runConnectionDialog(Context context){
            // The activity context is used because the dialog is shown from it.
            mContext = context;
        }

        @Override
        public void run() {
            // Show the connection dialog.
            ConnectionDialog connectionDialog = new ConnectionDialog(
                    mContext,null, mRegManager);
            connectionDialog.registerListener(InitialReadingFragment.this);
            connectionDialog.show();
        }
    }

    /**
     * Class that determines what action is taken when a menu item is selected in the sliding drawer.
     */
    private class DrawerOnItemClickListener implements AdapterView.OnItemClickListener {

        /** Instance of {@link BranchManager} to get the {@link Register} list. */
        private BranchManager mRegManager;

        /** Instance of {@link Context} from the current activity. */
        private Context mContext;

        /**
         * Constructs this instance.
         * @param branchManager {@link BranchManager}
         * @param context {@link Context}
         */
        public DrawerOnItemClickListener(BranchManager branchManager, Context
                context){
            mRegManager = branchManager;
            mContext = context;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Close the drawers.
            mDrawer.closeDrawers();
            //  Just do something based on the item that is selected.
            switch (position){
                // Positions must match the order of R.array.initial_readings_menu_array.
                case 0:
                    // Air flow hood connection
                    Intent i = new Intent(getContext(),
                            AirFlowHoodConnectionActivity.class);
                    startActivity(i);
                    break;

                case 1: // Default Preference
                    Intent intent = new Intent(getContext(),
                            AppPreferenceChooserActivity.class);
                    startActivity(intent);
                    break;

                case 2: // Pause
                    showPauseDialog();
                    break;
                case 3: // Manually Enter Data.
                    manuallyEnterData();
                    break;
                case 4: // Zero Probe.
                    // Zeroing is run against the shared branch manager for the connected probe.
                    ZeroProbe zeroProbe = new ZeroProbe(mRegManager, mContext, null);
                    zeroProbe.zero();
                    break;
                case 5: // Screen Timeout.
                    mScreenTimeout.openScreenTimeoutDialog();
                    break;
                default:
                    break;
            }
            // A transaction is saved after every drawer tap, including unmatched positions and
            // replay.
            BranchManager.saveTransaction(Status.INITIALIZING,
                    "",
                    "com.alrevel.mobilemeter." +
                            "balancing.InitialReadingActivity",
                    "com.alrevel.mobilemeter." +
                            "balancing.InitialReadingActivity",
                    true);

        }
    }
}
