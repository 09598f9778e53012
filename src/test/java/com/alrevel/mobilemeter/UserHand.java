package com.alrevel.mobilemeter;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.standin.AppDriver;

import static com.alrevel.standin.AppDriver.view;
import static org.junit.Assert.assertTrue;

/** The user's taps that AppDriver.click does not cover: list rows, dialog buttons by their text, pairing the hood. */
public class UserHand {
    /** The view with this id name inside row position of the list. */
    public static <T extends View> T inRow(Activity activity, String listIdName, int position, String idName) {
        View row = ((ListView) view(activity, listIdName)).getChildAt(position);
        return row == null ? null : AppDriver.view(row, idName);
    }

    /** Taps row position of the list with this id name (a drawer's rows too). */
    public static void pick(Activity activity, String listIdName, int position) {
        ListView list = view(activity, listIdName);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** Taps the button or list item with this text in the latest dialog; false when there is none. */
    public static boolean press(String text) {
        Dialog d = AppDriver.dialog();
        return d != null && press(d.getWindow().getDecorView(), text);
    }

    private static boolean press(View v, String text) {
        if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText()))
            return v.performClick();
        if (v instanceof ListView && v.isShown())
            for (int i = 0; i < ((ListView) v).getCount(); i++)
                if (text.equals(String.valueOf(((ListView) v).getItemAtPosition(i))))
                    return ((ListView) v).performItemClick(((ListView) v).getChildAt(i), i, i);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (press(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Main menu "Connect hood": the found hood ticked and added, then its paired row connected. Returns the connection screen. */
    public static Activity connectHood(Activity main) throws Exception {
        AppDriver.click(main, "trunks_menu_connect_hood_button");
        assertTrue("hood found", AppDriver.run(AppDriver.HOOD_CONNECTION_MILLIS, () -> inRow(AppDriver.top(), "air_flow_hood_connection_found_list", 0, "air_flow_hood_connection_found_list_item_checkbox") != null));
        final Activity screen = AppDriver.top();
        inRow(screen, "air_flow_hood_connection_found_list", 0, "air_flow_hood_connection_found_list_item_checkbox").performClick();
        AppDriver.run(500, null);
        AppDriver.click(screen, "air_flow_hood_connection_add_device_button");
        AppDriver.run(500, null);
        pick(screen, "air_flow_hood_connection_paired_list", 0);
        AppDriver.run(500, null);
        press(screen.getString(com.alrevel.airflowhood.R.string.connect));
        assertTrue("connected", AppDriver.run(AppDriver.HOOD_CONNECTION_MILLIS, () -> screen.getString(com.alrevel.airflowhood.R.string.air_flow_hood_connection_status_connected)
                .contentEquals(((TextView) view(screen, "air_flow_hood_connection_status_text")).getText())));
        return screen;
    }
}
