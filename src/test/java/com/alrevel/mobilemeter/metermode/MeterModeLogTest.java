/*
 * Checks logging in meter mode end to end. A duration stop of 3 s is set in the logging
 * preferences, a log is started while the hood reports 425.5 CFM, and the flow is changed to 300
 * partway. The saved file is read back both as raw text and through LogDataFile. The connection
 * log is then checked for a connected entry and, after the hood is stopped, for a disconnected or
 * timed-out entry.
 */
package com.alrevel.mobilemeter.metermode;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.LogDataFile;
import com.alrevel.standin.AppDriver;
import com.alrevel.standin.HoodStandIn;
import com.alrevel.uhhlogviewer.LogScreens;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.alrevel.uhhlogviewer.LogScreens.answer;
import static com.alrevel.uhhlogviewer.LogScreens.dialog;
import static com.alrevel.uhhlogviewer.LogScreens.pick;
import static com.alrevel.uhhlogviewer.LogScreens.view;
import static com.alrevel.uhhlogviewer.LogScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A log set to Duration (3 s) in the logging preferences takes points from the stand-in until its
 * time is up, then asks to save; the CSV under the hood's log folder holds the header, comment and
 * data sections with the readings set. The connection log has rows for the hood's connection and
 * its loss.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterModeLogTest {
    private final HoodStandIn hood = new HoodStandIn("--flow", "425.5");

    /**
     * Stops the hood after every test, including a failed one.
     */
    @After
    public void stopHood() {
        hood.stop();
    }

    @Test
    public void durationLogHoldsTheReadingsAndConnectionLogTheEvents() throws Exception {
        hood.start();
        AppDriver.startApp();
        Activity meter = LogScreens.openMeterMode();
        ListView drawer = (ListView) view(meter, "left_drawer");
        // The drawer index is checked first, so a changed menu order fails here rather than
        // opening another screen.
        assertEquals("Logging Preferences", drawer.getItemAtPosition(2));
        pick(drawer, 2);
        Activity prefs = AppDriver.top();
        view(prefs, "stop_duration").performClick();
        ((EditText) view(prefs, "duration_edit")).setText("3");
        prefs.onBackPressed();
        AppDriver.run(500, null);

        // The display shows 425.5 rounded to 426 once readings arrive; logging starts only after
        // that.
        waitFor("| 426 | CFM");
        AppDriver.click(AppDriver.top(), "log_start");
        AppDriver.run(1000, null);
        // Changed about 1 s into the 3 s log, so the first points hold 425.5 and the last hold
        // 300.
        hood.set("flow", "300");
        assertTrue(AppDriver.run(10000, () -> dialog().startsWith("Save the log?")));
        answer(DialogInterface.BUTTON_POSITIVE); // Save
        answer(DialogInterface.BUTTON_NEGATIVE); // OK

        File folder = new File(Environment.getExternalStorageDirectory(), "PredictAir/velletia/SAH SN1A2B3C");
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        String text = FileUtils.readFileToString(files[0], StandardCharsets.UTF_8);
        // The raw text must start with a byte order mark. The header, comments and data sections
        // must come in that order, each opened and closed by the same tag.
        assertTrue(text, text.matches("(?s)\ufeff\n\\[HEADER]\n.*Hood Name:,SAH SN1A2B3C\n.*\\[HEADER]\n\\[COMMENTS]\n.*\\[COMMENTS]\n\\[DATA]\n"
                + "Index,Time,Volume Flow Raw Units: CFM,Volume Flow Display Units: CFM,Register Name,Diffuser Type\n.*\n\n\\[DATA]"));
        LogDataFile log = new LogDataFile(folder.getPath(), "[HEADER]", "[DATA]", "[COMMENTS]");
        log.openFile(files[0].getName());
        // Data row 0 is the column header, so point indexes count from 1 and the readings start at
        // row 1.
        List<String[]> data = log.getDataLogSection();
        assertTrue(data.size() > 3);
        for (int i = 1; i < data.size(); i++)
            assertEquals(String.valueOf(i), data.get(i)[0]);
        // The raw column is trimmed before comparing, while the display column holds the reading
        // rounded to 426.0.
        assertEquals(Arrays.asList("425.5", "426.0"), Arrays.asList(data.get(1)[2].trim(), data.get(1)[3]));
        assertEquals(Arrays.asList("300.0", "300.0"), Arrays.asList(data.get(data.size() - 1)[2].trim(), data.get(data.size() - 1)[3]));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        long span = time.parse(data.get(data.size() - 1)[1]).getTime() - time.parse(data.get(1)[1]).getTime();
        // The span from first to last point must fall between 1 s and 4 s, around the 3 s
        // duration.
        assertTrue("logged for " + span + " ms", span > 1000 && span < 4000);

        final File connectionLog = new File(VelletiaFileUtils.CONNECTION_LOG_FOLDER, "connection_log.txt");
        assertTrue(FileUtils.readFileToString(connectionLog, StandardCharsets.UTF_8).matches("(?s).*NEW LOG: .*,0 CONNECTED: [-0-9 :]+,Memory: .*"));
        hood.stop();
        // Losing the hood is written as either DISCONNECTED or TIMEDOUT; the wait allows up to 40
        // s for it.
        assertTrue("loss logged", AppDriver.run(40000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return FileUtils.readFileToString(connectionLog, StandardCharsets.UTF_8).matches("(?s).*,0 (DISCONNECTED|TIMEDOUT): [-0-9 :]+,Memory: .*");
            }
        }));
    }
}
