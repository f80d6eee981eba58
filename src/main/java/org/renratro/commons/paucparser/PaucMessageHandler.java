/*
 * Declares one callback per PAUC message type, so a single implementing object can receive every
 * message class in the messages package through a method whose name and parameter type both match
 * that class. Each method is named handle, then the message type's simple name, then Message, and
 * none are overloaded, so a caller picks the method by name rather than letting Java pick it from
 * the argument type. Only the two capability queries return a boolean to the caller; every other
 * method returns nothing, so any other outcome has to leave through the implementer's own state or
 * side effects. No method has a default body, so every implementing class must supply all of them.
 */
package org.renratro.commons.paucparser;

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

/**
 * No method declares a checked exception, so an implementation that does I/O or other checked work
 * must catch or wrap those exceptions itself; unchecked exceptions still travel back to whoever
 * invoked the handler. Adding a method here breaks compilation of every existing implementer until
 * it adds a body.
 */
public interface PaucMessageHandler
{
  /**
   * The methods are listed in ASCII order of their names, where uppercase sorts before lowercase.
   * That is why handleDNDStateResponseMessage sits before handleDeleteFromRosterMessage ('N'
   * before 'e') and the Ex forms sit before their plain forms ('E' before 'M').
   */
  void handleAddPersonalDirectoryContactMessage(AddPersonalDirectoryContact message);
  void handleAddToAdhocConferenceMessage(AddToAdhocConference message);
  void handleAddToRosterMessage(AddToRoster message);
  /**
   * The answer to a capabilities query comes in through this void handler, separate from the
   * boolean returned by handleQueryAllCapabilitiesMessage; nothing in this interface ties the two
   * together.
   */
  void handleAllCapabilitiesResponseMessage(AllCapabilitiesResponse message);
  void handleCallFacilityNumbersResponseMessage(CallFacilityNumbersResponse message);
  void handleCallHistoryResponseMessage(CallHistoryResponse message);
  void handleCallLogResponseMessage(CallLogResponse message);
  /**
   * A request type and its response type, such as CallUser and CallUserResponse, get separate
   * handlers. Any pairing of a response with the request it answers is left to the implementation.
   */
  void handleCallUserMessage(CallUser message);
  void handleCallUserResponseMessage(CallUserResponse message);
  void handleCapabilityResponseMessage(CapabilityResponse message);
  /**
   * ChangePassword and ChangePasswordResponse follow the same split: the request handler returns
   * void, so the outcome of a password change can only reach the other side as a separate
   * ChangePasswordResponse.
   */
  void handleChangePasswordMessage(ChangePassword message);
  void handleChangePasswordResponseMessage(ChangePasswordResponse message);
  void handleClearCallLogsMessage(ClearCallLogs message);
  void handleConferenceExtensionsResponseMessage(ConferenceExtensionsResponse message);
  void handleConferenceParticipantAliasesResponseMessage(ConferenceParticipantAliasesResponse message);
  void handleConferenceStatusResponseMessage(ConferenceStatusResponse message);
  void handleCurrentDirectoryVersionResponseMessage(CurrentDirectoryVersionResponse message);
  void handleCurrentLocationResponseMessage(CurrentLocationResponse message);
  void handleDNDStateResponseMessage(DNDStateResponse message);
  /**
   * The three delete handlers each take their own message type, so roster, personal directory and
   * voicemail deletions cannot be confused at compile time even though all return void.
   */
  void handleDeleteFromRosterMessage(DeleteFromRoster message);
  void handleDeletePersonalDirectoryContactMessage(DeletePersonalDirectoryContact message);
  void handleDeleteVoicemailMessage(DeleteVoicemail message);
  void handleDirectoryDeltasResponseMessage(DirectoryDeltasResponse message);
  void handleDisconnectCallMessage(DisconnectCall message);
  void handleDisconnectConferenceParticipantMessage(DisconnectConferenceParticipant message);
  void handleDomainInformationResponseMessage(DomainInformationResponse message);
  void handleEstablishedCallsResponseMessage(EstablishedCallsResponse message);
  void handleExternalContactsResponseMessage(ExternalContactsResponse message);
  void handleFindUserMessage(FindUser message);
  void handleFindUsersResponseMessage(FindUsersResponse message);
  void handleFollowUserMessage(FollowUser message);
  void handleFollowedUsersResponseMessage(FollowedUsersResponse message);
  /**
   * GenericResponse has a single handler of its own, and its signature does not say which request
   * it answers, so the implementation must work that out from the message's contents.
   */
  void handleGenericResponseMessage(GenericResponse message);
  void handleGetDirectoryDeltasMessage(GetDirectoryDeltas message);
  void handleGetExternalContactsMessage(GetExternalContacts message);
  void handleGetPersonalDirectoryMessage(GetPersonalDirectory message);
  /**
   * Like the other request/response pairs, this request sorts directly before its response handler
   * because the response name is the request name plus a suffix.
   */
  void handleGetUserContactInfoMessage(GetUserContactInfo message);
  void handleGetUserContactInfoResponseMessage(GetUserContactInfoResponse message);
  void handleHandoffCallMessage(HandoffCall message);
  void handleImIdMappingResponseMessage(ImIdMappingResponse message);
  void handleInviteToConferenceMessage(InviteToConference message);
  void handleInviteToConferenceResponseMessage(InviteToConferenceResponse message);
  void handleJoinConferenceMessage(JoinConference message);
  void handleListenVoicemailBeingLeftMessage(ListenVoicemailBeingLeft message);
  void handleLockConferenceMessage(LockConference message);
  /**
   * The interface attaches no ordering to its methods, so nothing here forces log-on to be handled
   * before any other message; any such sequencing is up to the caller and the implementation.
   */
  void handleLogOnServerMessage(LogOnServer message);
  void handleMarkVoicemailAsReadMessage(MarkVoicemailAsRead message);
  void handleMarkVoicemailAsUnreadMessage(MarkVoicemailAsUnread message);
  void handleModifyPersonalDirectoryContactMessage(ModifyPersonalDirectoryContact message);
  void handleMoveVoicemailToFolderMessage(MoveVoicemailToFolder message);
  void handleMuteAllConferenceParticipantsMessage(MuteAllConferenceParticipants message);
  void handleMuteConferenceParticipantMessage(MuteConferenceParticipant message);
  /**
   * The Notify handlers from here to handleNotifyVoicemailNoLongerBeingLeftMessage each take one
   * notification type and return void, so the interface gives them no way to acknowledge or reject
   * what they receive.
   */
  void handleNotifyActiveConferenceTalkerChangedMessage(NotifyActiveConferenceTalkerChanged message);
  void handleNotifyAvatarChangedMessage(NotifyAvatarChanged message);
  void handleNotifyCallDisconnectedMessage(NotifyCallDisconnected message);
  void handleNotifyCallEstablishedMessage(NotifyCallEstablished message);
  void handleNotifyCallFacilityNumbersChangedMessage(NotifyCallFacilityNumbersChanged message);
  /**
   * NotifyCallLogsChanged and NotifyCallLogsCleared are different types with different handlers
   * ('h' sorts before 'l'), so a clear can be told apart from a change.
   */
  void handleNotifyCallLogsChangedMessage(NotifyCallLogsChanged message);
  void handleNotifyCallLogsClearedMessage(NotifyCallLogsCleared message);
  /**
   * Recording start and stop notifications have their own handlers, separate from the
   * StartCallRecording and StopCallRecording handlers further down, so the action and the notice
   * that it happened arrive as separate calls.
   */
  void handleNotifyCallRecordingStartedMessage(NotifyCallRecordingStarted message);
  void handleNotifyCallRecordingStoppedMessage(NotifyCallRecordingStopped message);
  void handleNotifyConferenceLockStatusChangedMessage(NotifyConferenceLockStatusChanged message);
  void handleNotifyConferenceParticipantAliasChangedMessage(NotifyConferenceParticipantAliasChanged message);
  void handleNotifyConferenceParticipantMuteStateChangedMessage(NotifyConferenceParticipantMuteStateChanged message);
  void handleNotifyDNDStateChangedMessage(NotifyDNDStateChanged message);
  /**
   * handleNotifyDNDStateChangedMessage sorts before this one because uppercase 'N' precedes
   * lowercase 'i'.
   */
  void handleNotifyDirectoryChangedMessage(NotifyDirectoryChanged message);
  void handleNotifyExternalContactsChangedMessage(NotifyExternalContactsChanged message);
  void handleNotifyFollowedUserChangedMessage(NotifyFollowedUserChanged message);
  void handleNotifyFollowedUserMoreAvailableMessage(NotifyFollowedUserMoreAvailable message);
  /**
   * The location notifications from here to handleNotifyLocationUpdatedMessage are separate types,
   * so the start, stop, loss and update of location data each reach their own method.
   */
  void handleNotifyLocateNowMessage(NotifyLocateNow message);
  void handleNotifyLocationBeingObservedMessage(NotifyLocationBeingObserved message);
  void handleNotifyLocationInfoNoLongerAvailableMessage(NotifyLocationInfoNoLongerAvailable message);
  void handleNotifyLocationNotBeingObservedMessage(NotifyLocationNotBeingObserved message);
  void handleNotifyLocationUpdatedMessage(NotifyLocationUpdated message);
  void handleNotifyParticipantEnteredConferenceMessage(NotifyParticipantEnteredConference message);
  void handleNotifyParticipantLeftConferenceMessage(NotifyParticipantLeftConference message);
  /**
   * The name is built with the same handle, type name, Message rule, with the capitals in the type
   * name kept as they are.
   */
  void handleNotifyPrimaryUCServerUpMessage(NotifyPrimaryUCServerUp message);
  void handleNotifyServerAddressesChangedMessage(NotifyServerAddressesChanged message);
  /**
   * Like every method here, this one receives the message object itself; the interface places no
   * null check on the parameter, so whether null can reach a handler depends on the caller.
   */
  void handleNotifySystemStateChangedMessage(NotifySystemStateChanged message);
  void handleNotifyTwinningAllowedChangedMessage(NotifyTwinningAllowedChanged message);
  void handleNotifyTwinningChangedMessage(NotifyTwinningChanged message);
  void handleNotifyVoicemailBeingLeftMessage(NotifyVoicemailBeingLeft message);
  void handleNotifyVoicemailMessageStatusChangedMessage(NotifyVoicemailMessageStatusChanged message);
  void handleNotifyVoicemailNoLongerBeingLeftMessage(NotifyVoicemailNoLongerBeingLeft message);
  void handlePasswordComplexityRulesResponseMessage(PasswordComplexityRulesResponse message);
  void handlePersonalDirectoryResponseMessage(PersonalDirectoryResponse message);
  void handlePickupVoicemailBeingLeftMessage(PickupVoicemailBeingLeft message);
  /**
   * One of only two methods here that return a boolean, the other being
   * handleQueryCapabilityMessage. The interface does not define what true or false means, so
   * callers and implementers must agree on it themselves; the matching AllCapabilitiesResponse
   * still arrives through its own void handler.
   */
  boolean handleQueryAllCapabilitiesMessage(QueryAllCapabilities message);
  void handleQueryCallFacilityNumbersMessage(QueryCallFacilityNumbers message);
  void handleQueryCallHistoryMessage(QueryCallHistory message);
  void handleQueryCallLogMessage(QueryCallLog message);
  /**
   * Returns a boolean like handleQueryAllCapabilitiesMessage; its reply type CapabilityResponse
   * has its own void handler, so the boolean and any response are two distinct channels.
   */
  boolean handleQueryCapabilityMessage(QueryCapability message);
  void handleQueryConferenceExtensionsMessage(QueryConferenceExtensions message);
  void handleQueryConferenceParticipantAliasesMessage(QueryConferenceParticipantAliases message);
  void handleQueryConferenceStatusMessage(QueryConferenceStatus message);
  void handleQueryCurrentDirectoryVersionMessage(QueryCurrentDirectoryVersion message);
  void handleQueryCurrentLocationMessage(QueryCurrentLocation message);
  /**
   * This query, handleSetDNDStateMessage, handleDNDStateResponseMessage and
   * handleNotifyDNDStateChangedMessage are four distinct methods, each with its own message type.
   */
  void handleQueryDNDStateMessage(QueryDNDState message);
  void handleQueryDomainInformationMessage(QueryDomainInformation message);
  void handleQueryEstablishedCallsMessage(QueryEstablishedCalls message);
  void handleQueryFollowedUsersMessage(QueryFollowedUsers message);
  void handleQueryImIdMappingMessage(QueryImIdMapping message);
  /**
   * Password complexity is queried here and answered through
   * handlePasswordComplexityRulesResponseMessage; the change itself goes through
   * handleChangePasswordMessage.
   */
  void handleQueryPasswordComplexityRulesMessage(QueryPasswordComplexityRules message);
  /**
   * The Ex form has its own message type and handler, separate from
   * handleQueryServerInformationMessage. These are not overloads, so an implementer that accepts
   * both forms must implement each one.
   */
  void handleQueryServerInformationExMessage(QueryServerInformationEx message);
  void handleQueryServerInformationMessage(QueryServerInformation message);
  void handleQuerySipIdMappingMessage(QuerySipIdMapping message);
  /**
   * The Allowed query sorts before the plain twinning query because 'A' precedes 'M' in the next
   * character of the method name.
   */
  void handleQueryTwinningAllowedMessage(QueryTwinningAllowed message);
  void handleQueryTwinningMessage(QueryTwinning message);
  void handleQueryVoicemailBeingLeftMessage(QueryVoicemailBeingLeft message);
  void handleQueryVoicemailFolderNamesMessage(QueryVoicemailFolderNames message);
  void handleQueryVoicemailFolderStatusMessage(QueryVoicemailFolderStatus message);
  /**
   * The rule of appending Message to the type name is kept even when the type already ends in
   * Message, which gives the doubled suffix. Keeping it means a handler's name can be derived from
   * its type name alone.
   */
  void handleQueryVoicemailMessageMessage(QueryVoicemailMessage message);
  void handleRemoveConferenceParticipantAliasMessage(RemoveConferenceParticipantAlias message);
  void handleRequestDeleteLocationInfoMessage(RequestDeleteLocationInfo message);
  /**
   * RequestStartLocationUpdates has a matching response handler on the next line, while
   * RequestStopLocationUpdates and RequestDeleteLocationInfo have none in this interface.
   */
  void handleRequestStartLocationUpdatesMessage(RequestStartLocationUpdates message);
  void handleRequestStartLocationUpdatesResponseMessage(RequestStartLocationUpdatesResponse message);
  void handleRequestStopLocationUpdatesMessage(RequestStopLocationUpdates message);
  /**
   * Mirrors the query pair above: the Ex response has its own type and handler, and sorts before
   * the plain ServerInformationResponse handler.
   */
  void handleServerInformationResponseExMessage(ServerInformationResponseEx message);
  void handleServerInformationResponseMessage(ServerInformationResponse message);
  /**
   * Each Set handler returns void, so a setting change cannot report success directly; any result
   * reaches the other side only as a separate message.
   */
  void handleSetCallFacilityNumberMessage(SetCallFacilityNumber message);
  void handleSetConferenceParticipantAliasMessage(SetConferenceParticipantAlias message);
  void handleSetDNDStateMessage(SetDNDState message);
  void handleSetTwinningMessage(SetTwinning message);
  void handleSipIdMappingResponseMessage(SipIdMappingResponse message);
  /**
   * The recording actions here pair with handleNotifyCallRecordingStartedMessage and
   * handleNotifyCallRecordingStoppedMessage only by name; nothing in the signatures links them.
   */
  void handleStartCallRecordingMessage(StartCallRecording message);
  void handleStopCallRecordingMessage(StopCallRecording message);
  void handleTransferCallMessage(TransferCall message);
  /**
   * Answers to handleQueryTwinningAllowedMessage and handleQueryTwinningMessage come back through
   * these two handlers, again sorted Allowed first.
   */
  void handleTwinningAllowedResponseMessage(TwinningAllowedResponse message);
  void handleTwinningResponseMessage(TwinningResponse message);
  void handleUnfollowUserMessage(UnfollowUser message);
  void handleUnlockConferenceMessage(UnlockConference message);
  void handleUnmuteAllConferenceParticipantsMessage(UnmuteAllConferenceParticipants message);
  /**
   * The single-participant unmute is separate from unmuting all participants, matching the split
   * between handleMuteConferenceParticipantMessage and handleMuteAllConferenceParticipantsMessage.
   */
  void handleUnmuteConferenceParticipantMessage(UnmuteConferenceParticipant message);
  void handleVoicemailBeingLeftResponseMessage(VoicemailBeingLeftResponse message);
  void handleVoicemailFolderNamesResponseMessage(VoicemailFolderNamesResponse message);
  void handleVoicemailFolderStatusResponseMessage(VoicemailFolderStatusResponse message);
  /**
   * Last in sorted order. The type name has Message in its middle, and the suffix rule still
   * applies unchanged.
   */
  void handleVoicemailMessageResponseMessage(VoicemailMessageResponse message);
}
