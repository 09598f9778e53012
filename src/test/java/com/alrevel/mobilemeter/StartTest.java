/*
 * Starts the app under Robolectric and checks what the first launch leaves behind, then opens
 * every activity the manifest declares. The first test reads the files and assets the start writes
 * or uses. The second collects only failures whose cause chain holds a missing resource, a failed
 * inflation or a wrong cast, so other errors from bare launches pass.
 */
package com.alrevel.mobilemeter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;

import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.standin.AppDriver;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The start: connection log, main folder, first-run units, diffuser table from the asset list, default trunk, main menu. */
    @Test
    public void startReachesMainMenuWithDiffusersAndDefaultTrunk() throws Exception {
        MainActivity main = AppDriver.startApp();

        // The screen text is also the assertion message, so a failure shows what the main menu did
        // show.
        assertTrue(AppDriver.screen(main), AppDriver.screen(main).contains("Connect hood | Meter mode | Logs"));
        String log = FileUtils.readFileToString(new File(VelletiaFileUtils.CONNECTION_LOG_FOLDER, "connection_log.txt"), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("NEW LOG: "));
        // The asset list has one line more than the diffuser manager lists: 41 lines give 40
        // diffusers.
        List<String> rows = IOUtils.readLines(main.getAssets().open(VelletiaFileUtils.ASSETS_DIFFUSER_LIST), StandardCharsets.UTF_8);
        assertEquals(rows.size() - 1, BranchManager.getDiffuserManager(main).list().size());
        // The default trunk is stored as project 1, folder 1 holding 1.prj.
        assertTrue(new File(VelletiaFileUtils.PROJECTS_FOLDER, "1/1.prj").isFile());
    }

    /**
     * Every activity the manifest declares opens without a missing resource or a view of the wrong
     * type. Opened bare, without the extras and state the app hands them, some stop on those.
     */
    @Test
    public void everyActivityOpens() throws Exception {
        AppDriver.startApp();
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                // A manifest entry that is not an Activity subclass fails at asSubclass with a
                // ClassCastException, and is listed too.
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup();
            } catch (Throwable e) {
                // Walks the whole cause chain, so a wrapped inflation error still counts. One
                // failure adds several lines when more than one cause matches.
                for (Throwable t = e; t != null; t = t.getCause())
                    if (t instanceof Resources.NotFoundException || t instanceof InflateException || t instanceof ClassCastException)
                        failed.add(info.name + ": " + t);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
