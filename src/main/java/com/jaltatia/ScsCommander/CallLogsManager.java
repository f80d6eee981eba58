/*
 * Keeps the app's call history as three maps of call log entries (missed, inbound, outbound),
 * keyed by unique id, plus a notifying map of missed calls the user has not yet seen, and
 * rebroadcasts every change inside the app's own package. Data arrives in two ways: full query
 * results handed to mResultListener after a request to the SCS Agent binder, and change, clear or
 * telephony-state broadcasts caught by mReceiver. A query runs only once XMPP is operational and
 * the server reports the "CallLogs" capability; a failed request is retried through a timer whose
 * expiry is routed into the same dispatcher as the broadcasts. Every request carries a handle, and
 * any cleanup raises a threshold so that answers to earlier requests are dropped. The application
 * lifecycle callbacks call initialize and terminate, which register and unregister the receiver
 * and start and stop the listener in pairs.
 */
package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.CallLogEntry;
import com.jaltatia.ScsCommander.services.ScsAgent.CallLogEntry.CallLogChangeType;
import com.jaltatia.ScsCommander.services.ScsAgent.CallLogEntry.CallLogEntryType;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.LocalBinder;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsXmppConnectionState;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.ui.notifications.NotifyingHashMap;
import com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManagerIf;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CallLogsManager implements CommanderMgrComponentIf {
    private static ScsLog Log = new ScsLog(CallLogsManager.class);

    /**
     * Broadcast actions this class sends; every announcement is restricted to the app's own
     * package with setPackage, so only components of this app receive them.
     */
    public static final String CALL_LOGS_USER_ACTION = "com.jaltatia.ScsCommander.CallLogsManager.USER_ACTION";
    public static final String CALL_LOG_ADDED_ACTION = "com.jaltatia.ScsCommander.CallLogsManager.ADDED";
    public static final String CALL_LOG_DELETED_ACTION = "com.jaltatia.ScsCommander.CallLogsManager.DELETED";
    public static final String CALL_LOG_MODIFIED_ACTION = "com.jaltatia.ScsCommander.CallLogsManager.MODIFIED";
    public static final String CALL_LOG_MISSED_CALL_COUNT_CHANGE = "com.jaltatia.ScsCommander.CallLogsManager.MISSED_CALL_COUNT";
    public static final String CALL_LOG_REFRESH_REQUIRED_ACTION = "com.jaltatia.ScsCommander.CallLogsManager.CALL_LOG_REFRESH_REQUIRED";
    /**
     * Value of the "type" extra on a CALL_LOGS_USER_ACTION broadcast, marking the result of a
     * clear request made through clearCallLogs.
     */
    public static final String CALL_LOGS_CLEAR_ACTION = "call_logs_clear";

    /**
     * Action of the intent given to the retry timer; onReceiveBroadcastIntent recognises it and
     * calls queryCallLogs again.
     */
    private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.CallLogsManager.TimerIntent";
    /**
     * Delay before a failed call log query is retried, 10 seconds.
     */
    private static final int QUERY_TIMEOUT_IN_MSECS = 10000;

    /**
     * Wall-clock time in ms when the user last looked at missed calls; loaded from shared
     * preferences at each query and rewritten by markMissedCallsAsSeen.
     */
    private long mMissedCallLastSeenTime;
    /**
     * The three type maps are meant to hold each unique id in at most one of them, so
     * determineCallLogType can recover an entry's type from whichever map holds it.
     */
    private HashMap<String, CallLogEntry> mMissedCalls = new HashMap<String, CallLogEntry>();
    private HashMap<String, CallLogEntry> mInboundCalls = new HashMap<String, CallLogEntry>();
    private HashMap<String, CallLogEntry> mOutboundCalls = new HashMap<String, CallLogEntry>();
    /**
     * Missed calls that ended after mMissedCallLastSeenTime; its size is the unseen count
     * broadcast with CALL_LOG_MISSED_CALL_COUNT_CHANGE.
     */
    private NotifyingHashMap<String, CallLogEntry> mUnseenMissedCalls = new NotifyingHashMap<String, CallLogEntry>(getComponentName());
    private ScsCommander mApp;
    private InsomniousTimer mTimer;

    /**
     * Set by initialize and cleared by terminate; it makes both idempotent, and results that
     * arrive while it is false are ignored.
     */
    private boolean mInitialized = false;
    /**
     * Becomes true once a query result with a list has been processed, and is also set on
     * disconnect; while true, later get-call-logs results are discarded.
     */
    private boolean mInitialQueryIsDone = false;

    /**
     * Gates every public getter and clearCallLogs; true only after the server capability check
     * passes in queryCallLogsIfPossible.
     */
    private boolean mIsFeatureSupported = false;

    /**
     * Lowest result handle still accepted; raised by flushPendingResponses.
     */
    private int mValidResultListenerHandlethreshold = 0;

    /**
     * Timer expiry is fed into the same dispatcher as broadcasts, where the TIMER_INTENT action
     * starts a new query.
     */
    private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser() {

	@Override
	public void onTimerExpired(Intent intent) {
	    onReceiveBroadcastIntent(intent);
	}
    };

    /**
     * Receives the SCS Agent broadcasts registered in initialize and hands them to
     * onReceiveBroadcastIntent.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	    onReceiveBroadcastIntent(intent);
	}
    };

    CallLogsManager(ScsCommander app) {
	mApp = app;
	mTimer = new InsomniousTimer(mUser);
    }

    /**
     * Arms the retry timer with an intent carrying TIMER_INTENT, so expiry comes back through
     * mUser.
     */
    private void armTimer(long millis) {
	Log.d("ScsCommander", "armTimer in ms: " + millis);

	Intent intent = new Intent(TIMER_INTENT);

	mTimer.armTimer(millis, intent);
    }

    private void disarmTimer() {
	Log.d("ScsCommander", "disarmTimer");
	mTimer.disarmTimer();
    }

    /**
     * Schedules a retry QUERY_TIMEOUT_IN_MSECS from now; called when a request cannot be sent or a
     * result reports a transient failure.
     */
    private synchronized void scheduleQuery() {
	armTimer(QUERY_TIMEOUT_IN_MSECS);
    }

    private synchronized void cancelQuery() {
	disarmTimer();
    }

    /**
     * Brackets a query: beginTransaction here is paired with endTransaction in onEndQuery on every
     * success, failure and cleanup path.
     */
    private synchronized void onStartQuery() {
	Log.d("ScsCommander", "onStartQuery");
	mUnseenMissedCalls.beginTransaction();
    }

    private synchronized void onEndQuery() {
	Log.d("ScsCommander", "onEndQuery");
	mUnseenMissedCalls.endTransaction();
    }

    /**
     * Adds every entry of a successful query result and announces each as added or modified; a
     * null list leaves mInitialQueryIsDone false, so a later result is still accepted.
     */
    private synchronized void processQueryCallLogsResult(CallLogEntryType type, List<CallLogEntry> logs) {
	if (logs != null) {
	    Log.d("ScsCommander", "processQueryCallLogsResult type: " + type.name() + " size: " + logs.size());

	    mInitialQueryIsDone = true;
	    for (CallLogEntry log : logs) {
		addCallLogToList(log, true);
	    }
	} else {
	    Log.w("ScsCommander", "processQueryCallLogsResult type: " + type.name() + " logs is null");
	}
    }

    /**
     * Removes each entry the server reports as cleared and broadcasts a delete for each one that
     * was actually held.
     */
    private synchronized void processClearCallLogsResult(CallLogEntryType type, List<CallLogEntry> logs) {
	if (logs != null) {
	    Log.d("ScsCommander", "processClearCallLogsResult type: " + type.name() + " size: " + logs.size());

	    for (CallLogEntry log : logs) {
		deleteCallLogFromList(log, true);
	    }
	} else {
	    Log.w("ScsCommander", "processClearCallLogsResult type: " + type.name() + " logs is null");
	}
    }

    /**
     * Reports the outcome of a clear request to the UI; unlike the other announcements, the type
     * extra is the enum itself and the result travels as its ordinal.
     */
    private void announceCallLogClearUserAction(ScsResult result, CallLogEntryType type) {
	Log.d("ScsCommander", "announceCallLogClearUserAction" + result + ":" + type.name());

	Intent intent = new Intent(CALL_LOGS_USER_ACTION);
	intent.setPackage(mApp.getApplicationContext().getPackageName());
	intent.putExtra("type", CALL_LOGS_CLEAR_ACTION);
	intent.putExtra("call_logs_type", type);
	intent.putExtra("scs_result", result.ordinal());

	mApp.sendBroadcast(intent);
    }

    private void announceCallLogAdded(String type, CallLogEntry log) {
	Log.d("ScsCommander", "announceCallLogAdded " + log.getUniqueId());

	Intent intent = new Intent();
	intent.setAction(CALL_LOG_ADDED_ACTION);
	intent.setPackage(mApp.getApplicationContext().getPackageName());
	intent.putExtra("call_logs_type", type);
	intent.putExtra("call_logs_log", log);

	mApp.sendBroadcast(intent);
    }

    private void announceCallLogModified(String type, CallLogEntry log) {
	Log.d("ScsCommander", "announceCallLogModified " + log.getUniqueId());

	Intent intent = new Intent();
	intent.setAction(CALL_LOG_MODIFIED_ACTION);
	intent.setPackage(mApp.getApplicationContext().getPackageName());
	intent.putExtra("call_logs_type", type);
	intent.putExtra("call_logs_log", log);

	mApp.sendBroadcast(intent);
    }

    private void announceCallLogDeleted(String type, CallLogEntry log) {
	Log.d("ScsCommander", "announceCallLogDeleted " + log.getUniqueId());

	Intent intent = new Intent();
	intent.setAction(CALL_LOG_DELETED_ACTION);
	intent.setPackage(mApp.getApplicationContext().getPackageName());
	intent.putExtra("call_logs_type", type);
	intent.putExtra("call_logs_log", log);

	mApp.sendBroadcast(intent);
    }

    /**
     * Inserts or replaces an entry by its own type and returns true in every case. An id already
     * present counts as MODIFIED: the old entry is removed first without a broadcast, so only one
     * added or modified broadcast is sent for the change.
     */
    private synchronized boolean addCallLogToList(CallLogEntry log, boolean announce) {
	Log.d("ScsCommander", "addCallLogToList " + log.getUniqueId() + " type: " + log.getType().name() + " ance: " + announce);

	CallLogChangeType operation = CallLogChangeType.UNINITIALIZED;
	CallLogEntryType type = log.getType();

	if (type == CallLogEntry.CallLogEntryType.MISSED) {
	    if (mMissedCalls.containsKey(log.getUniqueId())) {
		operation = CallLogChangeType.MODIFIED;
		Log.w("ScsCommander", "addCallLogToList existing missed record id: " + log.getUniqueId());
		// Removing the old missed entry also drops it from the unseen map;
		// addToUnseenMissedCallsIfRequired below puts it back if it is still unseen.
		deleteCallLogFromList(log, false);
	    } else {
		operation = CallLogChangeType.ADDED;
		Log.d("ScsCommander", "addCallLogToList new missed call id: " + log.getUniqueId());
	    }

	    mMissedCalls.put(log.getUniqueId(), log);
	    addToUnseenMissedCallsIfRequired(log);
	} else {
	    // Inbound and outbound go through addCallLogByType; any other type leaves the operation
	    // UNINITIALIZED, so nothing is announced.
	    operation = addCallLogByType(type, log, false);
	}

	if (announce) {
	    if (operation == CallLogChangeType.MODIFIED) {
		announceCallLogModified(type.name(), log);
	    } else if (operation == CallLogChangeType.ADDED) {
		announceCallLogAdded(type.name(), log);
	    }
	}

	return true;
    }

    /**
     * Treats a missed call as unseen when it ended after the last-seen time, then posts a
     * notification entry and broadcasts the new count.
     */
    private void addToUnseenMissedCallsIfRequired(final CallLogEntry log) {
	// End time is the start date plus duration in seconds times 1000. Example: a call at 1,000,000
	// ms lasting 30 s ends at 1,030,000; with a last-seen time of 1,020,000 it counts as unseen,
	// and with 1,040,000 it does not.
	if (mMissedCallLastSeenTime < (log.getDate().getTime() + log.getDuration() * 1000)) {
	    final String ticker = generateNotificationTicker(log, log.getType());
	    mUnseenMissedCalls.put(log.getUniqueId(), log, ticker, 0, log.getDate(), ScsNotificationManagerIf.ScsNotifyType.NOTIFY_CALLLOG);

	    announceMissedCallCountChanged();
	}
    }

    /**
     * Broadcasts the current size of the unseen map; after initialize or cleanup this is 0.
     */
    private void announceMissedCallCountChanged() {
	Intent intent = new Intent(CALL_LOG_MISSED_CALL_COUNT_CHANGE);
	intent.setPackage(mApp.getApplicationContext().getPackageName());
	intent.putExtra("count", mUnseenMissedCalls.size());
	mApp.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Tells listeners to reload everything, sent after cleanUpCallLogsData empties all maps.
     */
    private void announceCallLogRefreshRequired() {
	Intent intent = new Intent(CALL_LOG_REFRESH_REQUIRED_ACTION);
	intent.setPackage(mApp.getApplicationContext().getPackageName());
	mApp.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Like addCallLogToList, except that a modification may arrive without a type. The type is
     * then recovered from whichever map already holds the id and written back into the entry.
     */
    private synchronized boolean modifyCallLogList(CallLogEntry log, boolean announce) {
	Log.d("ScsCommander", "modifyCallLogList " + log.getUniqueId() + " type: " + log.getType().name() + " ance: " + announce);

	CallLogChangeType operation = CallLogChangeType.UNINITIALIZED;
	CallLogEntryType type = log.getType();

	// If no map holds the id, the type stays UNINITIALIZED, the entry is only logged, and no
	// broadcast is sent.
	if (type == CallLogEntry.CallLogEntryType.UNINITIALIZED) {
	    type = determineCallLogType(log);
	    log.seType(type);
	    Log.d("ScsCommander", "modifyCallLogList " + log.getUniqueId() + " type: " + log.getType().name() + " ance: " + announce);
	}

	if (type == CallLogEntry.CallLogEntryType.MISSED) {
	    if (mMissedCalls.containsKey(log.getUniqueId())) {
		operation = CallLogChangeType.MODIFIED;
		Log.d("ScsCommander", "modifyCallLogList existing missed record id: " + log.getUniqueId());
		deleteCallLogFromList(log, false);
	    } else {
		operation = CallLogChangeType.ADDED;
		Log.w("ScsCommander", "modifyCallLogList new missed call id: " + log.getUniqueId());
	    }

	    mMissedCalls.put(log.getUniqueId(), log);
	    addToUnseenMissedCallsIfRequired(log);
	} else {
	    if (type != CallLogEntry.CallLogEntryType.UNINITIALIZED) {
		operation = addCallLogByType(type, log, false);
	    } else {
		Log.w("ScsCommander", "modifyCallLogList " + log.getUniqueId() + " unknown type: " + log.getType().name() + " ance: "
			+ announce);
	    }
	}

	if (announce) {
	    if (operation == CallLogChangeType.MODIFIED) {
		announceCallLogModified(type.name(), log);
	    } else if (operation == CallLogChangeType.ADDED) {
		announceCallLogAdded(type.name(), log);
	    }
	}

	return true;
    }

    /**
     * Removes an entry from the map of its type and always returns true; the deleted flag only
     * decides whether CALL_LOG_DELETED_ACTION is sent.
     */
    private synchronized boolean deleteCallLogFromList(CallLogEntry log, boolean announce) {
	Log.d("ScsCommander", "deleteCallLogFromList " + log.getUniqueId() + " type: " + log.getType().name() + " ance: " + announce);

	boolean deleted = false;
	CallLogEntryType type = log.getType();

	// Delete notices may carry no type; as in modifyCallLogList, the type is taken from the map
	// that holds the id.
	if (type == CallLogEntry.CallLogEntryType.UNINITIALIZED) {
	    type = determineCallLogType(log);
	    log.seType(type);
	    Log.d("ScsCommander", "deleteCallLogFromList " + log.getUniqueId() + " type: " + log.getType().name() + " ance: " + announce);
	}

	if (type == CallLogEntry.CallLogEntryType.MISSED) {
	    if (mMissedCalls.containsKey(log.getUniqueId())) {
		Log.d("ScsCommander", "deleteCallLogFromList missed call id: " + log.getUniqueId());

		mMissedCalls.remove(log.getUniqueId());
		// silentRemove takes the entry out of the unseen map; the count change is then broadcast
		// explicitly on the next line.
		if (mUnseenMissedCalls.containsKey(log.getUniqueId())) {
		    mUnseenMissedCalls.silentRemove(log.getUniqueId());
		    announceMissedCallCountChanged();
		}

		deleted = true;
	    }
	} else {
	    if (type != CallLogEntry.CallLogEntryType.UNINITIALIZED) {
		deleted = deleteCallLogByType(type, log);
	    } else {
		Log.w("ScsCommander", "deleteCallLogFromList " + log.getUniqueId() + " unknown type: " + log.getType().name() + " ance: "
			+ announce);
	    }
	}

	if (announce && deleted) {
	    announceCallLogDeleted(type.name(), log);
	}

	return true;
    }

    /**
     * Prepares the manager for a new application run: registers for agent broadcasts, starts the
     * result listener and empties all data. A second call before terminate does nothing.
     */
    private synchronized void initialize() {
	Log.d("ScsCommander", "initialize " + mInitialized);
	if (mInitialized) {
	    return;
	}

	mInitialized = true;
	mInitialQueryIsDone = false;
	mIsFeatureSupported = false;

	IntentFilter intentFilter = new IntentFilter();
	intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.CALL_LOGS_CHANGED");
	intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.CALL_LOGS_CLEARED");
	intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_TELEPHONY_SYSTEM_STATE_CHANGED");
	// From API 33 (TIRAMISU) a flag is passed to keep the receiver unexported; older releases use
	// the plain overload.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    mApp.getApplicationContext().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	} else {
	    mApp.getApplicationContext().registerReceiver(mReceiver, intentFilter);
	}

	mResultListener.start(mApp);

	// Starts from empty maps and broadcasts a count of 0, so the UI shows no stale unseen calls
	// before the first query.
	mUnseenMissedCalls.clear();
	mMissedCalls.clear();
	mInboundCalls.clear();
	mOutboundCalls.clear();

	announceMissedCallCountChanged();
    }

    private boolean isFeatureSupported() {
	return mIsFeatureSupported;
    }

    /**
     * Returns a snapshot list, so callers can iterate while the maps change. ALL merges the three
     * maps and sorts newest first; any other unlisted type gives null.
     */
    private synchronized ArrayList<CallLogEntry> getCopyOfCallsByType(CallLogEntryType type) {

	ArrayList<CallLogEntry> list = new ArrayList<CallLogEntry>();
	switch (type) {
	case MISSED:
	    list.addAll(mMissedCalls.values());
	    break;
	case INBOUND:
	    list.addAll(mInboundCalls.values());
	    break;
	case OUTBOUND:
	    list.addAll(mOutboundCalls.values());
	    break;
	case ALL:
	    list.addAll(mOutboundCalls.values());
	    list.addAll(mInboundCalls.values());
	    list.addAll(mMissedCalls.values());
	    Collections.sort(list, new CallLogEntry.LatestCallLogFirstComparator());
	    break;
	default:
	    Log.e("ScsCommander", "Unhandled CallLogEventType: " + type);
	    return null;
	}

	return list;
    }

    /**
     * Stores an inbound or outbound entry in its map and reports ADDED or MODIFIED; any other type
     * leaves the operation UNINITIALIZED and stores nothing.
     */
    private synchronized CallLogChangeType addCallLogByType(CallLogEntryType type, CallLogEntry log, boolean announce) {
	Log.d("ScsCommander", "addCallLogByType " + log.getUniqueId() + " type: " + log.getType().name() + " ance: " + announce);

	CallLogChangeType operation = CallLogChangeType.UNINITIALIZED;
	switch (type) {
	case INBOUND:
	    if (mInboundCalls.containsKey(log.getUniqueId())) {
		operation = CallLogChangeType.MODIFIED;
		Log.d("ScsCommander", "addCallLogByType existing inbound record id: " + log.getUniqueId());
		// deleteCallLogFromList uses the entry's own type, which callers set to INBOUND or
		// OUTBOUND here, so the old record is removed from this same map before the put.
		deleteCallLogFromList(log, announce);
	    } else {
		operation = CallLogChangeType.ADDED;
	    }
	    mInboundCalls.put(log.getUniqueId(), log);
	    break;
	case OUTBOUND:
	    if (mOutboundCalls.containsKey(log.getUniqueId())) {
		operation = CallLogChangeType.MODIFIED;
		Log.d("ScsCommander", "addCallLogByType existing outbound record id: " + log.getUniqueId());
		deleteCallLogFromList(log, announce);
	    } else {
		operation = CallLogChangeType.ADDED;
	    }
	    mOutboundCalls.put(log.getUniqueId(), log);
	    break;
	default:
	    Log.e("ScsCommander", "Unhandled CallLogEventType: " + type);
	    break;
	}

	return operation;
    }

    /**
     * Looks up the id in inbound, then outbound, then missed, and returns UNINITIALIZED when no
     * map has it.
     */
    private synchronized CallLogEntryType determineCallLogType(CallLogEntry log) {
	Log.d("ScsCommander", "determineCallLogType " + log.getUniqueId());

	CallLogEntryType type = null;

	if (mInboundCalls.containsKey(log.getUniqueId())) {
	    type = CallLogEntry.CallLogEntryType.INBOUND;
	} else if (mOutboundCalls.containsKey(log.getUniqueId())) {
	    type = CallLogEntry.CallLogEntryType.OUTBOUND;
	} else if (mMissedCalls.containsKey(log.getUniqueId())) {
	    type = CallLogEntry.CallLogEntryType.MISSED;
	} else {
	    type = CallLogEntry.CallLogEntryType.UNINITIALIZED;
	}

	return type;
    }

    /**
     * Returns true only if the inbound or outbound map actually held the id.
     */
    private synchronized boolean deleteCallLogByType(CallLogEntryType type, CallLogEntry log) {
	Log.d("ScsCommander", "deleteCallLogByType " + log.getUniqueId() + " type: " + log.getType().name());

	boolean ret = false;

	switch (type) {
	case INBOUND:
	    ret = mInboundCalls.remove(log.getUniqueId()) != null;
	    break;
	case OUTBOUND:
	    ret = mOutboundCalls.remove(log.getUniqueId()) != null;
	    break;
	default:
	    Log.e("ScsCommander", "Unhandled CallLogEventType: " + type);
	    break;
	}

	return ret;
    }

    /**
     * Merges the three type lists into one new list, sorted only when a comparator is given; when
     * the feature is unsupported every getter returns null, so the result is empty.
     */
    public Collection<CallLogEntry> getAllCallLogEntries(Comparator<CallLogEntry> comparator) {
	ArrayList<CallLogEntry> allLogs = new ArrayList<CallLogEntry>();

	Collection<CallLogEntry> calls = getMissedCalls();
	if (calls != null) {
	    allLogs.addAll(calls);
	}

	calls = getInboundCalls();
	if (calls != null) {
	    allLogs.addAll(calls);
	}

	calls = getOutboundCalls();
	if (calls != null) {
	    allLogs.addAll(calls);
	}

	if (comparator != null) {
	    Collections.sort(allLogs, comparator);
	}

	return allLogs;
    }

    /**
     * Does nothing while the feature is unsupported. Otherwise it records "now" both in memory and
     * in preferences, so calls that ended earlier are no longer counted unseen after the next
     * query, and it empties the unseen map at once.
     */
    public void markMissedCallsAsSeen() {
	if (isFeatureSupported()) {
	    mMissedCallLastSeenTime = System.currentTimeMillis();
	    ScsSharedPreferences.getInstance().edit().putLong(ScsSharedPreferences.getMissedCallLastSeenTimeKey(), mMissedCallLastSeenTime)
		    .commit();
	    Log.d("ScsCommander", "markMissedCallsAsSeen: new mMissedCallLastSeenTime is " + mMissedCallLastSeenTime);
	    if (mUnseenMissedCalls.size() > 0) {
		mUnseenMissedCalls.clear();
		announceMissedCallCountChanged();
	    }
	}
    }

    /**
     * Getters return a fresh list sorted newest first, or null (counts return 0) while the feature
     * is unsupported.
     */
    public Collection<CallLogEntry> getMissedCalls() {
	if (!isFeatureSupported()) {
	    return null;
	}
	ArrayList<CallLogEntry> result = new ArrayList<CallLogEntry>(mMissedCalls.values());
	Collections.sort(result, new CallLogEntry.LatestCallLogFirstComparator());
	return result;
    }

    public Collection<CallLogEntry> getUnseenMissedCalls() {
	if (!isFeatureSupported()) {
	    return null;
	}
	ArrayList<CallLogEntry> result = new ArrayList<CallLogEntry>(mUnseenMissedCalls.values());
	Collections.sort(result, new CallLogEntry.LatestCallLogFirstComparator());
	return result;
    }

    public int getMissedCallsCount() {
	if (!isFeatureSupported()) {
	    return 0;
	}
	return mMissedCalls.size();
    }

    public int getUnseenMissedCallCount() {
	if (!isFeatureSupported()) {
	    return 0;
	}
	return mUnseenMissedCalls.size();
    }

    public Collection<CallLogEntry> getInboundCalls() {
	if (!isFeatureSupported()) {
	    return null;
	}
	ArrayList<CallLogEntry> result = new ArrayList<CallLogEntry>(mInboundCalls.values());
	Collections.sort(result, new CallLogEntry.LatestCallLogFirstComparator());
	return result;
    }

    public int getInboundCallsCount() {
	if (!isFeatureSupported()) {
	    return 0;
	}
	return mInboundCalls.size();
    }

    public Collection<CallLogEntry> getOutboundCalls() {
	if (!isFeatureSupported()) {
	    return null;
	}
	ArrayList<CallLogEntry> result = new ArrayList<CallLogEntry>(mOutboundCalls.values());
	Collections.sort(result, new CallLogEntry.LatestCallLogFirstComparator());
	return result;
    }

    public int getOutboundCallsCount() {
	if (!isFeatureSupported()) {
	    return 0;
	}
	return mOutboundCalls.size();
    }

    /**
     * Only sends the clear request; the maps change later, when onClearCallLogsResult receives the
     * server's list of cleared entries. Returns SCS_NOT_IMPLEMENTED while the feature is
     * unsupported and SCS_XMPP_NOT_CONNECTED when no agent binder is available.
     */
    public ScsResult clearCallLogs(final CallLogEntryType type) {

	Log.d("ScsCommander", "clearCallLogs type: " + type.name());

	if (!isFeatureSupported()) {
	    return ScsResult.SCS_NOT_IMPLEMENTED;
	}

	ScsResult result;

	ArrayList<CallLogEntry> copyOfCalls = getCopyOfCallsByType(type);

	final LocalBinder binder = mApp.getScsAgent();
	if (binder != null) {
	    // The current entries of the requested type go with the request, and a fresh handle ties
	    // the reply to it.
	    result = binder.clearCallLogs(mResultListener, copyOfCalls, type, getNextHandle());
	    if (result == ScsResult.SCS_OK) {
		return ScsResult.SCS_OK;
	    } else {
		Log.e("ScsCommander", "clearCallLogs failed " + result);
		return result;
	    }
	} else {
	    Log.d("ScsCommander", "clearCallLogs agent is null");
	    return ScsResult.SCS_XMPP_NOT_CONNECTED;
	}
    }

    /**
     * Single dispatcher for both timer expiry and agent broadcasts; the action string alone
     * decides which handler runs.
     */
    private void onReceiveBroadcastIntent(Intent intent) {
	Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);

	if (intent.getAction().equals(TIMER_INTENT)) {
	    queryCallLogs();
	} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.CALL_LOGS_CHANGED")) {
	    ArrayList<CallLogEntry> logs = intent.getParcelableArrayListExtra("call_logs_list");
	    onCallLogsChanged(logs, true);
	} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.CALL_LOGS_CLEARED")) {
	    // valueOf throws on a null or unknown name; the exception is caught and logged so a
	    // malformed broadcast changes nothing.
	    String type = intent.getStringExtra("call_logs_type");
	    try {
		onCallLogsCleared(CallLogEntryType.valueOf(type), true);
	    } catch (Exception e) {
		Log.e("ScsCommander", "onReceiveBroadcastIntent error type : " + type);
	    }
	} else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_TELEPHONY_SYSTEM_STATE_CHANGED")) {
	    // A missing "system_up" extra counts as the system being up, which triggers a cleanup and
	    // a new query.
	    boolean isSystemUp = intent.getBooleanExtra("system_up", true);
	    onTelephonySystemStateChanged(isSystemUp);
	}

    }

    /**
     * Deletes every entry of the cleared type from a snapshot, so removal does not disturb
     * iteration; an unhandled type yields null and nothing is deleted.
     */
    private void onCallLogsCleared(CallLogEntryType type, boolean announce) {
	Log.d("ScsCommander", "onCallLogsCleared type: " + type.name() + " ance: " + announce);

	ArrayList<CallLogEntry> clearedCalls = getCopyOfCallsByType(type);

	if (clearedCalls != null) {
	    for (CallLogEntry call : clearedCalls) {
		deleteCallLogFromList(call, announce);
	    }
	}
    }

    /**
     * Applies each entry according to its own change type: ADDED, MODIFIED or DELETED. Entries
     * with any other change type are logged and skipped.
     */
    private void onCallLogsChanged(ArrayList<CallLogEntry> logs, boolean announce) {
	if (logs != null) {
	    Log.d("ScsCommander", "onCallLogsChanged  size: " + logs.size() + " ance: " + announce);

	    for (CallLogEntry log : logs) {
		if (log.getChangeType() == CallLogEntry.CallLogChangeType.ADDED) {
		    addCallLogToList(log, announce);
		} else if (log.getChangeType() == CallLogEntry.CallLogChangeType.MODIFIED) {
		    modifyCallLogList(log, announce);
		} else if (log.getChangeType() == CallLogEntry.CallLogChangeType.DELETED) {
		    deleteCallLogFromList(log, announce);
		} else {
		    Log.w("ScsCommander", "onCallLogsChanged " + log.getUniqueId() + " unsupported change type " + log.getChangeType().name());
		}
	    }
	} else {
	    Log.w("ScsCommander", "onCallLogsChanged logs is null");
	}
    }

    /**
     * When the telephony system comes back up, all cached data is dropped and queried again; a
     * "down" report leaves the data as it is.
     */
    private void onTelephonySystemStateChanged(boolean isSystemUp) {
	Log.d("ScsCommander", "onReceiveBroadcastIntent: isSystemUp = " + isSystemUp);

	if (isSystemUp) {
	    cleanUpCallLogsData();
	    queryCallLogsIfPossible();
	}
    }

    /**
     * Runs the query only when the agent is bound, XMPP is operational and the server supports
     * call logs. If the server lacks the capability, the feature is turned off and all cached data
     * is cleared.
     */
    private void queryCallLogsIfPossible() {

	final LocalBinder binder = mApp.getScsAgent();

	if (binder != null) {
	    if (binder.getXmppState() == ScsXmppConnectionState.XMPP_OPERATIONAL) {
		if (ScsCommander.getInstance().getServerCapabilitiesManager().isSupported("CallLogs", false, false)) {
		    // Resetting this flag lets the coming result through the mInitialQueryIsDone check in
		    // onGetCallLogsResult.
		    mInitialQueryIsDone = false;
		    mIsFeatureSupported = true;
		    // Defaults to 0 when nothing is stored, so on first use every missed call counts as
		    // unseen.
		    mMissedCallLastSeenTime = ScsSharedPreferences.getInstance().getLong(ScsSharedPreferences.getMissedCallLastSeenTimeKey(), 0);
		    Log.d("ScsCommander", "queryCallLogsIfPossible: mMissedCallLastSeenTime is " + mMissedCallLastSeenTime);
		    queryCallLogs();
		} else {
		    Log.d("ScsCommander", "queryCallLogsIfPossible Call Logs feature not supported");
		    mIsFeatureSupported = false;
		    cleanUpCallLogsData();
		}
	    } else {
		Log.d("ScsCommander", "queryCallLogsIfPossible: not operational");
	    }
	} else {
	    Log.d("ScsCommander", "queryCallLogsIfPossible: null agent");
	}
    }

    /**
     * Requests the call logs from the SCS Agent; if the request cannot be
     * sent, another query is scheduled.
     */
    private synchronized void queryCallLogs() {
	Log.d("ScsCommander", "queryCallLogs");

	// The transaction opened here is closed either by onGetCallLogsResult or by one of the failure
	// branches below, before a retry is scheduled.
	onStartQuery();

	final LocalBinder binder = mApp.getScsAgent();
	if (binder != null) {
	    ScsResult result = binder.getCallLogs(mResultListener, getNextHandle());
	    if (result != ScsResult.SCS_OK) {
		Log.e("ScsCommander", "queryCallLogs failed " + result);
		onEndQuery();
		scheduleQuery();
	    }
	} else {
	    Log.d("ScsCommander", "queryCallLogs agent is null");
	    onEndQuery();
	    scheduleQuery();
	}
    }

    /**
     * Entry point from the application becoming operational.
     */
    private void onOperational() {
	Log.d("ScsCommander", "onOperational");

	queryCallLogsIfPossible();
    }

    /**
     * Receives the agent's asynchronous replies; each reply carries the handle of its request, and
     * replies below the flush threshold are dropped.
     */
    private ScsResultListener mResultListener = new ScsResultListener(this.toString()) {

	@Override
	public void onGetCallLogsResult(ScsResult result, CallLogEntryType type, List<CallLogEntry> logs, int handle) {

	    // A null type is replaced by UNINITIALIZED so the type.name() calls further on always have
	    // a value.
	    if (type == null) {
		type = CallLogEntryType.UNINITIALIZED;
	    }

	    if (isResultListenerHandleValid(handle)) {
		if (mInitialized) {
		    // A result has already been applied or the connection went down; this reply is dropped
		    // after closing the transaction, and return skips the onEndQuery at the end.
		    if (mInitialQueryIsDone) {
			Log.d("ScsCommander", "onGetCallLogsResult ignore as going down result=" + result + " handle=" + handle);
			onEndQuery();
			return;
		    }

		    if (result == ScsResult.SCS_OK) {
			Log.d("ScsCommander", "onGetCallLogsResult result=" + result + " handle=" + handle);
			processQueryCallLogsResult(type, logs);
			// Success stops any pending retry timer.
			cancelQuery();
		    } else if (result == ScsResult.SCS_NOT_IMPLEMENTED || result == ScsResult.SCS_INVALID_RESPONSE) {
			// this feature is not supported by the server, we won't
			// schedule another query
			Log.e("ScsCommander", "onGetCallLogsResult not supported by server - bailing out");
			// Permanent failure: data is cleared and no retry is scheduled, and the feature stays
			// off until queryCallLogsIfPossible passes the capability check again.
			cleanUpCallLogsData();
			mIsFeatureSupported = false;
		    } else {
			Log.e("ScsCommander", "onGetCallLogsResult failed =" + result);
			// Any other failure is treated as transient and retried after QUERY_TIMEOUT_IN_MSECS.
			scheduleQuery();
		    }
		} else {
		    Log.d("ScsCommander", "onGetCallLogsResult ignore as going down result=" + result + " handle=" + handle);
		}

		// Closes the transaction opened in queryCallLogs for every accepted handle, including
		// results dropped because the manager is not initialized.
		onEndQuery();
	    } else {
		Log.d("ScsCommander", "onGetCallLogsResult: skipping response -> old handle: " + handle);
	    }
	}

	@Override
	public void onClearCallLogsResult(ScsResult result, CallLogEntryType type, List<CallLogEntry> logs, String errorCode, int handle) {

	    if (type == null) {
		type = CallLogEntryType.UNINITIALIZED;
	    }

	    // The user-action broadcast goes out before the handle check, so the UI hears the result
	    // even for a flushed or stale request.
	    announceCallLogClearUserAction(result, type);

	    if (isResultListenerHandleValid(handle)) {
		if (mInitialized) {
		    if (ScsResult.SCS_OK == result) {
			processClearCallLogsResult(type, logs);
		    } else {
			Log.w("onClearCallLogsResult clear failed result = " + result);

			// On failure the server's error code is shown to the user as long feedback.
			mApp.getApplication().getScsUserFeedbackRenderer()
				.provideUserFeedback(errorCode, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
		    }
		} else {
		    Log.d("ScsCommander", "onClearCallLogsResult ignore as going down result=" + result + " handle=" + handle);
		}
	    } else {
		Log.d("ScsCommander", "onClearCallLogsResult: skipping response -> old handle: " + handle);
	    }
	}

    };

    @Override
    public void onApplicationStarted(ScsCommander commander) {
	initialize();
    }

    @Override
    public void onApplicationRestarted(ScsCommander commander) {
	initialize();
    }

    @Override
    public void onApplicationShutdown(ScsCommander commander, ScsCommander.AppShutdownOrigin reason) {
	terminate();
    }

    /**
     * Always returns SCS_OK.
     */
    public synchronized ScsResult flushPendingResponses() {
	// Responses carrying a handle lower than the next handle at this
	// moment are considered invalid and get ignored.
	mValidResultListenerHandlethreshold = getNextHandle();

	return ScsResult.SCS_OK;
    }

    /**
     * Example: if the threshold was set to 42, a late reply with handle 41 is rejected, while 42
     * or higher is accepted.
     */
    private boolean isResultListenerHandleValid(int handle) {
	if (handle >= mValidResultListenerHandlethreshold) {
	    return true;
	}

	Log.i("ScsCommander", "isResultListenerHandleValid received a handle that is no longer valid, ignoring: " + handle);
	return false;
    }

    /**
     * Handles come from the application object, so they are ordered together with those of other
     * components that use the same counter.
     */
    private synchronized int getNextHandle() {
	return mApp.getNextHandle();
    }

    @Override
    public String getComponentName() {
	return CallLogsManager.class.getSimpleName();
    }

    @Override
    public void onXmppConnected(ScsCommander commander, XmppConnection xmppConnection, boolean resumed) {
	// A resumed session keeps the cached logs; a fresh connection starts from empty data.
	if (!resumed) {
	    cleanUpCallLogsData();
	}
    }

    @Override
    public void onAppOperational(ScsCommander commander, ServerInformation serverInfo) {
	onOperational();
    }

    @Override
    public synchronized void onXmppDisconnected(ScsCommander commander) {
	// Marking the initial query done makes any result still in flight be discarded in
	// onGetCallLogsResult.
	mInitialQueryIsDone = true;
	mIsFeatureSupported = false;
	cleanUpCallLogsData();
    }

    @Override
    public void onUserImInfoObtained(ScsCommander commander, ScsUserImInfo userImInfo) {
	// empty
    }

    @Override
    public void onScsAgentServiceBound(ScsCommander commander, LocalBinder binder) {
	// empty
    }

    @Override
    public void onApplicationReconnect(ScsCommander commander, ScsAgentService.LocalBinder binder) {
	// empty
    }

    @Override
    public void onScsAgentServiceUnbound(ScsCommander commander) {
	// empty
    }

    @Override
    public void onNetworkDisconnected(ScsCommander commander) {
	// empty
    }

    @Override
    public void onNetworkConnected(ScsCommander commander) {
	// empty
    }

    @Override
    public void onMediaMounted(ScsCommander commander) {
	// empty
    }

    @Override
    public void onMediaUnMounted(ScsCommander commander) {
	// empty
    }

    @Override
    public boolean onApplicationSettingsChanged(ScsCommander commander) {
	// no notification
	return false;
    }

    /**
     * Builds the notification text from the caller's displayable name; only MISSED has a text, and
     * other types get null.
     */
    private String generateNotificationTicker(CallLogEntry log, CallLogEntryType type) {
	Log.d("ScsCommander", "generateNotificationTicker " + log.getUniqueId());

	String ticker = null;
	String title = log.getDisplayableName();

	switch (type) {
	case MISSED:
	    ticker = mApp.getResources().getString(R.string.new_missed_call, title);
	    break;
	default:
	    Log.e("ScsCommander", "Unhandled CallLogEventType: " + type);
	    break;
	}

	return ticker;
    }

    /**
     * Resets the manager to an empty state: it stops retries, closes any open transaction, empties
     * all four maps and tells listeners. Flushing last means replies to requests made before this
     * point are ignored.
     */
    private synchronized void cleanUpCallLogsData() {
	Log.d("ScsCommander", "cleanUpCallLogsData");
	cancelQuery();
	onEndQuery();
	mUnseenMissedCalls.clear();
	mMissedCalls.clear();
	mInboundCalls.clear();
	mOutboundCalls.clear();
	announceMissedCallCountChanged();
	announceCallLogRefreshRequired();
	flushPendingResponses();
    }

    /**
     * Undoes initialize by unregistering the receiver and stopping the listener, then clears all
     * data; a call while not initialized does nothing, so unregistering never runs twice.
     */
    synchronized void terminate() {
	Log.d("ScsCommander", "terminate " + mInitialized);
	if (!mInitialized) {
	    return;
	}

	mInitialized = false;
	mApp.getApplicationContext().unregisterReceiver(mReceiver);
	mResultListener.stop(mApp);
	cleanUpCallLogsData();
    }
}
