/*
 * Lets the user browse non-hidden directories, type a file name and return a full save path to the
 * calling activity. Optional extras give the starting directory and the extension, falling back to
 * a default folder on external storage and ".txt". Tapping a row moves into that directory and the
 * up button moves to its parent; both rebuild the list through refresh. Done returns RESULT_OK
 * with the path, asking first if the file already exists, or RESULT_FIRST_USER with a message when
 * no directory is selected. Back returns RESULT_CANCELED.
 */
package com.alrevel.mobilemeter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.util.FileListAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SaveFileChooserActivity extends VelletiaActivity {

    private TextView mResultsText;
    private ListView mFileListView;
    private FileListAdapter mFileListAdapter;
    private Button mDoneButton;
    private ImageButton mUpButton;
    /**
     * The directory being shown, which is also the folder the returned path points into.
     */
    private File mCurrentlySelectedFile;
    private String mFileResults;
    /**
     * Holds the incoming extras and is reused for the result, so the caller's own extras come back
     * with FILE_RESULT_KEY added.
     */
    private Bundle mReturningBundle;
    private File mStartingDirectory;
    private EditText mFileName;

    private static final String EXTENSION_NAME_DEFAULT = ".txt";
    /**
     * Appended to the name as given, so it should include its dot; after onCreate it is never null
     * or empty.
     */
    private String mExtensionName;
    public static final String FILE_RESULT_KEY = "FileResultKey";
    public static final String STARTING_DIR_KEY = "StartingDirKey";
    public static final String EXTENSION_NAME_KEY = "ExtensionNameKey";

    /**
     * Kept so a repeated blank-name press cancels the previous toast instead of stacking them.
     */
    private Toast mBlankNameToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_file_chooser);
        VelletiaActivity.logTrackingMessage("[SaveFileChooserActivity] [onCreate]");

        Intent i = getIntent();
        mReturningBundle = i.getExtras();
        String DEFAULT_DIRECTORY = Environment.getExternalStorageDirectory().
                getAbsolutePath() + File.separator + "PredictAir";

        // FILE INITIALIZATION
        if (mReturningBundle == null) {
            // An empty bundle so the result paths can still put FILE_RESULT_KEY into it.
            mReturningBundle = new Bundle();
            mExtensionName = EXTENSION_NAME_DEFAULT;
            mStartingDirectory = new File(DEFAULT_DIRECTORY);

        } else {

            mExtensionName = mReturningBundle.getString(EXTENSION_NAME_KEY);
            // Null and empty values both fall back, so passing "" still gives names ending in
            // ".txt".
            if (mExtensionName == null || mExtensionName.equals("")) {
                mExtensionName = EXTENSION_NAME_DEFAULT;
            }

            // The extra must hold a File, because the value is cast to File.
            mStartingDirectory = (File) mReturningBundle.getSerializable(STARTING_DIR_KEY);
            if (mStartingDirectory == null) {
                mStartingDirectory = new File(DEFAULT_DIRECTORY);
            }

        }

        // UI INITIALIZATION
        mResultsText = (TextView) findViewById(R.id.results_text);
        mFileListView = (ListView) findViewById(R.id.file_list);
        mDoneButton = (Button) findViewById(R.id.btn_done);
        mUpButton = (ImageButton) findViewById(R.id.btn_up_file);
        mFileName = (EditText) findViewById(R.id.file_name_edit_text);

        mCurrentlySelectedFile = null; // member variable, pointing to the currently chosen directory

        // Both initialization branches set mStartingDirectory, so the browser starts there.
        if (mStartingDirectory != null) {
            mCurrentlySelectedFile = mStartingDirectory;
        }
        // Populate the listview with the non-hidden subdirectories
        FilenameFilter directoryFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                return file.isDirectory() && (!file.isHidden());
            }
        };

        // listFiles returns null for a path that is not a readable directory; that case becomes an
        // empty list below.
        File[] temp = mCurrentlySelectedFile.listFiles(directoryFilter);
        mResultsText.setText(mCurrentlySelectedFile.getAbsolutePath());
        ArrayList<File> fileList;
        if (temp != null && temp.length > 0) {
            // The first list keeps listFiles order; only refresh sorts by name.
            fileList = new ArrayList<>(Arrays.asList(temp));

        } else {
            fileList = new ArrayList<>();
        }

        this.mFileListAdapter = new FileListAdapter(SaveFileChooserActivity.this, fileList);//creates the list of directories
        mFileListView.setAdapter(mFileListAdapter);

        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                VelletiaActivity.logTrackingMessage("[SaveFileChooserActivity] [onCreate] [File onItemClick]");

                // Adapter items are File objects, so the tapped row becomes the current directory.
                mCurrentlySelectedFile = (File) parent.getItemAtPosition(position);
                // Moving down always leaves a parent to go back to, so up is enabled again.
                mUpButton.setEnabled(true);
                refresh();
            }
        });

        mUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VelletiaActivity.logTrackingMessage("[SaveFileChooserActivity] [onCreate] [up button onClick]");

                mCurrentlySelectedFile = mCurrentlySelectedFile.getParentFile();
                refresh();
                // At the filesystem root getParentFile returns null, so up is disabled there.
                if (mCurrentlySelectedFile.getParentFile() == null) {
                    mUpButton.setEnabled(false);
                }
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VelletiaActivity.logTrackingMessage("[SaveFileChooserActivity] [onCreate] [Done button onClick]");

                // without a selected directory, return a "could not export" message instead of a file
                String saveFileName = mFileName.getText().toString().trim();
                // Names that are blank or only whitespace are rejected below; otherwise the
                // trimmed name builds the path.
                if (mCurrentlySelectedFile != null) {
                    if (!saveFileName.equals("")) {

                        // For example, directory /sdcard/Docs, typed name " report " and extension
                        // ".txt" give /sdcard/Docs/report.txt.
                        mFileResults = mCurrentlySelectedFile.getAbsolutePath() + File.separator + mFileName.getText().toString().trim() + mExtensionName;
                        File file = new File(mFileResults);
                        // A new path returns at once; an existing one needs confirmation before it
                        // is returned.
                        if (!file.exists()) {
                            sendBackFile(mFileResults);
                        } else {
                            // This file already exists. WARN THE USER!
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SaveFileChooserActivity.this);
                            alertDialogBuilder.setTitle(R.string.duplicate_name_confirmation_title);
                            alertDialogBuilder.setMessage(R.string.duplicate_name_confirmation_message);

                            // Yes returns the same path; this activity never writes or deletes the
                            // file, it only hands back the path.
                            alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    VelletiaActivity.logTrackingMessage("[SaveFileChooserActivity] [onCreate] [Done button onClick] [duplicate dialog]  - Selected the YES button");
                                    // Send the file! User wants to override!
                                    sendBackFile(mFileResults);
                                }
                            });
                            // No only closes the dialog, so the user can change the name and press
                            // Done again.
                            alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    VelletiaActivity.logTrackingMessage("[SaveFileChooserActivity] [onCreate] [Done button onClick] [duplicate dialog]  - Selected the NO button");
                                    // Do Nothing! User wants to rename
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog builtDialog = alertDialogBuilder.create();
                            builtDialog.show();
                        }

                    } else {

                        // No file name! ERROR!
                        if (mBlankNameToast != null) {
                            // Drop the previous toast so only one blank-name message is shown.
                            mBlankNameToast.cancel();
                        }
                        mBlankNameToast = Toast.makeText(SaveFileChooserActivity.this, getString(R.string.save_file_chooser_file_name_blank), Toast.LENGTH_LONG);
                        mBlankNameToast.show();
                    }
                } else {
                    Intent in = new Intent();
                    // The message text goes under FILE_RESULT_KEY in place of a path, so callers
                    // must check the result code before treating the value as a file.
                    mReturningBundle.putString(FILE_RESULT_KEY, getString(R.string.save_file_chooser_could_not_export));
                    in.putExtras(mReturningBundle);
                    setResult(Activity.RESULT_FIRST_USER, in); // Result code 1
                    finish();
                }

            }
        });
    }

    private void sendBackFile(String absolutePath) {
        VelletiaActivity.logTrackingMessage("[SaveFileChooserActivity] [sendBackFile] - Resulting File Name: " + (absolutePath != null ? absolutePath : "NULL"));

        Intent i = new Intent();
        // The chosen path is stored under FILE_RESULT_KEY, and RESULT_OK marks it as a real save
        // location.
        mReturningBundle.putString(FILE_RESULT_KEY, absolutePath);
        i.putExtras(mReturningBundle);
        setResult(Activity.RESULT_OK, i); // Result code -1
        finish();
    }

    /**
     * Rebuilds the list for mCurrentlySelectedFile: updates the path label, lists non-hidden
     * subdirectories, sorts them by name ignoring case and installs a new adapter.
     */
    private void refresh() {
        VelletiaActivity.logTrackingMessage("[SaveFileChooserActivity] [refresh]");
        this.mResultsText.setText(mCurrentlySelectedFile.getAbsolutePath());

        FilenameFilter directoryFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                return file.isDirectory() && (!file.isHidden());
            }
        };

        File[] temp = mCurrentlySelectedFile.listFiles(directoryFilter);
        ArrayList<File> fileList;
        if (temp != null && temp.length > 0) {
            // For example "beta", "Alpha" and "gamma" are shown as Alpha, beta, gamma.
            Arrays.sort(temp, new Comparator<File>() {
                @Override
                public int compare(File object1, File object2) {
                    return object1.getName().compareToIgnoreCase(object2.getName());
                }
            });
            fileList = new ArrayList<>(Arrays.asList(temp));
        } else {
            fileList = new ArrayList<>();
        }
        // A fresh adapter replaces the old one, so the list always shows the new directory's
        // contents.
        this.mFileListAdapter = new FileListAdapter(SaveFileChooserActivity.this, fileList);
        mFileListView.setAdapter(mFileListAdapter);
        mFileListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        VelletiaActivity.logTrackingMessage("[SaveFileChooserActivity] [onBackPressed]");
        // A cancel carries no intent, so the caller receives no path.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

}
