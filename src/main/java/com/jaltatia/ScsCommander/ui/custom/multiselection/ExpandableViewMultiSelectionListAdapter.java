/*
 * Extends the multi-selection adapter so that one list row at a time can show an extra button
 * section below it, with animated expand and collapse. Row taps go through toggleButtonExpansion.
 * It closes the row held in mCurrentlyExpandedView, has the subclass fill the tapped row's section
 * in populateExpansionButtonRow, animates it open and reports both changes to the optional
 * ContactExpansionListener. getView keeps this state correct when the list rebinds rows, moving
 * the expansion to whichever view now shows the expanded entry. When an expand animation ends, the
 * expanded row is handed to the subclass's doSmoothScrollIfRowInVisible.
 */
package com.jaltatia.ScsCommander.ui.custom.multiselection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.custom.animation.ExpandAnimation;

import java.util.List;

public abstract class ExpandableViewMultiSelectionListAdapter<T extends SelectableEntry> extends MultiSelectionListAdapter<T> {

	private static ScsLog Log = new ScsLog(ExpandableViewMultiSelectionListAdapter.class);

	/**
	 * Row whose section is open now, or null. Its entry is read back from the tag that getView
	 * sets on every row.
	 */
	private View mCurrentlyExpandedView;
	/**
	 * Views most recently expanded or collapsed. getView refuses to reuse either of them as
	 * convertView.
	 */
	private View mLastExpandedView;
	private View mLastCollapsedView;
	private ContactExpansionListener<T> mContactExpansionListener;
	/**
	 * Row of the latest expand animation, passed to doSmoothScrollIfRowInVisible once that
	 * animation ends.
	 */
	private View mViewToToggle;
	/**
	 * Attached only to expand animations, so a collapse never leads to a scroll.
	 */
	private Animation.AnimationListener mExpandAnimationListener = new Animation.AnimationListener() {

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			onExpandAnimationCompleted();
		}
	};

	public ExpandableViewMultiSelectionListAdapter(Context context, List<T> list) {
		super(context, list);
	}

	public abstract void populateExpansionButtonRow(final T singleEntry, final ViewGroup expansionViewToPopulate);

	/**
	 * Id of the section view inside a row. A row whose layout lacks it is treated as having
	 * nothing to expand.
	 */
	public abstract int getExpandableSectionResourceId();

	public abstract boolean isExpandable(T singleEntry);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Finds the entry the expanded row showed before this rebind. The tag is written at the
		// end of every getView call, so it matches what that view last displayed.
		T nextEntry = getItem(position);
		T currentEntryInView = null;
		if (mCurrentlyExpandedView != null) {
			currentEntryInView = (T) mCurrentlyExpandedView.getTag(R.id.tag_id_selectable_item);
		}
		// views that were last expanded or collapsed are not recycled
		View viewToUse = convertView == mLastExpandedView || convertView == mLastCollapsedView ? null : convertView;
		// Passing null for those two views makes the subclass build a fresh row. Otherwise the
		// bottom margin and visibility that expandView or collapseView left on the section would
		// carry over to another entry.
		View view = super.getView(position, viewToUse, parent);
		// If this position shows the expanded entry, the expansion moves to the new view. The old
		// view is closed at once without animation, and the new one is opened and refilled. If the
		// entry is no longer expandable, the expansion is dropped instead and the old view is kept
		// out of reuse.
		if (currentEntryInView != null && currentEntryInView.equals(nextEntry)) {
			collapseView(mCurrentlyExpandedView);
			if (isExpandable(nextEntry)) {
				expandView(view);
				mCurrentlyExpandedView = view;
				mLastExpandedView = view;
				final ViewGroup expandViewButtonContainer = (ViewGroup) view.findViewById(getExpandableSectionResourceId());
				if (expandViewButtonContainer != null) {
					populateExpansionButtonRow(nextEntry, expandViewButtonContainer);
				}
			} else {
				mLastCollapsedView = mCurrentlyExpandedView;
				mCurrentlyExpandedView = null;
			}
		}
		// Written after super.getView so that the next rebind can compare this row's entry against
		// the expanded one.
		view.setTag(R.id.tag_id_selectable_item, nextEntry);
		return view;
	}

	public void setContactExpansionListener(ContactExpansionListener<T> mContactExpansionListener) {
		this.mContactExpansionListener = mContactExpansionListener;
	}

	/**
	 * Opens a section with no animation by restoring a zero bottom margin. The section's layout
	 * params must be LinearLayout.LayoutParams, or the cast fails.
	 */
	private void expandView(View child) {
		child.clearAnimation();
		final ViewGroup expandViewButtonContainer = (ViewGroup) child.findViewById(getExpandableSectionResourceId());
		if (expandViewButtonContainer != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) expandViewButtonContainer.getLayoutParams();
			layoutParams.bottomMargin = 0;
			expandViewButtonContainer.requestLayout();
			expandViewButtonContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the section at once and pulls its bottom margin up by its current height. For example,
	 * a margin of 0 and a height of 120 leaves a margin of -120.
	 */
	private void collapseView(View child) {
		child.clearAnimation();
		final ViewGroup expandViewButtonContainer = (ViewGroup) child.findViewById(getExpandableSectionResourceId());
		if (expandViewButtonContainer != null) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) expandViewButtonContainer.getLayoutParams();
			int marginOffset = expandViewButtonContainer.getHeight();
			params.bottomMargin -= marginOffset;
			expandViewButtonContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the open row, if there is one. The view passed is mCurrentlyExpandedView itself, so
	 * the call animates it shut and clears the field without opening anything.
	 */
	public void removeButtonExpansion() {
		if (mCurrentlyExpandedView != null) {
			toggleButtonExpansion(mCurrentlyExpandedView, false, null);
		}
	}

	/**
	 * Handles a tap on a row. With V open, tapping V closes it; tapping W closes V and opens W;
	 * with nothing open, the tapped row opens. removeOnly forces the open row to close even when a
	 * different view is passed, but that view is still opened afterwards if it differs from the
	 * open one.
	 */
	public void toggleButtonExpansion(final View view, boolean removeOnly, final T singleEntry) {

		if (singleEntry != null && !isExpandable(singleEntry)) {
			return; // skip expandable stuff if we are not an expandable entry.
		}

		final int expandViewButtonContainerResourceId = getExpandableSectionResourceId();
		final ViewGroup expandViewButtonContainer = (ViewGroup) view.findViewById(expandViewButtonContainerResourceId);
		if (expandViewButtonContainer == null) {
			return; // we have an entry that has nothing to expand.
		}
		if (mCurrentlyExpandedView != null && (removeOnly || view == mCurrentlyExpandedView)) {
			final ViewGroup oldContainer = (ViewGroup) mCurrentlyExpandedView.findViewById(expandViewButtonContainerResourceId);
			if (oldContainer != null) {
				// Recorded so that getView will not hand this view, still animating shut, to
				// another position.
				mLastCollapsedView = mCurrentlyExpandedView;
				ExpandAnimation animation = new ExpandAnimation(oldContainer, 500, false);
				oldContainer.startAnimation(animation);
				if (mContactExpansionListener != null) {
					mContactExpansionListener.onEntryCollapsed(singleEntry);
				}
			}
		}
		if (view != mCurrentlyExpandedView) {
			mCurrentlyExpandedView = view;
			mLastExpandedView = mCurrentlyExpandedView;
			// The section is filled before its animation starts, so it already holds its buttons
			// when it becomes visible.
			populateExpansionButtonRow(singleEntry, expandViewButtonContainer);
			ExpandAnimation animation = new ExpandAnimation(expandViewButtonContainer, 500, true);
			mViewToToggle = view;
			animation.setAnimationListener(mExpandAnimationListener);
			expandViewButtonContainer.startAnimation(animation);
			if (mContactExpansionListener != null) {
				mContactExpansionListener.onEntryExpanded(singleEntry);
			}
		} else {
			// Reached when the tapped row was the open one, which has just been animated closed.
			mCurrentlyExpandedView = null;
		}
	}

	private void onExpandAnimationCompleted() {
		// A null mViewToToggle is only logged, and no scroll is attempted.
		if (mViewToToggle != null) {
			doSmoothScrollIfRowInVisible(mViewToToggle);
		} else {
			Log.e("ScsCommander", "onExpandAnimationCompleted viewToToggle is null");
		}
	}

	public abstract void doSmoothScrollIfRowInVisible(View listItemView);

}
