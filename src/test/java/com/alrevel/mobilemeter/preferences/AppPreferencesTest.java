package com.alrevel.mobilemeter.preferences;

import android.app.Activity;
import android.widget.Spinner;

import com.alrevel.UHHUnits;
import com.alrevel.mobilemeter.AppPreferenceChooserActivity;
import com.alrevel.mobilemeter.MainActivity;
import com.alrevel.mobilemeter.StartupActivity;
import com.alrevel.mobilemeter.balancing.LoadRegisterScreen;
import com.alrevel.mobilemeter.metermode.SensorActivity;
import com.alrevel.standin.AppDriver;
import com.alrevel.standin.HoodStandIn;
import com.alrevel.uhhinterface.Sensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alrevel.mobilemeter.UserHand.*;
import static com.alrevel.standin.AppDriver.view;
import static org.junit.Assert.assertTrue;

/**
 * Units chosen on the first run (l/s, °F) are saved, shown again after a restart, and used by the
 * meter-mode readings of the hood stand-in (425.5 CFM, 21 °C) and by the default trunk's register targets.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private final HoodStandIn hood = new HoodStandIn("--flow", "425.5", "--temperature", "21");

    @After
    public void stopHood() {
        hood.stop();
    }

    /** Launches the app up to its unit chooser, shown on the first run and while "Show at every start" stays ticked. */
    private static Activity chooser() throws Exception {
        AppDriver.launch(StartupActivity.class);
        assertTrue("chooser", AppDriver.run(30000, () -> AppDriver.top() instanceof AppPreferenceChooserActivity));
        return AppDriver.top();
    }

    private static MainActivity done(Activity chooser) throws Exception {
        AppDriver.click(chooser, "app_preference_chooser_done_btn");
        assertTrue("main menu", AppDriver.run(60000, () -> AppDriver.top() instanceof MainActivity && !AppDriver.top().isFinishing()));
        return (MainActivity) AppDriver.top();
    }

    @Test
    public void unitsChosenSurviveARestartAndShowInReadingsAndTargets() throws Exception {
        hood.start();
        Activity chooser = chooser();
        ((Spinner) view(chooser, "app_preference_volume_flow_unit_spinner")).setSelection(Sensor.VOLUME_FLOW_UNITS.indexOf(UHHUnits.LITERS_PER_SECOND));
        ((Spinner) view(chooser, "app_preference_temperature_unit_spinner")).setSelection(Sensor.THERMAL_UNITS.indexOf(UHHUnits.DEGREES_FAHRENHEIT));
        AppDriver.run(500, null);
        done(chooser);

        // A restart: the preferences held in memory are gone, the first-run flag is clear.
        PreferenceManager.forceNewSingleton();
        MainActivity.setHasInitializedUnits(false);
        chooser = chooser();
        assertTrue(AppDriver.screen(chooser), AppDriver.screen(chooser).startsWith("AppPreferenceChooserActivity: l/s | °F | %RH"));
        MainActivity main = done(chooser);

        connectHood(main).onBackPressed();
        AppDriver.run(1000, null);
        AppDriver.click(main, "trunks_menu_meter_mode_button");
        assertTrue("meter mode", AppDriver.run(20000, () -> AppDriver.top() instanceof SensorActivity));
        assertTrue("readings", AppDriver.run(20000, () -> AppDriver.screen(AppDriver.top()).contains("200.81 | l/s | 69.8 | °F")));
        AppDriver.top().onBackPressed();
        AppDriver.run(1000, null);

        AppDriver.click(AppDriver.top(), "trunks_menu_trunks_button");
        AppDriver.run(2000, null);
        pick(AppDriver.top(), "load_trunks_list_view", 0);
        AppDriver.run(500, null);
        press("Resume");
        assertTrue("registers", AppDriver.run(10000, () -> AppDriver.top() instanceof LoadRegisterScreen));
        assertTrue(AppDriver.screen(AppDriver.top()), AppDriver.screen(AppDriver.top()).contains("Living Room | 56.63 | l/s"));
    }
}
