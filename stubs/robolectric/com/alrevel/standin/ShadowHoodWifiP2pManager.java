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
import android.os.Message;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Wi-Fi Direct is on (sticky broadcast, sent when a channel is opened); discovery always finds one
 * peer, named by hood.p2p.name (it holds WIFIBRIDGE) with the MAC hood.p2p.mac; connecting to it
 * forms a group whose owner address is hood.host (default: the loopback address), where the hood
 * stand-in listens. Fills the calls Robolectric's own shadow leaves to the framework.
 * <p>
 * On a device the main thread always runs, so the app's Wi-Fi Direct calls (which it posts to the
 * main looper) and their answers come within milliseconds, while its worker threads wait up to 3 s
 * for each. Here the main looper moves only while a test pumps it, so this service has a thread of
 * its own: it runs the app's posted calls and delivers their ActionListener answers. Broadcasts,
 * peer lists and connection info reach app code that runs on the main thread: they stay on the
 * main looper.
 */
@Implements(WifiP2pManager.class)
public class ShadowHoodWifiP2pManager extends ShadowWifiP2pManager {
    public static final String PEER_NAME = System.getProperty("hood.p2p.name", "WIFIBRIDGE-1A2B3C");
    public static final String PEER_MAC = System.getProperty("hood.p2p.mac", "02:1a:2b:3c:4d:5e");

    private static volatile boolean connected;
    private static final ExecutorService SERVICE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Wi-Fi Direct service");
        t.setDaemon(true);
        return t;
    });

    static InetAddress hoodAddress() throws UnknownHostException {
        String host = System.getProperty("hood.host");
        return host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void succeed(final ActionListener l) {
        if (l != null)
            SERVICE.execute(l::onSuccess);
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
                SERVICE.execute(() -> l.onFailure(WifiP2pManager.ERROR));
            return;
        }
        succeed(l);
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
        succeed(l);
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

    /**
     * The app posts each Wi-Fi Direct call (UHHWiFiDirectManager's WaitOnManagerTimerTask, one
     * WifiP2pManager call) to the main looper and waits up to 3 s for its answer. This service's
     * thread runs those calls, as a device's ever-running main thread would; every other message
     * goes to its looper as usual.
     */
    @Implements(Handler.class)
    public static class ShadowWifiDirectCallHandler {
        @RealObject
        private Handler realHandler;

        @Implementation
        protected boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            Runnable call = msg.getCallback();
            if (call != null && call.getClass().getSimpleName().equals("WaitOnManagerTimerTask")) {
                SERVICE.execute(call);
                return true;
            }
            return reflector(HandlerReflector.class, realHandler).sendMessageAtTime(msg, uptimeMillis);
        }

        @ForType(Handler.class)
        interface HandlerReflector {
            @Direct
            boolean sendMessageAtTime(Message msg, long uptimeMillis);
        }
    }
}
