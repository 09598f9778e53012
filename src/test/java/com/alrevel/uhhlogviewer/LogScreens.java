package com.alrevel.uhhlogviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.mobilemeter.metermode.SensorActivity;
import com.alrevel.standin.AppDriver;

import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** The user's hand on the screens the log jobs pass: pairing the hood and opening meter mode, buttons by their text, dialogs, list rows. */
public class LogScreens {

    public static View view(Activity activity, String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /** From the main menu: Connect hood, tick the hood the search finds, Add, Back, then Meter mode. */
    public static SensorActivity openMeterMode() throws Exception {
        AppDriver.click(AppDriver.top(), "trunks_menu_connect_hood_button");
        AppDriver.run(500, null);
        final Activity connect = AppDriver.top();
        final ListView found = (ListView) view(connect, "air_flow_hood_connection_found_list");
        assertTrue("hood found", AppDriver.run(AppDriver.HOOD_CONNECTION_MILLIS, () -> found.getChildCount() > 0));
        found.getChildAt(0).findViewById(connect.getResources().getIdentifier(
                "air_flow_hood_connection_found_list_item_checkbox", "id", connect.getPackageName())).performClick();
        assertTrue("added", AppDriver.run(5000, () -> AppDriver.click(connect, "air_flow_hood_connection_add_device_button")));
        AppDriver.run(1000, null);
        connect.onBackPressed();
        AppDriver.run(500, null);
        AppDriver.click(AppDriver.top(), "trunks_menu_meter_mode_button");
        assertTrue("meter mode", AppDriver.run(AppDriver.HOOD_CONNECTION_MILLIS, () -> AppDriver.top() instanceof SensorActivity));
        return (SensorActivity) AppDriver.top();
    }

    /** Waits until the top screen shows this text. */
    public static void waitFor(String text) throws Exception {
        assertTrue(text + " on " + AppDriver.screen(AppDriver.top()),
                AppDriver.run(20000, () -> AppDriver.screen(AppDriver.top()).contains(text)));
    }

    /** Clicks the shown button (or other text view) with this text on the top screen. */
    public static void clickText(String text) throws Exception {
        assertTrue(text, clickText(AppDriver.top().getWindow().getDecorView(), text));
        AppDriver.run(500, null);
    }

    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
            return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The text of the dialog showing, or "". */
    public static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? AppDriver.text(d.getWindow().getDecorView()) : "";
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the alert showing. */
    public static void answer(int which) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
        else ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        AppDriver.run(500, null);
    }

    /** Taps the list row at this position. */
    public static void pick(ListView list, int position) throws Exception {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        AppDriver.run(500, null);
    }
}
