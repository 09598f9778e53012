// Stand-in for the chart renderer's line series.
package com.rentavan.charts;

public class LineSeries extends Series<Object, Object> {
    private final LineSeriesStyle style = new LineSeriesStyle();

    public LineSeriesStyle getStyle() { return style; }
}
