/*
 * Hosts the balancing suggestion fragment and hands it the BranchManager instance through
 * getRegManager. The fragment is created on a fresh start and recovered by tag after recreation.
 * Resume, pause and destroy drive the ProximityManager, and the menu key and any options item
 * toggle the fragment's drawer. Back opens a pause dialog for the BALANCING status instead of
 * leaving the screen.
 */
package com.alrevel.mobilemeter.balancing;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.alrevel.airflowhood.R;
import com.alrevel.management.types.Status;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.ProximityManager;

/**
 * An activity that only holds the BalancingSuggestionFragment for the airflow balancing GUI
 *
 */
public class BalancingSuggestion extends VelletiaActivity implements
        ConnectionDialog.ConnectResultListener {
    private BalancingSuggestionFragment mBalancingSuggestionFragment;
    private BranchManager mRegManager;
    protected ProximityManager mProximityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balancing_suggestion);

        logTrackingMessage("[BalancingSuggestion] [onCreate]");

        // Only a fresh start adds the fragment; after recreation the fragment manager has already
        // restored it, so it is looked up under the same tag to avoid a duplicate.
        if (savedInstanceState == null) {
            mBalancingSuggestionFragment = new BalancingSuggestionFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mBalancingSuggestionFragment, "BalancingSuggestionFragment")
                    .commit();
        } else {
            mBalancingSuggestionFragment = (BalancingSuggestionFragment) getSupportFragmentManager()
                    .findFragmentByTag("BalancingSuggestionFragment");
        }

        // Must exist before onResume calls acquire; onDestroy releases it and clears the
        // reference.
        mProximityManager = new ProximityManager(this);
        mRegManager = BranchManager.getInstance();
    }

    /**
     * The fragment reads the manager through this method in its onCreateView.
     */
    public BranchManager getRegManager() {
        return mRegManager;
    }

    @Override
    public void onResume() {
        super.onResume();
        logTrackingMessage("[BalancingSuggestion] [onResume]");
        mProximityManager.acquire();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logTrackingMessage("[BalancingSuggestion] [onDestroy]");
        mProximityManager.release();
        mProximityManager = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        logTrackingMessage("[BalancingSuggestion] [onPause]");
        mProximityManager.pause();
    }

    /**
     * The menu key toggles the drawer and is consumed; any other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        if (keycode == KeyEvent.KEYCODE_MENU) {
            logTrackingMessage("[BalancingSuggestion] [onKeyDown] - Nav Menu Button Pressed");
            mBalancingSuggestionFragment.toggleDrawer();
            return true;
        }

        return super.onKeyDown(keycode, e);
    }

    /**
     * Every options item, home/up included, only toggles the drawer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mBalancingSuggestionFragment.toggleDrawer();
        return true;
    }

    /**
     * super.onBackPressed is not called, so back does not finish the activity here; every press
     * builds and shows a new pause dialog.
     */
    @Override
    public void onBackPressed() {
        logTrackingMessage("[BalancingSuggestion] [onCreate]");
        ShowPauseDialog showPauseDialog = new ShowPauseDialog(mRegManager, BalancingSuggestion.this, Status.BALANCING,
                false, BalancingSuggestion.this, null);
        showPauseDialog.show();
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
