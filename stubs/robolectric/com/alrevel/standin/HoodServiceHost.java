// Stand-in for the Android system's service manager under Robolectric: creates the app's services when the app starts them and hands UHHService's binder to bindService.
package com.alrevel.standin;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alrevel.uhhservice.UHHService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric records startService without creating the service; poll() (run by pump() from the
 * test thread) plays the system's part for the app's services, UHHService's binder included. A
 * service once created takes later starts as start commands.
 */
public class HoodServiceHost {
    private static Application app;
    private static final Map<String, Service> services = new HashMap<>();

    public static void poll() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        if (a != app) {
            app = a;
            services.clear();
        }
        ShadowApplication shadow = shadowOf(a);
        Intent i;
        while ((i = shadow.getNextStartedService()) != null) {
            if (i.getComponent() == null || !a.getPackageName().equals(i.getComponent().getPackageName()))
                continue;
            String name = i.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get();
                services.put(name, service);
                if (service instanceof UHHService)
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
