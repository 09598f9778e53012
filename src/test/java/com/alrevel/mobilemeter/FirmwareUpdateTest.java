package com.alrevel.mobilemeter;

import android.app.Activity;
import android.view.View;

import com.alrevel.mobilemeter.metermode.SensorActivity;
import com.alrevel.mobilemeter.preferences.PreferenceActivity;
import com.alrevel.standin.AppDriver;
import com.alrevel.standin.HoodStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alrevel.mobilemeter.UserHand.*;
import static com.alrevel.standin.AppDriver.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A paired hood on 1.0.0, older than the firmware asset (1.2.0): "Update" on its row opens the
 * update screen; the image goes through UHHAdapter, UHHService and the native engine to the hood
 * stand-in. The first time the stand-in refuses the image, the second time it takes it, reboots and
 * reports 1.2.0, which the hood information page then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Built per test instance as flag and value pairs, so each test starts from version 1.0.0 with
     * image refusal.
     */
    private final HoodStandIn hood = new HoodStandIn("--version", "1.0.0", "--image", "reject");

    @After
    public void stopHood() {
        hood.stop();
    }

    @Test
    public void refusedImageFailsThenUpdateCompletesAndNewVersionShows() throws Exception {
        // Started before the app, so the connection screen can find and pair it.
        hood.start();
        Activity connection = connectHood(AppDriver.startApp());
        // Polls for up to 20 s; the null check covers the row not having been built yet.
        assertTrue("update offered", AppDriver.run(20000, () -> {
            View update = inRow(connection, "air_flow_hood_connection_paired_list", 0, "air_flow_hood_connection_update_btn");
            return update != null && update.isShown() && update.isEnabled();
        }));
        inRow(connection, "air_flow_hood_connection_paired_list", 0, "air_flow_hood_connection_update_btn").performClick();
        AppDriver.run(1000, null);
        final Activity update = AppDriver.top();
        assertTrue(update instanceof FirmwareUpdateActivity);

        AppDriver.click(update, "firmware_update_btn");
        AppDriver.run(500, null);
        assertEquals("Update Firmware | Update the hood firmware from 1.0.0 to 1.2.0? | No | Yes", dialogText());
        press("Yes");
        assertTrue("refused", AppDriver.run(60000, () -> dialogText().contains("Check Failed")));
        assertEquals("Check Failed | The firmware check on the hood failed.", dialogText());
        // After the refusal, the update screen must show CANCELLED with the counter exactly as
        // written.
        assertTrue(AppDriver.screen(update), AppDriver.screen(update).contains("CANCELLED | 2048 / 2048"));

        hood.set("image", "accept");
        press("OK");
        AppDriver.click(update, "firmware_update_btn");
        AppDriver.run(500, null);
        press("Yes");
        assertTrue("complete", AppDriver.run(60000, () -> AppDriver.screen(update).contains("COMPLETE")
                && AppDriver.view(update, "firmware_done_btn").isShown()));
        assertEquals("1.2.0", hood.get("version"));

        AppDriver.click(update, "firmware_done_btn");
        AppDriver.run(1000, null);
        AppDriver.top().onBackPressed();
        AppDriver.run(1000, null);
        AppDriver.click(AppDriver.top(), "trunks_menu_meter_mode_button");
        // Waits as long as a hood connection may take, since meter mode opens only after it.
        assertTrue("meter mode", AppDriver.run(AppDriver.HOOD_CONNECTION_MILLIS, () -> AppDriver.top() instanceof SensorActivity));
        pick(AppDriver.top(), "left_drawer", 1);
        AppDriver.run(2000, null);
        assertTrue(AppDriver.top() instanceof PreferenceActivity);
        assertTrue(AppDriver.screen(AppDriver.top()), AppDriver.screen(AppDriver.top()).contains("Calibration Date | 2024-01-15 | 1.2.0"));
    }
}
