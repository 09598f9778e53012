package com.alrevel.mobilemeter.balancing;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.ProximityManager;

/**
 * This activity hosts the FinalReadingFragment used to take the final readings.
 */
public class FinalReadingActivity extends VelletiaActivity implements ConnectionDialog.ConnectResultListener
{
    protected ProximityManager mProximityManager;
    //-----------------------------------------------------------------------------------------------------
    // Variables
    //-----------------------------------------------------------------------------------------------------
    private FinalReadingFragment mFinalReadingFragment;           // Holds reference to the
                                                                        // FinalReadingFragment.

    private BranchManager mRegManager;                                  // Holds reference to the BranchManager
    //-----------------------------------------------------------------------------------------------------
    // Lifecycle Methods
    //-----------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_reading);
        logTrackingMessage("[FinalReadingActivity] [onCreate]");
        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would stack a second copy.
        if (savedInstanceState == null)
        {
            mFinalReadingFragment = new FinalReadingFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mFinalReadingFragment, "FinalReadingFragment")
                    .commit();
        }
        else
        {
            mFinalReadingFragment = (FinalReadingFragment) getSupportFragmentManager()
                    .findFragmentByTag("FinalReadingFragment");
        }
        // This manager's lifecycle is tied to the activity: it is acquired in onResume, paused in
        // onPause and released in onDestroy.
        mProximityManager = new ProximityManager(this);
        mRegManager = BranchManager.getInstance();
    }

    //-----------------------------------------------------------------------------------------------------
    // Getters
    //-----------------------------------------------------------------------------------------------------
    /**
     * Gets a reference to the BranchManager.
     */
    public BranchManager getRegManager()
    {
        return mRegManager;
    }
    //------------------------------------------------------------------------------------------------------
    // Event Handling
    //------------------------------------------------------------------------------------------------------
    /**
     * On key down.
     *
     * @param keyCode the key code
     * @param event   the event
     * @return true, if successful if the key is the hardware menu button it will toggle the nav drawer.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        if (keyCode == KeyEvent.KEYCODE_MENU)//Opens the drawer when a user clicks the menu button
        {
            logTrackingMessage("[FinalReadingActivity] [onKeyDown] - Nav Menu Button Pressed");
            // Returning true consumes the menu key, so the default menu handling never runs.
            mFinalReadingFragment.toggleDrawer();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * On nav button clicked.
     *
     * @param item the item
     * @return always true; the nav drawer is toggled for any selected item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        mFinalReadingFragment.toggleDrawer();

        // Every options item, including the home button, only toggles the drawer and is always
        // reported as handled.
        return true;
    }

    /**
     * Closes the nav drawer if it is open, otherwise shows the pause dialog.
     */
    @Override
    public void onBackPressed()
    {
        logTrackingMessage("[FinalReadingActivity] [onBackPressed]");
        // Back closes an open drawer first and shows the pause dialog otherwise; super is never
        // called, so Back alone never finishes the activity.
        if (mFinalReadingFragment.getDrawer().isDrawerOpen(Gravity.START))
        {
            mFinalReadingFragment.toggleDrawer();
        }
        else
        {
            mFinalReadingFragment.showPauseDialog();
        }
    }
    /**
     * Acquires the proximity manager.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        logTrackingMessage("[FinalReadingActivity] [onResume]");
        mProximityManager.acquire();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        logTrackingMessage("[FinalReadingActivity] [onDestroy]");
        mProximityManager.release();
        // Cleared after release, so the manager is not used once the activity is destroyed.
        mProximityManager = null;
    }

    /**
     * Pauses the proximity manager.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        logTrackingMessage("[FinalReadingActivity] [onPause]");
        mProximityManager.pause();
    }

    @Override
    public void connectResult(boolean success)
    {

    }

    @Override
    public void canceledConnectionDialog(boolean selectedYes)
    {

    }
}
