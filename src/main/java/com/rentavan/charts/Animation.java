package com.rentavan.charts;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A base class for animations that adjust some aspect of the view.
 * 
 * @param <T> The type of value to be adjusted by this animation.
 */
public class Animation<T>
{
    /**
     * Interface definition for a callback to be invoked when
     * an Animation's progress value changes.
     * 
     * @param <T> The type of value to be adjusted by this animation.
     */
    public interface Listener<T>
    {
        /**
         * @param animation The Animation whose progress was updated.
         */
        void onProgressChanged(Animation<T> animation);
        
        /**
         * @param animation The Animation that has just been initialised.
         */
        void onInitiated(Animation<T> animation);
        
        /**
         * @param animation The Animation that has just been terminated with a progress value of 0.
         */
        void onTerminatedWithProgressZero(Animation<T> animation);
        
        /**
         * @param animation The Animation that has just been terminated with a progress value of 1.
         */
        void onTerminatedWithProgressOne(Animation<T> animation);
    }
    
    /**
     * Listeners are called in insertion order. Adding the same listener twice makes it notified
     * twice, and remove drops one entry.
     */
    private final List<Listener<T>> listeners = new ArrayList<>();

    final Evaluator<T> evaluator;
    private final AnimationCurve curve;
    private float progress = 0f;
    private final iv clamper;
    /**
     * Only the deprecated getter and setter use this; nothing here reads it for timing.
     */
    @Deprecated
    private float duration;
    
    /**
     * Lets the clamping object be supplied; the public constructor passes iv.we.
     */
    Animation(AnimationCurve curve, Evaluator<T> evaluator, iv clamper)
    {
        this.clamper = clamper;
        this.curve = curve;
        this.evaluator = evaluator;
    }
    
    /**
     * Constructs an Animation.
     */
    public Animation(@NonNull AnimationCurve curve, @NonNull Evaluator<T> evaluator)
    {
        this(curve, evaluator, iv.we);
    }
    
    /**
     * Adds an Animation.Listener.
     */
    public void addListener(@NonNull Listener<T> listener)
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("Listener must not be null");
        }
        listeners.add(listener);
    }
    
    /**
     * Removes an Animation.Listener.
     */
    public void removeListener(Listener<T> listener)
    {
        listeners.remove(listener);
    }

    /**
     * Returns a [0,1] value, indicating how much of the animation has been rendered.
     * @return The progress value
     */
    public float getProgress()
    {
        return progress;
    }

    /**
     * Sets the progress of the animation.
     * @param progress The progress value (will be clamped to the range [0,1]).
     */
    public void setProgress(float progress)
    {
        // The stored value is whatever clamper.c returns for bounds 0 and 1. Listeners are
        // notified on every call, even if the value did not change.
        this.progress = clamper.c(progress, 0f, 1f);
        for (Listener<T> listener : listeners)
        {
            listener.onProgressChanged(this);
        }
    }
    
    /**
     * Returns the current animated value, evaluated at the curve's proportion
     * for the current progress value.
     *
     * @return The animated value at the current progress value.
     */
    public T getAnimatedValue()
    {
        // Computed on each call, not cached: progress goes through the curve first, then the
        // evaluator.
        return evaluator.evaluate(curve.proportionAtProgress(progress));
    }
    
    /**
     * Unlike setProgress, this bypasses the clamper and notifies no listeners.
     */
    void reset()
    {
        this.progress = 0f;
    }
    

    /**
     * The notify methods only fire callbacks; progress is left as it is.
     */
    public void notifyInitiated()
    {
        for (Listener<T> listener : listeners)
        {
            listener.onInitiated(this);
        }
    }
    
    public void notifyTerminatedWithProgressZero()
    {
        for (Listener<T> listener : listeners)
        {
            listener.onTerminatedWithProgressZero(this);
        }    
    }
    
    public void notifyTerminatedWithProgressOne()
    {
        for (Listener<T> listener : listeners)
        {
            listener.onTerminatedWithProgressOne(this);
        }    
    }
    
    /**
     * The duration in seconds.
     */
    @Deprecated
    public float getDuration()
    {
        return duration;
    }

    /**
     * Sets the duration to take in seconds.
     * 
     * @param duration The duration for the animation in seconds.
     */
    @Deprecated
    public void setDuration(float duration)
    {
        this.duration = duration;
    }
}
