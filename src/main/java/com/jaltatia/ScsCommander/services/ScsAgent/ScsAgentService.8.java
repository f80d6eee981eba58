package com.jaltatia.ScsCommander.services.ScsAgent;
import android.os.Binder;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.DirectoryManager.DirectoryDeltasListener;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.LocalPresenceManager.LocalPresenceManager;
import com.jaltatia.ScsCommander.MobileTwinningManager;
import com.jaltatia.ScsCommander.im.ChatParticipant;
import com.jaltatia.ScsCommander.services.ApplicationKillableService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The service half of the binder pairing: LocalBinder forwards each call here, and a few state
 * fields below are read by the binder directly.
 */
public class ScsAgentService extends ApplicationKillableService implements MyBuddyTracker.MyBuddyTrackerOwner
{
	/**
	 * Private, so binder callers cannot name this type; getResiliencyStatus in LocalBinder hands
	 * out the constant's name as a String instead.
	 */
	private enum ResiliencyStatus
	{
		PRIMARY,
		SECONDARY
	}
	
	/**
	 * The constants' declaration order fixes their ordinals, so any code that compares ordinals or
	 * walks values() depends on this order.
	 */
	private enum ConnectionState
	{
		IDLE,
		WAIT_FOR_RECONNECT,
		WAIT_FOR_NETWORK,
		DISCONNECT_REQUESTED,
		IM_INFO_IN_PROGRESS,
		XMPP_CONNECTION_IN_PROGRESS,
		XMPP_CONNECTION_ESTABLISHED,
		XMPP_CONNECTION_WAITING_FOR_MYBUDDY,
		CONNECTED_OPERATIONAL_STATE,
	};

	
	/**
	 * Starts false and stays false until something sets it; hasServerInstanceIdChanged returns it
	 * as is.
	 */
	private boolean mbServerInstanceIdChanged;
	/**
	 * Null until server information has been stored, so getCachedServerInformation can return null
	 * and callers must handle that.
	 */
	private ServerInformation mServerInformation = null;
	
	/**
	 * Static nested, so it can be created without a service instance.
	 */
	public static class ConnectionSetupTimeoutException extends Exception
	{
		/**
		 * Exception implements Serializable; a fixed value keeps the serialized form stable when
		 * this class changes.
		 */
		private static final long serialVersionUID = 11445345670L;

		/**
		 * Package-private, so only code in this package can raise this exception.
		 */
		ConnectionSetupTimeoutException(String message)
		{
			super(message);
		}
	}

	/**
	 * Non-static inner class: every method forwards to the enclosing ScsAgentService, so a held
	 * LocalBinder keeps that service instance reachable. These are plain Java methods, not
	 * marshalled transactions, so each call runs synchronously on the caller's thread, and results
	 * and exceptions reach the caller unchanged.
	 */
	public class LocalBinder extends Binder 
	{
		// Call related
		public ScsResult clearCallLogs(ScsResultListener listener, ArrayList<CallLogEntry> freeFormEntries, CallLogEntry.CallLogEntryType type, int requestId)
		{
			return ScsAgentService.this.clearCallLogs(listener, freeFormEntries, type, requestId);
		}
		
		public ScsResult pickupCall(String callId, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.pickupCall(callId, listener, requestId);
		}
		public ScsResult listenInOnVoicemail(String messageId, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.listenInOnVoicemail(messageId, listener, requestId);
		}
		public void announceChatState(String recipient, ChatState newState)
		{
			ScsAgentService.this.announceChatState(recipient, newState);
		}
		public void announceExternalCallEstablished(ExternalCallData externalCallData)
		{
			ScsAgentService.this.announceExternalCallEstablished(externalCallData);
		}
		public void announceExternalCallDisconnected(ExternalCallData externalCallData)
		{
			ScsAgentService.this.announceExternalCallDisconnected(externalCallData);
		}
		public void announceUserActionResponsePending()
		{
			ScsAgentService.this.announceUserActionResponsePending();
		}
		public void announceNoUserActionResponsePending()
		{
			ScsAgentService.this.announceNoUserActionResponsePending();
		}
		/**
		 * Invite me (and others) to the conference
		 * @param listener
		 * @param requestId
		 * @param conferenceActionSource
		 * @return
		 */
		public ScsResult callConferenceBridge(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource) 
		{
			return ScsAgentService.this.callConferenceBridge(listener, requestId, conferenceActionSource);
		}
		/**
		 * Call the conference bridge
		 * @param callFacility - Call facility to be used for calling the bridge. Can be null - if null user preference is used
		 * @param listener
		 * @param requestId
		 * @param conferenceActionSource
		 * @return
		 */
		public ScsResult callConferenceBridge(ScsCallFacility callFacility, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource) 
		{
			return ScsAgentService.this.callConferenceBridge(callFacility, listener, requestId, conferenceActionSource);
		}
		/**
		 * Call the conference bridge with pin
		 * @param bridgeId
		 * @param bShouldSaveBridgeId
		 * @param listener
		 * @param requestId
		 * @param conferenceActionSource
		 * @return
		 */
		public ScsResult callConferenceBridge(String bridgeId, boolean bShouldSaveBridgeId, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.callConferenceBridge(bridgeId, bShouldSaveBridgeId, listener, requestId, conferenceActionSource);
		}
		/**
		 * Invite participants to the conference
		 * @param uri
		 * @param isPSTNParty
		 * @param listener
		 * @param requestId
		 * @param conferenceActionSource
		 * @return
		 */
		public ScsResult inviteToConferenceBridge(String uri, boolean isPSTNParty, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource, int retryCount, int retryTimer)
		{
			// retryCount and retryTimer are passed through unchecked; any range rules are applied
			// by the service.
			return ScsAgentService.this.inviteToConferenceBridge(uri, isPSTNParty, listener, requestId, conferenceActionSource, retryCount, retryTimer);
		}
		public ScsCallFacility getCallFacility()
		{
			return ScsAgentService.this.getCallFacility();
		}
		/**
		 * The checked Exception from the service propagates unchanged, so callers must catch or
		 * declare it.
		 */
		public ScsCallFacility getCallFacility(int callId) throws Exception
		{
			return ScsAgentService.this.getCallFacility(callId);
		}		
		public ScsCallFacility getUserSelectedCallFacility()
		{
			return ScsAgentService.this.getUserSelectedCallFacility();
		}
		public ScsResult setCallFacility(ScsCallFacility facility)
		{
			return ScsAgentService.this.setCallFacility(facility);
		}
		public ScsResult setCallFacilityOverride(ScsCallFacility facility)
		{
			return ScsAgentService.this.setCallFacilityOverride(facility);
		}
		public ScsResult clearCallFacilityOverride()
		{
			return ScsAgentService.this.clearCallFacilityOverride();
		}
		/**
		 * Returns Object rather than ScsResult; the value is not narrowed here, so callers must
		 * check its runtime type.
		 */
		public Object queryCallFacilityNumbers(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.queryCallFacilityNumbers(listener, requestId);
		}
		public ScsResult setCallFacilityNumber(ScsCallFacility callFacility, String phoneNumber, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.setCallFacilityNumber(callFacility, phoneNumber, listener, requestId);
		}
		public String getCallFacilityString()
		{
			return ScsAgentService.this.getCallFacilityString();
		}
		public ScsResult listConferenceParticipants(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.listConferenceParticipants(listener, requestId);
		}
		public ScsResult muteConferenceParticipant(String userId, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.muteConferenceParticipant(userId, listener, requestId, conferenceActionSource);
		}
		public ScsResult unmuteConferenceParticipant(String userId, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.unmuteConferenceParticipant(userId, listener, requestId, conferenceActionSource);
		}
		public ScsResult disconnectConferenceParticipant(String userId, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource, int retryCount, int retryTimer)
		{
			// retryCount and retryTimer are forwarded as given, as in inviteToConferenceBridge.
			return ScsAgentService.this.disconnectConferenceParticipant(userId, listener, requestId, conferenceActionSource, retryCount, retryTimer);
		}
		public ScsResult lockConferenceBridge(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.lockConferenceBridge(listener, requestId, conferenceActionSource);
		}
		public ScsResult unlockConferenceBridge(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.unlockConferenceBridge(listener, requestId, conferenceActionSource);
		}
		public ScsResult followUser(String uri, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.followUser(uri, listener, requestId);
		}
		public ScsResult unfollowUser(String uri, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.unfollowUser(uri, listener, requestId);
		}
		/**
		 * Start recording of a call
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult startRecordingCall(ScsResultListener listener, int requestId) 
		{
			return ScsAgentService.this.startRecordingCall(listener, requestId);
		}
		/**
		 * Stop recording of a call
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult stopRecordingCall(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.stopRecordingCall(listener, requestId);
		}
		/**
		 * Get roster copy
		 * @param rosterCopy
		 * @return
		 */
		public ScsResult getRosterCopy(List<ContactDescriptor> rosterCopy)
		{
			return ScsAgentService.this.getRosterCopy(rosterCopy);
		}
		/**
		 * Get a copy of the roster entry
		 * @param jid
		 * @return
		 */
		public ContactDescriptor getRosterEntryCopy(String jid)
		{
			return ScsAgentService.this.getRosterEntryCopy(jid);
		}
		/**
		 * Create a new roster entry. Returns true if add to roster action succeeded.
		 * @param jid
		 * @param displayName
		 * @param groups
		 * @return
		 */
		public boolean createRosterEntry(String jid, String displayName, String[] groups)
		{
			return ScsAgentService.this.createRosterEntry(jid, displayName, groups);
		}
		/**
		 * Remove a user entry from the roster.
		 * @param jid
		 * @return
		 */
		public boolean removeRosterEntry(String jid)
		{
			return ScsAgentService.this.removeRosterEntry(jid);
		}
		/**
		 * Get the number of roster groups
		 * @return
		 */
		public int getRosterGroupCount()
		{
			return ScsAgentService.this.getRosterGroupCount();
		}
		/**
		 * Get a Set containing the Roster's group names
		 * @return
		 */
		public Set<String> getRosterGroupNames()
		{
			return ScsAgentService.this.getRosterGroupNames();
		}
		/**
		 * Get the number of entries in the requested roster group
		 * @param groupname
		 * @param resolvevirtual
		 * @return
		 * @throws Exception 
		 */
		public int getRosterGroupMemberCount(String groupname, boolean resolvevirtual) throws Exception
		{
			return ScsAgentService.this.getRosterGroupMemberCount(groupname, resolvevirtual);
		}
		/**
		 * Get a collection of user JIDs (as Strings) that belong to the specified roster group
		 * @param groupname
		 * @return
		 */
		public List<String> getUsersByRosterGroupName(String groupname)
		{
			return ScsAgentService.this.getUsersByRosterGroupName(groupname);
		}
		public String getRosterDisplayNameFromJid(String jid)
		{
			return ScsAgentService.this.getRosterDisplayNameFromJid(jid);
		}
		public ScsUserContactInfo getCachedUserContactInformation()
		{
			return ScsAgentService.this.getCachedUserContactInformation();
		}
		public ScsResult getUserContactInformation(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getUserContactInformation(listener, requestId);
		}
		/**
		 * Get the virtual card for the given request key
		 * @param requestKey
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult getUserVCard(String requestKey, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getUserVCard(requestKey, listener, requestId);
		}
		/**
		 * Get the requested users' contact information
		 * @param jids
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult getUserContactInfo(ArrayList<String> jids, ScsResultListener listener, int requestId) 
		{
			return ScsAgentService.this.getUserContactInfo(jids, listener, requestId);
		}
		/**
		 * Get the requested user's contact information
		 * @param jid
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult getUserContactInfo(String jid, ScsResultListener listener, int requestId) 
		{
			// A single jid is wrapped in a fresh one-element list, so single and batch lookups
			// share one service path. A null jid becomes a list holding one null element, not an
			// empty list.
			ArrayList<String> jids = new ArrayList<String>();
			jids.add(jid);
			return ScsAgentService.this.getUserContactInfo(jids, listener, requestId);
		}
		/**
		 * Set user avatar
		 * @param mimetype
		 * @param rawdata
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult setUserAvatar(String mimetype, byte[] rawdata, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.setUserAvatar(mimetype, rawdata, listener, requestId);
		}
		public ScsUserImInfo getCachedUserImInformation()
		{
			return ScsAgentService.this.getCachedUserImInformation();
		}
		/**
		 * Retrieve VoIP information for the authenticated user
		 * @param listener
		 * @param requestId
		 * @return
		 */
		public ScsResult getUserVoipInformation(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getUserVoipInformation(listener, requestId);
		}

		public ScsResult getUserVoicemailMessages(VoicemailFolder.Type type, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getUserVoicemailMessages(type, listener, requestId);
		}
		public ScsResult getUserVoicemailMessage(String messageId, VoicemailFolder.Type type, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getUserVoicemailMessage(messageId,type, listener, requestId);
		}
		
		public ScsResult moveVoicemailToFolder(String messageId, VoicemailFolder.Type targetFolderType, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.moveVoicemailToFolder(messageId, targetFolderType, listener, requestId);
		}

		public ScsResult deleteVoicemail(String messageId, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.deleteVoicemail(messageId, listener, requestId);
		}
		
		public ScsResult getUserVoicemailFolders(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getUserVoicemailFolders(listener, requestId);
		}

		public ScsResult getVoicemailBeingDepositedStateInfo(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.getVoicemailBeingDepositedStateInfo(listener, requestId);
		}
				
		public ScsResult markVoicemailAsUnread(String messageId, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.markVoicemailAsUnread(messageId, listener, requestId);
		}

		
		public ScsResult markVoicemailAsRead(String messageId, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.markVoicemailAsRead(messageId, listener, requestId);
		}
		
		
		public ScsResult muteAllConferenceParticipants(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.muteAllConferenceParticipants(listener, requestId, conferenceActionSource);
		}
		
		public ScsResult unmuteAllConferenceParticipants(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource conferenceActionSource)
		{
			return ScsAgentService.this.unmuteAllConferenceParticipants(listener, requestId, conferenceActionSource);
		}
		
		public ScsResult sendInstantMessage(String tagId, String message)
		{
			return ScsAgentService.this.sendInstantMessage(tagId, message);
		}
		
		/**
		 * Fetch the Participant details for MUC Chat identified by the given JID.
		 * @param chatJID- MUC Chat identifier.
		 * @return - List containing participant details.
		 */
		public List<ChatParticipant> getMUCChatParticipants(
				String chatJID) 
		{
			return ScsAgentService.this.getMUCChatParticipants(chatJID);
		}
		
		/**
		 * Get on going MUC Chat 
		 */
		public MultiUserChat getOnGoingMUCObject(String jid)
		{
			return ScsAgentService.this.getOnGoingMUCObject(jid);
		}
		
		/**
		 * Re-join MUC chat identified by the given JID.
		 * @param chatJID - MUC Chat identifier.
		 * @return
		 */
		public ScsResult reJoinMUCRoom(String chatJID)
		{
			return ScsAgentService.this.reJoinMUCRoom(chatJID);
		}
		
		/**
		 * Method to indicate the MultiUserChat invited or joined that this user
		 * is composing an IM or has become active or gone off focus.
		 */
		public ScsResult changeChatState(String jid, ScsChatState chatState)
		{
			return ScsAgentService.this.changeChatState(jid,chatState);
		}
		
		/**
		 * Create MUC chat room with the given buddies
		 */

		public ScsResult createChatRoom(String chatSetupMessage, ArrayList<String> buddies, ScsChatState chatState)
		{
			return ScsAgentService.this.createChatRoom(chatSetupMessage, buddies, chatState);
		}
		
		/**
		 * Reject the incoming file
		 * 
		 */

		public ScsResult rejectFileTransfer(
			int iTransferId) 
		{
		    // The binder and service names differ; this maps rejectFileTransfer to
		    // rejectIncomingFile.
		    return ScsAgentService.this.rejectIncomingFile(iTransferId);
		}
		
		/**
		 * Accept the incoming file
		 * 
		 */

		public ScsResult acceptFileTransfer(
			int iTransferId,
			boolean bOverWrite,
			boolean bResume,
			InBandBytestreamManager.StanzaType type) 
		{
		    // Argument order here is bOverWrite then bResume, matching acceptIncomingFile; the
		    // service is called acceptIncomingFile, not acceptFileTransfer.
		    return ScsAgentService.this.acceptIncomingFile(iTransferId, bOverWrite,bResume, type);
		}
		
		/**
		 * Send the file
		 * 
		 */
		public ScsResult sendFile(
			String sMUCChatId, 
			File sourceFile, 
			String sDescription, 
			int iTransferID,
			boolean bResume,
			boolean bOverWrite,
			InBandBytestreamManager.StanzaType type)
		{
		    // Here bResume comes before bOverWrite, the opposite of acceptFileTransfer. Swapping
		    // two adjacent booleans still compiles, so keep this order in step with the service
		    // signature.
		    return ScsAgentService.this.sendFile(sMUCChatId, sourceFile,sDescription, iTransferID,bResume,bOverWrite, type); 
		}
		
		public ScsResult sendFile(
				String sMUCChatId, 
				File sourceFile, 
				String sDescription, 
				int iTransferID,
				boolean bResume,
				boolean bOverWrite)
		{
		    // This overload omits the stanza type; the service overload without it decides which
		    // type is used.
		    return ScsAgentService.this.sendFile(sMUCChatId, sourceFile,sDescription, iTransferID,bResume,bOverWrite); 
		}
		
		/**
		 * Cancel the file transfer
		 * 
		 */
		public ScsResult cancelFileTransfer(
			int transferID)
		{
		    return ScsAgentService.this.cancelFileTransfer(transferID); 
		}
		
		/**
		 * Get the user XMPP Presence and status
		 * 
		 */
		public XmppPresenceAndStatusMessage getUserXmppPresenceAndStatus(String iJID)
		{
			return ScsAgentService.this.getUserXmppPresenceAndStatus(iJID);
		}

		/**
		 * Get the resource XMPP Presence
		 * 
		 */
		public Presence getResourceXmppPresence(String iJID)
		{
			return ScsAgentService.this.getResourceXmppPresence(iJID);
		}
		
		public Iterator<Presence> getXmppPresences(String user)
		{
			return ScsAgentService.this.getXmppPresences(user);
		}
		
		public boolean isLocationProvider(
				String iJID) 
		{
			return ScsAgentService.this.isLocationProvider(iJID);
		}
		
		
		public boolean hasCalendarInformation(String iJID)
		{
			return ScsAgentService.this.hasCalendarInformation(iJID);
		}
		public ContactDescriptor.CalendarPresenceInfo getCalendarPresenceInformation(
				String iJID) 
		{
			return ScsAgentService.this.getCalendarPresenceInformation(iJID);
		}
		
		public ServerInformation getCachedServerInformation()
		{
			// Reads the service field directly, not through a service method. The result is null
			// until server information has been stored.
			return mServerInformation;
		}
		
		public boolean hasServerInstanceIdChanged() {			
			 // Reads the service field directly; false until the service sets it.
			 return mbServerInstanceIdChanged;			
		}
		public ContactDescriptor.OnThePhonePresenceInfo getOnThePhonePresenceInformation(
				String iJID) {
			return ScsAgentService.this.getOnThePhonePresenceInformation(iJID);
		}

		public boolean isOnThePhone(
				String iJID) 
		{
			return ScsAgentService.this.isOnThePhone(iJID);
		}
		
		public void announceVoicemailReadyEvent()
		{
			ScsAgentService.this.announceVoicemailReadyEvent();
		}
		public void announceVoicemailMessageBeingLeftEvent(String callingPartyNumber, String callingPartyName, String recordingDuration, String messageId, boolean isCallRecordingAllowed, String callId)
		{
			// Four adjacent String parameters are forwarded in this exact order; reordering any of
			// them still compiles but passes the wrong values.
			ScsAgentService.this.announceVoicemailMessageBeingLeftEvent(callingPartyNumber, callingPartyName, recordingDuration, messageId,isCallRecordingAllowed, callId);
		}
		
		public ScsResult queryFollowedUsers(ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.queryFollowedUsers(listener, requestId);
		}
		public ScsResult queryDomainInformation(ScsResultListener listener, int requestId) {
			return ScsAgentService.this.queryDomainInformation(listener, requestId);
		}
		
		public ScsResult queryServerInformation(ScsResultListener listener, int requestId) {
			return ScsAgentService.this.queryServerInformation(listener, requestId);
		}
		public ScsResult queryLocation(String subjectJid, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.queryLocation(subjectJid, listener, requestId);
		}
		
		public ScsResult sendLocationUpdate(ScsLocation locationToUpdate, boolean enableDetailed, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.sendLocationUpdate(locationToUpdate, enableDetailed, listener, requestId);
		}
		public ScsResult requestDeleteLocationInfo(ArrayList<String> jidList, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.requestDeleteLocationInfo(jidList, listener, requestId);
		}
		public ScsResult requestStartLocationInfoUpdates(String jid, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.requestStartLocationInfoUpdates(jid, listener, requestId);
		}
		public ScsResult requestStopLocationInfoUpdates(String jid, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.requestStopLocationInfoUpdates(jid, listener, requestId);
		}
		
		public ScsResult publishPresence(XmppPresence xmppPresense, String statusMsg, boolean showStatusMsgOnlyToContacts, UserVCard picture) {
			return ScsAgentService.this.publishPresence(xmppPresense, statusMsg, showStatusMsgOnlyToContacts, picture);
		}
		
		/**
		 * Install the supplied dial plan provider.
		 * @param dialPlanProvider
		 */
		public void setDialPlanProvider(DialPlanProvider dialPlanProvider) {
			ScsAgentService.this.setDialPlanProvider(dialPlanProvider);
		}
		
		/**
		 * Announces that the visible contact groups have changed
		 */
		public void announceVisibleContactGroupsChanged() {
			ScsAgentService.this.announceVisibleContactGroupsChanged();
		}
		
		/**
		 * Announces that the offline contacts visibility has changed
		 */
		public void announceOfflineContactsVisibilityChanged(boolean showOfflineContacts) {
			ScsAgentService.this.announceOfflineContactsVisibilityChanged(showOfflineContacts);
		}
		/**
		 * Announces that the local user presence has changed to a new value.
		 * @param presenceToSet - This indicates the XMPP presence to be set.
		 * @param scsStatus - This indicates the status message to be published
		 * @param presenceChangeOrigin - This indicates the presence change, triggered by which action
		 */
		public void announceLocalPresenceChange(XmppPresence presenceToSet, String scsStatus, LocalPresenceManager.PresenceChangeOrigin presenceChangeOrigin) {
			ScsAgentService.this.announceLocalPresenceChange(presenceToSet, scsStatus, presenceChangeOrigin);
		}
		
		public void onScsAgentParametersChanged()
		{
			ScsAgentService.this.onScsAgentParametersChanged();
		}
		
        public ScsResult getCurrentDirectoryVersion(ScsDirectoryType scsDirectoryType, ScsResultListener listener, int requestId) {
        	return ScsAgentService.this.getCurrentDirectoryVersion(scsDirectoryType, listener, requestId);
        }
        
        public ScsResult getDirectoryDeltas(ScsDirectoryType scsDirectoryType, int fromVersion, ScsResultListener listener, DirectoryDeltasListener dataListener, int requestId) {
        	// fromVersion is passed through as given; this layer does not check it against
        	// getCurrentDirectoryVersion.
        	return ScsAgentService.this.getDirectoryDeltas(scsDirectoryType, fromVersion, listener, dataListener, requestId);
        }
        public ScsResult getPersonalDirectory(ScsResultListener listener, DirectoryDeltasListener dataListener, int requestId) {
        	return ScsAgentService.this.getPersonalDirectory(listener, dataListener, requestId);
        }
        public ScsResult testConnectivityWithQueryServerInformation(ScsResultListener listener, int requestId) {
        	return ScsAgentService.this.testConnectivityWithQueryServerInformation(listener, requestId);
        }
        
        public ScsResult testConnectivityWithQueryDomainInformation(ScsResultListener listener, int requestId) {
        	return ScsAgentService.this.testConnectivityWithQueryDomainInformation(listener, requestId);
        }
        /**
         * Find all established calls of current user
         */
        public ScsResult queryEstablishedCalls(ScsResultListener listener, int requestId){
        	return ScsAgentService.this.queryEstablishedCalls(listener, requestId);
        }
        /**Transfers an established Call of current user*/
        public ScsResult transferCall(String iCallId, String iTransferId, ScsResultListener listener, int requestId){
        	return ScsAgentService.this.transferCall(iCallId, iTransferId, listener, requestId);
        }
        /**Disconnecting an Established Call of current user*/
        public ScsResult disconnectCall(String iCallId, ScsResultListener listener, int requestId){
        	return ScsAgentService.this.disconnectCall(iCallId, listener, requestId);
        }    
        
		/**
		 * Start recording an Established Call of current user
		 */
		public ScsResult startCallRecording(String iCallId,
				ScsResultListener listener, int requestId) {
			return ScsAgentService.this.startCallRecording(iCallId,listener,requestId);
		}
		
        /**
		 * Stop recording an Established Call of current user
		 */
		public ScsResult stopCallRecording(String iCallId,
				ScsResultListener listener, int requestId) {
			return ScsAgentService.this.stopCallRecording(iCallId,listener,requestId);
		}

        public ScsResult queryMobileTwinningNumber(ScsResultListener listener, int requestId) {
        	return ScsAgentService.this.queryMobileTwinningNumber(listener, requestId);
		}
        
        /**
         * Queries whether mobile twinning is allowed
         */
        public ScsResult queryMobileTwinningAllowed(ScsResultListener listener, int requestId) {
            return ScsAgentService.this.queryMobileTwinningAllowed(listener, requestId);
        }
        
        public ScsResult setMobileTwinningNumber(boolean isDnDOn, String phoneNumber, ScsResultListener listener, int requestId, MobileTwinningManager.TwinningActionSource source) {
        	// isDnDOn and phoneNumber go to the service together in a single call.
        	return ScsAgentService.this.setMobileTwinningNumber(isDnDOn, phoneNumber, listener, requestId, source);
		}

		public ScsResult queryTelephonyDndSetting(ScsResultListener listener, int requestId) {
			return ScsAgentService.this.queryTelephonyDndSetting(listener,requestId);
		}

		public ScsResult setTelephonyDndState(boolean isDnDOn, ScsResultListener listener, int requestId, MobileTwinningManager.TwinningActionSource source) {
			return ScsAgentService.this.setTelephonyDndState(isDnDOn, listener,requestId,source);
		}
		
		public ScsResult changePassword(String oldPwd, String newPwd, ChangePasswordMethod method, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.changePassword(oldPwd, newPwd, method, listener, requestId);
		}

		public ScsResult queryPasswordComplexityRules(ScsResultListener listener, int requestId) {
			return ScsAgentService.this.queryPasswordComplexityRules(listener, requestId);
		}

		// Roster management:
		public ScsResult addToRoster(String contactToAdd, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.addToRoster(contactToAdd, listener, requestId);
		}
		public ScsResult deleteFromRoster(String contactToDelete, ScsResultListener listener, int requestId) {
			return ScsAgentService.this.deleteFromRoster(contactToDelete, listener, requestId);
		}
		
		public ScsResult handoffCall(String iCallId, ScsResultListener listener, int requestId)
		{
			return ScsAgentService.this.handoffCall(iCallId, listener, requestId);
		}
		
	    public String getResiliencyStatus() {
	    	// Returns the constant's name, e.g. "PRIMARY" or "SECONDARY", because callers cannot
	    	// reference the private enum. Renaming a constant changes the string callers see, so
	    	// any string comparisons elsewhere must change with it.
	    	return ScsAgentService.this.getResiliencyStatus().name();
	    }
	}

	/**
	 * Public so binder callers can pass it to changePassword; the constant names are used as they
	 * stand.
	 */
	public enum ChangePasswordMethod
	{
		PAUC_BASED,
		REST_BASED
	}

}
