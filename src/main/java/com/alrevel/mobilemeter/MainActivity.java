/*
 * Launch screen that reads the app preferences, stores a default cap type if none is set, and
 * points the main folder at the assets for that cap type. When units have not been initialized and
 * the preferences ask for it, it opens the preference chooser for a result and starts
 * LoadDiffuserFile once that returns; otherwise it starts LoadDiffuserFile at once. The static
 * mHasInitializedUnits flag is shared by all instances through its setter and getter. Back, menu
 * key and options item presses are routed to the drawer of the TrunksMenuFragment in the layout.
 */
package com.alrevel.mobilemeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.alrevel.airflowhood.R;
import com.alrevel.management.utils.VelletiaFileUtils;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.trunks.TrunksMenuFragment;

import java.io.IOException;

public class MainActivity extends VelletiaActivity
{
    private static final String TAG = "MAIN_ACTIVITY";
    /**
     * Request code that onActivityResult matches to recognize the chooser's result.
     */
    public static final int SHOW_PREF_KEY = 187;

	/**
	 * Static, so its value is shared by every instance within the process; it starts false.
	 */
	private static boolean mHasInitializedUnits;
    private TrunksMenuFragment mTrunksMenuFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);

        logTrackingMessage("[PredictAir] [MainActivity] [onCreate]");

        //Load and check for preferences
        AppPreferences appPrefs = (AppPreferences)PreferenceManager.getPreferences(PreferenceTypes.APP, null);

        //Set default assets version if there isn't one already
        if (appPrefs.getDefaultCapType() == null)
        {
            // Must run before setMainFolder below, which calls toString on the cap type.
            appPrefs.setDefaultCapType(AppPreferences.CapType.OLD_CAP);
        }

        //Before initializing the application, the assets folder must be set as it will take the appPrefs default cap
        try
        {
            VelletiaFileUtils.setMainFolder(this, getString(R.string.main_folder), appPrefs.getDefaultCapType().toString());
        }
        catch (IOException e)
        {
			errorTracking("There was an issue with setting the main folder. " + e.getMessage());
            e.printStackTrace();
            // The error dialog is shown, but onCreate still goes on to start the next screen.
            showErrorDialog(getString(R.string.main_activity_assets_version_not_set));
        }

        // Can be null if the layout has no such fragment; onBackPressed checks for that.
        mTrunksMenuFragment = (TrunksMenuFragment) getSupportFragmentManager().findFragmentById(R.id.splash_fragment);

        Log.i(TAG, "mHasInitializedUnits: " + mHasInitializedUnits);
        Log.i(TAG, "Display Default Preferences: " + appPrefs.getDisplayDefaultPreferences());

        //First launch set defaults
        if (!mHasInitializedUnits && appPrefs.getDisplayDefaultPreferences())
        {
            // For example, with the flag false and display-default-preferences true the chooser
            // opens; if the flag is true or the preference is false, the loader starts directly.
            Intent preferenceIntent = new Intent(this, AppPreferenceChooserActivity.class);
            startActivityForResult(preferenceIntent, SHOW_PREF_KEY);
        }
        else
        {
            Intent intent = new Intent(this, LoadDiffuserFile.class);
            startActivity(intent);
        }
    }

	public static void setHasInitializedUnits(boolean hasInitializedUnits)
	{
        logTrackingMessage("[MainActivity] [setHasInitializedUnits] - Has Initialized: " + hasInitializedUnits);

		mHasInitializedUnits = hasInitializedUnits;
	}

	public static boolean getHasInitializedUnits()
	{
        logTrackingMessage("[MainActivity] [getHasInitializedUnits]");

		return mHasInitializedUnits;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case SHOW_PREF_KEY:
			{
				// Started for any result code, so backing out of the chooser still loads the
				// diffuser file.
				Intent intent = new Intent(this, LoadDiffuserFile.class);
				startActivity(intent);
				break;
			}
			default:
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

        logTrackingMessage("[MainActivity] [onResume]");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        logTrackingMessage("[MainActivity] [onPause]");
    }

	@Override
	protected void onDestroy()
	{
        super.onDestroy();

        logTrackingMessage("[MainActivity] [onDestroy]");
    }

    //Go to the home screen on back pressed if we have no drawer or it is not opened
    //Otherwise close the drawer
    @Override
    public void onBackPressed()
    {
        logTrackingMessage("[MainActivity] [onBackPressed]");

        // Goes home when there is no fragment, no drawer, or the drawer at the start edge is
        // closed; only an open drawer is closed instead.
        if(mTrunksMenuFragment == null || mTrunksMenuFragment.getDrawer() == null || !mTrunksMenuFragment.getDrawer().isDrawerOpen(Gravity.START))
        {
            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            // This activity is not finished; the home screen is brought to the front over it.
            setIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(setIntent);
        }
        else
        {
            mTrunksMenuFragment.toggleDrawer();
        }
    }

    //Capture menu button being pressed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //Nav Menu Button Pressed
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            logTrackingMessage("[MainActivity] [onKeyDown] - Nav Menu Button Pressed");

            // Returning true consumes the menu key, so the default key handling is skipped.
            mTrunksMenuFragment.toggleDrawer();

            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        mTrunksMenuFragment.toggleDrawer();

        // Every item toggles the drawer; returning false lets normal menu processing continue.
        return false;
    }
}
