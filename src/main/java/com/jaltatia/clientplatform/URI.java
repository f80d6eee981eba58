package com.jaltatia.clientplatform;

/**
 * Stores a Uri as a string internally to hold the data, and accessor methods
 * for parts of the URI.
 */
public class URI {
	
	String mURI = null;
	
	/**
	 * Leaves the URI null; getHandle, getScheme and getDomain then throw NullPointerException.
	 */
	public URI() {
		mURI = null;
	}
	
	public URI(String uri) {
		mURI = uri;
	}

	
	/**
	 * Sets the Uri.
	 * @param uri Uri to be set. 
	 */
	void setURI(String uri) {
		this.mURI = uri;
	}
	
	/**
	 * Returns a string representation of the Uri.
	 */
	@Override
	public String toString() {
		return mURI;
	}

	/**
	 * Returns a string that represents the 'handle' part of the URI, if
	 * available - e.g. for <sip:1234@pbx.example> the handle would be '1234'.
	 * In most cases this part of the URI will represent the extension/phone
	 * number.
	 * 
	 * Warning - this function has some limitations and may return incorrect
	 * results if the user part contains a colon character.
	 */
	public String getHandle() {
		int atPos = mURI.indexOf('@');
		String mUriHandle;
		// set URI to everything before @
		if (atPos > 0) {
			mUriHandle = mURI.substring(0, atPos);
		} else
			mUriHandle = mURI;
		// remove scheme if present
		if (mUriHandle != null) {
			int atColonPos = mUriHandle.indexOf(':');
			if (atColonPos > 0) {
				mUriHandle = mUriHandle.substring(atColonPos + 1);
			}
		}
		return mUriHandle;
	}

	/**
	 * Returns a string that represents the 'scheme' part of the URI, if
	 * available - e.g. for <sip:1234@pbx.example> the scheme would be 'sip'.
	 */
	public String getScheme() {
		int atColonPos = mURI.indexOf(':');
		if (atColonPos > 0) {
			return mURI.substring(0, atColonPos);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns a string that represents the 'domain' part of the URI, if
	 * available - e.g. for <sip:1234@pbx.example> the domain would be
	 * 'pbx.example'.
	 */
	public String getDomain() {
		// Returns null when there is no '@' or it is the first character; everything after the
		// first '@' is the domain.
		int atSymbolPos = mURI.indexOf('@');
		String domain = null;
		if (atSymbolPos > 0) {
			domain = mURI.substring(atSymbolPos + 1);
		}
		return domain;
	}

}
