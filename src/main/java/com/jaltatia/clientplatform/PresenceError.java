package com.jaltatia.clientplatform;

/**
 * The error kind carried by PresenceException.getError(). For SERVER_ERROR, the exception's
 * protocol code and reason hold the server's response.
 */
public enum PresenceError
{
    /** An unknown error on the client occurred */
    UNKNOWN,
    
    /** A feature or option was unsupported */
    UNSUPPORTED,
    
    /** Response was received after a request was already cancelled */
    CANCELLED,

    /** The request was in an invalid state. */
    INVALID_STATE,
    
    /** An unexpected problem in the Presence module occurred */
    INTERNAL_ERROR,
    
    /** An error occurred while sending the request to the network */
    SEND_ERROR,
    
    /** The time limit for the request expired */
    TIMEOUT,
    
    /** The maximum number of retries allowed was exceeded */
    RETRY_LIMIT_EXCEEDED,
    
    /** Response was invalid */
    INVALID_RESPONSE,
    
    /** The request could not be authenticated by the selected
     * authentication profile.
     */
    AUTHENTICATION_ERROR,
    
    /**
     * The request failed due to an error by the server.  The protocol
     * response code and reason are included along with this error.
     */
    SERVER_ERROR
    
}
