package com.jaltatia.clientplatform;

/**
 * Reports changes in the state of the Signaling Engine.
 */
public interface SignalingEngineListener {
	/**
	 * Called when the signaling engine has started.
	 * 
	 * @param source
	 *            Signaling engine that started.
	 */
	void onStarted(SignalingEngine source);

	/**
	 * Called when the signaling engine has not started.
	 * @param source
	 *            Signaling engine that failed to start.
	 */
	void onStartupFailed(SignalingEngine source);

	/**
	 * Called when the signaling engine has shutdown.
	 * 
	 * @param source
	 *            Signaling engine that shutdown.
	 */
	void onShutdown(SignalingEngine source);

	/**
	 * Called when an identity is removed.
	 * 
	 * @param identity
	 *            Identity that has been removed.
	 */
	void onIdentityRemoved(Identity identity);

	/**
	 * Called when the callback notifications are available.
	 * 
	 * @param source
	 *            Signaling engine that has callback notifications.
	 */
	void onCallbacksPending(SignalingEngine source);

	/**
	 * Called when the signaling engine has been suspended.
	 * 
	 * @param source
	 *            Signaling engine that has been suspended.
	 */
	void onSuspended(SignalingEngine source);

	/**
	 * Called when the signaling engine has been resumed.
	 * 
	 * @param source
	 *            Signaling engine that has been resumed.
	 */
	void onResumed(SignalingEngine source);
}
