package com.jaltatia.clientplatform;

/**
 * Events go only to registered listeners. A listener registered twice is kept once, and removing
 * an absent one is not an error.
 */
public interface PresenceListSubscription
{
    /**
     * Starts the presence list subscription.
     */
    void start();

    /**
     * Stops the presence list subscription.
     */
    void stop();

    /**
     * Register to receive callbacks from this presence list subscription. Must have at least one listener to receive events. Duplicate listeners are not included.
     */
    void registerListener(PresenceListSubscriptionListener listener);

    /**
     * Unregister from receiving callbacks from this presence list subscription. Does not result in an error if the listener was not registered with this presence list subscription.
     */
    void unregisterListener(PresenceListSubscriptionListener listener);

    /**
     * Adds the given address to the presence list subscription.
     */
    void addAddress(String userAddress) ;

    /**
     * Removes the given address from the presence list subscription.
     */
    void removeAddress(String userAddress);
}
