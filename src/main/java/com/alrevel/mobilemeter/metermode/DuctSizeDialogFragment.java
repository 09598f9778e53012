package com.alrevel.mobilemeter.metermode;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrevel.UHHDuctType;
import com.alrevel.UHHUnits;
import com.alrevel.airflowhood.R;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.VolumeFlowSensor;

/**
 * This class is a dialog fragment that is used in order to get the duct sizing information from the user.
 * It is to be used in conjunction with the VolumeFlowSensor Class.
 * The idea is to return the sizing information into that sensor and not have anything persistent be
 * stored in its own class.
 */
public class DuctSizeDialogFragment extends DialogFragment {

    /**
     * Set through setSensor before the dialog is shown. A fragment that the framework recreates,
     * e.g. after a rotation, has none and closes.
     */
    private VolumeFlowSensor _sensor;
    private Float _area;
    private DialogInterface.OnDismissListener _dismissListener = null;

    /**
     * The method is used to set the sensor within the fragment.
     * The sensor within this fragment will be updated with the necessary information
     * in order to update the area.
     * @param sensor The sensor that the information will be set within.
     */
    public void setSensor(Sensor sensor){
        // The cast throws ClassCastException unless the sensor passed in is a VolumeFlowSensor.
        _sensor = (VolumeFlowSensor)sensor;
    }

    /**
     * The method is used to set the dismiss listener for the dialog.
     * @param listener The listener of dialog dismissal.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener){
        _dismissListener = listener;
    }

    /**
     * Null until onCreateView has run. After that it holds the last area read from the sensor.
     */
    public Float getArea(){
        return _area;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the framework without a sensor: closed, and the area button opens it again.
        if (_sensor == null) {
            dismissAllowingStateLoss();
            return null;
        }
        // Both values are read once here. A null ductType makes the switch below throw
        // NullPointerException.
        final UHHDuctType type = (UHHDuctType)_sensor.get("ductType");
        final UHHUnits units = (UHHUnits)_sensor.get("lengthUnits");
        View rootView = inflater.inflate(R.layout.duct_size_dialog, container, false);
        final TextView dimensionXLabel = (TextView)rootView.findViewById(R.id.tv_dimension_x);
        final EditText editX = (EditText)rootView.findViewById(R.id.et_dimension_x);
        final Spinner unitX = (Spinner)rootView.findViewById(R.id.spn_dimension_x_units);
        final TextView dimensionYLabel = (TextView)rootView.findViewById(R.id.tv_dimension_y);
        final EditText editY = (EditText)rootView.findViewById(R.id.et_dimension_y);
        final Spinner unitY = (Spinner)rootView.findViewById(R.id.spn_dimension_y_units);
        final TextView resultView = (TextView)rootView.findViewById(R.id.tv_duct_size_result);
        final TextView resultUnits = (TextView)rootView.findViewById(R.id.tv_duct_size_result_units);
        Button saveButton = (Button)rootView.findViewById(R.id.save_button);


        //Initializes the labels on the UI
        dimensionXLabel.setText(getString(R.string.duct_height));
        // The stored dimensions must be non-null, since toString is called on them directly.
        editX.setText(_sensor.get("dimensionX").toString());
        dimensionYLabel.setText(getString(R.string.duct_width));
        editY.setText(_sensor.get("dimensionY").toString());

        //Updates the view of the UI depenent on the shape from the sensor
        _area = _sensor.getArea();
        // OVAL and RECTANGLE show both inputs. CIRCLE hides the width row and relabels the height
        // as diameter. Other types keep the layout's own visibility.
        switch(type){

            case OVAL:
                //Step 1 - Set Visibility
                dimensionYLabel.setVisibility(View.VISIBLE);
                editY.setVisibility(View.VISIBLE);
                unitY.setVisibility(View.VISIBLE);

                break;
            case RECTANGLE:
                //Step 1 - Set Visibility
                dimensionYLabel.setVisibility(View.VISIBLE);
                editY.setVisibility(View.VISIBLE);
                unitY.setVisibility(View.VISIBLE);

                break;
            case CIRCLE:
                //Step 1 - Set Visibility
                dimensionYLabel.setVisibility(View.GONE);
                editY.setVisibility(View.GONE);
                unitY.setVisibility(View.GONE);

                //Modify the X Label
                dimensionXLabel.setText(getString(R.string.duct_diameter));

                break;
            default:

        }

        //Sets up the interface for the layout
        resultView.setText(String.valueOf(_area));
        // This plain unit text stays only until the spinner listener first runs and writes the
        // formatted header with the selected unit.
        resultUnits.setText(getString(R.string.duct_area_units));

        //Sets up the edit text boxes to update the data that is within the sensor.
        editX.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    //Highlights all the text within the box whenever it is focused
                    editX.selectAll();
                    // Only the height box forces the soft keyboard to stay visible while it has
                    // focus.
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }else{
                    //Updates the sensor with the edited value when the box loses focus
                    _sensor.set("dimensionX", parseEditText(editX, (Float)_sensor.get("dimensionX")));
                    recalculateArea();
                }
            }
        });
        editY.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    editY.selectAll();
                }else{
                    // The stored value is unboxed into parseEditText's float parameter, so a null
                    // entry for the key throws here.
                    _sensor.set("dimensionY", parseEditText(editY, (Float)_sensor.get("dimensionY")));
                    recalculateArea();
                }
            }
        });
        // Done commits the width at once, without waiting for focus loss. Returning false leaves
        // the action unconsumed, so the default IME handling still runs.
        editY.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    _sensor.set("dimensionY", parseEditText(editY, (Float)_sensor.get("dimensionY")));
                    recalculateArea();
                }
                return false;
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both boxes are read again because the box being edited may still have focus, so
                // its focus-loss update has not run yet.
                _sensor.set("dimensionX", parseEditText(editX, (Float)_sensor.get("dimensionX")));
                _sensor.set("dimensionY", parseEditText(editY, (Float)_sensor.get("dimensionY")));
                recalculateArea();
                dismiss();
            }
        });


        UHHUnits[] lengthUnits = UHHUnits.getLengthUnits();
        final ArrayAdapter<UHHUnits> unitsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, lengthUnits);
        unitX.setAdapter(unitsAdapter);
        unitY.setAdapter(unitsAdapter);

        //Sets the default index based on the units that have been set in settings
        int index = unitsAdapter.getPosition(units);
        // Both spinners share one adapter and are kept on the same position, so X and Y always
        // show one unit.
        unitX.setSelection(index);
        unitY.setSelection(index);

        //Sets up the listener so that when the units are changed the sensor is updated as well.
        Spinner.OnItemSelectedListener unitsSelectedListener = new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                //Sets the sensor data to the correct value
                UHHUnits unit = unitsAdapter.getItem(position);
                _sensor.set("lengthUnits", unit);

                //Updates the unit in the units labels.
                unitX.setSelection(position);
                unitY.setSelection(position);

                //Performs the calculation when the units many change the number to make it more consistent
                recalculateArea();

                //Updates the units of the result box.
                resultUnits.setText(String.format(getString(R.string.duct_size_dialog_result_unit_header), unit.toString()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        unitX.setOnItemSelectedListener(unitsSelectedListener);
        unitY.setOnItemSelectedListener(unitsSelectedListener);

        return rootView;
    }

    /**
     * The method is used to parse the raw data inside the edit text field into something that
     * can be used to pass into the sensor.
     * If the edit text box is empty it is reset to the current value.
     * @param editText EditText box that is to be parsed for the float value.
     * @param currentVal The value to fall back to when the box is empty.
     * @return float value that was within the edit text box.
     */
    private float parseEditText(EditText editText, float currentVal){
        String value = editText.getText().toString();

        //If the edit text box is left empty whenever it loses focus, then the value of the edit text will
        //Be set back to its previous value.
        if(!value.equals("")) {
            // Non-empty text that does not parse as a float is reset to the fallback value.
            try {
                currentVal = Float.valueOf(value);
            } catch (NumberFormatException e) {
                editText.setText(String.valueOf(currentVal));
            }
        }else{
            // An emptied box is refilled with the fallback, so it never stays blank. For example,
            // clearing a box whose stored value is 12.0 shows "12.0" again.
            editText.setText(String.valueOf(currentVal));
        }

        return currentVal;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        dismiss();
    }

    /**
     * Recalculates the area from the sensor and shows it in the result view.
     */
    private void recalculateArea(){
        // Uses getView(), so this is valid only while the dialog's view exists. It is called only
        // from listeners attached to that view.
        final TextView resultView = (TextView)getView().findViewById(R.id.tv_duct_size_result);
        _area = _sensor.getArea();
        resultView.setText(String.valueOf(_area));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a sensor there is no view; the dialog is already closing.
        if (_sensor == null) return;
        getDialog().setTitle(getView().getResources().getString(R.string.log_appsetting_sensor_vflow_dialog_title));
        // The listener must be given through setOnDismissListener before this runs. Later calls
        // only change the field and never reach the dialog.
        getDialog().setOnDismissListener(_dismissListener);
    }

}
