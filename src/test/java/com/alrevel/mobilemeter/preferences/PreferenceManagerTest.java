/*
 * Checks that app preferences survive a write and a fresh read. Units, the default-preferences
 * flag and the cap type are set in one preferences singleton and written to the activity's file.
 * The singleton is then replaced, so the asserted values can only come from that file.
 */
package com.alrevel.mobilemeter.preferences;

import android.app.Activity;

import com.alrevel.UHHUnits;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.uhhinterface.UHHAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The preferences file round trip: what writePreferences stores, readPreferences brings back into an empty memory. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {
    /**
     * The preferences are looked up again on each call, so after forceNewSingleton this returns
     * the new singleton's object and never a stale one held by the test.
     */
    private static AppPreferences app() {
        return (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
    }

    @Test
    public void unitsAndFlagsComeBackFromTheFile() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UHHAdapter.getInstance(activity);
        // Starts from an empty memory, so only the values set below are in the written file.
        PreferenceManager.forceNewSingleton();
        DefaultUnits units = new DefaultUnits();
        units.setDefaultVolumeFlowUnit(UHHUnits.LITERS_PER_SECOND);
        units.setDefaultTemperatureUnit(UHHUnits.DEGREES_FAHRENHEIT);
        units.setDefaultHumidityUnit(UHHUnits.PERCENT_RELATIVE_HUMIDITY);
        units.setDefaultBarometricPressureUnit(UHHUnits.MILLIBARS);
        app().setAppDefaultUnits(units);
        app().setDisplayDefaultPreferences(false);
        app().setDefaultCapType(AppPreferences.CapType.NEW_CAP);
        // Writes the whole preferences memory to the file, including the four units, the flag and
        // the cap type just set.
        PreferenceManager.writePreferences(activity);

        // Drops the memory that was written. Without this the reads below could pass from memory
        // alone and never touch the file.
        PreferenceManager.forceNewSingleton();
        PreferenceManager.readPreferences(activity);

        DefaultUnits read = app().getDefaultUnits();
        // Comparing the four units as two lists means one failure message shows every unit read
        // back, in volume flow, temperature, humidity and pressure order.
        assertEquals(Arrays.asList(UHHUnits.LITERS_PER_SECOND, UHHUnits.DEGREES_FAHRENHEIT, UHHUnits.PERCENT_RELATIVE_HUMIDITY, UHHUnits.MILLIBARS),
                Arrays.asList(read.getDefaultVolumeFlowUnit(), read.getDefaultTemperatureUnit(), read.getDefaultHumidityUnit(), read.getDefaultBarometricPressureUnit()));
        assertFalse(app().getDisplayDefaultPreferences());
        assertEquals(AppPreferences.CapType.NEW_CAP, app().getDefaultCapType());
    }
}
