/*
 * Shows a full-screen blocking dialog while the app tries to attach to the preferred WiFi Direct
 * device, then reports the outcome to a listener or starts a follow-up activity. show() picks the
 * device, releases it, registers it with the branch manager and starts a retry loop. In that loop
 * connectToPairedDevice schedules a ConnectionTimertask, and the task calls connectToPairedDevice
 * again with a short or long delay. Probe callbacks lead to connected(), which stores the probe,
 * unhooks the listeners and dismisses on the UI thread. A static running flag makes a second
 * show() during an attempt close that dialog instead of starting another attempt.
 */
package com.alrevel.mobilemeter.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.AirFlowHoodConnectionActivity;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionDialog extends BlockingDialog implements UHHAdapter.APIListener, Probe.ProbeListener, BranchManager.RegisterManagerAirFlowHoodListener {

	private Context mContext;
	private Activity mActivity;
	private ConnectResultListener mConnectResultListener;
	private ArrayList<WiFiDirectDevice> mChosenWifiDevices;
	private WiFiDirectDevice mDeviceToConnectTo;
	private WindowManager.LayoutParams mLayoutParams;
	private BranchManager mRegManager;
	private View mView;
	private Intent mNextIntent;
	/**
	 * The current retry task; a run that finds it is no longer this value returns without
	 * rescheduling, so replaced or cancelled chains stop.
	 */
	private ConnectionTimertask mTimerTask = null;
	/**
	 * Set by any WiFi state event and never cleared here; once true it switches the retry delay
	 * from 1 s to 10 s.
	 */
	private boolean mGotResponse = false;
	private Timer mTimer = null;

	/**
	 * Static, so it is shared by every instance: it stays true from the first show() until the
	 * matching dismiss().
	 */
	private static boolean mRunning;
	private static final int DEVICE_SEARCH_TIME = 10 * 1000;
	private static final int DEVICE_SERVICE_RESPONSE = 1 * 1000;

	/**
	 * Cleared by DisableSettingsButton and read only in setupDialog, so it must be set before
	 * show() to take effect.
	 */
	private boolean mSettingButtonEnabled = true;


	public ConnectionDialog(Context context) {
		super(context);
		VelletiaActivity.logTrackingMessage("[ConnectionDialog] [ConnectionDialog] - Params: Context");
		constructConnectionDialog(context, null, null);
	}

	public ConnectionDialog(Context context, Intent nextIntent, BranchManager regManager) {
		super(context);
		VelletiaActivity.logTrackingMessage("[ConnectionDialog] [ConnectionDialog] - Params: Context, Intent, BranchManager");
		constructConnectionDialog(context, nextIntent, regManager);
	}

	/**
	 * The context must be an Activity, because it is cast here and later used for runOnUiThread
	 * and startActivity; the adapter listener added here is removed in dismissInternal.
	 */
	private void constructConnectionDialog(Context context, Intent nextIntent, BranchManager regManager) {
		VelletiaActivity.logTrackingMessage("[ConnectionDialog] [constructConnectionDialog]");
		mContext = context;
		mRegManager = regManager;
		mActivity = (Activity)mContext;
		mNextIntent = nextIntent;
		UHHAdapter.getInstance().addListener(this);



		// Copies the current window attributes and widens them to fill the screen; show() applies
		// them only after super.show().
		mLayoutParams = new WindowManager.LayoutParams();
		mLayoutParams.copyFrom(this.getWindow().getAttributes());
		mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		mLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
	}

	public void registerListener(ConnectResultListener listener) {
		VelletiaActivity.logTrackingMessage("[ConnectionDialog] [registerListener]");
		mConnectResultListener = listener;
	}

	/**
	 * Connects to Air Flow Hood
	 * @param timertaskDeplayMs Delay in Milliseconds
	 */
	private void connectToPairedDevice(int timertaskDeplayMs){
		VelletiaActivity.logTrackingMessage("[ConnectionDialog] [connectToPairedDevice]");
		// The old task and timer are dropped before new ones are made, so only one retry chain is
		// ever scheduled.
		if(mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		mTimerTask = new ConnectionTimertask();
		if(mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();

		// A one-shot schedule; the task calls back into this method, which makes the retries
		// repeat until the task is replaced or cleared.
		mTimer.schedule(mTimerTask, timertaskDeplayMs);

		// Each attempt turns Bluetooth off, claims the device and only then turns WiFi on.
		UHHAdapter.getInstance().setBluetoothState(false);
		mDeviceToConnectTo.own();
		UHHAdapter.getInstance().setWiFiState(true);
	}

	/**
	 * Runs on the Timer thread, so the text change is posted with runOnUiThread.
	 */
	public class ConnectionTimertask extends TimerTask{
		@Override
		public void run() {
			VelletiaActivity.logTrackingMessage("[ConnectionDialog] [ConnectionTimertask]");
			if(mTimerTask != this) {
				return;
			}
			// Before any WiFi event each retry comes 1000 ms after the last; after one arrives,
			// the text changes to the retry message and retries wait 10000 ms.
			if(mGotResponse) {
				mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							TextView dialogText = (TextView) mView.findViewById(R.id.dialog_text);
							String message = mActivity.getString(R.string.load_trunks_connection_dialog_retry_connection_message);
							dialogText.setText(message);
						}
					});
				connectToPairedDevice(DEVICE_SEARCH_TIME);
			} else {
				connectToPairedDevice(DEVICE_SERVICE_RESPONSE);
			}
		}
	}

	@Override
	public void onWiFiDirectDeviceFound(String string, String string2, String handle) {
	}

	@Override
	public void onWiFiDirectDeviceConnectivityChange(boolean connected, String name) {
	}

	@Override
	public void onBluetoothDeviceConnectivityChange(boolean connected,
			String name) {
	}

	/**
	 * Sets Disable Settings Button Flag
	 */
    public void DisableSettingsButton(){
	   // Only affects a dialog that has not been shown yet, as the button is set up inside show().
	   VelletiaActivity.logTrackingMessage("[ConnectionDialog] [DisableSettingsButton]");
	   mSettingButtonEnabled=false;
    }

	@Override
	public void show() {
		VelletiaActivity.logTrackingMessage("[ConnectionDialog] [show]");
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The first show() starts an attempt; a show() while one is running goes to the else
		// branch below.
		if(!mRunning) {
			mRunning = true;
			mChosenWifiDevices = UHHAdapter.getInstance().getWiFiDirectDevices();
			mDeviceToConnectTo = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();

			if(mDeviceToConnectTo != null) {
				// The preferred device is unhooked and released here, and connectToPairedDevice
				// claims it again with own().
				mDeviceToConnectTo.unregisterListener();
				mDeviceToConnectTo.release();
			}
			// With an empty device list or no preferred device, the user is sent to the connection
			// activity and the dialog closes.
			if(mChosenWifiDevices.size() > 0 && mDeviceToConnectTo!= null) {
				if(mRegManager != null) {
					mRegManager.registerWiFiDevice(mDeviceToConnectTo);
				}
				// Already connected: dismiss() right away, which reports true to the listener or
				// starts the next intent.
				if(mDeviceToConnectTo.getConnected()) {
					dismiss();
				} else {
					Probe probe = mDeviceToConnectTo.getWiFiDeviceProbe();
					if(probe != null) {
						probe.addListener(this);
					}

					setupDialog();
					// The first retry fires after 1000 ms.
					connectToPairedDevice(DEVICE_SERVICE_RESPONSE);

					super.show();
					super.getWindow().setAttributes(mLayoutParams);
				}
			} else{
				Intent connectionIntent = new Intent(getContext(), AirFlowHoodConnectionActivity.class);
				mActivity.startActivity(connectionIntent);
				dismiss();
			}
		} else {
			// Only this instance is unhooked and closed; the running flag and the other attempt
			// are left as they are.
			dismissInternal();
			super.dismiss();
		}
	}



	/**
	 * Stops the retry chain and unhooks this dialog from the probe and the adapter, without
	 * closing the window or changing the running flag; connected() calls it before it posts the
	 * real dismiss.
	 */
	public void dismissInternal()
	{
		VelletiaActivity.logTrackingMessage("[ConnectionDialog] [dismissInternal]");

		if(mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if(mDeviceToConnectTo != null && mDeviceToConnectTo.getWiFiDeviceProbe() != null) {
			mDeviceToConnectTo.getWiFiDeviceProbe().removeListener(this);
		}

		UHHAdapter.getInstance().removeListener(this);
	}

	@Override
	public void dismiss() {
		VelletiaActivity.logTrackingMessage("[ConnectionDialog] [dismiss]");
		dismissInternal();

		// Only the first dismiss of an attempt reports a result; later calls just close the
		// window.
		if(mRunning) {
			mRunning = false;

			if(mDeviceToConnectTo != null) {
				// A failed attempt switches WiFi off again.
				if(!mDeviceToConnectTo.getConnected()) {
					UHHAdapter.getInstance().setWiFiState(false);
				}
				if(mConnectResultListener != null) {
					if(mRegManager != null) {
						// Every register reading is reset to 0.0 before the listener learns the
						// result.
						List<Register> regs = mRegManager.getRegisterList();
						for(Register reg : regs) {
							reg.setCurrentReading(0.0);
						}
					}
					mConnectResultListener.connectResult(mDeviceToConnectTo.getConnected());
				} else if (mNextIntent != null) {
					mActivity.startActivity(mNextIntent);
				}
			} else if(mConnectResultListener != null) {
				mConnectResultListener.connectResult(false);
			}
		}
		super.dismiss();
	}

	@SuppressLint("StringFormatInvalid")
	private void setupDialog(){

		super.setTitle("");
		VelletiaActivity.logTrackingMessage("[ConnectionDialog] [setupDialog]");
		String handle = mDeviceToConnectTo.getWiFiDeviceHandle();
		// The device handle is formatted into the connecting message.
		String connectingMessage = mActivity.getString(R.string.load_trunks_connection_dialog_connecting_message, handle);

		mView = setLayout(R.layout.connection_dialog_layout);

		TextView btnMessage = (TextView)mView.findViewById(R.id.dialog_text);
		btnMessage.setText(connectingMessage);

		Button altButton = (Button)mView.findViewById(R.id.dialog_button2);
		if (mSettingButtonEnabled)
		{
			altButton.setVisibility(View.VISIBLE);
			altButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UHHAdapter.getInstance().setWiFiState(false);
					Intent connectionIntent = new Intent(ConnectionDialog.this.getContext(),
							AirFlowHoodConnectionActivity.class);
					mActivity.startActivity(connectionIntent);

					// Clearing the listener means dismiss() sends no connectResult once the user
					// opens the connection screen.
					mConnectResultListener = null;
					dismiss();
				}
			});
		}
		else
		{
			altButton.setVisibility(View.GONE);
		}

		Button closeButton =  (Button)mView.findViewById(R.id.dialog_button1);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UHHAdapter.getInstance().setWiFiState(false);
				// The cancel notice comes before dismiss(), which then also sends connectResult.
				if(mConnectResultListener != null) {
					mConnectResultListener.canceledConnectionDialog(true);
				}
				dismiss();
			}
		});

		altButton.setText(mActivity.getString(R.string.load_trunks_connection_dialog_connect_to_alt_button_text));
		closeButton.setText(mActivity.getString(R.string.cancel));
	}

	/**
	 * connectResult gets whether the device ended up connected; canceledConnectionDialog is called
	 * with true when the user presses cancel.
	 */
	public interface ConnectResultListener {
		public void connectResult(boolean paired);
		public void canceledConnectionDialog(boolean isCanceled);
	}

	private void connected(Probe p) {
		if(p != null) {
			VelletiaActivity.logTrackingMessage("[ConnectionDialog] [connected] - Probe: " + (p != null ? p.getProbeName() : "NULL"));
		} else {
			VelletiaActivity.logTrackingMessage("[ConnectionDialog] [connected] - Probe: NULL");
		}

		// Only a present probe ends the attempt; any other probe is logged and ignored.
		if(p != null && p.isPresent()) {
			mTimer.cancel();
			UHHAdapter.getInstance().putProbe(p);
			((AppPreferences)PreferenceManager.getPreferences(PreferenceTypes.APP, null)).addChosenProbe(p);
			PreferenceManager.addProbePreference(p);

			// Falls back to the singleton when no branch manager was passed in.
			if(mRegManager == null) {
				mRegManager = BranchManager.getInstance();
			}

			if(mRegManager != null) {
				mRegManager.registerWiFiDevice(mDeviceToConnectTo);
			}

			// Listeners are removed before the checks below, so later probe events cannot enter
			// this method again for this dialog.
			dismissInternal();

			// A negative result from isNewFWVersion marks an update as available; zero or positive
			// clears the mark.
			if(FirmwareUpdateUtil.isNewFWVersion(mContext, p) < 0) {
				p.setUpdateAvailable(true);
			} else {
				p.setUpdateAvailable(false);
			}

			p.setQueryingMode(true);

			((Activity)mContext).runOnUiThread(new Runnable(){

				@Override
				public void run() {
					dismiss();
				}});
		}
	}

	@Override
	public void onServerStateEvent(UHHAdapter.ServerState state) {
	}

	@Override
	public void onWiFiStateEvent(boolean connected) {
		VelletiaActivity.logTrackingMessage("[ConnectionDialog] [onWiFiStateEvent] - Connected: " + connected);
		// Any WiFi state event counts as a response, whether it reports connected or not.
		mGotResponse = true;
	}

	@Override
	public void onServiceExit() {
	}

	@Override
	public void onBluetoothStateEvent(boolean enabled) {
	}

	@Override
	public void onImageLoadingStatus(Probe probe, String localImageURL,
			int currentNum, String totalNum, int remainingNum) {
	}

	@Override
	public void onBindingStatusChange(boolean error) {
	}

	@Override
	public void onProbeFound(Probe p) {
		if(p != null) {
			VelletiaActivity.logTrackingMessage("[ConnectionDialog] [onProbeFound] - Probe: " + (p != null ? p.getProbeName() : "NULL"));
		} else {
			VelletiaActivity.logTrackingMessage("[ConnectionDialog] [onProbeFound] - Probe: NULL");
		}

		// Every found probe is forwarded; connected() decides by isPresent().
		connected(p);
	}

	@Override
	public void onZeroResponse(Probe probe, boolean error) {

	}

	@Override
	public void onInfoChange(Probe p) {

		if(p != null) {
			VelletiaActivity.logTrackingMessage("[ConnectionDialog] [onInfoChange] - Probe: " + p.getProbeName() + " Is Initialized: " + p.isInitialized());
		} else {
			VelletiaActivity.logTrackingMessage("[ConnectionDialog] [onInfoChange] - Probe: NULL");
		}

		// Only an initialized probe is handed to connected(); other info changes are just logged.
		if(p != null && p.isInitialized()) {
			connected(p);
		}

	}

	@Override
	public void onRegister() {

	}

	@Override
	public void flowUpdateValue(double newValue, String units) {

	}

	@Override
	public void capStateChanged(boolean capOn, boolean error) {

	}

	@Override
	public void deviceStatusUpdate(WiFiDirectDevice wifiDevice) {

	}

	@Override
	public void onInternalError() {

	}

	@Override
	public void onUnsolicitedEvent(Probe probe, String local_event, String status) {

	}

	@Override
	public void onTimeout(Probe probe) {

	}

	@Override
	public void onDataChange(Sensor dataSensor) {

	}
}
