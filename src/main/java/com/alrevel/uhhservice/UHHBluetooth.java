/*
 * Wraps the default Bluetooth adapter: finds bonded devices named with the PROBEBRIDGE_ prefix,
 * keeps an enabled, paused or disabled status, and turns bridge connect and disconnect broadcasts
 * into UHHDevice events. One BroadcastReceiver, registered from the constructor, maps each
 * broadcast to CONNECTED or DISCONNECTED, looks the device up in the ConnectionRouter and hands it
 * to NotifyBluetoothEvent, which onWirelessDeviceEvent also reaches. NotifyBluetoothEvent forwards
 * only one current device's connect and matching disconnect to the wireless listener, while every
 * registered device listener sees all events. start, pause and stop set status and report it to
 * the router.
 */
package com.alrevel.uhhservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alrevel.uhhdebugglog.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Controls all Bluetooth functionality of the UHH Service Lib
 */
public class UHHBluetooth implements UHHWirelessInterface,
                                        UHHWirelessDeviceListener {
    private final static String TAG = "UHHBluetooth";

    /**
     * Obtained once from BluetoothAdapter.getDefaultAdapter and used for discovery, the enabled
     * check and the bonded-device list.
     */
    private BluetoothAdapter btInterface;
    private Context mContext = null;
    private UHHWirelessListener mWirelessListener;
    /**
     * Device listeners told of every event by NotifyBluetoothEvent; guarded by its own monitor in
     * add, remove and both event paths.
     */
    private Set<UHHWirelessDeviceListener> mListeners;
    private ConnectionRouter mRouter;

    /**
     * Name of the one device whose connection was last passed to the wireless listener; null while
     * none is current, and it gates which later CONNECTED and DISCONNECTED events are forwarded.
     */
    private String currentDeviceName;

    private BroadcastReceiver btMonitor = null;

    /**
     * Starts DISABLED, so the receiver and onWirelessDeviceEvent ignore every event until start or
     * pause changes it.
     */
    public UHHWirelessManager.UHHWirelessStatus status = UHHWirelessManager.UHHWirelessStatus.DISABLED;

    public UHHBluetooth(final UHHWirelessListener listener) {

        mContext = listener.getContext();
        mWirelessListener = listener;
        mListeners = new HashSet<UHHWirelessDeviceListener>();

        this.btInterface = BluetoothAdapter.getDefaultAdapter();

        // The receiver is built and registered before mRouter exists; that holds only because it
        // returns early while status is still DISABLED and never touches the router then.
        this.setupBTMonitor();
        this.mRouter = new ConnectionRouter(this);
    }

    @Override
    public void startDiscovery() {
        btInterface.startDiscovery();
    }

    @Override
    public void cancelDiscovery() {
        btInterface.cancelDiscovery();
    }

    /**
     * Delegates under the wireless listener's monitor; the result is false on every path, whatever
     * the delegate did.
     */
    @Override
    public boolean addUHHDeviceListener(UHHDevice device) {
        Log.i(TAG, "[UHHBluetooth] [addUHHDeviceListener] about to synchronously add listener.");
        synchronized (mWirelessListener) {
            mWirelessListener.addUHHDeviceListener(device);
        }
        Log.i(TAG, "[UHHBluetooth] [addUHHDeviceListener] synchronously added listener.");
        return false;
    }

    @Override
    public boolean removeUHHDeviceListener(UHHDevice device) {
        Log.i(TAG, "[UHHBluetooth] [removeUHHDeviceListener] about to synchronously remove listener.");
        synchronized (mWirelessListener) {
            mWirelessListener.removeUHHDeviceListener(device);
        }
        Log.i(TAG, "[UHHBluetooth] [removeUHHDeviceListener] synchronously removed listener.");
        return false;
    }

    /**
     * Backed by a HashSet, so adding a listener already present leaves one copy and returns false.
     */
    public boolean addListener(final UHHWirelessDeviceListener listener) {
        Log.i(TAG, "[UHHBluetooth] [addListener] about to synchronously add listener.");
        boolean result;

        synchronized (mListeners) {
            result = mListeners.add(listener);
        }
        Log.i(TAG, "[UHHBluetooth] [addListener] synchronously added listener.");
        return result;
    }

    public boolean removeListener(final UHHWirelessDeviceListener listener) {
        Log.i(TAG, "[UHHBluetooth] [removeListener] about to synchronously remove listener.");
        boolean result;

        synchronized (mListeners) {
            result = mListeners.remove(listener);
        }
        Log.i(TAG, "[UHHBluetooth] [removeListener] synchronously removed listener.");
        return result;
    }

    @Override
    public boolean isAvailable() {
        // Needs the adapter switched on and at least one bonded PROBEBRIDGE_ device; a bonded
        // device with a null name never counts.
        return  btInterface.isEnabled() && getNumberOfVelletiaDevices() >= 1;
    }

    @Override
    public boolean start() {
        if(!isAvailable())
            return false;

        //stop discovery
        cancelDiscovery();
        // Discovery is cancelled before the status flips to ENABLED; the router then learns the
        // new state.
        status = UHHWirelessManager.UHHWirelessStatus.ENABLED;

        mRouter.setBluetoothState(status); //notify the router
        return true;
    }

    @Override
    public void pause() {
        // From DISABLED, start runs first, but status becomes PAUSED afterwards even when start
        // returned false because Bluetooth was unavailable.
        if(status == UHHWirelessManager.UHHWirelessStatus.DISABLED)
            start();
        
        status = UHHWirelessManager.UHHWirelessStatus.PAUSED;
        mRouter.setBluetoothState(status);
    }

    @Override
    public void stop() {
        status = UHHWirelessManager.UHHWirelessStatus.DISABLED;
        // Unregistering here means the receiver stays deaf after stop until registerReceivers is
        // called again; nothing in this class re-registers it except construction.
        unregisterReceivers();

        mRouter.setBluetoothState(status);
    }

    @Override
    public boolean isConnected() {
        return mRouter.isConnected();
    }

    public String getBluetoothBridge() {
        return mRouter.getBluetoothBridge();
    }

    @Override
    public int getNumberOfVelletiaDevices() {
        return getVelletiaDevices().size();
    }

    /**
     * Builds a fresh set on each call, so getNumberOfVelletiaDevices and isAvailable rescan the
     * bonded list every time.
     */
    public Set<BluetoothDevice> getVelletiaDevices() {
        Set<BluetoothDevice> boundedBTDevices =  new HashSet<BluetoothDevice>();
        Set<BluetoothDevice> deviceSet = btInterface.getBondedDevices();

        for (BluetoothDevice device : deviceSet) {
            if(device.getName() != null && device.getName().startsWith("PROBEBRIDGE_"))
                boundedBTDevices.add(device);
        }

        return boundedBTDevices;
    }

    /**
     * The same receiver gets three separate filters; a single unregisterReceiver call in
     * unregisterReceivers drops all of them at once.
     */
    public void registerReceivers() {
        mContext.registerReceiver(btMonitor, new IntentFilter("com.alrevel.uhmlib.uhmlibservice.internal.intent.BRIDGECONNECTED"));
        mContext.registerReceiver(btMonitor, new IntentFilter("com.alrevel.uhmlib.uhmlibservice.internal.intent.BRIDGEDISCONNECTED"));
        mContext.registerReceiver(btMonitor, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    /**
     * A second unregister, such as stop called twice, throws IllegalArgumentException, which is
     * caught and only printed.
     */
    public void unregisterReceivers() {
        try {
            mContext.unregisterReceiver(btMonitor);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void NotifyBluetoothEvent(UHHWirelessManager.UHHWirelessEvent action, UHHDevice device) { //notify the wireless listener

        // Only one device is tracked: if A connects it is forwarded and recorded; B then
        // connecting is not forwarded; B disconnecting does not match A and is not forwarded; A
        // disconnecting is forwarded and clears the name.
        if(action == UHHWirelessManager.UHHWirelessEvent.CONNECTED) {
            if (currentDeviceName == null) {
                // When the router already reports a bridge, its name becomes current and the
                // wireless listener is not told of this connection.
                if (getBluetoothBridge() == null) { //if a bridge connection doesn't exist, tell the wireless manager
                    if (device.name != null)  {

                        currentDeviceName = device.name;

                        //notify the wireless listener
                        mWirelessListener.onUHHWirelessEvent(action, device);
                    }
                } else //if a BB connection does exist, set the name to be that of the bridge
                    currentDeviceName = getBluetoothBridge();
            }
        } else if (action == UHHWirelessManager.UHHWirelessEvent.DISCONNECTED) {

            // The name match ignores case; a disconnect for any other device leaves
            // currentDeviceName as it is.
            if(device.name != null && currentDeviceName != null && device.name.equalsIgnoreCase(currentDeviceName) && device != null ) {
                //notify the wireless listener
                mWirelessListener.onUHHWirelessEvent(action, device);

                currentDeviceName = null;
            }
        }

        // Runs for every event, filtered or not; both shown callers hold the mListeners monitor
        // around this call.
        for(UHHWirelessDeviceListener l : mListeners) { //notify all of this class's listeners
            l.onWirelessDeviceEvent(action, device);
        }
    }


    private void setupBTMonitor() {
        btMonitor = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                // Broadcasts lacking EXTRA_DEVICE, including the two custom bridge intents if sent
                // without it, are ignored here.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(status != UHHWirelessManager.UHHWirelessStatus.DISABLED && device!= null) {
                    Log.i(TAG, "Bluetooth Device: " + device.getName());
                    if(device.getName() != null) {
                        final String action = intent.getAction();

                        if (action != null) {
                            Log.i(TAG, "Received Action: " + action.toString());

                            UHHWirelessManager.UHHWirelessEvent state;

                            if (action != null) {
                                // Any action other than BRIDGECONNECTED, meaning
                                // BRIDGEDISCONNECTED or ACL_DISCONNECTED, is treated as
                                // DISCONNECTED.
                                if (action.equals("com.alrevel.uhmlib.uhmlibservice.internal.intent.BRIDGECONNECTED"))
                                    state = UHHWirelessManager.UHHWirelessEvent.CONNECTED;
                                else
                                    state = UHHWirelessManager.UHHWirelessEvent.DISCONNECTED;


                                Log.i(TAG, "Bluetooth State: " + state);

                                Log.i(TAG, "[UHHBluetooth] [setupBTMonitor] about to synchronously call onBluetoothEvent for each listener.");
                                synchronized (mListeners) {
                                    Log.i(TAG, "Bluetooth Listeners: " + mListeners.toString());

                                    //find the device on which the action was performed in the router's UHHdevice list
                                    UHHDevice foundDevice = mRouter.getUHHDevice(device);
                                    // A device unknown to the router gets a fresh UHHDevice whose
                                    // name is the Bluetooth device name and whose parentObject holds the
                                    // BluetoothDevice.
                                    if (foundDevice == null) {//if not there, make a new UHHDevice
                                        foundDevice = new UHHDevice();
                                        foundDevice.name = device.getName();
                                        foundDevice.parentObject = device;
                                    }

                                    // Called while holding the mListeners monitor, which keeps add
                                    // and remove from changing the set during
                                    // NotifyBluetoothEvent's loop.
                                    NotifyBluetoothEvent(state, foundDevice); //notify the listeners of the device..

                                }
                                Log.i(TAG, "[UHHBluetooth] [setupBTMonitor] synchronously called onBluetoothEvent for each listener.");
                            }
                        }
                    }
                    else
                    {
                        Log.i(TAG, "GOT NULL FOR NAME OF DEVICE!!!!");
                        Log.i(TAG, "Received Action: " + intent.getAction().toString());
                    }

                }
            }
        };

        registerReceivers();
    }


    @Override
    public void onWirelessDeviceEvent(UHHWirelessManager.UHHWirelessEvent action, UHHDevice device) {
        // Events arriving here pass the same status, null-device and null-name checks as
        // broadcasts before reaching NotifyBluetoothEvent.
        if(status != UHHWirelessManager.UHHWirelessStatus.DISABLED  && device != null) {
            Log.i(TAG, "Bluetooth Device: " + device.name);
            if(device.name != null) {

                Log.i(TAG, "Bluetooth Event: " + action);

                Log.i(TAG, "[UHHBluetooth] [setupBTMonitor] about to synchronously call onBluetoothEvent for each listener.");
                synchronized (mListeners) {
                    Log.i(TAG, "Bluetooth Listeners: " + mListeners.toString());

                    NotifyBluetoothEvent(action, device); //notify all and this class's listeners..

                }
                Log.i(TAG, "[UHHBluetooth] [setupBTMonitor] synchronously called onBluetoothEvent for each listener.");
            }
            else
            {
                Log.i(TAG, "GOT NULL FOR NAME OF DEVICE!!!!");
            }
        }
    }

    /**
     * Status changes from other wireless devices are deliberately ignored by this class.
     */
    @Override
    public void onWirelessDeviceStatusChange(UHHWirelessManager.UHHWirelessStatus status, UHHDevice device) {
        //do nothing
        return;
    }
}
