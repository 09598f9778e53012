package com.alrevel.mobilemeter.utilities;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.alrevel.mobilemeter.BlockingActivity;
import com.alrevel.mobilemeter.MainActivity;
import com.alrevel.standin.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.alrevel.standin.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Remote sharing settings, opened as Android opens a declared activity (nothing in the app starts
 * it): the enable box and the role are kept and shown when the screen opens again; the slave role
 * opens BlockingActivity, which Back does not leave.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSharingActivityTest {
    private MainActivity main;

    /** Opens the settings screen; returns "enabled master slave" as the boxes show them. */
    private String open() throws Exception {
        Intent intent = new Intent().setClassName(main, RemoteSharingActivity.class.getName());
        assertNotNull(main.getPackageManager().resolveActivity(intent, 0));
        main.startActivity(intent);
        AppDriver.run(1000, null);
        Activity screen = AppDriver.top();
        return checked(screen, "remote_sharing_enable") + " " + checked(screen, "master_button") + " " + checked(screen, "slave_button");
    }

    private static boolean checked(Activity a, String id) {
        return ((CompoundButton) view(a, id)).isChecked();
    }

    private void close() throws Exception {
        AppDriver.top().finish();
        AppDriver.run(1000, null);
    }

    @Test
    public void enableAndRoleAreKeptAndSlaveBlocks() throws Exception {
        main = AppDriver.startApp();
        assertEquals("false true false", open());
        AppDriver.click(AppDriver.top(), "remote_sharing_enable");
        close();
        assertEquals("true true false", open());

        AppDriver.click(AppDriver.top(), "slave_button");
        AppDriver.run(1000, null);
        assertTrue(AppDriver.top() instanceof BlockingActivity);
        AppDriver.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.run(500, null);
        assertTrue(AppDriver.top() instanceof BlockingActivity);
        close();

        AppDriver.click(AppDriver.top(), "remote_sharing_enable");
        close();
        assertEquals("false false true", open());
    }
}
