// Stand-in for the chart renderer's tick mark: only the member type the app uses.
package com.rentavan.charts;

public class TickMark {

    public enum ClippingMode { NEITHER_PERSIST }
}
