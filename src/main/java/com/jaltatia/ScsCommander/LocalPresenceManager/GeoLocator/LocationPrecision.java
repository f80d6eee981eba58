package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator;

/**
 * <p>
 * Enumeration representing supported levels of GPS location precision
 * </p>
 * 
 */
public enum LocationPrecision {
    /**
     * This state represents minimum GPS services. The location reported is
     * obscured.
     * 
     * minTime: 15 mins
     * minDistance: 0.0 m
     */
    MINIMUM( 15 * 60 * 1000, 0.0f, true),

    /**
     * This state represents city GPS services. The location reported is obscured.
     * 
     * minTime: 10 mins
     * minDistance: 100.0 m
     */
    CITY(10 * 60 * 1000, 100.0f, true ),


    /**
     * This state represents Neighborhood GPS services. The location reported
     * is obscured.
     * 
     * minTime: 5 mins
     * minDistance: 100.0 m
     */
    NEIGHBORHOOD(  5 * 60 * 1000, 100.0f, true ),


    /**
     * This state represents Street GPS services. The location reported is not obscured.
     * 
     * minTime: 30 seconds
     * minDistance: 0.0 m
     */
    STREET( 30 * 1000, 0.0f, false ),


    /**
     * This state represents track GPS services. The location reported is not obscured.
     * 
     * minTime: 1 seconds
     * minDistance: 0.0 m
     */
    TRACK(1 * 1000, 0.0f, false );


    private long    mMinTime;
    private float   mMinDistance;
    private boolean mbObscurationRequired;

    /**
     * minTime is in milliseconds and minDistance in meters, both used as passed. MINIMUM, CITY and
     * NEIGHBORHOOD exceed the 120000 ms power saving threshold in Gps. STREET and TRACK keep the
     * GPS running, and the 1000 ms of TRACK equals the smallest minTime Gps accepts.
     */
    private LocationPrecision( long minTime,float minDistance,boolean obscuration )
    {
        mMinTime = minTime;
        mMinDistance = minDistance;
        mbObscurationRequired = obscuration;
    }

    /**
     * Returns interval at which location updates have to be sent using GPS Provider
     * @return minTime value in milliseconds for this precision level
     */
    public long getMinTime() {
        return mMinTime;
    }

    /**
     * Returns the minimum change in distance between notifications, in meters
     * @return minDistance value in meters for this precision level
     */
    public float getMinDistance() {
        return mMinDistance;
    }

    /**
     * Returns state if location transformation is required for Gps coordinates
     * @return true if location obscuration is required
     */
    public boolean isObscurationRequired()
    {
        return mbObscurationRequired;
    }
}
