package com.alrevel.mobilemeter.airportal;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Project;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.trunks.AddEditTrunk;
import com.alrevel.mobilemeter.trunks.LoadTrunksScreen;
import com.alrevel.mobilemeter.trunks.TrunksMenu;
import com.alrevel.standin.AppDriver;
import com.alrevel.standin.PortalStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.alrevel.mobilemeter.airportal.PortalSignInTest.signIn;
import static com.alrevel.mobilemeter.airportal.PortalSignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A trunk made in the app goes up through its menu's Upload and comes back through the main menu's projects list as a local trunk. */
@RunWith(RobolectricTestRunner.class)
public class PortalUploadTest {

    @After
    public void stopPortal() {
        PortalStandIn.stop();
    }

    @Test
    public void uploadedTrunkComesBackThroughProjectsList() throws Exception {
        Activity main = AppDriver.startApp();
        // Portal and account come from the sign-in test's helpers; this class has no @Before, so
        // the test does the set-up itself.
        PortalSignInTest.usePortal();
        PortalStandIn.addUser("ann@site.example", "secret", "Ann", "Lee");
        AppDriver.click(main, "trunks_menu_new_trunk_button");
        AppDriver.run(5000, () -> AppDriver.top() instanceof AddEditTrunk);
        type(AppDriver.top(), R.id.add_edit_trunk_name, "Portal trunk");
        type(AppDriver.top(), R.id.add_edit_trunk_company, "Acme");
        AppDriver.click(AppDriver.top(), "add_edit_trunk_done_button");
        AppDriver.run(5000, () -> AppDriver.top() instanceof LoadTrunksScreen);

        ListView trunks = AppDriver.top().findViewById(R.id.load_trunks_list_view);
        int position = 0;
        while (!"Portal trunk".equals(((Project) trunks.getAdapter().getItem(position)).getName())) position++;
        // A null row view is enough to bring up the trunk's item menu, whose Upload entry is then
        // picked.
        trunks.performItemClick(null, position, position);
        choose("Upload");
        // Uploading without a session goes to the sign-in screen first.
        AppDriver.run(5000, () -> AppDriver.top() instanceof LoginActivity);
        signIn((LoginActivity) AppDriver.top(), "ann@site.example", "secret");
        assertTrue("uploaded", AppDriver.run(10000, () -> PortalStandIn.projects("ann@site.example").size() == 1));
        assertEquals("Portal trunk", PortalStandIn.projects("ann@site.example").get(0).path("name").asText());

        AppDriver.top().onBackPressed();
        AppDriver.run(5000, () -> AppDriver.top() instanceof TrunksMenu);
        // Signs in again from the main menu drawer to list the portal's projects.
        signIn(PortalSignInTest.openPortal(AppDriver.top()), "ann@site.example", "secret");
        assertTrue("listed", AppDriver.run(10000, () -> AppDriver.top() instanceof ProjectsActivity
                && ((ListView) AppDriver.top().findViewById(android.R.id.list)).getChildCount() == 1));
        assertTrue(AppDriver.screen(AppDriver.top()), AppDriver.screen(AppDriver.top()).contains("Name: Portal trunk | Company: Acme | Status: Setup"));
        ((ListView) AppDriver.top().findViewById(android.R.id.list)).getChildAt(0).performLongClick();
        // The original local trunk plus the one the long press brought back make two matches.
        List<Project> copies = new ArrayList<>();
        for (Project p : BranchManager.getProjectManager(main).list())
            if (p.getName().equals("Portal trunk") && p.getCompany().equals("Acme")) copies.add(p);
        assertEquals(2, copies.size());
    }

    /** Picks the entry with this text in the menu dialog on screen. */
    private static void choose(String entry) {
        // Clicks every entry whose text matches, not just the first.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (entry.equals(String.valueOf(adapter.getItem(i)))) items.performItemClick(null, i, i);
    }
}
