/*
 * A typed RvHandle; the no-argument form leaves the handle at zero.
 */
package com.calmelio.beehd.utils;

public class RvHV2OIPCALL extends RvHandle
{
    public RvHV2OIPCALL()
    {
        super();
    }

    public RvHV2OIPCALL(long handle)
    {
        super();
        super.Set(handle);
    }
}
