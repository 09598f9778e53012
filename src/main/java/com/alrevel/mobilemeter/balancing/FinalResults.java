package com.alrevel.mobilemeter.balancing;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.trunks.LoadTrunksScreen;
import com.alrevel.mobilemeter.util.ProximityManager;

/**
 * This class represents the activity when the user reaches the final result calculations page.
 * All Information the user needs to become balanced is displayed here.
 */
public class FinalResults extends VelletiaActivity {
    /********** Instance Fields **********/
    private FinalResultsFragment mFinalResultsFragment;
    private ProximityManager mProximityManager;
    private com.alrevel.mobilemeter.BranchManager mRegManager;
    /**
     * Intent extra key. The activity reads it once in onCreate, and a missing extra counts as
     * false.
     */
    public static final String HAS_SKIPPED_FINAL_READING_FLAG = "HasSkippedFinalReading";
    public boolean mHasSkippedFinalReading = false;

    /********** Basic Methods **********/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logTrackingMessage("[FinalResults] [onCreate]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_final_results);

        // The fragment is created only on first launch. On recreation the fragment manager
        // restores it, and mFinalResultsFragment is looked up by its tag.
        if (savedInstanceState == null) {
            mFinalResultsFragment = new FinalResultsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mFinalResultsFragment, "FinalResultsFragment")
                    .commit();
        } else {
            mFinalResultsFragment = (FinalResultsFragment) getSupportFragmentManager()
                    .findFragmentByTag("FinalResultsFragment");
        }

        mProximityManager = new ProximityManager(this);

        Intent intent = getIntent();
        // Defaults to false when the launching intent does not carry the extra.
        mHasSkippedFinalReading = intent.getBooleanExtra(HAS_SKIPPED_FINAL_READING_FLAG, false);

        mRegManager = com.alrevel.mobilemeter.BranchManager.getInstance();
    }

    public com.alrevel.mobilemeter.BranchManager getRegManager() {
        return mRegManager;
    }

    @Override
    public void onBackPressed(){
        // The null check covers the case where the field is not assigned; back
        // then goes straight to LoadTrunksScreen.
        logTrackingMessage("[FinalResults] [onBackPressed]");
        //If the NavigationDrawer is open, then close it instead of going back.
        if(mFinalResultsFragment != null && mFinalResultsFragment.getDrawer() != null &&
                mFinalResultsFragment.getDrawer().isDrawerOpen(Gravity.START))
            mFinalResultsFragment.toggleDrawer();
        //Else Go back like normal
        else{
            Intent intent = new Intent(this, LoadTrunksScreen.class);
            // If LoadTrunksScreen is already in the back stack, this activity and everything above
            // it are finished. Otherwise a new instance is started on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //End and dismiss activities above
            this.startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode==KeyEvent.KEYCODE_MENU){
            logTrackingMessage("[FinalResults] [onKeyDown] - Nav Menu Button Pressed");
            // The menu key is consumed here and never reaches the base class.
            mFinalResultsFragment.toggleDrawer();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /********** Listener Callbacks **********/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, including the toolbar home button, toggles the drawer instead of
        // being dispatched.
        mFinalResultsFragment.toggleDrawer();
        return true;
    }

    /********** Activity LifeCycle Events **********/
    @Override
    public void onResume(){
        super.onResume();
        logTrackingMessage("[FinalResults] [onResume]");
        // Paired with pause() in onPause, so proximity handling is active only while the screen is
        // in the foreground.
        mProximityManager.acquire();
    }

    @Override
    public void onPause(){
        super.onPause();
        logTrackingMessage("[FinalResults] [onPause]");
        mProximityManager.pause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        logTrackingMessage("[FinalResults] [onDestroy]");
        // Released once, then cleared, so no callback after destruction uses the released manager.
        mProximityManager.release();
        mProximityManager = null;
    }
}
