package com.jaltatia.clientplatform;

/**
 * A SessionListener monitors the state of SIP sessions.
 */
public interface SessionListener {
	/**
	 * Called when the far end of the call is alerting.
	 * @param identity Local endpoint; the far-end is the one that is alerting.
	 * @param session SIP session.
	 * @param earlyMedia True means that early media will be sent from the far
	 * end to the preview streams before the call is connected.  False means
	 * that no early media will be sent, and the preview streams should render
	 * something else to represent the fact that the far-end is alerting.
	 */
	void onSessionRemoteAlerting(Identity identity, Session session,
			boolean earlyMedia);
	
	/**
	 * Called when a SIP session has been established (far end is no longer
	 * alerting).
	 * @param identity Local endpoint involved in the call.
	 * @param session SIP session.
	 */
	void onSessionEstablished(Identity identity, Session session);
	
	/**
	 * Called when a SIP session has failed (i.e. the call has fallen over or
	 * has otherwise been disconnected).
	 * @param identity Local endpoint involved in the call.
	 * @param session SIP session.
	 * @param e SessionException that reports the reason for failure.
	 */
	void onSessionFailed(Identity identity, Session session, SessionException e);
	
    /**
     * Called when an attempt to deny a SIP session has failed.
     * @param identity Local endpoint on which denial was attempted.
     * @param session SIP session.
     * @param e Exception which reports the reason for failure.
     */
    void onSessionDenialFailed(Identity identity, Session session, SessionException e);
    
	/**
	 * Called when a SIP session has ended (i.e. deliberately ended by the local
	 * or remote endpoint).
	 * @param identity Local endpoint involved in the call.
	 * @param session SIP session.
	 */
	void onSessionEnded(Identity identity, Session session);
	
	/**
	 * Called when we send a mute request and it fails
	 * (i.e.mute audio request has not been placed on a session).
	 * 
	 * @param identity
	 *            Local endpoint involved in the call.
	 * @param session
	 *            SIP session.
	 * @param isMuted
	 *            Requested state of mute.
	 * @param e
	 *            Exception which reports the reason for failure.
	 */
	void onSessionAudioMuteFailed(Identity identity, Session session,
			boolean isMuted, SessionException e);
	
	/**
	 * Called when a session audio mute is requested and completed (i.e. Muting
	 * of audio for the session has been completed).
	 * 
	 * @param identity
	 *            Local endpoint involved in the call.
	 * @param session
	 *            SIP session.
	 * @param isMuted
	 *            boolean to denote whether the session is muted or not.
	 */
	void onSessionAudioMuteStatusChanged(Identity identity, Session session,
			boolean isMuted);

	/**
	 * Called when the session has been denied.
	 * @param identity Local endpoint involved in the call.
	 * @param session SIP session.
	 */
	void onSessionDenied(Identity identity, Session session);
	
	/**
	 * Called when a SIP session has been put on hold.
	 * @param identity Local endpoint associated with the session on hold.
	 * @param session SIP session.
	 */
	void onSessionHeld(Identity identity, Session session);
	
	/**
	 * Called when a re-INVITE from the remote party puts the session on hold.
	 * @param identity Local endpoint associated with the session on hold.
	 * @param session SIP session.
	 */
	void onSessionHeldRemotely(Identity identity, Session session);
	
	/**
	 * Called when an attempt to put a SIP session on hold has failed.
	 * @param identity Local endpoint associated with the session on hold.
	 * @param session SIP session.
	 * @param e Exception that reports the reason for failure.
	 */
	void onSessionHoldFailed(Identity identity, Session session, SessionException e);
	
	/**
	 * Called when a SIP session has been taken off hold.
	 * @param identity Local endpoint associated with the session.
	 * @param session SIP session.
	 */
	void onSessionUnheld(Identity identity, Session session);
	
	/**
	 * Called when a re-INVITE from the remote party takes a SIP session off
	 * hold.
	 * @param identity Local endpoint associated with the session on hold.
	 * @param session SIP session.
	 */
	void onSessionUnheldRemotely(Identity identity, Session session);
		
	/**
	 * Called when an attempt to remove a participant from a SIP session has
	 * failed.
	 * @param identity
	 *            Local endpoint associated with a conference.
	 * @param session
	 *            SIP session.
	 * @param user
	 *            Participant for which procedure failed.
	 * @param e
	 *            Exception that reports the reason for failure.
	 */
	void onSessionParticipantRemoveFailed(Identity identity, Session session,
			String user, SessionException e);
	
	/**
	 * Called when an attempt to remove a participant from a SIP session has completed.
	 * @param identity Local endpoint associated with a conference.
	 * @param session SIP session.
	 * @param user Participant that was removed.
	 */
	void onSessionParticipantRemoved(Identity identity, Session session,
			String user);
	/**
	 * Called when a request to take a previously held SIP session off hold has
	 * been queued because another session is being held or unheld.
	 * @param identity Local endpoint associated with the session queued for
	 * pending unhold.
	 * @param session SIP session.
	 */
	void onSessionQueued(Identity identity, Session session);
	
	/**
	 * Called when an attempt to take a SIP session off hold has failed.
	 * @param identity Local endpoint associated with the session on hold.
	 * @param session SIP session.
	 * @param e Exception that reports the reason for failure.
	 */
	void onSessionUnholdFailed(Identity identity, Session session, SessionException e);
	
	/**
	 * Called when a SIP session has been redirected (i.e. being connected to a
	 * remote user).
	 * @param identity Local endpoint involved in the call.
	 * @param session SIP session.
	 */
	void onSessionRedirected(Identity identity, Session session);

	/**
	 * Called when we have confirmation of a successful session transfer
	 * @param identity Local endpoint involved in the successful transfer
	 * @param session The session that was successfully transferred
	 */
	void onSessionTransferSuccessful(Identity identity, Session session);
	
	/**
	 * Called when we have failed to transfer a session.  
	 * @param identity The identity that requested the transfer
	 * @param session The session that we were attempting to transfer
	 * @param e The reason that we were unable to transfer
	 */
	void onSessionTransferFailed(Identity identity, Session session, SessionException e);

	/**
	 * Called when the state of the session transfer has been updated
	 * @param identity The identity that requested the transfer
	 * @param session The session that we are attempting to transfer
	 * @param progressCode The new status of the transfer procedure
	 */
	void onSessionTransferProgressUpdate(Identity identity, Session session,
			TransferProgressCode progressCode);
	
	/**
	 * Called when an attempt to add a participant to a SIP session has failed.
	 * @param identity Local endpoint for the session to which the participant is
	 * being added.
	 * @param session SIP session.
	 * @param URI Participant for which procedure failed.
	 * @param e Exception that reports the reason for failure.
	 */
	void onSessionParticipantAddFailed(Identity identity, Session session,
			String URI, SessionException e);
	
	/**
	 * Called when an attempt to add a participant to a SIP session has
	 * completed.
	 * @param identity Local endpoint for the session to which the participant is
	 * being added.
	 * @param session SIP session.
	 * @param URI Participant that was added.
	 */
	void onSessionParticipantAdded(Identity identity, Session session,
			String URI);

	/**
	 * Called when an attempt to modify the video profile of a session has
	 * failed.
	 * @param identity Local endpoint of the session affected.
	 * @param session SIP session.
	 * @param channel VideoChannel to which update failed.
	 * @param e Exception that reports the reason for failure.
	 */
	void onSessionVideoUpdateFailed(Identity identity, Session session,
			VideoChannel channel, SessionException e);
	

    
	/**
	 * Called when a video channel is added to the session (may occur when new
	 * media is offered or on completion of an already-requested add).
     * @param identity Local endpoint of the session affected.
     * @param session SIP session.
     * @param channel VideoChannel object that corresponds to the data stream that has been added.
	 */
	void onSessionVideoAdded(Identity identity, Session session, VideoChannel channel);
	
    /**
     * Called when an attempt to add a video channel to a SIP session has failed.
     * @param identity Local endpoint of the session affected.
     * @param session SIP session.
     * @param channel VideoChannel for which the add failed.
     * @param e Exception that reports the reason for failure.
     */
	void onSessionVideoAddFailed(Identity identity, Session session, VideoChannel channel, SessionException e);
	
	/**
	 * Called when a video add request is received from the far end.
	 * @param identity Local endpoint of the session affected.
	 * @param session SIP session.
	 */
	void onSessionVideoAddRequestedRemotely(Identity identity, Session session);
	
    /**
     * Called when a video channel has been removed from the session.
     * @param identity Local endpoint of the session affected.
     * @param session SIP session.
     * @param channel VideoChannel object that corresponds to the data stream that has been removed.
     */
	void onSessionVideoRemoved(Identity identity, Session session, VideoChannel channel);
	
    /**
     * Called when an attempt to remove a video channel from a SIP session has failed.
     * @param identity Local endpoint of the session affected.
     * @param session SIP session.
     * @param channel VideoChannel for which the removal failed.
     * @param e Exception that reports the reason for failure.
     */
	void onSessionVideoRemoveFailed(Identity identity, Session session, VideoChannel channel, SessionException e);
	
    /**
     * Called when a video channel has been withdrawn by the remote party.
     * @param identity Local endpoint of the session affected.
     * @param session SIP session.
     * @param channel VideoChannel object that corresponds to the data stream that has been removed.
     */
	void onSessionVideoRemovedRemotely(Identity identity, Session session, VideoChannel channel);

    /**
     * Called when an attempt to modify the video profile of a SIP session has completed.
     * @param identity Local endpoint of the session affected.
     * @param session SIP session.
     * @param channel VideoChannel that corresponds to the data stream that has been updated.
    */
	void onSessionVideoUpdated(Identity identity, Session session, VideoChannel channel);
	
	/**
	 * Called when a SIP session becomes available for use after having been
	 * inaccessible for a period of time.
	 * @param identity Local endpoint involved in the call.
	 * @param session SIP session.
	 */
	void onSessionServiceAvailable(Identity identity, Session session);
	
	/**
	 * Called when a SIP session becomes unavailable
	 * @param identity Local endpoint involved in the call.
	 * @param session SIP session.
	 */
	void onSessionServiceUnavailable(Identity identity, Session session);
	
	/**
	 * Called when a client is joined in a conference call.
	 * 
	 * @param identity
	 *            Local endpoint involved in the call.
	 * @param session
	 *            SIP session.
	 */
	void onSessionJoined(Identity identity, Session session);
	
	/**
	 * Called when a client is not able to join in a conference call.
	 * 
	 * @param identity
	 *            Local endpoint involved in the call.
	 * @param session
	 *            SIP session.
	 * @param e
	 *            SessionException stating failure reason.
	 * 
	 */
	void onSessionJoinFailed(Identity identity, Session session,
			SessionException e);
	
	/**
	 * Called when the conference description of a session has changed.
	 * 
	 * @param identity
	 *            Local endpoint involved in the conference.
	 * @param session
	 *            SIP session.
	 */
	void onSessionConferenceDescriptionChanged(Identity identity,
			Session session);
	
	/**
	 * Called when the conference status of a session has changed.
	 * 
	 * @param identity
	 *            Local endpoint involved in the call.
	 * @param session
	 *            SIP session.
	 * @param isConference
	 *            True if the session is a conference.
	 */
	void onSessionConferenceStatusChanged(Identity identity, Session session,
			boolean isConference);
	
	/**
	 * Called when a SIP session has been ignored.
	 * 
	 * @param identity
	 *            Local endpoint involved in the call.
	 * @param session
	 *            SIP session.
	 */
	void onSessionIgnored(Identity identity, Session session);

	/**
	 * Called when the remote address of a session has changed.
	 * 	 
	 * @param identity
	 *            Local endpoint involved in the call.
	 * @param session
	 *            SIP session.
	 * @param oldRemoteAddress
	 *            old remote URI.
	 * @param newRemoteAddress
	 *            new remote URI.
	 */
	void onSessionRemoteAddressChanged(Identity identity, Session session,
			String oldRemoteAddress, String newRemoteAddress);
}
