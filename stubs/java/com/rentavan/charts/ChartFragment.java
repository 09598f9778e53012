// Stand-in for the chart renderer's chart fragment: a plain Fragment holding one chart.
package com.rentavan.charts;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ChartFragment extends Fragment {
    private final ShinobiChart chart = new ShinobiChart();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public ShinobiChart getShinobiChart() { return chart; }
}
