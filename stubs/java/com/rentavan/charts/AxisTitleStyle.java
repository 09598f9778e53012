// Stand-in for the chart renderer's axis title style; orientation and margin are not drawn.
package com.rentavan.charts;

public class AxisTitleStyle {
    private float textSize = 12f;

    public float getTextSize() { return textSize; }

    public void setTextSize(float textSize) { this.textSize = textSize; }

    public void setOrientation(Title.Orientation orientation) { }

    public void setMargin(float margin) { }
}
