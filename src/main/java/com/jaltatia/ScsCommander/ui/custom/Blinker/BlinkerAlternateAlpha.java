package com.jaltatia.ScsCommander.ui.custom.Blinker;

/**
 * Implementation of Blinker which toggles images alpha channel.
 * Assumes that pass in ImageView contains images with ALPHA channel support.
 */
public class BlinkerAlternateAlpha extends Blinker {
    private static final int ALPHA_VALUE_INVISIBLE = 0;
    private static final int ALPHA_VALUE_VISIBLE = 255;

    public BlinkerAlternateAlpha(int onPeriodInMs, int offPeriodInMs) {
        super(onPeriodInMs, offPeriodInMs);
    }

    @Override
    public void updateView(Blinker.BlinkingSession blinkingSession, boolean blinkingOn ) {

        // The blinking-on phase makes the image fully transparent. False, which is also the steady
        // state, leaves it fully opaque at 255.
        int alpha = (blinkingOn ? ALPHA_VALUE_INVISIBLE : ALPHA_VALUE_VISIBLE);

        blinkingSession.getImageView().setAlpha(alpha);
    }
}
