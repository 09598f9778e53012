// Stand-in for the chart renderer's gridline style; nothing is drawn.
package com.rentavan.charts;

public class GridlineStyle {

    public void setLineColor(int color) { }

    public void setGridlinesShown(boolean shown) { }
}
