/*
 * Lets the user browse the device's folders and pick one file, whose absolute path goes back to
 * the screen that started it. It starts in the directory passed in the extras, or in a default
 * folder on external storage. It lists non-hidden entries and, when an extension is given, only
 * files ending in it, while folders always stay listed. mCurrentlySelectedFile is the shared
 * state: the list and up-button listeners change it, then call refresh. Refresh lists it again if
 * it is a directory, or returns its path with RESULT_OK if it is a file. Pressing back ends with
 * RESULT_CANCELED instead.
 */
package com.alrevel.mobilemeter.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * This class creates and manages the UI portion and logic which allows a user
 * to browse for files for import/export functionality.
 */
public class FileChooserActivity extends VelletiaActivity {

    /**
     * Extras keys: the caller may pass an extension string and a starting directory as a
     * Serializable File, and reads the chosen path back under FILE_RESULT_KEY.
     */
    public final static String EXTENSION_NAME_KEY = "ExtensionNameKey";
    public final static String STARTING_DIR_KEY = "StartingDir";
    public final static String FILE_RESULT_KEY = "FileResultKey";

    /**
     * The incoming extras are reused as the result bundle, so the caller gets its own extras back
     * with the file path added.
     */
    private Bundle mReturningBundle;
    private TextView mResultsText;
    private ListView mFileListView;
    private FileListAdapter mFileListAdapter;

    /**
     * mCurrentlySelectedFile holds the directory being listed or the file just tapped.
     */
    private File mCurrentlySelectedFile, mStartingDirectory;

    /**
     * A null value turns off extension filtering, though hidden entries are still dropped.
     */
    private String mExtensionName;

    private ImageButton mUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        logTrackingMessage("[FileChooserActivity] [onCreate]");

        // Get data and ensure data is valid.
        Intent dataIntent = getIntent();
        // getExtras returns null when the activity was started without extras.
        mReturningBundle = dataIntent.getExtras();
        // Fallback directory, used when there are no extras or they carry no STARTING_DIR_KEY.
        final String mDefaultDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "PredictAir";

        //mExtensionName can be null, then all the extensions are acceptable.
        if (mReturningBundle == null) {
            // An empty bundle is created so that sendBackFile always has a bundle to put the
            // result into.
            mReturningBundle = new Bundle();
            mExtensionName = null;
            mStartingDirectory = new File(mDefaultDir);
        } else {
            mExtensionName = mReturningBundle.getString(EXTENSION_NAME_KEY);
            // An empty extension is handled the same as no extension.
            if (mExtensionName == null || mExtensionName.equals("")) {
                mExtensionName = null;
            }

            mStartingDirectory = (File) mReturningBundle.getSerializable(STARTING_DIR_KEY);
            if (mStartingDirectory == null) {
                mStartingDirectory = new File(mDefaultDir);
            }
        }

        mResultsText = (TextView) findViewById(R.id.results_text);
        mFileListView = (ListView) findViewById(R.id.file_list);
        mUpButton = (ImageButton) findViewById(R.id.btn_up_file);

        mCurrentlySelectedFile = null;
        if (mStartingDirectory != null) {
            mCurrentlySelectedFile = mStartingDirectory;
        }

        // For example, with extension ".csv", "data.csv" and any visible folder are kept, while
        // "data.txt" and ".hidden.csv" are dropped.
        FilenameFilter mFileNameFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                File sel = new File(dir, filename);
                if (mExtensionName == null) return !sel.isHidden();

                boolean showFile = true;

                // Filter out hidden files & folders
                if (sel.isHidden()) {
                    showFile = false;
                }
                // Keep all folders
                else if (sel.isDirectory()) {
                    showFile = true;
                }
                // Filter out files that don't end in mExtension
                else if (!sel.getName().endsWith(mExtensionName)) {
                    showFile = false;
                }

                return showFile;

            }
        };

        // listFiles returns null if the path is not a readable directory; the check below turns
        // that into an empty list.
        File[] mFileList = mCurrentlySelectedFile.listFiles(mFileNameFilter);
        mResultsText.setText(mCurrentlySelectedFile.getAbsolutePath());

        ArrayList<File> mFileFilteredList;
        if (mFileList != null && mFileList.length > 0) {
            mFileFilteredList = new ArrayList<File>(Arrays.asList(mFileList));
        } else {
            mFileFilteredList = new ArrayList<File>();
        }

        mFileListAdapter = new FileListAdapter(this, mFileFilteredList);
        mFileListView.setAdapter(mFileListAdapter);

        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tapped row's File becomes the current selection, and refresh then decides
                // whether to descend into it or return it.
                mCurrentlySelectedFile = (File) parent.getItemAtPosition(position);

                // After a tap there is a parent to go back to, so the up button is enabled again.
                mUpButton.setEnabled(true);
                refresh();

            }
        });

        mUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logTrackingMessage("[FileChooserActivity] [onCreate] [Up Folder Button Click]");

                // Navigate to parent directory
                mCurrentlySelectedFile = mCurrentlySelectedFile.getParentFile();
                refresh();

                // Disable button if we can't go up anymore
                if (mCurrentlySelectedFile.getParentFile() == null) {
                    mUpButton.setEnabled(false);
                }

            }
        });
    }

    /**
     * Puts the path into the reused extras bundle, sets RESULT_OK and closes the activity.
     */
    private void sendBackFile(String selectedFileString) {
        logTrackingMessage("[FileChooserActivity] [sendBackFile]");

        Intent returnDataIntent = new Intent();
        mReturningBundle.putString(FILE_RESULT_KEY, selectedFileString);
        returnDataIntent.putExtras(mReturningBundle);
        setResult(RESULT_OK, returnDataIntent);
        finish();
    }

    /**
     * The path label is updated before the branch, so it shows a picked file's path too, just
     * before the activity finishes.
     */
    private void refresh() {
        logTrackingMessage("[FileChooserActivity] [refresh]");
        mResultsText.setText(mCurrentlySelectedFile.getAbsolutePath());

        if (mCurrentlySelectedFile.isDirectory()) {

            FilenameFilter mFileNameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    if (mExtensionName == null) return !sel.isHidden();

                    boolean showFile = true;

                    // Filter out hidden files & folders
                    if (sel.isHidden()) {
                        showFile = false;
                    }
                    // Keep all folders
                    else if (sel.isDirectory()) {
                        showFile = true;
                    }
                    // Filter out files that don't end in mExtension
                    else if (!sel.getName().endsWith(mExtensionName)) {
                        showFile = false;
                    }

                    return showFile;

                }
            };

            File[] mFileList = mCurrentlySelectedFile.listFiles(mFileNameFilter);

            ArrayList<File> mFileFilteredList;
            if (mFileList != null && mFileList.length > 0) {
                // Names are sorted ignoring case, so "b.csv", "A.csv" is listed as "A.csv",
                // "b.csv".
                Arrays.sort(mFileList, new Comparator<File>() {
                    @Override
                    public int compare(File object1, File object2) {
                        return object1.getName().compareToIgnoreCase(object2.getName());
                    }
                });
                mFileFilteredList = new ArrayList<File>(Arrays.asList(mFileList));
            } else {
                mFileFilteredList = new ArrayList<File>();
            }

            // Each refresh builds a new adapter over the new list instead of changing the old one.
            mFileListAdapter = new FileListAdapter(this, mFileFilteredList);
            mFileListView.setAdapter(mFileListAdapter);
            mFileListAdapter.notifyDataSetChanged();
        } else {
            String selectedFileString = mCurrentlySelectedFile.getAbsolutePath();
            // A path that is blank after trimming is not returned.
            if (!selectedFileString.trim().equals("")) {
                sendBackFile(selectedFileString);
            }
        }
    }

    /**
     * Cancel out of this activity and set the result to {@link #RESULT_CANCELED}
     */
    @Override
    public void onBackPressed() {
        // The result is set to RESULT_CANCELED so the caller can tell that no file was chosen.
        super.onBackPressed();
        logTrackingMessage("[FileChooserActivity] [onBackPressed]");
        setResult(RESULT_CANCELED);
        finish();
    }

}
