/*
 * Drives the trunk screens through Hand to move trunks through files in external storage. Export
 * writes a .brc file, which the trunk list drawer's first item and the main menu's load button
 * each load as one more trunk. A TABOpts .impr file in the Download folder is imported through the
 * drawer's second item, and one bad register rejects the whole file. Two tests bypass the screens:
 * one writes a .brc with Jackson and calls LoadTrunk directly, and the other plants an old-format
 * project folder before the app starts. Each test begins with a fresh projects folder, either
 * through startClean or by deleting the folder itself.
 */
package com.alrevel.mobilemeter.trunks;

import android.widget.RadioGroup;

import com.alrevel.management.managers.ProjectManager;
import com.alrevel.management.types.Project;
import com.alrevel.management.types.Status;
import com.alrevel.management.types.Transaction;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.SaveFileChooserActivity;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.balancing.AddEditRegister;
import com.alrevel.mobilemeter.balancing.LoadRegisterScreen;
import com.alrevel.mobilemeter.util.Branch;
import com.alrevel.mobilemeter.util.FileChooserActivity;
import com.alrevel.standin.AppDriver;
import com.fasterxml.jackson.databind.ObjectMapper;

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
import static org.junit.Assert.assertTrue;

/** Trunks to and from files: .brc export and load, TABOpts .impr import, and the file rules beneath. */
@RunWith(RobolectricTestRunner.class)
public class TrunkFilesTest {
    /**
     * The four registers of the Default Trunk, each as name, target and unit, in the form the
     * screen text is matched against.
     */
    private static final String DEFAULT_REGISTERS = "Living Room | 120 | CFM | Kitchen | 150 | CFM | Bedroom 1 | 90 | CFM | Bathroom | 60 | CFM";

    @Test
    public void exportedTrunkLoadsBackFromDrawerAndMainMenu() throws Exception {
        startClean();
        click("trunks_menu_trunks_button");
        on(LoadTrunksScreen.class);
        // The Default Trunk already has transactions, so its menu reads Resume | Restart | Edit |
        // Delete | Export and item 4 is Export.
        trunkMenu("Default Trunk", 4);
        on(SaveFileChooserActivity.class);
        type("file_name_edit_text", "house");
        // The name typed without an extension gives house.brc in MAIN_FOLDER, which the next check
        // looks for.
        click("btn_done");
        on(LoadTrunksScreen.class);
        assertTrue(new File(VelletiaFileUtils.MAIN_FOLDER, "house.brc").isFile());

        // The drawer's first item opens a file chooser that lists the exported .brc.
        tap("load_trunks_menu_drawer_list_view", 0);
        on(FileChooserActivity.class);
        tap("file_list", row("file_list", "house.brc"));
        on(LoadTrunksScreen.class);
        // Loading a .brc adds a trunk even when its name is taken, so the list now holds two
        // trunks named Default Trunk.
        assertEquals(Arrays.asList("Default Trunk", "Default Trunk"), trunks());
        back();
        on(TrunksMenu.class);
        // The main menu's load button is the second way in, and it loads the same file once more,
        // giving three trunks.
        click("trunks_menu_load_trunks_button");
        on(FileChooserActivity.class);
        tap("file_list", row("file_list", "house.brc"));
        on(LoadTrunksScreen.class);
        assertEquals(3, trunks().size());

        // The loaded copy resumes with the registers of the exported trunk.
        tap("load_trunks_list_view", 2);
        // Item 0 of a trunk that has transactions is Resume, so the copy should open on its
        // register list.
        choose(0);
        on(LoadRegisterScreen.class);
        assertTrue(screen(), screen().contains(DEFAULT_REGISTERS));
    }

    @Test
    public void importedProjectKeepsRegistersAndTheirTypes() throws Exception {
        startClean();
        // The file chooser lists Download under the external storage set by startClean. Gym is
        // manual with a K-factor of 2.5 and a return flow. Office has a K-factor of 0, which the
        // import must raise.
        FileUtils.writeStringToFile(new File(VelletiaFileUtils.EXTERNAL_STORAGE, "Download/school.impr"),
                "{\"branchName\":\"School\",\"company\":\"TAB Co\",\"note\":\"Wing B\",\"currentImportRegisterList\":["
                + "{\"dbrecID\":7,\"isManual\":true,\"registerName\":\"Gym\",\"diffuserId\":1,\"kfactor\":2.5,\"diffuserFlow\":\"RETURN\",\"target\":300},"
                + "{\"dbrecID\":8,\"isManual\":false,\"registerName\":\"Office\",\"diffuserId\":4,\"kfactor\":0,\"diffuserFlow\":\"REGISTER\",\"target\":90}]}",
                StandardCharsets.UTF_8);
        click("trunks_menu_trunks_button");
        on(LoadTrunksScreen.class);
        // The drawer's second item is the TABOpts import.
        tap("load_trunks_menu_drawer_list_view", 1);
        on(FileChooserActivity.class);
        tap("file_list", row("file_list", "school.impr"));
        on(LoadTrunksScreen.class);
        // Office's K-factor of 0 is reported by this dialog, which must be dismissed before the
        // list can be read.
        assertTrue(dialogText(), dialogText().contains("K-factor of zero or less were set to 1"));
        press(BUTTON_POSITIVE);
        // The imported trunk takes its name and company from branchName and company, and it starts
        // in Setup.
        assertTrue(screen(), screen().contains("School | TAB Co | Setup"));

        trunkMenu("School", 0);
        on(LoadRegisterScreen.class);
        assertTrue(screen(), screen().contains("Gym | 300 | CFM | Office | 90 | CFM"));
        // Row 0 is Gym, the first register of the file.
        tap("load_register_list_view", 0);
        on(AddEditRegister.class);
        // The RETURN diffuserFlow must check the return radio button, not the register one.
        assertEquals(view("add_edit_register_register_flow_type_return_rb").getId(),
                ((RadioGroup) view("add_edit_register_type_radio_group")).getCheckedRadioButtonId());
        // isManual true shows as a manual register, with Gym's K-factor of 2.5 and target of 300
        // kept.
        assertTrue(screen(), screen().contains("Manual Register") && screen().contains("2.5 | 300"));
        // Register index 1 is Office. Its imported K-factor of 0 was replaced by 1.0, the value
        // the dialog reported.
        assertEquals(1.0, BranchManager.getInstance().getRegisterList().get(1).getKfactor(), 0);
    }

    /** An import that stops at a bad register, one without a name or with a wrong diffuser id, leaves no trunk behind. */
    @Test
    public void rejectedImportLeavesNoTrunk() throws Exception {
        startClean();
        click("trunks_menu_trunks_button");
        on(LoadTrunksScreen.class);
        String gym = "{\"dbrecID\":7,\"registerName\":\"Gym\",\"diffuserId\":1,\"kfactor\":1,\"diffuserFlow\":\"RETURN\",\"target\":300}";
        // The second register has no registerName, so the import stops even though Gym before it
        // is valid.
        importFile("noname.impr", gym + ",{\"dbrecID\":8,\"diffuserId\":1,\"kfactor\":1,\"target\":90}");
        assertTrue(dialogText(), dialogText().contains("A register of the project could not be loaded."));
        press(BUTTON_POSITIVE);
        // The same valid Gym row, but with diffuserId -1, which triggers the diffuser id error
        // instead.
        importFile("badid.impr", gym.replace("\"diffuserId\":1", "\"diffuserId\":-1"));
        assertTrue(dialogText(), dialogText().contains("names a diffuser id that is not valid"));
        press(BUTTON_POSITIVE);
        // Reopening the list from the menu rebuilds it, so a trunk half-made by either import
        // would show here.
        back();
        on(TrunksMenu.class);
        click("trunks_menu_trunks_button");
        on(LoadTrunksScreen.class);
        // Neither School import added a trunk, even though both files named one.
        assertEquals(Arrays.asList("Default Trunk"), trunks());
    }

    /** Writes a TABOpts project with these register rows and imports it through the trunk list's drawer. */
    private static void importFile(String name, String registers) throws Exception {
        // Only branchName and the registers are written. No company or note is needed for the
        // import to reach its register checks.
        FileUtils.writeStringToFile(new File(VelletiaFileUtils.EXTERNAL_STORAGE, "Download/" + name),
                "{\"branchName\":\"School\",\"currentImportRegisterList\":[" + registers + "]}", StandardCharsets.UTF_8);
        tap("load_trunks_menu_drawer_list_view", 1);
        on(FileChooserActivity.class);
        tap("file_list", row("file_list", name));
        on(LoadTrunksScreen.class);
    }

    /** A trunk's .prj and transactions go into a .brc and come back as a new trunk, transactions numbered from 1. */
    @Test
    public void trunkAndBranchFilesRoundTrip() throws Exception {
        startClean();
        // Builds the trunk through ProjectManager instead of the form, so the company and status
        // can be set directly. persist returns the project with its id, and the second persist
        // stores the changes.
        ProjectManager projects = BranchManager.getProjectManager(AppDriver.top());
        Project trunk = projects.persist(new Project().setName("Round Trip"));
        trunk.setCompany("RT Co");
        trunk.setStatus(Status.IN_PROGRESS);
        projects.persist(trunk);
        BranchManager.setCurrentProject(trunk);
        // The trunk must be current for saveTransaction to attach both transactions to it, giving
        // two transactions with the descriptions first and second.
        for (String step : new String[]{"first", "second"})
            BranchManager.saveTransaction(Status.SETUP, step, "a", LoadRegisterScreen.class.getName(), false);

        File brc = new File(VelletiaFileUtils.MAIN_FOLDER, "rt.brc");
        // The project is read back from storage before it is serialized, so the .brc holds what
        // was persisted, including both transactions.
        new ObjectMapper().writeValue(brc, new Branch(projects.get(trunk.getId())));
        // Loads the file the same way the file chooser does, but with no screen in between.
        LoadTrunksFragment.LoadTrunk((VelletiaActivity) AppDriver.top(), brc);

        // The loaded copy is expected to get the next id after the trunk it came from.
        Project copy = projects.get(trunk.getId() + 1);
        assertEquals(Arrays.asList("Round Trip", "RT Co", "In Progress"), Arrays.asList(copy.getName(), copy.getCompany(), copy.getStatus().toString()));
        List<Transaction> original = trunk.getManager().list(), loaded = copy.getManager().list();
        assertEquals(original.size(), loaded.size());
        Transaction last = copy.getLastTransaction();
        // Two transactions were saved, so the last loaded one must have sequence id 2.
        assertEquals(original.size(), last.getSequenceId());
        assertEquals("second", last.getDescription());
        // The application data of the last transaction is carried unchanged into the copy.
        assertEquals(trunk.getLastTransaction().getApplicationData(), last.getApplicationData());
    }

    /** A project folder in the old format is migrated when the app starts: its registers resume in the new format. */
    @Test
    public void oldFormatProjectIsMigratedAtStart() throws Exception {
        // This test skips startClean, so the projects folder is deleted here before anything is
        // written into folder 5.
        File old = new File(VelletiaFileUtils.PROJECTS_FOLDER, "5");
        FileUtils.deleteDirectory(VelletiaFileUtils.PROJECTS_FOLDER);
        // Fields in the old format carry an m prefix, as the project's own .prj file does.
        FileUtils.writeStringToFile(new File(old, "5.prj"), "{\"mLocation\":\"Springfield\",\"mName\":\"Old Trunk\","
                + "\"mCompany\":\"Old Co\",\"mNotes\":\"legacy\",\"mProjectStatus\":\"SETUP\"}", StandardCharsets.UTF_8);
        // A whole diffuser, nested inside the register the way the old transaction format stores
        // it.
        String diffuser = "{\"mMaxFlow\":600.0,\"mDiffuserImageName\":\"round_ceiling_diffuser.png\",\"mDiffuserName\":\"Round Ceiling Diffuser 8in Neck\","
                + "\"mDiffuserType\":\"REGISTER\",\"mCapPresent\":\"CAP1\",\"mFlowCoefficientInflection\":120.0,"
                + "\"mDimentions\":{\"mWidth\":12,\"mHeight\":12,\"mUnit\":\"in\",\"mShape\":\"ROUND\"},"
                + "\"mNeckDimensions\":{\"mWidth\":8,\"mHeight\":8,\"mUnit\":\"in\",\"mShape\":\"ROUND\"},"
                + "\"mDiffuserBackflowCoefficients\":[0.035,-0.09,1.055],\"mFlowCoefficientHigh\":[0,-2.0E-7,1.2E-4,0.9424],"
                + "\"mFlowCoefficientLow\":[0,0,3.5E-4,0.9027]}";
        String register = "{\"mRegisterID\":\"Attic\",\"registerID\":3,\"pbFlowTarget\":75.0,\"mKfactor\":1.0,\"bfcRegCoeff\":[0.035,-0.09,1.055],"
                + "\"pbAction\":\"PostAdjReadRegister\",\"mReadingState\":\"NOT_TAKEN\",\"mCurrentUnit\":\"CUBIC_FEET_PER_MINUTE\",\"mDiffuser\":" + diffuser + "}";
        // A single transaction, 1.trns, holding the register manager with one register named
        // Attic.
        FileUtils.writeStringToFile(new File(old, "1.trns"), "{\"mTransactionDiscription\":\"Setup\",\"mTransactionState\":\"Setup\","
                + "\"mCurrentActivity\":\"com.alrevel.mobilemeter.balancing.LoadRegisterScreen\",\"mNextActivity\":\"com.alrevel.mobilemeter.balancing.LoadRegisterScreen\","
                + "\"mRegManager\":{\"mRegisters\":[" + register + "],\"samples\":[0,0,0],\"mBalanceState\":\"NONE\"}}", StandardCharsets.UTF_8);
        // No trunk may be open when the app starts, or the check on the migrated list could be
        // skewed.
        BranchManager.setCurrentProject(null);
        AppDriver.startApp();

        click("trunks_menu_trunks_button");
        on(LoadTrunksScreen.class);
        // The old folder is kept, renamed from 5 to 5.OLD, with its .prj still inside.
        assertTrue(new File(VelletiaFileUtils.PROJECTS_FOLDER, "5.OLD/5.prj").isFile());
        assertEquals(Arrays.asList("Old Trunk"), trunks());
        assertTrue(screen(), screen().contains("Old Trunk | Old Co | Setup"));
        trunkMenu("Old Trunk", 0);
        on(LoadRegisterScreen.class);
        // The migrated register resumes with its 75.0 target shown as 75 in CFM.
        assertTrue(screen(), screen().contains("Attic | 75 | CFM"));
    }
}
