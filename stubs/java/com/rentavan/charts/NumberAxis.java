// Stand-in for the chart renderer's number axis: keeps its title, style and default range, and
// works out the range of the data plotted on it; gesture and tick settings are accepted and ignored.
package com.rentavan.charts;

public class NumberAxis extends Axis {
    ShinobiChart chart;
    boolean horizontal;
    private String title;
    private AxisStyle style = new AxisStyle();
    private NumberRange defaultRange;

    public void setTitle(String title) { this.title = title; }

    public String getTitle() { return title; }

    public void setStyle(AxisStyle style) { this.style = style; }

    public AxisStyle getStyle() { return style; }

    public void setDefaultRange(NumberRange range) { defaultRange = range; }

    public NumberRange getDefaultRange() { return defaultRange; }

    /** Smallest to largest value of this axis over every series of its chart; 0..0 when none. */
    public NumberRange getDataRange() {
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        if (chart != null) {
            for (Series<?, ?> series : chart.getSeries()) {
                if (series.getDataAdapter() == null) continue;
                for (Data<?, ?> data : series.getDataAdapter()) {
                    double v = ((Number) (horizontal ? data.getX() : data.getY())).doubleValue();
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        return min > max ? new NumberRange(0.0, 0.0) : new NumberRange(min, max);
    }

    public void enableGesturePanning(boolean enable) { }

    public void enableGestureZooming(boolean enable) { }

    public void enableDoubleTap(boolean enable) { }

    public void setDoubleTapBehavior(DoubleTapBehavior behavior) { }

    public void setRangePaddingHigh(double padding) { }

    public void setRangePaddingLow(double padding) { }

    public void setCurrentDisplayedRangePreservedOnUpdate(boolean preserved) { }

    public void setMinorTickFrequency(double frequency) { }

    public void setTickMarkClippingModeHigh(TickMark.ClippingMode mode) { }
}
