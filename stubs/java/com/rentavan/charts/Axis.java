// Stand-in for the chart renderer's axis base class: only the member type the app uses.
package com.rentavan.charts;

public abstract class Axis {

    public enum DoubleTapBehavior { RESET_TO_DEFAULT_RANGE }
}
