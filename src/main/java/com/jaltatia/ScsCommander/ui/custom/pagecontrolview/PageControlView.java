package com.jaltatia.ScsCommander.ui.custom.pagecontrolview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;

/**
 * The PageControlView shows a row of dots, one per page up to a configured maximum, highlighting the dot of the
 * current page. Left and right arrows indicate that there are more pages than dots on either side.
 * <p>
 * The view appears with an animation once there is more than one page, and disappears when there is one page or none.
 */
public class PageControlView extends LinearLayout
{
    private static final String TAG = "ScsCommander";
	// == Static private members ======================================
	
	private static ScsLog Log		= new ScsLog(PageControlView.class);
	
	// == Static private constants ====================================
	
	private static final int ARROW_WIDTH_IN_DIP						= 10;
	private static final int ARROW_HEIGHT_IN_DIP					= 10;
	private static final int DOT_WIDTH_IN_DIP						= 6;
	private static final int DOR_HEIGHT_IN_DIP						= 10;
	
	private static final int LEFT_ARROW_TOP_MARGIN_IN_DIP			= 0;
	private static final int LEFT_ARROW_BOTTOM_MARGIN_IN_DIP		= 0;
	private static final int LEFT_ARROW_LEFT_MARGIN_IN_DIP			= 0;
	private static final int LEFT_ARROW_RIGHT_MARGIN_IN_DIP			= 5;
	
	private static final int RIGHT_ARROW_TOP_MARGIN_IN_DIP			= 0;
	private static final int RIGHT_ARROW_BOTTOM_MARGIN_IN_DIP		= 0;
	private static final int RIGHT_ARROW_LEFT_MARGIN_IN_DIP			= 5;
	private static final int RIGHT_ARROW_RIGHT_MARGIN_IN_DIP		= 0;
	
	private static final int DOT_TOP_MARGIN_IN_DIP					= 0;
	private static final int DOT_BOTTOM_MARGIN_IN_DIP				= 0;
	private static final int DOT_LEFT_MARGIN_IN_DIP					= 5;
	private static final int DOT_RIGHT_MARGIN_IN_DIP				= 5;
	
	// == Class private members =======================================
	
	private Context mContext;
	private AnimationQueue mAnimationQueue	= new AnimationQueue();
	
	private ImageView mLeftArrowImage;
	private ImageView mRightArrowImage;
	private ImageView[] mDotImages;
	
	private int mMaxPageDots;
	private int mNonSelectedPagesIconResource;
	private int mSelectedPageIconResource;
	private int mNumberOfDotsShowing;
	private int mPageIndexOfFirstShowingDot;
	private int mHighlightedDotIndex;
	private int mNumberOfPages						= 0;
	/**
	 * -1 means no page has been set yet. It becomes 0 on the first change of the page count.
	 */
	private int mCurrentPageIndex					= -1; // starting index from 0
	
	// == Constructor =================================================
	
	public PageControlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		// The view stays hidden until there is more than one page. The appear animation makes it
		// VISIBLE through AnimationWrapper.start().
		setVisibility(View.INVISIBLE);
		
		// all initialization comes from the styled attributes of this view
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageControlView);
		mMaxPageDots = a.getInt(0, 2);
		// Attribute 0 is the dot count, which defaults to 2 and is never below 2.
		if (mMaxPageDots < 2) mMaxPageDots = 2;
		String selectedPageStyle = a.getString(1);
        Log.d(TAG, "PageControlView: selectedPageStyle is " + selectedPageStyle);
		// Only "light", in any case, selects the light style; null or anything else falls back to
		// dark. The unselected dot always uses the opposite icon.
		if ((selectedPageStyle!= null) && (selectedPageStyle.equalsIgnoreCase("light")))
		{
			mSelectedPageIconResource = R.drawable.page_scroll_light_dot;
			mNonSelectedPagesIconResource = R.drawable.page_scroll_dark_dot;
        }
		else // Default style is dark
		{
			mSelectedPageIconResource = R.drawable.page_scroll_dark_dot;
			mNonSelectedPagesIconResource = R.drawable.page_scroll_light_dot;
        }
		mPageIndexOfFirstShowingDot = 0;
		mNumberOfDotsShowing = 0;
		mHighlightedDotIndex = -1;
		a.recycle(); // You should always call recycle() on the TypedArray when you're done with it.
		
		// set left arrow icon
		LayoutParams params;
		params = new LinearLayout.LayoutParams(UiUtils.dipToPx(ARROW_WIDTH_IN_DIP), UiUtils.dipToPx(ARROW_HEIGHT_IN_DIP));
		mLeftArrowImage = new ImageView(getContext());
		mLeftArrowImage.setImageResource(R.drawable.page_scroll_left_arrow);
		// Arrows and dots start GONE so they take no room until first shown. Later updates toggle
		// the arrows only between VISIBLE and INVISIBLE, so their space stays reserved and the
		// dots do not shift.
		mLeftArrowImage.setVisibility(View.GONE);
		params.setMargins(UiUtils.dipToPx(LEFT_ARROW_LEFT_MARGIN_IN_DIP), UiUtils.dipToPx(LEFT_ARROW_TOP_MARGIN_IN_DIP), 
				UiUtils.dipToPx(LEFT_ARROW_RIGHT_MARGIN_IN_DIP), UiUtils.dipToPx(LEFT_ARROW_BOTTOM_MARGIN_IN_DIP));
		// Children are added as left arrow, dots, right arrow, and LinearLayout lays them out in
		// that order.
		addView(mLeftArrowImage, params);
		
		// set dot icons
		mDotImages = new ImageView[mMaxPageDots];
		for (int i = 0; i < mMaxPageDots; i++)
		{
			mDotImages[i] = new ImageView(getContext());
			mDotImages[i].setImageResource(mNonSelectedPagesIconResource);
			mDotImages[i].setVisibility(View.GONE);
			params = new LinearLayout.LayoutParams(UiUtils.dipToPx(DOT_WIDTH_IN_DIP), UiUtils.dipToPx(DOR_HEIGHT_IN_DIP));
			params.setMargins(UiUtils.dipToPx(DOT_LEFT_MARGIN_IN_DIP), UiUtils.dipToPx(DOT_TOP_MARGIN_IN_DIP),
					          UiUtils.dipToPx(DOT_RIGHT_MARGIN_IN_DIP), UiUtils.dipToPx(DOT_BOTTOM_MARGIN_IN_DIP));
			addView(mDotImages[i], params);
		}
		
		// set right arrow icon
		mRightArrowImage = new ImageView(getContext());
		mRightArrowImage.setImageResource(R.drawable.page_scroll_right_arrow);
		mRightArrowImage.setVisibility(View.GONE);
		params = new LinearLayout.LayoutParams(UiUtils.dipToPx(ARROW_WIDTH_IN_DIP), UiUtils.dipToPx(ARROW_HEIGHT_IN_DIP));
		params.setMargins(UiUtils.dipToPx(RIGHT_ARROW_LEFT_MARGIN_IN_DIP), UiUtils.dipToPx(RIGHT_ARROW_TOP_MARGIN_IN_DIP), 
				          UiUtils.dipToPx(RIGHT_ARROW_RIGHT_MARGIN_IN_DIP), UiUtils.dipToPx(RIGHT_ARROW_BOTTOM_MARGIN_IN_DIP));
		addView(mRightArrowImage, params);
	}
	
	// == Public methods ==============================================
	
	public void setNumberOfPages(int numberOfPages)
	{
		Log.d(TAG, "setNumberOfPages: new: " + numberOfPages + "; old: " + mNumberOfPages);
		// Unchanged counts are ignored, so show and hide animations are not queued twice.
		if (mNumberOfPages != numberOfPages)
		{
			// When the first page is set as non zero, do it on index 0 that is the 1st page
			if (mCurrentPageIndex == -1)
			{
				mCurrentPageIndex = 0; // starting index from 0
			}
			if (numberOfPages > mNumberOfPages)
			{
				if (mNumberOfDotsShowing < mMaxPageDots)
				{
					// Not all dots are visible yet, so show as many more as the new page count allows
					int newDotsCount = Math.min(numberOfPages, mMaxPageDots);
					// showing new dots while old dots are showing
					for (int i = mNumberOfDotsShowing; i < newDotsCount; i++)
					{
						mDotImages[i].setVisibility(View.VISIBLE);
					}
					mNumberOfDotsShowing = newDotsCount;
				}
				// else at this point mNumberOfDotsShowing >= mMaxPageDots, means the max dots are showing
			}
			else
			{
				// At or above the maximum every dot stays shown. Below it, dots past the new count
				// are hidden.
				if (numberOfPages < mMaxPageDots)
				{
					for (int i = numberOfPages; i < mNumberOfDotsShowing; i++)
					{
						mDotImages[i].setVisibility(View.GONE);
					}
					mNumberOfDotsShowing = numberOfPages;
				}
				// Keep the shown dots within the new page count
				mPageIndexOfFirstShowingDot = Math.max(0, Math.min(mPageIndexOfFirstShowingDot, numberOfPages - mNumberOfDotsShowing));
				// deal with the case if the current page index is greater than the page number
				// Means tracking of the current page is lost and we set the last page as current
				if (mCurrentPageIndex >= numberOfPages)
				{
					// so we need to set the current page to the current last page and update the dots
					setCurrentPageIndex(numberOfPages - 1);
				}
				else if (mCurrentPageIndex >= 0)
				{
					// re-highlight the dot of the current page after the dots were shifted
					setCurrentPageIndex(mCurrentPageIndex);
				}
			}

			int oldNumberOfPages = mNumberOfPages;
			mNumberOfPages = numberOfPages;
			// if there was 1 page only before and now it is
			// more that it is time to display the PageControlView
			if ((oldNumberOfPages <= 1) && (numberOfPages > 1))
			{
				show();
                // Going from one page or none to several always restarts at the first page. This
                // runs after the new count is stored, so index 0 passes the bounds check.
                setCurrentPageIndex(0);
			}
			// if the page count was more than one before and right now it is 1 or 0 hide this PageControlView
			else if ((oldNumberOfPages > 1) && (numberOfPages <= 1))
			{
				hide();
			}

			// The arrows depend on the new count, so they update only after it is stored.
			updateRightArrowVisibility();
			updateLeftArrowVisibility();
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public void setCurrentPageIndex(int currentPageIndex)
	{
		Log.d(TAG, "setCurrentPageIndex: new: " + currentPageIndex + "; old: " + mCurrentPageIndex);
		// The index is stored before the range check, so an out-of-range index is still returned
		// by getCurrentPageIndex.
		mCurrentPageIndex = currentPageIndex;
		// Check that the page index is within the page count
		if (currentPageIndex < mNumberOfPages && currentPageIndex >= 0)
		{
			int dotIndex = isDotForPageIndexVisible(currentPageIndex);
			// if there is the dot for the current page, we just need to highlight it
			if (dotIndex != -1)
			{
				highlightDot(dotIndex);
			}
			else
			{
				// otherwise we need to rearrange the dots on the screen
				if (currentPageIndex < mPageIndexOfFirstShowingDot)
				{
					// Moving left, the page becomes the first dot.
					mPageIndexOfFirstShowingDot = currentPageIndex;
				}
				else
				{
					// Move the window so the page lands on the last dot. Example: with 5 dots and
					// page 7, the first shown page becomes 3 and the dots cover pages 3 to 7.
					mPageIndexOfFirstShowingDot = currentPageIndex - mNumberOfDotsShowing + 1;
				}
				// After the shift the page lies inside the window, so this recursive call only
				// highlights. This relies on at least one dot showing, which setNumberOfPages
				// keeps true whenever the page count is positive.
				setCurrentPageIndex(currentPageIndex);
			}
			updateLeftArrowVisibility();
			updateRightArrowVisibility();
		}
		else
		{
			Log.e(TAG, "setCurrentPageIndex: page index " + currentPageIndex + " exceeds max number of pagers " + mNumberOfPages);
		}
	}
	
	public int getCurrentPageIndex()
	{
		return mCurrentPageIndex;
	}
	
	// == Private methods =============================================
	
	private void hide()
	{
		mAnimationQueue.queueAnimation(
				new AnimationQueue.DisappearingAnimationWrapper(AnimationUtils.loadAnimation(mContext, R.anim.disappear), this));
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private void show()
	{
		mAnimationQueue.queueAnimation(
				new AnimationQueue.AppearingAnimationWrapper(AnimationUtils.loadAnimation(mContext, R.anim.appear), this));
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private void updateRightArrowVisibility()
	{
		// Arrows appear only when pages outnumber dots.
		if (mNumberOfPages > mMaxPageDots)
		{
			// Example: with 8 pages and 5 dots, a first shown page of 2 covers pages 2 to 6, so
			// the right arrow shows. A first shown page of 3 reaches the last page and hides it.
			if (mPageIndexOfFirstShowingDot + mNumberOfDotsShowing < mNumberOfPages)
			{
				mRightArrowImage.setVisibility(View.VISIBLE);
			}
			else
			{
				mRightArrowImage.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			mRightArrowImage.setVisibility(View.INVISIBLE);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	
	private void updateLeftArrowVisibility()
	{
		if (mNumberOfPages > mMaxPageDots)
		{
			if (mPageIndexOfFirstShowingDot > 0)
			{
				mLeftArrowImage.setVisibility(View.VISIBLE);
			}
			else
			{
				mLeftArrowImage.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			mLeftArrowImage.setVisibility(View.INVISIBLE);
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	private void highlightDot(int dotIndex)
	{
		if (mHighlightedDotIndex != dotIndex)
		{
			// -1 means no dot is highlighted yet.
			if (mHighlightedDotIndex != -1)
			{
				mDotImages[mHighlightedDotIndex].setImageResource(mNonSelectedPagesIconResource);
			}
			mDotImages[dotIndex].setImageResource(mSelectedPageIconResource);
			mHighlightedDotIndex = dotIndex;
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	/**
	 * 
	 * @param pageIndex
	 * @return -1 if the dot for a given page is not showing on screen, or index (from 0 to mMaxPageDots - 1)
	 * of the dot on screen that corresponds to the given page index
	 */
	private int isDotForPageIndexVisible(int pageIndex)
	{
		int result = -1;
		// if there are at least one dot showing and the pageIndex is inside of the range
		if (mNumberOfDotsShowing > 0 &&
			pageIndex >= mPageIndexOfFirstShowingDot &&
			pageIndex < mPageIndexOfFirstShowingDot + mNumberOfDotsShowing)
		{
			 // Example: with first shown page 3, page 5 maps to dot 2.
			 result = pageIndex - mPageIndexOfFirstShowingDot;
		}
		return result;
	}
}
