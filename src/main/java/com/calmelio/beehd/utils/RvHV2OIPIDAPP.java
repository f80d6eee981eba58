/*
 * A typed RvHandle; without an argument, the stored handle stays zero.
 */
package com.calmelio.beehd.utils;

public class RvHV2OIPIDAPP extends RvHandle
{
    public RvHV2OIPIDAPP()
    {
        super();
    }

    public RvHV2OIPIDAPP(long handle)
    {
        super();
        super.Set(handle);
    }
}
