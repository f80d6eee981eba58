/*
 * Turns one XML string into a typed PaucMessage object. A static map, filled once at class load,
 * links the simple class name of each supported message type to its class. createMessage walks the
 * XML with one shared pull parser to the first "message" element, finds the class from the
 * element's name attribute, creates an instance by reflection, gives it the id and lets it read
 * the rest of the element from the parser. Depending on ValidityCheckMode, the result's isValid is
 * then checked. The parser and the map are static state shared by every caller, so the parsing
 * methods are synchronized on the class.
 */
package org.renratro.commons.paucparser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.renratro.commons.paucparser.exceptions.PaucGeneralException;
import org.renratro.commons.paucparser.exceptions.PaucMessageValidityException;
import org.renratro.commons.paucparser.exceptions.UnsupportedPaucMessageException;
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
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Static-only entry point for parsing; it cannot be instantiated, and all shared state lives in
 * the two static fields below, guarded by the class lock that the synchronized methods take.
 */
public class PaucMessageFactory
{
    /**
     * Matched with equalsIgnoreCase, so "Message" or "MESSAGE" start tags are dispatched the same
     * as "message".
     */
    static final String MESSAGE_ELEM = "message";
    /**
     * Each of these four attributes must be present on the message element before it is
     * dispatched; if any one is missing, parsing stops at that element and ends in a
     * PaucGeneralException.
     */
    static final String ID_ATTRIB = "id";
    static final String NAME_ATTRIB = "name";
    static final String CATEGORY_ATTRIB = "cat";
    /**
     * cat and subcat are required but never used to choose the class; they are only carried into
     * the exceptions so a failure report holds the full message header.
     */
    static final String SUBCATEGORY_ATTRIB = "subcat";
    /**
     * Only returned by getPaucProtocolVersion; createMessage never compares it with anything in
     * the parsed XML.
     */
    private static final String PAUC_PROTOCOL_VERSION = "1.2";

    /**
     * Chooses how strictly createMessage checks a parsed message with isValid before returning it.
     */
    public enum ValidityCheckMode
    {
        /**
         * Every parsed message must pass isValid, or PaucMessageValidityException is thrown.
         */
        ALWAYS,
        /**
         * No branch in createMessage handles this value, so the message is returned exactly as
         * fromXml left it.
         */
        NEVER,
        /**
         * Like ALWAYS, except a PaucGenericResponse whose response code is not 200 is returned
         * without calling isValid.
         */
        ALWAYS_EXCEPT_FAILURE_RESPONSES;
    }

    /**
     * Created lazily by createPullParserInstanceIfRequired and reused by every later call; it
     * holds the current parse position, which is why every use of it runs under the class lock.
     */
    private static XmlPullParser sXpp;
    /**
     * Keys are the exact, case-sensitive simple class names, and the name attribute of the XML
     * must equal one of them. Since the key is the simple name only, two registered classes with
     * the same simple name in different packages would share one key, and the later put would
     * replace the earlier.
     */
    private static Map<String, Class<?>> sMessageTypeMap = new HashMap<String, Class<?>>();
    /**
     * Runs once when the class loads. A new message type is only parsed after its class is
     * imported and put here; otherwise createMessage throws UnsupportedPaucMessageException for
     * it. Each registered class needs a no-argument constructor that newInstance can call, and it
     * must be a PaucMessage, because the result is cast to that type.
     */
    static
    {
        // Order of the puts does not matter, since lookup is by key only.
        sMessageTypeMap.put(AllCapabilitiesResponse.class.getSimpleName(), AllCapabilitiesResponse.class);
        sMessageTypeMap.put(AddToAdhocConference.class.getSimpleName(), AddToAdhocConference.class);
        sMessageTypeMap.put(CallUser.class.getSimpleName(), CallUser.class);
        sMessageTypeMap.put(CallUserResponse.class.getSimpleName(), CallUserResponse.class);
        sMessageTypeMap.put(CapabilityResponse.class.getSimpleName(), CapabilityResponse.class);
        sMessageTypeMap.put(ConferenceExtensionsResponse.class.getSimpleName(), ConferenceExtensionsResponse.class);
        sMessageTypeMap.put(ConferenceParticipantAliasesResponse.class.getSimpleName(),
                ConferenceParticipantAliasesResponse.class);
        sMessageTypeMap.put(ConferenceStatusResponse.class.getSimpleName(), ConferenceStatusResponse.class);
        sMessageTypeMap.put(CurrentDirectoryVersionResponse.class.getSimpleName(),
                CurrentDirectoryVersionResponse.class);
        sMessageTypeMap.put(CurrentLocationResponse.class.getSimpleName(), CurrentLocationResponse.class);
        sMessageTypeMap.put(DeleteVoicemail.class.getSimpleName(), DeleteVoicemail.class);
        sMessageTypeMap.put(DirectoryDeltasResponse.class.getSimpleName(), DirectoryDeltasResponse.class);
        sMessageTypeMap.put(DisconnectConferenceParticipant.class.getSimpleName(),
                DisconnectConferenceParticipant.class);
        sMessageTypeMap.put(DomainInformationResponse.class.getSimpleName(), DomainInformationResponse.class);
        sMessageTypeMap.put(FindUser.class.getSimpleName(), FindUser.class);
        sMessageTypeMap.put(FindUsersResponse.class.getSimpleName(), FindUsersResponse.class);
        sMessageTypeMap.put(FollowedUsersResponse.class.getSimpleName(), FollowedUsersResponse.class);
        sMessageTypeMap.put(FollowUser.class.getSimpleName(), FollowUser.class);
        sMessageTypeMap.put(GenericResponse.class.getSimpleName(), GenericResponse.class);
        sMessageTypeMap.put(GetDirectoryDeltas.class.getSimpleName(), GetDirectoryDeltas.class);
        sMessageTypeMap.put(GetExternalContacts.class.getSimpleName(), GetExternalContacts.class);
        sMessageTypeMap.put(GetPersonalDirectory.class.getSimpleName(), GetPersonalDirectory.class);
        sMessageTypeMap.put(HandoffCall.class.getSimpleName(), HandoffCall.class);
        sMessageTypeMap.put(PersonalDirectoryResponse.class.getSimpleName(), PersonalDirectoryResponse.class);
        sMessageTypeMap.put(ImIdMappingResponse.class.getSimpleName(), ImIdMappingResponse.class);
        sMessageTypeMap.put(InviteToConference.class.getSimpleName(), InviteToConference.class);
        sMessageTypeMap.put(InviteToConferenceResponse.class.getSimpleName(), InviteToConferenceResponse.class);
        sMessageTypeMap.put(JoinConference.class.getSimpleName(), JoinConference.class);
        sMessageTypeMap.put(ListenVoicemailBeingLeft.class.getSimpleName(), ListenVoicemailBeingLeft.class);
        sMessageTypeMap.put(LockConference.class.getSimpleName(), LockConference.class);
        sMessageTypeMap.put(MarkVoicemailAsRead.class.getSimpleName(), MarkVoicemailAsRead.class);
        sMessageTypeMap.put(MarkVoicemailAsUnread.class.getSimpleName(), MarkVoicemailAsUnread.class);
        sMessageTypeMap.put(DeletePersonalDirectoryContact.class.getSimpleName(),
                DeletePersonalDirectoryContact.class);
        sMessageTypeMap.put(ModifyPersonalDirectoryContact.class.getSimpleName(),
                ModifyPersonalDirectoryContact.class);
        sMessageTypeMap.put(AddPersonalDirectoryContact.class.getSimpleName(), AddPersonalDirectoryContact.class);
        sMessageTypeMap.put(ChangePassword.class.getSimpleName(), ChangePassword.class);
        sMessageTypeMap.put(ChangePasswordResponse.class.getSimpleName(), ChangePasswordResponse.class);
        sMessageTypeMap.put(CallLogResponse.class.getSimpleName(), CallLogResponse.class);
        sMessageTypeMap.put(ClearCallLogs.class.getSimpleName(), ClearCallLogs.class);
        sMessageTypeMap.put(CallHistoryResponse.class.getSimpleName(), CallHistoryResponse.class);
        sMessageTypeMap.put(MoveVoicemailToFolder.class.getSimpleName(), MoveVoicemailToFolder.class);
        sMessageTypeMap.put(MuteAllConferenceParticipants.class.getSimpleName(), MuteAllConferenceParticipants.class);
        sMessageTypeMap.put(MuteConferenceParticipant.class.getSimpleName(), MuteConferenceParticipant.class);
        sMessageTypeMap.put(NotifyActiveConferenceTalkerChanged.class.getSimpleName(),
                NotifyActiveConferenceTalkerChanged.class);
        sMessageTypeMap.put(NotifyServerAddressesChanged.class.getSimpleName(),
                NotifyServerAddressesChanged.class);
        sMessageTypeMap.put(NotifyAvatarChanged.class.getSimpleName(), NotifyAvatarChanged.class);
        sMessageTypeMap.put(NotifyCallLogsChanged.class.getSimpleName(), NotifyCallLogsChanged.class);
        sMessageTypeMap.put(NotifyCallLogsCleared.class.getSimpleName(), NotifyCallLogsCleared.class);
        sMessageTypeMap.put(NotifyExternalContactsChanged.class.getSimpleName(),
                NotifyExternalContactsChanged.class);
        sMessageTypeMap.put(NotifyConferenceParticipantAliasChanged.class.getSimpleName(),
                NotifyConferenceParticipantAliasChanged.class);
        sMessageTypeMap.put(NotifyConferenceLockStatusChanged.class.getSimpleName(),
                NotifyConferenceLockStatusChanged.class);
        sMessageTypeMap.put(NotifyConferenceParticipantMuteStateChanged.class.getSimpleName(),
                NotifyConferenceParticipantMuteStateChanged.class);
        sMessageTypeMap.put(NotifyFollowedUserChanged.class.getSimpleName(), NotifyFollowedUserChanged.class);
        sMessageTypeMap.put(NotifyFollowedUserMoreAvailable.class.getSimpleName(),
                NotifyFollowedUserMoreAvailable.class);
        sMessageTypeMap.put(NotifyLocateNow.class.getSimpleName(), NotifyLocateNow.class);
        sMessageTypeMap.put(NotifyLocationBeingObserved.class.getSimpleName(), NotifyLocationBeingObserved.class);
        sMessageTypeMap.put(NotifyLocationInfoNoLongerAvailable.class.getSimpleName(),
                NotifyLocationInfoNoLongerAvailable.class);
        sMessageTypeMap.put(NotifyLocationNotBeingObserved.class.getSimpleName(),
                NotifyLocationNotBeingObserved.class);
        sMessageTypeMap.put(NotifyLocationUpdated.class.getSimpleName(), NotifyLocationUpdated.class);
        sMessageTypeMap.put(NotifyParticipantEnteredConference.class.getSimpleName(),
                NotifyParticipantEnteredConference.class);
        sMessageTypeMap.put(NotifyParticipantLeftConference.class.getSimpleName(),
                NotifyParticipantLeftConference.class);
        sMessageTypeMap.put(NotifyVoicemailBeingLeft.class.getSimpleName(), NotifyVoicemailBeingLeft.class);
        sMessageTypeMap.put(NotifyVoicemailNoLongerBeingLeft.class.getSimpleName(),
                NotifyVoicemailNoLongerBeingLeft.class);
        sMessageTypeMap.put(NotifyVoicemailMessageStatusChanged.class.getSimpleName(),
                NotifyVoicemailMessageStatusChanged.class);
        sMessageTypeMap.put(NotifyCallFacilityNumbersChanged.class.getSimpleName(),
                NotifyCallFacilityNumbersChanged.class);
        sMessageTypeMap.put(NotifyDirectoryChanged.class.getSimpleName(), NotifyDirectoryChanged.class);
        sMessageTypeMap.put(NotifyTwinningChanged.class.getSimpleName(), NotifyTwinningChanged.class);
        sMessageTypeMap.put(NotifyTwinningAllowedChanged.class.getSimpleName(), NotifyTwinningAllowedChanged.class);
        sMessageTypeMap.put(NotifyCallEstablished.class.getSimpleName(), NotifyCallEstablished.class);
        sMessageTypeMap.put(NotifyCallDisconnected.class.getSimpleName(), NotifyCallDisconnected.class);
        sMessageTypeMap.put(NotifyCallRecordingStarted.class.getSimpleName(), NotifyCallRecordingStarted.class);
        sMessageTypeMap.put(NotifyCallRecordingStopped.class.getSimpleName(), NotifyCallRecordingStopped.class);
        sMessageTypeMap.put(NotifySystemStateChanged.class.getSimpleName(), NotifySystemStateChanged.class);
        sMessageTypeMap.put(NotifyPrimaryUCServerUp.class.getSimpleName(), NotifyPrimaryUCServerUp.class);
        sMessageTypeMap.put(PickupVoicemailBeingLeft.class.getSimpleName(), PickupVoicemailBeingLeft.class);
        sMessageTypeMap.put(QueryAllCapabilities.class.getSimpleName(), QueryAllCapabilities.class);
        sMessageTypeMap.put(QueryCapability.class.getSimpleName(), QueryCapability.class);
        sMessageTypeMap.put(QueryConferenceExtensions.class.getSimpleName(), QueryConferenceExtensions.class);
        sMessageTypeMap.put(QueryConferenceParticipantAliases.class.getSimpleName(),
                QueryConferenceParticipantAliases.class);
        sMessageTypeMap.put(QueryConferenceStatus.class.getSimpleName(), QueryConferenceStatus.class);
        sMessageTypeMap.put(QueryCurrentDirectoryVersion.class.getSimpleName(), QueryCurrentDirectoryVersion.class);
        sMessageTypeMap.put(QueryCurrentLocation.class.getSimpleName(), QueryCurrentLocation.class);
        sMessageTypeMap.put(QueryDomainInformation.class.getSimpleName(), QueryDomainInformation.class);
        sMessageTypeMap.put(QueryFollowedUsers.class.getSimpleName(), QueryFollowedUsers.class);
        sMessageTypeMap.put(QueryImIdMapping.class.getSimpleName(), QueryImIdMapping.class);
        sMessageTypeMap.put(QueryCallLog.class.getSimpleName(), QueryCallLog.class);
        sMessageTypeMap.put(QueryCallHistory.class.getSimpleName(), QueryCallHistory.class);
        sMessageTypeMap.put(QueryServerInformation.class.getSimpleName(), QueryServerInformation.class);
        // The "Ex" variants get keys of their own, so a name of "QueryServerInformation" and one
        // of "QueryServerInformationEx" resolve to different classes.
        sMessageTypeMap.put(QueryServerInformationEx.class.getSimpleName(), QueryServerInformationEx.class);
        sMessageTypeMap.put(QuerySipIdMapping.class.getSimpleName(), QuerySipIdMapping.class);
        sMessageTypeMap.put(QueryVoicemailBeingLeft.class.getSimpleName(), QueryVoicemailBeingLeft.class);
        sMessageTypeMap.put(QueryVoicemailFolderNames.class.getSimpleName(), QueryVoicemailFolderNames.class);
        sMessageTypeMap.put(QueryVoicemailFolderStatus.class.getSimpleName(), QueryVoicemailFolderStatus.class);
        sMessageTypeMap.put(QueryVoicemailMessage.class.getSimpleName(), QueryVoicemailMessage.class);
        sMessageTypeMap.put(QueryCallFacilityNumbers.class.getSimpleName(), QueryCallFacilityNumbers.class);
        sMessageTypeMap.put(QueryTwinning.class.getSimpleName(), QueryTwinning.class);
        sMessageTypeMap.put(QueryTwinningAllowed.class.getSimpleName(), QueryTwinningAllowed.class);
        sMessageTypeMap.put(QueryEstablishedCalls.class.getSimpleName(), QueryEstablishedCalls.class);
        sMessageTypeMap.put(QueryPasswordComplexityRules.class.getSimpleName(),
                QueryPasswordComplexityRules.class);
        sMessageTypeMap.put(RemoveConferenceParticipantAlias.class.getSimpleName(),
                RemoveConferenceParticipantAlias.class);
        sMessageTypeMap.put(RequestDeleteLocationInfo.class.getSimpleName(), RequestDeleteLocationInfo.class);
        sMessageTypeMap.put(RequestStartLocationUpdates.class.getSimpleName(), RequestStartLocationUpdates.class);
        sMessageTypeMap.put(RequestStartLocationUpdatesResponse.class.getSimpleName(),
                RequestStartLocationUpdatesResponse.class);
        sMessageTypeMap.put(RequestStopLocationUpdates.class.getSimpleName(), RequestStopLocationUpdates.class);
        sMessageTypeMap.put(ServerInformationResponse.class.getSimpleName(), ServerInformationResponse.class);
        sMessageTypeMap.put(ExternalContactsResponse.class.getSimpleName(), ExternalContactsResponse.class);
        sMessageTypeMap.put(ServerInformationResponseEx.class.getSimpleName(), ServerInformationResponseEx.class);
        sMessageTypeMap.put(SetCallFacilityNumber.class.getSimpleName(), SetCallFacilityNumber.class);
        sMessageTypeMap.put(SetConferenceParticipantAlias.class.getSimpleName(), SetConferenceParticipantAlias.class);
        sMessageTypeMap.put(SetTwinning.class.getSimpleName(), SetTwinning.class);
        sMessageTypeMap.put(TransferCall.class.getSimpleName(), TransferCall.class);
        sMessageTypeMap.put(DisconnectCall.class.getSimpleName(), DisconnectCall.class);
        sMessageTypeMap.put(SipIdMappingResponse.class.getSimpleName(), SipIdMappingResponse.class);
        sMessageTypeMap.put(StartCallRecording.class.getSimpleName(), StartCallRecording.class);
        sMessageTypeMap.put(StopCallRecording.class.getSimpleName(), StopCallRecording.class);
        sMessageTypeMap.put(UnfollowUser.class.getSimpleName(), UnfollowUser.class);
        sMessageTypeMap.put(UnlockConference.class.getSimpleName(), UnlockConference.class);
        sMessageTypeMap.put(UnmuteAllConferenceParticipants.class.getSimpleName(),
                UnmuteAllConferenceParticipants.class);
        sMessageTypeMap.put(UnmuteConferenceParticipant.class.getSimpleName(), UnmuteConferenceParticipant.class);
        sMessageTypeMap.put(VoicemailBeingLeftResponse.class.getSimpleName(), VoicemailBeingLeftResponse.class);
        sMessageTypeMap.put(VoicemailFolderNamesResponse.class.getSimpleName(), VoicemailFolderNamesResponse.class);
        sMessageTypeMap.put(VoicemailFolderStatusResponse.class.getSimpleName(), VoicemailFolderStatusResponse.class);
        sMessageTypeMap.put(PasswordComplexityRulesResponse.class.getSimpleName(),
                PasswordComplexityRulesResponse.class);
        sMessageTypeMap.put(VoicemailMessageResponse.class.getSimpleName(), VoicemailMessageResponse.class);
        sMessageTypeMap.put(CallFacilityNumbersResponse.class.getSimpleName(), CallFacilityNumbersResponse.class);
        sMessageTypeMap.put(TwinningResponse.class.getSimpleName(), TwinningResponse.class);
        sMessageTypeMap.put(TwinningAllowedResponse.class.getSimpleName(), TwinningAllowedResponse.class);
        sMessageTypeMap.put(EstablishedCallsResponse.class.getSimpleName(), EstablishedCallsResponse.class);
        sMessageTypeMap.put(GetUserContactInfo.class.getSimpleName(), GetUserContactInfo.class);
        sMessageTypeMap.put(GetUserContactInfoResponse.class.getSimpleName(), GetUserContactInfoResponse.class);
        sMessageTypeMap.put(LogOnServer.class.getSimpleName(), LogOnServer.class);
        sMessageTypeMap.put(QueryDNDState.class.getSimpleName(), QueryDNDState.class);
        sMessageTypeMap.put(DNDStateResponse.class.getSimpleName(), DNDStateResponse.class);
        sMessageTypeMap.put(NotifyDNDStateChanged.class.getSimpleName(), NotifyDNDStateChanged.class);
        sMessageTypeMap.put(SetDNDState.class.getSimpleName(), SetDNDState.class);
        sMessageTypeMap.put(AddToRoster.class.getSimpleName(), AddToRoster.class);
        // No code after this block writes to the map, so during parsing it is only read.
        sMessageTypeMap.put(DeleteFromRoster.class.getSimpleName(), DeleteFromRoster.class);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private PaucMessageFactory()
    {
    }

    /**
     * Holds the same class lock as createMessage, which is reentrant, so calling it from inside
     * createMessage does not block.
     */
    private static synchronized void createPullParserInstanceIfRequired() throws XmlPullParserException
    {
        // Only the first call builds a parser; later calls reuse the existing one.
        if (null == sXpp)
        {
            // XmlPullParserFactory.newInstance locates a pull-parser implementation; if none is
            // available the XmlPullParserException propagates out through createMessage.
            sXpp = XmlPullParserFactory.newInstance().newPullParser();
        }
    }

    /**
     * Parses only the first "message" element in the string. Errors are reported as follows: an
     * unknown name attribute gives UnsupportedPaucMessageException; a missing message element, a
     * missing header attribute or a failed reflective construction gives PaucGeneralException; a
     * failed check under the chosen mode gives PaucMessageValidityException. Malformed XML and
     * read errors from the parser escape through the broad Exception clause, and a null xml makes
     * the StringReader constructor throw NullPointerException.
     */
    public static synchronized PaucMessage createMessage(String xml, ValidityCheckMode check) throws UnsupportedPaucMessageException,
        PaucGeneralException,
        PaucMessageValidityException,
        Exception
    {
        // make sure we have a parser
        createPullParserInstanceIfRequired();

        // setInput resets the shared parser to the start of the new input, so nothing left over
        // from an earlier call affects this parse.
        sXpp.setInput(new StringReader(xml));
        // Right after setInput the parser reports START_DOCUMENT, so the loop begins before the
        // first tag.
        int eventType = sXpp.getEventType();
        // Set when the first message element is reached, whatever happens to it, so any later
        // message elements in the same string are never looked at.
        boolean messageFound = false;
        // Stays null unless a class was found and instantiated, which is what the final check
        // after the loop relies on.
        PaucMessage parsedMessage = null;
        // Ends either at the first message element or at the end of the document when none exists.
        while (eventType != XmlPullParser.END_DOCUMENT && !messageFound)
        {
            // Only start tags are examined, and a message element is found at any depth. For
            // example, in "<envelope><message .../></envelope>" the envelope tag is skipped and
            // the message tag is dispatched.
            if (eventType == XmlPullParser.START_TAG && sXpp.getName().equalsIgnoreCase(MESSAGE_ELEM))
            {
                String name = sXpp.getAttributeValue(null, NAME_ATTRIB);
                String id = sXpp.getAttributeValue(null, ID_ATTRIB);
                String cat = sXpp.getAttributeValue(null, CATEGORY_ATTRIB);
                String subcat = sXpp.getAttributeValue(null, SUBCATEGORY_ATTRIB);
                // If any attribute is missing, this block is skipped but messageFound is still set
                // below, so the loop ends and the final check throws PaucGeneralException.
                if (name != null && id != null && cat != null && subcat != null)
                {
                    // A name whose case differs from the class name, such as "calluser" instead of
                    // "CallUser", returns null here and is reported as unsupported.
                    Class<?> parseClass = sMessageTypeMap.get(name);
                    if (parseClass != null)
                    {
                        try
                        {
                            // Needs a no-argument constructor; InstantiationException and
                            // IllegalAccessException from this call are wrapped below.
                            parsedMessage = (PaucMessage) parseClass.newInstance();
                            // The id from the attribute is set first; fromXml then reads the
                            // element while the parser is still on the message start tag, so it
                            // must run before the loop advances the parser.
                            parsedMessage.setId(id);
                            parsedMessage.fromXml(sXpp);
                            if (check == ValidityCheckMode.ALWAYS)
                            {
                                // The message has been fully read by fromXml before isValid judges
                                // it.
                                if (!parsedMessage.isValid())
                                {
                                    // The raw xml and all four header attributes go into the
                                    // exception, so the caller can report which message failed.
                                    throw new PaucMessageValidityException("Message not valid", xml, name, id, cat,
                                            subcat);
                                }
                            } else if (check == ValidityCheckMode.ALWAYS_EXCEPT_FAILURE_RESPONSES)
                            {
                                // Failure responses (generic responses with a code other than 200) are not checked.
                                boolean checkValidity = true;
                                // Only PaucGenericResponse instances can skip the check; any other
                                // message type is always checked in this mode.
                                if (parsedMessage instanceof PaucGenericResponse)
                                {
                                    // For example, a response code of 404 sets checkValidity to
                                    // false and the message is returned unchecked, while a code of
                                    // 200 keeps checkValidity true and the message goes through
                                    // isValid.
                                    checkValidity = ((PaucGenericResponse) parsedMessage).getResponseCode() == 200;
                                }
                                // Reached for every message except non-200 generic responses,
                                // which are returned without calling isValid.
                                if (checkValidity && !parsedMessage.isValid())
                                {
                                    throw new PaucMessageValidityException("Failure response not valid", xml, name, id,
                                            cat, subcat);
                                }
                            }
                        } catch (InstantiationException e)
                        {
                            // Reflection failures are turned into PaucGeneralException, keeping
                            // only the message text of the original exception and adding the
                            // request's header.
                            throw new PaucGeneralException(e.getMessage(), xml, name, id, cat, subcat);
                        } catch (IllegalAccessException e)
                        {
                            // Same wrapping as above, for a constructor that reflection is not
                            // allowed to call.
                            throw new PaucGeneralException(e.getMessage(), xml, name, id, cat, subcat);
                        }
                    } else
                    {
                        // Thrown when the name is present but has no entry in the static map.
                        throw new UnsupportedPaucMessageException(
                                "PaucMessageFactory could not resolve " + name + " to its handling class",
                                xml, name, id, cat, subcat);
                    }
                }
                // Set even when no class was dispatched, which stops the search at the first
                // message element instead of trying a later one.
                messageFound = true;
            }
            // The parser is only advanced while searching; once the message element is handled,
            // the parser is left where fromXml stopped.
            if (!messageFound)
            {
                // next() throws XmlPullParserException on malformed XML, and that exception leaves
                // the method through its throws Exception clause.
                eventType = sXpp.next();
            }
        }
        // Covers both XML with no message element at all and a message element whose header
        // attributes were incomplete.
        if (!messageFound || parsedMessage == null)
        {
            throw new PaucGeneralException("Could not map message to corresponding PaucMessage object", xml);
        }
        return parsedMessage;
    }

    /**
     * Use of this method is discouraged in favor of the method that takes a {@link ValidityCheckMode} which gives more
     * fine-grained control over validity checking.
     *
     * @deprecated
     */
    @Deprecated
    public static synchronized PaucMessage createMessage(String xml, boolean validityCheck)
            throws UnsupportedPaucMessageException,
            PaucGeneralException,
            PaucMessageValidityException,
            Exception
    {
        // true maps to ALWAYS and false to NEVER, so ALWAYS_EXCEPT_FAILURE_RESPONSES cannot be
        // reached through this overload. It takes the same class lock as the method it calls,
        // which the lock allows because it is reentrant.
        return createMessage(xml, validityCheck ? ValidityCheckMode.ALWAYS : ValidityCheckMode.NEVER);
    }


    /**
     * Get the version of the PAUC protocol that this parser implements, for example "1.2".
     */
    public static String getPaucProtocolVersion()
    {
        // Returns the fixed constant; it does not depend on any message parsed so far.
        return PAUC_PROTOCOL_VERSION;
    }
}
