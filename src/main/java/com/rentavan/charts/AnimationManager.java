/*
 * Passes a series' start state, end state and alpha, plus two bounds from the series, to native
 * code. The first three come from the series' attached animation when there is one, otherwise from
 * the series itself.
 */
package com.rentavan.charts;

class AnimationManager
{
    static
    {
        // Loaded once when the class initialises so the native method below can be bound before
        // any update call.
        System.loadLibrary("shinobicharts-android");
    }
    private final long nativeHandle;

    AnimationManager()
    {
        this.nativeHandle = 0;
    }
    
    void update(Series<?> series)
    {
    	if (series.qF != null)
    	{
    		applyAnimation(series.qF, series);
    	}
    	else
        {
            setCurrentState(series.qI, series.qJ, series.alpha, series.fI(), series.fJ());
        }
    }

    @Deprecated
    private void applyAnimation(SeriesAnimation animation, Series<?> series)
    {
        setCurrentState(animation.fR(), animation.fS(),
    			animation.fT(), series.fI(), series.fJ());
    }

    private native void setCurrentState(float startState, float endState, float alpha,
          double lowerBound, double upperBound);
}
