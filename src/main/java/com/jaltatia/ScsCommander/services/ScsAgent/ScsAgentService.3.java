package com.jaltatia.ScsCommander.services.ScsAgent;

import com.jaltatia.ScsCommander.ConferenceManager.ConferenceActionSource;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.services.ApplicationKillableService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.acra.ErrorReporter;
import org.renratro.commons.paucparser.messages.complextypes.LogLevel;

/**
 * Front end for agent features. Each method forwards to the REST client, the IM bot chat session
 * or the roster manager, and reports a missing component as a status code or empty value instead
 * of throwing. The one exception is getRosterGroupMemberCount.
 */
public  class ScsAgentService
	extends	 		ApplicationKillableService
	implements 		MyBuddyTracker.MyBuddyTrackerOwner
{

	private DialPlanProvider			mDialPlanProvider;
	/**
	 * While this is null, voicemail, conference, call log, logging and find-user requests all
	 * return SCS_INVALID_STATE without side effects.
	 */
	private ImBotChatSession			mImBotChatSession;
	/**
	 * While this is null, roster reads fall back to empty results.
	 */
	private RosterManager				mRosterManager;
	private String						mServerName;
	private int							mServerPort;
	/**
	 * Null until a REST client is assigned. While it is null, every REST request returns
	 * SCS_INVALID_STATE.
	 */
	private RestClient					mRestClient = null;


	public void setServerName(String serverName)
	{
        // The server name is recorded in crash-report custom data before it is stored, so later
        // reports carry it. Null or empty values are recorded too.
        ErrorReporter.getInstance().putCustomData("UCCServerName", serverName);
		mServerName = serverName;
	}

	public String getServerName()
	{
		return mServerName;
	}

	public List<String> getLocalIpAddresses()
	{
		return getLocalIpAddresses(true);
	}

	public String getServerNameAndPortString()
	{
		// The fallback text is wrapped in double quotes, which marks it as a message rather than a
		// host name.
		String strNotSet = "\"" + getContext().getResources().getString(R.string.SCS_SERVER_NOT_CONFIGURED) + "\"";
		
		// Only the name is checked. If it is set and the port never was, the result ends in ":0",
		// for example "host:0".
		if (mServerName != null && mServerName.length() > 0)
			return	mServerName + ":" + mServerPort;
		else
			return strNotSet;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	REST API
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ScsResult getUserContactInformation(ScsResultListener callBack, int requestId)
	{
		if (mRestClient == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mRestClient.getUserContactInformation(callBack, requestId);
	}

	public ScsResult getUserImInformation(ScsResultListener callBack, int requestId, String timeZone)
	{
		if (mRestClient == null)
			return ScsResult.SCS_INVALID_STATE;

		return mRestClient.getUserImInformation(callBack, requestId, timeZone);
	}

	public ScsResult getUserVoipInformation(ScsResultListener callBack, int requestId)
	{
		if (mRestClient == null)
			return ScsResult.SCS_INVALID_STATE;

		return mRestClient.getUserVoipInformation(callBack, requestId);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	//	VOICEMAIL
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ScsResult getUserVoicemailMessages(VoicemailFolder.Type type, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.getUserVoicemailFolderStatus(callBack, requestId, type);
	}


	public ScsResult getUserVoicemailMessage(String messageId, VoicemailFolder.Type type, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.getUserVoicemailMessage(messageId, type, callBack, requestId);
	}

	public ScsResult markVoicemailAsRead(String messageId, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.markVoicemailAsRead(messageId, callBack, requestId);
	}

	public ScsResult markVoicemailAsUnread(String messageId, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.markVoicemailAsUnread(messageId, callBack, requestId);
	}

	public ScsResult unmuteAllConferenceParticipants(ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.unmuteAllConferenceParticipants(callBack, requestId, actionSource);
	}

	public ScsResult muteAllConferenceParticipants(ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.muteAllConferenceParticipants(callBack, requestId, actionSource);
	}

	public ScsResult getUserVoicemailFolders(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.getUserVoicemailFolders(callBack, requestId);
	}

	public ScsResult getVoicemailBeingDepositedStateInfo(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.getVoicemailBeingDepositedStateInfo(callBack, requestId);
	}

	public ScsResult moveVoicemailToFolder(String messageId, VoicemailFolder.Type fromFolder, ScsResultListener callBack, int requestId)	
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.moveVoicemailToFolder(messageId, fromFolder, callBack, requestId);
	}

	public ScsResult deleteVoicemail(String messageId, ScsResultListener callBack, int requestId)	
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.deleteVoicemail(messageId, callBack, requestId);
	}
	

	public ScsResult getUserContactInfo(ArrayList<String> alUserJids, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return mImBotChatSession.getUserContactInfo(alUserJids, callBack, requestId);
	}

	public ScsResult getUserVCard(String jid, ScsResultListener callBack, int requestId)
	{
	    // A missing roster manager gives SCS_NOT_AVAILABLE here, while a missing chat session or
	    // REST client elsewhere gives SCS_INVALID_STATE. Callers checking for one code will not
	    // see the other.
	    return	mRosterManager == null ? ScsResult.SCS_NOT_AVAILABLE :
	    		mRosterManager.getUserVCardAsync(jid, callBack, requestId);
	}
	
	public ScsResult setUserAvatar(String jid, byte[] imageBytes, ScsResultListener callBack, int requestId)
	{
		return	mRosterManager == null ? ScsResult.SCS_NOT_AVAILABLE :
				mRosterManager.setUserAvatarAsync(jid, imageBytes, callBack, requestId);
	}


	public ContactDescriptor getRosterEntryCopy(String jid) {
		// Returns null both when no roster manager exists and whenever the manager itself returns
		// null, so null alone does not show which case occurred.
		return mRosterManager == null ? null : mRosterManager.getRosterEntryCopy(jid);
	}

	public boolean createRosterEntry(String jid, String alias, String[] rosterGroups) {
		// false can mean either that no roster manager exists or that the manager refused the
		// entry.
		return mRosterManager == null ? false : mRosterManager.createRosterEntry(jid, alias, rosterGroups);
	}

	public boolean removeRosterEntry(String jid) {
		return mRosterManager == null ? false : mRosterManager.removeRosterEntry(jid);
	}

	public ScsResult getRosterCopy(List<ContactDescriptor> list) {
		return mRosterManager == null ? ScsResult.SCS_NOT_AVAILABLE : mRosterManager.getRosterCopy(list);
	}

	public int getRosterGroupCount() {
		return mRosterManager == null ? 0 : mRosterManager.getGroupCount();
	}

	public Set<String> getRosterGroupNames() {
		// The empty set from Collections is immutable, so callers must not add to the returned set
		// when no roster exists.
		return mRosterManager == null ? Collections.<String>emptySet() : mRosterManager.getGroupNames();
	}

	/**
	 * This is the only roster accessor that throws when the roster manager is absent. The others
	 * return SCS_NOT_AVAILABLE, false, 0, an empty collection, "" or null instead.
	 */
	public int getRosterGroupMemberCount(String groupName, boolean bForceUpdate) throws  Exception {
		if (mRosterManager == null)
			throw new Exception("Roster is null");
		return mRosterManager.getGroupMemberCount(groupName, bForceUpdate);
	}

	public List<String> getUsersByRosterGroupName(String groupName) {
		// The empty list returned without a roster manager is immutable.
		return mRosterManager == null ? Collections.<String>emptyList() : mRosterManager.getUsersByGroupName(groupName);
	}

	public String getRosterDisplayNameFromJid(String jid) {
		// An empty string stands for "no roster". The true flag is passed through to
		// getDisplayName unchanged.
		return mRosterManager == null ? "" : mRosterManager.getDisplayName(jid, true);
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	//	CONFERENCE - INVITE
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public ScsResult	inviteToConferenceBridge(String userName, boolean resolve, ScsResultListener callBack, int requestId, ConferenceActionSource actionSource,
													int subCommandId, int conferenceParticipantType)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		
		// The dial plan transform runs only when it is requested and a provider exists. Otherwise
		// the name goes to the bridge unchanged. The session check comes first, so no transform is
		// done for a call that would fail.
		if (resolve && mDialPlanProvider != null)
			userName = mDialPlanProvider.transform(userName);
		
		return	mImBotChatSession.inviteToConferenceBridge(userName, callBack, requestId, actionSource, subCommandId, conferenceParticipantType);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	CONFERENCE - MISC
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ScsResult	stopRecordingCall(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return mImBotChatSession.stopRecordingCall(callBack, requestId);
	}
	
	public ScsResult	startRecordingCall(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.startRecordingCall(callBack, requestId);
	}
	
	public ScsResult	unfollowUser(String userId, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.unfollowUser(userId, callBack, requestId);
	}
	
	public ScsResult	followUser(String userId, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.followUser(userId, callBack, requestId);
	}
	
	public ScsResult	unlockConferenceBridge(ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.unlockConferenceBridge(callBack, requestId, actionSource);
	}
	
	public ScsResult	lockConferenceBridge(ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.lockConferenceBridge(callBack, requestId, actionSource);
	}
	
	public ScsResult	disconnectConferenceParticipant(String userName, ScsResultListener callBack, int requestId, ConferenceActionSource actionSource,
											int subCommandId, int conferenceParticipantType)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.disconnectConferenceParticipant(userName, callBack, requestId, actionSource,
																		subCommandId, conferenceParticipantType);
	}
	
	public ScsResult	unmuteConferenceParticipant(String userName, ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.unmuteConferenceParticipant(userName, callBack, requestId, actionSource);
	}
	
	public ScsResult	muteConferenceParticipant(String userName, ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.muteConferenceParticipant(userName, callBack, requestId, actionSource);
	}
	
	public ScsResult	listConferenceParticipants(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.listConferenceParticipants(callBack, requestId);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	CONFERENCE - CALLING CONFERENCE
	///////////////////////////////////////////////////////////////////////////////////////////////

    public ScsResult    callConferenceBridge(ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
    {
        // Uses the service's default facility from getCallFacility(). The overload below lets the
        // caller choose one.
        if (mImBotChatSession == null)
            return ScsResult.SCS_INVALID_STATE;
        else
            return  mImBotChatSession.callConferenceBridge(getCallFacility(), callBack, requestId, actionSource);
    }

	public ScsResult	callConferenceBridge(ScsCallFacility callFacility, ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.callConferenceBridge(callFacility, callBack, requestId, actionSource);
	}
	
	public ScsResult	callConferenceBridge(String userName, boolean resolve, ScsResultListener callBack, int requestId, ConferenceActionSource actionSource)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

        // Without a dial plan provider, resolve has no effect and the raw userName becomes the
        // call target.
        if (resolve && mDialPlanProvider != null)
            userName = mDialPlanProvider.transform(userName);

         // Wraps the possibly transformed name in a name_or_number facility, so this overload
         // never uses getCallFacility().
         ScsCallFacility	callFacility = new ScsCallFacility(ScsCallFacility.Facility.name_or_number);

        callFacility.setNameOrNumber(userName);
		
		return	mImBotChatSession.callConferenceBridge(callFacility, callBack, requestId, actionSource);
	}

	

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	CALL FEATURES
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ScsResult	listenInOnVoicemail(String userId, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.listenInOnVoicemail(userId, getCallFacility(), callBack, requestId);
	}
	
	public ScsResult	pickupCall(String userId, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;
		else
			return	mImBotChatSession.pickupCall(userId, getCallFacility(), callBack, requestId);
	}
	
	public ScsResult	getMissedCalls(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.getMissedCalls(callBack, requestId);
	}
	

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	LOGGING
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ScsResult	logOnServer(ArrayList<String> alLogs, LogLevel.LogLevelEnum logLevel, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.logOnServer(alLogs, logLevel, callBack, requestId);
	}
	

	///////////////////////////////////////////////////////////////////////////////////////////////
	//	CALL LOG
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	public ScsResult	getInboundCalls(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.getInboundCalls(callBack, requestId);
	}

	public ScsResult	getOutboundCalls(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		// Outbound maps to the session's getOutgoingCalls. The naming differs but this is the same
		// request.
		return	mImBotChatSession.getOutgoingCalls(callBack, requestId);
	}

	public ScsResult	getCallLogs(ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.getCallLogs(callBack, requestId);
	}

	
	public ScsResult	clearMissedCallLogs(ScsResultListener callBack, ArrayList<CallLogEntry> alAdditionalLogEntriesToRemove, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		// alAdditionalLogEntriesToRemove is forwarded as given. This layer neither checks nor
		// copies it.
		return	mImBotChatSession.clearMissedCallLogs(callBack, alAdditionalLogEntriesToRemove, requestId);
	}

	public ScsResult	clearInboundCallLogs(ScsResultListener callBack, ArrayList<CallLogEntry> alAdditionalLogEntriesToRemove, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.clearInboundCallLogs(callBack, alAdditionalLogEntriesToRemove, requestId);
	}

	public ScsResult	clearOutboundCallLogs(ScsResultListener callBack, ArrayList<CallLogEntry> alAdditionalLogEntriesToRemove, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.clearOutboundCallLogs(callBack, alAdditionalLogEntriesToRemove, requestId);
	}
	
	public ScsResult	clearCallLogs(ScsResultListener callBack, ArrayList<CallLogEntry> alAdditionalLogEntriesToRemove, CallLogEntry.CallLogEntryType callLogEntryType,
		int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.clearCallLogs(callBack, alAdditionalLogEntriesToRemove, callLogEntryType, requestId);
	}

	
	///////////////////////////////////////////////////////////////////////////////////////////////
	//	FIND USER
	///////////////////////////////////////////////////////////////////////////////////////////////

	public ScsResult findUser(String searchString, ScsResultListener callBack, int requestId)
	{
		if (mImBotChatSession == null)
			return ScsResult.SCS_INVALID_STATE;

		return	mImBotChatSession.findUser(searchString, callBack, requestId);
	}
	

	
	///////////////////////////////////////////////////////////////////////////////
	//	SCS-COMMANDER COMMANDS UTILITY METHODS
	///////////////////////////////////////////////////////////////////////////////
	
	public ScsCommandInstance getCommand(String commandLine)
	{
		// StringTokenizer splits on its default whitespace set, so runs of spaces, tabs or
		// newlines collapse: "cmd  a\tb" gives the tokens "cmd", "a", "b". A null commandLine
		// throws NullPointerException here instead of returning null.
		StringTokenizer tokenizer = new StringTokenizer(commandLine);
		
		// An empty or whitespace-only line has no tokens. Returning here keeps alParams.get(0)
		// below from failing on an empty list.
		if (tokenizer.countTokens() <= 0)
			return null;
			
		ArrayList<String> alParams = new ArrayList<String> ();
			
		while (tokenizer.hasMoreElements())
			alParams.add(tokenizer.nextToken());

		// The first token is the command name. The full list, name included at index 0, is what
		// validateParams and the command instance receive.
		ScsCommand scsCommand = ScsCommandDictionary.getCommand(alParams.get(0));
		
		if (scsCommand == null)
			return null;
			
		if (!scsCommand.validateParams(alParams))
			return null;

		return new ScsCommandInstance (scsCommand, alParams);
	}
	
	public ScsResult isValidCommand (String commandLine)
	{
		// Same parsing as getCommand, but each failure maps to a distinct status: no tokens gives
		// SCS_INVALID_PARAMS, an unknown name gives SCS_COMMAND_NOT_FOUND, and failed validation
		// gives SCS_INVALID_PARAMS.
		StringTokenizer tokenizer = new StringTokenizer(commandLine);
		
		if (tokenizer.countTokens() <= 0)
			return ScsResult.SCS_INVALID_PARAMS;
		
		ArrayList<String> alParams = new ArrayList<String> ();
		
		while (tokenizer.hasMoreElements())
			alParams.add(tokenizer.nextToken());
		
		ScsCommand scsCommand = ScsCommandDictionary.getCommand(alParams.get(0));
		
		if (scsCommand == null)
			return ScsResult.SCS_COMMAND_NOT_FOUND;
		
		if (!scsCommand.validateParams(alParams))
			return ScsResult.SCS_INVALID_PARAMS;
		
		return ScsResult.SCS_OK;
	}
	
	
	public ScsResult executeCommand(ScsCommandInstance commandInstance, ScsResultListener scsResultListener, int requestId)
	{
		// The service passes itself, so the command runs against this instance's session and
		// roster state.
		return	commandInstance.executeCommand(this, scsResultListener, requestId);
	}
	
	
	public ScsResult executeCommand (String commandLine, ScsResultListener scsResultListener, int requestId)
	{
		// Parses and validates on every call, so a caller that already holds an ScsCommandInstance
		// from getCommand can use the other overload to skip this work.
		StringTokenizer tokenizer = new StringTokenizer (commandLine);
		
		if (tokenizer.countTokens() <= 0)
			return ScsResult.SCS_INVALID_PARAMS;
		
		ArrayList<String> alParams = new ArrayList<String>();
		
		while (tokenizer.hasMoreElements())
			alParams.add(tokenizer.nextToken());
		
		ScsCommand scsCommand = ScsCommandDictionary.getCommand(alParams.get(0));
		
		if (scsCommand == null)
			return ScsResult.SCS_COMMAND_NOT_FOUND;
		
		if (!scsCommand.validateParams(alParams))
			return ScsResult.SCS_COMMAND_NOT_FOUND;
		
		// The validated token list, including the command name, is handed to the command along
		// with this service.
		return scsCommand.executeCommand(this, scsResultListener, requestId, alParams);
	}

}
