package com.jaltatia.clientplatform;

/**
 * Presence configuration for an Identity
 */
public class SIPPresenceConfiguration
{

	/**
	 * Only the three flags get initial values; the address, vendor class and IM address strings
	 * stay null until their setters are called.
	 */
	private boolean mPresenceEnabled;
	private String mServerAddress;
	private boolean mServerManagedPresenceListSubscriptionEnabled;
	private boolean mWatcherInfoSubscriptionEnabled;
	private String mVendorClass;
	private String mEnterpriseIMAddress;

	/**
	 * Package-private, so instances come from SIPIdentityConfiguration, which creates one per
	 * identity. Presence starts off, but both subscription flags start on. Enabling presence alone
	 * therefore turns on list and watcher-info subscriptions unless they are cleared first.
	 */
	SIPPresenceConfiguration()
	{
		mPresenceEnabled = false;
		mServerManagedPresenceListSubscriptionEnabled = true;
		mWatcherInfoSubscriptionEnabled = true;
	}

	/**
	 * Retrieves the flag indicating whether this SIP Identity wants to support
	 * Presence for this account.
	 * 
	 * @return boolean
	 */
	public boolean isPresenceEnabled()
	{
		return mPresenceEnabled;
	}

	/**
	 * Sets the flag indicating whether this SIP Identity wants to support
	 * Presence for this account.
	 * 
	 * @param enablePresence
	 */
	public void setPresenceEnabled(boolean enablePresence)
	{
		mPresenceEnabled = enablePresence;
	}

	/**
	 * Retrieves the server address to use for presence for this SIP Identity.
	 * 
	 * @return String SIP formatted address
	 */
	public String getServerAddress()
	{
		// Null until setServerAddress is called.
		return mServerAddress;
	}

	/**
	 * Sets the SIP server address to use for presence with this Identity.
	 * 
	 * @param serverURI
	 *            String containing server URI
	 */
	public void setServerAddress(String serverURI)
	{
		mServerAddress = serverURI;
	}

	/**
	 * Retrieves the flag indicating whether the SIP Server implements the
	 * rls-services server for the Identity.
	 * 
	 * @return boolean
	 */
	public boolean isServerManagedPresenceListSubscriptionEnabled()
	{
		return mServerManagedPresenceListSubscriptionEnabled;
	}

	/**
	 * Sets the flag indicating whether the SIP Server implements the
	 * rls-services server for the Identity.
	 * 
	 * @param flag
	 *            boolean to set
	 */
	public void setServerManagedPresenceListSubscriptionEnabled(boolean flag)
	{
		mServerManagedPresenceListSubscriptionEnabled = flag;
	}

	/**
	 * Retrieves the flag indicating whether the SIP Server supports watcher-info/winfo
	 * 
	 * @return boolean
	 */
	public boolean isWatcherInfoSubscriptionEnabled()
	{
		return mWatcherInfoSubscriptionEnabled;
	}

	/**
	 * Sets the flag indicating whether the SIP Server supports watcher-info/winfo
	 * 
	 * @param flag
	 *            boolean to set
	 */
	public void setWatcherInfoSubscriptionEnabled(boolean flag)
	{
		mWatcherInfoSubscriptionEnabled = flag;
	}

	/**
	 * Retrieves the Vendor-class
	 * 
	 * @return String
	 */
	public String getVendorClass()
	{
		return mVendorClass;
	}

	/**
	 * Sets the Vendor-class
	 * 
	 * @param vendorClass
	 *            String to set
	 */
	public void setVendorClass(String vendorClass)
	{
		mVendorClass = vendorClass;
	}

	/**
	 * Retrieves the Agent's IM address
	 * 
	 * @return String
	 */
	public String getEnterpriseIMAddress()
	{
		return mEnterpriseIMAddress;
	}

	/**
	 * Sets the Agent's IM address
	 * 
	 * @param enterpriseIMAddress
	 *            String to set
	 */
	public void setEnterpriseIMAddress(String enterpriseIMAddress)
	{
		this.mEnterpriseIMAddress = enterpriseIMAddress;
	}
}
