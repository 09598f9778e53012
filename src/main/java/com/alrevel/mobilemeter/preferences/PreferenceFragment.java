package com.alrevel.mobilemeter.preferences;

import android.os.Bundle;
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
 *
 * A {@link ListFragment} subclass responsible for handling the preferences
 *
 */
public class PreferenceFragment extends ListFragment {

    private ListView mPreferencesListView;
    private PreferenceAdapter mAdapter;
    private View mListView;
    private Probe mProbe;

    /**
     * Default constructor for this class.
     */
    public PreferenceFragment() {

    }

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return the View for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        VelletiaActivity.logTrackingMessage("[PreferenceFragment] [onCreateView]");
        // preferences_list_layout must hold a ListView with android.R.id.list for ListFragment.
        mListView = inflater.inflate(R.layout.preferences_list_layout,
                container, false);
        mPreferencesListView = (ListView) mListView.findViewById(android.R.id.list);
        return mListView;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        VelletiaActivity.logTrackingMessage("[PreferenceFragment] [onActivityCreated]");
        setHasOptionsMenu(true);
        // Read under the R.string.probe key, the same key PreferenceActivity uses. The arguments
        // are the activity's intent extras.
        String probeHandle = getArguments().getString(getString(R.string.probe));
        mProbe = UHHAdapter.getInstance(getActivity()).getProbe(probeHandle);

        // Add the preferences to the ArrayList to be sent to the ListView adapter
        ArrayList<Preferences> preferencesArrayList = new ArrayList<>();

        // The list order is fixed: app preferences first, then the probe's, then one entry per
        // sensor. The adapter receives entries in this order.
        AppPreferences appPreferences =
                (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        preferencesArrayList.add(appPreferences);

        ProbePreferences probePreferences = (ProbePreferences)
                PreferenceManager.getPreferences(PreferenceTypes.PROBE, mProbe);
        preferencesArrayList.add(probePreferences);

        // Sensors follow the order getSensors returns. A probe with no sensors lists only the app
        // and probe entries.
        for (Sensor sensor : mProbe.getSensors()) {
            preferencesArrayList.add((SensorPreferences) PreferenceManager.getPreferences(
                    PreferenceTypes.SENSOR, sensor));
        }

        // The adapter gets the hosting activity cast to VelletiaActivity, so this fragment must be
        // hosted by one.
        mAdapter = new PreferenceAdapter((VelletiaActivity) getActivity(),
                preferencesArrayList, mProbe);
        mPreferencesListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        VelletiaActivity.logTrackingMessage("[PreferenceFragment] [onResume]");
    }
}
