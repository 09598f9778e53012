// Stand-in for the chart renderer's data item: one x,y pair.
package com.rentavan.charts;

public interface Data<Tx, Ty> {

    Tx getX();

    Ty getY();
}
