/*
 * Runs the app's main menu screen: it inflates the menu layout, shows the installed version,
 * builds a navigation drawer and wires each menu button to the screen it opens. onCreateView finds
 * the views, sets up the drawer, its toggle and the one-time overlay, and onActivityCreated then
 * attaches the button listeners, so it depends on the fields set earlier. Loading from a file goes
 * out to a file chooser and comes back through onActivityResult into loadTrunks. Meter mode either
 * opens the sensor screen at once for a connected preferred device or shows a connection dialog,
 * whose outcome returns through connectResult. Several actions record a setup transition with
 * BranchManager.saveTransaction.
 */
package com.alrevel.mobilemeter.trunks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.AirFlowHoodConnectionActivity;
import com.alrevel.mobilemeter.AppPreferenceChooserActivity;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.airportal.LoginActivity;
import com.alrevel.mobilemeter.ImportDiffuserListActivity;
import com.alrevel.mobilemeter.PrivacyPolicyActivity;
import com.alrevel.mobilemeter.balancing.LoadRegistersNavDrawerAdapter;
import com.alrevel.mobilemeter.metermode.SensorActivity;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.CapTypeChangeActivity;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.FileChooserActivity;
import com.alrevel.mobilemeter.util.WiFiDirectDeviceScannerActivity;
import com.alrevel.mobilemeter.util.ZeroProbe;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;
import com.alrevel.uhhlogviewer.ListLoggedProbes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements ConnectResultListener so the fragment itself can be handed to MeterModeButton and
 * registered on the ConnectionDialog it shows.
 */
public class TrunksMenuFragment extends Fragment implements ConnectionDialog.ConnectResultListener{

    /**
     * Sent to the file chooser under the "ExtensionNameKey" extra when loading trunks from a file.
     */
    private static final String EXPORT_FILE_EXTENSION = ".brc";
    /**
     * Sent to AddEditTrunk under the "Calling Activity" extra so that screen receives this menu's
     * tag.
     */
    public static final String TRUNKS_MENU_ACTIVITY = "TrunksMenuActivity";
    /**
     * Links the startActivityForResult call in loadBranchFromFile to the branch in
     * onActivityResult; results with any other request code are ignored.
     */
    private static final int LOAD_TRUNKS_FOLDER_REQUEST_CODE = 777;


    private Button mTrunksButton;
    private Button mNewTrunkButton;
    private Button mLoadTrunksButton;
    private Button mConnectHoodButton;
    private Button mMeterModeButton;
    private Button mLogsButton;
    private TextView mPrivacyPolicyButton;
    private TextView mVersionNumber;
    private ImageButton mNewCapCloseBtn;
    private ConstraintLayout mNewCapOverlay;
    /**
     * Shared BranchManager instance; fetched in onCreateView and again in each onResume, while the
     * drawer listener keeps the reference it was given at creation.
     */
    private BranchManager mRegManager;

    private DrawerLayout mDrawer;
    /**
     * Built in onCreateView and synced in onActivityCreated, so it exists before syncState is
     * called.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * App preference set holding the new-cap overlay flag, read by shouldShow and cleared by
     * disableTabOptsOverlay.
     */
    private AppPreferences mAppPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedState) {

        VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [onCreateView]");

        mRegManager = BranchManager.getInstance();
        BranchManager.getProjectManager(this.getContext());
        // The APP preference set is fetched with a null second argument and cast to
        // AppPreferences.
        mAppPreferences = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);

        View v = inflater.inflate(R.layout.fragment_trunks_menu,
                viewGroup, false);

        mTrunksButton = (Button) v.findViewById(R.id.trunks_menu_trunks_button);
        mNewTrunkButton = (Button) v.findViewById(R.id.trunks_menu_new_trunk_button);
        mLoadTrunksButton = (Button) v.findViewById(R.id.trunks_menu_load_trunks_button);
        mConnectHoodButton = (Button) v.findViewById(R.id.trunks_menu_connect_hood_button);
        mMeterModeButton = (Button) v.findViewById(R.id.trunks_menu_meter_mode_button);
        mLogsButton = (Button) v.findViewById(R.id.trunks_menu_logs_button);
        mPrivacyPolicyButton = (TextView) v.findViewById(R.id.trunks_menu_privacy_policy_link);
        mVersionNumber = (TextView) v.findViewById(R.id.trunks_menu_version_number);

        mNewCapOverlay = (ConstraintLayout) v.findViewById(R.id.new_cap_overlay_layout);
        mNewCapCloseBtn = (ImageButton) v.findViewById(R.id.new_cap_overlay_close);


        Activity activity = getActivity();
        try {
            // Reads this app's own package info to get the version name shown on the menu.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String versionName = pInfo.versionName;
            // The version name fills the placeholder in the trunk_menu_version_header format
            // string.
            mVersionNumber.setText(String.format(getString(R.string.trunk_menu_version_header),versionName));
        } catch (PackageManager.NameNotFoundException e) {
            VelletiaActivity.errorTracking("Package was not found");
            e.printStackTrace();
        }

        mPrivacyPolicyButton.setOnClickListener(new privacyPolicyOnClickListener());

        // The order of these drawer entries must match the positions handled in
        // DrawerOnItemClickListener: 0 import diffuser, 1 device scanner, 2 preferences, 3 zero
        // hood, 4 cap type, 5 portal login.
        String[] mMainActivityDrawerArray = getResources().getStringArray(R.array.main_activity_drawer_array);
        mDrawer = (DrawerLayout) v.findViewById(R.id.main_activity_drawer_layout);


        // Assumes the host is an AppCompatActivity; with no action bar the home button is not
        // enabled and an error dialog is shown through the host cast to VelletiaActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } else {
            ((VelletiaActivity) getActivity()).showErrorDialog(getString(R.string.error_cannot_load_actionbar));
        }


        // Lets the fragment take part in the host's options menu callbacks.
        setHasOptionsMenu(true);


        ListView drawerListLayout = (ListView) v.findViewById(R.id.main_activity_drawer_list_view);

        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // Set the adapter for the list view
        ArrayList<String> itemsArrayList = new ArrayList<>(Arrays.asList(mMainActivityDrawerArray));
        // The string array is copied into an ArrayList because the drawer adapter takes a list.
        drawerListLayout.setAdapter(new LoadRegistersNavDrawerAdapter(getContext(), itemsArrayList));
        drawerListLayout.setOnItemClickListener(new DrawerOnItemClickListener(getContext(), mRegManager));

        // The toggle ties the drawer to the host activity's action bar, with the two strings used
        // as open and close descriptions.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawer,
                R.string.drawer_open, R.string.drawer_close);

        // The overlay is decided at creation and decided again in onResume and toggleDrawer.
        showOverlay();

        return  v;
    }

    /**
     * When the flag is set, the overlay is shown and the close button gets a listener; otherwise
     * the overlay is gone and the listener is removed, so the hidden button has no handler.
     */
    private void showOverlay(){
        if(shouldShow()) {
            mNewCapOverlay.setVisibility(View.VISIBLE);
            mNewCapCloseBtn.setOnClickListener(new NewCapCloseBtnOnClickListener());
        } else {
            mNewCapOverlay.setVisibility(View.GONE);
            mNewCapCloseBtn.setOnClickListener(null);
        }
    }

    /**
     * Listeners are attached here, after onCreateView has set the button fields; syncState then
     * matches the drawer indicator to the drawer's current open or closed state.
     */
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [onActivityCreated]");

        mTrunksButton.setOnClickListener(new branches());
        mNewTrunkButton.setOnClickListener(new newBranch());
        mLoadTrunksButton.setOnClickListener(new loadBranchFromFile());
        mConnectHoodButton.setOnClickListener(new connectToHood());
        mMeterModeButton.setOnClickListener(new MeterModeButton(this));
        mLogsButton.setOnClickListener(new logs());

        mDrawerToggle.syncState();
    }

    /**
     * Hands the chosen file to LoadTrunksFragment.LoadTrunk, with the host cast to
     * VelletiaActivity, before opening LoadTrunksScreen, so the load call runs before the list
     * screen starts.
     */
    private void loadTrunks(File filepath) {
        VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [loadTrunks]");

        LoadTrunksFragment.LoadTrunk((VelletiaActivity)this.getActivity(), filepath);

        Intent load = new Intent(getContext(), LoadTrunksScreen.class);
        startActivity(load);
    }

    private boolean shouldShow(){
        return mAppPreferences.getShouldShowNewCapOverlay();
    }
    /**
     * Clears the overlay flag and writes the preferences out, so later calls to showOverlay keep
     * the overlay hidden.
     */
    private void disableTabOptsOverlay(){
        mAppPreferences.setShouldShowNewCapOverlay(false);
        PreferenceManager.writePreferences(getContext());
    }

    /**
     * Only a successful result for the load request is handled; a cancelled chooser or another
     * request code does nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == LOAD_TRUNKS_FOLDER_REQUEST_CODE) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [onActivityResult] [LOAD_TRUNKS_FOLDER_REQUEST_CODE] [RESULT_OK]");
                // The chosen file path comes back in the "FileResultKey" extra.
                String filepath = data.getStringExtra("FileResultKey");
                loadTrunks(new File(filepath));
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [onPause]");
    }

    public void onResume(){
        super.onResume();
        VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [onResume]");

        // The shared manager is fetched again on each resume.
        mRegManager = BranchManager.getInstance();

        // Checking the flag again here means a change to the overlay preference made while this
        // screen was away takes effect on return.
        showOverlay();
    }

    @Override
    public void connectResult(boolean connected) {
        VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [connectResult] - Connection Result: " + connected);
        WiFiDirectDevice preferredWiFiDevice = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();
        if (preferredWiFiDevice != null && preferredWiFiDevice.getConnected()) {
            Probe hood = preferredWiFiDevice.getWiFiDeviceProbe();
            Intent sensorIntent = new Intent(getContext(), SensorActivity.class);
            sensorIntent.putExtra("Probe", hood.getHandle());
            sensorIntent.putExtra("RunningMode",  "MeterMode");
            startActivity(sensorIntent);
            BranchManager.saveTransaction(Status.SETUP, "", "com.alrevel.mobilemeter.trunks.TrunksMenu", "com.alrevel.mobilemeter.probes.SensorActivity", true);
        }
    }

    @Override
    public void canceledConnectionDialog(boolean canceled) {
        VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [canceledConnectionDialog]");
    }

    /**
     * Exposes the drawer so the host can work with it directly.
     */
    public DrawerLayout getDrawer(){
        return mDrawer;
    }

    /**
     * Opens the start drawer if it is closed and closes it if it is open, then applies the same
     * overlay check as showOverlay.
     */
    public void toggleDrawer() {
        if(mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            mDrawer.openDrawer(GravityCompat.START);
        }
        if(shouldShow()) {
            mNewCapOverlay.setVisibility(View.VISIBLE);
            mNewCapCloseBtn.setOnClickListener(new NewCapCloseBtnOnClickListener());
        } else {
            mNewCapOverlay.setVisibility(View.GONE);
            mNewCapCloseBtn.setOnClickListener(null);
        }
    }


    /** Listeners **/
    private class logs implements View.OnClickListener {
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [logs] - Selected View Logs");
            Intent loggedProbesIntent = new Intent(getActivity(), ListLoggedProbes.class);
            startActivity(loggedProbesIntent);
        }
    }

    /**
     * Opens the air flow hood connection screen.
     */
    private class connectToHood implements View.OnClickListener {
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [connectToHood] - Selected Connect To Hood");
            Intent connectHoodIntent = new Intent(getContext(), AirFlowHoodConnectionActivity.class);
            startActivity(connectHoodIntent);
        }
    }

    /**
     * Starts the file chooser for a result, given the .brc extension; the chosen path returns
     * through onActivityResult under LOAD_TRUNKS_FOLDER_REQUEST_CODE.
     */
    private class loadBranchFromFile implements View.OnClickListener {
        public void onClick(View v) {
            Intent load = new Intent(getContext(), FileChooserActivity.class);
            Bundle extras = new Bundle();
            extras.putString("ExtensionNameKey", EXPORT_FILE_EXTENSION);
            load.putExtras(extras);
            startActivityForResult(load, LOAD_TRUNKS_FOLDER_REQUEST_CODE);

        }
    }

    /**
     * Keeps its own context and BranchManager, captured when onCreateView built it; the zero
     * action uses these.
     */
    private class DrawerOnItemClickListener implements ListView.OnItemClickListener {

        private BranchManager mRegManager;

        private Context mContext;

        public DrawerOnItemClickListener(Context context, BranchManager regManager) {
            this.mContext = context;
            this.mRegManager = regManager;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // All drawers close before the chosen item is acted on.
            mDrawer.closeDrawers();
            switch (position) {
                case 0:
                    VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [onItemClick] - Selected Import Diffuser ");
                    Intent import_diffuser = new Intent(getActivity(), ImportDiffuserListActivity.class);
                    startActivity(import_diffuser);
                    break;
                case 1:
                    VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [onItemClick] - Selected Import Diffuser ");
                    Intent deviceScanner = new Intent(getActivity(), WiFiDirectDeviceScannerActivity.class);
                    startActivity(deviceScanner);
                    break;
                case 2:
                    VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [onItemClick] - Selected Preferences ");
                    Intent preferencesIntent = new Intent(getContext(), AppPreferenceChooserActivity.class);
                    startActivity(preferencesIntent);
                    break;
                case 3:
                    VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [onItemClick] - Selected Zero Hood ");
                    // Zeroing builds a ZeroProbe from the captured manager and context, with a
                    // null third argument, and runs it here without opening a new screen.
                    ZeroProbe zero = new ZeroProbe(mRegManager, mContext, null);
                    zero.zero();
                    break;
                case 4:
                    VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [onItemClick] - Selected Change Cap Type ");
                    Intent changeCapTypeActivity = new Intent(getContext(), CapTypeChangeActivity.class);
                    startActivity(changeCapTypeActivity);
                    break;
                case 5:
                    VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [onItemClick] - Selected Web Portal Projects ");
                    Intent portalProjects = new Intent(getContext(), LoginActivity.class);
                    startActivity(portalProjects);
                    break;
                // Positions outside 0 to 5 start nothing, but the transaction below is still
                // recorded.
                default:
            }
            // Recorded after every drawer click, with LoadTrunksScreen as both the source and
            // target names.
            BranchManager.saveTransaction(Status.SETUP, "", "com.alrevel.mobilemeter.trunks.LoadTrunksScreen", "com.alrevel.mobilemeter.trunks.LoadTrunksScreen", true);
        }
    }

    private class privacyPolicyOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [privacyPolicyOnClickListener] - Selected Privacy Policy");
            Intent privacyPolicyIntent = new Intent(getActivity(), PrivacyPolicyActivity.class);
            startActivity(privacyPolicyIntent);
        }
    }

    /**
     * Opens the trunk list screen, then records the move from TrunksMenu to LoadTrunksScreen.
     */
    private class branches implements View.OnClickListener {
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [branches] - Selected Branches");
            Intent load = new Intent(getContext(), LoadTrunksScreen.class);
            startActivity(load);
            BranchManager.saveTransaction(Status.SETUP, "", "com.alrevel.mobilemeter.trunks.TrunksMenu", "com.alrevel.mobilemeter.trunks.LoadTrunksScreen", true);
        }
    }

    private class newBranch implements View.OnClickListener {
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [newBranch] - Selected New Branch");
            Intent add = new Intent(getContext(), AddEditTrunk.class);
            Bundle extras = new Bundle();
            // IsEditing false opens AddEditTrunk for a new trunk rather than an existing one.
            extras.putBoolean("IsEditing", false);
            extras.putString("Calling Activity", TRUNKS_MENU_ACTIVITY);
            add.putExtras(extras);
            startActivity(add);
            // Records the move from TrunksMenu to AddEditTrunk after the editor is started.
            BranchManager.saveTransaction(Status.SETUP, "", "com.alrevel.mobilemeter.trunks.TrunksMenu", "com.alrevel.mobilemeter.trunks.AddEditTrunk", true);
        }
    }

    class MeterModeButton implements View.OnClickListener {
        /**
         * Listener handed to each ConnectionDialog this button creates; the fragment passes itself
         * here, so dialog outcomes reach connectResult.
         */
        ConnectionDialog.ConnectResultListener mListener;

        MeterModeButton(ConnectionDialog.ConnectResultListener listener) {
            mListener = listener;
        }
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[TrunksMenuFragment] [MeterModeButton] - Selected Meter Mode");
            WiFiDirectDevice device = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();

            // Three cases: with no preferred device or a disconnected one, the connection dialog
            // is shown; only a connected device opens the sensor screen at once, given the probe
            // handle and the "MeterMode" running mode.
            if (device != null ) {
                if (device.getConnected()) {
                    Probe hood = device.getWiFiDeviceProbe();
                    Intent sensorIntent = new Intent(getContext(), SensorActivity.class);
                    sensorIntent.putExtra("Probe", hood.getHandle());
                    sensorIntent.putExtra("RunningMode",  "MeterMode");

                    startActivity(sensorIntent);

                } else {
                    ConnectionDialog connectionDialog = new ConnectionDialog(getContext(), null, null);
                    connectionDialog.registerListener(mListener);
                    connectionDialog.show();
                }
            } else {
                ConnectionDialog connectionDialog = new ConnectionDialog(getContext(), null, null);
                connectionDialog.registerListener(mListener);
                connectionDialog.show();
            }
            // This transaction is recorded in all three cases, even when only the dialog was
            // shown; a connection made later through the dialog records another in connectResult.
            BranchManager.saveTransaction(Status.SETUP, "", "com.alrevel.mobilemeter.trunks.TrunksMenu", "com.alrevel.mobilemeter.probes.SensorActivity", true);
        }
    }

    private class NewCapCloseBtnOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The cleared flag is stored first, so the overlay stays hidden the next time
            // showOverlay or toggleDrawer runs, and then the overlay is hidden at once.
            disableTabOptsOverlay();
            mNewCapOverlay.setVisibility(View.GONE);
        }
    }
}
