package com.jaltatia.clientplatform;

/**
 * UNSPECIFIED is the default for every state in a new Presence. Use UNKNOWN when the presence
 * itself is not known.
 */
public enum PresenceState
{
    /** State of the user has not been specified or it is not relevant to the presence. Use UNKNOWN if the presentity's presence is not known. */
    UNSPECIFIED,
    
    /** There is no information about the presentity's presence. */
    UNKNOWN,

    /** The user is available. */
    AVAILABLE,
    
    /** The presentity is on a call. */
    ON_A_CALL,
    
    /** The user is busy. */
    BUSY,
    
    /** The user is away. */
    AWAY,
    
    /** The user does not want to receive voice calls and alerts. */
    DO_NOT_DISTURB,
    
    /** The user is out of office (OOF). */
    OUT_OF_OFFICE,
    
    /** The user is known to be offline. */
    OFFLINE
}
