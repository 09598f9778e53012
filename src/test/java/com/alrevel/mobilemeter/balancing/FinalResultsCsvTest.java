/*
 * Sets initial, final and target flows and the key flag straight onto the registers of a saved
 * trunk, then opens the results screen, shares it to a named CSV in the Download folder and reads
 * that file back. Each register row is checked only up to its diffuser column, so the rounding and
 * difference rules are tested apart from the trailing text. The notes are checked on their own,
 * for quoting.
 */
package com.alrevel.mobilemeter.balancing;

import android.os.Environment;

import com.alrevel.management.types.Project;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.standin.AppDriver;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static com.alrevel.mobilemeter.balancing.BalancingRun.*;
import static com.alrevel.standin.AppDriver.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The results CSV: whole numbers rounded half up, the difference taken between the rounded final and target; text with a comma quoted. */
@RunWith(RobolectricTestRunner.class)
public class FinalResultsCsvTest {

    @Test
    public void rowsRoundReadingsAndTakeTheDifferenceOfTheRoundedNumbers() throws Exception {
        AppDriver.startApp();
        // The trunk is made current before its registers are reloaded; the rows below expect
        // FinalResults to show these same Register objects.
        Project trunk = BranchManager.getProjectManager(top()).get(1);
        BranchManager.setCurrentProject(trunk);
        List<Register> registers = BranchManager.reloadFromTransaction(top(), trunk.getLastTransaction(), true).getRegisterList();
        // Each row is initial, final and target flow, in list order: 119.5 rounds up to 120; 0.4
        // rounds down to 0, giving (0 - 90) / 90 = -100.00%; 66.5 rounds to 67, giving (67 - 60) /
        // 60 = 11.67%.
        double[][] readings = {{93.5, 119.5, 120}, {135.49, 190.4, 199.6}, {76.5, 0.4, 90}, {47.2, 66.5, 60}};
        for (int i = 0; i < 4; i++) {
            registers.get(i).bfcInitialFlow = readings[i][0];
            registers.get(i).setFinalReading(readings[i][1]);
            registers.get(i).setTargetValue(readings[i][2]);
        }
        registers.get(0).setKey(true);
        trunk.setNotes("North wing, level 2");
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        AppDriver.launch(FinalResults.class);
        longPress(top(), "final_results_share_button");
        shows(5000, "SaveFileChooserActivity");
        ((android.widget.EditText) view(top(), "file_name_edit_text")).setText("rules");
        AppDriver.click(top(), "btn_done");
        // A host intent is taken as the sign that sharing has finished and the file can be read.
        AppDriver.run(5000, () -> !AppDriver.hostIntents.isEmpty());

        String[] rows = FileUtils.readFileToString(new File(Environment.getExternalStorageDirectory(), "Download/rules.csv"), StandardCharsets.UTF_8).split("\r\n");
        assertEquals(5, rows.length);
        assertEquals("true,0,Living Room,94,120,120,94,120,120,0.00%", rows[1].substring(0, rows[1].indexOf(",Round")));
        // 190.4 against 199.6: (190 - 200) / 200, not (190.4 - 199.6) / 199.6
        assertEquals("false,0,Kitchen,135,190,200,135,190,200,-5.00%", rows[2].substring(0, rows[2].indexOf(",Square")));
        assertEquals("false,0,Bedroom 1,77,0,90,77,0,90,-100.00%", rows[3].substring(0, rows[3].indexOf(",Sidewall")));
        assertEquals("false,0,Bathroom,47,67,60,47,67,60,11.67%", rows[4].substring(0, rows[4].indexOf(",Floor")));
        // A comma in the notes is quoted, so it does not split the column.
        assertTrue(rows[1], rows[1].contains(",\"North wing, level 2\","));
    }
}
