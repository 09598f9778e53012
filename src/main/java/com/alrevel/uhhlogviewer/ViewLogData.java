/*
 * Shows the data section of a CSV log file as a table, ten rows per page, with a checkbox on each
 * row so rows can be picked for deletion. onCreate builds the navigation drawer, reads the static
 * mlogFileName as a file path, creates a LogDataFile for its directory and calls viewData(0).
 * viewData reads the data section, keeps its first row aside as the header, and adds table rows
 * through addTableLine plus Previous, Next and Delete buttons that all call viewData again. Delete
 * reads the checked row ids with getChecks, removes those entries, restores the header through
 * addDataHeader, saves the file and redraws from row 0.
 */
package com.alrevel.uhhlogviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.FileSizeException;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.LogDataFile;
import com.alrevel.mobilemeter.ScreenTimeout;
import com.alrevel.mobilemeter.balancing.LoadRegistersNavDrawerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ViewLogData extends VelletiaActivity {
    /**
     * Passed to ScreenTimeout in onCreate as the name under which the timeout setting is kept.
     */
    private static final String   SCREEN_TIMEOUT_FILE_NAME = "View_Log_Data_Screen_Timeout";
    /**
     * Read in onCreate as a path: its parent becomes the directory handed to LogDataFile and its
     * last part becomes the file name that viewData opens.
     */
    public static String          mlogFileName             = "com.alrevel.uhhlogviewer.MESSAGE";
    private static final String   TAG                      = "Logging";
    public  String                mLogFilePath             = "";
    private ScreenTimeout         _screenTimeout;
    private LogDataFile           mLogFiler;
    private String                mDirPath                 = "";
    private String                mFileName                = "";
    /**
     * Header row taken off the data section, kept so every page can show it and delete can write
     * it back.
     */
    private String[]              mHeader;
    /**
     * True while mHeader has been taken off the data rows; addDataHeader sets it back to false
     * after putting the header back in the file.
     */
    private boolean               mIsHeaderRemoved         = false;
    // Drawer navigation variables
    private String[]              mDrawerMenuItems;
    private ListView              mDrawerListView;
    private DrawerLayout          mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The three markers come from string resources in onCreate and are passed to LogDataFile to
     * locate the sections of a log file.
     */
    private String                logHeaderMarker;
    private String                logDataMarker;
    private String                logCommentsMarker;

    /**
     * Setup order matters: the drawer and its listener come first, then the file is loaded inside
     * a try so a bad path only logs an error, and the ScreenTimeout is built last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_view_log_data);
        logTrackingMessage("[ViewLogData] [onCreate]");

        mDrawerMenuItems = getResources().getStringArray(R.array.view_log_data_drawer_array);
        mDrawerListView = (ListView) findViewById(R.id.view_log_data_drawer_list_view);
        mDrawer = (DrawerLayout) findViewById(R.id.view_log_data_drawer_layout);
        mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ArrayList<String>              tmpValues = new ArrayList<String>(Arrays.asList(mDrawerMenuItems));
        LoadRegistersNavDrawerAdapter tmpAdapter = new LoadRegistersNavDrawerAdapter(this, tmpValues);
        mDrawerListView.setAdapter(tmpAdapter);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Closing the drawers first means the dialog opened below appears over the log
                // table rather than over the open drawer.
                mDrawer.closeDrawers();
                // Only the first drawer entry has its own action, the screen timeout dialog.
                if (i == 0) {
                    logTrackingMessage("[ViewLogData] [Drawer Item Click Listener] - Selected Time Out Screen.");
                    _screenTimeout.openScreenTimeoutDialog();
                }
                // Runs for every drawer click, whatever position was chosen.
                BranchManager.saveTransaction(Status.SETUP, "", "com.alrevel.mobilemeter.uhhlogviewer.ViewLogData",
                        "com.alrevel.mobilemeter.uhhlogviewer.ViewLogData", false);
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.drawer_open, R.string.drawer_close);

        // Any exception from parsing the path, building LogDataFile or the first viewData lands in
        // the catch below, leaving mLogFiler null if it fails before assignment.
        try {
            String tmpLogPath;
            tmpLogPath = mlogFileName;
            File tmpFile; //file object of temp .csv
            tmpFile = new File(mlogFileName);
            // getParent and getName split one path into the directory LogDataFile works in and the
            // file it opens.
            mDirPath = tmpFile.getParent();
            mFileName = tmpFile.getName();

            // Initialize the markers for the log files
            logHeaderMarker  = getString(R.string.logHeaderMarker);
            logDataMarker    = getString(R.string.logDataMarker);
            logCommentsMarker = getString(R.string.logCommentaMarker);

            mLogFiler = new LogDataFile(mDirPath, logHeaderMarker, logDataMarker, logCommentsMarker);

            Log.w(TAG, "passed tempfilename via Intent : " + tmpLogPath);
            mLogFilePath = tmpLogPath;
            // The first page starts at row 0 of the data rows.
            viewData(0);
        } catch (Exception e) {
            errorTracking("There was a problem with retrieving the log data files. " + e.getMessage());
            Log.w(TAG, "Exception: " + e.toString());
        }

        // Built after the try so it exists even when loading failed; the drawer listener needs it
        // when entry 0 is clicked.
        _screenTimeout = new ScreenTimeout(this, SCREEN_TIMEOUT_FILE_NAME);
    }

    /**
     * syncState after the activity state is restored makes the toggle indicator match whether the
     * drawer is open.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    /**
     * Opens the start-edge drawer when it is closed and closes it otherwise; the menu key, the
     * action bar and back press all use it.
     */
    public void toggleDrawer() {
        if (!mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.openDrawer(GravityCompat.START);
        } else {
            mDrawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * The hardware menu key toggles the drawer; every other key keeps the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                toggleDrawer();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Any action bar item, including the home/up arrow, toggles the drawer, and returning true
     * marks the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        toggleDrawer();
        return true;
    }

    /**
     * This method reads the appropriate section in a .csv data file and displays it in the UI.
     *
     * @param rowStart the (0 based) row that is first to be read from the file.
     */
    public void viewData(int rowStart) {
        logTrackingMessage("[ViewLogData] [viewData]");
        Log.w(TAG, "Entered function with rowStart of " + rowStart);
        try {
            // The file is opened again on every call, so paging and the redraw after a delete read
            // its current contents.
            mLogFiler.openFile(mFileName);
            ArrayList<String[]> sections = mLogFiler.getDataLogSection();
            // An empty data section gets no table, only the blank-file dialog in the else branch.
            if (sections.size() > 0) {
                // The first row of the data section is the header; keep it separately from the data rows
                if (!mIsHeaderRemoved) {
                    // The header is taken off only while mIsHeaderRemoved is false, so after the
                    // first call sections.get(0) is used as a data row and the header comes from
                    // mHeader.
                    mHeader = sections.get(0);
                    sections.remove(0);
                    mIsHeaderRemoved = true;
                }
                // Before clamping, tmpRowCount is the number of data rows that remain after the
                // header was taken off.
                int tmpRowCount = sections.size();
                TableLayout table = (TableLayout) findViewById(R.id.rawHeader);
                table.removeAllViews();

                // adjust the number of rows for any remaining lines less than 10
                if (tmpRowCount < 10)
                    tmpRowCount = sections.size();
                else if ((rowStart >= 10) && tmpRowCount < (rowStart + 10))
                    tmpRowCount -= rowStart;
                else
                    tmpRowCount = 10;

                // Add the header to the table
                table.addView(addTableLine(mHeader, getResources().getString(R.string.log_view_header), false, 0));

                // Add the data to the table
                boolean isLineOdd = false;
                // tmpRowCount is the number of rows on this page: all of them when under 10, the
                // remainder on a last page, otherwise 10. With 25 rows, rowStart 0 and 10 show 10
                // rows, and rowStart 20 shows 25 - 20 = 5.
                for (int i = 0; i < tmpRowCount; i++)
                {
                    // index is the row's position in the data list; addTableLine uses it as the
                    // row and checkbox id, which getChecks later returns for deletion.
                    int index = i + rowStart;
                    table.addView(addTableLine(sections.get(index), getResources().getString(R.string.log_view_detail), isLineOdd, index));
                    // Alternates stripes starting with a plain row, so the 2nd, 4th and later rows
                    // on the page get the dark background.
                    isLineOdd = !isLineOdd;
                }

                // One row at the bottom of the table holds the Previous, Next and Delete buttons
                // in that order.
                final TableRow tmpRow = new TableRow(this);
                // If at least 10 rows precede the first row being viewed create a back button
                if (rowStart >= 10) {
                    Button tmpButton = new Button(this);
                    tmpButton.setBackgroundResource(R.drawable.velletia_button_background);
                    tmpButton.setTextColor(Color.WHITE);
                    tmpButton.setText(String.format("%s%s", getResources().getString(R.string.log_view_previous_button), Integer.toString(10)));
                    tmpRow.addView(tmpButton);

                    // Previous always steps back a full page of 10, matching its label; from
                    // rowStart 20 it redraws from row 10.
                    final int tmpPrevious = rowStart - 10;
                    tmpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            logTrackingMessage("[ViewLogData] [viewData] - Pressed the back button.");
                            viewData(tmpPrevious);
                        }
                    });
                }

                // If there are more log sections in the file create a next button
                if (sections.size() > (rowStart + tmpRowCount)) {
                    // Set the correct tmpRowCount
                    if (tmpRowCount >= 10) {
                        tmpRowCount = 10;
                    }
                    // Next appears only when rows remain after this page. With 25 rows, rowStart 0
                    // gives a label of min(10, 15) = 10 and tmpNext 10; rowStart 10 gives min(10,
                    // 5) = 5 and tmpNext 20; at rowStart 20, 25 is not greater than 25, so there
                    // is no button.
                    if (tmpRowCount != 0) {
                        Button tmpButton = new Button(this);
                        tmpButton.setBackgroundResource(R.drawable.velletia_button_background);
                        tmpButton.setTextColor(Color.WHITE);
                        // Show the number of rows that can be viewed
                        tmpButton.setText(String.format("%s%s", getResources().getString(R.string.next), Integer.toString(Math.min(10, sections.size() - (rowStart + tmpRowCount)))));
                        tmpRow.addView(tmpButton);

                        // Create a new int variable that is equal to the new row start
                        final int tmpNext = rowStart + tmpRowCount;
                        // Set the onclick listener for the new button
                        tmpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // viewData the next section of logs
                                viewData(tmpNext);
                            }
                        });
                    }
                }

                // Create the delete button to appear on the data table
                Button tmpButton = new Button(this);

                // Update the button's appearance
                tmpButton.setBackgroundResource(R.drawable.velletia_button_background);
                tmpButton.setTextColor(Color.WHITE);
                tmpButton.setText(getResources().getString(R.string.log_view_data_delete_rows_button));
                tmpButton.setGravity(Gravity.CENTER);

                // The Delete button is added whenever the data section is not empty; rows are
                // removed only after the confirmation dialog returns yes.
                tmpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logTrackingMessage("[ViewLogData] [viewData] - Delete button pressed.");
                        new AlertDialog.Builder(ViewLogData.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(getResources().getString(R.string.log_view_data_confirm_delete_title))
                                .setMessage(getResources().getString(R.string.log_view_data_confirm_delete_message))

                                // Indicate positive button action
                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    // If the user indicates yes delete the data in the table
                                    public void onClick(DialogInterface dialog, int which) {
                                        logTrackingMessage("[ViewLogData] [viewData] - Delete YES button pressed.");
                                        try {
                                            // Ids of the checked rows on the current page, taken
                                            // from the checkboxes' view ids.
                                            ArrayList<String> tmpIDs = getChecks();
                                            if (tmpIDs.size() > 0) {
                                                try {
                                                    mLogFiler.deleteLogEntry(tmpIDs);
                                                    // Putting the header back before saveFile keeps it
                                                    // in the written file, and resetting the flag lets
                                                    // the next viewData take it off again.
                                                    addDataHeader(mHeader);
                                                    mLogFiler.saveFile();
                                                    // Redraws from the first page, since the old row
                                                    // positions no longer match after entries are
                                                    // removed.
                                                    viewData(0);
                                                } catch (Exception e) {
                                                    errorTracking("There was an issue writing file. " + e.getMessage());
                                                    showErrorDialog(getResources().getString(R.string.log_view_data_confirm_error_writing_file));
                                                }
                                            } else
                                                showErrorDialog(getResources().getString(R.string.log_view_data_confirm_error_select_one_row), false);
                                        } catch (Exception e) {
                                            errorTracking("There was an issue writing file. " + e.getMessage());
                                            showErrorDialog(getResources().getString(R.string.log_view_data_confirm_error_deleting_row));
                                        }
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.no), null)
                                .show();
                    }
                });
                tmpRow.addView(tmpButton);
                // The button row is added last so it sits below the data rows.
                table.addView(tmpRow);
            } else {
                // Display a message on the screen that the selected data log has a blank data section
                showErrorDialog(getResources().getString(R.string.log_view_data_confirm_error_file_is_blank));
            }
        } catch (FileSizeException e) {
            // Only FileSizeException is caught here; any other exception goes back to the caller.
            errorTracking("The file was too large. " + e.getMessage());
            showErrorDialog(getString(R.string.error_large_file_size), false);
            Log.e(TAG, "FileSize is too large!\n" +
                    "FileSize: " + e.getFileSize());
        }
    }

    /**
     * This method adds back the data header to the file if it was removed
     *
     * @param dataHeader read string array of data header to be added back to file
     */
    public void addDataHeader(String[] dataHeader) {
        logTrackingMessage("[ViewLogData] [addDataHeader]");
        // Hands the saved header back to LogDataFile so a later saveFile writes it with the data
        // rows.
        mLogFiler.addLogDataHeader(dataHeader);
        mIsHeaderRemoved = false;
    }

    /**
     * This method adds a table row with the specified datapoints
     *
     * @param datapoints array of datapoints to add to table as a row
     * @return the created table row
     */
    @SuppressWarnings("deprecation")
    public TableRow addTableLine(String[] datapoints, String type, boolean isLineOdd, int id) {
        logTrackingMessage("[ViewLogData] [addTableLine]");
        // The same id goes on the row and on its checkbox; getChecks reads only the checkbox id.
        TableRow tmpRow = new TableRow(this);
        tmpRow.setId(id);
        tmpRow.setPadding(5, 5, 5, 5);

        // Header styling applies only when type equals "header"; every other type gets the
        // data-row layout with a checkbox.
        if (!type.equals("header")) {
            CheckBox tmpCheck = new CheckBox(this);
            tmpCheck.setId(id);
            // setButtonDrawable takes a drawable loaded through the deprecated getDrawable on API
            // 21 and lower, and through the theme-aware overload on newer versions.
            if (Build.VERSION.SDK_INT <= 21) {
                tmpCheck.setButtonDrawable(getResources().getDrawable(R.drawable.velletia_white_checkbox));
            } else {
                tmpCheck.setButtonDrawable(getResources().getDrawable(R.drawable.velletia_white_checkbox, null));
            }
            tmpRow.addView(tmpCheck);
        } else {
            // An empty cell takes the place the checkbox has in data rows, so the header columns
            // line up with the data columns.
            TextView textTitle = new TextView(this);
            textTitle.setPadding(5, 10, 5, 5);
            tmpRow.addView(textTitle);
        }

        @SuppressWarnings("deprecation")
        Resources resources = getApplicationContext().getResources();

        if (type.equals("header")) {
            // getColor with a theme argument exists only from API 23, so 23 and lower use the
            // deprecated overload.
            if (Build.VERSION.SDK_INT <= 23) {
                //noinspection deprecation
                tmpRow.setBackgroundColor(resources.getColor(R.color.velletia_red));
            }
            else {
                //noinspection deprecation
                tmpRow.setBackgroundColor(resources.getColor(R.color.velletia_red, null));
            }
        } else {
            // Even data rows keep the default background and odd rows are dark gray.
            if (isLineOdd) {
                tmpRow.setBackgroundColor(Color.DKGRAY);
            }
        }

        for (String datapoint : datapoints) {
            TextView textTitle = new TextView(this);
            textTitle.setPadding(5, 10, 5, 5);
            textTitle.setText(datapoint);
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the text is 20sp.
            textTitle.setTextSize(2, 20);
            textTitle.setGravity(Gravity.CENTER);
            // White text is used on the red header and the dark odd rows, and also for any value
            // whose hashCode is zero.
            if (type.equals("header") || datapoint.hashCode() == 0 || isLineOdd) {
                textTitle.setTextColor(Color.WHITE);
            }
            tmpRow.addView(textTitle);
        }
        return tmpRow;
    }

    /**
     * This method gets the id's of the rows that were checked for reference to delete
     *
     * @return ArrayList<String> of string values of the row id's that were checked
     */
    public ArrayList<String> getChecks() {
        logTrackingMessage("[ViewLogData] [getChecks]");
        ArrayList<String> selectedIDs = new ArrayList<String>();

        // Walks every row of the table, so only rows of the page currently shown can be selected;
        // the header and button rows have no checkboxes and add nothing.
        TableLayout table = (TableLayout) findViewById(R.id.rawHeader);
        for (int i = 0; i < table.getChildCount(); i++) {
            View view = table.getChildAt(i);
            if (view instanceof TableRow) {
                TableRow row = (TableRow) view;

                for (int j = 0; j < row.getChildCount(); j++) {
                    View cell = row.getChildAt(j);
                    if (cell instanceof CheckBox) {
                        CheckBox check = (CheckBox) cell;
                        if (check.isChecked()) {
                            // The id is turned into a String to match the list type used for
                            // deleteLogEntry.
                            selectedIDs.add(Integer.toString(check.getId()));
                        }
                    }
                }
            }
        }
        Log.w(TAG, "Checked IDs: " + selectedIDs.toString());
        return selectedIDs;
    }

    @Override
    public void onBackPressed() {
        logTrackingMessage("[ViewLogData] [onBackPressed]");
        // Back closes an open drawer first; only a second press leaves the screen.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            toggleDrawer();
        } else {
            super.onBackPressed();
            // mLogFiler is null when onCreate failed before creating it, so the temp-file cleanup
            // is skipped then.
            if (mLogFiler != null) {
                mLogFiler.deleteResidualTempFiles();
            }
        }
    }

    @SuppressWarnings("CanBeFinal")
    public static class PlaceholderFragment extends Fragment {
        /**
         * Fragments need a public no-argument constructor so the system can recreate them.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_view_log_data, container, false);
        }
    }
}
