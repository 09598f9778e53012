package com.alrevel.mobilemeter.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.ScreenTimeout;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * The activity which holds the preference info for
 * {@link com.alrevel.uhhinterface.Probe}'s and {@link com.alrevel.uhhinterface.Sensor}'s
 */
public class PreferenceActivity extends VelletiaActivity {
    /**
     * Intent extra key whose value is a PreferenceType string: "Sensor", "Probe" or "App". Any
     * other value opens the combined PreferenceFragment.
     */
    public final static String PREFERENCE_FRAGMENT = "Preference_Fragment";
    private static final String TAG = "SensorListFragment";
    ScreenTimeout mScreenTimeout;

    private String mProbeHandle;
    private Bundle mIncomingBundle;

    private final static String SCREENTIMEOUT_FILE_NAME = "Preferences_Screen_Timeout";

    /**
     * Creates the PreferenceActivity.
     *
     * @param savedInstanceState used to update this activities instance with any state information
     *                           from the last opening of this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_preferences);

        // Get the type preference intended to load
        Intent intent = getIntent();
        // Kept so onBackPressed can hand the same extras back to the calling activity.
        mIncomingBundle = intent.getExtras();
        String preferenceTypeString = intent.getStringExtra(PREFERENCE_FRAGMENT);

        logTrackingMessage("[PreferenceActivity] [onCreate] - Preference Type: " +
                (preferenceTypeString != null ? preferenceTypeString : "NULL"));

        // set the screen time out.
        mScreenTimeout = new ScreenTimeout(PreferenceActivity.this, SCREENTIMEOUT_FILE_NAME);

        FragmentManager fm = getSupportFragmentManager();
        if (getIntent().getExtras() != null) {
            // Read under the R.string.probe key. It stays null when the intent carries no extras.
            mProbeHandle = getIntent().getExtras().getString(getString(R.string.probe));
        }

        // With no preference type extra, no fragment is added and the container stays empty.
        if (preferenceTypeString != null) {

            // valueFor returns null for any unrecognized string, so such strings reach the final
            // else branch.
            PreferenceType preferenceType = PreferenceType.valueFor(preferenceTypeString);

            if (preferenceType == PreferenceType.PROBE) {
                // After a recreation the FragmentManager restores the earlier fragment. A new one
                // is added only when none is found, so rotating does not stack duplicates.
                ProbePreferenceFragment fragment = (ProbePreferenceFragment) fm.findFragmentById(
                        R.id.preferences_fragment);

                // Create new fragment from passed in arguments
                if (fragment == null) {
                    fragment = new ProbePreferenceFragment();
                    // Every fragment gets the whole intent extras as arguments and reads the probe
                    // handle from them.
                    fragment.setArguments(getIntent().getExtras());
                    fm.beginTransaction().add(R.id.preferences_fragment,
                            fragment, "ProbePreferenceFragment").commit();
                }

            } else if (preferenceType == PreferenceType.APP) {

                AppPreferenceFragment fragment = (AppPreferenceFragment) fm.findFragmentById(
                        R.id.preferences_fragment);

                if (fragment == null) {
                    fragment = new AppPreferenceFragment();
                    fragment.setArguments(getIntent().getExtras());
                    fm.beginTransaction().add(R.id.preferences_fragment,
                            fragment, "AppPreferenceFragment").commit();
                }

            } else if (preferenceType == PreferenceType.SENSOR) {
                SensorPreferenceFragment fragment = (SensorPreferenceFragment)
                        fm.findFragmentById(R.id.preferences_fragment);

                // Create new fragment from passed in arguments
                if (fragment == null) {
                    fragment = new SensorPreferenceFragment();
                    fragment.setArguments(getIntent().getExtras());
                    fm.beginTransaction().add(R.id.preferences_fragment,
                            fragment, "SensorPreferenceFragment").commit();
                }
            } else {

                PreferenceFragment fragment = (PreferenceFragment) fm
                        .findFragmentById(R.id.preferences_fragment);

                // Create new fragment from passed in arguments
                if (fragment == null) {
                    fragment = new PreferenceFragment();
                    fragment.setArguments(getIntent().getExtras());
                    fm.beginTransaction().add(R.id.preferences_fragment,
                            fragment, "PreferenceFragment").commit();
                }
            }
        }
        // Add this activity as a listener to the uhh adapter
        // incase we get any callback functions.
        UHHAdapter.getInstance().addListener(this);
    }

    /**
     * Called when the Activity is no longer visible.  For AP2 probes, updates the velocity range
     * of every anemometer sensor.
     */
    @Override
    public void onStop() {
        super.onStop();
        logTrackingMessage("[PreferenceActivity] [onStop]");
        // onStop runs whenever this screen stops being visible, including when another activity
        // covers it. Only Anemometer sensors of AP2 probes get their velocity range updated.
        Probe probe = UHHAdapter.getInstance().getProbe(mProbeHandle);
        if (probe.getType().equals("AP2")) {
            for (Sensor sensor : probe.getSensorsForType("Anemometer")) {
                sensor.updateVelocityRange();
            }
        }
    }

    /**
     * Called when the user pushes the back button either on the Action bar or the on device back
     * button.  Restarts the calling activity with the probe handle and the incoming extras.
     */
    @Override
    public void onBackPressed() {
        logTrackingMessage("[PreferenceActivity] [onBackPressed]");
        Class<?> callingClass = null;
        String className = "";
        try {
            // The calling activity's class is resolved by name so it can be restarted explicitly
            // with an intent.
            className = getCallingActivity().getClassName();
            callingClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Class not found.", e);
            errorTracking("Issues with finding the class " + className);
            e.printStackTrace();
            // If the class is not found, nothing is started and this activity is left open.
            return;
        } catch (LinkageError e) {
            Log.e(TAG, "LinkageError.", e);
            errorTracking("Issues with linking the class" + className);
            e.printStackTrace();
        }
        // The probe handle is put first and the incoming extras after it. putExtras overwrites
        // equal keys, so an incoming value under the probe key replaces mProbeHandle.
        Intent intent = new Intent(this, callingClass);
        intent.putExtra(getString(R.string.probe), mProbeHandle);
        if (mIncomingBundle != null) {
            intent.putExtras(mIncomingBundle);
        }
        startActivity(intent);
        // Finishing keeps this activity from staying on the stack under the restarted caller.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button (back button)
        switch (item.getItemId()) {
            case android.R.id.home:
                logTrackingMessage(
                        "[PreferenceActivity] [onOptionsItemSelected] - Pressed the home button");
                onBackPressed();
                // This finish also closes the screen when onBackPressed returned early because the
                // calling class was not found.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public enum PreferenceType {
        SENSOR("Sensor"),
        PROBE("Probe"),
        APP("App");

        /**
         * Filled once in the static block from each constant's string, so lookups match the exact,
         * case-sensitive display string.
         */
        private static final Map<String, PreferenceType> map = new HashMap<>();

        static {
            for (PreferenceType legEnum : PreferenceType.values()) {
                map.put(legEnum.mPreferenceTypeString, legEnum);
            }
        }

        private String mPreferenceTypeString;

        /**
         * Enum constructor to store the String for each Enum constant.
         *
         * @param preferenceTypeString The name of the PreferenceType.
         */
        PreferenceType(String preferenceTypeString) {
            mPreferenceTypeString = preferenceTypeString;
        }

        /**
         * Returns null for null or unmatched input.
         */
        public static PreferenceType valueFor(String preferenceString) {
            return map.get(preferenceString);
        }

        @Override
        public String toString() {
            return mPreferenceTypeString;
        }
    }

}
