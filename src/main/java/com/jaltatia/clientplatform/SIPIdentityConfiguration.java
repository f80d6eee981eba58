/*
 * Collects the settings for one SIP account: credentials, display details, alternate network data
 * and security policies, plus nested outbound-subscription and presence configurations.
 * SIPSignalingEngine.createIdentity reads the native media engine handle from it. It then passes
 * the whole object, with a ConnectionPolicy, to native code that builds the Identity.
 */
package com.jaltatia.clientplatform;

public class SIPIdentityConfiguration
{
	String mUserId;
	String mDomain;
	/**
	 * The password and the HA1 value have setters but no getters, so Java callers can supply them
	 * but cannot read them back.
	 */
	String mPassword;
	String mHA1Calculation;
	String mDisplayName;
	String mLanguage;
	String mAlternateNetwork;
	String mAlternateAOR;
	boolean mIndicateMobility;
	SecurityPolicy mSignalingSecurity;
	SecurityPolicy mMediaSecurity;
	OutboundSubscriptionConfiguration mOutboundSubscriptionConfig;
	/**
	 * Has no setter; callers change presence settings by editing the object that
	 * getPresenceConfiguration returns.
	 */
	SIPPresenceConfiguration mPresenceConfiguration;
	long mNativeMediaEngine;

	/**
	 * Both security policies start at BEST_EFFORT_SECURITY. The media engine handle starts at
	 * zero, and createIdentity passes that zero on when no handle is set.
	 */
	public SIPIdentityConfiguration()
	{
		mOutboundSubscriptionConfig = new OutboundSubscriptionConfiguration();
		mSignalingSecurity = SecurityPolicy.BEST_EFFORT_SECURITY;
		mMediaSecurity = SecurityPolicy.BEST_EFFORT_SECURITY;
		mPresenceConfiguration = new SIPPresenceConfiguration(); 
		mNativeMediaEngine = 0L;
	}

	public String getUserId()
	{
		return mUserId;
	}

	public void setUserId(String userId)
	{
		mUserId = userId;
	}

	public String getDomain()
	{
		return mDomain;
	}

	public void setDomain(String domain)
	{
		mDomain = domain;
	}

	public void setPassword(String password)
	{
		mPassword = password;
	}

	public void setHA1Calculation(String ha1Calculation)
	{
		mHA1Calculation = ha1Calculation;
	}

	public SecurityPolicy getEndToEndSignalingSecurity()
	{
		return mSignalingSecurity;
	}

	public void setEndToEndSignalingSecurity(SecurityPolicy value)
	{
		mSignalingSecurity = value;
	}

	public SecurityPolicy getMediaSecurity()
	{
		return mMediaSecurity;
	}
	
	public void setMediaSecurity(SecurityPolicy value)
	{
		mMediaSecurity = value;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}

	public void setDisplayName(String value)
	{
		mDisplayName = value;
	}

	public String getLanguage()
	{
		return mLanguage;
	}

	public void setLanguage(String value)
	{
		mLanguage = value;
	}

	public OutboundSubscriptionConfiguration getOutboundSubscriptionConfig()
	{
		return mOutboundSubscriptionConfig;
	}

	/**
	 * Replaces the nested object created by the constructor; there is no null check, so null is
	 * stored as given.
	 */
	public void setOutboundSubscriptionConfig(OutboundSubscriptionConfiguration value)
	{
		mOutboundSubscriptionConfig = value;
	}

	public String getAlternateNetwork()
	{
		return mAlternateNetwork;
	}

	public void setAlternateNetwork(String value)
	{
		mAlternateNetwork = value;
	}

	public String getAlternateAOR()
	{
		return mAlternateAOR;
	}

	public void setAlternateAOR(String value)
	{
		mAlternateAOR = value;
	}

	public boolean indicatesMobility()
	{
		return mIndicateMobility;
	}

	public void setIndicateMobility(boolean value)
	{
		mIndicateMobility = value;
	}

	public SIPPresenceConfiguration getPresenceConfiguration()
	{
		return mPresenceConfiguration;
	}

    public long getNativeMediaEngine() {
        return mNativeMediaEngine;
    }

    public void setNativeMediaEngine(long nativeMediaEngine) {
        this.mNativeMediaEngine = nativeMediaEngine;
    }
}
