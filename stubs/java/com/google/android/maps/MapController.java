// Stand-in for Google Maps v1 (com.google.android.maps, not served as a jar): moves and zooms its MapView.
package com.google.android.maps;

public class MapController
{
    private final MapView mMapView;

    MapController(MapView mapView)
    {
        mMapView = mapView;
    }

    public void animateTo(GeoPoint point)
    {
        mMapView.mCentre = point;
        mMapView.invalidate();
    }

    public int setZoom(int zoomLevel)
    {
        mMapView.mZoom = Math.max(1, Math.min(zoomLevel, mMapView.getMaxZoomLevel()));
        mMapView.invalidate();
        return mMapView.mZoom;
    }

    /** Zooms in as far as the spans still fit in the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6)
    {
        int zoom = mMapView.getMaxZoomLevel();
        while (zoom > 1 && (MapView.pixelsPerE6(zoom) * lonSpanE6 > Math.max(mMapView.getWidth(), MapView.TILE)
            || MapView.pixelsPerE6(zoom) * latSpanE6 > Math.max(mMapView.getHeight(), MapView.TILE)))
        {
            zoom--;
        }
        setZoom(zoom);
    }
}
