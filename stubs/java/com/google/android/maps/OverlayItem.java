// Stand-in for Google Maps v1 (com.google.android.maps, not served as a jar): one item of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem
{
    private final GeoPoint mPoint;

    public OverlayItem(GeoPoint point, String title, String snippet)
    {
        mPoint = point;
    }

    /** Null: the overlay's default marker is drawn. */
    public Drawable getMarker(int stateBitset)
    {
        return null;
    }

    public GeoPoint getPoint()
    {
        return mPoint;
    }

    /** Bits: 1 pressed, 2 selected, 4 focused. */
    public static void setState(Drawable drawable, int stateBitset)
    {
        int[] states = new int[3];
        int n = 0;
        if ((stateBitset & 1) != 0) states[n++] = android.R.attr.state_pressed;
        if ((stateBitset & 2) != 0) states[n++] = android.R.attr.state_selected;
        if ((stateBitset & 4) != 0) states[n++] = android.R.attr.state_focused;
        drawable.setState(java.util.Arrays.copyOf(states, n));
    }
}
