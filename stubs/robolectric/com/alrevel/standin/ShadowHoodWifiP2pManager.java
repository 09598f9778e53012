// Stand-in for the Android device's Wi-Fi Direct service (WifiP2pManager) under Robolectric: the hood stand-in is its one peer.
package com.alrevel.standin;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Wi-Fi Direct is on (sticky broadcast, sent when a channel is opened); discovery always finds one
 * peer, named by hood.p2p.name (it holds WIFIBRIDGE) with the MAC hood.p2p.mac; connecting to it
 * forms a group whose owner address is hood.host (default: the loopback address), where the hood
 * stand-in listens. Fills the calls Robolectric's own shadow leaves to the framework.
 */
@Implements(WifiP2pManager.class)
public class ShadowHoodWifiP2pManager extends ShadowWifiP2pManager {
    public static final String PEER_NAME = System.getProperty("hood.p2p.name", "WIFIBRIDGE-1A2B3C");
    public static final String PEER_MAC = System.getProperty("hood.p2p.mac", "02:1a:2b:3c:4d:5e");

    private static volatile boolean connected;

    static InetAddress hoodAddress() throws UnknownHostException {
        String host = System.getProperty("hood.host");
        return host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void succeed(final ActionListener l) {
        if (l != null)
            post(new Runnable() { public void run() { l.onSuccess(); } });
    }

    private static void broadcast(Intent i) {
        RuntimeEnvironment.getApplication().sendBroadcast(i);
    }

    @Implementation
    protected Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        return super.initialize(context, looper, listener);
    }

    @Implementation
    protected void discoverPeers(Channel c, ActionListener l) {
        succeed(l);
        post(new Runnable() {
            public void run() {
                broadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                        .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
                broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            }
        });
    }

    @Implementation
    protected void requestPeers(Channel c, final WifiP2pManager.PeerListListener l) {
        WifiP2pDevice d = new WifiP2pDevice();
        d.deviceName = PEER_NAME;
        d.deviceAddress = PEER_MAC;
        d.status = WifiP2pDevice.AVAILABLE;
        ArrayList<WifiP2pDevice> list = new ArrayList<WifiP2pDevice>();
        list.add(d);
        final WifiP2pDeviceList peers = new WifiP2pDeviceList(list);
        post(new Runnable() { public void run() { l.onPeersAvailable(peers); } });
    }

    @Implementation
    protected void connect(Channel c, WifiP2pConfig config, final ActionListener l) {
        if (!PEER_MAC.equalsIgnoreCase(config.deviceAddress)) {
            if (l != null)
                post(new Runnable() { public void run() { l.onFailure(WifiP2pManager.ERROR); } });
            return;
        }
        super.connect(c, config, l);
        connected = true;
        final NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        post(new Runnable() {
            public void run() {
                broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                        .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
            }
        });
    }

    @Implementation
    protected void requestConnectionInfo(Channel c, final WifiP2pManager.ConnectionInfoListener l) {
        final WifiP2pInfo info = new WifiP2pInfo();
        if (connected) {
            info.groupFormed = true;
            info.isGroupOwner = false;
            try {
                info.groupOwnerAddress = hoodAddress();
            } catch (UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }
        post(new Runnable() { public void run() { l.onConnectionInfoAvailable(info); } });
    }

    @Implementation
    protected void removeGroup(Channel c, ActionListener l) {
        connected = false;
        super.removeGroup(c, l);
    }

    @Implementation
    protected void stopPeerDiscovery(Channel c, ActionListener l) {
        succeed(l);
    }

    @Implementation
    protected void cancelConnect(Channel c, ActionListener l) {
        succeed(l);
    }

    @Implementation
    protected void deletePersistentGroup(Channel c, int netId, ActionListener l) {
        succeed(l);
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        connected = false;
    }
}
