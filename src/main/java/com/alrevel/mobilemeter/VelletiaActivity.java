/*
 * Base activity that links each screen's lifecycle to the probe connection layer. It registers
 * with the UHHAdapter singleton as an API listener, reads preferences on resume and writes them on
 * pause on worker threads, and keeps a connection watchdog running while the UI is in the
 * foreground. Each watchdog event calls setupConnectionStateUpdate, which copies connection and
 * battery state from the preferred WiFi Direct probe into fields and then invalidates the options
 * menu so updateMenu redraws the icons from them. afhStateCheck shows a blocking cap dialog and
 * starts AFHStateMonitor, which waits for that dialog's button, flips the stored flow type and
 * notifies UpdateData listeners.
 */
package com.alrevel.mobilemeter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.metermode.ProbeConnectionWatchDog;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.preferences.ProbePreferences;
import com.alrevel.uhhinterface.Battery;
import com.alrevel.uhhinterface.BatteryStatus;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VelletiaActivity extends AppCompatActivity implements UHHAdapter.APIListener
{
	/**
	 * Request code for the Bluetooth settings screen; onActivityResult only logs its result.
	 */
	private static final int BLUETOOTH_SETTINGS = 100;

	private static final String DEMO = "DEMO";
	/**
	 * Interval in milliseconds between checks in BluetoothPollingThread, so the "searching" toast
	 * appears at most once every 7 seconds.
	 */
	private static final int MESSAGE_DELAY = 7000;
	/**
	 * Watchdog callback: setupConnectionStateUpdate also calls setConnectionWatchDog, so each
	 * event starts the next watchdog run while the UI is in the foreground. The menu rebuild is
	 * posted to a Handler on the calling thread's looper, so it runs as a later message rather
	 * than inside the callback.
	 */
	private class ConnectionWatchDogListener implements ProbeConnectionWatchDog.WatchDogListener
	{



		@Override
		public void onWatchDogEvent()
		{
			setupConnectionStateUpdate();
			new Handler().post(new Runnable()
			{
				@Override
				public void run()
				{
					supportInvalidateOptionsMenu();
				}
			});

		}
	}

	public static final String MAIN_FOLDER_NAME = "PredictAir";

	public static final String DOWNLOAD_FOLDER_NAME = "Download";
	private static final String TAG = "VelletiaActivity";
	private static final String MOBILE_METER_PREFERENCES_FILE = "Mobile_Meter";
	private static final String ORIENTATION_INDEX = "Orientation";
	public static boolean isAppTrackerOn;

	/**
	 * These flags are static, so every instance of every subclass reads and writes the same
	 * values.
	 */
	protected static boolean isGraphsOn = true;
	protected static boolean isLogChartingOn = true;
	private static boolean isLoggingStarted;
	private static boolean mIsBluetoothConnection;
	/**
	 * Cleared in onActivityResult when the Bluetooth enable request returns RESULT_OK.
	 */
	private static boolean sentBTEnableRequest;
	/**
	 * Holds the last value passed to onBindingStatusChange.
	 */
	protected static boolean sBound;
	private static boolean remoteSharingEnable;
	private static boolean remoteSharingMaster = true;
	private static boolean btAlertDismissed = true;

	/**
	 * Request code for the Bluetooth enable request; on RESULT_OK, onActivityResult turns on the
	 * adapter's Bluetooth state if a bridge is paired.
	 */
	private static final int REQUEST_ENABLE_BT = 3;

	/***********************************************************
	 * Handlers
	 ***********************************************************/

	private ArrayList<UpdateData> mUpdateDataListeners;
	/**
	 * Shared between the cap dialog's button on the UI thread, which sets it, and
	 * AFHStateMonitor's background loop, which waits for it. onPostExecute sets it back to false
	 * after handling a cancel, so the next check starts clean.
	 */
	private boolean mIsAFHCheckCanceled = false;

	private static FirebaseAnalytics mFireBaseAnalytics;


	/**
	 * Notified by AFHStateMonitor.onPostExecute; the argument is true when the user cancelled the
	 * cap check and false otherwise.
	 */
	public interface UpdateData
	{
		void refreshData(boolean isAFHCheckCanceled);
	}

	/**
	 * True between onResume and onPause. It gates toasts, whether the watchdog starts, and whether
	 * the probe is put into querying mode.
	 */
	public boolean uiInForeground = true;

	/**
	 * Kept so onPostExecute can dismiss the cap dialog on the non-cancelled path.
	 */
	private AlertDialog mAFHFixCapDialog;

	private BluetoothPollingThread bluetoothPoller = null;



	/**
	 * Static reference to the most recently resumed instance; errorNavigate navigates up from it,
	 * so error dialogs leave whichever screen is currently shown.
	 */
	private static VelletiaActivity errorActivity;

	/**
	 * Image level for the connection icon: 0 is connected, 1 is timed out, 2 is disconnected, as
	 * set by updateAFHConnectionState.
	 */
	private int mConnectionStateIndex = 0;
	/**
	 * Passed unchanged to setImageLevel on the battery icon in updateMenu.
	 */
	private int mBatteryLevelIndex = 0;
	private BatteryStatus mBatteryState;
	private ProbeConnectionWatchDog mWatchDog;
	/**
	 * When false, setupConnectionStateUpdate never switches querying on, but it still switches
	 * querying off when the UI leaves the foreground.
	 */
	private Boolean mProbeQueryEnabled = true;

	public void setProbeQueryMode(Boolean allowDownQueries)
	{
		mProbeQueryEnabled = allowDownQueries;
	}

	/**
	 * Runs a full preference read or write on its own thread so disk work stays off the UI thread.
	 */
	private static class ReaderWriterRunnable implements Runnable
	{
		private final VelletiaActivity mActivity;
		private boolean mShouldRead;

		public ReaderWriterRunnable(final VelletiaActivity activity, final boolean shouldRead)
		{
			logTrackingMessage("[VelletiaActivity] [ReaderWriterRunnable]");
			mActivity = activity;
			mShouldRead = shouldRead;
		}

		/**
		 * One static lock for all instances, so a write started by a pausing activity and a read
		 * started by the next resuming one run one after the other, never interleaved.
		 */
		private static final Object sSemaphore = "Lock";

		@Override
		public void run()
		{
			synchronized (sSemaphore)
			{
				if (mShouldRead)
				{
					PreferenceManager.readPreferences(mActivity);
				} else
				{
					PreferenceManager.writePreferences(mActivity);
				}
			}
		}
	}

	/************************************************************
	 * Bluetooth Threads
	 ***********************************************************/

	private static class BluetoothPollingThread extends Thread
	{
		private final VelletiaActivity mActivity;
		/**
		 * Volatile so that setting it to false from another thread is seen by the loop, which then
		 * ends after its current sleep.
		 */
		public volatile boolean running = false;

		public BluetoothPollingThread(final VelletiaActivity activity)
		{
			logTrackingMessage("[VelletiaActivity] [BluetoothPollingThread]");
			mActivity = activity;
		}

		@Override
		public void run()
		{
			running = true;

			// An interrupted sleep is only printed and the loop carries on, so the thread stops
			// only when running becomes false.
			while (running)
			{
				try
				{
					Thread.sleep(MESSAGE_DELAY);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// Toasts only when an adapter exists, Bluetooth is not connected, the activity is
				// in the foreground and a bridge is bonded, so a user without a bridge is not told
				// it is being searched for.
				if (UHHAdapter.getInstance() != null && !UHHAdapter.getInstance().isBTConnected() && mActivity.isInForeground() && mActivity.isBridgePaired())
				{
					// Toasts must be shown from the UI thread, so the toast is posted there from
					// this polling thread.
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(mActivity, R.string.bridge_status_searching, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Navigates up to the parent of the last resumed activity held in errorActivity.
	 */
	public static void errorNavigate()
	{
		NavUtils.navigateUpFromSameTask(errorActivity);
	}

    /**
     * The tag here is the same text as ERROR_LOG_MESSAGE_TAG, so both must be changed together.
     */
    public static void errorTracking(String message)
    {
		// 6 is the error priority
		Crashlytics.log(6, "ErrorLogMessageTag", message);
    }

	/**
	 * The tag here is the same text as LOG_MESSAGE_TAG, so both must be changed together.
	 */
	public static void logTrackingMessage(String message)
	{
		// 4 is the info priority
		Crashlytics.log(4, "LogMessageTag", message);
	}

	public static final String LOG_MESSAGE_TAG = "LogMessageTag";

	public static final String ERROR_LOG_MESSAGE_TAG = "ErrorLogMessageTag";

	/*************************************************
	 * Activity lifecycle methods
	 ************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Crashlytics is set up before the first logTrackingMessage call, which logs through it.
		Fabric.with(this, new Crashlytics());

		mFireBaseAnalytics = FirebaseAnalytics.getInstance(this);

		mFireBaseAnalytics = FirebaseAnalytics.getInstance(this);

		logTrackingMessage("[VelletiaActivity] [onCreate]");
		mUpdateDataListeners = new ArrayList<>();

		// Creates the adapter singleton with this context; later calls to getInstance() with no
		// argument rely on it already existing.
		UHHAdapter.getInstance(this);
		PreferenceManager.readPreferences(this);
		// Add to the list of observers.
		if (!UHHAdapter.getInstance(this).getAdapterPrefix().equals(DEMO))
		{
			// The demo adapter is never observed, so this activity receives no API callbacks in
			// demo mode.
			UHHAdapter.getInstance(this).addListener(this);
		}
		// Turns discovery off when the screen is created.
		UHHAdapter.getInstance().setDiscoveryMode(false);
		setupConnectionStateUpdate();
		WiFiDirectDevice conDevice = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();

		// Stays DISCONNECTED unless the preferred device is connected and has a probe, in which
		// case that probe's state is used.
		Probe.ConnectionState connectionState = Probe.ConnectionState.DISCONNECTED;

		if (conDevice != null)
		{
			if ((conDevice.getConnected()) && (conDevice.getWiFiDeviceProbe() != null))
			{
				connectionState = conDevice.getWiFiDeviceProbe().connectionState();
			}
		}

		MobileMeterApplication app = (MobileMeterApplication) getApplication();
		// Seeds the stored previous state so that updateAFHConnectionState logs only later
		// transitions, not the starting state.
		app.setPreviousConnectionState(connectionState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		logTrackingMessage("[VelletiaActivity] [onResume]");
		if (UHHAdapter.getInstance() != null)
		{
			Log.i(TAG, "Resuming. Adapter prefix " + UHHAdapter.getInstance().getAdapterPrefix());
		}
		MobileMeterApplication app = (MobileMeterApplication) getApplication();
		uiInForeground = true;
		// Stops the timer that onPause starts, since the app is in the foreground again.
		app.stopActivityTransitionTimer();

		// Makes this instance the one that errorNavigate navigates up from.
		errorActivity = this;

		// Reloads preferences on a worker thread, under the shared lock, in case another activity
		// wrote them while pausing.
		new Thread(new ReaderWriterRunnable(this, true)).start();
		// Starts the watchdog again, since onPause cancelled it.
		setupConnectionStateUpdate();
		MobileMeterApplication application = (MobileMeterApplication) getApplication();
		application.writeToConnectionLog("RESUME: " + this.getLocalClassName());
	}

	@Override
	public void onPause()
	{
		super.onPause();
		logTrackingMessage("[VelletiaActivity] [onPause]");
		MobileMeterApplication application = (MobileMeterApplication) getApplication();
		application.startActivityTransitionTimer();
		uiInForeground = false;

		// MainActivity instances skip the preference write on pause.
		if (!(this instanceof MainActivity))
		{
			new Thread(new ReaderWriterRunnable(this, false)).start();
		}
		if (UHHAdapter.getInstance() != null)
		{
			Log.i(TAG, "Pausing. Adapter prefix " + UHHAdapter.getInstance().getAdapterPrefix());
			// Turns the adapter's Bluetooth state off whenever the screen pauses; onRegister and
			// onActivityResult turn it back on.
			UHHAdapter.getInstance(this).setBluetoothState(false);
		}
		if (mWatchDog != null)
		{
			// Cancelled and cleared so no watchdog event reaches a paused screen;
			// setConnectionWatchDog creates a new one on resume.
			mWatchDog.cancel(true);
			mWatchDog = null;
		}
	}

	/**
	 * Activity Destroyed on the Stack. Therefore, kill anything
	 * associated with the instance of this activity.
	 */

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		logTrackingMessage("[VelletiaActivity] [onDestroy]");
		// Unregisters from the adapter so it holds no callback to a destroyed activity.
		UHHAdapter.getInstance(this).removeListener(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		logTrackingMessage("[VelletiaActivity] [onStop]");

		MobileMeterApplication application = (MobileMeterApplication) getApplication();
		application.writeToConnectionLog("STOPPED: " + this.getLocalClassName());
	}

	/*****************************************
	 * Support methods
	 *****************************************/

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				logTrackingMessage("[VelletiaActivity] [onOptionsItemSelected] - Pressed the HOME button");
				// Goes to the parent activity declared for this screen.
				NavUtils.navigateUpFromSameTask(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void addListener(UpdateData listener)
	{
		logTrackingMessage("[VelletiaActivity] [addListener]");
		// Listeners are only ever added here; each one is refreshed every time an AFHStateMonitor
		// finishes.
		mUpdateDataListeners.add(listener);
	}

	/**
	 * Shows the cap dialog and starts the state monitor only for RETURN or REGISTER: the monitor
	 * polls until that dialog is cancelled.
	 */
	public void afhStateCheck(Probe probe)
	{
		logTrackingMessage("[VelletiaActivity] [afhStateCheck] - Probe to Check: " + ((probe != null) ? probe.getProbeName() : "NULL"));
		ProbePreferences probePrefs = (ProbePreferences) PreferenceManager.getPreferences(PreferenceTypes.PROBE,
				probe);
		// Any flow type other than RETURN or REGISTER returns early, with no dialog and no
		// monitor.
		AFHFlowTypes afhType = probePrefs.getAFHFlowType(); // check initial state
		if (afhType == AFHFlowTypes.RETURN)
		{
			displayAFHStateCheckDialog(AFHFlowTypes.RETURN.toString());
		} else if (afhType == AFHFlowTypes.REGISTER)
		{
			displayAFHStateCheckDialog(AFHFlowTypes.REGISTER.toString());
		} else
		{
			return;
		}

		// The flow-type string passed here is not read by doInBackground; the monitor re-reads the
		// type from preferences when it finishes.
		new AFHStateMonitor(probe, this).execute(afhType.toString());
	}

	private void displayAFHStateCheckDialog(String flowType)
	{
		logTrackingMessage("[VelletiaActivity] [afhStateCheck] - Flow Type: " + ((flowType != null) ? flowType : "NULL"));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.preferences_afh_state_monitor_dialog_title));
		// Only the exact text "Register" selects the replace-cap message, so this depends on
		// AFHFlowTypes.REGISTER.toString(); any other text, including RETURN's, gets the
		// remove-cap message.
		if (flowType.equals("Register"))
		{
			builder.setMessage(getString(R.string.preferences_afh_state_monitor_dialog_replace_cap));
		} else
		{
			builder.setMessage(getString(R.string.preferences_afh_state_monitor_dialog_remove_cap));
		}
		// Not cancelable, so the button is the only way to close the dialog and end the monitor's
		// loop.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.cancel), new AlertDialog.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Setting this flag is the only signal that ends AFHStateMonitor's polling loop.
				mIsAFHCheckCanceled = true;
			}
		});
		mAFHFixCapDialog = builder.create();
		mAFHFixCapDialog.show();
	}

	public boolean isBridgePaired()
	{
		logTrackingMessage("[VelletiaActivity] [isBridgePaired]");
		// Null when the device has no Bluetooth, in which case the method returns false.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean isBridgePaired = false;

		if (adapter != null)
		{
			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			if (pairedDevices.size() > 0)
			{
				Log.i(TAG, "Devices Found: " + pairedDevices.size());
				for (BluetoothDevice device : pairedDevices)
				{
					Log.i(TAG, String.format("%s %s %s %s", device.getAddress(), device.getBluetoothClass().toString(),
							device.getBondState(), device.getName()));
					// Matches on substrings of the bonded device name; one matching device among
					// any number is enough to return true.
					if (device.getName() != null && (device.getName().contains("PROBEBRIDGE") || device.getName().contains("Probelink") || device.getName().contains("PROBE_SPPLEDemo")))
					{
						isBridgePaired = true;
					}

				}
			}
		}

		return isBridgePaired;
	}

	public boolean isGraphOn()
	{
		logTrackingMessage("[VelletiaActivity] [isGraphOn]");
		return isGraphsOn;
	}

	public boolean isInForeground()
	{
		logTrackingMessage("[VelletiaActivity] [isInForeground]");
		return uiInForeground;
	}

	public void showDialog(String title, String message, boolean appExit)
	{
		DialogInterface.OnClickListener listener = null;
		// With appExit, pressing the button leaves the screen through errorNavigate.
		if (appExit)
		{
			listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					errorNavigate();
				}
			};
		}
		// The listener is passed as listenerOne, so its button is labelled "no"; without appExit
		// both listeners are null and a plain OK button is shown.
		showDialog(title, message, null, listener, null);
	}

	public void showDialog(String title, String message, View hookView, DialogInterface.OnClickListener listenerOne, DialogInterface.OnClickListener listenerTwo)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(message);
		b.setTitle(title);
		if (listenerOne != null)
		{
			// The positive button is labelled "no" and the negative one "yes", so callers pass
			// listeners in that order.
			b.setPositiveButton(R.string.no, listenerOne);
		}
		if (listenerTwo != null)
		{
			b.setNegativeButton(R.string.yes, listenerTwo);
		}
		if (listenerOne == null && listenerTwo == null)
		{
			// With no listeners at all, an OK button that just closes the dialog is added.
			b.setPositiveButton(R.string.ok, null);
		}
		// A null hookView leaves the dialog with only its message.
		b.setView(hookView);
		b.setCancelable(true);

		AlertDialog dialog = b.create();

		dialog.show();
	}

	public void showErrorDialog(final String message)
	{
		// Posts to the UI thread so background threads can call this; the dialog always exits the
		// screen when OK is pressed.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showErrorDialog(message, true);
			}
		});
	}

	public void showErrorDialog(String message, boolean appExit)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(getString(R.string.error_dialog_title));
		if (appExit)
		{
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					errorNavigate();
				}
			});
		} else
		{
			builder.setPositiveButton(R.string.ok, null);
		}

		// Not cancelable, so OK is the only way out, and with appExit that button always navigates
		// up.
		builder.setCancelable(false);
		builder.create().show();
	}

	public void showHelpDialog(int id, String title)
	{
		// Inflated with no parent, so the layout's root layout parameters are not applied.
		View v = LayoutInflater.from(this).inflate(id, null);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title);
		b.setPositiveButton(R.string.ok, null);
		b.setView(v);
		b.show();
	}

	/***********************************************************
	 * Bluetooth
	 ***********************************************************/

	protected void updateUHHProbes()
	{
		logTrackingMessage("[VelletiaActivity] [updateUHHProbes]");
		try
		{
			// Recreate the adapter and reload the preferences if no adapter exists.
			if (UHHAdapter.getInstance() == null)
			{
				// The order matters: the adapter is recreated first, then the preference singleton
				// is replaced, and only then are preferences read into it. Any exception is logged
				// and swallowed, so callers carry on with whatever state exists.
				UHHAdapter.forceNewInstance(this);
				Log.i(TAG, "Created a new UHHAdapter instance: " + UHHAdapter.getInstance().toString());
				PreferenceManager.forceNewSingleton();
				Log.i(TAG, "Created a new singleton.");
				PreferenceManager.readPreferences(this);
				Log.i(TAG, "Populated the new singleton.");
			}
		} catch (Exception e)
		{
            errorTracking("Failed to load probe preferences");
			Log.e(TAG, "Failed to load probe preferences, stuff could go wrong!");
			e.printStackTrace();
		}
	}

	/***************************************************
	 * Getters and Setters
	 ***************************************************/

	public boolean isLogging()
	{
		logTrackingMessage("[VelletiaActivity] [isLogging]");
		return isLoggingStarted;
	}

	public void setLogging(boolean logging)
	{
		logTrackingMessage("[VelletiaActivity] [setLogging] - Is Logging: " + logging);
		isLoggingStarted = logging;
	}

	public boolean getRemoteSharingEnable()
	{
		logTrackingMessage("[VelletiaActivity] [isLogging]");
		return remoteSharingEnable;
	}

	public void setRemoteSharingEnable(boolean enabled) {
		remoteSharingEnable = enabled;
	}

	public boolean getRemoteIsMaster() {
		return remoteSharingMaster;
	}

	public void setRemoteIsMaster(boolean master) {
		remoteSharingMaster = master;
	}

	public class AFHStateMonitor extends AsyncTask<String, Void, Void>
	{

		/**
		 * Polling interval in milliseconds, so a cancel is noticed up to 2 seconds after the
		 * button is pressed.
		 */
		public static final int AFH_STATE_MONITOR_WAIT_PERIOD = 2000;
		private Probe mProbe;
		private Context mContext;

		public AFHStateMonitor(Probe probe, Context context)
		{
			logTrackingMessage("[VelletiaActivity] [AFHStateMonitor]");
			mProbe = probe;
			mContext = context;
		}

		@Override
		protected Void doInBackground(String... params)
		{
			// Busy-waits on the background thread until the cap dialog's button sets the cancel
			// flag.
			while (!mIsAFHCheckCanceled)
			{
				try
				{
					Thread.sleep(AFH_STATE_MONITOR_WAIT_PERIOD);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				Log.i(TAG, "UHHAdapterPrefix: " + UHHAdapter.getInstance().getAdapterPrefix());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			logTrackingMessage("[VelletiaActivity] [AFHStateMonitor] [Post]");
			Log.i(TAG, "Done looping starting post execution.");
			ProbePreferences probePrefs = (ProbePreferences) PreferenceManager.getPreferences(PreferenceTypes.PROBE,
					mProbe);
			// The flow type is read when the task finishes, not when it starts.
			AFHFlowTypes afhType = probePrefs.getAFHFlowType();

			if (mIsAFHCheckCanceled)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(getString(R.string.preferences_afh_canceled_title));
				builder.setMessage(getString(R.string.preferences_afh_canceled_message));
				builder.setPositiveButton(getString(R.string.ok), null);

				// On cancel the stored flow type is flipped: REGISTER becomes RETURN, and anything
				// else, RETURN included, becomes REGISTER.
				if (afhType == AFHFlowTypes.REGISTER)
				{
					probePrefs.setAFHFlowType(AFHFlowTypes.RETURN);
				} else
				{
					probePrefs.setAFHFlowType(AFHFlowTypes.REGISTER);
				}

				// Listeners are told the check was cancelled so they can reload the flipped flow
				// type.
				for (UpdateData updateObject : mUpdateDataListeners)
				{
					updateObject.refreshData(true);
				}

				builder.create().show();
				mIsAFHCheckCanceled = false; // reset it for the next check
			} else
			{
				// Reached only when the flag is false at this point; the cap dialog is closed and
				// listeners are refreshed with false.
				mAFHFixCapDialog.dismiss();
				for (UpdateData updateObject : mUpdateDataListeners)
				{
					updateObject.refreshData(false);
				}

			}
		}
	}

	public void updateBatteryState(int level, BatteryStatus batteryStatus)
	{
		// A null batteryStatus hides the battery icon on the next menu update.
		mBatteryLevelIndex = level;
		mBatteryState = batteryStatus;
	}

	public void updateAFHConnectionState(Probe.ConnectionState state)
	{
		MobileMeterApplication app = (MobileMeterApplication) getApplication();
		// Logs only real transitions. For example, previous CONNECTED and new TIMEDOUT writes the
		// connection index, "TIMEDOUT" and the day-month-year time, then stores TIMEDOUT so a
		// repeat of the same state writes nothing.
		if (app.getPreviousConnectionState() != state)
		{
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
			String formattedDate = df.format(c.getTime());
			int idx = app.getConnectionIndex();
			app.writeToConnectionLog(String.valueOf(idx) + " " + state.toString() + ": " + formattedDate);
			app.setPreviousConnectionState(state);
		}
		// States other than these three leave the icon index unchanged.
		switch (state)
		{
			case CONNECTED:
				mConnectionStateIndex = 0;
				break;
			case TIMEDOUT:
				mConnectionStateIndex = 1;
				break;
			case DISCONNECTED:
				mConnectionStateIndex = 2;
				break;
		}
	}

	public static final String CHART_KEY = "DOInBXT1Y/vMcYxMjAxNDEyMTRqZWlrZW5iZXJnQGR3eWVybWFpbC5jb20=Mh29cS6/iUIviSRpjBxpYC0FV1onsy7RCpgCc/iShwRx0P2DEQtCjwGrZ51QADl2kv6p7+mQP2AbsxqG7HMUBYhaFVkV3jVWikN3uFs7squNMhAnbOHsbBHlKHoyLLb4kZHoP+EskFFuLUK3mm7FT73eVfa8=BQxSUisl3BaWf/7myRmmlIjRnMU2cA7q+/03ZX9wdj30RzapYANf51ee3Pi8m2rVW6aD7t6Hi4Qy5vv9xpaQYXF5T7XzsafhzS3hbBokp36BoJZg8IrceBj742nQajYyV7trx5GIw9jy/V6r0bvctKYwTim7Kzq+YPWGMtqtQoU=PFJTQUtleVZhbHVlPjxNb2R1bHVzPnh6YlRrc2dYWWJvQUh5VGR6dkNzQXUrUVAxQnM5b2VrZUxxZVdacnRFbUx3OHZlWStBK3pteXg4NGpJbFkzT2hGdlNYbHZDSjlKVGZQTTF4S2ZweWZBVXBGeXgxRnVBMThOcDNETUxXR1JJbTJ6WXA3a1YyMEdYZGU3RnJyTHZjdGhIbW1BZ21PTTdwMFBsNWlSKzNVMDg5M1N4b2hCZlJ5RHdEeE9vdDNlMD08L01vZHVsdXM+PEV4cG9uZW50PkFRQUI8L0V4cG9uZW50PjwvUlNBS2V5VmFsdWU+";

	private void setConnectionWatchDog()
	{
		// No watchdog is started while paused, which also ends the cycle in which each watchdog
		// event starts the next.
		if (uiInForeground)
		{
			if (mWatchDog != null)
			{
				// Any running watchdog is cancelled first, so at most one is tracked per instance.
				mWatchDog.cancel(true);
			}
			ConnectionWatchDogListener listener = new ConnectionWatchDogListener();
			mWatchDog = new ProbeConnectionWatchDog(listener);
			mWatchDog.execute(1);
		}
	}

	/**
	 * Restarts the connection watchdog and refreshes the querying mode, connection state
	 * and battery state of the preferred probe.
	 */
	void setupConnectionStateUpdate()
	{
		// Called from onCreate before onResume; uiInForeground starts as true, so the watchdog
		// starts on the first call as well.
		setConnectionWatchDog();
		UHHAdapter adapter = UHHAdapter.getInstance();
		WiFiDirectDevice device = adapter.getPreferredWiFiDirectDevice();
		Probe.ConnectionState state = Probe.ConnectionState.DISCONNECTED;
		Probe probe = null;
		if (device != null)
		{
			if ((device.getConnected()) && (device.getWiFiDeviceProbe() != null))
			{
				probe = device.getWiFiDeviceProbe();
				// Querying is switched on only if it is off, the UI is in the foreground and
				// queries are allowed. It is switched off only when the UI is in the background; a
				// foreground screen with queries disallowed leaves the mode as it is.
				if (!probe.isQuerying() && uiInForeground && mProbeQueryEnabled)
				{
					probe.setQueryingMode(true);
				} else if (!uiInForeground)
				{
					probe.setQueryingMode(false);
				}
				state = probe.connectionState();
				updateAFHConnectionState(state);

				// Only the first battery sensor is read; its level and state drive the battery
				// icon.
				List<Sensor> batterySensors = probe.getSensorsForType("Battery");
				if (!batterySensors.isEmpty())
				{
					Battery battery = (Battery) batterySensors.get(0);
					if (battery != null)
					{
						BatteryStatus batteryStatus = battery.getBatteryState();

						updateBatteryState(battery.getBatteryLevel(), batteryStatus);
					}
				} else
				{
					// With no battery sensor the battery fields keep their previous values, and
					// only a menu rebuild is posted.
					new Handler().post(new Runnable()
					{
						@Override
						public void run()
						{
							supportInvalidateOptionsMenu();
						}
					});
				}
			} else
			{
				// A disconnected or probe-less device resets the battery fields to 0 and null,
				// which hides the power icon.
				updateBatteryState(0, null);
				updateAFHConnectionState(state);
			}
		} else
		{
			updateBatteryState(0, null);
			updateAFHConnectionState(state);

		}
	}

	void updateMenu(Menu menu)
	{
		MenuItem powerButton = menu.findItem(R.id.action_battery);
		MenuItem connectionButton = menu.findItem(R.id.action_connection);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// A fresh action bar layout is inflated on every call, using the content root only for
		// layout parameters and not attaching to it, and icons are taken from it.
		View ll = inflater.inflate(R.layout.action_bar_layout, (ViewGroup) ((ViewGroup) this
						.findViewById(android.R.id.content)).getChildAt(0),
				false);
		powerButton.setVisible(true);
		// The battery state picks the icon: discharging uses the battery image, charging and fully
		// charged share the charge image, and backup power uses its own image without a level.
		if (mBatteryState == BatteryStatus.STATE_DISCHARGING)
		{
			ImageView iv = (ImageView) ll.findViewById(R.id.battery_image);
			iv.setImageLevel(mBatteryLevelIndex);
			powerButton.setActionView(iv);
		} else if (mBatteryState == BatteryStatus.STATE_CHARGING)
		{
			ImageView iv = (ImageView) ll.findViewById(R.id.battery_charge_image);
			iv.setImageLevel(mBatteryLevelIndex);
			powerButton.setActionView(iv);
		} else if (mBatteryState == BatteryStatus.STATE_BACKUPPOWER)
		{
			ImageView iv = (ImageView) ll.findViewById(R.id.battery_backup_image);
			powerButton.setActionView(iv);
		} else if (mBatteryState == BatteryStatus.STATE_FULLYCHARGED)
		{
			ImageView iv = (ImageView) ll.findViewById(R.id.battery_charge_image);
			iv.setImageLevel(mBatteryLevelIndex);
			powerButton.setActionView(iv);
		} else
		{
			// A null or unlisted battery state hides the power item.
			powerButton.setVisible(false);
		}
		ImageView iv2 = (ImageView) ll.findViewById(R.id.connection_image);
		// The level chooses the connection icon drawn for connected, timed out or disconnected.
		iv2.setImageLevel(mConnectionStateIndex);
		connectionButton.setActionView(iv2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar_icons_main, menu);
		// Icons are applied as soon as the menu is created, from whatever state fields are already
		// set.
		updateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs after each supportInvalidateOptionsMenu, so icons follow the latest fields written
		// by setupConnectionStateUpdate.
		updateMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case BLUETOOTH_SETTINGS:
				logTrackingMessage("[VelletiaActivity] [onActivityResult] [BLUETOOTH_SETTINGS]");
				break;
			case REQUEST_ENABLE_BT:

				// Any result other than RESULT_OK leaves sentBTEnableRequest and the adapter's
				// Bluetooth state unchanged.
				if (resultCode == RESULT_OK)
				{
					logTrackingMessage("[VelletiaActivity] [onActivityResult] [REQUEST_ENABLE_BT] [RESULT_OK]");
					if (isBridgePaired())
					{
						UHHAdapter.getInstance(this).setBluetoothState(true);
					}
					sentBTEnableRequest = false;
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onBindingStatusChange(boolean bound)
	{
		logTrackingMessage("[VelletiaActivity] [onBindingStatusChange] - Is Bound: " + bound);
		sBound = bound;
	}

	@Override
	public void onBluetoothDeviceConnectivityChange(boolean connected, String deviceName)
	{
		logTrackingMessage("[VelletiaActivity] [onBluetoothDeviceConnectivityChange] - Is connected: " + connected + " Device: " + ((deviceName != null)? deviceName : "NULL"));
		Resources res = getResources();
		String message = "";
		if (connected)
		{
			// A null deviceName is appended as the text "null".
			message = res.getString(R.string.bridge_status_connected) + deviceName;
		} else
		{
			message = res.getString(R.string.bridge_status_disconnected) + deviceName;
		}

		// Toasts only while the screen is in the foreground.
		if (uiInForeground)
		{
			// change this to a check for not still intializing
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onWiFiDirectDeviceConnectivityChange(boolean connected, String deviceName)
	{
		// Nothing for us to do here
	}

	@Override
	public void onProbeFound(Probe probe)
	{
		logTrackingMessage("[VelletiaActivity] [onBluetoothDeviceConnectivityChange] - Probe: " + ((probe != null) ? probe
								.getProbeName() : "NULL"));
		Log.i(TAG, "Probe received: " + probe.toString());
	}

	@Override
	public void onWiFiDirectDeviceFound(String devUuid, String devName, String devIface)
	{
		// Nothing for us to do here
	}

	@Override
	public void onRegister()
	{
		logTrackingMessage("[VelletiaActivity] [onRegister]");
		// Bluetooth is turned on only when a matching bridge is bonded, so devices without a
		// bridge never start a Bluetooth connection.
		if (isBridgePaired())
		{
			UHHAdapter.getInstance(this).setBluetoothState(true);
		}
	}

	// Sets the chosen probes once the server is running.
	@Override
	public void onServerStateEvent(UHHAdapter.ServerState state)
	{
		logTrackingMessage("[VelletiaActivity] [onServerStateEvent]");
		// Other server states are ignored.
		if (state == UHHAdapter.ServerState.Run)
		{
			setChosenProbes();
		}
	}

	public void setChosenProbes()
	{
		logTrackingMessage("[VelletiaActivity] [setChosenProbes]");
		AppPreferences appPreferences =
				(AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP,
						null);
		// Iterates a copy of the chosen probes held in app preferences.
		ArrayList<Probe> chosenProbes = new ArrayList<Probe>(appPreferences.getChosenProbes());
		for (Probe probe : chosenProbes)
		{
			// Probes that report isOwned() as false are skipped; own() is called only on those
			// already reporting ownership.
			if (!probe.isOwned())
				continue;
			probe.own();
		}
	}

	@Override
	public void onZeroResponse(Probe probe, boolean isErrorResponse)
	{
		// Nothing for us to do here
	}

	@Override
	public void onBluetoothStateEvent(boolean bluetoothEnabled)
	{
		// Nothing for us to do here
	}

	@Override
	public void onWiFiStateEvent(boolean wifiEnabled)
	{
		// Nothing for us to do here
	}

	@Override
	public void onInternalError()
	{
		// Nothing for us to do here
	}

	@Override
	public void onImageLoadingStatus(Probe probe, String statusMsg, int command, String imagePath, int length)
	{
		// Image loading status from the probe is not used here.
	}


	@Override
	public void onServiceExit()
	{
		logTrackingMessage("[VelletiaActivity] [onServiceExit]");
		// The toast is skipped while paused, so a service exit in the background passes silently.
		if (uiInForeground)
		{
			Toast.makeText(this, R.string.service_closed_message, Toast.LENGTH_SHORT).show();
		}
	}
}
