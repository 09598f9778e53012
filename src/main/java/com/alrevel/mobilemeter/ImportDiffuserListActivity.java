/*
 * Lets the user pick a zip file, extracts it into the external diffuser folder on a background
 * task, checks the extracted diffuser list, and shows the outcome in a dialog. onCreate opens
 * FileChooserActivity limited to the zip extension. onActivityResult passes the chosen path to
 * ImportDiffuserTask, whose doInBackground clears and refills the folder and then runs
 * checkVersion and checkForMissingFields. The static mFailedResultTitle and mFailedResultMessage
 * fields carry the dialog's string resource ids between the static checks and the task, and 0
 * means unset. The dialog's OK button navigates up after a successful import and finishes the
 * activity otherwise.
 */
package com.alrevel.mobilemeter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.alrevel.airflowhood.R;
import com.alrevel.management.localdb.DatabaseHelper;
import com.alrevel.management.localfs.CSVDiffuserManager;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.util.FileChooserActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ImportDiffuserListActivity extends VelletiaActivity {
    /**
     * Request code for the chooser launched in onCreate; onActivityResult ignores results that
     * carry any other code.
     */
    private static final int REQUEST_CODE = 111;
    /**
     * Passed to the chooser under "ExtensionNameKey" to limit which files it offers.
     */
    private static final String RESULT_EXTENSION = ".zip";

    /**
     * Shows the result dialog from strings the caller has already resolved. It cannot be
     * cancelled, so it can only close through its OK button, and ImportResultDialogDismiss then
     * decides where the user goes.
     */
    @SuppressWarnings({"InnerClassTooDeeplyNested", "MismatchedReadAndWriteOfArray"})
    private static class DisplayResultDialogRunnable implements Runnable {
        private Activity mContext;
        private String mTitle;
        private String mMessage;
        // Not read here; only passed on to ImportResultDialogDismiss.
        private boolean mHasImported = false;

        /**
         * Default constructor for the Runnable. Sets private values.
         * @param context the parent context.
         * @param title the title for the Dialog.
         * @param message the message for the Dialog.
         * @param hasImported boolean value to determine if the file was imported.
         */
        public DisplayResultDialogRunnable(Activity context, String title, String message, boolean hasImported) {
            logTrackingMessage("[ImportDiffuserListActivity] [DisplayResultDialogRunnable]");
            mTitle = title;
            mMessage = message;
            mContext = context;
            mHasImported = hasImported;
        }

        /**
         * Displays the Dialog that shows the outcome of unzipping and replacing.
         */
        @Override
        public void run() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setMessage(mMessage);
            dialog.setTitle(mTitle);
            dialog.setCancelable(false);

            ImportResultDialogDismiss dismisser = new ImportResultDialogDismiss(mContext, mHasImported);
            dialog.setPositiveButton(mContext.getString(R.string.ok), dismisser);
            dialog.create().show();
        }
    }

    /**
     * Holds the four coefficient column counts parsed from one CSV row by calculateColumnCount;
     * checkForMissingFields adds them up to find how many columns remain for the product fields.
     */
    private static class CoeffCount {
        private int mBFCount;
        private int mFlowInfl;
        private int mFlowHigh;
        private int mFlowLow;

        /**
         * Constructor for the Coefficient container object.
         * @param coeffBF the amount of backflow coefficient columns.
         * @param coeffFlowInfl the amount of inflection columns.
         * @param coeffFlowHigh the amount of flow coefficient high columns.
         * @param coeffFlowLow the amount of flow coefficient low columns.
         */
        public CoeffCount(int coeffBF, int coeffFlowInfl, int coeffFlowHigh, int coeffFlowLow) {
            logTrackingMessage("[ImportDiffuserListActivity] [CoeffCount]");
            mBFCount = coeffBF;
            mFlowInfl = coeffFlowInfl;
            mFlowHigh = coeffFlowHigh;
            mFlowLow = coeffFlowLow;
        }

        /**
         * @return the count of backflow coefficient columns.
         */
        public int getBFCount() {
            return mBFCount;
        }

        /**
         * @return the count of inflection columns.
         */
        public int getFlowInflCount() {
            return mFlowInfl;
        }

        /**
         * @return the count of flow coefficient high columns.
         */
        public int getFlowHighCount() {
            return mFlowHigh;
        }

        /**
         * @return the count of flow coefficient low columns.
         */
        public int getFlowLowCount() {
            return mFlowLow;
        }
    }

    /**
     * Does the unzip and validation off the UI thread. Its single String parameter is the zip
     * path, and its Boolean result is true only when the extracted list passes both checks.
     */
    private static class ImportDiffuserTask extends AsyncTask<String, Void, Boolean> {
        private Activity mContext;
        private ProgressDialog mProgress;
        /**
         * Only used as the tag for the Log.e calls in doInBackground.
         */
        private final String TAG = ImportDiffuserTask.class.getSimpleName();

        public ImportDiffuserTask(Activity context) {
            logTrackingMessage("[ImportDiffuserListActivity] [ImportDiffuserTask]");
            mContext = context;
            // Built in the constructor so that onPostExecute can always call isShowing on it.
            mProgress = new ProgressDialog(mContext);
        }
        /**
         * Create the progress dialog on start up.
         */
        @Override
        protected void onPreExecute() {
            logTrackingMessage("[ImportDiffuserListActivity] [ImportDiffuserTask] [Pre Execute]");

            mProgress.setTitle(mContext.getString(R.string.loading_title));
            mProgress.setMessage(mContext.getString(R.string.loading_message));
            // Not cancellable, so the user cannot leave the screen while the folder is half
            // extracted.
            mProgress.setCancelable(false);
            mProgress.show();
        }

        /**
         * Attempt to extract the zipped file into the designated folder.
         * @param strings the path of the zipped file.
         * @return true if success, false otherwise.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            File diffuserListFile = VelletiaFileUtils.EXTERNAL_DIFFUSER_LIST;
            File diffuserFolder = VelletiaFileUtils.EXTERNAL_DIFFUSER_FOLDER;
            // A path that is empty after trimming returns false before the folder is touched, and
            // onPostExecute then shows the generic failure strings.
            String filePath = strings[0].trim();

            if(filePath.isEmpty())
                return false;

            ZipInputStream zipStream = null;
            FileOutputStream fileOutputStream;
            // Records whether the old folder contents were already deleted. If the failure comes
            // before that point, the task returns early and the folder is unchanged.
            boolean folderCleared = false;

            try {
                // The zip is opened before anything is deleted, so a path that cannot be opened
                // throws here while folderCleared is still false.
                zipStream = new ZipInputStream(new FileInputStream(filePath));
                ZipEntry entry = null;

                Log.i("VelletiaFileUtils", "[ImportDiffuserListActivity][ImportDiffuserTask][doInBackground] EXTERNAL_DIFFUSER_FOLDER: " + diffuserFolder.getAbsolutePath());

                // Only removes the folder's direct children, so a subfolder that still holds files
                // stays in place.
                deleteFolder(diffuserFolder);
                folderCleared = true;
                diffuserFolder.mkdirs();
                // The trailing separator keeps sibling folders from passing the prefix test. For
                // example, with folder /x/diff the entry "../diff2/a.csv" resolves to
                // /x/diff2/a.csv, which does not start with "/x/diff/".
                String diffuserFolderPath = diffuserFolder.getCanonicalPath() + File.separator;

                while((entry = zipStream.getNextEntry()) != null) {
                    File ofile = new File(diffuserFolder, entry.getName());

                    // Entries that resolve outside the folder, for example through "..", are
                    // logged and skipped rather than written.
                    if (!ofile.getCanonicalPath().startsWith(diffuserFolderPath)) {
                        VelletiaActivity.errorTracking("Skipping zip entry outside of the diffuser folder: " + entry.getName());
                        continue;
                    }

                    if (entry.isDirectory()) {
                        // Directory entries only create the directory. A file entry whose parent
                        // was never created fails in the FileOutputStream below, and only that
                        // entry is lost.
                        ofile.mkdirs();
                        continue;
                    }

                    // This reads exactly the size declared in the entry header, or the whole entry
                    // when the header gives no size. If the stream ends early, the IOException is
                    // caught by the outer handler and the remaining entries are not extracted.
                    byte[] data = entry.getSize() >= 0 ? IOUtils.readFully(zipStream, (int)entry.getSize()) : IOUtils.toByteArray(zipStream);

                    // Reset for each entry so that the finally block closes only the stream opened
                    // for this entry.
                    fileOutputStream = null;

                    try {
                        fileOutputStream = new FileOutputStream(ofile);
                        fileOutputStream.write(data);
                    } catch(IOException e) {
                        VelletiaActivity.errorTracking("There was an issue writing to the output file. " + e.getMessage());
                        e.printStackTrace();
                    } finally {
                        if(fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                                VelletiaActivity.errorTracking("There was an issue closing the output file. " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // If the folder was already cleared, whatever was extracted before the failure
                // stays in the folder and is validated below.
                VelletiaActivity.errorTracking("There was an issue unzipping the file. " + e.getMessage());
                e.printStackTrace();
                Log.e(TAG, "Unzipping failed, reason: ", e);
                // Before the folder was cleared, nothing has changed on disk, so the task returns
                // false without validating. No strings are set at that point, so onPostExecute
                // falls back to its generic failure message.
                if(!folderCleared)
                    return false;
            } finally {
                if(zipStream != null) {
                    try {
                        zipStream.close();
                    } catch (IOException e) {
                        VelletiaActivity.errorTracking("There was an issue closing the zip or output streams. " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            // The checks short-circuit, so checkForMissingFields runs only when the version
            // passed. A version failure therefore keeps the version strings that checkVersion set.
            if(diffuserListFile.exists() && checkVersion(diffuserListFile) && checkForMissingFields(diffuserListFile)) {
                // The mFailed* fields hold whatever the dialog will show, so the success strings
                // are stored in them as well.
                mFailedResultTitle = R.string.import_diffuser_finished_import_title;
                mFailedResultMessage = R.string.import_diffuser_finished_import_success_message;
                return true;
            } else {
                // On failure the extracted contents are deleted and a CSVDiffuserManager is built
                // with the activity. The instance is never used, so only its constructor's effects
                // matter. deleteFolder throws no checked exception, so the IOException handler can
                // only be reached from that constructor.
                try {
                    if(diffuserFolder.exists()) {
                        deleteFolder(diffuserFolder);
                    }
                    CSVDiffuserManager defaultReplacer = new CSVDiffuserManager(mContext);
                } catch (IOException e) {
                    VelletiaActivity.errorTracking("There was an issue with accessing the directory to delete. " + e.getMessage());
                    e.printStackTrace();
                    Log.e(TAG, "Restoring after failure failed, reason: ", e);
                } catch (IllegalArgumentException e) {
                    VelletiaActivity.errorTracking("The directory doesn't exist. " + e.getMessage());
                    e.printStackTrace();
                    Log.e(TAG, "The directory doesn't exist. ", e);
                }
                // Returns false whether or not the clean-up above succeeded.
                return false;
            }
        }

        /**
         * Dismiss the progress bar and display the result.
         * @param b result of the operation.
         */
        @Override
        protected void onPostExecute(Boolean b) {
            logTrackingMessage("[ImportDiffuserListActivity] [ImportDiffuserTask] [Post Execute]");
            // The database is reset only after a successful import, and this happens before the
            // dialog appears.
            if(b) {
                DatabaseHelper ipDB = DatabaseHelper.getInstance(mContext);
                ipDB.resetDatabase();
            }
            // The progress dialog is dismissed first, so it never sits on top of the result
            // dialog.
            if(mProgress.isShowing())
                mProgress.dismiss();

            // Covers the paths that never set any strings, such as an empty path or a zip that
            // cannot be opened. In those cases both ids are still 0 and the generic failure title
            // and message are used.
            if(mFailedResultMessage == 0 || mFailedResultTitle == 0) {
                mFailedResultTitle = R.string.import_diffuser_failed_to_open_diffuser_list_title;
                mFailedResultMessage = R.string.import_diffuser_finished_import_fail_message;
            }

            // onPostExecute already runs on the UI thread, so runOnUiThread runs the Runnable at
            // once rather than queuing it.
            mContext.runOnUiThread(new DisplayResultDialogRunnable(mContext, mContext.getString(mFailedResultTitle), mContext.getString(mFailedResultMessage), b));
        }
    }

    /**
     * OK-button handler for the result dialog. It closes the dialog and then leaves the activity
     * in one of two ways, depending on the import result.
     */
    private static class ImportResultDialogDismiss implements DialogInterface.OnClickListener {
        private Activity mContext;
        private boolean mHasImported = false;

        /**
         * Default constructor for the Listener. Stores the result of unzipping.
         * @param context the parent context.
         * @param hasImported boolean for the result of the import.
         */
        public ImportResultDialogDismiss(Activity context, boolean hasImported) {
            logTrackingMessage("[ImportDiffuserListActivity] [ImportResultDialogDismiss]");
            mContext = context;
            mHasImported = hasImported;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            logTrackingMessage("[ImportDiffuserListActivity] [ImportResultDialogDismiss] [onClick]");
            dialog.dismiss();

            // A successful import navigates up to the parent activity. A failed import only
            // finishes this activity, which returns to whatever screen lies below it.
            if(mHasImported) {
                NavUtils.navigateUpFromSameTask(mContext);
            } else
                mContext.finish();
        }
    }

    /**
     * Static so that the static checkVersion can write them. Because they outlive a single
     * activity instance, onCreate sets both back to 0 so that values from an earlier import cannot
     * reach this import's dialog.
     */
    private static int mFailedResultTitle = 0;
    private static int mFailedResultMessage = 0;

    /**
     * Used as an exact count, not a lower bound: every data row must have this many columns left
     * after subtracting its coefficient columns.
     */
    private static final int DIFFUSER_MIN_COLUMN_COUNT = 22;

    /**
     * Holds the running import task; it is set in unZipAndReplaceDiffuserList.
     */
    private ImportDiffuserTask mImportDiffuser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_diffuser_list);

        logTrackingMessage("[ImportDiffuserListActivity] [onCreate]");
        // prevent the screen from sleeping
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The chooser is started straight from onCreate, so this activity's own layout only shows
        // behind it and behind the dialogs.
        Intent intent = new Intent(this, FileChooserActivity.class);
        Bundle extras = new Bundle();
        extras.putString("ExtensionNameKey", RESULT_EXTENSION);
        intent.putExtras(extras);

        this.startActivityForResult(intent, REQUEST_CODE);

        mFailedResultTitle = 0;
        mFailedResultMessage = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                logTrackingMessage("[ImportDiffuserListActivity] [onActivityResult] [REQUEST_CODE] [RESULT_OK]");
                // A RESULT_OK with no data intent does nothing, and the activity stays open.
                if(data != null) {
                    unZipAndReplaceDiffuserList(data.getStringExtra("FileResultKey"));
                }
            } else if(resultCode == RESULT_FIRST_USER) {
                logTrackingMessage("[ImportDiffuserListActivity] [onActivityResult] [REQUEST_CODE] [RESULT_FIRST_USER]");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getString(R.string.file_not_saved_title));
                builder.setMessage(data.getStringExtra("FileResultKey"));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                // Any other result, such as the user cancelling the chooser, closes this activity.
                this.finish();
            }
        }
    }

    /**
     * Execute the async task to unzip and replace the diffuser list.
     * @param pathToFile the path of the chosen zip file.
     */
    private void unZipAndReplaceDiffuserList(String pathToFile) {
        logTrackingMessage("[ImportDiffuserListActivity] [onActivityResult] - Chosen File: " + ((pathToFile != null) ? pathToFile : "NULL"));
        mImportDiffuser = new ImportDiffuserTask(this);
        // A new task is created for each call, since an AsyncTask instance can only be executed
        // once.
        mImportDiffuser.execute(pathToFile);
    }

    /**
     * Method to delete the files directly inside a folder.
     * @param folder the folder whose files are deleted.
     */
    private static void deleteFolder(File folder) {
        // A missing path or a plain file is left alone. The return value of delete is ignored, so
        // entries that cannot be deleted, such as non-empty subfolders, stay without any error.
        if(folder.isDirectory()) {
            String[] children = folder.list();

            for(int i = 0; i < children.length; i++) {
                File f = new File(folder, children[i]);
                f.delete();
            }
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static boolean checkVersion(File diffuserList) {
        logTrackingMessage("[ImportDiffuserListActivity] [checkVersion]");
        boolean versionIsCorrect = false;

        if(diffuserList.exists()) {
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader reader = null;

            try {
                fis = new FileInputStream(diffuserList);
                isr = new InputStreamReader(fis);
                reader = new BufferedReader(isr);

                String versionColumn = reader.readLine();
                // An empty file makes readLine return null, and a value such as " 7" or "v7" fails
                // to parse. Both exceptions land in the catch below and set the failed-to-open
                // strings.
                versionColumn = versionColumn.split(",")[0];

                if(Integer.valueOf(versionColumn) >= VelletiaFileUtils.ASSETS_DIFFUSER_LIST_VERSION)
                    versionIsCorrect = true;
                else {
                    // Only a lower version sets these strings; on success the fields keep their
                    // earlier values.
                    mFailedResultTitle = R.string.import_diffuser_version_check_failed_title;
                    mFailedResultMessage = R.string.import_diffuser_version_check_failed;
                }
            } catch(Exception e) {
                e.printStackTrace();

                mFailedResultTitle = R.string.import_diffuser_failed_to_open_diffuser_list_title;
                mFailedResultMessage = R.string.import_diffuser_failed_to_open_diffuser_list;
            } finally {
                try {
                    if(reader != null)
                        reader.close();
                    if(isr != null)
                        isr.close();
                    if(fis != null)
                        fis.close();
                } catch (IOException e) {
                    VelletiaActivity.errorTracking("The input streams or buffer was closed already.");
                    e.printStackTrace();
                }
            }
        }

        return versionIsCorrect;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static boolean checkForMissingFields(File diffuserList) {
        logTrackingMessage("[ImportDiffuserListActivity] [checkForMissingFields]");
        boolean fieldsArePresent = false;

        if(diffuserList.exists()) {
            fieldsArePresent = true;
            FileInputStream fis = null;
            InputStreamReader isr = null;
            BufferedReader reader = null;

            try {
                fis = new FileInputStream(diffuserList);
                isr = new InputStreamReader(fis);
                reader = new BufferedReader(isr);
                String readLine = null;

                int prodColCount = DIFFUSER_MIN_COLUMN_COUNT;
                String[] cols = null;
                CoeffCount coeffAmounts = null;
                int coeffTotalCount = 0;

                // Skips the header line, which holds the version checked by checkVersion.
                reader.readLine();

                while((readLine = reader.readLine()) != null) {
                    // String.split drops trailing empty strings, so a row ending in empty fields
                    // such as "a,b,," counts as 2 columns and fails the check.
                    cols = readLine.split(",");
                    try {
                        coeffAmounts = calculateColumnCount(cols);
                    } catch(NumberFormatException | ArrayIndexOutOfBoundsException e) {
                        fieldsArePresent = false;
                        continue;
                    }
                    coeffTotalCount = coeffAmounts.getBFCount() + coeffAmounts.getFlowInflCount() + coeffAmounts.getFlowHighCount() + coeffAmounts.getFlowLowCount();

                    // Worked example: a row of 30 columns whose markers declare 3, 1, 2 and 2
                    // coefficients gives 30 - 8 = 22, which passes.
                    if(cols.length - coeffTotalCount != prodColCount) {
                        fieldsArePresent = false;
                    }
                }
            } catch(FileNotFoundException fnfe) {
                VelletiaActivity.errorTracking("The file was not found. File Path: " + diffuserList.getAbsolutePath() + " File Name: " + diffuserList.getName() + " " + fnfe.getMessage());
                fnfe.printStackTrace();
            } catch(IOException ioe) {
                VelletiaActivity.errorTracking("There were issues reading from the buffer." + ioe.getMessage());
                ioe.printStackTrace();
            } finally {
                try {
                    if(reader != null)
                        reader.close();
                    if(isr != null)
                        isr.close();
                    if(fis != null)
                        fis.close();
                } catch (IOException e) {
                    VelletiaActivity.errorTracking("The input streams or buffer was closed already.");
                    e.printStackTrace();
                }
            }
        }

        return fieldsArePresent;
    }

    /**
     * Search the line <code>tokens</code> to calculate where the diffuser product columns end.
     * @param tokens line to parse.
     * @return container with the counts of the coefficients.
     */
    private static CoeffCount calculateColumnCount(String[] tokens) {
        logTrackingMessage("[ImportDiffuserListActivity] [calculateColumnCount]");
        int counter = 0;

        int coeffBF = 0;
        int coeffFlowInfl = 0;
        int coeffFlowHigh = 0;
        int coeffFlowLow = 0;

        for(String s : tokens) {
            switch(s) {
                case "[BACKFLOWCOEFFICIENTS]":
                    coeffBF = Integer.valueOf(tokens[counter + 1]);
                    break;
                case "[FLOWCOEFFICIENTINFLECTION]":
                    coeffFlowInfl = Integer.valueOf(tokens[counter + 1]);
                    break;
                case "[FLOWCOEFFICIENTHIGH]":
                    coeffFlowHigh = Integer.valueOf(tokens[counter + 1]);
                    break;
                case "[FLOWCOEFFICIENTLOW]":
                    coeffFlowLow = Integer.valueOf(tokens[counter + 1]);
                    break;
            }

            counter++;
        }

        return new CoeffCount(coeffBF, coeffFlowInfl, coeffFlowHigh, coeffFlowLow);
    }
}
