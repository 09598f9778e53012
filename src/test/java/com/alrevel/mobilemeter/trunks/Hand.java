package com.alrevel.mobilemeter.trunks;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Project;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.standin.AppDriver;

import org.apache.commons.io.FileUtils;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.alrevel.standin.AppDriver.dialog;
import static org.junit.Assert.assertTrue;

/** The user's hand on the trunk and register screens: lists, drawers, item menus, dialogs and form fields. */
public class Hand {

    /**
     * A fresh trunk folder and no trunk left open by an earlier test, then the app's start. The
     * app keeps the external storage it saw first; the file choosers, which ask Environment each
     * time, are shown that same storage.
     */
    public static void startClean() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(VelletiaFileUtils.EXTERNAL_STORAGE.toPath());
        BranchManager.setCurrentProject(null);
        BranchManager.resetInstance();
        FileUtils.deleteDirectory(VelletiaFileUtils.PROJECTS_FOLDER);
        AppDriver.startApp();
    }

    /** Runs the app until the screen on top is an open activity of this class. */
    public static <T extends Activity> T on(Class<T> screen) throws Exception {
        boolean there = AppDriver.run(20000, () -> screen.isInstance(AppDriver.top()) && !AppDriver.top().isFinishing());
        assertTrue("expected " + screen.getSimpleName() + ", on " + AppDriver.top(), there);
        return screen.cast(AppDriver.top());
    }

    /** The texts the top screen shows. */
    public static String screen() {
        return AppDriver.screen(AppDriver.top());
    }

    public static void back() throws Exception {
        AppDriver.top().onBackPressed();
        settle();
    }

    /** The names the rows of this list show, in order: trunks, registers, diffusers, files. */
    public static List<String> names(String listIdName) {
        ListView list = (ListView) view(listIdName);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof Project ? ((Project) item).getName() : item instanceof Register ? ((Register) item).getRegisterName()
                    : item instanceof Diffuser ? ((Diffuser) item).getName() : item instanceof File ? ((File) item).getName() : String.valueOf(item));
        }
        return names;
    }

    public static List<String> trunks() {
        return names("load_trunks_list_view");
    }

    /** Position of the row with this name. */
    public static int row(String listIdName, String name) {
        int row = names(listIdName).indexOf(name);
        assertTrue(name + " not in " + listIdName, row >= 0);
        return row;
    }

    /** Taps the named trunk in the trunk list and chooses this item of its menu. */
    public static void trunkMenu(String trunk, int item) throws Exception {
        tap("load_trunks_list_view", row("load_trunks_list_view", trunk));
        choose(item);
    }

    public static void settle() throws Exception {
        AppDriver.run(300, null);
    }

    public static void click(String idName) throws Exception {
        assertTrue(idName, AppDriver.click(AppDriver.top(), idName));
        settle();
    }

    public static void type(String idName, String text) {
        EditText field = (EditText) view(idName);
        field.setText(text);
    }

    /** The view with this id name in the open dialog, else on the top screen. */
    public static View view(String idName) {
        View v = dialog() == null ? null : AppDriver.view(dialog().getWindow().getDecorView(), idName);
        return v != null ? v : AppDriver.view(AppDriver.top(), idName);
    }

    /** Taps the row at this position of the list (a drawer, a trunk or register list, a file list). */
    public static void tap(String listIdName, int position) throws Exception {
        ListView list = (ListView) view(listIdName);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    public static void longPress(String listIdName, int position) throws Exception {
        ListView list = (ListView) view(listIdName);
        AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
        l.onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Ticks or unticks the filter with this text in a group (Name, Type, Dimensions, Neck Size, Shape) of the diffuser picker's drawer. */
    public static void filter(int group, String text) throws Exception {
        ExpandableListView list = (ExpandableListView) view("main_expandable_list");
        ExpandableListAdapter filters = list.getExpandableListAdapter();
        for (int child = 0; child < filters.getChildrenCount(group); child++) {
            if (!text.equals(filters.getChild(group, child))) continue;
            View row = filters.getChildView(group, child, false, null, list);
            AppDriver.view(row, "child_group_checkbox").performClick();
            settle();
            return;
        }
        throw new AssertionError(text + " not a filter of group " + group);
    }

    /** Chooses the item at this position of the dialog's item list. */
    public static void choose(int position) throws Exception {
        ListView list = (ListView) dialog().getClass().getMethod("getListView").invoke(dialog());
        list.performItemClick(null, position, position);
        settle();
    }

    /** Presses a dialog button (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void press(int which) throws Exception {
        View b = (View) dialog().getClass().getMethod("getButton", int.class).invoke(dialog(), which);
        b.performClick();
        settle();
    }
}
