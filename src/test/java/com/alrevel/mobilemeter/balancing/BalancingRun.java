package com.alrevel.mobilemeter.balancing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.alrevel.mobilemeter.HoodUser;
import com.alrevel.mobilemeter.trunks.LoadTrunksScreen;
import com.alrevel.standin.AppDriver;
import com.alrevel.standin.HoodStandIn;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.alrevel.standin.AppDriver.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A balancing run of the default trunk (targets: Living Room 120, Kitchen 150, Bedroom 1 90,
 * Bathroom 60 CFM) with the hood stand-in, and the user's hand on its screens: taps rows, dialog
 * items and buttons, waits for what a screen shows. A raw flow v reads as v * p(v), p being the
 * diffuser's low or high cubic (split at its inflection flow); express balancing multiplies that by
 * the back-flow factor 0.035 q^2 - 0.09 q + 1.055.
 */
abstract class BalancingRun {
    private static final String[] REGISTERS = {"Living Room", "Kitchen", "Bedroom 1", "Bathroom"};
    protected static final String TRUNK = ",Default Trunk,Sample Company,Sample trunk with four supply registers";
    protected final HoodStandIn hood = new HoodStandIn("--flow", "700", "--cap", "0");

    @After
    public void stopHood() {
        hood.stop();
    }

    /** Sets the hood's raw flow and waits until the screen shows what the app makes of it. */
    protected void flow(double raw, String shown) throws Exception {
        hood.set("flow", String.valueOf(raw));
        shows(10000, shown);
        AppDriver.run(500, null);
    }

    /** Confirms the hood placement over the register the screen names, reading this. */
    protected void place(double raw, String reads) throws Exception {
        shows(10000, "BalanceScreenActivity", "OK");
        flow(raw, "| " + reads + " | CFM | OK");
        longPress(dialog(), "balancing_blocking_dialog_ok_button");
        button(Dialog.BUTTON_POSITIVE);
    }

    /** Turns the damper (or the fan) until the screen reads this, then Done. */
    protected void adjust(double raw, String reads) throws Exception {
        flow(raw, ". | " + reads + " | CFM |");
        longPress(top(), "balance_screen_done_button");
    }

    /** Reads a register of the list: tap to start, wait for the hood, tap to keep the reading. */
    protected void read(String listId, int register, double raw, String reads) throws Exception {
        hood.set("flow", String.valueOf(raw));
        tapRow(listId, register);
        flow(raw, REGISTERS[register] + " | " + reads + " | CFM");
        tapRow(listId, register);
    }

    /** Exports the results and returns the CSV lines, as the share target reads them through the intent's uri. */
    protected List<String> shareResults(String name) throws Exception {
        longPress(top(), "final_results_share_button");
        shows(5000, "SaveFileChooserActivity");
        ((android.widget.EditText) view(top(), "file_name_edit_text")).setText(name);
        AppDriver.click(top(), "btn_done");
        AppDriver.run(5000, () -> !AppDriver.hostIntents.isEmpty());
        Intent share = AppDriver.hostIntents.get(0).intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.alrevel.airflowhood.provider/external_files/Download/" + name + ".csv", uri.toString());
        List<String> rows = new ArrayList<>();
        for (String line : IOUtils.toString(top().getContentResolver().openInputStream(uri), StandardCharsets.UTF_8).split("\r\n"))
            rows.add(line.substring(0, line.lastIndexOf(',')));    // the last column is the time
        assertEquals("Key,Record ID,Register,Initial,Final,Target,Initial (CFM),Final (CFM),Target (CFM),Difference,Diffuser,Trunk,Company,Notes", rows.get(0));
        assertEquals(5, rows.size());
        return rows;
    }

    static View view(Object screen, String idName) {
        return screen instanceof Dialog ? AppDriver.view(((Dialog) screen).getWindow().getDecorView(), idName) : AppDriver.view((Activity) screen, idName);
    }

    static void tapRow(String listId, int position) throws Exception {
        ((ListView) view(top(), listId)).setSelection(position);    // scrolled to it
        AppDriver.run(100, null);
        HoodUser.tapRow(listId, position);
    }

    static void longPress(Object screen, String idName) throws Exception {
        view(screen, idName).performLongClick();
        AppDriver.run(300, null);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the dialog's list (a menu). */
    static void item(int position) throws Exception {
        Dialog d = dialog();
        ListView list = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : ((android.support.v7.app.AlertDialog) d).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppDriver.run(300, null);
    }

    /** Presses a dialog button: Dialog.BUTTON_POSITIVE, NEGATIVE or NEUTRAL. */
    static void button(int which) throws Exception {
        Dialog d = dialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which)).performClick();
        AppDriver.run(300, null);
    }

    /** Waits until the screen (with its dialog) shows all these texts in this order. */
    static String shows(long millis, String... texts) throws Exception {
        final String[] shown = new String[1];
        boolean ok = AppDriver.run(millis, () -> {
            shown[0] = AppDriver.screen(top()) + (AppDriver.dialog() != null ? " || " + AppDriver.dialogText() : "");
            int at = 0;
            for (String t : texts)
                if ((at = shown[0].indexOf(t, at)) < 0) return false;
            return true;
        });
        assertTrue(String.join(" ... ", texts) + " not in: " + shown[0], ok);
        return shown[0];
    }

    /** Opens the trunk list from the main menu and picks an item of the first trunk's menu. */
    static void trunkMenu(int item) throws Exception {
        if (!(top() instanceof LoadTrunksScreen))
            AppDriver.click(top(), "trunks_menu_trunks_button");
        shows(5000, "LoadTrunksScreen", "Default Trunk");
        tapRow("load_trunks_list_view", 0);
        item(item);
    }

    /** From the register list: Start, pair the hood the connection screen finds, Start again, until the initial readings show. */
    static void startWithHood() throws Exception {
        AppDriver.click(top(), "load_register_start_button");
        shows(AppDriver.HOOD_CONNECTION_MILLIS, "AirFlowHoodConnectionActivity", "WIFIBRIDGE-1A2B3C");
        ListView found = (ListView) view(top(), "air_flow_hood_connection_found_list");
        View row = found.getAdapter().getView(0, null, found);
        AppDriver.view(row, "air_flow_hood_connection_found_list_item_checkbox").performClick();
        AppDriver.run(300, null);
        assertTrue(AppDriver.click(top(), "air_flow_hood_connection_add_device_button"));
        AppDriver.run(300, null);
        top().onBackPressed();
        shows(5000, "LoadRegisterScreen", "Start");
        AppDriver.click(top(), "load_register_start_button");
        shows(150000, "InitialReadingActivity");
    }
}
