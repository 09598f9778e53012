// Stand-in for the chart renderer's chart view: a plain View holding one chart.
package com.rentavan.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ChartView extends View {
    private final ShinobiChart chart = new ShinobiChart();

    public ChartView(Context context) { super(context); }

    public ChartView(Context context, AttributeSet attrs) { super(context, attrs); }

    public ShinobiChart getShinobiChart() { return chart; }
}
