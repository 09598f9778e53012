package com.alrevel.mobilemeter.trunks;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;

public class LoadTrunksScreen extends VelletiaActivity {

private LoadTrunksFragment mLoadTrunksFragment;

public final static String TRUNK_INDEX_KEY = "TrunkIndexKey";

    /**
     * Method invoked by Android upon the creation of the activity.
     * Creates a new LoadTrunksFragment instance to be displayed.
     *
     * @param savedInstanceState Parameter ignored by app, leftover parameter of super.onCreate() method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_trunks_screen);
        logTrackingMessage("[LoadTrunksScreen] [onCreate]");

        // On recreation, the fragment manager restores the fragment already added under this tag.
        // Adding again would stack a second copy.
        if(savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();

            mLoadTrunksFragment = new LoadTrunksFragment();
            // Intent extras, such as the trunk index, are passed to the fragment as its arguments.
            if(bundle != null) {
                mLoadTrunksFragment.setArguments(bundle);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mLoadTrunksFragment, "LoadTrunksFragment").commit();
        }
        else {
            mLoadTrunksFragment = (LoadTrunksFragment) getSupportFragmentManager().findFragmentByTag("LoadTrunksFragment");
        }
    }


    /**
     * Method invoked by Android to handle the device's "back" button press.
     * Returns the user to the trunks menu if the navigation drawer isn't open.
     */
    @Override
    public void onBackPressed() {
        logTrackingMessage("[LoadTrunksScreen] [onBackPressed]");

        // An open navigation drawer is closed first. Only a back press with the drawer closed
        // leaves the screen.
        if(mLoadTrunksFragment != null && mLoadTrunksFragment.getDrawer() != null
                && mLoadTrunksFragment.getDrawer().isDrawerOpen(Gravity.START)) {
            mLoadTrunksFragment.toggleDrawer();
        }
        else {
            // Goes explicitly to TrunksMenu and finishes this activity, instead of returning to
            // whatever is below in the back stack.
            Intent trunksMenuIntent = new Intent(this, TrunksMenu.class);
            startActivity(trunksMenuIntent);
            finish();

            BranchManager.saveTransaction(com.alrevel.management.types.Status.SETUP, "", "com.alrevel.mobilemeter.trunks.LoadTrunksScreen","com.alrevel.mobilemeter.trunks.TrunksMenu", true);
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
            logTrackingMessage("[LoadTrunksScreen] [onKeyDown] - Nav Menu Button Pressed");
            // The physical menu key opens and closes the drawer, like the toolbar button.
            mLoadTrunksFragment.toggleDrawer();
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
        // Every options item, not only the drawer button, toggles the drawer, and the event is
        // always reported as handled.
        mLoadTrunksFragment.toggleDrawer();
        return true;
    }


    /**
     * Method called by the startActivityForResult() method when an activity invoked by this one returns.
     * Forwards the result to the LoadTrunksFragment.
     *
     * @param requestCode Code of the activity returned.
     * @param resultCode Code with the results from the activity.
     * @param data Intent data returned from the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logTrackingMessage("[LoadTrunksScreen] [onActivityResult]");
        // Looks up the fragment by the tag used when it was added in onCreate. Both strings must
        // match.
        LoadTrunksFragment loadFragment = (LoadTrunksFragment) getSupportFragmentManager().findFragmentByTag("LoadTrunksFragment");

        // The result is forwarded to the fragment by hand before the default handling runs.
        loadFragment.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }
}
