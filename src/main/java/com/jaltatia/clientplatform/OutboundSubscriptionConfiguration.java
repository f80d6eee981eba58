package com.jaltatia.clientplatform;

/**
* This object is passed to the configureOutboundSubscriptions() method
* to configure the types of Outbound Subscriptions to be used.
*/
public class OutboundSubscriptionConfiguration
{
    /**
    * This is used to instruct all types of Outbound Subscriptions to be disabled
    * if set to true.  If set to false, then the other settings are considered
    * for enabling/disabling.
    */
    boolean mDisableAllSubscriptions = false;

    /**
    * This setting indicates if the Subscription to send to the CCS server
    * will be enabled.
    */
    boolean mEnableCCSProfile = true;
	
	/**
	* This setting indicates if Subscription to the REGISTRATION state
	* will be enabled.
	*/
	boolean mEnableRegistrationInfo = true;
	
	/**
	* This setting indicates if Subscription to the DIALOG state
	* will be enabled.
	*/
	boolean mEnableDialogInfo = true;
	
	/**
	* This setting indicates if Subscription to the FEATURE-STATUS state
	* will be enabled.
	*/
	boolean mEnableFeatureStatus = true;
	
	/**
	* This setting indicates if Subscription to the MessageSummary state
	* will be enabled.
	*/
	boolean mEnableMessageSummary = true;
	
	/**
	* This setting indicates if Subscription to the Call Count Elite state
	* will be enabled.
	*/
	boolean mEnableCCElite = true;
	
    /**
    * Used to enable or disable ALL Outbound Subscriptions.
    * 
    * If set to true, the other enable settings are ignored.
    * 
    * Default value is false.
    */
    public void disableAllSubscriptions(boolean disableAllSubscriptions)
    {
        // When true, this wins over every enable flag below. Those flags keep their values and
        // apply again once this is set back to false.
        this.mDisableAllSubscriptions = disableAllSubscriptions;
    }
	
    /**
    * Used to enable or disable the subscription to CCS server.
	*
	* Default value is true.
    */
	public void enableCCSProfile(boolean enableCCSProfile)
	{
		// Each setter changes only its own flag. Call order does not matter, and the last value
		// set is the one read.
		this.mEnableCCSProfile = enableCCSProfile;
	}
	
	/**
	* Used to enable or disable the subscription for the REGISTRATION
	* state.
	*
	* Default value is true.
	*/
	public void enableRegistrationInfo(boolean enableRegistrationInfo)
	{
		// The defaults enable every subscription type, so only the types to be turned off need a
		// call.
		this.mEnableRegistrationInfo = enableRegistrationInfo;
	}
	
	/**
	* Used to enable or disable the subscription for the DIALOG
	* state.
	*
	* Default value is true.
	*/
	public void enableDialogInfo(boolean enableDialogInfo)
	{
		// Flags are package-private and are read directly by code in this package; there are no
		// getters.
		this.mEnableDialogInfo = enableDialogInfo;
	}
	
	/**
	* Used to enable or disable the subscription for the FEATURE-STATUS
	* state.
	*
	* Default value is true.
	*/
	public void enableFeatureStatus(boolean enableFeatureStatus)
	{
		this.mEnableFeatureStatus = enableFeatureStatus;
	}
	
	/**
	* Used to enable or disable the subscription for the message summary
	* state.
	*
	* Default value is true.
	*/
	public void enableMessageSummary(boolean enableMessageSummary)
	{
		this.mEnableMessageSummary = enableMessageSummary;
	}
	
	/**
	* Used to enable or disable the subscription for the Call Count Elite
	* state.
	*
	* Default value is true.
	*/
	public void enableCCElite(boolean enableCCElite)
	{
		// Disabling one type has no effect while disableAllSubscriptions(true) is in force.
		this.mEnableCCElite = enableCCElite;
	}
}
