/*
 * A typed RvHandle; the no-argument form leaves the handle at zero.
 */
package com.calmelio.beehd.utils;

public class RvHV2OIPID extends RvHandle
{
    public RvHV2OIPID()
    {
        super();
    }

    public RvHV2OIPID(long handle)
    {
        super();
        super.Set(handle);
    }
}
