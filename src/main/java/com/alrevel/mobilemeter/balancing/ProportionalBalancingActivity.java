/*
 * Hosts ProportionalBalancingFragment and forwards the home button and menu key to its drawer.
 * Back first closes an open drawer; otherwise it takes two presses, the first showing a toast and
 * the second opening the fragment's pause dialog. A ProximityManager follows the lifecycle: it is
 * created in onCreate, acquired in onResume, paused in onPause, and released and cleared in
 * onDestroy. The connection callbacks are empty.
 */
package com.alrevel.mobilemeter.balancing;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.util.ConnectionDialog;
import com.alrevel.mobilemeter.util.ProximityManager;

public class ProportionalBalancingActivity extends VelletiaActivity implements ConnectionDialog.ConnectResultListener {

    private ProportionalBalancingFragment mProportionalBalancingFragment = null;
    protected ProximityManager mProximityManager = null;
    /**
     * Set by the first back press and cleared only when the second press opens the pause dialog.
     * Closing the drawer leaves it as it was.
     */
    private boolean backAlreadyPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proportional_balancing);

        logTrackingMessage("[ProportionalBalancingActivity] [onCreate]");

        // The fragment field is set on a fresh start and looked up by its tag after recreation.
        if (savedInstanceState == null) {
            mProportionalBalancingFragment = new ProportionalBalancingFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mProportionalBalancingFragment, "ProportionalBalancing")
                    .commit();
        } else {
            mProportionalBalancingFragment = (ProportionalBalancingFragment) getSupportFragmentManager().findFragmentByTag("ProportionalBalancing");
        }

        // The action bar may be missing, so the home-button setup is skipped in that case.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The drawer icon replaces the up arrow, and onOptionsItemSelected turns home presses
            // into drawer toggles.
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
        }

        mProximityManager = new ProximityManager(this);

    }

    @Override
    public void onBackPressed() {

        logTrackingMessage("[ProportionalBalancingActivity] [onBackPressed]");

        if (mProportionalBalancingFragment.getDrawer().isDrawerOpen(Gravity.START)) {
            mProportionalBalancingFragment.toggleDrawer();
        } else {
            // Nothing resets the flag by time or other input, so any later back press after the
            // toast counts as the second press.
            if (backAlreadyPress == true) {
                mProportionalBalancingFragment.showPauseDialog();
                backAlreadyPress = false;
            } else {
                Toast.makeText(this, getString(R.string.press_back_to_pause_message), Toast.LENGTH_SHORT).show();
                backAlreadyPress = true;
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            logTrackingMessage("[ProportionalBalancingActivity] [onKeyDown] - Nav Menu Button Pressed");
            mProportionalBalancingFragment.toggleDrawer();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    protected void onDestroy() {
        logTrackingMessage("[ProportionalBalancingActivity] [onDestroy]");
        super.onDestroy();

        // Released after super.onDestroy and then cleared, so the null checks in onResume and
        // onPause skip it.
        mProximityManager.release();
        mProximityManager = null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the home item is handled here; everything else goes to the superclass.
        if (id == android.R.id.home) {
            logTrackingMessage("[ProportionalBalancingActivity] [onCreate] - Nav Menu Button Pressed");
            mProportionalBalancingFragment.toggleDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        logTrackingMessage("[ProportionalBalancingActivity] [onResume]");

        // Guarded because the manager is set to null in onDestroy.
        if (mProximityManager != null) {
            mProximityManager.acquire();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        logTrackingMessage("[ProportionalBalancingActivity] [onPause]");

        if (mProximityManager != null) {
            // Pauses rather than releases, so onResume can acquire it again.
            mProximityManager.pause();
        }

    }

    /**
     * No action on connection results.
     */
    @Override
    public void connectResult(boolean success) {

    }

    /**
     * No action when the connection dialog is cancelled.
     */
    @Override
    public void canceledConnectionDialog(boolean reset) {

    }

}
