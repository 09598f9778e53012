package com.alrevel.mobilemeter.balancing;

import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.SaveFileChooserActivity;
import com.alrevel.mobilemeter.metermode.SensorDiffuserListActivity;
import com.alrevel.mobilemeter.trunks.AddEditTrunk;
import com.alrevel.mobilemeter.trunks.LoadTrunksScreen;
import com.alrevel.mobilemeter.util.FileChooserActivity;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.standin.AppDriver;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.alrevel.mobilemeter.trunks.Hand.*;
import static com.alrevel.standin.AppDriver.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A trunk's register list: add, edit, copy and delete with the diffuser picker, keys, CSV load and export, clear. */
@RunWith(RobolectricTestRunner.class)
public class RegisterSetupTest {

    @Test
    public void addEditCopyDeleteWithTheDiffuserPickerAndItsFilters() throws Exception {
        startClean();
        click("trunks_menu_trunks_button");
        on(LoadTrunksScreen.class);
        trunkMenu("Default Trunk", 0);
        on(LoadRegisterScreen.class);
        tap("load_register_menu_drawer_list_view", 1);
        on(AddEditRegister.class);
        click("add_edit_diffuser_image_selected");
        on(SensorDiffuserListActivity.class);
        filter(1, "Return");
        assertEquals(Arrays.asList("Return Grille 20x20", "Return Grille 24x12", "Round Return Grille 12in"), diffusers());
        filter(4, "Round");
        assertEquals(Arrays.asList("Round Return Grille 12in"), diffusers());
        filter(1, "Return");
        filter(4, "Round");
        filter(0, "Floor Register 4x10");
        assertEquals(Arrays.asList("Floor Register 4x10"), diffusers());
        filter(0, "Floor Register 4x10");
        filter(2, "24 x 12 in Rect");
        assertEquals(Arrays.asList("Return Grille 24x12"), diffusers());
        filter(2, "24 x 12 in Rect");
        assertEquals(11, diffusers().size());
        tap("diffuser_listview", diffusers().indexOf("Round Return Grille 12in"));

        on(AddEditRegister.class);
        type("add_edit_register_name", "Den");
        type("add_edit_target", "0");
        click("add_edit_done_button");
        assertTrue(dialogText(), dialogText().contains("The target flow must be above zero."));
        press(BUTTON_POSITIVE);
        type("add_edit_register_name", "Kitchen");
        type("add_edit_target", "50");
        click("add_edit_done_button");
        assertTrue(dialogText(), dialogText().contains("A register with this name already exists."));
        press(BUTTON_POSITIVE);
        type("add_edit_register_name", "Den");
        click("add_edit_done_button");
        on(LoadRegisterScreen.class);
        assertTrue(screen(), screen().contains("Bathroom | 60 | CFM | Den | 50 | CFM"));

        tap("load_register_list_view", 4);
        on(AddEditRegister.class);
        assertTrue(screen(), screen().contains("Den | Round Return Grille 12in | Return"));
        type("add_edit_target", "65");
        click("add_edit_done_button");
        on(LoadRegisterScreen.class);
        longPress("load_register_list_view", 4);
        choose(2);
        on(AddEditRegister.class);
        click("add_edit_done_button");
        on(LoadRegisterScreen.class);
        longPress("load_register_list_view", 1);
        choose(1);
        press(BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Living Room", "Bedroom 1", "Bathroom", "Den", "Den5"), registers());
        assertTrue(screen(), screen().contains("Den | 65 | CFM | Den5 | 65 | CFM"));
        assertEquals("Round Return Grille 12in", BranchManager.getInstance().getRegisterList().get(4).getDiffuser().getName());
    }

    /** The end: a trunk with registers entered and loaded from a CSV stands in its files and reloads as left. */
    @Test
    public void registersEnteredAndLoadedFromCsvStandInTheTrunksFilesAndReload() throws Exception {
        startClean();
        FileUtils.writeStringToFile(new File(VelletiaFileUtils.MAIN_FOLDER, "wing.csv"),
                "Hall,Floor Register 4x10,80,1.0\nKitchen,Return Grille 20x20,150,1.5\n", StandardCharsets.UTF_8);
        click("trunks_menu_new_trunk_button");
        on(AddEditTrunk.class);
        type("add_edit_trunk_name", "North Wing");
        click("add_edit_trunk_done_button");
        on(LoadTrunksScreen.class);
        trunkMenu("North Wing", 0);
        on(LoadRegisterScreen.class);
        tap("load_register_menu_drawer_list_view", 1);
        on(AddEditRegister.class);
        click("add_edit_diffuser_image_selected");
        on(SensorDiffuserListActivity.class);
        tap("diffuser_listview", diffusers().indexOf("Square Louvered Diffuser 12x12"));
        on(AddEditRegister.class);
        type("add_edit_register_name", "Lobby");
        type("add_edit_target", "120");
        click("add_edit_done_button");
        on(LoadRegisterScreen.class);
        tap("load_register_menu_drawer_list_view", 0);
        on(FileChooserActivity.class);
        tap("file_list", row("file_list", "wing.csv"));
        on(LoadRegisterScreen.class);
        String shown = "Lobby | 120 | CFM | Hall | 80 | CFM | Kitchen | 150 | CFM";
        assertTrue(screen(), screen().contains(shown));

        tap("load_register_menu_drawer_list_view", 4);
        LinearLayout boxes = (LinearLayout) view("register_setup_set_manual_target_dialog_layout");
        ((CheckBox) boxes.getChildAt(1)).performClick();
        press(BUTTON_POSITIVE);
        tap("load_register_menu_drawer_list_view", 3);
        on(SaveFileChooserActivity.class);
        type("file_name_edit_text", "wing-out");
        click("btn_done");
        on(LoadRegisterScreen.class);
        assertEquals("Lobby,Square Louvered Diffuser 12x12,120,1.0\nHall,Floor Register 4x10,80,1.0\nKitchen,Return Grille 20x20,150,1.5",
                FileUtils.readFileToString(new File(VelletiaFileUtils.MAIN_FOLDER, "wing-out.csv"), StandardCharsets.UTF_8));
        back();
        press(BUTTON_POSITIVE);
        on(LoadTrunksScreen.class);

        File folder = new File(VelletiaFileUtils.PROJECTS_FOLDER, "2");
        assertTrue(FileUtils.readFileToString(new File(folder, "2.prj"), StandardCharsets.UTF_8).contains("\"name\":\"North Wing\""));
        String last = FileUtils.readFileToString(new File(folder, VelletiaFileUtils.findLatestTransactionId(2) + ".trns"), StandardCharsets.UTF_8);
        assertTrue(last, last.contains("Lobby") && last.contains("Hall") && last.contains("Return Grille 20x20"));

        AppDriver.startApp();
        click("trunks_menu_trunks_button");
        on(LoadTrunksScreen.class);
        trunkMenu("North Wing", 0);
        on(LoadRegisterScreen.class);
        assertTrue(screen(), screen().contains(shown));
        List<Register> reloaded = BranchManager.getInstance().getRegisterList();
        assertEquals("Square Louvered Diffuser 12x12", reloaded.get(0).getDiffuser().getName());
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(reloaded.get(0).pbCanBeKey, reloaded.get(1).pbCanBeKey, reloaded.get(2).pbCanBeKey));
        assertEquals(1.5, reloaded.get(2).getKfactor(), 0);

        tap("load_register_menu_drawer_list_view", 2);
        press(BUTTON_POSITIVE);
        assertEquals(0, registers().size());
        assertFalse(view("load_register_start_button").isEnabled());
    }

    /** A register CSV with one bad row (no K-factor, a target that isn't a number, an unknown diffuser) loads none of its rows. */
    @Test
    public void csvWithABadRowLoadsNothing() throws Exception {
        startClean();
        FileUtils.writeStringToFile(new File(VelletiaFileUtils.MAIN_FOLDER, "short-row.csv"),
                "Hall,Floor Register 4x10,80,1.0\nAttic,Floor Register 4x10,50\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(VelletiaFileUtils.MAIN_FOLDER, "word-target.csv"),
                "Hall,Floor Register 4x10,80,1.0\nAttic,Floor Register 4x10,ten,1.0\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(VelletiaFileUtils.MAIN_FOLDER, "bad-diffuser.csv"),
                "Hall,Floor Register 4x10,80,1.0\nAttic,No Such Grille,50,1.0\n", StandardCharsets.UTF_8);
        click("trunks_menu_trunks_button");
        on(LoadTrunksScreen.class);
        trunkMenu("Default Trunk", 0);
        on(LoadRegisterScreen.class);
        List<String> before = registers();
        for (String[] file : new String[][]{{"short-row.csv", "missing register data"}, {"word-target.csv", "not a number"}, {"bad-diffuser.csv", "not in the diffuser list"}}) {
            tap("load_register_menu_drawer_list_view", 0);
            on(FileChooserActivity.class);
            tap("file_list", row("file_list", file[0]));
            on(LoadRegisterScreen.class);
            assertTrue(dialogText(), dialogText().contains(file[1]));
            assertEquals(before, registers());
            if (!file[0].startsWith("bad")) press(BUTTON_POSITIVE);
        }
    }

    private static List<String> diffusers() {
        return names("diffuser_listview");
    }

    private static List<String> registers() {
        return names("load_register_list_view");
    }
}
