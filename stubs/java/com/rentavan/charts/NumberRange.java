// Stand-in for the chart renderer's number range.
package com.rentavan.charts;

/**
 * Holds two fixed bounds unboxed from the constructor's arguments; getSpan subtracts them, so
 * 2.0..5.0 gives 3.0.
 */
public class NumberRange {
    private final double minimum;
    private final double maximum;

    public NumberRange(Double minimum, Double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public double getMinimum() { return minimum; }

    public double getMaximum() { return maximum; }

    public double getSpan() { return maximum - minimum; }
}
