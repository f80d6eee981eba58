package com.jaltatia.clientplatform;

/**
 * Callback interface for receiving notifications of availability changes to
 * connections to the signaling servers known to the identity.
 */
public interface IdentityConnectionListener
{
    /**
     * Called when the <code>Identity</code> instance is attempting to connect
     * to a signaling server. The specific <code>SignalingServer</code> to be
     * contacted can be obtained as a parameter to this call. This can be
     * useful for providing user feedback like "trying to establish
     * connectivity".
     *
     * @param identity the identity on which the event ocurred.
     * @param signalingServer the signaling server to which
     *            a connection is in progress.
     */
    public void onConnectionInProgress(Identity identity, SignalingServer signalingServer);

    /**
     * Called when the identity could not connect to a signaling server.
     *
     * @param identity the identity on which the event ocurred.
     * @param signalingServer the signaling server to which the
     *            identity could not connect.
     */
    public void onConnectionUnavailable(Identity identity, SignalingServer signalingServer);
    
    /**
     * Called when the identity is not able to connect to any of the signaling 
     * servers.
     *
     * @param identity the identity on which the event ocurred.
     */
    public void onAllConnectionsUnavailable(Identity identity);

    /**
     * Called when the identity has established a connection to a signaling
     * server. The specific SignalingServer to which the connection has been
     * established can be obtained as a parameter to this call. This can be
     * useful for user feedback like "established connectivity".
     *
     * @param identity the identity on which the event ocurred.
     * @param signalingServer the signaling server to which the connection
     *            has been established.
     */
    public void onConnectionAvailable(Identity identity, SignalingServer signalingServer);
}
