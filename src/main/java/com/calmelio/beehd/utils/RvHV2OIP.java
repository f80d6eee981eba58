/*
 * Wraps a native handle value through RvHandle and also carries an arbitrary application object,
 * which is stored only in a Java field here.
 */
package com.calmelio.beehd.utils;

public class RvHV2OIP extends RvHandle
{
    private Object applicationObject = null;

    // -- constructors --
    public RvHV2OIP()
    {
        super();
    }

    public RvHV2OIP(long handle)
    {
        super();
        super.Set(handle);

    }

    /// Sets the application object
    public void SetApplicationObject(Object obj)
    {
        applicationObject = obj;
    }
    /// Gets the application object
    public Object GetApplicationObject()
    {
        return applicationObject;
    }

}
