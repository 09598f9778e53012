/*
 * Robolectric test that builds a fresh database from a one-row diffuser list written to a
 * temporary folder. It lists the tables in sqlite_master, then reads the diffuser back through
 * LocalDiffuserManager to check each related row. The test swaps three static paths of
 * VelletiaFileUtils, so they are saved when the test object is built and restored after the test.
 */
package com.alrevel.management.localdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.alrevel.management.types.Diffuser;
import com.alrevel.management.utils.DiffuserLoaderTest;
import com.alrevel.management.utils.VelletiaFileUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A new database gets a table per persisted class, the enum rows, and the diffuser list. The list is
 * the external file (no assets in the project): VelletiaFileUtils' paths are pointed at a temp list
 * and image folder, as setMainFolder would, without its asset version read.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, removing the list and
     * image folder with it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Captured when JUnit builds the test instance, before the test body changes the statics.
     */
    private final File oldList = VelletiaFileUtils.EXTERNAL_DIFFUSER_LIST, oldImages = VelletiaFileUtils.EXTERNAL_DIFFUSER_IMAGES;
    private final String oldAssetImages = VelletiaFileUtils.ASSETS_DIFFUSER_IMAGES;

    /**
     * Without this, the statics would keep pointing into a deleted temp folder for any later test
     * in the same JVM.
     */
    @After
    public void restorePaths() {
        VelletiaFileUtils.EXTERNAL_DIFFUSER_LIST = oldList;
        VelletiaFileUtils.EXTERNAL_DIFFUSER_IMAGES = oldImages;
        VelletiaFileUtils.ASSETS_DIFFUSER_IMAGES = oldAssetImages;
    }

    @Test(timeout = 60000)
    public void newDatabaseHoldsTheTablesAndTheListedDiffuser() throws Exception {
        File list = tmp.newFile("diffuser_list.csv");
        // The CSV row comes from DiffuserLoaderTest's sample, whose values the assertions below
        // check.
        Files.write(list.toPath(), DiffuserLoaderTest.csvOf(DiffuserLoaderTest.sample()).getBytes(StandardCharsets.UTF_8));
        VelletiaFileUtils.EXTERNAL_DIFFUSER_LIST = list;
        VelletiaFileUtils.EXTERNAL_DIFFUSER_IMAGES = tmp.newFolder("images");
        VelletiaFileUtils.ASSETS_DIFFUSER_IMAGES = "no-images";
        Context context = RuntimeEnvironment.getApplication();

        // Every later check relies on this call having built the schema and loaded the list set
        // above.
        DatabaseHelper helper = DatabaseHelper.getInstance(context, true);

        Set<String> tables = new HashSet<>();
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        // containsAll lets the database hold extra tables; on failure, the message lists the
        // tables found.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("backflowcoefficient", "flowhighcoefficient",
                "flowlowcoefficient", "neckdimensions", "dimensions", "transaction", "cappresent", "diffuser",
                "status", "project", "units", "shape", "model", "type")));

        List<Diffuser> found = new LocalDiffuserManager(context).findByName("Test Return 24x12");
        // Exactly one match is expected, so the list row must have been loaded only once.
        assertEquals(1, found.size());
        Diffuser d = found.get(0);
        assertEquals("RETURN", d.getType().getName());
        assertEquals("CAP1", d.getCapPresent().getName());
        assertEquals(24.0, d.getDimensions().getWidth(), 0);
        assertEquals(12.0, d.getDimensions().getHeight(), 0);
        // Units are compared through their abbreviation; the outer and neck dimensions use
        // different units and shapes, so each lookup is tested.
        assertEquals("in", d.getDimensions().getUnits().getAbbreviation());
        assertEquals("RECTANGLE", d.getDimensions().getShape().getName());
        assertEquals("mm", d.getNeckDimensions().getUnits().getAbbreviation());
        assertEquals("ROUND", d.getNeckDimensions().getShape().getName());
        assertEquals(1500.0, d.getMaxFlow(), 0);
        // Delta 0: the coefficients must come back exactly as written in the list.
        assertArrayEquals(new double[]{0.1, 0.2, 0.3}, d.getBackflowCoefficientsAsDoubles(), 0);
        assertArrayEquals(new double[]{1, 2, 3, 4}, d.getFlowHighCoefficientsAsDoubles(), 0);
        assertArrayEquals(new double[]{5, 6, 7, 8}, d.getFlowLowCoefficientsAsDoubles(), 0);
    }
}
