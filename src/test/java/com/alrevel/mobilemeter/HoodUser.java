package com.alrevel.mobilemeter;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.alrevel.standin.AppDriver;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.alrevel.standin.AppDriver.top;
import static com.alrevel.standin.AppDriver.view;
import static org.junit.Assert.assertTrue;

/** The user's hand on the hood screens: reads what shows (dialogs included), presses labelled controls, taps list rows. */
public class HoodUser {

    /** The top screen's text, then the text of each dialog showing over it. */
    static String shown() {
        StringBuilder sb = new StringBuilder(AppDriver.screen(top()));
        for (Dialog d : dialogs())
            sb.append(" || dialog: ").append(AppDriver.text(d.getWindow().getDecorView()));
        return sb.toString();
    }

    /** Runs the app until the screen shows text; fails with what it shows otherwise. */
    static void waitFor(long millis, final String text) throws Exception {
        AppDriver.run(millis, () -> shown().contains(text));
        assertTrue("expected \"" + text + "\" on " + shown(), shown().contains(text));
    }

    static void back() throws Exception {
        top().onBackPressed();
        run(500);
    }

    static void run(long millis) throws Exception {
        AppDriver.run(millis, null);
    }

    /** Types text into the text field of the newest dialog, or else of the screen. */
    static void enter(String text) {
        List<View> fields = new ArrayList<>();
        for (Dialog d : dialogs()) collect(d.getWindow().getDecorView(), EditText.class, fields);
        if (fields.isEmpty()) collect(top().getWindow().getDecorView(), EditText.class, fields);
        ((EditText) fields.get(fields.size() - 1)).setText(text);
    }

    /** Presses the control showing this label, in the newest dialog first, then on the screen. */
    static void press(String label) throws Exception {
        View v = control(label);
        assertTrue("\"" + label + "\" is disabled on " + shown(), v.isEnabled());
        v.performClick();
        run(300);
    }

    static boolean enabled(String label) {
        return control(label).isEnabled();
    }

    private static View control(String label) {
        List<View> roots = new ArrayList<>();
        List<Dialog> ds = dialogs();
        for (int i = ds.size() - 1; i >= 0; i--) roots.add(ds.get(i).getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            View v = find(root, label);
            if (v != null) return v;
        }
        throw new AssertionError("no \"" + label + "\" on " + shown());
    }

    /** Taps the view with this id name. */
    static void tap(String id) throws Exception {
        assertTrue("no " + id + " on " + shown(), AppDriver.click(top(), id));
        run(500);
    }

    /** Taps row position of the list with this id name (a drawer list too), as a finger on it would. */
    public static void tapRow(String listId, int position) throws Exception {
        AdapterView<?> list = view(top(), listId);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        run(300);
    }

    /** Taps the first row of the list that shows this text. */
    static void tapRow(String listId, String text) throws Exception {
        AdapterView<?> list = view(top(), listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (AppDriver.text(list.getAdapter().getView(i, null, list)).contains(text)) {
                tapRow(listId, i);
                return;
            }
        throw new AssertionError("no row \"" + text + "\" in " + listId + " on " + shown());
    }

    /** The views of this type on the top screen. */
    static List<View> views(Class<? extends View> type) {
        List<View> out = new ArrayList<>();
        collect(top().getWindow().getDecorView(), type, out);
        return out;
    }

    private static void collect(View v, Class<? extends View> type, List<View> out) {
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    private static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        return null;
    }

    private static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) showing.add(d);
        return showing;
    }
}
