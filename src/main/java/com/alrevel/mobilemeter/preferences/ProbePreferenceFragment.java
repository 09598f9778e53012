/*
 * Shows the preferences for a single probe in a list. onCreateView inflates the layout and keeps
 * its ListView, which onActivityCreated later fills, since that callback runs after the view
 * exists. It looks up the probe named by the "Probe" argument, fetches that probe's
 * ProbePreferences from PreferenceManager and hands a one-item list to a PreferenceAdapter.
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
import com.alrevel.uhhinterface.UHHAdapter;

import java.util.ArrayList;

public class ProbePreferenceFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        VelletiaActivity.logTrackingMessage("[ProbePreferenceFragment] [onCreateView]");

        View v = inflater.inflate(R.layout.fragment_probe_preference, container, false);
        // This field stays unset until this runs, and onActivityCreated depends on it.
        mPreferenceListView = (ListView) v.findViewById(android.R.id.list);
        getActivity().setTitle(R.string.title_activity_preferences_hood);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        VelletiaActivity.logTrackingMessage("[ProbePreferenceFragment] [onActivityCreated]");

        // The fragment must be created with a "Probe" string argument naming a probe known to the
        // adapter.
        String probeName = getArguments().getString("Probe");
        Probe probe = UHHAdapter.getInstance().getProbe(probeName);
        ArrayList<Preferences> probePrefs = new ArrayList<Preferences>();
        // The lookup compares probes by reference, so this must be the same Probe instance whose
        // preferences were registered.
        ProbePreferences prefs = (ProbePreferences) PreferenceManager.getPreferences(
                PreferenceTypes.PROBE, probe);
        probePrefs.add(prefs);
        PreferenceAdapter adapter = new PreferenceAdapter((VelletiaActivity) getActivity(),
                probePrefs, probe);
        mPreferenceListView.setAdapter(adapter);
    }

    private ListView mPreferenceListView;

}
