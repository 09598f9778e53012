/*
 * Exercises LogDataFile on disk. The first test writes header, comment and data sections with one
 * instance. A second instance appends two rows and a stop, and a third reads everything back, so
 * each check goes through the saved file rather than objects in memory. The second test sizes a
 * file to exactly 1,000,000 bytes, which must open, and then to 1,000,001, which must throw
 * FileSizeException carrying the size.
 */
package com.alrevel.mobilemeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The log file format: header, comment and data sections survive a save and reopen; rows append to the data section; the size limit. */
@RunWith(RobolectricTestRunner.class)
public class LogDataFileTest {
    /**
     * The logs folder sits under the application's files directory; the size test creates it
     * itself with mkdirs.
     */
    private final String dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs").getPath();

    private LogDataFile file() {
        // Every instance uses the same three section markers, so a reopen finds the sections an
        // earlier save wrote.
        return new LogDataFile(dir, "[HEADER]", "[DATA]", "[COMMENTS]");
    }

    private static ArrayList<String[]> rows(String[]... rows) {
        return new ArrayList<>(Arrays.asList(rows));
    }

    /**
     * String[] compares by identity, so rows become lists to compare their contents.
     */
    private static List<List<String>> lists(List<String[]> rows) {
        List<List<String>> out = new ArrayList<>();
        for (String[] row : rows) out.add(Arrays.asList(row));
        return out;
    }

    @Test
    public void sectionsSurviveSaveAndAppendedRowsJoinTheData() throws Exception {
        LogDataFile log = file();
        log.createFile("run.csv");
        log.setHeaderLogSection(rows(new String[]{"Hood Name:", "SAH"}));
        log.setCommentLogSection(rows(new String[]{"duct 3"}));
        log.setDataLogSection(rows(new String[]{"Index", "Flow"}));
        assertTrue(log.saveFile());

        // A new instance forces openFile to read from disk.
        log = file();
        log.openFile("run.csv");
        log.appendData(new String[]{"1", "425.5"});
        log.appendData(new String[]{"2", "300.0"});
        // The final read expects exactly three data rows, so neither appendStop nor the save adds
        // a data row.
        log.appendStop();
        log.saveFile();

        log = file();
        assertTrue(log.openFile("run.csv"));
        assertEquals(lists(rows(new String[]{"Hood Name:", "SAH"})), lists(log.getHeaderLogSection()));
        assertEquals(lists(rows(new String[]{"duct 3"})), lists(log.getCommentLogSection()));
        assertEquals(lists(rows(new String[]{"Index", "Flow"}, new String[]{"1", "425.5"}, new String[]{"2", "300.0"})),
                lists(log.getDataLogSection()));
    }

    @Test
    public void aFileOverOneMillionBytesIsRefusedWithItsSize() throws Exception {
        new File(dir).mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "big.csv"), "rw")) {
            // setLength sizes the file without writing data; opening at exactly 1,000,000 must not
            // throw, and any exception fails the test.
            f.setLength(1000000);
        }
        file().openFile("big.csv");
        try (RandomAccessFile f = new RandomAccessFile(new File(dir, "big.csv"), "rw")) {
            // One byte over the limit, so this open must be refused.
            f.setLength(1000001);
        }
        try {
            file().openFile("big.csv");
            fail("opened a file over the limit");
        } catch (FileSizeException e) {
            // The exception reports the file's actual size, here 1,000,001.
            assertEquals(1000001, e.getFileSize());
        }
    }
}
