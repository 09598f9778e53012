/*
 * Shows one list row per sensor of a probe, where the probe is picked by the "Probe" string
 * argument. onCreateView inflates the layout and keeps its list view, and onActivityCreated, which
 * runs after it, fills that list. It looks up the probe through the UHHAdapter singleton, gets the
 * sensor preferences for each of its sensors from PreferenceManager, and hands them with the probe
 * to a PreferenceAdapter.
 */
package com.alrevel.mobilemeter.preferences;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alrevel.airflowhood.R;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.uhhinterface.Probe;
import com.alrevel.uhhinterface.Sensor;
import com.alrevel.uhhinterface.UHHAdapter;

import java.util.ArrayList;

/**
 * Object to display and modify each sensor's preferences in the PreferenceScreens
 */
public class SensorPreferenceFragment extends ListFragment {

  private ListView mSensorPreferencesList;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    VelletiaActivity.logTrackingMessage("[SensorPreferenceFragment] [onCreateView]");
    View v = inflater.inflate(R.layout.fragment_sensor_preference, container, false);
    // ListFragment needs the overriding layout to hold a ListView with the id android.R.id.list,
    // or it cannot find its list.
    mSensorPreferencesList = (ListView) v.findViewById(android.R.id.list);
    return v;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    VelletiaActivity.logTrackingMessage("[SensorPreferenceFragment] [onActivityCreated]");
    Bundle args;

    // The fragment must be given an arguments bundle that holds a probe ID under "Probe", since
    // the result is used without a null check.
    args = getArguments();
    String probeID = args.getString("Probe");

    Probe probe = UHHAdapter.getInstance().getProbe(probeID);

    ArrayList<Preferences> preferences = new ArrayList<>();

    for (Sensor sensor : probe.getSensors()) {
      // The cast requires PreferenceManager to return a SensorPreferences for the SENSOR type,
      // otherwise a ClassCastException is thrown here.
      preferences.add((SensorPreferences) PreferenceManager.getPreferences(com.alrevel.mobilemeter.preferences.PreferenceTypes.SENSOR, sensor));
    }

    PreferenceAdapter adapter = new PreferenceAdapter((VelletiaActivity) getActivity(), preferences, probe);
    mSensorPreferencesList.setAdapter(adapter);
  }
}
