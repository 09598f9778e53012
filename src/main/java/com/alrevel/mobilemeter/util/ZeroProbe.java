/*
 * Runs the zeroing of a probe's pressure sensor through a ZeroProbeDialog. zero() shows the
 * dialog, then either wires up the probe at once (preferred Wi-Fi Direct device connected, or a
 * replay running) or opens a ConnectionDialog whose connectResult later calls setupConnection or
 * shows an error. While wired up, flowUpdateValue keeps mPressureReading current and turns the
 * flow status good or high, which enables or disables the zero button. A tap sends the zero
 * command only if that reading is in range, and onZeroResponse shows the outcome with an OK button
 * that closes the dialog and calls onZeroFinish. A lost connection forces the reading to infinity,
 * drops all registrations and asks for a new connection.
 */
package com.alrevel.mobilemeter.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;

/**
 * ZeroProbe Behavior
 * Shows a ZeroProbeDialog, makes sure the preferred probe is connected (or a replay is running),
 * watches the flow reading and sends the zero command when the user taps the zero button.
 * When the zero completes, the result is displayed and the listener is notified once the dialog is closed.
 */
public class ZeroProbe implements UHHAdapter.APIListener, BranchManager.RegisterManagerAirFlowHoodListener,
        Probe.ProbeListener, ConnectionDialog.ConnectResultListener {
    /**
     * Open bounds for an acceptable flow reading: zeroing needs -4000 < reading < 4000. For
     * example, 3999.5 passes and 4000.5 is rejected.
     */
    private static final double PRESSURE_RANGE_HIGH = 4000.000;
    private static final double PRESSURE_RANGE_LOW = -4000.000;
    private BranchManager mRegManager;
    private UHHAdapter mUhhAdapter;
    private ZeroProbeDialog mZeroProbeDialog;
    private zeroFinishObserver mZeroFinishListener;
    private WiFiDirectDevice mPreferredWiFiDirectDevice;
    private String mProbeHandle;
    /**
     * Last flow value accepted by flowUpdateValue and checked by the zero button. It starts at -1,
     * which is inside the range, so a tap before the first reading passes the check. It is set to
     * positive infinity on disconnect so that any tap fails the check.
     */
    private double mPressureReading;
    private Context mContext;
    /**
     * Set true once a zero response arrives. From then on flowUpdateValue ignores readings, so the
     * status shown with the result no longer changes. It is only reset here in the constructor.
     */
    private boolean mIsFinishedZeroing;

    // constructor
    // -------------------------------------------------------------------------------------------------------------------------------------------------
    public ZeroProbe(BranchManager regManager, Context context, zeroFinishObserver listener) {
        VelletiaActivity.logTrackingMessage("[ZeroProbe] [ZeroProbe]");
        this.mPressureReading = -1;
        this.mZeroFinishListener = null;
        this.mIsFinishedZeroing = false; // reset zeroing
        this.mRegManager = regManager;

        // A null manager falls back to the shared BranchManager instance, so later calls never see
        // a null mRegManager.
        if (mRegManager == null) {
            mRegManager = BranchManager.getInstance();
        }

        this.mContext = context;
        this.mUhhAdapter = UHHAdapter.getInstance();
        // The preferred device is read only here. checkConnection and onInfoChange test the
        // connected state of this same object for the whole life of the instance.
        this.mPreferredWiFiDirectDevice = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();
        this.mZeroFinishListener = listener;
    }

    // interface definition for callbacks to be invoked by ZeroProbe
    // -------------------------------------------------------------------------------------------------------------------------------------------------
    public interface zeroFinishObserver {
        /**
         * Called when zero probe finishes
         */
        void onZeroFinish();
    }

    // instance methods
    // -------------------------------------------------------------------------------------------------------------------------------------------------
    public void zero() {
        VelletiaActivity.logTrackingMessage("[ZeroProbe] [zero]");

        // A dialog left from an earlier run means this object may still be registered with the
        // manager, adapter and probe. Removing it first means setupConnection starts unregistered.
        // The earlier dialog itself is not dismissed here.
        if (mZeroProbeDialog != null) {
            unregisterListeners();
        }

        mZeroProbeDialog = new ZeroProbeDialog(mContext);
        mZeroProbeDialog.show();
        // The dialog must exist before this call, because both setupConnection and the connection
        // path work on mZeroProbeDialog.
        checkConnection();
    }

    private void checkConnection() {
        VelletiaActivity.logTrackingMessage("[ZeroProbe] [checkConnection]");

        // Replay mode counts as connected even when no preferred device is known.
        if ((mPreferredWiFiDirectDevice != null && mPreferredWiFiDirectDevice.getConnected())
                || mRegManager.getIsInReplay()) {
            setupConnection();
        }
        else {
            // Registrations are dropped before asking for a connection. The Runnable casts
            // mContext to Activity, so a non-Activity context fails here with ClassCastException.
            // The outcome comes back through connectResult.
            unregisterListeners();
            ((Activity) mContext).runOnUiThread(new runConnectionDialog(mContext, this));
        }
    }

    private void setupConnection() {
        VelletiaActivity.logTrackingMessage("[ZeroProbe] [setupConnection]");
        // Starts with the flow shown as good, which enables the zero button before any reading has
        // arrived.
        mZeroProbeDialog.setFlowStatusButton(false);
        mZeroProbeDialog.setOnCancelListener(
                new ZeroOnCancelListener());
        mRegManager.registerWiFiDevice(mPreferredWiFiDirectDevice);
        mRegManager.addFlowReadingListener(this);
        // The cached handle is where the zero command is later sent, in ZeroOnClickListener.
        mProbeHandle = mRegManager.getProbeHandle();
        Probe probe = mUhhAdapter.getProbe(mProbeHandle);
        probe.subscribeToType(this, "VolumeAirFlow");
        probe.addListener(this);
        // Querying starts only after the flow and probe listeners are attached, so the first
        // readings have somewhere to go.
        mRegManager.startQueryingProbe(true);

        // Initialize for zeroing
        mZeroProbeDialog.setZeroButtonVisibility(View.VISIBLE);
        mZeroProbeDialog.setZeroButtonText(mContext.getString(R.string.zero_dialog_zero_btn));
        mZeroProbeDialog.setMessage(mContext.getString(R.string.zero_dialog_zero_instructions));
        mZeroProbeDialog.setZeroButtonOnClickListener(new ZeroOnClickListener(this));
        // Clears any long-click handler so that only a plain tap starts zeroing.
        mZeroProbeDialog.setZeroButtonOnLongClickListener(null);
    }

    private void errorMessage(String message) {
        VelletiaActivity.logTrackingMessage("[ZeroProbe] [errorMessage] - Error Message: " +
                (message != null ? message : "NULL"));
        // The zero button is reused as an OK button whose tap closes the whole zeroing and
        // notifies the observer.
        mZeroProbeDialog.setZeroButtonVisibility(View.VISIBLE);
        mZeroProbeDialog.setZeroButtonText(mContext.getString(R.string.ok));
        mZeroProbeDialog.setMessage(message);
        mZeroProbeDialog.setZeroButtonOnClickListener(new FinishOnClickListener());
    }

    private void closeZeroProbe() {
        VelletiaActivity.logTrackingMessage("[ZeroProbe] [closeZeroProbe]");
        // Unregisters before dismissing and before notifying, so no readings or probe events reach
        // this object once the observer has been told zeroing ended.
        unregisterListeners();
        mZeroProbeDialog.dismiss();

        if (mZeroFinishListener != null) {
            mZeroFinishListener.onZeroFinish();
        }
    }
    // ------------------------------------------------------------------------------------------------------------------------------------------------

    private void unregisterListeners() {
        // The handle is read again from the manager rather than taken from mProbeHandle. A missing
        // probe skips only the probe-level removals. Removing from the adapter undoes the
        // addListener made when zero is tapped.
        VelletiaActivity.logTrackingMessage("[ZeroProbe] [unregisterListeners]");
        mRegManager.removeFlowReadingListener(this);
        mUhhAdapter.removeListener(this);
        mProbeHandle = mRegManager.getProbeHandle();
        Probe probe = mUhhAdapter.getProbe(mProbeHandle);
        if (probe != null) {
            probe.unsubscribeToType(this, "VolumeAirFlow");
            probe.removeListener(this);
        }
    }

    // private classes
    // -------------------------------------------------------------------------------------------------------------------------------------------------
    private class runConnectionDialog implements Runnable {
        Context mContext;
        ZeroProbe mConnectionDialogZeroProbeInstance;

        runConnectionDialog(Context context, ZeroProbe zeroProbe) {
            VelletiaActivity.logTrackingMessage("[ZeroProbe] [canceledConnectionDialog]");
            mContext = context;
            mConnectionDialogZeroProbeInstance = zeroProbe;
        }

        @Override
        public void run() {
            VelletiaActivity.logTrackingMessage("[ZeroProbe] [canceledConnectionDialog] [Running]");
            ConnectionDialog connectionDialog = new ConnectionDialog(mContext, null, mRegManager);
            connectionDialog.registerListener(mConnectionDialogZeroProbeInstance);
            connectionDialog.show();
        }
    }

    private class ZeroOnClickListener implements View.OnClickListener {
        ZeroProbe mOnClickZeroProbeInstance;

        public ZeroOnClickListener(ZeroProbe zeroProbe) {
            VelletiaActivity.logTrackingMessage("[ZeroProbe] [ZeroOnClickListener]");
            mOnClickZeroProbeInstance = zeroProbe;
        }

        @Override
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[ZeroProbe] [ZeroOnClickListener] [onClick]");
            // The negated open-interval test sends NaN and infinity down the out-of-range path
            // too. For example, a reading of -4200 shows the out-of-range message instead of
            // zeroing.
            if (!(mPressureReading < PRESSURE_RANGE_HIGH &&
                    mPressureReading > PRESSURE_RANGE_LOW)) {
                mZeroProbeDialog.setZeroButtonVisibility(View.VISIBLE);
                mZeroProbeDialog.setMessage(mContext.getString(R.string.zero_dialog_zero_flow_out_of_range_message));
                // The button now restarts the whole procedure rather than retrying in place.
                mZeroProbeDialog.setZeroButtonOnClickListener(new HighFlowOnClickListener(mOnClickZeroProbeInstance));
            }
            else {
                // The adapter listener is added only when a zero command is sent, so
                // onZeroResponse is expected only after this point.
                mUhhAdapter.addListener(mOnClickZeroProbeInstance);
                mUhhAdapter.zeroPressureSensor(mProbeHandle);
                mZeroProbeDialog.setProgressVisibility(View.VISIBLE);
                // Hides the buttons and message while the progress area shows, so the user cannot
                // tap zero twice.
                mZeroProbeDialog.setMainLayoutVisibility(View.GONE);
                mZeroProbeDialog.setMessage(""); // Also resets the message area.
                mZeroProbeDialog.setProgressStatusText(mContext.getString(R.string.zero_dialog_getting_zeroing));
            }
        }
    }

    private class HighFlowOnClickListener implements View.OnClickListener {
        ZeroProbe mHighFlowZeroProbeInstance;

        public HighFlowOnClickListener(ZeroProbe zeroProbe) {
            VelletiaActivity.logTrackingMessage("[ZeroProbe] [HighFlowOnClickListener]");
            mHighFlowZeroProbeInstance = zeroProbe;
        }

        @Override
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[ZeroProbe] [HighFlowOnClickListener] [onClick]");
            // Closing notifies the observer through onZeroFinish before zero() builds a fresh
            // dialog and checks the connection again, so the observer sees a finish even though
            // zeroing restarts.
            closeZeroProbe();
            zero();
        }
    }

    private class FinishOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[ZeroProbe] [FinishOnClickListener] [onClick]");
            closeZeroProbe();
        }
    }

    private class ZeroOnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling only unregisters and notifies. Android cancels by dismissing the dialog,
            // so no dismiss call is needed here.
            VelletiaActivity.logTrackingMessage("[ZeroProbe] [ZeroOnCancelListener] [onCancel]");
            unregisterListeners();

            if (mZeroFinishListener != null) {
                mZeroFinishListener.onZeroFinish();
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void flowUpdateValue(double flowValue, String responseErrorCode) {
        VelletiaActivity.logTrackingMessage("[ZeroProbe] [flowUpdateValue] - Value: " + flowValue +
                " Error: " + (responseErrorCode != null ? responseErrorCode : "NULL"));

        // Readings are ignored after a zero response and whenever the error code equals "OVER" in
        // any letter case. In those cases neither mPressureReading nor the status changes. For
        // example, a value of 4100 with no error code stores 4100 and shows high flow, which
        // disables the zero button.
        if (!mIsFinishedZeroing && !"OVER".equalsIgnoreCase(responseErrorCode)) {
            mPressureReading = flowValue;
            if ((flowValue < PRESSURE_RANGE_LOW || flowValue > PRESSURE_RANGE_HIGH)) {
                mZeroProbeDialog.setFlowStatusButton(true); // flow out of range
            }
            else {
                mZeroProbeDialog.setFlowStatusButton(false); // flow good
            }
        }
    }
    // ------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void connectResult(boolean connected) {
        VelletiaActivity.logTrackingMessage("[ZeroProbe] [connectResult] - Is Connected: " + connected);
        // A failed connection leaves the dialog showing an error with an OK button that closes
        // everything.
        if (!connected) {
            errorMessage(this.mContext.getString(R.string.zero_dialog_probe_disconnected));
        }
        else { // connection built
            // A successful connection wires up the probe exactly as an already-connected device
            // would in checkConnection.
            setupConnection();
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------------

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void capStateChanged(boolean showTCap, boolean showVPCap) { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onUnsolicitedEvent(Probe probe, String event, String value) { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onBluetoothDeviceConnectivityChange(boolean connected, String deviceName) { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onBluetoothStateEvent(boolean enabled) { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onBindingStatusChange(boolean bound) { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onDataChange(Sensor event) { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onImageLoadingStatus(Probe probe, String status, int progress, String message, int code) { /* NO OP */ }

    /**
     * Runs only when a preferred device exists and reports not connected. The infinite reading
     * makes any tap fail the range check, the high-flow status disables the zero button, and a new
     * ConnectionDialog asks for a reconnect that leads back to setupConnection.
     */
    @Override
    public void onInfoChange(Probe probe) {
        VelletiaActivity.logTrackingMessage(
                "[ZeroProbe] [onInfoChange] - Probe: " + (probe != null ? probe.getProbeName() : "NULL"));

        // connection dropped: block zeroing and ask for a new connection
        if (mPreferredWiFiDirectDevice != null && !mPreferredWiFiDirectDevice.getConnected()) {
            mPressureReading = Double.POSITIVE_INFINITY;
            unregisterListeners();
            mZeroProbeDialog.setFlowStatusButton(true); // flow out of range
            ((Activity) mContext).runOnUiThread(new runConnectionDialog(mContext, this));
        }
    }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onInternalError() { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onProbeFound(Probe probe) { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onRegister() { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onServerStateEvent(UHHAdapter.ServerState state) { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onServiceExit() { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onTimeout(Probe probe) { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onWiFiDirectDeviceConnectivityChange(boolean connected, String deviceName) { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onWiFiDirectDeviceFound(String deviceName, String deviceAddress, String deviceInfo) { /* NO OP */ }

    // ABSTRACT METHOD -- NOT IMPLEMENTED IN THIS CLASS
    @Override
    public void onWiFiStateEvent(boolean enabled) { /* NO OP */ }

    // ------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onZeroResponse(Probe probe, boolean wasSuccessful) {
        VelletiaActivity.logTrackingMessage("[ZeroProbe] [onZeroResponse] - Probe: " +
                (probe != null ? probe.getProbeName() : "NULL") + " Was Successful: "
                + wasSuccessful);
        // Both outcomes end the same way: the progress area is hidden, the main layout returns,
        // and the zero button becomes an OK button that closes. The flow status is hidden because
        // readings are no longer tracked.
        mZeroProbeDialog.setProgressVisibility(View.GONE);
        mZeroProbeDialog.setMainLayoutVisibility(View.VISIBLE);
        mZeroProbeDialog.setZeroButtonVisibility(View.VISIBLE);
        mZeroProbeDialog.setZeroButtonText(mContext.getString(R.string.ok));
        mZeroProbeDialog.setZeroButtonOnLongClickListener(null);
        mZeroProbeDialog.setZeroButtonOnClickListener(new FinishOnClickListener());
        mZeroProbeDialog.setFlowStatusVisibility(View.GONE);
        // Freezes flowUpdateValue so that late readings cannot re-enable or restyle the controls
        // shown with the result.
        mIsFinishedZeroing = true;

        if (wasSuccessful) {
            mZeroProbeDialog.setMessage(
                    mContext.getString(R.string.zero_dialog_zero_success));
        }
        else {
            mZeroProbeDialog.setMessage(
                    mContext.getString(R.string.zero_dialog_zero_fail));
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void deviceStatusUpdate(WiFiDirectDevice device) {
        VelletiaActivity.logTrackingMessage("[ZeroProbe] [deviceStatusUpdate] - Device: " +
                (device != null ? device.getWiFiDeviceName() : "NULL"));
        // Reacts like onInfoChange, but tests the device passed in rather than the preferred
        // device. A null device, or one that is still connected, changes nothing.
        if (device != null && !device.getConnected()) {
            mPressureReading = Double.POSITIVE_INFINITY;
            unregisterListeners();
            mZeroProbeDialog.setFlowStatusButton(true); // flow out of range
            ((Activity) mContext).runOnUiThread(new runConnectionDialog(mContext, this));
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void canceledConnectionDialog(boolean cancelled) { /* NO OP */ }
}
