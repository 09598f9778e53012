package com.alrevel.mobilemeter.balancing;

import android.app.Dialog;

import com.alrevel.standin.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.alrevel.standin.AppDriver.top;
import static org.junit.Assert.assertEquals;

/** Express (predictive) balancing from the main menu, paused halfway and resumed, to the shared results. */
@RunWith(RobolectricTestRunner.class)
public class ExpressRunTest extends BalancingRun {

    @Test
    public void expressRunPausedHalfwayResumesAndEndsInSharedResults() throws Exception {
        hood.start();
        AppDriver.startApp();
        trunkMenu(0);       // Resume: the default trunk waits at its register list
        shows(5000, "LoadRegisterScreen", "Living Room", "Bathroom");
        startWithHood();

        // Initial readings. The cap is off: the hood asks for it, and reads nothing meanwhile.
        tapRow("initial_reading_list_view", 0);
        shows(10000, "Cap Missing");
        hood.set("cap", "1");
        shows(10000, "Living Room | OVER");     // 700 CFM is past the diffuser's 600
        tapRow("initial_reading_list_view", 1); // skipped: an over-range reading is not kept
        flow(140, "Kitchen | 135 | CFM");     // 140 * 0.965456 = 135.16
        tapRow("initial_reading_list_view", 1);
        read("initial_reading_list_view", 2, 80, "77");     // 80 * 0.956661 = 76.53
        read("initial_reading_list_view", 3, 50, "48");     // 50 * 0.9518 = 47.59
        read("initial_reading_list_view", 0, 100, "94");    // read again: 100 * 0.9377 = 93.77
        shows(3000, "Living Room | 94 | CFM | Kitchen | 135 | CFM", "353 | CFM");
        longPress(top(), "initial_reading_next_button");
        shows(5000, "BalancingSuggestion", "Express", "Proportional");
        tapRow("balance_suggestion_list_view", 0);

        // Initial flows 93.77, 135.16, 76.53, 47.59 scaled by the back-flow factor at their share of
        // the largest (0.6938, 1, 0.5662, 0.3521): 94.65, 135.16, 77.70, 48.91, total 356.42.
        // Living Room (94.65 / 120) is the key; Kitchen (135.16 / 150) is set first, to
        // 356.42 * 118.32 / (118.32 + 94.65 + 77.70 + 48.91) = 124, 118.32 being 94.65 * 150 / 120.
        shows(15000, "Kitchen | Set the damper of this register. | ", "| 124 | CFM | 0 / 10");
        place(140, "135");
        adjust(128, "124");     // 123.46 * 1.00200, q = 123.46 / 135.16
        // Bedroom 1 reads 84 * 0.95726 * 1.01526 = 81.64: under the 100 CFM that rescales the total,
        // so with 1/k from the predictions (Living Room 99.35, Kitchen 124.19, Bathroom 51.33) it is
        // set to 356.42 * 74.51 / (99.35 + 124.19 + 74.51 + 51.33) = 76, 74.51 being 99.35 * 90 / 120.
        place(84, "82");
        shows(5000, "Bedroom 1 | Set the damper of this register. | 82 | CFM | 76 | CFM | 2 / 10");
        adjust(75, "73");       // 71.69 * 1.01849, q = 71.69 / 80.41 * 0.5662

        // Paused halfway, from the drawer over the placement prompt; resumed from the trunk list.
        shows(10000, "Bathroom | Take a reading before adjusting.", "3 / 10", "OK");
        view(dialog(), "balancing_blocking_dialog_menu_button").performClick();
        tapRow("balance_menu_drawer_list_view", 2);
        shows(3000, "Save progress and pause balancing?");
        button(Dialog.BUTTON_POSITIVE);
        shows(5000, "LoadTrunksScreen", "Default Trunk", "In Progress");
        trunkMenu(0);
        shows(15000, "BalanceScreenActivity: Bathroom | Take a reading before adjusting.", "3 / 10", "OK");

        place(53, "52");
        adjust(52, "51");
        place(76, "74");        // final readings of Bedroom 1, Kitchen, Living Room
        place(130, "126");
        place(110, "105");
        shows(5000, "Living Room | Adjust the system fan, then continue.", "9 / 10");
        adjust(118, "112");     // 111.39 * 1.00732, q = 111.39 / 103.53 * 0.6938

        shows(10000, "FinalReadingActivity");
        read("final_reading_list_view", 0, 118, "112");
        read("final_reading_list_view", 1, 152, "147");
        read("final_reading_list_view", 2, 88, "86");
        read("final_reading_list_view", 3, 58, "57");
        longPress(top(), "final_reading_next_button");
        shows(5000, "FinalResults", "Living Room | 94 | CFM | 112 | CFM | 120 | CFM | -6.67%");

        // Final = raw * p(raw) * the register's last factor: Living Room 118 * 0.94400 * 1.00732 =
        // 112.21; Kitchen 152 * 0.96634 * 1.00200 = 147.18; Bedroom 1 88 * 0.95785 * 1.01849 = 85.85;
        // Bathroom 58 * 0.95369 * 1.02765 = 56.84 (set after the resume: the compensator is not part
        // of the saved run, so its factor stays). The difference is taken from the rounded numbers.
        List<String> csv = shareResults("express");
        assertEquals("true,0,Living Room,94,112,120,94,112,120,-6.67%,Round Ceiling Diffuser 8in Neck" + TRUNK, csv.get(1));
        assertEquals("false,0,Kitchen,135,147,150,135,147,150,-2.00%,Square Louvered Diffuser 12x12" + TRUNK, csv.get(2));
        assertEquals("false,0,Bedroom 1,77,86,90,77,86,90,-4.44%,Sidewall Supply Grille 10x6" + TRUNK, csv.get(3));
        assertEquals("false,0,Bathroom,48,57,60,48,57,60,-5.00%,Floor Register 4x10" + TRUNK, csv.get(4));

        // Done; the finished trunk opens to its results.
        longPress(top(), "final_results_done_button");
        shows(5000, "LoadTrunksScreen", "Default Trunk", "Done");
        trunkMenu(0);
        shows(10000, "FinalResults", "Bathroom | 48 | CFM | 57 | CFM | 60 | CFM | -5.00%");
    }
}
