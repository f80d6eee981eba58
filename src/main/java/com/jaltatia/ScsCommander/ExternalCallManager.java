/*
 * Keeps the app's list of external calls reported by the SCS agent, and hides those that duplicate
 * a SIP call this device is already handling. One receiver takes the agent's broadcasts about
 * established, disconnected and recorded external calls, and VoipManager's broadcasts about SIP
 * calls. A new external call is shown at once when no SIP call is being watched. Otherwise it
 * waits in quarantine until its own timer expires, and is then matched against established SIP
 * calls by near-end number, answer time and far-end number. Matched calls go to a suppressed map
 * and are linked to their SIP call through VoipManager, while shown calls are announced by
 * package-local broadcasts. User actions go to the agent through one shared result listener that
 * routes each result back by request handle, and a failed seed of the list is retried after 30
 * seconds.
 */
package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.jaltatia.ScsCommander.ServerCapabilitiesManager.ServerCapabilitiesManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ExternalCallData;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.data.SipCallData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Lifecycle order the class relies on: onApplicationStarted or onApplicationRestarted registers
 * the receiver, onXmppConnected marks the link not yet usable, onAppOperational reads server
 * capabilities and seeds the list, onXmppDisconnected clears all state, and onApplicationShutdown
 * unregisters the receiver.
 */
public class ExternalCallManager implements CommanderMgrComponentIf {

    // Interval after which the query for established calls is retried
    private static final long RETRY_TIMER_MSEC = 30000L;
    private static ScsLog Log = new ScsLog(ExternalCallManager.class);

    /**
     * Actions of the broadcasts this class sends. EXTERNAL_CALL_USER_ACTION_RESULT carries both
     * action results and visibility changes; they are told apart by its "type" extra, which holds
     * one of the *_RESULT values below or EXTERNAL_CALL_VISIBILITY_CHANGED.
     */
    public static final String EXTERNAL_CALL_MANAGER_EXTERNAL_CALL_UPDATED = "com.jaltatia.ScsCommander.ExternalCallManager.EXTERNAL_CALL_MANAGER_EXTERNAL_CALL_UPDATED";
    public static final String EXTERNAL_CALL_MANAGER_EXTERNAL_CALL_DISCONNECTED = "com.jaltatia.ScsCommander.ExternalCallManager.EXTERNAL_CALL_DISCONNECTED";
    public static final String EXTERNAL_CALL_USER_ACTION_RESULT = "com.jaltatia.ScsCommander.ExternalCallManager.RESULT";
    public static final String EXTERNAL_CALL_MANAGER_EXTERNAL_CALL_ESTABLISHED = "com.jaltatia.ScsCommander.ExternalCallManager.EXTERNAL_CALL_ESTABLISHED";

    /**
     * Extra key under which the ExternalCallData parcel travels in the established, updated and
     * disconnected broadcasts.
     */
    public static final String EXTERNAL_CALL_EXTRA = "EXTERNAL_CALL_EXTRA";
    public static final String EXTERNAL_CALL_DISCONNECT_RESULT = "ext_call_disconnect";
    public static final String EXTERNAL_CALL_START_RECORDING_RESULT = "ext_call_start_rec";
    public static final String EXTERNAL_CALL_STOP_RECORDING_RESULT = "ext_call_stop_rec";
    public static final String EXTERNAL_CALL_TRANSFER_RESULT = "ext_call_transfer";
    public static final String EXTERNAL_CALL_MANAGER_EXTERNAL_VISIBLE_CALL_COUNT_CHANGED = "com.jaltatia.ScsCommander.ExternalCallManager.VISIBLE_EXTERNAL_CALL_COUNT_CHANGED";

    // Number of milliseconds for which a newly established external call is quarantined
    // so that a matching SIP call can be found
    private static final long EXTERNAL_CALL_QUARANTINED_PERIOD_MS = 5000L;

    // Maximum acceptable difference in milliseconds between answer time for a
    // SIP call and an external call for them to be deemed a match
    private static final long ACCEPTABLE_DUP_CALLTIME_WINDOW_MS = 5000L;

    /**
     * Single retry timer for seeding the call list. seedExternalCallList and the query callback
     * arm it when they fail, cleanUpState disarms it, and its expiry reaches
     * handleRetryTimerExpired through mUser.
     */
    private InsomniousTimer mRetryTimer;

    private ScsCommander mApp;

    /**
     * Guards initialize and terminate so the receiver is registered and unregistered at most once
     * per cycle, since both start and restart call initialize.
     */
    private boolean mInitialized;

    /**
     * True only between onAppOperational and the next XMPP connect or disconnect; a query result
     * that arrives while it is false is dropped.
     */
    private boolean mbXmppOperational;

    /**
     * Raw value of the monitoring-mode preference; mAreExternalCallsVisible is true only when it
     * equals CMM_ALL_CALLS. Both are refreshed in initialize and in onApplicationSettingsChanged.
     */
    private String mCallVisibility;
    private boolean mAreExternalCallsVisible;
    private static final String CMM_ALL_CALLS = "CMM_ALL_CALLS";
    private static final String CALL_MONITORING_MODE = "CALL_MONITORING_MODE";

    public static final String EXTERNAL_CALL_VISIBILITY_CHANGED = "ext_call_mode_change";

    /**
     * True when the server reported the "QueryExternalCalls" capability at the last
     * onAppOperational. It is reset by cleanUpState, and also when the query result says the
     * server does not implement the query.
     */
    private boolean mIsFeatureSupported;

    /**
     * Set from the "CallRecording" capability in onAppOperational and reset by cleanUpState.
     */
    private boolean mIsCallRecordingSupported;

    public boolean isCallRecordingSupported() {
        return mIsCallRecordingSupported;
    }

    public boolean isFeatureSupported() {
        return mIsFeatureSupported;
    }
    // Outstanding call requests keyed by request handle, with the listener
    // to notify once the result arrives.
    private HashMap<Integer, ScsResultListener> mOutstandingCallRequests =
            new HashMap<Integer, ScsResultListener>();

    /**
     * Registers the caller's listener under requestHandle, then asks the agent for the transfer
     * using the shared mResultListener. The answer comes back through onCallTransferResult, which
     * finds the caller by the same handle; registering first means the entry exists whenever that
     * result is delivered. A listener already stored under the handle is replaced and never
     * called. If the agent refuses, the entry is removed and the agent's result is returned. With
     * no agent bound, SCS_INVALID_STATE is returned.
     */
    public ScsResult transferCall(String extCallHandle, String targetNumber, ScsResultListener resultListener, int requestHandle) {
        Log.d("ScsCommander", "transferCall " + extCallHandle + ":" + targetNumber + ":" + requestHandle);
        ScsResultListener existingListener;
        existingListener = mOutstandingCallRequests.put(requestHandle, resultListener);
        if (existingListener != null) {
            Log.w("ScsCommander", "transferCall old request for same handle: " + requestHandle);
        }
        ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        if(scsAgent != null) {
            ScsResult result = scsAgent.transferCall(extCallHandle, targetNumber, mResultListener, requestHandle);
            if (result != ScsResult.SCS_OK) {
                mOutstandingCallRequests.remove(Integer.valueOf(requestHandle));
                Log.w("ScsCommander", "transferCall failed " + result + ":" + extCallHandle + ":" + targetNumber + ":" + requestHandle);
            }
            return result;
        } else {
            return ScsResult.SCS_INVALID_STATE;
        }
    }

    /**
     * Same request pattern as transferCall: the caller's listener is keyed by requestHandle and
     * the result is routed back through onCallDisconnectResult.
     */
    public ScsResult disconnectCall(String extCallHandle, ScsResultListener resultListener, int requestHandle) {
        Log.d("ScsCommander", "disconnectCall " + extCallHandle + ":" + requestHandle);
        ScsResultListener existingListener;
        existingListener = mOutstandingCallRequests.put(requestHandle, resultListener);
        if (existingListener != null) {
            Log.w("ScsCommander", "disconnectCall old request for same handle: " + requestHandle);
        }
        ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        if(scsAgent != null) {
            ScsResult result = scsAgent.disconnectCall(extCallHandle, mResultListener, requestHandle);
            if (result != ScsResult.SCS_OK) {
                mOutstandingCallRequests.remove(Integer.valueOf(requestHandle));
                Log.w("ScsCommander", "disconnectCall failed " + result + ":" + extCallHandle + ":" + requestHandle);
            }
            return result;
        } else {
            return ScsResult.SCS_INVALID_STATE;
        }
    }

    /**
     * Same request pattern, with the result routed through onStartCallRecordingResult. The call's
     * recording flag is changed only by the agent's recording-started broadcast, not by this
     * request or its result.
     */
    public ScsResult startCallRecording(String extCallHandle, ScsResultListener resultListener, int requestHandle) {
        Log.d("ScsCommander", "startCallRecording " + extCallHandle + ":" + requestHandle);
        ScsResultListener existingListener;
        existingListener = mOutstandingCallRequests.put(requestHandle, resultListener);
        if (existingListener != null) {
            Log.w("ScsCommander", "startCallRecording old request for same handle: " + requestHandle);
        }
        ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        if(scsAgent != null) {
            ScsResult result = scsAgent.startCallRecording(extCallHandle, mResultListener, requestHandle);
            if (result != ScsResult.SCS_OK) {
                mOutstandingCallRequests.remove(Integer.valueOf(requestHandle));
                Log.w("ScsCommander", "startCallRecording failed " + result + ":" + extCallHandle + ":" + requestHandle);
            }
            return result;
        } else {
            return ScsResult.SCS_INVALID_STATE;
        }
    }

    /**
     * Same request pattern, with the result routed through onStopCallRecordingResult; the flag is
     * cleared only by the recording-stopped broadcast.
     */
    public ScsResult stopCallRecording(String extCallHandle, ScsResultListener resultListener, int requestHandle) {
        Log.d("ScsCommander", "stopCallRecording " + extCallHandle + ":" + requestHandle);
        ScsResultListener existingListener;
        existingListener = mOutstandingCallRequests.put(requestHandle, resultListener);
        if (existingListener != null) {
            Log.w("ScsCommander", "stopCallRecording old request for same handle: " + requestHandle);
        }
        ScsAgentService.LocalBinder scsAgent = ScsCommander.getInstance().getScsAgent();
        if(scsAgent != null) {
            ScsResult result = scsAgent.stopCallRecording(extCallHandle, mResultListener, requestHandle);
            if (result != ScsResult.SCS_OK) {
                mOutstandingCallRequests.remove(Integer.valueOf(requestHandle));
                Log.w("ScsCommander", "stopCallRecording failed " + result + ":" + extCallHandle + ":" + requestHandle);
            }
            return result;
        } else {
            return ScsResult.SCS_INVALID_STATE;
        }
    }

    /**
     * Removes and notifies the listener registered under requestHandle, if there is one, and then
     * always broadcasts the result. Broadcast receivers therefore hear about results even when the
     * listener was replaced or never stored. The three result handlers below follow the same
     * steps.
     */
    private void onCallDisconnectResult(ScsResult result, String extCallHandle, int requestHandle) {
        Log.d("ScsCommander", "onCallDisconnectResult " + result + ":" + requestHandle);
        ScsResultListener existingListener;
        existingListener = mOutstandingCallRequests.remove(Integer.valueOf(requestHandle));
        if (existingListener != null) {
            existingListener.onDisconnectCallResult(result, extCallHandle, requestHandle);
        }
        announceDisconnectCallUserAction(result);
    }

    private void onStartCallRecordingResult(ScsResult result, String extCallHandle, int requestHandle) {
        Log.d("ScsCommander", "onStartCallRecordingResult " + result + ":" + requestHandle);
        ScsResultListener existingListener;
        existingListener = mOutstandingCallRequests.remove(Integer.valueOf(requestHandle));
        if (existingListener != null) {
            existingListener.onStartRecordingResult(result, extCallHandle, requestHandle);
        }
        announceStartCallRecordingUserAction(result);
    }

    private void onStopCallRecordingResult(ScsResult result, String extCallHandle, int requestHandle) {
        Log.d("ScsCommander", "onStopCallRecordingResult " + result + ":" + requestHandle);
        ScsResultListener existingListener;
        existingListener = mOutstandingCallRequests.remove(Integer.valueOf(requestHandle));
        if (existingListener != null) {
            existingListener.onStopRecordingResult(result, extCallHandle, requestHandle);
        }
        announceStopCallRecordingUserAction(result);
    }

    private void onCallTransferResult(ScsResult result, String extCallHandle, int requestHandle) {
        Log.d("ScsCommander", "onCallTransferResult " + result + ":" + requestHandle);
        ScsResultListener existingListener;
        existingListener = mOutstandingCallRequests.remove(Integer.valueOf(requestHandle));
        if (existingListener != null) {
            existingListener.onTransferCallResult(result, extCallHandle, requestHandle);
        }
        announceTransferCallUserAction(result);
    }

    /**
     * Returns an empty list in place of the shown calls while the monitoring mode is anything
     * other than CMM_ALL_CALLS. The calls are still tracked and reappear when the mode switches
     * back.
     */
    public Collection<ExternalCallData> getVisibleEstablishedCalls() {
        if (mAreExternalCallsVisible) {
            return getEstablishedCalls();
        } else {
            return Collections.emptyList();
        }
    }

    public int getVisibleEstablishedCallCount() {
        if (mAreExternalCallsVisible) {
            return getEstablishedCallCount();
        } else {
            return 0;
        }
    }

    /**
     * Read-only view over the values of mExternalCallsToShow rather than a copy, so it reflects
     * later additions and removals. It holds shown calls only, never quarantined or suppressed
     * ones.
     */
    public Collection<ExternalCallData> getEstablishedCalls() {
        return Collections.unmodifiableCollection(mExternalCallsToShow.values());
    }

    /**
     * Counts shown calls regardless of the visibility setting; onApplicationSettingsChanged uses
     * it to skip the count broadcast when nothing is shown.
     */
    public int getEstablishedCallCount() {
        return mExternalCallsToShow.size();
    }

    /**
     * Calls visible to the user, keyed by external call id. Each entry is announced as established
     * when first added and as disconnected when removed.
     */
    private HashMap<String, ExternalCallData> mExternalCallsToShow;

    /**
     * SIP calls held from the new outgoing or incoming broadcast until the call-ended broadcast,
     * unique by handle. While this list is non-empty, every new external call is quarantined.
     */
    private ArrayList<SipCallData> mSipCallsWatchList;


    /**
     * External calls waiting for their quarantine timer. Ids are unique because
     * addExternalCallToQuarantineList refuses a repeat.
     */
    private ArrayList<ExternalCallData> mQuarantinedExternalCalls;

    /**
     * External calls judged to be duplicates of a SIP call, keyed by external call id and paired
     * with the handle of the SIP call they were matched to. They are never announced, but
     * disconnect and recording events still update them.
     */
    private HashMap<String, Pair<ExternalCallData,String>> mSuppressedExternalCalls;

    /**
     * The retry timer is built here with mUser. This works because field initialisers, mUser
     * included, run before the constructor body.
     */
    public ExternalCallManager(ScsCommander commander) {
        mSipCallsWatchList = new ArrayList<SipCallData>();
        mExternalCallsToShow = new HashMap<String, ExternalCallData>();
        mQuarantinedExternalCalls = new ArrayList<ExternalCallData>();
        mSuppressedExternalCalls = new HashMap<String, Pair<ExternalCallData,String>>();
        mApp = commander;
        mRetryTimer = new InsomniousTimer(mUser);
    }

    @Override
    public String getComponentName() {
        return ExternalCallManager.class.getSimpleName();
    }

    @Override
    public void onApplicationShutdown(ScsCommander commander, ScsCommander.AppShutdownOrigin cause) {
        terminate();
    }

    @Override
    public void onNetworkConnected(ScsCommander commander) {
        //@Unused
    }

    @Override
    public void onNetworkDisconnected(ScsCommander commander) {
        //@Unused
    }

    @Override
    public void onMediaMounted(ScsCommander commander) {
        //@Unused
    }

    @Override
    public void onMediaUnMounted(ScsCommander commander) {
        //@Unused
    }

    /**
     * Recomputes both visibility fields from preferences, but announces only a change of the shown
     * or hidden flag. Switching between two modes that both hide calls therefore sends nothing.
     * Example: going from CMM_ALL_CALLS to another mode with 2 calls shown sends a count broadcast
     * carrying 0, since the flag is already updated, and a monitoring-change broadcast with the
     * old and new mode strings.
     */
    @Override
    public boolean onApplicationSettingsChanged(ScsCommander commander) {
        boolean oldAreExtCallsVisible = mAreExternalCallsVisible;
        String oldCallVisibility = mCallVisibility;
        mAreExternalCallsVisible = areExternalCallsVisible();
        mCallVisibility = getExternalCallsVisibilitySetting();

        if (mAreExternalCallsVisible != oldAreExtCallsVisible) {
            Log.d("ScsCommander", "onApplicationSettingsChanged: value changed " + mAreExternalCallsVisible);
            if (getEstablishedCallCount() > 0) {
                announceRefreshExternalVisibleCallCount();
            }
            announceExternalCallMonitoringChange(oldCallVisibility, mCallVisibility);
        }
        return false;
    }

    @Override
    public void onApplicationStarted(ScsCommander commander) {
        initialize();
    }

    @Override
    public void onApplicationRestarted(ScsCommander commander) {
        initialize();
    }

    @Override
    public void onApplicationReconnect(ScsCommander commander, ScsAgentService.LocalBinder scsAgent) {
        //@Unused
    }

    @Override
    public void onXmppConnected(ScsCommander commander, XmppConnection xmpp, boolean isReconnect) {
        // This method is too early to initiate a query for established calls.
        // Wait for onAppOperational.
        mbXmppOperational = false;
        // On a reconnect the tracked calls are kept. They are replaced only if onAppOperational
        // seeds again, because seeding clears them first.
        if (!isReconnect) {
            // New connection so clear out our internal state
            // so that we're ready to start from scratch
            cleanUpState();
        }
    }

    @Override
    public void onAppOperational(ScsCommander commander, ServerInformation serverInfo) {
        Log.d("ScsCommander", "onAppOperational");
        mbXmppOperational = true;
        ServerCapabilitiesManager serverCapsMgr =
                ScsCommander.getInstance().getServerCapabilitiesManager();
        // The feature flag is set before seeding, and the query callback may clear it again if the
        // server rejects the query.
        if(serverCapsMgr.isSupported("QueryExternalCalls", false, false)) {
            mIsFeatureSupported = true;
            seedExternalCallList();
        } else {
            Log.d("ScsCommander", "onAppOperational Query External Calls feature not supported");
            mIsFeatureSupported = false;
        }

        if (serverCapsMgr.isSupported("CallRecording", false, false)) {
            mIsCallRecordingSupported = true;
            Log.d("ScsCommander", "onAppOperational call recording supported");
        } else {
            Log.d("ScsCommander", "onAppOperational call recording not supported");
            mIsCallRecordingSupported = false;
        }
    }

    @Override
    public void onUserImInfoObtained(ScsCommander commander, ScsUserImInfo user) {
        //@Unused
    }

    /**
     * Clears the capability flags, all tracked calls (shown ones are announced as ended) and the
     * retry timer, so nothing from the old session carries into the next connection.
     */
    @Override
    public void onXmppDisconnected(ScsCommander commander) {
        mbXmppOperational = false;
        cleanUpState();
    }

    @Override
    public void onScsAgentServiceBound(ScsCommander commander, ScsAgentService.LocalBinder scsAgent) {
        //@Unused
    }

    @Override
    public void onScsAgentServiceUnbound(ScsCommander commander) {
        //@Unused
    }

    /**
     * Reads the visibility preference before registering the receiver, so the getters are correct
     * as soon as broadcasts arrive. It then registers one receiver for the agent's four
     * external-call actions and VoipManager's four SIP-call actions, and starts the shared result
     * listener.
     */
    private synchronized void initialize() {
        Log.d("ScsCommander", "initialize " + mInitialized);

        if (mInitialized) {
            return;
        }

        mInitialized = true;

        mAreExternalCallsVisible = areExternalCallsVisible();
        mCallVisibility = getExternalCallsVisibilitySetting();

        IntentFilter intentFilter = new IntentFilter();

        /*
         * Register for all the various intents we're interested in receiving
         */
        intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_ESTABLISHED");
        intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_DISCONNECTED");
        intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_RECORDING_STARTED");
        intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_RECORDING_STOPPED");
        intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.NEW_OUTGOING_CALL_INTENT");
        intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.NEW_INCOMING_CALL_INTENT");
        intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.NEW_ESTABLISHED_CALL_INTENT");
        intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT");

        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver; the flag is
        // passed only from API 33 on.
        if (Build.VERSION.SDK_INT >= 33) {
            mApp.getApplicationContext().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mApp.getApplicationContext().registerReceiver(mReceiver, intentFilter);
        }
        mResultListener.start(mApp);
   }

    /**
     * Undoes initialize by unregistering the receiver and stopping the result listener. It returns
     * early when initialize has not run, so unregisterReceiver is never called for a receiver that
     * was not registered. Tracked calls are left as they are.
     */
    private synchronized void terminate() {
        Log.d("ScsCommander", "terminate " + mInitialized);
        if (!mInitialized) {
            return;
        }

        mInitialized = false;
        mApp.getApplicationContext().unregisterReceiver(mReceiver);
        mResultListener.stop(mApp);
    }

    /**
     * Clears all tracked calls before querying, so shown calls are announced as ended and SIP
     * links are dropped even if the query later fails. Results arrive in
     * onQueryEstablishedCallsResult, which clears once more before rebuilding. A refused query or
     * a missing agent arms the 30-second retry timer.
     */
    private void seedExternalCallList() {
        Log.d("ScsCommander", "seedExternalCallList");
        removeAllExternalCalls();
        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
        if(scsAgent != null) {
            ScsResult res = scsAgent.queryEstablishedCalls(mResultListener,
                    mApp.getNextHandle());
            if(res != ScsResult.SCS_OK) {
                Log.e("ScsCommander", "seedExternalCallList failed " + res);
                // Query failed. Arm a timer to re-try
                armRetryTimer();
            }
        } else {
            Log.d("ScsCommander", "seedExternalCallList agent is null");
            // No agent yet. Arm a timer to retry
            armRetryTimer();
        }
    }

    /**
     * Called on a fresh connect and on disconnect. Both capability flags stay false until the next
     * onAppOperational.
     */
    private void cleanUpState() {
        mIsFeatureSupported = false;
        mIsCallRecordingSupported = false;
        removeAllExternalCalls();
        disarmRetryTimer();
    }

    /**
     * The intent is not read. Each expiry simply seeds again, and that may arm the timer once
     * more.
     */
    private void handleRetryTimerExpired(Intent intent) {
        Log.d("ScsCommander", "handleRetryTimerExpired: retrying to seed External Call List");
        seedExternalCallList();
    }

    /**
     * Shown calls are announced as ended. For shown and suppressed calls alike, a watched SIP call
     * linked to the call's id has its link and recording flag cleared in VoipManager. Quarantined
     * calls were never announced and are dropped silently; their pending timers later find nothing
     * and only log. The maps are cleared after the loops so iteration is not disturbed.
     */
    private void removeAllExternalCalls() {
        for(ExternalCallData extCall: mExternalCallsToShow.values()) {
            Log.d("ScsCommander", "removeAllExternalCalls: removed call: " + extCall.getCallId());
            announceExternalCallEnded(extCall);
            SipCallData sipCall = getWatchedSipCallByExternalCallId(extCall.getCallId());
            if (sipCall != null) {
                onSipCallWithExternalCallMatch(sipCall, null);
            }
        }
        for(Pair<ExternalCallData, String> pair: mSuppressedExternalCalls.values()) {
            Log.d("ScsCommander", "removeAllExternalCalls: removed call: " + pair.first.getCallId());
            SipCallData sipCall = getWatchedSipCallByExternalCallId(pair.first.getCallId());
            if (sipCall != null) {
                onSipCallWithExternalCallMatch(sipCall, null);
            }
        }
        mExternalCallsToShow.clear();
        mQuarantinedExternalCalls.clear();
        mSuppressedExternalCalls.clear();
    }

    /**
     * Stores newData in both branches, replacing any older object with the same id. A first
     * sighting is announced as established and a repeat as updated.
     */
    private void addNewExternalCallToMap(ExternalCallData newData) {
        if (!mExternalCallsToShow.containsKey(newData.getCallId())) {
            Log.d("ScsCommander", "addNewExternalCallToMap: added new call: " + newData.getCallId());
            mExternalCallsToShow.put(newData.getCallId(), newData);
            announceNewExternalCall(newData);
        } else {
            Log.d("ScsCommander", "addNewExternalCallToMap: existing call updated: " + newData.getCallId());
            mExternalCallsToShow.put(newData.getCallId(), newData);
            announceExternalCallUpdated(newData);
        }
    }

    /**
     * Stores or replaces the pair for the id. Suppressed calls are never announced, so the two
     * branches differ only in their log text.
     */
    private void addNewSuppressedCallToMap(ExternalCallData newData, String sipCallHandle) {
        if (!mSuppressedExternalCalls.containsKey(newData.getCallId())) {
            Log.d("ScsCommander", "addNewSuppressedCallToMap: added new call: " + newData.getCallId() + " sipId " + sipCallHandle);
            mSuppressedExternalCalls.put(newData.getCallId(), new Pair<ExternalCallData, String>(newData, sipCallHandle));
        } else {
            Log.d("ScsCommander", "addNewSuppressedCallToMap: existing call updated: " + newData.getCallId() + " sipId " + sipCallHandle);
            mSuppressedExternalCalls.put(newData.getCallId(), new Pair<ExternalCallData, String>(newData, sipCallHandle));
        }
    }
    /**
     * A shown call is removed and announced as ended. Otherwise the id is removed from the
     * suppressed map without any broadcast, and an id found in neither map changes nothing.
     */
    private void removeExternalCallFromMap(String extCallId) {
        ExternalCallData extCall = mExternalCallsToShow.remove(extCallId);
        if (extCall != null) {
            Log.d("ScsCommander", "removeExternalCallFromMap: removed call: " + extCallId);
            announceExternalCallEnded(extCall);
        } else {
            Log.i("ScsCommander", "removeExternalCallFromMap: call to remove was not in map: " + extCallId);
            Pair<ExternalCallData, String> pair = mSuppressedExternalCalls.remove(extCallId);
            if(pair != null && pair.first != null) {
                Log.d("ScsCommander", "removeExternalCallFromMap: suppressed list call: " + extCallId);
            }
        }
    }

    /**
     * Shown calls are checked first, then suppressed ones. For a shown call the flag is set, the
     * entry stored again and an update broadcast sent. For a suppressed call with a SIP handle,
     * the flag is sent to VoipManager for that SIP call and the pair is stored again, with no
     * external-call broadcast. A suppressed entry without a SIP handle takes the first path and is
     * put into the shown map. Unknown ids, null included, are logged and ignored.
     */
    private void updateExternalCallRecordingState(String extCallId, boolean isBeingRecorded) {
        Log.d("ScsCommander", "updateExternalCallRecordingState call: "
                +extCallId + " " + isBeingRecorded);
        ExternalCallData extCall = mExternalCallsToShow.get(extCallId);
        boolean fromSIP = false;
        String shandle = null;
        if(extCall == null) {
            Log.d("ScsCommander", "updateExternalCallRecordingState call: "
                    +extCallId + " try SIP calls ");
            Pair<ExternalCallData, String> pair = mSuppressedExternalCalls.get(extCallId);
            if (pair != null) {
                extCall = pair.first;
                shandle = pair.second;
                fromSIP = true;
            }
        }
        if (extCall != null) {
            extCall.setCallBeingRecored(isBeingRecorded);
            if (!fromSIP || shandle == null) {
                mExternalCallsToShow.put(extCallId, extCall);
                announceExternalCallUpdated(extCall);
            } else {
                updateSipCallData(shandle, extCallId, isBeingRecorded);
                mSuppressedExternalCalls.put(extCallId, new Pair<ExternalCallData, String>(extCall, shandle));
            }
        } else {
            Log.i("ScsCommander", "updateExternalCallRecordingState: call not in map: " + extCallId);
        }
    }

    /**
     * Actions are compared one by one, and any action not listed is ignored. Agent actions carry
     * the call under "external_call": a parcel for established and disconnected, a bare id for the
     * recording events. VoipManager actions carry the SIP handle under "sip_call_handle".
     */
    private void onReceiveBroadcastIntent(Intent intent) {
        Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);

        if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_ESTABLISHED")) {
            ExternalCallData extCallData = intent.getParcelableExtra("external_call");
            Log.d("ScsCommander", "onReceiveBroadcastIntent: SCS_AGENT_EXTERNAL_CALL_ESTABLISHED: " + extCallData);
            if (extCallData == null || extCallData.getCallId() == null) {
                Log.w("ScsCommander", "onReceiveBroadcastIntent: SCS_AGENT_EXTERNAL_CALL_ESTABLISHED without call data");
                return;
            }
            // The answer time is overwritten here. If a watched SIP call is already linked to this
            // external id, its answer time is copied so getDeltaTime gives 0 for the pair;
            // otherwise the time of receipt is used. Example: an unlinked call received at t=13000
            // ms gets that time, and a SIP call answered at t=10000 ms is then 3000 ms away,
            // inside the 5000 ms window.
            SipCallData sipcallWithMatchingExternalId =null;
            sipcallWithMatchingExternalId = getWatchedSipCallByExternalCallId(extCallData.getCallId());
            if(sipcallWithMatchingExternalId == null)
            {
                Log.d("sipcallWithMatchingExternalId is null");
                extCallData.setAnswerTime(new Date());
            }
            else
            {
                Log.d("sipcallWithMatchingExternalId is not null,set answer time from sip call data ");
                extCallData.setAnswerTime(new Date(sipcallWithMatchingExternalId.getCallAnswerTimeMillisec()));
            }
            processNewEstablishedExternalCall(extCallData);

        } else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_DISCONNECTED")) {
            ExternalCallData extCallData = intent.getParcelableExtra("external_call");
            if (extCallData == null || extCallData.getCallId() == null) {
                Log.w("ScsCommander", "onReceiveBroadcastIntent: SCS_AGENT_EXTERNAL_CALL_DISCONNECTED without call data");
                return;
            }
            Log.d("ScsCommander", "onReceiveBroadcastIntent: SCS_AGENT_EXTERNAL_CALL_DISCONNECTED: " + extCallData.getCallId());
            // The call is removed from the maps and from quarantine, so a call that ends while
            // quarantined is not shown when its timer fires; the timer finds nothing and only
            // logs.
            removeExternalCallFromMap(extCallData.getCallId());
            removeExternalCallFromQuarantineList(extCallData.getCallId());

        } else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_RECORDING_STARTED")) {
            String extCallId = intent.getStringExtra("external_call");
            Log.d("ScsCommander", "onReceiveBroadcastIntent: SCS_AGENT_EXTERNAL_CALL_RECORDING_STARTED: " + extCallId);
            updateExternalCallRecordingState(extCallId, true);

        } else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.EXTERNAL_CALL_RECORDING_STOPPED")) {
            String extCallId = intent.getStringExtra("external_call");
            Log.d("ScsCommander", "onReceiveBroadcastIntent: SCS_AGENT_EXTERNAL_CALL_RECORDING_STOPPED: " + extCallId);
            updateExternalCallRecordingState(extCallId, false);

        } else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.NEW_OUTGOING_CALL_INTENT")){
            String callUniqueID = intent.getStringExtra("sip_call_handle");
            addSipCallToWatchList(callUniqueID);

        } else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.NEW_INCOMING_CALL_INTENT")){
            String callUniqueID = intent.getStringExtra("sip_call_handle");
            addSipCallToWatchList(callUniqueID);

        } else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.NEW_ESTABLISHED_CALL_INTENT")){
            String callUniqueID = intent.getStringExtra("sip_call_handle");
            setSipCallAsEstablished(callUniqueID);

        } else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT")){
            String callUniqueID = intent.getStringExtra("sip_call_handle");
            removeSipCallFromWatchList(callUniqueID);
        }
    }

    /**
     * Quarantine depends only on the watch list: with even one SIP call watched, every new
     * external call waits EXTERNAL_CALL_QUARANTINED_PERIOD_MS, whether or not it could match. Each
     * call returned by the seeding query also takes this path.
     */
    private void processNewEstablishedExternalCall(ExternalCallData extCallData) {
        // External calls must be quarantined if there are any active
        // SIP calls in order to allow for a match to be found
        if(mSipCallsWatchList.size() == 0) {
            Log.d("ScsCommander", "processNewEstablishedExternalCall: no sip calls in progress - show call "
                    + extCallData.getCallId());
            addNewExternalCallToMap(extCallData);
        } else {
            Log.d("ScsCommander", "processNewEstablishedExternalCall quarantining call " + extCallData.getCallId());
            // A repeated id is not added to the list again, but a timer is still armed; whichever
            // timer fires second finds nothing.
            addExternalCallToQuarantineList(extCallData);
            createAndArmTimerForExternalCall(extCallData);
        }
    }

    /**
     * Each call gets its own InsomniousTimer, which no field keeps, so nothing disarms it. The
     * call id travels in the timer intent, and mQuarantinedCallUser passes it back to
     * processQuarantinedExternalCallTimerExpired. A timer whose call has already left quarantine
     * finds nothing when it expires.
     */
    private void createAndArmTimerForExternalCall(ExternalCallData extCallData) {
        InsomniousTimer extCallTimer = new InsomniousTimer(mQuarantinedCallUser);
        Intent timerIntent = new Intent(QUARANTINED_EXTERNAL_CALL_TIMER_INTENT);
        timerIntent.putExtra(QUARANTINED_EXTERNAL_CALL_DATA_EXTRA, extCallData.getCallId());
        extCallTimer.armTimer(EXTERNAL_CALL_QUARANTINED_PERIOD_MS, timerIntent);
    }

    private void setSipCallAsEstablished(String callUniqueID) {
        SipCallData sipCall = getWatchedSipCall(callUniqueID);
        if(sipCall == null) {
            Log.i("ScsCommander", "setSipCallAsEstablished: did not find " + callUniqueID);
        }
    }

    /**
     * Takes the call out of quarantine first, so the later loops over mQuarantinedExternalCalls
     * never meet it. The chosen SIP call is the established one whose own user id equals the
     * call's near-end number and whose answer time is closest, at most 5000 ms away. Example: an
     * external answer at 10000 with SIP A at 12000 (delta 2000) and SIP B at 9000 (delta 1000)
     * picks B. If the only candidate is 5001 ms away, none is picked and the call is shown.
     */
    protected void processQuarantinedExternalCallTimerExpired(String extCallId) {
        Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired for " + extCallId);

        // Is the external call that the timer was for still in the list?
        ExternalCallData extCallData = removeExternalCallFromQuarantineList(extCallId);
        if (extCallData != null) {
            // Yes - it is still there. Iterate through all established SIP calls
            // by the same user within an acceptable time window and see if any
            // of them match up with the one from the external call, both by answer
            //time to within a window and by far-end number.
            SipCallData scoredCallData = null;
            // Starting one above the window lets the strict less-than below accept a delta of
            // exactly 5000 ms and reject 5001 ms.
            long scoredDeltaTime = ACCEPTABLE_DUP_CALLTIME_WINDOW_MS + 1;
            for(SipCallData sipCall: mSipCallsWatchList) {
                if(sipCall.isEstablished() &&  sipCall.getOurEndUserId().equals(extCallData.getNearEndNumber())) {
                    Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired: evaluating SIP call " + sipCall.getHandle());
                    long diffTime = getDeltaTime(extCallData, sipCall);
                    if(diffTime < scoredDeltaTime) {
                        scoredCallData = sipCall;
                        scoredDeltaTime = diffTime;
                    }
                }
            }

            if(scoredCallData != null) {
                Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired: Found SIP call that looks related: " + scoredCallData);

                if(scoredCallData.getFarEndUserId() != null && scoredCallData.getFarEndUserId().equals(extCallData.getFarEndNumber())) {
                    Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired: far-end number match -> treating expired call as dup");

                    // Looks like a dup for a call we're already watching. Don't show it.
                    onSipCallWithExternalCallMatch(scoredCallData, extCallData);
                    if (extCallData.getFarEndNumber().equals(extCallData.getNearEndNumber())) {
                        // The far end is our own number, so the twin of this call may also
                        // be quarantined. Drop any other dup(s) found right away.
                        Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired: calling ourself - look for other dup");
                        // Quarantined calls with the same near and far numbers are removed without
                        // being shown or suppressed. Answer time is not checked for them, and
                        // their own timers later find nothing.
                        Iterator<ExternalCallData> dupIter = mQuarantinedExternalCalls.iterator();
                        while(dupIter.hasNext()) {
                            ExternalCallData dup = dupIter.next();
                            if(extCallData.getFarEndNumber().equals(dup.getFarEndNumber())
                                    && extCallData.getNearEndNumber().equals(dup.getNearEndNumber())) {
                                Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired: found 2nd dup: " + dup.getCallId());
                                dupIter.remove();
                            }
                        }
                    }
                } else {
                    Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired: no far-end number match -> look for better match");
                    // We found a SIP call that looks related in time but does not match by callee.
                    // There may be duplicate external calls in with the new calls, keep looking
                    // for those.
                    ExternalCallData betterMatch = extCallData;
                    // The SIP call matched in time but not by far end, so quarantined calls with
                    // the same near end are searched for a better partner. A prospect that matches
                    // the SIP far end within 5000 ms ends the search at once. Any other prospect
                    // wins only by being closer in time than the best so far. Example: expired
                    // call delta 1000; prospect A with no far-end match at 400 takes the lead,
                    // then prospect B matching the far end at 3000 wins and stops the loop. A
                    // far-end match 5000 ms or more away is never chosen.
                    for(ExternalCallData prospect: mQuarantinedExternalCalls) {
                        if (prospect.getNearEndNumber().equals(scoredCallData.getOurEndUserId())) {
                            Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired : look for better match ::: getNearEndNumber matches ");
                            long prospectDeltaTime = getDeltaTime(prospect, scoredCallData);
                            if (prospect.getFarEndNumber() != null && prospect.getFarEndNumber().equals(scoredCallData.getFarEndUserId())) {
                                Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired : look for better match ::: getFarEndNumber matches ");
                                if (prospectDeltaTime < ACCEPTABLE_DUP_CALLTIME_WINDOW_MS) {
                                    Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired: found a better match bor both time and far-end, stop looking");
                                    betterMatch = prospect;
                                    break;
                                }
                            } else {
                                Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired : nearEnd and Farend does not match :: look for call closer in time");
                                if (prospectDeltaTime < scoredDeltaTime) {
                                    Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired: Found an even better match for the SIP call: " + prospect);
                                    betterMatch = prospect;
                                    scoredDeltaTime = prospectDeltaTime;
                                }
                            }
                        }
                    }
                    // When a prospect won, that prospect leaves quarantine before its own timer
                    // fires and is suppressed against the SIP call; its timer later finds nothing.
                    // When no prospect won, the expired call is suppressed even though its far end
                    // differs.
                    if (!betterMatch.equals(extCallData)) {
                        // We found a better match (in time, by far-end number, or both), so the
                        // expired call is not a dup - show it
                        Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired: expired external call is not a dup - show it");
                        addNewExternalCallToMap(extCallData);
                        removeExternalCallFromQuarantineList(betterMatch.getCallId());
                        onSipCallWithExternalCallMatch(scoredCallData, betterMatch);
                    } else {
                        // The expired call is the best match for the SIP call, so it is
                        // deemed a dup and hidden from the screen.
                        Log.d("ScsCommander", "processQuarantinedExternalCallTimerExpired: Hiding expired external call -> External call "
                                + extCallData + " deemed a dup of " + scoredCallData);
                        onSipCallWithExternalCallMatch(scoredCallData, extCallData);
                    }
                }
            } else {
                // We didn't find any SIP call that looks related -> show the call
                addNewExternalCallToMap(extCallData);
            }
        } else {
            Log.i("ScsCommander", "processQuarantinedExternalCallTimerExpired: call no longer in list");
        }
    }

    /**
     * With extCallData null, only the SIP call's link in VoipManager is cleared, with a null id
     * and recording false; removeAllExternalCalls relies on this. With a call given, the SIP call
     * receives the call's id and current recording flag, and the pair replaces any earlier
     * suppressed entry for that id.
     */
    private void onSipCallWithExternalCallMatch(SipCallData scoredCallData, ExternalCallData extCallData) {

        // Tell the SIP call about its matching external call (or clear it when there is none)
        // and suppress the external call's display.
        String extCallId  = null;
        boolean recording = false;
        if ( extCallData != null ) {
            extCallId = extCallData.getCallId();
            recording = extCallData.isCallBeingRecored();
        }
        updateSipCallData(scoredCallData.getHandle(), extCallId, recording);
        if(extCallData != null ) {
            addNewSuppressedCallToMap(extCallData, scoredCallData.getHandle());
        }
        Log.d("ScsCommander", "onSipCallWithExternalCallMatch sHandle " + scoredCallData.getHandle()
            + " eHandle " + extCallId);
    }

    // Utility method that returns the absolute value of the difference between the answer time of
    // a SIP call and an external call. The returned value is in milliseconds.
    private long getDeltaTime(ExternalCallData extCallData, SipCallData sipCallData) {
        // Example: answer times of 10000 and 9000 ms give 1000 in either order.
        return Math.abs(extCallData.getAnswerTimeInMsec() - sipCallData.getCallAnswerTimeMillisec());
    }

    /**
     * Ids stay unique in the list. A repeat is logged and ignored, and the first object is kept.
     */
    private void addExternalCallToQuarantineList(ExternalCallData extCallData) {
        if(getQuarantinedExternalCall(extCallData.getCallId()) == null) {
            mQuarantinedExternalCalls.add(extCallData);
            Log.d("ScsCommander", "addExternalCallToQuarantineList: " + extCallData.getCallId());
        } else {
            Log.e("ScsCommander", "addExternalCallToQuarantineList: already contains " + extCallData.getCallId());
        }
    }

    /**
     * Returns the removed object, or null when the id is absent; the timer handler uses that null
     * to tell that the call already left quarantine. Ids are unique, so stopping at the first
     * match loses nothing.
     */
    private ExternalCallData removeExternalCallFromQuarantineList(String extCallDataId) {
        Iterator<ExternalCallData> iter = mQuarantinedExternalCalls.iterator();
        while(iter.hasNext()) {
            ExternalCallData cd = iter.next();
            if(cd.getCallId().equals(extCallDataId)) {
                iter.remove();
                return cd;
            }
        }
        return null;
    }

    private ExternalCallData getQuarantinedExternalCall(String extCallDataId) {
        for(ExternalCallData cd: mQuarantinedExternalCalls) {
            if(cd.getCallId().equals(extCallDataId)) {
                return cd;
            }
        }
        return null;
    }

    /**
     * Keeps the object VoipManager returns at this moment. An unknown handle, or one already
     * watched, leaves the list unchanged.
     */
    private void addSipCallToWatchList(String callUniqueID) {
        final SipCallData newSipCallData = getSipCallData(callUniqueID);
        if(newSipCallData != null) {
            SipCallData scd = getWatchedSipCall(newSipCallData.getHandle());
            if(scd == null) {
                Log.d("ScsCommander", "addSipCallToWatchList adding " + callUniqueID);
                mSipCallsWatchList.add(newSipCallData);
            } else {
                Log.e("ScsCommander", "addSipCallToWatchList: already contains " + callUniqueID);
            }
        } else {
            Log.e("ScsCommander", "addSipCallToWatchList: sip call data not found for " + callUniqueID);
        }
    }

    /**
     * Returns the removed entry, or null when the handle is not watched; the receiver does not use
     * the value.
     */
    private SipCallData removeSipCallFromWatchList(String callUniqueID) {
        Iterator<SipCallData> i = mSipCallsWatchList.iterator();
        while(i.hasNext()) {
            SipCallData sipCD = i.next();
            if(sipCD.getHandle().equals(callUniqueID)) {
                i.remove();
                return sipCD;
            }
        }
        return null;
    }

    private SipCallData getWatchedSipCall(String handle) {
        for(SipCallData sd: mSipCallsWatchList) {
            if(sd.getHandle().equals(handle)) {
                return sd;
            }
        }
        return null;
    }

    /**
     * The given id is the receiver of equals, so a SIP call with no linked external handle just
     * fails the test, but externalCallId itself must not be null.
     */
    private SipCallData getWatchedSipCallByExternalCallId(String externalCallId) {
        for(SipCallData sd: mSipCallsWatchList) {
            if(externalCallId.equals(sd.getExternalCallHandle())) {
                return sd;
            }
        }
        return null;
    }

    /**
     * Returns null without a VoipManager, which addSipCallToWatchList handles like an unknown
     * handle.
     */
    private SipCallData getSipCallData(String callUniqueID) {
        final VoipManager voipMgr = ScsCommander.getInstance().getVoipManager();
        if(voipMgr != null) {
            return voipMgr.getSipCallData(callUniqueID);
        } else {
            Log.e("ScsCommander", "getSipCallData: null voipmgr");
            return null;
        }
    }

    /**
     * extCallData is an external call id here, or null to clear the link. Without a VoipManager
     * the update is dropped after logging.
     */
    private void updateSipCallData(String sipCallHandle, String extCallData, boolean isBeingRecorded) {
        final VoipManager voipMgr = ScsCommander.getInstance().getVoipManager();
        if(voipMgr != null) {
            voipMgr.updateSipCallData(sipCallHandle, extCallData, isBeingRecorded);
        } else {
            Log.e("ScsCommander", "updateSipCallData null voipmgr");
        }
    }

    /* Timer stuff */
    private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser() {

        @Override
        public void onTimerExpired(Intent intent) {
            handleRetryTimerExpired(intent);
        }
    };


    /**
     * handleRetryTimerExpired does not read the intent, so only the delay matters.
     */
    private void armRetryTimer() {
        Intent intent = new Intent("com.jaltatia.ScsCommander.ExternalCallManager.dummy");
                mRetryTimer.armTimer(RETRY_TIMER_MSEC, intent);
    }


    private void disarmRetryTimer(){
        Log.d("ScsCommander", "Disarming timer");
        mRetryTimer.disarmTimer();
    }

    /**
     * Every registered action is passed on to onReceiveBroadcastIntent.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
                onReceiveBroadcastIntent(intent);
        }
    };

    /**
     * Each announce method addresses its broadcast to this app's package with setPackage, so
     * receivers in other apps do not get it.
     */
    private void announceNewExternalCall(ExternalCallData extCallData) {

        Intent newExtCallIntent = new Intent(EXTERNAL_CALL_MANAGER_EXTERNAL_CALL_ESTABLISHED);
        newExtCallIntent.putExtra(EXTERNAL_CALL_EXTRA, extCallData);
        newExtCallIntent.setPackage(mApp.getApplicationContext().getPackageName());
        mApp.getApplicationContext().sendBroadcast(newExtCallIntent);
    }

    private void announceExternalCallUpdated(ExternalCallData extCallData) {
        Intent newExtCallIntent = new Intent(EXTERNAL_CALL_MANAGER_EXTERNAL_CALL_UPDATED);
        newExtCallIntent.putExtra(EXTERNAL_CALL_EXTRA, extCallData);
        newExtCallIntent.setPackage(mApp.getApplicationContext().getPackageName());
        mApp.getApplicationContext().sendBroadcast(newExtCallIntent);
    }

    private void announceExternalCallEnded(ExternalCallData extCallData) {
        Intent endedExtCallIntent = new Intent(EXTERNAL_CALL_MANAGER_EXTERNAL_CALL_DISCONNECTED);
        endedExtCallIntent.putExtra(EXTERNAL_CALL_EXTRA, extCallData);
        endedExtCallIntent.setPackage(mApp.getApplicationContext().getPackageName());
        mApp.getApplicationContext().sendBroadcast(endedExtCallIntent);
    }

    /**
     * The extra holds the visible count, so it is 0 whenever the mode hides external calls.
     */
    private void announceRefreshExternalVisibleCallCount() {
        Intent endedExtCallIntent = new Intent(EXTERNAL_CALL_MANAGER_EXTERNAL_VISIBLE_CALL_COUNT_CHANGED);
        endedExtCallIntent.putExtra(EXTERNAL_CALL_COUNT_EXTRA, getVisibleEstablishedCallCount());
        endedExtCallIntent.setPackage(mApp.getApplicationContext().getPackageName());
        mApp.getApplicationContext().sendBroadcast(endedExtCallIntent);
    }

    /**
     * old_kind and new_kind carry the raw preference strings, not the derived shown or hidden
     * flag.
     */
    private void announceExternalCallMonitoringChange(String oldKind, String newKind) {
        Intent endedExtCallIntent = new Intent(EXTERNAL_CALL_USER_ACTION_RESULT);
        endedExtCallIntent.putExtra("type", EXTERNAL_CALL_VISIBILITY_CHANGED);
        endedExtCallIntent.putExtra("old_kind", oldKind);
        endedExtCallIntent.putExtra("new_kind", newKind);
        endedExtCallIntent.setPackage(mApp.getApplicationContext().getPackageName());
        mApp.getApplicationContext().sendBroadcast(endedExtCallIntent);
    }

    /**
     * The result travels as its enum ordinal under "scs_result", so receivers must map it back
     * with the same ScsResult ordering; the next three methods do the same.
     */
    private void announceDisconnectCallUserAction(ScsResult result) {
        Intent userDisconnectIntent = new Intent(EXTERNAL_CALL_USER_ACTION_RESULT);
        userDisconnectIntent.putExtra("type", EXTERNAL_CALL_DISCONNECT_RESULT);
        userDisconnectIntent.putExtra("scs_result", result.ordinal());
        userDisconnectIntent.setPackage(mApp.getApplicationContext().getPackageName());
        mApp.getApplicationContext().sendBroadcast(userDisconnectIntent);
    }

    private void announceStartCallRecordingUserAction(ScsResult result) {
        Intent userStartRecordingIntent = new Intent(EXTERNAL_CALL_USER_ACTION_RESULT);
        userStartRecordingIntent.putExtra("type", EXTERNAL_CALL_START_RECORDING_RESULT);
        userStartRecordingIntent.putExtra("scs_result", result.ordinal());
        userStartRecordingIntent.setPackage(mApp.getApplicationContext().getPackageName());
        mApp.getApplicationContext().sendBroadcast(userStartRecordingIntent);
    }

    private void announceStopCallRecordingUserAction(ScsResult result) {
        Intent userStopRecordingIntent = new Intent(EXTERNAL_CALL_USER_ACTION_RESULT);
        userStopRecordingIntent.putExtra("type", EXTERNAL_CALL_STOP_RECORDING_RESULT);
        userStopRecordingIntent.putExtra("scs_result", result.ordinal());
        userStopRecordingIntent.setPackage(mApp.getApplicationContext().getPackageName());
        mApp.getApplicationContext().sendBroadcast(userStopRecordingIntent);
    }

    private void announceTransferCallUserAction(ScsResult result) {
        Intent userTransferIntent = new Intent(EXTERNAL_CALL_USER_ACTION_RESULT);
        userTransferIntent.putExtra("type", EXTERNAL_CALL_TRANSFER_RESULT);
        userTransferIntent.putExtra("scs_result", result.ordinal());
        userTransferIntent.setPackage(mApp.getApplicationContext().getPackageName());
        mApp.getApplicationContext().sendBroadcast(userTransferIntent);
    }

    /**
     * Only the exact value CMM_ALL_CALLS shows external calls; any other string hides them.
     */
    private boolean areExternalCallsVisible() {
        return getExternalCallsVisibilitySetting().equals(CMM_ALL_CALLS);
    }

    /**
     * Read from the default shared preferences on every call. A missing key yields CMM_ALL_CALLS,
     * so calls are shown until another mode is chosen.
     */
    private String getExternalCallsVisibilitySetting() {
        final Context context = ScsCommander.getInstance().getApplicationContext();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(CALL_MONITORING_MODE, CMM_ALL_CALLS);
    }

    /**
     * One listener instance serves every agent request made by this class. Transfer, disconnect
     * and recording results are forwarded to the on*Result methods above, which find the caller by
     * request handle.
     */
    private ScsResultListener mResultListener =
            new ScsResultListener(this.toString()) {

                // Callback invoked when the asynchronous query for established
                // external calls is answered
                @Override
                public void onQueryEstablishedCallsResult(
                        final ScsResult result, final String responseMessage,
                        ArrayList<ExternalCallData> establishedExternalCalls,
                        final int requestHandle) {
                    // Clears before checking anything, so a result that is ignored or failed still
                    // leaves the list empty. Not-implemented or invalid-response marks the feature
                    // unsupported and stops retries; any other failure retries after 30 seconds.
                    removeAllExternalCalls();
                    if (mbXmppOperational) {
                        if (result == ScsResult.SCS_OK) {
                            // Each returned call takes the same quarantine path as a live
                            // broadcast, but its answer time is not overwritten as it is in
                            // onReceiveBroadcastIntent.
                            for (ExternalCallData extCallData : establishedExternalCalls) {
                                processNewEstablishedExternalCall(extCallData);
                            }
                        } else if(result == ScsResult.SCS_NOT_IMPLEMENTED ||
                                result == ScsResult.SCS_INVALID_RESPONSE ) {
                            Log.e("ScsCommander", "onQueryEstablishedCallsResult not supported by server - do not re-attempt");
                            mIsFeatureSupported = false;
                        } else {
                            Log.e("ScsCommander", "onQueryEstablishedCallsResult failed - rescheduling query: "
                                            + result + "; " + responseMessage);
                            // Arm another timer to retry the query
                            armRetryTimer();
                        }
                    } else {
                        Log.i("ScsCommander", "onQueryEstablishedCallsResult received once XMPP was disconnected - ignoring");
                    }
                }

                @Override
                public void onTransferCallResult(ScsResult result, String extCallHandle, int requestHandle) {
                    onCallTransferResult(result, extCallHandle, requestHandle);
                }

                @Override
                public void onDisconnectCallResult(ScsResult result, String extCallHandle, int requestHandle) {
                    onCallDisconnectResult(result, extCallHandle, requestHandle);
                }

                @Override
                public void onStartRecordingResult(ScsResult result, String extCallHandle, int requestHandle) {
                    onStartCallRecordingResult(result, extCallHandle, requestHandle);
                }

                @Override
                public void onStopRecordingResult(ScsResult result, String extCallHandle, int requestHandle) {
                    onStopCallRecordingResult(result, extCallHandle, requestHandle);
                }
            };

    private InsomniousTimer.InsomniousTimerUser mQuarantinedCallUser =
            new InsomniousTimer.InsomniousTimerUser() {
                @Override
                public void onTimerExpired(Intent intent) {
                    // Timer intents with any other action are ignored. A call that already left
                    // quarantine produces only a log line.
                    if (intent.getAction().equals(QUARANTINED_EXTERNAL_CALL_TIMER_INTENT)) {
                        String callId = intent.getStringExtra(QUARANTINED_EXTERNAL_CALL_DATA_EXTRA);
                        processQuarantinedExternalCallTimerExpired(callId);
                    }
                }
            };

    /**
     * Extra key for the visible call count in the count-changed broadcast.
     */
    public static final String EXTERNAL_CALL_COUNT_EXTRA = "VISIBLE_CALL_COUNT_EXTRA";

    /**
     * Extra and action of the quarantine timer intents; only this class creates and reads them.
     */
    private static final String QUARANTINED_EXTERNAL_CALL_DATA_EXTRA = "com.jaltatia.ScsCommander.ExternalCallManager.ExtCallIdExtra";
    private static final String QUARANTINED_EXTERNAL_CALL_TIMER_INTENT = "com.jaltatia.ScsCommander.ExternalCallManager.Timer";}
