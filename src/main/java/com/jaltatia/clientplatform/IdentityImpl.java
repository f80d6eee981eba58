/*
 * Implements Identity as a Java front for a native object: public calls go to native methods, and
 * the native side reports events by calling the private on... methods. Those update cached flags
 * and pass each event to the matching listener list. Sessions and presence list subscriptions are
 * tracked in two Vectors, and session lifecycle listeners hear of each session added or removed.
 * Connection and registration listener lists also switch native notification on and off as they
 * change between empty and non-empty, and dispose removes every tracked object before deleting the
 * native object.
 */
package com.jaltatia.clientplatform;

import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

class IdentityImpl implements Identity {
    // Pointer to the underlying native implementation:
    private long mNativeStorage = 0;

    // Listeners:
    CopyOnWriteArrayList<IdentityListener> mListeners = new CopyOnWriteArrayList<IdentityListener>();
    CopyOnWriteArrayList<IdentityConnectionListener> mConnectionListeners = new CopyOnWriteArrayList<IdentityConnectionListener>();
    CopyOnWriteArrayList<IdentityRegistrationListener> mRegistrationListeners = new CopyOnWriteArrayList<IdentityRegistrationListener>();
    CopyOnWriteArrayList<SessionLifecycleListener> mSessionLifecycleListeners = new CopyOnWriteArrayList<SessionLifecycleListener>();
    CopyOnWriteArrayList<PresenceListener> mPresenceListeners = new CopyOnWriteArrayList<PresenceListener>();

    /**
     * Objects owned by this identity; an entry is disposed when it leaves through removeSession or
     * removePresenceListSubscription.
     */
    private Vector<SessionImpl> mSessions = new Vector<>();
    private Vector<PresenceListSubscriptionImpl> mPresenceListSubscriptions = new Vector<>();

    /**
     * Cached state written only by the native callbacks below and read by the is... getters.
     */
    boolean mRegistered = false;
    boolean mConfigurationStatusAvailable = false;
    boolean mFeatureStatusAvailable = false;
    boolean mMessageWaitingStatusAvailable = false;
    boolean mRegistrationStatusAvailable = false;
    boolean mSessionStatusAvailable = false;

    // Private constructor:
    private IdentityImpl() {
    }

    /**
     * Removes every session (firing onSessionRemoved and disposing it), then every presence list
     * subscription (removing it natively and disposing it), and deletes the native object only
     * after both loops.
     */
    public void dispose() {
        // Clean up all the Sessions
        for (SessionImpl s : new Vector<>(mSessions)) {
            removeSession(s);
        }

        // Clean up all the PresenceListSubscriptions
        for (PresenceListSubscriptionImpl listSubscription : new Vector<>(mPresenceListSubscriptions)) {
            removePresenceListSubscription(listSubscription);
        }
        // Runs last, so every nativeRemovePresenceListSubscription call above happens before the
        // native object is deleted.
        nativeDelete();
    }

    // Listener registration:
    public void registerListener(IdentityListener listener) {
        // Duplicates are ignored, so a listener is called once per event; the other register
        // methods do the same.
        if (mListeners.contains(listener))
            return;
        mListeners.add(listener);
    }

    public void unregisterListener(IdentityListener listener) {
        mListeners.remove(listener);
    }

    public void registerConnectionListener(IdentityConnectionListener listener) {
        if (mConnectionListeners.contains(listener))
            return;
        // Native notifications are only turned on while at least one Java listener is registered.
        if (mConnectionListeners.isEmpty()) {
            nativeAddConnectionListener();
        }
        mConnectionListeners.add(listener);
    }

    public void unregisterConnectionListener(IdentityConnectionListener listener) {
        mConnectionListeners.remove(listener);
        // After the last connection listener leaves, native connection events are turned off.
        if (mConnectionListeners.isEmpty()) {
            nativeRemoveConnectionListener();
        }
    }

    public void registerRegistrationListener(IdentityRegistrationListener listener) {
        if (mRegistrationListeners.contains(listener))
            return;
        // Native notifications are only turned on while at least one Java listener is registered.
        if (mRegistrationListeners.isEmpty()) {
            nativeAddRegistrationListener();
        }
        mRegistrationListeners.add(listener);
    }

    public void unregisterRegistrationListener(IdentityRegistrationListener listener) {
        mRegistrationListeners.remove(listener);
        // Native registration events are turned off once no registration listener remains.
        if (mRegistrationListeners.isEmpty()) {
            nativeRemoveRegistrationListener();
        }
    }

    public void registerSessionLifecycleListener(SessionLifecycleListener listener) {
        if (mSessionLifecycleListeners.contains(listener))
            return;
        mSessionLifecycleListeners.add(listener);
    }

    public void unregisterSessionLifecycleListener(SessionLifecycleListener listener) {
        mSessionLifecycleListeners.remove(listener);
    }

    public void registerPresenceListener(PresenceListener listener) {
        if (mPresenceListeners.contains(listener))
            return;
        mPresenceListeners.add(listener);
    }

    public void unregisterPresenceListener(PresenceListener listener) {
        mPresenceListeners.remove(listener);
    }

    // Trivial getters:
    public boolean isRegistered() {
        // Becomes true on any single onRegistrationSuccessful and false only on
        // onAllRegistrationsFailed or onUnregistrationComplete; a failure reported for one server
        // leaves it unchanged.
        return mRegistered;
    }

    public boolean isConfigurationStatusAvailable() {
        return mConfigurationStatusAvailable;
    }

    public boolean isFeatureStatusAvailable() {
        return mFeatureStatusAvailable;
    }

    public boolean isMessageWaitingStatusAvailable() {
        return mMessageWaitingStatusAvailable;
    }

    public boolean isRegistrationStatusAvailable() {
        return mRegistrationStatusAvailable;
    }

    public boolean isSessionStatusAvailable() {
        return mSessionStatusAvailable;
    }

    public void invokeFeature(FeatureType feature) {
        // Only the numeric code reaches native code; FeatureType.CALL_PARK, for example, is sent
        // as 8.
        nativeInvokeFeature(feature.getCommonCode());
    }

    public void invokeFeature(FeatureType feature, FeatureInvocationParams parms) {
        // Flattens the params into the feature code, the action's code, destination, extension,
        // pickup number and owner extension; a null parms or a null action throws
        // NullPointerException here.
        nativeInvokeFeatureWithParams(feature.getCommonCode(), parms.getAction().getCommonCode(),
                parms.getDestination(), parms.getExtension(), parms.getPickupNumber(), parms.getOwnerExtension());
    }

    @Override
    public PresenceListSubscription createPresenceListSubscription() {
        // Native code may return null; that result is not tracked and is handed back to the caller
        // unchanged.
        PresenceListSubscriptionImpl subscription = nativeCreatePresenceListSubscription();
        if (null != subscription) {
            mPresenceListSubscriptions.add(subscription);
        }
        return subscription;
    }

    @Override
    public void removePresenceListSubscription(PresenceListSubscription subscription) {
        // Only subscriptions created here and not yet removed are handled, so removing one twice
        // or passing an unknown one does nothing.
        if (mPresenceListSubscriptions.contains(subscription)) {
            PresenceListSubscriptionImpl impl = ((PresenceListSubscriptionImpl) subscription);
            // Native removal comes first, then the entry is dropped from the list and the Java
            // object is disposed.
            nativeRemovePresenceListSubscription(impl);
            mPresenceListSubscriptions.remove(subscription);
            impl.dispose();
        }
    }

    public boolean hasSession() {
        // Counts every tracked session whatever its state, so an ended session still in the list
        // keeps this true until onSessionEnded removes it.
        return !mSessions.isEmpty();
    }

    public boolean hasSessionInState(SessionState state) {
        // Stops at the first session in the requested state; an empty list gives false.
        for (Session session : mSessions) {
            if (session.getState() == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first session in any state other than HELD, ENDED or IDLE; failing that, the
     * first HELD session; otherwise null. For [IDLE, HELD a, HELD b] the result is a; for [HELD a,
     * x] with x in any other state that is not ENDED or IDLE, the result is x.
     */
    public Session getActiveSession() {
        Session result = null;
        // Search for a session that is not held, idle, or ended:
        for (Session session : mSessions) {
            SessionState state = session.getState();
            if (state == SessionState.HELD) {
                // Store the held session in case we never find another one:
                if (result == null)
                    result = session;
            } else if (( state != SessionState.ENDED) && (state != SessionState.IDLE)) {
                return session;
            }
        }

        return result;
    }

    @Override
    public Session getSessionFromSessionId(int sessionId) {
        // Linear search returning the first session with that id, or null when none matches.
        for (Session session : mSessions) {
            if (sessionId == session.getSessionId()) {
                return session;
            }
        }
        return null;
    }

    public Session createSession() throws IllegalStateException {
        // A null from native code is returned without being tracked; otherwise the session is
        // added, and lifecycle listeners are told, before the caller receives it.
        SessionImpl session = nativeCreateSession();
        if (session != null) {
            addSession(session);
        }
        return session;
    }

    public Session createCallSession(String to) throws IllegalStateException {
        // The remote address is set before start is called; when createSession returns null
        // neither step runs and null is returned.
        final Session session = createSession();
        if (session != null) {
            session.setRemoteAddress(to);
            session.start();
        }

        return session;
    }

    private void addSession(SessionImpl session) {
        // Added before notifying, so a lifecycle listener calling hasSession or
        // getSessionFromSessionId already finds the new session.
        mSessions.add(session);
        notifySessionAdded(session);
    }

    private void removeSession(SessionImpl session) {
        // Removes, notifies, then disposes, so lifecycle listeners still receive the session
        // before it is disposed.
        mSessions.remove(session);
        notifySessionRemoved(session);
        session.dispose();
    }

    private void notifySessionAdded(Session session) {
        for (SessionLifecycleListener listener : mSessionLifecycleListeners) {
            listener.onSessionAdded(this, session);
        }
    }

    private void notifySessionRemoved(Session session) {
        for (SessionLifecycleListener listener : mSessionLifecycleListeners) {
            listener.onSessionRemoved(this, session);
        }
    }

    // Callbacks from the native implementation:
    @SuppressWarnings("unused")
    private void onRegistrationInProgress(SignalingServer server) {
        // Invoked from native code, which is why the compiler sees no Java caller; this and the
        // following callbacks pass the event to every listener in the matching list.
        for (IdentityRegistrationListener l : mRegistrationListeners) {
            l.onRegistrationInProgress(this, server);
        }
    }

    @SuppressWarnings("unused")
    private void onRegistrationCredentialsNeeded(SignalingServer server) {
        for (IdentityRegistrationListener l : mRegistrationListeners) {
            l.onRegistrationCredentialsNeeded(this, server);
        }
    }

    @SuppressWarnings("unused")
    private void onRegistrationSuccessful(SignalingServer server) {
        // Set before listeners run, so isRegistered already returns true inside
        // onRegistrationSuccessful.
        mRegistered = true;
        for (IdentityRegistrationListener l : mRegistrationListeners) {
            l.onRegistrationSuccessful(this, server);
        }
    }

    @SuppressWarnings("unused")
    /**
     * Wraps the failure details into a RegistrationException and passes it to
     * the registration listeners.
     * @param server
     * @param errorCode
     * @param sipErrorCode
     * @param description
     * @param sipResultCode
     * @param reason
     * @param reconnectTime
     */
    private void onRegistrationFailed(SignalingServer server, RegistrationError errorCode, int sipErrorCode,
                                      String description, int sipResultCode, String reason, int reconnectTime) {

        // Listeners are copied up front; one added while this failure is being delivered is not
        // called for it.
        final IdentityRegistrationListener []  listeners =
                mRegistrationListeners.toArray(new IdentityRegistrationListener[mRegistrationListeners.size()]);
        // The message is "Registration failed: " plus the error name; the SIP error and result
        // codes, description, reason and reconnect time travel inside the exception.
        RegistrationException registrationException = new RegistrationException("Registration failed: " + errorCode.toString(),
                errorCode, sipErrorCode, description, sipResultCode, reason, reconnectTime);
        for (IdentityRegistrationListener l : listeners) {
            l.onRegistrationFailed(this, server, registrationException);
        }
    }

    @SuppressWarnings("unused")
    private void onAllRegistrationsSuccessful() {
        for (IdentityRegistrationListener l : mRegistrationListeners) {
            l.onAllRegistrationsSuccessful(this);
        }
    }

    @SuppressWarnings("unused")
    private void onAllRegistrationsFailed() {
        // Only this all-failed event clears mRegistered; single-server failures leave it set.
        mRegistered = false;
        for (IdentityRegistrationListener l : mRegistrationListeners) {
            l.onAllRegistrationsFailed(this);
        }
    }

    @SuppressWarnings("unused")
    private void onUnregistrationInProgress(SignalingServer server) {
        for (IdentityRegistrationListener l : mRegistrationListeners) {
            l.onUnregistrationInProgress(this, server);
        }
    }

    @SuppressWarnings("unused")
    private void onUnregistrationSuccessful(SignalingServer server) {
        for (IdentityRegistrationListener l : mRegistrationListeners) {
            l.onUnregistrationSuccessful(this, server);
        }
    }

    @SuppressWarnings("unused")
    /**
     * Wraps the failure details into a RegistrationException and passes it to
     * the registration listeners.
     * @param server
     * @param errorCode
     * @param sipErrorCode
     * @param description
     * @param sipResultCode
     * @param reason
     * @param reconnectTime
     */
    private void onUnregistrationFailed(SignalingServer server, RegistrationError errorCode, int sipErrorCode,
                                        String description, int sipResultCode, String reason, int reconnectTime) {
        // Built like the registration failure, with the message prefix "Unregistration failed: ".
        RegistrationException registrationException = new RegistrationException("Unregistration failed: " + errorCode.toString(),
                errorCode, sipErrorCode, description, sipResultCode, reason, reconnectTime);
        for (IdentityRegistrationListener l : mRegistrationListeners) {
            l.onUnregistrationFailed(this, server, registrationException);
        }

    }

    @SuppressWarnings("unused")
    private void onUnregistrationComplete() {
        // Cleared before notifying, so listeners see isRegistered return false.
        mRegistered = false;
        for (IdentityRegistrationListener l : mRegistrationListeners) {
            l.onUnregistrationComplete(this);
        }
    }

    @SuppressWarnings("unused")
    private void onSignalingServerGroupReceived(SignalingServerGroup group) {
        for (IdentityListener l : mListeners) {
            l.onSignalingServerGroupReceived(this, group);
        }
    }

    @SuppressWarnings("unused")
    private void onConnectionAvailable(SignalingServer server) {
        for (IdentityConnectionListener l : mConnectionListeners) {
            l.onConnectionAvailable(this, server);
        }
    }

    @SuppressWarnings("unused")
    private void onConnectionInProgress(SignalingServer server) {
        for (IdentityConnectionListener l : mConnectionListeners) {
            l.onConnectionInProgress(this, server);
        }
    }

    @SuppressWarnings("unused")
    private void onConnectionUnavailable(SignalingServer server) {
        for (IdentityConnectionListener l : mConnectionListeners) {
            l.onConnectionUnavailable(this, server);
        }
    }

    @SuppressWarnings("unused")
    private void onAllConnectionsUnavailable() {
        for (IdentityConnectionListener l : mConnectionListeners) {
            l.onAllConnectionsUnavailable(this);
        }
    }

    @SuppressWarnings("unused")
    private void onIncomingSession(SessionImpl s) {
        // Tracks the session first, so lifecycle listeners get onSessionAdded before identity
        // listeners get onIncomingSession.
        addSession(s);
        for (IdentityListener l : mListeners) {
            l.onIncomingSession(this, s);
        }
    }

    @SuppressWarnings("unused")
    private void onSessionCreated(SessionImpl s) {
        // Same order as for incoming sessions: tracked and announced to lifecycle listeners before
        // onSessionCreated.
        addSession(s);
        for (IdentityListener l : mListeners) {
            l.onSessionCreated(this, s);
        }
    }

    @SuppressWarnings("unused")
    private void onUndeliveredSession(SessionImpl s) {
        // The undelivered session is never added to mSessions, and it is disposed as soon as every
        // listener has returned.
        for (IdentityListener l : mListeners) {
            l.onUndeliveredSession(this, s);
        }
        s.dispose();
    }

    @SuppressWarnings("unused")
    private void onMessageWaitingStatusAvailable() {
        // The flag changes before notification so listeners calling
        // isMessageWaitingStatusAvailable see the new value; the other status callbacks keep the
        // same order.
        mMessageWaitingStatusAvailable = true;
        for (IdentityListener l : mListeners) {
            l.onMessageWaitingStatusAvailable(this);
        }
    }

    @SuppressWarnings("unused")
    private void onMessageWaitingStatusUpdated(boolean mwi) {
        // Passes the waiting-message flag through without touching mMessageWaitingStatusAvailable.
        for (IdentityListener l : mListeners) {
            l.onMessageWaitingStatusUpdated(this, mwi);
        }
    }

    @SuppressWarnings("unused")
    private void onMessageWaitingStatusUnavailable() {
        mMessageWaitingStatusAvailable = false;
        for (IdentityListener l : mListeners) {
            l.onMessageWaitingStatusUnavailable(this);
        }
    }

    @SuppressWarnings("unused")
    private void onConfigurationStatusAvailable() {
        mConfigurationStatusAvailable = true;
        for (IdentityListener l : mListeners) {
            l.onConfigurationStatusAvailable(this);
        }
    }
    
    @SuppressWarnings("unused")
    private void onConfigurationReloadRequested(ReloadRequestType reloadRequestType){
        // A reload request changes no cached state; it is only forwarded.
        for (IdentityListener l : mListeners) {
            l.onConfigurationReloadRequested(this, reloadRequestType);
        }
    }

    @SuppressWarnings("unused")
    private void onConfigurationStatusUnavailable() {
        mConfigurationStatusAvailable = false;
        for (IdentityListener l : mListeners) {
            l.onConfigurationStatusUnavailable(this);
        }
    }

    @SuppressWarnings("unused")
    private void onFeatureStatusAvailable() {
        mFeatureStatusAvailable = true;
        for (IdentityListener l : mListeners) {
            l.onFeatureStatusAvailable(this);
        }
    }

    @SuppressWarnings("unused")
    private void onFeatureStatusChanged(FeatureType feature, FeatureStatus status, String destination, String extension) {
        // The four native arguments are bundled into one FeatureStatusParams object that every
        // listener receives.
        FeatureStatusParams params = new FeatureStatusParams(feature, status, destination, extension);
        for (IdentityListener l : mListeners) {
            l.onFeatureStatusChanged(this, params);
        }
    }

    @SuppressWarnings("unused")
    private void onFeatureStatusUnavailable() {
        mFeatureStatusAvailable = false;
        for (IdentityListener l : mListeners) {
            l.onFeatureStatusUnavailable(this);
        }
    }

    @SuppressWarnings("unused")
    private void onFeatureInvocationFailed(FeatureType type, String destination, FeatureError errorCode, int code, String description) {
        // The invocation is rebuilt from type and destination, as on success, and the message is
        // "Feature failed: " plus the error name.
        FeatureInvocation feature = new FeatureInvocation(type, destination);
        FeatureException exception = new FeatureException(feature, "Feature failed: " + errorCode.toString(), errorCode, code, description);
        for (IdentityListener l : mListeners) {
            l.onFeatureInvocationFailed(this, exception);
        }
    }

    @SuppressWarnings("unused")
    private void onFeatureInvocationSuccess(FeatureType type, String destination) {
        FeatureInvocation feature = new FeatureInvocation(type, destination);
        for (IdentityListener l : mListeners) {
            l.onFeatureInvocationSuccess(this, feature);
        }
    }

    @SuppressWarnings("unused")
    private void onSessionStatusAvailable() {
        mSessionStatusAvailable = true;
        for (IdentityListener l : mListeners) {
            l.onSessionStatusAvailable(this);
        }
    }

    @SuppressWarnings("unused")
    private void onSessionStatusUnavailable() {
        mSessionStatusAvailable = false;
        for (IdentityListener l : mListeners) {
            l.onSessionStatusUnavailable(this);
        }
    }

    @SuppressWarnings("unused")
    private void onRegistrationStatusAvailable() {
        mRegistrationStatusAvailable = true;
        for (IdentityListener l : mListeners) {
            l.onRegistrationStatusAvailable(this);
        }
    }

    @SuppressWarnings("unused")
    private void onRegistrationStatusUnavailable() {
        mRegistrationStatusAvailable = false;
        for (IdentityListener l : mListeners) {
            l.onRegistrationStatusUnavailable(this);
        }
    }

    @SuppressWarnings("unused")
    private void onPresencePublished(Presence presence) {
        for (PresenceListener l : mPresenceListeners) {
            l.onPresencePublished(this, presence);
        }
    }

    @SuppressWarnings("unused")
    /**
     * Wraps the failure details into a PresenceException and passes it to
     * the presence listeners.
     * @param presence
     * @param errorCode
     * @param sipErrorCode
     * @param description
     * @param sipResultCode
     * @param reason
     */
    private void onPresencePublishFailed(Presence presence, PresenceError errorCode, int sipErrorCode,
                                         String description, int sipResultCode, String reason) {
        // The presence that failed to publish travels inside the exception together with the SIP
        // codes and texts.
        PresenceException presenceException = new PresenceException("Presence publish failed: " + errorCode.toString(),
                errorCode, presence, sipErrorCode, description, sipResultCode, reason);
        for (PresenceListener l : mPresenceListeners) {
            l.onPresencePublishFailed(this, presenceException);
        }
    }

    @SuppressWarnings("unused")
    private void onPresenceReceived(Presence presence) {
        for (PresenceListener l : mPresenceListeners) {
            l.onPresenceReceived(this, presence);
        }
    }

    @SuppressWarnings("unused")
    private void onSelfPresenceReceived(Presence presence) {
        for (PresenceListener l : mPresenceListeners) {
            l.onSelfPresenceReceived(this, presence);
        }
    }

    @SuppressWarnings("unused")
    private void onPresenceWatcherRequestReceived(PresenceWatcherRequest request) {
        for (PresenceListener l : mPresenceListeners) {
            l.onPresenceWatcherRequestReceived(this, request);
        }
    }

    @SuppressWarnings("unused")
    private void onPresenceWatcherRequestCompleted(PresenceWatcherRequest request, PresenceWatcherRequestResult responseSucceeded) {
        for (PresenceListener l : mPresenceListeners) {
            l.onPresenceWatcherRequestCompleted(this, request, responseSucceeded);
        }
    }

    @SuppressWarnings("unused")
    /**
     * Wraps the failure details into a PresenceException without a presence
     * and passes it to the presence listeners.
     * @param request
     * @param result
     * @param errorCode
     * @param sipErrorCode
     * @param description
     * @param sipResultCode
     * @param reason
     */
    private void onPresenceWatcherRequestAuthorizationFailed(PresenceWatcherRequest request,
                                                             PresenceWatcherRequestResult result, PresenceError errorCode,
                                                             int sipErrorCode, String description,int sipResultCode, String reason) {
        // No presence is involved, so the exception carries null in its presence slot; the request
        // and result reach listeners as separate arguments.
        PresenceException presenceException = new PresenceException("Presence watcher request authorization failed: " + errorCode.toString(),
                errorCode, null, sipErrorCode, description, sipResultCode, reason);
        for (PresenceListener l : mPresenceListeners) {
            l.onPresenceWatcherRequestAuthorizationFailed(this, request, result, presenceException);
        }
    }

    void onSessionEnded(SessionImpl session)
    {
        // Package-private; the contains check makes a repeated call or one for an untracked
        // session do nothing, so each session is removed, announced and disposed at most once.
        if (mSessions.contains(session)) {
            removeSession(session);
        }
    }

    // Native method declarations:
    private native void nativeDelete();

    /**
     * Called only when mConnectionListeners changes between empty and non-empty.
     */
    private native void nativeAddConnectionListener();

    private native void nativeRemoveConnectionListener();

    /**
     * Called only when mRegistrationListeners changes between empty and non-empty.
     */
    private native void nativeAddRegistrationListener();

    private native void nativeRemoveRegistrationListener();

    /**
     * Public alongside invokeFeature; both take the raw common code rather than the enum.
     */
    public native void nativeInvokeFeature(int featureCode);

    public native void nativeInvokeFeatureWithParams(int featureCode, int paramsActionCode, String paramsDestination,
                                                     String paramsExtension, int pickupNumber, String ownerExtension);

    /**
     * May return null; createSession handles that case.
     */
    private native SessionImpl nativeCreateSession();

    private native PresenceListSubscriptionImpl nativeCreatePresenceListSubscription();

    private native void nativeRemovePresenceListSubscription(PresenceListSubscriptionImpl subscription);

    // Public native method declarations:
    public native void register();

    /**
     * Neither register nor unregister touches mRegistered; isRegistered changes only when the
     * native side delivers the registration callbacks.
     */
    public native void unregister();

    public native void updatePassword(String password);

    @Override
    public native void setLanguage(String language);

    @Override
    public native String getLanguage();

    @Override
    public native void publishPresence(Presence presence);

    @Override
    public native void allowPresenceWatcherRequest(PresenceWatcherRequest request);

    @Override
    public native void denyPresenceWatcherRequest(PresenceWatcherRequest request);
}
