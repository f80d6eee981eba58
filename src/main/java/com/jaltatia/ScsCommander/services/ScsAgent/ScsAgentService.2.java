package com.jaltatia.ScsCommander.services.ScsAgent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import com.jaltatia.ScsCommander.DirectoryManager.DirectoryDeltasListener;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.MobileTwinningManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ApplicationKillableService;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ResponseTrackerOwner;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.SetCallFacilityNumberResponseTracker;
import java.util.ArrayList;

import org.acra.ErrorReporter;

/**
 * Agent service that forwards telephony, directory, location and account requests to the IM bot
 * chat session or the REST client. It also keeps the call facility the user selected and an
 * optional runtime override of it.
 */
public class ScsAgentService extends ApplicationKillableService implements
		MyBuddyTracker.MyBuddyTrackerOwner {

	private static ScsLog Log = new ScsLog(ScsAgentService.class);
	private String mUserName;
	private String mPassword;

	private ImBotChatSession mImBotChatSession;
	private RestClient mRestClient = null;
	private ScsUserContactInfoRetriever mUserContactInfoRetriever;
	/**
	 * Cleared whenever the agent parameters change, so stale IM info from earlier settings is
	 * never handed out.
	 */
	private ScsUserImInfo mLastGoodUserImInfo;

	/**
	 * When non-null this takes precedence over the facility stored in preferences; see
	 * getCallFacility().
	 */
	private ScsCallFacility mCallFacilityOverride = null;
	
	
	/**
	 * Tracks which server the agent currently targets: the user-entered one (PRIMARY) or the
	 * configured secondary one (SECONDARY).
	 */
	private enum ResiliencyStatus {
		PRIMARY,
		SECONDARY
	}
	
	
	public enum ChangePasswordMethod
	{
		PAUC_BASED,
		REST_BASED
	}

	public void onScsAgentParametersChanged()
	{
		Log.d("ScsCommander", "onScsAgentParametersChanged");
		
		// reset the last good user IM info
		mLastGoodUserImInfo = null;
	}
	
	
	/**
	 * Picks the next server and port to try after a failed result. With a secondary server
	 * configured, calls alternate PRIMARY -> SECONDARY -> PRIMARY. Without one, the agent stays on
	 * the user-entered server, and only the port changes, unless the user fixed a port in
	 * Settings.
	 */
	private void toggleServerForResiliency(ScsResult rc) {
		Log.d("ScsCommander", "toggleServerForResiliency : resiliency status is " + getResiliencyStatus().name());
		
		switch( getResiliencyStatus() )
		{
		case PRIMARY:

	    	Log.d("ScsCommander", "toggleServerForResiliency : result codes rc = " +  rc
	 				 + ", for server " + ScsAgentService.this.getServerName() + " this implies that there is a possibility that Primary Server [user entered server - " 
	 				+ ScsCommander.getInstance().getUserEnteredServerName() + " ] went down." 
	 				);
	 		
			// Read before the availability check and used only when
			// isSecondaryServerDetailsAvailable() is true.
			String secondaryServer = ScsCommander.getInstance().getSecondaryServerName();
			
			if(isSecondaryServerDetailsAvailable())
			{
    		Log.d("ScsCommander", "toggleServerForResiliency : This is a resilient client, thus, this time setting server name in ScsAgentService to secondary, : " 
   	    				+ secondaryServer	+ " internally it will be treated as xmppProxy" );
    		
    		// 9443 is used unless the user entered a port in Settings; that port always wins.
    		int serverPort= 9443;
    		
    		if ( ScsCommander.getInstance().isUserSpecifiedPortInSettings() )
    		{
    			// user selected port in Settings page.
    			serverPort = ScsCommander.getInstance().getUserEnteredPortFromSharedPreferences();
    			Log.d("ScsCommander", "toggleServerForResiliency :: use user specified port in settings : " + serverPort);
    		}
    		
    		ScsCommander.getInstance().setServerPort(serverPort);
    			    		
		    // Server name and port are set before the status flips, so status SECONDARY always
		    // comes with the secondary address.
		    ScsAgentService.this.setServerName(secondaryServer);
		    
		    // now, change the resiliency status to secondary
		    ScsAgentService.this.setResiliencyStatus(ResiliencyStatus.SECONDARY);
		    Log.d("ScsCommander", "toggleServerForResiliency : we have set the server name in ScsAgentService as - " + ScsAgentService.this.getServerName() + " so that we can try with secondary server." );
			}
			else
			{
    			Log.d("ScsCommander", "toggleServerForResiliency : This is a NOT resilient client, so we would have to try with same server [ " + ScsAgentService.this.getServerName() + " ] again.");
    			Log.w("ScsCommander", "toggleServerForResiliency :::  Don't have secondary server address, thus we will toggle port.");
    			// A port entered by the user is never toggled; the same server and port are
    			// retried.
    			if (! ScsCommander.getInstance().isUserSpecifiedPortInSettings())
    			{
    				// only toggle the port if there hasn't been a port entered by the user. 
    				ScsAgentService.this.togglePort();
    			}
    			// Even without a secondary server, the name is reset to the user-entered one, so
    			// the retry never targets a stale address.
    			ScsAgentService.this.setServerName(ScsCommander.getInstance().getUserEnteredServerName() );    			
    			ScsAgentService.this.setResiliencyStatus(ResiliencyStatus.PRIMARY);
    			break;
			} 				              		
            break;
		case SECONDARY :
    		// Whatever the result code, the SECONDARY case always falls back to the user-entered
    		// server and PRIMARY status.
    		Log.w("ScsCommander", "toggleServerForResiliency resiliency status is SECONDARY, we will NOT toggle the port to 8444, but try on default ports for windows and linux : ");
    		Log.d("ScsCommander", "toggleServerForResiliency :  result codes rc = " +  rc
    				 + ", for server " + ScsAgentService.this.getServerName() + " and secondary server name is " +
    				 ScsCommander.getInstance().getSecondaryServerName()
    				 + " thus set the server name in ScsAgentService back to " + ScsCommander.getInstance().getUserEnteredServerName());
    		// Same port rule as the PRIMARY branch: 9443 unless a user-entered port exists.
    		int serverPort= 9443;
    		if ( ScsCommander.getInstance().isUserSpecifiedPortInSettings() )
    		{
    			// user selected port in Settings page.
    			serverPort = ScsCommander.getInstance().getUserEnteredPortFromSharedPreferences();
    			Log.d("ScsCommander", "toggleServerForResiliency SECONDARY :: use user specified port in settings : " + serverPort);
    		}
    		
    		ScsCommander.getInstance().setServerPort(serverPort);
            ScsAgentService.this.setServerName(ScsCommander.getInstance().getUserEnteredServerName());
            ScsAgentService.this.setResiliencyStatus(ResiliencyStatus.PRIMARY);
            
			break;

		}
		
		Log.d("ScsCommander", "toggleServerForResiliency done : resiliency status became " +  getResiliencyStatus().name());
	}
	

	protected synchronized void onContactInfoResult(ScsResult result,
			ScsUserContactInfo userInfo) {
		// deprecated, no longer in use
		Log.w("ScsCommander", "onContactInfoResult IS DEPRECATED " + result);
		
	}

	/**
	 * Returns null until a contact info retriever exists.
	 */
	public ScsUserContactInfo getCachedUserContactInformation() {
		if (mUserContactInfoRetriever == null) {
			return null;
		}
		return mUserContactInfoRetriever.getUserContactInfo();
	}

	public ScsUserImInfo getCachedUserImInformation() {
		if (mLastGoodUserImInfo == null) {
			return null;
		}
		return mLastGoodUserImInfo; 
	}

	/**
	 * Like most requests below, this returns SCS_INVALID_STATE without sending anything while
	 * there is no IM bot chat session. Otherwise the session's result is returned.
	 */
	public ScsResult getDirectoryDeltas(ScsDirectoryType directoryType, int fromRevision, ScsResultListener listener, DirectoryDeltasListener deltasListener, int requestId)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.getDirectoryDeltas(directoryType, fromRevision, listener, deltasListener, requestId);
	}
	
	public ScsResult getPersonalDirectory(ScsResultListener listener, DirectoryDeltasListener deltasListener, int requestId)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.getPersonalDirectory(listener, deltasListener, requestId);
	}
	
	public ScsResult getCurrentDirectoryVersion(ScsDirectoryType directoryType, ScsResultListener listener, int requestId)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.getCurrentDirectoryVersion(directoryType, listener, requestId);
	}
	
		
	/**
	 * Replaces and announces only when the new override is non-null and its facility type differs
	 * from the current override. A null argument, or one with the same type but a different
	 * number, changes nothing. It always returns SCS_OK; use clearCallFacilityOverride() to remove
	 * an override.
	 */
	public ScsResult setCallFacilityOverride(ScsCallFacility callFacilityOverride) {

		if (callFacilityOverride != null  // new one is valid
			&&
				(mCallFacilityOverride == null
				||
				(callFacilityOverride.getCallFacility()  != mCallFacilityOverride.getCallFacility() )//  new one is different than old
				)
			)
		{
			mCallFacilityOverride = callFacilityOverride;
			announceCallFacilityChange(callFacilityOverride);
		}
		
		return ScsResult.SCS_OK;
	}

	public ScsResult clearCallFacilityOverride() {
		
		if (mCallFacilityOverride != null)
		{
			mCallFacilityOverride = null;
			// The override is already cleared, so this announces the user-selected facility from
			// preferences.
			announceCallFacilityChange( getCallFacility() );
		}
		
		return ScsResult.SCS_OK;
	}

	/**
	 * Writes the plain "callFacility" key. getUserSelectedCallFacility() reads a server-keyed
	 * entry first, and falls back to this key only when that entry is absent.
	 */
	public ScsResult setCallFacility(ScsCallFacility callFacility) {

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(ScsCommander.getInstance()
						.getApplicationContext());
		Editor editor = sharedPrefs.edit();

		String callFacilityString = callFacility.getCallFacility().toString();
		editor.putString("callFacility", callFacilityString);

		// commit() writes synchronously, so the preference is stored before
		// clearCallFacilityOverride() announces getCallFacility().
		editor.commit();
		Log.d("ScsCommander", "new call facility is " + callFacilityString);

		// If an override was set, listeners are told twice: once by the clear and once below.
		clearCallFacilityOverride(); // for sanity. If we are setting a call
										// facility directly, let's clear any
										// "override" that was set up before.
		announceCallFacilityChange( callFacility );

		return ScsResult.SCS_OK;
	}

	public ScsCallFacility getCallFacility() {
		
		if (mCallFacilityOverride != null)
		{
			return mCallFacilityOverride;
		}
		return getUserSelectedCallFacility();
	}

	public ScsCallFacility getUserSelectedCallFacility() {
		
		Context context = ScsCommander.getInstance()
				.getApplicationContext();
		
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// if there are no server-based preferences, keep on using the default ones. 
		String callFacilityString =   sharedPrefs.getString(ScsSharedPreferences.getServerKeyedPreferenceKey("callFacility"), null );
		if (callFacilityString == null  )
		{
			callFacilityString =  sharedPrefs.getString(
					"callFacility",
					ScsCallFacility.Facility.cell.toString() );
		}
		
		// For name_or_number the custom text comes from "callFacilityCustom"; when unset it is the
		// empty string.
		ScsCallFacility callFacility = new ScsCallFacility(callFacilityString);

		// special handling for "custom" string case.
		if (callFacility.getCallFacility() == ScsCallFacility.Facility.name_or_number)
		{
			// name_or_number
			callFacility.setNameOrNumber(sharedPrefs.getString("callFacilityCustom", ""));			
		}
		return callFacility;
	}

	/**
	 * Builds the facility from an Android phone type instead of from preferences; the custom name
	 * or number is filled in the same way as in getUserSelectedCallFacility().
	 */
	public ScsCallFacility getCallFacility(int androidPhoneType)
			throws Exception {
		ScsCallFacility callFacility = new ScsCallFacility(
				ScsCallFacility.Facility.fromAndroidPhoneType(androidPhoneType));
		// special handling for "custom" string case.
		if (callFacility.getCallFacility() == ScsCallFacility.Facility.name_or_number)
		{
			// name_or_number
			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(ScsCommander.getInstance()
							.getApplicationContext());
			String callFacilityNumber = sharedPrefs.getString(
					"callFacilityCustom", "");
			callFacility.setNameOrNumber(callFacilityNumber);			
		}
		return callFacility;
	}

	public String getCallFacilityString() {
		return ScsCommander.getInstance().getScsAgent().getCallFacility()
				.getCallFacilityAsString(getContext());
	}

	/**
	 * name_or_number values never go to the server; every other facility needs a chat session.
	 */
	public ScsResult setCallFacilityNumber(ScsCallFacility facility,
			String callFacilityNumber, ScsResultListener resultListener,
			int resultKey) {

		ScsResult result = ScsResult.SCS_INVALID_STATE;
		if (facility.getCallFacility() == ScsCallFacility.Facility.name_or_number) 
		{
			// a custom name or number is stored locally instead of on Core,
			// and the response is sent to the listener right away.

			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(ScsCommander.getInstance()
							.getApplicationContext());
			Editor editor = sharedPrefs.edit();
			editor.putString("callFacilityCustom",
					callFacilityNumber);

			editor.commit();

			// The owner's onExpired is empty because the response is sent at once below; the
			// listener is called before this method returns.
			ResponseTracker tracker = new SetCallFacilityNumberResponseTracker(
					new ResponseTrackerOwner() {

						public void onExpired(ResponseTracker tracker) {
						}
					}, getContext(), resultListener, resultKey, "");

			tracker.sendResponse(ScsResult.SCS_OK);
			result = ScsResult.SCS_OK;
		}
		else
		{
			if (mImBotChatSession == null) {
				return ScsResult.SCS_INVALID_STATE;
			}
			result = mImBotChatSession.setCallFacilityNumber(facility,callFacilityNumber, resultListener, resultKey);
		}		

		return result;
	}

	public ScsResult queryCallFacilityNumbers(ScsResultListener resultListener, int resultKey) {
		
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		
		return mImBotChatSession.queryCallFacilityNumbers(resultListener, resultKey);
	}

	public ScsResult queryFollowedUsers(ScsResultListener resultListener, int resultKey) {

		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}

		return mImBotChatSession.queryFollowedUsers(resultListener, resultKey);
	}

	public ScsResult testConnectivityWithQueryDomainInformation(
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.testConnectivityWithQueryDomainInformation(
				resultListener, resultKey);
	}

	public ScsResult queryDomainInformation(ScsResultListener resultListener,
			int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryDomainInformation(resultListener,
				resultKey);
	}

	public ScsResult queryServerInformation(ScsResultListener resultListener,
			int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryServerInformation(resultListener,
				resultKey);
	}

	public ScsResult testConnectivityWithQueryServerInformation(
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.testConnectivityWithQueryServerInformation(
				resultListener, resultKey);
	}

	public ScsResult queryEstablishedCalls(ScsResultListener resultListener,
			int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryEstablishedCalls(resultListener,
				resultKey);
	}

	public ScsResult transferCall(String callId, String destination,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.transferCall(callId, destination,
				resultListener, resultKey);
	}

	public ScsResult disconnectCall(String callId,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.disconnectCall(callId, resultListener,
				resultKey);
	}


	public ScsResult startCallRecording(String callId,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.startCallRecording(callId, resultListener, resultKey);
	}

	public ScsResult stopCallRecording(String callId,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.stopCallRecording(callId, resultListener, resultKey);
	}

	public ScsResult queryMobileTwinningNumber(
		 ScsResultListener resultListener, int resultKey)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryMobileTwinningNumber(resultListener, resultKey);
	}
	
	public ScsResult queryMobileTwinningAllowed(
			ScsResultListener resultListener, int resultKey)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryMobileTwinningAllowed(resultListener, resultKey);
	}
	
	public ScsResult queryTelephonyDndSetting(
			ScsResultListener resultListener, int resultKey)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryTelephonyDndSetting(resultListener, resultKey);
	}
	
	public ScsResult setTelephonyDndState(
			boolean dnd,
			ScsResultListener resultListener, int resultKey, MobileTwinningManager.TwinningActionSource source)
	{
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.setTelephonyDndState(dnd, resultListener, resultKey, source);
	}
    
    /**
     * Each method needs its own transport: PAUC_BASED needs the chat session, REST_BASED the REST
     * client. A missing transport gives SCS_INVALID_STATE.
     */
    public ScsResult changePassword(String oldPassword, String newPassword,
    		ChangePasswordMethod method,
    		ScsResultListener resultListener, int resultKey)
    {
    	ScsResult res = ScsResult.SCS_INVALID_STATE;;
    	
    	if ( method == ChangePasswordMethod.PAUC_BASED )
    	{
    		if (mImBotChatSession == null) {
    			return ScsResult.SCS_INVALID_STATE;
    		}
    		res = 	mImBotChatSession.changePassword(oldPassword, newPassword, resultListener, resultKey);
    	}
    	else if ( method == ChangePasswordMethod.REST_BASED )
    	{
    		if (mRestClient == null)
    		{
    			return ScsResult.SCS_INVALID_STATE;
    		}
    		res = mRestClient.changeUserPassword(oldPassword, newPassword, resultListener, resultKey);
    	}
    	else
    	{
    		// Reached only for a null method; this returns SCS_INTERNAL_ERROR.
    		Log.e("ScsCommander", "changePassword: invalid method : " + method);
    		return ScsResult.SCS_INTERNAL_ERROR;
    	}
    	return res;
    }
    
    public ScsResult queryPasswordComplexityRules(
    		ScsResultListener resultListener, int resultKey)
    {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryPasswordComplexityRules(resultListener, resultKey);		
    }

    public ScsResult addToRoster(String userId, ScsResultListener resultListener, int resultKey)
    {
    	if (mImBotChatSession == null)
    	{
    		return ScsResult.SCS_INVALID_STATE;
    	}
    	return mImBotChatSession.addToRoster(userId, resultListener, resultKey);
    }
    
    public ScsResult deleteFromRoster(String userId, ScsResultListener resultListener, int resultKey)
    {
    	if (mImBotChatSession == null)
    	{
    		return ScsResult.SCS_INVALID_STATE;
    	}
    	return mImBotChatSession.deleteFromRoster(userId, resultListener, resultKey);
    }
	public ScsResult handoffCall(String callId,
			ScsResultListener resultListener, int resultKey) {
		
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.handoffCall(callId, resultListener, resultKey);
	}

	public ScsResult setMobileTwinningNumber(
			boolean deactivate,
			String callFacility,
			ScsResultListener resultListener, int resultKey, MobileTwinningManager.TwinningActionSource source) {
		
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		
		
		return mImBotChatSession.setMobileTwinningNumber(deactivate, callFacility, resultListener, resultKey, source);
	}

	public ScsResult requestDeleteLocationInfo(ArrayList<String> userList,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.requestDeleteLocationInfo(userList, resultListener, resultKey);
	}

	public ScsResult requestStartLocationInfoUpdates(String userName,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.requestStartLocationInfoUpdates(userName, resultListener, resultKey);
	}

	public ScsResult requestStopLocationInfoUpdates(String userName,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.requestStopLocationInfoUpdates(userName, resultListener, resultKey);
	}

	public ScsResult sendLocationUpdate(ScsLocation location,
			boolean provideContactInfo,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.sendLocationUpdate(location, provideContactInfo, resultListener, resultKey);
	}

	public ScsResult queryLocation(String userId,
			ScsResultListener resultListener, int resultKey) {
		if (mImBotChatSession == null) {
			return ScsResult.SCS_INVALID_STATE;
		}
		return mImBotChatSession.queryLocation(userId, resultListener, resultKey);
	}

	public void setPassword(String password) {
        // Crash reports get a fixed mask, never the real password; the user name below is reported
        // as given.
        ErrorReporter.getInstance().putCustomData("UCCPassword", "**********");
		mPassword = password;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setUserName(String userName) {
		ErrorReporter.getInstance().putCustomData("UCCUserName", userName);
		mUserName = userName;
	}
	/**
	 * @return the userName
	 */
	public String getUserName() {
		return mUserName;
	}

}
