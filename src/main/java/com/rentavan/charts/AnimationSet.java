package com.rentavan.charts;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * An Animation that is composed of other Animation objects that should be
 * started and stopped together. 
 */
public class AnimationSet<T> extends Animation<T>
{
    /**
     * Reused for toArray so a frame allocates no new array; replaced only when the number of
     * animations changes.
     */
    private Animation<? extends T>[] animationBuffer;
    private final List<Animation<? extends T>> animations = new ArrayList<Animation<? extends T>>();
    
    /**
     * Default constructor for AnimationSet.
     */
    public AnimationSet()
    {
        // The set's own animated value comes from a flat curve and et.
        super(new FlatAnimationCurve(), new et());
    }
    
    /**
     * Adds an Animation to this set.
     *
     * @param animation The Animation to be added.
     */
    public void add(@NonNull Animation<? extends T> animation)
    {
        if (animation == null)
        {
            throw new IllegalArgumentException("Cannot add a null Animation.");
        }
        this.animations.add(animation);
    }

    /**
     * Removes an Animation from this set.
     *
     * @param animation The Animation to be removed.
     */
    public void remove(Animation<? extends T> animation)
    {
        this.animations.remove(animation);
    }
    
    @Override
    public void setProgress(float progress)
    {

        int size = animations.size();
        ensureBufferSize(size);
        
        // toArray fills the buffer when its length matches. The loop therefore walks a copy, and a
        // child callback that edits the list does not disturb it.
        Animation<? extends T>[] animations = this.animations.toArray(animationBuffer);
        for (int i = 0; i < size; i++)
        {
            animations[i].setProgress(progress);
        }
        
        // Children are updated first, so the set's own listeners see them already advanced.
        super.setProgress(progress);
    }
    
    private void ensureBufferSize(int size)
    {
        if (animationBuffer == null || animationBuffer.length != size)
        {
            animationBuffer = new Animation[size];
        }
    }

    /**
     * @return The number of animations in this set.
     */
    public int size()
    {
        return animations.size();
    }
    
    /**
     * @return The maximum of the duration of the animations in this set in seconds.
     */
    @Override
    @Deprecated
    public float getDuration()
    {
        int size = animations.size();
        ensureBufferSize(size);
        
        // An empty set reports 0.
        float duration = 0;
        for (Animation<? extends T> animation : animations.toArray(animationBuffer))
        {
            duration = Math.max(duration, animation.getDuration());
        }
        return duration;
    }
    
    /**
     * This method doesn't work with AnimationSet. 
     * Set the duration for individual animations instead.
     */
    @Override
    @Deprecated
    public void setDuration(float duration) {}
}
