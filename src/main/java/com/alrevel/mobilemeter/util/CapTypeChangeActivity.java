/*
 * Screen for switching the default cap type between old and new. Only the button for the type not
 * currently in use is enabled and has a click handler. A click saves that type, flags the
 * meter-mode diffuser for reset, writes the preferences, and points the main folder at the cap
 * type's folder. It then asks BranchManager to reset the diffuser manager while a non-cancelable
 * progress dialog shows. When the reset completes, resetComplete resets the database, closes the
 * progress dialog on the UI thread, and rebuilds the buttons from the stored cap type.
 */
package com.alrevel.mobilemeter.util;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.alrevel.airflowhood.R;
import com.alrevel.management.localdb.DatabaseHelper;
import com.alrevel.management.managers.DiffuserManager;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;

import java.io.IOException;

public class CapTypeChangeActivity extends VelletiaActivity
        implements BranchManager.diffuserResetCompleteObserver {

    private ImageButton mNewCapTypeImgBtn;
    private ImageButton mOldCapTypeImgBtn;

    private AppPreferences mAppPreferences;
    private ProgressDialog mDiffuserUpdateProgress;

    /**
     * Holds this activity, and is passed to BranchManager as the reset observer.
     */
    private BranchManager.diffuserResetCompleteObserver mDiffuserResetCompleteObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cap_type_change);

        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        mAppPreferences = (AppPreferences)PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        AppPreferences.CapType currentCapType = mAppPreferences.getDefaultCapType();

        mDiffuserResetCompleteObserver = this;

        mNewCapTypeImgBtn = findViewById(R.id.cap_type_new_cap_image_btn);
        mOldCapTypeImgBtn = findViewById(R.id.cap_type_old_cap_image_btn);

        // The buttons start out from the cap type already saved in the preferences.
        updateCapImages(currentCapType);
    }

    private void updateDiffuserList(AppPreferences.CapType newCapType) {
        //show loading indicator while reloading the diffuser file
        mDiffuserUpdateProgress = new ProgressDialog(this);
        mDiffuserUpdateProgress.setTitle(getString(R.string.loading_title));
        mDiffuserUpdateProgress.setMessage(getString(R.string.loading_message));
        mDiffuserUpdateProgress.setCancelable(false);
        mDiffuserUpdateProgress.show();

        //register to be told when the diffuser manager reset is done
        BranchManager.registerDiffuserResetComplete(mDiffuserResetCompleteObserver);

        //update preferences to make sure the diffuser update items are set
        mAppPreferences.setDefaultCapType(newCapType);
        // Together with the cap type, this flag is written to storage by writePreferences just
        // below.
        mAppPreferences.setShouldResetMeterModeDiffuser(true);
        PreferenceManager.writePreferences(this);

        try {
            // The folder name comes from the cap type's toString, so each cap type maps to its own
            // folder.
            VelletiaFileUtils.setMainFolder(this,
                    getString(R.string.main_folder),
                    mAppPreferences.getDefaultCapType().toString());
        } catch (IOException e) {
            errorTracking("There was an issue with setting the main folder. " + e.getMessage());
            e.printStackTrace();
            // After this error the diffuser reset below still runs.
            showErrorDialog(getString(R.string.main_activity_assets_version_not_set));
        }

        // The progress dialog is handed over together with the true flag.
        BranchManager.resetDiffuserManager(this, mDiffuserUpdateProgress, true);
    }

    @Override
    public void resetComplete(DiffuserManager diffuserManager) {
        // Reset the database
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        // The database is reset on whatever thread calls resetComplete, and before the progress
        // dialog is dismissed.
        db.resetDatabase();

        //once we've reset the diffuser manager, hide the progress dialog.
        CapTypeChangeActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the dismiss if the dialog was never created, is already hidden, or the
                // activity is finishing.
                if (mDiffuserUpdateProgress != null &&
                        mDiffuserUpdateProgress.isShowing() &&
                        !isFinishing()) {
                    mDiffuserUpdateProgress.dismiss();
                }
            }
        });

        // The buttons are rebuilt from the stored preference, not from the button that was
        // clicked.
        AppPreferences.CapType capType = mAppPreferences.getDefaultCapType();
        updateCapImages(capType);
    }

    private void updateCapImages(final AppPreferences.CapType capType) {
        // Update the UI
        runOnUiThread(new Runnable() {
            public void run() {
                // NEW_CAP enables only the old-cap button. Any other value, null included, enables
                // only the new-cap button.
                if (capType == AppPreferences.CapType.NEW_CAP) {
                    mNewCapTypeImgBtn.setEnabled(false);
                    mOldCapTypeImgBtn.setEnabled(true);
                    // The disabled button also loses its listener, so it cannot start a second
                    // switch.
                    mNewCapTypeImgBtn.setOnClickListener(null);
                    mOldCapTypeImgBtn.setOnClickListener(new OldCapTypeImageBtnOnClickListener());
                } else {
                    mNewCapTypeImgBtn.setEnabled(true);
                    mOldCapTypeImgBtn.setEnabled(false);
                    mNewCapTypeImgBtn.setOnClickListener(new NewCapTypeImageBtnOnClickListener());
                    mOldCapTypeImgBtn.setOnClickListener(null);
                }
            }
        });
    }

    private class OldCapTypeImageBtnOnClickListener implements View.OnClickListener{
        public void onClick(View view) {
            // Sets the type on the preferences object before updateDiffuserList runs. That method
            // sets it again and writes it to storage.
            mAppPreferences.setDefaultCapType(AppPreferences.CapType.OLD_CAP);
            updateDiffuserList(AppPreferences.CapType.OLD_CAP);
        }
    }

    private class NewCapTypeImageBtnOnClickListener implements View.OnClickListener{
        public void onClick(View view) {
            mAppPreferences.setDefaultCapType(AppPreferences.CapType.NEW_CAP);
            updateDiffuserList(AppPreferences.CapType.NEW_CAP);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow behaves the same as the back button.
        if(id == android.R.id.home) {
            logTrackingMessage("[CapTypeChangeActivity] [onOptionsItemSelected] - Selected the HOME button");
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        logTrackingMessage("[CapTypeChangeActivity] [onBackPressed]");

        super.onBackPressed();
    }
}
