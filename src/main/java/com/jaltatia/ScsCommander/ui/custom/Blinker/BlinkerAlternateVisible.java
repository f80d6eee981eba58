/*
 * Blinks by switching the session's ImageView between VISIBLE in the on phase and INVISIBLE in the
 * off phase; it never reads the session's image ids.
 */
package com.jaltatia.ScsCommander.ui.custom.Blinker;

import android.view.View;

/**
 * Implementation of Blinker which toggles the image view visibility.
 */
public class BlinkerAlternateVisible extends Blinker {

    public BlinkerAlternateVisible(int onPeriodInMs, int offPeriodInMs) {
        super(onPeriodInMs, offPeriodInMs);
    }

    @Override
    public void updateView(BlinkingSession blinkingSession, boolean blinkingOn) {

        // INVISIBLE keeps the view's layout space, so neighbours do not shift while it blinks.
        int visibility = (blinkingOn ? View.INVISIBLE : View.VISIBLE);

        blinkingSession.getImageView().setVisibility(visibility);
    }
}
