/*
 * Covers the trunk list reached from the main menu, as a user would drive it through Hand. The
 * form rejects blank and duplicate names, and a saved trunk is checked both on screen and in its
 * .prj file. The item menu changes with the trunk's state, and a trunk is Delete at index 3 once
 * it has transactions but Export while it is new. Each test calls startClean, so Default Trunk is
 * project 1 and the first new trunk is project 2.
 */
package com.alrevel.mobilemeter.trunks;

import com.alrevel.management.managers.ProjectManager;
import com.alrevel.management.types.Project;
import com.alrevel.management.types.Status;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.SaveFileChooserActivity;
import com.alrevel.mobilemeter.balancing.FinalResults;
import com.alrevel.mobilemeter.balancing.LoadRegisterScreen;
import com.alrevel.standin.AppDriver;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.alrevel.mobilemeter.trunks.Hand.*;
import static com.alrevel.standin.AppDriver.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The trunk list from the main menu: create and edit with the form's checks, sort, the item menus, delete. */
@RunWith(RobolectricTestRunner.class)
public class TrunksTest {

    @Test
    public void createAndEditTrunkWithTheFormsChecks() throws Exception {
        startClean();
        click("trunks_menu_new_trunk_button");
        on(AddEditTrunk.class);
        // A name made only of a space is rejected like an empty one.
        type("add_edit_trunk_name", " ");
        click("add_edit_trunk_done_button");
        assertTrue(dialogText(), dialogText().contains("Please enter a trunk name."));
        press(BUTTON_POSITIVE);
        // The name the clean start already gave project 1 is rejected as a duplicate.
        type("add_edit_trunk_name", "Default Trunk");
        click("add_edit_trunk_done_button");
        assertTrue(dialogText(), dialogText().contains("A trunk with this name already exists."));
        press(BUTTON_POSITIVE);
        type("add_edit_trunk_name", "North Wing");
        type("add_edit_trunk_company", "Acme");
        type("add_edit_trunk_notes", "Floor 2");
        click("add_edit_trunk_done_button");
        on(LoadTrunksScreen.class);
        assertTrue(screen(), screen().contains("North Wing | Acme | Setup"));
        // North Wing is the second trunk, so its project file is 2/2.prj.
        String prj = FileUtils.readFileToString(new File(VelletiaFileUtils.PROJECTS_FOLDER, "2/2.prj"), StandardCharsets.UTF_8);
        assertTrue(prj, prj.contains("\"name\":\"North Wing\"") && prj.contains("\"notes\":\"Floor 2\""));

        // A new trunk's menu reads Start | Edit | Delete | Export, so item 1 is Edit.
        trunkMenu("North Wing", 1);
        on(AddEditTrunk.class);
        type("add_edit_trunk_company", "Acme Air");
        click("add_edit_trunk_done_button");
        on(LoadTrunksScreen.class);
        assertTrue(screen(), screen().contains("North Wing | Acme Air | Setup"));
        prj = FileUtils.readFileToString(new File(VelletiaFileUtils.PROJECTS_FOLDER, "2/2.prj"), StandardCharsets.UTF_8);
        assertTrue(prj, prj.contains("\"company\":\"Acme Air\""));
    }

    @Test
    public void sortItemMenusAndDelete() throws Exception {
        startClean();
        click("trunks_menu_new_trunk_button");
        on(AddEditTrunk.class);
        type("add_edit_trunk_name", "Annex");
        type("add_edit_trunk_company", "Zeta Co");
        click("add_edit_trunk_done_button");
        on(LoadTrunksScreen.class);

        // Drawer item 4 opens the sort list, and each sort option below is checked by the order it
        // gives the two trunks.
        tap("load_trunks_menu_drawer_list_view", 4);
        tap("load_trunks_sort_list", 0);
        assertEquals(Arrays.asList("Annex", "Default Trunk"), trunks());
        tap("load_trunks_menu_drawer_list_view", 4);
        tap("load_trunks_sort_list", 2);
        assertEquals(Arrays.asList("Default Trunk", "Annex"), trunks());
        tap("load_trunks_menu_drawer_list_view", 4);
        tap("load_trunks_sort_list", 1);
        assertEquals(Arrays.asList("Annex", "Default Trunk"), trunks());

        // Edit and Export take the trunk tapped in the sorted list, whatever order the files have.
        boolean stored = BranchManager.getProjectManager(AppDriver.top()).list().get(0).getName().equals("Annex");
        // Choose the sort that puts Annex in a different row from its stored position. If storage
        // has Annex first, option 2 puts Default Trunk first. Otherwise option 0 puts Annex first
        // while storage has it second.
        tap("load_trunks_menu_drawer_list_view", 4);
        tap("load_trunks_sort_list", stored ? 2 : 0);
        trunkMenu("Annex", 1);
        on(AddEditTrunk.class);
        assertTrue(screen(), screen().contains("Annex | Setup | Zeta Co"));
        click("add_edit_trunk_cancel_button");
        on(LoadTrunksScreen.class);
        tap("load_trunks_menu_drawer_list_view", 4);
        tap("load_trunks_sort_list", stored ? 2 : 0);
        // Annex is still new, so item 3 of its menu is Export.
        trunkMenu("Annex", 3);
        on(SaveFileChooserActivity.class);
        type("file_name_edit_text", "annex");
        click("btn_done");
        on(LoadTrunksScreen.class);
        assertTrue(FileUtils.readFileToString(new File(VelletiaFileUtils.MAIN_FOLDER, "annex.brc"), StandardCharsets.UTF_8).contains("\"name\":\"Annex\""));

        // A new trunk offers Start..., one with saved transactions Resume/Restart...
        tap("load_trunks_list_view", row("load_trunks_list_view", "Annex"));
        assertTrue(dialogText(), dialogText().contains("Start | Edit | Delete | Export"));
        choose(0);
        on(LoadRegisterScreen.class);
        // Leaving the register screen asks for confirmation, and the positive button returns to
        // the trunk list. The same pair follows each later visit.
        back();
        press(BUTTON_POSITIVE);
        on(LoadTrunksScreen.class);
        tap("load_trunks_list_view", row("load_trunks_list_view", "Default Trunk"));
        assertTrue(dialogText(), dialogText().contains("Resume | Restart | Edit | Delete | Export"));
        // Item 1 is Restart, and the positive button confirms it.
        choose(1);
        press(BUTTON_POSITIVE);
        on(LoadRegisterScreen.class);
        assertTrue(screen(), screen().contains("Living Room | 120 | CFM"));
        // After Restart, Default Trunk's folder, project 1, holds a single transaction.
        assertEquals(1, VelletiaFileUtils.getTransactions(1).length);
        back();
        press(BUTTON_POSITIVE);
        on(LoadTrunksScreen.class);
        trunkMenu("Default Trunk", 0);
        on(LoadRegisterScreen.class);
        assertTrue(screen(), screen().contains("Living Room | 120 | CFM"));
        back();
        press(BUTTON_POSITIVE);

        on(LoadTrunksScreen.class);
        // Starting Annex gave it transactions, so its menu now reads Resume | Restart | Edit |
        // Delete | Export and item 3 is Delete, which the positive button confirms.
        trunkMenu("Annex", 3);
        press(BUTTON_POSITIVE);
        assertTrue(dialogText(), dialogText().contains("The trunk was deleted."));
        assertEquals(Arrays.asList("Default Trunk"), trunks());
        // Deleting Annex removes its whole project folder, 2.
        assertFalse(new File(VelletiaFileUtils.PROJECTS_FOLDER, "2").exists());
    }

    /** Resume takes an unfinished trunk to its registers, also right after a finished trunk's menu was opened and cancelled. */
    @Test
    public void resumeAfterCancellingAFinishedTrunksMenu() throws Exception {
        startClean();
        ProjectManager projects = BranchManager.getProjectManager(AppDriver.top());
        Project finished = projects.persist(new Project().setName("Finished"));
        finished.setStatus(Status.DONE);
        projects.persist(finished);
        BranchManager.setCurrentProject(finished);
        // A DONE transaction pointing at FinalResults makes Finished a finished trunk, so its menu
        // offers View Results.
        BranchManager.saveTransaction(Status.DONE, "", LoadTrunksScreen.class.getName(), FinalResults.class.getName(), false);
        // Leaves no trunk open, so the list is reached as from a fresh start.
        BranchManager.setCurrentProject(null);

        click("trunks_menu_trunks_button");
        on(LoadTrunksScreen.class);
        tap("load_trunks_list_view", row("load_trunks_list_view", "Finished"));
        assertTrue(dialogText(), dialogText().contains("View Results | Restart"));
        // Cancels the finished trunk's menu without choosing an item, so Default Trunk's Resume
        // must not be affected by it.
        AppDriver.dialog().cancel();
        settle();
        trunkMenu("Default Trunk", 0);
        on(LoadRegisterScreen.class);
        assertTrue(screen(), screen().contains("Living Room | 120 | CFM"));
    }
}
