/*
 * Runs the whole logging path through the app's screens against HoodStandIn. In meter mode two
 * points are logged, at 425.5 and 300 CFM, and the log is saved with its path read from the save
 * dialog. Each viewer tab and the share intent are then checked against those values. The same
 * file is reopened from the Logs menu and deleted through its long-press menu, after which the
 * file must be gone and the empty-list text shown. Each step gives the main looper time through
 * AppDriver.run or the LogScreens helpers before screen text is read.
 */
package com.alrevel.uhhlogviewer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.alrevel.standin.AppDriver;
import com.alrevel.standin.HoodStandIn;
import com.rentavan.charts.ChartFragment;
import com.rentavan.charts.Data;
import com.rentavan.charts.ShinobiChart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.alrevel.uhhlogviewer.LogScreens.answer;
import static com.alrevel.uhhlogviewer.LogScreens.clickText;
import static com.alrevel.uhhlogviewer.LogScreens.dialog;
import static com.alrevel.uhhlogviewer.LogScreens.pick;
import static com.alrevel.uhhlogviewer.LogScreens.view;
import static com.alrevel.uhhlogviewer.LogScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Two points logged by hand in meter mode from the stand-in (425.5 then 300 CFM) are saved, and the
 * log opens (totals, raw rows, chart, configuration) and shares with those numbers; from the main
 * menu's Logs it opens again and is deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class LogViewerTest {
    private final HoodStandIn hood = new HoodStandIn("--flow", "425.5");

    @After
    public void stopHood() {
        hood.stop();
    }

    @Test
    public void recordedLogOpensChartsSharesAndIsDeleted() throws Exception {
        hood.start();
        AppDriver.startApp();
        LogScreens.openMeterMode();
        // The screen shows the flow as a whole number, so 425.5 appears as 426. Waiting for it
        // ensures a reading has arrived before the first point is logged.
        waitFor("| 426 | CFM");
        AppDriver.click(AppDriver.top(), "log_start");
        // Changing the reading and waiting for 300 on screen makes the second logged point differ
        // from the first.
        hood.set("flow", "300");
        waitFor("| 300 | CFM");
        AppDriver.click(AppDriver.top(), "log_start");
        AppDriver.click(AppDriver.top(), "log_stop");
        AppDriver.run(500, null);
        answer(DialogInterface.BUTTON_POSITIVE); // Save
        // The save dialog's text holds the file path as its second " | "-separated part. It is
        // kept to compare with the shared stream and to check deletion.
        File saved = new File(dialog().split(" \\| ")[1]);
        answer(DialogInterface.BUTTON_POSITIVE); // Open Log

        // The total is the sum of both points: 425.5 + 300 = 725.50.
        assertTrue(AppDriver.screen(AppDriver.top()), AppDriver.screen(AppDriver.top()).startsWith("ViewLog: File Statistics | Volume Flow Raw Units: CFM | Total 725.50"));
        clickText("Raw data");
        String raw = AppDriver.screen(AppDriver.top());
        // Rows are numbered 1 and 2, each with a timestamp made of digits, dashes, colons, dots
        // and spaces, then the value padded with spaces.
        assertTrue(raw, raw.matches(".*\\| 1 \\| [-0-9 :.]+ \\| +425\\.5 \\|.*\\| 2 \\| [-0-9 :.]+ \\| +300\\.0 \\|.*"));
        back();
        clickText("Chart");
        Activity chartScreen = AppDriver.top();
        ShinobiChart chart = ((ChartFragment) chartScreen.getFragmentManager().findFragmentById(
                chartScreen.getResources().getIdentifier("chart", "id", chartScreen.getPackageName()))).getShinobiChart();
        List<String> points = new ArrayList<>();
        // Each chart point becomes "x:y" so the series compares as strings; x counts the points
        // from 1.
        for (Data<?, ?> point : chart.getSeries().get(0).getDataAdapter())
            points.add(point.getX() + ":" + point.getY());
        assertEquals("SAH SN1A2B3C Volume Flow Raw Units: CFM", chart.getTitle());
        assertEquals(Arrays.asList("1:425.5", "2:300.0"), points);
        back();
        clickText("Config");
        assertTrue(AppDriver.screen(AppDriver.top()).contains("Hood Name: SAH SN1A2B3C"));
        back();
        clickText("Share");
        // The share is expected as the first intent recorded in AppDriver.hostIntents.
        Intent share = AppDriver.hostIntents.get(0).intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        // The shared stream, read through the content resolver, must equal the saved file's text.
        String shared = IOUtils.toString(AppDriver.top().getContentResolver().openInputStream((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)), StandardCharsets.UTF_8);
        assertEquals(FileUtils.readFileToString(saved, StandardCharsets.UTF_8), shared);

        back(); // to meter mode
        back(); // to the main menu
        AppDriver.click(AppDriver.top(), "trunks_menu_logs_button");
        AppDriver.run(500, null);
        assertEquals("ListLoggedProbes: SAH SN1A2B3C | AirFlow Hood", AppDriver.screen(AppDriver.top()));
        pick((ListView) view(AppDriver.top(), "log_list_view"), 0);
        // The log list row starts with the file name, with ".csv" replaced by " | ".
        assertTrue(AppDriver.screen(AppDriver.top()).startsWith("ListLogs: " + saved.getName().replace(".csv", " | ")));
        pick((ListView) view(AppDriver.top(), "log_list_view"), 0);
        waitFor("Total 725.50");
        back();
        ListView logs = (ListView) view(AppDriver.top(), "log_list_view");
        // A long press on the first log opens a dialog whose whole text is "Delete"; picking its
        // first item brings up the confirmation.
        logs.getChildAt(0).performLongClick();
        AppDriver.run(500, null);
        assertEquals("Delete", dialog());
        pick(((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView(), 0);
        assertTrue(dialog(), dialog().startsWith("Delete Log"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(saved.exists());
        assertTrue(view(AppDriver.top(), "log_list_no_logs_text").isShown());
    }

    /**
     * Presses Back on the top screen, then gives the looper half a second so the previous screen
     * is on top before the next lookup.
     */
    private static void back() throws Exception {
        AppDriver.top().onBackPressed();
        AppDriver.run(500, null);
    }
}
