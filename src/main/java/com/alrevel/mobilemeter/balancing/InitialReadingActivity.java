package com.alrevel.mobilemeter.balancing;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Gravity;
import android.view.MenuItem;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.ProximityManager;

/**
 * This class represents the activity when the user enters the initial reading screen.
 *  User is given the option to take or ignore an initial reading.
 */
public class InitialReadingActivity extends VelletiaActivity implements ConnectionDialog.ConnectResultListener {
    /********** Instance Fields **********/
    private InitialReadingFragment mInitialReadingFragment;
    protected ProximityManager mProximityManager;
    private com.alrevel.mobilemeter.BranchManager mRegManager;

    /********** Basic Methods **********/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_reading);

        // The fragment is added on first creation. On recreation the fragment manager
        // restores the fragment and the field is looked up by its tag.
        if (savedInstanceState == null) {
            mInitialReadingFragment = new InitialReadingFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mInitialReadingFragment, "InitialReadingFragment")
                    .commit();
        } else {
            mInitialReadingFragment = (InitialReadingFragment) getSupportFragmentManager()
                    .findFragmentByTag("InitialReadingFragment");
        }

        //Create Proximity Manager
        mProximityManager = new ProximityManager(this);

        //Get Register Manager
        mRegManager = com.alrevel.mobilemeter.BranchManager.getInstance();
    }

    public com.alrevel.mobilemeter.BranchManager getRegManager() {
        return mRegManager;
    }

    /********** Toolbar Events **********/
    @Override
    public void onBackPressed(){
        // When the drawer is closed, back opens the pause dialog instead of leaving the screen.
        if(mInitialReadingFragment.getDrawer().isDrawerOpen(Gravity.START))
            mInitialReadingFragment.toggleDrawer();
        else
            mInitialReadingFragment.showPauseDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode==KeyEvent.KEYCODE_MENU){
            mInitialReadingFragment.toggleDrawer();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mInitialReadingFragment.toggleDrawer();
        return true;
    }

    /********** Activity LifeCycle Events **********/
    @Override
    protected void onDestroy(){
        // Released once in onDestroy, then cleared.
        super.onDestroy();
        mProximityManager.release();
        mProximityManager = null;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Paired with pause() in onPause, so the proximity manager is active only while in the
        // foreground.
        mProximityManager.acquire();
    }

    @Override
    public void onPause(){
        super.onPause();
        mProximityManager.pause();
        // Runs on every pause, including when the activity is paused only to be recreated.
        mInitialReadingFragment.fragmentClose();
    }

    /********** Interface Events **********/

    @Override
    public void canceledConnectionDialog(boolean granted) {

    }

    /**
     * Connection dialog results take no action on this screen.
     */
    @Override
    public void connectResult(boolean success) {

    }
}
