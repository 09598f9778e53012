// Stand-in for the Android system's activity manager and for the user's hand under Robolectric: opens the activities the app starts, hands back their results, and reads what each screen shows.
package com.alrevel.standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrevel.mobilemeter.MainActivity;
import com.alrevel.mobilemeter.StartupActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The activity stack of one run of the app. Activities the app starts are opened in turn (the one
 * below is paused); a finished one is closed and its result handed to the one below. Intents for
 * other hosts (a scanner app, a share target) are not opened: they wait in hostIntents, and a test
 * hands their result back with deliverResult.
 */
public class AppDriver {
    /**
     * How long a test waits for a hood search or connection: the app's Wi-Fi Direct manager waits
     * about 7 s after it starts before its first search, then finds and connects the hood within
     * seconds; but when meter mode's remove and add of the hood on the connect list run in the
     * other order (their threads race for the manager's lock), the hood is left off the list and
     * the app finds it again only through its own restart, about 80 s later.
     */
    public static final long HOOD_CONNECTION_MILLIS = 120000;
    /** Where each new screen's text is printed, or null. */
    public static PrintStream out;
    public static final List<ShadowActivity.IntentForResult> hostIntents = new ArrayList<>();
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<Integer> requestCodes = new ArrayList<>();
    private static String lastShown;

    /** The app's start as a user makes it: its permissions granted, the launcher started, the first-run unit choice confirmed, until the main menu shows. */
    public static MainActivity startApp() throws Exception {
        launch(StartupActivity.class);
        run(60000, () -> top() instanceof MainActivity && !((MainActivity) top()).isFinishing()
                || click(top(), "app_preference_chooser_done_btn") && false);
        return (MainActivity) top();
    }

    public static <T extends Activity> T launch(Class<T> activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();   // as on a device
        stack.clear();
        requestCodes.clear();
        hostIntents.clear();
        open(new Intent(app, activity), -1);
        return activity.cast(top());
    }

    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app in step with real time for at most millis, or until done. */
    public static boolean run(long millis, final Callable<Boolean> done) throws Exception {
        return HoodServiceHost.pump(millis, () -> {
            step();
            return done != null && done.call();
        });
    }

    /** Clicks the view with this id name on the activity's screen, if it is there. */
    public static boolean click(Activity activity, String idName) {
        if (activity == null) return false;
        View v = view(activity, idName);
        return v != null && v.isShown() && v.performClick();
    }

    /** The view with this id name on the activity's screen, or null. */
    public static <T extends View> T view(Activity activity, String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    /** The view with this id name inside this one (a list row), or null. */
    public static <T extends View> T view(View within, String idName) {
        return within.findViewById(within.getResources().getIdentifier(idName, "id", within.getContext().getPackageName()));
    }

    /** The latest dialog if it is showing, else null. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The text the showing dialog shows, or "" when none is showing. */
    public static String dialogText() {
        Dialog d = dialog();
        return d == null ? "" : text(d.getWindow().getDecorView());
    }

    /** Hands a result back from another host's activity, as that host would. */
    public static void deliverResult(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
        hostIntents.remove(request);
        shadowOf(top()).receiveResult(request.intent, resultCode, data);
    }

    private static void step() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            ShadowActivity.IntentForResult next;
            while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                changed = true;
                if (next.intent.getComponent() != null
                        && RuntimeEnvironment.getApplication().getPackageName().equals(next.intent.getComponent().getPackageName())
                        && next.intent.getComponent().getClassName().startsWith("com.alrevel.")) {
                    open(next.intent, next.requestCode);
                } else {
                    hostIntents.add(next);
                    print("(handed to another host) " + next.intent);
                }
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                changed = true;
                ActivityController<? extends Activity> closed = stack.remove(stack.size() - 1);
                int requestCode = requestCodes.remove(requestCodes.size() - 1);
                closed.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    if (requestCode >= 0)
                        shadowOf(top()).receiveResult(closed.getIntent(), shadowOf(closed.get()).getResultCode(),
                                shadowOf(closed.get()).getResultIntent());
                    stack.get(stack.size() - 1).resume();
                }
            }
        }
        String shown = top() == null ? "" : screen(top()) + (dialog() != null ? " || dialog: " + dialogText() : "");
        if (!shown.equals(lastShown)) {
            lastShown = shown;
            print(shown);
        }
    }

    private static void open(Intent intent, int requestCode) throws Exception {
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause();
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent);
        if (requestCode >= 0 && !stack.isEmpty())
            shadowOf(controller.get()).setCallingActivity(top().getComponentName());
        stack.add(controller.setup());
        requestCodes.add(requestCode);
    }

    /** The activity's name and the texts its screen shows. */
    public static String screen(Activity activity) {
        return activity.getClass().getSimpleName() + ": " + text(activity.getWindow().getDecorView());
    }

    public static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }

    private static void print(String line) {
        if (out != null) out.println("[screen] " + line);
    }
}
