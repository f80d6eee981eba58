package com.jaltatia.clientplatform;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Provides the interface with the SIP stack.
 * 
 */
public interface SignalingEngine {
	/**
	 * Starts the SIP Stack.
	 */
	void start();
	/**
	 * Shuts down the SIP Stack.
	 * @param force
	 *            If set to true, the function will make sure that the stack is
	 *            shutdown. Otherwise it will send a shutdown request to the
	 *            stack that will be processed when there is capacity.
	 */
	void shutdown(boolean force);

	/**
	 * Register observer to a particular signaling engine.
	 */
	void registerListener(SignalingEngineListener l);

	/**
	 * Unregister a SignalingEngine observer to a particular signaling engine.
	 */
	void unregisterListener(SignalingEngineListener l);

	/**
	 * Called to continue processing callbacks once the pending callback
	 * notifications are available.
	 */
	void processCallbacks();

	/**
	 * Creates an identity.
	 * 
	 * @param sipIdentityConfig
	 *            SIPIdentityConfiguration object that contains configuration
	 *            info for this identity.
	 * @param connpol
	 *            ConnectionPolicy object that contains the connection policy
	 *            for this identity.
	 * @return Returns the created Identity.
	 * @throws IllegalArgumentException
	 *             If the API request was invalid.
	 */
	Identity createIdentity(SIPIdentityConfiguration sipIdentityConfig,
			ConnectionPolicy connpol) throws IllegalArgumentException;

	/**
	 * Removes an identity that has been created.
	 * 
	 * @param identity
	 *            Removes the Identity.
	 * @param force
	 *            If set to true, it will cause non-graceful close. Otherwise it
	 *            will send a shutdown request to the stack that will be
	 *            processed when there is capacity.
	 */
	void removeIdentity(Identity identity, boolean force);

	/**
	 * Initializes SSL/TLS transport.
	 */
	public void initTLSContext(KeyManager[] kms, TrustManager[] tms,
			SecureRandom random, HostnameVerifier hostVerifier);

	/**
	 * Sets the QoS DSCP level.
	 * 
	 * @param level
	 *            QoS DSCP level.
	 * @return Returns true on successful operation, otherwise false.
	 */
	boolean setQoSDSCP(int level);

	/**
	 * Suspends the signaling engine.
	 */
	void suspend();

	/**
	 * Resumes the signaling engine.
	 */
	void resume();

	/**
	 * Determines if there are any registered identities.
	 */
	boolean hasRegisteredIdentity();

}
