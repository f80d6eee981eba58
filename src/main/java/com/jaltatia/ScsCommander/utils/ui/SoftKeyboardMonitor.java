/*
 * Infers soft keyboard visibility from layout sizes. On every global layout pass of the given
 * view, and on reEvaluate, it compares the root view height with the view's own height. It reports
 * only changes of the visible flag to one optional listener, not every layout pass.
 */
package com.jaltatia.ScsCommander.utils.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardMonitor {
	private boolean bIsKeyboardVisible = false;
	protected static final int SOFTKEYBOARD_THRESHOLD_IN_DIP = 75;
	private OnSoftkeyboardChangeListener mListener;
	private View mRootActivity;

	public SoftKeyboardMonitor(View rootActivityLayout) {
		mRootActivity = rootActivityLayout;
		mRootActivity.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						handleLayoutChange();
					}
				});
	}

	public void setOnSoftkeyboardChangeListener(OnSoftkeyboardChangeListener listener) {
		mListener = listener;
	}

	public void reEvaluate() {
		handleLayoutChange();
	}

	public boolean isKeyboardVisible() {
		return bIsKeyboardVisible;
	}

	private void handleLayoutChange() {
		int softKeyboardHeight = 0;
		Rect rootLayoutrect = new Rect();
		// The height gap between the root view and the monitored view, converted to dip, is taken
		// as the keyboard height. For example, a 300px gap at density 2.0 gives 150 dip, above the
		// 75 threshold, so the keyboard counts as visible.
		rootLayoutrect.bottom = mRootActivity.getRootView().getHeight();
		rootLayoutrect.bottom -= mRootActivity.getHeight();
		softKeyboardHeight = pxToDip(rootLayoutrect.bottom);
		if (softKeyboardHeight > SOFTKEYBOARD_THRESHOLD_IN_DIP) {
			if (bIsKeyboardVisible == false) {
				bIsKeyboardVisible = true;
				if (mListener != null) {
					mListener.onKeyboardVisible(mRootActivity);
				}
			}
		}
		else {
			if (bIsKeyboardVisible == true) {
				bIsKeyboardVisible = false;
				if (mListener != null) {
					mListener.onKeyboardInvisible(mRootActivity);
				}
			}
		}
	}

	private int pxToDip(int px) {
		// Adding 0.5 before the int cast rounds to the nearest dip for non-negative input; for
		// example, 151px at density 2.0 gives 76.
		return (int) (px / mRootActivity.getResources().getDisplayMetrics().density + 0.5f);
	}

	public interface OnSoftkeyboardChangeListener {
		public void onKeyboardVisible(View mRootActivity);
		public void onKeyboardInvisible(View mRootActivity);
	}

}
