/*
 * Hosts the balancing screen fragment and hands it the BranchManager instance from
 * BranchManager.getInstance() through getRegManager. The fragment is created on a fresh start and
 * found again by tag after recreation. Lifecycle callbacks drive the ProximityManager: acquire on
 * resume, pause on pause, and release then drop on destroy. Back, the up/home action and the
 * hardware menu key all go to the fragment's drawer, and back needs two presses to open the pause
 * dialog.
 */
package com.alrevel.mobilemeter.balancing;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.ProximityManager;

/**
 * An activity that only holds the BalanceScreenFragment for the airflow balancing GUI
 *
 */
public class BalanceScreenActivity extends VelletiaActivity implements
        ConnectionDialog.ConnectResultListener {
    /**
     * Set in onCreate, either to a new instance or to the one the fragment manager kept across
     * recreation; the navigation handlers call into it.
     */
    private BalanceScreenFragment mBalanceScreenFragment;
    private BranchManager mRegManager;
    protected ProximityManager mProximityManager;

    public Activity mActivity;

    /**
     * Marks the first of two back presses; it is cleared once the pause dialog has been shown.
     */
    private boolean backAlreadyPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_screen);
        logTrackingMessage("[BalanceScreenActivity] [onCreate] - Started onCreate.");
        // A non-null bundle means the fragment manager has already restored the fragment, so
        // adding it again would stack a second copy; it is looked up by the same tag instead.
        if (savedInstanceState == null) {
            mBalanceScreenFragment = new BalanceScreenFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mBalanceScreenFragment, "BalanceScreenFragment")
                    .commit();
        } else {
            mBalanceScreenFragment = (BalanceScreenFragment) getSupportFragmentManager()
                    .findFragmentByTag("BalanceScreenFragment");
        }
        // Must exist before onResume runs, since onResume calls acquire on it.
        mProximityManager = new ProximityManager(this);
        mRegManager = BranchManager.getInstance();
        mActivity = this;

        // The action bar can be absent, so the drawer icon for home-as-up is set only when there
        // is one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
        }
    }

    public BranchManager getRegManager() {
        logTrackingMessage("[BalanceScreenActivity] [getRegManager]");
        return mRegManager;
    }

    @Override
    public void onResume() {
        super.onResume();
        logTrackingMessage("[BalanceScreenActivity] [onResume]");
        mProximityManager.acquire();
    }

    @Override
    public void onPause() {
        super.onPause();
        logTrackingMessage("[BalanceScreenActivity] [onPause]");
        mProximityManager.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logTrackingMessage("[BalanceScreenActivity] [onDestroy]");
        mProximityManager.release();
        mProximityManager = null;
    }

    @Override
    public void onBackPressed() {
        logTrackingMessage("[BalanceScreenActivity] [onBackPressed]");
        // An open drawer comes first: back closes it and does not count toward the double press.
        // Otherwise the first press shows a toast and sets the flag, and the second shows the
        // pause dialog and clears it.
        if (mBalanceScreenFragment != null && mBalanceScreenFragment.getDrawer() != null
                && mBalanceScreenFragment.getDrawer().isDrawerOpen(GravityCompat.START)) {
            mBalanceScreenFragment.toggleDrawer();
        } else if (backAlreadyPress) {
            mBalanceScreenFragment.showPauseDialog();
            backAlreadyPress = false;
        } else {
            Toast.makeText(this, getString(R.string.press_back_to_pause_message), Toast.LENGTH_SHORT).show();
            backAlreadyPress = true;
        }
    }

    /**
     * Every options item, including the home/up icon, toggles the drawer and is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mBalanceScreenFragment.toggleDrawer();
        return true;
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // The hardware menu key toggles the drawer instead of opening an options menu; any other
        // key goes to the default handling.
        if (keycode == KeyEvent.KEYCODE_MENU) {
            mBalanceScreenFragment.toggleDrawer();
            return true;
        }

        return super.onKeyDown(keycode, e);
    }

    /**
     * Required by ConnectResultListener; both callbacks do nothing here.
     */
    @Override
    public void canceledConnectionDialog(boolean cancelled) {
    }

    @Override
    public void connectResult(boolean result) {
    }


}
