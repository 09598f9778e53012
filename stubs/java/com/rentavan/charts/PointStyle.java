// Stand-in for the chart renderer's point style; points are not drawn.
package com.rentavan.charts;

public class PointStyle {

    public void setPointsShown(boolean shown) { }
}
