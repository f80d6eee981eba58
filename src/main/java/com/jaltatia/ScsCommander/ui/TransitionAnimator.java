/*
 * Repeats a TransitionDrawable's transition on a fixed period by posting itself back to a Handler
 * after each run.
 */
package com.jaltatia.ScsCommander.ui;

import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;

/**
 * Class for controlling a repeated transition between the two
 * images in Transition DrawableImages periodically. 
 *
 */
class TransitionAnimator implements Runnable
{
    private TransitionDrawable mTransition;
    int mTransitionPeriod;
    boolean mbStarted = false;
    /**
     * A no-argument Handler binds to the looper of the thread that creates this object, so the
     * runs happen on that thread.
     */
    private Handler mHandler = new Handler();
    
    
    public void start(TransitionDrawable transition, int transitionPeriod)
    {
        mbStarted = true;
        
        mTransition = transition;
        mTransitionPeriod = transitionPeriod;
        // The first transition starts at once; each later run re-posts itself after the same
        // period.
        run();
    }
    
    public void stop()
    {
        // Clearing the flag ends the loop: the next scheduled run does nothing.
        mbStarted = false;
    }
    
    @Override
    public void run()
    {
        if(mbStarted)
        {
            mTransition.startTransition(mTransitionPeriod);
            
            mHandler.postDelayed(this, mTransitionPeriod);
        }
    }
}
