/*
 * Bundles the SIP and web conference URIs with a flag for advanced conference operations. The
 * package-private constructor fills both URIs with new URI objects and the flag with false.
 */
package com.jaltatia.clientplatform;

/**
 * Contains details relating to supported conference functionality.
 */
public class ConferenceDetails {
    URI     mSIPConferenceURI;
    URI     mWebConferenceURI;
    boolean mSupportsAdvancedConferenceOperations;

    ConferenceDetails() {
		mSIPConferenceURI = new URI();
		mWebConferenceURI = new URI();
		mSupportsAdvancedConferenceOperations = false;
	}

    /**
     * Stores the given references as passed, including null.
     */
    public ConferenceDetails(URI sipURI, URI webURI, boolean advancedOperations) {
    	mSIPConferenceURI = sipURI;
    	mWebConferenceURI = webURI;
    	mSupportsAdvancedConferenceOperations = advancedOperations;
	}

	public URI getSIPConferenceURI() {
    	return mSIPConferenceURI;
    }

    public URI getWebConferenceURI() {
    	return mWebConferenceURI;
    }

    public boolean doesSupportAdvancedConferenceOperations() {
    	return mSupportsAdvancedConferenceOperations;
    }
}
