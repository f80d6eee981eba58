/*
 * Describes the outcome of a VoIP registration: an error category plus, when known, a numeric code
 * and a reason text. Shared static instances cover common outcomes that carry only a category. The
 * class offers getters but no setters.
 */
package com.jaltatia.ScsCommander.voip;

public class VoipRegistrationError {

	public enum VoipErrorEnum {
		UNDEFINED, AUTHENTICATION_ERROR, DOMAIN_ERROR, CONNECTION_ERROR, INVALID_STATE_ERROR, SERVER_ERROR, SERVER_ENDED_ERROR, SUBSCRIPTION_ERROR, GENERAL_ERROR, INTERNAL_ERROR, LICENSE_ERROR, NOT_IMPLEMENTED_ERROR,
		SIP_SETTINGS_RETRIEVAL_ERROR, MAX_REGISTRATIONS_EXCEEDED_ERROR, REDIRECTED_ERROR, SERVER_UNTRUSTED_ERROR,
		NO_ERROR
	};

	public static final int ERROR_CODE_401 = 401;
	public static final int ERROR_CODE_403 = 403;
	public static final int ERROR_CODE_666 = 666;

	/**
	 * These shared instances are built with the one-argument constructor, so their code is 0 and
	 * their reason is null.
	 */
	public static VoipRegistrationError NO_ERROR =
		new VoipRegistrationError(VoipErrorEnum.NO_ERROR);

	public static VoipRegistrationError INTERNAL_ERROR =
		new VoipRegistrationError(VoipErrorEnum.INTERNAL_ERROR);
	
	public static VoipRegistrationError LICENSE_ERROR =
		new VoipRegistrationError(VoipErrorEnum.LICENSE_ERROR);
	
	public static VoipRegistrationError NOT_IMPLEMENTED_ERROR =
		new VoipRegistrationError(VoipErrorEnum.NOT_IMPLEMENTED_ERROR);
	
	public static VoipRegistrationError SIP_SETTINGS_RETRIEVAL_ERROR =
		new VoipRegistrationError(VoipErrorEnum.SIP_SETTINGS_RETRIEVAL_ERROR);
	
	/**
	 * Leaves the error code at 0 and the reason at null.
	 */
	public VoipRegistrationError(VoipErrorEnum error) {
		this.mError = error;
	}

	public VoipRegistrationError(VoipErrorEnum error, int errorCode,
			String reason) {
		this.mError = error;
		this.mErrorCode = errorCode;
		this.mReason = reason;
	}

	public VoipErrorEnum getError() {
		return mError;
	}

	/**
	 * Returns 0 for errors built with the one-argument constructor.
	 */
	public int getErrorCode() {
		return mErrorCode;
	}

	public String getReason() {
		return mReason;
	}

	private VoipErrorEnum mError;
	private int mErrorCode;
	private String mReason;

}
