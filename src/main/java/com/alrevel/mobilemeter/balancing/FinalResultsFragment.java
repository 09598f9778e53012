/*
 * Shows the final balancing results for the registers held by the host activity's BranchManager,
 * and exports them as a CSV file that is then offered to other apps. Unless the run is a replay,
 * opening the screen marks the current project DONE and saves it. A long press on the report
 * button calls exportResults, which starts a file chooser for a result; onActivityResult passes
 * the chosen path to saveResults, and on success saveResults calls shareResults to send it through
 * an ACTION_SEND intent with a FileProvider URI. onCreateView must run first, because it sets the
 * register list, views and drawer toggle that onActivityCreated, saveResults and onResume use. A
 * side drawer offers retaking the readings or opening the preferences.
 */
package com.alrevel.mobilemeter.balancing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Project;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.AppPreferenceChooserActivity;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.DefaultUnits;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.SaveFileChooserActivity;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.trunks.LoadTrunksScreen;
import com.alrevel.mobilemeter.util.Register;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FinalResultsFragment extends Fragment {
    /**
     * Passed to the file chooser under "ExtensionNameKey", so the chosen file is meant to be a CSV
     * file.
     */
    private static final String RESULT_EXTENSION = ".csv";

    //These are the request codes.
    private static final int FINAL_RESULTS_FOLDER_REQUEST_CODE = 222;

    private String[] mDrawerMenuItems;
    private DrawerLayout mDrawer;
    private ListView mDrawerListView;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Taken straight from mRegManager, and the same list is passed to every FinalResultsAdapter
     * and read by saveResults.
     */
    private ArrayList<Register> mRegisters;
    private Button mFinalResultDoneButton;
    private Button mFinalResultBuildButton;
    private ListView mFinalResultsListView;
    private FinalResultsAdapter mFinalResultsAdapter;
    /**
     * Set in onCreateView and read again in onResume, so a units change made in the preferences
     * screen is seen when this fragment comes back.
     */
    private DefaultUnits mDefaultUnits = null;
    /**
     * Set once in onActivityCreated with Date.toString(), and written as the last column of every
     * CSV row, so all rows of one export carry the same stamp.
     */
    private String mResultTimeDate;
    /**
     * Kept so each short tap can cancel the reminder still on screen instead of queueing another
     * one behind it.
     */
    private Toast mToastMessage = null;
    private BranchManager mRegManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_final_results, container,
                false);
        AppPreferences prefs = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [onCreateView]");
        mDefaultUnits = prefs.getDefaultUnits();
        // The host must be a FinalResults activity; any other host makes this cast throw a
        // ClassCastException.
        mRegManager = ((FinalResults) getActivity()).getRegManager();
        mRegisters = mRegManager.getRegisterList();
        mFinalResultsListView = (ListView) view.findViewById(R.id.final_results_list_view);
        mFinalResultDoneButton = (Button) view.findViewById(R.id.final_results_done_button);
        mFinalResultBuildButton = (Button) view.findViewById(R.id.final_results_share_button);

        mDrawerMenuItems = getResources()
                .getStringArray(R.array.final_results_drawer_array);
        mDrawer = (DrawerLayout) view
                .findViewById(R.id.final_results_drawer_layout);
        // Assumes an AppCompatActivity host with a support action bar; the home button is enabled
        // so the drawer can be opened from it.
        ActionBar actionBar = ((AppCompatActivity) getActivity())
                .getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setHasOptionsMenu(true);

        mDrawerListView = (ListView) view
                .findViewById(R.id.final_results_drawer_list);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // The adapter takes a list, so the string array from resources is copied into an ArrayList
        // in the same order, which is the order that onItemClick's positions rely on.
        ArrayList<String> drawerItemList = new ArrayList<String>(
                Arrays.asList(mDrawerMenuItems));
        LoadRegistersNavDrawerAdapter rowAdapter = new LoadRegistersNavDrawerAdapter(
                getContext(), drawerItemList);
        mDrawerListView.setAdapter(rowAdapter);
        mDrawerListView.setOnItemClickListener(new DrawerOnItemClickListener());
        // The toggle is built here, but its icon state is synced only at the end of
        // onActivityCreated.
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawer,
                R.string.drawer_open, R.string.drawer_close);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [onActivityCreated]");
        // A replay only shows the results; only a live run sets the project to DONE and saves it.
        if (!mRegManager.getIsInReplay()) {
            BranchManager.getCurrentProject().setStatus(Status.DONE);
            BranchManager.saveCurrentProject(getContext());
        }
        mFinalResultsAdapter = new FinalResultsAdapter(this, mRegisters);
        mFinalResultsListView.setAdapter(mFinalResultsAdapter);
        // Leaving the screen needs a long press; outside a replay it first records a FINAL
        // transaction from FinalResults to LoadTrunksScreen.
        mFinalResultDoneButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [Done Button onLongClick]");
                if (!mRegManager.getIsInReplay()) {
                    BranchManager.saveTransaction(Status.FINAL, "Done displaying the final results.", FinalResults.class.getName(), LoadTrunksScreen.class.getName(), false);
                }
                Intent intent = new Intent(getActivity(), LoadTrunksScreen.class);
                // With CLEAR_TOP, if a LoadTrunksScreen is already in the back stack, the
                // activities above it are finished instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                return true;
            }
        });
        // A short tap does nothing but remind the user that a long press is needed.
        mFinalResultDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [Done Button onClick]");
                if (mToastMessage != null) {
                    mToastMessage.cancel();
                }
                mToastMessage = Toast.makeText(getContext(), R.string.balancing_process_long_click_reminder, Toast.LENGTH_SHORT);
                mToastMessage.show();
            }
        });
        mFinalResultBuildButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [Report Button onLongClick]");
                // The export, like the done action, starts only from a long press.
                exportResults();
                return true;
            }
        });
        mFinalResultBuildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [Report Button onClick]");
                if (mToastMessage != null) {
                    mToastMessage.cancel();
                }
                mToastMessage = Toast.makeText(getContext(), R.string.balancing_process_long_click_reminder, Toast.LENGTH_SHORT);
                mToastMessage.show();
            }
        });
        // Stamped when the activity is created, not when the file is written, so a later export
        // still carries this time.
        mResultTimeDate = new Date().toString();
        mDrawerToggle.syncState();
    }

    public DrawerLayout getDrawer() {
        return mDrawer;
    }

    public ArrayList<Register> getRegisters() {
        return mRegisters;
    }

    public FinalResultsAdapter getAdapter() {
        return mFinalResultsAdapter;
    }

    /**
     * Builds the chooser intent with the CSV extension and the Download folder of external storage
     * as the starting directory. The chosen path comes back to onActivityResult under the same
     * request code.
     */
    public void exportResults() {
        VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [exportResults]");
        // Create the intent here.
        Intent folderChooserIntent = new Intent(getContext(),
                SaveFileChooserActivity.class);

        // Create the information bundle.
        Bundle extrasBundle = new Bundle();

        // Add the extension to the Extras Bundle
        extrasBundle.putString("ExtensionNameKey",
                RESULT_EXTENSION);

        // Add the starting directory to the extras bundle.
        String downloadPath = Environment.getExternalStorageDirectory()
                + File.separator + "Download";
        // File is Serializable, so the folder can travel in the bundle as a serializable extra.
        File downloadFolderFile = new File(downloadPath);
        extrasBundle.putSerializable("StartingDirKey",
                downloadFolderFile);

        // Attach the extras to the intent.
        folderChooserIntent.putExtras(extrasBundle);

        // Launch.
        startActivityForResult(folderChooserIntent, FINAL_RESULTS_FOLDER_REQUEST_CODE);
    }

    /**
     * This called from onActivityResult to fire up a reader to write a
     * file.
     *
     * @param file The file to write the results to.
     */
    private void saveResults(File file) {
        // Null-safe logging, so a null file is logged as "NULL" before the write is tried.
        VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [saveResults] - File Path: " + (file != null ? file.getAbsolutePath() : "NULL") + " File Name: " + (file != null ? file.getName() : "NULL"));
        // Declared outside the inner try so the finally block can close it whatever happens during
        // the write.
        BufferedOutputStream outReader = null;
        // Becomes true only after the header and every row were written. A failed close sets it
        // back to false, so sharing starts only for a file that was fully written and closed.
        boolean saved = false;
        try {
            try {
                outReader = new BufferedOutputStream(new FileOutputStream(file));
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder stringBuilderTemp;
                // Units are read fresh from the preferences here rather than from mDefaultUnits.
                DefaultUnits defaultUnits = ((AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null)).getDefaultUnits();
                UHHUnits unit = defaultUnits.getDefaultVolumeFlowUnit();
                boolean firstRun = true;

                // The header resource gets the default volume flow unit for each of its three
                // format arguments.
                String str = getString(R.string.final_results_csv_header, unit, unit, unit);

                // Strings are turned into bytes with the platform default charset, both here and
                // for each row.
                if (!str.isEmpty())
                    outReader.write(str.getBytes());
                // Write every register for each value with a comma in between each
                // part of the CSV
                if (mRegisters.size() > 0) {
                    // Each register gives one CSV row; with an empty list only the header is
                    // written and the export still counts as saved.
                    for (Register Reg : mRegisters) {
                        // The locale is looked up again for each row. API 24 and later take the
                        // first entry of the locale list, and older versions read the single
                        // locale field.
                        Locale locale;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            locale = getResources().getConfiguration().getLocales().get(0);
                        } else {
                            locale = getResources().getConfiguration().locale;
                        }
                        String id = String.valueOf(Reg.getDBRecID());
                        // "%.0f" rounds to whole numbers in the chosen locale without grouping
                        // separators.
                        String initialS = String.format(locale, "%.0f", Reg.getInitialReading());
                        String finalS = String.format(locale, "%.0f", Reg.getFinalReading());
                        String targ = String.format(locale, "%.0f", Reg.getFlowTarget());
                        // Readings are narrowed to float for the unit conversion, which gives the
                        // unit strings written after the three whole-number columns.
                        String initialString = defaultUnits.getReadingStringFromBaseUnit((float) Reg.getInitialReading(), "VolumeAirFlow");
                        String finalString = defaultUnits.getReadingStringFromBaseUnit((float) Reg.getFinalReading(), "VolumeAirFlow");
                        String targString = defaultUnits.getReadingStringFromBaseUnit((float) Reg.getFlowTarget(), "VolumeAirFlow");
                        // The percent difference uses the readings rounded to whole numbers, not the
                        // raw readings. A target of 199.6 becomes "200" and a final of 190.4
                        // becomes "190", so (190 - 200) / 200 * 100 is written as "-5.00%".
                        String diffString = String.format(locale, "%.2f", calculatePercentErrorRatio(Double.valueOf(String.format(Locale.US, "%.0f", Reg.getFlowTarget())), Double.valueOf(String.format(Locale.US, "%.0f", Reg.getFinalReading())))) + "%";
                        // The same current project is read for every row, so its name, company and
                        // notes repeat on each line.
                        Project proj = BranchManager.getCurrentProject();
                        String projectName = escapeCsv(proj.getName());
                        String projectCompanyName = escapeCsv(proj.getCompany());
                        String projectJobNotes = escapeCsv(proj.getNotes());
                        // Only rows after the first start with "\r\n", so line breaks go between
                        // data rows and none follows the last row.
                        if (!firstRun) {
                            // Columns in order: key flag, record id, register name, then initial,
                            // final and target as whole numbers, then the same three as unit
                            // strings, percent difference, diffuser name, project name, company,
                            // notes and timestamp. Values are joined with commas, and text fields
                            // are quoted when they hold a comma, quote or line break.
                            stringBuilderTemp = new StringBuilder().append("\r\n")
                                    .append(Reg.isKey()).append(",").append(id).append(",")
                                    .append(escapeCsv(Reg.getRegisterName())).append(",").append(initialS).append(",")
                                    .append(finalS).append(",").append(targ).append(",")
                                    .append(initialString).append(",").append(finalString).append(",")
                                    .append(targString).append(",").append(diffString).append(",")
                                    .append(escapeCsv(Reg.getDiffuser().getName())).append(",").append(projectName).append(",")
                                    .append(projectCompanyName).append(",").append(projectJobNotes).append(",");
                            // The timestamp is the last column and is appended without escaping.
                            stringBuilderTemp.append(mResultTimeDate);
                            stringBuilder = stringBuilderTemp;
                        } else {
                            stringBuilder.append(Reg.isKey())
                                    .append(",").append(id).append(",")
                                    .append(escapeCsv(Reg.getRegisterName())).append(",").append(initialS).append(",")
                                    .append(finalS).append(",").append(targ).append(",")
                                    .append(initialString).append(",").append(finalString).append(",")
                                    .append(targString).append(",").append(diffString).append(",")
                                    .append(escapeCsv(Reg.getDiffuser().getName())).append(",").append(projectName).append(",")
                                    .append(projectCompanyName).append(",").append(projectJobNotes).append(",");
                            stringBuilder.append(mResultTimeDate);
                            firstRun = false;
                        }

                        // Each row is written as soon as it is built, so an IOException part way
                        // through leaves the rows before it in the file.
                        str = stringBuilder.toString();
                        if (!str.isEmpty())
                            outReader.write(str.getBytes());

                        // A fresh builder per row keeps text from one register out of the next
                        // row.
                        stringBuilder = new StringBuilder();
                    }
                }
                // Reached only when every write above finished without an exception.
                saved = true;
            } catch (FileNotFoundException e) {
                // The file path was not found for the output form the mobile meter.
                VelletiaActivity.errorTracking("The file name or path was not correct. " + e.getMessage());
            } catch (IOException e) {
                // Error in reading or writing
                VelletiaActivity.errorTracking("There was an issue reading/writing to/from the output reader. " + e.getMessage());
            } finally {
                // Closing in finally releases the file even after a failed write; close also
                // flushes the buffered bytes, so a failure here means the file may be incomplete.
                if (outReader != null) {
                    try {
                        outReader.close();
                    } catch (IOException e) {
                        saved = false;
                        VelletiaActivity
                                .errorTracking("There was an issue closing the file."
                                        + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            VelletiaActivity.errorTracking("There was some other issue with saving the results. " + e.getMessage());
            e.printStackTrace();
        }
        // Sharing runs only when the whole file was written and closed; otherwise the user is told
        // the file was not saved.
        if (saved) {
            shareResults(file);
        } else {
            // The title string is reused as the toast text when the file could not be saved.
            Toast.makeText(getContext(), R.string.file_not_saved_title, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param file The file to share.
     */
    @SuppressLint("SimpleDateFormat")
    protected void shareResults(File file) {
        VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [shareResults] - File Path: " + (file != null ? file.getAbsolutePath() : "NULL") + " File Name: " + (file != null ? file.getName() : "NULL"));
        try {
            // A plain ACTION_SEND with a CSV MIME type lets the user pick any app that accepts the
            // file.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/csv");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
            // On API 24 and later the format follows the first configured locale. Older versions
            // use the default locale, which is why the SimpleDateFormat lint warning is
            // suppressed.
            SimpleDateFormat sdf;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Locale locale = getActivity().getResources().getConfiguration().getLocales().get(0);
                sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS", locale);
            } else {
                sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss.SSS");
            }
            // Uses the device's default time zone, so the subject prefix shows local time.
            sdf.setTimeZone(TimeZone.getDefault());
            String prefix = sdf.format(System.currentTimeMillis());
            // The subject is the send time in the pattern above, an underscore, then the file
            // name.
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, prefix + "_" + file.getName());
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            // The authority must match a FileProvider declared for the app. getUriForFile throws
            // IllegalArgumentException when the file lies outside that provider's configured
            // paths, which the second catch handles.
            intent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(),
                    "com.alrevel.airflowhood.provider", file));
            // Throws ActivityNotFoundException when no installed app accepts the intent, which
            // leads to the no-apps toast below.
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException ex) {
            VelletiaActivity.errorTracking("Issue starting shareLog activity.");
            Toast.makeText(getActivity(), getString(R.string.error_noapps), Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException e) {
            // This failure is only logged, with no message to the user.
            VelletiaActivity.errorTracking("File path was outside the provided path in FileProvider.getUriForFile.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the folder chooser's request code is handled; any other code falls through to
        // default and is ignored.
        switch (requestCode) {
            case FINAL_RESULTS_FOLDER_REQUEST_CODE:
                // Check if the file was created successfully
                if (resultCode == Activity.RESULT_OK) {
                    VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [onActivityResult] [FINAL_RESULTS_FOLDER_REQUEST_CODE] [RESULT_OK]");
                    // File created.
                    String filePath = data.getStringExtra("FileResultKey");
                    // Save String to the file.
                    saveResults(new File(filePath));
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [onActivityResult] [FINAL_RESULTS_FOLDER_REQUEST_CODE] [RESULT_FIRST_USER]");
                    // File failed to be created
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            getActivity());
                    alertDialogBuilder.setTitle(getString(R.string.file_not_saved_title));
                    // String extra
                    String errorMessage = data
                            .getStringExtra("FileResultKey");
                    alertDialogBuilder.setMessage(errorMessage);
                    alertDialogBuilder.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // The OK button only dismisses the dialog; no retry is started from here.
                    alertDialogBuilder.create().show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the YES option in the retake readings AlertDialog.
     */
    private class retakeReadingPositiveListener implements DialogInterface.OnClickListener {

        /**
         * Reopens balancing: the project goes back to IN_PROGRESS and is saved, then a BALANCING
         * transaction is recorded with FinalReadingActivity as both source and target, and that
         * activity is started.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [retake reading YES onClick]");
            dialog.dismiss();
            Status status = Status.BALANCING;
            BranchManager.getCurrentProject().setStatus(Status.IN_PROGRESS);
            BranchManager.saveCurrentProject(getContext());
            BranchManager.saveTransaction(status, "", FinalReadingActivity.class.getName(), FinalReadingActivity.class.getName(), false);
            Intent backIntent = new Intent(getContext(),
                    FinalReadingActivity.class);
            startActivity(backIntent);
        }
    }

    /**
     * This method handles when the NO button is pressed.
     */
    private class retakeReadingNegativeListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Declining only closes the dialog and leaves the project status as it was.
            VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [retake reading NO onClick]");
            dialog.dismiss();
        }
    }

    /**
     * Reached from drawer position 0. The project changes only if the user confirms in the dialog,
     * through retakeReadingPositiveListener.
     */
    private void retakeReadings() {
        VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [retakeReadings]");
        // Make a dialog and ask whether to retake the readings.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(getString(R.string.final_results_retake_reading_warning_title));
        alertDialogBuilder.setMessage(getString(R.string.final_results_retake_reading_warning_message));
        alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                new retakeReadingPositiveListener());

        alertDialogBuilder.setNegativeButton(getString(R.string.no),
                new retakeReadingNegativeListener());
        alertDialogBuilder.create().show();
    }

    private class DrawerOnItemClickListener implements
            ListView.OnItemClickListener {
        /**
         * Positions follow the order of final_results_drawer_array: 0 asks to retake the readings
         * and 1 opens the preferences. Any other position only closes the drawer.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The drawer is closed before the chosen action runs, so it is not left open behind a
            // dialog or a new screen.
            mDrawer.closeDrawers();
            switch (position) {
                case 0: // Retake last readings
                    VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [DrawerOnItemClickListener] - Selected Retake Readings");
                    retakeReadings();
                    break;
                case 1: // preferences
                    VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [DrawerOnItemClickListener] - Selected Preferences");
                    mDrawer.closeDrawers();
                    Intent intent = new Intent(getContext(),
                            AppPreferenceChooserActivity.class);
                    startActivity(intent);
                    break;
            }// end switch
        }// end onItemClick
    }// end DrawerListener

    /**
     * Opens or closes the start-side drawer, depending on whether it is open now.
     */
    public void toggleDrawer() {
        if (mDrawer.isDrawerOpen(Gravity.START))
            mDrawer.closeDrawer(Gravity.START);
        else
            mDrawer.openDrawer(Gravity.START);
    }

    /**
     * @return the mDefaultUnits
     */
    public DefaultUnits getDefaultUnits() {
        // Returns the units loaded in onCreateView or refreshed by the last onResume.
        return mDefaultUnits;
    }

    /**
     * Runs each time the fragment returns, for example from the preferences screen. It reloads the
     * default units and, when there are registers, swaps in a fresh adapter so the list is
     * redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        VelletiaActivity.logTrackingMessage("[FinalResultsFragment] [onResume]");
        AppPreferences prefs = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        mDefaultUnits = prefs.getDefaultUnits();
        // With a null or empty list, the adapter set in onActivityCreated stays in place.
        if (mRegisters != null && !mRegisters.isEmpty()) {
            mFinalResultsAdapter = new FinalResultsAdapter(this, mRegisters);
            mFinalResultsListView.setAdapter(mFinalResultsAdapter);
        }
    }

    /**
     * Returns the signed percent difference of the measurement from the target, for example target
     * 200 and measurement 210 give (210 - 200) / 200 * 100 = 5.0. Both values at zero return 0. A
     * zero target with a non-zero measurement divides a double by zero, which gives positive or
     * negative infinity.
     */
    public static double calculatePercentErrorRatio(double target, double measurement) {
        if (target == 0. && measurement == 0.) {
            return 0;
        }

        return (measurement - target) / target * 100.0;
    }

    /**
     * Quotes a value only when it holds a comma, a double quote, a carriage return or a line feed,
     * and doubles any quotes inside it. For example, a,"b" becomes "a,""b""". Null and plain
     * values are returned unchanged, and StringBuilder.append writes a null String as "null".
     */
    private static String escapeCsv(String value) {
        if (value == null || !(value.contains(",") || value.contains("\"") || value.contains("\r") || value.contains("\n"))) {
            return value;
        }
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
