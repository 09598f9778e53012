package com.alrevel.mobilemeter.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.alrevel.UHHDuctType;
import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.Log;
import com.alrevel.mobilemeter.metermode.DuctSizeDialogFragment;
import com.alrevel.uhhinterface.Functions;
import com.alrevel.uhhinterface.KFactor;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;
import com.alrevel.uhhinterface.VelocityRange;
import com.alrevel.uhhinterface.VolumeFlowSensor;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the preferences screen. It binds three kinds of rows (app, sensor and probe
 * preferences) and only shows sensor and probe rows that belong to the probe passed to the
 * constructor.
 */
public class PreferenceAdapter extends BaseAdapter implements VelletiaActivity.UpdateData
{
    /**  Log tag. */
    private static final String TAG = "PreferenceAdapter";

    /** ArrayList of preferences. */
    private ArrayList<Preferences> mPreferences;

    /** The main activity. */
    private VelletiaActivity mActivity;

    /** The layout inflater. */
    private LayoutInflater mInflater;

    /** ViewHolder for app preferences. */
    private static class AppViewHolder
    {
        /** Stop type Radio group. */
        public RadioGroup stopGroup;
        /** Test duration. */
        public EditText duration;
    }

    /** ViewHolder for probe preferences. */
    private static class ProbeViewHolder
    {
        /** Text view name. */
        public TextView probeNameTextView;
        /** Text view serial number. */
        public TextView probeSerialNumberTextView;
        /** Text view mac address. */
        public TextView probeMacAddressTextView;
        /** Text view type. */
        public TextView probeTypeTextView;
        /** Text view handle. */
        public TextView probeHandleTextView;
        /** Name change button. */
        public Button probeNameChangeButton;
        /** Text view calibration date title. */
        public TextView probeCalibrationTitleTextView;
        /** Text view calibration date. */
        public TextView probeCalibrationDateTextView;
        /** Text view version. */
        public TextView probeVersionTextView;
    }

    /** The probe these preferences are for. */
    private Probe mProbe;
    
    /** The text for the area button. */
    private String mAreaButtonText;
    
    /** The Duct Size Dialog Fragment we use to get the duct size for calculations. */
    private DuctSizeDialogFragment mDuctDialog;
    
    /**
     * Constructs a {@code PreferenceAdapter} object.
     * @param act main activity
     * @param prefs ArrayList of preferences to populate the list with
     * @param probe the probe we're displaying these preferences for
     */
    public PreferenceAdapter(VelletiaActivity act, ArrayList<Preferences> prefs, Probe probe)
    {
        // The preference list is held by reference, so getCount and getView see any later changes
        // the caller makes to it.
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [PreferenceAdapter]");
        this.mPreferences = prefs;
        this.mActivity = act;
        this.mInflater = LayoutInflater.from(mActivity);
        this.mProbe = probe;
        this.mDuctDialog = null;
        // Registers this adapter with the activity, so the activity can call refreshData on it
        // later.
        this.mActivity.addListener(this);
    }

    @Override
    public int getCount()
    {
        final int size = mPreferences.size();
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [getCount] - Preferences Size: " + size);
        return size;
    }

    @Override
    public Object getItem(int position)
    {
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [getItem]");
        return mPreferences.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [getItemId] - Position: " + position);
        // Row ids are simply positions, so an id does not stay with a preference if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [getView] - Position: " + position);

        final Preferences pref = mPreferences.get(position);

        // If the current Preference is an AppPreference, then we set up a
        // specific convert view for those.
        if (pref instanceof AppPreferences)
        {
            convertView = setupAppPreferenceView(parent, convertView);
        }

        // If the current Preference is a SensorPreference, then we set up a
        // specific convert view for those.
        else if (pref instanceof SensorPreferences)
        {
            final SensorPreferences sp = (SensorPreferences) pref;
            final Sensor sensor = sp.getSensor();
            
            // Reference comparison: only sensors on exactly this probe object get a row. A sensor
            // on another probe gets an empty placeholder view.
            if (sensor.getProbe() == mProbe){
                convertView = setupSensorPreferenceView(parent, convertView, pref);
            } else {
                convertView = new View(mActivity);
            }
        }

        // If the current Preference is a ProbePreference, then we set up a
        // specific convert view for those.
        else if (pref instanceof ProbePreferences)
        {
            final ProbePreferences pp = (ProbePreferences) pref;
            // Same identity check as for sensors. Probe preferences for other probes get an empty
            // placeholder view.
            if(pp.getProbe() == mProbe){
                convertView = setupProbePreferenceView(parent, convertView);
            } else {
                convertView = new View(mActivity);
            }
        }

        return convertView;
    }

    /**
     * Setup the convert view for App Preferences.
     * @param parent what the view is attached to
     * @param convertView the view to set up
     * @return the View to display
     */
    private View setupAppPreferenceView(ViewGroup parent, View convertView)
    {
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupAppPreferenceView]");

        // Recycled views can come from any of the three row types, so the tag type is checked
        // before reuse. A view holding a different holder is replaced with a freshly inflated one.
        AppViewHolder holder;

        // check if the View exists already. If it does, just get its holder out
        // of the tag. Otherwise, make it.
        if (convertView != null && convertView.getTag() instanceof AppViewHolder)
        {
            holder = (AppViewHolder) convertView.getTag();
        }
        else
        {
            LayoutInflater layoutInflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = layoutInflater.inflate(R.layout.preferences_app_item_layout,
                    parent, false);

            holder = new AppViewHolder();

            holder.stopGroup = (RadioGroup) convertView.findViewById(R.id.stop_group);

            holder.duration = (EditText) convertView.findViewById(R.id.duration_edit);

            convertView.setTag(holder);
        }

        // Looks up the app preferences again on every change instead of capturing them, so the
        // listener always writes to whatever PreferenceManager currently returns.
        final RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Find the preference, set the logging duration type ID.
                final AppPreferences pref = (AppPreferences) PreferenceManager
                        .getPreferences(PreferenceTypes.APP, null);
                pref.setLoggingDurationTypeID(checkedId);
            }
        };

        // The listener is attached before check() below, so the initial check also fires it and
        // writes the same ID back to the preferences.
        holder.stopGroup.setOnCheckedChangeListener(listener);

        // find the preferences
        final AppPreferences pref = (AppPreferences) PreferenceManager.getPreferences(
                PreferenceTypes.APP, null);

        // step through the preferences to set the UI
        final int radioButtonID = pref.getLoggingDurationTypeID();
        final int duration = pref.getLoggingDuration();

        holder.stopGroup.check(radioButtonID);
        // The text is set before this call adds its watcher, so loading the stored duration does
        // not pass through filterIntegerInput from this watcher.
        holder.duration.setText(String.valueOf(duration));

        // record the new value whenever the text changes
        holder.duration.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // filterIntegerInput may rewrite the Editable, which calls this watcher again with
                // the new text. Only the final, positive value is stored. An empty field becomes
                // "0" and leaves the stored duration unchanged.
                final int duration = filterIntegerInput(s);
                if (duration > 0)
                {
                    // find the preferences
                    final AppPreferences pref = (AppPreferences) PreferenceManager.getPreferences(
                            PreferenceTypes.APP, null);
                    pref.setLoggingDuration(duration);
                }
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        return convertView;
    }

    /**
     * Setup the convert view for Sensor Preferences.
     * @param parent what the view is attached to
     * @param convertView the view to set up
     * @param pref the Preference to set up
     * @return the view to display
     */
    private View setupSensorPreferenceView(ViewGroup parent, View convertView,
            final Preferences pref)
    {
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupSensorPreferenceView]");

        // A holder is reused only when the recycled view was built for a sensor row. Every field
        // is set again below because the holder may last have shown a different sensor.
        SensorViewHolder holder;

        // Store the sensor for use in a lot of places on the UI
        final Sensor sensor = ((SensorPreferences) pref).getSensor();

        // check if the View exists already. If it does, just get its holder out
        // of the tag. Otherwise, make it.
        if (convertView != null && convertView.getTag() instanceof SensorViewHolder)
        {
            holder = (SensorViewHolder) convertView.getTag();
        }
        else
        {

            holder = new SensorViewHolder();
            final View view = mInflater.inflate(R.layout.preferences_sensor_item_layout,
                    parent, false);

            // Sets the currently no changeable fields
            holder.minMaxTextView = (TextView) view
                    .findViewById(R.id.preferences_sensor_minmax_range_textview);
            holder.titleUnits = (TextView) view.findViewById(R.id.tv_units);
            holder.name = (TextView) view.findViewById(R.id.sensors_header);
            
            // Maps all necessary fields for correct spinner updates
            holder.functionsText = (TextView) view.findViewById(R.id.function_title);
            holder.functionsSpinner = (Spinner) view.findViewById(R.id.spn_function);
            holder.velocityRangeText = (TextView) view.findViewById(R.id.velocity_range_title);
            holder.velocityRangeSpinner = (Spinner) view.findViewById(R.id.spn_velocity_range);
            holder.unitsSpinner = (Spinner) view.findViewById(R.id.spn_set_units);
            holder.ductText = (TextView) view.findViewById(R.id.tv_duct);
            holder.ductSpinner = (Spinner) view.findViewById(R.id.spn_duct_type);
            holder.areaText = (TextView) view.findViewById(R.id.tv_area);
            holder.areaButton = (Button) view.findViewById(R.id.btn_area_calculator);
            holder.kFactorText = (TextView) view.findViewById(R.id.tv_kfactor);
            holder.kFactorSpinner = (Spinner) view.findViewById(R.id.spn_kfactor);
            holder.kFactorManualValue = (TextView) view.findViewById(R.id.tv_kfactor_manual_value);
            holder.correctionText = (TextView) view.findViewById(R.id.tv_correction);
            holder.correctionEdit = (EditText) view.findViewById(R.id.et_correction);

            // Button and text label used for zeroing.
            holder.zeroButton = (Button) view.findViewById(R.id.zero_button);
            holder.zeroText = (TextView) view.findViewById(R.id.zero_text);
            
            convertView = view;
            convertView.setTag(holder);
        }

        // Show the UNITS header - will be hidden in switch only
        holder.titleUnits.setVisibility(View.VISIBLE);

        holder.name.setText(sensor.getType());
        setMinMaxTextView(holder, sensor);
        // This must run after the units header is made visible above, because setupUnitsSpinner
        // hides it again for switch sensors.
        setupAllSpinners(sensor, holder);

        // Only sensors whose type string is exactly "Pressure" get the zero button. Every other
        // type hides both the button and its label, so recycled rows do not keep them.
        final boolean isPressure = sensor.getType().equals("Pressure");

        if (isPressure)
        {
            // we want to setup the zero button
            holder.zeroButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Captures the sensor of this bind. Rebinding the row replaces the listener,
                    // so a click always zeroes the sensor currently shown.
                    sensor.zero();
                }
            });
            
            holder.zeroButton.setVisibility(View.VISIBLE);
            holder.zeroText.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.zeroButton.setVisibility(View.GONE);
            holder.zeroText.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Setup the convert view for Probe Preferences.
     * @param parent what the view is attached to
     * @param convertView the view to set up
     * @return the view to display
     */
    private View setupProbePreferenceView(ViewGroup parent, View convertView)
    {
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupProbePreferenceView]");

        ProbeViewHolder holder;

        // check if the View exists already. If it does, just get its holder out
        // of the tag. Otherwise, make it.
        if (convertView != null && convertView.getTag() instanceof ProbeViewHolder)
        {
            holder = (ProbeViewHolder) convertView.getTag();
        }
        else
        {
            holder = new ProbeViewHolder();
            final View view = mInflater.inflate(R.layout.preferences_probe_item_layout, parent,
                    false);

            holder.probeNameTextView = (TextView) view.findViewById(R.id.preferences_probe_name);

            holder.probeSerialNumberTextView = (TextView) view
                    .findViewById(R.id.preferences_probe_serial_number);

            holder.probeMacAddressTextView = (TextView) view
                    .findViewById(R.id.preferences_probe_mac_address);

            holder.probeTypeTextView = (TextView) view.findViewById(R.id.preferences_probe_type);

            holder.probeHandleTextView = (TextView) view.findViewById(R.id.preferences_probe_handle);

            holder.probeNameChangeButton = (Button) view
                    .findViewById(R.id.preferences_probe_name_change_button);

            holder.probeCalibrationTitleTextView = (TextView) view
                    .findViewById(R.id.preferences_calibrationdate_title);

            holder.probeCalibrationDateTextView = (TextView) view
                    .findViewById(R.id.preferences_calibrationdate_value);

            holder.probeVersionTextView = (TextView) view
                    .findViewById(R.id.preferences_probe_version);

            convertView = view;
            convertView.setTag(holder);
        }

        // Final copy of the holder so the click listener can capture it.
        final ProbeViewHolder passedHolder = holder;

        holder.probeNameChangeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [probeNameChangeButton] - Name change button pressed");
                // The handle is read when the button is clicked, not when the row is bound.
                final String handle = mProbe.getHandle();
                final AlertDialog rcDialog = buildChangeProbeName(handle, passedHolder);
                rcDialog.show();
            }
        });

        holder.probeNameTextView.setText(mProbe.getProbeName());
        holder.probeSerialNumberTextView.setText(mProbe.getSerialNumber());
        // The MAC address shown comes from the adapter's preferred Wi-Fi Direct device, not from
        // mProbe.
        final String mac =
                UHHAdapter.getInstance().getPreferredWiFiDirectDevice().getWiFiDeviceMACAddress();
        holder.probeMacAddressTextView.setText(mac);
        holder.probeTypeTextView.setText(mProbe.getType());
        holder.probeHandleTextView.setText(mProbe.getHandle());

        holder.probeCalibrationTitleTextView.setText(mActivity
                .getString(R.string.preferences_calibration_date_title));
        holder.probeCalibrationDateTextView.setText(mProbe.getCalibrationDate());
        holder.probeVersionTextView.setText(mProbe.getVersionNumber());

        return convertView;
    }

    /**
     * Creates a dialog window to allow user to change the name of the selected probe.
     * @param handle the handle of the selected probe
     * @param holder the view holder for the probe
     * @return Returns the constructed dialog window.
     */
    private AlertDialog buildChangeProbeName(final String handle, final ProbeViewHolder holder)
    {
        // A null handle is logged as "NULL" and is still passed on to the dialog.
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [buildChangeProbeName]" + " - Probe Handle: "
                + ((handle != null) ? handle : "NULL"));

        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // cache EditText
        final EditText textField = new EditText(mActivity);
        textField.setText(mProbe.getProbeName());

        builder.setTitle(R.string.setup_rename_probe_title);
        builder.setMessage(R.string.setup_rename_probe_message);

        builder.setView(textField);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [Name Change Dialog Ok Button]");
                final String name = textField.getText().toString();
                // Only the exact empty string is rejected. A name made only of spaces is accepted
                // and stored.
                if (!name.equals(""))
                {
                    final UHHAdapter uhh = UHHAdapter.getInstance();
                    final Probe probe = uhh.getProbe(handle);
                    // The probe is looked up by handle through UHHAdapter rather than through
                    // mProbe. The row label is then updated directly, without rebinding the list.
                    probe.setProbeName(name);
                    holder.probeNameTextView.setText(name);
                }
                else
                {
                    // build the alert dialog
                    final AlertDialog.Builder errorDialog = new AlertDialog.Builder(mActivity);

                    // set the title, and message for the dialog
                    errorDialog.setTitle(mActivity.getResources().getString(
                            R.string.error_dialog_title));
                    // The rename dialog has already closed when this shows, so after dismissing
                    // the error the user has to press the change button again.
                    errorDialog.setMessage(mActivity.getResources().getString(
                            R.string.error_blank_probe_name));

                    // set the button text
                    errorDialog.setPositiveButton(R.string.ok, null);
                    // make sure user can't cancel as it is important to
                    // have a name for now
                    errorDialog.setCancelable(false);

                    // build the dialog with all the options we have set above
                    final AlertDialog errorAlert = errorDialog.create();

                    // show the dialog
                    errorAlert.show();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [Name Change Dialog Cancel Button]");
                dialog.cancel();
            }
        });

        return builder.create();
    }

    /** the min max text view with format 0.00 UNITS / 100.00 UNITS. */
    private void setMinMaxTextView(SensorViewHolder holder, Sensor sensor){
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setMinMaxTextView]");
        // Each value is followed by the converted units, for example "min units / max units". It
        // is called again after any change that can affect the range: function, units, velocity
        // range, duct type or K-factor.
        holder.minMaxTextView.setText(String.format("%s %s / %s %s", 
                String.valueOf(sensor.getConvertedMinValue()), 
                sensor.getConvertedUnits(), 
                String.valueOf(sensor.getConvertedMaxValue()), 
                sensor.getConvertedUnits()));
    }
    
    /** Whether the list has already been refreshed once for the functions spinner. */
    private boolean hasFunctionSpinnerUpdated = false;
    
    /**
     * @param s the sensor the user is setting the preferences for
     * @param holder the sensor view holder so that listeners can set texts and such
     */
    private void setupAllSpinners(Sensor s, SensorViewHolder holder)
    {
        // The functions spinner sets up the dependent spinners itself.
        setupFunctionsSpinner(s, holder);
    }
    
    /**
     * Setups up the functions spinner based off of the provided sensor.
     * @param sensor the sensor to set the functions from
     * @param holder the view holder, used to show certain fields (Anemometer)
     */
    private void setupFunctionsSpinner(final Sensor sensor, final SensorViewHolder holder){
        final String sensorName = (sensor != null) ? sensor.getType() : "NULL";
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupFunctionsSpinner]" + " - Sensor: " + sensorName);
        
        // A sensor with one or zero functions hides the spinner. The dependent fields are then
        // filled in directly in the else branch.
        final List<Functions> functionsArray = sensor.getFunctionTypes();
        // Only show this if we can change
        if (functionsArray.size() > 1){
            
            holder.functionsText.setVisibility(View.VISIBLE);
            holder.functionsSpinner.setVisibility(View.VISIBLE);
            
            final Functions function = sensor.getFunction();
            // Set default function
            final ArrayAdapter<Functions> arrayAdapter = new ArrayAdapter<Functions>(mActivity,
                    R.layout.spinner_layout, functionsArray);
            // getPosition uses equals on the sensor's current function and gives -1 if that
            // function is not in the list.
            final int position = arrayAdapter.getPosition(function);
            holder.functionsSpinner.setAdapter(arrayAdapter);
            holder.functionsSpinner.setSelection(position);
            arrayAdapter.notifyDataSetChanged();
            
            // Android calls onItemSelected once for the initial selection after layout, even
            // though the listener is set after setSelection. That first call is what fills in the
            // units, velocity range and correction fields for this row.
            holder.functionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                        long id)
                {
                      VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupFunctionsSpinner] [Function Spinner Selection]");
                      final Functions selectedItem = functionsArray.get(position);
                      // Dependent spinners are rebuilt after the function changes, because the
                      // available units, velocity range and correction fields depend on it.
                      sensor.setFunction(selectedItem);
                      // Update dependent spinners.
                      setupUnitsSpinner(sensor, holder);
                      setupVelocityRangeSpinner(sensor, holder);
                      // A ClassCastException is logged and caught here, so the min/max text below
                      // is still refreshed.
                      try
                      {
                          setupCorrectionAndKFactor(sensor, holder);
                      }
                      catch (ClassCastException cbc)
                      {
                          VelletiaActivity.errorTracking("cannot cast " + sensor + " to a pressure, it won't work!");
                          Log.e(TAG, "cannot cast " + sensor
                                  + " to a pressure, it won't work!\n" + cbc);
                      }
                      setMinMaxTextView(holder, sensor);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    // Do nothing.
                }
            });
                
        } else {
            
            // Both the label and the spinner are hidden, so a recycled row does not keep a spinner
            // from a sensor with several functions.
            holder.functionsText.setVisibility(View.GONE);
            holder.functionsSpinner.setVisibility(View.GONE);
            
            /* if there is no ability for a sensor to change functions, the
             * dependent fields still have to be filled in here so the sensor's
             * settings are correctly displayed */    
            setupUnitsSpinner(sensor, holder);
            setupVelocityRangeSpinner(sensor, holder);
            try
            {
                setupCorrectionAndKFactor(sensor, holder);
            }
            catch (ClassCastException cbc)
            {
                VelletiaActivity.errorTracking("cannot cast " + sensor + " to a pressure, it won't work!");
                Log.e(TAG, "cannot cast " + sensor + " to a pressure, it won't work!\n" + cbc);
            }
        }
        
        /* If the first item of the functions spinner isn't the default velocity
         * function, notify the data set once more so the spinner items load. */
        SpinnerAdapter ad = holder.functionsSpinner.getAdapter();
        // The spinner may not have an adapter yet, so check for null.
        if (ad != null)
        {
            // The flag makes this a one-time refresh per adapter. notifyDataSetChanged rebinds
            // every row and comes back here, so without the flag the refresh would repeat without
            // end.
            if (!ad.getItem(0).toString().equals(mActivity.getString(R.string.func_velocity))
                    && !hasFunctionSpinnerUpdated)
            {
                notifyDataSetChanged();
                hasFunctionSpinnerUpdated = true;
            }
        }
    }

    /**
     * setup the units spinner with values from the sensor.
     *
     * @param sensor the sensor the user is editing
     * @param holder the List of Views for this pane
     */
    private void setupUnitsSpinner(final Sensor sensor, final SensorViewHolder holder)
    {
        final String sensorType = (sensor != null) ? sensor.getType() : "NULL";
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupUnitsSpinner]" + " - Sensor: " + sensorType);

        // Switch sensors have no units, so the spinner and its header are hidden.
        if (!sensor.getType().equals("Switch"))
        {
            // Units spinner
            holder.unitsSpinner.setVisibility(View.VISIBLE);
            holder.titleUnits.setVisibility(View.VISIBLE);

            // The list comes from the sensor's current function, which is why this is rebuilt
            // after every function change.
            final List<UHHUnits> unitsArray = sensor.getFunctionalUnitTypes();
            final UHHUnits convUnits = sensor.getConvertedUnits();
            
            // Setup adapter
            final ArrayAdapter<UHHUnits> arrayAdapter = new ArrayAdapter<UHHUnits>(mActivity, R.layout.spinner_layout, unitsArray);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            final int position = arrayAdapter.getPosition(convUnits);

            holder.unitsSpinner.setAdapter(arrayAdapter);
            holder.unitsSpinner.setSelection(position);

            holder.unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupUnitsSpinner] [Unit Spinner Selection]");
                    final UHHUnits selectedItem = unitsArray.get(position);
                    sensor.setConvertedUnits(selectedItem);

                    // Every units choice is written to storage at once, including the automatic
                    // initial selection Android reports after layout.
                    PreferenceManager.writePreferences(mActivity);
                 
                    // Update dependent spinners.
                    setupDuctSpinner(sensor, holder);
                    
                    // Update the minmaxvalues, calls a view holder method
                    setMinMaxTextView(holder, sensor);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    // Do nothing.
                }
            });
        }
        else
        {
            holder.unitsSpinner.setVisibility(View.GONE);
            holder.titleUnits.setVisibility(View.GONE);
        }
    }

    /**
     * Setup the spinner for the velocity range for this sensor.
     *
     * @param sensor the sensor the user is editing
     * @param holder the List of Views for this pane
     */
    private void setupVelocityRangeSpinner(final Sensor sensor, final SensorViewHolder holder)
    {
        final String sensorName = (sensor != null) ? sensor.getType() : "NULL";
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupVelocityRangeSpinner]" + " - Sensor: " + sensorName);

        // Velocity range spinner
        final String sensorType = sensor.getType();
        // The velocity range spinner appears only for an Anemometer sensor on a probe whose type
        // is "AP2". All other rows hide it.
        if (sensor.getProbe().getType().equals("AP2") && sensorType.equals("Anemometer"))
        {
        	
            final ArrayAdapter<VelocityRange> arrayAdapter = new ArrayAdapter<VelocityRange>(mActivity,
                    R.layout.spinner_layout, VelocityRange.values());
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            final VelocityRange convVelocityRange = sensor.getVelocityRange();
            final int position = arrayAdapter.getPosition(convVelocityRange);
            holder.velocityRangeSpinner.setAdapter(arrayAdapter);
            holder.velocityRangeSpinner.setSelection(position);

            holder.velocityRangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                        long id)
                {
                    VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupUnitsSpinner] [Vel Range Spinner Selection]");
                    // The item is taken from this adapter, which lists every VelocityRange value
                    // in declaration order.
                    final VelocityRange selectedItem = arrayAdapter.getItem(position);
                    // update the velocity range on the sensor
                    sensor.setVelocityRange(selectedItem);
                    setMinMaxTextView(holder, sensor);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    // Do nothing.
                }
            });

            holder.velocityRangeText.setVisibility(View.VISIBLE);
            holder.velocityRangeSpinner.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.velocityRangeText.setVisibility(View.GONE);
            holder.velocityRangeSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Setup the spinner for the area duct calculation for this sensor.
     *
     * @param vfSensor the sensor the user is editing
     * @param holder the List of Views for this pane
     */
    private void setupDuctSpinner(final Sensor vfSensor, final SensorViewHolder holder)
    {
        final String sensorName = (vfSensor != null) ? vfSensor.getType() : "NULL";
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupDuctSpinner]" + " - Sensor: " + sensorName);

        // Only volume-flow sensors show the duct spinner. For all others, the duct and area fields
        // are hidden together.
        if (vfSensor.getFunction() == Functions.VOLUME_FLOW)
        {
            // The current duct type is read from the sensor's "ductType" entry and cast.
            // getPosition then finds it among all UHHDuctType values.
            final UHHDuctType currDuct = (UHHDuctType) vfSensor.get("ductType");

            // Setup adapter
            final ArrayAdapter<UHHDuctType> arrayAdapter = new ArrayAdapter<UHHDuctType>(mActivity,
                    R.layout.spinner_layout, UHHDuctType.values());
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            final int position = arrayAdapter.getPosition(currDuct);

            holder.ductSpinner.setAdapter(arrayAdapter);
            holder.ductSpinner.setSelection(position);

            holder.ductSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupDuctSpinner]" + " [Duct Spinner Selection]");
                    final UHHDuctType selectedItem = arrayAdapter.getItem(position);
                    // Stores the chosen duct type before rebuilding the area button, so the button
                    // reads the area for the new type.
                    vfSensor.set("ductType", selectedItem);
                    // Update the area button dependent on the new ductType
                    setupAreaButton(vfSensor, holder);
                    setMinMaxTextView(holder, vfSensor);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    // Do nothing.
                }
            });

            holder.ductText.setVisibility(View.VISIBLE);
            holder.ductSpinner.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.ductText.setVisibility(View.GONE);
            holder.ductSpinner.setVisibility(View.GONE);
            hideAreaButton(holder);
        }
    }

    /**
     * Sets up and shows the area button that updates dynamically depending on the currently
     * selected ductType.  Calls function to display and update the Duct Size Dialog Fragment for
     * preference area setting.
     * @param sensor the vfSensor being set up
     * @param holder the sensor view holder (the view with all the other fields)
     */
    private void setupAreaButton(final Sensor sensor, final SensorViewHolder holder)
    {
        final String sensorName = (sensor != null) ? sensor.getType() : "NULL";
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupAreaButton]" + " - Sensor: " + sensorName);

        // ensure button is visible
        holder.areaText.setVisibility(View.VISIBLE);
        holder.areaButton.setVisibility(View.VISIBLE);
        
        // set the text for the view on initial setup.
        final VolumeFlowSensor vfSensor = (VolumeFlowSensor) sensor;
        // The cast requires the sensor to be a VolumeFlowSensor. This is reached only when the
        // function is VOLUME_FLOW.
        final String areaVal = String.valueOf(vfSensor.getArea());
        holder.areaButton.setText(areaVal);

        holder.areaButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupAreaButton]" + " [onClick]");
                
                // A new dialog is created on each click and replaces mDuctDialog. The dismiss
                // listener reads the field, so it sees the dialog stored most recently.
                mDuctDialog = new DuctSizeDialogFragment();
                mDuctDialog.setSensor(sensor);
                mDuctDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Get the area from the fragment and set the preference editor.
                        mAreaButtonText = mDuctDialog.getArea().toString();
                        // The button shows the area the dialog reports on dismiss. mAreaButtonText
                        // keeps a copy of the last value shown.
                        holder.areaButton.setText(mAreaButtonText);
                        setMinMaxTextView(holder, sensor);
                    }
                });
                final FragmentManager fm = mActivity.getSupportFragmentManager();
                mDuctDialog.show(fm, null);
            }
        });
    }

    /**
     * Hides the area label and button, used when the sensor's function
     * is not volume flow.
     * @param holder the Sensor View where it resides
     */
    private void hideAreaButton(SensorViewHolder holder)
    {
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [hideAreaButton]");
        
        holder.areaText.setVisibility(View.GONE);
        holder.areaButton.setVisibility(View.GONE);

    }

    /**
     * Setup the corrections edit and possibly the K-Factor spinner.
     *
     * @param sensor the sensor the user is editing
     * @param holder the List of Views for this pane
     */
    @SuppressWarnings("unchecked")
    private void setupCorrectionAndKFactor(final Sensor sensor, final SensorViewHolder holder)
    {
        final String sensorName = (sensor != null) ? sensor.getType() : "NULL";
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupCorrectionAndKFactor]" + " - Sensor: " + sensorName);

        // Correction and K-factor apply only to pressure sensors on a probe whose type is not
        // "SAH". mProbe matches the sensor's probe because getView only binds sensors of mProbe.
        if (sensor.getType().equals("Pressure") && !mProbe.getType().equals("SAH"))
        {
            holder.correctionEdit.setVisibility(View.VISIBLE);
            holder.correctionText.setVisibility(View.VISIBLE);
            holder.kFactorSpinner.setVisibility(View.VISIBLE);
            holder.kFactorText.setVisibility(View.VISIBLE);

            // K-Factor Spinner
            final ArrayAdapter<KFactor> arrayAdapter;
            final int position;

            // The K-factor adapter is created once per holder. On reuse, the existing adapter is
            // kept and its selection is reset from the sensor.
            if (holder.kFactorSpinner.getAdapter() == null)
            {
            	arrayAdapter = new ArrayAdapter<KFactor>(mActivity, R.layout.spinner_layout,
                        KFactor.values());
	            // Setup adapter
	            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	            
	            // Get the previously set K-factor value so that it can be shown in spinner.
	            final KFactor defKFactor = (KFactor) sensor.get("kFactorMode");
	            // The position of the stored K-factor mode. It is -1 if the stored value is not
	            // one of the KFactor values.
	            position = arrayAdapter.getPosition(defKFactor);
	            
	
	            holder.kFactorSpinner.setAdapter(arrayAdapter);
	            holder.kFactorSpinner.setSelection(position);
            }
            else
            {
                // The unchecked cast relies on this spinner only ever being given an ArrayAdapter
                // of KFactor, which is the only adapter set above.
                arrayAdapter = (ArrayAdapter<KFactor>) holder.kFactorSpinner.getAdapter();
                holder.kFactorSpinner.setSelection(
                        arrayAdapter.getPosition((KFactor) sensor.get("kFactorMode")));
            }
            
            // Check if we need to show the Manual KFactor Textview
            if (sensor.get("kFactorMode") == KFactor.MANUAL)
            {
                holder.kFactorManualValue.setVisibility(View.VISIBLE);
                holder.kFactorManualValue.setText(sensor.get("kFactor").toString());

            }
            else
            {
                holder.kFactorManualValue.setVisibility(View.GONE);
            }
            
            // Final copy of the adapter for use in the listeners
            final ArrayAdapter<KFactor> kFactorAdapter = arrayAdapter;

            // Function to find and respond to changes in K-factor spinner.
            holder.kFactorSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupCorrectionAndKFactor]"+ " [K-Factor Spinner Selection]");
                    // Android also reports the initial selection here. The comparison with the
                    // stored mode below stops that automatic call from overwriting the saved
                    // K-factor.
                    KFactor newKfFactor = (KFactor) kFactorAdapter.getItem(position);

                    // Check the k-Factor value has changed in the spinner.
                    if (newKfFactor != sensor.get("kFactorMode"))
                    {
                        // The fixed value of the chosen mode is stored first. For MANUAL it is
                        // then replaced by the number entered in the dialog.
                        sensor.set("kFactor", newKfFactor.getValue());
                    	sensor.set("kFactorMode", newKfFactor);
                    	
                        // If the user sets it to manual value, then we need a
                        // dialog to choose that value.
                        if (newKfFactor == KFactor.MANUAL)
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

                            // Set Alert Title
                            alert.setTitle(mActivity.getResources().getString(
                                    R.string.log_appsetting_sensor_dp_settings_kfactor_title));

                            // Need to use a final var to use in the listener
                            final EditText valueEdit = new EditText(mActivity);

                            /*
                             * Restrict keypad values in the Edit Text to match
                             * format displayed
                             */
                            valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                            // Gets old value of kFactor
                            valueEdit.setText(sensor.get("kFactor").toString());

                            // filter the value as it is edited
                            valueEdit.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // The filter rewrites the dialog text as the user types, for
                                    // example "2.345" becomes "2.34". This keeps the entered value
                                    // in the form the filter allows.
                                    final float d = filterDecimalInput(s);
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });

                            alert.setView(valueEdit);

                            alert.setPositiveButton("Save", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [setupCorrectionAndKFactor]"
                                            + " [K-Factor Spinner Selection]" + " [Save Button]");
                                    // Mode and value are written together on Save. The dialog
                                    // cannot be cancelled, so Save is the only way to close it.
                                    float userNum = Float.valueOf(valueEdit.getText().toString());
                                    sensor.set("kFactorMode", KFactor.MANUAL);
                                    sensor.set("kFactor", userNum);
                                    
                                    // Rebinding makes the manual value label visible with the new
                                    // number.
                                    setupCorrectionAndKFactor(sensor, holder);
                                }
                            });

                            alert.setCancelable(false);
                            alert.show();
                        } else {
                            // Rebinding hides the manual value label, because the mode is no
                            // longer MANUAL.
                            setupCorrectionAndKFactor(sensor, holder);
                            
                        }
                        
                    }
                    setMinMaxTextView(holder, sensor);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    // Do nothing.
                }
            });

            // Correction factor edit text
            if (holder.correctionEdit.getTag() instanceof TextWatcher)
            {
                holder.correctionEdit.removeTextChangedListener(
                        (TextWatcher) holder.correctionEdit.getTag());
            }
            holder.correctionEdit.setText(String.valueOf(sensor.get("correction")));

            // Function to filter input for AppSettings.
            final TextWatcher correctionWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                    // Do nothing.
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // This writes on every call, including the 1.0 returned while the filter is
                    // rewriting the text. The nested call that follows each rewrite then writes
                    // the final value.
                    final float f = filterDecimalInput(s);
                    // set correction
                    sensor.set("correction", f);
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Do nothing.
                }
            };
            holder.correctionEdit.addTextChangedListener(correctionWatcher);
            holder.correctionEdit.setTag(correctionWatcher);
        }
        else
        {
            // Not a pressure sensor: hide the correction and K-factor fields
            holder.correctionEdit.setVisibility(View.GONE);
            holder.correctionText.setVisibility(View.GONE);
            holder.kFactorSpinner.setVisibility(View.GONE);
            holder.kFactorText.setVisibility(View.GONE);

        }
    }

    /**
     * Check if value entered for appsettings is a valid input.
     *
     * @param s String of user input.
     * @return Integer representing value entered (or default).
     */
    private int filterIntegerInput(Editable s)
    {
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [filterIntegerInput]");
        // Returns 0 whenever the text was rewritten. The watcher runs again on the new text and
        // picks up the real value then.
        int result = 0;

        int len = s.length();
        // An empty field becomes "0". The nested call then parses it as 0, which the caller does
        // not store.
        if (len <= 0)
        {
            // Editable was left empty. Place a default value.
            s.append("0");
        }
        // Check if user has deleted first character... default to second.
        else if (s.length() >= 2 && (s.charAt(0) == '0'))
        {
            // Drops a leading zero one character at a time. "007" becomes "07" and then "7"
            // through nested calls, which finally return 7.
            s.delete(0, 1);
        }
        else
        {
            // Integer.valueOf throws NumberFormatException on text that does not fit in an int.
            result = Integer.valueOf(s.toString());
        }

        return result;
    }

    /**
     * Check if value entered for correction is a valid input (and restrict
     * length to 3 digits).
     *
     * @param s String of user input.
     * @return Value representing correction entered (or default).
     */
    private float filterDecimalInput(Editable s)
    {
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [filterDecimalInput]");

        // The rules below allow one digit before the point and at most two after it. Any rewrite
        // returns 1.0, and the nested watcher call returns the parsed value.
        int len = s.length();
        if (len <= 0)
        {
            // Editable was left empty. Place a default value.
            s.append("1");
            // An empty field is filled with "1". The nested call parses it to 1.0, so the default
            // is 1.
            return 1.0f;
        }
        else if (s.charAt(0) == '.')
        {
            // Start with a 0 if the first value is a '.'
            s.insert(0, "0");
        }
        else if (s.length() >= 2 && s.charAt(1) != '.')
        {
            // Two characters with no point in second place keep only the newer one. For example,
            // "12" becomes "2", and the nested call returns 2.0.
            s.delete(0, 1);
            return 1.0f;
        }
        else
        {
            // limit length to 3 plus '.'
            len = s.length();
            // Four characters is one digit, the point and two decimals. For example, "1.25" is
            // returned as 1.25.
            if (len <= 4)
            {
                return Float.valueOf(s.toString());
            }
            // Cuts to four characters. For example, "1.234" becomes "1.23", which the nested call
            // returns.
            s.delete(4, len);
        }

        // Reached after inserting the leading zero or truncating. The value that counts comes from
        // the nested call on the rewritten text.
        return 1.0f;
    }

    /**
     * View holder for the standard sensor preferences.
     */
    private static class SensorViewHolder
    {
        /** minmax textview. */
        public TextView minMaxTextView; 
        
    	/** name. */
        public TextView name;
        /** Functions label. */
        public TextView functionsText;
        /** Spinner for selecting sensor function. */
        public Spinner functionsSpinner;
        /** velocity range title. */
        public TextView velocityRangeText;
        /** Spinner for selecting velocity range for Anemometer sensors. */
        public Spinner velocityRangeSpinner;
        /** Units title. */
        public TextView titleUnits;
        /** Spinner for selecting sensor units. */
        public Spinner unitsSpinner;
        /** Duct Title. */
        public TextView ductText;
        /** Spinner for selecting the duct type. */
        public Spinner ductSpinner;
        /** Area label so that it can be hidden and shown. */
        public TextView areaText;
        /** Button that shows the area and opens the duct size dialog. */
        public Button areaButton;
        /** Correction factor title. */
        public TextView correctionText;
        /** Correction edit for changing the correction factor. */
        public EditText correctionEdit;
        /** K-Factor label. */
        public TextView kFactorText;
        /** K-Factor spinner. */
        public Spinner kFactorSpinner;
        /** K-Factor Manual Value. */
        public TextView kFactorManualValue;
        /** Button used for zeroing the sensor. */
        public Button zeroButton;
        /** Text to go with zeroing button. */
        public TextView zeroText;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshData(final boolean canceled)
    {
        VelletiaActivity.logTrackingMessage("[PreferenceAdapter] [refreshData]" + " - Was Canceled: " + canceled);
        // Only a cancelled update triggers a rebind of all rows. Other calls are ignored here.
        if (canceled)
        {
            notifyDataSetChanged();
        }
    }
}
