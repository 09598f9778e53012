/*
 * Checks FirmwareUpdateUtil against a probe built from a Bundle of string fields. The asset's
 * version is read first, and then hood versions are compared to it. The result is -1 when the
 * hood's version is below 1.2.0, 0 when it is equal, and 1 when it is above. A hood that is not
 * SAH, or that is not present, gives 0.
 */
package com.alrevel.mobilemeter.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.UHHAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/** The hood's version against the firmware asset's (1.2.0): part by part as numbers, then the longer one is newer; only a ready SAH hood is compared. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateUtilTest {
    /**
     * The application context, which both getNewVersion and isNewFWVersion read the firmware asset
     * through.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every value goes in as a string, as the probe info update expects. The four sensor lists are
     * empty, since only type, version and presence matter here.
     */
    private static Probe probe(String type, String version, boolean present) {
        Bundle b = new Bundle();
        b.putString("ProbeInitialized", "true");
        b.putString("ProbePresent", String.valueOf(present));
        b.putString("ProbeDeviceVersion", version);
        b.putString("ProbeType", type);
        for (String key : new String[]{"SensorType", "SensorUnits", "SensorMinValue", "SensorMaxValue"})
            b.putStringArrayList(key, new ArrayList<String>());
        Probe p = new Probe("hood", true);
        p.handleProbeInfoUpdate(b);
        return p;
    }

    @Test
    public void comparesEachPartAsANumber() throws Exception {
        UHHAdapter.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        // Points the asset path at the firmware version file, whose content the next assertion
        // expects to be 1.2.0.
        VelletiaFileUtils.ASSETS_FIRMWARE_VERSION_PATH = "Firmware/firmware_version.txt";
        assertEquals("1.2.0", FirmwareUpdateUtil.getNewVersion(context));
        String[] older = {"1.0.0", "1.1.9", "0.9", "1.2"}, same = {"1.2.0"}, newer = {"1.10.0", "2.0.0", "1.2.0.1"};
        for (String v : older) assertEquals(v, -1, FirmwareUpdateUtil.isNewFWVersion(context, probe("SAH", v, true)));
        for (String v : same) assertEquals(v, 0, FirmwareUpdateUtil.isNewFWVersion(context, probe("SAH", v, true)));
        for (String v : newer) assertEquals(v, 1, FirmwareUpdateUtil.isNewFWVersion(context, probe("SAH", v, true)));
        // An AP2 hood is not compared, and its older version still gives 0.
        assertEquals(0, FirmwareUpdateUtil.isNewFWVersion(context, probe("AP2", "1.0.0", true)));
        // A SAH hood that reports itself not present is not compared either.
        assertEquals(0, FirmwareUpdateUtil.isNewFWVersion(context, probe("SAH", "1.0.0", false)));
    }
}
