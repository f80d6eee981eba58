package com.jaltatia.clientplatform;

/**
 * Delivered through SessionListener.onSessionTransferProgressUpdate; the final success or failure
 * is reported separately by onSessionTransferSuccessful or onSessionTransferFailed.
 */
public enum TransferProgressCode {
	/**
	 * Nothing to report
	 */
	NONE,
	/**
	 * Acknowledgement has been received but no further response is available
	 * from the remote end.
	 */
	STARTED,
	/**
	 * Result indicates that the remote end has accepted the transfer
	 */
	ACCEPTED,
	/**
	 * Remote end has attempted the transfer and a call has been started
	 */
	REMOTE_SESSION_STARTED,
	/**
	 * Remote end has attempted the transfer and a call is in progress
	 */
	REMOTE_SESSION_IN_PROGRESS,
	/**
	 * Remote end has established the call after the transfer
	 */
	REMOTE_SESSION_ESTABLISHED
}
