package com.alrevel.uhhinterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.alrevel.uhhdebugglog.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class UHHAdapter extends ServiceTransceiver implements Closeable {
    public static final String TAG = "UHHAdapter";

    private static final String UHMLIB_CONNECT = "com.alrevel.UHHService.CONNECT_TO_SERVICE";
    private static final String UHMLIB_PACKAGE = "com.alrevel.UHHService";
    private static final String UHMLIB_SERVICE = "com.alrevel.UHHService.UHHService";

    static public String oemString = "";

    /**
     * Binding status last reported to listeners; compared with isBound() on each RUNNING
     * broadcast.
     */
    private boolean currentBindingStatus = false;

    @Override
    public void onBroadcastReceived(Context context, Intent intent) {

        String action = intent.getAction();
        Log.i("UHHAdapter","Broadcast received " + action);

        // notify client if the binding is ready or if the service has been exited
        ArrayList<APIListener> appListeners = getListenerList();
        if (action.equals("com.alrevel.uhmlib.uhmlibservice.internal.intent.server.RUNNING")) {
            if(!isBound())
                checkBindings();
            boolean oldStatus = currentBindingStatus;
            currentBindingStatus = isBound();
            // Listeners, registration, the remembered discovery mode and the ownership claims are
            // only sent when the binding status actually flips, so repeated RUNNING broadcasts
            // while the status is unchanged cause no duplicate callbacks or messages.
            if(oldStatus != currentBindingStatus) {
                for (APIListener listener : appListeners)
                    listener.onBindingStatusChange(currentBindingStatus);
                // Registration goes first, then the discovery mode last set through
                // setDiscoveryMode, then one ownership claim per probe this client already owns.
                register();
                setDiscoveryMode(mDiscoverMode);
                for (Probe probe: getOwnedProbes()) {
                    ownProbes(new String[]{probe.getHandle()});
                }
            }
        }
        else if (action.equals("com.alrevel.uhmlib.uhmlibservice.internal.intent.REGISTERED")) {
            mRegistered = true;
            for (APIListener listener : appListeners)
                listener.onRegister();
        }
        else if (action.equals("com.alrevel.uhmlib.uhmlibservice.internal.intent.INTERNALERROR")) {
            for (APIListener listener : appListeners)
                listener.onInternalError();
        }
        else if (action.equals("com.alrevel.uhmlib.uhmlibservice.internal.intent.server.EXIT")) {
            for (APIListener listener : appListeners)
                listener.onServiceExit();
        }
        else if (action.equals("com.alrevel.uhmlib.uhmlibservice.internal.intent.NOBLUETOOTH")) {

            Log.i("UHHAdapter","In Broadcast receiver uhmLib_intent_noBluetooth");

            for (APIListener listener : appListeners)
                listener.onBluetoothStateEvent(false);

            btConnected = false;
        }
        else if (action.equals("com.alrevel.uhmlib.uhmlibservice.internal.intent.NOWIFI")) {

            Log.i("UHHAdapter","In Broadcast receiver UHMLIB_INTENT_NOWIFI");

            for (APIListener listener : appListeners)
                listener.onWiFiStateEvent(false);

            btConnected = false;
        }

    }

    /**
     * The declaration order is part of the message format: message 100 picks a state by index into
     * values(), so reordering or inserting constants changes which state listeners receive.
     */
    public enum ServerState {None, Pause, Uninitialize, Initialize, Run, Discover, DiscoverRun, Exit, Error};
    public interface APIListener {
        void onZeroResponse(Probe probe, boolean b);
        void onProbeFound(Probe probe);
        void onImageLoadingStatus(Probe probe, String loaderState, int imagePercentage, String errorType, int errorCode);
        void onRegister();
        void onInternalError();
        void onServiceExit();
        void onServerStateEvent(ServerState state);
        void onBluetoothDeviceConnectivityChange(boolean connected,String deviceHandle);
        void onBluetoothStateEvent(boolean on);
        void onWiFiStateEvent(boolean on);
        void onWiFiDirectDeviceConnectivityChange(boolean connected,String deviceHandle);
        void onWiFiDirectDeviceFound(String deviceName,String wifiDeviceHandle,String wifiDeviceMACAddress);
        void onBindingStatusChange(boolean bound);
    }

    protected UHHAdapter () {

    }

    public String getAdapterPrefix() {
        return ADAPTER_PREFIX;
    }

    private static final String[] CLIENT_INTENT_FILTERS = {
            "com.alrevel.uhmlib.uhmlibservice.internal.intent.REGISTERED",
            "com.alrevel.uhmlib.uhmlibservice.internal.intent.NOBLUETOOTH",
            "com.alrevel.uhmlib.uhmlibservice.internal.intent.NOWIFI",
            "com.alrevel.uhmlib.uhmlibservice.internal.intent.INTERNALERROR",
            "com.alrevel.uhmlib.uhmlibservice.internal.intent.server.RUNNING",
            "com.alrevel.uhmlib.uhmlibservice.internal.intent.server.EXIT",
            "com.alrevel.uhmlib.uhmlibservice.internal.intent.NEWPROBEFOUND",
            "com.alrevel.uhmlib.uhmlibservice.internal.intent.PROBESTATECHANGE"
    };

    private static final ServiceInfo mInfo = new ServiceInfo(
            UHMLIB_PACKAGE,
            UHMLIB_SERVICE,
            UHMLIB_CONNECT,
            CLIENT_INTENT_FILTERS
    );


    /**
     * Created lazily by getInstance(Activity) and replaced outright by forceNewInstance.
     */
    protected static UHHAdapter mSingletonEnforcer = null;

    /**
     * A null activity never creates the instance, so this returns null until some call has passed
     * a non-null activity.
     */
    public static UHHAdapter getInstance(Activity activity) {
        if(mSingletonEnforcer == null
                && activity != null)
            mSingletonEnforcer = new UHHAdapter(activity);
        return mSingletonEnforcer;
    }

    public static UHHAdapter getInstance() {
        return getInstance(null);
    }

    /**
     * The previous instance is dropped without calling destroy().
     */
    public static void forceNewInstance(Activity activity) {
        mSingletonEnforcer = new UHHAdapter(activity);
    }

    private boolean mDiscoverMode = false;
    private boolean mRegistered = false;
    private ArrayList<APIListener> mListeners = new ArrayList<>();
    protected HashMap<String, Probe> mProbes = new HashMap<>();
    protected boolean btConnected = false;
    protected String ADAPTER_PREFIX = "UHH";
    private ArrayList<WiFiDirectDevice> mWiFiDirectDevices = new ArrayList<>();

    private UHHAdapter(Activity activity) {
        super(activity, mInfo);
    }

    /**
     * oemString is read when the message is built, so it must be set before calling register();
     * the RUNNING broadcast handler re-sends this too.
     */
    public void register() {
        Bundle b = new Bundle();
        b.putString("OEMStringIndex", oemString);
        sendMessage(UHHMessages.MSG_CLIENT_REGISTER, b);
    }

    public void unregister() {
        sendMessage(UHHMessages.MSG_CLIENT_UNREGISTER, null);
    }

    public void resetWiFiDevices() {
        sendMessage(UHHMessages.MSG_CLIENT_RESETWIFIDEVICES, null);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public boolean isRegistered() {
        return mRegistered;
    }

    /*

        Probe and other convenience methods and ONLY the convenience methods (inputs, persistence, and UI state data)
        should interact directly with Messages, everything else should use the convenience methods.

     */

    /**
     * Handle messages sent from the UHMLib service to this client.
     * @param msg
     */
    @Override
    public void onMessageReceived(Message msg) {
        // "ProbeDeviceHandle" is read for every message; it is null for messages that carry no
        // probe.
        Bundle bundle = msg.getData();

        String probeHandle = bundle.getString("ProbeDeviceHandle");

        // Only NullPointerException is caught, so a message for an unknown probe handle or a
        // missing bundle field is logged without reaching the caller. NumberFormatException from
        // parseInt and an out-of-range state index are not caught.
        try {
            ArrayList<APIListener> listeners = getListenerList();
            switch(msg.what) {
                case UHHMessages.MSG_CLIENT_GETPROBES:
                case UHHMessages.MSG_CLIENT_ENUMEBTDEVICES:
                    // nothing to do for these messages
                    break;
                case UHHMessages.MSG_CLIENT_PROBEVALUE:
                    // probe data is applied on the UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            justUpdateIt(probeHandle, bundle);
                        }
                    });
                    break;
                case UHHMessages.MSG_SERVER_NEWPROBEFOUND:
                    handleProbeInfoUpdate(probeHandle, bundle);
                    break;
                case UHHMessages.MSG_SERVER_STATECHANGE:
                    // The "StateChange" string is an ordinal into ServerState; for example "4"
                    // gives Run.
                    ServerState s = ServerState.values()[Integer.parseInt(bundle.getString("StateChange"))];
                    for (APIListener listener : listeners)
                        listener.onServerStateEvent(s);
                    break;
                case UHHMessages.MSG_SERVER_PROBEEVENT:
                    // Looked up without locking mProbes; an unknown handle throws
                    // NullPointerException, which is caught below.
                    mProbes.get(probeHandle).handleUnsolicitedEvent(bundle);
                    break;
                case UHHMessages.MSG_SERVER_PROBEINFO:
                    handleProbeInfoUpdate(probeHandle, bundle);
                    break;
                case UHHMessages.MSG_CLIENT_ZEROCAL:
                    // Reply to zeroPressureSensor, which also uses code 16. The probe may be null
                    // if the handle is unknown, and listeners receive that null.
                    Probe probe = mProbes.get(probeHandle);
                    String stateChange = bundle.getString("StateChange");
                    // Any value other than "Success", in any case, is reported as failure.
                    boolean success = stateChange.equalsIgnoreCase("Success");
                    for (APIListener listener : listeners) {
                        listener.onZeroResponse(probe,success);
                    }
                    break;
                case UHHMessages.MSG_SERVER_PROBEIMAGESLOADERSTATUSEVENT:
                    probe = mProbes.get(probeHandle);
                    String loaderState = bundle.getString("ProbeImageStatus");
                    String imagePercentage = bundle.getString("ProbeImageProgress");
                    String imageErrorType =  bundle.getString("ProbeImageErrorType");
                    String imageError = bundle.getString("ProbeImageError");
                    for (APIListener listener : listeners) {
                        // Both numeric fields arrive as strings; a missing or non-numeric value
                        // throws NumberFormatException, which is not caught here.
                        listener.onImageLoadingStatus(probe,
                                loaderState,
                                Integer.parseInt(imagePercentage),
                                imageErrorType,
                                Integer.parseInt(imageError));
                    }
                    break;
                case UHHMessages.MSG_SERVER_KILLING_SERVICE:
                    destroy();
                    break;
                case UHHMessages.MSG_SERVER_BLUETOOTHSTATEEVENT:
                    // Boolean.valueOf is true only for "true" in any case; a missing value gives
                    // false.
                    btConnected= Boolean.valueOf(bundle.getString("UHHWirelessStatus"));

                    Log.i("UHHAdapter","Received BT state event message. bConnected is " + btConnected);

                    for (APIListener listener : listeners)
                    {
                        Log.i("UHHAdapter","In onMessageReceived MSG_SERVER_BLUETOOTHSTATEEVENT");
                        listener.onBluetoothStateEvent(btConnected);
                    }
                    break;
                case UHHMessages.MSG_SERVER_WIFIDIRECTSTATEEVENT:
                    boolean wifiConnected= Boolean.valueOf(bundle.getString("WiFiDirectControl"));

                    Log.i("UHHAdapter","Received MSG_SERVER_WIFIDIRECTSTATEEVENT message. Connected is " + wifiConnected);

                    for (APIListener listener : listeners)
                    {
                        Log.i("UHHAdapter","In onMessageReceived MSG_SERVER_WIFIDIRECTSTATEEVENT");
                        listener.onWiFiStateEvent(wifiConnected);
                    }
                    break;
                case UHHMessages.MSG_SERVER_WIFIDIRECTCONNECTED:
                    btConnected = false;
                    for (APIListener listener : listeners)
                        listener.onWiFiDirectDeviceConnectivityChange(true,probeHandle);
                    Log.i("UHHAdapter","WIFIDIRECT Connected " + probeHandle);
                    break;
                case UHHMessages.MSG_SERVER_WIFIDIRECTDISCONNECTED:
                    btConnected = false;
                    String deviceName = bundle.getString("DeviceName");
                    Probe disconnectProbe = getProbe(probeHandle);
                    if(disconnectProbe != null)
                        disconnectProbe.setPresentState(false);
                    for (APIListener listener : listeners)
                        listener.onWiFiDirectDeviceConnectivityChange(false,deviceName);
                    Log.i("UHHAdapter","WIFIDIRECT Disconnected " + probeHandle);
                    break;
                case UHHMessages.MSG_SERVER_WIFIDIRECTPROBEDISCOVERED:
                    btConnected = false;
                    deviceName = bundle.getString("DeviceName");
                    String probeDeviceMacAddress = bundle.getString("ProbeDeviceMacAddress");
                    for (APIListener listener : listeners)
                        listener.onWiFiDirectDeviceFound(deviceName,probeHandle,probeDeviceMacAddress);
                    Log.i("UHHAdapter","WIFIDIRECT Probe Discovered "
                            + probeHandle + " " + probeDeviceMacAddress);

                    break;
                case UHHMessages.MSG_SERVER_BLUETOOTHCONNECTED:
                    btConnected = true;
                    for (APIListener listener : listeners)
                    {
                        listener.onBluetoothDeviceConnectivityChange(true,probeHandle);
                        Log.i("UHHAdapter","Bluetooth Connected");
                    }
                    break;
                case UHHMessages.MSG_SERVER_BLUETOOTHDISCONNECTED:
                    btConnected = false;
                    for (APIListener listener : listeners)
                        listener.onBluetoothDeviceConnectivityChange(false,probeHandle);
                    Log.i("UHHAdapter","Bluetooth Disconnected");
                    break;
                default:
                    Log.i("UHHAdapter","Received " +
                            "an unknown message from the service:\n" +
                            msg.toString());
                    break;
            }
        } catch (NullPointerException npe) {

            Log.e("UHHAdapter","[NONFATAL] Null Pointer Exception in Client's Message Handler, Message: " +
                    msg +
                    "\nException:\n"+ npe);

            npe.printStackTrace();
        }
    }

    /**
     * Check the current probe list to see if a Probe with the specified handle is present.
     * @param handle Handle of the Probe in question.
     * @return Returns true if the Probe is present in the probe list. False otherwise.
     */
    boolean isProbePresent(String handle) {
        boolean present = false;
        synchronized (mProbes) {
            if (mProbes.containsKey(handle))
                  present = true;
        }
        return present;
    }

    /**
     *  Called when a probe's information updates
     * @param probeHandle The probe being updated.
     * @param bundle Bundle with the data with which to update the probe.
     */
    private void handleProbeInfoUpdate(String probeHandle, Bundle bundle) {
        // Presence check and insert are separate locked steps, so they are not atomic as a pair.
        if (!isProbePresent(probeHandle)) {
            Probe probe = new Probe(probeHandle, true);
            // The new probe is filled from the bundle before it is stored, and it is stored (and
            // its state restored) before listeners hear of it, so getProbe works inside
            // onProbeFound.
            probe.handleProbeInfoUpdate(bundle);
            putProbe(probe);
            for (APIListener listener : getListenerList())
                listener.onProbeFound(probe);
        } else {
            Probe probe = getProbe(probeHandle);
            if (probe != null) {
                probe.handleProbeInfoUpdate(bundle);
            }
        }
    }

    /**
     * Returns a copy so listeners can add or remove themselves during a callback without a
     * ConcurrentModificationException on mListeners.
     */
    private ArrayList<APIListener> getListenerList() {
        synchronized (mListeners) {
            return new ArrayList<>(mListeners);
        }
    }

    /**
     * Throws NullPointerException for an unknown handle; it runs on the UI thread, outside
     * onMessageReceived's catch.
     */
    private void justUpdateIt(String probeHandle, Bundle bundle) {
        mProbes.get(probeHandle).handleDataUpdate(bundle);
    }

    /*

        Means by which to add/remove listeners

     */

    //! Adds a Listener to the list of listeners only if the listener is not
    // already in the list (no duplicates)
    public boolean addListener(APIListener li) {
        // Removing first keeps the list free of duplicates; re-adding an existing listener moves
        // it to the end of the callback order.
        removeListener(li);
        synchronized (mListeners) {
            // ArrayList.add always returns true.
            return mListeners.add(li);
        }
    }

    //! Removes a Listener from the list of listeners.
    public boolean removeListener(APIListener il) {
        synchronized (mListeners) {
            try {
                mListeners.remove(il);
            } catch (Exception e) {
                // The object isn't in the list.
            }
            // Returns true whether or not the listener was in the list.
            return true;
        }
    }

    public boolean isBTConnected(){
        // The returned flag reflects messages already received; the request sent here can only
        // affect later calls.
        sendMessage(UHHMessages.MSG_CLIENT_BLUETOOTHSTATUS,null);
        return btConnected;
    }

    /**
     *
     * This function allows the user to start or stop querying a Probe.
     * @param device Handle of the Probe in question.
     * @param discover True to start querying the Probe, false to stop it.
     *            it is advised to set it to false if we paused this probe
     */
    public void setProbeQueryingMode(String device, boolean discover) {
        // An unknown handle sends nothing and leaves querying unchanged.
        Probe probe = getProbe(device);
        if (probe != null) {
            probe.setQueryingFlag(discover);
            Log.i("UHHAdapter","Sending a message to: " + ((discover)? "Start querying." : "Stop querying"));
            Bundle b = new Bundle();
            b.putString("ProbeDeviceHandle",device);
            // 7 starts querying, 9 stops it.
            sendMessage((discover) ? 7 : 9, b);
            // AP2 needs its velocity range updated after it is enabled
            if(discover && probe.getType().equals("AP2"))
                for(Sensor sensor:probe.getSensors())
                    sensor.updateVelocityRange();
        }

    }

    public void setQueryingModeForProbes(String[] handles, boolean discover) {
        for (String s : handles) {
            setProbeQueryingMode(s, discover);
        }
    }

    public void setQueryingModeForProbes(Probe[] probes, boolean discover) {
        ArrayList<String> handles = new ArrayList<>();
        // Null entries are skipped; a null array throws NullPointerException.
        for (Probe p : probes)
            if (p != null) handles.add(p.getHandle());
        setQueryingModeForProbes(handles.toArray(new String[handles.size()]), discover);
    }

    /**
     *
     * Starts querying the enabled probes, then stops querying every other probe in the list.
     * @param Probes All probes to consider.
     * @param enabledProbe Probes that should keep querying.
     */
    public void setQueryingDisableAllProbesExcept(Probe[] Probes,Probe[] enabledProbe) {
        // Enabling happens first, then every probe not among the enabled handles is stopped. A
        // probe in both arrays stays enabled; a null entry in either array throws
        // NullPointerException.
        ArrayList<String> handles = new ArrayList<>();
        ArrayList<String> disabledProbes = new ArrayList<>();
        for (Probe p : enabledProbe) {
            handles.add(p.getHandle());
        }
        setQueryingModeForProbes(handles.toArray(new String[handles.size()]), true);
        // disable just the ones we didn't add to the list of enabledProbe
        for (Probe p : Probes) {
            if (!handles.contains(p.getHandle())) disabledProbes.add(p.getHandle());
        }
        setQueryingModeForProbes(disabledProbes.toArray(new String[disabledProbes.size()]), false);
    }

    /**
     *
     * This function asks the service to add the wifi device information
     * @param devicename device name
     * @param probeDeviceMacAddress mac address in string format
     */
    public void addWiFiDevice(String devicename, String probeHandle,String probeDeviceMacAddress) {
        Bundle b = new Bundle();
        b.putString("ProbeDeviceHandle",probeHandle);
        b.putString("DeviceName",devicename);
        b.putString("ProbeDeviceMacAddress",probeDeviceMacAddress);
        sendMessage(UHHMessages.MSG_CLIENT_WIFIDIRECTADDDEVICE, b);
    }

    /**
     *
     * This function asks the service to remove the wifi device information
     * @param devicename device name
     * @param probeDeviceMacAddress mac address in string format
     */
    public void removeWiFiDevice(String devicename, String probeHandle,String probeDeviceMacAddress) {
        Bundle b = new Bundle();
        b.putString("ProbeDeviceHandle",probeHandle);
        b.putString("DeviceName",devicename);
        b.putString("ProbeDeviceMacAddress",probeDeviceMacAddress);
        sendMessage(UHHMessages.MSG_CLIENT_WIFIDIRECTREMOVEDEVICE, b);
    }

    /**
     * The service's reply arrives as message 16 and is passed to onZeroResponse.
     */
    public void zeroPressureSensor(String deviceHandle) {
        Bundle b = new Bundle();
        b.putString("ProbeDeviceHandle",deviceHandle);
        sendMessage(UHHMessages.MSG_CLIENT_ZEROCAL, b);
    }

    public void setAPAutoRange(String deviceHandle,int id) {
        Bundle b = new Bundle();
        b.putString("ProbeDeviceHandle", deviceHandle);
        b.putInt("APRangeValue",id);
        sendMessage(UHHMessages.MSG_CLIENT_SETAPRANGE, b);
    }

    /**
     * Claims ownership of the given probes.
     * @param handles String[] array of probe handles
     */
    public void ownProbes(String[] handles) {
        Bundle b = new Bundle();
        b.putStringArray("ProbeList", handles);
        sendMessage(UHHMessages.MSG_CLIENT_OWNPROBES, b);
    }

    /**
     * Releases ownership of the given probes.
     * @param handles String[] array of probe handles
     */
    public void releaseProbes(String[] handles) {
        Bundle b = new Bundle();
        b.putStringArray("ProbeList", handles);
        sendMessage(UHHMessages.MSG_CLIENT_RELEASEPROBES, b);
    }

    /*

        Accessor and modifier methods for Probes in the Probe list.


     */

    public Probe getProbe(String handle) {
        synchronized (mProbes) {
            return mProbes.get(handle);
        }
    }

    /**
     * Snapshot taken under the lock; later ownership changes are not reflected in the returned
     * array.
     */
    public Probe[] getOwnedProbes()
    {
        ArrayList<Probe> ownedProbes = new ArrayList<>();
        synchronized (mProbes) {
            for (Probe p:mProbes.values()) {
                if(p.isOwned())
                    ownedProbes.add(p);
            }
        }
        return ownedProbes.toArray(new Probe[ownedProbes.size()]);
    }

    /**
     * remove a specific probe from probe list and call release
     * @param probe
     */
    public void removeProbe(Probe probe) {
        // exit() and release() run before removal, so getProbe still returns this probe until they
        // finish.
        probe.exit();
        probe.release();
        synchronized (mProbes) {
           mProbes.remove(probe.getHandle());
        }
    }
    /**
     * This function requests updated probe information from the service
     * @param probeHandle the probe handle we need to update the information for
     */
    public void updateProbeInfo(String probeHandle) {
        Bundle b = new Bundle();
        b.putString("ProbeDeviceHandle", probeHandle);
        sendMessage(UHHMessages.MSG_CLIENT_GETPROBEINFO, b);
    }

    public void startImageLoader(String handle,String path) {
        Bundle b = new Bundle();
        b.putString("ProbeDeviceHandle", handle);
        b.putString("ProbeImagePath", path);
        sendMessage(UHHMessages.MSG_CLIENT_PROBEIMAGELOADERSTART, b);
    }

    public void stopImageLoader(String handle) {
        Bundle b = new Bundle();
        b.putString("ProbeDeviceHandle", handle);
        sendMessage(UHHMessages.MSG_CLIENT_PROBEIMAGELOADERSTOP, b);
    }

    public void connectResponseImageLoader(String handle) {
        Bundle b = new Bundle();
        b.putString("ProbeDeviceHandle", handle);
        sendMessage(UHHMessages.MSG_CLIENT_PROBEIMAGELOADERCONNRESP, b);
    }

    public void getImageLoaderStatus(String handle) {
        Bundle b = new Bundle();
        b.putString("ProbeDeviceHandle", handle);
        sendMessage(UHHMessages.MSG_CLIENT_PROBEIMAGELOADERGETSTATUS, b);
    }

    public void setBluetoothState(boolean state) {
        Bundle b = new Bundle();
        b.putString("BluetoothControl", String.valueOf(state));
        sendMessage(UHHMessages.MSG_CLIENT_BLUETOOTHCONTROL, b);
    }



    public void setWiFiState(boolean state) {
        Bundle b = new Bundle();
        b.putString("WiFiDirectControl", String.valueOf(state));
        sendMessage(UHHMessages.MSG_CLIENT_WIFIDIRECTCONTROL, b);
    }

    /**
     *
     * This function will start and stop probe discovery
     * @param state
     */
    public void setWiFiDiscoverState(boolean state) {
        // Only when discovery starts: each known device is reported disconnected to every
        // listener, keyed by its WiFi device handle, before the request is sent.
        if(state)
            for(WiFiDirectDevice device:getWiFiDirectDevices())
                for (APIListener listener : getListenerList())
                    // notify that our wifi devices had been disconnected since we are going to re-discover them
                    listener.onWiFiDirectDeviceConnectivityChange(false,device.getWiFiDeviceHandle());

        Bundle b = new Bundle();
        b.putString("WiFiDirectControl", String.valueOf(state));
        sendMessage(UHHMessages.MSG_CLIENT_WIFIDIRECTDISCOVERCONTROL, b);
    }

    /**
     * This function will return a copy of the list of wifi direct devices
     * @return
     */
    public ArrayList<WiFiDirectDevice> getWiFiDirectDevices() {
        synchronized (mWiFiDirectDevices) {
            return new ArrayList<>(mWiFiDirectDevices);
        }
    }

    /**
     * This function will return <strong> null if there was no preferred device set</strong>
     * otherwise it will return the preferred device
     */
    public WiFiDirectDevice getPreferredWiFiDirectDevice() {
        // If several devices are marked preferred, the last one in list order is returned.
        synchronized (mWiFiDirectDevices) {
            WiFiDirectDevice rv = null;
            for(WiFiDirectDevice device:mWiFiDirectDevices) {
                if(device.getPreferred())
                    rv = device;
            }
            return rv;
        }
    }

    /**
     *  this is used to pass already stored wifi devices
     * @param wifiStoredDevices
     */
    public void setWiFiDirectDevices(ArrayList<WiFiDirectDevice> wifiStoredDevices) {
        synchronized (mWiFiDirectDevices) {
            mWiFiDirectDevices.clear();
            // The stored list is a copy, so later changes to the caller's list do not reach this
            // adapter.
            mWiFiDirectDevices.addAll(wifiStoredDevices);
        }
    }

    /**
     * this is used to add scanned wifi devices to our list
     * @param device
     */
    public void addWiFiDirectDevice(WiFiDirectDevice device) {
        // Devices are matched by name only; a device whose name is already listed is ignored, with
        // no state restore, listener registration or ownership claim.
        boolean deviceFound = false;
        // first check if the device is present
        synchronized (mWiFiDirectDevices) {
            for(WiFiDirectDevice wifiDirectDevice:mWiFiDirectDevices) {
                if(wifiDirectDevice.getWiFiDeviceName().equals(device.getWiFiDeviceName()))
                    deviceFound = true;
            }
        }
        // if the device is not present add it
        if(!deviceFound) {
            // State is restored and the listener registered before the device becomes visible in
            // the list; ownership is claimed only after it has been added.
            device.restoreState();
            device.registerListener();
            synchronized (mWiFiDirectDevices) {
                mWiFiDirectDevices.add(device);
            }
            // claim ownership of the probe
            device.own();
        }
    }


    /**
     * this is used to remove wifi devices from our list
     * @param device
     */
    public void removeWiFiDirectDevice(WiFiDirectDevice device) {
        // The listener is unregistered and the device released before it leaves the list.
        device.unregisterListener();
        // remove any reference we have from the probe
        device.release();
        synchronized (mWiFiDirectDevices) {
            // Removal uses equals on the device object, not the name match used by
            // addWiFiDirectDevice.
            mWiFiDirectDevices.remove(device);
        }
    }

    /**
     * Returns the first device with this name, or null if none.
     */
    public WiFiDirectDevice getWiFiDirectDeviceFromName(String name) {
        synchronized (mWiFiDirectDevices) {
            for(WiFiDirectDevice device:mWiFiDirectDevices) {
                if(device.getWiFiDeviceName().equals(name))
                    return device;
            }
        }
        return null;
    }

    public WiFiDirectDevice getWiFiDirectDeviceFromMACAddress(String mac) {
        synchronized (mWiFiDirectDevices) {
            for(WiFiDirectDevice device:mWiFiDirectDevices) {
                if(device.getWiFiDeviceMACAddress().equals(mac))
                    return device;
            }
        }
        return null;
    }


    public Probe[] getProbes() {
        ArrayList<Probe> probeArrayList = new ArrayList<>();
        synchronized (mProbes) {
            for ( Probe p: mProbes.values()) {
               probeArrayList.add(p);
            }
        }
        return probeArrayList.toArray(new Probe[probeArrayList.size()]);
    }

    /**
     * Unknown handles are skipped, so the result can be shorter than the input and is never padded
     * with nulls.
     */
    public Probe[] getProbes(String[] probeHandles) {
        ArrayList<Probe> probeArrayList = new ArrayList<>();
        synchronized (mProbes) {
            for (String handle : probeHandles) {
                Probe probe = mProbes.get(handle);
                if(probe!= null)
                    probeArrayList.add(probe);
            }
        }
        return probeArrayList.toArray(new Probe[probeArrayList.size()]);
    }

    public void putProbe(Probe probe) {
        synchronized (mProbes) {
            // A probe with the same handle replaces the earlier entry; restoreState runs after
            // insertion and outside the lock.
            mProbes.put(probe.getHandle(), probe);
        }
        probe.restoreState();
    }

    // Enable probe discovery/querying.
    public void setDiscoveryMode(boolean discover) {
        // Remembered so the RUNNING broadcast handler can send the same mode again after the
        // binding changes.
        mDiscoverMode = discover;
        Bundle b = new Bundle();
        b.putString("ProbeDiscoverControl", String.valueOf(discover));
        sendMessage(UHHMessages.MSG_CLIENT_PROBEDISCOVERCONTROL, b);
    }

    // set results.
    public void sendProbeEventHandled(String handle, String result, String requestID) {
        Bundle message = new Bundle();
        message.putString("ProbeDeviceHandle", handle);
        message.putString("SensorEvent", result);
        message.putString("SensorEventID", requestID);
        sendMessage(UHHMessages.MSG_CLIENT_EVENTHANDLED, message);
    }

    //! Returns the Activity passed in at creation time.
    public Activity getActivity() {
        return activity;
    }

    /**
     * Call this function (or cause garbage collection to be run any other way on the
     * UHHAdapter instance) to tell the UHHLib service that this client is exiting so
     * that the UHHLib service can stop running if this was the last client.
     */
    @Override
    public void finalize() {
        // close() calls destroy() too, so an instance closed explicitly calls destroy() again if
        // the collector finalizes it.
        Log.i("UHHAdapter","In UHHAdapter finalize.");
        Log.i("UHHAdapter","Destroying Adapter!!!");
        destroy();
    }

    @Override
    public void close() throws IOException {
        Log.i("UHHAdapter","In UHHAdapter Close.");
        Log.i("UHHAdapter","Destroying Adapter!!!");
        destroy();
    }
}
