/*
 * A typed RvHandle; without an argument, the stored handle stays zero.
 */
package com.calmelio.beehd.utils;

public class RvHV2OIPCALLAPP extends RvHandle
{
    public RvHV2OIPCALLAPP()
    {
        super();
    }

    public RvHV2OIPCALLAPP(long handle)
    {
        super();
        super.Set(handle);
    }
}
