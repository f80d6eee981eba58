/*
 * Shows one list that merges call-log entries and voicemail messages, sorted newest first. What
 * the list holds depends on a filter mode stored in shared preferences, and the mode is replaced
 * by one the server's capabilities allow. The whole list is rebuilt from the call-log and
 * voicemail managers on resume, on a filter change and on refresh-style broadcasts. Call-log add,
 * delete and modify broadcasts instead patch it in place, using a binary search with the same
 * newest-first comparator. Row buttons passed up from the adapter start calls, contact edits, IM,
 * e-mail, follow changes and voicemail actions. Voicemail playback and e-mail attachments download
 * files in the background, and the mbActivityStartPending flag, set before each deliberate launch
 * of another activity, decides in onPause whether missed calls are marked as seen.
 */
package com.jaltatia.ScsCommander.ui.EventHistoryScreen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatia.ScsCommander.CallLogsManager;
import com.jaltatia.ScsCommander.DirectoryManager.AsyncResultHandler;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCallContext;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsFollowManager;
import com.jaltatia.ScsCommander.ServerCapabilitiesManager.ServerCapabilitiesManager;
import com.jaltatia.ScsCommander.UniversalContactProvider.DialedNumberContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactDescriptor;
import com.jaltatia.ScsCommander.UniversalContactProvider.UniversalContactType;
import com.jaltatia.ScsCommander.VoicemailDownloader.VoicemailDownloadManager;
import com.jaltatia.ScsCommander.VoicemailManager.ScsVoicemailManager;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.CallLogEntry;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsVoicemailMessage;
import com.jaltatia.ScsCommander.services.ScsAgent.VoicemailFolder;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.ui.custom.multiselection.MultiSelectionListAdapter;
import com.jaltatia.ScsCommander.ui.custom.multiselection.SelectableEntry;
import com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManagerIf;
import com.jaltatia.ScsCommander.ui.topbar.ApplicationKillableTopBarContentProviderActivity;
import com.jaltatia.ScsCommander.ui.topbar.TopBar;
import com.jaltatia.ScsCommander.ui.utils.SmoothScrollUtility;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;
import com.jaltatia.ScsCommander.utils.BackgroundExternalVMMediaPlayerFromUrl;
import com.jaltatia.ScsCommander.utils.DialplanHelper;
import com.jaltatia.ScsCommander.utils.EmailHelper;
import com.jaltatia.ScsCommander.utils.EmailUtility;
import com.jaltatia.ScsCommander.utils.MediaPlaybackTracker;
import com.jaltatia.ScsCommander.utils.TemporaryFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Acts as the adapter's multi-selection listener, so row taps arrive in onEntryClicked. Acts as
 * the MediaPlaybackTracker, so the voicemail player can report prepare, completion and fetch
 * failure back to this screen.
 */
public class EventHistoryScreen
    extends ApplicationKillableTopBarContentProviderActivity
    implements MultiSelectionListAdapter.OnMultiSelectionListener, MediaPlaybackTracker
{
    private static ScsLog Log = new ScsLog(EventHistoryScreen.class);

    private static final String SCS_COMMANDER_TAG = "ScsCommander";

    /**
     * Preference key holding FilterMode.ordinal(). Reordering or inserting enum constants changes
     * which mode an already stored number restores.
     */
    private static final String CALL_LOG_FILTER_MODE_PREF = "clog_filter";

    /**
     * Request code passed to startActivityForResult by both contact buttons. onActivityResult
     * matches it to know that the contacts app may have changed names or photos shown in rows.
     */
    private static final int MODIFY_NATIVE_CONTACTS_REQUEST_CODE = 444;

    /**
     * Each mode pairs a label resource with the call-log type and the local voicemail category it
     * shows. A null side means that source contributes nothing, so the VM_* modes show no call
     * logs, and MISSED_ONLY, INCOMING_ONLY and OUTGOING_ONLY show no voicemail.
     */
    public static enum FilterMode
    {
        /**
         * ALL accepts every call-log type, and ALL_EXCEPT_DELETED accepts voicemail in any folder
         * except trash.
         */
        ALL_EVENTS(R.string.all_events,
                   CallLogEntry.CallLogEntryType.ALL,
                   LocalVoicemailEntryType.ALL_EXCEPT_DELETED),
        /**
         * Missed calls plus unheard inbox voicemail. addCallLogEntriesToList loads the unseen
         * missed calls for this mode, while broadcast filtering compares only against MISSED.
         */
        NEW_EVENTS(R.string.new_events,
                   CallLogEntry.CallLogEntryType.MISSED,
                   LocalVoicemailEntryType.UNHEARD_INBOX),
        MISSED_ONLY(R.string.missed,
                    CallLogEntry.CallLogEntryType.MISSED,
                    null),
        INCOMING_ONLY(R.string.incoming,
                      CallLogEntry.CallLogEntryType.INBOUND,
                      null),
        OUTGOING_ONLY(R.string.outgoing,
                      CallLogEntry.CallLogEntryType.OUTBOUND,
                      null),
        /**
         * Voicemail-only modes have a null call-log side, so call-log broadcasts are ignored and
         * the clear button is hidden.
         */
        VM_INBOX(R.string.voicemail_inbox,
                 null,
                 LocalVoicemailEntryType.INBOX),
        VM_SAVED(R.string.saved_voicemail,
                 null,
                 LocalVoicemailEntryType.SAVED),
        VM_DELETED(R.string.deleted_voicemail,
                 null,
                 LocalVoicemailEntryType.DELETED);

        private int mStringResource;
        private CallLogEntry.CallLogEntryType mCorrespondingCallLogEntryType;
        private LocalVoicemailEntryType mCorrespondingVoicemailEntryType;

        private FilterMode(int stringResource,
                           CallLogEntry.CallLogEntryType correspondingCallLogEntryType,
                           LocalVoicemailEntryType correspondingVoicemailEntryType)
        {
            mStringResource = stringResource;
            mCorrespondingCallLogEntryType = correspondingCallLogEntryType;
            mCorrespondingVoicemailEntryType = correspondingVoicemailEntryType;
        }

        public int getStringResource()
        {
            return mStringResource;
        }

        /**
         * Returns false when the mode has no call-log side, true for any type under ALL, and
         * otherwise needs an exact match. For example, MISSED_ONLY accepts MISSED but rejects
         * INBOUND. doesCallLogEventRequireProcessing uses it to filter broadcasts.
         */
        public boolean isCallLogEntryVisible(CallLogEntry.CallLogEntryType entryType)
        {
            if (mCorrespondingCallLogEntryType == null)
            {
                return false;
            }

            if (mCorrespondingCallLogEntryType == CallLogEntry.CallLogEntryType.ALL)
            {
                return true;
            }

            return entryType == mCorrespondingCallLogEntryType;
        }

        /**
         * Maps the mode's voicemail category to a folder test. Only UNHEARD_INBOX also reads the
         * message's read state, so an inbox message that is already read fails it. A category with
         * no branch is logged and treated as not visible.
         */
        public boolean isVoicemailVisible(VoicemailFolder.Type folderType, ScsVoicemailMessage vmMessage)
        {
            if (mCorrespondingVoicemailEntryType == null)
            {
                return false;
            }

            if (mCorrespondingVoicemailEntryType == LocalVoicemailEntryType.ALL_EXCEPT_DELETED)
            {
                return folderType != VoicemailFolder.Type.TRASH;
            }
            else
            if (mCorrespondingVoicemailEntryType == LocalVoicemailEntryType.UNHEARD_INBOX)
            {
                return (folderType == VoicemailFolder.Type.INBOX) && !vmMessage.isRead();
            }
            else
            if (mCorrespondingVoicemailEntryType == LocalVoicemailEntryType.INBOX)
            {
                return folderType == VoicemailFolder.Type.INBOX;
            }
            else
            if (mCorrespondingVoicemailEntryType == LocalVoicemailEntryType.SAVED)
            {
                return folderType == VoicemailFolder.Type.SAVED;
            }
            else
            if (mCorrespondingVoicemailEntryType == LocalVoicemailEntryType.DELETED)
            {
                return folderType == VoicemailFolder.Type.TRASH;
            }
            else
            {
                Log.e(SCS_COMMANDER_TAG, "isVoicemailVisible: unexepcted: "+mCorrespondingVoicemailEntryType +"; "+folderType+"; "+vmMessage);
            }

            return false;
        }

        /**
         * Null means this mode shows no voicemail. onReceiveBroadcastIntent uses that to skip
         * rebuilds on voicemail broadcasts.
         */
        public LocalVoicemailEntryType toVoicemailEntryType()
        {
            return mCorrespondingVoicemailEntryType;
        }

        /**
         * Null for voicemail-only modes. onClearButtonClicked treats null as nothing it can clear.
         */
        public CallLogEntry.CallLogEntryType toCallLogEntryType()
        {
            return mCorrespondingCallLogEntryType;
        }
    }

    /**
     * Voicemail categories a filter can pick. INBOX, SAVED and DELETED each name one folder, while
     * UNHEARD_INBOX narrows the inbox and ALL_EXCEPT_DELETED spans folders.
     */
    public static enum LocalVoicemailEntryType
    {
        INBOX,
        UNHEARD_INBOX,
        SAVED,
        DELETED,
        ALL_EXCEPT_DELETED;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts also arrive while the
     * screen is paused. Every matching intent is passed on to onReceiveBroadcastIntent.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            onReceiveBroadcastIntent(intent);
        }
    };

    private ScsCommander mApp;
    private Handler mHandler;
    /**
     * Set true in onResume and false in onPause, onStop and onDestroy. isInForeground reads it.
     */
    private boolean mIsInForeground;
    /**
     * Follows the adapter's selection-mode entered and left callbacks. isInSelectionMode does not
     * read it and returns false.
     */
    private boolean mbIsInSelectionMode;
    /**
     * Player for the voicemail being played. It is created in initiateVoicemailPlayback, then
     * released and nulled in finishVoicemailPlayback. startVoicemailPlayback reads its file URI.
     */
    private BackgroundExternalVMMediaPlayerFromUrl mMediaPlayer;
    private View mSpinningProgressBar;
    private TextView mFilterButton;
    private TextView mClearButton;
    private ListView mEventHistoryListView;
    private EventHistoryListViewAdapter mEventHistoryListViewAdapter;
    /**
     * Loaded from preferences by updateTopBannerUi before any list build. Every switch over it and
     * initializeFilterButtonLabel assume it is non-null.
     */
    private FilterMode mCurrentFilterMode;
    /**
     * Backing list shared with the adapter, kept newest-first by mCallLogEntrySorter. It is either
     * rebuilt as a whole or patched in place, and notifyDataSetChanged must follow each change so
     * the list view matches it.
     */
    private List<SelectableHistoryEventEntry> mEventHistoryList = new ArrayList<SelectableHistoryEventEntry>();
    /**
     * Attachment files downloaded for e-mail, keyed by absolute path. It is only touched under
     * this activity's lock, in onVoicemailDownloaded and onDestroy; the latter releases each file
     * from the download manager and the temporary file provider.
     */
    private HashMap<String, File>mFiles = new HashMap<String, File>();
    /**
     * Set in onDestroy under the activity lock; later downloads release their file at once.
     */
    private boolean mbDestroyed = false;

    /**
     * Sorts by descending event date, so index 0 holds the newest entry. Entries with equal dates
     * compare as 0. The binarySearch in addCallLogEntryToList is only correct because the list is
     * sorted with this same comparator.
     */
    private Comparator<SelectableHistoryEventEntry> mCallLogEntrySorter = 
            new Comparator<SelectableHistoryEventEntry>() 
            {
                @Override
                public int compare(SelectableHistoryEventEntry lhs,
                                   SelectableHistoryEventEntry rhs) 
                {
                    // We reverse since the most recent entry is the greatest
                    return -lhs.getEventDate().compareTo(rhs.getEventDate());
                }
            };

    /**
     * Receives the asynchronous makeCall results from both callContact and callNumber. It is
     * started in onCreate and stopped in onDestroy, so calls placed outside that span get no
     * feedback here.
     */
    private ScsResultListener mResultListener = new ScsResultListener(this.toString())
    {
        public void onMakeCallResult(ScsResult result, String nativeRC, int callHandle)
        {
            Log.d(SCS_COMMANDER_TAG, "onMakeCallResult("+callHandle+"):"+result+"; nl resp="+nativeRC);
            switch (result)
            {
                case SCS_CALL_FACILITY_NOT_SET:
                    // No feedback for a facility-not-set result
                    break;

                default:
                    // Generic failure feedback is shown only when the call failed and nativeRC is
                    // null or empty. Every other case, including success, passes nativeRC to the
                    // feedback renderer.
                    if ((result != ScsResult.SCS_OK) &&
                        ((nativeRC == null) || (nativeRC.length() == 0)))
                    {
                        // No native response available - show generic failure feedback
                        UiUtils.showOperationFailedFeedback();
                    }
                    else
                    {
                        // Show native response as feedback
                        mApp.getScsUserFeedbackRenderer().provideUserFeedback(nativeRC, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
                    }
                    break;
            }
        }
    };

    /**
     * Non-null from initiateVoicemailPlayback until completion, fetch failure or
     * finishVoicemailPlayback. isVoicemailPlaying uses non-null to mean playback is active.
     */
    private PlayingVoicemailMessageData mCurrentlyPlayingVoicemail = null;

    /**
     * Pairs the message being played with whether its file is still downloading. Rows can then
     * show a fetching state through isVoicemailBeingFetched until onPrepared calls markAsFetched.
     */
    private class PlayingVoicemailMessageData
    {
        private ScsVoicemailMessage mVmMessage;
        private boolean mbIsBeingFetched;

        public PlayingVoicemailMessageData(ScsVoicemailMessage vmMessage,
                                     boolean isBeingFetched)
        {
            mbIsBeingFetched = isBeingFetched;
            mVmMessage = vmMessage;

            // The check runs after the assignments but still stops construction, so
            // getUniqueStringId can always dereference the message.
            if (mVmMessage == null)
            {
                throw new NullPointerException("PlayingVoicemailMessageData: vmMessage cannot be null");
            }
        }

        /**
         * @return the vmMessage
         */
        public ScsVoicemailMessage getVmMessage()
        {
            return mVmMessage;
        }

        /**
         * @return the bIsBeingFetched
         */
        public boolean isBeingFetched()
        {
            return mbIsBeingFetched;
        }

        /**
         * Identity used for every comparison with the playing message. Deletion, moving and
         * isVoicemailBeingFetched match on this id, not on object equality.
         */
        public String getUniqueStringId()
        {
            return mVmMessage.getUniqueStringId();
        }

        /**
         * Called from onPrepared's posted runnable once the file has been fetched and prepared.
         */
        public void markAsFetched()
        {
            mbIsBeingFetched = false;
        }
    }

    /**
     * Set just before each deliberate launch of another activity, so that the next onPause keeps
     * missed calls unseen. onPause consumes it by resetting it to false.
     */
    private boolean mbActivityStartPending = false;

    @Override
    protected void onCreate(Bundle bundle)
    {
        Log.d(SCS_COMMANDER_TAG, "onCreate");
        super.onCreate(bundle);
        mHandler = new Handler();
        mApp = ScsCommander.getInstance();
        // Must be started before any call can be placed from this screen, since both call paths
        // pass mResultListener to makeCall.
        mResultListener.start(this);
        setContentView(R.layout.call_log_screen);

        // The actions cover call-log changes, server capabilities, connection state, follow,
        // observer, presence and avatar updates, and voicemail changes. Each one is handled by a
        // branch of onReceiveBroadcastIntent.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jaltatia.ScsCommander.CallLogsManager.ADDED");
        filter.addAction("com.jaltatia.ScsCommander.CallLogsManager.DELETED");
        filter.addAction("com.jaltatia.ScsCommander.CallLogsManager.MODIFIED");
        filter.addAction("com.jaltatia.ScsCommander.CallLogsManager.CALL_LOG_REFRESH_REQUIRED");
        filter.addAction("com.jaltatia.ScsCommander.CapabilitiesManager.CAPS_IN");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED");
        // We need to know when follows/unfollows are performed
        filter.addAction("com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_STATE_UPDATED");
        // We need to know when presence subscription permission is received
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_ADDED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_REMOVED");
        // The we need to track contact updates
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED");
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCAL_PRESENCE_CHANGED");
        filter.addAction("com.jaltatia.ScsCommander.AvatarCacheManager.AVATAR_CHANGED_ACTION");
        // We also need to be aware of VM-related activity
        filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.VOICEMAIL_READY");
        filter.addAction("com.jaltatia.ScsCommander.VOICEMAIL_MESSAGE_COUNT_CHANGED");
        // API 33 added the export flag for receivers registered at runtime. RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps from reaching this receiver; older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mReceiver, filter);
        }

        // Find spinning bar
        mSpinningProgressBar = findViewById(R.id.waiting_for_update_progress);

        // Find ui elements
        mFilterButton = (TextView)findViewById(R.id.filter_button);
        mClearButton = (TextView)findViewById(R.id.clear_button);

        // Get list view
        mEventHistoryListView = (ListView)findViewById(R.id.call_log_list);

        // Initialize event history list adapter
        mEventHistoryListViewAdapter = 
                new EventHistoryListViewAdapter(this,
                                           mEventHistoryList);
        // Disable selection mode for now, since event history currently
        // does not support multi-selection.  Must explicitly disable since
        // an entry is selectable (i.e. extends selectable entry)
        mEventHistoryListViewAdapter.disableAutomaticSelectionMode();
        // This activity will handle multi-selection-enabled callbacks
        mEventHistoryListViewAdapter.setMultiSelectionListener(this);
        // Find out if we are operational
        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
        // The agent binder may not be bound yet. That case is reported to the adapter as
        // non-operational until an XMPP_OPERATIONAL broadcast turns it on.
        if (scsAgent != null)
        {
            mEventHistoryListViewAdapter.setIsOperational(scsAgent.isOperational());
        }
        else
        {
            // Explicitly state that we are non-operational
            mEventHistoryListViewAdapter.setIsOperational(false);
        }
        // Set list view adapter
        mEventHistoryListView.setAdapter(mEventHistoryListViewAdapter);

        // Set listeners
        mFilterButton = (TextView)findViewById(R.id.filter_button);
        mFilterButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                onFilterButtonClicked();
            }
        });

        mClearButton = (TextView)findViewById(R.id.clear_button);
        mClearButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onClearButtonClicked();
            }
        });

        // Initialize top banner UI
        updateTopBannerUi();

        // Created once with this activity as its context and reused for every attachment wait.
        // sendVoicemailAsAttachment sets its message each time before showing it.
        mEmailAttachWaitDialog = new ProgressDialog(this);
    }

    /**
     * Every resume flushes the adapter cache and rebuilds the whole list, so rows reflect the
     * current filter mode and manager data. Returning from the external audio player also releases
     * the player and clears the playing and fetching state here.
     */
    @Override
    protected void onResume()
    {
        Log.d(SCS_COMMANDER_TAG, "onResume");
        super.onResume();
        setInForegroundFlag(true);
        // Flush adapter cache, since its contents may have been
        // changed in other activities
        mEventHistoryListViewAdapter.clearCache();

        // Stop voicemail playback when activity resumes
        finishVoicemailPlayback();

        // Reloads the filter mode from preferences, falling back to a supported mode, before
        // initializeEventHistoryList switches on it.
        updateTopBannerUi();

        initializeEventHistoryList();
    }

    /**
     * Undoes the setup done in onCreate: it unregisters the receiver, stops the result listener
     * and ends playback before the attachment cleanup.
     */
    @Override
    protected void onDestroy()
    {
        Log.d(SCS_COMMANDER_TAG, "onDestroy");
        setInForegroundFlag(false);
        unregisterReceiver(mReceiver);
        mResultListener.stop(this);

        finishVoicemailPlayback();

        // mbDestroyed is set under the same lock that onVoicemailDownloaded holds. A download that
        // finishes after this block sees the flag and releases its own file, instead of adding it
        // to a map that nobody will drain.
        synchronized (this)
        {
            mbDestroyed = true;
            for (Iterator<File> it = mFiles.values().iterator(); it.hasNext();)
            {
                File file = it.next();

                // Release the downloaded voicemail file
                mApp.getVoicemailDownloadManager().releaseVmFile(file.getAbsolutePath());

                // Release the content provider from this file
                TemporaryFileProvider.releaseFile(file);

                // Removing through the iterator empties the map while iterating without a
                // ConcurrentModificationException.
                it.remove();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        Log.d(SCS_COMMANDER_TAG, "onStart");
        super.onStart();
    }

    /**
     * For example, tapping Add to contact sets the pending flag; the contacts app then pauses this
     * screen, and onPause resets the flag and leaves missed calls unseen. Pressing Home later
     * pauses with the flag false, so missed calls are marked as seen.
     */
    @Override
    protected void onPause()
    {
        Log.d(SCS_COMMANDER_TAG, "onPause");
        setInForegroundFlag(false);  
        if (!mbActivityStartPending)
        {
            // Activity was paused without any intention, so display as seen
            markAllMissedCallsAsSeen();    
        }
        else
        {
            // Activity was paused intentionally, so don't mark as seen
            mbActivityStartPending = false;
        }
        super.onPause();

        // Collapses any expanded row buttons, so no row is still expanded when the screen is shown
        // again. onStop does the same.
        if (mEventHistoryListViewAdapter != null)
        {
            mEventHistoryListViewAdapter.removeButtonExpansion();
        }
    }

    @Override
    protected void onStop()
    {
        Log.d(SCS_COMMANDER_TAG, "onStop");
        setInForegroundFlag(false);
        super.onStop();

        if (mEventHistoryListViewAdapter != null)
        {
            mEventHistoryListViewAdapter.removeButtonExpansion();
        }
    }

    /**
     * Only the contact add and create flows use MODIFY_NATIVE_CONTACTS_REQUEST_CODE. Other
     * results, such as request code 0 from the IM screen, only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);        

        if (requestCode == MODIFY_NATIVE_CONTACTS_REQUEST_CODE)
        {
            // Flush adapter cache, since its contents may have been
            // changed when the native-contacts app was running
            mEventHistoryListViewAdapter.clearCache();
            mEventHistoryListViewAdapter.notifyDataSetChanged();

            // Do it again after delay, just to update display if native app is slow
            mHandler.postDelayed(new Runnable(){
                public void run(){
                    mEventHistoryListViewAdapter.clearCache();
                    mEventHistoryListViewAdapter.notifyDataSetChanged();
                }
            }, 2000);
        }
    }

    /**
     * Public so list rows can ask whether their message is downloading. Only the playing message
     * can be fetching, so no playback or a different id gives false.
     */
    public boolean isVoicemailBeingFetched(ScsVoicemailMessage vmMessage)
    {
        if (mCurrentlyPlayingVoicemail == null)
        {
            return false;
        }

        if (mCurrentlyPlayingVoicemail.getUniqueStringId().equals(vmMessage.getUniqueStringId()))
        {
            return mCurrentlyPlayingVoicemail.isBeingFetched();
        }

        return false;
    }

    /**
     * Delegates to SmoothScrollUtility with this screen's list view, so an expanded row can be
     * scrolled into full view.
     */
    public void doSmoothScrollIfRowInVisible(View row)
    {
        SmoothScrollUtility.smoothScrollIfRowInVisible(row, mEventHistoryListView);
    }

    /**
     * SHOW_OR_CREATE_CONTACT with a tel: URI lets the contacts app look for an existing contact
     * with that number. EXTRA_FORCE_CREATE false leaves it free to show a match rather than always
     * creating. The request code makes onActivityResult refresh the rows afterwards.
     */
    public void onAddToContactButtonClicked(SelectableCallLogEntry selectableCallLogEntry)
    {
        Log.d(SCS_COMMANDER_TAG, "onAddToContactButtonClicked: "+selectableCallLogEntry.getDetails().getUniqueId());
        Intent contactIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.fromParts("tel", selectableCallLogEntry.getDetails().getCallerNumber(), null));
        contactIntent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, false);
        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, selectableCallLogEntry.getDetails().getCallerNumber());
        // Collapse expanded buttons
        mEventHistoryListViewAdapter.removeButtonExpansion();

        // Set before the launch, so the pause it causes does not mark missed calls as seen.
        mbActivityStartPending = true;
        try
        {
            startActivityForResult(contactIntent, MODIFY_NATIVE_CONTACTS_REQUEST_CODE);
        }
        catch (Exception eex)
        {
            Log.w(SCS_COMMANDER_TAG, "onAddToContactButtonClicked: "+eex.getMessage(), eex);
        }
    }

    /**
     * Same flow as onAddToContactButtonClicked, but EXTRA_FORCE_CREATE true asks for a new
     * contact, and the entry's displayable name is prefilled as well as the number.
     */
    public void onCreateContactButtonClicked(SelectableCallLogEntry selectableCallLogEntry)
    {
        Log.d(SCS_COMMANDER_TAG, "onCreateContactButtonClicked: "+selectableCallLogEntry.getDetails().getUniqueId());
        Intent contactIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.fromParts("tel", selectableCallLogEntry.getDetails().getCallerNumber(), null));
        contactIntent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, selectableCallLogEntry.getDetails().getCallerNumber());
        contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, selectableCallLogEntry.getDetails().getDisplayableName());
        // Collapse expanded buttons
        mEventHistoryListViewAdapter.removeButtonExpansion();

        mbActivityStartPending = true;
        try
        {
            startActivityForResult(contactIntent, MODIFY_NATIVE_CONTACTS_REQUEST_CODE);
        }
        catch (Exception eex)
        {
            Log.w(SCS_COMMANDER_TAG, "onCreateContactButtonClicked: "+eex.getMessage(), eex);
        }
    }


    /**
     * Only entries linked to a universal contact have a details card, found by the contact's
     * unique key. The card is started from the application context, which is why
     * FLAG_ACTIVITY_NEW_TASK is added.
     */
    public void onDetailsButtonClicked(SelectableCallLogEntry selectableEntry)
    {
        Log.d(SCS_COMMANDER_TAG, "onDetailsButtonClicked: "+selectableEntry.getDetails().getUniqueId());
        UniversalContactDescriptor contact = selectableEntry.getAssociatedUniversalContact();

        if (contact != null)
        {
            // Show detailed drill-down card
            Intent intent=new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_DETAILED_CONTACT_CARD");
            intent.putExtra("c_unique_key", contact.getUniqueKey());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            mbActivityStartPending = true;
            try
            {
                mApp.startActivity(intent);
            }
            catch (Exception eex)
            {
                Log.w(SCS_COMMANDER_TAG, "onDetailsButtonClicked: "+eex.getMessage(), eex);
            }
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "onDetailsButtonClicked: null contact for "+selectableEntry.getDetails().getUniqueId());
            UiUtils.showOperationFailedFeedback();
        }
    }

    /**
     * Hands the contact's unique key to the conference tab by broadcast rather than by starting an
     * activity, so the pending-start flag is not set. A number with no linked contact is wrapped
     * in a DialedNumberContactDescriptor so that it still has a unique key.
     */
    public void onAddToConferenceButtonClicked(SelectableCallLogEntry selectableCallLogEntry)
    {
        Log.d(SCS_COMMANDER_TAG, "onAddToConferenceButtonClicked: "+selectableCallLogEntry.getDetails().getUniqueId());
        ArrayList contactsList = new ArrayList();

        // Get contact
        UniversalContactDescriptor contact = selectableCallLogEntry.getAssociatedUniversalContact();

        if (contact == null)
        {
            // Create a dummy entry, since this is a call entry which is not associated with any universal contact
            contact = new DialedNumberContactDescriptor(selectableCallLogEntry.getDetails().getCallerNumber(), selectableCallLogEntry.getDetails().getDisplayableName());
        }

        contactsList.add(contact.getUniqueKey());

        // Create intent
        Intent intent = new Intent();
        intent.setAction("com.jaltatia.ScsCommander.ui.SWITCH_TO_CONFERENCE_TAB_INTENT");
        intent.putParcelableArrayListExtra("c2i", contactsList);

        // Pass intent to conference tab
        sendBroadcast(intent);
    }

    /**
     * Turns following on for the entry's contact; handleNotifyMeChange does the checks.
     */
    public void onNotifyMeButtonClicked(SelectableCallLogEntry selectableCallLogEntry)
    {
        handleNotifyMeChange(selectableCallLogEntry, true);
    }

    /**
     * Turns following off for the entry's contact; it shares handleNotifyMeChange with the follow
     * button.
     */
    public void onStopNotifyingMeButtonClicked(SelectableCallLogEntry selectableCallLogEntry)
    {
        handleNotifyMeChange(selectableCallLogEntry, false);
    }


    /**
     * IM needs a linked contact that supports the operation and has a bare JID. A missing JID or
     * no support shows operation-not-allowed feedback, and a missing contact shows generic failure
     * feedback.
     */
    public void onSendImButtonClicked(SelectableCallLogEntry selectableCallLogEntry) 
    {
        Log.d(SCS_COMMANDER_TAG, "onSendImButtonClicked: "+selectableCallLogEntry.getDetails().getUniqueId());
        UniversalContactDescriptor contact = selectableCallLogEntry.getAssociatedUniversalContact();

        if (contact != null)
        {
            if (contact.isSendImOperationSupported())
            {
                String userName = contact.getBareJid();
                if (userName == null)
                {
                    Log.d(SCS_COMMANDER_TAG, "onSendImButtonClicked: null jid");
                    UiUtils.showFeedback(R.string.operation_not_allowed);
                }
                else
                {
                    Intent imIntent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_IM_CONTACT_SCREEN");
                    imIntent.putExtra("bare_jid", userName);
                    imIntent.putExtra("display_name", contact.getDisplayName());

                    mbActivityStartPending = true;
                    // Request code 0 is not handled in onActivityResult; startActivityForResult is
                    // used, but no refresh follows.
                    startActivityForResult(imIntent, 0);
                }
            }
            else
            {
                Log.d(SCS_COMMANDER_TAG, "onSendImButtonClicked: not supported");
                UiUtils.showFeedback(R.string.operation_not_allowed);
            }
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "onSendImButtonClicked: null contact"+selectableCallLogEntry.getDetails().getCallerNumber());
            UiUtils.showOperationFailedFeedback();
        }
    }

    /**
     * The address lookup is asynchronous. An EmailHelper is built with this activity only once the
     * lookup returns SCS_OK with at least one address, and the whole address list is handed to it.
     */
    public void onSendEmailButtonClicked(SelectableCallLogEntry selectableCallLogEntry)
    {
        Log.d(SCS_COMMANDER_TAG, "onSendEmailButtonClicked: "+selectableCallLogEntry.getDetails().getUniqueId());
        final UniversalContactDescriptor contact = selectableCallLogEntry.getAssociatedUniversalContact();

        if (contact != null)
        {
            // Supported operations are determined by embedded type
            if (contact.isSendEmailOperationSupported())
            {
                // Get primary e-mail address asynchronously
                contact.getPrimaryEmailAddresses(new AsyncResultHandler<List<String>>()
                {
                    public void processResult(ScsResult result, List<String> results)
                    {
                        if ((result == ScsResult.SCS_OK) &&
                            (results.size() > 0))
                        {
                            // Show native email app
                            EmailHelper email = new EmailHelper(EventHistoryScreen.this, results);
                            email.sendEmail();
                        }
                        else
                        {
                            Log.e(SCS_COMMANDER_TAG, "processResult: faield to get e-mail address for "+contact.getUniqueKey()+"; rc: "+result);
                            UiUtils.showFeedback(R.string.no_email_found);
                        }
                    }
                });
            }
            else
            {
                Log.d(SCS_COMMANDER_TAG, "onSendEmailButtonClicked: not supported");
                UiUtils.showFeedback(R.string.operation_not_allowed);
            }
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "onSendEmailButtonClicked: null contact"+selectableCallLogEntry.getDetails().getCallerNumber());
            UiUtils.showOperationFailedFeedback();
        }
    }


    /**
     * A non-empty caller number is dialled directly; with no number, the linked contact is called
     * through its primary phone number. For outbound entries both flags are false, so callNumber
     * sends the number to the agent untranslated. Inbound and missed entries are translated and
     * handed to the integrated dialer.
     */
    public void onCallBackCallerButtonClicked(SelectableCallLogEntry selectableCallLogEntry)
    {
        Log.d(SCS_COMMANDER_TAG, "onCallButtonClicked: "+selectableCallLogEntry.getDetails().getUniqueId());
        final String callerNumber = selectableCallLogEntry.getDetails().getCallerNumber();
        final boolean bIsPhoneNumberDialable = selectableCallLogEntry.getDetails().getDirection() != CallLogEntry.CallLogDirection.OUTBOUND;
        final boolean bSwitchToDialer = selectableCallLogEntry.getDetails().getDirection() != CallLogEntry.CallLogDirection.OUTBOUND;

        if ((callerNumber != null) && (callerNumber.length() > 0))
        {
            callNumber(callerNumber, bIsPhoneNumberDialable, bSwitchToDialer);
        }
        else
        {
            callContact(selectableCallLogEntry.getAssociatedUniversalContact());
        }
    }

    /**
     * Stops playback first when the message being deleted is the one playing, matched by unique
     * id, so the playing state does not point at a removed message. deleteVoicemails then trashes
     * or erases it, depending on its current folder.
     */
    public void onDeleteVoicemailButtonClicked(SelectableVoicemailEntry selectableVoicemailEntry)
    {
        if (isVoicemailManagerOperational())
        {
            ScsVoicemailMessage vmMessage = selectableVoicemailEntry.getDetails();
            if (isVoicemailPlaying() &&
                vmMessage.getUniqueStringId().equals(mCurrentlyPlayingVoicemail.getUniqueStringId()))
            {
                finishVoicemailPlayback();
            }
            deleteVoicemails(new String[]{vmMessage.getUniqueStringId()});
        }
        else
        {
            showAppNotOperationalFeedback();
        }        
    }

    /**
     * Toggles the read state on the server: a read message becomes unread and an unread one
     * becomes read. EventHistoryScreen is recorded as the action source.
     */
    public void onRemarkVoicemailButtonClicked(SelectableVoicemailEntry selectableVoicemailEntry)
    {
        if (isVoicemailManagerOperational())
        {
            ScsVoicemailMessage vmMessage = selectableVoicemailEntry.getDetails();
            if (vmMessage.isRead())
            {
                markVoicemailAsUnRead(vmMessage, ScsVoicemailManager.VmActionSource.EventHistoryScreen);
            }
            else
            {
                markVoicemailAsRead(vmMessage, ScsVoicemailManager.VmActionSource.EventHistoryScreen);
            }
        }
        else
        {
            showAppNotOperationalFeedback();
        }        

    }

    /**
     * Shown while an attachment downloads. onVoicemailDownloaded cancels it whether or not a file
     * arrived.
     */
    private ProgressDialog mEmailAttachWaitDialog;
    public void onEmailVoicemailButtonClicked(SelectableVoicemailEntry selectableVoicemailEntry)
    {
        if (isVoicemailManagerOperational())
        {
            sendVoicemailAsAttachment(selectableVoicemailEntry.getDetails());
        }
        else
        {
            showAppNotOperationalFeedback();
        }        
    }

    /**
     * Needs only the agent binder, for credentials, and not an operational voicemail manager as
     * the other voicemail buttons do.
     */
    public void onPlayVoicemailButtonClicked(SelectableVoicemailEntry selectableVoicemailEntry)
    {
        initiateVoicemailPlayback(selectableVoicemailEntry.getDetails());
    }

    /**
     * The sender's number is taken as the local part of its SIP id by Smack's
     * StringUtils.parseName; for example, 1234@host gives 1234. A linked contact is tried before
     * that number.
     */
    public void onCallVoicemailSenderButtonClicked(SelectableVoicemailEntry selectableVoicemailEntry)
    {
        if (isVoicemailManagerOperational())
        {
            String senderSipId = selectableVoicemailEntry.getDetails().getSenderSipId();
            String senderPhoneNumber = null;

            if (senderSipId != null)
            {
                senderPhoneNumber = StringUtils.parseName(senderSipId);
            }

            callContactOrNumber(selectableVoicemailEntry.getAssociatedUniversalContact(), senderPhoneNumber);
        }
        else
        {
            showAppNotOperationalFeedback();
        }        
    }

    /**
     * Stops playback of the message first, as deletion does. Any exception thrown while building
     * the move dialog is turned into a voicemail event notification saying the folder is not
     * available.
     */
    public void onMoveVoicemailButtonClicked(SelectableVoicemailEntry selectableVoicemailEntry)
    {
        if (isVoicemailManagerOperational())
        {
            ScsVoicemailMessage vmMessage = selectableVoicemailEntry.getDetails();
            if (isVoicemailPlaying() &&
                vmMessage.getUniqueStringId().equals(mCurrentlyPlayingVoicemail.getUniqueStringId()))
            {
                finishVoicemailPlayback();
            }

            try{
                showMoveToDialogAndMove(new String[]{vmMessage.getUniqueStringId()});
            }
            catch(Exception e){
                e.printStackTrace();
                mApp.getNotificationManager().publishEventNotification(0,
                        getResources().getString(R.string.folder_not_available), false,
                                new Date(), ScsNotificationManagerIf.ScsNotifyType.NOTIFY_VM);
            }
        }
        else
        {
            showAppNotOperationalFeedback();
        }        
    }


    /**
     * Dereferences mCurrentFilterMode, so in updateTopBannerUi it runs after
     * setCurrentFilterFromSharedPreferences.
     */
    private void initializeFilterButtonLabel()
    {
        mFilterButton.setText(mCurrentFilterMode.getStringResource());
    }

    /**
     * Initialize history event list
     */
    private void initializeEventHistoryList()
    {
        // Entries from both sources are appended unsorted, so the single sort afterwards restores
        // the newest-first order that addCallLogEntryToList's binary search later relies on.
        clearEventHistoryList();

        addCallLogEntriesToList();

        addVoicemailEntriesToList();

        // Sort based on date
        Collections.sort(mEventHistoryList, mCallLogEntrySorter);

        // Refresh view
        mEventHistoryListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Voicemail half of a rebuild: it picks the voicemail-manager query that matches the filter
     * mode. For the three call-log-only modes vmList stays null and no voicemail row is added.
     */
    private void addVoicemailEntriesToList()
    {
        List<ScsVoicemailMessage> vmList = null;
        ScsVoicemailManager scsVoicemailManager = ((ScsCommander)getApplication()).getVoicemailManager();
        switch (mCurrentFilterMode)
        {
        case ALL_EVENTS:
            vmList = scsVoicemailManager.getAllNonDeletedMessages();
            break;
        case INCOMING_ONLY:
        case MISSED_ONLY:
        case OUTGOING_ONLY:
            // Call-log specific filter mode, so no VM is involved
            break;
        case NEW_EVENTS:
            vmList = scsVoicemailManager.getUnheardInboxMessages();
            break;
        case VM_INBOX:
            vmList = scsVoicemailManager.getVoicemailMessages(VoicemailFolder.Type.INBOX);
            break;
        case VM_SAVED:
            vmList = scsVoicemailManager.getVoicemailMessages(VoicemailFolder.Type.SAVED);
            break;
        case VM_DELETED:
            vmList = scsVoicemailManager.getVoicemailMessages(VoicemailFolder.Type.TRASH);
            break;
        default:
            vmList = scsVoicemailManager.getAllNonDeletedMessages();
            break;
        }

        // Each message becomes a SelectableVoicemailEntry, appended in the manager's order; the
        // caller sorts afterwards.
        if (vmList != null)
        {
            // Create a list entry for each log
            for (ScsVoicemailMessage vmMessage : vmList)
            {
                SelectableVoicemailEntry entry = new SelectableVoicemailEntry(vmMessage);
                mEventHistoryList.add(entry);
            }
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "addVoicemailEntriesToList: null list received from call log mgr");
        }
    }

    /**
     * Call-log half of a rebuild: it picks the CallLogsManager query for the filter mode. A null
     * manager is logged and adds no call-log rows.
     */
    private void addCallLogEntriesToList()
    {
        // Add call logs based on current filter mode
        CallLogsManager callLogsManager = mApp.getCallLogsManager();
        if (callLogsManager != null)
        {
            Collection<CallLogEntry> list = null;
            switch (mCurrentFilterMode)
            {
            case INCOMING_ONLY:
                list = callLogsManager.getInboundCalls();
                break;
            case MISSED_ONLY:
                list = callLogsManager.getMissedCalls();
                break;
            case OUTGOING_ONLY:
                list = callLogsManager.getOutboundCalls();
                break;
            case ALL_EVENTS:
                list = callLogsManager.getAllCallLogEntries(null);
                break;
            case NEW_EVENTS:
                list = callLogsManager.getUnseenMissedCalls();
                break;
            case VM_INBOX:
            case VM_SAVED:
            case VM_DELETED:
                // VM-specific filter mode, so no call log is involved
                break;
            default:
                list = callLogsManager.getAllCallLogEntries(null);
                break;
            }

            if (list != null)
            {
                // Create a list entry for each log
                for (CallLogEntry callLog : list) 
                {
                    // Entries of type UNINITIALIZED are skipped and logged by unique id; every
                    // other entry becomes a SelectableCallLogEntry.
                    if (callLog.getType() != CallLogEntry.CallLogEntryType.UNINITIALIZED)
                    {
                        SelectableCallLogEntry callLogItem = new SelectableCallLogEntry(callLog);
                        mEventHistoryList.add(callLogItem);
                    }
                    else
                    {
                        Log.i(SCS_COMMANDER_TAG, "addCallLogEntriesToList: skipping call log entry because of UNINITIALIZED type: "+callLog.getUniqueId());
                    }
                }
            }
            else
            {
                Log.e(SCS_COMMANDER_TAG, "addCallLogEntriesToList: null list received from call log mgr");
            }
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "addCallLogEntriesToList: null call log manager");
        }
    }

    /**
     * Makes the update spinner visible.
     */
    private void showSpinningProgressBar()
    {
        mSpinningProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the bar's layout space, so the rest of the layout does not shift when the
     * bar comes and goes.
     */
    private void hideSpinningProgressBar()
    {
        mSpinningProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears only the current mode's call-log type, and only after a yes/no confirmation. For
     * example, with MISSED_ONLY it passes MISSED to clearCallLogs. This method does not change
     * mEventHistoryList itself.
     */
    private void onClearButtonClicked()
    {
        final CallLogsManager clManager = mApp.getCallLogsManager();
        if (clManager != null)
        {
            // Determine which items to delete
            final CallLogEntry.CallLogEntryType callLogEntryType = mCurrentFilterMode.toCallLogEntryType();
            // Voicemail-only modes have no call-log type; they are logged here instead of opening
            // the dialog.
            if (callLogEntryType != null)
            {
                // Show confirmation dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(EventHistoryScreen.this);
                builder.setTitle(null);
                builder.setMessage(R.string.clear_call_log_confirmation);
                builder.setNegativeButton(R.string.no, null);
                // Only Yes deletes; No has a null listener, which just dismisses the dialog.
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete call logs
                        clManager.clearCallLogs(callLogEntryType);
                    }
                });
                builder.show();        
            }
            else
            {
                Log.e(SCS_COMMANDER_TAG, "onClearButtonClicked: should not have gotten here: "+mCurrentFilterMode);
            }
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "onClearButtonClicked: null call log manager");
        }
    }

    /**
     * Lists each server-supported mode in a quick-action popup, tagged with its FilterMode. With
     * one mode or none there is nothing to choose, so no popup is shown.
     */
    private void onFilterButtonClicked()
    {
        // Create quick-action popup
        QuickAction quickAction = new QuickAction(this, QuickAction.Style.ICS_LIKE);
        ActionItem listItem = new ActionItem();
        int itemCount = 0;
        for (FilterMode entry : getSupportedFilterModes())
        {
            itemCount++;
            listItem.setTitle(getString(entry.getStringResource()));
            listItem.setTag(entry);
            quickAction.addActionItem(listItem);
        }

        if (itemCount > 1)
        {
            // Picking the current mode again does nothing. Any other pick is stored by ordinal,
            // then the list is rebuilt and the banner refreshed.
            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                public void onItemClick(int position, Object tag) {
                    // Get selected mode
                    FilterMode newFilterMode = (FilterMode)tag;

                    // Check if changed
                    if (mCurrentFilterMode != newFilterMode)
                    {
                        Log.d(SCS_COMMANDER_TAG, "onItemClick: new filter mode: "+newFilterMode);
                        // Change flag
                        mCurrentFilterMode = newFilterMode;

                        // Store filter mode in shared preferences
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
                        // commit updates the stored value at once, so updateTopBannerUi, which
                        // reloads the mode from preferences, reads back the mode just picked.
                        prefs.edit().putInt(CALL_LOG_FILTER_MODE_PREF, mCurrentFilterMode.ordinal()).commit();

                        // Initialize list
                        initializeEventHistoryList();

                        // Update top banner (label and clear button may have changed)
                        updateTopBannerUi();
                    }
                }
            });

            // Show quick action under filter button
            quickAction.show(mFilterButton);
        }
        else
        {
            // Do not show quick action, since it would be nonsensical to have a single entry action item.
        }
    }

    /** @return a list of filter modes which are supported by the server. 
     * */
    private List<FilterMode> getSupportedFilterModes()
    {
        // Keeps enum declaration order, so the popup and the fallback both go through modes in
        // that order.
        List<FilterMode> modes = new ArrayList<FilterMode>();
        for (FilterMode mode : FilterMode.values())
        {
            if (isFilterModeSupportedByServer(mode))
            {
                modes.add(mode);
            }
        }

        return modes;
    }

    /**
     * Only the three single-type call-log modes can be cleared. GONE removes the button from the
     * layout for all other modes, ALL_EVENTS and NEW_EVENTS included.
     */
    private void setClearButtonVisibility()
    {
        if ((mCurrentFilterMode == FilterMode.INCOMING_ONLY) ||
            (mCurrentFilterMode == FilterMode.OUTGOING_ONLY) ||
            (mCurrentFilterMode == FilterMode.MISSED_ONLY)) 
        {
            mClearButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mClearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the action string. Call-log add, delete and modify events patch the list only
     * when their type is visible in the current mode. Refresh, operational and voicemail events
     * rebuild it. Contact-related events only redraw when the adapter shows that contact.
     */
    private void onReceiveBroadcastIntent(Intent intent)
    {
        // Handle intent
        Log.d(SCS_COMMANDER_TAG, "onReceiveBroadcastIntent "+intent.getAction());
        // ADDED inserts in date order and skips an entry that is already listed.
        if (intent.getAction().equals("com.jaltatia.ScsCommander.CallLogsManager.ADDED"))
        {
            // Only process call log events that are visible in the current filter mode
            if (doesCallLogEventRequireProcessing(intent))
            {
                // Add new log to UI
                addCallLogEntryToList((CallLogEntry)intent.getParcelableExtra("call_logs_log"));
            }
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.CallLogsManager.DELETED"))
        {
            // DELETED removes by the entry's unique id.
            if (doesCallLogEventRequireProcessing(intent))
            {
                // Remove deleted log from UI
                removeCallLogEntryFromList((CallLogEntry)intent.getParcelableExtra("call_logs_log"));
            }
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.CallLogsManager.MODIFIED"))
        {
            if (doesCallLogEventRequireProcessing(intent))
            {
                // Remove modified log from UI and then add the modified item, rather than just updating
                // the UI, since we want the order to be nice and sorted
                CallLogEntry callLog = (CallLogEntry)intent.getParcelableExtra("call_logs_log");
                // Removing by id and re-adding lets a changed date move the row. For example, an
                // entry whose date moved later is placed nearer index 0 by the binary search.
                removeCallLogEntryFromList(callLog.getUniqueId());
                addCallLogEntryToList(callLog);
            }
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.CallLogsManager.CALL_LOG_REFRESH_REQUIRED"))
        {
            // Initialize list (refresh) 
            initializeEventHistoryList();
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.CapabilitiesManager.CAPS_IN"))
        {
            // New capabilities can make the stored mode unsupported, and updateTopBannerUi may
            // then switch to another one. Only a change of mode needs a rebuild here; otherwise
            // only the banner is refreshed.
            FilterMode previousFilterMode = mCurrentFilterMode;
            updateTopBannerUi();
            if (previousFilterMode != mCurrentFilterMode)
            {
                // Mode changed with the new capabilities - rebuild the list
                initializeEventHistoryList();
            }
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED"))
        {
            // Initialize list without operational flag
            mEventHistoryListViewAdapter.setIsOperational(false);
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL"))
        {
            // Initialize list with operational flag
            mEventHistoryListViewAdapter.setIsOperational(true);
            // Flush adapter cache, since something may have occurred while
            // we were not operational
            mEventHistoryListViewAdapter.clearCache();

            // Refresh call log data list
            initializeEventHistoryList();
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED"))
        {
            // Inform adapter of non-operational state
            mEventHistoryListViewAdapter.setIsOperational(false);
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_STATE_UPDATED"))
        {
            // The follow, observer, avatar and presence branches pass on a JID. Each handler
            // redraws only if the adapter reports that it lists that contact.
            updateFollowState(intent.getStringExtra("jid"),
                               intent.getBooleanExtra("follow", false));
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_ADDED"))
        {
            updateObserverState(intent.getStringExtra("jid"), true);
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.OBSERVER_REMOVED"))
        {
            updateObserverState(intent.getStringExtra("jid"), false);
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.AvatarCacheManager.AVATAR_CHANGED_ACTION"))
        {
            updateAvatar(intent.getStringExtra("bare_jid"));
        }
        else 
        if (intent.getAction().equals("com.jaltatia.ScsCommander.AvatarCacheManager.AVATAR_CHANGED_ACTION"))
        {
            updateAvatar(intent.getStringExtra("bare_jid"));
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.PRESENCE_CHANGED") ||
            intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCAL_PRESENCE_CHANGED"))
        {
            updatePresenceState(intent.getStringExtra("bare_jid"));
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.VOICEMAIL_READY"))
        {
            // Check if we care about voicemails
            if (mCurrentFilterMode.toVoicemailEntryType() != null)
            {
                // Voicemail changes matter only when the mode shows voicemail, so call-log-only
                // modes skip the rebuild. The message-count branch below uses the same test.
                initializeEventHistoryList();
            }
        }
        else
        if (intent.getAction().equals("com.jaltatia.ScsCommander.VOICEMAIL_MESSAGE_COUNT_CHANGED"))
        {
            // Check if we care about voicemails
            if (mCurrentFilterMode.toVoicemailEntryType() != null)
            {
                initializeEventHistoryList();
            }
        }

    }

    /**
     * Uses the dropdown background when there is a choice of modes and an invisible one otherwise.
     * This matches onFilterButtonClicked, which shows no popup for a single mode.
     */
    private void setFilterButtonComboBoxStyle()
    {
        // If there is only a single filter mode, don't use a combo-box styling
        View filterButtonBackground = findViewById(R.id.filter_button_background);
        if (filterButtonBackground != null)
        {
            int supportedFilterModes = getSupportedFilterModes().size();
            if (supportedFilterModes > 1)
            {
                filterButtonBackground.setBackgroundResource(R.drawable.dropdown_normal_holo_dark);
            }
            else
            {
                filterButtonBackground.setBackgroundResource(R.drawable.dropdown_invisible_holo_dark);
            }
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "isInForeground: R.id.filter_button_background is null");
        }
    }

    private boolean isInForeground()
    {
        return mIsInForeground;
    }

    private void setInForegroundFlag(boolean bIsInForeground)
    {
        mIsInForeground = bIsInForeground;
    }

    /**
     * Redraws rather than rebuilds, since only how a listed contact is drawn changes.
     * updatePresenceState, updateObserverState and updateFollowState follow the same pattern.
     */
    private void updateAvatar(String bareJid)
    {
        // Update adapter - if contact is listed
        if (mEventHistoryListViewAdapter.containsRosterContact(bareJid))
        {
            // Refresh view
            mEventHistoryListViewAdapter.notifyDataSetChanged();
        }
    }

    private void updatePresenceState(String bareJid)
    {
        // Update adapter - if contact is listed
        if (mEventHistoryListViewAdapter.containsRosterContact(bareJid))
        {
            // Refresh view
            mEventHistoryListViewAdapter.notifyDataSetChanged();
        }
    }

    private void updateObserverState(String jid,
                                     boolean isObserver)
    {
        // Update adapter - if contact is listed
        if (mEventHistoryListViewAdapter.containsRosterContact(jid))
        {
            // Refresh view
            mEventHistoryListViewAdapter.notifyDataSetChanged();
        }
    }

    private void updateFollowState(String jid,
                                   boolean isFollowed)
    {
        // Update adapter - if contact is listed
        if (mEventHistoryListViewAdapter.containsRosterContact(jid))
        {
            // Refresh view
            mEventHistoryListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the media player once the file is ready. Playback is launched on the thread that
     * calls this method, while the fetching flag is cleared and the rows redrawn on the UI thread.
     */
    @Override
    public void onPrepared()
    {
        Log.d(SCS_COMMANDER_TAG, "onPrepared");
        // Voicemail was fetched and prepared - start playback
        startVoicemailPlayback();

        // Now that fetching has completed, update UI
        runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                // The playing state may have been cleared by completion, failure or
                // finishVoicemailPlayback before the posted runnable runs.
                if (mCurrentlyPlayingVoicemail != null)
                {
                    mCurrentlyPlayingVoicemail.markAsFetched();
                    // Refresh UI
                    mEventHistoryListViewAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onBufferingUpdate(int percent)
    {
        // Buffering progress is only logged; rows show a fetching state instead of a percentage.
        Log.d(SCS_COMMANDER_TAG, "onBufferingUpdate");
    }

    @Override
    public void onCompletion()
    {
        Log.d(SCS_COMMANDER_TAG, "onCompletion");
        // Clears the playing state but keeps mMediaPlayer; finishVoicemailPlayback releases it on
        // the next resume, destroy or message switch.
        mCurrentlyPlayingVoicemail = null;
    }

    /** Called when the media player fails to fetch the file. */
    @Override
    public void onFileFetchFailure()
    {
        // Feedback, state reset and redraw are posted to the UI thread, since views may only be
        // changed there.
        Log.d(SCS_COMMANDER_TAG, "onFileFetchFailure");
        
        // Execute UI-oriented updates on main thread.
        runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                // Feedback to user
                mApp.getScsUserFeedbackRenderer().provideUserFeedback(getString(R.string.Voicemail_fetch_failed), ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);

                // With no playing message, isVoicemailBeingFetched returns false, so the redraw
                // below removes the row's fetching indicator.
                mCurrentlyPlayingVoicemail = null;

                // Refresh UI
                mEventHistoryListViewAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Clear list
     */
    private void clearEventHistoryList()
    {
        // Clears only the backing list; initializeEventHistoryList fills it again and notifies the
        // adapter.
        mEventHistoryList.clear();
    }

    /**
     * Add a call-log event to the list.  It must be added at the correct place in the list,
     * based on its date.
     *    @param callLog call log
     */
    private void addCallLogEntryToList(CallLogEntry callLog)
    {
        // The binary search uses the newest-first comparator. A negative result r encodes the
        // insertion point -r-1; for example, r = -3 means index 2. A non-negative result is an
        // index holding an entry with the same date.
        SelectableHistoryEventEntry callLogItem = new SelectableCallLogEntry(callLog);
        boolean bShouldAddToList = true;

        int insertionIndex = Collections.binarySearch(mEventHistoryList, callLogItem, mCallLogEntrySorter);
        if (insertionIndex < 0)
        {
            // Not found - this is the proper index for insertion 
            insertionIndex = -insertionIndex - 1;
        }

        // Check previous entries with the same key - if any is equal, then there is no point in adding
        for (int i = insertionIndex - 1; bShouldAddToList && (i >= 0) && (mCallLogEntrySorter.compare(callLogItem, mEventHistoryList.get(i)) == 0); i--)
        {
            // Entries with the same date form a run, and the search can land anywhere in it, so
            // both directions are scanned and equals() decides whether the entry is already
            // present. For example, with equal dates at indexes 4 to 6 and a found index 5, the
            // first loop checks 4 and the second checks 5 and 6.
            if (callLogItem.equals(mEventHistoryList.get(i)))
            {
                // Found a similar one - do not add
                bShouldAddToList = false;
            }
        }

        // Check next entries with the same key (see note above)
        for (int i = insertionIndex; bShouldAddToList && (i < mEventHistoryList.size()) && (mCallLogEntrySorter.compare(callLogItem, mEventHistoryList.get(i)) == 0); i++)
        {
            if (callLogItem.equals(mEventHistoryList.get(i)))
            {
                // Found a similar one - do not add
                bShouldAddToList = false;
                break;
            }
        }

        if (bShouldAddToList)
        {
            // Insertion at the found or decoded index keeps the list sorted; with a same-date
            // match, the new entry goes ahead of the entry at that index.
            mEventHistoryList.add(insertionIndex, callLogItem);
        }
        else
        {
            // Do not add - entry is a duplicate
            Log.d(SCS_COMMANDER_TAG, "addCallLogEntryToList: skipping addition of "+callLog.getUniqueId()+": already in list");
        }

        // In order to refresh the avatar and displayable name, we must be able to know how the
        // caller number is classified
        callLog.isCallerLocal();

        // Refresh view
        mEventHistoryListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Remove a call-log entry from the list
     *   @param callLog log to remove
     */
    private void removeCallLogEntryFromList(CallLogEntry callLog)
    {
        // Delegates to the id-based overload, so removal matches on unique id, not on equals().
        removeCallLogEntryFromList(callLog.getUniqueId());
    }

    /**
     * Remove a call-log entry from the list, searching it by its unique id.
     *   @param uniqueLogId id of item to remove
     */
    private void removeCallLogEntryFromList(String uniqueLogId)
    {
        // Scans call-log rows only and stops at the first id match, so at most one row is removed.
        // An id with no match is logged and changes nothing.
        Iterator<SelectableHistoryEventEntry> iterator = mEventHistoryList.iterator();
        while (iterator.hasNext())
        {
            // Find matching entry
            SelectableHistoryEventEntry nextEntry = iterator.next();
            if (nextEntry instanceof SelectableCallLogEntry)
            {
                SelectableCallLogEntry callLog = (SelectableCallLogEntry)(nextEntry);
                if (callLog.getDetails().getUniqueId().equals(uniqueLogId))
                {
                    // Match - delete and break
                    Log.d(SCS_COMMANDER_TAG, "removeCallLogEntryFromList: removed "+uniqueLogId);
                    iterator.remove();
                    mEventHistoryListViewAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }

        Log.e(SCS_COMMANDER_TAG, "removeCallLogEntryFromList: could not remove remove "+uniqueLogId);
    }

    private boolean doesCallLogEventRequireProcessing(Intent eventIntent)
    {
        // The type comes as the enum constant's name in the call_logs_type extra. valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException for a missing
        // extra; both are logged and treated as not visible.
        String callLogEntryTypeString = eventIntent.getStringExtra("call_logs_type");
        try
        {
            CallLogEntry.CallLogEntryType type = CallLogEntry.CallLogEntryType.valueOf(callLogEntryTypeString);
            return mCurrentFilterMode.isCallLogEntryVisible(type);
        }
        catch (Exception eex)
        {
            Log.e(SCS_COMMANDER_TAG, "doesCallLogEventRequireProcessing: could not convert "+callLogEntryTypeString, eex);
        }

        return false;
    }

    /**
     * Follow changes need a linked contact that supports follow and has a bare JID. Any non-OK
     * result from followUser or unfollowUser, including SCS_INVALID_STATE when there is no follow
     * manager, shows failure feedback.
     */
    private void handleNotifyMeChange(SelectableCallLogEntry selectableCallLogEntry,
                                      boolean bFollow)
    {
        Log.d(SCS_COMMANDER_TAG, "handleNotifyMeChange: "+selectableCallLogEntry.getDetails().getUniqueId()+"; follow:"+bFollow);
        UniversalContactDescriptor contact = selectableCallLogEntry.getAssociatedUniversalContact();

        if (contact != null)
        {
            //
            // Supported operations are determined by embedded type
            //
            if (contact.isFollowOperationSupported())
            {
                String userName = contact.getBareJid();
                if (userName != null)
                {
                    ScsResult rc = ScsResult.SCS_OK;
                    if (bFollow)
                    {
                        rc = followUser(userName);
                    }
                    else
                    {
                        rc =unfollowUser(userName);
                    }
                    if (rc != ScsResult.SCS_OK)
                    {
                        // failed
                        Log.e(SCS_COMMANDER_TAG, "onNotifyMeButtonClicked failed ");
                        UiUtils.showOperationFailedFeedback();
                    }
                }
            }
            else
            {
                Log.d(SCS_COMMANDER_TAG, "not supported");
                UiUtils.showFeedback(R.string.operation_not_allowed);
            }
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "onNotifyMeButtonClicked: null contact"+selectableCallLogEntry.getDetails().getCallerNumber());
            UiUtils.showOperationFailedFeedback();
        }
    }

    /**
     * Passes false and the EventHistory command source on to the follow manager. A missing manager
     * is reported as SCS_INVALID_STATE, so handleNotifyMeChange shows failure feedback.
     */
    private ScsResult unfollowUser(String userName)
    {
        ScsResult rc;
        ScsFollowManager followManager = mApp.getFollowManager();
        if (followManager != null)
        {
            rc = followManager.unfollowUser(userName, 
                                            false,
                                            ScsFollowManager.FollowCommandSource.EventHistory);
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "unfollowUser ScsFollowManager is null");
            rc = ScsResult.SCS_INVALID_STATE;
        }
        return rc;
    }

    /**
     * Mirrors unfollowUser with followUser, using the same arguments and the same
     * SCS_INVALID_STATE result when there is no manager.
     */
    private ScsResult followUser(String userName)
    {
        ScsResult rc;
        ScsFollowManager followManager = mApp.getFollowManager();
        if (followManager != null)
        {
            rc = followManager.followUser(userName,
                                          false,
                                          ScsFollowManager.FollowCommandSource.EventHistory);
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "followUser ScsFollowManager is null");
            rc = ScsResult.SCS_INVALID_STATE;
        }
        return rc;
    }

    /**
     * Calls a contact that supports calling, using its primary phone numbers looked up
     * asynchronously. scsAgent is final, so the callback can place the call with the binder seen
     * at click time.
     */
    private void callContact(UniversalContactDescriptor contact)
    {
        // For clicks on the number text view, initiate a call (if supported)
        final ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
        if (scsAgent != null)
        {
            if (contact != null)
            {
                //
                // Supported operations are determined by embedded type
                //
                if (contact.isCallOperationSupported())
                {
                    // The contact type is read before the asynchronous lookup, and the callback
                    // captures it for the call context.
                    final UniversalContactType contactType = contact.getType_doNotTestResult();
                    contact.getPrimaryPhoneNumbers(true, new AsyncResultHandler<List<String>>()
                    {
                        public void processResult(ScsResult rc, List<String> results)
                        {
                            // Only the first number is dialled; for example, results [a, b] calls
                            // a. A failed lookup or an empty list gives failure feedback.
                            if ((rc == ScsResult.SCS_OK) &&
                                (results.size() > 0))
                            {
                                Log.i(SCS_COMMANDER_TAG, "onCallButtonClicked::processResult: calling: "+results);
                                // Reuses the callback's rc parameter for makeCall's immediate
                                // result; the later outcome arrives through
                                // mResultListener.onMakeCallResult.
                                rc = scsAgent.makeCall(results.get(0), false, 
                                                       new ScsCallContext(ScsCallContext.CallOrigination.HistoryCallContact, contactType),
                                                       mResultListener, mApp.getNextHandle());
                                if (rc != ScsResult.SCS_OK)
                                {
                                    // failed
                                    UiUtils.showOperationFailedFeedback();
                                    Log.e(SCS_COMMANDER_TAG, "onCallButtonClicked failed "+rc);
                                }
                            }
                            else
                            {
                                // Give feedback - should never get here
                                Log.e(SCS_COMMANDER_TAG, "onCallButtonClicked::processResult: "+rc);
                                UiUtils.showOperationFailedFeedback();
                            }
                        }
                    });
                }
                else
                {
                    Log.d(SCS_COMMANDER_TAG, "onCallButtonClicked: not supported");
                    UiUtils.showFeedback(R.string.operation_not_allowed);
                }
            }
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "onCallButtonClicked: null scsagent");
            UiUtils.showOperationFailedFeedback();
        }
    }

    /**
     * Rejects a null or empty number with failure feedback. Otherwise the dialable translation
     * happens before either path, so the dialer or makeCall gets the translated number.
     */
    private void callNumber(String phoneNumber, boolean bIsPhoneNumberDialable, boolean bSwitchToDialer)
    {
        // For clicks on the number text view, initiate a call (if supported)
        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
        if (scsAgent != null)
        {
            Log.d(SCS_COMMANDER_TAG, "callNumber: " + phoneNumber);

            if ((phoneNumber != null) && (phoneNumber.length() > 0))
            {
                ScsResult rc = ScsResult.SCS_OK;

                if (bIsPhoneNumberDialable)
                {
                    // Translate to dialable if possible
                    phoneNumber = DialplanHelper.makePhoneNumberDialable(phoneNumber);
                }

                // The integrated dialer is reached by an application-context broadcast carrying
                // the number and call_only true; in this path the agent is not asked to call.
                if (bSwitchToDialer)
                {
                    // Bring up dialer application with number already dialed
                    Intent intent = new Intent("com.jaltatia.ScsCommander.ui.SWITCH_TO_INTEGRATED_DIALER_INTENT");
                    intent.putExtra("dialed_number", phoneNumber);
                    intent.putExtra("call_only", true);

                    // Pass intent to dialer
                    getApplicationContext().sendBroadcast(intent);
                }
                else
                {
                    rc = scsAgent.makeCall(phoneNumber, false, new ScsCallContext(ScsCallContext.CallOrigination.HistoryCallNumber), mResultListener, mApp.getNextHandle());
                    if (rc != ScsResult.SCS_OK)
                    {
                        // failed
                        UiUtils.showOperationFailedFeedback();
                        Log.e(SCS_COMMANDER_TAG, "callNumber failed " + rc);
                    }
                }
            }
            else
            {
                Log.e(SCS_COMMANDER_TAG, "callNumber: empty number: "+phoneNumber);
                UiUtils.showOperationFailedFeedback();
            }
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "onCallButtonClicked: null scsagent");
            UiUtils.showOperationFailedFeedback();
        }
    }

    /**
     * Prefers the linked contact. Without one it calls the number with translation and the dialer
     * hand-off enabled, and a null number ends in callNumber's empty-number feedback.
     */
    private void callContactOrNumber(UniversalContactDescriptor contact,
                                     String number)
    {
        // For clicks on the number text view, initiate a call (if supported)
        ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
        if (scsAgent != null)
        {
            if (contact != null)
            {
                callContact(contact);
            }
            else
            {
                callNumber(number, true, true);
            }
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "onCallButtonClicked: null scsagent");
            UiUtils.showOperationFailedFeedback();
        }
    }

    /**
     * Asks the call-log manager to mark missed calls as seen; onPause calls it only when no launch
     * is pending.
     */
    private void markAllMissedCallsAsSeen()
    {
        CallLogsManager callLogsManager = mApp.getCallLogsManager();
        if (callLogsManager != null)
        {
            callLogsManager.markMissedCallsAsSeen();
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "markAllMissedCallsAsSeen: Null call log manager");
        }
    }

    private boolean isVoicemailPlaying()
    {
        return mCurrentlyPlayingVoicemail != null;
    }

    /**
     * Dereferences mCurrentlyPlayingVoicemail, so callers must check isVoicemailPlaying first.
     */
    private ScsVoicemailMessage getCurrentlyPlayingVoicemail()
    {
        return mCurrentlyPlayingVoicemail.getVmMessage();
    }

    /**
     * Tapping the message that is already playing is ignored, and tapping another one releases the
     * old player first. A new player then downloads the file with the agent's user name, password
     * and certificate-validation setting, saves it with a .wav suffix and reports back through
     * this activity's MediaPlaybackTracker callbacks.
     */
    private void initiateVoicemailPlayback(ScsVoicemailMessage vmMessage)
    {
        Log.d(SCS_COMMANDER_TAG, "initiateMessagePlayback " + vmMessage.getUniqueStringId());

        if (isVoicemailPlaying())
        {
            if (vmMessage.equals(getCurrentlyPlayingVoicemail()))
            {
                Log.d(SCS_COMMANDER_TAG, "initiateMessagePlayback vm is already playing");

                // Specified voicemail is already playing - do nothing
                return;
            }
            else
            {
                Log.e(SCS_COMMANDER_TAG, "initiateMessagePlayback different vm is already playing");

                // A different voicemail is playing - stop, and then start 
                finishVoicemailPlayback();
            }
        }

        // Get media player for voicemail
        ScsAgentService.LocalBinder scsAgent = ((ScsCommander)getApplication()).getScsAgent();
        if (scsAgent != null)
        {
            // Get username/password
            String userName = scsAgent.getUserName();
            String password = scsAgent.getPassword();
            boolean bValidateCerts = scsAgent.getValidateCerts();

            // Marked as being fetched before prepare starts, so the redraw right after shows this
            // row's fetching state.
            mCurrentlyPlayingVoicemail = new PlayingVoicemailMessageData(vmMessage, true);

            // Initiate fetch operation
            Log.d(SCS_COMMANDER_TAG, "initiateMessagePlayback "+ vmMessage.getLink());
            mMediaPlayer = new BackgroundExternalVMMediaPlayerFromUrl(vmMessage.getLink(),
                                                                                        userName,
                                                                                        password,
                                                                  vmMessage.getUniqueStringId(),
                                                                  ".wav",
                                                                  EventHistoryScreen.this,
                                                                  bValidateCerts);
            // Start fetching and prepare
            mMediaPlayer.prepare();

            // Immediately update UI to indicate "fetching" state
            mEventHistoryListViewAdapter.notifyDataSetChanged();
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "initiateMessagePlayback scsagent is null");
        }
    }

    private void startVoicemailPlayback()
    {
        Log.d(SCS_COMMANDER_TAG, "startMessagePlayback");
        Intent mediaIntent = new Intent();
        mediaIntent.setAction(android.content.Intent.ACTION_VIEW);
        mediaIntent.setDataAndType(mMediaPlayer.getFileUri(), "audio/*");
        mediaIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|
                             Intent.FLAG_ACTIVITY_NEW_TASK);

        try
        {
            // Set before the launch, so the pause caused by the audio app keeps missed calls
            // unseen.
            mbActivityStartPending = true;
            startActivity(mediaIntent);

            // Automatically mark as read
            markPlayingVoicemailAsRead(ScsVoicemailManager.VmActionSource.Automatic);
        }
        catch (ActivityNotFoundException anfex)
        {
            Log.e(SCS_COMMANDER_TAG, "startMessagePlayback media player activity not found "+ anfex.getMessage());
            mApp.getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.operation_failed), 
                                                                   ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, 
                                                                   null);
            anfex.printStackTrace();
        }
        catch (Exception ex)
        {
            Log.e(SCS_COMMANDER_TAG, "startMessagePlayback exception: " + ex.getMessage());
            mApp.getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.operation_failed), 
                                                                   ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, 
                                                                   null);
            ex.printStackTrace();
        }
    }

    /**
     * With no player it only clears the playing state, so repeated calls cost nothing. It runs on
     * resume and destroy, and before switching, deleting or moving the playing message.
     */
    private void finishVoicemailPlayback()
    {
        // Release media player resources
        Log.d(SCS_COMMANDER_TAG, "finishMessagePlayback");
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentlyPlayingVoicemail = null;
    }


    private void markVoicemailAsRead(ScsVoicemailMessage vmMessage,
                               ScsVoicemailManager.VmActionSource actionSource)
    {
        Log.d(SCS_COMMANDER_TAG, "markVMAsRead");
        // Delegates to the voicemail manager's server call with the given action source. Playback
        // passes Automatic and the remark button passes EventHistoryScreen.
        mApp.getVoicemailManager().serverMarkVMAsRead(vmMessage, actionSource);
    }

    private void markPlayingVoicemailAsRead(ScsVoicemailManager.VmActionSource actionSource)
    {
        // Does nothing when no message is playing.
        Log.d(SCS_COMMANDER_TAG, "markPlayingVMAsRead");
        if (mCurrentlyPlayingVoicemail != null)
        {
            markVoicemailAsRead(mCurrentlyPlayingVoicemail.getVmMessage(), actionSource);
        }
    }

    private void markVoicemailAsUnRead(ScsVoicemailMessage vmMessage, ScsVoicemailManager.VmActionSource actionSource)
    {
        Log.d(SCS_COMMANDER_TAG, "markVMAsUnRead");
        mApp.getVoicemailManager().serverMarkVMAsUnRead(vmMessage, actionSource);
    }

    private void sendVoicemailAsAttachment(ScsVoicemailMessage vmMessage)
    {
        // The download starts on a worker thread before the wait dialog is shown. The dialog is
        // cancellable, and onVoicemailDownloaded cancels it when the download ends.
        Log.d(SCS_COMMANDER_TAG, "sendVociemailAsAttachment for vm: "+vmMessage.getUniqueStringId());

        // Async... so force download
        attachVoicemail(vmMessage);

        // Show "waiting for vm" dialog
        mEmailAttachWaitDialog.setCancelable(true);
        mEmailAttachWaitDialog.setMessage(getResources().getString(R.string.voicemail_attach_waiting));
        mEmailAttachWaitDialog.show();
    }

    private void attachVoicemail(final ScsVoicemailMessage vmMessage)
    {
        // fetchVmFileSync blocks until the file is fetched or fails, so it runs on a new thread.
        // onVoicemailDownloaded is then called on that same worker thread.
        Log.d(SCS_COMMANDER_TAG, "attachVoicemail for vm: "+vmMessage.getUniqueStringId());

        Thread voicemailAttacherThread = new Thread(new Runnable()
        {
            public void run()
            {
                Log.d(SCS_COMMANDER_TAG, "voicemail attacher run");

                // Fetch file
                File vmFile = mApp.getVoicemailDownloadManager().fetchVmFileSync(vmMessage, VoicemailDownloadManager.VmFetchOrigin.EventHistoryAttachEmail);
                Log.d(SCS_COMMANDER_TAG, "attachVoicemail fetched voicemail: "+vmFile);

                // Issue completion handler 
                onVoicemailDownloaded(vmMessage.getUniqueStringId(), vmFile);
            }
        });

        // Start attacher
        voicemailAttacherThread.start();
    }

    /**
     * Synchronized on the activity, the lock onDestroy also holds while it sets mbDestroyed and
     * drains mFiles. A file is therefore either released here or left in mFiles for onDestroy. A
     * null file means the fetch failed.
     */
    private synchronized void onVoicemailDownloaded(String voicemailId, File vmFile)
    {
        Log.d(SCS_COMMANDER_TAG, "onVoicemailDownloaded for vm: "+voicemailId+" file is " + vmFile);
        if ((vmFile != null) && mbDestroyed)
        {
            // Screen already destroyed - release the downloaded voicemail file right away
            mApp.getVoicemailDownloadManager().releaseVmFile(vmFile.getAbsolutePath());
        }
        else
        if (vmFile!=null)
        {
            List<String> emailList = new ArrayList<String>();
            // The content URI is CONTENT_URI's string with the file name appended. The file is
            // registered with TemporaryFileProvider before sendMail hands that URI to the mail
            // app.
            Uri vmUri = Uri.parse(TemporaryFileProvider.CONTENT_URI.toString()+vmFile.getName());
            // Tracked by absolute path so onDestroy can release it; a second download to the same
            // path replaces the map entry.
            mFiles.put(vmFile.getAbsolutePath(), vmFile);

            // Register the file with the content provider
            TemporaryFileProvider.addFile(vmFile);

            sendMail(emailList, vmFile, vmUri);
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "onVoicemailDownloaded file is null");
            mApp.getScsUserFeedbackRenderer().provideUserFeedback(getResources().getString(R.string.Voicemail_fetch_failed), 
                    ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, 
                    null);
        }

        // Dismiss wait dialog
        mEmailAttachWaitDialog.cancel();
    }

    /**
     * Converts the recipient list to an array and launches the mail app with the attachment URI,
     * typed audio/wav. The pending flag keeps the pause this causes from marking missed calls
     * seen.
     */
    private void sendMail(List<String> emailList, File vmFile, Uri vmUri)
    {
        Log.d(SCS_COMMANDER_TAG, "sendMail: sendVoicemailsAsMail");

        String[] strArray = new String[emailList.size()];
        strArray = emailList.toArray(strArray);

        mbActivityStartPending = true;
        new EmailUtility(this).sendMailWithAttachment(strArray, vmUri, "audio/wav");
    }

    private void showMoveToDialogAndMove(final String[] voicemailsToMove) throws Exception
    {
        // Display a move-to dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.select_dest_vm_folder));

        // Create list of folders
        final ScsVoicemailManager vmManager = ((ScsCommander)getApplication()).getVoicemailManager();
        // Moving needs at least two folder names; with one or none, operation-not-allowed feedback
        // is shown and no dialog is built.
        final List folderNameList = vmManager.getVoicemailFolderNames();

        // Don't show a move-to dialog if there are no folders to move to
        if (folderNameList.size() > 1)
        {
            // Remove origin of item, if there is only one item being moved
            if (voicemailsToMove.length == 1)
            {
                // Only a single message has one origin folder to leave out. For example, with
                // folders A, B and C and a message in A, the dialog offers B and C; with several
                // messages all folders are listed.
                VoicemailFolder.Type folderType = vmManager.getContainingFolder(voicemailsToMove[0]);
                if (folderType != null)
                {
                    folderNameList.remove(vmManager.getVoicemailFolderNameByType(folderType));
                }
                else
                {
                    Log.e(SCS_COMMANDER_TAG, "showMoveToDialogAndMove: could not obtain folder type for "+voicemailsToMove[0]);
                }
            }

            // Create string array from current list
            final String[] folderNameArray = (String[]) folderNameList.toArray(new String[0]);
            builder.setItems(folderNameArray, 
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try{
                        // The picked name is converted back to a folder type through the voicemail
                        // manager, and the move records VmMoveDialog as its source. A failure
                        // becomes the folder-not-available notification.
                        moveVoicemailsToFolder(voicemailsToMove,
                                vmManager.getVoicemailFolderTypeByName(folderNameArray[which]), 
                                ScsVoicemailManager.VmActionSource.VmMoveDialog);
                    }
                    catch(Exception e){
                        mApp.getNotificationManager().publishEventNotification(0,
                                getResources().getString(R.string.folder_not_available), false,
                                        new Date(), ScsNotificationManagerIf.ScsNotifyType.NOTIFY_VM);
                        e.printStackTrace();
                    }
                }
            });
            builder.create().show();
        }
        else
        {
            mApp.getScsUserFeedbackRenderer().provideUserFeedback(getString(R.string.operation_not_allowed),
                                                                  ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
                                                                  null);
        }
    }

    /**
     * Move voicemails to specified folder.
     *   @param voicemailsToMove IDs of voicemails to move
     *   @param targetFolder folder to move the voicemails into
     */
    private void moveVoicemailsToFolder(String[] voicemailsToMove, 
                                        VoicemailFolder.Type targetFolder,
                                        ScsVoicemailManager.VmActionSource actionSource)
    {
        // Issues one manager move per id, each recorded with the given action source. A null
        // manager is logged and nothing moves.
        ScsVoicemailManager vmManager = mApp.getVoicemailManager();
        if (vmManager != null)
        {
            // Move all specified voicemails to folder
            for (String vmUniqueId : voicemailsToMove)
            {
                vmManager.moveVoicemailToFolder(vmUniqueId, targetFolder, actionSource);
            }
        }
        else{
            Log.e(SCS_COMMANDER_TAG, "moveVoicemailsToFolder vmmgr is null: " + vmManager);
        }
    }

    /**
     * Delete voicemails: items already in trash are erased, others are moved to trash.
     *   @param items voicemails to move to trash/erase
     */
    protected void deleteVoicemails(String[] items)
    {
        // For each message, one already in trash is erased for good and one in any other folder is
        // moved to trash. For example, deleting the same message twice first trashes it and then
        // erases it. A message whose folder cannot be found is logged and skipped.
        ScsAgentService.LocalBinder scsAgent = ((ScsCommander)getApplication()).getScsAgent();
        ScsVoicemailManager vmManager = ((ScsCommander)getApplication()).getVoicemailManager();
        if ((scsAgent != null) &&
            (vmManager != null))
        {
            // Go over items and see what needs to be done
            for (String voicemailId : items)
            {
                // Check where the item resides
                VoicemailFolder.Type folderType = vmManager.getContainingFolder(voicemailId);
                if (folderType != null)
                {
                    if (folderType == VoicemailFolder.Type.TRASH)
                    {
                        // Erase this item
                        vmManager.deleteVmMessage(voicemailId, ScsVoicemailManager.VmActionSource.EventHistoryScreen);
                    }
                    else
                    {
                        // Move to trash
                        moveVoicemailsToFolder(new String[]{voicemailId}, VoicemailFolder.Type.TRASH, ScsVoicemailManager.VmActionSource.EventHistoryScreen);
                    }                    
                }
                else
                {
                    Log.e(SCS_COMMANDER_TAG, "deleteVoicemails: could not obtain folder type for "+voicemailId);
                }
            }
        }
        else
        {
            Log.e(SCS_COMMANDER_TAG, "onContextItemSelected call SCS agent or vmmgr is null: " + scsAgent);
        }
    }

    /** User feedback for non-operational app */
    private void showAppNotOperationalFeedback()
    {
        // The app_not_operational string is formatted with the short app name as its argument.
        mApp.getScsUserFeedbackRenderer().provideUserFeedback(getString(R.string.app_not_operational, getString(R.string.short_app_name)),
                                                              ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG,
                                                              null);
    }

    /** @return true if the voicemail manager is operational */
    private boolean isVoicemailManagerOperational()
    {
        // A null manager counts as not operational, as does one whose IsOperational returns false.
        ScsVoicemailManager vmManager = ((ScsCommander)getApplication()).getVoicemailManager();
        return (vmManager != null) && (vmManager.IsOperational());
    }

    /**
     * @return true if the specified filter mode is supported by the server. 
     */
    private boolean isFilterModeSupportedByServer(FilterMode mode)
    {
        // Reads three capabilities on every call. All five call-log modes depend on CallLogs
        // alone, VM_INBOX is always offered, and the saved and deleted voicemail modes each need
        // their own folder capability. With none supported, only VM_INBOX remains.
        ServerCapabilitiesManager capsMgr = mApp.getServerCapabilitiesManager();
        boolean bIsCallLoggingSupported = capsMgr.isSupported("CallLogs", false, true);
        boolean bIsVmSavedFolderSupported = capsMgr.isSupported("VmSavedFolder", false, true);
        boolean bIsVmTrashFolderSupported = capsMgr.isSupported("VmDeletedFolder", false, true);

        boolean bIsSupported = false;
        switch (mode)
        {
        case ALL_EVENTS:
        case INCOMING_ONLY:
        case MISSED_ONLY:
        case NEW_EVENTS:
        case OUTGOING_ONLY:
            // Just call logs
            bIsSupported = bIsCallLoggingSupported;
            break;
        case VM_INBOX:
            // Always supported
            bIsSupported = true;
            break;
        case VM_SAVED:
            // Just the saved folder
            bIsSupported = bIsVmSavedFolderSupported;
            break;
        case VM_DELETED:
            // Just the deleted folder
            bIsSupported = bIsVmTrashFolderSupported;
            break;
        default:
            // Catch this case in case we add more modes and forget about this...
            Log.e(SCS_COMMANDER_TAG, "isFilterModeSupportedByServer: unhandled filter mode: "+mode);
            bIsSupported = false;
            break;
        }

        return bIsSupported;
    }

    /**
     * Called from onCreate, onResume, a filter change and CAPS_IN, so each capability update
     * checks the stored mode again.
     */
    private void updateTopBannerUi()
    {
        // setClearButtonVisibility reads mCurrentFilterMode after
        // setCurrentFilterFromSharedPreferences reloads it, so it uses the reloaded mode. The
        // reload must stay before initializeFilterButtonLabel, which dereferences the mode.
        setFilterButtonComboBoxStyle();
        // Initialize filter mode by obtaining it from shared preferences
        setCurrentFilterFromSharedPreferences();
        setClearButtonVisibility();
        // Initialize button labels based on filter mode
        initializeFilterButtonLabel();
    }

    /**
     * Restores the mode by ordinal; a stored number outside the enum range throws
     * ArrayIndexOutOfBoundsException and falls back to ALL_EVENTS. An unsupported mode is replaced
     * by the first supported one in declaration order but not written back, so the stored choice
     * returns once the server supports it. For example, stored VM_SAVED without VmSavedFolder
     * becomes ALL_EVENTS with CallLogs support, otherwise VM_INBOX.
     */
    private void setCurrentFilterFromSharedPreferences()
    {
        // Initialize filter mode by obtaining it from shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp.getApplicationContext());
        int filterMode = prefs.getInt(CALL_LOG_FILTER_MODE_PREF, FilterMode.ALL_EVENTS.ordinal());

        try
        {
            // Get selected mode
            mCurrentFilterMode = FilterMode.values()[filterMode];
        }
        catch (Exception eex)
        {
            // Log error and reset to all
            Log.e(SCS_COMMANDER_TAG, "onCreate: bad call log filter mode preference: "+filterMode, eex);
            mCurrentFilterMode = FilterMode.ALL_EVENTS;
        }

        if (!isFilterModeSupportedByServer(mCurrentFilterMode))
        {
            Log.i(SCS_COMMANDER_TAG, "setCurrentFilterFromSharedPreferences: mode not supported by server.  Looking for a supported one: "+mCurrentFilterMode);
            // Current mode is not supported - look for a supported one
            for (FilterMode mode : FilterMode.values())
            {
                if (isFilterModeSupportedByServer(mode))
                {
                    // Supported
                    mCurrentFilterMode = mode;
                    // Break out of loop
                    break;
                }
            }
        }
    }

    @Override
    public void onActionButtonClicked(int actionButtonIndex, View anchorView)
    {
        // We use all the common buttons, so this should be empty
    }

    /**
     * Null tells the top bar this screen adds no action buttons of its own.
     */
    @Override
    public TopBar.TopBarButtonDescriptor[] getActionButtons()
    {
        // We use all the common buttons, so this should be null
        return null;
    }

    @Override
    public void onSelectionButtonClicked(int selectionButtonIndex, View anchorView)
    {
        // No selection in this screen
    }

    /**
     * Null tells the top bar there are no selection buttons, in line with the other selection
     * hooks returning zero or false.
     */
    @Override
    public TopBar.TopBarButtonDescriptor[] getSelectionButtons()
    {
        // No selection in this screen
        return null;
    }

    @Override
    public int getNumberOfSelectionButtonsToShowAsIcons()
    {
        // No selection in this screen
        return 0;
    }

    @Override
    public int getNumberOfActionButtonsToShowAsIcons()
    {
        return 0;
    }

    @Override
    public int getDesiredCommonActionBarButtons()
    {
        // Notify of all
        return 7;
    }

    /**
     * Reports false even while mbIsInSelectionMode is set, since the adapter's automatic selection
     * mode is disabled in onCreate.
     */
    @Override
    public boolean isInSelectionMode()
    {
        // Never in selection mode
        return false;
    }

    @Override
    public int getSelectionCount()
    {
        // No selection in this screen
        return 0;
    }

    @Override
    public int getSelectionModePreferences()
    {
        // No selection in this screen
        return 0;
    }

    @Override
    public int getActionModePreferences()
    {
        return 0;
    }

    @Override
    public void onBackNavigationButtonClicked()
    {
    }

    @Override
    public void onSelectionDoneClicked()
    {
        // No selection in this screen
    }

    /**
     * Passes the adapter's new selection count on to the top bar through the inherited announce
     * method; onSelectionRemoved does the same.
     */
    @Override
    public void onSelectionAdded(int selectionCount,
                                 SelectableEntry entry)
    {
        announceSelectionCountChanged(selectionCount);
    }

    @Override
    public void onSelectionRemoved(int selectionCount,
                                   SelectableEntry entry)
    {
        announceSelectionCountChanged(selectionCount);
    }

    /**
     * Collapses any expanded row buttons before announcing selection mode with the adapter's
     * current selection count.
     */
    @Override
    public void onSelectionModeEntered()
    {
        Log.d(SCS_COMMANDER_TAG, "=->onSelectionModeEntered");
        mbIsInSelectionMode = true;
        mEventHistoryListViewAdapter.removeButtonExpansion();
        announceSelectionModeEntered(mEventHistoryListViewAdapter.getSelectionCount());
    }

    @Override
    public void onSelectionModeLeft()
    {
        Log.d(SCS_COMMANDER_TAG, "=->onSelectionModeLeft");
        mbIsInSelectionMode = false;
        announceSelectionModeLeft();
    }

    /**
     * A tap on a history entry toggles that row's expanded action buttons, anchored on the tapped
     * selection area; entries of other types are ignored.
     */
    @Override
    public void onEntryClicked(SelectableEntry entry,
                               View selectionArea)
    {
        if (entry instanceof SelectableHistoryEventEntry)
        {
            SelectableHistoryEventEntry historyEntry = (SelectableHistoryEventEntry)entry;
            mEventHistoryListViewAdapter.toggleButtonExpansion(selectionArea, true, historyEntry);
        }
    }
}
