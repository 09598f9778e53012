/*
 * Checks that switching the cap type reloads the diffuser table from the matching list. The table
 * is read as a sorted set of name and cap strings, taken before the switch, after choosing the new
 * cap, and after switching back. The old cap set must come back exactly.
 */
package com.alrevel.mobilemeter.util;

import com.alrevel.management.localdb.DatabaseHelper;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.MainActivity;
import com.alrevel.standin.AppDriver;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

import static com.alrevel.mobilemeter.UserHand.*;
import static com.alrevel.standin.AppDriver.dialogText;
import static com.alrevel.standin.AppDriver.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Main drawer item 4: choosing the new cap loads diffuser_list_new.csv into the table, the old cap diffuser_list.csv again. */
@RunWith(RobolectricTestRunner.class)
public class CapTypeChangeTest {
    /**
     * Set by the test before table() is first called, and supplies the context for the database
     * helper.
     */
    private MainActivity main;

    /**
     * A sorted set makes the comparison ignore row order. Two rows with the same name and cap
     * count once.
     */
    private TreeSet<String> table() throws Exception {
        TreeSet<String> rows = new TreeSet<>();
        for (Diffuser d : DatabaseHelper.getInstance(main).<Dao<Diffuser, ?>, Diffuser>getDao(Diffuser.class).queryForAll())
            rows.add(d.getName() + " " + d.getCapPresent().getCapPresent());
        return rows;
    }

    private void choose(String button) throws Exception {
        AppDriver.click(AppDriver.top(), button);
        // Waits up to 30 seconds until the pressed button is disabled and no dialog text shows.
        // Both conditions are taken as the sign that the list has finished loading.
        assertTrue(button, AppDriver.run(30000, () -> !view(AppDriver.top(), button).isEnabled() && dialogText().isEmpty()));
    }

    @Test
    public void theTableFollowsTheChosenList() throws Exception {
        main = AppDriver.startApp();
        TreeSet<String> oldCap = table();
        assertTrue(oldCap.toString(), oldCap.contains("Round Ceiling Diffuser 8in Neck CAP1"));
        pick(main, "main_activity_drawer_list_view", 4);
        // Gives the drawer's item time to bring up the cap type screen.
        AppDriver.run(1000, null);
        assertTrue(AppDriver.top() instanceof CapTypeChangeActivity);

        choose("cap_type_new_cap_image_btn");
        // After the new cap is chosen, the external diffuser list is the new list's file.
        assertEquals(VelletiaFileUtils.DIFFUSER_LIST_NEW_FILENAME, VelletiaFileUtils.EXTERNAL_DIFFUSER_LIST.getName());
        TreeSet<String> newCap = table();
        assertTrue(newCap.toString(), newCap.contains("Round Ceiling Diffuser 8in Neck CAP2"));
        // Only the cap changes row by row: the same diffuser gives CAP2 instead of CAP1, and the
        // count stays the same.
        assertEquals(oldCap.size(), newCap.size());

        choose("cap_type_old_cap_image_btn");
        assertEquals(oldCap, table());
    }
}
