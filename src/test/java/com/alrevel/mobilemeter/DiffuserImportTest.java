package com.alrevel.mobilemeter;

import com.alrevel.management.localdb.DatabaseHelper;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.standin.AppDriver;
import com.j256.ormlite.dao.Dao;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.alrevel.mobilemeter.UserHand.*;
import static com.alrevel.standin.AppDriver.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The diffuser library replaced from a ZIP, through main drawer item 0 and the file chooser. An entry
 * whose path would land outside DiffuserList is not written: a ZIP whose list is such an entry fails
 * and the bundled list comes back; a good ZIP replaces the list and its images, and the table follows,
 * also when its entries are deflated with their sizes after the data.
 */
@RunWith(RobolectricTestRunner.class)
public class DiffuserImportTest {
    private MainActivity main;
    /** false writes entries as zip tools do: deflated, their sizes after the data. */
    private boolean stored = true;

    /** The bundled list with row 1 renamed, as a new library would bring it. */
    private List<String> list(String renamed) throws Exception {
        List<String> rows = IOUtils.readLines(main.getAssets().open(VelletiaFileUtils.ASSETS_DIFFUSER_LIST), StandardCharsets.UTF_8);
        rows.set(2, rows.get(2).replace("Round Ceiling Diffuser 8in Neck", renamed));
        return rows;
    }

    /**
     * Writes a ZIP (entry name, text...) under the main folder, picks it in drawer item 0's chooser,
     * returns the result dialog.
     */
    private String importZip(String... entries) throws Exception {
        File zip = new File(VelletiaFileUtils.MAIN_FOLDER, "diffusers.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry e = new ZipEntry(entries[i]);
                if (stored) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    e.setMethod(ZipEntry.STORED);
                    e.setSize(data.length);
                    e.setCrc(crc.getValue());
                }
                out.putNextEntry(e);
                out.write(data);
            }
        }
        pick(main, "main_activity_drawer_list_view", 0);
        AppDriver.run(1000, null);
        assertTrue(AppDriver.screen(AppDriver.top()), AppDriver.screen(AppDriver.top()).startsWith("FileChooserActivity: " + VelletiaFileUtils.MAIN_FOLDER + " | diffusers.zip"));
        pick(AppDriver.top(), "file_list", 0);
        assertTrue("imported", AppDriver.run(30000, () -> dialogText().contains(" | OK")));
        return dialogText();
    }

    private TreeSet<String> table() throws Exception {
        TreeSet<String> rows = new TreeSet<>();
        for (Diffuser d : DatabaseHelper.getInstance(main).<Dao<Diffuser, ?>, Diffuser>getDao(Diffuser.class).queryForAll())
            rows.add(d.getName() + " " + d.getCapPresent().getCapPresent());
        return rows;
    }

    @Test
    public void entryOutsideTheFolderIsRefusedAndAGoodZipReplacesTheList() throws Exception {
        main = AppDriver.startApp();
        String listName = VelletiaFileUtils.EXTERNAL_DIFFUSER_LIST.getName();
        assertEquals("Import Failed | The diffuser list could not be imported. | OK", importZip("../" + listName, String.join("\n", list("Escaped Diffuser"))));
        assertFalse(new File(VelletiaFileUtils.MAIN_FOLDER, listName).exists());
        String restored = IOUtils.toString(VelletiaFileUtils.EXTERNAL_DIFFUSER_LIST.toURI(), StandardCharsets.UTF_8);
        assertTrue(restored, restored.contains(",Round Ceiling Diffuser 8in Neck,") && !restored.contains("Escaped"));
        press("OK");
        AppDriver.run(1000, null);

        assertEquals("Import Finished | The diffuser list was imported. | OK",
                importZip(listName, String.join("\n", list("Imported Diffuser")), "DiffuserImages/imported.png", "png", "../outside.txt", "x"));
        assertFalse(new File(VelletiaFileUtils.MAIN_FOLDER, "outside.txt").exists());
        assertEquals("png", IOUtils.toString(new File(VelletiaFileUtils.EXTERNAL_DIFFUSER_IMAGES, "imported.png").toURI(), StandardCharsets.UTF_8));
        assertTrue(table().contains("Imported Diffuser CAP1"));
        assertFalse(table().toString(), table().contains("Round Ceiling Diffuser 8in Neck CAP1"));
        press("OK");
        AppDriver.run(1000, null);

        stored = false;
        assertEquals("Import Finished | The diffuser list was imported. | OK", importZip(listName, String.join("\n", list("Deflated Diffuser"))));
        assertTrue(table().toString(), table().contains("Deflated Diffuser CAP1"));
    }
}
