// Stand-in for the chart renderer's title: only the member type the app uses.
package com.rentavan.charts;

public class Title {

    public enum Orientation { HORIZONTAL, VERTICAL }
}
