package com.jaltatia.ScsCommander.ui.custom.Blinker;

/**
 * Implementation of Blinker which toggles passes in image views image.
 * on time defaults to the first image, off time defaults to the second image.
 */
public class BlinkerAlternateImage extends Blinker {

    public BlinkerAlternateImage(int onPeriodInMs, int offPeriodInMs) {
        super(onPeriodInMs, offPeriodInMs);
    }

    @Override
    public void updateView(BlinkingSession blinkingSession, boolean blinkingOn) {

        // True shows the off image. False shows the on image, which is also what drawSteadyState
        // leaves behind.
        int image = (blinkingOn ? blinkingSession.getOffImage(): blinkingSession.getOnImage());

        blinkingSession.getImageView().setImageResource(image);
    }
}
