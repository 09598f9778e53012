// Stand-in for an Android device running the app: one run of the app under Robolectric, from its launcher to its main menu.
package com.alrevel.standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)

public class StartupRun {
    @Test
    public void run() throws Exception {
        AppDriver.out = System.out;
        AppDriver.startApp();
        AppDriver.run(3000, null);
    }
}
