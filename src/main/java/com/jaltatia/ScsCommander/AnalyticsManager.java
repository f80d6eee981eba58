/*
 * Turns app life-cycle callbacks, activity start/stop calls and many app-wide broadcast intents
 * into Google Analytics event hits. initialize() builds the tracker, applies the stored opt-out
 * preference, registers as a preference listener and registers one BroadcastReceiver for every
 * action it reports; terminate() undoes those three registrations. Each received intent goes
 * through onReceiveBroadcastIntent, which reads the action's extras, drops automatic or duplicate
 * cases, and calls one report method. Every report method builds one MapBuilder event and sends it
 * through mEasyTracker, so mEasyTracker and mServerInfo must already be set by initialize(). Field
 * values are spread over fixed custom dimension and custom metric slots given by the index
 * constants.
 */
package com.jaltatia.ScsCommander;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.LocationPrecision;
import com.jaltatia.ScsCommander.LocalPresenceManager.LocalPresenceManager;
import com.jaltatia.ScsCommander.VoicemailDownloader.VoicemailDownloadManager;
import com.jaltatia.ScsCommander.VoicemailManager.ScsVoicemailManager;
import com.jaltatia.ScsCommander.logging.LogTransmitter;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.CallLogEntry;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.ui.SelfAvatarPicker;
import com.jaltatia.ScsCommander.voip.VoipAudioDetails;
import com.jaltatia.ScsCommander.voip.VoipAudioManager;
import com.jaltatia.ScsCommander.voip.VoipCallError;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;

import org.acra.ErrorReporter;
import org.renratro.commons.paucparser.messages.complextypes.ChangePasswordResult;

/**
 * This class is responsible for reporting the GoogleAnalytics.
 * It implements the CommanderMgrComponentIf so it is a module of the ScsCommander, but in addition to that
 * it also registers itself to listen on Intents related to various operations and events in order
 * to be able to report the relevant information into the GA analytics.
 *
 */
public class AnalyticsManager implements CommanderMgrComponentIf, SharedPreferences.OnSharedPreferenceChangeListener
{
	//Log
	private static ScsLog Log = new ScsLog(AnalyticsManager.class);

	/**
	 * Application object; gives the context for GA, preferences and receiver registration, plus
	 * the device id, geo locator and auto-provisioning flag.
	 */
	private ScsCommander mApp;
	/**
	 * Guards initialize() and terminate() so each runs its work once per cycle; both methods read
	 * and change it under the object's lock.
	 */
	private boolean mInitialized = false;
	/**
	 * While true, initialize() and terminate() do nothing, so no tracker is created and no
	 * receiver or listener is registered.
	 */
	private boolean mAnalyticsFeatureIsDisabled = false;
    
	//GA
	private GoogleAnalytics mGa;
	/**
	 * Null until the first initialize() and never cleared afterwards; the activity start/stop
	 * methods check it, while the report methods use it without a check.
	 */
	private EasyTracker mEasyTracker;
	private Tracker mTracker;
	/**
	 * Kept so terminate() can close the same tracker that initialize() opened with getTracker.
	 */
	private String mTrackerName;
	/**
	 * Created in the constructor so its level can be set before it is handed to GoogleAnalytics in
	 * initialize() and changed later in onApplicationSettingsChanged.
	 */
	private GALogger mLogger;
	private ScsLogManager.LogLevel mScsLogLevel;
	/**
	 * Source of the server type, build, variant and version dimensions in the life cycle summary
	 * hit; refreshed on settings change and on onAppOperational when non-null.
	 */
	private ServerInformation mServerInfo;
	/**
	 * Starts as the app's device id and is replaced in initialize() by the tracker's client id; it
	 * fills the UNIQUE_ID_INDEX dimension on summary and EULA hits.
	 */
	private String mUniqueId;
	/**
	 * Elapsed-realtime second when location observation began, or 0 when no observation is
	 * running; set on the first LOCATION_OBSERVED and reset to 0 on LOCATION_NOT_OBSERVED.
	 */
	private long mObservingLocationStartSeconds = 0;
	
	//Custom dimension indexes
	private static final int UNIQUE_ID_INDEX = 5;
	
	/**
	 * Custom dimension slots 6 to 10 carry the per-event string fields; GA keeps dimensions and
	 * metrics in separate index spaces, so a dimension index may equal a metric index without
	 * clashing.
	 */
	private static final int DATA_ITEM1_INDEX = 6;
	private static final int DATA_ITEM2_INDEX = 7;
	private static final int DATA_ITEM3_INDEX = 8;
	private static final int DATA_ITEM4_INDEX = 9;
	private static final int DATA_ITEM5_INDEX = 10;

	//Custom metric indexes
	public static final int DATA_COUNT1_INDEX = 2;
	/**
	 * Together with DATA_COUNT1_INDEX these are custom metric slots for numeric counts; the
	 * summary report fills all twelve, most other reports only the first four.
	 */
	private static final int DATA_COUNT2_INDEX = 3;
	private static final int DATA_COUNT3_INDEX = 4;
	private static final int DATA_COUNT4_INDEX = 8;
	private static final int DATA_COUNT5_INDEX = 10;
	private static final int DATA_COUNT6_INDEX = 12;
	private static final int DATA_COUNT7_INDEX = 14;
	private static final int DATA_COUNT8_INDEX = 16;
	private static final int DATA_COUNT9_INDEX = 17;
	private static final int DATA_COUNT10_INDEX = 18;
	private static final int DATA_COUNT11_INDEX = 19;
	private static final int DATA_COUNT12_INDEX = 20;

	/**
	 * Custom metric slots for durations; only DATA_TIME1_INDEX is filled by the report methods,
	 * always with a value in seconds.
	 */
	private static final int DATA_TIME1_INDEX = 5;
	private static final int DATA_TIME2_INDEX = 6;
	private static final int DATA_TIME3_INDEX = 7;
	private static final int DATA_TIME4_INDEX = 9;

	/**
	 * Last opt-out state applied by initialize() or onSharedPreferenceChanged; an opt-out hit is sent only when the
	 * preference differs from it.
	 */
	private boolean mOptOut = false;
	/**
	 * Preference key that stores opt-in, not opt-out; it defaults to true, so an unset key means
	 * tracking is on and the opt-out state is its negation.
	 */
	private static final String GA_OPTIN_KEY = "GA_OPTIN_KEY";

	//App life cycle event
	private static final String APP_LIFE_CYCLE_CATEGORY = "app_lifecycle"; 
	private static final String APP_START_EVENT = "app_start";
	private static final String APP_RESTART_EVENT = "app_restart";
	private static final String APP_SHUTDOWN_EVENT = "app_shutdown";
	private static final String APP_RECONNECT_EVENT = "app_reconnect";
	/**
	 * The two actions sent by the summary report: one hit with event counters and server info, one
	 * with time shares for the same interval.
	 */
	private static final String APP_LIFE_EVENT_SUMMARY_EVENT = "app_life_event_summary";
	private static final String APP_LIFE_TIME_SUMMARY_EVENT = "app_life_time_summary";
	private static final String APP_SUMMARY_EVENT = "app_summary";
	
	//Call event
	private static final String CALL_CATEGORY = "user_actions"; 
	/**
	 * Sent for every SCS_AGENT_CALL_ATTEMPT_MADE broadcast, with facility, origin and result as
	 * dimensions.
	 */
	private static final String CALL_ATTEMPT = "call_attempt";

	//VOIP event
	private static final String VOIP_CATEGORY = "user_actions"; 
	private static final String VOIP_MODE_CHANGE_EVENT = "voip_mode_change";
	private static final String VOIP_CODEC_CHANGE_EVENT = "voip_codec_pref_change";

	//Call Facility event
	private static final String CALL_FACILITY_CATEGORY = "user_actions"; 
	/**
	 * CALL_FACILITY_CHANGED carries only the new facility; CALL_FACILITY_NUMBER_CHANGED adds the
	 * change origin and the server result.
	 */
	private static final String CALL_FACILITY_CHANGED = "call_facility_changed";
	private static final String CALL_FACILITY_NUMBER_CHANGED = "call_facility_number_changed";
	
	//VOIP Call event
	private static final String VOIP_CALL_CATEGORY = "user_actions"; 
	private static final String VOIP_CALL_EVENT = "voip_call_event";
	
	//Presence event
	private static final String PRESENCE_CATEGORY = "user_actions"; 
	private static final String PRESENCE_UPDATE = "presence_update";
	
	//Geo location action
	private static final String GEO_CATEGORY = "user_actions";
	private static final String GEO_PUBLISH_CHANGED = "geo_publish_changed";
	private static final String GEO_PRECISION_CHANGED = "geo_precision_changed";
	
	//Geo location observation
	private static final String LOCATION_CATEGORY = "other_user_actions";
	/**
	 * Observed hits carry the observer count; not-observed hits carry how many seconds the
	 * observation lasted.
	 */
	private static final String GEO_LOCATION_OBSERVED = "geo_location_observed";
	private static final String GEO_LOCATION_NOT_OBSERVED = "geo_location_not_observed";

	//File transfer
	private static final String FILE_TRANSFER_CATEGORY = "background_operations";

	//Profile pic action
	private static final String AVATAR_PICK_CATEGORY = "user_actions";
	private static final String AVATAR_PICK_ACTION = "self_avatar_pick";
	
	//Audio action
	private static final String AUDIO_TRANSCDUCER_CATEGORY = "user_actions";
	/**
	 * Transducer and mute hits are sent only for changes whose source is set and not AUTOMATIC, as
	 * filtered in the receiver.
	 */
	private static final String AUDIO_TRANSCDUCER_ACTION = "transducer_change";
	private static final String AUDIO_MUTE_CATEGORY = "user_actions";
	private static final String AUDIO_MUTE_ACTION = "audio_muted";
	private static final String AUDIO_UNMUTE_ACTION = "audio_unmuted";
	
	//Log settings action
	private static final String LOG_CATEGORY = "user_actions";
	private static final String LOG_LEVEL_CHANGE_ACTION = "log_level_change";
	private static final String LOG_LIMIT_CHANGE_ACTION = "log_limit_change";
	private static final String LOG_SMACK_CHANGE_ACTION = "log_smack_change";

	//Self action
	private static final String CHANGE_PASSWORD_CATEGORY = "user_actions";
	/**
	 * Sent with the agent result and the password-change result enum as the first two dimensions.
	 */
	private static final String CHANGE_PASSWORD_EVENT = "change_password_event";

	//Follow user action
	private static final String FOLLOW_USER_CATEGORY = "user_actions";
	private static final String FOLLOW_USER_ACTION = "follow_user";
	private static final String UNFOLLOW_USER_ACTION = "unfollow_user";
	private static final String FOLLOW_MODE_CHANGE_ACTION = "follow_mode_change";

	//EULA user action
	private static final String EULA_CATEGORY = "user_actions";
	private static final String EULA_ACCEPTED_EVENT = "eula_accepted";
	/**
	 * The rejected event is sent from onApplicationShutdown when the shutdown origin is
	 * EULA_REJECTED; the accepted event comes from a broadcast.
	 */
	private static final String EULA_REJECTED_EVENT = "eula_rejected";
	
	//GA opt-out and auto provisioning
	private static final String GA_OPTOUT_CATEGORY = "user_actions";
	private static final String GA_OPTOUT_EVENT = "ga_optout";
	private static final String AUTO_PROV_CATEGORY = "user_actions";
	private static final String AUTO_PROV_EVENT = "auto_prov_event";
	
	//Vm
	private static final String VM_CATEGORY = "user_actions";
	private static final String VM_LISTEN_ACTION = "vm_listen"; 
	private static final String VM_PICKUP_ACTION = "vm_pickup"; 
	private static final String VM_MARKED_READ_ACTION = "vm_marked_read";  
	private static final String VM_MARKED_UNREAD_ACTION = "vm_marked_unread";
	private static final String VM_DELETE_ACTION = "vm_deleted";
	private static final String VM_MOVE_ACTION = "vm_moved";
	/**
	 * Download results from the VoicemailDownloadManager origin are dropped in the receiver, so
	 * result hits reaching the report go out under user_actions.
	 */
	private static final String VM_DOWNLOAD_CATEGORY = "background_operations";
	private static final String VM_DOWNLOAD_MODE_CHANGE_EVENT = "vm_download_mode_change"; 
	private static final String VM_DOWNLOAD_RESULT_EVENT = "vm_download_result"; 
	private static final String VM_DEPOSIT_CATEGORY = "other_user_actions";
	/**
	 * The three deposit actions map one-to-one to the LEAVING, LEFT and ABORTED voicemail
	 * broadcasts and carry only the voicemail handle.
	 */
	private static final String VM_DEPOSITING_ACTION = "vm_depositing"; 
	private static final String VM_DEPOSITED_ACTION = "vm_deposited"; 
	private static final String VM_DIDNOT_DEPOSIT_ACTION = "vm_didnot_deposit"; 
	
	//Conferencing
	private static final String CONFERENCE_CATEGORY = "user_actions"; 
	private static final String CONFERENCE_ALIAS_ACTION = "conf_alias_updated"; 
	/**
	 * The end hit carries the participant count as a metric and the conference duration as both
	 * event value and time metric.
	 */
	private static final String CONFERENCE_ENDED_ACTION = "conf_end"; 

	//External calls
	private static final String EXTERNAL_CALL_CATEGORY = "user_actions"; 

	//Mobile Twinning
	private static final String MOBILE_TWINNING_CATEGORY = "user_actions";

	//Call Logs
	private static final String CALL_LOGS_CATEGORY = "user_actions"; 

	//IM Conversations
	private static final String IM_CATEGORY = "user_actions"; 
	/**
	 * Action for the hit carrying four message counts from NewImAction; other IM hits use the
	 * intent's type extra as their action.
	 */
	private static final String IM_MESSAGES = "im_messages"; 

	//Contact Groups
	private static final String CONTACT_GROUP_CATEGORY = "user_actions"; 

	//Log Mgmt
	private static final String LOG_TX_CATEGORY = "user_actions"; 
	private static final String LOG_TX_EVENT = "log_tx_event"; 

	//Call intercept
	private static final String CALL_INTERCEPT_CATEGORY = "user_actions"; 
	/**
	 * Hit carries the new and old intercept modes as the first two dimensions, as received in the
	 * CallInterceptChange broadcast.
	 */
	private static final String CALL_INTERCEPT_CHANGE_EVENT = "call_intercept_change_event"; 

	//Geo Preference
	private static final String LOCATION_DESTROY_EVENT = "geo_location_destroyed"; 

	//Call direction
	private static final String INBOUND_CALL = "inbound";
	/**
	 * The call-ended handler uses outbound unless the intent's boolean type extra is true.
	 */
	private static final String OUTBOUND_CALL = "outbound";
	
	/**
	 * Does not touch GA; it only prepares the logger and records the device id, so the object can
	 * exist before initialize() runs.
	 */
	public AnalyticsManager(ScsCommander app) 
	{
		mApp = app;
		mLogger = new GALogger();
		mUniqueId = mApp.getUniqueDeviceId();
		// Published to the error reporter under its own key; initialize() later adds the GA client
		// id under a second key, so crash reports can carry both ids.
		ErrorReporter.getInstance().putCustomData("UCCDeviceUniqueId", mUniqueId);
	}
	
	/**
	 * Registered in initialize() and removed in terminate(), so it sees changes only while
	 * initialized; other keys are ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		if(key.equals(GA_OPTIN_KEY))
		{
			// Reads with default true (opted in) and negates, the same rule initialize() uses, so
			// both paths agree on an unset key.
			boolean optout = !sharedPreferences.getBoolean(GA_OPTIN_KEY, true); 
			// Comparing with mOptOut stops a repeated write of the same value from sending another
			// opt-out hit.
			if(optout != mOptOut)
			{
				Log.d("ScsCommander", "onSharedPreferenceChanged new optOut: " + optout);
				// The hit goes out before setAppOptOut applies the new state, so a switch to
				// opt-out is sent while tracking is still enabled; mOptOut is updated only after
				// the hit uses the old value.
				onGaOptOutChange(mOptOut, optout);
				mOptOut = optout;
				mGa.setAppOptOut(mOptOut);
			}
		}
	}

	/**
	 * Synchronized and guarded by mInitialized, so start and restart callbacks can both call it
	 * and only the first call after construction or terminate() does the setup.
	 */
	synchronized private void initialize()
	{
		Log.d("ScsCommander", "initialize " + mInitialized);
		if(!mInitialized && !mAnalyticsFeatureIsDisabled)
		{
			//GA tracker init	
			mGa = GoogleAnalytics.getInstance(mApp);
			// Tracker is named by the tracking id from resources; the same name closes it in
			// terminate().
			mTrackerName = mApp.getString(R.string.ga_trackingId);
			mTracker = mGa.getTracker(mTrackerName);
			// Starts GA logging at VERBOSE; onApplicationSettingsChanged later replaces this with
			// the app's configured log level.
			mScsLogLevel = ScsLogManager.LogLevel.VERBOSE; 
			mLogger.setLogLevel(mLogger.fromScsLogLevel(mScsLogLevel));
			mGa.setLogger(mLogger);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
			// Unset preference counts as opted in, so optOut is false unless the user cleared the
			// opt-in.
			boolean optOut = prefs.getBoolean(GA_OPTIN_KEY, true) ? false : true;
			//This is the unique ID...
			mUniqueId = mTracker.get("&cid");
			// "&cid" is the GA client id parameter read from the tracker; it replaces the device
			// id set in the constructor as the value sent in the unique id dimension.
			ErrorReporter.getInstance().putCustomData("UCCGaUniqueId", mUniqueId);
			
			Log.d("ScsCommander", "initialize name: " + mTrackerName + " optOut: " + optOut + " ID: " + mUniqueId);
			// Opt-out is applied and recorded before the preference listener is registered, so the
			// first later change is compared against this start value.
			mGa.setAppOptOut(optOut);
			mOptOut = optOut;
			mEasyTracker = EasyTracker.getInstance(mApp);
			// Registered only after mEasyTracker is set, because the listener's opt-out hit is
			// sent through it.
			prefs.registerOnSharedPreferenceChangeListener(this);
			
			//Broadcast Receiver init
			IntentFilter filter = new IntentFilter();
			// Each action added here needs a matching branch in onReceiveBroadcastIntent, and each
			// branch needs its action here, or the broadcast is never delivered.
			filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT");
			filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_MODE_CHANGE_INTENT");
			filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_CODEC_PREFS_CHANGE_INTENT");
			filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_ATTEMPT_MADE");
			filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCAL_PRESENCE_CHANGED");
			filter.addAction("com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GEO_PRESENCE_PRECISION_CHANGED");
			filter.addAction("com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GEO_PUBLISH_SETTING_CHANGED");
			filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_OBSERVED");
			filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_NOT_OBSERVED");
			filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_FACILITY_CHANGED_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.CallFacilityManager.CALL_FACILITY_NUMBER_CHANGE_EVENT");
			filter.addAction("com.jaltatia.ScsCommander.ReliableFileTransferManager.intent.action.FILE_TRANSFER_FAILURE");
			filter.addAction("com.jaltatia.ScsCommander.ReliableFileTransferManager.intent.action.FILE_TRANSFER_SUCCESS");
			filter.addAction("com.jaltatia.ScsCommander.ReliableFileTransferManager.intent.action.FILE_TRANSFER_GIVEUP");
			filter.addAction("com.jaltatia.ScsCommander.SelfVcardManager.AVATAR_PICKED");
			filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_MUTED_INTENT");
			filter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_UNMUTED_INTENT");
			filter.addAction("com.jaltatia.ScsCommander.voip.VoipAudioManager.TRANSDUCER_CHANGED");
			filter.addAction("com.jaltatia.ScsCommander.ScsLogManager.LOG_LEVEL_CHANGE_INTENT");
			filter.addAction("com.jaltatia.ScsCommander.ScsLogManager.LOG_SMACK_LEVEL_CHANGE_INTENT");
			filter.addAction("com.jaltatia.ScsCommander.ScsLogManager.LOG_LIMIT_CHANGE_INTENT");
			filter.addAction("com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_USER_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.ScsFollowManager.intent.action.UNFOLLOW_USER_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_MODE_CHANGED_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.ScsCommander.EULA_ACCEPTED_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.VoicemailDownloadManager.VM_DOWNLOAD_MODE_CHANGE_INTENT");
			filter.addAction("com.jaltatia.ScsCommander.VoicemailDownloadManager.VM_DOWNLOAD_RESULT_INTENT");
			filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LEAVING_VOICEMAIL");
			filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LEFT_VOICEMAIL");
			filter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.ABORTED_VOICEMAIL");
			filter.addAction("com.jaltatia.ScsCommander.LISTENT_VOICEMAIL_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.PICKUP_VOICEMAIL_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.VOICEMAIL_MARKED_READ_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.VOICEMAIL_MARKED_UNREAD_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.VOICEMAIL_DELETE_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.VOICEMAIL_MOVE_TO_FOLDER_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.AppLifeCycleMonitor.APP_LIFE_CYCLE_REPORT");
			filter.addAction("com.jaltatia.ScsCommander.ConferenceManager.ALIAS");
			filter.addAction("com.jaltatia.ScsCommander.ConferenceManager.USERACTION");
			filter.addAction("com.jaltatia.ScsCommander.ConferenceManager.CONFENDED");
			filter.addAction("com.jaltatia.ScsCommander.ExternalCallManager.RESULT");
			filter.addAction("com.jaltatia.ScsCommander.MobileTwinningManager.TWIN_USER_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.CallLogsManager.USER_ACTION");
			filter.addAction("com.jaltatia.ScsCommander.ImConversationManager.NewImAction");
			filter.addAction("com.jaltatia.ScsCommander.ImConversationManager.UserAction");
			filter.addAction("com.jaltatia.ScsCommander.ContactGroupManager.UserAction");
			filter.addAction("com.jaltatia.ScsCommander.logging.LogTransmitter.LogTransmission");
			filter.addAction("com.jaltatia.ScsCommander.ScsCallInterceptor.CallInterceptChange");
			filter.addAction("com.jaltatia.ScsCommander.GeoPresenceLocationDestroyer.LocationDestroyed");
			filter.addAction("com.jaltatia.ScsCommander.ChangePasswordScreen.PASSWORD_CHANGED_REPORT");
			
			// Registered on the application context so the receiver is not tied to any activity;
			// terminate() unregisters it from the same context.
			mApp.getApplicationContext().registerReceiver(mReceiver, filter);
			// Set before the server info and auto-provisioning steps, so a failure there still
			// leaves terminate() able to undo the registrations already made.
			mInitialized = true;
			// Loaded after the receiver is registered; mServerInfo must be non-null before a life
			// cycle summary arrives, since that report reads it directly.
			mServerInfo = ServerInformation.getPersistentServerInfo();
			Log.d("ScsCommander", "initialize serverInfo: " + mServerInfo.toString());
			
			// Flag is cleared before the event is sent, so each time auto-provisioning sets it,
			// only one auto-provisioning hit follows, even across restarts.
			if(mApp.getAutoProvUsedFromSharedPreferences())
			{
				mApp.setAutoProvUsedInSharedPreferences(false);
				reportAutoProvEvent();
			}
		}
	}
	
	/**
	 * reverse initialization of the initialize()
	 */
	synchronized void terminate() 
	{
		// Runs only after a successful initialize(); the mInitialized check keeps
		// unregisterReceiver from being called on a receiver that is not registered, which Android
		// rejects with an exception.
		Log.d("ScsCommander", "terminate " + mInitialized);
		if(mInitialized && !mAnalyticsFeatureIsDisabled)
		{
			PreferenceManager.getDefaultSharedPreferences(mApp).unregisterOnSharedPreferenceChangeListener(this);
			// Closes the tracker by the name kept from initialize(); mEasyTracker is not cleared
			// here.
			mGa.closeTracker(mTrackerName);
			mApp.getApplicationContext().unregisterReceiver(mReceiver);
			// Clearing the flag lets a later onApplicationStarted or onApplicationRestarted run
			// the full setup again.
			mInitialized = false;
		}
	}
	@Override
	public String getComponentName() 
	{
		return AnalyticsManager.class.getSimpleName();
	}
	@Override
	public boolean onApplicationSettingsChanged(ScsCommander app) 
	{
		// Re-reads the app log level and server info whenever settings change; always returns
		// false.
		Log.d("ScsCommander", "onApplicationSettingsChanged");
		// This replaces the VERBOSE level that initialize() set, so GA log output follows the
		// app's log setting from now on.
		mScsLogLevel = ScsLogManager.getLogLevel();
		mLogger.setLogLevel(mLogger.fromScsLogLevel(mScsLogLevel)); 
		mServerInfo = ServerInformation.getPersistentServerInfo();
		return false;
	}
	@Override
	public void onApplicationReconnect(ScsCommander apl,
			ScsAgentService.LocalBinder localBinder) 
	{
		// The single-event overload sends nothing, so reconnects reach analytics only through the
		// counters in the periodic summary.
		reportAppLifeCycleEvent(APP_RECONNECT_EVENT);
	}
	@Override
	public void onApplicationStarted(ScsCommander apl) 
	{
		// Setup must come before reporting; the start event itself is not sent by the single-event
		// overload.
		initialize();
		reportAppLifeCycleEvent(APP_START_EVENT);
	}
	@Override
	public void onApplicationRestarted(ScsCommander apl) 
	{
		initialize();
		reportAppLifeCycleEvent(APP_RESTART_EVENT);
	}
	@Override
	public void onAppOperational(ScsCommander apl, ServerInformation serverInfo)
	{
		// A null server info keeps the value loaded in initialize() or by the last settings
		// change.
		if(serverInfo != null)
		{
			mServerInfo = serverInfo;
		}
	}
	@Override
	public void onNetworkDisconnected(ScsCommander apl) {}
	@Override
	public void onNetworkConnected(ScsCommander apl) {}
	@Override
	public void onMediaMounted(ScsCommander apl) {}
	@Override
	public void onMediaUnMounted(ScsCommander apl) {}
	@Override
	public void onScsAgentServiceUnbound(ScsCommander apl)	{}
	@Override
	public void onScsAgentServiceBound(ScsCommander apl,
			ScsAgentService.LocalBinder localBinder) {}
	@Override
	public void onXmppConnected(ScsCommander apl, XmppConnection conn,
			boolean connected) {}
	@Override
	public void onXmppDisconnected(ScsCommander apl) {}
	@Override
	public void onUserImInfoObtained(ScsCommander apl,
			ScsUserImInfo scsUserImInfo) {}
	@Override
	public void onApplicationShutdown(ScsCommander apl, ScsCommander.AppShutdownOrigin origin)
	{
		// Sent before terminate() closes the tracker, so the rejection hit is built while GA is
		// still set up.
		if(origin == ScsCommander.AppShutdownOrigin.EULA_REJECTED)
		{
			reportEULARejectedEvent();
		}

		reportAppLifeCycleEvent(APP_SHUTDOWN_EVENT);
		// Shutdown ends with terminate(), so a later start callback runs initialize() again.
		terminate();
	}
	/**
	 * Reports the activity start to the EasyTracker, if it is available, and clears the screen name.
	 */
	public void onActivityStart(Activity activity)
	{
		Log.d("ScsCommander", "onActivityStart " + activity.toString());
		// Before the first initialize() the tracker does not exist and the call is skipped without
		// any hit.
		if(mEasyTracker != null)
		{
			mEasyTracker.activityStart(activity);
			// "&cd" is the screen name parameter; clearing it after the screen hit keeps later
			// event hits from carrying this activity's name.
			mEasyTracker.set("&cd", null);
		}
	}
	/**
	 * This method overloads the previous one in order to add some custom data to the call
	 * @param activity
	 * @param c_dimensions
	 */
	public void onActivityStart(Activity activity, ArrayList<Pair<Integer, Object>> c_dimensions)
	{
		// Same as the plain overload, but each pair puts a value into the custom metric slot given
		// by pair.first for the screen hit only; the list must not be null.
		Log.d("ScsCommander", "onActivityStart " + activity.toString());
		// Returns before reading the list, so without a tracker neither the values nor the
		// clearing step run.
		if(mEasyTracker == null)
		{
			return;
		}
		//Set the custom metrics for the activity start hit
		for(Pair<Integer, Object> p : c_dimensions)
		{
			// Only Integer and String values are used; an Integer 3 is sent as "3", and values of
			// any other type are skipped without error.
			if(p.second instanceof Integer)
			{
				Integer val = (Integer)p.second;
				mEasyTracker.set(Fields.customMetric(p.first), val.toString());
			}
			else if(p.second instanceof String)
			{
				String val = (String)p.second;
				mEasyTracker.set(Fields.customMetric(p.first), val);
			}
		}
		// The values are set on the tracker itself, which adds them to every hit it sends, so they
		// must be in place before activityStart sends the screen hit.
		mEasyTracker.activityStart(activity);
		mEasyTracker.set("&cd", null);
		//Clear the custom metrics again
		for(Pair<Integer, Object> p : c_dimensions)
		{
			// Both branches clear the slot; without this loop the metrics would stay on the
			// tracker and be added to every later event hit.
			if(p.second instanceof Integer)
			{
				mEasyTracker.set(Fields.customMetric(p.first), null);
			}
			else if(p.second instanceof String)
			{
				mEasyTracker.set(Fields.customMetric(p.first), null);
			}
		}
	}
	/**
	 * Reports the activity stop to the EasyTracker, if it is available, and clears the screen name.
	 */
	public void onActivityStop(Activity activity)
	{
		Log.d("ScsCommander", "onActivityStop " + activity.toString());
		if(mEasyTracker != null)
		{
			mEasyTracker.activityStop(activity);
			mEasyTracker.set("&cd", null);
		}
	}
	/**
	 * This method overloads the previous one in order to add some custom data to the call
	 * @param activity
	 * @param c_dimensions
	 */
	public void onActivityStop(Activity activity, ArrayList<Pair<Integer, Object>> c_dimensions)
	{
		Log.d("ScsCommander", "onActivityStop " + activity.toString());
		// Mirrors the start overload: set the pairs on the tracker, send the stop, then clear
		// exactly the slots that were set; a null list is not accepted.
		if(mEasyTracker == null)
		{
			return;
		}
		//Set the custom metrics for the activity stop hit
		for(Pair<Integer, Object> p : c_dimensions)
		{
			if(p.second instanceof Integer)
			{
				Integer val = (Integer)p.second;
				mEasyTracker.set(Fields.customMetric(p.first), val.toString());
			}
			else if(p.second instanceof String)
			{
				String val = (String)p.second;
				mEasyTracker.set(Fields.customMetric(p.first), val);
			}
		}
		// The stop is sent while the custom metric values are still set on the tracker, then the
		// screen name is cleared as in the plain overload.
		mEasyTracker.activityStop(activity);
		mEasyTracker.set("&cd", null);
		//Clear the custom metrics again
		for(Pair<Integer, Object> p : c_dimensions)
		{
			if(p.second instanceof Integer)
			{
				mEasyTracker.set(Fields.customMetric(p.first), null);
			}
			else if(p.second instanceof String)
			{
				mEasyTracker.set(Fields.customMetric(p.first), null);
			}
		}
	}
	/**
	 * Single receiver for every action added in initialize(); it runs on the thread Android uses
	 * for context-registered receivers.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try
			{
				// Any RuntimeException from a handler is caught and logged, so one bad intent (a
				// missing extra read with name(), an enum ordinal out of range) drops only that
				// hit.
				onReceiveBroadcastIntent(intent);
			}
			catch(RuntimeException e)
			{
				Log.e("ScsCommander", "onReceive: unable to report " + intent.getAction(), e);
			}
		}
	};
	/**
	 * Dispatches the received broadcast to the matching report method.
	 * @param intent
	 */
	private void onReceiveBroadcastIntent(Intent intent)
	{
		// The action must be non-null; each branch reads that action's extras, decodes enum
		// ordinals with values()[n] and calls one report method.
		Log.d("ScsCommander", "onReceiveBroadcastIntent: received " + intent.getAction());
		if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT"))
		{
			// A missing duration extra gives -1 / 1000, which is 0 in integer division, so the
			// check below fails and the duration stays 0.
			long duration = 0;
			long start_ms = intent.getLongExtra("sip_call_start_time", -1);
			long t_diff = intent.getLongExtra("sip_call_duration", -1) / 1000;
			VoipCallError.VoipCallErrorEnum error = (VoipCallError.VoipCallErrorEnum)intent.getSerializableExtra("sip_call_error");
			long end = System.currentTimeMillis() / 1000;
			if(t_diff > 0 && t_diff <= end)
			{
				duration = end - t_diff + 1;
			}
			
			String type = OUTBOUND_CALL;
			// A missing type extra reads as false, so a call-ended intent without it is reported
			// as outbound.
			if(intent.getBooleanExtra("type", false))
			{
				type = INBOUND_CALL;
			}
			
			ScsCommander.NetworkConnectionType network_type = 
					(ScsCommander.NetworkConnectionType)intent.getSerializableExtra("network_type");
			// Audio details may be missing; reportVoipCallEvent then sends "Unknown" as the codec.
			VoipAudioDetails details = intent.getParcelableExtra("sip_call_audio_details"); 
			Log.d("ScsCommander", "onCallEnded " + type + " duration sec: " + duration + 
					" error: " + error.name() + " " + network_type);
			reportVoipCallEvent(type, duration, error, network_type, details);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_MODE_CHANGE_INTENT"))
		{
			reportVoipModeChange((VoipManager.VoipOperationMode)intent.getSerializableExtra("old_kind"),
					(VoipManager.VoipOperationMode)intent.getSerializableExtra("new_kind"));
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_CODEC_PREFS_CHANGE_INTENT"))
		{
			// Codec names arrive in the old_kind and new_kind extras, the same keys other change
			// broadcasts use for their before and after values.
			String old_codec = intent.getStringExtra("old_kind");
			String new_codec = intent.getStringExtra("new_kind");
			reportVoipCodecChange((ScsCommander.NetworkConnectionType)intent.getSerializableExtra("network_type"), 
					old_codec, new_codec);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_ATTEMPT_MADE"))
		{
			String contact = intent.getStringExtra("call_destination");
			String facility = intent.getStringExtra("call_facility_extra");
			String origin = intent.getStringExtra("call_origination");
			String ctype = intent.getStringExtra("call_contact_type");
			// Result travels as an enum ordinal with default 0, so an intent without scs_result
			// reports the first ScsResult constant.
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			Log.d("ScsCommander", "Call attempt dialed: " + contact +  " facility: " + facility + " origin: " + origin +
					" ctype: " + ctype + " result: " + result);
			reportCallAttempt(facility, origin, ctype, result);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCAL_PRESENCE_CHANGED"))
		{
			LocalPresenceManager.PresenceChangeOrigin origin = 
					(LocalPresenceManager.PresenceChangeOrigin)intent.getSerializableExtra("presence_origin");
			// Only presence changes whose origin is LocalPresence are reported; a missing origin
			// or any other origin sends nothing.
			if(origin != null && origin == LocalPresenceManager.PresenceChangeOrigin.LocalPresence)
			{
				reportLocalPresenceUpdated(intent.getStringExtra("presence_state"), 
						intent.getStringExtra("status_message"));
			}
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GEO_PUBLISH_SETTING_CHANGED"))
		{
			boolean value = intent.getBooleanExtra("publish_location", false);
			reportPublishGeoLocationChanged(value);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GEO_PRESENCE_PRECISION_CHANGED"))
		{
			LocationPrecision precision = (LocationPrecision)intent.
					getSerializableExtra("location_precision");
			reportGeoLocationPrecisionChanged(precision);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_OBSERVED"))
		{
			ArrayList<String> observers = intent.getStringArrayListExtra("observers");
			// Only the first LOCATION_OBSERVED of a run sets the start, so later observed
			// broadcasts (for example a changed observer count) keep the original start time.
			if(mObservingLocationStartSeconds == 0)
			{
				long sec = SystemClock.elapsedRealtime() / 1000;
				mObservingLocationStartSeconds = sec;
			}
			// Sends the current observer count and the precision setting read from the geo
			// locator, not from the intent.
			reportLocationBeingObserved(observers.size(), mApp.getGeoLocator().getLocationPrecisionSetting());
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_NOT_OBSERVED"))
		{
			// Duration is measured from the stored start, which is then reset to 0 so the next
			// LOCATION_OBSERVED starts a new run.
			reportLocationNotBeingObserved(mObservingLocationStartSeconds);
			mObservingLocationStartSeconds = 0;
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_FACILITY_CHANGED_ACTION"))
		{
			reportCallFacilityChanged(intent.getStringExtra("call_facility_extra"));
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.CallFacilityManager.CALL_FACILITY_NUMBER_CHANGE_EVENT"))
		{
			String number = intent.getStringExtra("call_facility_number_extra");
			String facility = intent.getStringExtra("call_facility_extra");
			CallFacilityManager.CallFacilityChangeOrigin origin = (CallFacilityManager.CallFacilityChangeOrigin)intent.
					getSerializableExtra("call_facility_origin_extra");
			// Decoded the same way as other results: ordinal from scs_result with default 0.
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			reportCallFacilityNumberChanged(facility, number, origin, result);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ReliableFileTransferManager.intent.action.FILE_TRANSFER_FAILURE"))
		{
			// All three file-transfer actions share one report; the enum constant chosen here
			// becomes the GA event action.
			reportFileTransferEvent(FileTransferEvent.transfer_failure, intent);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ReliableFileTransferManager.intent.action.FILE_TRANSFER_SUCCESS"))
		{
			reportFileTransferEvent(FileTransferEvent.transfer_success, intent);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ReliableFileTransferManager.intent.action.FILE_TRANSFER_GIVEUP"))
		{
			reportFileTransferEvent(FileTransferEvent.transfer_giveup, intent);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.SelfVcardManager.AVATAR_PICKED"))
		{
			SelfAvatarPicker.AvatarSource source = 
					(SelfAvatarPicker.AvatarSource)intent.getSerializableExtra("source");
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			String error = intent.getStringExtra("natural_language_response");
			// File size travels as an int extra and is widened to long; it becomes both the event
			// value and a count metric.
			long size = intent.getIntExtra("file_size", 0);
			reportSelfAvatarPick(source, error, size, result);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipAudioManager.TRANSDUCER_CHANGED"))
		{
			String type = intent.getStringExtra("transducerName");
			VoipAudioManager.AudioOperationSource source = 
					(VoipAudioManager.AudioOperationSource)intent.getSerializableExtra("source");
			// Changes with no source or an AUTOMATIC source are not reported, so only transducer
			// changes from a non-automatic source reach analytics; the mute branches below use the
			// same rule.
			if(source != null && source != VoipAudioManager.AudioOperationSource.AUTOMATIC)
			{
				reportTransducerChangedEvent(type, source);
			}
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_MUTED_INTENT"))
		{
			VoipAudioManager.AudioOperationSource source = 
					(VoipAudioManager.AudioOperationSource)intent.getSerializableExtra("source");
			if(source != null && source != VoipAudioManager.AudioOperationSource.AUTOMATIC)
			{
				reportMuteEvent(AUDIO_MUTE_ACTION, source);
			}
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_UNMUTED_INTENT"))
		{
			VoipAudioManager.AudioOperationSource source = 
					(VoipAudioManager.AudioOperationSource)intent.getSerializableExtra("source");
			if(source != null && source != VoipAudioManager.AudioOperationSource.AUTOMATIC)
			{
				reportMuteEvent(AUDIO_UNMUTE_ACTION, source);
			}
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsLogManager.LOG_LEVEL_CHANGE_INTENT"))
		{
			String old_level = intent.getStringExtra("old_kind");
			String new_level = intent.getStringExtra("new_kind");
			reportLogLevelChangeEvent(old_level, new_level);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsLogManager.LOG_SMACK_LEVEL_CHANGE_INTENT"))
		{
			boolean old_detail = intent.getBooleanExtra("old_kind", false);
			boolean new_detail = intent.getBooleanExtra("new_kind", false);
			reportSmackLogLevelChangeEvent(old_detail, new_detail);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsLogManager.LOG_LIMIT_CHANGE_INTENT"))
		{
			// Log limits are ints with default 0; both the metric and the dimension slots of the
			// report carry them.
			int old_level = intent.getIntExtra("old_kind", 0);
			int new_level = intent.getIntExtra("new_kind", 0);
			reportLogLimitChangeEvent(old_level, new_level);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_USER_ACTION"))
		{
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			ScsFollowManager.FollowCommandSource source = 
					(ScsFollowManager.FollowCommandSource)intent.getSerializableExtra("source");
			reportFollowUserEvent(FOLLOW_USER_ACTION, source, result);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsFollowManager.intent.action.UNFOLLOW_USER_ACTION"))
		{
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			ScsFollowManager.FollowCommandSource source = 
					(ScsFollowManager.FollowCommandSource)intent.getSerializableExtra("source");
			reportFollowUserEvent(UNFOLLOW_USER_ACTION, source, result);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsFollowManager.intent.action.FOLLOW_MODE_CHANGED_ACTION"))
		{
			String old_mode = intent.getStringExtra("old_kind");
			String new_mode = intent.getStringExtra("new_kind");
			reportFollowModeChange(old_mode, new_mode);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ChangePasswordScreen.PASSWORD_CHANGED_REPORT"))
		{
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			// Password result is decoded from its ordinal in change_password_result_extra; default
			// 0 picks the first constant.
			ChangePasswordResult.ChangePasswordResultEnum changePasswordResult = ChangePasswordResult.ChangePasswordResultEnum.
					values()[intent.getIntExtra("change_password_result_extra", 0)];
			reportPasswordChangeEvent(result, changePasswordResult);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsCommander.EULA_ACCEPTED_ACTION"))
		{
			// The old_kind extra carries whether this acceptance was the first one; it becomes
			// event value 1 or 0.
			boolean first = intent.getBooleanExtra("old_kind", false);
			reportEULAAcceptedEvent(first);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.VoicemailDownloadManager.VM_DOWNLOAD_MODE_CHANGE_INTENT"))
		{
			VoicemailDownloadManager.VmDownloadMode oldMode = (VoicemailDownloadManager.VmDownloadMode)intent.getSerializableExtra("old_kind");
			VoicemailDownloadManager.VmDownloadMode newMode = (VoicemailDownloadManager.VmDownloadMode)intent.getSerializableExtra("new_kind");
			reportVmDownloadModeChange(oldMode, newMode);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.VoicemailDownloadManager.VM_DOWNLOAD_RESULT_INTENT"))
		{
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			long duration_sec = intent.getLongExtra("time_sec", 0);
			VoicemailDownloadManager.VmFetchOrigin origin = (VoicemailDownloadManager.VmFetchOrigin)intent.getSerializableExtra("source");
			VoicemailDownloadManager.VmFetchTarget target = (VoicemailDownloadManager.VmFetchTarget)intent.getSerializableExtra("target");
			String vm_id = intent.getStringExtra("vm_handle");
			String vm = intent.getStringExtra("voicemail_message");
			// Downloads started by the VoicemailDownloadManager origin are skipped here, leaving
			// only results from other origins.
			if(origin != VoicemailDownloadManager.VmFetchOrigin.DownloadManager)
			{
				reportVmDownloadResultEvent(result, origin, duration_sec, target, vm_id, vm);
			}
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LEAVING_VOICEMAIL"))
		{
			// The depositing action reads sender_vm_handle, while the deposited and aborted
			// actions below read vm_handle.
			reportVmDepositEvent(VM_DEPOSITING_ACTION, intent.getStringExtra("sender_vm_handle"));
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LEFT_VOICEMAIL"))
		{
			reportVmDepositEvent(VM_DEPOSITED_ACTION, intent.getStringExtra("vm_handle"));
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.ABORTED_VOICEMAIL"))
		{
			reportVmDepositEvent(VM_DIDNOT_DEPOSIT_ACTION, intent.getStringExtra("vm_handle"));
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.LISTENT_VOICEMAIL_ACTION"))
		{
			reportVmListenPickupEvent(VM_LISTEN_ACTION, intent.getStringExtra("vm_handle"), 
					ScsResult.values()[intent.getIntExtra("scs_result", 0)], 
					intent.getStringExtra("call_facility_extra"));
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.PICKUP_VOICEMAIL_ACTION"))
		{
			reportVmListenPickupEvent(VM_PICKUP_ACTION, intent.getStringExtra("vm_handle"), 
					ScsResult.values()[intent.getIntExtra("scs_result", 0)], 
					intent.getStringExtra("call_facility_extra"));
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.VOICEMAIL_MARKED_READ_ACTION"))
		{
			String vm_id = intent.getStringExtra("vm_handle");
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			ScsVoicemailManager.VmActionSource source = (ScsVoicemailManager.VmActionSource)intent.getSerializableExtra("source");
			// Automatic voicemail changes are skipped; the read, unread, delete and move branches
			// all use this source check.
			if(source != null && source != ScsVoicemailManager.VmActionSource.Automatic)
			{
				reportVmAlterEvent(VM_MARKED_READ_ACTION, vm_id, null, result, source);
			}
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.VOICEMAIL_MARKED_UNREAD_ACTION"))
		{
			String vm_id = intent.getStringExtra("vm_handle");
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			ScsVoicemailManager.VmActionSource source = (ScsVoicemailManager.VmActionSource)intent.getSerializableExtra("source");
			if(source != null && source != ScsVoicemailManager.VmActionSource.Automatic)
			{
				reportVmAlterEvent(VM_MARKED_UNREAD_ACTION, vm_id, null, result, source);
			}
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.VOICEMAIL_DELETE_ACTION"))
		{
			String vm_id = intent.getStringExtra("vm_handle");
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			ScsVoicemailManager.VmActionSource source = (ScsVoicemailManager.VmActionSource)intent.getSerializableExtra("source");
			if(source != null && source != ScsVoicemailManager.VmActionSource.Automatic)
			{
				reportVmAlterEvent(VM_DELETE_ACTION, vm_id, null, result, source);
			}
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.VOICEMAIL_MOVE_TO_FOLDER_ACTION"))
		{
			String vm_id = intent.getStringExtra("vm_handle");
			String folder = intent.getStringExtra("target");
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			ScsVoicemailManager.VmActionSource source = (ScsVoicemailManager.VmActionSource)intent.getSerializableExtra("source");
			if(source != null && source != ScsVoicemailManager.VmActionSource.Automatic)
			{
				reportVmAlterEvent(VM_MOVE_ACTION, vm_id, folder, result, source);
			}
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ConferenceManager.ALIAS"))
		{
			ConferenceManager.ConferenceActionSource source = 
					(ConferenceManager.ConferenceActionSource)intent.getSerializableExtra("source");
			reportConferenceEvent(CONFERENCE_ALIAS_ACTION, source, ScsResult.SCS_OK, 0);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ConferenceManager.USERACTION"))
		{
			ConferenceManager.ConferenceActionSource source = (ConferenceManager.ConferenceActionSource)intent.getSerializableExtra("source");
			String action = intent.getStringExtra("type");
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			int id = intent.getIntExtra("identifier", 0);
			// A group conference operation sends one intent per member; only the one whose
			// identifier equals count is reported. With count 3, identifier 2 is only logged and
			// identifier 3 sends a hit with 3 in DATA_COUNT1; an intent with neither extra has 0
			// == 0 and is reported with count 0.
			int nr = intent.getIntExtra("count", 0);
			//A group performed conference operation generates n multiple intents, only the top level intent must be uploaded into analytics
			if(id == nr)
			{
				reportConferenceEvent(action, source, result, nr);
			}
			else
			{
				Log.d("ScsCommander", "reportConferenceEvent group action - not reporting: " + id + ":" + nr);
			}
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ConferenceManager.CONFENDED"))
		{
			int nr = intent.getIntExtra("count", 0);
			long duration_sec = intent.getLongExtra("time_sec", 0);
			reportConferenceEndEvent(nr, duration_sec);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.AppLifeCycleMonitor.APP_LIFE_CYCLE_REPORT"))
		{
			// Periodic summary from the life cycle monitor; it is the only life cycle broadcast
			// that produces hits.
			reportAppLifeCycleEvent(APP_SUMMARY_EVENT, intent);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ExternalCallManager.RESULT"))
		{
			String action = intent.getStringExtra("type");
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			String type = intent.getStringExtra("old_kind");
			String number = intent.getStringExtra("new_kind");
			reportExternalCallEvent(action, result, type, number);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.MobileTwinningManager.TWIN_USER_ACTION"))
		{
			MobileTwinningManager.TwinningActionSource source = 
					(MobileTwinningManager.TwinningActionSource)intent.getSerializableExtra("source");
			String number = intent.getStringExtra("new_kind");
			String action = intent.getStringExtra("type");
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			reportTwinUserEvent(action, source, result, number);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.CallLogsManager.USER_ACTION"))
		{
			String action = intent.getStringExtra("type");
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			CallLogEntry.CallLogEntryType type = (CallLogEntry.CallLogEntryType)intent.getSerializableExtra("call_logs_type");
			reportCallLogEvent(action, result, type);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ImConversationManager.NewImAction"))
		{
			String new_im_msg = intent.getStringExtra("new_in_messages");
			String new_im_auto_msg = intent.getStringExtra("new_in_auto_messages");
			String new_sent_im = intent.getStringExtra("new_out_messages");
			String new_sent_im_auto = intent.getStringExtra("new_out_auto_messages");
			reportInstantMessagesEvent(new_im_msg, new_im_auto_msg, new_sent_im, new_sent_im_auto);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ImConversationManager.UserAction"))
		{
			String action = intent.getStringExtra("type");
			reportInstantMessagesUserEvent(action);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.ContactGroupManager.UserAction"))
		{
			String action = intent.getStringExtra("type");
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			reportContactGroupUserEvent(action, result);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.logging.LogTransmitter.LogTransmission"))
		{
			LogTransmitter.LogTransmitOrigin origin = 
					(LogTransmitter.LogTransmitOrigin)intent.getSerializableExtra("source");
			// Log transmissions triggered by crash reports are not reported; every other origin
			// is.
			if(origin != LogTransmitter.LogTransmitOrigin.CrashReport)
			{
				reportLogTransmissionEvent(origin);
			}
		}
		
		
		// These two actions are checked in a separate chain after the first; their action strings
		// match no branch above, so an intent still reaches at most one report.
		if(intent.getAction().equals("com.jaltatia.ScsCommander.ScsCallInterceptor.CallInterceptChange"))
		{
			String old_mode = intent.getStringExtra("old_kind");
			String new_mode = intent.getStringExtra("new_kind");
			reportCallInterceptModeChange(old_mode, new_mode);
		}
		else if(intent.getAction().equals("com.jaltatia.ScsCommander.GeoPresenceLocationDestroyer.LocationDestroyed"))
		{
			String type = intent.getStringExtra("type");
			String source = intent.getStringExtra("source");
			ScsResult result = ScsResult.values()[intent.getIntExtra("scs_result", 0)];
			reportGeoLocationDestroyed(source, type, result);
		}
	}
	
	/**
	 * Reports the periodic app life cycle summary as two GA events: the event counters and the time shares.
	 * @param eventName
	 * @param intent
	 */
	private void reportAppLifeCycleEvent(String eventName,  Intent intent)
	{
		// Only the summary action produces hits; any other action name returns without sending.
		if(!eventName.equals(APP_SUMMARY_EVENT))
		{
			return;
		}
		// Interval length in seconds, 0 when missing; it is sent as the event value and, as text,
		// in the DATA_TIME1 metric of both hits, e.g. 3600 gives value 3600 and metric "3600".
		Long duration_sec = intent.getLongExtra("INTERVAL_IN_SEC", 0);
		String dur = Long.toString(duration_sec);
		// First hit: eleven event counters from the intent, each defaulting to 0, in count slots 1
		// to 11, plus server type, build, variant and version, the VoIP registration ports and the
		// unique id as dimensions; mServerInfo must be non-null here.
		mEasyTracker.send(MapBuilder
			.createEvent(APP_LIFE_CYCLE_CATEGORY,     // Event category (required)
						 APP_LIFE_EVENT_SUMMARY_EVENT,  // Event action (required)
					     null,   // Event label
					     duration_sec)            // Event value
			    		.set(Fields.customMetric(DATA_TIME1_INDEX), dur) 
						.set(Fields.customMetric(DATA_ITEM1_INDEX), null) 
						.set(Fields.customMetric(DATA_ITEM2_INDEX), null) 
						.set(Fields.customMetric(DATA_COUNT1_INDEX), Integer.toString(intent.
								getIntExtra("APP_START_EVENTS", 0)))
						.set(Fields.customMetric(DATA_COUNT2_INDEX), Integer.toString(intent.
								getIntExtra("APP_SHUTDOWN_EVENTS", 0)))
						.set(Fields.customMetric(DATA_COUNT3_INDEX), Integer.toString(intent.
								getIntExtra("APP_RESTART_EVENTS", 0)))
						.set(Fields.customMetric(DATA_COUNT4_INDEX), Integer.toString(intent.
								getIntExtra("APP_RECONNECT_EVENTS", 0)))
						.set(Fields.customMetric(DATA_COUNT5_INDEX), Integer.toString(intent.
								getIntExtra("APP_CONNECT_EVENTS", 0)))
						.set(Fields.customMetric(DATA_COUNT6_INDEX), Integer.toString(intent.
								getIntExtra("APP_DISCONNECT_EVENTS", 0)))
						.set(Fields.customMetric(DATA_COUNT7_INDEX), Integer.toString(intent.
								getIntExtra("APP_OPER_EVENTS", 0)))
						.set(Fields.customMetric(DATA_COUNT8_INDEX), Integer.toString(intent.
								getIntExtra("APP_NETWORK_EVENTS", 0)))
						.set(Fields.customMetric(DATA_COUNT9_INDEX), Integer.toString(intent.
								getIntExtra("APP_VOIP_REG_EVENTS", 0)))
						.set(Fields.customMetric(DATA_COUNT10_INDEX), Integer.toString(intent.
								getIntExtra("APP_VOIP_REG_SECURE_EVENTS", 0)))
						.set(Fields.customMetric(DATA_COUNT11_INDEX), Integer.toString(intent.
								getIntExtra("TOTAL_CRASH_REPORT_EVENTS", 0)))
						.set(Fields.customDimension(DATA_ITEM1_INDEX), mServerInfo.getServerType())
						.set(Fields.customDimension(DATA_ITEM2_INDEX), mServerInfo.getBuildNumber())
						.set(Fields.customDimension(DATA_ITEM3_INDEX), mServerInfo.getVariant())
						.set(Fields.customDimension(DATA_ITEM4_INDEX), mServerInfo.getVersion())
						.set(Fields.customDimension(DATA_ITEM5_INDEX), intent.
								getStringExtra("APP_VOIP_REG_PORTS"))
						.set(Fields.customDimension(UNIQUE_ID_INDEX), mUniqueId)
			  	.build());
		// Second hit for the same interval: twelve time-share values in count slots 1 to 12, while
		// dimensions 6 to 9 are set to null instead of carrying server info.
		mEasyTracker.send(MapBuilder
			.createEvent(APP_LIFE_CYCLE_CATEGORY,     // Event category (required)
						 APP_LIFE_TIME_SUMMARY_EVENT,  // Event action (required)
					     null,   // Event label
					     duration_sec)            // Event value
			    		.set(Fields.customMetric(DATA_TIME1_INDEX), dur) 
						.set(Fields.customMetric(DATA_ITEM1_INDEX), null) 
						.set(Fields.customMetric(DATA_ITEM2_INDEX), null) 
						.set(Fields.customMetric(DATA_COUNT1_INDEX), Integer.toString(intent.
								getIntExtra("RUNNING_TIME_PERCENT", 0)))
						.set(Fields.customMetric(DATA_COUNT2_INDEX), Integer.toString(intent.
								getIntExtra("RUNNING_WIFI_TIME_SHARE", 0)))
						.set(Fields.customMetric(DATA_COUNT3_INDEX), Integer.toString(intent.
								getIntExtra("RUNNING_MOBILE_TIME_SHARE", 0)))
						.set(Fields.customMetric(DATA_COUNT4_INDEX), Integer.toString(intent.
								getIntExtra("OPERATIONAL_TIME_PERCENT", 0)))
						.set(Fields.customMetric(DATA_COUNT5_INDEX), Integer.toString(intent.
								getIntExtra("OPERATIONAL_WIFI_TIME_SHARE", 0)))
						.set(Fields.customMetric(DATA_COUNT6_INDEX), Integer.toString(intent.
								getIntExtra("DISCONNECTED_TIME_PERCENT", 0)))
						.set(Fields.customMetric(DATA_COUNT7_INDEX), Integer.toString(intent.
								getIntExtra("DISCONNECTED_WIFI_TIME_SHARE", 0)))
						.set(Fields.customMetric(DATA_COUNT8_INDEX), Integer.toString(intent.
								getIntExtra("DISCONNECTED_MOBILE_TIME_SHARE", 0)))
						.set(Fields.customMetric(DATA_COUNT9_INDEX), Integer.toString(intent.
								getIntExtra("VOIP_ENABLED_MOBILE_TIME_SHARE", 0)))
						.set(Fields.customMetric(DATA_COUNT10_INDEX), Integer.toString(intent.
								getIntExtra("VOIP_ENABLED_WIFI_TIME_SHARE", 0)))
						.set(Fields.customMetric(DATA_COUNT11_INDEX), Integer.toString(intent.
								getIntExtra("VOIP_REG_MOBILE_TIME_SHARE", 0)))
						.set(Fields.customMetric(DATA_COUNT12_INDEX), Integer.toString(intent.
								getIntExtra("VOIP_REG_WIFI_TIME_SHARE", 0)))
						.set(Fields.customDimension(DATA_ITEM1_INDEX), null)
						.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
						.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
						.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
			  	.build());
	}
	private void reportAppLifeCycleEvent(String action)
	{
		//Single life cycle events are not reported, only the summary is.
	}
	//
	//
	//
	private void reportVoipCallEvent(String type, long duration_sec, VoipCallError.VoipCallErrorEnum error, 
			ScsCommander.NetworkConnectionType network_type, VoipAudioDetails details)
	{
		Log.d("ScsCommander", "reportVoipCallEvent");
		// Codec stays "Unknown" when the intent had no audio details; error and network type must
		// be non-null because their names are read.
		String codec = "Unknown";
		if(details != null)
		{
			codec = details.getCodec();
		}
		// The same duration goes out twice, as the event value and as the DATA_TIME1 metric;
		// dimensions carry network, codec, error and call direction.
		mEasyTracker.send(MapBuilder
			.createEvent(VOIP_CALL_CATEGORY,     // Event category (required)
					     VOIP_CALL_EVENT,  // Event action (required)
					     null,   // Event label
					     duration_sec)            // Event value
	    			.set(Fields.customMetric(DATA_TIME1_INDEX), Long.toString(duration_sec))
	    			.set(Fields.customMetric(DATA_ITEM1_INDEX),null)
	    			.set(Fields.customMetric(DATA_ITEM2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM1_INDEX), network_type.name())
					.set(Fields.customDimension(DATA_ITEM2_INDEX), codec)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), error.name())
					.set(Fields.customDimension(DATA_ITEM4_INDEX), type)
		  	.build());
	}
	//
	//
	//
	private void reportCallAttempt(String facility, String origin, String ctype, ScsResult result)
	{
		Log.d("ScsCommander", "reportCallAttempt");
		// No event value or metrics; the three strings and the result name go into dimensions 6 to
		// 8.
		mEasyTracker.send(MapBuilder
			.createEvent(CALL_CATEGORY,     // Event category (required)
						 CALL_ATTEMPT,  // Event action (required)
					     null,   // Event label
					     null)            // Event value
	    			.set(Fields.customMetric(DATA_TIME1_INDEX), null)
	    			.set(Fields.customMetric(DATA_ITEM1_INDEX),null)
	    			.set(Fields.customMetric(DATA_ITEM2_INDEX),null)
	    			.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX),null)
					.set(Fields.customDimension(DATA_ITEM1_INDEX), facility)
					.set(Fields.customDimension(DATA_ITEM2_INDEX), origin)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), result.name())
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportLocalPresenceUpdated(String type, String current)
	{
		Log.d("ScsCommander", "reportLocalPresenceUpdated " + type + " status " + current);
		// The status message is reduced to a flag: a null or empty message sends metric "0", any
		// other text sends "1", so the text itself is never sent.
		boolean status_set = false;
		if(current != null && current.length() > 0)
		{
			status_set = true;
		}
		mEasyTracker.send(MapBuilder
			.createEvent(PRESENCE_CATEGORY,     // Event category (required)
						 PRESENCE_UPDATE,  // Event action (required)
					     null,   // Event label
					     null)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX),null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),status_set ? "1" : "0")
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), type)
				.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportPublishGeoLocationChanged(boolean value)
	{
		Log.d("ScsCommander", "reportPublishGeoLocationChanged " + value);
		mEasyTracker.send(MapBuilder
			.createEvent(GEO_CATEGORY,     // Event category (required)
					     GEO_PUBLISH_CHANGED,  // Event action (required)
					     null,   // Event label
					     null)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), Boolean.toString(value))
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportGeoLocationPrecisionChanged(LocationPrecision precision)
	{
		Log.d("ScsCommander", "reportGeoLocationPrecisionChanged " + precision);
		mEasyTracker.send(MapBuilder
			.createEvent(GEO_CATEGORY, GEO_PRECISION_CHANGED, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), precision.name())
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportLocationBeingObserved(int count, LocationPrecision precision)
	{
		Log.d("ScsCommander", "reportLocationBeingObserved " + count);
		mEasyTracker.send(MapBuilder
				.createEvent(LOCATION_CATEGORY, GEO_LOCATION_OBSERVED, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), Integer.toString(count))
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), precision.name())
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportLocationNotBeingObserved(long start_sec)
	{
		// Uses elapsedRealtime like the start value stored in the receiver, so sleep and
		// wall-clock changes do not skew the difference.
		long sec = SystemClock.elapsedRealtime() / 1000;
		// Subtraction happens only when the current second is past the start: start 1000 and now
		// 1090 sends 90; with start 0 (no observed broadcast first) the full uptime in seconds is
		// sent.
		if(sec > start_sec)
		{
			sec -= start_sec;
		}
		Log.d("ScsCommander", "reportLocationNotBeingObserved " + start_sec + " " + sec);
		mEasyTracker.send(MapBuilder
			.createEvent(LOCATION_CATEGORY, GEO_LOCATION_NOT_OBSERVED, null, sec)
				.set(Fields.customMetric(DATA_TIME1_INDEX), Long.toString(sec))
				.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
				.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
				.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
				.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
				.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
				.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM1_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportVoipModeChange(VoipManager.VoipOperationMode old_mode, VoipManager.VoipOperationMode new_mode)
	{
		Log.d("ScsCommander", "reportVoipModeChange from " + old_mode + " to " + new_mode);
		mEasyTracker.send(MapBuilder
			.createEvent(VOIP_CATEGORY,
					VOIP_MODE_CHANGE_EVENT,
					null,   // Event label
					null)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX),null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), new_mode.name())
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), old_mode.name())
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportVoipCodecChange(ScsCommander.NetworkConnectionType type, String old_codec, String new_codec)
	{
		Log.d("ScsCommander", "reportVoipCodecChange type: " + type.name() + " from " + old_codec + " to " + new_codec);
		mEasyTracker.send(MapBuilder
			.createEvent(VOIP_CATEGORY,
					VOIP_CODEC_CHANGE_EVENT,
					null,   // Event label
					null)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX),null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM1_INDEX), type.name())
					.set(Fields.customDimension(DATA_ITEM2_INDEX), new_codec)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), old_codec)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportCallFacilityChanged(String new_facility) 
	{
		Log.d("ScsCommander", "reportCallFacilityChanged " + new_facility);
		mEasyTracker.send(MapBuilder
			.createEvent(CALL_FACILITY_CATEGORY,
					CALL_FACILITY_CHANGED,
					null,   // Event label
					null)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX),null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM1_INDEX), new_facility)
					.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportCallFacilityNumberChanged(
			String facility, String number, CallFacilityManager.CallFacilityChangeOrigin origin, ScsResult result) 
	{
		Log.d("ScsCommander", "reportCallFacilityNumberChanged " + facility + " " + origin.name() + " " + result.name());
		mEasyTracker.send(MapBuilder
			.createEvent(CALL_FACILITY_CATEGORY,
					CALL_FACILITY_NUMBER_CHANGED,
					null,   // Event label
					null)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX),null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), facility)
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), origin.name())
				.set(Fields.customDimension(DATA_ITEM3_INDEX), result.name())
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportFileTransferEvent(FileTransferEvent ev, Intent intent)
	{
		String type = intent.getStringExtra("transfer_type");
		long file_size = intent.getLongExtra("file_size", 0);
		long duration_sec = intent.getLongExtra("time_sec", 0);
		int retries = intent.getIntExtra("retries", 0);
		ScsCommander.NetworkConnectionType network_type = (ScsCommander.NetworkConnectionType)intent.
				getSerializableExtra("network_type");
		
		Log.d("ScsCommander", "reportFileTransferEvent " + ev + " " + type + " size: " + file_size + 
				" duration: " + duration_sec + " retries: " + retries);
		// The transfer event enum name is the action, duration is the value and time metric, and
		// retries and file size go to count slots 1 and 2; network_type must be non-null.
		mEasyTracker.send(MapBuilder
			.createEvent(FILE_TRANSFER_CATEGORY,
					 ev.name(),   // Event action (required)
					 null,   // Event label
					 duration_sec)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), Long.toString(duration_sec))
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), Integer.toString(retries))
					.set(Fields.customMetric(DATA_COUNT2_INDEX), Long.toString(file_size))
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
		  		.set(Fields.customDimension(DATA_ITEM1_INDEX), type)
		  		.set(Fields.customDimension(DATA_ITEM2_INDEX), network_type.name())
		  		.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	/**
	 * Constant names are sent as GA event actions through name(), so renaming a constant changes
	 * the reported action string.
	 */
	enum FileTransferEvent
	{
		transfer_success,
		transfer_failure,
		transfer_giveup
	}
	//
	//
	//
	private void reportSelfAvatarPick(SelfAvatarPicker.AvatarSource source, String error, 
			long size, ScsResult result) 
	{
		Log.d("ScsCommander", "reportSelfAvatarPick " + source + " size: " + size + " error: " + error);
		// Picked image size is both event value and DATA_COUNT1 metric; the source name, error
		// text and result fill dimensions 6 to 8.
		mEasyTracker.send(MapBuilder
			.createEvent(AVATAR_PICK_CATEGORY,
					AVATAR_PICK_ACTION,
					null,   // Event label
					size)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), Long.toString(size))
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), source.name())
				.set(Fields.customDimension(DATA_ITEM2_INDEX), error)
				.set(Fields.customDimension(DATA_ITEM3_INDEX), result.name())
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportTransducerChangedEvent(String type, VoipAudioManager.AudioOperationSource source)
	{
		Log.d("ScsCommander", "reportTransducerChangedEvent type: " + type + " source: " + source);
		mEasyTracker.send(MapBuilder
			.createEvent(AUDIO_TRANSCDUCER_CATEGORY,
					AUDIO_TRANSCDUCER_ACTION,
					null,   // Event label
					null)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), type)
				.set(Fields.customDimension(DATA_ITEM2_INDEX), source.name())
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportMuteEvent(String action, VoipAudioManager.AudioOperationSource source)
	{
		Log.d("ScsCommander", "reportMuteEvent type: " + action + " source: " + source);
		// The action string is both the GA action and dimension 6, so muted and unmuted hits can
		// be split by either field.
		mEasyTracker.send(MapBuilder
			.createEvent(AUDIO_MUTE_CATEGORY,
					action,
					null,   // Event label
					null)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM1_INDEX), action)
					.set(Fields.customDimension(DATA_ITEM2_INDEX), source.name())
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportLogLevelChangeEvent(String old_level, String new_level)
	{
		Log.d("ScsCommander", "reportLogLevelChange old: " + old_level + " new: " + new_level);
		// New level goes first in dimension 6 and old level in dimension 7, the order used by
		// every change report in this class.
		mEasyTracker.send(MapBuilder
				.createEvent(LOG_CATEGORY, LOG_LEVEL_CHANGE_ACTION, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), new_level)
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), old_level)
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	

	private void reportPasswordChangeEvent(ScsResult result, ChangePasswordResult.ChangePasswordResultEnum changePasswordResult)
	{
		Log.d("ScsCommander", "reportPasswordChangeEvent result: " + result.toString() + " changeResult: " + changePasswordResult.toString());
		// Both enum names are read, so the receiver's decoded result values must be non-null,
		// which values()[n] ensures when n is in range.
		mEasyTracker.send(MapBuilder
				.createEvent(CHANGE_PASSWORD_CATEGORY, CHANGE_PASSWORD_EVENT, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), result.name())
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), changePasswordResult.name())
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	
	private void reportSmackLogLevelChangeEvent(boolean old_detail, boolean new_detail)
	{
		Log.d("ScsCommander", "reportSmackLogLevelChangeEvent old: " + old_detail + " new: " + new_detail);
		mEasyTracker.send(MapBuilder
				.createEvent(LOG_CATEGORY, LOG_SMACK_CHANGE_ACTION, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), Boolean.toString(new_detail))
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), Boolean.toString(old_detail))
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	private void reportLogLimitChangeEvent(int old_level, int new_level)
	{
		Log.d("ScsCommander", "reportLogLimitChangeEvent old: " + old_level + " new: " + new_level);
		// The same two limits are sent twice, as numeric count metrics and as text dimensions,
		// e.g. 5 to 10 gives metrics 10 and 5 and dimensions "10" and "5".
		mEasyTracker.send(MapBuilder
				.createEvent(LOG_CATEGORY, LOG_LIMIT_CHANGE_ACTION, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), Integer.toString(new_level))
					.set(Fields.customMetric(DATA_COUNT2_INDEX), Integer.toString(old_level))
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), Integer.toString(new_level))
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), Integer.toString(old_level))
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportFollowUserEvent(String action, ScsFollowManager.FollowCommandSource source, ScsResult result)
	{
		Log.d("ScsCommander", "reportFollowUserEvent event: " + action + " source: " + source);
		// One method serves both follow and unfollow; the action string passed by the receiver
		// decides which.
		mEasyTracker.send(MapBuilder
			.createEvent(FOLLOW_USER_CATEGORY,
					action,
					null,   // Event label
					null)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM1_INDEX), source.name())
					.set(Fields.customDimension(DATA_ITEM2_INDEX), result.name())
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportFollowModeChange(String old_mode, String new_mode) 
	{
		Log.d("ScsCommander", "reportFollowModeChange from " + old_mode + " to " + new_mode);
		mEasyTracker.send(MapBuilder
			.createEvent(FOLLOW_USER_CATEGORY,
					FOLLOW_MODE_CHANGE_ACTION,
					null,   // Event label
					null)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), new_mode)
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), old_mode)
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportEULARejectedEvent()
	{
		Log.d("ScsCommander", "reportEULARejectedEvent");
		// Besides the empty slots, this hit adds the unique id dimension, which most single-event
		// reports do not set.
		mEasyTracker.send(MapBuilder
				.createEvent(EULA_CATEGORY, EULA_REJECTED_EVENT, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
					.set(Fields.customDimension(UNIQUE_ID_INDEX), mUniqueId)
		  	.build());
	}
	//
	//
	//
	private void reportEULAAcceptedEvent(boolean first_call)
	{
		Log.d("ScsCommander", "reportEULAAcceptedEvent " + first_call);
		// Event value is 1 for a first acceptance and 0 otherwise; the same flag is also sent as
		// text in dimension 6.
		mEasyTracker.send(MapBuilder
				.createEvent(EULA_CATEGORY, EULA_ACCEPTED_EVENT, null, first_call ? Long.valueOf(1) : Long.valueOf(0))
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), Boolean.toString(first_call))
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
					.set(Fields.customDimension(UNIQUE_ID_INDEX), mUniqueId)
		  	.build());
	}
	//
	//
	//
	private void reportVmDownloadModeChange(VoicemailDownloadManager.VmDownloadMode old_mode, VoicemailDownloadManager.VmDownloadMode new_mode) 
	{
		// Both modes must be non-null, since their names are read for the log line and dimensions.
		Log.d("ScsCommander", "reportVmDownloadModeChange from " + old_mode.name() + " to " + new_mode.name());
		mEasyTracker.send(MapBuilder
				.createEvent(VM_CATEGORY, VM_DOWNLOAD_MODE_CHANGE_EVENT, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), new_mode.name())
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), old_mode.name())
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportVmDownloadResultEvent(ScsResult result, VoicemailDownloadManager.VmFetchOrigin origin, long duration_sec, 
			VoicemailDownloadManager.VmFetchTarget target, String id, String vm) 
	{
		Log.d("ScsCommander", "reportVmDownloadResultEvent from " + origin.name() + " to " + 
				target.name() + " res: " + result.name() + " time " + duration_sec);
		// Metric is 1 when the downloaded message text is null or empty and 0 when text exists.
		int no_vm = 0;
		if(vm == null || vm.length() == 0)
		{
			no_vm = 1;
		}
		// Origin decides the category: DownloadManager maps to background_operations and every
		// other origin to user_actions.
		String category = VM_DOWNLOAD_CATEGORY;
		if(origin == VoicemailDownloadManager.VmFetchOrigin.DownloadManager)
		{
			category = VM_DOWNLOAD_CATEGORY;
		}
		else
		{
			category = "user_actions";
		}
		// Duration in seconds fills the DATA_TIME1 metric; origin, result, target and the
		// voicemail id fill dimensions 6 to 9.
		mEasyTracker.send(MapBuilder
				.createEvent(category, VM_DOWNLOAD_RESULT_EVENT, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), Integer.toString(no_vm))
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), Long.toString(duration_sec))
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), origin.name())
    			.set(Fields.customDimension(DATA_ITEM2_INDEX), result.name())
				.set(Fields.customDimension(DATA_ITEM3_INDEX), target.name())
				.set(Fields.customDimension(DATA_ITEM4_INDEX), id)
		  	.build());
	}
	
	//
	//
	//
	private void reportVmDepositEvent(String action, String id)
	{
		Log.d("ScsCommander", "reportVmDepositEvent " + action + " id " + id);
		mEasyTracker.send(MapBuilder
			.createEvent(VM_DEPOSIT_CATEGORY, action, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM1_INDEX), id)
					.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}

	//
	//
	//
	private void reportVmListenPickupEvent(String action, String id, ScsResult result, String facility)
	{
		Log.d("ScsCommander", "reportVmListenPickupEvent " + action + " facility: " +  facility + " id " + id + " result " + result.name());
		// Facility, result and voicemail id go to dimensions 6 to 8; listen and pickup differ only
		// in the action string.
		mEasyTracker.send(MapBuilder
			.createEvent(VM_CATEGORY, action, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM1_INDEX), facility)
					.set(Fields.customDimension(DATA_ITEM2_INDEX), result.name())
					.set(Fields.customDimension(DATA_ITEM3_INDEX), id)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportVmAlterEvent(String action, String id, String folder, ScsResult result, ScsVoicemailManager.VmActionSource source) 
	{
		Log.d("ScsCommander", "reportVmAlterEvent " + action + " source: " +  source.name() + " id " + id + " result " + result.name());
		// Dimension 9 holds the target folder for moves and null for read, unread and delete,
		// which pass a null folder.
		mEasyTracker.send(MapBuilder
				.createEvent(VM_CATEGORY, action, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), source.name())
				.set(Fields.customDimension(DATA_ITEM2_INDEX), result.name())
				.set(Fields.customDimension(DATA_ITEM3_INDEX), id)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), folder)
		  	.build());
	}
	//
	//
	//
	private void reportConferenceEvent(String action, ConferenceManager.ConferenceActionSource source, ScsResult result, int nr)
	{
		Log.d("ScsCommander", "reportConferenceEvent " + action + " " +  source.name() + " " + result.name());
		// The count is sent as metric even when 0; alias updates always send 0 with an SCS_OK
		// result.
		mEasyTracker.send(MapBuilder
				.createEvent(CONFERENCE_CATEGORY, action, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), Integer.toString(nr))
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
    			.set(Fields.customDimension(DATA_ITEM1_INDEX), source.name())
				.set(Fields.customDimension(DATA_ITEM2_INDEX), result.name())
				.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
				.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportConferenceEndEvent(int nr, long duration_sec)
	{
		Log.d("ScsCommander", "reportConferenceEndEvent " + nr + ":" + duration_sec);
		// Participant count and duration both come from the CONFENDED intent, defaulting to 0 when
		// missing.
		mEasyTracker.send(MapBuilder
			.createEvent(CONFERENCE_CATEGORY, CONFERENCE_ENDED_ACTION, null, duration_sec)
	    			.set(Fields.customMetric(DATA_TIME1_INDEX), Long.toString(duration_sec))
	    			.set(Fields.customMetric(DATA_ITEM1_INDEX),null)
	    			.set(Fields.customMetric(DATA_ITEM2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),Integer.toString(nr))
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM1_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportExternalCallEvent(String action, ScsResult result, String type, String number)
	{
		Log.d("ScsCommander", "reportExternalCallEvent " + action + " " +  result.name() + " " + type + ":" + number);
		// Action comes from the intent's type extra; result, number and call type go to dimensions
		// 6 to 8.
		mEasyTracker.send(MapBuilder
				.createEvent(EXTERNAL_CALL_CATEGORY, action, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX),null)
	    			.set(Fields.customDimension(DATA_ITEM1_INDEX), result.name())
					.set(Fields.customDimension(DATA_ITEM2_INDEX), number)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), type)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportTwinUserEvent(String type, MobileTwinningManager.TwinningActionSource source, ScsResult result, String number)
	{
		Log.d("ScsCommander", "reportTwinUserEvent " + type + " " +  source.name() + " " + result.name() + " :" + number);
		// Twinning action name is the GA action; source, result and number fill dimensions 6 to 8.
		mEasyTracker.send(MapBuilder
				.createEvent(MOBILE_TWINNING_CATEGORY, type, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX),null)
	    			.set(Fields.customDimension(DATA_ITEM1_INDEX), source.name())
					.set(Fields.customDimension(DATA_ITEM2_INDEX), result.name())
					.set(Fields.customDimension(DATA_ITEM3_INDEX), number)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportCallLogEvent(String type, ScsResult result, CallLogEntry.CallLogEntryType ctype)
	{
		Log.d("ScsCommander", "reportCallLogEvent " + type + " " +  ctype.name() + " " + result.name());
		// Action comes from the intent; the call log entry type must be non-null because its name
		// is read.
		mEasyTracker.send(MapBuilder
				.createEvent(CALL_LOGS_CATEGORY, type, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX),null)
	    			.set(Fields.customDimension(DATA_ITEM1_INDEX), ctype.name())
					.set(Fields.customDimension(DATA_ITEM2_INDEX), result.name())
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportInstantMessagesUserEvent(String type)
	{
		Log.d("ScsCommander", "reportInstantMessagesUserEvent " + type);
		// Only the action is sent; every dimension and metric slot here is null.
		mEasyTracker.send(MapBuilder
				.createEvent(IM_CATEGORY, type, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX),null)
	    			.set(Fields.customDimension(DATA_ITEM1_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportInstantMessagesEvent(String new_im_msg, String new_im_auto_msg, 
			String new_sent_im, String new_sent_im_auto)
	{
		Log.d("ScsCommander", "reportInstantMessagesEvent msgs " +
				new_im_msg + ":" + new_im_auto_msg + ":" + new_sent_im + ":" + new_sent_im_auto);
		// The four counts arrive as strings and go straight into count slots 1 to 4 without
		// parsing.
		mEasyTracker.send(MapBuilder
				.createEvent(IM_CATEGORY, IM_MESSAGES, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), new_im_msg)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), new_im_auto_msg)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), new_sent_im)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), new_sent_im_auto)
	    			.set(Fields.customDimension(DATA_ITEM1_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportContactGroupUserEvent(String type, ScsResult result)
	{
		Log.d("ScsCommander", "reportContactGroupUserEvent " + type + " " + result.name());
		mEasyTracker.send(MapBuilder
				.createEvent(CONTACT_GROUP_CATEGORY, type, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX),null)
	    			.set(Fields.customDimension(DATA_ITEM1_INDEX), result.name())
					.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void onGaOptOutChange(boolean old_optOut, boolean new_optOut)
	{
		Log.d("ScsCommander", "onGaOptOutChange old: " + old_optOut + " new: " + new_optOut);
		// Sent from the preference listener before the new state is applied; new then old opt-out
		// values fill dimensions 6 and 7 as text.
		mEasyTracker.send(MapBuilder
				.createEvent(GA_OPTOUT_CATEGORY, GA_OPTOUT_EVENT, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX),null)
	    			.set(Fields.customDimension(DATA_ITEM1_INDEX), Boolean.toString(new_optOut))
					.set(Fields.customDimension(DATA_ITEM2_INDEX), Boolean.toString(old_optOut))
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportAutoProvEvent()
	{
		Log.d("ScsCommander", "reportAutoProvEvent");
		// Sent once per auto-provisioning flag, from initialize() after the flag in shared
		// preferences is cleared.
		mEasyTracker.send(MapBuilder
				.createEvent(AUTO_PROV_CATEGORY, AUTO_PROV_EVENT, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX),null)
	    			.set(Fields.customDimension(DATA_ITEM1_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportLogTransmissionEvent(LogTransmitter.LogTransmitOrigin origin)
	{
		Log.d("ScsCommander", "reportLogTransmissionEvent " + origin.name());
		// Crash-report transmissions never get here; the origin name is the only dimension.
		mEasyTracker.send(MapBuilder
				.createEvent(LOG_TX_CATEGORY, LOG_TX_EVENT, null, null)
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX),null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX),null)
	    			.set(Fields.customDimension(DATA_ITEM1_INDEX), origin.name())
					.set(Fields.customDimension(DATA_ITEM2_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportCallInterceptModeChange(String old_mode, String new_mode) 
	{
		Log.d("ScsCommander", "reportCallInterceptModeChange from " + old_mode + " to " + new_mode);
		// New mode goes to dimension 6 and old mode to dimension 7, matching the other change
		// reports.
		mEasyTracker.send(MapBuilder
			.createEvent(CALL_INTERCEPT_CATEGORY,
					 CALL_INTERCEPT_CHANGE_EVENT,
					null,   // Event label
					null)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM1_INDEX), new_mode)
					.set(Fields.customDimension(DATA_ITEM2_INDEX), old_mode)
					.set(Fields.customDimension(DATA_ITEM3_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	//
	//
	//
	private void reportGeoLocationDestroyed(String source, String type, ScsResult result)
	{
		Log.d("ScsCommander", "reportGeoLocationDestroyed from " + source + " " + result.name() + " " + type );
		// Source, result and destroy type fill dimensions 6 to 8; it shares the geo category with
		// the publish and precision hits.
		mEasyTracker.send(MapBuilder
			.createEvent(GEO_CATEGORY,
					LOCATION_DESTROY_EVENT,
					null,   // Event label
					null)            // Event value
					.set(Fields.customMetric(DATA_TIME1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM1_INDEX), null)
					.set(Fields.customMetric(DATA_ITEM2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT1_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT2_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT3_INDEX), null)
					.set(Fields.customMetric(DATA_COUNT4_INDEX), null)
					.set(Fields.customDimension(DATA_ITEM1_INDEX), source)
					.set(Fields.customDimension(DATA_ITEM2_INDEX), result.name())
					.set(Fields.customDimension(DATA_ITEM3_INDEX), type)
					.set(Fields.customDimension(DATA_ITEM4_INDEX), null)
		  	.build());
	}
	
	//
	//
	class GALogger implements Logger
	{
		/**
		 * Set through setLogLevel from initialize() and onApplicationSettingsChanged, and returned
		 * by getLogLevel; the logger itself never filters messages by it.
		 */
		private LogLevel mLogLevel;
		
		/**
		 * Maps the app's log levels onto GA's four levels: DEBUG and VERBOSE become VERBOSE, and
		 * ERROR, FATAL and SILENT all become ERROR.
		 */
		public Logger.LogLevel fromScsLogLevel(ScsLogManager.LogLevel level)
		{
			// A null level throws NullPointerException, as a switch on a null enum does in Java.
			switch (level) 
			{
			case DEBUG: return LogLevel.VERBOSE;
			case ERROR: return LogLevel.ERROR;
			case FATAL: return LogLevel.ERROR;
			case INFO: return LogLevel.INFO;
			case SILENT: return LogLevel.ERROR;
			case VERBOSE: return LogLevel.VERBOSE;
			case WARN: return LogLevel.WARNING;
			}
			// Reached only by an enum constant without a case above, which then maps to INFO.
			return LogLevel.INFO;
		}

		@Override
		public void error(String msg) 
		{
			Log.e("ScsCommander", msg);
		}

		/**
		 * Exceptions are logged with their message and stack trace at error level.
		 */
		@Override
		public void error(Exception msg) 
		{
			Log.e("ScsCommander", msg.getMessage(), msg);
		}

		@Override
		public LogLevel getLogLevel() 
		{
			return mLogLevel;
		}

		@Override
		public void info(String msg) 
		{
			Log.i("ScsCommander", msg);
		}

		@Override
		public void setLogLevel(LogLevel level) 
		{
			mLogLevel = level;
		}

		/**
		 * GA verbose messages are written at debug level of the app log.
		 */
		@Override
		public void verbose(String msg) 
		{
			Log.d("ScsCommander", msg);
		}

		@Override
		public void warn(String msg) 
		{
			Log.w("ScsCommander", msg);
		}
	}
}
