package com.jaltatia.ScsCommander.services.ScsAgent;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.DirectoryManager.DirectoryDeltasListener;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.MobileTwinningManager;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.AddToRosterResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.CallLogsResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.CallUserResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ChangePasswordResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ClearCallLogsResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ConferenceStatusResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.DeleteFromRosterResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.DeleteVoicemailResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.DirectoryDeltasResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.DisconnectCallResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.DisconnectConferenceParticipantResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.FindUserResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.FollowUserResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.GetUserContactInfoResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.HandoffCallResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.InviteToConferenceResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.JoinConferenceResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ListenVoicemailBeingLeftResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.LockConferenceResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.LogOnServerResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.MarkVoicemailAsReadResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.MarkVoicemailAsUnreadResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.MoveVoicemailToFolderResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.MuteAllConferenceParticipantsResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.MuteConferenceParticipantResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.NotifyLocationUpdatedResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.PersonalDirectoryResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.PickupVoicemailBeingLeftResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.QueryCallFacilityNumbersResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.QueryCurrentDirectoryVersionResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.QueryCurrentLocationResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.QueryDomainInformationResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.QueryEstablishedCallsResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.QueryFollowedUsersResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.QueryPasswordComplexityRulesResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.QueryServerInformationResponseExTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.QueryTelephonyDndResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.QueryTwinningAllowedResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.QueryTwinningNumberResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.RequestDeleteLocationInfoResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.RequestStartLocationInfoUpdatesResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.RequestStopLocationInfoUpdatesResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ResponseTrackerOwner;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.ResponseTrackerResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.SetCallFacilityNumberResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.SetTelephonyDndStateResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.SetTwinningResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.StartCallRecordingResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.StopCallRecordingResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.TransferCallResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.UnfollowUserResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.UnlockConferenceResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.UnmuteAllConferenceParticipantsResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.UnmuteConferenceParticipantResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.VoicemailBeingLeftResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.VoicemailFolderNamesResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.VoicemailFolderStatusResponseTracker;
import com.jaltatia.ScsCommander.services.ScsAgent.ResponseTrackers.VoicemailMessageResponseTracker;
import com.jaltatia.ScsCommander.smack.XMPPConnection;
import com.jaltatia.ScsCommander.utils.MakeCallDataCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.renratro.commons.paucparser.PaucCategory;
import org.renratro.commons.paucparser.PaucMessage;
import org.renratro.commons.paucparser.PaucMessageFactory;
import org.renratro.commons.paucparser.PaucMessageHandler;
import org.renratro.commons.paucparser.messages.AddPersonalDirectoryContact;
import org.renratro.commons.paucparser.messages.AddToAdhocConference;
import org.renratro.commons.paucparser.messages.AddToRoster;
import org.renratro.commons.paucparser.messages.AllCapabilitiesResponse;
import org.renratro.commons.paucparser.messages.CallFacilityNumbersResponse;
import org.renratro.commons.paucparser.messages.CallHistoryResponse;
import org.renratro.commons.paucparser.messages.CallLogResponse;
import org.renratro.commons.paucparser.messages.CallUser;
import org.renratro.commons.paucparser.messages.CallUserResponse;
import org.renratro.commons.paucparser.messages.CapabilityResponse;
import org.renratro.commons.paucparser.messages.ChangePassword;
import org.renratro.commons.paucparser.messages.ChangePasswordResponse;
import org.renratro.commons.paucparser.messages.ClearCallLogs;
import org.renratro.commons.paucparser.messages.ConferenceExtensionsResponse;
import org.renratro.commons.paucparser.messages.ConferenceParticipantAliasesResponse;
import org.renratro.commons.paucparser.messages.ConferenceStatusResponse;
import org.renratro.commons.paucparser.messages.CurrentDirectoryVersionResponse;
import org.renratro.commons.paucparser.messages.CurrentLocationResponse;
import org.renratro.commons.paucparser.messages.DNDStateResponse;
import org.renratro.commons.paucparser.messages.DeleteFromRoster;
import org.renratro.commons.paucparser.messages.DeletePersonalDirectoryContact;
import org.renratro.commons.paucparser.messages.DeleteVoicemail;
import org.renratro.commons.paucparser.messages.DirectoryDeltasResponse;
import org.renratro.commons.paucparser.messages.DisconnectCall;
import org.renratro.commons.paucparser.messages.DisconnectConferenceParticipant;
import org.renratro.commons.paucparser.messages.DomainInformationResponse;
import org.renratro.commons.paucparser.messages.EstablishedCallsResponse;
import org.renratro.commons.paucparser.messages.ExternalContactsResponse;
import org.renratro.commons.paucparser.messages.FindUser;
import org.renratro.commons.paucparser.messages.FindUsersResponse;
import org.renratro.commons.paucparser.messages.FollowUser;
import org.renratro.commons.paucparser.messages.FollowedUsersResponse;
import org.renratro.commons.paucparser.messages.GenericResponse;
import org.renratro.commons.paucparser.messages.GetDirectoryDeltas;
import org.renratro.commons.paucparser.messages.GetExternalContacts;
import org.renratro.commons.paucparser.messages.GetPersonalDirectory;
import org.renratro.commons.paucparser.messages.GetUserContactInfo;
import org.renratro.commons.paucparser.messages.GetUserContactInfoResponse;
import org.renratro.commons.paucparser.messages.HandoffCall;
import org.renratro.commons.paucparser.messages.ImIdMappingResponse;
import org.renratro.commons.paucparser.messages.InviteToConference;
import org.renratro.commons.paucparser.messages.InviteToConferenceResponse;
import org.renratro.commons.paucparser.messages.JoinConference;
import org.renratro.commons.paucparser.messages.ListenVoicemailBeingLeft;
import org.renratro.commons.paucparser.messages.LockConference;
import org.renratro.commons.paucparser.messages.LogOnServer;
import org.renratro.commons.paucparser.messages.MarkVoicemailAsRead;
import org.renratro.commons.paucparser.messages.MarkVoicemailAsUnread;
import org.renratro.commons.paucparser.messages.ModifyPersonalDirectoryContact;
import org.renratro.commons.paucparser.messages.MoveVoicemailToFolder;
import org.renratro.commons.paucparser.messages.MuteAllConferenceParticipants;
import org.renratro.commons.paucparser.messages.MuteConferenceParticipant;
import org.renratro.commons.paucparser.messages.NotifyActiveConferenceTalkerChanged;
import org.renratro.commons.paucparser.messages.NotifyAvatarChanged;
import org.renratro.commons.paucparser.messages.NotifyCallDisconnected;
import org.renratro.commons.paucparser.messages.NotifyCallEstablished;
import org.renratro.commons.paucparser.messages.NotifyCallFacilityNumbersChanged;
import org.renratro.commons.paucparser.messages.NotifyCallLogsChanged;
import org.renratro.commons.paucparser.messages.NotifyCallLogsCleared;
import org.renratro.commons.paucparser.messages.NotifyCallRecordingStarted;
import org.renratro.commons.paucparser.messages.NotifyCallRecordingStopped;
import org.renratro.commons.paucparser.messages.NotifyConferenceLockStatusChanged;
import org.renratro.commons.paucparser.messages.NotifyConferenceParticipantAliasChanged;
import org.renratro.commons.paucparser.messages.NotifyConferenceParticipantMuteStateChanged;
import org.renratro.commons.paucparser.messages.NotifyDNDStateChanged;
import org.renratro.commons.paucparser.messages.NotifyDirectoryChanged;
import org.renratro.commons.paucparser.messages.NotifyExternalContactsChanged;
import org.renratro.commons.paucparser.messages.NotifyFollowedUserChanged;
import org.renratro.commons.paucparser.messages.NotifyFollowedUserMoreAvailable;
import org.renratro.commons.paucparser.messages.NotifyLocateNow;
import org.renratro.commons.paucparser.messages.NotifyLocationBeingObserved;
import org.renratro.commons.paucparser.messages.NotifyLocationInfoNoLongerAvailable;
import org.renratro.commons.paucparser.messages.NotifyLocationNotBeingObserved;
import org.renratro.commons.paucparser.messages.NotifyLocationUpdated;
import org.renratro.commons.paucparser.messages.NotifyParticipantEnteredConference;
import org.renratro.commons.paucparser.messages.NotifyParticipantLeftConference;
import org.renratro.commons.paucparser.messages.NotifyPrimaryUCServerUp;
import org.renratro.commons.paucparser.messages.NotifyServerAddressesChanged;
import org.renratro.commons.paucparser.messages.NotifySystemStateChanged;
import org.renratro.commons.paucparser.messages.NotifyTwinningAllowedChanged;
import org.renratro.commons.paucparser.messages.NotifyTwinningChanged;
import org.renratro.commons.paucparser.messages.NotifyVoicemailBeingLeft;
import org.renratro.commons.paucparser.messages.NotifyVoicemailMessageStatusChanged;
import org.renratro.commons.paucparser.messages.NotifyVoicemailNoLongerBeingLeft;
import org.renratro.commons.paucparser.messages.PasswordComplexityRulesResponse;
import org.renratro.commons.paucparser.messages.PersonalDirectoryResponse;
import org.renratro.commons.paucparser.messages.PickupVoicemailBeingLeft;
import org.renratro.commons.paucparser.messages.QueryAllCapabilities;
import org.renratro.commons.paucparser.messages.QueryCallFacilityNumbers;
import org.renratro.commons.paucparser.messages.QueryCallHistory;
import org.renratro.commons.paucparser.messages.QueryCallLog;
import org.renratro.commons.paucparser.messages.QueryCapability;
import org.renratro.commons.paucparser.messages.QueryConferenceExtensions;
import org.renratro.commons.paucparser.messages.QueryConferenceParticipantAliases;
import org.renratro.commons.paucparser.messages.QueryConferenceStatus;
import org.renratro.commons.paucparser.messages.QueryCurrentDirectoryVersion;
import org.renratro.commons.paucparser.messages.QueryCurrentLocation;
import org.renratro.commons.paucparser.messages.QueryDNDState;
import org.renratro.commons.paucparser.messages.QueryDomainInformation;
import org.renratro.commons.paucparser.messages.QueryEstablishedCalls;
import org.renratro.commons.paucparser.messages.QueryFollowedUsers;
import org.renratro.commons.paucparser.messages.QueryImIdMapping;
import org.renratro.commons.paucparser.messages.QueryPasswordComplexityRules;
import org.renratro.commons.paucparser.messages.QueryServerInformation;
import org.renratro.commons.paucparser.messages.QueryServerInformationEx;
import org.renratro.commons.paucparser.messages.QuerySipIdMapping;
import org.renratro.commons.paucparser.messages.QueryTwinning;
import org.renratro.commons.paucparser.messages.QueryTwinningAllowed;
import org.renratro.commons.paucparser.messages.QueryVoicemailBeingLeft;
import org.renratro.commons.paucparser.messages.QueryVoicemailFolderNames;
import org.renratro.commons.paucparser.messages.QueryVoicemailFolderStatus;
import org.renratro.commons.paucparser.messages.QueryVoicemailMessage;
import org.renratro.commons.paucparser.messages.RemoveConferenceParticipantAlias;
import org.renratro.commons.paucparser.messages.RequestDeleteLocationInfo;
import org.renratro.commons.paucparser.messages.RequestStartLocationUpdates;
import org.renratro.commons.paucparser.messages.RequestStartLocationUpdatesResponse;
import org.renratro.commons.paucparser.messages.RequestStopLocationUpdates;
import org.renratro.commons.paucparser.messages.ServerInformationResponse;
import org.renratro.commons.paucparser.messages.ServerInformationResponseEx;
import org.renratro.commons.paucparser.messages.SetCallFacilityNumber;
import org.renratro.commons.paucparser.messages.SetConferenceParticipantAlias;
import org.renratro.commons.paucparser.messages.SetDNDState;
import org.renratro.commons.paucparser.messages.SetTwinning;
import org.renratro.commons.paucparser.messages.SipIdMappingResponse;
import org.renratro.commons.paucparser.messages.StartCallRecording;
import org.renratro.commons.paucparser.messages.StopCallRecording;
import org.renratro.commons.paucparser.messages.TransferCall;
import org.renratro.commons.paucparser.messages.TwinningAllowedResponse;
import org.renratro.commons.paucparser.messages.TwinningResponse;
import org.renratro.commons.paucparser.messages.UnfollowUser;
import org.renratro.commons.paucparser.messages.UnlockConference;
import org.renratro.commons.paucparser.messages.UnmuteAllConferenceParticipants;
import org.renratro.commons.paucparser.messages.UnmuteConferenceParticipant;
import org.renratro.commons.paucparser.messages.VoicemailBeingLeftResponse;
import org.renratro.commons.paucparser.messages.VoicemailFolderNamesResponse;
import org.renratro.commons.paucparser.messages.VoicemailFolderStatusResponse;
import org.renratro.commons.paucparser.messages.VoicemailMessageResponse;
import org.renratro.commons.paucparser.messages.complextypes.CallFacility;
import org.renratro.commons.paucparser.messages.complextypes.CallLogType;
import org.renratro.commons.paucparser.messages.complextypes.CallRecord;
import org.renratro.commons.paucparser.messages.complextypes.DirectoryType;
import org.renratro.commons.paucparser.messages.complextypes.LocationInformation;
import org.renratro.commons.paucparser.messages.complextypes.LogLevel;
import org.renratro.commons.paucparser.pullparsabletypes.PullParsableStringType;

/*
 * This class manages the "chat" with the im-bot, including session setup
 * 
 */
@SuppressWarnings("ucd")
public class ImBotChatSession extends AbstractChatSession implements  PaucMessageHandler, ResponseTrackerOwner {
    private static ScsLog Log = new ScsLog(ImBotChatSession.class);

    /**
     * Both limits apply to every call-log query from getMissedCalls, getInboundCalls,
     * getOutgoingCalls and getCallLogs: at most 100 records, taken from the last 90 days.
     */
    private static final int MAX_NUMBER_OF_CALLS = 100;
    private static final int MAX_NUMBER_OF_DAYS = 90;

    protected boolean mbDone;
    
    /**
     * Next id to hand out; read and advanced only inside getNextPaucMessageId.
     */
    private int mPaucMessageId = 0;
    
    /**
     * Outstanding requests keyed by PAUC message id. An entry lives from just before its message
     * is sent until its response arrives, its send fails, it expires, or terminate() runs. Entries
     * are added and removed only inside synchronized methods of this session.
     */
    private Map<String, ResponseTracker> mResponseTrackersMap = new ConcurrentHashMap<String, ResponseTracker>();

    /**
     * Set once in the constructor. Request builders call mScsAgent.getContext() without a null
     * check; only sendMessageIfProperlyConnected tests it for null.
     */
    private ScsAgentService mScsAgent = null;
    
    // track the number of user action response pending trackers to determine when we
    // can announce that no user action response is pending any more
    private int mUserActionResultPendingCount = 0;

    /****************************************************************************************
     * CONSTRUCTOR, TERMINATOR (DESTRUCTOR in JAVA PARLANCE)
     ****************************************************************************************/

    /**
     * The constructor for the IM-BOT "chat".
     */
    public ImBotChatSession(ScsAgentService scsAgent) {
        // Binds this session to the agent's buddy JID through startChatSession. It then announces
        // that no user action is pending, matching the pending count of zero.
        Log.d("ScsCommander", "ctor this=" + this.toString());
        mScsAgent = scsAgent;
        mScsAgent.startChatSession(scsAgent.getMyBuddyJid(), this);
        mScsAgent.announceNoUserActionResponsePending();
        Log.d("ScsCommander", scsAgent.getMyBuddyJid());
    }

    /**
     * Will be called to perform resource release before the service is destroyed 
     */
    public synchronized void terminate() {
        // Disposes and removes every outstanding tracker without any response being processed. It
        // holds the session lock, so no response or expiry is handled part-way through. Entries
        // are removed through the iterator rather than removeFromResponseTrackersMap, so no
        // announcement is made per tracker; one "no user action pending" announcement follows the
        // loop.
        Log.d("ScsCommander", "terminate this=" + this.toString());
        
        // dispose of all outstanding response trackers
        for( Iterator<ResponseTracker> iterator=mResponseTrackersMap.values().iterator(); iterator.hasNext(); )
        {
            ResponseTracker rt = iterator.next();
            Log.d("ScsCommander", "terminate done with rt=" + rt.toString());
            rt.dispose();
            iterator.remove();
        }
        mScsAgent.announceNoUserActionResponsePending();
    }
    
    /**
     * Destructor in JAVA parlance
     */
    protected void finalize() throws Throwable{
        // Logs only. Outstanding trackers are released by terminate(), not here.
        Log.d("ScsCommander", "finalize this=" + this.toString());

        super.finalize();
    }

    /****************************************************************************************
     * IM CHANNEL MESSAGE SENDING
     ****************************************************************************************/

    private synchronized String getNextPaucMessageId() {
        // Hands out ids "0", "1", "2", ... in call order for the life of this session. Being
        // synchronized, no two callers get the same value. The int counter wraps after 2147483647,
        // so the id following "2147483647" is "-2147483648".
        String retval = Integer.toString(mPaucMessageId);
        mPaucMessageId++;
        return(retval);
    }
    
    /**
     * Registers the tracker under the message id before the message goes out, so a response can
     * always find it. This method holds the session lock for the whole exchange. onIncomingMessage
     * and onExpired take the same lock, so a response arriving on another thread is handled only
     * after onSendComplete has run. onSendComplete is called exactly once, whatever the send
     * result.
     */
    private synchronized ScsResult sendPaucMessageAndTrackResponse(PaucMessage message, ScsResultListener listener, ResponseTracker tracker, boolean requiresConnection) {
        // Every caller builds the message and its tracker from the same paucMessageId, so this key
        // is the id a response will carry. A tracker already stored under an equal id would be
        // replaced by put.
        addToResponseTrackersMap(message.getId(), tracker);
        // The pre-increment makes the pending announcement fire only on the 0 to 1 transition. A
        // second user action while one is pending (count 1 to 2) announces nothing. Trackers that
        // are not user actions never touch the count.
        if (tracker.isUserAction() && ++mUserActionResultPendingCount == 1) {
            // move into the user action result pending state
            mScsAgent.announceUserActionResponsePending();
        }
        // requiresConnection decides whether an agent that is connected but not yet operational
        // may send.
        ScsResult result = sendMessageIfProperlyConnected(message, requiresConnection);
        if (result != ScsResult.SCS_OK) {
            // error, unwind the paucMessageId-to-tracker map entry and dispose of the tracker
            removeFromResponseTrackersMap(message.getId());
            // The tracker was removed first, so a user-action tracker has already given its count
            // back, with the "no user action pending" announcement if that brought it to 0.
            // onSendComplete below still runs on this disposed tracker.
            tracker.dispose();
        }
        
        // the send side of the message exchange is over
        tracker.onSendComplete();
        
        return(result);
    }
    
    private synchronized void addToResponseTrackersMap(String uniqueId, ResponseTracker tracker) {
        mResponseTrackersMap.put(uniqueId, tracker);
        Log.d("ScsCommander", "addToResponseTrackersMap " + tracker.toString() + " trackers: " + mResponseTrackersMap.size());
    }
    
    /**
     * Removes and returns the tracker stored for a message id. Returns null when there is none:
     * the request was already answered, expired, failed to send, was cleared by terminate, or was
     * never tracked. For a user-action tracker the pending count is decremented, and "no user
     * action pending" is announced on the 1 to 0 step. Two pending actions, for example, go 2 to 1
     * silently, then 1 to 0 with the announcement.
     */
    private synchronized ResponseTracker removeFromResponseTrackersMap(String uniqueId) {
        ResponseTracker tracker = mResponseTrackersMap.remove(uniqueId);
        Log.d("ScsCommander", "removeFromResponseTrackers " + uniqueId + " trackers: " + mResponseTrackersMap.size());
        // Unknown or duplicate ids give a null tracker and leave the pending count untouched.
        if (tracker != null && tracker.isUserAction()) {
            if (mUserActionResultPendingCount > 0) {
                if (--mUserActionResultPendingCount == 0) {
                    mScsAgent.announceNoUserActionResponsePending();
                }
            } else {
                // should never happen; leave the pending state anyway and report the corruption
                mScsAgent.announceNoUserActionResponsePending();
                Log.e("ScsCommander", "removeFromResponseTrackersMap mUserActionResultPendingCount corrupted: " + mUserActionResultPendingCount );
            }
        }
        return(tracker);
    }

    // response tracker notifies us of message-level timeout
    public synchronized void onExpired(ResponseTracker rt) {
        // Called by a tracker when its wait for a response runs out. The tracker decides through
        // processNoResponseEvent whether the timeout is final. Only EXPIRED removes it from the
        // map; any other result keeps it registered, so a later response with its id is still
        // matched.
        Log.d("ScsCommander", "onExpired response tracker: " + rt.toString());
        // only drop the tracker if it really considers itself expired
        if (rt.processNoResponseEvent() == ResponseTrackerResult.EXPIRED) {
            removeFromResponseTrackersMap(rt.getUniqueId());
        } else {
            Log.w("ScsCommander", "onExpired tracker: " + rt.toString() + " not expired");
        }
    }

    private ScsResult sendMessageIfProperlyConnected(PaucMessage paucMessage, boolean requiresConnection) {
        // An invalid message is never serialised or sent. SCS_INVALID_PARAMS makes the tracked
        // caller remove and dispose the tracker it had just registered.
        if( !paucMessage.isValid() ) {
            Log.e("ScsCommander", "sendMessageIfProperlyConnected PAUC message " + paucMessage.getPaucMessageName() + " could not be sent because it is invalid");
            return(ScsResult.SCS_INVALID_PARAMS);
        } else {
            String plainMessage = paucMessage.toXml();
            return(sendMessageIfProperlyConnected(plainMessage, requiresConnection));
        }
    }

    /**
     * Text may be sent when the agent is operational, or when it is merely connected and the
     * caller passed requiresConnection=false. Operational: sent regardless of the flag. Connected
     * but not operational, flag false: sent (the testConnectivity... methods). Connected but not
     * operational, flag true: SCS_XMPP_NOT_CONNECTED. Neither connected nor operational:
     * SCS_XMPP_NOT_CONNECTED for either flag. A null agent is always refused. This overload is not
     * synchronized and tracks nothing.
     */
    ScsResult sendMessageIfProperlyConnected(String messageText, boolean requiresConnection) {
        ScsResult result = ScsResult.SCS_OK;
        if( mScsAgent == null || (!mScsAgent.isOperational() && (!mScsAgent.isConnected() || requiresConnection)) ) {
            Log.e("ScsCommander", "sendMessageIfProperlyConnected tried to send a mesage to mybuddy but app not in correct state or null scs agent:" + mScsAgent);
            result = ScsResult.SCS_XMPP_NOT_CONNECTED;
        } else {
            // A null connection only skips this log line; the text is still handed to sendMessage.
            XMPPConnection xmppConnection = mScsAgent.getXMPPConnection();
            if (xmppConnection != null) {
                // the message text is not logged since it may carry passwords
                Log.d("ScsCommander", "sendMessageIfProperlyConnected backlog " + xmppConnection.getSendPacketBacklog() + " message length: " + (messageText != null ? messageText.length() : 0));
            }
            result = sendMessage(messageText);
        }
        return( result );
    }

    // translate an ScsCallFacility into the "same" PAUC CallFacility type 
    private ScsResult setPaucCallFacilityFromScsCallFacility(CallFacility paucCallFacility, ScsCallFacility scsCallFacility) {
        // The facility kind is copied first and stays set even when SCS_CALL_FACILITY_NOT_SET is
        // returned. Only name_or_number needs more; every other facility returns SCS_OK with no
        // name or number set. scsCallFacility must not be null, since it is dereferenced at once.
        paucCallFacility.setFacility(scsCallFacility.getCallFacility().toPaucCallFacility());
        if (scsCallFacility.getCallFacility() == ScsCallFacility.Facility.name_or_number) {
            String nameOrNumber = scsCallFacility.getNameOrNumber();
            if (nameOrNumber != null && nameOrNumber.length() != 0) {
                paucCallFacility.setNameOrNumber(nameOrNumber);
            } else {
                // a name-or-number facility without a name or number cannot be used
                return(ScsResult.SCS_CALL_FACILITY_NOT_SET);
            }
        }
        return(ScsResult.SCS_OK);
    }
    
    /*************************************************************
     * CHAT LISTENER HANDLERS
     *************************************************************/

    @Override
    public synchronized void onIncomingMessage(String participantJid, String messageText, Message message) {
        // handle incoming messages from IM_BOT here
        Log.d("ScsCommander", "onIncomingMessage (from:" + participantJid + ") - message is:'" + messageText + "'");
        // Runs under the session lock, so incoming messages are handled one at a time and never
        // overlap a tracked send, an expiry or terminate. Any exception from parsing, dispatch or
        // a tracker is caught and logged below, so none reaches the caller of onIncomingMessage.
        try {
            // parse failures end up in the catch below
            PaucMessage paucMessage = PaucMessageFactory.createMessage(messageText, PaucMessageFactory.ValidityCheckMode.ALWAYS_EXCEPT_FAILURE_RESPONSES);
            // Responses are matched to trackers by message id, and the tracker is removed before
            // processing, so each tracker gets at most one response. A second response with the
            // same id finds nothing and is only logged. So does a response for a tracker that
            // expired, failed to send or was cleared by terminate. Every other category goes
            // through notifyHandler to the handle...Message methods below.
            if (paucMessage.getCategory() == PaucCategory.Response) {
                ResponseTracker tracker = removeFromResponseTrackersMap(paucMessage.getId());
                if (tracker != null) {
                    // processPaucResponse runs with this session's lock held. Java monitors are
                    // reentrant, so calls it makes back into synchronized methods here proceed on
                    // the same thread.
                    tracker.processPaucResponse(paucMessage);
                } else {
                    Log.d("ScsCommander","onIncomingMessage response could not be matched to response tracker " + messageText);
                }
            } else {
                paucMessage.notifyHandler(this);
            }
        } catch (Exception ex) {
            Log.d("ScsCommander", ex.getMessage());
            ex.printStackTrace();
        }
    }
    
    /**
     * Requests contact information for each JID in jids. A null list returns SCS_INVALID_PARAMS
     * with no tracker and no message, leaving a gap in the id sequence. An empty list is still
     * sent, with no JIDs.
     */
    public ScsResult getUserContactInfo(ArrayList<String> jids, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        GetUserContactInfo gui = new GetUserContactInfo(paucMessageId);

        if( jids != null ) {
            for(String jid : jids) {
                gui.addNewJids().setValue(jid);
            }
        }
        else {
            return(ScsResult.SCS_INVALID_PARAMS);
        }
        GetUserContactInfoResponseTracker gucirt = new GetUserContactInfoResponseTracker(this, mScsAgent.getContext(), listener, jids, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(gui, listener, gucirt, true);
        return(result);
    }
    
    /**
     * Sends StartCallRecording without a call id; startCallRecording(String, ...) is the variant
     * that sets one.
     */
    public ScsResult startRecordingCall(ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        StartCallRecording scr = new StartCallRecording(paucMessageId);
        
        StartCallRecordingResponseTracker scrrt = new StartCallRecordingResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(scr, listener, scrrt, true);
        return(result);
    }
    
    /**
     * Sends StopCallRecording without a call id; stopCallRecording(String, ...) is the variant
     * that sets one.
     */
    public ScsResult stopRecordingCall(ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        StopCallRecording scr = new StopCallRecording(paucMessageId);
        
        StopCallRecordingResponseTracker scrrt = new StopCallRecordingResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(scr, listener, scrrt, true);
        return(result);
    }
    
    /**
     * Only the directory type goes into the query; the tracker is built without it.
     */
    public ScsResult getCurrentDirectoryVersion(ScsDirectoryType directoryType, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        QueryCurrentDirectoryVersion qcdv = new QueryCurrentDirectoryVersion(paucMessageId);
        qcdv.getDirectoryType().setDirectoryType(directoryType.toPaucDirectoryType());
        
        QueryCurrentDirectoryVersionResponseTracker qcdvrt = new QueryCurrentDirectoryVersionResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qcdv, listener, qcdvrt, true);
        return(result);
    }
    
    /**
     * baseVersion is sent as given and summaryOnly is always false here. directoryType is handed
     * only to the tracker, not set on the message.
     */
    public ScsResult getDirectoryDeltas(ScsDirectoryType directoryType, int baseVersion, ScsResultListener listener, DirectoryDeltasListener deltasListener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        GetDirectoryDeltas gdd = new GetDirectoryDeltas(paucMessageId);
        gdd.setBaseVersion(baseVersion);
        gdd.setSummaryOnly(false);

        DirectoryDeltasResponseTracker gddrt = new DirectoryDeltasResponseTracker(this, mScsAgent.getContext(), listener, deltasListener, directoryType, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(gdd, listener, gddrt, true);
        return(result);
    }

    /**
     * The deltas listener is handed to the tracker together with the result listener; the request
     * itself carries no parameters.
     */
    public ScsResult getPersonalDirectory(ScsResultListener listener, DirectoryDeltasListener deltasListener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        GetPersonalDirectory gpd = new GetPersonalDirectory(paucMessageId);
        PersonalDirectoryResponseTracker pdrt = new PersonalDirectoryResponseTracker(this, mScsAgent.getContext(), listener, deltasListener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(gpd, listener, pdrt, true);
        return(result);
    }

    /**
     * The JID is set unchecked. Whether the message may go out is left to the isValid() check in
     * sendMessageIfProperlyConnected.
     */
    public ScsResult followUser(String userJidToFollow, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        FollowUser fu = new FollowUser(paucMessageId);
        fu.setUserToFollow(userJidToFollow);
        FollowUserResponseTracker furt = new FollowUserResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(fu, listener, furt, true);
        return(result);
    }
    
    /**
     * As followUser: the JID is set unchecked and validity is left to isValid() before sending.
     */
    public ScsResult unfollowUser(String userJidToUnfollow, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        UnfollowUser uu = new UnfollowUser(paucMessageId);
        uu.setUserToUnfollow(userJidToUnfollow);
        UnfollowUserResponseTracker uurt = new UnfollowUserResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(uu, listener, uurt, true);
        return(result);
    }

    /**
     * actionSource is kept by the tracker only; the lock request itself carries no parameters.
     */
    public ScsResult lockConferenceBridge(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource actionSource) {
        String paucMessageId = getNextPaucMessageId();
        LockConference lc = new LockConference(paucMessageId);
        LockConferenceResponseTracker lcrt = new LockConferenceResponseTracker(this, mScsAgent.getContext(), listener, requestId, actionSource, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(lc, listener, lcrt, true);
        return(result);
    }

    /**
     * actionSource is kept by the tracker only; the unlock request itself carries no parameters.
     */
    public ScsResult unlockConferenceBridge(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource actionSource) {
        String paucMessageId = getNextPaucMessageId();
        UnlockConference ulc = new UnlockConference(paucMessageId);
        UnlockConferenceResponseTracker ulcrt = new UnlockConferenceResponseTracker(this, mScsAgent.getContext(), listener, requestId, actionSource, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(ulc, listener, ulcrt, true);
        return(result);
    }
    
    /**
     * Only the participant handle goes into the message. The handle, view index and alien count
     * are also kept by the tracker.
     */
    public ScsResult disconnectConferenceParticipant(String conferenceParticipantHandle, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource actionSource, int sourceViewIndex, int sourceNumAliens) {
        String paucMessageId = getNextPaucMessageId();
        DisconnectConferenceParticipant dcp = new DisconnectConferenceParticipant(paucMessageId);
        dcp.setParticipantHandle(conferenceParticipantHandle);
        DisconnectConferenceParticipantResponseTracker dcprt = new DisconnectConferenceParticipantResponseTracker(this, conferenceParticipantHandle, mScsAgent.getContext(), listener, requestId, actionSource, sourceViewIndex, sourceNumAliens, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(dcp, listener, dcprt, true);
        return(result);
    }
    
    /**
     * Only the participant handle goes into the message; actionSource is kept by the tracker.
     */
    public ScsResult muteConferenceParticipant(String conferenceParticipantHandle, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource actionSource) {
        String paucMessageId = getNextPaucMessageId();
        MuteConferenceParticipant mcp = new MuteConferenceParticipant(paucMessageId);
        mcp.setParticipantHandle(conferenceParticipantHandle);
        MuteConferenceParticipantResponseTracker mcprt = new MuteConferenceParticipantResponseTracker(this, mScsAgent.getContext(), listener, requestId, actionSource, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(mcp, listener, mcprt, true);
        return(result);
    }
    
    /**
     * Only the participant handle goes into the message; actionSource is kept by the tracker.
     */
    public ScsResult unmuteConferenceParticipant(String conferenceParticipantHandle, ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource actionSource) {
        String paucMessageId = getNextPaucMessageId();
        UnmuteConferenceParticipant ucp = new UnmuteConferenceParticipant(paucMessageId);
        ucp.setParticipantHandle(conferenceParticipantHandle);
        UnmuteConferenceParticipantResponseTracker ucprt = new UnmuteConferenceParticipantResponseTracker(this, mScsAgent.getContext(), listener, requestId, actionSource, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(ucp, listener, ucprt, true);
        return(result);
    }

    /**
     * Parameterless request; actionSource is kept by the tracker.
     */
    public ScsResult unmuteAllConferenceParticipants(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource actionSource) {
        String paucMessageId = getNextPaucMessageId();
        UnmuteAllConferenceParticipants uacp = new UnmuteAllConferenceParticipants(paucMessageId);
        UnmuteAllConferenceParticipantsResponseTracker uacprt = new UnmuteAllConferenceParticipantsResponseTracker(this, mScsAgent.getContext(), listener, requestId, actionSource, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(uacp, listener, uacprt, true);
        return(result);
    }
    
    /**
     * Parameterless request; actionSource is kept by the tracker.
     */
    public ScsResult muteAllConferenceParticipants(ScsResultListener listener, int requestId, ConferenceManager.ConferenceActionSource actionSource) {
        String paucMessageId = getNextPaucMessageId();
        MuteAllConferenceParticipants macp = new MuteAllConferenceParticipants(paucMessageId);
        MuteAllConferenceParticipantsResponseTracker macprt = new MuteAllConferenceParticipantsResponseTracker(this, mScsAgent.getContext(), listener, requestId, actionSource, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(macp, listener, macprt, true);
        return(result);
    }
    
    /**
     * Parameterless query answered through its tracker.
     */
    public ScsResult queryFollowedUsers(ScsResultListener listener, int requestId) {
        String paucMessageId = getNextPaucMessageId();
        QueryFollowedUsers qfu = new QueryFollowedUsers(paucMessageId);
        QueryFollowedUsersResponseTracker qfurt = new QueryFollowedUsersResponseTracker(this, mScsAgent.getContext(), listener, requestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qfu, listener, qfurt, true);
        return(result);
    }
    
    /**
     * Same request as testConnectivityWithQueryDomainInformation, but it needs the agent to be
     * operational.
     */
    public ScsResult queryDomainInformation(ScsResultListener listener, int requestId) {
        String paucMessageId = getNextPaucMessageId();
        QueryDomainInformation qdi = new QueryDomainInformation(paucMessageId);
        QueryDomainInformationResponseTracker qdirt = new QueryDomainInformationResponseTracker(this, mScsAgent.getContext(), listener, requestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qdi, listener, qdirt, true);
        return(result);
    }
    
    /**
     * Same request as queryDomainInformation, but with requiresConnection=false. It can therefore
     * go out while the agent is connected but not yet operational.
     */
    public ScsResult testConnectivityWithQueryDomainInformation(ScsResultListener listener, int requestId) {
        String paucMessageId = getNextPaucMessageId();
        QueryDomainInformation qdi = new QueryDomainInformation(paucMessageId);
        QueryDomainInformationResponseTracker qdirt = new QueryDomainInformationResponseTracker(this, mScsAgent.getContext(), listener, requestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qdi, listener, qdirt, false);
        return(result);
    }
    
    
    /**
     * Uses the extended QueryServerInformationEx message, answered through the Ex tracker.
     */
    public ScsResult queryServerInformation(ScsResultListener listener, int requestId) {
        String paucMessageId = getNextPaucMessageId();
        QueryServerInformationEx qsi = new QueryServerInformationEx(paucMessageId);
        QueryServerInformationResponseExTracker qsirt = new QueryServerInformationResponseExTracker(this, mScsAgent.getContext(), listener, requestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qsi, listener, qsirt, true);
        return(result);
    }

    /**
     * Same request as queryServerInformation, but with requiresConnection=false. It can therefore
     * go out while the agent is connected but not yet operational.
     */
    public ScsResult testConnectivityWithQueryServerInformation(ScsResultListener listener, int requestId) {
        String paucMessageId = getNextPaucMessageId();
        QueryServerInformationEx qsi = new QueryServerInformationEx(paucMessageId);
        QueryServerInformationResponseExTracker qsirt = new QueryServerInformationResponseExTracker(this, mScsAgent.getContext(), listener, requestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qsi, listener, qsirt, false);
        return(result);
    }

    /**
     * Send a request to delete location information for one or more JIDs.
     *
     * @param jids
     *      The JIDs whose location information should be deleted on the server. May be null.
     * @param listener
     *      The listener that will receive the result of the request.
     * @param scsRequestId
     *      An arbitrary integer that will be returned -- unchanged -- to the listener.
     *
     * @return
     *      ScsResult.SCS_OK if the request was sent;
     *      ScsResult.SCS_XMPP_NOT_CONNECTED if the ScsAgent isn't connected well enough
     *      to send requests.
     */
    public ScsResult requestDeleteLocationInfo(ArrayList<String> jids, ScsResultListener listener, int scsRequestId) {
        // A null jids list is accepted: the request goes out with no locations and the tracker
        // receives null. An empty list gives the same message but hands the tracker an empty list.
        String paucMessageId = getNextPaucMessageId();
        RequestDeleteLocationInfo rdli = new RequestDeleteLocationInfo(paucMessageId);
        if( jids != null ) {
            for(String jid : jids) {
                rdli.addNewLocations().setValue(jid);
            }
        }

        RequestDeleteLocationInfoResponseTracker rdlirt = new RequestDeleteLocationInfoResponseTracker(this, mScsAgent.getContext(), jids, listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(rdli, listener, rdlirt, true);
        return(result);
    }


    /**
     * Ask the server to start sending location information updates for the specified JID.
     *
     * @param jid
     *      the JID whose location information you want to start receiving.
     * @param listener
     *      The listener that will receive the result of the request.
     * @param scsRequestId
     *      An arbitrary integer that will be returned -- unchanged -- to the listener.
     *
     * @return
     *      ScsResult.SCS_OK if the request was sent;
     *      ScsResult.SCS_XMPP_NOT_CONNECTED if the ScsAgent isn't connected well enough
     *      to send requests.
     */
    public ScsResult requestStartLocationInfoUpdates(String jid, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        RequestStartLocationUpdates rslu = new RequestStartLocationUpdates(paucMessageId);
        // The JID is set as given; validity is left to isValid() before sending.
        rslu.setJid(jid);
        RequestStartLocationInfoUpdatesResponseTracker rslurt = new RequestStartLocationInfoUpdatesResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(rslu, listener, rslurt, true);
        return(result);
    }
    
    /**
     * Ask the server to stop sending location information updates for the specified JID.
     *
     * @param jid
     *      the JID whose location information you no longer want to receive.
     * @param listener
     *      The listener that will receive the result of the request.
     * @param scsRequestId
     *      An arbitrary integer that will be returned -- unchanged -- to the listener.
     *
     * @return
     *      ScsResult.SCS_OK if the request was sent;
     *      ScsResult.SCS_XMPP_NOT_CONNECTED if the ScsAgent isn't connected well enough
     *      to send requests.
     */
    public ScsResult requestStopLocationInfoUpdates(String jid, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        RequestStopLocationUpdates rslu = new RequestStopLocationUpdates(paucMessageId);
        // The JID is set as given; validity is left to isValid() before sending.
        rslu.setJid(jid);
        RequestStopLocationInfoUpdatesResponseTracker rslurt = new RequestStopLocationInfoUpdatesResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(rslu, listener, rslurt, true);
        return(result);
    }
    
    /**
     * Send an ScsLocation for our own full JID to the server.
     *
     * @param scsLocation The ScsLocation to be sent to the server.
     * @param isDelta whether this is a delta update.
     * @param listener the listener to be informed of the result of the request.
     * @param scsRequestId an id that will be returned to the listener.
     *
     * @return
     *      ScsResult.SCS_OK if the request was sent;
     *      ScsResult.SCS_XMPP_NOT_CONNECTED if the ScsAgent isn't connected well enough
     *      to send the update.
     */
    public ScsResult sendLocationUpdate(ScsLocation scsLocation, boolean isDelta, ScsResultListener listener, int scsRequestId) {
        // Always reports our own full JID, whichever location is passed. Latitude and longitude go
        // out as Double.toString text: 48.1374 becomes "48.1374", but 0.0001 becomes "1.0E-4".
        // Precision goes out as its enum constant name. scsLocation must not be null.
        String paucMessageId = getNextPaucMessageId();
        NotifyLocationUpdated nlu = new NotifyLocationUpdated(paucMessageId);
        nlu.setIsDelta(isDelta);
        nlu.setFullJid(mScsAgent.getOurFullJid());
        nlu.getLocationInformation().setLatitude(Double.toString(scsLocation.getLatitude()));
        nlu.getLocationInformation().setLongitude(Double.toString(scsLocation.getLongitude()));
        nlu.getLocationInformation().setPrecision(scsLocation.getLocationPrecision().name());
        // Address parts are set only when present, so missing ones stay unset in the message
        // instead of being set to null.
        if( scsLocation.getStreet() != null ) nlu.getLocationInformation().setStreet(scsLocation.getStreet());
        if( scsLocation.getNeighborhood() != null ) nlu.getLocationInformation().setNeighborhood(scsLocation.getNeighborhood());
        if( scsLocation.getCity() != null ) nlu.getLocationInformation().setCity(scsLocation.getCity());
        if( scsLocation.getCountry() != null ) nlu.getLocationInformation().setCountry(scsLocation.getCountry());
        // Presence is tested with getDate(), but the value sent is getNonlocalizedDate().
        if( scsLocation.getDate() != null) {
            nlu.getLocationInformation().setTimestamp(scsLocation.getNonlocalizedDate());
        }
        NotifyLocationUpdatedResponseTracker nlurt = new NotifyLocationUpdatedResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(nlu, listener, nlurt, true);
        return(result);
    }
    
    
    /**
     * Query the server for the current location of the specified JID.
     *
     * @param jid
     *      the JID whose ScsLocation information you want to query.
     * @param listener
     *      The listener that will receive the result of the query.
     * @param scsRequestId
     *      An arbitrary integer that will be returned -- unchanged -- to the listener.
     *
     * @return
     *      ScsResult.SCS_OK if the request was sent;
     *      ScsResult.SCS_XMPP_NOT_CONNECTED if the ScsAgent isn't connected well enough
     *      to send requests.
     */
    public ScsResult queryLocation(String jid, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        QueryCurrentLocation qcl = new QueryCurrentLocation(paucMessageId);
        // The JID is set as given; validity is left to isValid() before sending.
        qcl.setJid(jid);
        QueryCurrentLocationResponseTracker qclrt = new QueryCurrentLocationResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qcl, listener, qclrt, true);
        return(result);
    }
    
    /**
     * Query the status of the conference, including its current participants.
     * 
     * @param listener the listener which will get the results of the query
     * @param scsRequestId an id that the application can use to correlate initial requests with their responses
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected, ScsResult.SCS_OK if the request was sent
     */
    public ScsResult listConferenceParticipants(ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        // The conference status query carries no parameters; participants come back through
        // ConferenceStatusResponseTracker.
        QueryConferenceStatus qcs = new QueryConferenceStatus(paucMessageId);
        ConferenceStatusResponseTracker csrt = new ConferenceStatusResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qcs, listener, csrt, true);
        return(result);
    }
    
    /**
     * Ask the server to call the conference bridge through the specified call facility.
     * 
     * @param callFacility the facility to be used to make the call to the conference bridge
     * @param listener the listener which will get the status of the join conference request
     * @param scsRequestId an id that the application can use to correlate initial requests with their responses
     * @param actionSource the source of the conference action
     * @return ScsResult.SCS_OK if the request was sent or the facility was not set (reported through the listener),
     *         ScsResult.SCS_XMPP_NOT_CONNECTED if not connected
     */
    public ScsResult callConferenceBridge(ScsCallFacility callFacility, ScsResultListener listener, int scsRequestId, ConferenceManager.ConferenceActionSource actionSource) {
        String paucMessageId = getNextPaucMessageId();
        JoinConference jc = new JoinConference(paucMessageId);
        
        JoinConferenceResponseTracker jcrt = new JoinConferenceResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, actionSource, paucMessageId);
        // The tracker is built before the facility is checked so that an unusable facility can
        // still be reported to the listener through it. On that path the tracker is never
        // registered, the pending count is untouched and nothing is sent. SCS_OK is returned
        // because the failure travels through the listener, not the return value.
        ScsResult result = setPaucCallFacilityFromScsCallFacility(jc.getCallFacility(), callFacility);
        if (result == ScsResult.SCS_CALL_FACILITY_NOT_SET) {
            // report the failure through the response tracker
            jcrt.sendResponse(result);
            return(ScsResult.SCS_OK);
        } else {
            result = sendPaucMessageAndTrackResponse(jc, listener, jcrt, true);
        }
        return(result);
    }
    

    /**
     * Invites another user to join the conference.
     * 
     * @param partyToCallURIOrTelephoneNumber the URI or telephone number that will be invited
     * @param listener the listener that will receive the status of the request.
     * @param scsRequestId an ID the application can use to correlate requests with their responses.
     * @param actionSource the source of the conference action
     * @param sourceViewIndex passed on to the response tracker
     * @param sourceNumAliens passed on to the response tracker
     * @return ScsResult.SCS_OK if the request was sent, ScsResult.SCS_XMPP_NOT_CONNECTED if not connected
     */
    public ScsResult inviteToConferenceBridge(String partyToCallURIOrTelephoneNumber, ScsResultListener listener, int scsRequestId, ConferenceManager.ConferenceActionSource actionSource, int sourceViewIndex, int sourceNumAliens) {
        String paucMessageId = getNextPaucMessageId();
        InviteToConference itcm = new InviteToConference(paucMessageId);
        // The invitee is set unchecked, and the same value is also handed to the tracker.
        itcm.setUserToInvite(partyToCallURIOrTelephoneNumber);
        InviteToConferenceResponseTracker itcrt = new InviteToConferenceResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, actionSource, sourceViewIndex, sourceNumAliens, paucMessageId, partyToCallURIOrTelephoneNumber);
        ScsResult result = sendPaucMessageAndTrackResponse(itcm, listener, itcrt, true);
        return(result);
    }
    
    

    /**
     * Ask the server to let the user listen in on a voicemail being left, through the specified call facility.
     * 
     * @param voicemailHandle the handle of the voicemail being left.
     * @param scsCallFacility the call facility that will be used
     * @param listener the listener that will receive the status of the request
     * @param scsRequestId an ID the application can use to correlate requests with their responses.
     * @return ScsResult.SCS_OK if the request was sent or the facility was not set (reported through the listener),
     *         ScsResult.SCS_XMPP_NOT_CONNECTED if not connected, ScsResult.SCS_INVALID_PARAMS if the message was invalid.
     */
    public ScsResult listenInOnVoicemail(String voicemailHandle, ScsCallFacility scsCallFacility, ScsResultListener listener, int scsRequestId) {
        // A null voicemailHandle leaves the handle unset in the message; the tracker still
        // receives it as given. scsCallFacility must not be null: it is read by
        // setPaucCallFacilityFromScsCallFacility and again for the VoIP flag.
        String paucMessageId = getNextPaucMessageId();
        ListenVoicemailBeingLeft lvbl = new ListenVoicemailBeingLeft(paucMessageId);
        
        if (voicemailHandle != null) {
            lvbl.setVoicemailHandle(voicemailHandle);
        }
        
        ListenVoicemailBeingLeftResponseTracker lvblrt = new ListenVoicemailBeingLeftResponseTracker(this, mScsAgent.getContext(), voicemailHandle, scsCallFacility, listener, scsRequestId, paucMessageId);
        ScsResult result = setPaucCallFacilityFromScsCallFacility(lvbl.getCallFacility(), scsCallFacility);
        if (result == ScsResult.SCS_CALL_FACILITY_NOT_SET) {
            // report the failure through the response tracker
            lvblrt.sendResponse(result);
            return(ScsResult.SCS_OK);
        } else {
            // Only the voip facility listens at the VoIP client. Every other facility,
            // name_or_number included, sends false.
            if (scsCallFacility.getCallFacility() == ScsCallFacility.Facility.voip) {
                lvbl.setListenAtVoipClient(true);
            } else {
                lvbl.setListenAtVoipClient(false);
            }

            result = sendPaucMessageAndTrackResponse(lvbl, listener, lvblrt, true);
        }
        return(result);
    }

    /**
     * Ask the server to pick up a voicemail call being left, through the specified call facility.
     * 
     * @param voicemailHandle the handle of the voicemail being left.
     * @param scsCallFacility the call facility that will be used
     * @param listener the listener that will receive the status of the request
     * @param scsRequestId an ID the application can use to correlate requests with their responses.
     * @return ScsResult.SCS_OK if the request was sent or the facility was not set (reported through the listener),
     *         ScsResult.SCS_XMPP_NOT_CONNECTED if not connected, ScsResult.SCS_INVALID_PARAMS if the message was invalid.
     */
    public ScsResult pickupCall(String voicemailHandle, ScsCallFacility scsCallFacility, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        PickupVoicemailBeingLeft lvbl = new PickupVoicemailBeingLeft(paucMessageId);
        
        if (voicemailHandle != null) {
            lvbl.setVoicemailHandle(voicemailHandle);
        }
        PickupVoicemailBeingLeftResponseTracker lvblrt = new PickupVoicemailBeingLeftResponseTracker(this, mScsAgent.getContext(), voicemailHandle, scsCallFacility, listener, scsRequestId, paucMessageId);
        ScsResult result = setPaucCallFacilityFromScsCallFacility(lvbl.getCallFacility(), scsCallFacility);
        // An unusable facility is reported through the unregistered tracker, and SCS_OK is
        // returned with nothing sent, as in listenInOnVoicemail.
        if (result == ScsResult.SCS_CALL_FACILITY_NOT_SET) {
            // report the failure through the response tracker
            lvblrt.sendResponse(result);
            return(ScsResult.SCS_OK);
        } else {
            // Only the voip facility picks up at the VoIP client. Every other facility sends
            // false.
            if (scsCallFacility.getCallFacility() == ScsCallFacility.Facility.voip) {
                lvbl.setPickupAtVoipClient(true);
            } else {
                lvbl.setPickupAtVoipClient(false);
            }
            
            result = sendPaucMessageAndTrackResponse(lvbl, listener, lvblrt, true);
        }
        return(result);
    }

    /**
     * Send client messages to be written to the server's log at the given level.
     *
     * @param messagesToLog
     *     The messages to log on the server.
     * @param logLevel the log level of the messages
     * @param listener
     *     The listener that will receive the result of the request.
     * @param scsRequestId
     *     An arbitrary number that gets returned back to the listener.
     *
     * @return
     *     ScsResult.SCS_OK if the request was sent,
     *     ScsResult.SCS_INVALID_PARAMS if messagesToLog was null,
     *     ScsResult.SCS_XMPP_NOT_CONNECTED if the IM service wasn't
     *          available. No request was sent in this case.
     *     
     */
    public ScsResult logOnServer(ArrayList<String> messagesToLog, LogLevel.LogLevelEnum logLevel, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        LogOnServer logmessage = new LogOnServer(paucMessageId);
        // A null messagesToLog returns SCS_INVALID_PARAMS with no message or tracker, leaving a
        // gap in the id sequence. An empty list is still sent with no entries. The log level is
        // set only on this branch.
        if (messagesToLog != null) {
            for (String logEntry : messagesToLog ) {
                logmessage.addNewMessagesToLog().setValue(logEntry);
            }
            logmessage.getLogLevel().setLogLevel(logLevel);
            LogOnServerResponseTracker lostrt = new LogOnServerResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, messagesToLog, paucMessageId);
            ScsResult result = sendPaucMessageAndTrackResponse(logmessage, listener, lostrt, true);
            return(result);
        } else {
            return(ScsResult.SCS_INVALID_PARAMS);
        }
    }
    
    /**
     * Send a QueryCallLog request to the server for <b>missed</b> calls.
     * 
     * <p>This method sets the maximum number of recent calls to 100 and the maximum number of recent days to 90.</p>
     * 
     * @param listener
     *     The listener to be informed if the call was made validly or if there are any problems.
     * @param requestId
     *     An id to be used to associate the original request with callbacks.
     * @return
     *     ScsResult.SCS_OK if the request was sent out successfully,
     *     ScsResult.SCS_XMPP_NOT_CONNECTED if the IM service wasn't
     *          available. No request was sent in this case. 
     *     
     */
    public ScsResult getMissedCalls(ScsResultListener listener, int requestId) {
        // Missed calls only, capped by MAX_NUMBER_OF_CALLS and MAX_NUMBER_OF_DAYS.
        String paucMessageId = getNextPaucMessageId();
        QueryCallLog qcl = new QueryCallLog(paucMessageId);
        qcl.setMaxRecords(MAX_NUMBER_OF_CALLS);
        qcl.setNumberOfDays(MAX_NUMBER_OF_DAYS);
        qcl.getCallLogType().setCallLogType(CallLogType.CallLogTypeEnum.missed);
        CallLogsResponseTracker clrt = new CallLogsResponseTracker(this, mScsAgent.getContext(), listener, requestId,
                CallLogEntry.CallLogEntryType.MISSED, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qcl, listener, clrt, true);
        return(result);        
    }

    /**
     * Send a QueryCallLog request to the server for <b>inbound</b> calls.
     * 
     * <p>This method sets the maximum number of recent calls to 100 and the maximum number of recent days to 90.</p>
     * 
     * @param listener
     *     The listener to be informed if the call was made validly or if there are any problems.
     * @param requestId
     *     An id to be used to associate the original request with callbacks.
     * @return
     *     ScsResult.SCS_OK if the request was sent out successfully,
     *     ScsResult.SCS_XMPP_NOT_CONNECTED if the IM service wasn't
     *          available. No request was sent in this case. 
     *     
     */
    public ScsResult getInboundCalls(ScsResultListener listener, int requestId) {
        String paucMessageId = getNextPaucMessageId();
        // Same limits as getMissedCalls; only the log type differs.
        QueryCallLog qcl = new QueryCallLog(paucMessageId);
        qcl.setMaxRecords(MAX_NUMBER_OF_CALLS);
        qcl.setNumberOfDays(MAX_NUMBER_OF_DAYS);
        qcl.getCallLogType().setCallLogType(CallLogType.CallLogTypeEnum.inbound);
        CallLogsResponseTracker clrt = new CallLogsResponseTracker(this, mScsAgent.getContext(), listener, requestId,
                CallLogEntry.CallLogEntryType.INBOUND, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qcl, listener, clrt, true);
        return(result);        
    }

    /**
     * Send a QueryCallLog request to the server for <b>outgoing</b> calls.
     * 
     * <p>This method sets the maximum number of recent calls to 100 and the maximum number of recent days to 90.</p>
     * 
     * @param listener
     *     The listener to be informed if the call was made validly or if there are any problems.
     * @param requestId
     *     An id to be used to associate the original request with callbacks.
     * @return
     *     ScsResult.SCS_OK if the request was sent out successfully,
     *     ScsResult.SCS_XMPP_NOT_CONNECTED if the IM service wasn't
     *          available. No request was sent in this case. 
     *     
     */
    public ScsResult getOutgoingCalls(ScsResultListener listener, int requestId) {
        String paucMessageId = getNextPaucMessageId();
        // Same limits as getMissedCalls; the PAUC type is outbound, while the tracker is told
        // OUTBOUND.
        QueryCallLog qcl = new QueryCallLog(paucMessageId);
        qcl.setMaxRecords(MAX_NUMBER_OF_CALLS);
        qcl.setNumberOfDays(MAX_NUMBER_OF_DAYS);
        qcl.getCallLogType().setCallLogType(CallLogType.CallLogTypeEnum.outbound);
        CallLogsResponseTracker clrt = new CallLogsResponseTracker(this, mScsAgent.getContext(), listener, requestId,
                CallLogEntry.CallLogEntryType.OUTBOUND, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qcl, listener, clrt, true);
        return(result);        
    }

    /**
     * Send a QueryCallLog request to the server for <b>all</b> call logs
     * 
     * <p>this method sets the maximum number of recent calls to 100 and the maximum number of recent days to 90.</p>
     * 
     * @param listener
     *     The listener to be informed if the call was made validly or if there are any problems.
     * @param requestId
     *     An id to be used to associate the original request with callbacks.
     * @return
     *     ScsResult.SCS_OK if the request was sent out successfully,
     *     ScsResult.SCS_XMPP_NOT_CONNECTED if the IM service wasn't
     *          available. No request was sent in this case. 
     *     
     */
    public ScsResult getCallLogs(ScsResultListener listener, int requestId) {
        String paucMessageId = getNextPaucMessageId();
        // Same limits as getMissedCalls, with the all log type.
        QueryCallLog qcl = new QueryCallLog(paucMessageId);
        qcl.setMaxRecords(MAX_NUMBER_OF_CALLS);
        qcl.setNumberOfDays(MAX_NUMBER_OF_DAYS);
        qcl.getCallLogType().setCallLogType(CallLogType.CallLogTypeEnum.all);
        CallLogsResponseTracker clrt = new CallLogsResponseTracker(this, mScsAgent.getContext(), listener, requestId,
                CallLogEntry.CallLogEntryType.ALL, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qcl, listener, clrt, true);
        return(result);        
    }

    /**
     * Clears the user's inbound call logs
     * 
     * @param listener the listener which will be informed whether the clearing operation succeeded
     * @param callLogs the call logs which ought to be cleared
     * @param requestId the requestId that can be used by the receiving application to correlate the initial request with the response
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if the IM Chat Services are not up, ScsResult.SCS_OK if the message was sent along
     */
    public ScsResult clearInboundCallLogs(ScsResultListener listener, ArrayList<CallLogEntry> callLogs, int requestId) {
        // Each entry's getUniqueId() goes into the request. A null callLogs sends the inbound
        // clear with no ids and hands null to the tracker. clearOutboundCallLogs and
        // clearMissedCallLogs differ only in the log type.
        String paucMessageId = getNextPaucMessageId();
        ClearCallLogs clearCallLogs = new ClearCallLogs(paucMessageId);
        clearCallLogs.getCallLogType().setCallLogType(CallLogType.CallLogTypeEnum.inbound);
        if (callLogs != null) {
            for (CallLogEntry callLogEntry : callLogs) {
                clearCallLogs.addNewIds().setValue(callLogEntry.getUniqueId());
            }
        }
        ClearCallLogsResponseTracker clcrt = new ClearCallLogsResponseTracker(this, mScsAgent.getContext(), listener, requestId,
                CallLogEntry.CallLogEntryType.INBOUND, callLogs, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(clearCallLogs, listener, clcrt, true);
        return(result);        
    }

    /**
     * Clears the user's outbound call logs
     * 
     * @param listener the listener which will be informed whether the clearing operation succeeded
     * @param callLogs the call logs which ought to be cleared
     * @param requestId the requestId that can be used by the receiving application to correlate the initial request with the response
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if the IM Chat Services are not up, ScsResult.SCS_OK if the message was sent along
     */
    public ScsResult clearOutboundCallLogs(ScsResultListener listener, ArrayList<CallLogEntry> callLogs, int requestId) {
        String paucMessageId = getNextPaucMessageId();
        ClearCallLogs clearCallLogs = new ClearCallLogs(paucMessageId);
        clearCallLogs.getCallLogType().setCallLogType(CallLogType.CallLogTypeEnum.outbound);
        if (callLogs != null) {
            for (CallLogEntry callLogEntry : callLogs) {
                clearCallLogs.addNewIds().setValue(callLogEntry.getUniqueId());
            }
        }
        ClearCallLogsResponseTracker clcrt = new ClearCallLogsResponseTracker(this, mScsAgent.getContext(), listener, requestId,
                CallLogEntry.CallLogEntryType.OUTBOUND, callLogs, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(clearCallLogs, listener, clcrt, true);
        return(result);        
    }

    /**
     * Clears the user's missed call logs
     * 
     * @param listener the listener which will be informed whether the clearing operation succeeded
     * @param callLogs the call logs which ought to be cleared
     * @param requestId the requestId that can be used by the receiving application to correlate the initial request with the response
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if the IM Chat Services are not up, ScsResult.SCS_OK if the message was sent along
     */
    public ScsResult clearMissedCallLogs(ScsResultListener listener, ArrayList<CallLogEntry> callLogs, int requestId) {
        String paucMessageId = getNextPaucMessageId();
        ClearCallLogs clearCallLogs = new ClearCallLogs(paucMessageId);
        clearCallLogs.getCallLogType().setCallLogType(CallLogType.CallLogTypeEnum.missed);
        if (callLogs != null) {
            for (CallLogEntry callLogEntry : callLogs) {
                clearCallLogs.addNewIds().setValue(callLogEntry.getUniqueId());
            }
        }
        ClearCallLogsResponseTracker clcrt = new ClearCallLogsResponseTracker(this, mScsAgent.getContext(), listener, requestId,
                CallLogEntry.CallLogEntryType.MISSED, callLogs, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(clearCallLogs, listener, clcrt, true);
        return(result);        
    }
    
    /**
     * Clears the user's call logs of the specified type.
     * If callLogType is null, no call log type is set in the request.
     * 
     * @param listener the listener which will be notified if the clearing operation completed
     * @param callLogs the CallLogEntries which ought to be cleared
     * @param callLogType the type of call logs to be cleared
     * @param requestId the requestId that can be used by the receiving application to correlate the initial request with the response
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected, ScsResult.SCS_OK if the request was sent
     */
    public ScsResult clearCallLogs(ScsResultListener listener, ArrayList<CallLogEntry> callLogs, CallLogEntry.CallLogEntryType callLogType, int requestId) {
        // A null callLogType leaves the type unset in the message and is passed as null to the
        // tracker. A null callLogs sends the request with no ids and passes null to the tracker.
        // Each entry is identified on the wire by its getUniqueId().
        String paucMessageId = getNextPaucMessageId();
        ClearCallLogs clearCallLogs = new ClearCallLogs(paucMessageId);
        if (callLogType != null) {
            clearCallLogs.getCallLogType().setCallLogType(callLogType.toPaucType());
        }
        if (callLogs != null) {
            for (CallLogEntry callLogEntry : callLogs) {
                clearCallLogs.addNewIds().setValue(callLogEntry.getUniqueId());
            }
        }
        ClearCallLogsResponseTracker clcrt = new ClearCallLogsResponseTracker(this, mScsAgent.getContext(), listener, requestId,
                callLogType, callLogs, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(clearCallLogs, listener, clcrt, true);
        return(result);        
    }

    /**
     * The voicemail id goes into the message and is also kept by the tracker.
     */
    public ScsResult markVoicemailAsRead(String voicemailId, ScsResultListener scsResultListener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        MarkVoicemailAsRead mvmar = new MarkVoicemailAsRead(paucMessageId);
        mvmar.setVoicemailId(voicemailId);
        MarkVoicemailAsReadResponseTracker mvmarrt = new MarkVoicemailAsReadResponseTracker(this, voicemailId, mScsAgent.getContext(), scsResultListener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(mvmar, scsResultListener, mvmarrt, true);
        return(result);
    }

    /**
     * The voicemail id goes into the message and is also kept by the tracker.
     */
    public ScsResult markVoicemailAsUnread(String voicemailId, ScsResultListener scsResultListener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        MarkVoicemailAsUnread mvmaur = new MarkVoicemailAsUnread(paucMessageId);
        mvmaur.setVoicemailId(voicemailId);
        MarkVoicemailAsUnreadResponseTracker mvmaurrt = new MarkVoicemailAsUnreadResponseTracker(this, voicemailId, mScsAgent.getContext(), scsResultListener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(mvmaur, scsResultListener, mvmaurrt, true);
        return(result);
    }
    
    /**
     * Ask the server to search its directory for the provided pattern.
     * 
     * @param searchPattern The search pattern.
     * @param listener the listener which will receive the response
     * @param scsRequestId an id that the application can use to correlate initial requests with their callbacks
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected, ScsResult.SCS_OK if the request was sent
     */
    public ScsResult findUser(String searchPattern, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        FindUser findUser = new FindUser(paucMessageId);
        // The pattern is sent unchanged; an empty or null pattern is left to isValid() before
        // sending.
        findUser.setPatternToFind(searchPattern);
        FindUserResponseTracker furt = new FindUserResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(findUser, listener, furt, true);
        return(result);
    }

    /**
     * Ask the server to place a call to the specified party through the specified call facility.
     * 
     * @param partyToCall the party to call -- a name, a number or an extension
     * @param partyToCallName the name of the party to call, if known
     * @param callFacility the call facility to use
     * @param listener the listener which will be notified of the success or failure of the request
     * @param scsRequestId an id that the application can use to correlate initial requests with their callbacks.
     * @param scsCallContext the context of the call
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected, ScsResult.SCS_OK if the request was sent
     *         or the facility was not set (reported through the listener)
     */
    public ScsResult makeCall(String partyToCall, String partyToCallName, ScsCallFacility callFacility, ScsResultListener listener, int scsRequestId, ScsCallContext scsCallContext) {
        String paucMessageId = getNextPaucMessageId();
        CallUser cum = new CallUser(paucMessageId);
        cum.setPartyToCall(partyToCall);
        // callFacility must not be null: it is encoded into the correlator and read for the
        // tracker before the facility check below. The correlator carries the facility as encoded
        // by MakeCallDataCodec, alongside the facility field set further down.
        String correlatorString = MakeCallDataCodec.encode(callFacility);
        cum.setCorrelatorId(correlatorString);
        CallUserResponseTracker curt = new CallUserResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId, partyToCall, partyToCallName, callFacility.getCallFacilityAsString(mScsAgent.getContext()), 
                callFacility.getCallFacility(), scsCallContext);
        ScsResult result = setPaucCallFacilityFromScsCallFacility(cum.getCallFacility(), callFacility);
        // Same pattern as callConferenceBridge: an unusable name_or_number facility is reported
        // through the unregistered tracker, and SCS_OK is returned with nothing sent.
        if (result == ScsResult.SCS_CALL_FACILITY_NOT_SET) {
            // report the failure through the response tracker
            curt.sendResponse(result);
            return(ScsResult.SCS_OK);
        } else {
            result = sendPaucMessageAndTrackResponse(cum, listener, curt, true);
        }
        return(result);
    }
    
    /**
     * Get the names of the user's voicemail folders, in the device's language.
     * 
     * @param listener the listener which will be informed of the status of this request
     * @param scsRequestId an id that the application can use to correlate initial requests with their callbacks
     * @return SCS_OK if the request was sent, SCS_XMPP_NOT_CONNECTED if not connected
     */
    public ScsResult getUserVoicemailFolders(ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        QueryVoicemailFolderNames qvfn = new QueryVoicemailFolderNames(paucMessageId);
        // Only the language part of the device locale is sent, e.g. "en" for an en_US device.
        qvfn.setLocale(mScsAgent.getContext().getResources().getConfiguration().locale.getLanguage());
        VoicemailFolderNamesResponseTracker vfnrt = new VoicemailFolderNamesResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qvfn, listener, vfnrt, true);
        return(result);
    }
    
    /**
     * Get the user's voicemail folder status.
     * 
     * @param listener the listener which will be informed of the status of this request
     * @param scsRequestId an id that the application can use to correlate initial requests with their callbacks
     * @param voicemailFolderType the folder whose status is of interest
     * @return SCS_OK if the request was sent, SCS_XMPP_NOT_CONNECTED if not connected
     */
    public ScsResult getUserVoicemailFolderStatus(ScsResultListener listener, int scsRequestId, VoicemailFolder.Type voicemailFolderType) {
        String paucMessageId = getNextPaucMessageId();
        QueryVoicemailFolderStatus qvfs = new QueryVoicemailFolderStatus(paucMessageId);
        qvfs.setServerHostPort("https://" + mScsAgent.getServerName() + ":" + mScsAgent.getServerPort());
        qvfs.getVoicemailFolderType().setVoicemailFolderType(voicemailFolderType.toPaucType());
        qvfs.setLocale(mScsAgent.getContext().getResources().getConfiguration().locale.getLanguage());
        VoicemailFolderStatusResponseTracker vfsrt = new VoicemailFolderStatusResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qvfs, listener, vfsrt, true);
        return(result);
    }
    
    /**
     * Get a voicemail message.
     * 
     * @param voicemailHandle the id of the voicemail message that ought to be queried
     * @param voicemailFolderType the folder of the voicemail message
     * @param listener the listener which will be informed of the status of this request
     * @param scsRequestId an id that the application can use to correlate initial requests with their callbacks
     * @return SCS_OK if the request was sent, SCS_XMPP_NOT_CONNECTED if not connected
     */
    public ScsResult getUserVoicemailMessage(String voicemailHandle, VoicemailFolder.Type voicemailFolderType, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        QueryVoicemailMessage qvfm = new QueryVoicemailMessage(paucMessageId);
        // Built the same way as in getUserVoicemailFolderStatus.
        qvfm.setServerHostPort("https://" + mScsAgent.getServerName() + ":" + mScsAgent.getServerPort());
        qvfm.getVoicemailFolderType().setVoicemailFolderType(voicemailFolderType.toPaucType());
        qvfm.setVoicemailId(voicemailHandle);
        qvfm.setLocale(mScsAgent.getContext().getResources().getConfiguration().locale.getLanguage());
        VoicemailMessageResponseTracker vmrt = new VoicemailMessageResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qvfm, listener, vmrt, true);
        return(result);
    }

    /**
     * Parameterless query; the tracker handles whatever the server reports back.
     */
    public ScsResult getVoicemailBeingDepositedStateInfo(ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        QueryVoicemailBeingLeft qvbl = new QueryVoicemailBeingLeft(paucMessageId);
        VoicemailBeingLeftResponseTracker vblrt = new VoicemailBeingLeftResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(qvbl, listener, vblrt, true);
        return(result);
    }
    
    /**
     * Move the voicemail message to the specified folder.
     * 
     * @param voicemailHandle the id of the voicemail message to be moved
     * @param voicemailFolderType the folder to which the voicemail message is to be moved.
     * @param listener the listener which will be notified of the success or failure of this method
     * @param scsRequestId an id that the application can use to correlate requests with their responses
     * @return ScsResult.SCS_OK if the message was sent, ScsResult.SCS_XMPP_NOT_CONNECTED if not connected
     */
    public ScsResult moveVoicemailToFolder(String voicemailHandle, VoicemailFolder.Type voicemailFolderType, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        MoveVoicemailToFolder movevmfolder = new MoveVoicemailToFolder(paucMessageId);
        // The destination folder id sent is the string form of the PAUC folder type.
        movevmfolder.setDestinationFolderId(voicemailFolderType.toPaucType().toString());
        movevmfolder.setVoicemailId(voicemailHandle);
        MoveVoicemailToFolderResponseTracker mvmfrt = new MoveVoicemailToFolderResponseTracker(this, voicemailHandle, voicemailFolderType, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(movevmfolder, listener, mvmfrt, true);
        return(result);
    }
    
    /**
     * Delete the voicemail message.
     * 
     * @param voicemailHandle the id of the voicemail message to be deleted
     * @param listener the listener which will be notified of the success or failure of this method
     * @param scsRequestId an id that the application can use to correlate requests with their responses
     * @return ScsResult.SCS_OK if the message was sent, ScsResult.SCS_XMPP_NOT_CONNECTED if not connected
     */
    public ScsResult deleteVoicemail(String voicemailHandle, ScsResultListener listener, int scsRequestId) {
        String paucMessageId = getNextPaucMessageId();
        DeleteVoicemail deletevm = new DeleteVoicemail(paucMessageId);
        deletevm.setVoicemailId(voicemailHandle);
        DeleteVoicemailResponseTracker deletevmrt = new DeleteVoicemailResponseTracker(this, voicemailHandle, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(deletevm, listener, deletevmrt, true);
        return(result);
    }

    /**
     * Set the specified call facility's number.
     * 
     * @param callFacility the call facility whose number is to be changed.
     * @param callFacilityNumber the call facility number that is being set.
     * @param listener the listener to be notified of the result of the request
     * @param requestId the id with which the application can associate initial requests with their callbacks
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected, ScsResult.SCS_OK if the request was sent
     */
    public ScsResult setCallFacilityNumber(ScsCallFacility callFacility, String callFacilityNumber, ScsResultListener listener, int requestId) {
        String paucMessageId = getNextPaucMessageId();
        SetCallFacilityNumber setCFNumber = new SetCallFacilityNumber(paucMessageId);
        setCFNumber.setNumber(callFacilityNumber);
        // returned status is ignored here
        setPaucCallFacilityFromScsCallFacility(setCFNumber.getCallFacility(), callFacility);
        // When the facility is name_or_number with a null or empty name, the message still goes
        // out with only the facility kind set. The isValid() check before sending is then what
        // decides whether it is refused.
        SetCallFacilityNumberResponseTracker setCFNumberRT = new SetCallFacilityNumberResponseTracker(this, mScsAgent.getContext(), listener, requestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(setCFNumber, listener, setCFNumberRT, true);
        return(result);
    }

    /**
     * Query the server for the user's call facility numbers.
     * 
     * @param callFacilityNumberListener the listener to be notified of the response.
     * @param requestId the id with which the application can associate requests with their callbacks
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected, ScsResult.SCS_OK if the request was sent
     */
    public ScsResult queryCallFacilityNumbers(ScsResultListener callFacilityNumberListener, int requestId) {
        String paucMessageId = getNextPaucMessageId();
        QueryCallFacilityNumbers querycfnumbersmessage = new QueryCallFacilityNumbers(paucMessageId);
        QueryCallFacilityNumbersResponseTracker qcfnriRT = new QueryCallFacilityNumbersResponseTracker(this, mScsAgent.getContext(), callFacilityNumberListener, requestId, paucMessageId);
        ScsResult result = sendPaucMessageAndTrackResponse(querycfnumbersmessage, callFacilityNumberListener, qcfnriRT, true);
        return(result);
    }
    
    
    /**
     * Query the server for the list of established calls.
     * 
     * @param listener the listener that will receive the result of the query
     * @param scsRequestId an id that the application can use to correlate initial requests
     *                 with their responses
     * @return ScsResult.SCS_OK if the request was sent,
     *         ScsResult.SCS_XMPP_NOT_CONNECTED if not connected
     */
    public ScsResult queryEstablishedCalls(ScsResultListener listener, int scsRequestId) {
        ScsResult result;
        String paucMessageId = getNextPaucMessageId();
        // Parameterless query. The call-handle methods below follow this same build, track and
        // send pattern.
        QueryEstablishedCalls queryEstablishedCalls = new QueryEstablishedCalls(paucMessageId);
        QueryEstablishedCallsResponseTracker qecRT = new QueryEstablishedCallsResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        result=sendPaucMessageAndTrackResponse(queryEstablishedCalls, listener, qecRT, true);
        return(result);
    }
    
    /**
     * Transfer the call to the specified name or number.
     * 
     * @param callId the handle of the call to transfer
     * @param transferTo the name or number that the call ought to go to
     * @param listener the listener to be notified of the transfer status
     * @param scsRequestId an id for initial request-callback correlation
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected or ScsResult.SCS_OK.
     */
    public ScsResult transferCall(String callId, String transferTo, ScsResultListener listener, int scsRequestId) {
        ScsResult result;
        String paucMessageId = getNextPaucMessageId();
        TransferCall transferCallMessage = new TransferCall(paucMessageId);
        transferCallMessage.setCallId(callId);
        // A transfer target is always sent as a name_or_number facility. Unlike
        // setPaucCallFacilityFromScsCallFacility, a null or empty transferTo is not rejected here.
        transferCallMessage.getCallFacility().setFacility(CallFacility.FacilityEnum.name_or_number);
        transferCallMessage.getCallFacility().setNameOrNumber(transferTo);
        TransferCallResponseTracker transferCallRT = new TransferCallResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        result=sendPaucMessageAndTrackResponse(transferCallMessage, listener, transferCallRT, true);
        return(result);
    }
    
    /**
     * Disconnect the call with the specified call handle.
     * 
     * @param callId the handle of the call to disconnect
     * @param listener the listener to be notified of the result
     * @param scsRequestId an id for initial request-callback correlation
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected or ScsResult.SCS_OK.
     */
    public ScsResult disconnectCall(String callId, ScsResultListener listener, int scsRequestId) {
        ScsResult result;
        String paucMessageId = getNextPaucMessageId();
        DisconnectCall disconnectCallMessage = new DisconnectCall(paucMessageId);
        disconnectCallMessage.setCallId(callId);
        DisconnectCallResponseTracker disconnectCallRT = new DisconnectCallResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        result=sendPaucMessageAndTrackResponse(disconnectCallMessage, listener, disconnectCallRT, true);
        return(result);
    }

    /**
     * Asks the server to start recording the specified call. 
     * @param callId the handle of the call
     * @param listener the listener to be notified of the result
     * @param scsRequestId an id for initial request-callback correlation
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected or ScsResult.SCS_OK.
     */
    public ScsResult startCallRecording(String callId, ScsResultListener listener, int scsRequestId) {
        ScsResult result;
        String paucMessageId = getNextPaucMessageId();
        StartCallRecording startCallRecordingMessage = new StartCallRecording(paucMessageId);
        startCallRecordingMessage.setCallId(callId);
        StartCallRecordingResponseTracker startCallRecordingRT = new StartCallRecordingResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        result=sendPaucMessageAndTrackResponse(startCallRecordingMessage, listener, startCallRecordingRT, true);
        return(result);
    }

    /**
     * Asks the server to stop recording the specified call. 
     * @param callId the handle of the call
     * @param listener the listener to be notified of the result
     * @param scsRequestId an id for initial request-callback correlation
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected or ScsResult.SCS_OK.
     */
    public ScsResult stopCallRecording(String callId, ScsResultListener listener, int scsRequestId) {
        ScsResult result;
        String paucMessageId = getNextPaucMessageId();
        StopCallRecording stopCallRecordingMessage = new StopCallRecording(paucMessageId);
        stopCallRecordingMessage.setCallId(callId);
        StopCallRecordingResponseTracker stopCallRecordingRT = new StopCallRecordingResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        result=sendPaucMessageAndTrackResponse(stopCallRecordingMessage, listener, stopCallRecordingRT, true);
        return(result);
    }
    
    /**
     * Ask the server to hand off the specified call.
     * 
     * @param callHandle the handle of the call to hand off
     * @param listener the listener to be notified of the result
     * @param scsRequestId an id for initial request-callback correlation
     * 
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected or ScsResult.SCS_OK.
     */
    public ScsResult handoffCall(String callHandle, ScsResultListener listener, int scsRequestId) {
        ScsResult result;
        String paucMessageId = getNextPaucMessageId();
        HandoffCall handoffCallMessage = new HandoffCall(paucMessageId);
        // The hand-off request carries the handle in its call id field.
        handoffCallMessage.setCallId(callHandle);
        HandoffCallResponseTracker handoffCallRT = new HandoffCallResponseTracker(this, mScsAgent.getContext(), listener, scsRequestId, paucMessageId);
        result=sendPaucMessageAndTrackResponse(handoffCallMessage, listener, handoffCallRT, true);
        return(result);
    }

    /**
     * Query the server for the mobile twinning settings.
     *
     * @param resultListener
     *     The listener that will get the results
     * @param scsRequestId
     *     An arbitrary id returned to the listener.
     *
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected,
     *         ScsResult.SCS_OK if the request was sent
     */
    public ScsResult queryMobileTwinningNumber(ScsResultListener resultListener, int scsRequestId) {
        ScsResult result = null;
        String paucMessageId = getNextPaucMessageId();
        QueryTwinning mtqrm = new QueryTwinning(paucMessageId);
        QueryTwinningNumberResponseTracker mtirt = new QueryTwinningNumberResponseTracker(this, mScsAgent.getContext(), resultListener, scsRequestId, paucMessageId);
        // Parameterless query; results reach resultListener through the tracker.
        result = sendPaucMessageAndTrackResponse(mtqrm, resultListener, mtirt, true);
        return(result);
    }
    
    /**
     * Query the server for whether mobile twinning is allowed for this user.
     * 
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected,
     *         ScsResult.SCS_OK if the request was sent
     */
    public ScsResult queryMobileTwinningAllowed(ScsResultListener resultListener, int scsRequestId) {
        ScsResult result;
        String paucMessageId = getNextPaucMessageId();
        QueryTwinningAllowed tallowedMessage = new QueryTwinningAllowed(paucMessageId);
        QueryTwinningAllowedResponseTracker tallowedrt = new QueryTwinningAllowedResponseTracker(this, mScsAgent.getContext(), resultListener, scsRequestId, paucMessageId);
        result = sendPaucMessageAndTrackResponse(tallowedMessage, resultListener, tallowedrt, true);
        return(result);
    }
    
    /**
     * Query the server for the do-not-disturb setting.
     * 
     * @param resultListener the listener that will get the result
     * @param scsRequestId an arbitrary id returned to the listener
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected, ScsResult.SCS_OK if the request was sent
     */
    public ScsResult queryTelephonyDndSetting(ScsResultListener resultListener, int scsRequestId) {
        ScsResult result;
        String paucMessageId = getNextPaucMessageId();
        QueryDNDState dndStateMessage = new QueryDNDState(paucMessageId);
        QueryTelephonyDndResponseTracker dndStateRT = new QueryTelephonyDndResponseTracker(this, mScsAgent.getContext(), resultListener, scsRequestId, paucMessageId);
        result = sendPaucMessageAndTrackResponse(dndStateMessage, resultListener, dndStateRT, true);
        return(result);
    }
    
    /**
     * Set the mobile twinning state and number.
     *
     * @param twinningEnabled
     *     whether twinning is to be enabled.
     * @param twinningNumber
     *     the number to twin to.
     * @param resultListener
     *     The listener that will get the results
     * @param scsRequestId
     *     An arbitrary id returned to the listener.
     * @param actionSource
     *     the source of the twinning action
     *
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected,
     *         ScsResult.SCS_OK if the request was sent
     */
    public ScsResult setMobileTwinningNumber(boolean twinningEnabled, String twinningNumber, ScsResultListener resultListener, int scsRequestId, MobileTwinningManager.TwinningActionSource actionSource) {
        ScsResult result = null;
        String paucMessageId = getNextPaucMessageId();
        SetTwinning setTwinning = new SetTwinning(paucMessageId);
        setTwinning.setTwinnedNumber(twinningNumber);
        // The enabled flag and the number are also kept by the tracker, together with
        // actionSource.
        setTwinning.setEnabled(twinningEnabled);
        SetTwinningResponseTracker mtirt = new SetTwinningResponseTracker(this, mScsAgent.getContext(), resultListener, scsRequestId, actionSource, twinningEnabled, twinningNumber, paucMessageId);
        result = sendPaucMessageAndTrackResponse(setTwinning, resultListener, mtirt, true);
        return(result);
    }
    
    /**
     * Sets the dnd state for the telephony subsystem.
     * 
     * @param dndState the desired dnd state
     * @param resultListener the listener that will get the responses
     * @param scsRequestId an arbitrary id returned to the listener
     * @param actionSource the source of the action
     * 
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if not connected, ScsResult.SCS_OK if the request was sent
     */
    public ScsResult setTelephonyDndState(boolean dndState, ScsResultListener resultListener, int scsRequestId,  
                                          MobileTwinningManager.TwinningActionSource actionSource ) {
        ScsResult result = null;
        String paucMessageId = getNextPaucMessageId();
        SetDNDState setDndState = new SetDNDState(paucMessageId);
        setDndState.setDNDOn(dndState);
        // dndState and actionSource are also kept by the tracker.
        SetTelephonyDndStateResponseTracker stdsrt = new SetTelephonyDndStateResponseTracker(this, mScsAgent.getContext(), resultListener, scsRequestId, actionSource, dndState, paucMessageId);
        result = sendPaucMessageAndTrackResponse(setDndState, resultListener, stdsrt, true);
        return(result);
    }
    
    /**
     * Ask the server to change the logged-in user's password.
     * 
     * @param oldPassword the old password
     * @param newPassword the new password
     * @param scsResultListener the listener that will get the result
     * @param scsRequestId an arbitrary id returned to the listener
     * @return ScsResult.SCS_OK if the request was sent, ScsResult.SCS_INVALID_PARAMS if the message was invalid,
     *         ScsResult.SCS_XMPP_NOT_CONNECTED if not connected
     */
    public ScsResult changePassword(String oldPassword, String newPassword, ScsResultListener scsResultListener, int scsRequestId) {
        ScsResult result = null;
        String paucMessageId = getNextPaucMessageId();
        ChangePassword changePassword = new ChangePassword(paucMessageId);
        // The passwords travel inside the message text. sendMessageIfProperlyConnected logs only
        // the length of outgoing text, not its content.
        changePassword.setNewPassword(newPassword);
        changePassword.setOldPassword(oldPassword);
        ChangePasswordResponseTracker changePasswordRT = new ChangePasswordResponseTracker(this, mScsAgent.getContext(), scsResultListener, scsRequestId, paucMessageId);
        result = sendPaucMessageAndTrackResponse(changePassword, scsResultListener, changePasswordRT, true);
        return(result);
    }

    /**
     * Query the server's password complexity rules.
     */
    public ScsResult queryPasswordComplexityRules(ScsResultListener scsResultListener, int scsRequestId) {
        ScsResult result = null;
        String paucMessageId = getNextPaucMessageId();
        QueryPasswordComplexityRules queryPasswordComplexityRules = new QueryPasswordComplexityRules(paucMessageId);
        QueryPasswordComplexityRulesResponseTracker queryPasswordComplexityRuleRT = new QueryPasswordComplexityRulesResponseTracker(this, mScsAgent.getContext(), scsResultListener, scsRequestId, paucMessageId);
        result = sendPaucMessageAndTrackResponse(queryPasswordComplexityRules, scsResultListener, queryPasswordComplexityRuleRT, true);
        return(result);
    }
    
    
    
    
    
    /**
     * Add the specified jid to the buddy list of the current logged-in user.
     *  
     * @param jid the jid to be added
     * @param listener the listener which will be informed whether the operation succeeded
     * @param requestId the requestId that can be used by the receiving application to correlate the initial request with the response
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if the IM Chat Services are not up, ScsResult.SCS_OK if the request was sent
     */
    public ScsResult addToRoster(String jid,ScsResultListener listener, int requestId) {
        // The initial SCS_OK is always overwritten by the send result.
        ScsResult result = ScsResult.SCS_OK;
        String paucMessageId = getNextPaucMessageId();
        AddToRoster addToRoster = new AddToRoster(paucMessageId);
        addToRoster.setJid(jid);
        ResponseTracker addToRosterTracker = new AddToRosterResponseTracker(this, mScsAgent.getContext(), listener, requestId, paucMessageId);
        result = sendPaucMessageAndTrackResponse(addToRoster, listener, addToRosterTracker, true);
        return(result);        
    }

    /**
     * Deletes the specified jid from the buddy list of the current logged-in user.
     *  
     * @param jid the jid which is to be deleted
     * @param listener the listener which will be informed whether the operation succeeded
     * @param requestId the requestId that can be used by the receiving application to correlate the initial request with the response
     * @return ScsResult.SCS_XMPP_NOT_CONNECTED if the IM Chat Services are not up, ScsResult.SCS_OK if the request was sent
     */
    public ScsResult deleteFromRoster(String jid, ScsResultListener listener, int requestId) {
        // The initial SCS_OK is always overwritten by the send result.
        ScsResult result = ScsResult.SCS_OK;
        String paucMessageId = getNextPaucMessageId();
        DeleteFromRoster deleteFromRoster = new DeleteFromRoster(paucMessageId);
        deleteFromRoster.setJid(jid);
        ResponseTracker deleteFromRosterTracker = new DeleteFromRosterResponseTracker(this, mScsAgent.getContext(), listener, requestId, paucMessageId);
        result = sendPaucMessageAndTrackResponse(deleteFromRoster, listener, deleteFromRosterTracker, true);
        return(result);        
    }

    
    /****************************************************************************************
     * NOTIFY CALLBACKS
     ****************************************************************************************/
    
    /**
     * Passes the notification that call logs of a type have been cleared on to the agent.
     */
    @Override
    public void handleNotifyCallLogsClearedMessage(NotifyCallLogsCleared notifyCallLogsCleared) {
        try {
            // The type is passed on as the enum constant name, e.g. "missed". Any exception, such
            // as a missing call log type, is logged here and not rethrown.
            String type = notifyCallLogsCleared.getCallLogType().getCallLogType().name();
            mScsAgent.announceCallLogsCleared(type);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e("ScsCommander", "handleNotifyCallLogsClearedMessage exception: " + ex.getMessage());
        }
    }
    
    
    /**
     * Converts the changed call records to call log entries, latest first,
     * and passes them on to the agent.
     */
    @Override
    public void handleNotifyCallLogsChangedMessage(NotifyCallLogsChanged notifyCallLogsChanged) {
    	try {
            // Records are converted one by one and sorted latest first before the agent sees them.
            // A notification with no records still announces an empty list. Any exception is
            // logged and nothing is announced.
            ArrayList<CallLogEntry> callLogList = new ArrayList<CallLogEntry>();
    		for (CallRecord cr : notifyCallLogsChanged.getCallRecords()) {
    			CallLogEntry newCallLogRecord = new CallLogEntry(cr);
    			callLogList.add(newCallLogRecord);
    		}
            Collections.sort(callLogList, new CallLogEntry.LatestCallLogFirstComparator());
    		mScsAgent.announceCallLogsChanged(callLogList);
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		Log.e("ScsCommander", "handleNotifyCallLogsChangedMessage exception: " + ex.getMessage());
    	}
    }
    
    /**
     * ACTION NOTIFICATION
     * Passes the followed-user-more-available event on to the agent.
     *
     * @param notifyFollowedUserMoreAvailableMessage
     */
    @Override
    public void handleNotifyFollowedUserMoreAvailableMessage(
            NotifyFollowedUserMoreAvailable notifyFollowedUserMoreAvailableMessage) {
        // Reads the callable user details three times; the message must carry them.
        mScsAgent.announceFollowedUserMoreAvailableEvent(
                notifyFollowedUserMoreAvailableMessage.getEventDescription(),
                notifyFollowedUserMoreAvailableMessage.getCallableUserDetails().getExtension(),
                notifyFollowedUserMoreAvailableMessage.getCallableUserDetails().getName(),
                notifyFollowedUserMoreAvailableMessage.getCallableUserDetails().getImId());
    }

    /**
     * ACTION NOTIFICATION
     * Notifies the agent that the active talker changed for the specified conference.
     * 
     * @param notifyActiveConferenceTalkerChangedMessage
     */
    @Override
    public void handleNotifyActiveConferenceTalkerChangedMessage(
            NotifyActiveConferenceTalkerChanged notifyActiveConferenceTalkerChangedMessage) {
        ConferenceParticipant activeTalker = null;
        // activeTalker stays null when the message carries no participant, and the agent is then
        // called with null.
        if( notifyActiveConferenceTalkerChangedMessage.getConferenceParticipant().isSet() )
            activeTalker = new ConferenceParticipant(notifyActiveConferenceTalkerChangedMessage.getConferenceParticipant());
        mScsAgent.announceActiveConferenceTalkerChangedEvent(notifyActiveConferenceTalkerChangedMessage.getConferenceExtension(), activeTalker);
    }

    /**
     * ACTION NOTIFICATION
     * This method handles the event where a conference bridge changes to locked or unlocked state.
     * 
     * @param notifyConferenceLockStatusChangedMessage
     */
    @Override
    public void handleNotifyConferenceLockStatusChangedMessage(
            NotifyConferenceLockStatusChanged notifyConferenceLockStatusChangedMessage) {
        mScsAgent.announceConferenceLockStateChangedEvent(notifyConferenceLockStatusChangedMessage.getConferenceExtension(), 
                notifyConferenceLockStatusChangedMessage.getIsLocked());
    }

    /**
     * ACTION NOTIFICATION
     * 
     * @param notifyConferenceParticipantAliasChangedMessage
     */
    @Override
    public void handleNotifyConferenceParticipantAliasChangedMessage(
            NotifyConferenceParticipantAliasChanged notifyConferenceParticipantAliasChangedMessage) { 
        mScsAgent.announceConferenceParticipantAliasChangedEvent(
                notifyConferenceParticipantAliasChangedMessage.getAliasMapping().getOriginalName(), 
                notifyConferenceParticipantAliasChangedMessage.getAliasMapping().getAlias());
    }

    /**
     * ACTION NOTIFICATION
     * Notifies the agent that a conference participant mute state has changed.
     * 
     * @param notifyConferenceParticipantMuteStateChangedMessage
     */
    @Override
    public void handleNotifyConferenceParticipantMuteStateChangedMessage(
            NotifyConferenceParticipantMuteStateChanged notifyConferenceParticipantMuteStateChangedMessage) {
        ConferenceParticipant participant = new ConferenceParticipant(
                notifyConferenceParticipantMuteStateChangedMessage.getConferenceParticipant());
        mScsAgent.announceConferenceParticipantMuteStateChangedEvent(notifyConferenceParticipantMuteStateChangedMessage.getConferenceExtension(), participant);  
    }

    /**
     * ACTION NOTIFICATION
     * Notifies the agent that a participant has entered the named conference.
     * 
     * @param notifyParticipantEnteredConferenceMessage
     */
    @Override
    public void handleNotifyParticipantEnteredConferenceMessage(
            NotifyParticipantEnteredConference notifyParticipantEnteredConferenceMessage) {
        ConferenceParticipant participant = new ConferenceParticipant(
                notifyParticipantEnteredConferenceMessage.getConferenceParticipant());
        mScsAgent.announceParticipantEnteredConferenceEvent(notifyParticipantEnteredConferenceMessage.getConferenceExtension(), participant);
    }

    /**
     * ACTION NOTIFICATION
     * Notifies the agent that a participant left the named conference.
     * 
     * @param notifyParticipantLeftConferenceMessage
     */
    @Override
    public void handleNotifyParticipantLeftConferenceMessage(
            NotifyParticipantLeftConference notifyParticipantLeftConferenceMessage) {
        ConferenceParticipant participant = new ConferenceParticipant(
            notifyParticipantLeftConferenceMessage.getConferenceParticipant());
        mScsAgent.announceParticipantLeftConferenceEvent(notifyParticipantLeftConferenceMessage.getConferenceExtension(), participant);
    }

    /**
     * ACTION NOTIFICATION
     * Passes the details of a voicemail being left, and its handle, on to the agent.
     * 
     * @param notifyVoicemailBeingLeftMessage
     */
    @Override
    public void handleNotifyVoicemailBeingLeftMessage(NotifyVoicemailBeingLeft notifyVoicemailBeingLeftMessage) {
        mScsAgent.announceVoicemailMessageBeingLeftEvent(notifyVoicemailBeingLeftMessage.getCallableUserDetails().getName(),
            notifyVoicemailBeingLeftMessage.getCallableUserDetails().getExtension(),
            notifyVoicemailBeingLeftMessage.getCallableUserDetails().getSipId(),
            notifyVoicemailBeingLeftMessage.getCallableUserDetails().getImId(),
            notifyVoicemailBeingLeftMessage.getCallableUserDetails().getIsLocal(),
            notifyVoicemailBeingLeftMessage.getVoicemailHandle());
    }

    /**
     * ACTION NOTIFICATION
     * A voicemail is no longer being left; tells the agent whether a message was deposited.
     * 
     * @param notifyVoicemailNoLongerBeingLeftMessage
     */
    @Override
    public void handleNotifyVoicemailNoLongerBeingLeftMessage(
            NotifyVoicemailNoLongerBeingLeft notifyVoicemailNoLongerBeingLeftMessage) {
        // Exactly one of the two announcements is made, chosen by whether a message was deposited;
        // both pass the same voicemail handle.
        if( notifyVoicemailNoLongerBeingLeftMessage.getWasMessageDeposited() ) {
            mScsAgent.announceVoicemailMessageLeftEvent(notifyVoicemailNoLongerBeingLeftMessage.getVoicemailHandle());
        }
        else {
            mScsAgent.announceVoicemailMessageNotLeftEvent(notifyVoicemailNoLongerBeingLeftMessage.getVoicemailHandle());
        }
    }

    /**
     * ACTION NOTIFICATION
     * Passes a voicemail message status change on to the agent.
     * 
     * @param notifyVoicemailMessageStatusChangedMessage
     */
    @Override
    public void handleNotifyVoicemailMessageStatusChangedMessage(
            NotifyVoicemailMessageStatusChanged notifyVoicemailMessageStatusChangedMessage) {
        mScsAgent.announceVoicemailMessageStatusChangedEvent(
                notifyVoicemailMessageStatusChangedMessage.getVoicemailFolderType().getVoicemailFolderType(), 
                notifyVoicemailMessageStatusChangedMessage.getChangeType(), 
                notifyVoicemailMessageStatusChangedMessage.getVoicemailId());
    }

    /**
     * ACTION NOTIFICATION
     * The server asks the client to report its location now.
     */
    @Override
    public void handleNotifyLocateNowMessage(NotifyLocateNow notifyLocateNowMessage) {
        mScsAgent.announceLocateNow();
    }

    /**
     * ACTION NOTIFICATION
     * Passes the list of users observing this user's location on to the agent.
     * 
     * @param notifyLocationBeingObservedMessage
     */
    @Override
    public void handleNotifyLocationBeingObservedMessage(
            NotifyLocationBeingObserved notifyLocationBeingObservedMessage) {
        // Observer names are copied in order into a plain string list for the agent.
        List<PullParsableStringType> names = notifyLocationBeingObservedMessage.getObservers();
        ArrayList<String> namesArrayList = new ArrayList<String>();
        for( PullParsableStringType name : names) {
            namesArrayList.add(name.getValue());
        }
        mScsAgent.announceLocationBeingObserved(namesArrayList);
    }

    /**
     * ACTION NOTIFICATION
     * The user's location is no longer being observed.
     * 
     * @param notifyLocationNotBeingObservedMessage
     */
    @Override
    public void handleNotifyLocationNotBeingObservedMessage(
            NotifyLocationNotBeingObserved notifyLocationNotBeingObservedMessage) {
        mScsAgent.announceLocationNotBeingObserved();
    }

    /**
     * ACTION NOTIFICATION
     * Converts the updated location information of a full JID to an ScsLocation and passes it on to the agent.
     *
     * @param notifyLocationUpdated
     */
    @Override
    public void handleNotifyLocationUpdatedMessage(NotifyLocationUpdated notifyLocationUpdated) {
        LocationInformation paucLocationInformation = notifyLocationUpdated.getLocationInformation();
        // The same full JID identifies the location and is passed to the agent.
        ScsLocation scsLocation = ScsLocation.fromPaucLocationInformation(notifyLocationUpdated.getFullJid(), paucLocationInformation);
        mScsAgent.announceLocationChange(notifyLocationUpdated.getFullJid(), scsLocation);
    }

    /**
     * ACTION NOTIFICATION
     * Notify the agent that the call facility numbers have changed.
     * 
     * @param notifyCallFacilityNumbersChanged
     */
    @Override
    public void handleNotifyCallFacilityNumbersChangedMessage(
            NotifyCallFacilityNumbersChanged notifyCallFacilityNumbersChanged) {
        mScsAgent.announceCallFacilityNumberChanged(notifyCallFacilityNumbersChanged.getCellNumber(), notifyCallFacilityNumbersChanged.getHomeNumber());
    }

    @Override
    public void handleNotifyTwinningChangedMessage(NotifyTwinningChanged notifyTwinningChangedMessage) {
        // a non-empty twinned number is treated as twinning enabled
        String twinnedNumber = notifyTwinningChangedMessage.getTwinnedNumber();
        // Mutates the received message before announcing it. A non-empty number forces enabled to
        // true; a null or empty number keeps whatever enabled flag was received.
        if (twinnedNumber != null && twinnedNumber.length() > 0) notifyTwinningChangedMessage.setEnabled(true);
        mScsAgent.announceTwinningNumberChanged(notifyTwinningChangedMessage.getEnabled(), notifyTwinningChangedMessage.getTwinnedNumber());
    }

    @Override
    public void handleNotifyTwinningAllowedChangedMessage(NotifyTwinningAllowedChanged notifyTwinningAllowedChanged) {
        mScsAgent.announceTwinningAllowedChanged(notifyTwinningAllowedChanged.getIsFeatureAllowed());
    }

    @Override
    public void handleNotifyDirectoryChangedMessage(NotifyDirectoryChanged notifyDirectoryChangedMessage) {
        // Only corporate and personal directory changes are announced; any other type is logged as
        // an error and dropped.
        if (notifyDirectoryChangedMessage.getDirectoryType().getDirectoryType() == DirectoryType.DirectoryTypeEnum.corporate) {
            mScsAgent.announceCorporateDirectoryChangedEvent();
        }
        else if (notifyDirectoryChangedMessage.getDirectoryType().getDirectoryType() == DirectoryType.DirectoryTypeEnum.personal) {
            mScsAgent.announcePersonalDirectoryChangedEvent();
        }
        else {
            Log.e("ScsCommander", "handleNotifyDirectoryChangedMessage: invalid directory type " + notifyDirectoryChangedMessage.getDirectoryType().getDirectoryType().toString());            
        }
    }

    /**
     * ACTION NOTIFICATION
     * Called when some call has been established.
     * We call the method announceExternalCallEstablished on the ScsAgent.
     * 
     * @param establishedCallMessage
     */
    @Override
    public void handleNotifyCallEstablishedMessage(NotifyCallEstablished establishedCallMessage) {
        // The call is wrapped in ExternalCallData before the agent sees it.
        mScsAgent.announceExternalCallEstablished(new ExternalCallData(establishedCallMessage.getCall()));
    }

    /**
     * ACTION NOTIFICATION
     * Called when some call has been disconnected.
     * We call the method announceExternalCallDisconnected on the ScsAgent.
     * 
     * @param callDisconnectedMessage
     */
    @Override
    public void handleNotifyCallDisconnectedMessage(NotifyCallDisconnected callDisconnectedMessage) {
        // The call is wrapped in ExternalCallData before the agent sees it.
        mScsAgent.announceExternalCallDisconnected(new ExternalCallData(callDisconnectedMessage.getCall()));
    }

    /**
     * ACTION NOTIFICATION
     * Passes the telephony system up/down state on to the agent.
     * 
     * @param notifySystemStateChangedMessage
     */
    @Override
    public void handleNotifySystemStateChangedMessage(NotifySystemStateChanged notifySystemStateChangedMessage) {
        mScsAgent.announceTelephonySystemStateChanged(notifySystemStateChangedMessage.getSystemIsUp());
    }

    /**
     * ACTION NOTIFICATION
     * Called when the server reports a change of the DND state
     * @param notifyDNDStateChangedMessage
     * 
     */

    @Override
    public void handleNotifyDNDStateChangedMessage(
            NotifyDNDStateChanged notifyDNDStateChangedMessage) {
        mScsAgent.announceDndStateChangedEvent(notifyDNDStateChangedMessage.getDNDOn());
    }

    /**
     * ACTION NOTIFICATION
     * Called when the server reports that recording of the call has started.
     * 
     * @param startCallRecordingMessage
     * 
     */

    @Override
    public void handleNotifyCallRecordingStartedMessage(
            NotifyCallRecordingStarted startCallRecordingMessage) {
        mScsAgent.announceExternalCallRecordingStarted(startCallRecordingMessage.getCallId());      
    }
    
    @Override
    public void handleNotifyCallRecordingStoppedMessage(
            NotifyCallRecordingStopped stopCallRecordingMessage) {
        mScsAgent.announceExternalCallRecordingStopped(stopCallRecordingMessage.getCallId());
    }
    
    /**
     * Called when the server reports that the primary UC server is up.
     */
    @Override
    public void handleNotifyPrimaryUCServerUpMessage(NotifyPrimaryUCServerUp notifyPrimaryUCServerUp) {
        // Logged at error level so that the reconnect trigger shows up in logs.
        Log.e("ScsCommander", "handleNotifyPrimaryUCServerUpMessage callback received. Now client should try for a reconnection");
        mScsAgent.announcePrimaryServerUp();
    }    
    
    /**
     * Query for all capabilities of this client.
     * 
     * @param queryAllCapabilitiesMessage
     * @return always false
     */
    @Override
    public boolean handleQueryAllCapabilitiesMessage(
            QueryAllCapabilities queryAllCapabilitiesMessage) {
        return(false);
    }
    
    /**
     * Query for a single capability of this client.
     * 
     * @param queryCapabilityMessage
     * @return always false
     */
    @Override
    public boolean handleQueryCapabilityMessage(
            QueryCapability queryCapabilityMessage) {
        return(false);      
    }

    
    /***************************************************************
     *  EMPTY IMPLEMENTATIONS
     *  (messages this session ignores)
     ***************************************************************/
    @Override
    public void handleAddPersonalDirectoryContactMessage(
            AddPersonalDirectoryContact addPersonalDirectoryContact) {
    }

    @Override
    public void handleAddToAdhocConferenceMessage(
            AddToAdhocConference addToAdhocConference) {
    }
    
    @Override
    public void handleAddToRosterMessage(AddToRoster addToRoster) {
    }

    /**
     * onIncomingMessage hands only non-response messages to notifyHandler. The ...Response
     * handlers in this section are therefore not reached from there; responses go to their
     * trackers instead.
     */
    @Override
    public void handleAllCapabilitiesResponseMessage(
            AllCapabilitiesResponse allCapabilitiesResponse) {
    }

    @Override
    public void handleCallFacilityNumbersResponseMessage(
            CallFacilityNumbersResponse callFacilityNumbersResponse) {
    }

    @Override
    public void handleCallHistoryResponseMessage(
            CallHistoryResponse callHistoryResponse) {
    }

    @Override
    public void handleCallLogResponseMessage(CallLogResponse callLogResponse) {
    }

    /**
     * Request messages like this one are ignored when they arrive on this session.
     */
    @Override
    public void handleCallUserMessage(CallUser callUser) {
    }
    
    @Override
    public void handleCallUserResponseMessage(CallUserResponse callUserResponse) {
    }

    @Override
    public void handleCapabilityResponseMessage(
            CapabilityResponse capabilityResponse) {
    }

    @Override
    public void handleChangePasswordMessage(ChangePassword changePassword) {
    }

    @Override
    public void handleChangePasswordResponseMessage(
            ChangePasswordResponse changePasswordResponse) {
    }

    @Override
    public void handleClearCallLogsMessage(ClearCallLogs clearCallLogs) {
    }

    @Override
    public void handleConferenceExtensionsResponseMessage(
            ConferenceExtensionsResponse conferenceExtensionsResponse) {
    }

    @Override
    public void handleConferenceParticipantAliasesResponseMessage(
            ConferenceParticipantAliasesResponse conferenceParticipantAliasesResponse) {
    }

    @Override
    public void handleConferenceStatusResponseMessage(
            ConferenceStatusResponse conferenceStatusResponse) {
    }

    @Override
    public void handleCurrentDirectoryVersionResponseMessage(
            CurrentDirectoryVersionResponse currentDirectoryVersionResponse) {
    }

    @Override
    public void handleCurrentLocationResponseMessage(
            CurrentLocationResponse currentLocationResponse) {
    }

    @Override
    public void handleDNDStateResponseMessage(DNDStateResponse dndStateResponse) {
    }

    @Override
    public void handleDeleteFromRosterMessage(DeleteFromRoster rosterMessage) {
    }

    @Override
    public void handleDeletePersonalDirectoryContactMessage(
            DeletePersonalDirectoryContact deletePersonalDirectoryContact) {
    }

    @Override
    public void handleDeleteVoicemailMessage(DeleteVoicemail deleteVoicemail) {
    }

    @Override
    public void handleDirectoryDeltasResponseMessage(
            DirectoryDeltasResponse directoryDeltasResponse) {
    }

    @Override
    public void handleDisconnectCallMessage(DisconnectCall disconnectCall) {
    }

    @Override
    public void handleDisconnectConferenceParticipantMessage(
            DisconnectConferenceParticipant disconnectConferenceParticipant) {
    }

    @Override
    public void handleDomainInformationResponseMessage(
            DomainInformationResponse domainInformationResponse) {
    }

    @Override
    public void handleEstablishedCallsResponseMessage(
            EstablishedCallsResponse establishedCallsResponse) {
    }

    @Override
    public void handleExternalContactsResponseMessage(
            ExternalContactsResponse externalContactsResponse) {
    }

    @Override
    public void handleFindUserMessage(FindUser findUser) {
    }

    @Override
    public void handleFindUsersResponseMessage(
            FindUsersResponse findUsersResponse) {
    }

    @Override
    public void handleFollowUserMessage(FollowUser followUser) {
    }

    @Override
    public void handleFollowedUsersResponseMessage(
            FollowedUsersResponse followedUsersResponse) {
    }

    @Override
    public void handleGenericResponseMessage(
            GenericResponse genericResponse) {
    }

    @Override
    public void handleGetDirectoryDeltasMessage(
            GetDirectoryDeltas getDirectoryDeltas) {
    }

    @Override
    public void handleGetExternalContactsMessage(
            GetExternalContacts getExternalContacts) {
    }

    @Override
    public void handleGetPersonalDirectoryMessage(
            GetPersonalDirectory getPersonalDirectory) {
    }

    @Override
    public void handleGetUserContactInfoMessage(
            GetUserContactInfo getUserContactInfo) {
    }

    @Override
    public void handleGetUserContactInfoResponseMessage(
            GetUserContactInfoResponse getUserContactInfoResponse) {
    }

    @Override
    public void handleHandoffCallMessage(HandoffCall handoffCall) {
    }

    @Override
    public void handleImIdMappingResponseMessage(
            ImIdMappingResponse imIdMappingResponse) {
    } 

    
    @Override
    public void handleInviteToConferenceMessage(
            InviteToConference inviteToConferenceMessage) {
    }

    @Override
    public void handleInviteToConferenceResponseMessage(
            InviteToConferenceResponse inviteToConferenceResponse) {
    }

    @Override
    public void handleJoinConferenceMessage(
            JoinConference joinConferenceMessage) {
    }

    @Override
    public void handleListenVoicemailBeingLeftMessage(ListenVoicemailBeingLeft listenVoicemailBeingLeftMessage) {
    }

    @Override
    public void handleLockConferenceMessage(LockConference lockConferenceMessage) {
    }

    @Override
    public void handleLogOnServerMessage(LogOnServer logOnServerMessage) {
    }

    @Override
    public void handleMarkVoicemailAsReadMessage(MarkVoicemailAsRead markVoicemailAsReadMessage) {
    }

    @Override
    public void handleMarkVoicemailAsUnreadMessage(MarkVoicemailAsUnread markVoicemailAsUnreadMessage) {
    }

    @Override
    public void handleModifyPersonalDirectoryContactMessage(ModifyPersonalDirectoryContact modifyPersonalDirectoryContact) {
    }

    @Override
    public void handleMoveVoicemailToFolderMessage(MoveVoicemailToFolder moveVoicemailToFolderMessage) {
    }

    @Override
    public void handleMuteAllConferenceParticipantsMessage(
            MuteAllConferenceParticipants muteAllConferenceParticipants) {
    }

    @Override
    public void handleMuteConferenceParticipantMessage(
            MuteConferenceParticipant muteConferenceParticipantMessage) {
    }

    @Override
    public void handleNotifyAvatarChangedMessage(
            NotifyAvatarChanged notifyAvatarChanged) {
    }

    @Override
    public void handleNotifyExternalContactsChangedMessage(
            NotifyExternalContactsChanged notifyExternalContactsChanged) {
    }
    
    @Override
    public void handleNotifyFollowedUserChangedMessage(
            NotifyFollowedUserChanged notifyFollowedUserChange) {
    }

    @Override
    public void handleNotifyLocationInfoNoLongerAvailableMessage(NotifyLocationInfoNoLongerAvailable notifyLocationInfoNoLongerAvailable) {
    }

    @Override
    public void handleNotifyServerAddressesChangedMessage(NotifyServerAddressesChanged notifyServerAddressesChanged) {
    }   

    @Override
    public void handlePasswordComplexityRulesResponseMessage(PasswordComplexityRulesResponse passwordComplexityRulesResponse) {
    }
            
    @Override
    public void handlePersonalDirectoryResponseMessage(PersonalDirectoryResponse personalDirectoryResponse) {
    }

    @Override
    public void handlePickupVoicemailBeingLeftMessage(PickupVoicemailBeingLeft pickupVoicemailBeingLeftMessage) {
    }

    @Override
    public void handleQueryCallFacilityNumbersMessage(QueryCallFacilityNumbers queryCallFacilityNumbersMessage) {
    }

    @Override
    public void handleQueryCallHistoryMessage(QueryCallHistory queryCallHistory) {
    }
    
    @Override
    public void handleQueryCallLogMessage(QueryCallLog queryCallLogMessage) {
    }

    @Override
    public void handleQueryConferenceExtensionsMessage(
            QueryConferenceExtensions queryConferenceExtensions) {
    }

    @Override
    public void handleQueryConferenceParticipantAliasesMessage(
            QueryConferenceParticipantAliases queryConferenceParticipantAliases) {
    }

    @Override
    public void handleQueryConferenceStatusMessage(
            QueryConferenceStatus queryConferenceStatusMessage) {
    }

    @Override
    public void handleQueryCurrentDirectoryVersionMessage(
            QueryCurrentDirectoryVersion queryCurrentDirectoryVersionMessage) {
    }

    @Override
    public void handleQueryCurrentLocationMessage(
            QueryCurrentLocation queryCurrentLocation) {
    }

    @Override
    public void handleQueryDNDStateMessage(QueryDNDState queryDNDStateMessage) {
    }

    @Override
    public void handleQueryDomainInformationMessage(
            QueryDomainInformation queryDomainInformationMessage) {
    }

    @Override
    public void handleQueryEstablishedCallsMessage(
            QueryEstablishedCalls queryEstablishedCallsMessage) {
    }

    @Override
    public void handleQueryFollowedUsersMessage(QueryFollowedUsers queryFollowedUsersMessage) {
    }

    @Override
    public void handleQueryImIdMappingMessage(
            QueryImIdMapping queryImIdMappingMessage) {
    }

    @Override
    public void handleQueryPasswordComplexityRulesMessage(QueryPasswordComplexityRules queryPasswordComplexityRules) {
    }

    @Override
    public void handleQueryServerInformationExMessage(QueryServerInformationEx queryServerInformationExMessage) {
    }

    @Override
    public void handleQueryServerInformationMessage(QueryServerInformation queryServerInformationMessage) {
    }

    @Override
    public void handleQuerySipIdMappingMessage(
             QuerySipIdMapping querySipIdMappingMessage) {
    }

    @Override
    public void handleQueryTwinningAllowedMessage(QueryTwinningAllowed queryTwinningAllowedMessage) {
    }

    @Override
    public void handleQueryTwinningMessage(QueryTwinning queryTwinningMessage) {
    }

    @Override
    public void handleQueryVoicemailBeingLeftMessage(
            QueryVoicemailBeingLeft queryVoicemailBeingLeftMessage) {
    }

    @Override
    public void handleQueryVoicemailFolderNamesMessage(
            QueryVoicemailFolderNames queryVoicemailFolderNamesMessage) {
    }

    @Override
    public void handleQueryVoicemailFolderStatusMessage(
            QueryVoicemailFolderStatus queryVoicemailFolderStatusMessage) {
    }

    @Override
    public void handleQueryVoicemailMessageMessage(
            QueryVoicemailMessage queryVoicemailMessageMessage) {
    }

    @Override
    public void handleRemoveConferenceParticipantAliasMessage(
            RemoveConferenceParticipantAlias removeConferenceParticipantAlias) {
    }

    @Override
    public void handleRequestDeleteLocationInfoMessage(
            RequestDeleteLocationInfo requestDeleteLocationInfo) {
    }

    @Override
    public void handleRequestStartLocationUpdatesMessage(
            RequestStartLocationUpdates requestStartLocationUpdates) {
    }

    @Override
    public void handleRequestStartLocationUpdatesResponseMessage(
            RequestStartLocationUpdatesResponse requestStartLocationUpdatesResponse) {
    }

    @Override
    public void handleRequestStopLocationUpdatesMessage(
            RequestStopLocationUpdates requestStopLocationUpdates) {
    }

    @Override
    public void handleServerInformationResponseExMessage(
            ServerInformationResponseEx serverInformationResponseExMessage) {
    }

    @Override
    public void handleServerInformationResponseMessage(
            ServerInformationResponse serverInformationResponseMessage) {
    }

    @Override
    public void handleSetCallFacilityNumberMessage(
            SetCallFacilityNumber setCallFacilityNumberMessage) {
    }

    @Override
    public void handleSetConferenceParticipantAliasMessage(
            SetConferenceParticipantAlias setConferenceParticipantAlias) {
    }

    @Override
    public void handleSetDNDStateMessage(SetDNDState setDNDStateMessage) {
    }

    @Override
    public void handleSetTwinningMessage(final SetTwinning setTwinningMessage) {
    }

    @Override
    public void handleSipIdMappingResponseMessage(
            SipIdMappingResponse sipIdMappingResponse) {
    }

    @Override
    public void handleStartCallRecordingMessage(final StartCallRecording startCallRecordingMessage) {
    }
    
    @Override
    public void handleStopCallRecordingMessage(final StopCallRecording stopCallRecordingMessage) {
    }
    
    @Override
    public void handleTransferCallMessage(final TransferCall transferCallMessage) {
    }
    
    @Override
    public void handleTwinningAllowedResponseMessage(
            TwinningAllowedResponse twinningAllowedResponse) {
    }

    @Override
    public void handleTwinningResponseMessage(TwinningResponse twinningResponse) {
    }

    @Override
    public void handleUnfollowUserMessage(UnfollowUser unfollowUserMessage) {
    }

    @Override
    public void handleUnlockConferenceMessage(
            UnlockConference unlockConferenceMessage) {
    }

    @Override
    public void handleUnmuteAllConferenceParticipantsMessage(
            UnmuteAllConferenceParticipants unmuteAllConferenceParticipants) {
    }

    @Override
    public void handleUnmuteConferenceParticipantMessage(
            UnmuteConferenceParticipant unmuteConferenceParticipantMessage) {
    }

    @Override
    public void handleVoicemailBeingLeftResponseMessage(
            VoicemailBeingLeftResponse voicemailBeingLeftResponse) {
    }

    @Override
    public void handleVoicemailFolderNamesResponseMessage(
            VoicemailFolderNamesResponse voicemailFolderNamesResponse) {
    }

    @Override
    public void handleVoicemailFolderStatusResponseMessage(
            VoicemailFolderStatusResponse voicemailFolderStatusResponse) {
    }

    @Override
    public void handleVoicemailMessageResponseMessage(
            VoicemailMessageResponse voicemailMessageResponse) {
        
    }

	/**
	 * Chat state changes from the participant are ignored.
	 */
	@Override
	public void onChatState(String participant, ChatState state) {
	}
}
