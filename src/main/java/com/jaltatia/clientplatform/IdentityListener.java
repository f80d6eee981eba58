package com.jaltatia.clientplatform;

/**
 * Callback interface for receiving notifications for various asynchronous
 * events on an Identity. This covers everything not covered by the
 * registration and connection specific listeners.
 */
public interface IdentityListener
{
    /**
     * Called when the signaling server group information for this identity has
     * been received or updated.
     *
     * @param identity the identity on which the event occurred.
     * @param group The new signaling server group.
     */
    void onSignalingServerGroupReceived(Identity identity, SignalingServerGroup group);

    /**
     * Called when an incoming session is being offered to an identity this
     * listener is registered to.
     *
     * @param identity the identity on which the event ocurred.
     * @param session The new session that wishes to try and connect.
     */
    void onIncomingSession(Identity identity, Session session);

    /**
     * Called when an outgoing session was created with no
     * errors. 
     * 
     * @param identity the identity on which the event ocurred.
     * @param session The session that was created.
     */
    void onSessionCreated(Identity identity, Session session);

    /**
     * Called when an incoming or outgoing session cannot be delivered because
     * of a pre-call failure.
     *
     * @param identity the identity on which the event ocurred.
     * @param session The session that could not be delivered.
     */
    void onUndeliveredSession(Identity identity, Session session);

    /**
     * Called when the message waiting status for the identity becomes
     * available. Once the status is available, onMessageWaitingStatusUpdated()
     * notifications will be delivered.
     *
     * @param identity the identity on which the event ocurred.
     */
    void onMessageWaitingStatusAvailable(Identity identity);

    /**
     * Called when the message waiting status for this identity is updated.
     *
     * @param identity the identity on which the event ocurred.
     * @param mwi The new mwi status for the identity. True means there are
     *            waiting messages.
     */
    void onMessageWaitingStatusUpdated(Identity identity, boolean mwi);

    /**
     * Called when the message waiting status for this identity becomes
     * unavailable.
     *
     * @param identity the identity on which the event ocurred.
     */
    void onMessageWaitingStatusUnavailable(Identity identity);

    /**
     * Called when the identity's configuration status becomes available.
     *
     * @param identity the identity on which the event ocurred.
     */
    void onConfigurationStatusAvailable(Identity identity);
    
    /**
     * Called when a reload of the identity's configuration is requested.
     *
     * @param identity the identity on which the event ocurred.
     * @param reloadRequestType the type of the reload request.
     */    
    void onConfigurationReloadRequested(Identity identity, ReloadRequestType reloadRequestType);

    /**
     * Called when the identity's configuration status becomes unavailable.
     *
     * @param identity the identity on which the event ocurred.
     */
    void onConfigurationStatusUnavailable(Identity identity);

    /**
     * Called when the identity's feature status becomes available.
     *
     * @param identity the identity on which the event ocurred.
     */
    void onFeatureStatusAvailable(Identity identity);

    /**
     * Called when the status for a single feature for this identity has changed
     * or has been reported.
     *
     * @param identity the identity on which the event ocurred.
     * @param featureStatusParams Details about the feature status change.
     */
    void onFeatureStatusChanged(Identity identity, FeatureStatusParams featureStatusParams);

    /**
     * Called when the identity's feature status becomes unavailable.
     *
     * @param identity the identity on which the event ocurred.
     */
    void onFeatureStatusUnavailable(Identity identity);

    /**
     * Called when a feature that was invoked has failed to execute.
     *
     * @param identity the identity on which the event ocurred.
     * @param featureException Parameters describing the feature
     *            that failed and the associated failure code.
     */
    void onFeatureInvocationFailed(Identity identity, FeatureException featureException);

    /**
     * Called when a feature that was invoked has succeeded.
     * @param identity the identity on which the event ocurred.
     * @param featureInvocation the feature that was invoked.
     */
    void onFeatureInvocationSuccess(Identity identity, FeatureInvocation featureInvocation);

    /**
     * Called when the identity's session status becomes available.
     *
     * @param identity the identity on which the event ocurred.
     */
    void onSessionStatusAvailable(Identity identity);

    /**
     * Called when the identity's session status becomes unavailable.
     *
     * @param identity the identity on which the event ocurred.
     */
    void onSessionStatusUnavailable(Identity identity);

    /**
     * Called when the identity's registration status becomes available.
     *
     * @param identity the identity on which the event ocurred.
     */
    void onRegistrationStatusAvailable(Identity identity);

    /**
     * Called when the registration status for the identity is no longer
     * available.
     *
     * @param identity the identity on which the event ocurred.
     */
    void onRegistrationStatusUnavailable(Identity identity);
}
