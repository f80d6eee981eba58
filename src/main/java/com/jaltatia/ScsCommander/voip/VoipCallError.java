package com.jaltatia.ScsCommander.voip;

import com.jaltatia.ScsCommander.R;

/**
 * Pairs an error category with an optional numeric code and reason text. Instances built with only
 * a category report code 0 and a null reason.
 */
public class VoipCallError {
	
	/**
	 * Each member carries a string resource id for a user-facing description. Only USER_NOT_FOUND,
	 * BUSY and TIMEOUT have one; every other member holds -1.
	 */
	public static enum VoipCallErrorEnum {
		
		/* ******************************************************** */
		/* ************* Errors from multiplexer API ************** */
		/* ******************************************************** */
		/**
		 * Error is undefined
		 */
		UNDEFINED(-1),
		/**
		 * This event occurs when an XC API performs an operation that
		 * fails/causes an internal error.
		 */
		INTERNAL_ERROR(-1),
		/**
		 * This event occurs when a specified object cannot be found. For example
		 * if the user specifies an invalid peer.
		 */
		NOT_FOUND_ERROR(-1),
		/**
		 * The called user was not found.
		 */
		USER_NOT_FOUND(R.string.error_code_not_found),
		/**
		 * Auto Hold failed.
		 */
		AUTO_HOLD_FAILED(-1),
		/**
		 * This event occurs when an operation failed to execute.
		 */
		FAILED(-1),
		/**
		 * Peer is busy.
		 */
		BUSY(R.string.error_code_user_busy),
		/**
		 * The far end rejected the call specifically due to codec mismatch.
		 */
		CODEC_MISMATCH(-1),
		/**
		 * This event occurs when the throttle manager sends back a server error
		 * to the client. This state it may be too busy to handle any requests.
		 */
		SERVER_ERROR(-1),
		/**
		 * This event occurs when the VSI will cause a de-registration. The
		 * Client application needs to decide if the registration needs to be
		 * "de-registered" or recreated. This occurs when the VSI is hung up or
		 * if the client does not authenticate itself within the expiration time
		 * of renewal time.
		 */
		AUTHENTICATION_ERROR(-1),
		/**
		 * Authentication is currently in progress.
		 */
		IN_PROGRESS(-1),
		/**
		 * invalid parameter
		 */
		INVALID_PARAMETER(-1),
		/**
		 * This event occurs when the RTC media connection could not be created.
		 */
		MEDIA_CREATION_FAILURE(-1),
		/**
		 * This event occurs when the RTC media failed to start
		 */
		MEDIA_START_FAILURE(-1),
		/**
		 * No VoIP call appearance available for outgoing/incoming call
		 */
		NO_AVAILABLE_CALL_APPEARANCE(-1),
		/**
		 * This function is not supported.
		 */
		NOT_SUPPORTED(-1),
		/**
		 * This event occurs when the progress of an outgoing/incoming call is
		 * stopped due to registration failure.
		 */
		REJECTED(-1),
		/**
		 * Failed to send call signaling
		 */
		SEND_ERROR(-1),
		/**
		 * State Mismatch while processing the invite.
		 */
		SESSION_STATE_MISMATCH(-1),
		/**
		 * This event occurs when the user stops ringing due to no-answer
		 * timeout.
		 */
		TIMEOUT(R.string.error_code_time_out),
		/**
		 * The call is redirected and this call won't be established.
		 */
		REDIRECTED(-1),
		/**
		 * User temporarily unavailable.
		 */
		USER_TEMPORARILY_UNAVAILABLE(-1),
		/**
		 * Transport Error.
		 */
		TRANSPORT_ERROR(-1),
		/**
		 * In some operations VOIP calls will need registration.
		 */
		NOT_REGISTERED(-1),
		/**
		 * This event occurs when the user has been locally rejected with reason
		 * - no reason specified
		 */
		LOCALLY_REJECTED(-1),
		/**
		 * This event occurs when the user has been locally rejected with reason
		 * - to yield to cell call
		 */
		LOCALLY_REJECTED_TO_YIELD_TO_CELL_CALL(-1),
		/**
		 * This event occurs when XC failed to locally reject the call
		 */
		LOCAL_REJECT_FAILED(-1),
		/**
		 * This event occurs when the call is cleared locally with reason - no reason specified
		 */
		LOCAL_CLEARING(-1),
		/**
		 * This event occurs when the call is cleared locally with reason - to yield to cell call
		 */
		LOCAL_CLEARING_YIELD_TO_CELL_CALL(-1),
		/**
		 * This event occurs when the call is cleared locally with reason - connection problems
		 */
		LOCAL_CLEARING_CONNECTION_PROBLEMS(-1),
		/**
		 * This event occurs when the call is cleared locally with reason - registration problems
		 */
		LOCAL_CLEARING_REGISTRATION_PROBLEMS(-1),
		/**
		 * This event occurs when the call is cleared locally with reason - application shutdown
		 */
		LOCAL_CLEARING_APPLICATION_SHUTDOWN(-1),
		/**
		 * This event occurs when the call is cleared locally with reason - application state change
		 */
		LOCAL_CLEARING_APPLICATION_STATE_CHANGE(-1),
		/**
		 * This event occurs when the call is cleared locally with reason - configuration change
		 */
		LOCAL_CLEARING_CONFIGURATION_CHANGE(-1),
		/**
		 * This event occurs when the call is cleared locally with reason -  feature not supported
		 */
		LOCAL_CLEARING_FEATURE_NOT_SUPPORTED(-1),
		/**
		 * This event occurs when the call is cleared locally with reason - network disconnected
		 */
		LOCAL_CLEARING_NETWORK_DISCONNECTED(-1),
		/**
		 * This event occurs when the call is cleared locally with reason - xmpp disconnected
		 */
		LOCAL_CLEARING_XMPP_DISCONNECTED(-1),
		/**
		 * 'NO ERROR' state
		 */
		NO_ERROR(-1);
		
		/**
		 * Holds either a string resource id or -1, which marks a member with no description
		 * string.
		 */
		private int mDescriptionStringResource;
		
		private VoipCallErrorEnum(int descriptionStringResource){
			this.mDescriptionStringResource = descriptionStringResource;
		}
		
		/**
		 * Can return -1, so callers must check for it before using the value to look up a string.
		 */
		public int getDescritpionStringResource(){
			return mDescriptionStringResource;
		}
	}
	
	/**
	 * Shared instances for errors raised locally. They use the one-argument constructor, so
	 * getErrorCode() returns 0 and getReason() returns null. Enum members without a field here
	 * need a new instance to be built.
	 */
	public static VoipCallError NO_ERROR = new VoipCallError(VoipCallErrorEnum.NO_ERROR);
	public static VoipCallError INTERNAL_ERROR = new VoipCallError(VoipCallErrorEnum.INTERNAL_ERROR);
	public static VoipCallError LOCALLY_REJECTED = new VoipCallError(VoipCallErrorEnum.LOCALLY_REJECTED);
	public static VoipCallError LOCAL_REJECT_FAILED = new VoipCallError(VoipCallErrorEnum.LOCAL_REJECT_FAILED);
	public static VoipCallError LOCAL_CLEARING = new VoipCallError(VoipCallErrorEnum.LOCAL_CLEARING);
	public static VoipCallError LOCAL_CLEARING_YIELD_TO_CELL_CALL = new VoipCallError(VoipCallErrorEnum.LOCAL_CLEARING_YIELD_TO_CELL_CALL);
	/**
	 * The field name differs from the enum member it wraps,
	 * LOCALLY_REJECTED_TO_YIELD_TO_CELL_CALL. Search by both names when tracing uses.
	 */
	public static VoipCallError LOCAL_REJECT_YIELD_TO_CELL_CALL = new VoipCallError(VoipCallErrorEnum.LOCALLY_REJECTED_TO_YIELD_TO_CELL_CALL);
	public static VoipCallError LOCAL_CLEARING_CONNECTION_PROBLEMS = new VoipCallError(VoipCallErrorEnum.LOCAL_CLEARING_CONNECTION_PROBLEMS);
	public static VoipCallError LOCAL_CLEARING_REGISTRATION_PROBLEMS = new VoipCallError(VoipCallErrorEnum.LOCAL_CLEARING_REGISTRATION_PROBLEMS);
	public static VoipCallError LOCAL_CLEARING_APPLICATION_SHUTDOWN = new VoipCallError(VoipCallErrorEnum.LOCAL_CLEARING_APPLICATION_SHUTDOWN);
	public static VoipCallError LOCAL_CLEARING_APPLICATION_STATE_CHANGE = new VoipCallError(VoipCallErrorEnum.LOCAL_CLEARING_APPLICATION_STATE_CHANGE);
	public static VoipCallError LOCAL_CLEARING_XMPP_DISCONNECTED = new VoipCallError(VoipCallErrorEnum.LOCAL_CLEARING_XMPP_DISCONNECTED);
	public static VoipCallError LOCAL_CLEARING_NETWORK_DISCONNECTED = new VoipCallError(VoipCallErrorEnum.LOCAL_CLEARING_NETWORK_DISCONNECTED);
	public static VoipCallError LOCAL_CLEARING_CONFIGURATION_CHANGE = new VoipCallError(VoipCallErrorEnum.LOCAL_CLEARING_CONFIGURATION_CHANGE);
	public static VoipCallError LOCAL_CLEARING_FEATURE_NOT_SUPPORTED = new VoipCallError(VoipCallErrorEnum.LOCAL_CLEARING_FEATURE_NOT_SUPPORTED);	
	public static VoipCallError USER_TEMPORARILY_UNAVAILABLE = new VoipCallError(VoipCallErrorEnum.USER_TEMPORARILY_UNAVAILABLE);
	
	private VoipCallErrorEnum mError;
	
	/**
	 * Stays 0 unless set through the three-argument constructor, so 0 cannot tell "no code given"
	 * apart from a real code of 0.
	 */
	private  int mErrorCode;
	
	/**
	 * Stays null unless set through the three-argument constructor.
	 */
	private String mReason;
	
	/**
	 * Leaves the code at 0 and the reason null. The category is stored as given, including null.
	 */
	public VoipCallError(VoipCallErrorEnum error){
		this.mError = error;
	}
	
	/**
	 * Stores all three values without checks. The code and reason are kept exactly as passed, with
	 * no mapping to the category.
	 */
	public VoipCallError(VoipCallErrorEnum error, int errorCode, String reason){
		this.mError = error;
		this.mErrorCode = errorCode;
		this.mReason = reason;
	}

	public VoipCallErrorEnum getError() {
		return mError;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getReason() {
		return mReason;
	}
	
	
	

}
