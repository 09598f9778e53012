// Stand-in for the chart renderer's line series style.
package com.rentavan.charts;

public class LineSeriesStyle {
    private final PointStyle pointStyle = new PointStyle();

    public PointStyle getPointStyle() { return pointStyle; }
}
