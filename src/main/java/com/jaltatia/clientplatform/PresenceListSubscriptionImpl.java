package com.jaltatia.clientplatform;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The constructor is private, so other Java classes cannot create instances with new.
 */
class PresenceListSubscriptionImpl implements PresenceListSubscription
{
    /** handle to internal implementation */
    private long mNativeStorage = 0;

    /**
     * Copy-on-write: each callback loop walks a snapshot. A listener may unregister itself or
     * others mid-callback without ConcurrentModificationException; the change takes effect for the
     * next event.
     */
    private CopyOnWriteArrayList<PresenceListSubscriptionListener> mListeners = new CopyOnWriteArrayList<PresenceListSubscriptionListener>();

    /** No public constructor. */
    private PresenceListSubscriptionImpl()
    {

    }

    /**
     * Disposes of this object.
     */
    void dispose()
    {
        // Releases the native state reached through mNativeStorage.
        nativeDelete();
    }

    /**
     * Starts the presence list subscription.
     */
    public native void start();

    /**
     * Stops the presence list subscription.
     */
    public native void stop();

    /**
     * Register to receive callbacks from this presence list subscription. Must have at least one listener to receive events. Duplicate listeners are not included.
     */
    public void registerListener(PresenceListSubscriptionListener listener)
    {
        // Duplicates are judged by equals(), and a repeat is ignored.
        if (mListeners.contains(listener))
        {
            return;
        }

        mListeners.add(listener);
    }

    /**
     * Unregister from receiving callbacks from this presence list subscription.
     * Does not result in an error if the listener was not registered with this
     * presence list subscription.
     */
    public void unregisterListener(PresenceListSubscriptionListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Adds the given address to the presence list subscription.
     */
    public native void addAddress(String userAddress);

    /**
     * Removes the given address from the presence list subscription.
     */
    public native void removeAddress(String userAddress);

    private void onPresenceListSubscriptionPresenceReceived(Presence presence)
    {
        // Delivered in registration order, on the calling thread.
        for (PresenceListSubscriptionListener listener : mListeners)
        {
            listener.onPresenceListSubscriptionPresenceReceived(this, presence);
        }
    }

    private void onPresenceListSubscriptionFailed(PresenceError error, int protocolResponseCode, String protocolReason, int protocolWarningCode, String protocolWarningReason)
    {
        // The message names the error, e.g. "Presence list subscription failed: TIMEOUT". The
        // presence is null because the failure covers the whole list.
        PresenceException exception = new PresenceException("Presence list subscription failed: " + error.toString(), error, null, protocolResponseCode, protocolReason, protocolWarningCode, protocolWarningReason);

        for (PresenceListSubscriptionListener listener : mListeners)
        {
            listener.onPresenceListSubscriptionFailed(this, exception);
        }
    }
    
    // Native methods

    private native void nativeDelete();
}
