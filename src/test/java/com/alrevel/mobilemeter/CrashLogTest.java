package com.alrevel.mobilemeter;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.standin.AppDriver;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An uncaught exception in the running app writes crashlog_0.txt and schedules the app's restart, which starts it again. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void crashWritesCrashLogAndRestartsTheApp() throws Exception {
        // Plays the Android runtime's default handler, which the app captures and calls last: it ends the process and never returns.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { throw new IllegalStateException("process ended"); });
        AppDriver.startApp();
        Thread worker = new Thread(() -> { throw new IllegalArgumentException("worker failed"); });
        worker.start();
        worker.join();

        String crash = FileUtils.readFileToString(new File(VelletiaFileUtils.CONNECTION_LOG_FOLDER, "crashlog_0.txt"), StandardCharsets.UTF_8);
        assertTrue(crash, crash.startsWith("java.lang.IllegalArgumentException: worker failed"));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull("restart scheduled", restart);
        Intent intent = shadowOf(restart.operation).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), intent.getComponent().getClassName());

        AppDriver.startApp(); // the alarm's start of StartupActivity
        String log = FileUtils.readFileToString(new File(VelletiaFileUtils.CONNECTION_LOG_FOLDER, "connection_log.txt"), StandardCharsets.UTF_8);
        assertEquals(2, log.split("NEW LOG: ").length - 1);
    }
}
