// Stand-in for the chart renderer's series: holds its data adapter.
package com.rentavan.charts;

public abstract class Series<Tx, Ty> {
    private DataAdapter<Tx, Ty> dataAdapter;

    @SuppressWarnings("unchecked")
    public void setDataAdapter(DataAdapter<?, ?> dataAdapter) { this.dataAdapter = (DataAdapter<Tx, Ty>) dataAdapter; }

    public DataAdapter<Tx, Ty> getDataAdapter() { return dataAdapter; }
}
