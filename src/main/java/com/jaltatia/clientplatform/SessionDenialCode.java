/*
 * Denial reasons; deny passes each one's ordinal, so order matters.
 */
package com.jaltatia.clientplatform;

public enum SessionDenialCode
{
    UNDEFINED,
    
    FORBIDDEN,
    
    TEMPORARILY_UNAVAILABLE,
    
    BUSY;
}
