/*
 * Holds engine-wide SIP settings: user agent strings, timeout and limit values, and feature flags.
 * init() gives each of them a starting value when the object is constructed. SIPSignalingEngine's
 * constructor passes an instance to nativeInit. Plain setters store whatever they receive without
 * checks; only the DSCP setter filters its input.
 */
package com.jaltatia.clientplatform;

public class SIPConfiguration {

	/**
	 * init() sets a fixed default name, but the instance id has no default and stays null until it
	 * is set.
	 */
	String mUserAgentName;
	String mUserAgentInstanceId;
	/**
	 * These timeouts and the forward limit below are plain ints with no range checks, so zero or
	 * negative values are stored as given.
	 */
	int mRegistrationTimeout;
	int mSubscriptionTimeout;
	int mPublishTimeout;
	int mLineReservationTimeout;
	int mSessionRefreshTimeout;
	int mMaxForwardLimit;
	int mFastResponseTimeout;
	int mTransferCompletionTimeout;
	/**
	 * Defaults to true; it is changed through selectCodecBasedOnCallerPreferences, which has no
	 * "set" prefix.
	 */
	boolean mSelectCodecBasedOnCallerPreferences;
	/**
	 * Has a getter but no setter, so it keeps the false assigned in init().
	 */
	boolean mReliableProvisionalResponsesEnabled;
	boolean mSIPSAndSRTPCouplingEnabled;
	boolean mEnableVideo;
	boolean mEnableAES256;
	boolean mEnableSRTCP;
	
	/**
	 * Differentiated Services code point for signaling; setQoSSignalingDSCP keeps it within 0-63,
	 * while init() writes it directly.
	 */
	int mDSCP;
	
	public SIPConfiguration() {
		init();
	}

	public String getUserAgentName() {
		return mUserAgentName;
	}

	public void setUserAgentName(String agentName) {
		mUserAgentName = agentName;
	}

	public String getUserAgentInstanceId() {
		return mUserAgentInstanceId;
	}

	public void setUserAgentInstanceId(String agentInstanceId) {
		mUserAgentInstanceId = agentInstanceId;
	}

	public int getRegistrationTimeout() {
		return mRegistrationTimeout;
	}

	public void setRegistrationTimeout(int mRegistrationTimeout) {
		this.mRegistrationTimeout = mRegistrationTimeout;
	}

	public int getSubscriptionTimeout() {
		return mSubscriptionTimeout;
	}

	public void setSubscriptionTimeout(int subscriptionTimeout) {
		mSubscriptionTimeout = subscriptionTimeout;
	}

	public int getPublishTimeout() {
		return mPublishTimeout;
	}

	public void setPublishTimeout(int publishTimeout) {
		mPublishTimeout = publishTimeout;
	}

	public int getLineReservationTimeout() {
		return mLineReservationTimeout;
	}

	public void setLineReservationTimeout(int mLineReservationTimeout) {
		this.mLineReservationTimeout = mLineReservationTimeout;
	}

	public int getSessionRefreshTimeout() {
		return mSessionRefreshTimeout;
	}

	public void setSessionRefreshTimeout(int sessionRefreshTimeout) {
		mSessionRefreshTimeout = sessionRefreshTimeout;
	}

	public int getMaxForwardLimit() {
		return mMaxForwardLimit;
	}

	public void setMaxForwardLimit(int maxForwardLimit) {
		mMaxForwardLimit = maxForwardLimit;
	}

	public int getQoSSignalingDSCP() {
		return mDSCP;
	}

	/**
	 * @param value
	 * @return true if value is 0-63
	 */
	public boolean setQoSSignalingDSCP(int value) {
		// A DSCP is a 6-bit field, so 63 is the largest allowed value. For example, 64 or -1 falls
		// through, returns false and leaves the previous value (24 by default) in place.
		if (value >= 0 && value <= 63) {
			mDSCP = value;
			return true;
		}
		return false;
	}

	public int getFastResponseTimeout() {
		return mFastResponseTimeout;
	}

	public void setFastResponseTimeout(int mFastResponseTimeout) {
		this.mFastResponseTimeout = mFastResponseTimeout;
	}

	public int getTransferCompletionTimeout() {
		return mTransferCompletionTimeout;
	}

	public void setTransferCompletionTimeout(int transferCompletionTimeout) {
		mTransferCompletionTimeout = transferCompletionTimeout;
	}

	public boolean getSelectCodecBasedOnCallerPreferences() {
		return mSelectCodecBasedOnCallerPreferences;
	}

	public void selectCodecBasedOnCallerPreferences(boolean value) {
		mSelectCodecBasedOnCallerPreferences = value;
	}

	public boolean getReliableProvisionalResponsesEnabled() {
		return mReliableProvisionalResponsesEnabled;
	}

	public boolean getSIPSAndSRTPCouplingEnabled() {
		return mSIPSAndSRTPCouplingEnabled;
	}

	public void setSIPSAndSRTPCouplingEnabled(boolean sIPSAndSRTPCouplingEnabled) {
		mSIPSAndSRTPCouplingEnabled = sIPSAndSRTPCouplingEnabled;
	}
	
	public boolean getEnableVideo() {
	    return mEnableVideo;
	}
	
	public void setEnableVideo(boolean enable) {
        this.mEnableVideo = enable;
    }
	
    public boolean getEnableAES256() {
        return mEnableAES256;
    }
    
    public void setEnableAES256(boolean enableAES256) {
        this.mEnableAES256 = enableAES256;
    }

    public boolean getEnableSRTCP() {
        return mEnableSRTCP;
    }
    
    public void setEnableSRTCP(boolean enableSRTCP) {
        this.mEnableSRTCP = enableSRTCP;
    }

	/**
	 * Called only from the constructor. Every field except the instance id gets its starting value
	 * here, so a new object is usable without any setter calls.
	 */
	private void init() {
		mUserAgentName = "Jaltatia Client Platform Core";
		mRegistrationTimeout = 3600;
		mSubscriptionTimeout = 3600;
		mPublishTimeout = 3600;
    	mLineReservationTimeout = 30;
		mSessionRefreshTimeout = 1800;
		mMaxForwardLimit = 70;
		mSelectCodecBasedOnCallerPreferences = true;
		mReliableProvisionalResponsesEnabled = false;
		mDSCP = 0x18; // DSCP value is 24 or in binary: 0001 1000
		mFastResponseTimeout = 5;
		mTransferCompletionTimeout = 185;
		mSIPSAndSRTPCouplingEnabled = true;
        mEnableVideo = false;
        mEnableAES256 = false;
        mEnableSRTCP = false;
	}
}
