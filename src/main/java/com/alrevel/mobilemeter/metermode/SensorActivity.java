/*
 * Shows a swipeable pager of sensor pages for one connected hood probe, with a navigation drawer
 * for connecting, preferences, zeroing and screen timeout. onCreate calls setupAFH, which looks up
 * the preferred Wi-Fi Direct device and either queues a connection dialog or registers the device
 * with the shared BranchManager. It then seeds one diffuser register, builds the pager and starts
 * querying the probe. After a successful reconnect, connectResult runs setupAFH(true) again. While
 * the pager is locked for logging, the drawer, back button, menu key and page changes show an
 * error instead of acting. Cap-state callbacks open a CapStateDialog; cancelling it offers a
 * choice between editing the diffuser (request 999) and leaving for MainActivity.
 */
package com.alrevel.mobilemeter.metermode;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.CapPresent;
import com.alrevel.mobilemeter.AirFlowHoodConnectionActivity;
import com.alrevel.mobilemeter.AppPreferenceChooserActivity;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.MainActivity;
import com.alrevel.mobilemeter.ScreenTimeout;
import com.alrevel.mobilemeter.balancing.AddEditRegister;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceActivity;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.preferences.ProbePreferences;
import com.alrevel.mobilemeter.trunks.TrunksMenu;
import com.alrevel.mobilemeter.util.CapStateDialog;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.mobilemeter.util.ZeroProbe;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;
import com.alrevel.uhhlogviewer.ViewLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Listens for page changes, for BranchManager flow, device-status and cap-state callbacks, and for
 * connection and cap dialog results, so this activity is where all of them meet.
 */
public class SensorActivity extends VelletiaActivity implements ViewPager.OnPageChangeListener,
		BranchManager.RegisterManagerAirFlowHoodListener, ConnectionDialog.ConnectResultListener,
		CapStateDialog.CapResultsListener {

	//Debugging Constants
	private static final String TAG = "DiffuserSelection";

	//Private classes variables
	private LockableViewPager mLockableViewPager;
	/**
	 * Index of the page last handled by onPageSelected. It picks the fragment to pause on the next
	 * change, indexes the chosen probe handles when the drawer opens, and picks the page for
	 * getSlidingPanelTop.
	 */
	private int mPreviousPosition;
	/**
	 * Index of the connected device's probe handle among the chosen handles. indexOf gives -1 when
	 * the handle is not chosen, and the value stays unchanged when setup runs without a connected
	 * device.
	 */
	private int mStartingPosition;
	private int mCurrentPosition;
	private String mStartingHandle;
	/**
	 * True only when the launch intent's RUNNING_MODE extra equals METER_MODE; it also decides
	 * whether the drawer titles are loaded.
	 */
	private boolean mIsInMeterMode;
	/**
	 * Copy of the pager lock state written by setPagerLocked and handed to the delayed lock-error
	 * task.
	 */
	private boolean showErrMsg;
	/**
	 * Non-null while a cap dialog is pending. Together with mCapCancelOptionDialog it keeps at
	 * most one cap-related dialog on screen.
	 */
	private CapStateDialog mCapStateDialog;
	private FragmentManager mFragmentManager;
	private SensorPagerAdapter mAdapter;
	private ScreenTimeout mScreenTimeout = null;
	/**
	 * Non-null from the moment a connection dialog is queued until connectResult or onStop clears
	 * it. checkConnection tests for null so it does not queue a second dialog.
	 */
	private runConnectionDialog mRunConnectionDialog;
	private WiFiDirectDevice mPreferredWiFiDirectDevice;
	/**
	 * While true, deviceStatusUpdate does not reopen the connection dialog on a disconnect. It is
	 * reset to false when a dialog is shown or "Connect to Hood" is chosen.
	 */
	private boolean mConnectionDialogCanceled;
	private BranchManager mRegManager;
	private AlertDialog mCapCancelOptionDialog;
	public static boolean _hasFooterExpanded;

	//Navigation drawer
	private String[] _navigationMenuTitles;
	private DrawerLayout _drawerLayout;
	private ListView _drawerList;
	private ActionBarDrawerToggle _drawerToggle;
	/**
	 * Action bar title shown while the drawer is open; _title is restored when the drawer closes.
	 */
	private CharSequence _drawerTitle;
	private CharSequence _title;

	//Navigation drawer viewing mode
	private long prevTime = -1;
	/**
	 * Minimum gap in milliseconds between accepted viewing-mode switches, measured from prevTime.
	 * A prevTime of -1 means no switch has been accepted yet.
	 */
	private static final int VIEW_MODE_TOGGLE_TIME = 3000;

	//Constants
	private final static String INITIAL_READING_SCREEN_TIMEOUT_FILE = "MeterMode_Reading_Screen_Timeout";
	/**
	 * The RUNNING_MODE extra is read in onCreate and written back with METER_MODE when
	 * PreferenceActivity is started.
	 */
	public final static String METER_MODE = "MeterMode";
	public final static String RUNNING_MODE = "RunningMode";
	private final int mPagerId = R.id.sensors_pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensors);
		logTrackingMessage("[SensorActivity] [onCreate]");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mScreenTimeout = new ScreenTimeout(this, INITIAL_READING_SCREEN_TIMEOUT_FILE);

		Bundle extras = getIntent().getExtras();

		// Must come after setContentView, because setupAFH looks up the pager view and attaches
		// the adapter to it.
		setupAFH(false);

		_title = getTitle();
		_drawerTitle = getString(R.string.meter_mode_drawer);

		// The launch intent must carry a RUNNING_MODE extra; only an exact match with METER_MODE
		// selects meter mode.
		mIsInMeterMode = extras.get(RUNNING_MODE).equals(METER_MODE);

		// Row order must match the positions selectItem handles (0 to 5). onDrawerOpened also
		// searches this array for the current viewing-mode label.
		if (mIsInMeterMode){
			_navigationMenuTitles =
					getResources().getStringArray(R.array.sensors_navigation_array_meter_mode);
		}

		_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		_drawerList = (ListView) findViewById(R.id.left_drawer);

		_drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		_drawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.sensor_list_navigation_drawer_list_item,
				_navigationMenuTitles));
		_drawerList.setOnItemClickListener(new DrawerItemClickListener());

		_drawerToggle = new ActionBarDrawerToggle(this,                  /* host Activity */
				_drawerLayout,         /* DrawerLayout object */
				R.string.drawer_open,  /* "open drawer" description */
				R.string.drawer_close  /* "close drawer" description */
		) {

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle(_title);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				// While logging locks the pager, the drawer is closed again as soon as it opens
				// and the logging error is shown, so no drawer action can run.
				if(mLockableViewPager.isLocked()) {
					showErrorDialog(getString(R.string.error_logging), false);
					_drawerLayout.closeDrawers();
				} else {
					super.onDrawerOpened(drawerView);
					getSupportActionBar().setTitle(_drawerTitle);

					// Finds the probe for the page now shown: mPreviousPosition indexes the chosen
					// probe handles. With handles [A, B] and page 1 showing, probe B's viewing
					// mode is read.
					AppPreferences appPrefs =
							(AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
					List<String> probeHandles = appPrefs.getChosenProbeHandles();
					Probe probe = appPrefs.getChosenProbeFromProbeHandle(probeHandles.get(mPreviousPosition));

					ProbePreferences probePrefs =
							(ProbePreferences)PreferenceManager.getPreferences(PreferenceTypes.PROBE, probe);

					ViewingMode viewingMode = probePrefs.getViewingMode();
					String viewingModeString = getString(viewingMode.getStringId());
					// Checks the drawer row whose text equals that viewing-mode label; indexOf
					// gives -1 when no row matches.
					int selectedItem =
							Arrays.asList(_navigationMenuTitles).indexOf(viewingModeString);

					_drawerList.setItemChecked(selectedItem, true);

					invalidateOptionsMenu();
				}
			}
		};

		// The toggle must be registered as a drawer listener to receive open and close events and
		// to animate the home icon.
		_drawerLayout.addDrawerListener(_drawerToggle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

	}

	/**
	 * Runs with false on first setup and after a diffuser edit, and with true after a reconnect.
	 * The true path rebuilds the pager only when the connected probe has changed.
	 */
	private void setupAFH(boolean hasReconnected) {
		logTrackingMessage("[SensorActivity] [setupAFH] - Has Reconnected: " + hasReconnected);
		// Register Manager
		if(mRegManager == null){
			mRegManager = BranchManager.resetInstance();
		}

		// Getting Wi-Fi Device
		mPreferredWiFiDirectDevice = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();

		// No preferred device: only a connection dialog is queued, and mStartingPosition keeps its
		// previous value.
		if(mPreferredWiFiDirectDevice == null){
			mRunConnectionDialog = new runConnectionDialog(this);
			this.runOnUiThread(mRunConnectionDialog);

		}else if(!mPreferredWiFiDirectDevice.getConnected()){
			mRegManager.registerWiFiDevice(mPreferredWiFiDirectDevice);
			mRegManager.addFlowReadingListener(this);
			mRunConnectionDialog = new runConnectionDialog(this);
			this.runOnUiThread(mRunConnectionDialog);
		} else {

			// Connected: the starting page is the position of the device's probe handle. With
			// chosen handles [H1, H2, H3] and device probe H2, this gives 1.
			mStartingHandle = mPreferredWiFiDirectDevice.getWiFiDeviceProbe().getHandle();

			AppPreferences appPrefs =
					(AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);

			List<String> probeHandles = new ArrayList<String>(appPrefs.getChosenProbeHandles());
			mStartingPosition = probeHandles.indexOf(mStartingHandle);

			// Connect Wi-Fi Device to Register Manager
			mRegManager.registerWiFiDevice(mPreferredWiFiDirectDevice);
			mRegManager.addFlowReadingListener(this);
		}

		// Clearing first leaves the diffuser register as the only register, so
		// setCurrentRegisterByIndex(0) selects it.
		mRegManager.clearRegisters();
		String manualRegisterName = getString(R.string.add_edit_register_manual_register_name);

		Probe currentProbe = UHHAdapter.getInstance().getProbe(mRegManager.getProbeHandle());
		ProbePreferences preferences = (ProbePreferences) PreferenceManager.getPreferences(PreferenceTypes.PROBE,
				currentProbe);

		// hardcode diffuser register
		Register diffuserRegister = preferences.getAFHDiffuserRegister(this);
		diffuserRegister.setCurrentReading(0.0);
		diffuserRegister.setRegisterName(manualRegisterName);

		mRegManager.addRegister(diffuserRegister);

		// Set mRegManager's counting register to the current viewing register.
		mRegManager.setCurrentRegisterByIndex(0);

		// Because mPreviousPosition is set to the same value just before, the explicit
		// onPageSelected call only runs its lock check and log; no fragments are swapped.
		if (!hasReconnected) {
			mPreviousPosition = mStartingPosition;

			// Setting the fragment manager
			mFragmentManager = getSupportFragmentManager();

			mAdapter = new SensorPagerAdapter(mFragmentManager, mRegManager, currentProbe);

			// Setting up the pager
			mLockableViewPager = (LockableViewPager) findViewById(mPagerId);
			mLockableViewPager.setAdapter(mAdapter);
			mLockableViewPager.setCurrentItem(mStartingPosition);
			mLockableViewPager.addOnPageChangeListener(this);

			onPageSelected(mStartingPosition);
		} else {

			// On reconnect, the first probe of the current adapter is compared with the manager's
			// probe handle. If they match, the existing pager and fragments are kept.
			Probe probeToCompare = mAdapter.getProbes().get(0);

			// Recreate the pager when the connected probe has changed.
			if (!probeToCompare.getHandle().equals(mRegManager.getProbeHandle())) {

				// Save the running log before the pager is recreated.
				SensorPageFragment fragment = (SensorPageFragment) mAdapter.getActiveItem(0);

				// A log running on page 0 is saved, and its dialog shown, before the old adapter
				// is replaced. The pager is then unlocked so the new pages can be swiped.
				if (fragment.mLogging) {

					File file = fragment.saveLog();

					savedLogDialog(file);
				}
				mLockableViewPager.setLocked(false);

				mPreviousPosition = mStartingPosition;

				// Setting the fragment manager
				mFragmentManager = getSupportFragmentManager();

				mAdapter = new SensorPagerAdapter(mFragmentManager, mRegManager, currentProbe);

				// Setting up the pager
				mLockableViewPager = (LockableViewPager) findViewById(mPagerId);
				mLockableViewPager.setAdapter(mAdapter);
				mLockableViewPager.setCurrentItem(mStartingPosition);
				mLockableViewPager.addOnPageChangeListener(this);

				onPageSelected(mStartingPosition);
			}
		}

		// Runs in every case: it registers whatever preferred device UHHAdapter now reports and
		// starts probe querying.
		setupConnection();
	}


	/**
	 * Offers OK, Open Log and Share Log for a just-saved log file; the file's absolute path is the
	 * dialog message.
	 */
	private void savedLogDialog(final File saveFile){
		logTrackingMessage("[SensorActivity] [savedLogDialog] - Saved Log File Path: "
				+ " Saved Log File Name: " + (saveFile != null ? saveFile.getName() : "NULL"));

		android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(this);

		alertBuilder.setTitle(getString(R.string.log_status_saved));
		alertBuilder.setMessage(saveFile.getAbsolutePath());

		alertBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				logTrackingMessage("[SensorActivity] [savedLogDialog] - Pressed Cancel");
			}
		});

		alertBuilder.setPositiveButton(getApplication().getApplicationContext().
						getString(R.string.log_button_openlog),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						logTrackingMessage("[SensorActivity] [savedLogDialog] - Pressed Open Log");
						openLog(saveFile);
					}
				});

		alertBuilder.setNeutralButton(getApplication().getApplicationContext()
						.getString(R.string.log_button_sharelog),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						logTrackingMessage("[SensorActivity] [savedLogDialog] - Pressed Share Logs");
						shareLog(saveFile);
					}
				});

		// Not cancelable, so the dialog closes only through one of its three buttons.
		alertBuilder.setCancelable(false);
		alertBuilder.show();
	}


	private void openLog(final File saveFile){
		logTrackingMessage("[SensorActivity] [openLog] - Save File Path: " +
				(saveFile != null ? saveFile.getAbsolutePath() : "NULL")
				+ " Save File Name: " + (saveFile != null ? saveFile.getName() : "NULL"));

		try{
			Intent i  = new Intent(SensorActivity.this, ViewLog.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Bundle bundle = new Bundle();
			bundle.putString("Class", "SensorActivity.class");
			bundle.putString("Probe", "");
			i.putExtras(bundle);

			ViewLog.logFileName = saveFile.getPath();

			startActivity(i);
		}catch(ActivityNotFoundException e){
			errorTracking("Issues with finding the ViewLog activity");
			Toast.makeText(this, getString(R.string.error_noapps), Toast.LENGTH_LONG).show();
		}
	}

	private void shareLog(final File saveFile){
		logTrackingMessage("[SensorActivity] [shareLog] - Save File Path: " +
				(saveFile != null ? saveFile.getAbsolutePath() : "NULL")
				+ " Save File Name: " + (saveFile != null ? saveFile.getName() : "NULL"));

		try{
			//Creating intent for sending email
			Intent sendEmail = new Intent(android.content.Intent.ACTION_SEND);

			//Setting the data here
			sendEmail.setType("text/csv");
			sendEmail.putExtra(android.content.Intent.EXTRA_EMAIL, ""); //No recipient
			// The subject is the current epoch milliseconds, a space and the file name; a clock
			// value of 1234 and file run.csv give "1234 run.csv".
			sendEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, (System.currentTimeMillis() + " " + saveFile.getName())); //Subject is the time stamp with the file name
			sendEmail.putExtra(android.content.Intent.EXTRA_TEXT, ""); //No text in the email
			// FileProvider turns the file into a content URI under this authority. The authority
			// must match a provider the app declares, or getUriForFile throws.
			Uri contentUri = FileProvider.getUriForFile(this, "com.alrevel.airflowhood.provider", saveFile);
			sendEmail.putExtra(android.content.Intent.EXTRA_STREAM, contentUri); //Attachment for the email

			//Lets navigate to the screen
			startActivity(sendEmail);

		} catch(android.content.ActivityNotFoundException e) {// Check to see if there is an error with the email
			errorTracking("Issues with finding the Send Action activity");
			Toast.makeText(this, getString(R.string.error_noapps), Toast.LENGTH_LONG).show();
		}
	}



	// Start preferences
	private void selectItem(int position) {

		// While the pager is locked, every drawer selection is ignored; otherwise the drawer
		// closes before the chosen action runs.
		if(!mLockableViewPager.isLocked()){

			_drawerLayout.closeDrawers();

			switch (position) {
				case 0: // Connect to Hood
					logTrackingMessage("[SensorActivity] [selectItem] - Selected Connect To Hood");
					Intent connectionActivity = new Intent(SensorActivity.this, AirFlowHoodConnectionActivity.class);
					startActivity(connectionActivity);
					// Clearing the flag lets deviceStatusUpdate reopen the connection dialog after
					// the user comes back from the connection screen.
					mConnectionDialogCanceled = false;
					break;
				case 1: // Hood Information
					logTrackingMessage("[SensorActivity] [selectItem] - Selected Hood Information");
					startPreferences(PreferenceActivity.PreferenceType.PROBE.toString());
					break;
				case 2: // Logging Preferences
					logTrackingMessage("[SensorActivity] [selectItem] - Selected Logging Preferences");
					startPreferences(PreferenceActivity.PreferenceType.APP.toString());
					break;
				case 3: // App Preferences
					logTrackingMessage("[SensorActivity] [selectItem] - Selected App Preferences");
					startActivity(new Intent(SensorActivity.this, AppPreferenceChooserActivity.class));
					break;
				case 4: // Zero Hood
					logTrackingMessage("[SensorActivity] [selectItem] - Selected Zero Hood");
					ZeroProbe zp = new ZeroProbe(mRegManager, SensorActivity.this, null);
					zp.zero();
					break;
				case 5: //Screen Time Out Options
					logTrackingMessage("[SensorActivity] [selectItem] - Selected Screen Time Out Options");
					mScreenTimeout.openScreenTimeoutDialog();
					break;
			}
		}
	}

	//Starts the preference item clicked in the nav. drawer
	private void startPreferences(String preferenceID){
		logTrackingMessage("[SensorActivity] [startPreferences] - Preference Type"
				+ (preferenceID != null ? preferenceID : "NULL"));
		// PreferenceActivity receives the meter-mode marker, the current page's probe handle and
		// which fragment to show. finish() then ends this activity after the launch.
		Intent intent = new Intent();
		intent.setClass(SensorActivity.this, PreferenceActivity.class);
		intent.putExtra(RUNNING_MODE, METER_MODE);
		intent.putExtra("Probe", mAdapter.getCurrentProbe().getHandle());
		intent.putExtra("Preference_Fragment", preferenceID);
		startActivityForResult(intent, 0);
		finish();
	}

	public BranchManager getRegManager(){
		return mRegManager;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		_drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		_drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void setTitle(CharSequence title) {
		// Storing the title lets onDrawerClosed restore it; Activity.setTitle(int) also ends up
		// here.
		_title = title;
		getSupportActionBar().setTitle(_title);
	}

	public LockableViewPager getLockablePagerView(){
		return mLockableViewPager;
	}

	/**
	 * Is the view paging locked.
	 * @return True if locked, False if not locked.
	 */
	public boolean isPagerLocked(){
		return mLockableViewPager.isLocked();
	}

	/**
	 * Sets if the view paging is locked or not.
	 * @param locked True to lock the view, false to unlock it.
	 */
	public void setPagerLocked(boolean locked){
		// The lock state is also copied into showErrMsg, which showLockErrMsgDelay later passes to
		// its task.
		mLockableViewPager.setLocked(locked);
		setShowErrMsg(locked);
	}

	/**
	 * Are we in meter mode.
	 *
	 * @return True if yes, False if no.
	 */
	public boolean getIsInMeterMode() {
		return mIsInMeterMode;
	}

	/**
	 * Is the navigation drawer locked or not.
	 * @param locked True to lock the drawer and false to unlock the drawer.
	 */
	public void lockNavDrawer(boolean locked){
		// LOCK_MODE_LOCKED_CLOSED keeps the drawer shut even against edge swipes;
		// LOCK_MODE_UNDEFINED returns to the default behaviour.
		if(locked){
			_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		} else{
			_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		logTrackingMessage("[SensorActivity] [onPause]");
		// With the listener removed, no flow, status or cap callbacks reach a paused activity. It
		// is added again only through setupConnection.
		if(mRegManager != null)
			mRegManager.removeFlowReadingListener(this);
		System.gc();
	}

	@Override
	public void onStop() {
		super.onStop();
		logTrackingMessage("[SensorActivity] [onStop]");
		// Dismissing and clearing the pending dialog lets checkConnection queue a fresh one after
		// a restart.
		if(mRunConnectionDialog != null){
			mRunConnectionDialog.dismiss();
			mRunConnectionDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		logTrackingMessage("[SensorActivity] [onResume]");

		if(mRegManager == null){
			mRegManager = BranchManager.resetInstance();
		}

		String probeHandle = mRegManager.getProbeHandle();

		Probe currentProbe = UHHAdapter.getInstance().getProbe(probeHandle);

		// Each sensor of the current probe gets a raw reading of "0.0" in its own raw units, so
		// the pages show zero until the next reading arrives.
		for(Sensor sensor: currentProbe.getSensors()) {
			sensor.acceptRawReading("0.0", sensor.getRawUnits());
		}

		mScreenTimeout.resetScreenTimeout();

		checkConnection();

		FrameLayout listFragment = (FrameLayout) findViewById(R.id.sensors_fragment);
		if (listFragment != null) {
			listFragment.invalidate();
		}

		// Rebinding the adapter redraws every page with the current viewing mode and readings.
		mAdapter.notifyDataSetChanged();
		mLockableViewPager.destroyDrawingCache();
		setTitle(this.getString(R.string.sensors_list_meter_mode_title));


	}


	/**
	 * Checks connection methods are called.
	 */
	public void checkConnection(){
		logTrackingMessage("[SensorActivity] [checkConnection]");
		//Checks to see if we still have a connection to the device.
		WiFiDirectDevice preferredWiFiDirectDevice = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();

		//Checks if we lost the connection or started this activity in a disconnected state
		if((preferredWiFiDirectDevice != null && preferredWiFiDirectDevice.getConnected()) || mRegManager.getIsInReplay()){
			setupConnection();

		}else if(mRunConnectionDialog == null){
			mRunConnectionDialog = new runConnectionDialog(this);
			SensorActivity.this.runOnUiThread(mRunConnectionDialog);
		}
	}

	/**
	 * Sets up connection being registered.
	 */
	private void setupConnection(){
		logTrackingMessage("[SensorActivity] [setupConnection]");
		WiFiDirectDevice preferredWiFiDirectDevice = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();

		// Registers the device, adds this listener again (onPause removed it) and starts querying
		// the probe.
		mRegManager.registerWiFiDevice(preferredWiFiDirectDevice);
		mRegManager.addFlowReadingListener(this);
		mRegManager.startQueryingProbe(true);

	}

	/**
	 * Checks to see if the cap state has changed and we have picked an diffuser otherwise
	 * no dialog will be brought up.
	 *
	 * @param wasCapPresent The old cap state.
	 * @param isCapPresent The new cap state.
	 */
	private void checkCapState(boolean wasCapPresent, boolean isCapPresent){
		// Only diffusers that require a cap state bring up the dialog
		if ( !mRegManager.getCurrentRegister().getDiffuser().getCapPresent().equals(CapPresent.ANY)){
			// A dialog appears only when the cap state actually flipped, and only while neither
			// cap dialog is already up.
			if(wasCapPresent != isCapPresent){
				if(mCapStateDialog == null && mCapCancelOptionDialog == null) {
					mCapStateDialog = new CapStateDialog(mRegManager, this, this);
					// runOnUiThread runs the show call at once when already on the UI thread, and
					// posts it otherwise.
					runOnUiThread(new Runnable() {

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
	public void onBackPressed() {
		logTrackingMessage("[SensorActivity] [onBackPressed]");
		// While logging, leaving is blocked with an error. Otherwise TrunksMenu is brought up with
		// CLEAR_TOP, which clears activities above an existing instance, and this activity
		// finishes.
		if(mLockableViewPager.isLocked()) {
			showErrorDialog(getString(R.string.error_logging), false);
		} else{
			Intent meterModeMain = new Intent(SensorActivity.this, TrunksMenu.class);
			meterModeMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(meterModeMain);
			finish();
		}
	}

	/**
	 * Switches the current probe's viewing mode, at most once per VIEW_MODE_TOGGLE_TIME.
	 *
	 * @param viewingMode The viewing mode to switch to.
	 * @param itemIndex The index of the drawer item used as the title.
	 */
	private void toggleViewingMode(ViewingMode viewingMode, int itemIndex){

		logTrackingMessage("[SensorActivity] [toggleViewingMode] - View Mode: "
				+ (viewingMode != null ? getString(viewingMode.getStringId()) : "NULL")
				+ " Position: " + itemIndex);

		Probe probe = mAdapter.getCurrentProbe();
		ProbePreferences preferences = (ProbePreferences) PreferenceManager.getPreferences(PreferenceTypes.PROBE,
				probe);

		// All three cases share one rule: a switch is accepted when prevTime is -1 or more than
		// 3000 ms have passed. After an accepted switch at t=0, a call at 2000 ms is ignored and
		// one at 3500 ms is accepted; exactly 3000 ms is ignored because the test is strict.
		switch (viewingMode){
			case GAUGE:
				if(prevTime == -1 || System.currentTimeMillis() - prevTime > VIEW_MODE_TOGGLE_TIME) {
					prevTime = System.currentTimeMillis(); //set the prev time to be now
					preferences.setViewingMode(ViewingMode.GAUGE);
					mAdapter.notifyDataSetChanged();
					setTitle(this._navigationMenuTitles[itemIndex]);
				}
				break;
			case GRAPH:
				if(prevTime == -1 || System.currentTimeMillis() - prevTime > VIEW_MODE_TOGGLE_TIME) {
					prevTime = System.currentTimeMillis(); //set the prev time to be now
					preferences.setViewingMode(ViewingMode.GRAPH);
					mAdapter.notifyDataSetChanged();
					setTitle(this._navigationMenuTitles[itemIndex]);
				}
				break;
			case LIST:
				if(prevTime == -1 || System.currentTimeMillis() - prevTime > VIEW_MODE_TOGGLE_TIME) {
					prevTime = System.currentTimeMillis(); //set the prev time to be now
					preferences.setViewingMode(ViewingMode.LIST);
					mAdapter.notifyDataSetChanged();
					setTitle(this._navigationMenuTitles[itemIndex]);
				}
				break;
		}

	}

	/**
	 * Deals with when the menu button is clicked.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is always consumed: it toggles the drawer when unlocked and shows the
		// logging error when locked.
		if(keyCode == KeyEvent.KEYCODE_MENU){
			logTrackingMessage("[SensorActivity] [onKeyDown] - Nav Menu Button Pressed");
			if(!mLockableViewPager.isLocked()){
				toggleDrawer();
			}else{
				showErrorDialog(getString(R.string.error_logging), false);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Toggles the navigation drawer unless the pager is locked.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item, the home button included, is consumed here.
		if(!mLockableViewPager.isLocked()) {
			toggleDrawer();
			return true;
		}

		showErrorDialog(getString(R.string.error_logging), false);
		return true;
	}


	/* The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked row position is passed unchanged to selectItem, whose cases follow the
			// drawer array order.
			selectItem(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		logTrackingMessage("[SensorActivity] [onPageScrollStateChanged]");
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		logTrackingMessage("[SensorActivity] [onPageScrolled]");
	}

	public Fragment getActiveFragment(int position){
		return mAdapter.getActiveItem(position);
	}


	@Override
	public void onPageSelected(int position) {

		logTrackingMessage("[SensorActivity] [onPageSelected] - New Position: "
				+ String.valueOf(position));

		if(mLockableViewPager.isLocked()) {
			showErrorDialog(getString(R.string.error_logging), false);
		}

		// On a real page change, the previous page's fragment is paused and the new one resumed by
		// calling those methods directly.
		if(mPreviousPosition != position) {

			SensorPageFragment oldFragment = (SensorPageFragment) getActiveFragment(mPreviousPosition);
			SensorPageFragment newFragment = (SensorPageFragment) getActiveFragment(position);

			mCurrentPosition = position;

			oldFragment.onPause();
			newFragment.onResume();

			AppPreferences appPrefs =
					(AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
			List<String> probeHandles = appPrefs.getChosenProbeHandles();
			// The page position indexes the chosen probe handles, so the pager order must match
			// the order of that list.
			Probe probe = appPrefs.getChosenProbeFromProbeHandle(probeHandles.get(mCurrentPosition));

			ProbePreferences probePrefs =
					(ProbePreferences)PreferenceManager.getPreferences(PreferenceTypes.PROBE, probe);

			// The title becomes the label of the new page's viewing mode, through the overridden
			// setTitle.
			setTitle(probePrefs.getViewingMode().getStringId());
			mPreviousPosition = position;
		}
	}

	/**
	 * Waits two seconds on a background thread. Then, on the UI thread, it shows the logging error
	 * only if errMsg was true and the pager is still locked. Weak references keep the task from
	 * holding the activity and pager alive.
	 */
	private static class showLockErrMsgDelayTask extends AsyncTask<Void, Void, Void>{

		private WeakReference<Context> mContextWeakRef;
		private WeakReference<LockableViewPager>lockableViewPagerWeakRef;
		private boolean errMsg;

		public showLockErrMsgDelayTask(Context context, boolean errMsg, LockableViewPager lockableViewPager){
			mContextWeakRef = new WeakReference<Context>(context);
			this.errMsg = errMsg;
			lockableViewPagerWeakRef = new WeakReference<LockableViewPager>(lockableViewPager);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			Context context = mContextWeakRef.get();
			LockableViewPager lockableViewPager = lockableViewPagerWeakRef.get();
			if(errMsg && lockableViewPager.isLocked()){

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

				alertDialogBuilder.setMessage(context.getString(R.string.error_logging));

				alertDialogBuilder.setTitle(context.getString(R.string.error_logging_title));

				alertDialogBuilder.setCancelable(true);

				alertDialogBuilder.create().show();

				// After showing the dialog, the task clears its own flag and starts a Background
				// task with false.
				errMsg = false;
				new Background(errMsg).execute();

			}


		}

	}

	public void showLockErrMsgDelay(){
		// The current showErrMsg value is copied into the task, so later calls to setPagerLocked
		// do not change a task already started.
		new showLockErrMsgDelayTask(this,showErrMsg,mLockableViewPager).execute();
	}

	private static class Background extends AsyncTask<Void, Void, Void>{

		private boolean errMsg;

		public Background(boolean errMsg){
			this.errMsg = errMsg;
		}


		@Override
		protected Void doInBackground(Void... params) {
			errMsg = false;

			try{
				Thread.sleep(2000);
			}catch(Exception e){

			}
			errMsg = true;


			return null;
		}

	}

	public void setShowErrMsg(boolean showErrMsg){
		this.showErrMsg = showErrMsg;
	}

	public int getSlidingPanelTop() {
		// mPreviousPosition equals the shown page once onPageSelected has run, so this reads that
		// page's fragment.
		SensorPageFragment currentFragment = (SensorPageFragment) getActiveFragment(mPreviousPosition);
		return currentFragment.getTopOfPanel();
	}

	/**
	 * Shows the Cancel Option Dialog
	 */
	private void showCancelOptionsDialog() {
		logTrackingMessage("[SensorActivity] [showCancelOptionsDialog]");

		// Guard shared with checkCapState: no new cap dialog while either cap dialog is pending.
		if(mCapStateDialog == null && mCapCancelOptionDialog == null) {

			AlertDialog.Builder cancelOptionsDialog = new AlertDialog.Builder(this);

			cancelOptionsDialog.setTitle(R.string.sensors_list_cancel_option_dialog_title);
			cancelOptionsDialog.setMessage(R.string.sensors_list_cancel_option_dialog_message);

			cancelOptionsDialog.setPositiveButton(R.string.sensors_list_cancel_option_dialog_choose_diffuser_button,
					new CancelOptionsPositiveListener());

			cancelOptionsDialog.setNegativeButton(R.string.sensors_list_cancel_option_dialog_exit_button,
					new CancelOptionsNegativeListener());
			// Not cancelable, so the user must choose a diffuser or exit.
			cancelOptionsDialog.setCancelable(false);

			// The stored dialog keeps the guards closed until onActivityResult for request 999
			// clears it.
			mCapCancelOptionDialog = cancelOptionsDialog.create();
			mCapCancelOptionDialog.show();
		}
	}

	private class CancelOptionsPositiveListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			logTrackingMessage("[SensorActivity] [CancelOptionsPositiveListener] - Selecting a Different Diffuser");
			dialog.dismiss();
			// Leads to the register editor so another diffuser can be picked.
			showDiffuserListDialog();
		}
	}

	private class CancelOptionsNegativeListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			logTrackingMessage("[SensorActivity] [CancelOptionsNegativeListener] - Exiting Meter Mode");
			dialog.dismiss();
			// MainActivity is started without finishing this activity.
			exitMeterMode();
		}
	}

	/**
	 * Resets the current register's reading and starts the diffuser selector activity.
	 */
	private void showDiffuserListDialog() {
		logTrackingMessage("[SensorActivity] [showDiffuserListDialog]");
		// The current register is zeroed before editing so the old reading is not carried over to
		// a new diffuser.
		Register diffuserRegister = mRegManager.getCurrentRegister();
		diffuserRegister.setCurrentReading(0.0);

		Intent editRegisterIntent = new Intent(SensorActivity.this, AddEditRegister.class);

		Bundle bundle = new Bundle();
		// Index 0 is the only register setupAFH adds. Request code 999 brings control back to
		// onActivityResult.
		bundle.putInt("EditRegisterIndexKey", 0);
		bundle.putBoolean("IsInMeterMode", true);
		editRegisterIntent.putExtras(bundle);
		editRegisterIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(editRegisterIntent, 999);
	}

	/**
	 * Exits Meter Mode and opens the MainActivity.
	 */
	private void exitMeterMode() {
		logTrackingMessage("[SensorActivity] [exitMeterMode]");
		Intent mainActivity = new Intent(SensorActivity.this, MainActivity.class);
		startActivity(mainActivity);
	}

	/**
	 * Persists the register in the current probe's preferences, where the next setupAFH reads it
	 * back through getAFHDiffuserRegister.
	 */
	public void setDiffuserRegister(Register register){
		logTrackingMessage("[SensorActivity] [setDiffuserRegister] - Register To Set: "
				+ (register != null ? register.getRegisterName() : "NULL"));
		Probe currentProbe = UHHAdapter.getInstance().getProbe(mRegManager.getProbeHandle());
		ProbePreferences probePrefs =
				(ProbePreferences) PreferenceManager.getPreferences(PreferenceTypes.PROBE,
						currentProbe);
		probePrefs.setAFHDiffuserRegister(register);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "[SensorActivity][onActivityResult] " + "RequestCode: " + requestCode);
		Log.i(TAG, "[SensorActivity][onActivityResult] " + "ResultCode: " + resultCode);
		switch(requestCode){
			// The result code is not checked: any return from the register editor zeroes and
			// persists the current register, clears both cap dialog markers and reruns
			// setupAFH(false).
			case 999:
				logTrackingMessage("[SensorActivity] [onActivityResult] [EDIT_REGISTER_ACTIVITY_REQUEST_CODE]");
				Register diffuserRegister = mRegManager.getCurrentRegister();
				diffuserRegister.setCurrentReading(0.0);
				setDiffuserRegister(diffuserRegister);
				mCapCancelOptionDialog = null;
				mCapStateDialog = null;

				this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setupAFH(false);
					}
				});


				break;
		}
	}



	@Override
	public void flowUpdateValue(double reading, String units) {
	}

	@Override
	public void deviceStatusUpdate(WiFiDirectDevice device) {
		logTrackingMessage("[SensorActivity] [deviceStatusUpdate]");
		// The dialog is reopened only when the update is for the preferred device (handles
		// compared ignoring case), that device is now disconnected, and the user has not
		// cancelled.
		if(mPreferredWiFiDirectDevice != null &&
				device.getWiFiDeviceHandle().equalsIgnoreCase(mPreferredWiFiDirectDevice.getWiFiDeviceHandle()) &&
				!device.getConnected() && !mConnectionDialogCanceled){
			mRunConnectionDialog = new runConnectionDialog(this);
			this.runOnUiThread(mRunConnectionDialog);
		}
	}

	private void dismissCapStateDialog(){
		logTrackingMessage("[SensorActivity] [dismissCapStateDialog]");
		// Closing and clearing the field reopens the guards for later cap dialogs.
		if(mCapStateDialog != null){
			mCapStateDialog.close();
			mCapStateDialog = null;
		}
	}

	@Override
	public void connectResult(boolean connected) {
		logTrackingMessage("[SensorActivity] [connectResult] - Is Connected: " + connected);
		// The pending marker is cleared first so a later checkConnection can queue a new dialog.
		mRunConnectionDialog = null;

		// A successful connection resets the screen timeout and reruns setup in reconnect mode. A
		// failure goes through onBackPressed, which leaves for TrunksMenu unless the pager is
		// locked.
		if(connected){
			mScreenTimeout.resetScreenTimeout();
			setupAFH(true);
		}else{
			onBackPressed();
		}

		dismissCapStateDialog();
	}

	@Override
	public void canceledConnectionDialog(boolean isConnected) {
		logTrackingMessage("[SensorActivity] [canceledConnectionDialog] - Was Connected: " + isConnected);
		// The flag takes the value passed in; deviceStatusUpdate skips reopening the dialog only
		// while it is true.
		mConnectionDialogCanceled = isConnected;
	}

	/**
	 * Runnable queued with runOnUiThread. The dialog is built only inside run, so calling dismiss
	 * before run has executed does nothing.
	 */
	class runConnectionDialog implements Runnable{

		Context mContext;
		ConnectionDialog mConnectionDialog;

		runConnectionDialog(Context context){
			mContext = context;
		}

		@Override
		public void run() {
			logTrackingMessage("[SensorActivity] [runConnectionDialog] - Starting Connection Dialog");
			mConnectionDialog = new ConnectionDialog(mContext, null, null);
			mConnectionDialog.registerListener(SensorActivity.this);
			mConnectionDialog.show();
			// Each newly shown dialog clears the cancelled flag, so later disconnect updates can
			// prompt again.
			mConnectionDialogCanceled = false;
		}

		public void dismiss(){
			if(mConnectionDialog != null)
				mConnectionDialog.dismiss();
		}


	}


	@Override
	public void capResults(boolean canceled) {
		logTrackingMessage("[SensorActivity] [capResults] - Is Canceled: " + canceled);
		dismissCapStateDialog();

		// Cancelling the cap dialog leads to the choice between picking a diffuser and exiting.
		if(canceled){
			showCancelOptionsDialog();
		}

	}


	@Override
	public void capStateChanged(boolean wasCapPresent, boolean isCapPresent) {
		// checkCapState is skipped only when both dialogs are set; its own guard then requires
		// both to be null before it shows anything.
		if(mCapCancelOptionDialog == null || mCapStateDialog == null)
			checkCapState(wasCapPresent, isCapPresent);
	}

	public void toggleDrawer(){
		// Opens or closes the start-side drawer, depending on its current state.
		if(_drawerLayout.isDrawerOpen(GravityCompat.START)){
			_drawerLayout.closeDrawer(GravityCompat.START);
		}else{
			_drawerLayout.openDrawer(GravityCompat.START);
		}
	}
}
