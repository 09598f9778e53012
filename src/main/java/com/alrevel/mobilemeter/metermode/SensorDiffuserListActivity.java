/*
 * Shows a list of diffusers for the user to pick one, with a side drawer of checkable filter
 * categories that narrow the list. onCreate builds the category labels and child entries through
 * updateFilterListData, connects DiffuserFilteringAdapter to ChildCheckboxListener, and fills the
 * main list from DiffuserManager. Each checkbox change updates mSelectedObjects, a map from
 * category label to chosen values, which is passed to DiffuserItemAdapter.updateDiffuserList.
 * onPause stores the per-group check states in AppPreferences, and onResume replays them through
 * PopulateFilteredDiffuserList, using two static flags to hold back list refreshes during the
 * replay. Tapping a diffuser returns it to the caller as a RESULT_OK result and finishes the
 * screen.
 */
package com.alrevel.mobilemeter.metermode;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.managers.DiffuserManager;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.PersistableEnum;
import com.alrevel.management.types.Shape;
import com.alrevel.management.types.Type;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.balancing.DiffuserItemAdapter;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.DiffuserFilteringAdapter;
import com.alrevel.mobilemeter.util.ResourcesUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SensorDiffuserListActivity extends VelletiaActivity {

    /* Public Static Fields */
    public static final int DIFFUSER_SELECTION_ACTIVITY_REQUEST_CODE = 999;
    /**
     * Starting cap for both mLimitNames and mLimitDimensions; updateFilterListData passes the name
     * cap to BranchManager.listNames.
     */
    public static final Long DIFFUSER_FILTER_NUMBER_OF_CHILDREN = 10L;
    /**
     * Extra key under which the picked Diffuser is put into the result intent.
     */
    public static final String DIFFUSER_SELECTION_RESULTS_KEY = "DiffuserSelectionResultsKey";
    /**
     * Extra key read in onCreate to get the current Diffuser, whose name is used to scroll the
     * list to it.
     */
    public static final String SELECTED_DIFFUSER_KEY = "Selected Diffuser";

    /* Private Static Fields */
    private static final String TAG = "DiffuserSelection";
    /**
     * Id of the filter action-bar item, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final  int FILTER_MENU_ITEM_ID = 1;

    /* Private Fields */
    private DrawerLayout mDrawer;
    private ExpandableListView mDrawerExpandableListView;
    private ListView mDiffuserListView;
    /**
     * Diffuser passed in by the caller; only its name is used, to position the list.
     */
    private Diffuser mSelectedDiffuser;

    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Cap passed to BranchManager.listNames when the Name category is built; updateFilterListData
     * overwrites it through setLimitNames.
     */
    public Long mLimitNames = DIFFUSER_FILTER_NUMBER_OF_CHILDREN;
    /**
     * Stored by setLimitDimensions; the dimension lists in updateFilterListData are read with a
     * null limit.
     */
    public Long mLimitDimensions = DIFFUSER_FILTER_NUMBER_OF_CHILDREN;
    /**
     * Category labels in a fixed order; ChildCheckboxListener maps a group position back to a
     * category through this list, so its order must match the put calls in updateFilterListData.
     */
    private List<String> mParentData;
    /**
     * Display strings per category label, shown as the drawer's child rows.
     */
    private HashMap<String, List<String>> mChildData;
    private List<String> mNames;
    private List<Type> mTypes;
    private List<Diffuser.Dimensions> mDimensions;
    /**
     * The unlimited lists here and below are used by ChildCheckboxListener to turn a child
     * position into the underlying value, while mNames and mDimensions are the display-side lists.
     */
    private List<Diffuser.Dimensions> mFullDimensionList;
    private List<Shape> mShapes;
    private List<Diffuser.NeckDimensions> mNeckSizeList;
    private List<String> mFullNameList;
    private DiffuserFilteringAdapter mExpandableListAdapter;
    private DiffuserManager mDiffuserManager;
    private DiffuserItemAdapter mDiffuserAdapter;
    private List<Diffuser> mDiffuserList;
    private ChildCheckboxListener mChildCheckboxListener;
    /**
     * Category label to the values checked in it; a key exists only while its list is non-empty,
     * and the whole map is the filter given to updateDiffuserList.
     */
    private HashMap<String, List<Object>> mSelectedObjects;
    private AppPreferences mAppPreferences;
    /**
     * Static, so shared by every instance: true while saved check states are being replayed, which
     * holds back per-checkbox list refreshes.
     */
    private static boolean mIsFromResume = false;
    /**
     * Set at the last child of each replayed group so that one refresh happens for that group;
     * cleared again right after that refresh.
     */
    private static boolean mIsReadyToUpdate = false;

    /**
     * Order matters: the manager and preferences are set before the filter data that uses them,
     * and the list adapter is filtered before the selection loop walks it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logTrackingMessage("[SensorDiffuserListActivity] [onCreate]");
        mDiffuserManager = BranchManager.getDiffuserManager(this);
        setContentView(R.layout.diffuser_listview);

        // Get the selected Diffuser from the inputs
        Bundle selectedDiffuserBundle = getIntent().getExtras();
        // Cast from the extras bundle; the loop at the end of onCreate calls getName on it.
        mSelectedDiffuser = (Diffuser) selectedDiffuserBundle.get(SELECTED_DIFFUSER_KEY);

        // Init the app preferences
        mAppPreferences = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);

        // Set up the Drawer Layout and Drawer Expandable ListView
        mDrawer = (DrawerLayout) findViewById(R.id.diffuser_selection_drawer);
        // mAppPreferences, loaded just above, must exist before updateFilterListData below, which
        // reads the default units from it.
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerExpandableListView = (ExpandableListView) findViewById(R.id.main_expandable_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Here we read the data for the filtering list
        // The full related list of item for each filtering criteria is in here.
        updateFilterListData(mLimitNames, mLimitDimensions);

        // Initializing the checkbox listener for the expandable list
        mChildCheckboxListener = new ChildCheckboxListener();

        // Setting up the expandable list adapter
        mExpandableListAdapter = new DiffuserFilteringAdapter(this, mParentData, mChildData, mChildCheckboxListener);
        // The filtering adapter receives the mParentData and mChildData lists built just above, so
        // it must be created after updateFilterListData.
        if (mDrawerExpandableListView != null)
            mDrawerExpandableListView.setAdapter(mExpandableListAdapter);

        // Initializing the hash map that hold the information for any selected items
        mSelectedObjects = new HashMap<>();

        // Setting up the expandable list
        mDrawerExpandableListView.setAdapter(mExpandableListAdapter);
        // Ties the drawer to the action bar's home button; syncState at the end of onCreate sets
        // the indicator to the drawer's current state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.drawer_open, R.string.drawer_close);

        // Setting up the list view of all the available diffusers
        mDiffuserList = mDiffuserManager.list();
        // The adapter is built from the full manager list; updateDiffuserList with the still-empty
        // selection map then sets the list that the scroll loop walks.
        mDiffuserAdapter = new DiffuserItemAdapter (this, mDiffuserList);
        mDiffuserListView = (ListView) findViewById(R.id.diffuser_listview);
        mDiffuserListView.setAdapter(mDiffuserAdapter);

        // Adding the on item click listener for the list view for selecting the diffuser
        mDiffuserListView.setOnItemClickListener(new DiffuserListViewListener());

        // Updating the list view with the selected filters
        mDiffuserAdapter.updateDiffuserList(mSelectedObjects);

        // Setting the list view position to the selected diffuser, if present
        int i =0;
        // Scrolls to the first diffuser whose name equals the incoming one; if it is the fourth
        // entry, i reaches 3 and setSelection(3) is called. Without a match the list stays at the
        // top.
        for (Diffuser d : mDiffuserAdapter.getDiffuserList()) {
            if (d.getName().equals(mSelectedDiffuser.getName())) {
                mDiffuserListView.setSelection(i);
                break;
            }
            i++;
        }

        // Syncing the state of the drawer
        mDrawerToggle.syncState();
    }

    /**
     * Returns every value of one category, looked up by its label and cast to clazz; clazz.cast
     * throws ClassCastException on a mismatch, such as passing Type.class for the name category. A
     * label with no branch here, such as the neck size label, gives null.
     */
    public <T> List<T> getFullCategoryList(String category, Class<T> clazz) {
        List<T> data_type_list = null;
        if (getString(R.string.diffuser_filter_category_name).equals(category)) {
            logTrackingMessage("[SensorDiffuserListActivity] [getFullCategoryList] - Filter Name Selected");
            data_type_list = new ArrayList<>();
            for(String item : BranchManager.listNames(null)) {
                data_type_list.add(clazz.cast(item));
            }
        }
        else if (getString(R.string.diffuser_filter_category_type).equals(category)) {
            logTrackingMessage("[SensorDiffuserListActivity] [getFullCategoryList] - Filter Type Selected");
            data_type_list = new ArrayList<>();
            for(Type item : BranchManager.listTypes(null)) {
                data_type_list.add(clazz.cast(item));
            }
        }
        else if (getString(R.string.diffuser_filter_category_dimension).equals(category)) {
            logTrackingMessage("[SensorDiffuserListActivity] [getFullCategoryList] - Filter Dimension Selected");
            data_type_list = new ArrayList<>();
            for(Diffuser.Dimensions item : BranchManager.listDimensions(null)) {
                data_type_list.add(clazz.cast(item));
            }
        }
        else if (getString(R.string.diffuser_filter_category_diffuser_shape).equals(category)) {
            logTrackingMessage("[SensorDiffuserListActivity] [getFullCategoryList] - Filter Shape Selected");
            data_type_list = new ArrayList<>();
            for(Shape item : BranchManager.listShapes(null)) {
                data_type_list.add(clazz.cast(item));
            }
        }
        return data_type_list;
    }

    /* Getters and Setters */
    public Long getLimitNames() {
        return mLimitNames;
    }

    public void setLimitNames(Long limitNames) {
        mLimitNames = limitNames;
    }

    public Long getLimitDimensions() {
        return mLimitDimensions;
    }

    public void setLimitDimensions(Long limitDimensions) {
        mLimitDimensions = limitDimensions;
    }

    public List<String> getParentData() {
        return mParentData;
    }

    public HashMap<String, List<String>> getChildData() {
        return mChildData;
    }

    /**
     * Rebuilds mParentData and mChildData from BranchManager after storing the new caps; it needs
     * mAppPreferences set, since the dimension and neck size strings use its default units.
     */
    public void updateFilterListData(Long limitNames, Long limitDimensions) {
        logTrackingMessage("[SensorDiffuserListActivity] [updateFilterListData]");
        // Configure the limit in order to control the size of the list
        setLimitNames(limitNames);
        setLimitDimensions(limitDimensions);

        // Initialize the filtering criteria
        mParentData = new ArrayList<>();
        mChildData = new HashMap<>();
        mParentData.add(getString(R.string.diffuser_filter_category_name));
        mParentData.add(getString(R.string.diffuser_filter_category_type));
        mParentData.add(getString(R.string.diffuser_filter_category_dimension));
        mParentData.add(getString(R.string.diffuser_filter_category_diffuser_neck_size));
        mParentData.add(getString(R.string.diffuser_filter_category_diffuser_shape));

        // Get the name list
        int full_name_list_count;
        mFullNameList = BranchManager.listNames(null);
        full_name_list_count = mFullNameList.size();
        // Capped name list; if the full list has 25 names and this call returns 10, the check
        // below appends the see-more text as an eleventh entry.
        mNames = BranchManager.listNames(getLimitNames());

        // Add the see more text if the number of entries is larger than the listed amount from the getLimitNames
        if (full_name_list_count > mNames.size()) mNames.add(getString(R.string.diffuser_filter_see_more_text));

        // Get the type list
        mTypes = PersistableEnum.values(Type.class);
        // Types come from the enum values rather than BranchManager, so every Type is offered;
        // getType gives the display text, while mTypes keeps the values for ChildCheckboxListener.
        List<String> typeList = new ArrayList<>();
        for (Type type : mTypes) typeList.add(type.getType());

        // Get Units
        DefaultUnits units =  mAppPreferences.getDefaultUnits();
        // Get the dimension list
        int full_dimension_list_count;
        // The full dimension list serves position lookups in ChildCheckboxListener, while
        // mDimensions feeds the display strings formatted in the preferred units.
        mFullDimensionList = BranchManager.listDimensions(null);
        full_dimension_list_count = mFullDimensionList.size();
        mDimensions = BranchManager.listDimensions(null);
        List<String> dimensionList = new ArrayList<>();
        String dimStr;
        for (Diffuser.Dimensions dim : mDimensions) {
            dimStr = ResourcesUtils.getDimensionsString(this, units, dim);
            dimensionList.add(dimStr);
        }

        // Add the see more text if the number of entries is larger than the listed amount
        if (full_dimension_list_count > mDimensions.size()) dimensionList.add(getString(R.string.diffuser_filter_see_more_text));

        // Get the shape list
        mShapes = BranchManager.listShapes(null);
        List<String> shapesList = new ArrayList<>();
        for (Shape type : mShapes) shapesList.add(type.toString());

        // Neck sizes get no see-more entry; their display strings are built in the preferred
        // units, as dimensions are.
        mNeckSizeList = BranchManager.listNeckSize(null);
        List<String> neckSizeList = new ArrayList<>();
        String neckStr;
        for (Diffuser.NeckDimensions neckDiameter : mNeckSizeList) {
            neckStr = ResourcesUtils.getNeckDimensionsString(this, units, neckDiameter);
            neckSizeList.add(neckStr);
        }

        // Add all the data to their specific filter list
        mChildData.put(mParentData.get(0), mNames);
        mChildData.put(mParentData.get(1), typeList);
        mChildData.put(mParentData.get(2), dimensionList);
        mChildData.put(mParentData.get(3), neckSizeList);
        mChildData.put(mParentData.get(4), shapesList);
    }

    // Opens or closes the filter drawer
    private void toggleDrawer() {
        // The drawer sits at the start edge; this one toggle serves the filter item, the home
        // button and the hardware menu key.
        boolean isDrawerOpened = mDrawer.isDrawerOpen(GravityCompat.START);
        if (isDrawerOpened) mDrawer.closeDrawer(GravityCompat.START);
        else mDrawer.openDrawer(GravityCompat.START);
    }

    @Override
    public void onPause() {
        super.onPause();
        logTrackingMessage("[SensorDiffuserListActivity] [onPause]");
        // Save the filter check states into the preferences
        HashMap<Integer, boolean[]> groupListItemCheckStates = mExpandableListAdapter.getChildCheckStates();
        mAppPreferences.setDiffuserFilteredStates(groupListItemCheckStates);
    }

    /**
     * Runs after onCreate as well as on return to the screen, so saved filters are reapplied on
     * first display and after a pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        logTrackingMessage("[SensorDiffuserListActivity] [onResume]");
        // Restore the previous filter states and update the list view for the diffusers
        new PopulateFilteredDiffuserList(this, mAppPreferences, mExpandableListAdapter, mChildCheckboxListener).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_bar_icons_main, menu);
        // Added in code with order 3 and an empty title; its id lets onOptionsItemSelected
        // recognise it.
        menu.add(Menu.NONE, FILTER_MENU_ITEM_ID, 3, "");

        MenuItem item = menu.findItem(FILTER_MENU_ITEM_ID);
        // On newer versions the getDrawable overload that takes a theme is used, with null; older
        // versions use the single-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            item.setIcon(getResources().getDrawable(R.drawable.diffuser_filter_button_white, null));
        else
            item.setIcon(getResources().getDrawable(R.drawable.diffuser_filter_button_white));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        // Both the filter item and the home button open or close the drawer instead of navigating
        // up; any other item goes to the superclass.
        switch (item_id){
            case FILTER_MENU_ITEM_ID:
                logTrackingMessage("[SensorDiffuserListActivity] [onOptionsItemSelected] - Selected the Filter");
                toggleDrawer();
                return true;
            case android.R.id.home:
                logTrackingMessage("[SensorDiffuserListActivity] [onResume] - Selected the Nav Menu Options");
                toggleDrawer();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key is consumed to toggle the drawer; other keys fall through to the
        // superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                logTrackingMessage("[SensorDiffuserListActivity] [onKeyDown] - Selected Nav Menu Button");
                toggleDrawer();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the tapped diffuser to the caller under DIFFUSER_SELECTION_RESULTS_KEY with
     * RESULT_OK, then closes the screen.
     */
    private class DiffuserListViewListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes the adapter's current filtered list, so the item matches the row
            // the user sees.
            Diffuser diffuser = mDiffuserAdapter.getItem(position);

            Log.i(TAG, "[SensorDiffuserListActivity][DiffuserListItem][onItemClick] " +
                    "Sending diffuser: " + (diffuser != null ? diffuser.getName() : "NULL"));

            logTrackingMessage("[SensorDiffuserListActivity] [DiffuserListViewListener] - Diffuser Name: " + ( diffuser != null ? diffuser.getName() : "NULL"));

            Intent intent = new Intent();
            intent.putExtra(SensorDiffuserListActivity.DIFFUSER_SELECTION_RESULTS_KEY, diffuser);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Keeps mSelectedObjects in step with the drawer checkboxes and refreshes the diffuser list. A
     * group position is mapped to its label through mParentData, and a child position to a value
     * in the matching activity list.
     */
    private class ChildCheckboxListener implements DiffuserFilteringAdapter.OnCompoundCheckChangedListener {
        @Override
        public void onCheckChanged(int groupPosition, int childPosition, boolean isChecked) {
            Object obj = null;
            // Names and dimensions are read from the full lists, types from mTypes, neck sizes
            // from mNeckSizeList and shapes from mShapes, each indexed by the child position.
            String parentCategory = mParentData.get(groupPosition);
            if (getString(R.string.diffuser_filter_category_name).equals(parentCategory)) {
                parentCategory = getString(R.string.diffuser_filter_category_name);
                obj = mFullNameList.get(childPosition);
            }
            else if (getString(R.string.diffuser_filter_category_type).equals(parentCategory)) {
                parentCategory = getString(R.string.diffuser_filter_category_type);
                obj = mTypes.get(childPosition);
            }
            else if (getString(R.string.diffuser_filter_category_dimension).equals(parentCategory)) {
                parentCategory = getString(R.string.diffuser_filter_category_dimension);
                obj = mFullDimensionList.get(childPosition);
            }
            else if (getString(R.string.diffuser_filter_category_diffuser_neck_size).equals(parentCategory)) {
                parentCategory = getString(R.string.diffuser_filter_category_diffuser_neck_size);
                obj = mNeckSizeList.get(childPosition);
            }
            else if (getString(R.string.diffuser_filter_category_diffuser_shape).equals(parentCategory)) {
                parentCategory = getString(R.string.diffuser_filter_category_diffuser_shape);
                obj = mShapes.get(childPosition);
            }

            // Logged only when a value was found for the label.
            if (obj != null) {
                logTrackingMessage("[SensorDiffuserListActivity] [ChildCheckboxListener] [onCheckChanged] - Parent Key: " +
                        (parentCategory != null ? parentCategory : "NULL")  + " Object Selected: " + (obj != null ? obj.toString() : "NULL") +
                        " Is Checked: " + isChecked);
            }

            // Checking creates the category's list on first use and adds the value once, so
            // checking the same value twice leaves one copy.
            if (isChecked) {
                // if the key does not exists
                if (!mSelectedObjects.containsKey(parentCategory)) {
                    // Create a key/value item for that parent category
                    List<Object> items = new ArrayList<>();
                    mSelectedObjects.put(parentCategory, items);
                }

                // if the item is not already in there
                if (!mSelectedObjects.get(parentCategory).contains(obj)) {
                    // Add the item to the list
                    mSelectedObjects.get(parentCategory).add(obj);
                }
            } else {
                // Only act if the category has selected items
                if (mSelectedObjects.containsKey(parentCategory)) {
                    // Dimensions are matched by getId, removing every stored entry with that id;
                    // other values go through List.remove, which drops the first equal element. A
                    // list left empty then takes its key out of the map, so the filter sees only
                    // categories with selections.
                    if (obj instanceof Diffuser.Dimensions) {
                        Iterator<Object> iter = mSelectedObjects.get(parentCategory).iterator();
                        while(iter.hasNext()) {
                            Diffuser.Dimensions diff = (Diffuser.Dimensions)iter.next();
                            if (diff.getId() == ((Diffuser.Dimensions) obj).getId()) {
                                iter.remove();
                            }
                        }
                    }
                    else {
                        // Remove the item that was unchecked
                        mSelectedObjects.get(parentCategory).remove(obj);
                    }

                    // Check if the item is empty
                    if (mSelectedObjects.get(parentCategory).isEmpty()) {
                        // Remove the key
                        mSelectedObjects.remove(parentCategory);
                    }
                }
            }

            // If the populate filtered list is not running update the view with the new changes
            if (!mIsFromResume || mIsReadyToUpdate) {
                // Outside a replay every change refreshes the list; during a replay only a call
                // made while mIsReadyToUpdate is set refreshes, and the flag is cleared each time.
                // For saved states {0: [true, false, true]} the calls for children 0 and 1 skip
                // the refresh and the call for child 2 performs it.
                mDiffuserAdapter.updateDiffuserList(mSelectedObjects);
                mIsReadyToUpdate = false;
            }
        }
    }

    /**
     * Replays saved filter check states on resume behind a progress dialog. The Context and dialog
     * are held by WeakReference for onPreExecute and doInBackground, while onPostExecute dismisses
     * through the strong mDialog field.
     */
    private static class PopulateFilteredDiffuserList extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> mContextWeakRef;
        private ProgressDialog mDialog;
        private WeakReference<ProgressDialog> dialogWeakRef;
        private AppPreferences mAppPreferences;
        private DiffuserFilteringAdapter mExpandableListAdapter;
        private ChildCheckboxListener mChildCheckboxListener;

        public PopulateFilteredDiffuserList(Context context, AppPreferences appPreferences,
                                            DiffuserFilteringAdapter expandableListAdapter,
                                            ChildCheckboxListener childCheckboxListener) {
            mContextWeakRef = new WeakReference<>(context);
            // The dialog is built from the passed context at construction, on the thread that runs
            // onResume.
            mDialog = new ProgressDialog(context);
            dialogWeakRef = new WeakReference<ProgressDialog>(mDialog);
            mAppPreferences = appPreferences;
            mExpandableListAdapter = expandableListAdapter;
            mChildCheckboxListener = childCheckboxListener;
        }

        @Override
        protected void onPreExecute() {
            Context context = mContextWeakRef.get();
            ProgressDialog dialog = dialogWeakRef.get();
            // Runs on the UI thread before doInBackground and shows the wait message from
            // resources.
            dialog.setMessage(context.getString(R.string.diffuser_filter_please_wait_dialog_message));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The background thread does no work itself: it posts the whole replay to the UI
            // thread with runOnUiThread, where the adapter and listener calls must run, and then
            // returns at once.
            Context context = mContextWeakRef.get();
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Marks the replay so ChildCheckboxListener holds back refreshes until the
                    // last child of a group; cleared again at the end of the runnable.
                    mIsFromResume = true;

                    // Check for shared preferences
                    HashMap<Integer, boolean[]> pref_states = mAppPreferences.getDiffuserFilteredStates();
                    if (pref_states != null && !pref_states.isEmpty()) {
                        // Apply the check box changes
                        mExpandableListAdapter.setChildCheckStates(pref_states);
                        mExpandableListAdapter.notifyDataSetChanged();

                        // Update the list data based on the previous filtering options
                        boolean[] prev_child_items;
                        int key;
                        for (Map.Entry<Integer, boolean[]> entry : pref_states.entrySet()) {
                            key = entry.getKey();
                            prev_child_items = entry.getValue();
                            for (int child_item_position = 0; child_item_position < prev_child_items.length; child_item_position++) {
                                // True only for the final index of each array, so one refresh
                                // happens per group; an empty array makes no calls.
                                if (child_item_position >= (prev_child_items.length - 1)){
                                    mIsReadyToUpdate = true;
                                }
                                // pref_states.get(key) is the same array as prev_child_items.
                                mChildCheckboxListener.onCheckChanged(key, child_item_position, pref_states.get(key)[child_item_position]);
                            }
                        }
                    }
                    mIsFromResume = false;
                }
            });

            return null;
        }

        /**
         * mDialog is checked with isShowing before dismissing, so a dialog already closed is left
         * alone.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            // When the view is finished, dismiss the progress dialog
            if(mDialog.isShowing()) mDialog.dismiss();
        }
    }
}
