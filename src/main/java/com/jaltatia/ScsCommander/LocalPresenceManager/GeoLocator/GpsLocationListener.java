package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator;

import android.location.Location;

/**
 * Interface {@code GpsLocationListener} is acting as the interface between {@link Gps}
 * and its listener.
 * 
 */
public interface GpsLocationListener {
    /**
     * Called when new location discovered
     * 
     * @param location new discovered location
     */
    void onLocationChanged(Location location);

    /**
     * Called when GPS provider enabled
     */
    void onGpsEnabled();

    /**
     * Called when GPS provider disabled
     */
    void onGpsDisabled();

    /**
     * Returns should listener use device time as location report `on time` source
     * @return true if device time source can be used, false otherwise
     */
    boolean isUseDeviceTimeSource();
}
