package com.alrevel.uhhservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.alrevel.uhhdebugglog.Log;

/**
 * A BroadcastReceiver that notifies of important wifi p2p events.
 *
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    public final static String TAG = "WiFiDirectBroadcastRcvr";
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private UHHWiFiDirectListener mUHHManager;


    /**
     * Callbacks for p2p events. The peers and connection branches also cast this same listener to
     * WifiP2pManager's PeerListListener, GroupInfoListener and ConnectionInfoListener, so an
     * implementation has to provide those interfaces too.
     */
    public interface UHHWiFiDirectListener {
        void setIsWifiP2pEnabled(boolean bState);
        void resetData();
        void updateThisDevice(WifiP2pDevice wifiP2pDevice);
        void discoveryStateChanged(boolean isDiscovering);
    }
    /**
     * @param manager WifiP2pManager system service
     * @param channel Wifi p2p channel
     * @param UHHManager listener notified of wifi p2p events
     *
     */
    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
                                        UHHWiFiDirectListener UHHManager) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.mUHHManager = UHHManager;
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @SuppressWarnings("ResourceType")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) { // check if WiFi Direct is enabled
            // A missing extra gives -1, which is not the enabled state, so it takes the disabled
            // path below.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            Log.i(TAG, "P2P state changed - action = " + action + " state = " + state);

            // This is called when the user enters Wi-Fi settings menu and when WiFi P2P is enabled/disabled
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                mUHHManager.setIsWifiP2pEnabled(true);
            } else {
                // Any state other than enabled, including the -1 default, counts as disabled and
                // also clears data.
                mUHHManager.setIsWifiP2pEnabled(false);
                mUHHManager.resetData();
            }

        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) { // called when discovering peers has changed
            Log.i(TAG, "request peers = " + action);
            // request available peers from the wifi p2p manager. This is an
            // asynchronous call and the calling activity is notified with a
            // callback on PeerListListener.onPeersAvailable()
            if (manager != null) {
                manager.requestPeers(channel, (WifiP2pManager.PeerListListener) mUHHManager);
            }

        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) { //called when connection state changes
            if (manager == null) {
                return;
            }

            Log.i(TAG, "Connection action = " + action);

            NetworkInfo networkInfo = (NetworkInfo) intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            // Group info is requested on every connection change, whether the link came up or went
            // down.
            manager.requestGroupInfo(channel, (WifiP2pManager.GroupInfoListener) mUHHManager);

            if (networkInfo.isConnected()) {
                // we are connected with the other device, request connection
                // info to find group owner IP
                manager.requestConnectionInfo(channel, (WifiP2pManager.ConnectionInfoListener) mUHHManager);
            } else {
                // It's a disconnect
                mUHHManager.resetData();
            }

        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {

            Log.i(TAG, "fragment.updateThisDevice changed aciton = " + action);
            // Passed on unchanged; getParcelableExtra returns null when the extra is absent.
            WifiP2pDevice wifiP2pDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

            mUHHManager.updateThisDevice(wifiP2pDevice);

        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) { //called when discovery process is started or stopped

            Log.i(TAG, "fragment.updateThisDevice changed aciton = " + action);

            // A missing extra defaults to stopped, so the listener then receives false.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);

            // check if discovering has changed or not
            if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                mUHHManager.discoveryStateChanged(true);
            } else {
                mUHHManager.discoveryStateChanged(false);
            }

        }
    }
}
