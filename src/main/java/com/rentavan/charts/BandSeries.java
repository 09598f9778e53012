package com.rentavan.charts;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * Plots a {@link NumericRange} of data. In order to plot a BandSeries, 
 * the associated {@link DataAdapter} must provide both a lower and an upper value.
 * 
 */
public class BandSeries extends CartesianSeries
{
    @Override
    SeriesStyle b(final ik source, final int index, final boolean selected)
    {
        return resolveStyle(source, index, selected);
    }
    
    /**
     * Create a default BandSeries with a horizontal Orientation.
     */
    public BandSeries()
    {
        this(Orientation.HORIZONTAL);
    }

    /**
     * Create a default BandSeries with a specified Orientation.
     */
    public BandSeries(Orientation barOrientation)
    {
        this(barOrientation, createDefaultStyle(barOrientation));        
    }
    
    BandSeries(Orientation orientation, hj styleFactory)
    {
        super(orientation, styleFactory);
        
        qz = new w(this);
        fi = new v(this);
        
        // Normal and selected styles come from two separate bp() calls on the same factory.
        setStyle(styleFactory.bp());
        setSelectedStyle(styleFactory.bp());
        
        // qG and qH each get a television animation from their own factory call.
        qG = SeriesAnimation.createTelevisionAnimation();
        qH = SeriesAnimation.createTelevisionAnimation();
    }
    
    private static hj<BandSeriesStyle> createDefaultStyle(Orientation orientation)
    {
        // HORIZONTAL uses cx; every other orientation uses iy.
        return (orientation == Orientation.HORIZONTAL) ? new cx() : new iy();
    }

    BandSeriesStyle resolveStyle(final ik source, final int index, final boolean isSelected)
    {
        return source.a(index, isSelected);
    }
    
    @Override
    Drawable d(float progress)
    {
        // If the point is selected, and we have a valid selected style, dont use default style
        BandSeriesStyle style = ((isSelected() && qB != null) ? (BandSeriesStyle) qB : (BandSeriesStyle) qA );
        
        // When gh() is true, a dr is returned and no colours or progress are read.
        if(style.gh()){
            return new dr();
        }
        
        int fillColor = style.getAreaColorNormal();
        int strokeColor = style.getLineColorHigh();
        
        return new ds(fillColor, strokeColor, progress);
    }
    
    /**
     * Baseline is not applicable for band series, DO NOT USE
     * @param baseline the thing that doesn't work
     */
    @Override
    public void setBaseline(Object baseline)
    {
        // The baseline is never stored; only a message goes to hv.g. Without U, the English
        // fallback text is used.
        String message = (U != null) ? U.getContext().getString(R.string.BandSeriesBaselineNotApplicable) : "Baseline not applicable for BandSeries.";
        hv.g(message);
    }

    @Override
    bj aY()
    {
        return new bj.d();
    }
    
    @Override
    public SeriesStyleProvider<BandSeriesStyle> createDefaultSeriesStyleProvider()
    {
        return (SeriesStyleProvider<BandSeriesStyle>) super.createDefaultSeriesStyleProvider();
    }

    @Override
    public void setStackingToken(@NonNull StackingToken stackingToken)
    {
        // Only delegates to the superclass.
        super.setStackingToken(stackingToken);
    }

    @Override
    boolean aZ()
    {
        return false;
    }
}
