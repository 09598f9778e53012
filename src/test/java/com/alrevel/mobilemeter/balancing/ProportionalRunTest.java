/*
 * Drives a full proportional run through the UI. It restarts the second trunk, takes initial
 * readings, chooses the proportional method, logs two points on a chosen register and saves them
 * to a CSV, then pauses and resumes. It then takes final readings and checks the shared results
 * CSV. A second restart then checks that the finished trunk's readings are cleared. Expected
 * screen text is matched piece by piece after each step.
 */
package com.alrevel.mobilemeter.balancing;

import android.app.Dialog;

import com.alrevel.standin.AppDriver;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.alrevel.standin.AppDriver.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Proportional balancing from the main menu, with point logging, a pause, the results and a restart. */
@RunWith(RobolectricTestRunner.class)
public class ProportionalRunTest extends BalancingRun {

    @Test
    public void proportionalRunLogsPointsPausesAndEndsInResults() throws Exception {
        // The cap is reported present before the app starts, so the initial readings are not held
        // back waiting for it.
        hood.set("cap", "1");
        hood.start();
        AppDriver.startApp();
        // Trunk menu item 1 is the restart, as the confirmation text shows.
        trunkMenu(1);
        shows(3000, "Restarting clears all readings taken for this trunk.");
        button(Dialog.BUTTON_POSITIVE);
        shows(5000, "LoadRegisterScreen", "Living Room", "Bathroom");
        startWithHood();
        read("initial_reading_list_view", 0, 100, "94");
        read("initial_reading_list_view", 1, 140, "135");
        read("initial_reading_list_view", 2, 80, "77");
        read("initial_reading_list_view", 3, 50, "48");
        longPress(top(), "initial_reading_next_button");
        shows(5000, "BalancingSuggestion", "Express", "Proportional");
        // Row 1 is the second entry shown, Proportional.
        tapRow("balance_suggestion_list_view", 1);

        // The register to balance is picked from the list; each Log keeps a point of its reading.
        shows(10000, "ProportionalBalancingActivity: Bathroom | 60 | CFM");
        view(top(), "proportional_frag_register_layout").performClick();
        shows(5000, "RegisterSelectionActivity", "Living Room", "Kitchen");
        tapRow("register_selection_list", 1);
        shows(5000, "ProportionalBalancingActivity: Kitchen | 150 | CFM");
        flow(130, "| 125 | CFM | Logged Total");     // 130 * 0.964664 = 125.41
        AppDriver.click(top(), "proportional_log_button");
        flow(126, "| 122 | CFM | Logged Total");     // 126 * 0.964334 = 121.51
        AppDriver.click(top(), "proportional_log_button");
        // The logged total is the sum of the two points, 125.41 + 121.51 = 246.92, shown as 247
        // beside a count of 2.
        shows(3000, "| 122 | CFM | Logged Total (CFM) | 247 | 2 | Log | Save logs");
        AppDriver.click(top(), "proportional_save_logs_button");
        button(Dialog.BUTTON_POSITIVE);
        String saved = shows(3000, "Log Saved | ", "/PredictAir/velletia/Default Trunk/", ".csv");
        // The file path is cut from the dialog text: it starts after the 12-character prefix and
        // runs through the 4 characters of ".csv".
        String log = FileUtils.readFileToString(new File(saved.substring(saved.indexOf("Log Saved | ") + 12, saved.indexOf(".csv") + 4)), StandardCharsets.UTF_8);
        // The log file holds each point rounded to a whole number: 125.41 as 125.0 and 121.51 as
        // 122.0.
        assertTrue(log, log.contains(",125.0,Kitchen,Square Louvered Diffuser 12x12") && log.contains(",122.0,Kitchen,Square Louvered Diffuser 12x12"));
        button(Dialog.BUTTON_POSITIVE);

        // Paused from the drawer, resumed from the trunk list on the same register.
        tapRow("proportional_drawer_listview", 3);
        button(Dialog.BUTTON_POSITIVE);
        shows(5000, "LoadTrunksScreen", "Default Trunk", "In Progress");
        trunkMenu(0);
        shows(15000, "ProportionalBalancingActivity: Kitchen | 150 | CFM");
        longPress(top(), "proportional_done_button");
        shows(3000, "Finish the trunk now or continue to the final readings?");
        button(Dialog.BUTTON_NEGATIVE);     // Final Readings

        // No back-flow compensation here: final = raw * p(raw).
        shows(10000, "FinalReadingActivity");
        read("final_reading_list_view", 0, 110, "104");     // 110 * 0.9412 = 103.53
        read("final_reading_list_view", 1, 126, "122");     // 126 * 0.964334 = 121.51
        read("final_reading_list_view", 2, 90, "86");       // 90 * 0.958136 = 86.23
        read("final_reading_list_view", 3, 60, "57");       // 60 * 0.954152 = 57.25
        longPress(top(), "final_reading_next_button");
        shows(5000, "FinalResults");
        // Differences use the rounded numbers: Living Room (104 - 120) / 120 = -13.33%, Kitchen
        // (122 - 150) / 150 = -18.67%.
        List<String> csv = shareResults("proportional");
        assertEquals("false,0,Living Room,94,104,120,94,104,120,-13.33%,Round Ceiling Diffuser 8in Neck" + TRUNK, csv.get(1));
        assertEquals("false,0,Kitchen,135,122,150,135,122,150,-18.67%,Square Louvered Diffuser 12x12" + TRUNK, csv.get(2));
        assertEquals("false,0,Bedroom 1,77,86,90,77,86,90,-4.44%,Sidewall Supply Grille 10x6" + TRUNK, csv.get(3));
        assertEquals("false,0,Bathroom,48,57,60,48,57,60,-5.00%,Floor Register 4x10" + TRUNK, csv.get(4));

        // Restarting the finished trunk clears its readings.
        longPress(top(), "final_results_done_button");
        // Restart on the finished trunk. After confirming, starting the register list shows no
        // reading for any register.
        trunkMenu(1);
        button(Dialog.BUTTON_POSITIVE);
        shows(5000, "LoadRegisterScreen", "Living Room");
        AppDriver.click(top(), "load_register_start_button");
        shows(10000, "InitialReadingActivity: Living Room | No reading | Kitchen | No reading");
    }
}
