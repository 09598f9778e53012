package com.alrevel.mobilemeter;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.metermode.ViewingMode;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.preferences.ProbePreferences;
import com.alrevel.standin.AppDriver;
import com.alrevel.standin.HoodStandIn;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.DataAdapter;
import com.rentavan.charts.ShinobiChart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alrevel.mobilemeter.HoodUser.back;
import static com.alrevel.mobilemeter.HoodUser.press;
import static com.alrevel.mobilemeter.HoodUser.run;
import static com.alrevel.mobilemeter.HoodUser.shown;
import static com.alrevel.mobilemeter.HoodUser.tap;
import static com.alrevel.mobilemeter.HoodUser.tapRow;
import static com.alrevel.mobilemeter.HoodUser.waitFor;
import static com.alrevel.standin.AppDriver.top;
import static com.alrevel.standin.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One user session (one hood connection): the hood is added by its QR code (malformed codes
 * refused), meter mode connects to it and shows its readings as they change, in the units chosen,
 * for the diffuser chosen with the filters; Zero Hood from the meter-mode drawer; the graph page.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterModeTest {
    private final HoodStandIn hood = new HoodStandIn("--flow", "425.5");

    @After
    public void stopHood() {
        hood.stop();
    }

    @Test
    public void addHoodByQrCodeThenMeterMode() throws Exception {
        hood.start();
        AppDriver.startApp();

        // Add hood by QR code: malformed codes are refused with the code's own messages, and add nothing.
        tapRow("main_activity_drawer_list_view", 1);
        scan("WIFIBRIDGE 1A2B3C");
        waitFor(2000, "The scanned code is not a hood code.");
        press("OK");
        scan("WIFIBRIDGE 1A2B3C 021A2B3C4D");
        waitFor(2000, "The hood address in the code has the wrong length.");
        press("OK");
        assertTrue(UHHAdapter.getInstance().getWiFiDirectDevices().isEmpty());
        scan("WIFIBRIDGE 1A2B3C 021A2B3C4D5E");
        waitFor(2000, "WIFIBRIDGE-1A2B3C | 02:1A:2B:3C:4D:5E | 1A2B3C");
        assertEquals("02:1a:2b:3c:4d:5e", UHHAdapter.getInstance().getPreferredWiFiDirectDevice().getWiFiDeviceMACAddress());

        // Meter mode connects to the scanned hood, the preferred one, and shows its readings; changes follow.
        back();
        press("Meter mode");
        waitFor(AppDriver.HOOD_CONNECTION_MILLIS, "Manual Register | Register | 24 in Sq | 24 in Sq | 426 | CFM | 21.0 | °C | 45.0 | %RH");
        hood.set("temperature", "25.5");
        hood.set("humidity", "52");
        waitFor(10000, "426 | CFM | 25.5 | °C | 52.0 | %RH");
        hood.set("battery", "37");
        AppDriver.run(10000, () -> batteryLevel() == 37);
        assertEquals("battery icon level", 37, batteryLevel());

        // The manual register's K-factor sets the flow: 3 x 1500.
        tapRow("sensors_list", 0);
        ((EditText) view(top(), "add_edit_diffuser_kfactor")).setText("3");
        press("Done");
        hood.set("flow", "1500");
        waitFor(20000, "4500 | CFM");

        // Zero Hood from the meter-mode drawer: not while the flow is too high; at 3 raw it zeroes.
        tapRow("left_drawer", 4);
        waitFor(10000, "Flow too high | Zero");
        assertFalse(HoodUser.enabled("Zero"));
        hood.set("flow", "3");
        waitFor(10000, "Flow OK | Zero");
        press("Zero");
        waitFor(10000, "The hood was zeroed.");
        press("OK");

        // The diffuser, chosen with the type filter, sets the flow: return grille 20x20 at -297 raw, zeroed at 3.
        hood.set("flow", "-297");
        tapRow("sensors_list", 0);
        tap("add_edit_diffuser_image_selected");
        filter(1, "Return");
        waitFor(5000, "SensorDiffuserListActivity: Return Grille 20x20");
        assertEquals("the three return grilles", 3, ((AdapterView<?>) view(top(), "diffuser_listview")).getAdapter().getCount());
        tapRow("diffuser_listview", "Return Grille 20x20");
        press("Done");
        waitFor(20000, "Return Grille 20x20 | Return | 20 in Sq | 20 in Sq | 286 | CFM");

        // The cap state: this grille is read without the cap.
        hood.set("cap", "1");
        waitFor(10000, "Take the cap off the hood.");
        hood.set("cap", "0");
        AppDriver.run(10000, () -> !shown().contains("Take the cap off"));
        assertFalse(shown(), shown().contains("Take the cap off"));

        // Units chosen in the app preferences (meter-mode drawer): l/s and °F.
        tapRow("left_drawer", 3);
        choose("app_preference_volume_flow_unit_spinner", Sensor.VOLUME_FLOW_UNITS.indexOf(UHHUnits.LITERS_PER_SECOND));
        choose("app_preference_temperature_unit_spinner", Sensor.THERMAL_UNITS.indexOf(UHHUnits.DEGREES_FAHRENHEIT));
        press("Done");
        waitFor(20000, "135.06 | l/s | 77.9 | °F | 52.0 | %RH");

        // The graph page plots each reading. No screen sets the viewing mode (SensorActivity's
        // toggleViewingMode has no caller): it is set here as a saved preference would hold it.
        ((ProbePreferences) PreferenceManager.getPreferences(PreferenceTypes.PROBE,
                UHHAdapter.getInstance().getProbe("1A2B3C"))).setViewingMode(ViewingMode.GRAPH);
        back();
        press("Meter mode");
        hood.set("flow", "-203");
        AppDriver.run(20000, () -> lastPlotted("VolumeAirFlow") == -206f);
        assertEquals(-206f, lastPlotted("VolumeAirFlow"), 0.01f);
        assertEquals(25.5f, lastPlotted("Temperature"), 0.01f);
    }

    /** The level of the action bar's battery icon. */
    private static int batteryLevel() {
        Menu menu = shadowOf(top()).getOptionsMenu();
        MenuItem battery = menu == null ? null : menu.findItem(R.id.action_battery);
        return battery != null && battery.getActionView() instanceof ImageView
                ? ((ImageView) battery.getActionView()).getDrawable().getLevel() : -1;
    }

    /** The newest point of the chart titled after this sensor type, or NaN. */
    private static float lastPlotted(String type) {
        for (View v : HoodUser.views(ChartView.class)) {
            ShinobiChart chart = ((ChartView) v).getShinobiChart();
            DataAdapter<?, ?> points = chart.getSeries().get(0).getDataAdapter();
            if (chart.getTitle().startsWith(type) && !points.isEmpty())
                return (Float) points.get(points.size() - 1).getY();
        }
        return Float.NaN;
    }

    private static void scan(String code) throws Exception {
        press("Scan barcode");
        AppDriver.deliverResult(AppDriver.hostIntents.get(0), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        run(500);
    }

    /** Ticks the filter drawer's entry in the group. */
    private static void filter(int group, String entry) throws Exception {
        ExpandableListView filters = view(top(), "main_expandable_list");
        filters.expandGroup(group);
        ExpandableListAdapter a = filters.getExpandableListAdapter();
        for (int i = 0; i < a.getChildrenCount(group); i++)
            if (entry.equals(a.getChild(group, i))) {
                View row = a.getChildView(group, i, false, null, filters);
                view(row, "child_group_checkbox").performClick();
            }
        run(1000);
    }

    private static void choose(String spinner, int position) throws Exception {
        ((Spinner) view(top(), spinner)).setSelection(position);
        run(300);
    }
}
