package com.jaltatia.clientplatform;

/**
 * Presence list subscription listener interface
 */
public interface PresenceListSubscriptionListener
{
    /**
     * Called when a Presence is received for this subscription.
     *
     * @param presence is the Presence received for the subscription.
     */
    void onPresenceListSubscriptionPresenceReceived(PresenceListSubscription subscription, Presence presence);

    /**
     * Called when this presence list subscription failed.
     * @param e describes the error.
     */
    void onPresenceListSubscriptionFailed(PresenceListSubscription subscription, PresenceException e);
}
