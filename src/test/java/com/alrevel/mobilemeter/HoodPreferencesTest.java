package com.alrevel.mobilemeter;

import android.app.Activity;
import android.content.Intent;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.Preferences;
import com.alrevel.standin.AppDriver;
import com.alrevel.standin.HoodStandIn;
import com.alrevel.uhhinterface.Probe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectInputStream;
import java.util.List;

import static com.alrevel.mobilemeter.HoodUser.back;
import static com.alrevel.mobilemeter.HoodUser.enter;
import static com.alrevel.mobilemeter.HoodUser.press;
import static com.alrevel.mobilemeter.HoodUser.run;
import static com.alrevel.mobilemeter.HoodUser.shown;
import static com.alrevel.mobilemeter.HoodUser.tapRow;
import static com.alrevel.mobilemeter.HoodUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One user session (one hood connection): from meter mode, Hood Information shows the hood's own
 * details and renames it; Logging Preferences set a timed log. Both are saved, and the next log
 * uses them: it stops by itself and is filed under the new name.
 */
@RunWith(RobolectricTestRunner.class)
public class HoodPreferencesTest {
    private final HoodStandIn hood = new HoodStandIn("--flow", "425.5");

    @After
    public void stopHood() {
        hood.stop();
    }

    @Test
    public void hoodAndLoggingPreferencesAreSavedAndUsed() throws Exception {
        hood.start();
        AppDriver.startApp();
        tapRow("main_activity_drawer_list_view", 1);
        press("Scan barcode");
        AppDriver.deliverResult(AppDriver.hostIntents.get(0), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "WIFIBRIDGE 1A2B3C 021A2B3C4D5E"));
        back();
        press("Meter mode");
        waitFor(AppDriver.HOOD_CONNECTION_MILLIS, "426 | CFM");

        // Hood Information: what the hood reports; a blank name is refused, a new one taken.
        tapRow("left_drawer", 1);
        waitFor(2000, "SAH SN1A2B3C | Rename | SN1A2B3C | 02:1a:2b:3c:4d:5e | SAH | 1A2B3C | Calibration Date | 2024-01-15 | 1.0.0 | Hood Information");
        press("Rename");
        enter("");
        press("OK");
        waitFor(2000, "The hood name cannot be blank.");
        press("OK");
        press("Rename");
        enter("Attic hood");
        press("OK");
        waitFor(2000, "PreferenceActivity: Attic hood | Rename");
        back();

        // Logging Preferences: stop after a duration of 2 s.
        tapRow("left_drawer", 2);
        waitFor(2000, "Manual | Duration | 1 | Logging Preferences");
        press("Duration");
        enter("2");
        back();

        // Saved: the preference file holds both.
        waitFor(5000, "SensorActivity");
        run(1000);
        try (ObjectInputStream in = new ObjectInputStream(RuntimeEnvironment.getApplication().openFileInput("UHH_Preferences_data"))) {
            AppPreferences app = null;
            for (Preferences p : (List<Preferences>) in.readObject())
                if (p instanceof AppPreferences) app = (AppPreferences) p;
            assertEquals(R.id.stop_duration, app.getLoggingDurationTypeID());
            assertEquals(2, app.getLoggingDuration());
            assertEquals("Attic hood", ((List<Probe>) in.readObject()).get(0).getProbeName());
        }

        // Used: a log started now stops by itself after 2 s and is filed under the hood's new name.
        press("Start");
        run(1000);
        assertFalse(shown(), shown().contains("Save the log?"));
        waitFor(5000, "Save the log?");
        press("Save");
        waitFor(2000, "/PredictAir/velletia/Attic hood/Attic hood ");
        assertTrue(shown(), shown().contains("Log Saved"));
    }
}
