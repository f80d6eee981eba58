/*
 * Drives a single on/off animation for any number of ImageViews by reposting itself on a Handler.
 * startBlinking registers a BlinkingSession and starts the loop only when it is the first one. run
 * asks the subclass's updateView to draw each session, then alternates the delay between the on
 * and off periods. stopBlinking removes a session, cancels the pending callback once none remain,
 * and redraws that view in its steady state. All sessions share one phase, so a session added
 * mid-cycle joins at the next tick.
 */
package com.jaltatia.ScsCommander.ui.custom.Blinker;

import android.os.Handler;
import android.widget.ImageView;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.ArrayList;

public abstract class Blinker implements Runnable {
    protected static ScsLog Log = new ScsLog(Blinker.class);

    /**
     * BlinkingSession does not override equals, so the contains checks compare object identity;
     * starting the same session twice has no effect.
     */
    protected ArrayList<BlinkingSession> mBlinkingSessions = new ArrayList<BlinkingSession>();

    protected int mOnPeriodInMs;
    protected int mOffPeriodInMs;
    protected boolean mBlinkingStarted;
    protected Handler mHandler;
    /**
     * False means the next run draws the on phase; updateView receives this flag, so true there
     * means the off phase.
     */
    protected boolean mShowOffImage;

    public Blinker(int onPeriodInMs, int offPeriodInMs) {
        this.mOnPeriodInMs = onPeriodInMs;
        this.mOffPeriodInMs = offPeriodInMs;
        mHandler = new Handler();
    }

    public void startBlinking(BlinkingSession blinkingSession) {
        if (!mBlinkingSessions.contains(blinkingSession)) {
            mBlinkingSessions.add(blinkingSession);
            if (mBlinkingSessions.size() == 1) {
                mBlinkingStarted = true;
                mShowOffImage = false;
                // Draws the first frame at once instead of posting it.
                run();
            }
        }
    }

    public void stopBlinking(BlinkingSession blinkingSession) {
        if (mBlinkingSessions.contains(blinkingSession)) {

            mBlinkingSessions.remove(blinkingSession);
            if (mBlinkingSessions.size() == 0) {
                mBlinkingStarted = false;
                mHandler.removeCallbacks(this);
            }
            // Runs even while other sessions keep blinking, so the removed view is left in its on
            // state.
            drawSteadyState(blinkingSession);
        }
    }

    public abstract void updateView(BlinkingSession blinkingSession, boolean blinkingOn);

    public void drawSteadyState(BlinkingSession blinkingSession) {
        updateView(blinkingSession, false);
    }

    @Override
    public void run() {
        if (mBlinkingStarted) {
            for (BlinkingSession session : mBlinkingSessions) {
                updateView(session, mShowOffImage);
            }
            // With on=500 and off=250, the first run draws on and waits 500 ms, the next draws off
            // and waits 250 ms, and then it repeats.
            mHandler.postDelayed(this, mShowOffImage ? mOffPeriodInMs : mOnPeriodInMs);
            mShowOffImage = !mShowOffImage;
        }
    }

    public BlinkingSession getBlinkingSession(ImageView v) {
        return getBlinkingSession(v, 0, 0);
    }

    public BlinkingSession getBlinkingSession(ImageView v, int onImage, int offImage) {
        return new BlinkingSession(this, onImage, offImage, v);
    }



    public class BlinkingSession {
        private int mOnImage;
        private int mOffImage;
        private ImageView mImageView;
        private Blinker mBlinker;//parent associated with this session

        private BlinkingSession(Blinker blinker, int onImage, int offImage, ImageView v) {
            mBlinker = blinker;
            mOnImage = onImage;
            mOffImage = offImage;
            mImageView = v;
        }

        public void startBlinking() {
            mBlinker.startBlinking(this);
        }

        public void stopBlinking() {
            mBlinker.stopBlinking(this);
        }

        public ImageView getImageView() {
            return mImageView;
        }

        public int getOffImage() {
            return mOffImage;
        }

        public int getOnImage() {
            return mOnImage;
        }
    }

}
