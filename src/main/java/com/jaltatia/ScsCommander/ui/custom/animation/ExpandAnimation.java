package com.jaltatia.ScsCommander.ui.custom.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides a view of a LinearLayout in or out by moving its bottom margin between minus its height
 * (collapsed) and 0. The view is made visible when expanding starts and gone when collapsing ends.
 */
public class ExpandAnimation extends Animation {

    private View mAnimatedView;
    private LinearLayout.LayoutParams mLayoutParams;
    private int mMarginStart;
    private int mMarginEnd;
    private boolean mIsExpanding;

    public ExpandAnimation(View view, int durationInMs, boolean expand) {
        setDuration(durationInMs);
        mAnimatedView = view;
        mLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        mIsExpanding = expand;

        if (expand) {
            // A gone view was never laid out, so its height comes from measuring it.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                         View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            mMarginStart = -view.getMeasuredHeight();
            mMarginEnd = 0;
            mLayoutParams.bottomMargin = mMarginStart;
            view.setVisibility(View.VISIBLE);
        } else {
            mMarginStart = mLayoutParams.bottomMargin;
            mMarginEnd = -view.getHeight();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        mLayoutParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
        mAnimatedView.requestLayout();

        if (interpolatedTime >= 1.0f && !mIsExpanding) {
            mAnimatedView.setVisibility(View.GONE);
        }
    }
}
