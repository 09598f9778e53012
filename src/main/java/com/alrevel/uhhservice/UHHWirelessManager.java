package com.alrevel.uhhservice;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.alrevel.uhhdebugglog.Log;
import com.velletia.uhhlib.UHHLib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns the wireless interfaces and moves frames between their device links and the library: a
 * pump thread hands every frame a link has read to UHHLib.putMessage, and each packet the library
 * puts out is written to the link whose handle it carries (to every link when none matches).
 */
public class UHHWirelessManager implements UHHWirelessListener {

    public enum UHHWirelessEvent {
        CONNECTED,
        DISCONNECTED,
        CLOSED,
        DISCOVERED
    }

    public enum UHHWirelessStatus {
        ENABLED,
        DISABLED,
        PAUSED,
        ERROR
    }

    public enum UHHWirelessInterfaces {
        BLUETOOTH,
        WIFIDIRECT,
        SERIAL,
        ERROR
    }

    public interface UHHWirelessManagerListener {
        void onUHHWirelessManagerEvent(UHHWirelessEvent eventType, UHHDevice device);

        void onUHHWirlessManagerStatusChange(UHHWirelessStatus statusType, UHHDevice device);
    }

    /**
     * A device link: one framed message at a time from the device, raw bytes to it.
     */
    public interface UHHDeviceCommunication {
        boolean hasData();

        byte[] read();

        void write(byte[] data, int length);
    }

    private final static String TAG = "UHHWirelessManager";

    private Context mContext;
    private UHHBluetooth mBluetooth = null;
    private UHHWiFiDirectManager mWiFiDirect = null;
    private List<UHHWirelessManagerListener> mListeners = new CopyOnWriteArrayList<UHHWirelessManagerListener>();
    private List<UHHDevice> mDevices = new CopyOnWriteArrayList<UHHDevice>();

    public UHHWirelessManager(Context context) {
        mContext = context.getApplicationContext();

        mWiFiDirect = new UHHWiFiDirectManager(this);
        // No adapter, no Bluetooth interface.
        if (BluetoothAdapter.getDefaultAdapter() != null)
            mBluetooth = new UHHBluetooth(this);

        UHHLib.setDataObserver(new UHHLib.dataObserver() {
            @Override
            public void onPacketAvailable(byte[] data) {
                route(data);
            }
        });

        Thread pump = new Thread(new Runnable() {
            @Override
            public void run() {
                pumpThread();
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    /**
     * Runs for the life of the process; the service reuses its manager after an unregister.
     */
    private void pumpThread() {
        while (true) {
            boolean idle = true;
            for (UHHDevice device : mDevices) {
                if (device.hasData()) {
                    // read() frees the link's reader for its next frame, so it is taken even
                    // while no library is there to parse it.
                    byte[] message = device.read();
                    UHHLib lib = UHHService.uhhInstance;
                    if (lib != null && message.length > 0)
                        lib.putMessage(message, message.length);
                    idle = false;
                }
            }
            if (idle) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the library's packet thread: an exception here would end that thread, so a failing
     * link is only logged.
     */
    private void route(byte[] packet) {
        String handle = UHHParser.parseMessage(packet, packet.length);
        List<UHHDevice> targets = new ArrayList<UHHDevice>();
        if (handle != null && !handle.equals("000000")) {
            for (UHHDevice device : mDevices) {
                if (!device.isBridge && device.address.equalsIgnoreCase(handle))
                    targets.add(device);
            }
        }
        if (targets.isEmpty())
            targets.addAll(mDevices);

        for (UHHDevice device : targets) {
            try {
                device.write(packet, packet.length);
            } catch (Exception e) {
                Log.e(TAG, "Writing to " + device.name + " failed: " + e.getMessage());
            }
        }
    }

    private UHHWirelessInterface getInterface(UHHWirelessInterfaces wirelessInterface) {
        if (wirelessInterface == UHHWirelessInterfaces.BLUETOOTH)
            return mBluetooth;
        else if (wirelessInterface == UHHWirelessInterfaces.WIFIDIRECT)
            return mWiFiDirect;
        return null;
    }

    public boolean IsInterfaceAvailable(UHHWirelessInterfaces wirelessInterface) {
        UHHWirelessInterface i = getInterface(wirelessInterface);
        return i != null && i.isAvailable();
    }

    public boolean IsInterfaceConnected(UHHWirelessInterfaces wirelessInterface) {
        UHHWirelessInterface i = getInterface(wirelessInterface);
        return i != null && i.isConnected();
    }

    public int GetNumberOfDevices(UHHWirelessInterfaces wirelessInterface) {
        UHHWirelessInterface i = getInterface(wirelessInterface);
        return i == null ? 0 : i.getNumberOfVelletiaDevices();
    }

    public void StartInterface(UHHWirelessInterfaces wirelessInterface) {
        UHHWirelessInterface i = getInterface(wirelessInterface);
        if (i != null)
            i.start();
    }

    public void PauseInterface(UHHWirelessInterfaces wirelessInterface) {
        UHHWirelessInterface i = getInterface(wirelessInterface);
        if (i != null)
            i.pause();
    }

    public void StartDiscovery(UHHWirelessInterfaces wirelessInterface) {
        UHHWirelessInterface i = getInterface(wirelessInterface);
        if (i != null)
            i.startDiscovery();
    }

    public void StopDiscovery(UHHWirelessInterfaces wirelessInterface) {
        UHHWirelessInterface i = getInterface(wirelessInterface);
        if (i != null)
            i.cancelDiscovery();
    }

    /**
     * Only Wi-Fi Direct keeps a list of devices to connect; Bluetooth connects to bonded devices.
     */
    public void addDevice(UHHWirelessInterfaces wirelessInterface, String name, String address, String macaddress) {
        if (wirelessInterface == UHHWirelessInterfaces.WIFIDIRECT)
            mWiFiDirect.addDeviceToConnect(name, address, macaddress);
    }

    public void removeDevice(UHHWirelessInterfaces wirelessInterface, String name, String address, String macaddress) {
        if (wirelessInterface == UHHWirelessInterfaces.WIFIDIRECT)
            mWiFiDirect.removeDeviceFromConnect(name, address, macaddress);
    }

    /**
     * The channel of the link that carries the handle, "BLUETOOTHBRIDGE" when no link does.
     */
    public String GetDeviceChannel(String handle) {
        for (UHHDevice device : mDevices) {
            if (device.address.equalsIgnoreCase(handle))
                return device.channel;
        }
        return "BLUETOOTHBRIDGE";
    }

    public void StopAllInterfaces() {
        mWiFiDirect.stop();
        if (mBluetooth != null)
            mBluetooth.stop();
    }

    public void addListener(UHHWirelessManagerListener listener) {
        mListeners.add(listener);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public boolean addUHHDeviceListener(UHHDevice device) {
        Log.i(TAG, "Adding link " + device.name);
        return mDevices.add(device);
    }

    @Override
    public boolean removeUHHDeviceListener(UHHDevice device) {
        Log.i(TAG, "Removing link " + device.name);
        return mDevices.remove(device);
    }

    @Override
    public void onUHHWirelessEvent(UHHWirelessEvent event, UHHDevice device) {
        for (UHHWirelessManagerListener l : mListeners)
            l.onUHHWirelessManagerEvent(event, device);
    }

    @Override
    public void onUHHWirlessStatusChange(UHHWirelessStatus status, UHHDevice device) {
        for (UHHWirelessManagerListener l : mListeners)
            l.onUHHWirlessManagerStatusChange(status, device);
    }
}
