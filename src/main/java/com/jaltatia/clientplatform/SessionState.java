package com.jaltatia.clientplatform;

/**
 * Enumeration of the states that a session can be in.
 *
 */
public enum SessionState {
	/**
	 * Reserved value for "uninitialised session".
     */
	IDLE,
	/**
	 * A session is being initiated (sending INVITE).
	 */
	INITIATING,
	/**
	 * The session is alerting the far end (far end has been sent an INVITE).
	 */
	REMOTE_ALERTING,
	/**
	 * The far end is alerting the session (far end has sent an INVITE).
	 */
	ALERTING,
	/**
	 * The session is established.
	 */
	ESTABLISHED,
	/**
	 * The session is being put on hold (sending INVITE with m line to
	 * sendonly).
	 */
	HOLDING,
	/**
	 * The session has been put on hold.
	 */
	HELD,
	/**
	 * The session is being continued (sending INVITE with m line to
	 * sendrecv).
	 */
	UNHOLDING,
	/**
	 * The session is being transferred by this end.
     */
	TRANSFERRING,
	/**
	 * The session is being transferred (Received an INVITE with a referred-by
	 * header).
	 */
	BEING_TRANSFERRED,
	/**
	 * The session has been ignored.
	 */
	IGNORED,
	/**
	 * The session is being ended.
	 */
	ENDING,
	/**
	 * The session has ended.
	 */
	ENDED,
	/**
	 * The session has failed (i.e. call fallen over or disconnected).
	 */
	FAILED,
	/**
	 * Sent or received offer, and waiting for the response
	 * we are waiting for the session to become stable again.
	 */
	RENEGOTIATING,
	/**
	 * The far end is renegotiating the session.
	 */
	FAR_END_RENEGOTIATING;
	
	/**
	 * Labels are display text rather than constant names, so valueOf cannot parse them back;
	 * FAR_END_RENEGOTIATING is the only label without spaces.
	 */
	@Override
	public String toString() {
		String represenation;
		switch (this) {
		case IDLE:
			represenation = "Idle";
			break;
		case INITIATING:
			represenation = "Initiating";
			break;
		case REMOTE_ALERTING:
			represenation = "Remote alerting";
			break;
		case ALERTING:
			represenation = "Alerting";
			break;
		case ESTABLISHED:
			represenation = "Established";
			break;
		case HOLDING:
			represenation = "Holding";
			break;
		case HELD:
			represenation = "Held";
			break;
		case UNHOLDING:
			represenation = "Unholding";
			break;
		case TRANSFERRING:
			represenation = "Transferring";
			break;
		case BEING_TRANSFERRED:
			represenation = "Being transferred";
			break;
		case IGNORED:
			represenation = "Ignored";
			break;
		case ENDING:
			represenation = "Ending";
			break;
		case ENDED:
			represenation = "Ended";
			break;
		case FAILED:
			represenation = "Failed";
			break;

		case RENEGOTIATING:
			represenation = "Renegotiating";
			break;

		case FAR_END_RENEGOTIATING:
			represenation = "FarEndRenegotiating";
			break;

		// Every constant has a case above, so this branch runs only for a constant added without
		// one, which would then print as "Idle".
		default:
			represenation = "Idle";
		}
		return represenation;
	}
}
