package com.jaltatia.clientplatform;

import java.util.List;

/**
 * A communication session between the client and a remote party.
 * A session can carry audio and video; each video stream runs over its own {@link VideoChannel}.
 */
public interface Session 
{
    /**
     * Remove a session listener
     */
    public void unregisterListener (SessionListener listener);

    /**
     * Register a session listener
     */
    public void registerListener (SessionListener listener);

    /**
     * @return true if the session was initiated by the remote end
     */
    public boolean isIncoming();

    public boolean isRemote();

    public boolean isMissed();

    public boolean isServiceAvailable();

    public boolean isCallerIdentityPrivate();
    
    /**
     * Return the current session state
     * 
     * @threadsafety Unspecified
     */
    public SessionState getState();

    public int getSessionId();

    /**
     * Transfer this session to another session.
     *
     * @threadsafety Unspecified
     */
    public void transfer(Session session);

    /**
     * Transfer this session to the given address.
     *
     * @param referTo address to transfer to
     * @threadsafety Unspecified
     */
    public void transfer(String referTo);

    /**
     * Send a DTMF tone.
     * 
     * @param key must not be NULL
     * @threadsafety Unspecified
     */
    public void sendDTMF(DTMFType key);

    /**
     * Set remote URI
     * 
     * @param uri SIP URI of the remote party
     * @threadsafety Unspecified
     */
    public void setRemoteAddress(String uri);

    /**
     * @return the remote URI
     */
    public URI getRemoteAddress();

    /**
     * Get remote peer display name.
     */
    public String getRemoteDisplayName();

    /**
     * @threadsafety Unspecified
     */
    public void setSubject(String subject);

    public String getSubject();
    
    /**
     * @return alert type of the session
     */
    public AlertType getAlertType();

    public boolean isConference();

    /**
     * Get conference details; null when the session is not a conference.
     */
    public ConferenceDetails getConferenceDetails();

    /**
     * Get Session details
     */
    public SessionDetails getSessionDetails();

    /**
     * Join the session.
     *
     * @threadsafety Unspecified
     */
    public void join();

    /**
     * @return time the session was established, in milliseconds since the epoch
     */
    public long getStartTimeMillis();

    /**
     * Start Session
     * @threadsafety Unspecified
     */
    public void start();

    /**
     * End Session
     * @threadsafety Unspecified
     */
    public void end();
    
    /**
     * Accept Session.
     * @threadsafety Unspecified
     */
    public void accept();

    /**
     * Deny with the given reason.
     *
     * @threadsafety Unspecified
     */
    void deny(SessionDenialCode reason);

    /**
     * Deny with {@link SessionDenialCode#BUSY}.
     * 
     * @threadsafety Unspecified
     */
    void deny();

    /**
     * Ignore.
     * 
     * @threadsafety Unspecified
     */
    void ignore();

    /**
     * @return time the session was put on hold, in milliseconds since the epoch
     */
    public long getHoldStartTimeMillis();

    /**
     * Hold.
     * 
     * @threadsafety Unspecified
     */
    public void hold();

    /**
     * Unhold
     * 
     * @threadsafety Unspecified
     */
    public void unhold();

    /**
     * @param participantAddress must not be NULL
     * @threadsafety Unspecified
     */
    public void addParticipant(Session participantAddress);

    /**
     * @threadsafety Unspecified
     */
    public void removeLastParticipant();

    /**
     * Mute Audio
     * @param mute must be true, if muting. false to unmute
     * @threadsafety Unspecified
     */
    public void muteAudio(boolean mute);

    /**
     * @return true if the audio is muted
     */
    public boolean isAudioMuted();

    /**
     * Adds a video channel
     *
     * @threadsafety Unspecified
     */
    public void addVideo(VideoChannel videoChannel);

    /**
     * Video informational
     * @threadsafety Unspecified
     */
    public boolean isVideoStopped();

    /**
     * Removes the video
     * @threadsafety Unspecified
     */
    public void removeVideo (VideoChannel vChannel);

    /**
     * Updates an existing video channel for change in capabilities
     * @threadsafety Unspecified
     */
    public void updateVideo (VideoChannel vChannel);

    /**
     * Video informational
     * @threadsafety Unspecified
     */
    public List<VideoChannel> getVideoChannels();

    /**
     * Audio details
     * @threadsafety Unspecified
     */
    public AudioDetails getAudioDetails();
}
