/*
 * Shows a non-cancelable progress dialog while a background thread gets the diffuser manager and
 * scans the projects folder for projects stored in the old format, migrating each one it finds.
 * When the folder cannot be listed and does not exist, it is created and the default project is
 * loaded from assets, or an error dialog is shown if creation fails. A project counts as old when
 * its directory name is numeric and its <id>.prj file contains the text "mLocation". When the scan
 * ends, the dialog is dismissed and the activity finishes, both on the UI thread.
 */
package com.alrevel.mobilemeter;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.alrevel.airflowhood.R;
import com.alrevel.management.managers.ProjectManager;
import com.alrevel.management.utils.DefaultProjectLoader;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.util.Migrator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang3.StringUtils;

public class LoadDiffuserFile extends VelletiaActivity
{
    private static final String TAG = "LoadDiffuserFile";
    private ProgressDialog mProgress;
    /**
     * Set in onCreate before the worker thread starts; the anonymous Runnables use it because
     * inside them "this" is the Runnable, not the activity.
     */
    private LoadDiffuserFile mSelf;
    /*
     * Background task that loads the diffuser list and migrates old projects,
     * then closes this screen
     */

    Runnable uiUpdater = new Runnable()
    {
        public void run()
        {
            logTrackingMessage("[LoadDiffuserFile] [uiUpdater] - Thread to search for diffuser list");

            // Runs on the worker thread, before the project scan; its return value is not kept.
            BranchManager.getDiffuserManager(mSelf);
            searchForOldProjects();

            // Dialog and finish calls must happen on the UI thread, so they are posted from the
            // worker thread once both steps are done.
            mSelf.runOnUiThread(new Runnable()
            {
            	public void run()
				{
					logTrackingMessage("[LoadDiffuserFile] [uiUpdater] - Done looking for diffuser list");

            		//Attempt to clean up and dismiss the dialog box
                    if (mProgress != null && mProgress.isShowing() && !isFinishing())
                    {
                        mProgress.dismiss();
                    }

                	// Called even when the dialog was already gone, so the screen always closes
                	// once loading ends.
                	finish();
				}
           });
        }
    };

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load_diffuser_file);

        logTrackingMessage("[LoadDiffuserFile] [onCreate]");

        mSelf = this;

        mProgress = new ProgressDialog(this);
        mProgress.setTitle(getString(R.string.loading_title));
        mProgress.setMessage(getString(R.string.loading_message));
        // Not cancelable, so the user cannot reach the rest of the app before migration has
        // finished.
        mProgress.setCancelable(false);
        mProgress.show();

        // go load the file in the background
        new Thread(uiUpdater).start();
    }

    @Override
    protected void onDestroy()
    {
        // Dismissing here keeps the dialog from outliving the activity's window if the activity is
        // destroyed while loading.
        if (mProgress != null && mProgress.isShowing())
        {
            mProgress.dismiss();
        }

        super.onDestroy();
    }

    // Method that looks for the old projects and migrates the project to a new file if the old format is detected.
	// Returns true or false depending on if the project is in the old format.
	private boolean searchForOldProjects()
	{
        logTrackingMessage("[LoadDiffuserFile] [searchForOldProjects]");

		boolean projectFound = false;
		ProjectManager manager = BranchManager.getProjectManager(this);
		// listFiles returns null when the folder is missing or cannot be read, which selects the
		// creation branch below.
		File[] files = VelletiaFileUtils.PROJECTS_FOLDER.listFiles();

		if (files == null)
		{
			// If the folder exists but could not be listed, nothing is created or migrated.
			if (!VelletiaFileUtils.doesProjectFolderExist())
			{
				VelletiaFileUtils.PROJECTS_FOLDER.mkdirs();

				// The result of mkdirs is not relied on; existence is checked again instead.
				if (!VelletiaFileUtils.PROJECTS_FOLDER.exists())
				{
					// This method runs on the worker thread, so the error dialog is posted to the
					// UI thread.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							showErrorDialog(getString(R.string.load_diffuser_file_could_not_create_default_project));
						}
					});
				}
				else
				{
					DefaultProjectLoader.loadDefaultProjectFromAssets(this);
				}
			}
		}
		else
		{
			// Each entry has its own try, so a failing project is logged and the loop moves on to
			// the next one.
			for(File file : files)
			{
     			try
				{
					if(file.isDirectory())
					{   //Only numeric project directories are checked for the old format.
						String fileName = file.getName();

                        // A name such as "42" passes; "42_office" does not. A numeric name too
                        // large for an int, such as "99999999999", makes Integer.valueOf throw
                        // NumberFormatException, which the outer catch logs before skipping the
                        // entry.
                        if (StringUtils.isNumeric(fileName))
                        {
							//Old name is <ID>, so if this ID is numeric then it has not been yet updated to the new naming file scheme.
							File oldProjectFile = new File(VelletiaFileUtils.getProjectFolder(Integer.valueOf(file.getName())), file.getName() + ".prj");

							// Lines are appended without separators, since only the marker search
							// below uses the text.
							StringBuilder text = new StringBuilder();
							BufferedReader reader = null;
							InputStreamReader streamReader = null;

							try
							{
								streamReader = new InputStreamReader(new FileInputStream(oldProjectFile));
								reader = new BufferedReader(streamReader);
								String line = null;

								while((line = reader.readLine()) != null)
								{
									text.append(line);
								}
							}
							catch (IOException e)
							{
								// A missing or unreadable .prj file lands here, leaving the text
								// empty, so that project is not migrated.
								e.printStackTrace();
							}
							finally
							{
								try
								{
                                    if (reader != null)
                                    {
                                        reader.close();
                                    }

                                    if (streamReader != null)
                                    {
                                        streamReader.close();
                                    }
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}

							//If it is true that the file has mLocation in it then we've stumbled upon an old file.
							if(text.toString().contains("mLocation"))
							{

								// The project id is parsed again from the directory name and
								// passed with the shared project manager.
								Migrator.migrate(manager, Integer.valueOf(file.getName()));
								projectFound = true;
							}
                        }
					}
				}
				catch (FileNotFoundException e) {
					// These calls use this package's Log class, which writes output only when its
					// LOG flag is true; errorTracking is called either way.
					errorTracking("There was an issue finding the file to migrate to. " + e.getMessage());
					Log.e(TAG, "There was an issue finding the file to migrate to. " + e.getMessage(), e);
					e.printStackTrace();
				} catch (NumberFormatException ne) {
					errorTracking("There was an issue with converting the project id to an integer. " + ne.getMessage());
					Log.e(TAG, "Error attempting to migrate files " + ne.getMessage(), ne);
					ne.printStackTrace();
				} catch (RuntimeException re) {
                    errorTracking("There was an issue renaming the file. " + re.getMessage());
                    Log.e(TAG, "There was an issue renaming the file. " + re.getMessage(), re);
                    re.printStackTrace();
                } catch (IOException i) {
					errorTracking("There was an issue writing to the file. " + i.getMessage());
					Log.e(TAG, "There was an issue writing to the file. " + i.getMessage(), i);
					i.printStackTrace();
				} catch (Exception et) {
					errorTracking("Error attempting to migrate files. " + et.getMessage());
					Log.e(TAG, "Error attempting to migrate files " + et.getMessage(), et);
					et.printStackTrace();
				}
			}
		}

		// True when at least one project was migrated during this scan.
		return projectFound;
	}
}
