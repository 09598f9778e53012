package com.alrevel.mobilemeter.trunks;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevel.airflowhood.R;
import com.alrevel.management.managers.ProjectManager;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Project;
import com.alrevel.management.types.Status;
import com.alrevel.management.types.Transaction;
import com.alrevel.management.types.Type;
import com.alrevel.mobilemeter.AppPreferenceChooserActivity;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.SaveFileChooserActivity;
import com.alrevel.mobilemeter.airportal.LoginActivity;
import com.alrevel.mobilemeter.airportal.User;
import com.alrevel.mobilemeter.airportal.WebUtils;
import com.alrevel.mobilemeter.balancing.LoadRegisterScreen;
import com.alrevel.mobilemeter.balancing.LoadRegistersNavDrawerAdapter;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.BalancingSimulation;
import com.alrevel.mobilemeter.util.Branch;
import com.alrevel.mobilemeter.util.FileChooserActivity;
import com.alrevel.mobilemeter.util.ImportProject;
import com.alrevel.mobilemeter.util.ImportRegister;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.mobilemeter.util.ZeroProbe;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows the saved trunks (projects) and their per-item menu, plus the drawer for loading,
 * importing, adding, sorting and zeroing. It implements WebHandler to receive the results of an
 * upload.
 */
public class LoadTrunksFragment extends Fragment implements WebUtils.WebHandler
{
    public static final String LOAD_TRUNKS_ACTIVITY = "LoadTrunksActivity";
    public static final String PROJECT_INDEX_KEY = "ProjectIndexKey";
    /**
     * The three request codes must stay distinct, because onActivityResult tells the choosers
     * apart only by these values.
     */
    private static final int LOAD_TRUNKS_FOLDER_REQUEST_CODE = 666;
    private static final int FILE_EXPLORER_REQUEST_CODE = 123;
    public static final int IMPORT_PROJECT_CODE = 8686;
    /**
     * .brc files are written by export and read back by "Load Trunks". .impr files are read only
     * by the import.
     */
    private static final String EXPORT_FILE_EXTENSION = ".brc";
    public static final String IMPORT_PROJECT_EXTENSION = ".impr";
    /**
     * One mapper is shared for reading and writing Branch and for reading ImportProject.
     * ObjectMapper may be shared once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String TAG = "LoadTrunksFragment";
    public static final String TABOPTS_OVERLAY_SHARED_PREF_KEY = "RanBefore";

    private LoadTrunksAdapter mTrunksListAdapter;
    private ListView mTrunksListView;
    private Dialog mTrunkMenuDialog;
    private AlertDialog mSortDialog;
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerListView;
    private BranchManager mRegManager;
    /**
     * Set when the menu is built for a DONE trunk, and cleared by resumeTrunk.
     */
    private boolean mIsDone = false;
    private ConstraintLayout mTabOptsLayout;
    private ImageButton mTabOptsCloseBtn;
    private TextView mTabOptsWebLink;
    private AppPreferences mAppPreferences;
    private ProgressDialog mProgressDialog;

    /**
     * Fragments need a public no-argument constructor so the system can re-create them.
     */
    public LoadTrunksFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [onCreateView]");
        // Loaded before showOverlay() below, because shouldShow() reads these preferences.
        mAppPreferences = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);


        // Created once per view. upload() shows it and the post callbacks hide it.
        mProgressDialog = new ProgressDialog(this.getActivity(), R.style.ProgressDialogTheme);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Uploading...");

        View v = inflater.inflate(R.layout.fragment_load_trunks_screen, container, false);

        // Get handles to the views from the UI
        mTrunksListView = (ListView) v.findViewById(R.id.load_trunks_list_view);
        String[] menuOptions = getResources().getStringArray(R.array.load_trunks_menu_array);

        // Initialize Navigation Drawer
        mDrawer = (DrawerLayout) v.findViewById(R.id.load_trunks_drawer_layout);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        setHasOptionsMenu(true);
        mDrawerListView = (ListView) v.findViewById(R.id.load_trunks_menu_drawer_list_view);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        ArrayList<String> menuEntriesList = new ArrayList<String>(Arrays.asList(menuOptions));
        LoadRegistersNavDrawerAdapter adapter = new LoadRegistersNavDrawerAdapter(getContext(), menuEntriesList);
        mDrawerListView.setAdapter(adapter);
        // The listener keeps the BranchManager that mRegManager holds at this moment. Later
        // reassignments of the field do not reach it. On the first onCreateView, onActivityCreated
        // has not yet assigned the field.
        mDrawerListView.setOnItemClickListener(new DrawerOnItemClickListener(mRegManager, getContext()));
        mDrawerToggle = new ActionBarDrawerToggle(this.getActivity(), mDrawer, R.string.drawer_open, R.string.drawer_close);

        mTabOptsLayout = v.findViewById(R.id.tab_opts_overlay);
        mTabOptsCloseBtn = v.findViewById(R.id.tab_opts_overly_close);
        mTabOptsWebLink = v.findViewById(R.id.tab_opts_overlay_web_link_text);
        mTabOptsWebLink.setOnClickListener(new tabOptsOverlayWebLinkOnClickListener(this.getContext()));

        // showOverlay checks if it should show the overlay or not and takes care of it for you
        showOverlay();
        // Set the OnItemClickListener for an item in the trunks menu
        mTrunksListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id)
            {
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [onCreateView] [Branch Item onItemClick]");
                // Show the Menu

                if (mTrunkMenuDialog == null)
                    mTrunkMenuDialog = new Dialog(LoadTrunksFragment.this.getContext());

                if (!mTrunkMenuDialog.isShowing())
                {
                    // There is always a new AlertDialog
                    mRegManager = BranchManager.resetInstance();
                    LayoutInflater inflater = (LayoutInflater) LoadTrunksFragment.this.getContext().
                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(LoadTrunksFragment.this.getContext());
                    View customTitle = inflater.inflate(R.layout.load_trunks_menu_title_layout, adapterView, false);
                    builder.setCustomTitle(customTitle);

                    // Captured by the menu listeners below. The position is the adapter's position
                    // at tap time, which changes after sorting or deleting.
                    Project currentTrunk = mTrunksListAdapter.getItem(position);
                    int numTransactions = BranchManager.getProjectManager(LoadTrunksFragment.this.getContext()).numTransactions(currentTrunk);
                    // Chooses between the "new trunk" and "resume" menus. importProject saves
                    // exactly two transactions: one after persisting the branch and one after the
                    // registers step. So an imported branch with two or fewer has not been worked
                    // on yet and still gets the short menu. A regular trunk gets it only with no
                    // transactions. For example, an imported branch with 2 transactions shows
                    // Start/Edit/Delete/Export, and with 3 it shows
                    // Resume/Restart/Edit/Delete/Export.
                    if ((currentTrunk.getIsImportProject() && numTransactions <= 2) || numTransactions < 1)
                    {
                        builder.setItems(LoadTrunksFragment.this.getResources().getStringArray(R.array.load_trunk_new_trunk_menu_array),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        // Positions follow the order of
                                        // R.array.load_trunk_new_trunk_menu_array. Reordering that
                                        // array requires changing these cases.
                                        switch (item) {
                                            case 0:
                                                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [Trunks Menu] - Selected Start Trunk");
                                                // An imported trunk already holds its registers in
                                                // its saved transactions, so "Start" resumes from
                                                // them instead of starting fresh. mIsDone is cleared
                                                // first because an earlier menu built for a finished
                                                // trunk may have left it true, which would divert
                                                // resumeTrunk to the final results.
                                                if(currentTrunk.getIsImportProject()){
                                                    mIsDone = false;
                                                    resumeTrunk(position);
                                                } else {
                                                    startTrunk(position);
                                                }

                                                break;
                                            case 1:
                                                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [Trunks Menu] - Selected Edit Trunk");
                                                editTrunk(position);
                                                break;
                                            case 2:
                                                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [Trunks Menu] - Selected Delete Trunk");
                                                deleteTrunk(position);
                                                break;
                                            case 3:
                                                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [Trunks Menu] - Selected Export Trunk");
                                                exportTrunk(position);
                                                break;
                                            case 4:
                                                uploadTrunk(position);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                    } else {
                        String[] menuOptions = null;
                        if (currentTrunk.getStatus().equals(Status.DONE))
                        {
                            menuOptions = LoadTrunksFragment.this.getResources().getStringArray(R.array.load_trunk_result_trunk_menu_array);
                            // mIsDone is set or cleared when this menu is built, not when Resume
                            // is picked. resumeTrunk reads it and clears it after use.
                            mIsDone = true;
                        } else {
                            menuOptions = LoadTrunksFragment.this.getResources().getStringArray(R.array.load_trunk_resume_trunk_menu_array);
                            mIsDone = false;
                        }
                        builder.setItems(menuOptions, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int item)
                            {
                                // Positions follow the order of the resume or result menu array.
                                // Both arrays must keep Resume, Restart, Edit, Delete, Export in
                                // this order.
                                switch (item)
                                {
                                    case 0:
                                        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [Trunks Menu] - Selected Resume Trunk");
                                        resumeTrunk(position);
                                        break;
                                    case 1:
                                        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [Trunks Menu] - Selected Restart Trunk");
                                        restartTrunk(position);
                                        break;
                                    case 2:
                                        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [Trunks Menu] - Selected Edit Trunk");
                                        editTrunk(position);
                                        break;
                                    case 3:
                                        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [Trunks Menu] - Selected Delet Trunk");
                                        deleteTrunk(position);
                                        break;
                                    case 4:
                                        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [Trunks Menu] - Selected Export Trunk");
                                        exportTrunk(position);
                                        break;
                                    case 5:
                                        uploadTrunk(position);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                    }

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [Trunks Menu] - Selected Cancel Button");
                            dialog.dismiss();
                        }
                    });

                    mTrunkMenuDialog = builder.create();
                    mTrunkMenuDialog.show();
                    // The fourth argument is the next activity, which is what resumeTrunk later
                    // reads back from the last transaction.
                    BranchManager.saveTransaction(Status.SETUP, "", "com.alrevel.mobilemeter.trunks.LoadTrunksScreen", LoadRegisterScreen.class
                            .getName(), true);
                }
            }
        });
        return v;
    }

    /**
     * This method shows or hides the TABOpts overlay depending on the app preferences
     */
    private void showOverlay() {
        if(shouldShow()) {
            mTabOptsLayout.setVisibility(View.VISIBLE);
            // The close listener is attached only while the overlay is visible.
            mTabOptsCloseBtn.setOnClickListener(new TabOptsOnClickListener());
        } else {
            mTabOptsLayout.setVisibility(View.GONE);
            mTabOptsCloseBtn.setOnClickListener(null);
        }
    }

    private boolean shouldShow() {
        return mAppPreferences.getShouldShowTabOptsOverlay();
    }

    private void disableTabOptsOverlay() {
        // Written at once, so the overlay stays hidden after the app restarts.
        mAppPreferences.setShouldShowTabOptsOverlay(false);
        PreferenceManager.writePreferences(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        showOverlay();
    }

    @Override
    public void onPostFailure(final Exception e)
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [onPostFailure] " + (e == null ? "NULL" : e.getMessage()));

        // Upload results can arrive off the UI thread, so the Toast and dialog are posted to it.
        getActivity().runOnUiThread (new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoadTrunksFragment.this.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                // hide() rather than dismiss() keeps the dialog usable for the next upload(),
                // which calls show() again.
                mProgressDialog.hide();
            }
        });
    }

    @Override
    public void onPostSuccess()
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [onPostFailure] - Uploaded the project successfully");
        getActivity().runOnUiThread (new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoadTrunksFragment.this.getActivity(), "Uploaded the project successfully.", Toast.LENGTH_LONG).show();
                mProgressDialog.hide();
            }
        });
    }

    /**
     * Left empty. This screen acts only on the post callbacks.
     */
    @Override
    public void onProjectsLoaded(List<? extends Project> projects)
    {

    }

    @Override
    public void onRetreivalFailure(String message, Exception e)
    {

    }

    @Override
    public void onLoginSucessful(User user)
    {

    }

    @Override
    public void onLoginFailure(Exception e)
    {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [onActivityCreated]");
        // Runs after onCreateView, so the list and drawer toggle already exist here.
        mRegManager = BranchManager.getInstance();
        ProjectManager trunksFile = BranchManager.getProjectManager(getContext());
        mTrunksListAdapter = new LoadTrunksAdapter(getContext(), trunksFile);
        mTrunksListView.setAdapter(mTrunksListAdapter);
        // Syncs the toggle with the drawer's state once the activity exists.
        mDrawerToggle.syncState();
        Bundle args = getArguments();
        // The "project" argument is used as an index into the project list, and an upload starts
        // at once. getInt gives 0 when other arguments exist but this key does not.
        if (args != null) {
            int index = args.getInt("project");
            upload(new Branch(trunksFile.get(index)));
        }
    }

    public DrawerLayout getDrawer()
    {
        return mDrawer;
    }

    /**
     * addTrunks simply creates a new intent for the an add trunk screen. The user here will
     * be able to add a trunk
     */
    private void addTrunks()
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [addTrunks]");
        Intent addTrunks = new Intent(this.getContext(), AddEditTrunk.class);
        Bundle extras = new Bundle();
        extras.putBoolean("IsEditing", false);
        extras.putString("Calling Activity", LOAD_TRUNKS_ACTIVITY);
        addTrunks.putExtras(extras);
        startActivity(addTrunks);
    }

    /**
     * This method starts a File Chooser Activity so the user can pick out which file
     * he would like to import. It returns via a LOAD_TRUNKS_FOLDER_REQUEST_CODE
     */
    private void loadTrunksFromFile()
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [loadTrunksFromFile]");
        Intent fileExplorerIntent = new Intent(this.getContext(), FileChooserActivity.class);
        Bundle b = new Bundle();
        b.putString("ExtensionNameKey", EXPORT_FILE_EXTENSION);
        fileExplorerIntent.putExtras(b);
        startActivityForResult(fileExplorerIntent, LOAD_TRUNKS_FOLDER_REQUEST_CODE);
    }

    private void importProjectFromFile()
    {
        Intent fileExplorerIntent = new Intent(this.getContext(), FileChooserActivity.class);
        Bundle b = new Bundle();
        b.putString("ExtensionNameKey", IMPORT_PROJECT_EXTENSION);
        // The chooser opens in the external Download folder. File is Serializable, so it can
        // travel in the Bundle.
        File importProjectFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "Download");
        b.putSerializable("StartingDir", importProjectFile);
        fileExplorerIntent.putExtras(b);
        startActivityForResult(fileExplorerIntent, IMPORT_PROJECT_CODE);
    }

    /**
     * This method simply loads the trunks from a given file. It does nothing about checking
     * that the file is valid
     *
     * @param file: This represents a file path where the trunks translate to the specified
     *              Branch Report extension
     */
    private void loadTrunks(File file)
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [loadTrunks]");

        // LoadTrunk reports its own errors and returns normally, so the list refresh below always
        // runs.
        LoadTrunk((VelletiaActivity)getActivity(), file);

        // Update the trunks list UI
        ProjectManager trunks = BranchManager.getProjectManager(getContext());

        // Add the trunks from the separate trunk to the list that we are displaying
        mTrunksListAdapter.setTrunks(trunks.list()).notifyDataSetChanged();
    }

    /**
     * Static so it can be called with just an activity. It reads one .brc file as a Branch and
     * hands it to the project manager. Jackson parse errors are IOExceptions, so they end up in
     * the error dialog too.
     */
    public static void LoadTrunk(VelletiaActivity act, File file)
    {
        try
        {
            ProjectManager trunks = BranchManager.getProjectManager(act);
            Branch branch = MAPPER.readValue(file, Branch.class);

            branch.exportTo(trunks);

        }
        catch (IOException e)
        {
            act.showErrorDialog(e.getLocalizedMessage(), false);
        }
    }

    /**
     * This method loads the import project
     * @param file - The file to import
     */

    private void importProject(File file) {
        ProjectManager projectManager = BranchManager.getProjectManager(getActivity());
        // Taken before resetInstance() below. getById() in the register loop looks diffusers up on
        // this earlier instance, not on mRegManager.
        BranchManager projectSetupManager = BranchManager.getInstance();
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [loadTrunks]");

        ImportProject importProject;
        try
        {
            // Jackson's parse errors extend IOException, so a malformed file also ends up in this
            // catch and shows the loading error.
            importProject = MAPPER.readValue(file, ImportProject.class);
        }
        catch (IOException e)
        {
            VelletiaActivity.errorTracking("There was an issue with reading the branch data." + e.getMessage());
            ((VelletiaActivity)getActivity()).showDialog(
                    getString(R.string.import_project_error_loading_title),
                    getString(R.string.import_project_error_loading_message), false);
            return;
        }

        // See if there is a branch that we already have that has the same name.
        // We cannot have a repeat name for a branch name.

        for (Project project : mTrunksListAdapter.getTrunks()) {
            if (project.getName().equals(importProject.getBranchName())) {
                ((VelletiaActivity)getActivity()).showDialog(
                        getString(R.string.import_project_error_duplicate_branch_title), getString(R.string.import_project_error_duplicate_branch_message), false);
                return;
            }
        }

        Branch branch = new Branch();
        if (importProject != null) {

            String branchName =  importProject.getBranchName();
            String companyName = importProject.getCompany();
            String note = importProject.getNote();

            if (branchName != null) {
                branch.setName(branchName);
                branch.setCompany(companyName);
                branch.setNotes(note);

                // The imported branch should be at setup status
                branch.setStatus(Status.SETUP);
                // Reset before the branch becomes current and its first transaction is saved.
                BranchManager.resetInstance();
                // Tell the project to treat the new transactions as an import project
                branch.setIsImportProject(true);

                // We need to persist the branch to save the information that we saved and
                // make sure that the branch manager has the latest version of the project
                BranchManager.setCurrentProject(projectManager.persist(branch));
                // Now we save our transaction that we have completed the first step
                BranchManager.saveTransaction(Status.SETUP, "", "com.alrevel.mobilemeter.balancing.LoadTrunksFragment",
                        "com.alrevel.mobilemeter.balancing.LoadTrunksScreen", false);
                // Reload the branch manager with the new version of the project
                reloadBranchManager(branch.getLastTransaction());
                mRegManager = BranchManager.getInstance();
                // Make sure that we tell the program that it is an imported
                mRegManager.setIsImportedProject(true);
                boolean atLeastOneRegisterHadZeroKFactor = false;
                for (ImportRegister importRegister : importProject.getCurrentImportRegisterList()) {
                    String registerName = importRegister.getRegisterName();

                    int id = importRegister.getDiffuserId();
                    // Negative diffuser ids are rejected before the lookup.
                    if (!(id > -1)) {
                        ((VelletiaActivity) getActivity()).showDialog(
                                getString(R.string.import_project_error_diffuser_id_wrong_title),
                                getString(R.string.import_project_error_diffuser_id_wrong_message), false);
                        projectManager.remove(branch);
                        return;
                    }
                    Diffuser diffuser = projectSetupManager.getById(id);
                    if (diffuser == null) {
                        ((VelletiaActivity) getActivity()).showDialog(
                                getString(R.string.import_project_error_missing_diffuser_title),
                                getString(R.string.import_project_error_missing_diffuser_message), false);
                        projectManager.remove(branch);
                        return;
                    }

                    double cfm = importRegister.getTarget();
                    int dbrecId = importRegister.getDBRecID();
                    double kFactor = importRegister.getKFactor();
                    // Non-positive K factors do not stop the import. They are only flagged here
                    // and replaced after the loop.
                    if (kFactor <= 0) {
                        atLeastOneRegisterHadZeroKFactor = true;
                    }
                    // valueOf looks up a Type constant by its field name, which is the flow's
                    // constant name (REGISTER or RETURN), not its display text.
                    Type type = Type.valueOf(importRegister.getDiffuserFlow().name());
                    // The importer needs to make sure that it is creating a unique register name
                    boolean isDuplicateRegisterName = false;
                    // mRegManager already holds the registers added earlier in this loop. Two rows
                    // with the same name in one file are therefore rejected, as well as names
                    // clashing with registers already present.
                    for(Register register: mRegManager.getRegisterList()) {
                        if (register.getRegisterName().equals(registerName)) {
                            isDuplicateRegisterName = true;
                            break;
                        }
                    }

                    // The whole import stops at the first bad register. cfm must be above 0 and
                    // dbrecId 0 or more. The branch persisted above is removed so the rejected
                    // import does not stay in the project list.
                    if (registerName == null || diffuser == null || cfm <= 0 || dbrecId < 0 || isDuplicateRegisterName) {
                        // We need to stop the importer if any of the fields that we do not expect are wrong
                        ((VelletiaActivity)getActivity()).showDialog(
                                getString(R.string.import_project_error_loading_register_title),
                                getString(R.string.import_project_error_loading_register_message), false);
                        projectManager.remove(branch);
                        BranchManager.saveTransaction(Status.SETUP,  "",
                                "com.alrevel.mobilemeter.balancing.LoadTrunksFragment",
                                "com.alrevel.mobilemeter.balancing.LoadTrunksFragment", false);
                        return;
                    }

                    Register reg = new Register(registerName, diffuser, cfm);
                    reg.setDBRecID(dbrecId);
                    reg.setKfactor(kFactor);
                    reg.setManualType(type);
                    mRegManager.addRegister(reg);
                }

                // One dialog covers all affected registers, and each non-positive K factor becomes
                // 1. For example, K factors 0, -2 and 1.5 end up as 1, 1 and 1.5.
                if (atLeastOneRegisterHadZeroKFactor) {
                    ((VelletiaActivity) getActivity()).showDialog(
                            getString(R.string.import_project_error_negative_zero_kfactor_title),
                            getString(R.string.import_project_error_negative_zero_kfactor_message), false);
                    for (Register register: mRegManager.getRegisterList()) {
                        if (register.getKfactor() <= 0) {
                            register.setKfactor(1);
                        }
                    }
                }

                // Now we complete the registers step, so we need to save the transaction
                BranchManager.saveTransaction(Status.SETUP, "", "com.alrevel.mobilemeter.balancing.LoadTrunksFragment",
                        "com.alrevel.mobilemeter.balancing.LoadRegisterScreen", false);

                // Add the trunks from the separate trunk to the list that we are displaying
                mTrunksListAdapter.setTrunks(projectManager.list()).notifyDataSetChanged();
                // We are done now with the trunks portion. The user will need to profile his
                // programs now
            } else {
                ((VelletiaActivity)getActivity()).showDialog(
                        getString(R.string.import_project_error_missing_branch_name_title),
                        getString(R.string.import_project_error_missing_branch_name_message), false);
                return;
            }
        } else {
            ((VelletiaActivity)getActivity()).showDialog(
                    getString(R.string.import_project_error_loading_title),
                    getString(R.string.import_project_error_loading_message), false);
            return;
        }

    }

    /**
     * This method will first load the last transaction from the given trunk in the trunks list
     * and then pass it on to the setupTransactionManager. It will reload the balancerManager and
     * the transactionManager.
     *
     * @param index: The index of the trunk from the trunksList adapter
     */

    private void resumeTrunk(int index)
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [resumeTrunk]");
        Project project = mTrunksListAdapter.getItem(index);
        // Set before reloading, so the reloaded manager works on this project.
        BranchManager.setCurrentProject(project);
        Transaction trans = project.getLastTransaction();

        if (trans != null)
        {
            try
            {
                // Read before the DONE branch below, which may replace it.
                String className = trans.getNextActivity();

                reloadBranchManager(trans);

                // Register the preferred WiFi Direct device if it is connected
                WiFiDirectDevice wifiDev = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();
                // Only a device that is currently connected is registered, on the manager just
                // reloaded.
                if (wifiDev != null && wifiDev.getConnected())
                   mRegManager.registerWiFiDevice(wifiDev);

                // This conditional tests to see if the trunk status is DONE. When the trunk is
                // done it will allow the user to edit the trunks, so at this point we do not want
                // to allow the user to edit the registers
                if (mIsDone)
                {
                    // We send the user to the final results screen so he can view and export the results
                    BranchManager.saveTransaction(Status.DONE, "",
                            "com.alrevel.mobilemeter.trunks.LoadRegisterScreen",
                            "com.alrevel.mobilemeter.balancing.FinalResults", false);
                    mIsDone = false;
                    // This sets the class name from the List of trunks
                    className = project.getLastTransaction().getNextActivity();
                }

                // The next activity is stored as a fully qualified class name inside the saved
                // transaction. Renaming or moving an activity class means saved projects can no
                // longer resume. The ClassNotFoundException is only logged, and the user stays on
                // this list.
                Class<?> c = Class.forName(className);

                // If the next activity is LoadRegisterScreen then we just go
                if (!c.equals(LoadRegisterScreen.class))
                {
                    checkForProbeAndStartNextIntent(c, index);
                }
                else
                {
                    Intent nextIntent = new Intent(this.getContext(), c);
                    startActivity(nextIntent);
                    this.getActivity().finish();
                }
            }
            catch (ClassNotFoundException e)
            {
                Log.e(TAG, "Could not load activity");
                e.printStackTrace();
            }
        }
        else
        {
            Toast.makeText(this.getContext(),
                    this.getString(R.string.load_trunks_error_retrieving_last_transaction_message),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method will reload the branch manager from the given transaction
     */

    private void reloadBranchManager(Transaction lastTransaction)
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [reloadBranchManager]");
        mRegManager = BranchManager.reloadFromTransaction(this.getActivity(), lastTransaction, true);

        // The simulated list is built only with two or more registers. With 0 or 1 it is skipped.
        if (mRegManager.getRegisterList().size() > 1) {
            BalancingSimulation.GenerateSimulatedRegisterList(mRegManager);
        }
    }

    /**
     * This method will restart the trunk from the LoadTrunksRegister screen with the index being
     * the index of the trunk from the list of trunks, loaded into LoadTrunkAdapter instance,
     * mTrunksListAdapter
     *
     * @param index
     */
    private void restartTrunk(final int index)
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [reloadBranchManager]");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(R.string.load_trunks_restart_warning_dialog_title);
        builder.setMessage(R.string.load_trunks_restart_warning_dialog_message);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [restartTrunk] [Restart Dialog YES Button]");
                Project trunk = mTrunksListAdapter.getItem(index);
                BranchManager.setCurrentProject(trunk);
                Transaction trans = trunk.getLastTransaction();
                BranchManager branchMan;
                if (trans != null)
                {
                    // This must run before removeAll() below, which discards the transaction being
                    // read from.
                    branchMan = BranchManager.reloadFromTransaction(LoadTrunksFragment.this.getActivity(), trans, true);
                } else {
                    // A trunk with no transactions restarts from a fresh manager.
                    branchMan = BranchManager.resetInstance();
                }

                branchMan.setIsBalancingInManualData(false);
                // At this point we need to remove all the transactions
                BranchManager.getTransactionManager().removeAll();
                // We also need to reset the status of the trunk to Setup
                BranchManager.getCurrentProject().setStatus(Status.SETUP);

                // Now we need to reset all the readings from the registers
                ArrayList<Register> registerList = branchMan.getRegisterList();
                if (registerList != null) {
                    for (Register register: registerList) {
                        register.clearReadings();
                    }
                }

                // The restart begins again at the first process stage.
                branchMan.setProcessStageIndex(0);

                BranchManager.saveTransaction(Status.SETUP,  "",
                        "com.alrevel.mobilemeter.trunks.LoadRegisterScreen",
                        "com.alrevel.mobilemeter.balancing.LoadRegisterScreen",
                        false);
                // Status, cleared readings and the new transaction are written out together before
                // leaving the list.
                BranchManager.saveCurrentProject(getContext());
                Intent intent = new Intent(LoadTrunksFragment.this.getContext(), LoadRegisterScreen.class);
                // Unlike resume, the host activity is not finished here, so Back returns to this
                // list.
                startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [restartTrunk] [Restart Dialog NO Button]");
                dialog.dismiss();
                // Declining also records a transaction that stays on the trunk list screen.
                BranchManager.saveTransaction(Status.SETUP,  "",
                        "com.alrevel.mobilemeter.trunks.LoadTrunksScreen",
                        "com.alrevel.mobilemeter.trunks.LoadTrunksScreen",
                        true);
            }
        });

        AlertDialog restartOptions = builder.create();
        restartOptions.show();
    }

    /**
     * This method starts the trunk if the trunk is new. If the trunk has some prep work that needs
     * to be done in the registers screen for profiling, then we allow that user to do that in the
     * LoadRegisterScreen
     *
     * @param trunkIndex: The index for the trunk the user would like to start from the trunk list
     */
    private void startTrunk(final int trunkIndex)
    {
        // A new trunk always starts at the register screen.
        checkForProbeAndStartNextIntent(LoadRegisterScreen.class, trunkIndex);
    }

    /**
     * This method takes in an activity class and the index of the trunk from the trunks list, and
     * it starts the next intent with the given next activity class. This activity class can be
     * either the LoadRegisterActivity for a new trunk, or the given next activity if the trunk
     * is resuming.
     *
     * @param nextActivity: This is the be the LoadRegisterActivity for new trunks or can be the
     *                    next activity that the setupTransactionManager is suggesting
     * @param trunkIndex: The index for the trunk the user would like to start from the trunk list
     */
    private void checkForProbeAndStartNextIntent(Class<?> nextActivity, final int trunkIndex)
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [checkForProbeAndStartNextIntent] - Next Activity: "
                + (nextActivity == null ? "NULL" : nextActivity.getName()));
        // Despite the name, this only sets the current project, starts nextActivity, and finishes
        // the host activity so Back does not return to the list.
        BranchManager.setCurrentProject(mTrunksListAdapter.getItem(trunkIndex));
        startActivity(new Intent(this.getContext(), nextActivity));
        getActivity().finish();
    }

    /**
     * This method simply starts the AddEditTrunks Activity and sends the trunk that wants to be
     * edited as well as the variable isEdittingTrunk to be true
     *
     * @param index: This is the index of the trunk of the trunk list that you would like to edit
     */
    private void editTrunk(int index)
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [editTrunk]");
        Intent editTrunk = new Intent(this.getContext(), AddEditTrunk.class);
        Bundle extras = new Bundle();
        extras.putBoolean("IsEditing", true);
        extras.putString("Calling Activity", LOAD_TRUNKS_ACTIVITY);
        // AddEditTrunk reads the index in the project manager's list, whose order a sorted trunk
        // list does not keep, so the tapped trunk's index there is sent.
        List<Project> stored = BranchManager.getProjectManager(getContext()).list();
        for (int i = 0; i < stored.size(); i++)
            if (stored.get(i).getId() == mTrunksListAdapter.getItem(index).getId())
                extras.putInt("TrunkIndexKey", i);
        extras.putBoolean("IsImportProject", mTrunksListAdapter
                .getItem(index).getIsImportProject());
        editTrunk.putExtras(extras);
        startActivity(editTrunk);
    }

    /**
     * This method asks the user to delete the trunk from the list and saved file
     *
     * @param trunkIndex: The index for the trunk the user would like to delete from the trunk list
     */
    private void deleteTrunk(final int trunkIndex)
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [deleteTrunk]");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setTitle(this.getString(R.string.load_trunks_delete_trunk_title));
        builder.setMessage(this.getString(R.string.load_trunks_delete_trunk_confirmation_message));
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [deleteTrunk][Delete Dialog YES Button]");
                Project trunkToBeDeleted = mTrunksListAdapter.getItem(trunkIndex);
                // Removed from the stored projects and then from the adapter by position. The
                // adapter is not reloaded from the manager here.
                BranchManager.getProjectManager(LoadTrunksFragment.this.getContext())
                        .remove(trunkToBeDeleted);

                mTrunksListAdapter.removeItem(trunkIndex);
                mTrunksListAdapter.notifyDataSetChanged();

                AlertDialog.Builder deletedDone = new AlertDialog.Builder(LoadTrunksFragment.this.getContext());
                deletedDone.setTitle(LoadTrunksFragment.this.getString(R.string.load_trunks_delete_trunk_title));
                deletedDone.setMessage(LoadTrunksFragment.this.getString(
                        R.string.load_trunks_delete_trunk_done_message));

                AlertDialog doneDialog = deletedDone.create();
                doneDialog.show();
                dialog.dismiss();
                BranchManager.saveTransaction(Status.SETUP, "",
                        "com.alrevel.mobilemeter.trunks.LoadTrunksScreen",
                        "com.alrevel.mobilemeter.trunks.LoadTrunksScreen",
                        true);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [deleteTrunk][Delete Dialog NO Button]");
                dialog.dismiss();
                BranchManager.saveTransaction(Status.SETUP, "",
                        "com.alrevel.mobilemeter.trunks.LoadTrunksScreen",
                        "com.alrevel.mobilemeter.trunks.LoadTrunksScreen",
                        true);
            }
        });

        AlertDialog addButtonOptions = builder.create();
        addButtonOptions.show();
    }

    /**
     * This method takes the trunk at the given index from the trunk list adapter and starts up a
     * File Explorer and expects the user to save the file on his local phone. It will expect to
     * get a file name and then it would create an instance of a new file of that name. it will
     * return a responce to FILE_EXPLORER_REQUEST_CODE
     *
     * @param trunkPosition: The index of which trunk position to be saved
     */
    private void exportTrunk(int trunkPosition)
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [exportTrunk]");
        Intent intent = new Intent(getActivity(), SaveFileChooserActivity.class);
        Bundle bundle = new Bundle();
        // The index travels through the chooser and is read back from its result extras in
        // saveTrunk. SaveFileChooserActivity must return it.
        bundle.putInt(PROJECT_INDEX_KEY, trunkPosition);
        bundle.putString("ExtensionNameKey", EXPORT_FILE_EXTENSION);
        intent.putExtras(bundle);
        startActivityForResult(intent, FILE_EXPLORER_REQUEST_CODE);
    }


    /**
     * This this method will create a file of the inputted name from the File Explorer and overwrite
     * any old file with the same name
     *
     * @param requestCode: requestCode for LOAD FILES = LOAD_TRUNKS_FOLDER_REQUEST_CODE = 666
     *                   for SAVE FILE = FILE_EXPLORER_REQUEST_CODE = 123
     * @param resultCode:  This is the result code from the activity. This will let you know what to
     *                   do based on the requestCode that was also given
     *
     * @param data:        The data from the Intent that is returning to the activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == FILE_EXPLORER_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // In this case the user wants to save the branch report
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [onActivityResult] [FILE_EXPLORER_REQUEST_CODE] [RESULT_OK]");
                // data is read only for RESULT_OK and RESULT_FIRST_USER. Any other result code is
                // ignored silently.
                String filePath = data.getStringExtra("FileResultKey");
                saveTrunk(new File(filePath), data);

            }
            else if (resultCode == Activity.RESULT_FIRST_USER)
            {
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [onActivityResult] [FILE_EXPLORER_REQUEST_CODE] [RESULT_FIRST_USER]");

                AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                builder.setTitle(this.getString(R.string.file_not_saved_title));
                // With RESULT_FIRST_USER the chooser returns its message text under the same key
                // as the path.
                builder.setMessage(data.getStringExtra("FileResultKey"));
                builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        else if (requestCode == LOAD_TRUNKS_FOLDER_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [onActivityResult] [LOAD_TRUNKS_FOLDER_REQUEST_CODE] [RESULT_OK]");
                String filePath = data.getStringExtra("FileResultKey");
                loadTrunks(new File(filePath));
            }
            else if (resultCode == Activity.RESULT_FIRST_USER)
            {
                // The case where the user wants to cancel the load trunk report please
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [onActivityResult] [LOAD_TRUNKS_FOLDER_REQUEST_CODE] [RESULT_FIRST_USER]");

                AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                builder.setTitle(this.getString(R.string.file_not_saved_title));
                builder.setMessage(data.getStringExtra("FileResultKey"));
                builder.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [onActivityResult] [LOAD_TRUNKS_FOLDER_REQUEST_CODE] - File Not Saved OK Button");
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        else if (requestCode == IMPORT_PROJECT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String imprFileLink = data.getStringExtra("FileResultKey");
                try {
                    // A missing path gives new File(null), which throws NullPointerException and
                    // shows the file-not-found dialog. The catch also covers any
                    // NullPointerException raised inside importProject.
                    importProject(new File(imprFileLink));
                } catch (NullPointerException ex) {
                    ((VelletiaActivity)getActivity()).showDialog(
                            getString(R.string.import_project_error_file_not_found_title),
                            getString(R.string.import_project_error_file_not_found_message),
                            true);
                }
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.file_not_saved_title));
                builder.setMessage(data.getStringExtra("FileResultKey"));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    public void saveTrunk(File saveTrunkFile, Intent data)
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [saveTrunk]");
        Bundle extras = data.getExtras();
        int dataIndex = extras.getInt(PROJECT_INDEX_KEY);
        // The index is the trunk's position in the shown, possibly sorted, list.
        Project trunkToExport = mTrunksListAdapter.getItem(dataIndex);

        Branch branch = new Branch(trunkToExport);

        try
        {
            // Writes the same Branch form that LoadTrunk reads back. An existing file of that name
            // is overwritten.
            MAPPER.writeValue(saveTrunkFile, branch);
        }
        catch (IOException e)
        {
            ((VelletiaActivity) getActivity()).showErrorDialog(e.getLocalizedMessage());
        }
    }

    /**
     * This method will give a list of sort methods to the user and it will sort the list based
     * on the user's sort method. By creating an alert dialog with the sort methods listed and then
     * making a dismissss call to the dialog, the sort methods will only be enabled on the screen
     * and wait for the user to make a selection
     *
     * @param container: The viewGroup for the layout of the drawer. This is used so the list view
     *                 knows which layout to fit
     */
    public void sortTrunks(ViewGroup container)
    {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [sortTrunks]");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getContext());

        final LoadTrunksSortDialogAdapter listViewAdapter = new LoadTrunksSortDialogAdapter(this.getContext());
        // The inflater will give the view the listview for the dialog
        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.load_trunks_sort_dialog, container, false);
        ListView trunkSortList = (ListView) v.findViewById(R.id.load_trunks_sort_list);
        trunkSortList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                String sortMethod = listViewAdapter.getItem(position);
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [sortTrunks] [onItemClick] - Sort Method: " + (sortMethod == null ? "NULL" : sortMethod));
                // Sort the list according to the comparator
                Collections.sort(mTrunksListAdapter.getTrunks(), new TrunkSortComp(sortMethod));
                mTrunksListAdapter.notifyDataSetChanged();

                mSortDialog.dismiss();
                BranchManager.saveTransaction(Status.SETUP, "",
                        "com.alrevel.mobilemeter.trunks.LoadTrunksScreen",
                        "com.alrevel.mobilemeter.trunks.LoadTrunksScreen",
                        true);
            }
        });

        trunkSortList.setAdapter(listViewAdapter);

        dialogBuilder.setView(v);
        // Kept in a field so the item listener above can dismiss it.
        mSortDialog = dialogBuilder.create();
        mSortDialog.show();
        BranchManager.saveTransaction(Status.SETUP, "",
                "com.alrevel.mobilemeter.trunks.LoadTrunksScreen",
                "com.alrevel.mobilemeter.trunks.LoadTrunksScreen",
                true);
    }

    /**
     * Uploads the trunk over to Airportal
     */
    public void uploadTrunk(int trunkPos) {
        Project trunk = mTrunksListAdapter.getItem(trunkPos);
        if (WebUtils.getInstance().isLoggedIn()) {
            upload(new Branch(trunk));
        } else {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            // LoginActivity receives the project's id, not its list position.
            intent.putExtra("project", trunk.getId());
            intent.putExtra("next", LoginActivity.UPLOAD_SCREEN);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Called to open or close the navigation drawer. If it's closed, opens it, if opens, then this
     * closes it
     */
    public void toggleDrawer()
    {
        if (mDrawer.isDrawerOpen(GravityCompat.START))
        {
            mDrawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            mDrawer.openDrawer(GravityCompat.START);
            // This brings to the front the drawer list the LinearLayout that it is contained in
            // and it invalidates all things inside of it
            mDrawerListView.bringToFront();
            mDrawer.requestLayout();
            // The preference is re-checked each time the drawer opens.
            if(shouldShow()) {
                mTabOptsLayout.setVisibility(View.VISIBLE);
                mTabOptsCloseBtn.setOnClickListener(new TabOptsOnClickListener());
            } else {
                mTabOptsLayout.setVisibility(View.GONE);
                mTabOptsCloseBtn.setOnClickListener(null);
            }
        }
    }

    private void openTABOptsWebPage(Context context) {
        Intent intent = new Intent(context, TabOptsWebLinkActivity.class);
        startActivity(intent);
    }

    public void upload(Branch branch) {
        VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [upload] - Project Name: " + (branch == null ? "NULL" : branch.getName()));
        mProgressDialog.show();
        WebUtils utils = WebUtils.getInstance();
        // The handler is set before posting, so the results come back to this fragment.
        utils.setHandler(this);
        utils.postProject(branch);
    }

    /**
     * This private class will sort the arrayList of Trunks based on the sort method to sort the
     * trunks. It should sort it as an ascending order always
     *
     */

    private class TrunkSortComp implements Comparator<Project>
    {
        private String mMethod;
        private Date mLHSDate;
        private Date mRHSDate;
        public TrunkSortComp(String sortMethod)
        {
            VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [TrunkSortComp]  - Sort Method: " + (sortMethod == null ? "NULL" : sortMethod));
            mMethod = sortMethod;
        }

        @Override
        public int compare(Project lhs, Project rhs)
        {
            int value;
            // For branch sort
            if (mMethod.equals("Branch Name"))
            {
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [compare]  - Branch Name");
                if (lhs.getName() == null)
                {
                    value = rhs.getName() == null ? 0 : -1;
                }
                else if (rhs.getName() == null)
                {
                    value = 1;
                }
                else if (lhs.getName().toLowerCase().equals(rhs.getName().toLowerCase()))
                {
                    value = 0;
                }
                else
                {
                    // For an ascending order
                    value = lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
                }
            }
            // For date sort
            else if (mMethod.equals("Date"))
            {
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [compare]  - Date");
                if (lhs.getTimeDateStamp() == null)
                {
                    value = rhs.getTimeDateStamp() == null ? 0 : -1;
                }
                else if (rhs.getTimeDateStamp() == null)
                {
                    value = 1;
                }
                else if (lhs.getTimeDateStamp().equals(rhs.getTimeDateStamp()))
                {
                    value = 0;
                }
                else
                {
                    // This is the format of the time date: Mon May 08 15:07:42 EDT 2017
                    SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                    try
                    {
                        mLHSDate = format.parse(lhs.getTimeDateStamp());
                        mRHSDate = format.parse(rhs.getTimeDateStamp());
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    // Later dates come first. "Tue May 09 10:00:00 EDT 2017" sorts before "Mon May
                    // 08 15:07:42 EDT 2017". Different strings for the same instant never compare
                    // as 0.
                    if (mRHSDate.before(mLHSDate))
                        value = -1;
                    else
                        value = 1;
                }
            }
            // company name sort
            else
            {
                VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [compare]  - Company");
                if (lhs.getCompany() == null)
                {
                    value = rhs.getCompany() == null ? 0 : -1;
                }
                else if (rhs.getCompany() == null)
                {
                    value = 1;
                }
                else if (lhs.getCompany().toLowerCase().equals(rhs.getCompany().toLowerCase()))
                {
                    value = 0;
                }
                else
                {
                    // For an ascending order
                    value = lhs.getCompany().toLowerCase().compareTo(rhs.getCompany().toLowerCase());

                }
            }

            return value;
        }
    }

    private class TabOptsOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The flag is persisted before hiding, so the overlay does not return on the next
            // showOverlay().
            disableTabOptsOverlay();
            mTabOptsLayout.setVisibility(View.GONE);
        }
    }

    private class tabOptsOverlayWebLinkOnClickListener implements View.OnClickListener {
        private Context mContext;

        public tabOptsOverlayWebLinkOnClickListener(Context context) {
            mContext = context;
        }

        @Override
        public void onClick(View view) {
            openTABOptsWebPage(mContext);
        }
    }

    /**
     * Positions follow the order of R.array.load_trunks_menu_array. Every click, including unknown
     * positions, ends by saving a transaction that stays on the trunk list screen.
     */
    private class DrawerOnItemClickListener implements AdapterView.OnItemClickListener
    {
        /**
         * This field shadows the fragment's mRegManager. Zeroing uses the instance captured when
         * the listener was created.
         */
        private BranchManager mRegManager;
        private Context mContext;

        public DrawerOnItemClickListener(BranchManager regManager, Context context)
        {
            mRegManager = regManager;
            mContext = context;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
        {
            switch (position)
            {
                case 0:
                    VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [DrawerOnItemClickListener] - "
                            + "Selected Load Trunks");
                    mDrawer.closeDrawers();
                    loadTrunksFromFile();
                    break;
                case 1:
                    VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [DrawerOnItemClickListener] - "
                            + "Selected Import TABOpts project");
                    mDrawer.closeDrawers();
                    importProjectFromFile();
                    break;
                case 2:
                    VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [DrawerOnItemClickListener] - "
                            + "Selected TABOpts Information");
                    mDrawer.closeDrawers();
                    openTABOptsWebPage(mContext);
                    break;
                case 3:
                    VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [DrawerOnItemClickListener] - "
                            + "Selected Add Trunk");
                    mDrawer.closeDrawers();
                    addTrunks();
                    break;
                case 4:
                    VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [DrawerOnItemClickListener] - "
                            + "Selected Sort Trunk");
                    mDrawer.closeDrawers();
                    sortTrunks(adapterView);
                    break;
                case 5:
                    VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [DrawerOnItemClickListener] - "
                            + "Selected Preferences");
                    mDrawer.closeDrawers();
                    Intent appPrefIntent = new Intent(LoadTrunksFragment.this.getContext(), AppPreferenceChooserActivity.class);
                    mContext.startActivity(appPrefIntent);
                    break;
                case 6:
                    VelletiaActivity.logTrackingMessage("[LoadTrunksFragment] [DrawerOnItemClickListener] - "
                            + "Selected Zero Hood");
                    mDrawer.closeDrawers();
                    ZeroProbe manager = new ZeroProbe(mRegManager, mContext, null);
                    manager.zero();
                    break;
                default:
                    break;
            }
            BranchManager.saveTransaction(Status.SETUP, "",
                    "com.alrevel.mobilemeter.trunks.LoadTrunksScreen",
                    "com.alrevel.mobilemeter.trunks.LoadTrunksScreen",
                    true);
        }
    }


}
