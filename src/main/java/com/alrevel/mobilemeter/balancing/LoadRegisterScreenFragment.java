/*
 * Shows the current project's register list and lets the user load registers from a
 * comma-separated file, add, edit, copy, delete, clear and export them, mark key candidates, and
 * start the balancing run once at least two registers exist. The register data lives in the
 * BranchManager, and mRegisters is re-read from it on every refresh, which also rebuilds the
 * LoadRegisterAdapter and sets the Start button state. Items in the navigation drawer dispatch to
 * private actions. File and edit screens are opened with startActivityForResult and handled in
 * onActivityResult by request code. Starting needs a connected Wi-Fi Direct device; otherwise a
 * ConnectionDialog reports back through connectResult, which opens InitialReadingActivity.
 */
package com.alrevel.mobilemeter.balancing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Diffuser;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.AirFlowHoodConnectionActivity;
import com.alrevel.mobilemeter.AppPreferenceChooserActivity;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.SaveFileChooserActivity;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.FileChooserActivity;
import com.alrevel.mobilemeter.util.Register;
import com.alrevel.mobilemeter.util.ZeroProbe;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.WiFiDirectDevice;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment for Load Register Screen.
 */
public class LoadRegisterScreenFragment extends Fragment implements ConnectionDialog.ConnectResultListener{

    /**
     * Tag passed to Log.e when the chosen register file does not exist.
     */
    private static final String TAG = "LoadRegisterScreenFragment";

    /**
     * Request codes that tell the two file-chooser results apart in onActivityResult; the add,
     * edit and copy screens use the literal 999 instead.
     */
    private static final int LOAD_REGISTER_FOLDER_REQUEST_CODE = 555;
    private static final int EXPORT_REGISTER_FOLDER_REQUEST_CODE = 444;
    /**Once the text listing the missing diffusers grows longer than this many characters,
     * the list is cut off in the message of the showMissingDiffuserDialog method.*/
    private static final int MISSING_DIFFUSER_MAX_COUNT = 128;

    /**
     * Set from the host LoadRegisterScreen in onCreateView; loadRegisters replaces it with
     * BranchManager.getInstance().
     */
    private BranchManager mRegManager;
    private DrawerLayout mDrawer;
    private ListView mDrawerListView;
    private String[] mDrawerMenuItems;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mRegisterListView;
    private LoadRegisterAdapter mLoadRegisterAdapter;
    private Button mStartButton;
    /**
     * Direction of the next press of the neutral button in the set-keys dialog: true means the
     * next press unchecks every box.
     */
    private boolean mAreAllChecked = true;
    /**
     * Long-press options dialog, kept so that a second long press while it is showing opens
     * nothing new.
     */
    private Dialog mRegisterMenuDialog;
    /**
     * Registers shown in the list, re-read from the BranchManager on each refresh; openRegister
     * and deleteRegister index it by list row position.
     */
    private ArrayList<Register> mRegisters;
    //set keys
    private AlertDialog mSetManualTargetDialog;
    /**
     * Container of the set-keys checkboxes; the Done and toggle handlers cast each of its children
     * to CheckBox, so it must hold only checkboxes.
     */
    private LinearLayout mDialogLinearLayoutView;
    /**
     * The same checkboxes as a list for setDialogButtons; setKeys clears it each time it builds
     * the dialog.
     */
    private ArrayList<CheckBox> mCheckBoxList;
    /**
     * Display units from the app preferences; null until onActivityCreated runs, and refreshed in
     * onResume.
     */
    private DefaultUnits mDefualtUnits = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [onCreateView]");

        // The ClassCastException from this cast is what surfaces if the fragment is attached to
        // any other activity.
        mRegManager = ((LoadRegisterScreen) getActivity()).getRegManager();
        mRegisters = mRegManager.getRegisterList();

        View rootView = inflater.inflate(R.layout.fragment_load_register_screen, container, false);

        mDrawerMenuItems = getResources().getStringArray(R.array.load_register_menu_array);
        mDrawer = (DrawerLayout) rootView.findViewById(R.id.load_register_drawer_layout);
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeButtonEnabled(true);
        setHasOptionsMenu(true);
        mDrawerListView = (ListView) rootView.findViewById(R.id.load_register_menu_drawer_list_view);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Copied into an ArrayList because the drawer adapter takes a list rather than an array.
        ArrayList<String> menuItemList = new ArrayList<>(Arrays.asList(mDrawerMenuItems));
        LoadRegistersNavDrawerAdapter adapter = new LoadRegistersNavDrawerAdapter(getContext(), menuItemList);
        mDrawerListView.setAdapter(adapter);
        // The click handler dispatches on the row position, so the case numbers in
        // DrawerOnItemClickListener must follow the order of load_register_menu_array.
        mDrawerListView.setOnItemClickListener(new DrawerOnItemClickListener(mRegManager, getContext()));
        // The toggle is created here but synced only in onActivityCreated, once the activity's
        // state is available.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawer, R.string.drawer_open, R.string.drawer_close);

        mCheckBoxList = new ArrayList<>();

        mRegisterListView = (ListView) rootView.findViewById(R.id.load_register_list_view);
        mStartButton = (Button) rootView.findViewById(R.id.load_register_start_button);

        // A null list from the manager becomes an empty one, so the later size and isEmpty checks
        // cannot fail.
        if(mRegisters == null) {
            mRegisters = new ArrayList<>();
        }

        // With no registers the list view gets no adapter here, and the Start button keeps
        // whatever state the layout gives it.
        if(!mRegisters.isEmpty()) {
            LoadRegisterList();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // syncState relies on mDrawerToggle, which onCreateView creates, so this must run after
        // onCreateView.
        super.onActivityCreated(savedInstanceState);
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [onActivityCreated]");
        //update default units
        mDefualtUnits = ((AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null)).getDefaultUnits();
        mDrawerToggle.syncState();

    }

    /**
     * Imported projects may not load a file. Otherwise a FileChooserActivity restricted to .csv
     * opens, and the chosen path comes back to onActivityResult under
     * LOAD_REGISTER_FOLDER_REQUEST_CODE.
     */
    private void LoadFromFile() {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [LoadFromFile]");
        if(!BranchManager.getCurrentProject().getIsImportProject()) {
            Intent intent = new Intent(getContext(), FileChooserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("ExtensionNameKey", ".csv");
            intent.putExtras(bundle);
            startActivityForResult(intent, LOAD_REGISTER_FOLDER_REQUEST_CODE);
        } else {
            //Display Error Message (Can't load register list. Create new project)
            ((VelletiaActivity) getActivity()).showDialog(getString(R.string.load_register_import_load_register_warning_title), getString(R.string.load_register_import_load_register_warning_message), false);
        }
    }

    /**
     * This loads the registers from a .csv file and adds them to the register list.
     *
     * @param file - The path of the register list file to be loaded.
     */
    private void loadRegisters(File file) {
        // Each line must read name,diffuser,target,kFactor, with any further fields ignored. For
        // example, "R1,D-24,150,1.0" gives register "R1" with the existing diffuser "D-24", target
        // 150.0 and K-factor 1.0. Any rejected line throws away everything parsed from the file.
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [loadRegisters]");
        try {
            if (!file.exists()) {
                ((VelletiaActivity) getActivity()).showErrorDialog(getString(R.string.load_register_load_from_file_file_not_found_error), false);
                Log.e(TAG, "Diffuser List doesn't exist. Please check to make sure file exists.");
            } else {
                String[] temp;
                ArrayList<Register> registersFromFile = new ArrayList<>();
                FileInputStream iStream = null;
                InputStreamReader iStreamReader = null;
                BufferedReader bReader = null;
                // Set by each validation break and by the NumberFormatException handler; while
                // true, the add loop below is skipped, so a failed file adds nothing.
                boolean exitingDueToAnError = false; // If the registers fails to be parsed.

                try {
                    // From here on the fragment's manager field points at the singleton, whatever
                    // the host activity supplied.
                    mRegManager = BranchManager.getInstance();

                    iStream = new FileInputStream(file);
                    iStreamReader = new InputStreamReader(iStream);
                    bReader = new BufferedReader(iStreamReader, 8192);

                    String line;
                    while ((line = bReader.readLine()) != null) {
                        // String.split drops trailing empty fields, so "R1,D1,100," yields three
                        // fields and is rejected, and a blank line yields one field and stops the
                        // load.
                        temp = line.split(",");

                        // Any line with fewer than four fields, through either branch, shows the
                        // missing-data error, discards what was parsed so far and stops reading.
                        if (temp.length < 3) {
                            ((VelletiaActivity) getActivity()).showErrorDialog(getString(R.string.load_register_missing_register_data_error), false);
                            registersFromFile.clear();
                            exitingDueToAnError = true;
                            break;
                        } else if (temp.length < 4) {
                            ((VelletiaActivity) getActivity()).showErrorDialog(getString(R.string.load_register_missing_register_data_error), false);
                            registersFromFile.clear();
                            exitingDueToAnError = true;
                            break;
                        }

                        String registerName = temp[0];
                        // A name made only of spaces counts as blank; a name that passes is stored
                        // trimmed.
                        if (registerName.trim().equals("")) {
                            ((VelletiaActivity) getActivity()).showErrorDialog(getString(R.string.load_register_blank_register_name_error), false);
                            registersFromFile.clear();
                            exitingDueToAnError = true;
                            break;
                        }
                        // The diffuser field is not trimmed, so "R1, D1,150,1" looks up the name "
                        // D1" with its leading space.
                        String diffuserName = temp[1];

                        // The diffuser must already exist in the manager; lines cannot create
                        // diffusers.
                        Diffuser tempDiffuser = mRegManager.getByName(diffuserName);

                        if (tempDiffuser == null) {
                            ((VelletiaActivity) getActivity()).showErrorDialog(getString(R.string.load_register_diffuser_was_not_found));
                            registersFromFile.clear();
                            exitingDueToAnError = true;
                            break;
                        }

                        // A non-numeric target or K-factor throws NumberFormatException, which the
                        // handler below catches; it shows the target-value error and sets the
                        // failure flag.
                        double target = Double.valueOf(temp[2]);
                        double kFactor = Double.valueOf(temp[3]);

                        Register newRegister = new Register(registerName.trim(), tempDiffuser, target);
                        newRegister.setKfactor(kFactor);

                        // Names are compared only with registers the manager already holds; lines
                        // earlier in the same file are not part of this comparison.
                        ArrayList<Register> registerList = mRegManager.getRegisterList();

                        if (!registerList.isEmpty()) {
                            for (Register register : registerList) {
                                if (register.getRegisterName().equals(newRegister.getRegisterName())) {
                                    ((VelletiaActivity) getActivity()).showDialog(getString(R.string.load_register_duplicate_register_names_title), getString(R.string.load_register_duplicate_register_names_message), false);
                                    // On this early return the finally block still closes the
                                    // streams, but the refresh and the transaction save at the end
                                    // of the method are skipped.
                                    registersFromFile.clear();
                                    // A duplicate name stops the load without refreshing the list
                                    return;
                                }
                            }

                            registersFromFile.add(newRegister);
                        } else {
                            registersFromFile.add(newRegister);
                        }
                    }
                } catch (FileNotFoundException error) {
                    VelletiaActivity.errorTracking("There was an issue finding the file. " + error.getMessage());
                    error.printStackTrace();
                    ((VelletiaActivity) getActivity()).showErrorDialog(getString(R.string.load_register_load_from_file_file_not_found_error), false);
                } catch (UnsupportedEncodingException error) {
                    VelletiaActivity.errorTracking("There was an issue with the encoding format. " + error.getMessage());
                    error.printStackTrace();
                } catch (IOException error) {
                    // An IOException leaves the failure flag unset, so registers parsed before the
                    // read failed are still added.
                    VelletiaActivity.errorTracking("There was an issue with reading the file. " + error.getMessage());
                    error.printStackTrace();
                } catch (NumberFormatException error) {
                    // The exception leaves the loop with earlier lines still in registersFromFile,
                    // so only the flag set here keeps them from being added.
                    VelletiaActivity.errorTracking("There was an issue with formatting the numbers. " + error.getMessage());
                    exitingDueToAnError = true;
                    error.printStackTrace();
                    ((VelletiaActivity) getActivity()).showErrorDialog(getString(R.string.load_register_target_value_wrong_error), false);
                } finally {
                    // Closing the BufferedReader already closes the reader and stream beneath it;
                    // the later close calls act on streams that are already closed.
                    try {
                        if (bReader != null) {
                            bReader.close();
                        }

                        if (iStreamReader != null) {
                            iStreamReader.close();
                        }

                        if (iStream != null) {
                            iStream.close();
                        }
                    } catch (IOException error) {
                        VelletiaActivity.errorTracking("There was an issue closing the reading streams. " + error.getMessage());
                        error.printStackTrace();
                    }
                }

                try {
                    // Registers are handed to the manager only after the whole file has been read,
                    // so a file that is accepted is added in full.
                    if (!exitingDueToAnError) {
                        for (Register register : registersFromFile) {
                            mRegManager.addRegister(register);
                        }
                    }
                } catch (Exception e) {
                    VelletiaActivity.errorTracking("There was an issue with loading the registers. "+ e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e){
            VelletiaActivity.errorTracking("There was an issue with loading the registers. "+ e.getMessage());
            e.printStackTrace();
        }

        // Runs after a missing file or a parse failure too, so the list, the missing-diffuser
        // warning and the Start button are always re-evaluated here.
        LoadRegisterList();
        BranchManager.saveTransaction(Status.SETUP, "", LoadRegisterScreen.class.getName(), LoadRegisterScreen.class.getName(), false);
    }

    /**
     * Opens AddEditRegister with no index extra. Its result arrives under request code 999, which
     * edit and copy share.
     */
    private void AddRegister() {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [AddRegister]");
        if(!BranchManager.getCurrentProject().getIsImportProject()) {
            Intent intent = new Intent(getContext(), AddEditRegister.class);
            startActivityForResult(intent, 999);
        } else {
            //Display Error Message (Can't Add Registers. Create a New Project)
            ((VelletiaActivity) getActivity()).showDialog(getString(R.string.load_register_import_add_register_warning_title), getString(R.string.load_register_import_add_register_warning_message), false);
        }
    }

    /**
     * Asks for confirmation first; the Yes handler empties both the fragment's list and the
     * manager's list. Imported projects get a warning instead.
     */
    private void ClearRegisters() {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [ClearRegisters]");
        if(!BranchManager.getCurrentProject().getIsImportProject()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.load_register_clear_register_list_dialog_title);
            builder.setMessage(R.string.load_register_clear_register_list_dialog_message);
            builder.setPositiveButton(R.string.yes, new ClearRegisterListDialogPositiveButtonClick());
            builder.setNegativeButton(R.string.no, new ClearRegisterListDialogNegativeButtonClick());
            builder.create().show();
        } else {
            //Display Error Message (Cancel clearing the registers due to a wrong project state)
            ((VelletiaActivity) getActivity()).showDialog(getString(R.string.load_register_import_clear_register_warning_title), getString(R.string.load_register_import_clear_register_warning_message), false);
        }
    }

    /**
     * Builds a dialog with one checkbox per register, each starting from the register's pbCanBeKey
     * flag. Done writes each box's state back as key candidacy; Cancel discards the changes. The
     * neutral button toggles all boxes and does not close the dialog.
     */
    @SuppressLint("RestrictedApi")
    private void setKeys(AdapterView<?> parent, final View view) {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [setKeys]");

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(view.getContext(), R.style.CustomDialog));

        LayoutInflater inflater = ((Activity) view.getContext()).getLayoutInflater();
        ScrollView registerSetupManualTargetViewScrollView = (ScrollView) inflater.inflate(R.layout.register_setup_set_keys_dialog, parent, false);

        mDialogLinearLayoutView = (LinearLayout) registerSetupManualTargetViewScrollView.findViewById(R.id.register_setup_set_manual_target_dialog_layout);
        // Reset on every build so that the toggle state and the neutral button's "uncheck all"
        // label start out matching.
        mCheckBoxList.clear();
        mAreAllChecked = true;

        for (Register register : mRegisters) {
            CheckBox cBox = new CheckBox(view.getContext());
            cBox.setChecked(register.pbCanBeKey);
            cBox.setText(register.getRegisterName());
            // The checkbox id is the register's ID, but Done matches boxes back to registers by
            // their text, that is, the register name.
            cBox.setId(register.getID());

            // The framework drawable is looked up by name in the android package at run time, not
            // through a compiled resource reference.
            cBox.setButtonDrawable(android.content.res.Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android"));

            // Every state change re-evaluates whether Done may be pressed and saves a transaction
            // with true as the last argument.
            cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [set keys onChecked Changed]");
                    setDialogButtons();
                    BranchManager.saveTransaction(Status.SETUP, "", LoadRegisterScreen.class.getName(), LoadRegisterScreen.class.getName(), true);
                }

            });

            mDialogLinearLayoutView.addView(cBox);
            mCheckBoxList.add(cBox);
        }

        builder.setTitle(getString(R.string.register_setup_set_manual_key_dialog_header_text));

        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [set keys Done Button]");
                // getRegister matches on name, so each checkbox's text must equal a register name
                // in mRegisters; when names repeat, the last register with that name receives the
                // value.
                for (int i = 0; i < mDialogLinearLayoutView.getChildCount(); i++) {
                    CheckBox checkBox = (CheckBox) mDialogLinearLayoutView.getChildAt(i);

                    String tempCheckBoxName = checkBox.getText().toString();
                    Register register = getRegister(tempCheckBoxName);

                    if (checkBox.isChecked()) {
                        register.setKeyCandidacy(true);
                    } else {
                        register.setKeyCandidacy(false);
                    }
                }
                BranchManager.saveTransaction(Status.SETUP, "", LoadRegisterScreen.class.getName(), LoadRegisterScreen.class.getName(), false);
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [set keys Cancel Button]");
                // Cancel discards the checkbox edits, because candidacy is written only in the
                // Done handler.
                mSetManualTargetDialog.cancel();
                mSetManualTargetDialog.dismiss();
                BranchManager.saveTransaction(Status.SETUP, "", LoadRegisterScreen.class.getName(), LoadRegisterScreen.class.getName(), true);
            }
        });

        // This builder listener is replaced after show by the button listener below, so the dialog
        // stays open when the button is pressed.
        builder.setNeutralButton(getString(R.string.register_setup_set_manual_key_uncheck_all_button_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                /*
                 * Note: This button click is overridden elsewhere in order to
                 * keep the button from automatically closing the dialog after a
                 * click.
                 */
                VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [set keys Uncheck/Check all Button]");
                setDialogButtons();
            }
        });

        // Not cancelable, so the dialog closes only through Done or Cancel, never by Back or by
        // touching outside it.
        builder.setCancelable(false);

        mSetManualTargetDialog = builder.create();

        // The checkbox view is attached to the built dialog instead of through the builder, and
        // before show so that it is part of the first layout.
        mSetManualTargetDialog.setView(registerSetupManualTargetViewScrollView);

        // show must come first, because AlertDialog.getButton returns null until the dialog has
        // been shown.
        mSetManualTargetDialog.show();

        Button uncheckBtn = mSetManualTargetDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        // Setting the listener on the Button itself bypasses the dialog's automatic dismiss on
        // click.
        uncheckBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Check/Uncheck all button Listener]");
                // mAreAllChecked is reset each time the dialog is built, matching the button's
                // initial "uncheck all" label.
                if (mAreAllChecked) {
                    //uncheck all
                    for (int i = 0; i < mDialogLinearLayoutView.getChildCount(); i++) {
                        CheckBox checkBox = (CheckBox) mDialogLinearLayoutView.getChildAt(i);
                        checkBox.setChecked(false);
                    }
                    mSetManualTargetDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(getString(R.string.register_setup_set_manual_key_check_all_button_text));
                    mAreAllChecked = false;
                } else {//check all
                    for (int i = 0; i < mDialogLinearLayoutView.getChildCount(); i++) {
                        CheckBox checkBox = (CheckBox) mDialogLinearLayoutView.getChildAt(i);
                        checkBox.setChecked(true);
                    }

                    mSetManualTargetDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(getString(R.string.register_setup_set_manual_key_uncheck_all_button_text));
                    mAreAllChecked = true;
                }
                // Each setChecked that changes a box fires its change listener. Unchecking five
                // checked boxes therefore calls setDialogButtons and saveTransaction five times
                // before this call, and Done ends up disabled.
                setDialogButtons();
                BranchManager.saveTransaction(Status.SETUP, "", LoadRegisterScreen.class.getName(), LoadRegisterScreen.class.getName(), true);
            }
        });

        // Done starts enabled even if no box is checked; it is first re-evaluated when a box
        // changes.
        mSetManualTargetDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        mSetManualTargetDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
        BranchManager.saveTransaction(Status.SETUP, "", LoadRegisterScreen.class.getName(), LoadRegisterScreen.class.getName(), true);
    }

    /**
     * Returns, in register order, each register's diffuser whose name is absent from
     * BranchManager.getDiffusers(), found by a linear search per register. A diffuser shared by
     * two such registers appears twice, and an empty register list gives an empty result.
     */
    private ArrayList<Diffuser> checkForMissingDiffusers(ArrayList<Register> registers) {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [checkForMissingDiffusers]");

        ArrayList<Diffuser> missingDiffusers = new ArrayList<>();

        for(Register register : registers) {
            Diffuser diff = register.getDiffuser();

            boolean diffuserFound = false;

            for (Diffuser diffuser : BranchManager.getDiffusers()) {
                if (diffuser.getName().equals(diff.getName())) {
                    diffuserFound = true;
                    break;
                }
            }

            if(!diffuserFound) {
                missingDiffusers.add(diff);
            }
        }

        return missingDiffusers;
    }

    /**
     * Lists the missing diffuser names one per line, separated by CRLF. The list is cut off once
     * its length passes MISSING_DIFFUSER_MAX_COUNT.
     */
    private void showMissingDiffuserDialog(ArrayList<Diffuser> missingDiffusers) {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [showMissingDiffuserDialog]");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.load_register_missing_diffuser_warning_title));
        StringBuilder buffer = new StringBuilder();
        for(Diffuser diff : missingDiffusers) {
            buffer.append(diff.getName());
            buffer.append("\r\n");

            // The check runs after a name is appended. With 20-character names each entry adds 22
            // characters: five entries make 110, the sixth makes 132 > 128, so "..." follows the
            // sixth name even if it is the last one.
            if(buffer.length() > MISSING_DIFFUSER_MAX_COUNT) {
                buffer.append("...");
                break;
            }
        }
        // The assembled list fills the format argument of the warning message string.
        builder.setMessage(getString(R.string.load_register_missing_diffuser_warning_message, buffer.toString()));
        builder.create().show();
    }

    /**
     * Re-reads the registers from the manager, warns about registers whose diffusers are missing,
     * then rebuilds the adapter, the row listeners and the Start button state.
     */
    private void LoadRegisterList() {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [LoadRegisterList]");
        mRegisters = BranchManager.getInstance().getRegisterList();

        ArrayList<Diffuser> missingDiffusers = checkForMissingDiffusers(mRegisters);

        if(missingDiffusers.size() > 0) {
            //Display warning!
            showMissingDiffuserDialog(missingDiffusers);
        }

        mLoadRegisterAdapter = new LoadRegisterAdapter(getContext(), this, mRegisters);

        mRegisterListView.setAdapter(mLoadRegisterAdapter);
        mRegisterListView.setOnItemClickListener(new RegisterItemOnClickListener());
        mRegisterListView.setOnItemLongClickListener(new RegisterItemOnLongClickListener());

        // Make sure the size of the register is more than 1. Otherwise, don't allow the user to start.
        if (mRegisters.size() >= 2) {
            mStartButton.setEnabled(true);
        } else{
            mStartButton.setEnabled(false);
        }

        // The listener is reassigned on every refresh. StartButtonClickListener repeats the
        // two-register check at click time.
        mStartButton.setOnClickListener(new StartButtonClickListener());
        mStartButton.requestFocus();
    }

    /**
     * Passes the list position under CopytRegisterIndexKey or EditRegisterIndexKey, so the
     * position must match the manager's register order. Copying is refused for imported projects;
     * editing them is allowed and carries IsImportedRegisterKey set to true.
     */
    private void openRegister(int registerIndex, boolean isCopying) {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [openRegister] - Position: " + String.valueOf(registerIndex) + " Is Copying: " + isCopying);
        Intent intent = new Intent(getContext(), AddEditRegister.class);
        Bundle bundle = new Bundle();
        if (isCopying) {
            bundle.putInt("CopytRegisterIndexKey", registerIndex);
        } else {
            bundle.putInt("EditRegisterIndexKey", registerIndex);
        }

        boolean isImported = BranchManager.getCurrentProject().getIsImportProject();

        if (isCopying && isImported) {
            ((VelletiaActivity) getActivity()).showDialog(getString(R.string.load_register_import_copy_register_warning_title), getString(R.string.load_register_import_copy_register_warning_message), false);
        } else {
            bundle.putBoolean("IsImportedRegisterKey", isImported);
            intent.putExtras(bundle);
            startActivityForResult(intent, 999);
        }
    }

    /**
     * Confirms first. position is captured when the menu is opened, so it refers to the row that
     * was long-pressed. Imported projects get a warning instead.
     */
    private void deleteRegister(final int position) {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [deleteRegister] - Position: " + String.valueOf(position));
        if(!BranchManager.getCurrentProject().getIsImportProject()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.load_register_delete_confirmation_title);
            builder.setMessage(R.string.load_register_delete_confirmation_message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The register is removed from the manager first and then from the cached list
                    // at the same index; LoadRegisterList then re-reads the manager's list.
                    mRegManager.removeRegister(mRegisters.get(position));
                    mRegisters.remove(position);
                    LoadRegisterList();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            //Display Error Message (Cancel editing the register due to a wrong project state)
            ((VelletiaActivity) getActivity()).showDialog(getString(R.string.load_register_import_delete_register_warning_title), getString(R.string.load_register_import_delete_register_warning_message), false);
        }
    }

    /**
     * Does nothing in replay mode. With a connected preferred device, the device is registered
     * with the manager and nextActivity starts directly. Otherwise a ConnectionDialog holding the
     * intent reports back through connectResult.
     */
    private void checkForProbe(Class<?> nextActivity) {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [checkForProbe] - Next Activity: " + (nextActivity != null ? nextActivity.getName() : "NULL"));

        if (!mRegManager.getIsInReplay()) {
            WiFiDirectDevice device = UHHAdapter.getInstance().getPreferredWiFiDirectDevice();

            boolean isConnected = false;

            if (device != null) {
                isConnected =  device.getConnected();
            }

            if (isConnected) {
                mRegManager.registerWiFiDevice(device);
                Intent intent = new Intent(getContext(), nextActivity);
                getActivity().startActivity(intent);
            } else {
                Intent intent = new Intent(getContext(), nextActivity);
                ConnectionDialog connDialog = new ConnectionDialog(getContext(), intent, mRegManager);
                connDialog.registerListener(this);
                connDialog.show();
            }
        }
    }

    /**
     * The flag becomes true as soon as any one box is checked, so Done is enabled when at least
     * one register is checked. With three unchecked boxes it is disabled.
     */
    private void setDialogButtons() {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [setDialogButtons]");
        boolean allChecked = false;
        for (CheckBox box : mCheckBoxList) {
            if (box.isChecked()) {
                allChecked = true;
            }
        }

        if (allChecked) {
            mSetManualTargetDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        } else {
            mSetManualTargetDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Linear scan with no early exit, so the last register whose name equals name wins; returns
     * null when there is no match.
     */
    public Register getRegister(String name){
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [getRegister] - Register Name: " + (name != null ? name : "NULL"));

        Register foundRegister = null;

        for (Register reg : mRegisters) {
            if (reg.getRegisterName().equals(name)){
                foundRegister = reg;
            }
        }
        return foundRegister;
    }

    public DefaultUnits getDefaultUnits() {
        return mDefualtUnits;
    }

    /**
     * The units are re-read and the adapter is rebuilt, so rows show any unit change made on the
     * preferences screen; the register list itself is not re-read here.
     */
    @Override
    public void onResume() {
        super.onResume();
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [onResume]");

        //update display preferences
        mDefualtUnits = ((AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null)).getDefaultUnits();

        //update list values in case default value was changed
        if (mRegisters != null && !mRegisters.isEmpty()) {
            mLoadRegisterAdapter = new LoadRegisterAdapter(getContext(), this, mRegisters);
            mRegisterListView.setAdapter(mLoadRegisterAdapter);
        }
    }

    private class RegisterItemOnClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Register onItemClick listener]");
            // A plain tap opens the register for editing at its row position.
            openRegister(position, false);
        }
    }

    private class RegisterItemOnLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Register onItemLongClick listener]");
            // A placeholder Dialog exists only so isShowing can be called on the first long press;
            // the builder's dialog replaces it below.
            if (mRegisterMenuDialog == null) {
                mRegisterMenuDialog = new Dialog(getContext());
            }

            if (!mRegisterMenuDialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.register_options_title));
                // The which values 0 to 2 must follow the order of
                // load_register_register_menu_array: edit, delete, copy.
                builder.setItems(getResources().getStringArray(R.array.load_register_register_menu_array), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {//Edit Register
                                VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Register Menu OnClick] - Selected Edit Register");
                                openRegister(position, false);
                                break;
                            }
                            case 1: { //Delete Register
                                VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Register Menu OnClick] - Selected Delete Register");
                                deleteRegister(position);
                                break;
                            }
                            case 2:{ //Copy Register
                                VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Register Menu OnClick] - Selected Copy Register");
                                openRegister(position, true);
                                break;
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Register Menu OnClick Cancel]");
                        mRegisterMenuDialog.dismiss();
                    }
                });
                mRegisterMenuDialog = builder.create();
                mRegisterMenuDialog.show();
            }

            // Returning true consumes the long press, so the item click listener does not also
            // open the editor.
            return true;
        }
    }

    private class StartButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Start Button onClick] - Size Of Register: " +String.valueOf(mRegisters.size()));
            // Requires more than one register, the same threshold that enables the button.
            if (mRegisters.size() > 1) {
                checkForProbe(InitialReadingActivity.class);
                // The transaction is saved right after checkForProbe returns, whether it started
                // the next screen directly or only showed the connection dialog.
                BranchManager.saveTransaction(Status.SETUP, "", LoadRegisterScreen.class.getName(), InitialReadingActivity.class.getName(), false);
            } else {
                ((VelletiaActivity) getActivity()).showErrorDialog(
                        getString(R.string.load_register_single_register_error), false);
            }
        }
    }

    private class ClearRegisterListDialogNegativeButtonClick implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Clear Registers No Button]");
            dialog.dismiss();
        }
    }

    private class ClearRegisterListDialogPositiveButtonClick implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Clear Registers Yes Button]");
            // Both the cached list and the manager's list are emptied; the refresh then leaves
            // Start disabled.
            mRegisters.clear();
            mRegManager.clearRegisters();
            LoadRegisterList();
            dialog.dismiss();
            BranchManager.saveTransaction(Status.SETUP, "", LoadRegisterScreen.class.getName(), LoadRegisterScreen.class.getName(), false);
        }
    }

    /**
     * Returns silently when there is nothing to export, and unlike the other drawer actions it has
     * no imported-project check. The chosen path returns under
     * EXPORT_REGISTER_FOLDER_REQUEST_CODE.
     */
    private void ExportRegisters() {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [ExportRegisters]");
        if(mRegisters.isEmpty()) {
            return;
        }

        Intent intent = new Intent(getContext(), SaveFileChooserActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ExtensionNameKey", ".csv");
        intent.putExtras(bundle);
        startActivityForResult(intent, EXPORT_REGISTER_FOLDER_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For both file requests, RESULT_OK carries a file path and RESULT_FIRST_USER carries a
        // message string, both under FileResultKey. Any other result code, such as a cancel, is
        // ignored, so data is not read in that case.
        if (requestCode == EXPORT_REGISTER_FOLDER_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [onActivityResult] [EXPORT_REGISTER_FOLDER_REQUEST_CODE] [RESULT_OK]");
                String path = data.getStringExtra("FileResultKey");
                saveRegister(new File(path));
            } else if(resultCode == Activity.RESULT_FIRST_USER) {
                VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [onActivityResult] [EXPORT_REGISTER_FOLDER_REQUEST_CODE] [RESULT_FIRST_USER]");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.file_not_saved_title));
                builder.setMessage(data.getStringExtra("FileResultKey"));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        } else if(requestCode == LOAD_REGISTER_FOLDER_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [onActivityResult] [LOAD_REGISTER_FOLDER_REQUEST_CODE] [RESULT_OK]");
                String path = data.getStringExtra("FileResultKey");
                loadRegisters(new File(path));
            } else if(resultCode == Activity.RESULT_FIRST_USER) {
                VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [onActivityResult] [LOAD_REGISTER_FOLDER_REQUEST_CODE] [RESULT_FIRST_USER]");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.file_not_saved_title));
                builder.setMessage(data.getStringExtra("FileResultKey"));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        } else if(requestCode == 999) {
            //returning from edit register screen
            VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [onActivityResult] [EDIT_REGISTER_ACTIVITY_REQUEST_CODE]");
            // This branch runs for every result code from the add, edit and copy screen. It
            // repeats LoadRegisterList's work except for the missing-diffuser check.
            mRegisters = BranchManager.getInstance().getRegisterList();

            mLoadRegisterAdapter = new LoadRegisterAdapter(getContext(), this, mRegisters);

            mRegisterListView.setAdapter(mLoadRegisterAdapter);

            // Make sure the size of the register is more than 1. Otherwise,
            // disable the start button.
            if (mRegisters.size() >= 2) {
                mStartButton.setEnabled(true);
            } else {
                mStartButton.setEnabled(false);
            }

            mStartButton.setOnClickListener(new StartButtonClickListener());
            mStartButton.requestFocus();
            mRegisterListView.setOnItemClickListener(new RegisterItemOnClickListener());
            mRegisterListView.setOnItemLongClickListener(new RegisterItemOnLongClickListener());
            BranchManager.saveTransaction(Status.SETUP, "", LoadRegisterScreen.class.getName(), LoadRegisterScreen.class.getName(), false);
        }
    }

    /**
     * Writes one line per register in the same four-field order loadRegisters reads. The second
     * field is Diffuser.toString(), while loading looks diffusers up by name, so a round trip
     * depends on that string being the diffuser's name.
     */
    public void saveRegister(File file) {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [saveRegister] - File Path: " + (file != null ? file.getAbsolutePath() : "NULL") + " File Name: " + (file != null ? file.getName() : "NULL"));
        try {
            BufferedOutputStream bos = null;

            try {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                boolean firstControlTry = true;
                for(Register masterRegister : mRegisters) {

                    StringBuffer toWrite = new StringBuffer();
                    // Newlines go before every line except the first, so the file has no trailing
                    // newline.
                    if (!firstControlTry) {
                        toWrite.append('\n');
                    } else {
                        firstControlTry = false;
                    }

                    // The cast truncates toward zero, so a target of 152.7 is exported as 152.
                    int tempTarget = (int) masterRegister.getFlowTarget();

                    toWrite.append(masterRegister.getRegisterName()).append(",").append(masterRegister.getDiffuser().toString()).append(",")
                            .append(tempTarget).append(",").append(masterRegister.getKfactor());
                    // String.getBytes uses the platform's default charset.
                    bos.write(toWrite.toString().getBytes());
                }

            } catch (FileNotFoundException e) {
                VelletiaActivity.errorTracking("There was an issue finding the file. " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                VelletiaActivity.errorTracking("There was an issue writing to the file. " + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    VelletiaActivity.errorTracking("There was an issue with closing the filse. " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            VelletiaActivity.errorTracking("There was an issue saving the file. " + e.getMessage());
            e.printStackTrace();
        }

        // Saved even when writing failed, because every exception above is caught and only logged.
        BranchManager.saveTransaction(Status.SETUP, "", LoadRegisterScreen.class.getName(), LoadRegisterScreen.class.getName(), true);
    }

    public DrawerLayout getDrawer(){
        return mDrawer;
    }

    /**
     * Drawer state is read and changed on the START edge, matching the shadow set in onCreateView.
     */
    public void toggleDrawer() {
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        } else {
            mDrawer.openDrawer(Gravity.START);
        }
    }

    @Override
    public void connectResult(boolean connected) {
        VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [connectResult] - Results: " + connected);
        if (connected) {
            if (!mRegManager.getIsInReplay()) {
                BranchManager.saveTransaction(Status.SETUP, "Loaded Registers.", LoadRegisterScreen.class.getName(), InitialReadingActivity.class.getName(), false);
            }
            Intent intent = new Intent(getContext(), InitialReadingActivity.class);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public void canceledConnectionDialog(boolean didStartFiddling) {

    }

    /**
     * Holds its own manager and context captured at construction, and these shadow the fragment's
     * fields of the same name. The case numbers follow the order of load_register_menu_array.
     */
    private class DrawerOnItemClickListener implements android.widget.AdapterView.OnItemClickListener
    {
        private BranchManager mRegManager;
        private Context mContext;

        public DrawerOnItemClickListener( BranchManager manager, Context context )
        {
            mRegManager = manager;
            mContext = context;
        }

        @Override
        public void onItemClick( AdapterView<?> parent, android.view.View view, int position, long id )
        {
            // The drawer closes before any action, so dialogs opened by the action are not drawn
            // over the open drawer.
            mDrawer.closeDrawers();
            switch(position) {
                case 0:
                    // Load fom File
                    VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Drawer OnItemClick] - Selected Load From File");
                    LoadFromFile();
                    break;
                case 1:
                    // Add Register
                    VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Drawer OnItemClick] - Selected Add Register");
                    AddRegister();
                    break;
                case 2:
                    // Clear Register
                    VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Drawer OnItemClick] - Selected Clear Registers");
                    ClearRegisters();
                    break;
                case 3:
                    // Export registers
                    VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Drawer OnItemClick] - Selected Export Registers");
                    ExportRegisters();
                    break;
                case 4:
                    // Set Keys
                    VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Drawer OnItemClick] - Selected Set Keys");
                    // The drawer's list view and the clicked row are passed on; setKeys casts the
                    // row's context to Activity to get an inflater.
                    setKeys(parent, view);
                    break;
                case 5:
                    // Connect to Hood
                    VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Drawer OnItemClick] - Selected Connect to Hood");
                    Intent intent = new Intent(getContext(), AirFlowHoodConnectionActivity.class);
                    startActivity(intent);
                    break;
                case 6:
                    // Pause
                    VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Drawer OnItemClick] - Selected Pause");
                    // The pause dialog is given this fragment and the SETUP status.
                    ShowPauseDialog pauseDialog = new ShowPauseDialog(mRegManager, getContext(), Status.SETUP, false, LoadRegisterScreenFragment.this, null);
                    pauseDialog.show();
                    break;
                case 7:
                    // Application Preferences
                    VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Drawer OnItemClick] - Selected Preferences");
                    Intent prefIntent = new Intent(getContext(), AppPreferenceChooserActivity.class);
                    startActivity(prefIntent);
                    break;
                case 8:
                    // Zero Hood
                    VelletiaActivity.logTrackingMessage("[LoadRegisterScreenFragment] [Drawer OnItemClick] - Selected Zero Hood");
                    // Uses the context captured when the listener was built, rather than
                    // getContext() at click time.
                    ZeroProbe zeroProbe = new ZeroProbe(mRegManager, mContext, null);
                    zeroProbe.zero();
                    break;
            }
            // Runs after every drawer selection, including those that only open another screen or
            // a dialog.
            BranchManager.saveTransaction(Status.SETUP, "", LoadRegisterScreen.class.getName(), LoadRegisterScreen.class.getName(), true);
        }
    }
}
