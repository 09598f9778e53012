// Stand-in for the Android system's service manager under Robolectric: creates UHHService when the app starts it and hands its binder to bindService.
package com.alrevel.standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alrevel.uhhservice.UHHService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric records startService without creating the service; poll() (run by pump() from the
 * test thread) plays the system's part for UHHService. A service once created takes later starts
 * as start commands.
 */
public class HoodServiceHost {
    private static Application app;
    private static UHHService service;

    public static void poll() {
        Application a = RuntimeEnvironment.getApplication();
        if (a != app) {
            app = a;
            service = null;
        }
        ShadowApplication shadow = shadowOf(a);
        Intent i;
        while ((i = shadow.peekNextStartedService()) != null
                && i.getComponent() != null
                && UHHService.class.getName().equals(i.getComponent().getClassName())) {
            shadow.getNextStartedService();
            if (service == null) {
                service = Robolectric.buildService(UHHService.class, i).create().get();
                shadow.setComponentNameAndServiceForBindService(new ComponentName(a, UHHService.class), service.onBind(i));
            }
            service.onStartCommand(i, 0, 1);
        }
    }

    /** Runs the main looper in step with real time, for at most millis or until done. */
    public static boolean pump(long millis, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            poll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done != null && done.call())
                return true;
            Thread.sleep(10);
        }
        return false;
    }
}
