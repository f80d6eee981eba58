package com.calmelio.beehd.utils;

/**
 * Holds a native handle as a long, where 0 means unset.
 */
public class RvHandle
{
    private static boolean started = false;

    /// the handle
    private long pHandleValue = 0;

    /// a pointer to the object being wrapped by the handle.
    private long pWrapperValue = 0;

    // -- Constructors --

    public RvHandle()
    {
        if(!started)
        {
            started = true;
        }


    }
    public RvHandle(long h)
    {

        if(!started)
        {
            started = true;
        }

        pHandleValue = h;
    }

    // -- methods --

    /// Sets the native handle value
    /// @param h native handle/pointer
    public void Set(long h)
    {
        pHandleValue = h;
    }

    /// Sets the native handle to that in the given object
    /// @param RvHandle to RvHandle item
    public void Set(RvHandle rhObj)
    {
        // Copies only the handle value and throws NullPointerException on null.
        pHandleValue = rhObj.Get();
    }

    /// returns the native handle value
    /// @return native handle/pointer
    public long Get()
    {
        return pHandleValue;
    }

    /// compares the native handle value
    /// @param RvHandle to RvHandle item
    public boolean equals(RvHandle obj)
    {
        boolean bEqual = false;
        if( null != obj )
        {
            if( obj.Get() == pHandleValue )
            {
                bEqual = true;
            }
        }
        return bEqual;
    }

    @Override
    public String toString()
    {
        // Hex without a 0x prefix, e.g. 255 gives "ff".
        return Long.toHexString(pHandleValue);
    }

    // ------- MONITOR FUNCTIONS -------

    /// Gets the wrapper object
    public native Object GetObject();

    /// Sets the wrapper object
    public native void SetObject(Object obj);

}
