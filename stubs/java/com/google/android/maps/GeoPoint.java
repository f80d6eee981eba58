// Stand-in for Google Maps v1 (com.google.android.maps, not served as a jar): a point in microdegrees.
package com.google.android.maps;

public class GeoPoint
{
    final int mLatitudeE6;
    final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6)
    {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }
}
