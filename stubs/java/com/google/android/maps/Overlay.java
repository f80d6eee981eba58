// Stand-in for Google Maps v1 (com.google.android.maps, not served as a jar): a layer drawn over the map.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay
{
    void draw(Canvas canvas, MapView mapView)
    {
    }

    boolean tapAt(float x, float y, MapView mapView)
    {
        return false;
    }
}
