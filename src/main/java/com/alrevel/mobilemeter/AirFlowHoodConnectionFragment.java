/*
 * Runs the screen for pairing and connecting airflow hoods over WiFi Direct: it searches for
 * nearby hoods, lists those found and those already paired, and connects to the one the user
 * picks. onCreateView looks up the views and restores the found list; onActivityCreated wires the
 * adapters and buttons, then shows the paired list when UHHAdapter already holds hoods, or starts
 * a search otherwise. A search is driven by a chain of one-shot timer tasks on a single Timer
 * thread, which keep discovery on and enable the Add button once something is found, until
 * stopDiscover or onDestroy ends the chain. Connecting marks one hood as preferred in both
 * UHHAdapter and AppPreferences and opens a ConnectionDialog, whose outcome comes back through
 * connectResult. Callbacks from UHHAdapter, the hoods and their probes refresh the two list
 * adapters, and UI work from the timer thread is posted with runOnUiThread.
 */
package com.alrevel.mobilemeter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.FirmwareUpdateUtil;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;
import com.alrevel.uhhservice.UHHDevice;
import com.alrevel.uhhservice.UHHWirelessListener;
import com.alrevel.uhhservice.UHHWirelessManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is the handler for pairing with Airflow Hoods. It lists the already paired airflow
 * hoods and lets the user pick the hood the mobile should connect to.
 *
 * When nothing is paired yet, it searches for the available Hoods in the vicinity and lets the
 * user add the found ones.
 */
public class AirFlowHoodConnectionFragment extends Fragment implements
        Probe.ProbeListener,
        UHHAdapter.APIListener,
        UHHWirelessListener,
        WiFiDirectDevice.WiFiDirectDeviceListener,
        ConnectionDialog.ConnectResultListener {

    /**
     * Holds the paired list; it is shown in the paired state and hidden during a search, always
     * the opposite of mFoundListLayout.
     */
    private LinearLayout mPairedListLayout;
    private ListView mAFHConnectionPairedList;
    private LinearLayout mFoundListLayout;
    private ListView mAFHConnectionFoundList;
    private Button mSearchButton;
    private Button mAddDeviceButton;
    private Button mCancelButton;
    private TextView mProgressText;
    private TextView mStatusText;
    private TextView mRecommendedDisconnect;
    /**
     * When non-null, connectToDevice removes this fragment from that device's listeners before it
     * opens a new connection dialog.
     */
    private WiFiDirectDevice connectedDevice = null;
    /**
     * The task now waiting on the timer. Each place that reschedules cancels it and builds a new
     * myTimerTask, because a java.util.TimerTask can be scheduled only once.
     */
    private myTimerTask mTimer = null;
    /**
     * A single Timer thread, created lazily by whichever code schedules first and reused for every
     * task until onDestroy cancels it and sets it to null.
     */
    private Timer timer = null;
    private UHHAdapter mUHHAdapter;
    private AirFlowHoodConnectionFoundDevicesAdapter mAFHConnectionFoundDevicesListAdapter;
    private AirFlowHoodConnectionPairedDevicesAdapter mAFHConnectionPairedDevicesListAdapter;
    /**
     * Hoods reported by the current search whose names match neither an earlier report nor a
     * paired hood. It is saved in onSaveInstanceState and restored in onCreateView under
     * FOUND_HOOD_LIST_KEY.
     */
    private ArrayList<WiFiDirectDevice> mFoundHoods = null;
    private static final String FOUND_HOOD_LIST_KEY = "FoundHoodList";
    /**
     * Delay in milliseconds from startDiscover to the first timer check.
     */
    private static final int DEVICE_SEARCH_FIRST_TIME = 5000; // 5 seconds
    /**
     * Delay in milliseconds between later timer checks. With both delays, checks fall at about 5
     * s, 25 s, 45 s and so on after startDiscover.
     */
    private static final int DEVICE_SEARCH_REPEAT_TIME = 20000; // 20 seconds
    /**
     * The connection dialog opened by connectToDevice. onPause and the timer dismiss it and set it
     * to null.
     */
    private ConnectionDialog mDialog = null;
    /**
     * Refers to this fragment from inside the inner listener classes, where a bare this would mean
     * the listener.
     */
    private AirFlowHoodConnectionFragment mThis;
    /**
     * The last probe readiness seen by onInfoChange, where ready means present and initialized. A
     * refresh happens only when readiness differs from this value.
     */
    private boolean mProbeHasUpdated = false;

    /**
     * Android recreates fragments through a public no-argument constructor, so one must exist.
     */
    public AirFlowHoodConnectionFragment() {}

    /**
     * One-shot task that runs on the Timer thread; its type chooses the action. A
     * SEARCHING_DEVICES run schedules the next SEARCHING_DEVICES run, so a search keeps going
     * until stopDiscover cancels the pending task or the activity goes away.
     */
    public class myTimerTask extends TimerTask
    {
        /**
         * Default type. Each run re-arms discovery and schedules another check.
         */
        private static final int SEARCHING_DEVICES = 0;
        /**
         * Type that turns WiFi off and reports a probe search error in an alert.
         */
        private static final int SEARCHING_PROBES = 1;

        private int timerType = SEARCHING_DEVICES;

        /**
         * Call this before scheduling the task. If it is not called, the task keeps the
         * SEARCHING_DEVICES default.
         */
        public void setTimerType(int timerType)
        {
            this.timerType = timerType;
        }

        @Override
        public void run()
        {
            // getActivity returns null once the fragment is detached. In that case the pending
            // task is cancelled and nothing new is scheduled, which ends the chain.
            if (getActivity() == null)
            {
                if (mTimer != null)
                {
                    mTimer.cancel();
                    mTimer = null;
                }
                return;
            }

            VelletiaActivity.logTrackingMessage(
                    "[AirFlowHoodConnectionFragment] [myTimerTask] [Running]" +
                            " - Timer Type: " +
                            timerType);

            // This runs on the Timer thread. UHHAdapter is called directly, while every view
            // change is posted with runOnUiThread because views may be touched only on the main
            // thread.
            switch (timerType)
            {
                // Turns WiFi off, dismisses the connection dialog, shows an OK-only error alert,
                // and refreshes the paired list.
                case SEARCHING_PROBES:
                    UHHAdapter.getInstance().setWiFiState(false);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            mDialog.dismiss();

                            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                            dialog.setTitle(getString(R.string.air_flow_hood_connection_search_error_title));
                            dialog.setMessage(R.string.air_flow_hood_connection_search_error_probe);
                            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();

                            mAFHConnectionPairedDevicesListAdapter.notifyDataSetChanged();
                        }
                    });
                    break;

                // Discovery is turned on again at every check. Both branches schedule the next
                // check DEVICE_SEARCH_REPEAT_TIME later; only when hoods have been found do they
                // also dismiss the connection dialog and enable the Add button.
                case SEARCHING_DEVICES:
                    UHHAdapter.getInstance().setWiFiDiscoverState(true);
                    // No hoods reported yet, so the check is simply repeated without touching the
                    // UI.
                    if (mFoundHoods.isEmpty())
                    {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The old task is cancelled before it is replaced, so a second
                                // task is not left pending when a run overlaps with startDiscover.
                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }
                                mTimer = new myTimerTask();
                                mTimer.setTimerType(SEARCHING_DEVICES);
                                if (timer == null) {
                                    timer = new Timer();
                                }

                                // For example, the check at 5 s finds an empty list and schedules
                                // the next check for about 25 s.
                                timer.schedule(mTimer, DEVICE_SEARCH_REPEAT_TIME);
                            }
                        });
                    }
                    else
                    {
                        // At least one hood is listed, so the Add button is made usable even if
                        // onWiFiDirectDeviceFound left it in another state.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                    mDialog = null;
                                }

                                mAddDeviceButton.setClickable(true);
                                mAddDeviceButton.setEnabled(true);

                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer = null;
                                }
                                mTimer = new myTimerTask();
                                mTimer.setTimerType(SEARCHING_DEVICES);
                                if (timer == null) {
                                    timer = new Timer();
                                }

                                timer.schedule(mTimer, DEVICE_SEARCH_REPEAT_TIME);
                            }
                        });
                    }
                    break;
            }

            // Clears the field only while it still points at this finished task. If the posted
            // runnable has already put a newer task there, that reference is kept.
            if (mTimer == this)
            {
                mTimer = null;
            }
        }
    }

    /**
     * Looks up the views, disables Bluetooth in UHHAdapter for the duration of the discovery
     * session, and restores the found hoods from a saved state. Adapters and click listeners are
     * set later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [onCreateView]");

        mThis = this;
        // Disable bluetooth in UHHAdapter while the WiFi Discovery session is going on.
        UHHAdapter.getInstance().setBluetoothState(false);

        // The saved list comes back through an unchecked cast from Serializable. When the key is
        // absent the field stays null, and the check below replaces it with an empty list.
        if (savedInstanceState != null) {
            mFoundHoods = (ArrayList<WiFiDirectDevice>)
                    savedInstanceState.getSerializable(FOUND_HOOD_LIST_KEY);
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_air_flow_hood_connection, container, false);

        mAFHConnectionFoundList = (ListView) view.
                findViewById(R.id.air_flow_hood_connection_found_list);
        mAFHConnectionPairedList = (ListView) view.
                findViewById(R.id.air_flow_hood_connection_paired_list);
        mProgressText = (TextView) view.
                findViewById(R.id.air_flow_hood_connection_empty_list_text);
        mStatusText = (TextView) view.
                findViewById(R.id.air_flow_hood_connection_status_text);

        mSearchButton = (Button) view.findViewById(R.id.air_flow_hood_connection_search_button);
        mAddDeviceButton = (Button) view.findViewById(R.id.air_flow_hood_connection_add_device_button);
        mCancelButton = (Button) view.findViewById(R.id.air_flow_hood_connection_cancel_button);
        mRecommendedDisconnect = (TextView) view.findViewById(R.id.air_flow_hood_connection_recommended_disconnect_notice);
        // Must come after the three button lookups, since updateAddDeviceButton uses all of them.
        // It starts the screen with only the Cancel button shown.
        updateAddDeviceButton(false);


        // Later code such as startDiscover's clear, the timer's isEmpty check and
        // onWiFiDirectDeviceFound's loop relies on this list never being null.
        if (mFoundHoods == null) {
            mFoundHoods = new ArrayList<WiFiDirectDevice>();
        }

        mPairedListLayout = (LinearLayout) view.findViewById(R.id.air_flow_hood_connection_paired_list_layout);
        mFoundListLayout = (LinearLayout) view.findViewById(R.id.air_flow_hood_connection_found_list_layout);

        mStatusText.setText(R.string.air_flow_hood_connection_searching_status_text);
        mRecommendedDisconnect.setText(this.getText(R.string.air_flow_hood_connection_recommended_disconnect_notice));

        return view;
    }

    /**
     * Saves the found hoods for recreation. When UHHAdapter holds any hoods, it also rebuilds the
     * paired adapter through setupPairedDeviceList.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [onSaveInstanceState]");
        outState.putSerializable(FOUND_HOOD_LIST_KEY, mFoundHoods);
        if (!UHHAdapter.getInstance().getWiFiDirectDevices().isEmpty()){
            setupPairedDeviceList();
        }
    }

    /**
     * Turns discovery off and cancels the pending check. The Timer thread itself stays alive so a
     * later startDiscover can reuse it.
     */
    public void stopDiscover(){
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [stopDiscover]");
        UHHAdapter.getInstance().setWiFiDiscoverState(false);
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Puts the screen into search mode by showing the found list and Cancel and hiding the paired
     * list, Add and Search. It then empties the found hoods, turns discovery on and schedules the
     * first check after DEVICE_SEARCH_FIRST_TIME. It needs the views from onCreateView and a
     * non-null mFoundHoods.
     */
    public void startDiscover() {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [startDiscover]");
        mStatusText.setText(R.string.air_flow_hood_connection_searching_status_text);
        mFoundListLayout.setVisibility(android.view.View.VISIBLE);
        mPairedListLayout.setVisibility(android.view.View.GONE);
        mAddDeviceButton.setVisibility(android.view.View.GONE);
        mAddDeviceButton.setEnabled(false);
        mAddDeviceButton.setClickable(false);
        mSearchButton.setVisibility(android.view.View.GONE);
        mCancelButton.setVisibility(android.view.View.VISIBLE);
        mProgressText.setText(R.string.air_flow_hood_connection_searching_status_text);
        // Drops hoods from an earlier search so only new reports fill the list.
        mFoundHoods.clear();

        UHHAdapter.getInstance().setWiFiDiscoverState(true);
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new myTimerTask();
        mTimer.setTimerType(myTimerTask.SEARCHING_DEVICES);
        if (timer == null)
        {
            timer = new Timer();
        }

        timer.schedule(mTimer, DEVICE_SEARCH_FIRST_TIME);
    }

    /**
     * Creates the found adapter and the three button listeners, then chooses the first screen from
     * UHHAdapter's hood list. super is called at the end, after this setup.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [onActivityCreated]");

        mStatusText.setText(R.string.air_flow_hood_connection_searching_status_text);
        mAFHConnectionFoundDevicesListAdapter = new AirFlowHoodConnectionFoundDevicesAdapter(getContext(), this);
        mAFHConnectionFoundList.setAdapter(mAFHConnectionFoundDevicesListAdapter);

        mSearchButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [onActivityCreated]" +
                        " [Search button onClick]");

                // Search: first unregisters and releases every hood UHHAdapter holds, then empties
                // the found list and its adapter, refreshes the paired adapter if it exists, and
                // starts a new search.
                ArrayList<WiFiDirectDevice> devices = UHHAdapter.getInstance().getWiFiDirectDevices();
                for (WiFiDirectDevice device : devices)
                {
                    device.unregisterListener();
                    device.release();
                }

                mFoundHoods.clear();
                mAFHConnectionFoundDevicesListAdapter.updateList(null);
                mAFHConnectionFoundDevicesListAdapter.notifyDataSetChanged();

                // The paired adapter exists only after setupPairedDeviceList has run, so it may
                // still be null here.
                if (mAFHConnectionPairedDevicesListAdapter != null) {
                    mAFHConnectionPairedDevicesListAdapter.updateData();
                }
                startDiscover();
            }
        });

        // Add: discovery is stopped first so that a timer check cannot re-enable the button or
        // keep searching while pairing. Each selected found hood is added to UHHAdapter and gets
        // default units. Only the first selected hood becomes preferred, and only if no hood was
        // preferred before. For example, with no preferred hood and A and B selected, both are
        // added, but only A is marked preferred, saved as chosen and has its probe owned.
        mAddDeviceButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [onActivityCreated]" +
                        " [Add button onClick]");

                // Read once before the loop and updated below, so after the first selected hood is
                // made preferred, the rest of the loop sees a preferred device.
                WiFiDirectDevice preferredDevice = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();

                stopDiscover();
                for (WiFiDirectDevice device : mFoundHoods) {
                    if (device.getSelected()) {

                        UHHAdapter.getInstance().addWiFiDirectDevice(device);

                        Probe testProbe = device.getWiFiDeviceProbe();
                        if (testProbe != null)
                        {
                            setDefaultUnits(testProbe);
                        }

                        if (preferredDevice == null)
                        {
                            device.setPreferred(true);
                            AppPreferences appPrefs = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
                            appPrefs.addChosenWiFiDirectDevices(device);
                            Probe p = device.getWiFiDeviceProbe();
                            if (p != null)
                            {
                                p.own();
                            }
                            preferredDevice = device;
                        }

                    }
                }

                mFoundListLayout.setVisibility(android.view.View.GONE);
                mPairedListLayout.setVisibility(android.view.View.VISIBLE);
                mStatusText.setText(R.string.air_flow_hood_connection_status_disconnected);

                mAddDeviceButton.setVisibility(View.GONE);
                mSearchButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.GONE);

                // setupPairedDeviceList makes a new adapter each time, so the refresh below acts
                // on the new adapter.
                setupPairedDeviceList();

                mAFHConnectionFoundDevicesListAdapter.notifyDataSetChanged();
                mAFHConnectionPairedDevicesListAdapter.updateData();
            }
        });

        // Cancel: stops the search and goes back to the paired view. The found hoods stay in
        // mFoundHoods.
        mCancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [onActivityCreated]" +
                        " [Cancel button onClick]");

                stopDiscover();

                mFoundListLayout.setVisibility(android.view.View.GONE);
                mPairedListLayout.setVisibility(android.view.View.VISIBLE);
                mAddDeviceButton.setVisibility(View.GONE);
                mCancelButton.setVisibility(View.GONE);
                mSearchButton.setVisibility(View.VISIBLE);

                mStatusText.setText(R.string.air_flow_hood_connection_status_disconnected);

                // Both adapters are checked, because the paired one may not have been created yet.
                if ((mAFHConnectionFoundDevicesListAdapter != null) &&
                        (mAFHConnectionPairedDevicesListAdapter != null))
                {
                    mAFHConnectionFoundDevicesListAdapter.notifyDataSetChanged();
                    mAFHConnectionPairedDevicesListAdapter.updateData();
                }
            }
        });


        // Builds the paired adapter only if this fragment instance does not have one yet.
        if (mAFHConnectionPairedDevicesListAdapter == null) {
            setupPairedDeviceList();
        }

        // With paired hoods, the paired list is shown. The status changes to connected only when a
        // hood is both preferred and connected; otherwise it keeps the searching text set above.
        if(!UHHAdapter.getInstance().getWiFiDirectDevices().isEmpty()) {
            mFoundListLayout.setVisibility(android.view.View.GONE);
            mPairedListLayout.setVisibility(android.view.View.VISIBLE);

            mAddDeviceButton.setVisibility(View.GONE);
            mSearchButton.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.GONE);

            for (WiFiDirectDevice device : UHHAdapter.getInstance().getWiFiDirectDevices()) {
                if (device.getPreferred() && device.getConnected()) {
                    mStatusText.setText(R.string.air_flow_hood_connection_status_connected);
                    break;
                }
            }
        } else {
            // No paired hoods, so the found list is shown and a search starts at once.
            mFoundListLayout.setVisibility(android.view.View.VISIBLE);
            mPairedListLayout.setVisibility(android.view.View.GONE);
            mStatusText.setText(R.string.air_flow_hood_connection_searching_status_text);

            mAddDeviceButton.setVisibility(View.GONE);
            mSearchButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.VISIBLE);

            startDiscover();
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Attaches a new paired adapter and item click listener to the paired ListView and replaces
     * any earlier adapter. The buttons' listeners and the callbacks read the field, so they use
     * the newest adapter.
     */
    private void setupPairedDeviceList() {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [setupPairedDeviceList]");
        mAFHConnectionPairedDevicesListAdapter = new AirFlowHoodConnectionPairedDevicesAdapter(getContext());
        mAFHConnectionPairedList.setAdapter(mAFHConnectionPairedDevicesListAdapter);
        mAFHConnectionPairedList.setOnItemClickListener(new PairedListOnItemClickListener());
        mAFHConnectionPairedDevicesListAdapter.notifyDataSetChanged();
    }

    /**
     * Tapping a hood that is not connected opens a dialog with Connect, Cancel and Delete. Tapping
     * a connected hood opens a Yes/No disconnect dialog. Each button listener keeps the tapped
     * position and looks the hood up again when clicked.
     */
    private class PairedListOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                    " [PairedListOnItemClickListener] [Paired list onItemClick]");
            WiFiDirectDevice device = mAFHConnectionPairedDevicesListAdapter.getItem(position);
            if (!device.getConnected())
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(getString(R.string.air_flow_hood_connection_pairing_action_title));
                dialog.setMessage(getString(R.string.air_flow_hood_connection_pairing_action_message));
                dialog.setPositiveButton(getString(R.string.connect), new PairedConnectedPositiveButtonOnClickListener(position));
                dialog.setNegativeButton(R.string.cancel, new PairedConnectedNegativeButtonOnClickListener());
                dialog.setNeutralButton(getString(R.string.delete), new PairedConnectedNeutralButtonOnClickListener(position));
                dialog.create().show();
            }
            else
            {
                // only show disconnect prompt if connected
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());

                dialog.setTitle(getString(R.string.air_flow_hood_connection_disconnect_dialog_title));
                dialog.setMessage(R.string.air_flow_hood_connection_disconnect_dialog_message);
                dialog.setPositiveButton(getString(R.string.yes), new PairedDisConnectedPositiveButtonOnClickListener(position));
                dialog.setNegativeButton(R.string.no, new PairedDisConnectedNegativeButtonOnClickListener());
                dialog.create().show();
            }
        }
    }

    /**
     * Connects the hood at the kept position. The position is applied to UHHAdapter's device list
     * rather than to the paired adapter, so both must list hoods in the same order.
     */
    private class PairedConnectedPositiveButtonOnClickListener implements DialogInterface.OnClickListener {

        int mPosition = 0;

        public PairedConnectedPositiveButtonOnClickListener(int position)
        {
            VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                    " [PairedConnectedPositiveButtonOnClickListener]");
            mPosition = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                    " [PairedConnectedPositiveButtonOnClickListener] [Pair dialog CONNECT button]");
            
            mFoundListLayout.setVisibility(android.view.View.GONE);
            mPairedListLayout.setVisibility(android.view.View.VISIBLE);
            
            mAFHConnectionFoundDevicesListAdapter.notifyDataSetChanged();
               
            ArrayList<WiFiDirectDevice> devices = UHHAdapter.getInstance().getWiFiDirectDevices();
            WiFiDirectDevice device = devices.get(mPosition);
            connectToDevice(device);
        }
    }

    private class PairedConnectedNegativeButtonOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                    " [PairedConnectedNegativeButtonOnClickListener] [Pair dialog CANCEL button]");
            dialog.dismiss();
        }
    }

    /**
     * Delete does not remove the hood directly. It opens a second Yes/No confirmation and passes
     * the position on to it.
     */
    private class PairedConnectedNeutralButtonOnClickListener implements DialogInterface.OnClickListener {

        private int mPosition = 0;

        public PairedConnectedNeutralButtonOnClickListener(int position)
        {
            VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                    " [PairedConnectedNeutralButtonOnClickListener]");
            mPosition = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                    " [PairedConnectedNeutralButtonOnClickListener] [Pair dialog DELETE button]");
            AlertDialog.Builder removeDialog = new AlertDialog.Builder(getContext());
            removeDialog.setTitle(getString(R.string.air_flow_hood_connection_pairing_dialog_title));
            removeDialog.setMessage(getString(R.string.air_flow_hood_connection_paired_devices_dialog_message));
            removeDialog.setPositiveButton(getString(R.string.yes), new RemoveDevicePositiveOnClickListener(mPosition));
            removeDialog.setNegativeButton(getString(R.string.no), new RemoveDeviceNegativeOnClickListener());
            removeDialog.create().show();
        }
    }

    /**
     * Disconnects the tapped hood. The probe is read and this fragment is removed from its
     * listeners before the device is released; the probe is then owned again. The hood is taken
     * out of the chosen devices but stays in UHHAdapter's list, and WiFi is turned off last.
     */
    private class PairedDisConnectedPositiveButtonOnClickListener implements DialogInterface.OnClickListener {

        private int mPosition = 0;

        public PairedDisConnectedPositiveButtonOnClickListener(int position)
        {
            VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                    " [PairedDisConnectedPositiveButtonOnClickListener]");
            mPosition = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                    " [PairedDisConnectedPositiveButtonOnClickListener] [UnPair dialog YES button]");
            
            AppPreferences mAppPref = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
            WiFiDirectDevice device = mAFHConnectionPairedDevicesListAdapter.getItem(mPosition);
            Probe probe = device.getWiFiDeviceProbe();
            if (probe != null)
            {
                probe.removeListener(mThis);
            }

            device.release();

            if (probe != null)
            {
                probe.own();
            }

            mStatusText.setText(R.string.air_flow_hood_connection_status_disconnected);

            mAppPref.removeChosenWiFiDirectDevices(device);

            // Force an update
            mAFHConnectionPairedDevicesListAdapter.notifyDataSetChanged();

            UHHAdapter.getInstance().setWiFiState(false);
        }
    }

    private class PairedDisConnectedNegativeButtonOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                    " [PairedDisConnectedNegativeButtonOnClickListener] [UnPair dialog NO button]");
            dialog.dismiss();
        }
    }

    /**
     * Removes the confirmed hood from UHHAdapter and from the chosen devices, then resets which
     * hood is preferred. Every remaining hood loses its preferred flag and chosen entry and has
     * its probe released; then the first remaining hood is made preferred and chosen, and its
     * probe is owned. For example, removing B from A, B, C leaves A preferred.
     */
    private class RemoveDevicePositiveOnClickListener implements DialogInterface.OnClickListener {
        private int mPosition;

        public RemoveDevicePositiveOnClickListener(int position) {
            VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                    " [RemoveDevicePositiveOnClickListener]");
            this.mPosition = position;
        }

        public void onClick(DialogInterface dialog, int which) {
            VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                    " [RemoveDevicePositiveOnClickListener] [Remove dialog YES button]");
            // Looked up in the paired adapter before removal, since the position refers to the
            // list as it was shown.
            WiFiDirectDevice device = mAFHConnectionPairedDevicesListAdapter.getItem(mPosition);

            UHHAdapter.getInstance().removeWiFiDirectDevice(device);

            AppPreferences mAppPref = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
            mAppPref.removeChosenWiFiDirectDevices(device);

            // Reset the preferred device.
            ArrayList<WiFiDirectDevice> devices = UHHAdapter.getInstance().getWiFiDirectDevices();
            // Taken after the removal, so zero means no hoods remain and no new preferred hood is
            // chosen.
            int size = devices.size();
            for (WiFiDirectDevice wifiDirectDevice : devices)
            {
                wifiDirectDevice.setPreferred(false);
                mAppPref.removeChosenWiFiDirectDevices(wifiDirectDevice);

                Probe testProbe = wifiDirectDevice.getWiFiDeviceProbe();
                if (testProbe != null)
                {
                    testProbe.release();
                }
            }

            if (size > 0)
            {
                WiFiDirectDevice newPreferredDevice = devices.get(0);
                newPreferredDevice.setPreferred(true);
                mAppPref.addChosenWiFiDirectDevices(newPreferredDevice);
                Probe p = newPreferredDevice.getWiFiDeviceProbe();
                if (p != null)
                {
                    p.own();
                }
            }


            // Force an update
            mAFHConnectionPairedDevicesListAdapter.updateData();
            mAFHConnectionFoundDevicesListAdapter.updateList(null);
            mAFHConnectionFoundDevicesListAdapter.notifyDataSetChanged();

            // With no hoods left, the screen goes straight back to searching.
            if (UHHAdapter.getInstance().getWiFiDirectDevices().isEmpty())
            {
                mStatusText.setText(R.string.air_flow_hood_connection_status_no_paired_devices);
                startDiscover();
            }
            else
            {
                mStatusText.setText(R.string.air_flow_hood_connection_select_paired_device_to_connect);
            }
        }
    }

    private class RemoveDeviceNegativeOnClickListener implements DialogInterface.OnClickListener {

        public RemoveDeviceNegativeOnClickListener() {}

        public void onClick(DialogInterface dialog, int which) {

            VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                    " [RemoveDeviceNegativeOnClickListener] [Remove dialog NO button]");
            dialog.dismiss();
        }
    }

    /**
     * Makes the given hood the only preferred one and starts connecting to it. Every other hood in
     * UHHAdapter is unregistered, released, marked not preferred, and removed from the chosen
     * devices together with its chosen probe. The given hood is then preferred, saved, has its
     * probe owned and its listener registered. A ConnectionDialog is opened, and its result comes
     * back through connectResult. The device must not be null: the log line allows null, but
     * setPreferred does not.
     */
    public void connectToDevice(WiFiDirectDevice device)
    {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [connectToDevice] - Device To Connect To: " +
            (device != null ? device.getWiFiDeviceName() : "NULL"));

        ArrayList<WiFiDirectDevice> devices = UHHAdapter.getInstance().getWiFiDirectDevices();
        AppPreferences mAppPref = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        for (WiFiDirectDevice d : devices)
        {
            // The comparison is by reference, so only the very object passed in is kept.
            if (d != device)
            {
                d.unregisterListener();
                d.release();
                d.setPreferred(false);
                mAppPref.removeChosenWiFiDirectDevices(d);
                Probe p = mAppPref.getChosenProbeFromProbeHandle(d.getWiFiDeviceHandle());
                if (p != null)
                {
                    mAppPref.removeChosenProbe(p);
                }
            }
        }

        device.setPreferred(true);
        mAppPref.addChosenWiFiDirectDevices(device);
        Probe p = device.getWiFiDeviceProbe();
        if (p != null)
        {
            p.own();
        }

        device.registerListener();
        if (connectedDevice != null)
        {
            connectedDevice.removeWiFiDirectDeviceListener(mThis);
        }

        // The dialog reports back to this fragment through registerListener. Its settings button
        // is disabled, and mDialog keeps it so that onPause and the timer can dismiss it.
        mDialog = new ConnectionDialog(getActivity(), null, null);
        mDialog.DisableSettingsButton();
        mDialog.registerListener(this);
        mDialog.show();

        mStatusText.setText(getString(R.string.air_flow_hood_connection_status_connecting));
    }

    /**
     * UHHAdapter callbacks reach this fragment only between onResume and onPause.
     * onActivityCreated runs before this, so the adapters already exist when callbacks start.
     */
    @Override
    public void onResume() {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [onResume]");
        super.onResume();

        mUHHAdapter = UHHAdapter.getInstance();
        mUHHAdapter.addListener(this);
    }

    /**
     * Dismisses any connection dialog and stops UHHAdapter callbacks, then goes through the hoods
     * in order. A hood that is not preferred loses both its device listener and its probe
     * listener. At the first preferred hood, only the probe listener is removed and the loop
     * stops. For example, with A, B (preferred) and C, A is fully detached, B keeps its device
     * listener, and C is not touched.
     */
    @Override
    public void onPause() {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [onPause]");
        super.onPause();
        if (mDialog != null)
        {
            mDialog.dismiss();
            mDialog = null;
        }

        mUHHAdapter = UHHAdapter.getInstance();
        mUHHAdapter.removeListener(this);

        ArrayList<WiFiDirectDevice> devices = mUHHAdapter.getWiFiDirectDevices();
        for (WiFiDirectDevice d : devices)
        {
            if (!d.getPreferred())
            {
                d.removeWiFiDirectDeviceListener(mThis);
                if (d.getWiFiDeviceProbe() != null)
                {
                    d.getWiFiDeviceProbe().removeListener(this);
                }
            }
            else
            {
                // stop at the preferred device
                if (d.getWiFiDeviceProbe() != null)
                {
                    d.getWiFiDeviceProbe().removeListener(this);
                }
                break;
            }
        }
    }

    /**
     * Cancelling the Timer also drops any pending check, which ends the search chain for good.
     */
    @Override
    public void onDestroy() {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [onDestroy]");
        super.onDestroy();
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * true shows only Add, enabled; false shows only Cancel and disables Add. Search is hidden in
     * both cases.
     */
    public void updateAddDeviceButton(boolean add)
    {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [updateAddDeviceButton]" +
            " - Enabled: " +
            add);

        if(add)
        {
            mSearchButton.setVisibility(View.GONE);
            mAddDeviceButton.setVisibility(View.VISIBLE);
            mCancelButton.setVisibility(View.GONE);
            mAddDeviceButton.setEnabled(true);
            mAddDeviceButton.setClickable(true);
        }
        else {
            mSearchButton.setVisibility(View.GONE);
            mAddDeviceButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.VISIBLE);
            mAddDeviceButton.setEnabled(false);
            mAddDeviceButton.setClickable(false);
        }
    }

    /**
     * Sets each sensor's converted units from the default units in AppPreferences. The sensor type
     * decides which default is used, matched without regard to case; a type other than the four
     * listed keeps its units. It iterates over a copy of the probe's sensor list. The probe must
     * not be null: the log line allows null, but getSensors does not.
     */
    public static void setDefaultUnits(Probe probe)
    {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [updateAddDeviceButton]" +
                " - Probe: " +
                (probe != null ? probe.getProbeName() : "NULL"));

        AppPreferences mAppPrefs = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        DefaultUnits defUnits = mAppPrefs.getDefaultUnits();
        ArrayList<Sensor> sensorList = new ArrayList<Sensor>(probe.getSensors());
        for (Sensor sensor : sensorList)
        {
            if (sensor.getType().equalsIgnoreCase("VolumeAirFlow"))
            {
                sensor.setConvertedUnits(defUnits.getDefaultVolumeFlowUnit());
            }
            else if (sensor.getType().equalsIgnoreCase("Temperature"))
            {
                sensor.setConvertedUnits(defUnits.getDefaultTemperatureUnit());
            }
            else if (sensor.getType().equalsIgnoreCase("Humidity"))
            {
                sensor.setConvertedUnits(defUnits.getDefaultHumidityUnit());
            }
            else if (sensor.getType().equalsIgnoreCase("Barometer"))
            {
                sensor.setConvertedUnits(defUnits.getDefaultBarometricPressureUnit());
            }
        }
    }

    /**
     * Flips the stored readiness and posts a paired list refresh only when readiness changes. For
     * example, with the stored value false, a report of present and initialized makes it true and
     * refreshes; further ready reports do nothing until the probe stops being present or
     * initialized.
     */
    @Override
    public void onInfoChange(Probe probe)
    {
        boolean present = probe.isPresent();
        boolean initialized = probe.isInitialized();
        boolean probeReady = present && initialized;
        if(probeReady != mProbeHasUpdated)
        {
            mProbeHasUpdated = !mProbeHasUpdated;
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mAFHConnectionPairedDevicesListAdapter.notifyDataSetChanged();
                }
            });
        }
    }
    /**
     * Not Used Callback
     */
    @Override
    public void onDataChange(Sensor sensor) {

    }

    /**
     * Not Used Callback
     */
    @Override
    public void onBindingStatusChange(boolean bound) {}

    /**
     * Not Used Callback
     */
    @Override
    public void onInternalError()
    {}



    /**
     * Not Used Callback
     */
    @Override
    public void onZeroResponse(Probe probe, boolean status) {

    }

    /**
     * Not Used Callback
     */
    @Override
    public void onServiceExit()
    {}

    /**
     * Not Used Callback
     */
    @Override
    public void onProbeFound(Probe probe)
    {}

    /**
     * Not Used Callback
     */
    @Override
    public void onTimeout(Probe probe)
    {}

    /**
     * Not Used Callback
     */
    @Override
    public void onUnsolicitedEvent(Probe probe, String serialNumber, String unsolicitedMsg)
    {}

    /**
     * Not Used Callback
     */
    @Override
    public void onImageLoadingStatus(Probe probe, String imageType, int state, String error, int totalLen)
    {}

    /**
     * Bluetooth device connectivity callbacks
     */
    @Override
    public void onBluetoothDeviceConnectivityChange(boolean connected, String address) {
        // Do nothing.
    }

    /**
     * The change is matched to the preferred hood by name, and nothing matches when no hood is
     * preferred. When the hood connects, this fragment starts
     * listening to its probe, and an update is flagged when isNewFWVersion returns a negative
     * value. When it disconnects, connectToDevice is called again, which opens a new connection
     * dialog for each drop.
     */
    @Override
    public void onWiFiDirectDeviceConnectivityChange(boolean connected, String device)
    {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
            " [onWiFiDirectDeviceConnectivityChange] - Connected: " +
            connected +
            " Device: " +
            (device != null ? device : "NULL"));

        // The fragment stays the preferred hood's listener after pause; once detached there is
        // no activity to refresh the list on or to show a connection dialog in.
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }
        // The preferred hood's name is what incoming changes are compared with.
        WiFiDirectDevice preferredDevice = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();
        String preferredDeviceName = preferredDevice != null ? preferredDevice.getWiFiDeviceName() : null;

        if (device != null && device.equals(preferredDeviceName))
        {
            if (connected)
            {
                // On connect, the preferred hood's probe is expected to exist, since it gets a
                // listener and a firmware check without a null test.
                Probe probe = preferredDevice.getWiFiDeviceProbe();
                probe.addListener(this);

                // check the firmware version of the probe
                int compare = FirmwareUpdateUtil.isNewFWVersion(getContext(), probe);

                // flag an available update if the probe firmware is older
                if (compare < 0)
                {
                    probe.setUpdateAvailable(true);
                }
            }
        }
        // The refresh is posted for every change, whichever hood it concerns.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mAFHConnectionPairedDevicesListAdapter.notifyDataSetChanged();
            }
        });

        // Reconnect when our preferred device loses its connection.
        if (device != null && device.equals(preferredDeviceName))
        {
            if (!connected) {
                connectToDevice(preferredDevice);
            }
        }
    }

    /**
     * Not Used Callback
     */
    @Override
    public void onUHHWirelessEvent(UHHWirelessManager.UHHWirelessEvent event, UHHDevice uhhDevice)
    {}

    /**
     * Not Used Callback
     */
    @Override
    public void onRegister() {

    }

    /**
     * Not Used Callback
     */
    @Override
    public void onBluetoothStateEvent(boolean bluetoothState) {

    }

    /**
     * WiFI state event.
     * @param wifiState - wifi state
     */
    @Override
    public void onWiFiStateEvent(boolean wifiState) {

    }

    /**
     * Server state changes are ignored; the body is empty.
     */
    @Override
    public void onServerStateEvent(UHHAdapter.ServerState serverState) {

    }

    /**
     * WiFi device found from discovery event.
     * @param deviceName - device name
     * @param deviceHandle - device handle
     * @param macAddress - device mac address
     */
    @Override
    public void onWiFiDirectDeviceFound(String deviceName, String deviceHandle, String macAddress)
    {
        // Adds a reported hood only if its name is in neither the found list nor UHHAdapter's
        // paired list. For example, with A found and B paired, reports of A and B are ignored,
        // while C is added to the list and the adapter and reveals the Add button. Names are
        // compared with equals on the stored name, so every listed hood needs a non-null name.
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment] [onWiFiDirectDeviceFound]" +
            " - Device Name: " +
            (deviceName != null ? deviceName : "NULL") +
            " Device Handle: " +
            (deviceHandle != null ? deviceHandle : "NULL") +
            " Mac Address: " +
            (macAddress != null ? macAddress : "NULL"));

        boolean matchFound = false;

        // The loop does not stop at a match; it only sets the flag.
        for (WiFiDirectDevice mFoundHood : mFoundHoods) {
            if (mFoundHood.getWiFiDeviceName().equals(deviceName)) {
                matchFound = true;
            }
        }


        if (!matchFound) {
            // This happens before the paired check, so it also applies when the name turns out to
            // belong to a paired hood.
            mFoundListLayout.setEnabled(false);
            mFoundListLayout.setClickable(false);

            ArrayList<WiFiDirectDevice> pairedDevices =
                    UHHAdapter.getInstance().getWiFiDirectDevices();
            for (WiFiDirectDevice testDevice : pairedDevices)
            {
                if (testDevice.getWiFiDeviceName().equals(deviceName))
                {
                    matchFound = true;
                    break;
                }
            }

            if (!matchFound) {
                // A new device object is built from the reported name, handle and MAC address; it
                // is not taken from UHHAdapter.
                WiFiDirectDevice device = new WiFiDirectDevice(deviceName, deviceHandle, macAddress);
                mFoundHoods.add(device);
                mAFHConnectionFoundDevicesListAdapter.addFoundDevice(device);
                mAddDeviceButton.setVisibility(View.VISIBLE);
                mAddDeviceButton.setEnabled(true);
                mAddDeviceButton.setClickable(true);
                mAFHConnectionFoundDevicesListAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Refreshes the paired list when the wireless status of a hood changes.
     * @param state - state of the device
     * @param device - the device in question
     */
    @Override
    public void onUHHWirlessStatusChange(final UHHWirelessManager.UHHWirelessStatus state, final UHHDevice device)
    {
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]" +
                " [onUHHWirlessStatusChange] - State: " +
                (state != null ? state.name() : "NULL") +
                " Device: " +
                (device != null ? device.name : "NULL") );

        Log.d("FoundHoodList", "***EGG**** in onUHHWirelessStatusChange");
        // The paired adapter is notified on whatever thread delivers the callback; it exists
        // because onActivityCreated runs before onResume adds this listener.
        mAFHConnectionPairedDevicesListAdapter.notifyDataSetChanged();
    }

    /**
     * This method will populate list with the paired hoods every time the state of the device
     * changes.
     * @param device - WiFI Direct Device source
     */
    @Override
    public void onStatusChange(WiFiDirectDevice device) {

        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]"
                + " [onStatusChange] - WiFi Device: "   + (device != null ? device.getWiFiDeviceName() : "NULL") );

        Log.d("FoundHoodList", "***EGG**** in onStatusCHange");
        // The device must be non-null here, since getConnected is called on it after the
        // null-tolerant log line.
        if (device.getConnected()) {
            Log.d("FoundHoodList", "***EGG**** getConnected is true for Device:"+ device.getWiFiDeviceHandle());
        } else {
            Log.d("FoundHoodList", "***EGG**** getConnected is false for Device:"+ device.getWiFiDeviceHandle());
        }
        mAFHConnectionPairedDevicesListAdapter.updateData();
    }

    /**
     * Get the result of connect check based on if the connection to the device is established or not
     */
    @Override
    public void connectResult(boolean connected)
    {
        // The list refresh is posted to the UI thread, while the status text is set directly. A
        // true result shows connected and a false result shows disconnected.
        VelletiaActivity.logTrackingMessage("[AirFlowHoodConnectionFragment]"
                + " [connectResult] - Is Connected: " + connected);

        getActivity().runOnUiThread(new Runnable()
        {
            // Force the UI to update after a connection attempt has been made
            @Override
            public void run()
            {
                mAFHConnectionPairedDevicesListAdapter.notifyDataSetChanged();
            }
        });

        if (connected)
        {
            mStatusText.setText(getString(R.string.air_flow_hood_connection_status_connected));
        }
        else
        {
            mStatusText.setText(getString(R.string.air_flow_hood_connection_status_disconnected));
        }
    }

    /**
     * Not Used Callback
     */
    @Override
    public void canceledConnectionDialog(boolean aBoolean) {

    }

    /**
     * Always answers false and keeps nothing.
     */
    @Override
    public boolean addUHHDeviceListener(UHHDevice device) {
        return false;
    }

    /**
     * Always answers false, the same as the add counterpart.
     */
    @Override
    public boolean removeUHHDeviceListener(UHHDevice device) {
        return false;
    }
}
