/*
 * Drives the hood link through UHHAdapter as the app would. After the adapter registers, Wi-Fi
 * Direct discovery reports the device that HoodStandIn serves. The test adds it as the preferred
 * device, waits for the connection and checks the probe's sensor types and flow. It then zeroes
 * the pressure sensor and checks that the flow reading drops by the zeroed amount. The listener
 * fields are the only channel from adapter callbacks to the test, and each wait polls them through
 * HoodServiceHost.pump.
 */
package com.alrevel.uhhinterface;

import android.app.Activity;

import com.alrevel.standin.AppDriver;
import com.alrevel.standin.HoodServiceHost;
import com.alrevel.standin.HoodStandIn;
import com.alrevel.standin.ShadowHoodWifiP2pManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The hood path end to end, through UHHAdapter as the app drives it: Wi-Fi Direct discovery finds
 * the hood stand-in, connecting to it brings its probe with its sensors, and flow readings follow
 * the stand-in, zero included.
 */
@RunWith(RobolectricTestRunner.class)

public class HoodPathTest {
    private final HoodStandIn hood = new HoodStandIn("--flow", "425.5");
    /**
     * Null until onWiFiDirectDeviceFound fires, then name, handle and MAC in that order; volatile
     * so the polling reads see a write made on any thread.
     */
    private volatile String[] found;
    /**
     * Null until onZeroResponse arrives, then its success flag, so the null check tells a pending
     * zero apart from a refused one.
     */
    private volatile Boolean zeroed;

    @After
    public void stopHood() {
        // Closes the server and any client socket after each test so they do not outlive it.
        hood.stop();
    }

    @Test
    public void hoodIsFoundConnectedAndReadsFlow() throws Exception {
        hood.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final UHHAdapter adapter = UHHAdapter.getInstance(activity);
        adapter.addListener(new Listener());
        assertTrue("registered", HoodServiceHost.pump(30000, new Callable<Boolean>() {
            public Boolean call() { return adapter.isRegistered(); }
        }));

        adapter.setWiFiDiscoverState(true);
        assertTrue("hood found", HoodServiceHost.pump(AppDriver.HOOD_CONNECTION_MILLIS, new Callable<Boolean>() {
            public Boolean call() { return found != null; }
        }));
        // The middle value is the handle, which matches HoodStandIn's default handle and is also
        // the probe id used below.
        assertEquals(Arrays.asList(ShadowHoodWifiP2pManager.PEER_NAME, "1A2B3C", ShadowHoodWifiP2pManager.PEER_MAC), Arrays.asList(found));
        adapter.setWiFiDiscoverState(false);
        HoodServiceHost.pump(2000, null);

        WiFiDirectDevice device = new WiFiDirectDevice(found[0], found[1], found[2]);
        device.setPreferred(true);
        adapter.addWiFiDirectDevice(device);
        adapter.setWiFiState(true);
        assertTrue("probe found", HoodServiceHost.pump(AppDriver.HOOD_CONNECTION_MILLIS, new Callable<Boolean>() {
            public Boolean call() { return device.getConnected(); }
        }));
        final Probe probe = adapter.getProbe("1A2B3C");
        assertEquals(new HashSet<String>(Arrays.asList("VolumeAirFlow", "Temperature", "Humidity", "Barometer", "Switch", "Battery")),
                probe.getSensorTypes());

        probe.setQueryingMode(true);
        final Sensor flow = probe.getSensorsForType("VolumeAirFlow").get(0);
        // Querying mode is switched on first; the flow must then reach the configured 425.5 within
        // 20 seconds.
        assertTrue("flow 425.5", HoodServiceHost.pump(20000, reads(flow, 425.5f)));

        // In HoodStandIn a zero stores the current flow reading as an offset that later flow
        // readings subtract. So after the flow is set to 500, the reading is 500 - 425.5 = 74.5.
        adapter.zeroPressureSensor("1A2B3C");
        assertTrue("zeroed", HoodServiceHost.pump(20000, new Callable<Boolean>() {
            public Boolean call() { return zeroed != null; }
        }));
        assertTrue(zeroed);
        hood.set("flow", "500");
        assertTrue("flow 500 - 425.5", HoodServiceHost.pump(20000, reads(flow, 74.5f)));
    }

    /**
     * Builds a wait condition for pump that turns true once the sensor's raw reading is within
     * 0.01 of the value, absorbing float rounding.
     */
    private static Callable<Boolean> reads(final Sensor sensor, final float value) {
        return new Callable<Boolean>() {
            public Boolean call() { return Math.abs(sensor.getRawReading() - value) < 0.01f; }
        };
    }

    /**
     * Only the discovery and zero callbacks record anything; the interface requires the rest, and
     * they are left empty.
     */
    private class Listener implements UHHAdapter.APIListener {
        public void onWiFiDirectDeviceFound(String name, String handle, String mac) { found = new String[]{name, handle, mac}; }
        public void onZeroResponse(Probe probe, boolean b) { zeroed = b; }
        public void onProbeFound(Probe probe) {}
        public void onImageLoadingStatus(Probe probe, String state, int percent, String errorType, int errorCode) {}
        public void onRegister() {}
        public void onInternalError() {}
        public void onServiceExit() {}
        public void onServerStateEvent(UHHAdapter.ServerState state) {}
        public void onBluetoothDeviceConnectivityChange(boolean connected, String handle) {}
        public void onBluetoothStateEvent(boolean on) {}
        public void onWiFiStateEvent(boolean on) {}
        public void onWiFiDirectDeviceConnectivityChange(boolean connected, String handle) {}
        public void onBindingStatusChange(boolean bound) {}
    }
}
