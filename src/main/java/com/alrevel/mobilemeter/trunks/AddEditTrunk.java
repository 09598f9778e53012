/*
 * Creates a new project (a trunk here) or edits an existing one, depending on intent extras.
 * onCreate reads the extras and either fills the fields from the project at the passed index or
 * suggests a default name with SETUP status. It locks the text fields for imported projects. The
 * Done listener checks the name against the stored projects, fills and persists the project, makes
 * the persisted copy current and opens LoadTrunksScreen. mCurrentTrunk is shared between the two
 * paths: onCreate sets it when editing, and otherwise the first Done click creates it.
 */
package com.alrevel.mobilemeter.trunks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alrevel.airflowhood.R;
import com.alrevel.management.managers.ProjectManager;
import com.alrevel.management.types.Project;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;

import java.util.List;

public class AddEditTrunk extends VelletiaActivity {

    /**
     * getIntent().getExtras() returns null when the intent has no extras, so every caller must add
     * at least one extra before starting this screen.
     */
    private Bundle mIncomingBundle = null;

    public final static String IS_EDITING = "IsEditing";
    public final static String IS_IMPORT_PROJECT_KEY = "IsImportProject";
    public final static String CALLING_ACTIVITY = "Calling Activity";

    private boolean mIsEditing = false;
    private int mTrunkIndex;
    private String mCallingActivity = "";

    public boolean mIsImportProject = false;

    private List<Project> mTrunks;

    private ProjectManager mProjManager;

    private Project mCurrentTrunk;

    public Context mContext;

    private Button mDoneButton;
    private Button mCancelButton;

    private TextView mTrunkNameText;
    private TextView mCompanyText;
    private TextView mStatusText;
    private TextView mNotesText;

    /**
     * Method invoked by Android upon the creation of the activity
     * Initializes all necessary components of the activity.
     *
     * @param savedInstanceState Parameter ignored by app, leftover parameter of super.onCreate() method.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_trunk);
        logTrackingMessage("[AddEditTrunk] [onCreate]");

        mIncomingBundle = getIntent().getExtras();
        mIsEditing = mIncomingBundle.getBoolean(IS_EDITING, false);
        mIsImportProject = mIncomingBundle.getBoolean(IS_IMPORT_PROJECT_KEY, false);
        // This extra must be set, because onBackPressed calls equals on it without a null check.
        mCallingActivity = mIncomingBundle.getString(CALLING_ACTIVITY);

        mProjManager = BranchManager.getProjectManager(this);

        mContext = this;

        mTrunkNameText = (EditText) findViewById(R.id.add_edit_trunk_name);
        mStatusText = (TextView) findViewById(R.id.add_edit_trunk_status_text);
        mCompanyText = (EditText) findViewById(R.id.add_edit_trunk_company);
        mNotesText = (EditText) findViewById(R.id.add_edit_trunk_notes);
        mDoneButton = (Button) findViewById(R.id.add_edit_trunk_done_button);
        mCancelButton = (Button) findViewById(R.id.add_edit_trunk_cancel_button);

        if (mIsEditing) {
            mTrunks = mProjManager.list();
            // The index refers to the order of mProjManager.list().
            mTrunkIndex = mIncomingBundle.getInt(LoadTrunksScreen.TRUNK_INDEX_KEY);

            // The passed index must lie within the size of the project list, or get throws
            // IndexOutOfBoundsException.
            mCurrentTrunk = mTrunks.get(mTrunkIndex);
            mTrunkNameText.setText(mCurrentTrunk.getName());
            // String.valueOf shows the text "null" when the project has no status, instead of
            // throwing.
            mStatusText.setText(String.valueOf(mCurrentTrunk.getStatus()));
            mCompanyText.setText(mCurrentTrunk.getCompany());
            mNotesText.setText(mCurrentTrunk.getNotes());
            BranchManager.setCurrentProject(mCurrentTrunk);
        }
        else {
            mTrunks = mProjManager.list();


            // Suggests a default name. If any existing name starts with the base name B, the
            // suggestion is B(n+1), where n is the highest number inside the parentheses of such
            // names. Example: "B" then "B(2)" gives "B(3)". If only "B" exists, n stays 0 and
            // the result is "B(1)".
            boolean isRepeated = false;
            int nameIndex = 0;
            for (Project current : mTrunks) {
                // String.valueOf turns a missing name into "null", so trim cannot throw.
                String name = String.valueOf(current.getName()).trim();

                if (name.startsWith(getString(R.string.add_edit_trunk_new_branch_name))) {
                    // Example with base name "B": "B(2)" splits into "B" and "2)", and removing
                    // ")" leaves 2. A name like "Bx" has no "(" and only marks the name as
                    // repeated.
                    String temp[] = name.split("\\(");

                    if (temp.length > 1) {
                        // Takes the text after the first "(" and removes ")" before parsing it as
                        // an integer. Text that is not a number is ignored.
                        try {
                            nameIndex = Math.max(nameIndex, Integer.valueOf(temp[1].replace(")", "")));
                        } catch (NumberFormatException e) {
                            // Not a numbered default name.
                        }
                    }

                    isRepeated = true;
                }
            }

            String newName = isRepeated ? getString(R.string.add_edit_trunk_new_branch_name) + "(" + (nameIndex + 1) + ")" : getString(R.string.add_edit_trunk_new_branch_name);

            mTrunkNameText.setText(newName);
            // New projects always start in the SETUP state.
            mStatusText.setText(com.alrevel.management.types.Status.SETUP.toString());

        }

        // For imported projects the name, company and notes cannot be edited. The status view is
        // never enabled or disabled here.
        if (mIsImportProject) {
            mCompanyText.setEnabled(false);
            mTrunkNameText.setEnabled(false);
            mNotesText.setEnabled(false);
        }
        else {
            mCompanyText.setEnabled(true);
            mTrunkNameText.setEnabled(true);
            mNotesText.setEnabled(true);
        }

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logTrackingMessage("[AddEditTrunk] [onCreate] [Click Done Button]");
                // The first click creates the new project. Later clicks, for example after a
                // rejected name, reuse the same object.
                if (mCurrentTrunk == null) {
                    mCurrentTrunk = new Project().setName(mTrunkNameText.getText().toString().trim());
                }

                String name = mTrunkNameText.getText().toString().trim();
                // A name that is empty after trimming gets the "incorrect name" error instead.
                if (!name.equals("")) {
                    boolean isRepeated = false, isCorrect = false;

                    // Duplicate names are rejected. When editing, a trunk can keep its own name.
                    for (Project current : mProjManager.list()) {
                        // The exception compares with mCurrentTrunk's stored name, which a
                        // rejected click leaves unchanged. Example: when editing "B(1)", keeping
                        // "B(1)" passes, but typing the name of another existing project is
                        // rejected. New projects get no exception.
                        if (name.equals(current.getName()) && !(mIsEditing && name.equals(mCurrentTrunk.getName()))) {
                            isRepeated = true;
                        }
                    }

                    if (!isRepeated) {
                        mCurrentTrunk.setName(name);
                        isCorrect = true;
                    } else {
                         errorMessage(R.string.add_edit_trunk_name_repeated);
                    }


                    // Company, status and notes are written even when the name was rejected, but
                    // they are saved only when isCorrect is true. An empty company or note is
                    // stored as one space.
                    String company = mCompanyText.getText().toString().trim();
                    if (!company.equals("")) {
                        mCurrentTrunk.setCompany(company);
                    } else {
                        mCurrentTrunk.setCompany(" ");
                    }

                    // Saving always resets the status to SETUP, including for an edited project
                    // whose status was different.
                    mCurrentTrunk.setStatus(com.alrevel.management.types.Status.SETUP);

                    String notes = mNotesText.getText().toString().trim();
                    if (!notes.equals("")) {
                        mCurrentTrunk.setNotes(notes);
                    } else {
                        mCurrentTrunk.setNotes(" ");
                    }

                    if (isCorrect) {
                        // The object returned by persist, not mCurrentTrunk, becomes the current
                        // project. This activity is not finished when LoadTrunksScreen starts.
                        Project project = mProjManager.persist(mCurrentTrunk);
                        BranchManager.setCurrentProject(project);
                        Intent loadTrunksScreenIntent = new Intent(AddEditTrunk.this, LoadTrunksScreen.class);
                        startActivity(loadTrunksScreenIntent);
                    }
                }
                else {
                    errorMessage(R.string.add_edit_trunk_name_incorrect);
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logTrackingMessage("[AddEditTrunk] [onCreate] [Click Cancel Button]");
                AddEditTrunk.this.onBackPressed();
            }
        });
    }

    /**
     * Shows the error through runOnUiThread, so any thread can call it. From the click listener it
     * is already on the UI thread and runs right away.
     */
    private void errorMessage(final int msgResource) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logTrackingMessage("[AddEditTrunk] [errorMessage]");
                showErrorDialog(getString(msgResource), false);
            }
        });
    }

    @Override
    public void onBackPressed() {
        logTrackingMessage("[AddEditTrunk] [onBackPressed]");

        // Only the two known caller names start a screen. Any other value starts nothing, and
        // super.onBackPressed then closes this activity in every case.
        if(mCallingActivity.equals("TrunksMenuActivity")) {
            Intent trunksMenuIntent = new Intent(this, TrunksMenu.class);
            startActivity(trunksMenuIntent);
        }else if(mCallingActivity.equals("LoadTrunksActivity")) {
            Intent loadTrunksIntent = new Intent(this, LoadTrunksScreen.class);
            startActivity(loadTrunksIntent);
        }

        super.onBackPressed();
    }
}
