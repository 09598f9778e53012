/*
 * Supplies the meter screen's pager with one page per probe in its list, which starts with the
 * single probe passed to the constructor. getItem builds a new SensorPageFragment for that probe
 * in the viewing mode stored in its probe preferences. It records the fragment in a SparseArray so
 * that getActiveItem can return it later. getItemPosition reports POSITION_NONE, so
 * notifyDataSetChanged makes the pager rebuild its pages and reread the viewing mode.
 */
package com.alrevel.mobilemeter.metermode;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.alrevel.mobilemeter.BranchManager;
import com.alrevel.mobilemeter.VelletiaActivity;
import com.alrevel.mobilemeter.preferences.PreferenceManager;
import com.alrevel.mobilemeter.preferences.PreferenceTypes;
import com.alrevel.mobilemeter.preferences.ProbePreferences;
import com.alrevel.uhhinterface.Probe;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link FragmentStatePagerAdapter} used to display pages in this app.
 */
public class SensorPagerAdapter extends FragmentStatePagerAdapter
{

    private BranchManager mBranchManager;
    private ArrayList<Probe> _probes;
    private SparseArray<Fragment> _fragments;

    public SensorPagerAdapter(FragmentManager fm, BranchManager branchManager, Probe probe)
    {
        super(fm);

        if (probe != null)
        {
            VelletiaActivity.logTrackingMessage("[SensorPagerAdapter] [SensorPagerAdapter] - Probe: " + ((probe != null)? probe.getProbeName(): "NULL"));
        }
        else
        {
            VelletiaActivity.logTrackingMessage("[SensorPagerAdapter] [SensorPagerAdapter] - Probe: NULL");
        }

        mBranchManager = branchManager;

        // The list starts with the constructor's probe even when it is null, so getCount starts at
        // 1.
        _probes = new ArrayList<>(1);

        _probes.add(probe);
        _fragments = new SparseArray<>();
    }

    public List<Probe> getProbes()
    {
        VelletiaActivity.logTrackingMessage("[SensorPagerAdapter] [getProbes]");
        return _probes;
    }

    /**
     * Returns the first probe in the list, the one the constructor added.
     */
    public Probe getCurrentProbe()
    {
        Probe probe = null;

        probe = _probes.get(0);

        VelletiaActivity.logTrackingMessage("[SensorPagerAdapter] [getProbes] - Probe: " + ((probe != null)? probe.getProbeName(): "NULL"));

        return probe;
    }

    @Override
    public Fragment getItem(int position)
    {
        VelletiaActivity.logTrackingMessage("[SensorPagerAdapter] [getItem] - Position: " + String.valueOf(position));

        // Every call builds a fresh fragment and overwrites any fragment recorded at that
        // position.
        Probe probe = _probes.get(position);
        ProbePreferences probePreferences = (ProbePreferences) PreferenceManager.getPreferences(PreferenceTypes.PROBE, probe);
        ViewingMode mode = probePreferences.getViewingMode();
        _fragments.put(position, SensorPageFragment.newInstance( probe, mBranchManager, mode ));
        return _fragments.get(position);
    }

    public Fragment getActiveItem(int position)
    {
        VelletiaActivity.logTrackingMessage("[SensorPagerAdapter] [getActiveItem] - Position: " + String.valueOf(position));

        // Returns null for a position getItem has not built yet.
        return _fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return _probes.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return String.format("%s", _probes.get(position).getProbeName());
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Makes the pager treat every existing page as gone on notifyDataSetChanged, so pages are
        // rebuilt through getItem.
        return POSITION_NONE;
    }
}
