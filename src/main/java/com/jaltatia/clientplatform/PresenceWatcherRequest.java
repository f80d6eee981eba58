package com.jaltatia.clientplatform;

/**
 * A request by a remote watcher to view local user Presence.
 * 
 * 
 */
public class PresenceWatcherRequest
{
    /** The URI of the watcher making the request. */
    private URI mURI = new URI();
    
    /** The display name of the watcher making the request. */
    private String mDisplayName;
    
    /**
     * Native handle; 0 until set outside Java.
     */
    private long mNativeStorage = 0;
    
    /**
     * Package-private, so apps receive requests through PresenceListener rather than creating
     * them.
     */
    PresenceWatcherRequest()
    { }
    
    /**
     * Returns the URI of the watcher making the request to view Presence.
     * 
     * @return the URI of the watcher.
     */
    public URI getURI()
    {
        // Returns the held URI object, not a copy.
        return mURI;
    }
    
    /**
     * Returns the display name the watcher is known by.
     * 
     * @return the display name of the watcher making the request to view Presence.
     */
    public String getDisplayName()
    {
        return mDisplayName;
    }
    
    /**
     * Returns a string representation of the request.
     * 
     * @return a String containing the watcher's display name and URI
     */
    public String toString()
    {
        // A null display name prints as "null <uri>".
        return mDisplayName + " <" + mURI + ">";
    }

}
