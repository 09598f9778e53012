/*
 * Lets the user choose default volume-flow, temperature and humidity units from three spinners. It
 * also toggles two stored flags with checkboxes and re-enables two overlays with a button. Spinner
 * choices collect in mDefaultUnits, a DefaultUnits created fresh in onCreate. Checkboxes and the
 * reset button change mAppPreferences directly. onPause, Back, Home and Done each copy
 * mDefaultUnits into mAppPreferences and then persist through PreferenceManager.writePreferences.
 * Back, Home and Done also set result 187 and finish.
 */
package com.alrevel.mobilemeter;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.preferences.AppPreferences;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.uhhinterface.Sensor;

public class AppPreferenceChooserActivity extends VelletiaActivity
{
    /**
     * Shared target of every listener and exit path; changes made here stay in memory until one of
     * the save paths calls writePreferences.
     */
    private AppPreferences mAppPreferences;

    /**
     * Starts empty each time the screen is created and is filled only by the spinner listeners and
     * the millibar default; it replaces the stored default units on save.
     */
    private DefaultUnits mDefaultUnits;

    private Spinner mVolFlowSpinner;
    private ArrayAdapter<UHHUnits> mVolumeFlowUnitAdapter;

    private Spinner mTempSpinner;
    private ArrayAdapter<UHHUnits> mTempUnitAdapter;

    private Spinner mHumidSpinner;
    private ArrayAdapter<UHHUnits> mHumidUnitAdapter;

    private Button mDoneButton;
    private Button mResetOverlaysBtn;

    private CheckBox mDisplayAgainCheckbox;
    private CheckBox mProximityDetectionCheckBox;


    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_preference_chooser);
        logTrackingMessage("[AppPreferenceChooserActivity] [onCreate]");

        Log.i("MAIN_ACTIVITY", "Setting mHasInitializedUnits to TRUE");
        // The flag is set as soon as this screen is created, before the user has chosen anything.
        MainActivity.setHasInitializedUnits(true);

        // The lookup result is cast to AppPreferences, so it must return that type for the APP
        // key.
        mAppPreferences = (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        mDefaultUnits   = new DefaultUnits();

        mVolFlowSpinner = (Spinner) findViewById(R.id.app_preference_volume_flow_unit_spinner);
        mTempSpinner = (Spinner) findViewById(R.id.app_preference_temperature_unit_spinner);
        mHumidSpinner = (Spinner) findViewById(R.id.app_preference_humidity_unit_spinner);
        mDoneButton = (Button) findViewById(R.id.app_preference_chooser_done_btn);
        mDoneButton.setOnClickListener(new doneOnClickListener(this));
        mResetOverlaysBtn = (Button) findViewById(R.id.app_preference_reset_overlays);
        mResetOverlaysBtn.setOnClickListener(new resetOverlaysBtnOnClickListener());
        mDisplayAgainCheckbox = (CheckBox) findViewById(R.id.app_preference_display_again_checkbox);
        mDisplayAgainCheckbox.setOnClickListener(new displayAgainCheckboxListener());
        // setChecked does not fire the click listener, so restoring the stored value here writes
        // nothing back.
        mDisplayAgainCheckbox.setChecked(mAppPreferences.getDisplayDefaultPreferences());

        mProximityDetectionCheckBox = (CheckBox) findViewById(R.id.app_preference_proximity_on_checkbox);
        mProximityDetectionCheckBox.setOnClickListener(new proximityDetectionListener());
        mProximityDetectionCheckBox.setChecked(mAppPreferences.getProximityDetectionPreference());

        // Each adapter uses the same layout for the closed spinner and its drop-down rows, and
        // shows the unit lists from Sensor in their given order.
        mVolumeFlowUnitAdapter = new ArrayAdapter<UHHUnits>(this, R.layout.app_preference_chooser_spinner_layout, Sensor.VOLUME_FLOW_UNITS);
        mVolumeFlowUnitAdapter.setDropDownViewResource(R.layout.app_preference_chooser_spinner_layout);

        mTempUnitAdapter = new ArrayAdapter<UHHUnits>(this, R.layout.app_preference_chooser_spinner_layout, Sensor.THERMAL_UNITS);
        mTempUnitAdapter.setDropDownViewResource(R.layout.app_preference_chooser_spinner_layout);

        mHumidUnitAdapter = new ArrayAdapter<UHHUnits>(this, R.layout.app_preference_chooser_spinner_layout, Sensor.RH_UNITS);
        mHumidUnitAdapter.setDropDownViewResource(R.layout.app_preference_chooser_spinner_layout);

        mVolFlowSpinner.setAdapter(mVolumeFlowUnitAdapter);
        mTempSpinner.setAdapter(mTempUnitAdapter);
        mHumidSpinner.setAdapter(mHumidUnitAdapter);

        // Listeners are attached before the stored selections are applied below; each copies the
        // chosen unit into mDefaultUnits, which is what the exits save.
        mVolFlowSpinner.setOnItemSelectedListener(new volumeFlowSpinnerListener());
        mTempSpinner.setOnItemSelectedListener(new thermometerSpinnerListener());
        mHumidSpinner.setOnItemSelectedListener(new humiditySpinnerListener());

        // With no stored defaults, each spinner keeps its first entry and no barometric unit is
        // put into mDefaultUnits.
        if (mAppPreferences.getDefaultUnits() != null)
        {
            // List.indexOf returns -1 if the stored unit is not in the list, so the position
            // passed to setSelection comes straight from list membership.
            int volumeFlowPrefIndex = Sensor.VOLUME_FLOW_UNITS.indexOf(mAppPreferences.getDefaultUnits().getDefaultVolumeFlowUnit());
            mVolFlowSpinner.setSelection(volumeFlowPrefIndex);

            int tempPrefIndex = Sensor.THERMAL_UNITS.indexOf(mAppPreferences.getDefaultUnits().getDefaultTemperatureUnit());
            mTempSpinner.setSelection(tempPrefIndex);

            int humidityPrefIndex = Sensor.RH_UNITS.indexOf(mAppPreferences.getDefaultUnits().getDefaultHumidityUnit());
            mHumidSpinner.setSelection(humidityPrefIndex);

            // Barometric pressure has no spinner; it is fixed to millibars, and only when stored
            // defaults already exist.
            mDefaultUnits.setDefaultBarometricPressureUnit(UHHUnits.MILLIBARS);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();
        logTrackingMessage("[AppPreferenceChooserActivity] [onPause]");
        // Saving on pause keeps the choices even when the screen is left without Back, Home or
        // Done.
        mAppPreferences.setAppDefaultUnits(mDefaultUnits);
        PreferenceManager.writePreferences(this);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        // Same result code as the Home and Done exits, set before super finishes the activity.
        setResult(187);
        // The superclass call starts finishing the activity; the units are still copied and
        // written after it.
        super.onBackPressed();
        logTrackingMessage("[AppPreferenceChooserActivity] [onBackPressed]");
        mAppPreferences.setAppDefaultUnits(mDefaultUnits);
        PreferenceManager.writePreferences(this);

        finish();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();

        // The action-bar Home button saves and exits with the same result code as Back and Done.
        if (id == android.R.id.home)
        {
            logTrackingMessage("[AppPreferenceChooserActivity] [onOptionsItemSelected] - Selected HOME button");
            mAppPreferences.setAppDefaultUnits(mDefaultUnits);
            PreferenceManager.writePreferences(this);
            setResult(187);
            finish();
        }
        // Returns true for every item, so menu items other than Home are reported handled with no
        // action taken.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    private class doneOnClickListener implements View.OnClickListener
    {
        /**
         * The activity itself, passed in from onCreate, used as the context for writing
         * preferences.
         */
        private Context mContext;
        public doneOnClickListener(final Context context)
        {
            // Logs once when the listener is built in onCreate, not on each click.
            logTrackingMessage("[AppPreferenceChooserActivity] [doneOnClickListener]");
            mContext = context;
        }
        @Override
        public void onClick(final View v)
        {
            logTrackingMessage("[AppPreferenceChooserActivity] [doneOnClickListener] [Done Button Selected]");
            mAppPreferences.setAppDefaultUnits(mDefaultUnits);
            PreferenceManager.writePreferences(mContext);
            setResult(187);
            finish();
        }
    }

    private class proximityDetectionListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v)
        {
            logTrackingMessage("[AppPreferenceChooserActivity] [proximityDetectionListener] [Proximity CheckBox onClick]");
            // The view is the checkbox this listener was registered on, so the cast holds; the
            // value is only persisted by a later save.
            mAppPreferences.setProximityDetectionPreference(((CheckBox) v).isChecked());
        }
    }

    private class displayAgainCheckboxListener implements View.OnClickListener
    {
        @Override
        public void onClick(final View v)
        {
            logTrackingMessage("[AppPreferenceChooserActivity] [displayAgainCheckboxListener] [Display Preferences Again CheckBox onClick]");
            mAppPreferences.setDisplayDefaultPreferences(((CheckBox) v).isChecked());
        }
    }



    private class volumeFlowSpinnerListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l)
        {
            logTrackingMessage("[AppPreferenceChooserActivity] [volumeFlowSpinnerListener] [onItemSelected]");
            // The position indexes the adapter over Sensor.VOLUME_FLOW_UNITS, so position 2 stores
            // that list's third unit.
            UHHUnits flowUnit = (UHHUnits) adapterView.getItemAtPosition(i);
            mDefaultUnits.setDefaultVolumeFlowUnit(flowUnit);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> adapterView)
        {
            logTrackingMessage("[AppPreferenceChooserActivity] [volumeFlowSpinnerListener] [onNothingSelected]");
            // With no selection, the first unit in the list becomes the default.
            UHHUnits defaultFlowUnit = (UHHUnits) adapterView.getItemAtPosition(0);
            mDefaultUnits.setDefaultVolumeFlowUnit(defaultFlowUnit);
        }
    }

    private class thermometerSpinnerListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l)
        {
            logTrackingMessage("[AppPreferenceChooserActivity] [thermometerSpinnerListener] [onItemSelected]");
            UHHUnits tempUnit = (UHHUnits) adapterView.getItemAtPosition(i);
            mDefaultUnits.setDefaultTemperatureUnit(tempUnit);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> adapterView)
        {
            logTrackingMessage("[AppPreferenceChooserActivity] [thermometerSpinnerListener] [onNothingSelected]");
            // Same fallback as the volume-flow spinner: position 0 of Sensor.THERMAL_UNITS.
            UHHUnits defaultTempUnit = (UHHUnits) adapterView.getItemAtPosition(0);
            mDefaultUnits.setDefaultTemperatureUnit(defaultTempUnit);
        }
    }

    private class humiditySpinnerListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l)
        {
            logTrackingMessage("[AppPreferenceChooserActivity] [humiditySpinnerListener] [onItemSelected]");
            UHHUnits humidUnit = (UHHUnits) adapterView.getItemAtPosition(i);
            mDefaultUnits.setDefaultHumidityUnit(humidUnit);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> adapterView)
        {
            logTrackingMessage("[AppPreferenceChooserActivity] [humiditySpinnerListener] [onNothingSelected]");
            // Falls back to the first unit in Sensor.RH_UNITS.
            UHHUnits defaultHumidUnit = (UHHUnits) adapterView.getItemAtPosition(0);
            mDefaultUnits.setDefaultHumidityUnit(defaultHumidUnit);
        }
    }

    private class resetOverlaysBtnOnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Both overlays are set to show again; like the checkboxes, this reaches storage only
            // when the screen saves on exit or pause.
            mAppPreferences.setShouldShowTabOptsOverlay(true);
            mAppPreferences.setShouldShowNewCapOverlay(true);
        }
    }
}
