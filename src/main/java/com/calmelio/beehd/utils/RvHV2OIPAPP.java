/*
 * A typed RvHandle that is always built from a native handle value.
 */
package com.calmelio.beehd.utils;

public class RvHV2OIPAPP extends RvHandle
{
    // -- constructors --
    public RvHV2OIPAPP(long handle)
    {
        super(handle);
    }
}
