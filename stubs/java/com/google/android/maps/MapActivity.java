// Stand-in for Google Maps v1 (com.google.android.maps, not served as a jar): the base activity of a map screen.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity
{
    protected abstract boolean isRouteDisplayed();
}
