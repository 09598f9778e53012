package com.alrevel.mobilemeter;

import com.alrevel.standin.AppDriver;
import com.alrevel.standin.HoodStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alrevel.mobilemeter.HoodUser.press;
import static com.alrevel.mobilemeter.HoodUser.run;
import static com.alrevel.mobilemeter.HoodUser.shown;
import static com.alrevel.mobilemeter.HoodUser.tapRow;
import static com.alrevel.mobilemeter.HoodUser.back;
import static com.alrevel.mobilemeter.HoodUser.waitFor;
import static org.junit.Assert.assertFalse;

/**
 * One user session (one hood connection): main menu "Connect hood" finds, pairs and connects the
 * stand-in, and while it is off, connecting ends in the code's own message; "Zero Hood" from the
 * main and trunks drawers zeroes it, and the flow shown afterwards follows.
 */
@RunWith(RobolectricTestRunner.class)
public class HoodConnectionTest {
    private final HoodStandIn hood = new HoodStandIn("--flow", "3", "--zero", "reject");

    @After
    public void stopHood() {
        hood.stop();
    }

    @Test
    public void connectHoodThenZeroIt() throws Exception {
        AppDriver.startApp();
        press("Connect hood");
        waitFor(AppDriver.HOOD_CONNECTION_MILLIS, "WIFIBRIDGE-1A2B3C");
        press("WIFIBRIDGE-1A2B3C");
        press("Add");
        waitFor(2000, "1A2B3C | Update | Search");

        // Zero Hood while the hood doesn't answer: the connection dialog, cancelled, leaves the zero dialog's message.
        back();
        tapRow("main_activity_drawer_list_view", 3);
        waitFor(30000, "Still trying to connect. Make sure the hood is on and nearby.");
        press("Cancel");
        waitFor(2000, "The hood is not connected.");
        press("OK");

        // Connect while the hood doesn't answer: the dialog keeps trying, with its message, until cancelled.
        press("Connect hood");
        tapRow("air_flow_hood_connection_paired_list", 0);
        press("Connect");
        waitFor(30000, "Still trying to connect. Make sure the hood is on and nearby.");
        run(10000);
        assertFalse(shown(), shown().contains("Connected"));
        press("Cancel");
        waitFor(2000, "AirFlowHoodConnectionActivity: Disconnected");

        // Connect hood.
        hood.start();
        tapRow("air_flow_hood_connection_paired_list", 0);
        press("Connect");
        waitFor(AppDriver.HOOD_CONNECTION_MILLIS, "AirFlowHoodConnectionActivity: Connected");
        back();

        // Zero Hood from the main drawer: the hood refuses, then zeroes.
        tapRow("main_activity_drawer_list_view", 3);
        press("Zero");
        waitFor(10000, "Zeroing failed.");
        press("OK");
        hood.set("zero", "accept");
        tapRow("main_activity_drawer_list_view", 3);
        press("Zero");
        waitFor(10000, "The hood was zeroed.");
        press("OK");

        // The flow shown in meter mode now reads from the new zero: 303 - 3.
        hood.set("flow", "303");
        press("Meter mode");
        waitFor(20000, "300 | CFM");

        // Zero Hood from the trunks drawer.
        back();
        press("Trunks");
        tapRow("load_trunks_menu_drawer_list_view", 6);
        press("Zero");
        waitFor(10000, "The hood was zeroed.");
    }
}
