package com.jaltatia.ScsCommander.services.ScsAgent;

import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;

/**
 * An enumeration of all possible results from asynchronous calls made to ScsAgent. This list may grow
 * -- always add some "default" case to the code using ScsResult, but also try to handle all known
 * constants.
 */
public enum ScsResult {
	/**
	 * General OK return code. Successful calls should return this value.
	 */
	SCS_OK(R.string.SCS_OK),

	// Client Return Codes

	/**
	 * Caused by reasons independent of SCS, like invalid XMPP connection state
	 * preventing sending SCS messages to the SCS server. This is a
	 * client-side-only error code.
	 */
	SCS_SEND_MESSAGE_FAILED(R.string.SCS_SEND_MESSAGE_FAILED),

    /**
     * Caused by the phone not having any usable network access
     */
    SCS_NETWORK_UNAVAILABLE(R.string.SCS_NETWORK_UNAVAILABLE),

	/**
	 * Means that a message was sent in IQ (request-response) fashion and no
	 * response was received in reasonable time.
	 */
	SCS_REQUEST_TIMEOUT(R.string.SCS_REQUEST_TIMEOUT),

	/**
	 * Indicates failures to connect to the server or authentication failures.
	 * UI-level code should not differentiate between different reasons for XMPP
	 * connection failure, as the text displayed is the same -- "SCS server is
	 * unreachable".
	 */
	SCS_SERVER_UNREACHABLE(R.string.SCS_SERVER_NOT_REACHABLE),

	/**
	 * Indicates that the hostname for the configured server was not resolved.
	 */
	SCS_UNKNOWN_HOST(R.string.SCS_UNKNOWN_HOST),

    /**
     * Indicates a problem with the server's X.509 certificate
     */
    SCS_INVALID_CERTIFICATE(R.string.SCS_INVALID_CERTIFICATE),

	/**
	 * Client-side code tried to ask the server for something, but the XMPP
	 * connection to the server is not established.
	 */
	SCS_XMPP_NOT_CONNECTED(R.string.SCS_XMPP_NOT_CONNECTED),

    // SCS Response Codes

	/**
	 * This means that the command used in HTTP route is not known by the SCS.
	 */
	SCS_COMMAND_NOT_FOUND(R.string.operation_failed),

    /**
     * This means that one or more parameters in the request are either incorrect or unexpected
     */
    SCS_INVALID_PARAMS(R.string.operation_failed),

	/**
	 * The server does not support this functionality.
	 */
	SCS_NOT_IMPLEMENTED(R.string.operation_failed),

	/**
	 * The server does support this functionality but it is currently not
	 * available, so we can only retry later.
	 */
	SCS_NOT_AVAILABLE(R.string.operation_failed),

	/**
	 * This means that the request was correct but the SCS was not in the
	 * expected state.
	 */
	SCS_INVALID_STATE(R.string.operation_failed),

	/**
	 * This means that the SCS encountered a problem and failed to process the
	 * request.
	 */
	SCS_INTERNAL_ERROR(R.string.operation_failed),

	/**
	 * The http request was expired.
	 */
	SCS_EXPIRED(R.string.SCS_EXPIRED),

	/**
	 * The response received was invalid.
	 */
	SCS_INVALID_RESPONSE(R.string.SCS_INVALID_RESPONSE),

	/**
	 * This means that the request username is not known to the system.
	 */
	SCS_USER_NOT_FOUND(R.string.operation_failed),

	/**
	 * This means that the SCS server is not configured.
	 */
	SCS_SERVER_NOT_CONFIGURED(R.string.SCS_SERVER_NOT_CONFIGURED),

	/**
	 * This means that too many requests were made to the server within a
	 * time interval.
	 */
	SCS_TOO_MANY(R.string.operation_failed),

	/**
	 * Multiple choices were returned where a single one was expected.
	 */
	SCS_MULTIPLE_CHOICES(R.string.operation_failed),

	/**
	 * A generic HTTP response error.
	 */
	SCS_HTTP_RESPONSE_ERROR(R.string.operation_failed),

	/**
	 * The HTTP response from the SCS server could not be parsed.
	 */
    SCS_HTTP_PARSE_ERROR(R.string.operation_failed),

	/**
	 * This means that the requested entry cannot be found in the system.
	 */
    SCS_NOT_FOUND(R.string.operation_failed),

	/**
	 * An unknown error occurred.
	 */
    SCS_UNKNOWN_ERROR(R.string.operation_failed),

	/**
	 * This means that the the given credentials are invalid.
	 */
	SCS_UNAUTHORIZED(R.string.SCS_UNAUTHORIZED),

	/**
	 * Returned when someone tries to modify or delete a locked resource.
	 */
    SCS_IS_LOCKED(R.string.resource_locked),

    /**
     * Returned when making requests that require a license
     */
    SCS_NO_LICENSE(R.string.no_license),

    /**
     * Returned when the client application is not compatible with the server
     */
    SCS_CLIENT_INCOMPATIBLE(R.string.client_incompatible),

	/**
	 * The Call Facility Number is not set in SCS.
	 */
	SCS_CALL_FACILITY_NOT_SET(R.string.SCS_CALL_FACILITY_NOT_SET),

	/**
	 * The requested operation cannot be performed by the server due to the
	 * server being older than what the operation requires.
	 */
	SCS_SERVER_TOO_OLD(R.string.operation_failed),

	/**
	 * The resource that this request is trying to create already exists
	 */
	SCS_ALREADY_EXISTS(R.string.operation_failed),

	/**
	 * The server understood the request, but declined to fulfill it.
	 */
	SCS_DECLINED(R.string.operation_failed),

	/**
	 * The server has detected an infinite loop while processing the request. 
	 */
	SCS_LOOP_DETECTED(R.string.operation_failed),

	/**
	 * Returned when an asynchronous request has been received and accepted for
	 * processing.
	 */
	SCS_PENDING(R.string.operation_failed),

    /**
     * Returned when a telephony call is in progress and the call needs to be hung up first.
     */
    SCS_TELEPHONY_CALL_IN_PROGRESS(R.string.tel_call_in_progress),

    /**
     * Returned when the resource is already used by others.
     */
    SCS_WAITING_FOR_FREE_CHANNEL(R.string.operation_failed),

    /**
     * Returned when SCS is unable to contact dependent services
     */
    SCS_SERVICE_UNAVAILABLE(R.string.operation_failed),

    /**
     * Returned when the calling party cannot manipulate this resource because
     * it is not registered or active in the server
     */
    SCS_NOT_REGISTERED(R.string.operation_failed),

	/**
	 * Indicates that the user's password was reset.
	 */
	SCS_PASSWORD_WAS_RESET(R.string.password_was_reset),

    /**
     * Indicates that the JID is malformed and the room containing the JID cannot be created.
     */
    SCS_MUC_ROOM_CREATION_FAILED_JID_MALFORMED(R.string.muc_creation_failed_jid_malformed),

    /**
     * Indicates that the MUC room does not exist. It must exist before an operation can successfully
     * be performed with it.
     */
    SCS_MUC_ROOM_DOES_NOT_EXISTS(R.string.muc_room_does_not_exists),

    /**
     * Indicates that the room already exists and it cannot be created.
     */
    SCS_ROOM_CREATION_FAILED_ROOM_EXISTS(R.string.muc_creation_failed_room_already_exists),




    /**
     * Returned when a SSL error occurs.
     */
    SCS_SSL_ERROR(R.string.operation_failed),

	/**
	 * Returned when logs are attached to an e-mail.
	 */
	SCS_LOGS_ATTACHED_TO_EMAIL(R.string.send_email),


    /**
     * Host cannot be reached.
     */
    SCS_HOST_CONNECT_EXCEPTION(R.string.operation_failed),

    /**
     * No route to host could be found.
     */
    SCS_NO_ROUTE_TO_HOST_EXCEPTION(R.string.operation_failed),

    /**
     * Connection timeout occured.
     */
    SCS_CONNECT_TIMEOUT_EXCEPTION(R.string.operation_failed);

    /**
     * Android string resource id shown to the user. Many constants share
     * R.string.operation_failed, so the id alone does not identify the result.
     */
    private int mLocalizedScsResultResourceId;

    ScsResult(int localizedScsAgentResultResourceId) {
        mLocalizedScsResultResourceId = localizedScsAgentResultResourceId;
    }

	/*
	 * Loads the localized string for the resource id of this enum element.
	 * Returns null for SCS_OK.
	 */
    public String getLocalizedString() {
        String result;
        // Needs the ScsCommander application instance to exist. The lookup runs even for SCS_OK,
        // whose text is then thrown away.
        result = ScsCommander.getInstance().getResources().getString(mLocalizedScsResultResourceId);
        // We add a number to the localized message,
		// to make it traceable: the constant ordinal number (starting from 0 for SCS_OK).
        if (mLocalizedScsResultResourceId == R.string.operation_failed) {
            // The shared generic text cannot tell results apart, so the ordinal is appended.
            // SCS_COMMAND_NOT_FOUND is the ninth constant, so it shows as "<operation_failed text>
            // (8)". Inserting or reordering constants changes these numbers, so add new ones at
            // the end if the displayed codes must stay stable.
            result += " (" + ordinal() + ")";
        }

        // The comparison is by resource id, so any constant mapped to R.string.SCS_OK also yields
        // null. Callers must treat null as success and not display it.
        if (mLocalizedScsResultResourceId == R.string.SCS_OK) {
            return null;
        }

        return result;
    }
}
