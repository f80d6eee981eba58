/*
 * Keeps a local record of which roster contacts are followed through the SCS agent, and keeps it
 * in step with server queries, follow and unfollow commands and roster changes. Lifecycle
 * callbacks drive it: initialize registers a broadcast receiver and the result listener, then asks
 * for the followed-user list once the agent is operational, and a disconnect clears all state.
 * Each follow or unfollow command gets a handle that stays in mOutstandingCommands until
 * mResultListener receives the matching result, updates the map and broadcasts the outcome. Follow
 * events from the agent become an incoming-IM broadcast and, in one-time mode, an automatic
 * unfollow. A query that cannot be sent or that fails is retried through an InsomniousTimer, whose
 * expiry feeds the same intent dispatcher as the receiver.
 */
package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ContactDescriptor;
import com.jaltatia.ScsCommander.services.ScsAgent.FollowContactDescriptor;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresence;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppPresenceAndStatusMessage;
import com.jaltatia.ScsCommander.ui.ScsUserFeedbackRenderer;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ScsFollowManager implements CommanderMgrComponentIf
{
	private static ScsLog Log = new ScsLog(ScsFollowManager.class);

    private ScsCommander mApp;

	/**
	 * Retry delay: when a followed-users query cannot be sent or returns a failure, the timer
	 * issues it again after 10000 ms (10 s).
	 */
	private static final int QUERY_TIMEOUT_IN_MSECS = 10000;

    /**
     * This action is not in the receiver's intent filter; it reaches onReceiveBroadcastIntent only
     * through the timer's onTimerExpired callback in mUser.
     */
    private static final String
        TIMER_INTENT = "com.jaltatia.ScsCommander.ScsFollowManager.TimerIntent";

    /**
     * Actions this class broadcasts. Follow and unfollow results carry "scs_result" (a ScsResult
     * ordinal) and "source"; state updates carry "jid" and "follow"; mode changes carry "old_kind"
     * and "new_kind".
     */
    public static final String
        FOLLOW_USER_ACTION = "com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_USER_ACTION",
        UNFOLLOW_USER_ACTION = "com.jaltatia.ScsCommander.ScsFollowManager.intent.action.UNFOLLOW_USER_ACTION",
        FOLLOW_MODE_CHANGED_ACTION = "com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_MODE_CHANGED_ACTION",
        FOLLOW_MANAGER_CONTACT_FOLLOW_STATE_UPDATED_ACTION = "com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_STATE_UPDATED";

    /**
     * JIDs the server reported as followed that were not yet in the roster when the query result
     * came in; onContactAdded moves them into mFollowedUsers once they appear.
     */
    private Set<String> mOutstandingFollowedUsers = new HashSet<String>();
    /**
     * Followed contacts keyed by JID, and the sole source for isUserFollowed. followUser adds an
     * entry as soon as the agent accepts the command, before the server confirms it.
     */
    private Map<String, ContactDescriptor> mFollowedUsers = new HashMap<String, ContactDescriptor>();
    /**
     * Pending follow and unfollow commands keyed by handle. An entry is removed when its result
     * arrives, when the agent rejects the command at once, or on disconnect or terminate.
     */
    private Map<Integer, FollowContactDescriptor> mOutstandingCommands = new HashMap<Integer, FollowContactDescriptor>();

	private InsomniousTimer mTimer;
	/**
	 * Read and incremented only by produceNewHandle, so command handles rise by one each time.
	 * Query handles come from mApp.getNextHandle, a separate sequence.
	 */
	private Integer mRunningIndex = 132; // Non-zero
	/**
	 * Guards initialize and terminate against repeated calls. It also gates query results, which
	 * are dropped while it is false.
	 */
	private boolean mIsInitialized = false;

    /**
     * Last seen follow-mode preference, used only to detect a change in
     * onApplicationSettingsChanged; onFollowNotification reads the preference again itself.
     */
    private String mFollowMode;

    /**
     * Shared-preferences key for the follow mode; every read defaults to ONETIME when the key is
     * absent.
     */
    public static String FOLLOW_MODE_KEY = "FOLLOW_MODE";

    /**
     * Where a follow command came from, sent in result broadcasts as "source". Automatic marks the
     * unfollow issued by onFollowNotification in one-time mode.
     */
    public enum FollowCommandSource
	{
		DetailedContactCard,
		Contact,
		EventHistory,
		Automatic,
	}

    /**
     * Preference values for the follow mode; code compares against getString() rather than the
     * enum itself.
     */
    private enum FollowMode
    {
    	CONTINUOUS("CONTINUOUS"), ONETIME("ONETIME");

    	private String mStringMode;

		private FollowMode(String mode)
    	{
    		mStringMode = mode;
    	}

    	public String getString()
    	{
    		return mStringMode;
    	}
    }

	ScsFollowManager(ScsCommander app)
	{
		mApp = app;
		// Field initializers such as mUser run before this constructor body, so the timer receives
		// a non-null callback. No receiver or listener is registered here; initialize has to run
		// before any broadcast or result is handled.
		mTimer = new InsomniousTimer(mUser);

		// Get the follow mode
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        mFollowMode = sharedPref.getString(FOLLOW_MODE_KEY, FollowMode.ONETIME.getString());
	}

	////////////////////////////////////////////////////////////////////////////////
	// Timer management
	////////////////////////////////////////////////////////////////////////////////

	private void armTimer(long nbMs)
	{
		Log.d("ScsCommander", "Arming timer in ms: " + nbMs);
		// Every arm builds a fresh TIMER_INTENT, so on expiry the dispatcher always runs
		// queryFollowedUsers.
		Intent intent = new Intent(TIMER_INTENT);
		mTimer.armTimer(nbMs, intent);
	}

	private void disarmTimer() {
		Log.d("ScsCommander", "Disarming timer");
		mTimer.disarmTimer();
	}

	/**
	 * Sends timer expiry through the same dispatcher as the broadcast receiver, where the
	 * TIMER_INTENT action starts a new followed-users query.
	 */
	private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser()
	{
		@Override
		public void onTimerExpired(Intent intent) 
		{
			onReceiveBroadcastIntent(intent);
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	// Broadcast Receiver
	////////////////////////////////////////////////////////////////////////////////

	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Gets the three agent actions added to the filter in initialize: follow events and
			// roster entry additions and removals.
			onReceiveBroadcastIntent(intent);
		}
	};

	////////////////////////////////////////////////////////////////////////////////
	// Query scheduling and announcements
	////////////////////////////////////////////////////////////////////////////////
    private void scheduleQuery()
    {
    	// A single timeout of QUERY_TIMEOUT_IN_MSECS. On expiry queryFollowedUsers runs, and it
    	// calls this again if it fails, so retries repeat every 10 s until a query succeeds or
    	// cancelQuery runs.
    	armTimer(QUERY_TIMEOUT_IN_MSECS);
    }

    private void cancelQuery()
    {
    	disarmTimer();
    }

    /**
     * @return a new handle to be used with an indication in the listener
     */
    private synchronized Integer produceNewHandle()
    {
    	// Synchronized on the manager, the same monitor as followUser and unfollowUser. For
    	// example, the first call returns 132 and leaves 133 for the next one.
    	Integer returnedHandle = mRunningIndex;
    	mRunningIndex += 1;
    	return returnedHandle;
    }

    private void announceContactFollowUpdated(String jid, boolean newFollowState) 
    {
    	Intent intent = new Intent(ScsFollowManager.FOLLOW_MANAGER_CONTACT_FOLLOW_STATE_UPDATED_ACTION);

        // Receivers use "jid" and "follow" to refresh that contact's follow indicator.
        intent.putExtra("jid", jid);
        intent.putExtra("follow", newFollowState);
	    mApp.sendBroadcast(intent);
	}

	private void announceContactFollowEvent(FollowContactDescriptor mContactInfo, ScsResult result) 
	{
		Intent intent = new Intent(ScsFollowManager.FOLLOW_USER_ACTION);

	    // The result is sent as an ordinal, so receivers must map it back through ScsResult's
	    // declaration order.
	    intent.putExtra("scs_result", result.ordinal());
	    intent.putExtra("source", mContactInfo.getFollowCommandSource());

	    mApp.sendBroadcast(intent);
	}

	private void announceContactUnfollowEvent(FollowContactDescriptor mContactInfo, ScsResult result) 
	{
		Intent intent = new Intent(ScsFollowManager.UNFOLLOW_USER_ACTION);

	    intent.putExtra("scs_result", result.ordinal());
	    intent.putExtra("source", mContactInfo.getFollowCommandSource());

	    mApp.sendBroadcast(intent);
	}

	private void announceFollowModeChange(String oldType, String newType)
	{
		Intent intent = new Intent(ScsFollowManager.FOLLOW_MODE_CHANGED_ACTION);

	    intent.putExtra("old_kind", oldType);
	    intent.putExtra("new_kind", newType);

	    mApp.sendBroadcast(intent);
	}

    ///////////////////////////////////////////////////////////////////////////////
	// Result handling
    ///////////////////////////////////////////////////////////////////////////////

    private ScsResultListener mResultListener = new ScsResultListener(this.toString())
  	{
	    @Override
		public void onQueryFollowedUsersResult(ScsResult result, ArrayList<String> mFollowedUsers, String nlResp, int handle)
	    {
	    	Log.d("ScsCommander", "onQueryFollowedUsersResult(" + handle +"):" + result + "; nl resp=" + nlResp);
			// Queries are not tracked in mOutstandingCommands, so the handle goes unchecked here.
			// Results that arrive after terminate, or before initialize, are ignored.
			if (mIsInitialized)
			{
				processQueryFollowedUsersResult(result, mFollowedUsers, nlResp);
			}
		}

	    @Override
		public void onUnfollowUserResult(ScsResult result, String nlResp, int handle)
		{
	    	Log.d("ScsCommander", "onUnfollowUserResult(" + handle +"):" + result + "; nl resp=" + nlResp);
			// The server's natural-language reply is shown before the handle is matched, so it
			// appears even for a handle that is no longer pending. Follow results do not show it.
			mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(nlResp, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
			// Holds the manager's monitor so the lookup and removal cannot interleave with
			// followUser, unfollowUser or onDisconnected clearing the map.
			synchronized (ScsFollowManager.this) 
			{
				FollowContactDescriptor mContactInfo = mOutstandingCommands.get(handle);
				if (mContactInfo != null)
				{
					if (result == ScsResult.SCS_OK)
					{
						onUnfollowSuccess(mContactInfo, nlResp);
					}
					else
					{
						onUnfollowFailure(mContactInfo, result, nlResp);
					}
					mOutstandingCommands.remove(handle);
				}
				else
				{
					// For example, a result that arrives after onDisconnected cleared
					// mOutstandingCommands, or a second result for a handle already handled.
					Log.e("ScsCommander", "onUnfollowUserResult received spurious response with handle " + handle);
				}
			}
		}

	    @Override
		public void onFollowUserResult(ScsResult result, String nlResp, int handle)
    	{
        	Log.d("ScsCommander", "onFollowUserResult(" + handle +"):" + result + "; nl resp=" + nlResp);

    		// Same matching as for unfollow: the outcome handler runs first, then the handle is
    		// dropped.
    		synchronized (ScsFollowManager.this) 
 			{
    			FollowContactDescriptor mContactInfo = mOutstandingCommands.get(handle);
    			if (mContactInfo != null)
    			{
    				if (result == ScsResult.SCS_OK)
    				{
    					onFollowSuccess(mContactInfo, nlResp);
    				}
    				else
    				{
    					onFollowFailure(mContactInfo, result, nlResp);
    				}
					mOutstandingCommands.remove(handle);
    			}
    			else
    			{
        			Log.e("ScsCommander", "onFollowUserResult received spurious response with handle " + handle);
    			}
			}
        }
	    
	    @Override
	    public void onFollowUserNotification(ScsResult result, String fromJid, String text, int handle)
	    {
        	Log.d("ScsCommander", "onFollowUserNotification(" + handle +"):" + result + "; nl resp=" + text);

        	// Only shows the text; the followed-user state is untouched. Follow events that drive
        	// state arrive as the FOLLOW_EVENT broadcast instead.
        	mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(text, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);

	    }
  	};

	protected void onFollowFailure(FollowContactDescriptor mContactInfo, ScsResult result, String nlResp) {
    	Log.d("ScsCommander", "onFollowFailure " + mContactInfo.getJid());
    	String notificationText = mApp.getString(R.string.follow_failed,
    			mContactInfo.getName());

    	mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(notificationText, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
    	// Undoes the optimistic insertion made by followUser when the agent accepted the command.
    	mFollowedUsers.remove(mContactInfo.getJid());
    	announceContactFollowEvent(mContactInfo, result);
	}

	protected void onFollowSuccess(
			FollowContactDescriptor mContactInfo, String nlResp) {
    	Log.d("ScsCommander", "onFollowSuccess " + mContactInfo.getJid());
    	// The map entry already exists from followUser; success only announces the state and logs
    	// an automatic chat message.
    	announceContactFollowUpdated(mContactInfo.getJid(), true);

    	ScsChatManager chat = mApp.getChatManager();
    	// Without a chat manager the automatic message is skipped and only logged, but the result
    	// broadcast below still goes out.
    	if (chat != null)
    	{
    		chat.logAutoMessage(mContactInfo.getJid(), mContactInfo.getName(), 
    			mApp.getResources().getString(R.string.follow_feedback, mContactInfo.getName()));
    		
    	}
    	else
    	{
    		Log.d("ScsCommander", "onFollowSuccess ChatMgr is null " + mContactInfo.getJid());
    	}

    	announceContactFollowEvent(mContactInfo, ScsResult.SCS_OK);
	}

	protected void onUnfollowFailure(FollowContactDescriptor mContactInfo,
			ScsResult result, String nlResp) {
    	Log.d("ScsCommander", "onUnfollowFailure " + mContactInfo.getJid());
    	String notificationText = null;
    	// The oneTime flag comes from the caller. The automatic unfollow in onFollowNotification
    	// passes true, so its failure uses the one-time text. mFollowedUsers is left as it is, so
    	// the contact stays followed.
    	if (mContactInfo.isOneTimeFollow())
    	{
    		notificationText = mApp.getString(R.string.onetime_unfollow_failed, mContactInfo.getName());
    	}
    	else
    	{
    		notificationText = mApp.getString(R.string.unfollow_failed, mContactInfo.getName());
    	}
		mApp.getApplication().getScsUserFeedbackRenderer().provideUserFeedback(notificationText, ScsUserFeedbackRenderer.TextDuration.LENGTH_LONG, null);
    	announceContactUnfollowEvent(mContactInfo, result);
	}

	private void onUnfollowSuccess(FollowContactDescriptor mContactInfo, String nlResp) 
	{
    	Log.d("ScsCommander", "onUnfollowSuccess " + mContactInfo.getJid());
		// Removed only once the server confirms; unfollowUser leaves the entry in place while the
		// command is pending.
		mFollowedUsers.remove(mContactInfo.getJid());
    	announceContactFollowUpdated(mContactInfo.getJid(), false);

    	ScsChatManager chat = mApp.getChatManager();
    	if (chat != null)
    	{
    		chat.logAutoMessage(mContactInfo.getJid(), mContactInfo.getName(), 
    			mApp.getResources().getString(R.string.unfollow_feedback, mContactInfo.getName()));
    	}
    	else
    	{
    		Log.d("ScsCommander", "onFollowSuccess ChatMgr is null " + mContactInfo.getJid());
    	}
		
    	announceContactUnfollowEvent(mContactInfo, ScsResult.SCS_OK);
	}

    ///////////////////////////////////////////////////////////////////////////////

	synchronized void initialize()
	{
		Log.d("ScsCommander", "initialize " + mIsInitialized);
		if (mIsInitialized)
		{
			return;
		}
		// Set before registering anything, so a repeated initialize returns early without
		// registering the receiver a second time.
		mIsInitialized = true;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.FOLLOW_EVENT");
		intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_ADDED");
		intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_REMOVED");

		// On API 33 and above the receiver is registered as not exported, so broadcasts from other
		// apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			mApp.getApplicationContext().registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			mApp.getApplicationContext().registerReceiver(mReceiver, intentFilter);
		}

		// The listener starts before any query is sent, so the query result has somewhere to
		// arrive.
		mResultListener.start(mApp);

    	ScsAgentService.LocalBinder agent = mApp.getScsAgent();
		if (agent == null)
		{
			Log.w("ScsCommander", "initialize SCS agent is null");
		}
		else
		{
			// If the agent is not yet operational, onAppOperational later calls onConnected, which
			// sends the query.
			if (agent.isOperational())
			{
				queryFollowedUsers();
			}
			// Otherwise wait for connection information
		}
	}

	public synchronized ScsResult unfollowUser(String contactJid, boolean oneTime, FollowCommandSource followCommandSource)
	{
		Log.d("ScsCommander", "unfollowUser " + contactJid);
    	ScsAgentService.LocalBinder agent = mApp.getScsAgent();
		if (agent == null)
		{
			Log.e("ScsCommander", "unfollowUser SCS agent is null");
			return ScsResult.SCS_INVALID_STATE;
		}
    	// The contact is looked up in mFollowedUsers, so only a contact followed here can be
    	// unfollowed; anything else returns SCS_NOT_FOUND.
    	ContactDescriptor mContactInfo = mFollowedUsers.get(contactJid);
    	FollowContactDescriptor followDescriptor = new FollowContactDescriptor(mContactInfo, false, followCommandSource);
    	followDescriptor.setOneTimeFollow(oneTime);
    	if (mContactInfo != null)
    	{
        	Integer handle = produceNewHandle();
        	// Registered before the agent call so the result can be matched. It is removed again
        	// if the agent rejects the command, since no result would follow.
        	mOutstandingCommands.put(handle, followDescriptor);
        	// mFollowedUsers keeps the entry until onUnfollowSuccess, so isUserFollowed stays true
        	// while the unfollow is pending.
        	ScsResult ownResult = agent.unfollowUser(contactJid, mResultListener, handle);
        	if (ownResult != ScsResult.SCS_OK)
        	{
        		mOutstandingCommands.remove(handle);
    			Log.e("ScsCommander", "unfollowUser agent error " + ownResult);
        	}
        	return ownResult;
    	}
    	else
    	{
			Log.e("ScsCommander", "unfollowUser no descriptor for " + contactJid);
    		return ScsResult.SCS_NOT_FOUND;
    	}
	}
	
	public synchronized ScsResult followUser(String contactJid, boolean oneTime, FollowCommandSource followCommandSource)
	{
		Log.d("ScsCommander", "followUser " + contactJid);
    	ScsAgentService.LocalBinder agent = mApp.getScsAgent();
		if (agent == null)
		{
			Log.e("ScsCommander", "followUser SCS agent is null");
			return ScsResult.SCS_INVALID_STATE;
		}
    	// Taken from the agent's roster, so only roster contacts can be followed; an unknown JID
    	// returns SCS_NOT_FOUND.
    	ContactDescriptor mContactInfo = agent.getRosterEntryCopy(contactJid);
    	FollowContactDescriptor followDescriptor = new FollowContactDescriptor(mContactInfo, false, followCommandSource);
    	followDescriptor.setOneTimeFollow(oneTime);
    	if (mContactInfo != null)
    	{
        	Integer handle = produceNewHandle();
        	mOutstandingCommands.put(handle, followDescriptor);
        	ScsResult ownResult = agent.followUser(contactJid, mResultListener, handle);
        	if (ownResult == ScsResult.SCS_OK)
        	{
        		// Optimistic: the contact counts as followed from here on, and onFollowFailure
        		// removes it if the server refuses.
        		mFollowedUsers.put(contactJid, mContactInfo);
        	}
        	else
        	{
        		mOutstandingCommands.remove(handle);
    			Log.e("ScsCommander", "followUser agent error " + ownResult);
        	}
        	return ownResult;
    	}
    	else
    	{
    		Log.e("ScsCommander", "followUser no descriptor for " + contactJid);
    		return ScsResult.SCS_NOT_FOUND;
    	}
	}
	
	public boolean isUserFollowed(String contactJid)
	{
		// Also true while a follow command has been accepted but not yet confirmed.
		return (mFollowedUsers.get(contactJid) != null);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// Broadcast handling
	////////////////////////////////////////////////////////////////////////////////

    private void onReceiveBroadcastIntent(Intent intent)
    {
    	Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);
		// Timer expiry re-queries the followed list, roster changes update the pending and
		// followed sets, and follow events produce notifications.
		if (intent.getAction().equals(TIMER_INTENT))
		{
			queryFollowedUsers();
		}
		else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_ADDED"))
		{
			onContactAdded(intent.getStringExtra("jid"));
		}
		else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ROSTER_ENTRY_REMOVED"))
		{
			onContactRemoved(intent.getStringExtra("jid"));
		}
		else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.FOLLOW_EVENT"))
		{
			onFollowNotification(intent);
		}
	}

	private void onFollowNotification(Intent intent) 
	{
    	// Extras of the agent's FOLLOW_EVENT. The display name and room come from the intent,
    	// while the JID used afterwards comes from the stored descriptor.
    	String mFollowedUserJid = intent.getStringExtra("follow_userid");
    	String mFollowedUserDescription = intent.getStringExtra("follow_description");    	
    	String mFollowedUserName = intent.getStringExtra("follow_name");
    	String mFollowedUserRoom = intent.getStringExtra("room_name");    	

    	Log.d("ScsCommander", "onFollowNotification " + mFollowedUserJid);
    	// Only events for JIDs in mFollowedUsers produce a notification; any other event is logged
    	// and dropped.
    	ContactDescriptor mContactInfo = mFollowedUsers.get(mFollowedUserJid);
    	// Does the follow notification come from follow list users?
    	if (mContactInfo != null)
    	{
    		// Try to get more information from previous presence
        	ScsAgentService.LocalBinder agent = mApp.getScsAgent();
    		
    		String statusMessage = null;
    		XmppPresence xmppPresence = null;
    		
    		if (agent == null)
    		{
    			Log.e("ScsCommander", "onFollowNotification SCS agent is null " + mFollowedUserJid);
    		}
    		else
    		{
    			XmppPresenceAndStatusMessage presenceAndStatus = 
				agent.getUserXmppPresenceAndStatus(mContactInfo.getJid());
    			
    			if (presenceAndStatus != null)
    			{
        			statusMessage = presenceAndStatus.getStatusMessage();
        			xmppPresence = presenceAndStatus.getPresence();
        		}
    		}
    		
    		// For example, with a presence and the status "in a meeting", the message becomes the
    		// follow_available_feedback text + ". " + the status label + " - \"" + the presence
    		// text + " (in a meeting)\"". Without a presence nothing is appended.
    		String followNotificationMessage = mApp.getResources().getString(R.string.follow_available_feedback, mFollowedUserName); 
    		
    		
    		if (xmppPresence != null)
    		{
    			// A status message made only of whitespace counts as none, and only the presence
    			// is added.
    			if (statusMessage != null && statusMessage.trim().length() > 0)
    			{
    				// This will add the 'presence (status message)' 
    				followNotificationMessage += ". " + mApp.getResources().getString(R.string.status) + " - \"" + 
    					mApp.getResources().getString(xmppPresence.getLocalizedStringId()) + " (" + statusMessage + ")\"";
    			}
    			else // Just add the 'presence'
    			{
    				followNotificationMessage += ". " + mApp.getResources().getString(R.string.status) + " - \"" +
    						mApp.getResources().getString(xmppPresence.getLocalizedStringId()) + "\"";
    			}
    		}

            // Create very special IM intent
			Intent imIntent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.INCOMING_IM");
			// full_jid and bare_jid both carry the stored JID, so receivers treat the notification
			// like an IM from that contact.
			imIntent.putExtra("full_jid", mContactInfo.getJid());
			imIntent.putExtra("bare_jid", mContactInfo.getJid());
			imIntent.putExtra("message", followNotificationMessage);
			imIntent.putExtra("message_title", mApp.getResources().getString(R.string.follow_available_title, mFollowedUserName));
			imIntent.putExtra("display_name", mFollowedUserName);
			imIntent.putExtra("room_name", mFollowedUserRoom);
			imIntent.putExtra("category", "follow");
			
			mApp.getApplicationContext().sendBroadcast(imIntent);

			// In one-time mode, stop following after the first notification
           	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
           	// The preference is read again here instead of using mFollowMode, so the current
           	// setting applies even if onApplicationSettingsChanged has not run yet.
           	String mode = sharedPref.getString(FOLLOW_MODE_KEY, FollowMode.ONETIME.getString());
            if (mode.equals(FollowMode.ONETIME.getString()))
            {
            	Log.d("ScsCommander", "onFollowNotification one shot follow - unfollow " + mContactInfo.getJid());
            	// Sent as Automatic with oneTime true. The entry stays in mFollowedUsers until the
            	// server confirms the unfollow.
            	unfollowUser(mContactInfo.getJid(), true, FollowCommandSource.Automatic);
            }
    	}
    	else
    	{
    		Log.w("ScsCommander", "onFollowNotification contact not listed " + mFollowedUserJid);
    	}
	}

	private synchronized void onContactRemoved(String jid)
	{
		Log.d("ScsCommander", "onContactRemoved " + jid);
		// No announcement is made and mOutstandingFollowedUsers is not touched; the entry just
		// stops counting as followed.
		mFollowedUsers.remove(jid);
	}
	
	private synchronized void onContactAdded(String jid) 
	{
		Log.d("ScsCommander", "onContactAdded " + jid);
		// Only JIDs left pending by a query result are promoted; other roster additions are
		// ignored here.
		if (mOutstandingFollowedUsers.contains(jid)) 
		{
	    	ScsAgentService.LocalBinder agent = mApp.getScsAgent();
			if (agent == null)
			{
				Log.e("ScsCommander", "onContactAdded SCS agent is null");
			}
			else
			{
	    		Log.d("ScsCommander", "onContactAdded found " + jid);
				ContactDescriptor followedUser = agent.getRosterEntryCopy(jid);
				if (followedUser != null)
				{
	        		mFollowedUsers.put(jid, followedUser);
	        		// Leaves the pending set only once the roster copy is found; otherwise it
	        		// stays pending for a later addition.
	        		mOutstandingFollowedUsers.remove(jid);
	        		announceContactFollowUpdated(jid, true);
				}
				else
				{
	        		Log.w("ScsCommander", "onContactAdded contact not in roster " + jid);
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Main processing
	////////////////////////////////////////////////////////////////////////////////

    private void onConnected() 
    {
    	Log.d("ScsCommander", "onConnected");
		// Called when the app becomes operational, so each operational transition refreshes the
		// followed list.
		queryFollowedUsers();
    }

    private void queryFollowedUsers()
    {
    	Log.d("ScsCommander", "queryFollowedUsers");
    	ScsAgentService.LocalBinder agent = mApp.getScsAgent();
		if (agent != null)
		{
	    	// The handle comes from the application's sequence, not produceNewHandle, because
	    	// query results are not matched against mOutstandingCommands.
	    	ScsResult ownResult = agent.queryFollowedUsers(mResultListener, mApp.getNextHandle());
	    	if (ownResult == ScsResult.SCS_OK)
	    	{
	    		// All good
	    	}
	    	else
	    	{
				Log.e("ScsCommander", "queryFollowedUsers failed " + ownResult);
		    	// Failure to send the query schedules a retry after QUERY_TIMEOUT_IN_MSECS.
		    	scheduleQuery();
	    	}		
		}
		else
    	{
			Log.d("ScsCommander", "queryFollowedUsers agent is null");
	    	scheduleQuery();
    	}
    }
    
    /**
     * Only adds or overwrites entries: a JID followed locally but missing from the server's list
     * is not removed. Each resolved JID is announced as followed.
     */
    private synchronized void processQueryFollowedUsersResult(ScsResult ownResult, ArrayList<String> allFollowedUsers, String ownNlResp) 
    {
    	Log.d("ScsCommander", "processQueryFollowedUsersResult " + ownResult);
    	ScsAgentService.LocalBinder agent = mApp.getScsAgent();
		// A result that arrives while the agent is missing or not operational is discarded without
		// a retry; onAppOperational will query again.
		if (agent == null || !agent.isOperational())
		{
			Log.e("ScsCommander", "processQueryFollowedUsersResult wrong state with result " + ownResult);
		}
		else
		{
			if (ownResult == ScsResult.SCS_OK)
	    	{
	    		if (allFollowedUsers != null)
	    		{
    				for (String userId : allFollowedUsers)
        			{
        	    		Log.d("ScsCommander", "processQueryFollowedUsersResult found " + userId);
        	    		ContactDescriptor followedUser = agent.getRosterEntryCopy(userId);
        	    		if (followedUser == null)
        	    		{
        	        		// Resolved later when the contact is added to the roster
        	        		Log.w("ScsCommander", "processQueryFollowedUsersResult contact not in roster " + userId);
        	        		// Kept until onContactAdded sees this JID join the roster.
        	        		mOutstandingFollowedUsers.add(userId);
        	    		}
        	    		else
        	    		{
                    		mFollowedUsers.put(userId, followedUser);
                    		announceContactFollowUpdated(userId, true);
        	    		}
        			}
	    		}
	    		else
	    		{
	        		Log.w("ScsCommander", "processQueryFollowedUsersResult users list is null");
	    		}
	    	}
	    	else
	    	{
				Log.e("ScsCommander", "processQueryFollowedUsersResult failed " + ownResult);
		    	// Should not wait indefinitely
		    	scheduleQuery();
	    	}
		} 
    }

	private synchronized void onDisconnected() 
	{
		Log.d("ScsCommander", "onDisconnected");
		// Stops retries, then announces each followed contact as unfollowed before clearing.
		// Pending commands are dropped, so late results are logged as spurious.
		cancelQuery();
		mOutstandingFollowedUsers.clear();
		for (String jid : mFollowedUsers.keySet())
		{
			announceContactFollowUpdated(jid, false);
		}
		mFollowedUsers.clear();
		mOutstandingCommands.clear();
	}
	

	synchronized void terminate() 
	{
		Log.d("ScsCommander", "terminate " + mIsInitialized);
		if (!mIsInitialized)
		{
			return;
		}
		mIsInitialized = false;
		// Both calls disarm the same timer. Unregistering is safe here because it is reached only
		// after initialize has registered the receiver.
		cancelQuery();
		mApp.getApplicationContext().unregisterReceiver(mReceiver);
		disarmTimer();
		// Stops the listener before clearing state, so results that arrive later are no longer
		// delivered.
		mResultListener.stop(mApp);
		mOutstandingFollowedUsers.clear();
		mFollowedUsers.clear();
		mOutstandingCommands.clear();
	}

	////////////////////////////////////////////////////////////////////////////////
	// CommanderMgrComponentIf
	////////////////////////////////////////////////////////////////////////////////

	@Override
	public String getComponentName()
	{
		return ScsFollowManager.class.getSimpleName();
	}

	@Override
	public boolean onApplicationSettingsChanged(ScsCommander scsCommander)
	{
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mApp);
        String newFollowMode = sharedPref.getString(FOLLOW_MODE_KEY, FollowMode.ONETIME.getString());
        // Broadcasts only on a real change, with the old and new preference strings, then caches
        // the new value.
        if (!newFollowMode.equals(mFollowMode))
        {
        	Log.d("ScsCommander", "onApplicationSettingsChanged mode change from " + mFollowMode + " to " + newFollowMode);
        	announceFollowModeChange(mFollowMode, newFollowMode);
        	mFollowMode = newFollowMode;
        }
		// Returns false in every case.
		return false;
	}

	@Override
	public void onApplicationStarted(ScsCommander scsCommander)
	{
		initialize();
	}

	@Override
	public void onXmppConnected(ScsCommander scsCommander, XmppConnection xmppConnectionDescription, boolean bReconnecting)
	{
		// A fresh connection (not a reconnect) resets state as if disconnected; a reconnect keeps
		// the current followed map.
		if (!bReconnecting)
		{
			onDisconnected();
		}
	}

	@Override
	public void onAppOperational(ScsCommander scsCommander, ServerInformation serverInformation)
	{
		// Operational state is what triggers the followed-users query.
		onConnected();
	}

	@Override
	public void onXmppDisconnected(ScsCommander scsCommander)
	{
		// Dropping the XMPP link clears every followed and pending entry and announces each
		// contact as unfollowed.
		onDisconnected();
	}

	@Override
	public void onApplicationRestarted(ScsCommander scsCommander)
	{
		// A restart goes through initialize, which returns early if the manager is already
		// initialized.
		initialize();
	}

	@Override
	public void onApplicationReconnect(ScsCommander scsCommander, ScsAgentService.LocalBinder agent)
	{
	}

	@Override
	public void onScsAgentServiceBound(ScsCommander scsCommander, ScsAgentService.LocalBinder agent)
	{
	}

	@Override
	public void onScsAgentServiceUnbound(ScsCommander scsCommander)
	{
	}

	@Override
	public void onMediaMounted(ScsCommander scsCommander)
	{
	}

	@Override
	public void onMediaUnMounted(ScsCommander scsCommander)
	{
	}

	@Override
	public void onNetworkConnected(ScsCommander scsCommander)
	{
	}

	@Override
	public void onNetworkDisconnected(ScsCommander scsCommander)
	{
	}

	@Override
	public void onUserImInfoObtained(ScsCommander scsCommander, ScsUserImInfo scsUserImInfo)
	{
	}

	@Override
	public void onApplicationShutdown(ScsCommander scsCommander,
			ScsCommander.AppShutdownOrigin origin) {
		// Shutdown unregisters the receiver, stops the listener and clears all maps; initialize
		// must run again before further use.
		terminate();
	}

}
