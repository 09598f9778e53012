/*
 * Drives an Animation on the main thread from start until its elapsed time passes the duration.
 * start records the start time, notifies listeners and runs update at once. Each update turns
 * elapsed milliseconds into progress, pushes it into the animation, then either posts itself again
 * through the handler or stops and sends end notifications. running, startTime and currentTime are
 * shared by start, update, cancel and isFinished.
 */
package com.rentavan.charts;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Executes an Animation until it is complete.
 *
 */
public class AnimationRunner<T>
{
    private final Animation<T> animation;
    @Deprecated
    private final boolean reverse;
    private final List<Listener<T>> listeners = new ArrayList<>();

    private final Handler handler;
    private final Runnable updateTask;
    private final long duration;
    private boolean running = false;
    
    private long startTime;
    private long currentTime;
    
    AnimationRunner(@NonNull Animation<T> animation, long duration, iv clamper, boolean reverse)
    {
        if (animation == null)
        {
            throw new IllegalArgumentException("Animation cannot be null.");
        }
        
        this.animation = animation;
        this.duration = clamper.a(duration, 0L, Long.MAX_VALUE);
        this.reverse = reverse;
        // Bound to the main looper, so every reposted update runs on the UI thread whichever
        // thread called start.
        this.handler = new Handler(Looper.getMainLooper());
        this.updateTask = new Runnable() 
        {
            @Override
            public void run()
            {
                update();
            }
        };
    }
    
    /**
     * Constructs an AnimationRunner.
     */
    public AnimationRunner(@NonNull Animation<T> animation, long duration)
    {
        this(animation, duration, iv.we, false);
    }
    
    /**
     * Constructs an AnimationRunner.
     */
    @Deprecated
    AnimationRunner(@NonNull Animation<T> animation, float duration, boolean reverse)
    {
        // Converts seconds to milliseconds, e.g. 0.5f becomes 500.
        this(animation, (long) (duration * 1000.0f), iv.we, reverse);
    }

    @NonNull
    public Animation<T> getAnimation()
    {
        return animation;
    }
        
    /**
     * Adds a Listener.
     */
    public void addListener(@NonNull Listener<T> listener)
    {
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }
        listeners.add(listener);
    }
    
    /**
     * Removes a Listener.
     */
    public void removeListener(Listener<T> listener)
    {
        listeners.remove(listener);
    }
    
    /**
     * Starts the Runner.
     */
    public void start()
    {
        // Start one frame (about 17 ms) in the past so the first update already shows progress
        startTime = SystemClock.uptimeMillis() - 17L;

        for (Listener<T> l : listeners)
        {
            l.onAnimationStart(animation);
        }
        animation.notifyInitiated();
        
        // Set before the first update because update returns at once while running is false.
        running = true;
        update();
    }
    
    /**
     * Cancels the Runner.
     */
    public void cancel()
    {
        // Drops a queued frame even when not running; an update already dispatched sees running
        // false and does nothing.
        handler.removeCallbacks(updateTask);
        if (running)
        {
            running = false;
            for (Listener<T> l : listeners)
            {
                l.onAnimationCancel(animation);
            }
        }
    }
    
    void update()
    {
        if (!running)
        {
            return;
        }
        
        currentTime = SystemClock.uptimeMillis();
        
        // Example: duration 500, start time 1000 and current time 1117 give 117 / 500 = 0.234.
        // Progress can go past 1 on late frames. A zero duration gives 1 straight away, and the 17
        // ms head start makes the first update finish the run.
        float progress = duration == 0 ? 1f : (float) (currentTime - startTime) / duration;
        
        // Mirrors progress, so a reversed run goes from 1 down towards 0.
        if (reverse)
        {
            progress = 1f - progress;
        }
        
        animation.setProgress(progress);
        
        if (isFinished())
        {
            running = false;
            
            animation.notifyTerminatedWithProgressOne();
            
            for (Listener<T> l : listeners)
            {
                l.onAnimationEnd(animation);
            }
        }
        else
        {
            // Posted with no delay, so frames follow as fast as the main thread's queue drains.
            handler.post(updateTask);
        }
    }
    
    boolean isFinished()
    {
        // Strict comparison: a frame landing exactly at the duration still schedules one more
        // update.
        return currentTime - startTime > duration;
    }
    
    /**
     * Interface definition for a callback to be invoked when an Animation is starting or finished. 
     */
    public interface Listener<T> 
    {
        /**
         * @param animation The Animation that has just started.
         */
        void onAnimationStart(Animation<T> animation);
        
        /**
         * @param animation The Animation that has been cancelled.
         */
        void onAnimationCancel(Animation<T> animation);
        
        /**
         * @param animation The Animation that has finished.
         */
        void onAnimationEnd(Animation<T> animation);
    }
}
