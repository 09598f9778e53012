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

/**
 * The fragment which represents the logging preferences.
 *
 */
public class AppPreferenceFragment extends ListFragment {
    /**
     * Assigned only in onCreateView, so onActivityCreated relies on the view having been created
     * first.
     */
    private ListView mAppPreferencesList;

    /**
     * Override of new View function, allows for the creation of a view for this fragment.
     *
     * @param inflater inflater for the fragments layout
     * @param container container for this fragment
     * @param savedInstanceState used to apply saved instances to view.
     * @return View for the created fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] [onCreateView]");
        View view = inflater.inflate(R.layout.fragment_app_preference, container, false);
        // ListFragment finds its list by android.R.id.list, so fragment_app_preference must hold a
        // ListView with that id.
        mAppPreferencesList = (ListView) view.findViewById(android.R.id.list);
        getActivity().setTitle(R.string.title_activity_preferences_logging);
        return view;
    }

    /**
     * Override of on activity created function.  Performs creation functions that require
     * the parent activity to be created.
     *
     *
     * @param savedInstanceState used to assign saved instances to the list.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        VelletiaActivity.logTrackingMessage("[AppPreferenceFragment] [onActivityCreated]");
        // The arguments are the launching intent's extras, passed on by PreferenceActivity. The
        // handle is read under the literal key "Probe".
        String probeHandle = getArguments().getString("Probe");
        Probe probe = UHHAdapter.getInstance().getProbe(probeHandle);

        // Add the AppPreferences to the ArrayList
        ArrayList<Preferences> preferencesArrayList = new ArrayList<>();
        // The app preferences are requested with no probe or sensor. The cast assumes the APP type
        // yields an AppPreferences.
        AppPreferences preferences =
                (AppPreferences) PreferenceManager.getPreferences(PreferenceTypes.APP, null);
        // Only the app preferences are listed here. PreferenceFragment also adds probe and sensor
        // entries.
        preferencesArrayList.add(preferences);

        // Add the preferences to the ListView and set the adapter
        PreferenceAdapter adapter =
                new PreferenceAdapter((VelletiaActivity) getActivity(), preferencesArrayList, probe);
        mAppPreferencesList.setAdapter(adapter);
    }
}
