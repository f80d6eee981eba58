package com.jaltatia.clientplatform;

/**
 * Callback interface for receiving notifications of registration related events
 * on an Identity.
 */
public interface IdentityRegistrationListener
{
    /**
     * Called when the registration is in progress. The SignalingServer
     * parameter identifies the server which the Identity is contacting for
     * this registration attempt.
     * <p>
     * This can be useful for providing user feedback like "registration in
     * progress".
     *
     * @param identity the identity on which the event ocurred.
     * @param signalingServer the signaling server to which a
     *            registration is in progress.
     */
    void onRegistrationInProgress(Identity identity, SignalingServer signalingServer);

    /**
     * Called when successful registration with a call server has completed.
     * This can be useful for providing user feedback like "registration
     * successful".
     * @param identity the identity on which the event ocurred.
     * @param signalingServer the signaling server from which
     *            registration has succeeded.
     */
    void onRegistrationSuccessful(Identity identity, SignalingServer signalingServer);

    /**
     * Called when a registration attempt with a call server has failed.
     * <p>
     * This can be useful for providing user feedback like "registration
     * failed".
     * @param identity the identity on which the event ocurred.
     * @param signalingServer the signaling server on which
     *            registration has failed.
     * @param exception details of the failure
     */
    void onRegistrationFailed(Identity identity, SignalingServer signalingServer, RegistrationException exception);

    /**
     * Called when all registration attempts have succeeded.
     * @param identity the identity on which the event ocurred.
     */
    void onAllRegistrationsSuccessful(Identity identity);

    /**
     * Called when all registration attempts have failed.
     * <p>
     * This can be useful for providing user feedback like "registration
     * failed".
     * @param identity the identity on which the event ocurred.
     */
    void onAllRegistrationsFailed(Identity identity);

    /**
     * Called when credentials are needed by the registration process for a
     * specific signaling server.
     * @param identity the identity on which the event ocurred.
     * @param signalingServer the signaling server from
     *            which credentials are needed.
     */
    void onRegistrationCredentialsNeeded(Identity identity, SignalingServer signalingServer);

    /**
     * Called when de-registration from a signaling server is in progress.
     * The SignalingServer parameter identifies the server to which this
     * Identity is contacting for this de-registration attempt.
     *
     * @param identity the identity on which a de-registration is in progress.
     * @param signalingServer the signaling server to which a
     *            de-registration is in progress.
     */
    void onUnregistrationInProgress(Identity identity, SignalingServer signalingServer);

    /**
     * Called when un-registration from a signaling server has succeeded.
     * @param identity the identity on which a de-registration has succeeded.
     * @param signalingServer the signaling server from which the
     *            de-registration has succeeded.
     */
    void onUnregistrationSuccessful(Identity identity, SignalingServer signalingServer);

    /**
     * Called when un-registration from a signaling server has failed.
     * @param identity the identity on which a de-registration has failed.
     * @param signalingServer the signaling server from which the
     *            de-registration has failed.
     * @param exception details of the failure.
     */
    void onUnregistrationFailed(Identity identity, SignalingServer signalingServer, RegistrationException exception);

    /**
     * Called when the unregistration has completed.
     * <p>
     * This may be useful for providing user feedback like "registration was
     * terminated".
     * @param identity the identity on which the event ocurred.
     */
    void onUnregistrationComplete(Identity identity);

}
