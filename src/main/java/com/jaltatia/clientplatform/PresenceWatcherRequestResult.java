package com.jaltatia.clientplatform;

/**
 * Outcome of a PresenceWatcherRequest, reported to PresenceListener.
 */
public enum PresenceWatcherRequestResult
{
    /** The request was allowed by the user. */
    ALLOWED,
    
    /** The request was denied by the user. */
    DENIED,

    /** The request was cancelled. */
    CANCELLED
}
