/*
 * Maps a BlinkerType to a new Blinker subclass built with the given on and off periods in
 * milliseconds.
 */
package com.jaltatia.ScsCommander.ui.custom.Blinker;

/**
 * A factory to create different types of Blinkers
 */
public class BlinkerFactory {
    public enum BlinkerType {
        BlinkAlternateImage,
        BlinkAlternateAlpha,
        BlinkAlternateVisibility,
    }

    public static Blinker createBlinker(BlinkerType type, int onPeriodInMs, int offPeriodInMs){
        Blinker result = null;
        // Each call builds a separate Blinker with its own Handler and session list, so views
        // blink in phase only when they share one instance.
        switch (type){
            case BlinkAlternateImage:
                result = new BlinkerAlternateImage(onPeriodInMs, offPeriodInMs);
                break;
            case BlinkAlternateAlpha:
                result = new BlinkerAlternateAlpha(onPeriodInMs, offPeriodInMs);
                break;
            case BlinkAlternateVisibility:
                result =  new BlinkerAlternateVisible(onPeriodInMs, offPeriodInMs);
                break;
        }

        return result;
    }
}
