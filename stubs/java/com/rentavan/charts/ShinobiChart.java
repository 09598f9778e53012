// Stand-in for the chart renderer's chart: keeps the title, axes and series it is given and draws
// nothing. The licence key is taken and unlocks nothing.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

public class ShinobiChart {
    private final List<Series<?, ?>> series = new ArrayList<>();
    private String title;
    private NumberAxis xAxis;
    private NumberAxis yAxis;

    public void setLicenseKey(String licenseKey) { }

    public void setTitle(String title) { this.title = title; }

    public String getTitle() { return title; }

    public void setXAxis(NumberAxis axis) {
        axis.chart = this;
        axis.horizontal = true;
        xAxis = axis;
    }

    public Axis getXAxis() { return xAxis; }

    public void setYAxis(NumberAxis axis) {
        axis.chart = this;
        axis.horizontal = false;
        yAxis = axis;
    }

    public Axis getYAxis() { return yAxis; }

    public void addSeries(Series<?, ?> s) { series.add(s); }

    public void removeSeries(Series<?, ?> s) { series.remove(s); }

    public List<Series<?, ?>> getSeries() { return series; }

    public void redrawChart() { }
}
