// Stand-in for the chart renderer's axis style: holds the style objects it is given.
package com.rentavan.charts;

public class AxisStyle {
    private AxisTitleStyle titleStyle = new AxisTitleStyle();
    private GridlineStyle gridlineStyle = new GridlineStyle();
    private final TickStyle tickStyle = new TickStyle();

    public void setTitleStyle(AxisTitleStyle titleStyle) { this.titleStyle = titleStyle; }

    public void setGridlineStyle(GridlineStyle gridlineStyle) { this.gridlineStyle = gridlineStyle; }

    public GridlineStyle getGridlineStyle() { return gridlineStyle; }

    public TickStyle getTickStyle() { return tickStyle; }

    public static class TickStyle {
        public void setMinorTicksShown(boolean shown) { }
    }
}
