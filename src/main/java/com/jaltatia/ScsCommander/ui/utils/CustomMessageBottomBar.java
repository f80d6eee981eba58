package com.jaltatia.ScsCommander.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaltatia.ScsCommander.ScsCommander;

/**
 * CustomMessageBottomBar - This class shows a custom view for any UI message screen.
 * This screen holds the custom view and places it on the bottom of the current Activity.
 */
public class CustomMessageBottomBar {

	/**
	 * Parent of frame holder
	 */
	private ViewGroup mParent;

	/**
	 * Hold the message bar for guiding users
	 */
	private FrameLayout mFrameHolder;

	/**
	 * True/false for if the window is shown/not
	 */
	private boolean mIsShown;
	
	/**
	 * True/false if the bottom message bar is cancelled
	 */
	private boolean mCanceled = false;

	/**
	 * Initialize MessageBottombar data member and initializes all the UI views.
	 *
	 */
	public CustomMessageBottomBar() {
		// The frame is built from the application context, not from the activity that show() later
		// attaches it to.
		initialize(ScsCommander.getInstance().getApplicationContext());
	}
	
	private void initialize(Context context) {
		mFrameHolder = new FrameLayout(context);
		// The decor view of an activity is a FrameLayout, so these params pin the bar to the
		// bottom centre of the window.
		android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);		
		mFrameHolder.setLayoutParams(params);
	}
	
	/**
	 * Show the view on the decor view of the given activity.
	 * 
	 * @param activity
	 * @param view
	 */
	public void show(Activity activity, View view) {
		/*
		 * Only if the bar is not already shown and was not cancelled by the user, the view is added to the current window decorview
		 */
		if (!mIsShown && !mCanceled) {
			// The parent is kept so that cancel() removes the frame from the same decor view it
			// was added to.
			mParent = (ViewGroup) activity.getWindow().getDecorView();
			mFrameHolder.addView(view);
			mParent.addView(mFrameHolder);
			mIsShown = true;
		}
	}	
	
	/**
	 * This only takes the bar off screen. It does not set mCanceled, so a later show() can display
	 * it again.
	 */
	public void cancel() {
		if (mIsShown) {
			mParent.removeView(mFrameHolder);
			mFrameHolder.removeAllViews();
			mIsShown = false;
		}
	}

	public boolean isShowing() {
		return mIsShown;
	}
	
	public boolean isCanceled() {
		return mCanceled;
	}
	
	/**
	 * This is one-way. Once set, show() never adds the bar again for this instance, and nothing
	 * resets the flag.
	 */
	public void setCanceled() {
		mCanceled = true;
	}
}
