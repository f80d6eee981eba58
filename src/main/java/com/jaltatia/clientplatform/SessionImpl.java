/*
 * Implements Session as a Java wrapper around a native session whose handle is in mNativeStorage,
 * where nonzero means a native session is attached. Getters for the remote address, display name,
 * missed flag, mute state and details refresh a cached Java field from native code while the
 * handle is set, and return the cached value otherwise, which is why dispose reads them all before
 * nativeDelete. The onSession* methods update cached state and then call the matching method on
 * every registered listener, passing the owning identity, which can be null because it is held
 * weakly. Video channels are kept in a list and matched by channel id.
 */
package com.jaltatia.clientplatform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

class SessionImpl implements Session {

    static private final String TAG = "Session";

    /**
     * -1 means not fetched yet; getSessionId reads it from native code once and keeps it.
     */
    protected int mSessionId = -1;

    /**
     * Never reassigned; setURI is called on this same object, so getRemoteAddress hands out the
     * same instance each time.
     */
    protected URI mRemoteAddress = new URI();
  
    URI mWebConferenceURL;

    protected String mRemoteDisplayName;
    protected String mSubject;
    protected boolean mMissed = false;
    protected AlertType mAlertType = AlertType.UNSPECIFIED;
    /**
     * Shared object returned by getSessionDetails; native code fills it in place, and event
     * handlers and the constructor write its fields directly.
     */
    protected SessionDetails mSessionDetails = new SessionDetails();
    /**
     * Null while the session is not a conference; updateConferenceDetails creates or clears it.
     */
    protected ConferenceDetails mConferenceDetails = null;
    protected AudioDetails mAudioDetails = new AudioDetails();
    protected boolean mAudioMuted = false;
    /**
     * 0 means not established yet; onSessionEstablished sets it only on the first establish event.
     */
    protected long mStartTimeMillis = 0;
    /**
     * Overwritten on every hold event and left unchanged by unhold.
     */
    protected long mHoldStartTimeMillis = 0;
    protected boolean mVideoStopped = false;
    protected boolean mVideoPaused = false;
    /**
     * Entries are matched by getChannelId; getVideoChannels returns this list itself, not a copy.
     */
    protected List<VideoChannel> mVideoChannels = new ArrayList<VideoChannel>();

    /**
     * Weak, so the session alone does not keep the identity reachable; mIdentity.get() may then
     * yield null, and that null is what listeners receive.
     */
    WeakReference<IdentityImpl> mIdentity;

    /**
     * The incoming flag goes into mSessionDetails because isIncoming reads it from there.
     * mNativeStorage starts at 0, so until it is set every getter returns its Java field.
     */
    protected SessionImpl(IdentityImpl identity, boolean incoming){
        mIdentity = new WeakReference<IdentityImpl>(identity);
        mSessionDetails.mIsIncoming = incoming;
    }

    /**
     * Copy-on-write, so each dispatch loop iterates a snapshot; a listener may register or
     * unregister another listener during a callback without a ConcurrentModificationException, and
     * the change applies from the next event on.
     */
    CopyOnWriteArrayList<SessionListener> mListeners = new CopyOnWriteArrayList<SessionListener>();

    /**
     * Each call is made only for its side effect of copying native state into the Java fields; the
     * results are discarded. The session id is not refreshed here, so an id that was never fetched
     * is not captured.
     */
    public void dispose(){
        // Cache the current native state before the native session is deleted.
        getRemoteAddress();
        getRemoteDisplayName();
        getSessionDetails();
        getConferenceDetails();
        getAudioDetails();
        isMissed();
        isAudioMuted();

        nativeDelete();
    }

    boolean hasNativeSession()
    {
        return (mNativeStorage != 0);
    }

    /**
     * The contains check, which uses equals, keeps a listener from being added twice, so it gets
     * each event once.
     */
    public void registerListener (SessionListener listener) {
        if(!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void unregisterListener (SessionListener listener) {
        mListeners.remove(listener);
    }

    public boolean isIncoming() 
    {
        return mSessionDetails.mIsIncoming;
    }

    public boolean isCallerIdentityPrivate() 
    {
        return mSessionDetails.mIsCallerIdentityPrivate;
    }

    public boolean isRemote() 
    {
        return mSessionDetails.mIsRemote;
    }

    public boolean isServiceAvailable() 
    {
        return mSessionDetails.mIsServiceAvailable;
    }

    /**
     * Same pattern as the other cached getters: read native state while attached, otherwise return
     * the last value read, false by default.
     */
    public boolean isMissed()
    {

        if(hasNativeSession()) {
            mMissed = nativeIsMissed();
        }
        return mMissed;
    }

    /**
     * Unlike the other getters, it does not refresh once set. It returns -1 if no native session
     * was ever attached.
     */
    public int getSessionId() {
        if (mSessionId == -1 && hasNativeSession()) {
            mSessionId = nativeGetSessionId();
        }
        return mSessionId;
    }
    
    /**
     * While attached, the native string overwrites whatever setRemoteAddress stored earlier.
     */
    public URI getRemoteAddress() {
        if (hasNativeSession()) {
            String remoteAddress = nativeGetRemoteAddress();
            mRemoteAddress.setURI(remoteAddress);
        }
        return mRemoteAddress;
    }

    public String getRemoteDisplayName() {
        if(hasNativeSession()) {
            mRemoteDisplayName = nativeGetRemoteName();
        }
        return mRemoteDisplayName;
    }

    /**
     * Read from mSessionDetails, which setSubject keeps in step with mSubject.
     */
    public String getSubject()
    {
        return mSessionDetails.mSubject;
    }

    public AlertType getAlertType()
    {
        return mAlertType;
    }

    public boolean isConference() 
    {
        return mSessionDetails.mIsConference;
    }

    /**
     * Passes false, so native code is queried only when the details object is first created; later
     * refreshes happen on conference events. For a non-conference session this returns null.
     */
    public ConferenceDetails getConferenceDetails() {
        updateConferenceDetails(false);
        return mConferenceDetails;
    }

    public SessionDetails getSessionDetails() {
        if (hasNativeSession()) {
            nativeGetSessionDetails(mSessionDetails);
        }
        return mSessionDetails;
    }

    public AudioDetails getAudioDetails() {
        if (hasNativeSession()) {
            nativeGetAudioDetails(mAudioDetails);
        }
        return mAudioDetails;
    }

    /**
     * Changes only the local URI; while a native session is attached, the next getRemoteAddress
     * replaces it with the native value.
     */
    public void setRemoteAddress(String remoteAddress) {
        mRemoteAddress.setURI(remoteAddress);
    }

    public void setSubject(String subject)
    {
        mSubject = subject;
        mSessionDetails.mSubject = subject;
    }

    public long getStartTimeMillis() 
    {
        return mStartTimeMillis;
    }

    public long getHoldStartTimeMillis() 
    {
        return mHoldStartTimeMillis;
    }

    /**
     * Exactly one of the two native arguments is non-null: an address here, a target session in
     * the other overload.
     */
    public void transfer(String addressToTransfer)
    {
        nativeTransfer(addressToTransfer, null);
    }

    public void transfer(Session transferTarget)
    {
        nativeTransfer(null, transferTarget);
    }

    /**
     * The digit code sent is the DTMFType ordinal, so that enum's order defines the code; a null
     * key throws NullPointerException here.
     */
    public void sendDTMF(DTMFType key) {
        sendDigit(key.ordinal());
    }

    /**
     * Each event method below loops over mListeners and passes mIdentity.get() and this; a
     * listener that throws stops delivery to the listeners after it.
     */
    private void onSessionRemoteAlerting(boolean early) {
        for (SessionListener listener: mListeners) {
            listener.onSessionRemoteAlerting(mIdentity.get(), this, early);
        }
    }

    private void onSessionRedirected() {
        for (SessionListener listener: mListeners) {
            listener.onSessionRedirected(mIdentity.get(), this);
        }
    }

    private void onSessionQueued() {
        for (SessionListener listener: mListeners) {
            listener.onSessionQueued(mIdentity.get(), this);
        }
    }

    /**
     * The zero check keeps the first establish time if the event repeats. Details are refreshed
     * before the callbacks so listeners read current data.
     */
    private void onSessionEstablished() {
        if(mStartTimeMillis == 0)
            mStartTimeMillis = System.currentTimeMillis();
        getSessionDetails();

        for (SessionListener listener: mListeners) {
            listener.onSessionEstablished(mIdentity.get(), this);
        }
    }

    /**
     * The cache is updated before notifying, so listeners calling getRemoteDisplayName see the new
     * name; they receive the URI's handle, not the URI object.
     */
    private void onSessionRemoteAddressChanged(String remoteAddress, String remoteDisplayName) {
        mRemoteDisplayName = remoteDisplayName;
        mRemoteAddress.setURI(remoteAddress);

        for (SessionListener listener: mListeners) {
            listener.onSessionRemoteAddressChanged(mIdentity.get(), this,
                    mRemoteAddress.getHandle(), mRemoteDisplayName);
        }
    }

    /**
     * The time is recorded before the callbacks so listeners can read it through
     * getHoldStartTimeMillis.
     */
    private void onSessionHeld() {
        mHoldStartTimeMillis = System.currentTimeMillis();

        for (SessionListener listener: mListeners) {
            listener.onSessionHeld(mIdentity.get(), this);
        }
    }

    private void onSessionUnheld() {
        for (SessionListener listener: mListeners) {
            listener.onSessionUnheld(mIdentity.get(), this);
        }
    }

    private void onSessionHeldRemotely() {
        for (SessionListener listener: mListeners) {
            listener.onSessionHeldRemotely(mIdentity.get(), this);
        }
    }

    private void onSessionUnheldRemotely() {
        for (SessionListener listener: mListeners) {
            listener.onSessionUnheldRemotely(mIdentity.get(), this);
        }
    }

    /**
     * Details are refreshed first so listeners see post-join values such as the conference flag.
     */
    private void onSessionJoined() {
        getSessionDetails();

        for (SessionListener listener: mListeners) {
            listener.onSessionJoined(mIdentity.get(), this);
        }
    }

    /**
     * Listeners are told first and the identity last; if the identity has been collected, only the
     * listeners are told.
     */
    private void onSessionEnded() {
        for (SessionListener listener: mListeners) {
            listener.onSessionEnded(mIdentity.get(), this);
        }
        IdentityImpl identity = mIdentity.get();
        if (identity != null) {
            identity.onSessionEnded(this);
        }
    }

    /**
     * Failure events wrap the error and protocol code and reason in a SessionException whose
     * message is a fixed prefix plus the error name, for example "Session failed: TIMEOUT".
     */
    private void onSessionFailed(SessionError error, int protocolErrorCode,
                                                String protocolErrorReason) {
        SessionException exception = new SessionException("Session failed: " 
                + error.toString(), error, protocolErrorCode, protocolErrorReason);
        for (SessionListener listener: mListeners) {
            listener.onSessionFailed(mIdentity.get(), this, exception);
        }
    }

    private void onSessionHoldFailed(SessionError error, int protocolErrorCode,
                                             String protocolErrorReason) {
        SessionException exception = new SessionException("Session hold failed: "
                + error.toString(), error, protocolErrorCode, protocolErrorReason);
        for (SessionListener listener: mListeners) {
            listener.onSessionHoldFailed(mIdentity.get(), this, exception);
        }
    }

    private void onSessionUnholdFailed(SessionError error, int protocolErrorCode,
                                               String protocolErrorReason) {
        SessionException exception = new SessionException("Session resume failed: "
                + error.toString(), error, protocolErrorCode, protocolErrorReason);
        for (SessionListener listener: mListeners) {
            listener.onSessionUnholdFailed(mIdentity.get(), this, exception);
        }
    }

    private void onSessionJoinFailed(SessionError error, int protocolErrorCode,
                                             String protocolErrorReason) {
        SessionException exception = new SessionException("Session join failed: "
                + error.toString(), error, protocolErrorCode, protocolErrorReason);
        for (SessionListener listener: mListeners) {
            listener.onSessionJoinFailed(mIdentity.get(), this, exception);
        }
    }

    /**
     * The channel is not taken out of the list; replaceVideoChannel swaps the entry that has the
     * same id for the passed object, or does nothing if no entry matches.
     */
    public void onSessionVideoRemovedRemotely (VideoChannel vChannel) {
        replaceVideoChannel(vChannel);
        for (SessionListener listener: mListeners) {
            listener.onSessionVideoRemovedRemotely(mIdentity.get(), this, vChannel);
        }
    }

    public void onSessionVideoAddRequestedRemotely() {
        for (SessionListener listener: mListeners) {
            listener.onSessionVideoAddRequestedRemotely(mIdentity.get(), this);
        }
    }

    private void onSessionAudioMuteStatusChanged(boolean isMuted) {
        for (SessionListener listener: mListeners) {
            listener.onSessionAudioMuteStatusChanged(mIdentity.get(), this, isMuted);
        }
    }

    /**
     * Uses the short constructor, so the exception carries no message and protocol code 0.
     */
    private void onSessionAudioMuteFailed(boolean mute, SessionError error) {
        SessionException exception = new SessionException(error);
        for (SessionListener listener: mListeners) {
            listener.onSessionAudioMuteFailed(mIdentity.get(), this, mute, exception);
        }
    }

    private void onSessionVideoAdded(VideoChannel vChannel) {
        for (SessionListener listener: mListeners) {
            listener.onSessionVideoAdded(mIdentity.get(), this, vChannel);
        }
    }

    /**
     * The entry with this id, added earlier by addVideo, is replaced with the passed object before
     * listeners are told.
     */
    private void onSessionVideoAddFailed(VideoChannel vChannel, SessionError error, 
                        int protocolErrorCode, String protocolErrorReason) {
        replaceVideoChannel(vChannel);
        SessionException exception = new SessionException("Session video add failed: "
                + error.toString(), error, protocolErrorCode, protocolErrorReason);
        for (SessionListener listener: mListeners) {
            listener.onSessionVideoAddFailed(mIdentity.get(), this, vChannel, exception);
        }
    }

    private void onSessionVideoRemoved(VideoChannel vChannel) {
        replaceVideoChannel(vChannel);
        for (SessionListener listener: mListeners) {
            listener.onSessionVideoRemoved(mIdentity.get(), this, vChannel);
        }
    }

    /**
     * The video list is left unchanged on a remove failure, as it is on an update failure.
     */
    private void onSessionVideoRemoveFailed(VideoChannel vChannel, SessionError error, 
                        int protocolErrorCode, String protocolErrorReason) {
        SessionException exception = new SessionException("Session video remove failed: "
                + error.toString(), error, protocolErrorCode, protocolErrorReason);
        for (SessionListener listener: mListeners) {
            listener.onSessionVideoRemoveFailed(mIdentity.get(), this, vChannel, exception);
        }
    }

    private void onSessionVideoUpdated(VideoChannel vChannel) {
        replaceVideoChannel(vChannel);
        for (SessionListener listener: mListeners) {
            listener.onSessionVideoUpdated(mIdentity.get(), this, vChannel);
        }
    }

    private void onSessionVideoUpdateFailed(VideoChannel vChannel, SessionError error, 
                        int protocolErrorCode, String protocolErrorReason) {
        SessionException exception = new SessionException("Session video update failed: "
                + error.toString(), error, protocolErrorCode, protocolErrorReason);
        for (SessionListener listener: mListeners) {
            listener.onSessionVideoUpdateFailed(mIdentity.get(), this, vChannel, exception);
        }
    }

    /**
     * Participant events carry the address string from the event; nothing in the session is
     * updated.
     */
    private void onSessionParticipantAdded(String address) {
        for (SessionListener listener: mListeners) {
            listener.onSessionParticipantAdded(mIdentity.get(), this, address);
        }
    }

    private void onSessionParticipantAddFailed(SessionError error,
        int protocolErrorCode, String reason, String address) {
        SessionException exception = new SessionException(
            "Session conference participant add failed: " +
            error.toString(), error, protocolErrorCode, reason);
        for (SessionListener listener: mListeners) {
            listener.onSessionParticipantAddFailed(mIdentity.get(), this, address, exception);
        }
    }

    private void onSessionParticipantRemoved(String address) {
        for (SessionListener listener: mListeners) {
            listener.onSessionParticipantRemoved(mIdentity.get(), this, address);
        }
    }

    private void onSessionParticipantRemoveFailed(SessionError error,
        int protocolErrorCode, String reason, String address) {
        SessionException exception = new SessionException(
            "Session conference participant remove failed: " +
           error.toString(), error, protocolErrorCode, reason);
        for (SessionListener listener: mListeners) {
            listener.onSessionParticipantRemoveFailed(mIdentity.get(), this, address, exception);
        }
    }

    private void onSessionDenied() {
        for (SessionListener listener: mListeners) {
            listener.onSessionDenied(mIdentity.get(), this);
        }
    }

    private void onSessionDenialFailed(SessionError error, int protocolErrorCode,
                                             String protocolErrorReason) {
        SessionException exception = new SessionException("Session deny failed: "
                + error.toString(), error, protocolErrorCode, protocolErrorReason);
        for (SessionListener listener: mListeners) {
            listener.onSessionDenialFailed(mIdentity.get(), this, exception);
        }
    }

    private void onSessionIgnored() {
        for (SessionListener listener: mListeners) {
            listener.onSessionIgnored(mIdentity.get(), this);
        }
    }

    private void onSessionTransferProgressUpdate(TransferProgressCode code) {
        for (SessionListener listener: mListeners) {
            listener.onSessionTransferProgressUpdate(mIdentity.get(), this, code);
        }
    }

    private void onSessionTransferSuccessful() {
        for (SessionListener listener: mListeners) {
            listener.onSessionTransferSuccessful(mIdentity.get(), this);
        }
    }

    private void onSessionTransferFailed(SessionError error, int protocolErrorCode,
                                             String protocolErrorReason) {
        SessionException exception = new SessionException("Session transfer failed: "
                + error.toString(), error, protocolErrorCode, protocolErrorReason);
        for (SessionListener listener: mListeners) {
            listener.onSessionTransferFailed(mIdentity.get(), this, exception);
        }
    }

    /**
     * The flag is stored first so updateConferenceDetails either creates and fills the details or
     * drops them; listeners get the stored flag.
     */
    private void onSessionConferenceStatusChanged(boolean isConference) {
        mSessionDetails.mIsConference = isConference;
        updateConferenceDetails(true);
        for (SessionListener listener: mListeners) {
            listener.onSessionConferenceStatusChanged(mIdentity.get(), this,
                                                      mSessionDetails.mIsConference);
        }
    }

    /**
     * Passes true to force a native refresh of the existing details.
     */
    private void onSessionConferenceDescriptionChanged() {
        updateConferenceDetails(true);
        for (SessionListener listener: mListeners) {
            listener.onSessionConferenceDescriptionChanged(mIdentity.get(), this);
        }
    }

    /**
     * Kept in mSessionDetails so isServiceAvailable reflects the last availability event.
     */
    private void onSessionServiceAvailable() {
        mSessionDetails.mIsServiceAvailable = true;
        for (SessionListener listener: mListeners) {
            listener.onSessionServiceAvailable(mIdentity.get(), this);
        }
    }

    private void onSessionServiceUnavailable() {
        mSessionDetails.mIsServiceAvailable = false;
        for (SessionListener listener: mListeners) {
            listener.onSessionServiceUnavailable(mIdentity.get(), this);
        }
    }

    /**
     * Linear search by channel id; replaces the first match and reports whether one was found.
     * Example: ids [1, 2] and a channel with id 2 replace slot two and return true; id 3 returns
     * false and leaves the list unchanged.
     */
    private boolean replaceVideoChannel(VideoChannel vChannel) {
        ListIterator itr = mVideoChannels.listIterator();
        while (itr.hasNext()) {
            VideoChannel tmpVChannel = (VideoChannel) itr.next();
            if (tmpVChannel.getChannelId() == vChannel.getChannelId()) {
                itr.set(vChannel);
                return true;
            }
        }
        return false;
    }

    private boolean removeVideoChannel(int id) {
        ListIterator itr = mVideoChannels.listIterator();
        while (itr.hasNext()) {
            VideoChannel tmpVChannel = (VideoChannel) itr.next();
            if (tmpVChannel.getChannelId() == id) {
                itr.remove();
                return true;
            }
        }
        return false;
    }

    private boolean setVideoChannelStatus(int id, boolean enabled) {
        ListIterator itr = mVideoChannels.listIterator();
        while (itr.hasNext()) {
            VideoChannel tmpVChannel = (VideoChannel) itr.next();
            if (tmpVChannel.getChannelId() == id) {
                tmpVChannel.setEnabled(enabled);
                return true;
            }
        }
        return false;
    }

    /**
     * Cases: a non-conference clears the details to null; a conference with no details yet creates
     * them and forces a fill; otherwise native code is read only when update is true. Native code
     * is read only while attached, so a created object may stay unfilled.
     */
    private void updateConferenceDetails(boolean update) {
        if (isConference()) {
            if (mConferenceDetails == null) {
                mConferenceDetails = new ConferenceDetails();
                update = true;
            }
            if (update && hasNativeSession()) {
                nativeGetConferenceDetails(mConferenceDetails);
            }
        } else {
            mConferenceDetails = null;
        }
    }

    /**
     * The ordinal is sent to native code, so with the shown order BUSY sends 3; a null reason
     * throws NullPointerException.
     */
    public void deny(SessionDenialCode reason)
    {
        nativeDeny(reason.ordinal());
    }

    public void deny()
    {
        deny(SessionDenialCode.BUSY);
    }

    public URI getWebConferenceURL()
    {
        return mWebConferenceURL;
    }

    /**
     * The list is updated before the native call. An id already present is swapped in place, so
     * this path never adds two entries with the same id. For example, adding id 5 twice leaves one
     * entry.
     */
    public void addVideo (VideoChannel vChannel) {
        if (replaceVideoChannel(vChannel) == false)
            mVideoChannels.add(vChannel);
        nativeAddVideo(vChannel);
    }

    /**
     * Does not touch the list; the onSessionVideoRemoved event later swaps the entry in place.
     */
    public void removeVideo (VideoChannel vChannel) {
        nativeRemoveVideo(vChannel);
    }

    /**
     * Like removeVideo, only the native call happens here; onSessionVideoUpdated later puts the
     * passed channel into the list.
     */
    public void updateVideo (VideoChannel vChannel) {
        nativeUpdateVideo(vChannel);
    }

    public boolean isVideoStopped()
    {
        return mVideoStopped;
    }

    public List<VideoChannel> getVideoChannels() {
        return mVideoChannels;
    }

    /**
     * Cached like isMissed; false until native state is first read.
     */
    public boolean isAudioMuted()
    {
        if (hasNativeSession()) {
            mAudioMuted = nativeIsAudioMuted();
        }
        return mAudioMuted;
    }

    /**
     * The private native methods are reached through the Java wrappers above, which do the
     * caching.
     */
    private native void sendDigit(int digit);
    private native boolean nativeIsAudioMuted();
    private native void nativeDeny(int reason);
    private native void nativeTransfer(String addressToTransfer, Session transferTarget);
    private native void nativeDelete();
    public native void join();
    public native void start();
    @Override
    public native void end();
    public native void ignore();
    public native void hold();
    public native void unhold();
    public native void addParticipant(Session session);
    public native void removeLastParticipant();
    @Override
    public native void accept();
    public native SessionState getState();
    private native int nativeGetSessionId();
    private native boolean nativeIsMissed();
    private native String nativeGetRemoteAddress();
    private native String nativeGetRemoteName();
    private native void nativeGetSessionDetails(SessionDetails sessionDetails);
    private native void nativeGetAudioDetails(AudioDetails audioDetails);
    private native void nativeGetConferenceDetails(ConferenceDetails conferenceDetails);
    public native void muteAudio(boolean mute);
    private native void nativeAddVideo (VideoChannel vChannel);
    private native void nativeRemoveVideo (VideoChannel vChannel);
    private native void nativeUpdateVideo (VideoChannel vChannel);

    /**
     * Opaque native handle read by hasNativeSession; 0 means no native session is attached.
     */
    private long mNativeStorage = 0;
}
