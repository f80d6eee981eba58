/*
 * Keeps a local model of the current conference bridge (participants by handle, lock state, active
 * talker, start time and peak size) and forwards user commands such as lock, mute, invite, call
 * and disconnect to the SCS agent binder. Updates arrive two ways: agent broadcast intents, which
 * the receiver registered in initialize passes to one dispatcher, and result callbacks on
 * mResultListener. Each change to the model is rebroadcast under this class's own actions so
 * screens can follow it. When the app becomes operational a participant list query runs, and on
 * failure it is retried every ten seconds through InsomniousTimer, whose expiry comes back through
 * the same dispatcher. Until the first list is processed, leave events are parked and later
 * checked against it. initialize must run before the events matter and terminate undoes it; most
 * methods that change state are synchronized on the instance.
 */
package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ConferenceParticipant;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsSpeakerState;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.UserVCard;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.ui.notifications.NotifyingHashMap;
import com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManagerIf;
import com.jaltatia.ScsCommander.utils.AsyncContactImageAndNameLoader;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The manager of conferencing functionality
 *
 */
public class ConferenceManager implements CommanderMgrComponentIf {

    private static ScsLog Log = new ScsLog(ConferenceManager.class);

    /**
     * Action of the broadcasts that report the outcome of a user command; the "type" extra names
     * the command with one of the constants below, "source" holds the ConferenceActionSource and
     * "scs_result" holds the ScsResult ordinal.
     */
    public static final String CONFERENCE_USER_ACTION = "com.jaltatia.ScsCommander.ConferenceManager.USERACTION";

    /**
     * Values for the "type" extra of CONFERENCE_USER_ACTION, so one receiver can tell which
     * command a result belongs to.
     */
    public static final String MUTE_CONFERENCE_USER_ACTION = "conf_mute";
    public static final String UNMUTE_CONFERENCE_USER_ACTION = "conf_unmute";
    public static final String MUTE_ALL_CONFERENCE_USER_ACTION = "conf_mute_all";
    public static final String UNMUTE_ALL_CONFERENCE_USER_ACTION = "conf_unmute_all";
    public static final String LOCK_CONFERENCE_USER_ACTION = "conf_lock";
    public static final String UNLOCK_CONFERENCE_USER_ACTION = "conf_unlock";
    public static final String DISCONNECT_PARTICIPANT_CONFERENCE_USER_ACTION = "conf_disc_user";
    public static final String INVITE_USER_CONFERENCE_USER_ACTION = "conf_invite_user";
    public static final String CALL_USER_CONFERENCE_USER_ACTION = "conf_call_user";


    /*
     * time in MSECs to wait before re-sending a participants query to SCSAgent
     */
    private static final int QUERY_TIMEOUT_IN_MSECS = 10000;

    /**
     * Set only when a participant list query succeeds; cleanup and terminate leave it at its last
     * value.
     */
    private String mConferenceExtension;
    /**
     * Participants keyed by participant handle. Each put and remove carries ticker text and a
     * notify type for notifications, while silentRemove drops an entry without them; queries wrap
     * changes in begin/endTransaction.
     */
    private NotifyingHashMap<String, ConferenceParticipant> mParticipants = new NotifyingHashMap<String, ConferenceParticipant>(getComponentName());

    /**
     * Leave events that arrive before the first list result is processed, keyed by handle; emptied
     * each time a list result is applied.
     */
    private HashMap<String, ConferenceParticipant> mToBeRemoved = new HashMap<String, ConferenceParticipant>();
    private boolean mIsLocked;
    /**
     * Becomes true once the agent accepts a call to the bridge, and blocks further join requests;
     * onOperational, cleanup and terminate reset it.
     */
    private boolean mIsJoingingConf;

    private ScsCommander mApp;

    /**
     * Single timer used only to retry the participant query; arming it again reuses the same timer
     * object.
     */
    private InsomniousTimer mTimer;
    /**
     * Handles whose disconnect was accepted during a disconnect-all; each leave event or failed
     * result removes one, and the summary toast is shown when the set becomes empty.
     */
    private HashSet<String> mParticipantsBeingDisconnectedForDisconnectAll = new HashSet<String>();
    /**
     * Counters for the disconnect-all summary; reset at the start of each disconnect-all and read
     * by notifyDisconnectAllConferenceParticipants.
     */
    private int mFailedGroupDisconnectCount = 0;
    private int mSuccessfulGroupDisconnectCount = 0;
    /**
     * Makes initialize and terminate idempotent, and makes list results be ignored while the
     * manager is not initialized.
     */
    private boolean mInitialized = false;

    /**
     * False while the first participant list is awaited. It becomes true after a list is
     * processed, when the agent reports no conference, or on XMPP disconnect, and while it is true
     * list results are dropped and leave events act at once.
     */
    private boolean mInitialQueryIsDone = false;

    /**
     * Client handle of the latest list request; only an OK answer carrying this handle is applied.
     */
    private int mListParticipantsHandle;

    /**
     * Private action stored in the timer intent so the dispatcher can tell a retry expiry from
     * agent broadcasts.
     */
    private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.ConferenceManager.TimerIntent";

    /**
     * Actions this class broadcasts after updating its model; most carry the participant as the
     * "conference_participant" extra.
     */
    public static final String CONFERENCE_LOCK_CHANGED_CONFERENCE_ACTION = "com.jaltatia.ScsCommander.ConferenceManager.LOCK";
    public static final String CONFERENCE_ENDED_ACTION = "com.jaltatia.ScsCommander.ConferenceManager.CONFENDED";
    public static final String CONFERENCE_ENTERED_CONFERENCE_ACTION = "com.jaltatia.ScsCommander.ConferenceManager.ENTERED";
    public static final String PARTICIPANT_LEFT_CONFERENCE_ACTION = "com.jaltatia.ScsCommander.ConferenceManager.LEFT";
    public static final String PARTICIPANT_MUTE_STATE_CHANGED_ACTION = "com.jaltatia.ScsCommander.ConferenceManager.MUTE";
    public static final String ACTIVE_TALKER_CHANGED_CONFERENCE_ACTION = "com.jaltatia.ScsCommander.ConferenceManager.TALKER";
    public static final String PARTICIPANT_ALIAS_CHANGED_ACTION = "com.jaltatia.ScsCommander.ConferenceManager.ALIAS";

    /**
     * Handle of the participant last reported as IS_SPEAKING; only changeActiveSpeaker assigns it.
     */
    private String mLastSpeakerHandle = null;
    /**
     * Peak participant count since the conference started, sent as "count" in the conference-ended
     * broadcast and then reset to zero.
     */
    private int mMaxParticipants;                // info for sumary of conference
    /**
     * Conference start, taken from the query's start time or from the first participant added;
     * null between conferences.
     */
    private Date mStartTime;

    /**
     * Sends timer expiry into the same dispatcher as agent broadcasts, so a retry runs the normal
     * query path.
     */
    private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser() { // receive timer expire from the timer
        public void onTimerExpired(Intent intent) {
            onReceiveBroadcastIntent(intent);
        }
    };

    /**
     * Parses the query start time in the form day-month-year hours:minutes:seconds followed by a
     * numeric zone offset.
     */
    SimpleDateFormat mDateFormatter;

    /**
     * Only builds the timer and the formatter; no receiver or listener is active until initialize
     * runs.
     */
    ConferenceManager(ScsCommander app) {
        mApp = app;

        mTimer = new InsomniousTimer(mUser);
        mDateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z");
        mDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Registered in initialize for the six agent conference actions and unregistered in terminate;
     * all intents go to onReceiveBroadcastIntent.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBroadcastIntent(intent);
        }
    };

    /**
     * Receives the agent's asynchronous answers to every request this class sends, since every
     * agent call passes this listener.
     */
    private ScsResultListener mResultListener = new ScsResultListener(toString()) {

        // Shared user feedback for command results. CALL_FACILITY_NOT_SET shows nothing, IS_LOCKED
        // shows the locked message, a failure with an empty handle shows the generic failure
        // unless it is NOT_FOUND, and any other failure shows the handle text as the agent's
        // description. On OK the handle text is shown as is.
        protected void onConferenceCommandResult(ScsResult result, String participantHandle) {
            Log.d("ScsCommander", "onConferenceCommandResult " + result);

            if (ScsResult.SCS_OK != result) {

                    if(ScsResult.SCS_CALL_FACILITY_NOT_SET==result) {

                        // this is not an error and we do not want to provide the user a feedback
                    }
                    else {

                        if (ScsResult.SCS_IS_LOCKED == result) {

                            String errMsg = mApp.getString(R.string.conference_locked);
                            mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(errMsg, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
                        } else if(participantHandle == null || participantHandle.length() == 0 ) {

                            // no description available - display the generic error string, unless the target was not found
                            if(ScsResult.SCS_NOT_FOUND != result) {
                                ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(
                                    mApp.getString(R.string.operation_failed),
                                    ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
                                    null
                                );
                            }
                        }
                        else {
                            // display the result description provided by SCS-AGENT
                            String errMsg = participantHandle;
                            ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(errMsg, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
                        }
                    }
            } else {
                ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(participantHandle, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
            }
        }

        // Handles the answer to queryConferenceParticipants. Every path ends in onEndQuery,
        // because the query opened a transaction on mParticipants that must be closed even when
        // the answer is ignored. An OK answer whose handle is not the latest one lands in the last
        // branch and schedules another query.
        public void onListConferenceParticipantsResult(final ScsResult result, String conferenceExtension, List<ConferenceParticipant> participantList,
                boolean locked, String startTime, String nextLink, int clientHandle) {

            // Answers that arrive after terminate, or after the first list was already applied,
            // must not change the model.
            if (!mInitialized || mInitialQueryIsDone) {
                // ignore events if uninitialized or unwanted
                onEndQuery();
                return;
            }

            // A matching OK answer is applied once, and the retry timer that may still be armed is
            // cancelled.
            if (clientHandle == mListParticipantsHandle && result == ScsResult.SCS_OK) {
                Log.d("ScsCommander", "onListConferenceParticipantsResult result=" + result + "; nl=" + nextLink + "; handle=" + clientHandle);

                // we got answer
                processQueryParticipantsResult(conferenceExtension, participantList, locked, startTime);

                // The answer succeeded, so any armed retry is no longer needed.
                cancelQuery();
            } else if (result == ScsResult.SCS_NOT_FOUND) {
                // conference not found, it ended or the user never was in conference
                Log.e("ScsCommander", "onListConferenceParticipantsResult user has no conference - bailing out");
                // Check if there are participants in mParticipants that should be removed - clean it
                cleanUpConferenceData();

                // Marking the query done stops later answers from being applied and makes leave
                // events take effect at once.
                mInitialQueryIsDone = true;
            } else {
                Log.e("ScsCommander", "onListConferenceParticipantsResult failed =" + result);
                // we had a failure, schedule another query
                scheduleQuery();
            }

            onEndQuery();
        }

        // Shows a failure message only on error, but always sends the user-action broadcast;
        // mIsLocked is not touched here and follows the LOCKED_CHANGED events or the next query.
        public void onLockConferenceBridgeResult(final ScsResult result, ConferenceActionSource source, String conferenceExtension, int clientHandle) {

            if (result != ScsResult.SCS_OK )
            {
                Log.e("ScsCommander", "onLockConferenceBridgeResult failed =" + result + "; " + conferenceExtension);
                String msg = mApp.getString(R.string.conf_lock_fail);
                mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(msg, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
            }

            announceLockUnlockUserAction(LOCK_CONFERENCE_USER_ACTION, source, result);
        }

        public void onUnlockConferenceBridgeResult(final ScsResult result, ConferenceActionSource source, String conferenceExtension, int clientHandle) {

            if (result != ScsResult.SCS_OK )
            {
                Log.e("ScsCommander", "onUnlockConferenceBridgeResult failed =" + result + "; " + conferenceExtension);
                String msg = mApp.getString(R.string.conf_unlock_fail);
                mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(msg, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
            }

            announceLockUnlockUserAction(UNLOCK_CONFERENCE_USER_ACTION, source, result);
        }

        // Mute results go through the shared feedback first and are then broadcast with the
        // matching "type"; the three handlers below follow the same pattern.
        public void onMuteConferenceParticipantResult(ScsResult result, ConferenceActionSource source, String participantHandle, int clientHandle) {

            onConferenceCommandResult(result, participantHandle);
            announceMuteUnmuteUserAction(MUTE_CONFERENCE_USER_ACTION, source, result);
        }

        public void onUnmuteConferenceParticipantResult(ScsResult result, ConferenceActionSource source, String participantHandle, int clientHandle) {

            onConferenceCommandResult(result, participantHandle);
            announceMuteUnmuteUserAction(UNMUTE_CONFERENCE_USER_ACTION, source, result);
        }

        public void onMuteAllConferenceParticipantsResult(ScsResult result, ConferenceActionSource source, String participantHandle, int clientHandle) {

            onConferenceCommandResult(result, participantHandle);
            announceMuteUnmuteUserAction(MUTE_ALL_CONFERENCE_USER_ACTION, source, result);
        }

        public void onUnmuteAllConferenceParticipantsResult(ScsResult result, ConferenceActionSource source, String participantHandle, int clientHandle) {

            onConferenceCommandResult(result, participantHandle);
            announceMuteUnmuteUserAction(UNMUTE_ALL_CONFERENCE_USER_ACTION, source, result);
        }

        // The counter and count say which invitee of a batch this answer is for, for example 2 of
        // 3, and are passed on in the broadcast.
        public void onInviteToConferenceResult(ScsResult result, ConferenceActionSource source, final int participantCounter, final int participantCount, String participantHandle, int clientHandle) {

            onConferenceCommandResult(result, participantHandle);
            // always announce the result, whether it succeeded or not
            announceInviteUserAction(source, result, participantCounter, participantCount);
        }

        // A failure for a handle in the disconnect-all set counts as a group failure and may
        // complete the summary, while a failure for a single disconnect shows the generic message.
        // Successes are not counted here but when the leave event arrives in
        // removeConferenceParticipant.
        public void onDisconnectConferenceParticipantResult(ScsResult result, String participantHandle, ConferenceActionSource source, final int participantCounter, final int participantCount, String errMsg, int clientHandle) {
            if (result != ScsResult.SCS_OK) {
                if (mParticipantsBeingDisconnectedForDisconnectAll.contains(participantHandle)) {
                    mParticipantsBeingDisconnectedForDisconnectAll.remove(participantHandle);
                    mFailedGroupDisconnectCount++;

                    // This answer was the last outstanding member, so the summary is shown now.
                    if (mParticipantsBeingDisconnectedForDisconnectAll.isEmpty()) {
                        notifyDisconnectAllConferenceParticipants();
                    }
                }
                else {
                    mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(mApp.getString(R.string.operation_failed), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
                }
            }
            // Sent for every answer, success or not, so progress views can advance by counter and
            // count.
            announceDisconnectParticpiantUserAction(source, result, participantCounter, participantCount);
        }


    };

    /**
     * The intent is handed back unchanged to mUser on expiry, which is how the dispatcher
     * recognizes TIMER_INTENT.
     */
    private void armTimer(long delay) {
        Log.d("ScsCommander", "Arming timer in ms: " + delay);
        Intent intent = new Intent(TIMER_INTENT); // we'll get the intent back
        mTimer.armTimer(delay, intent);
    }

    private void disarmTimer() {
        Log.d("ScsCommander", "Disarming timer");
        mTimer.disarmTimer();
    }

    /**
     * Arms a single retry of the participant query after the fixed timeout.
     */
    private synchronized void scheduleQuery() {
        armTimer(QUERY_TIMEOUT_IN_MSECS);
    }

    private synchronized void cancelQuery() {
        disarmTimer();
    }


    /**
     * Applies a full participant list. participantList must not be null, since its size is logged
     * first. Example: pending removals hold A and the list holds A and B, so A is dropped from
     * pending and not put, B is put with the "present" ticker, any other pending handles are
     * discarded, and finally the lock state from the answer is applied and broadcast.
     */
    protected synchronized void processQueryParticipantsResult(String conferenceExtension, List<ConferenceParticipant> participantList, boolean locked, String startTime){
        Log.d("ScsCommander", "processQueryParticipantsResult ext: " + conferenceExtension + " " + participantList.size() + " locked: " + locked + " startTime: " + startTime);
        // Set first, so leave events processed after this point remove participants directly
        // instead of being parked.
        mInitialQueryIsDone = true;
        mConferenceExtension = conferenceExtension;
        // A null or empty start time keeps the current mStartTime, and an unparsable one is
        // replaced by the current time.
        if (startTime != null && startTime.length() > 0){
            try {
                mStartTime = mDateFormatter.parse(startTime);
            } catch (ParseException e) {
                Log.w("ScsCommander", "processQueryParticipantsResult wrong format of start date: " + startTime);
                mStartTime = new Date(); // current date and time
            }
        }

        // received new list, process it
        for (ConferenceParticipant p : participantList) {
            // The participant already sent a leave event while the query was pending, so it is
            // neither added nor counted; only the pending entry is dropped.
            if (mToBeRemoved.containsKey(p.getParticipantHandle())) {
                Log.i("ScsCommander", "processQueryParticipantsResult found pending removal " + p.getParticipantHandle());
                // recheck our records
                mToBeRemoved.remove(p.getParticipantHandle());
            } else {
                // Existing participants are put with the "present" ticker, and only handles new to
                // the map produce an entered broadcast.
                updateConferenceParticipant(conferenceExtension, p, ConferenceEventType.EXISTING_PARTICIPANT);
            }
            // Runs after the put, so the talker lookup in mParticipants finds the participant; one
            // that was skipped as a pending removal is not found there.
            if (p.getSpeakerState() == ScsSpeakerState.IS_SPEAKING) {
                handleNewActiveSpeakerChange(p);
            }
        }

        // pending removals list should be empty now, otherwise there vall be no fixing it now - clean it
        Log.i("ScsCommander", "processQueryParticipantsResult pending removal list not empty :" + mToBeRemoved.keySet().toString());
        // Pending handles not found in the list belong to participants already gone, so they are
        // dropped without a leave broadcast.
        mToBeRemoved.clear();

        // after processing, call for proper lock status processing
        handleLockStatusChanged(locked);
    }

    /**
     * Opens the transaction that onEndQuery closes. Each query start must be matched by exactly
     * one end, which the failure paths in queryConferenceParticipants and every branch of the list
     * result handler provide.
     */
    private synchronized void onStartQuery() {
        Log.d("ScsCommander", "onStartQuery");

        // lock the participants to prevent changing it during query operation
        mParticipants.beginTransaction();
    }

    /**
     * Closing the transaction releases the changes made during the query, as the comment below
     * describes.
     */
    private synchronized void onEndQuery() {
        Log.d("ScsCommander", "onEndQuery");

        // process changes and unlock
        // value changes to participants might generate notifications
        // deletion might generate notifications only if no changes are made to participant list
        mParticipants.endTransaction();
    }

    /**
     * Reports peak size and duration in whole seconds and needs a non-null startTime. For example,
     * a start 90,500 ms before now gives 90, and a start in the future is clamped to 0.
     */
    private void announceConferenceEnd(Date startTime, int maxSize) {
        Log.d("ScsCommander", "announceConferenceEnd " + startTime.toString() + " " + maxSize);
        long timeInSecs = 0;
        long currentTime = System.currentTimeMillis();
        if (currentTime > startTime.getTime()) {
            timeInSecs = (currentTime - startTime.getTime()) / 1000;
        }
        Intent intent = new Intent(CONFERENCE_ENDED_ACTION);
        intent.putExtra("count", maxSize);
        intent.putExtra("time_sec", timeInSecs);
        mApp.sendBroadcast(intent);
    }

    /**
     * The result goes out as its ordinal, so receivers have to map it back through
     * ScsResult.values(); the announce methods below use the same extras.
     */
    private void announceMuteUnmuteUserAction(String action, ConferenceActionSource source, ScsResult rc) {
        Log.d("ScsCommander", "announceMuteUnmuteUserAction " + action + " " + source.name() + " " + rc.name());
        Intent intent = new Intent(CONFERENCE_USER_ACTION);
        intent.putExtra("type", action);
        intent.putExtra("source", source);
        intent.putExtra("scs_result", rc.ordinal());
        mApp.sendBroadcast(intent);
    }

    /**
     * Used for both the join and the call-by-number paths, since doCallConferenceBridge reports
     * either under the same "type".
     */
    private void announceCallConfUserAction(ConferenceActionSource source, ScsResult rc) {
        Log.d("ScsCommander", "announceCallConfUserAction " + source.name() + " " + rc.name());
        Intent intent = new Intent(CONFERENCE_USER_ACTION);
        intent.putExtra("type", CALL_USER_CONFERENCE_USER_ACTION);
        intent.putExtra("source", source);
        intent.putExtra("scs_result", rc.ordinal());
        mApp.sendBroadcast(intent);
    }

    /**
     * Adds "identifier" (1-based position in the batch) and "count" (batch size) so receivers can
     * follow multi-invite progress.
     */
    private void announceInviteUserAction(ConferenceActionSource source, ScsResult rc, final int participantCounter, final int participantCount) {
        Log.d("ScsCommander", "announceInviteUserAction " + source.name() + " " + rc.name());
        Intent intent = new Intent(CONFERENCE_USER_ACTION);
        intent.putExtra("type", INVITE_USER_CONFERENCE_USER_ACTION);
        intent.putExtra("source", source);
        intent.putExtra("scs_result", rc.ordinal());
        intent.putExtra("identifier", participantCounter);
        intent.putExtra("count", participantCount);
        mApp.sendBroadcast(intent);
    }

    private void announceLockUnlockUserAction(String action, ConferenceActionSource source, ScsResult rc) {
        Log.d("ScsCommander", "announcelockUnlockUserAction " + source.name() + " " + rc.name());
        Intent intent = new Intent(CONFERENCE_USER_ACTION);
        intent.putExtra("type", action);
        intent.putExtra("source", source);
        intent.putExtra("scs_result", rc.ordinal());
        mApp.sendBroadcast(intent);
    }

    private void announceDisconnectParticpiantUserAction(ConferenceActionSource source, ScsResult rc, final int participantCounter, final int participantCount) {
        Log.d("ScsCommander", "announceDisconnectParticpiantAction " + source.name() + " " + rc.name());
        Intent intent = new Intent(CONFERENCE_USER_ACTION);
        intent.putExtra("type", DISCONNECT_PARTICIPANT_CONFERENCE_USER_ACTION);
        intent.putExtra("source", source);
        intent.putExtra("scs_result", rc.ordinal());
        intent.putExtra("identifier", participantCounter);
        intent.putExtra("count", participantCount);
        mApp.sendBroadcast(intent);
    }

    /**
     * The extension extra is left out when null; the participant goes as a parcelable object.
     */
    private void announceParticipantAdded(String extension, ConferenceParticipant conferenceParticipant) {
        Log.d("ScsCommander", "announceParticipantAdded " + conferenceParticipant.getParticipantHandle());
        Intent intent = new Intent();
        intent.setAction(CONFERENCE_ENTERED_CONFERENCE_ACTION);
        if (extension != null) {
            intent.putExtra("conference_extension", extension);
        }
        intent.putExtra("conference_participant", conferenceParticipant);
        mApp.sendBroadcast(intent);
    }

    /**
     * Sent even when the removal itself is silent, so lists drop the entry in every case.
     */
    private void announceParticipantRemoved(String extension, ConferenceParticipant conferenceParticipant) {
        Log.d("ScsCommander", "announceParticipantRemoved " + conferenceParticipant.getParticipantHandle());
        Intent intent = new Intent();
        if (extension != null) {
            intent.putExtra("conference_extension", extension);
        }
        intent.setAction(PARTICIPANT_LEFT_CONFERENCE_ACTION);
        intent.putExtra("conference_participant", conferenceParticipant);
        mApp.sendBroadcast(intent);
    }

    /**
     * Sent on every call, even when the value is unchanged.
     */
    private void announceLockStateChange(boolean locked) {
        Log.d("ScsCommander", "announceLockStateChange " + locked);
        Intent intent = new Intent();
        intent.setAction(CONFERENCE_LOCK_CHANGED_CONFERENCE_ACTION);
        intent.putExtra("conference_lock", locked);
        mApp.sendBroadcast(intent);
    }

    private void announceTalkerChanged(ConferenceParticipant conferenceParticipant) {
        Log.d("ScsCommander", "announceTalkerChanged");
        Intent intent = new Intent();
        intent.setAction(ACTIVE_TALKER_CHANGED_CONFERENCE_ACTION);
        intent.putExtra("conference_participant", conferenceParticipant);
        mApp.sendBroadcast(intent);
    }


    /**
     * Reuses the agent's incoming intent with all its extras and only replaces the action before
     * sending it again.
     */
    private void announceMuteStateChange(Intent intent) {
        Log.d("ScsCommander", "announceMuteStateChange");
        intent.setAction(PARTICIPANT_MUTE_STATE_CHANGED_ACTION);
        mApp.sendBroadcast(intent);
    }

    /**
     * Unlike the other broadcasts, "conference_participant" here is the handle string, not a
     * parcelable participant.
     */
    private void announceAliasChanged(String id, String alias, ConferenceActionSource source) {
        Log.d("ScsCommander", "announceAliasChanged");
        Intent intent = new Intent(PARTICIPANT_ALIAS_CHANGED_ACTION);
        intent.putExtra("conference_participant", id);
        intent.putExtra("conference_alias", alias);
        intent.putExtra("source", source);
        mApp.sendBroadcast(intent);
    }

    /**
     * Inserts or replaces a participant by handle, always with a join-type notification, updates
     * the peak count and the start time, and returns true only when the handle was new. Example:
     * with A present, updating B makes size 2, peak 2, sends an entered broadcast and returns
     * true; updating A again only replaces it and returns false.
     */
    protected synchronized boolean updateConferenceParticipant(String conferenceExtension, ConferenceParticipant participant,
            ConferenceEventType type) {
        Log.d("ScsCommander", "updateConferenceParticipant " + participant.getParticipantHandle());

        // Add new participants to list and announce
        boolean notifyNeeded = false;
        if (!mParticipants.containsKey(participant.getParticipantHandle())) {
            Log.d("ScsCommander", "updateConferenceParticipant new participant: " + participant.getParticipantHandle());
            notifyNeeded = true;
        }

        // The put also runs for known handles, so the map holds the newest object, for example one
        // with a new mute state.
        mParticipants.put(participant.getParticipantHandle(), participant,
            generateNotificationTicker(participant, type),
            0, new Date(), ScsNotificationManagerIf.ScsNotifyType.NOTIFY_CONF_JOIN);

        // The peak only grows here; it is reset when the conference ends or on cleanup.
        mMaxParticipants = Math.max(mMaxParticipants, mParticipants.size());
        if (mStartTime == null) {
            Log.d("ScsCommander", "updateConferenceParticipant set conf start time");
            mStartTime = new Date(); // current date and time if we have not yet have a start time
        }

        if (notifyNeeded) {
            announceParticipantAdded(conferenceExtension, participant);
        }

        return notifyNeeded;
    }

    /**
     * Initialize
     */
    synchronized void initialize() {
        // A second call returns at once. The first call registers the receiver, starts the result
        // listener and clears all conference state.
        Log.d("ScsCommander", "initialize " + mInitialized);
        if (mInitialized)
            return;

        // Flags and the group disconnect set are reset before any event can arrive, so state left
        // from a previous session cannot leak into the new one.
        mInitialized = true;
        mIsLocked = false; // no need to initialize mIsJoingingConf

        // allow inital query from now
        mInitialQueryIsDone = false;

        // in case we shutdown while we were disconnecting participants
        mParticipantsBeingDisconnectedForDisconnectAll.clear();

        // After init register Broadcast receiver
        IntentFilter filter = new IntentFilter();
        // register for intents
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LEFT_CONFERENCE");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ENTERED_CONFERENCE");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ALIAS_CHANGED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUTE_CHANGED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.TALKER_CHANGED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCKED_CHANGED");
        // Must stay paired with unregisterReceiver in terminate; registering twice is prevented by
        // mInitialized.
        mApp.getApplicationContext().registerReceiver(mReceiver, filter);

        // Paired with stop in terminate.
        mResultListener.start(mApp);

        // start with clean lists
        mParticipants.clear();
        mToBeRemoved.clear();

        // No conference has been seen yet, so peak and start are reset.
        mMaxParticipants = 0;
        mStartTime = null;
    }

    /**
     * Returns the map's values as the map returns them; disconnectAllConferenceParticipants
     * iterates this collection.
     */
    public Collection<ConferenceParticipant> getParticipants() {
        return mParticipants.values();
    }

    public String getConferenceExtension() {
        return mConferenceExtension;
    }

    /**
     * Picks the name for tickers: the alias if not empty, otherwise the display name. For the
     * local user an empty display name falls back to the handle; for others a contact name found
     * by the user part of the extension replaces the display name. A remote participant with no
     * alias, display name or contact yields null or empty.
     */
    private String getParticipantName(ConferenceParticipant cp) {
        // calculate alias to show
        String cpName = cp.getAlias();
        if (cpName == null || cpName.length() == 0) {
            cpName = cp.getDisplayName();
            // we have no name for this one yet
            if (cp.isLocaluser()) {
                if (cpName == null || cpName.length() == 0) {
                    cpName = cp.getParticipantHandle();
                }
            } else {
                // check contact list for name
                String contactName = AsyncContactImageAndNameLoader.getDisplayNameFromContact(StringUtils.parseName(cp.getExtension()), mApp);
                if (contactName != null){
                    cpName = contactName;
                }
            }
        }
        return cpName;
    }

    public int getParticipantsCount() {
        return mParticipants.size();
    }

    public boolean getIsLocked() {
        return mIsLocked;
    }

    ///////////////////////////////////////////////////////////
    // private methods
    ///////////////////////////////////////////////////////////

    private void onReceiveBroadcastIntent(Intent intent) {

        // Single dispatcher for timer expiry and the six agent actions; it assumes the intent has
        // an action and ignores any other action.
        Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);
        if (intent.getAction().equals(TIMER_INTENT)) {
            // start query
            queryConferenceParticipants();
        }else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.TALKER_CHANGED")) {
            // A missing participant extra gives null, which handleNewActiveSpeakerChange treats as
            // nobody speaking.
            ConferenceParticipant participant = (ConferenceParticipant) intent.getParcelableExtra("conference_participant");
            handleNewActiveSpeakerChange(participant);
        } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCKED_CHANGED")) {
            // A missing lock extra reads as unlocked.
            boolean lock = intent.getBooleanExtra("conference_lock", false);
            handleLockStatusChanged(lock);
        } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.MUTE_CHANGED")) {
            ConferenceParticipant participant = (ConferenceParticipant) intent.getParcelableExtra("conference_participant");
            // The participant object from the agent replaces the stored one, so the new mute state
            // is kept before listeners are told.
            updateConferenceParticipant(intent.getStringExtra("conference_extension"), participant, ConferenceEventType.EXISTING_PARTICIPANT);
            // notify who listens
            announceMuteStateChange(intent);
        } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ALIAS_CHANGED")) {
            // The agent names the participant by display name; only the first one with that name
            // is announced, no alias is stored locally, and an empty original name is ignored.
            String orig = intent.getStringExtra("conference_original_name");
            if (orig != null && orig.length() > 0) {
                // announce the alias for the first participant with the original name
                for (ConferenceParticipant p : mParticipants.values()) {
                    if (orig.equals(p.getDisplayName())) {
                        announceAliasChanged(p.getParticipantHandle(), intent.getStringExtra("conference_alias"), ConferenceActionSource.NetworkAliasUpdate);
                        return;
                    }
                }
            }
        } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ENTERED_CONFERENCE")) {
            onEnteredConference(intent);
        } else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LEFT_CONFERENCE")) {
            onLeftConference(intent);
        }
    }

    /**
     * Opens the query transaction and takes a fresh client handle from the app, so answers to
     * older requests are ignored. If the request cannot be sent, the transaction is closed at once
     * and a retry is scheduled; otherwise it stays open until the list result handler runs.
     */
    private void queryConferenceParticipants() {
        Log.d("ScsCommander", "queryConferenceParticipants");
        onStartQuery();
        ScsAgentService.LocalBinder agent = mApp.getScsAgent();
        mListParticipantsHandle = mApp.getNextHandle();

        if (null != agent) {

            ScsResult result = agent.listConferenceParticipants(mResultListener, mListParticipantsHandle);
            if (result != ScsResult.SCS_OK) {
                Log.e("ScsCommander", "queryConferenceParticipants failed " + result);
                onEndQuery(); // no change can be done here by us
                scheduleQuery();
            }
        } else {
            Log.d("ScsCommander", "queryConferenceParticipants agent is null");
            onEndQuery(); // no change can be done here by us
            scheduleQuery();
        }
    }

    /**
     * Stores the state and always broadcasts it, even when it is unchanged.
     */
    private synchronized void handleLockStatusChanged(boolean locked) {
        Log.d("ScsCommander", "handleLockStatusChanged from " + mIsLocked + " to " + locked);
        mIsLocked = locked;
        announceLockStateChange(mIsLocked);
    }

    /**
     * A null participant becomes a null handle with NOT_SPEAKING, which only affects the last
     * speaker.
     */
    private synchronized void handleNewActiveSpeakerChange(ConferenceParticipant conferenceParticipant) {
        // changeActiveSpeaker() with request for starting/continuing active speaker
        changeActiveSpeaker((conferenceParticipant == null ? null : conferenceParticipant.getParticipantHandle()),
            (conferenceParticipant == null ? ScsSpeakerState.NOT_SPEAKING : conferenceParticipant.getSpeakerState()));
    }

    /**
     * Only called from the synchronized handleNewActiveSpeakerChange. Example: last speaker A,
     * event B IS_SPEAKING, so B is set and announced, B becomes last speaker, and A is set
     * NOT_SPEAKING and announced. A later event with no participant and NOT_SPEAKING sets B to
     * WAS_SPEAKING. If neither handle is in the map, nothing happens.
     */
    private void changeActiveSpeaker(String newParticipant, ScsSpeakerState state) {

        // Both lookups go through mParticipants, so a handle that has already left counts as null.
        ConferenceParticipant oldP = (this.mLastSpeakerHandle != null ? mParticipants.get(this.mLastSpeakerHandle) : null);
        ConferenceParticipant newP = (newParticipant != null ? mParticipants.get(newParticipant) : null);

        // state changes which are valid but we can ignore them (handled here to unify how we manimpulate the data)
        if (oldP != null && (newP == null || newP.equals(oldP))) {
            // if we get notification that someone stopped speaking - it means that old party in non speaking state now
            if (state == ScsSpeakerState.NOT_SPEAKING) {
                oldP.setSpeakerState(ScsSpeakerState.WAS_SPEAKING);
            } else {
                // pass the data to old participant
                oldP.setSpeakerState(state);
            }
            // announce change to observers
            announceTalkerChanged(oldP);
        } else if (newP != null) {
            // no previous speaker and somebody now is speaking OR last speaker and new speaker differ
            newP.setSpeakerState(state);
            announceTalkerChanged(newP);

            // previous speaker state was changed - notify observers about that
            if (state.equals(ScsSpeakerState.IS_SPEAKING)) {
                mLastSpeakerHandle = newP.getParticipantHandle();
                if (oldP != null) {
                    oldP.setSpeakerState(ScsSpeakerState.NOT_SPEAKING);
                    // announce change to observers
                    announceTalkerChanged(oldP);
                }
            }
        }
    }

    /**
     * Entered events are applied at once even before the first query is done, unlike leave events,
     * and they get the "entered" ticker.
     */
    private synchronized void onEnteredConference(Intent intent) {
        Log.d("ScsCommander", "onEnteredConference");
        ConferenceParticipant conferenceParticipant = (ConferenceParticipant) intent.getParcelableExtra("conference_participant");
        // Update participant list
        String extension = intent.getStringExtra("conference_extension");

        if (conferenceParticipant != null) {
            updateConferenceParticipant(extension, conferenceParticipant,ConferenceEventType.NEW_PARTICIPANT);
        } else {
            Log.e("ScsCommander", "onEnteredConference no participant found in intent");
        }
    }

    /**
     * An intent without a participant is only logged.
     */
    private synchronized void onLeftConference(Intent intent) {
        Log.d("ScsCommander", "onLeftConference");
        ConferenceParticipant conferenceParticipant = (ConferenceParticipant) intent.getParcelableExtra("conference_participant");
        String extension = intent.getStringExtra("conference_extension");
        if (conferenceParticipant != null) {
            removeConferenceParticipant(extension, conferenceParticipant);
        } else {
            Log.e("ScsCommander", "onLeftConference no participant found in intent");
        }
    }

    /**
     * Before the first list is processed the leave is parked and the handle leaves the group set
     * without being counted. After that, only handles in the map are removed. A disconnect-all
     * member is removed silently and counted as a success, and when the map becomes empty the
     * conference is reported as ended. Example: a group of 3 with 2 leave events and 1 failed
     * result gives success 2, failed 1 and the partial summary "2 of 3".
     */
    private synchronized void removeConferenceParticipant(String extension, ConferenceParticipant participant) {
        String participantHandle = participant.getParticipantHandle();
        Log.d("ScsCommander", "removeConferenceParticipant " + participantHandle);

        if (!mInitialQueryIsDone) {
            // keep the removal until the initial query result is processed
            Log.d("ScsCommander", "removeConferenceParticipant save untill query is done");
            mToBeRemoved.put(participantHandle, participant);

            // A parked group member is dropped without changing either counter.
            mParticipantsBeingDisconnectedForDisconnectAll.remove(participantHandle);

            return;
        }

        if (mParticipants.containsKey(participantHandle)) {
            // remove from the disconnect all list, if there
            if (mParticipantsBeingDisconnectedForDisconnectAll.remove(participantHandle)) {
                // no ticker and no notification for a participant removed by disconnect all
                mParticipants.silentRemove(participantHandle);

                mSuccessfulGroupDisconnectCount++;
                if (mParticipantsBeingDisconnectedForDisconnectAll.isEmpty()) {
                    notifyDisconnectAllConferenceParticipants();
                }
            }
            else {

                mParticipants.remove(participantHandle,
                    generateNotificationTicker(participant, ConferenceEventType.LEAVING_PARTICIPANT),
                    ScsNotificationManagerIf.ScsNotifyType.NOTIFY_CONF_LEAVE);
            }

            // send regardless of showing the toast
            announceParticipantRemoved(extension, participant);
            // The last participant left, so lock and group state are reset, the end is broadcast
            // with the current peak and start, and both are cleared for the next conference.
            if (mParticipants.size() == 0) {
                mParticipantsBeingDisconnectedForDisconnectAll.clear();
                handleLockStatusChanged(false);

                // notify conference ended
                announceConferenceEnd(mStartTime, mMaxParticipants);
                mMaxParticipants = 0;
                mStartTime = null;
            }
        }
    }

    /**
     * Allows a new first query and starts it at once; the joining flag is cleared so a new join
     * can be requested.
     */
    private void onOperational() {
        Log.d("ScsCommander", "onOperational");
        // Start query
        mInitialQueryIsDone = false;
        queryConferenceParticipants();
        mIsJoingingConf = false;
    }

    /**
     * The event type picks the entry, present or exit text, each formatted with the name from
     * getParticipantName; the default branch uses the entry text and logs the type.
     */
    private String generateNotificationTicker(ConferenceParticipant conferenceParticipant, ConferenceEventType type) {

        Log.d("ScsCommander", "generateNotificationTicker " + conferenceParticipant.getParticipantHandle());

        String ticker;
        String cpName = getParticipantName(conferenceParticipant);

        Resources resources = mApp.getResources();

        switch (type) {
            case NEW_PARTICIPANT:
                ticker = resources.getString(R.string.conf_participant_entry, cpName);
                break;
            case EXISTING_PARTICIPANT:
                ticker = resources.getString(R.string.conf_participant_present, cpName);
                break;
            case LEAVING_PARTICIPANT:
                ticker = resources.getString(R.string.conf_participant_exit, cpName);
                break;
            default:
                ticker = resources.getString(R.string.conf_participant_entry, cpName);
                Log.e("ScsCommander", "Unhandled ConferenceEventType: " + type);
        }

        return ticker;
    }

    /**
     * Check if there are participants in mParticipants that should be removed - clean it
     */
    private synchronized void cleanUpConferenceData() {
        // Drops all conference state without sending a conference-ended broadcast;
        // mInitialQueryIsDone is left for the caller to set. Used on a not-found list result and
        // on XMPP reconnect or disconnect.
        Log.d("ScsCommander", "cleanUpConferenceData");
        // Stops any armed retry so an old query cannot refill the cleared map.
        cancelQuery(); // stop new queries
        mIsJoingingConf = false;
        mParticipantsBeingDisconnectedForDisconnectAll.clear();
        mParticipants.clear();
        mToBeRemoved.clear();
        if (mParticipants.size() == 0) {
            // The lock is reported as released so screens show the bridge unlocked.
            handleLockStatusChanged(false); // we reached end so we are not locked now
            // clean init variables
            mStartTime = null;
            mMaxParticipants = 0;
        }
    }

    /**
     * Terminate
     */
    synchronized void terminate() {
        // Does nothing unless initialized. It stops the retry timer, unregisters the receiver,
        // stops the result listener and clears the lists, but keeps peak and start time.
        Log.d("ScsCommander", "terminate " + mInitialized);
        if (!mInitialized)
            return;
        mInitialized = false;

        // before unregister we clean up
        mIsLocked = false;
        mIsJoingingConf = false;
        cancelQuery(); // stop new queries
        disarmTimer(); // make sure that timer will not go off while we terminate

        // Before terminate unregister Broadcast receiver
        mApp.getApplicationContext().unregisterReceiver(mReceiver);

        // Paired with start in initialize; answers that arrive afterwards are also ignored through
        // mInitialized in the list handler.
        mResultListener.stop(mApp);
        mParticipantsBeingDisconnectedForDisconnectAll.clear();
        mParticipants.clear();

        mToBeRemoved.clear();
    }

    /**
     * Unlock
     */
    public ScsResult unlockConferenceBridge(int handle, ConferenceActionSource source) {
        // Failures the agent reports at once, and a missing binder reported as
        // SCS_XMPP_NOT_CONNECTED, are broadcast here with the same user action the callback would
        // send, so listeners get an outcome even when the request never reaches the agent; lock,
        // mute-all and unmute-all follow this pattern.
        Log.d("ScsCommander", "unlockConferenceBridge");
        ScsAgentService.LocalBinder agent = mApp.getScsAgent();

        if (null != agent) {
            ScsResult result = agent.unlockConferenceBridge(mResultListener, handle, source);
            if (result != ScsResult.SCS_OK) {
                Log.e("ScsCommander", "unlockConferenceBridge failed " + result);
                announceLockUnlockUserAction(UNLOCK_CONFERENCE_USER_ACTION, source, result);
                return result;
            } else {
                return ScsResult.SCS_OK;
            }
        } else {
            Log.d("ScsCommander", "unlockConferenceBridge agent is null");
            announceLockUnlockUserAction(UNLOCK_CONFERENCE_USER_ACTION, source, ScsResult.SCS_XMPP_NOT_CONNECTED);
            return ScsResult.SCS_XMPP_NOT_CONNECTED;
        }
    }

    /**
     * Lock
     */
    public ScsResult lockConferenceBridge(int handle, ConferenceActionSource source) {
        // The lock request; a failed result also makes the callback show the lock failure message.
        Log.d("ScsCommander", "lockConferenceBridge");
        ScsAgentService.LocalBinder agent = mApp.getScsAgent();

        if (null != agent) {
            ScsResult result = agent.lockConferenceBridge(mResultListener, handle, source);
            if (result != ScsResult.SCS_OK) {
                Log.e("ScsCommander", "lockConferenceBridge failed " + result);
                announceLockUnlockUserAction(LOCK_CONFERENCE_USER_ACTION, source, result);
                return result;
            } else {
                return ScsResult.SCS_OK;
            }
        } else {
            Log.d("ScsCommander", "lockConferenceBridge agent is null");
            announceLockUnlockUserAction(LOCK_CONFERENCE_USER_ACTION, source, ScsResult.SCS_XMPP_NOT_CONNECTED);
            return ScsResult.SCS_XMPP_NOT_CONNECTED;
        }
    }

    /**
     * Mute All
     */
    public ScsResult muteAllConferenceParticipants(int handle, ConferenceActionSource source) {
        // Mutes every participant through one agent request; the result arrives in
        // onMuteAllConferenceParticipantsResult.
        Log.d("ScsCommander", "muteAllConferenceParticipants");
        ScsAgentService.LocalBinder agent = mApp.getScsAgent();

        if (null != agent) {
            ScsResult result = agent.muteAllConferenceParticipants(mResultListener, handle, source);
            if (result != ScsResult.SCS_OK) {
                Log.e("ScsCommander", "muteAllConferenceParticipants failed " + result);
                announceMuteUnmuteUserAction(MUTE_ALL_CONFERENCE_USER_ACTION, source, result);
                return result;
            } else {
                return ScsResult.SCS_OK;
            }
        } else {
            Log.d("ScsCommander", "muteAllConferenceParticipants agent is null");
            announceMuteUnmuteUserAction(MUTE_ALL_CONFERENCE_USER_ACTION, source, ScsResult.SCS_XMPP_NOT_CONNECTED);
            return ScsResult.SCS_XMPP_NOT_CONNECTED;
        }
    }

    /**
     * Unmutes every participant through one agent request, with the same failure and binder
     * handling as mute-all.
     */
    public ScsResult unmuteAllConferenceParticipants(int handle, ConferenceActionSource source) {
        Log.d("ScsCommander", "unmuteAllConferenceParticipants");
        ScsAgentService.LocalBinder agent = mApp.getScsAgent();

        if (null != agent) {
            ScsResult result = agent.unmuteAllConferenceParticipants(mResultListener, handle, source);
            if (result != ScsResult.SCS_OK) {
                Log.e("ScsCommander", "unmuteAllConferenceParticipants failed " + result);
                announceMuteUnmuteUserAction(UNMUTE_ALL_CONFERENCE_USER_ACTION, source, result);
                return result;
            } else {
                return ScsResult.SCS_OK;
            }
        } else {
            Log.d("ScsCommander", "unmuteAllConferenceParticipants agent is null");
            announceMuteUnmuteUserAction(UNMUTE_ALL_CONFERENCE_USER_ACTION, source, ScsResult.SCS_XMPP_NOT_CONNECTED);
            return ScsResult.SCS_XMPP_NOT_CONNECTED;
        }
    }


    /**
     * Sends one invite with a counter and count chosen by the caller. A failure the agent reports
     * at once shows a message naming the uri and is broadcast; the agent's result is returned
     * either way.
     */
    public ScsResult inviteToConferenceBridge(final String uri,
                                            final boolean escape,
                                            ScsResultListener resultListener,
                                            final int handle,
                                            final ConferenceActionSource source,
                                            final int participantCounter,
                                            final int participantCount) {

        HashSet<String> participants = new HashSet<String>();
        participants.add(uri);

        ScsAgentService.LocalBinder agent = mApp.getScsAgent();
        if (null != agent) {
            ScsResult result = agent.inviteToConferenceBridge(uri, escape, mResultListener, handle, source, participantCounter, participantCount);
            if (result != ScsResult.SCS_OK) {
                Log.e("inviteToConferenceBridge failed to invite user " + uri + " rc: " + result);
                String msg = mApp.getString(R.string.conf_invite_conference_fail, uri);
                ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(msg, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
                announceInviteUserAction(source, result, participantCounter, participantCount);
            }
            return result;
        } else {
            Log.d("ScsCommander","inviteToConferenceBridge agent is null");
            announceInviteUserAction(source, ScsResult.SCS_XMPP_NOT_CONNECTED, participantCounter, participantCount);
            return ScsResult.SCS_XMPP_NOT_CONNECTED;
        }
    }

    /**
     * Sends one invite per uri in the set's iteration order, numbering them from 1, and stops at
     * the first failure reported at once. Example: with 3 invitees and the second refused, counter
     * 2 of 3 is broadcast, the third is not sent and that result is returned. An empty set returns
     * SCS_OK without calls; a missing binder broadcasts count of count.
     */
    public ScsResult inviteToConferenceBridge(final Set<String> invitees,
                                              final boolean escape,
                                              ScsResultListener resultListener,
                                              final int handle,
                                              final ConferenceActionSource source)
    {
        Log.d("ScsCommander", "inviteToConferenceBridge");
        ScsAgentService.LocalBinder agent = mApp.getScsAgent();
        final int participantCount = invitees.size();
        if (null != agent) {
            int participantCounter = 1;
            for (String uri : invitees) {
                // The post-increment gives each invite its 1-based position, which is why the
                // failure path uses participantCounter - 1.
                ScsResult result = agent.inviteToConferenceBridge(uri, escape, mResultListener, handle, source, participantCounter++, participantCount);

                if (result != ScsResult.SCS_OK) {
                    Log.e("inviteToConferenceBridge failed to invite user " + uri + " rc: "+ result );
                    String msg = mApp.getString(R.string.conf_invite_conference_fail, uri);
                    ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(msg, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
                    announceInviteUserAction(source, result, participantCounter - 1, participantCount);
                    return result;
                }
            }
        } else {
            Log.d("ScsCommander", "inviteToConferenceBridge agent is null");
            announceInviteUserAction(source, ScsResult.SCS_XMPP_NOT_CONNECTED, participantCount, participantCount);
            return ScsResult.SCS_XMPP_NOT_CONNECTED;
        }

        return ScsResult.SCS_OK;
    }

   /**
    * Gathers every identifier that may mean the local user: the bare JID, the name-or-number call
    * facility value, and the four vCard phone fields. Phone values are reduced to digits, '#', '*'
    * and '+', for example "+12 (34) 5-6" becomes "+123456", and are passed through the dial plan
    * when transform is set and a plan manager exists. Values from the agent are added as returned.
    */
   private List<String> getOurOwnNumbers(boolean transform) {
    	
    	// since dial number can come from different sources - gather all numbers
    	List<String> ourNumbers = new ArrayList<String>();
        ScsDialPlanManager dpm = ScsCommander.getInstance().getDialPlanManager();
    	SelfVcardManager vcardman = ScsCommander.getInstance().getSelfVcardManager();
    	ScsAgentService.LocalBinder agentBinder = ScsCommander.getInstance().getScsAgent();
    	// SCS-AGENT calls
    	// simply use our own jid for it
    	if(agentBinder != null) {
    		String agentJid = agentBinder.getOurBareJid();
    		ourNumbers.add(agentJid);

            ScsCallFacility scsFacility = agentBinder.getCallFacility();
            if(scsFacility != null)
            {
                if((scsFacility.getCallFacility() == ScsCallFacility.Facility.name_or_number) )
                {
                    String nameOrNumber = scsFacility.getNameOrNumber();
                    ourNumbers.add(nameOrNumber);
                }
            }
    	}

    	if(vcardman != null)
    	{
    		UserVCard vcard = vcardman.getOwnVcard();
    		if(vcard != null)
    		{
    			String ourCell = vcard.getPhoneHomeCell();
    			if(ourCell != null)
    			{
    				// we want only number in string - no formating charatcters, except + # and *
    				ourCell = ourCell.replaceAll("[^0-9#*+]", "");
    				if(transform && dpm != null) ourCell = dpm.transform(ourCell);
    				ourNumbers.add(ourCell);
    			}
                String homeVoice = vcard.getPhoneHomeVoice();
                if (homeVoice != null)
                {
                    // we want only number in string - no formating charatcters, except + # and *
                    homeVoice = homeVoice.replaceAll("[^0-9#*+]", "");
                    if(transform && dpm != null) homeVoice = dpm.transform(homeVoice);
                    ourNumbers.add(homeVoice);
                }

                String workVoice = vcard.getPhoneWorkVoice();
                if (workVoice != null)
                {
                    // we want only number in string - no formating charatcters, except + # and *
                    workVoice = workVoice.replaceAll("[^0-9#*+]", "");
                    if(transform && dpm != null) workVoice = dpm.transform(workVoice);
                    ourNumbers.add(workVoice);
                }

                String workCell = vcard.getPhoneWorkCell();
                if (workCell != null)
                {
                    // we want only number in string - no formating charatcters, except + # and *
                    workCell = workCell.replaceAll("[^0-9#*+]", "");
                    if(transform && dpm != null) workCell = dpm.transform(workCell);
                    ourNumbers.add(workCell);
                }
    		}
    	}
    	return ourNumbers;

    }
   
    /**
     * Joins with the default call path, since neither a facility nor a number is given.
     */
    public ScsResult joinConferenceBridge(int handle, ConferenceActionSource source) {
    	return doCallConferenceBridge(handle,null,null, false, source);
    }

    /**
     * Calls the bridge with a number; an empty or null number falls back to the default call path.
     */
    public ScsResult callConferenceBridge(int handle,String number, final boolean escape, ConferenceActionSource source) {
    	return doCallConferenceBridge(handle,null,number, escape, source);
    }

    /**
     * Joins through the given call facility, which takes priority over any number.
     */
    public ScsResult joinConferenceBridge(int handle,ScsCallFacility facility, ConferenceActionSource source) {
    	return doCallConferenceBridge(handle,facility,null, false,source);
    }
    
    /**
     * A facility wins over a non-empty number, which wins over the default call. While a join is
     * in progress (mIsJoingingConf), more calls send nothing and still return SCS_OK. Example: two
     * quick taps make one call, and the second returns OK silently. A failure reported at once is
     * broadcast and returned without setting the flag.
     */
    private ScsResult doCallConferenceBridge(int handle,ScsCallFacility facility, String number, boolean escape,ConferenceActionSource source) {
        Log.d("ScsCommander", "callConferenceBridge " + source.name());
        ScsAgentService.LocalBinder agent = mApp.getScsAgent();

        if (null != agent) {
            ScsResult result = null;
            // Checking and setting the flag under the instance lock makes sure two threads cannot
            // both send a call request.
            synchronized (this) {
                if (!mIsJoingingConf) {
                	if(facility != null) {
                		result = agent.callConferenceBridge(facility,mResultListener, handle, source);
                	}
                	else if(number != null && number.length() > 0) {
                		result = agent.callConferenceBridge(number, escape, mResultListener, handle, source);
                	}
                	else {
                		result = agent.callConferenceBridge(mResultListener, handle, source);
                	}

                    if (result != ScsResult.SCS_OK) {
                        Log.e("ScsCommander", "callConferenceBridge failed " + result);
                        announceCallConfUserAction(source, result);
                        return result;
                    } else {
                        mIsJoingingConf = true;
                    }
                }
            }
            return ScsResult.SCS_OK;
        } else {
            Log.d("ScsCommander", "callConferenceBridge agent is null");
            announceCallConfUserAction(source, ScsResult.SCS_XMPP_NOT_CONNECTED);
            return ScsResult.SCS_XMPP_NOT_CONNECTED;
        }

    }

    /**
     * Same as callConferenceBridge, but adds the generic failure toast, except for
     * CALL_FACILITY_NOT_SET, which is not treated as an error.
     */
    private ScsResult callConferenceBridgeWithFeedback(int handle,String number, final boolean escape, ConferenceActionSource source) {
        ScsResult rv = callConferenceBridge(handle, number, escape, source);
        if (rv != ScsResult.SCS_OK) {

            if(ScsResult.SCS_CALL_FACILITY_NOT_SET == rv) {

                // this is not an error and we do not want to provide the user a feedback
            }
            else {
                // generic message
                ScsCommander.getInstance().getScsUserFeedbackRenderer().provideUserFeedback(mApp.getResources().getString(R.string.operation_failed), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
            }
        }

        return rv;
    }

    /**
     * Sends a single disconnect numbered 1 of 1. It is not added to the group set, so a failed
     * answer takes the generic failure branch in the result handler.
     */
    public ScsResult disconnectConferenceParticipant(String uri, int handle, ConferenceActionSource source) {
        Log.d("ScsCommander", "disconnectConferenceParticipant " + uri);
        ScsAgentService.LocalBinder agent = mApp.getScsAgent();

        if (null != agent) {
            ScsResult result = agent.disconnectConferenceParticipant(uri, mResultListener, handle, source, 1, 1);
            if (result != ScsResult.SCS_OK) {
                Log.e("ScsCommander", "disconnectConferenceParticipant failed " + result);
                announceDisconnectParticpiantUserAction(source, result, 1, 1);
                return result;
            } else {
                return ScsResult.SCS_OK;
            }
        } else {
            Log.d("ScsCommander", "disconnectConferenceParticipant agent is null");
            announceDisconnectParticpiantUserAction(source, ScsResult.SCS_XMPP_NOT_CONNECTED, 1, 1);
            return ScsResult.SCS_XMPP_NOT_CONNECTED;
        }
    }

    /**
     * Sends a disconnect for each current participant. Each accepted handle joins the group set,
     * and each failure reported at once is broadcast and counted. Returns SCS_OK when at least one
     * was accepted, otherwise SCS_INTERNAL_ERROR, which also covers an empty conference. Example:
     * 4 participants, 1 refused at once, later 2 leaves and 1 failed answer give success 2, failed
     * 2 and the summary "2 of 4".
     */
    public ScsResult disconnectAllConferenceParticipants(final int handle, final ConferenceActionSource source) {
        Log.d("ScsCommander", "disconnectAllConferenceParticipants");
        ScsAgentService.LocalBinder agent = mApp.getScsAgent();
        final Collection<ConferenceParticipant> participants = getParticipants();
        // Counters and the set are reset before any request, so answers from an earlier batch are
        // not counted in this one.
        mSuccessfulGroupDisconnectCount = 0;
        mFailedGroupDisconnectCount = 0;
        mParticipantsBeingDisconnectedForDisconnectAll.clear();
        final int participantCount = participants.size();

        if (null != agent) {
            int participantCounter = 1;
            for (ConferenceParticipant participant : participants) {
                String uri = participant.getParticipantHandle();
                ScsResult result = agent.disconnectConferenceParticipant(uri, mResultListener, handle, source, participantCounter++, participantCount);

                if (result != ScsResult.SCS_OK)
                {
                    // announce the error right away for each failed member disconnect
                    announceDisconnectParticpiantUserAction(source, result, participantCounter - 1, participantCount);
                    mFailedGroupDisconnectCount++;

                } else {
                    // the successful disconnects are counted when the participant's leave event is received
                    mParticipantsBeingDisconnectedForDisconnectAll.add(participant.getParticipantHandle());
                }
            }
            // The summary toast comes later, from the answer or leave event that empties the set,
            // so it only appears if at least one request was accepted.
            return mParticipantsBeingDisconnectedForDisconnectAll.size() > 0 ? ScsResult.SCS_OK : ScsResult.SCS_INTERNAL_ERROR;
        } else {
            Log.d("ScsCommander", "disconnectAllConferenceParticipant agent is null");
            announceDisconnectParticpiantUserAction(source, ScsResult.SCS_XMPP_NOT_CONNECTED, participantCount, participantCount);
            return ScsResult.SCS_XMPP_NOT_CONNECTED;
        }
    }

    /**
     * With no failures it shows the full-success text; otherwise it shows successes out of
     * successes plus failures.
     */
    private void notifyDisconnectAllConferenceParticipants() {
        if (mFailedGroupDisconnectCount == 0) {
            // Display OR Toaster
            mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(
                    ScsCommander.getInstance().getResources().getString(R.string.conf_disconnect_all),
                    ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
        } else
        {
            mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(
                    ScsCommander.getInstance().getResources().getString(R.string.conf_disconnect_all_partially, mSuccessfulGroupDisconnectCount, mSuccessfulGroupDisconnectCount+mFailedGroupDisconnectCount),
                    ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
        }
    }

    /**
     * Unmutes one participant by uri; failures reported at once and a missing binder are broadcast
     * as UNMUTE user actions.
     */
    public ScsResult unmuteConferenceParticipant(String uri, int handle, ConferenceActionSource source) {
        Log.d("ScsCommander", "unmuteConferenceParticipant " + uri);
        ScsAgentService.LocalBinder agent = mApp.getScsAgent();

        if (null != agent) {
            ScsResult result = agent.unmuteConferenceParticipant(uri, mResultListener, handle, source);
            if (result != ScsResult.SCS_OK) {
                Log.e("ScsCommander", "unmuteConferenceParticipant failed " + result);
                announceMuteUnmuteUserAction(UNMUTE_CONFERENCE_USER_ACTION, source, result);
                return result;
            } else {
                return ScsResult.SCS_OK;
            }
        } else {
            Log.d("ScsCommander", "unmuteConferenceParticipant agent is null");
            announceMuteUnmuteUserAction(UNMUTE_CONFERENCE_USER_ACTION, source, ScsResult.SCS_XMPP_NOT_CONNECTED);
            return ScsResult.SCS_XMPP_NOT_CONNECTED;
        }
    }

    /**
     * Mutes one participant by uri, with the same failure and binder handling as unmute.
     */
    public ScsResult muteConferenceParticipant(String uri, int handle, ConferenceActionSource source) {
        Log.d("ScsCommander", "muteConferenceParticipant " + uri);
        ScsAgentService.LocalBinder agent = mApp.getScsAgent();

        if (null != agent) {
            ScsResult result = agent.muteConferenceParticipant(uri, mResultListener, handle, source);
            if (result != ScsResult.SCS_OK) {
                Log.e("ScsCommander", "muteConferenceParticipant failed " + result);
                announceMuteUnmuteUserAction(MUTE_CONFERENCE_USER_ACTION, source, result);
                return result;
            } else {
                return ScsResult.SCS_OK;
            }
        } else {
            Log.d("ScsCommander", "muteConferenceParticipant agent is null");
            announceMuteUnmuteUserAction(MUTE_CONFERENCE_USER_ACTION, source, ScsResult.SCS_XMPP_NOT_CONNECTED);
            return ScsResult.SCS_XMPP_NOT_CONNECTED;
        }
    }

    /**
     * Changes only the local participant object; a null or empty alias clears it. The change is
     * broadcast with the source SetAlias, and SCS_NOT_FOUND is returned for an unknown handle.
     */
    public ScsResult setParticipantAlias(String user, String alias) {
        ConferenceParticipant element = mParticipants.get(user);
        if (element != null) {
            if (alias == null || alias.length() == 0) {
                element.clearAlias();
            } else {
                element.setAlias(alias);
            }
            announceAliasChanged(user, alias, ConferenceActionSource.SetAlias);
            return ScsResult.SCS_OK;
        }
        return ScsResult.SCS_NOT_FOUND;

    }

    /**
     * Clears the alias and broadcasts an empty alias with the source ClearAlias; an unknown handle
     * gives SCS_NOT_FOUND.
     */
    public ScsResult clearParticipantAlias(String user) {
        ConferenceParticipant element = mParticipants.get(user);
        if (element != null) {
            element.clearAlias();
            announceAliasChanged(user, "", ConferenceActionSource.ClearAlias);
            return ScsResult.SCS_OK;
        }
        return ScsResult.SCS_NOT_FOUND;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // APPLICATION STATE NOTIFICATIONS

    @Override
    public String getComponentName() {
        // Also used as the name of mParticipants, which is created during field initialization.
        return ConferenceManager.class.getSimpleName();
    }

    @Override
    public void onApplicationStarted(ScsCommander theApp) {
        // Start and restart both call initialize, which does nothing if it has already run.
        initialize();
    }

    /**
     * Network, media and binder events are ignored; querying is driven by onAppOperational and the
     * XMPP callbacks.
     */
    @Override
    public void onNetworkConnected(ScsCommander theApp) {
        // do nothing
    }

    @Override
    public void onNetworkDisconnected(ScsCommander theApp) {
        // do nothing
    }

    @Override
    public void onMediaMounted(ScsCommander theApp) {
        // do nothing
    }

    @Override
    public void onMediaUnMounted(ScsCommander theApp) {
        // do nothing
    }

    @Override
    public void onScsAgentServiceBound(ScsCommander theApp, ScsAgentService.LocalBinder binder) {
        // do nothing
    }

    @Override
    public void onScsAgentServiceUnbound(ScsCommander theApp) {
        // do nothing
    }

    @Override
    public void onUserImInfoObtained(ScsCommander theApp, ScsUserImInfo imInfo) {
        // do nothing
    }

    @Override
    public void onXmppConnected(ScsCommander theApp, XmppConnection xmppConnection, boolean newlyCreated) {

        // Only a reused connection clears the conference state, which may be stale; a newly
        // created connection leaves the state to the query started by onAppOperational.
        if (!newlyCreated)
            cleanUpConferenceData();
    }

    @Override
    public void onAppOperational(ScsCommander theApp, ServerInformation aServerInfo) {
        // Each time the app becomes operational the participant query starts again from scratch.
        onOperational();
    }


    /**
     * Marks the first query as done before cleanup, so an answer still in flight is ignored and no
     * retry is scheduled.
     */
    @Override
    public synchronized void onXmppDisconnected(ScsCommander theApp) {

        // set initial query done to prevent schedule of future queries that will never happen anyway
        mInitialQueryIsDone = true;

        cleanUpConferenceData();
    }

    @Override
    public void onApplicationRestarted(ScsCommander theApp) {
        initialize();
    }

    @Override
    public void onApplicationShutdown(ScsCommander theApp, ScsCommander.AppShutdownOrigin origin) {
        // Shutdown always calls terminate, whatever its origin.
        terminate();
    }

    @Override
    public void onApplicationReconnect(ScsCommander theApp, ScsAgentService.LocalBinder scsAgent) {
        // do nothing
    }

    @Override
    public boolean onApplicationSettingsChanged(ScsCommander theApp) {
        return false;
    }

    /**
     * Chooses the ticker text for a participant notification: entered, present or left.
     */
    private enum ConferenceEventType {
        NEW_PARTICIPANT,
        EXISTING_PARTICIPANT,
        LEAVING_PARTICIPANT
    }

    /**
     * Tells listeners which user action or network event caused a broadcast; it is sent as the
     * "source" extra.
     */
    public enum ConferenceActionSource {
        ClearAlias,
        SetAlias,
        NetworkAliasUpdate,
        MainJoin,
        ConfOptionJoin,
        DictionaryInvite,
        DictionaryJoin,
        ConfScreenStartButton,
        ConfScreenUnlockButton,
        ConfScreenLockButton,
        DictionaryLock,
        DictionaryUnlock,
        DictionaryMute,
        DictionaryUnmute,
        DictionaryDisconnect,
        ConfScreenMuteAllButton,
        ConfScreenUnmuteAllButton,
        ConfScreenDiscButton,
        ConfScreenMuteButton,
        ConfScreenUnmuteButton,
        ConfScreenDiscAllButton,
        InviteMyself
    }

}
