// Stand-in for the chart renderer's data point.
package com.rentavan.charts;

public class DataPoint<Tx, Ty> implements Data<Tx, Ty> {
    private final Tx x;
    private final Ty y;

    public DataPoint(Tx x, Ty y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public Tx getX() { return x; }

    @Override
    public Ty getY() { return y; }
}
