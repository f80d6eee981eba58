package com.jaltatia.clientplatform;

/**
 * Reported through RegistrationException.getError(). UNDEFINED marks an outcome not yet known, not
 * a failure. GENERAL_ERROR is reported in place of any more specific error that follows from it.
 */
public enum RegistrationError
{
	/** The registration state is currently undefined (not yet known) */
	UNDEFINED,
	
	/** Authentication failed */
	AUTHENTICATION_ERROR,
	
	/** Could not determine basic connectivity params for a given domain */
	DOMAIN_ERROR,
	
	/** Could not connect to the first hop server */
	CONNECTION_ERROR,
	
	/** TLS certificate not matched by the server */
	SERVER_UNTRUSTED_ERROR,
	
	/** Invalid state was received */
	INVALID_STATE_ERROR,
	
	/** The server sent an error response */
	SERVER_ERROR,
	
	/** The server ended the registration */
	SERVER_ENDED_ERROR,
	
	/** There was an error refreshing the subscription */
	SUBSCRIPTION_ERROR,

    /** The maximum number of registrations was exceeded. */
    MAX_REGISTRATIONS_EXCEEDED_ERROR,

    /** The registration was redirected. */
    REDIRECTED_ERROR,

	/**
	 * This error takes precedence over any more specific error that may
	 * results from this general one.
	 **/
	GENERAL_ERROR
}
