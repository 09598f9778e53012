package com.alrevel.mobilemeter.trunks;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;

/**
 * Top-level trunks screen, hosting TrunksMenuFragment and its navigation drawer.
 */
public class TrunksMenu extends VelletiaActivity {

    private TrunksMenuFragment mTrunksMenuFragment;


    /**
     * Method invoked by Android upon the creation of the activity.
     * Creates a new TrunksMenuFragment instance to be displayed.
     *
     * @param savedInstanceState Parameter ignored by app, leftover parameter of super.onCreate() method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trunks_menu);
        logTrackingMessage("[TrunksMenu] [onCreate]");

        // Added only on first creation. After recreation, the fragment manager restores it under
        // the same tag.
        if(savedInstanceState == null) {
            mTrunksMenuFragment = new TrunksMenuFragment();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mTrunksMenuFragment, "TrunksMenuFragment").commit();
        }
        else {
            mTrunksMenuFragment = (TrunksMenuFragment) getSupportFragmentManager()
                    .findFragmentByTag("TrunksMenuFragment");
        }
    }


    /**
     * Method invoked by Android to handle the device's "back" button press.
     * Sends the user to the device's home screen.
     */
    @Override
    public void onBackPressed() {
        logTrackingMessage("[TrunksMenu] [onBackPressed]");

        // An open drawer is closed first, instead of leaving the screen.
        if(mTrunksMenuFragment != null && mTrunksMenuFragment.getDrawer() != null
                && mTrunksMenuFragment.getDrawer().isDrawerOpen(Gravity.START)) {
            mTrunksMenuFragment.toggleDrawer();
        }
        else {
            // Back goes to the device home screen and does not finish this activity. Returning to
            // the app shows this screen again.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }


    /**
     * Method invoked by Android upon a button click.
     * Used here to handle both the nav drawer button and the device's physical menu button.
     *
     * @param keyCode Code of the key that has been clicked.
     * @param event KeyEvent object of the button click.
     * @return Boolean telling if event was handled correctly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            logTrackingMessage("[TrunksMenu] [onKeyDown] - Nav Menu Button Pressed");
            // The physical menu key toggles the drawer, matching the toolbar button.
            mTrunksMenuFragment.toggleDrawer();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }


    /**
     * Method invoked by Android when an item from the options menu is selected.
     * Used here to handle the navigation drawer button.
     *
     * @param item MenuItem that was selected
     * @return Boolean declaring if the event was correctly handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item toggles the drawer and is reported as handled.
        mTrunksMenuFragment.toggleDrawer();
        return true;
    }
}
