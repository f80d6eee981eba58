package com.jaltatia.clientplatform;

/**
 * Presence listener interface
 */
public interface PresenceListener
{
    /**
     * Called when a Presence is received for a subscribed Presentity for the local user.
     * 
     * @param identity is the local user Identity that is associated with the received Presence.
     * @param newPresence is the local user Presence received as a result of subscribing to the Presentity of the local user.
     */
    void onSelfPresenceReceived(Identity identity, Presence newPresence);
    
    /**
     * Called when a Presence is received for a subscribed Presentity.
     * 
     * @param identity is the local user Identity that is associated with the received Presence.
     * @param newPresence is the Presence received as a result of subscribing to that Presentity.
     */
    void onPresenceReceived(Identity identity, Presence newPresence);
    
    /**
     * Called when a PresenceWatcherRequest is received.
     * 
     * @param identity is the local user Identity that this request is associated with.
     * @param request is the PresenceWatcherRequest that was received.
     */
    void onPresenceWatcherRequestReceived(Identity identity, PresenceWatcherRequest request);
    
    /**
     * Called when a PresenceWatcherRequest is successfully processed. See result parameter for the result.
     * 
     * @param identity is the local user Identity that this request is associated with.
     * @param request is the PresenceWatcherRequest that was successfully processed.
     * @param result is the outcome of the request.
     */
    void onPresenceWatcherRequestCompleted(Identity identity, PresenceWatcherRequest request, PresenceWatcherRequestResult result);
    
    /**
     * Called when a PresenceWatcherRequest was not successfully processed.
     * 
     * @param identity is the local user Identity that this request is associated with.
     * @param request is the PresenceWatcherRequest in question.
     * @param result is the result sent/to be sent for this request.
     * @param e describes the error.
     */
    void onPresenceWatcherRequestAuthorizationFailed(Identity identity, PresenceWatcherRequest request, PresenceWatcherRequestResult result, PresenceException e);
    
    /**
     * Called when a Presence is published successfully.
     * 
     * @param identity is the local user Identity that is associated with the Presence published.
     * @param presence is the presence that was published.
     */
    void onPresencePublished(Identity identity, Presence presence);
    
    /**
     * Called when a Presence is not published successfully. See e parameter for error.
     * 
     * @param identity is the local user Identity that is associated with the Presence that failed to be published.
     * @param e describes the error.
     */
    void onPresencePublishFailed(Identity identity, PresenceException e);
}
