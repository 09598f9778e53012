// Stand-in for an Android device's launcher: starts the app under Robolectric (its host here) with the hood stand-in beside it, and prints what each screen shows.
package com.alrevel.standin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The README's start command. Arguments go to the hood stand-in (e.g. --flow 425.5 or --values
 * hood.properties); it listens on port 23 of this machine, where the app's Wi-Fi Direct path
 * reaches it. The web portal's stand-in listens on port 8090, where air_portal_url points.
 */
public class AppStart {
    public static void main(String[] args) throws Exception {
        HoodStandIn hood = new HoodStandIn(String.join(" ", args).trim().isEmpty() ? new String[0] : String.join(" ", args).trim().split("\\s+"));
        hood.start();
        PortalStandIn.start(Integer.getInteger("portal.port", 8090));
        Result result = new JUnitCore().run(StartupRun.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        hood.stop();
        PortalStandIn.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
