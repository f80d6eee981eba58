/*
 * Runs animations one after another for each target view, while animations on different views run
 * at the same time. queueAnimation starts an animation at once when its view has nothing queued;
 * otherwise the animation waits. Each wrapper is its animation's listener, and when the animation
 * ends it calls notifyAnimationEnded, which removes it from its view's queue and starts the next
 * one. The head of a view's queue is the animation last started for it. The wrapper subclasses set
 * the view's final visibility at the end, after start has made the view visible.
 */
package com.jaltatia.ScsCommander.ui.custom.pagecontrolview;

import android.view.View;
import android.view.animation.Animation;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * This class is responsible for handling and providing sequential animations
 */
public class AnimationQueue
{
	// == Class private members ========================================================================================
	
	private static final String TAG = "ScsCommander";
	private static ScsLog Log						= new ScsLog(AnimationQueue.class);
	/**
	 * Maps each target view to its queued animations. A view has an entry only from its first
	 * queued animation until its queue drains, when notifyAnimationEnded removes the entry.
	 */
	private HashMap< View, Queue<AnimationWrapper> > mAnimationQueues	= new HashMap< View, Queue<AnimationWrapper> >();
	
	// == Public methods ===============================================================================================
	
	public void queueAnimation(AnimationWrapper animation)
	{
		Log.d(TAG, "queueAnimation enter");
		// A null queue means no animation is running or waiting for this view.
		Queue<AnimationWrapper> animationQueue = getQueueForView(animation.getTargetView());
		if (animationQueue == null)
		{
			Log.d(TAG, "queueAnimation new");
			animationQueue = new LinkedList<AnimationWrapper>();
			registerAnimationQueue(animation.getTargetView(), animationQueue);
		}
		// An empty queue means nothing is running on this view, so the new animation starts now.
		// Otherwise it waits behind the head and is started later by notifyAnimationEnded.
		if (animationQueue.isEmpty())
		{
			Log.d(TAG, "queueAnimation start");
			startAnimation(animation);
		}
		// The animation is added even when it was just started, because the head of the queue
		// stands for the running animation and is removed only when its end is reported.
		animationQueue.add(animation);
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Must notify the internal queue that animation is ended and the next one can be processed (if present)
	 */
	public void notifyAnimationEnded(View view, AnimationWrapper animationWrapper)
	{
		Log.d(TAG, "notifyAnimationEnded");
		// Only the head may advance the queue. An end reported by any other wrapper (compared by
		// identity), or for a view without a queue, is ignored.
		AnimationWrapper targetViewAnimation = peekNextAnimationForView(view);
		// Since the ended animation is not the next one, we must reject it.
		if ((targetViewAnimation == null) || (targetViewAnimation != animationWrapper))
		{
			return;
		}
		// Drops the finished head so that the peek below sees its successor.
		getNextAnimationForView(view); // remove the current animation
		targetViewAnimation = peekNextAnimationForView(view);
		if (targetViewAnimation != null)
		{
			Log.d(TAG, "notifyAnimationEnded - start another one");
			startAnimation(targetViewAnimation);
		}
		else
		{
			// Removing the drained queue means the next queueAnimation for this view creates a
			// fresh queue and starts its animation at once.
			removeAnimationQueue(view);
		}
	}
	
	// == Private methods =====================================================================
	
	private void startAnimation(AnimationWrapper animation)
	{
		// Passes this queue so the wrapper can report back to it when its animation ends.
		animation.start(this);
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private AnimationWrapper getNextAnimationForView(View view)
	{
		Queue<AnimationWrapper> animationQueue = getQueueForView(view);
		AnimationWrapper returnAnimation = null;
		if (animationQueue != null)
		{
			returnAnimation = animationQueue.poll();
		}
		return returnAnimation;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private AnimationWrapper peekNextAnimationForView(View view)
	{
		Queue<AnimationWrapper> animationQueue = getQueueForView(view);
		AnimationWrapper returnAnimation = null;
		if (animationQueue != null)
		{
			returnAnimation = animationQueue.peek();
		}
		return returnAnimation;
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private void registerAnimationQueue(View view, Queue<AnimationWrapper> animationQueue)
	{
		mAnimationQueues.put(view, animationQueue);
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private void removeAnimationQueue(View view)
	{
		mAnimationQueues.remove(view);
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private Queue<AnimationWrapper> getQueueForView(View view)
	{
		return mAnimationQueues.get(view);
	}
	
	// == Internal classes ============================================================================================
	
	public static class ExterminatingAnimationWrapper extends AnimationWrapper
	{
		public ExterminatingAnimationWrapper(Animation animation, android.view.View targetView)
		{
			super(animation, targetView);
		}
		
		@Override
		public void notifyAnimationEnd(Animation animation, android.view.View targetView)
		{
			// GONE takes the view out of layout once the animation has finished.
			getTargetView().setVisibility(View.GONE);
		}
		
		@Override
		public void notifyAnimationRepeat(Animation animation, android.view.View targetView)
		{
		}
		
		@Override
		public void notifyAnimationStart(Animation animation, android.view.View targetView)
		{
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public static class AppearingAnimationWrapper extends AnimationWrapper
	{
		
		public AppearingAnimationWrapper(Animation animation, android.view.View targetView)
		{
			super(animation, targetView);
		}
		
		/**
		 * Nothing is needed at the end, because start already made the view VISIBLE.
		 */
		@Override
		public void notifyAnimationEnd(Animation animation, android.view.View targetView)
		{
		}
		
		@Override
		public void notifyAnimationRepeat(Animation animation, android.view.View targetView)
		{
		}
		
		@Override
		public void notifyAnimationStart(Animation animation, android.view.View targetView)
		{
		}
		
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public static class DisappearingAnimationWrapper extends AnimationWrapper
	{
		
		public DisappearingAnimationWrapper(Animation animation, android.view.View targetView)
		{
			super(animation, targetView);
		}
		
		@Override
		public void notifyAnimationEnd(Animation animation, android.view.View targetView)
		{
			// INVISIBLE hides the view but keeps its space in layout, unlike the GONE set by
			// ExterminatingAnimationWrapper.
			getTargetView().setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void notifyAnimationRepeat(Animation animation, android.view.View targetView)
		{
		}
		
		@Override
		public void notifyAnimationStart(Animation animation, android.view.View targetView)
		{
		}
		
	}
	
	/**
	 * This class is responsible for handling animations
	 */
	public static abstract class AnimationWrapper implements Animation.AnimationListener
	{
		private Animation mAnimation;
		private View mTargetView;
		/**
		 * Set by start. onAnimationEnd reports to this queue only when it is non-null.
		 */
		private AnimationQueue mAnimationQueue;

		public AnimationWrapper(Animation animation, View targetView)
		{
			mAnimation = animation;
			mTargetView = targetView;
		}
		
		// == Interface ===============================================
		
		// Called immediately after animation started
		public abstract void notifyAnimationStart(Animation animation, View targetView);
		// Called immediately after animation ended
		public abstract void notifyAnimationEnd(Animation animation, View targetView);
		
		public abstract void notifyAnimationRepeat(Animation animation, View targetView);
		
		// == Implementation ==========================================
		
		public Animation getAnimation()
		{
			return mAnimation;
		}
		
		public View getTargetView()
		{
			return mTargetView;
		}
		
		public void start(AnimationQueue animationQueue)
		{
			mAnimationQueue = animationQueue;
			// The listener is attached before the animation starts, so onAnimationStart and
			// onAnimationEnd reach this wrapper.
			mAnimation.setAnimationListener(this);
			// The view is made visible first, so the animation shows even on a view that an
			// earlier disappearing or exterminating animation hid. The subclasses' end hooks set
			// the final state.
			mTargetView.setVisibility(View.VISIBLE);
			mTargetView.startAnimation(mAnimation);
		}
		
		@Override
		public void onAnimationEnd(Animation animation)
		{
			Log.d(TAG, "AnimationWrapper listener end " + mAnimationQueue);
			// The subclass hook runs before the queue advances. Its visibility change is therefore
			// applied before the next animation's start makes the view VISIBLE again.
			notifyAnimationEnd(animation, mTargetView);
			// Tell the animation queue that animation is ended
			if (mAnimationQueue != null)
			{
				// This call may start the next queued animation for the same view, which replaces
				// the view's current animation.
				mAnimationQueue.notifyAnimationEnded(mTargetView, this);
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation)
		{
			Log.d(TAG, "AnimationWrapper listener repeat");
			// Repeats only reach the subclass hook and do not touch the queue, so a repeating
			// animation keeps its place at the head.
			notifyAnimationRepeat(animation, mTargetView);
		}
		
		
		@Override
		public void onAnimationStart(Animation animation)
		{
			Log.d(TAG, "AnimationWrapper listener start");
			notifyAnimationStart(animation, mTargetView);
		}
	}
}
