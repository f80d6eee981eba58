package com.jaltatia.clientplatform;

/**
 * Where the presentity is. UNSPECIFIED is the default in a new Presence.
 */
public enum PresenceLocationMode
{
    /** The location mode has not been specified or it is not relevant to the presence. */
    UNSPECIFIED,
    
    /** A working location like at the office or on a work site. */
    OFFICE,
    
    /** A home location. */
    HOME,
    
    /** Any non-stationary location. */
    MOBILE,
    
    /** A travel location that is not described as home or mobile. */
    TRAVELING
}
