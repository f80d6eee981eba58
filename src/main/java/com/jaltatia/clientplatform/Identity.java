/*
 * Defines what an identity offers its callers: registering with and unregistering from signaling
 * servers, updating the password, five pairs of listener registration methods, status availability
 * queries, feature invocation, presence publishing and watcher request answers, presence list
 * subscriptions, and creating and looking up sessions. Callers subscribe to the listener
 * interfaces to learn of events and use the is...Available queries to read current status.
 */
package com.jaltatia.clientplatform;

public interface Identity {
   /**
    * Nested callback pair told when a session joins or leaves this identity's set of sessions;
    * each call passes both the identity and the affected session.
    */
   public interface SessionLifecycleListener{
       void onSessionAdded (Identity identity, Session session);
       void onSessionRemoved (Identity identity, Session session);
   }

    public boolean isRegistered();

    void updatePassword(String pwd);

    void register();

    void unregister();

    void registerListener(IdentityListener listener);

    void unregisterListener(IdentityListener listener);

    void registerConnectionListener(IdentityConnectionListener listener);

    void unregisterConnectionListener(IdentityConnectionListener listener);

    void registerRegistrationListener(IdentityRegistrationListener listener);

    void unregisterRegistrationListener(IdentityRegistrationListener listener);

    void registerSessionLifecycleListener (SessionLifecycleListener listener);

    void unregisterSessionLifecycleListener (SessionLifecycleListener listener);

    void registerPresenceListener(PresenceListener listener);

    void unregisterPresenceListener(PresenceListener listener);

    void publishPresence(Presence presence);

    boolean isConfigurationStatusAvailable();

    boolean isFeatureStatusAvailable();

    boolean isMessageWaitingStatusAvailable();

    boolean isRegistrationStatusAvailable();

    boolean isSessionStatusAvailable();

    void invokeFeature(FeatureType type);

    void invokeFeature(FeatureType type, FeatureInvocationParams params);

    PresenceListSubscription createPresenceListSubscription();

    void removePresenceListSubscription(PresenceListSubscription subscription);

    boolean hasSession();

    boolean hasSessionInState(SessionState state);

    Session getActiveSession();

    Session getSessionFromSessionId(int sessionId);

    /**
     * Both creation methods declare IllegalStateException, so callers creating sessions should be
     * ready to handle it.
     */
    Session createSession() throws IllegalStateException;

    Session createCallSession(String to) throws IllegalStateException;

    void allowPresenceWatcherRequest(PresenceWatcherRequest request);

    void denyPresenceWatcherRequest(PresenceWatcherRequest request);

    void setLanguage(String language);

    String getLanguage();
}
