/*
 * Receives the result broadcasts of one SCS component and turns each one into a typed callback. A
 * subclass builds the listener with the component's Intent action, calls start to register it with
 * a Context, and calls stop to unregister it. start and stop share the mStarted flag, so neither
 * one registers or unregisters twice. onReceive drops an intent whose action differs, whose
 * "result_type" is missing, or whose "scs_result" ordinal falls outside ScsResult. Otherwise it
 * picks the branch whose key constant equals "result_type", unpacks that branch's extras into
 * typed values, sometimes downgrading the result to SCS_INVALID_PARAMS, and calls the matching
 * callback, whose base body is empty. Some results first open the call facility wizard, and
 * make-call results are also rebroadcast as a call-attempt event through the Context kept by
 * start.
 */
package com.jaltatia.ScsCommander.services.ScsAgent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltatia.ScsCommander.ConferenceManager;
import com.jaltatia.ScsCommander.ConferenceManager.ConferenceActionSource;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.ScsLocation;
import com.jaltatia.ScsCommander.MobileTwinningManager.TwinningActionSource;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.CallLogEntry.CallLogEntryType;
import com.jaltatia.ScsCommander.voip.UserVoipInfo;

import java.util.ArrayList;
import java.util.List;

import org.renratro.commons.paucparser.messages.complextypes.CallLogType;
import org.renratro.commons.paucparser.messages.complextypes.ChangePasswordResult.ChangePasswordResultEnum;
import org.renratro.commons.paucparser.messages.complextypes.VoicemailFolderType.VoicemailFolderTypeEnum;

/**
 * Base class for SCS component listeners.
 *
 * Receives the result Intents broadcast for one SCS component and dispatches
 * each result to the matching callback, which subclasses override.
 */

abstract public class ScsResultListener extends BroadcastReceiver {

	/**
	 * Shared by every instance. Each log call here passes the tag "ScsCommander" and, in most
	 * messages, the component identifier, so output from different listeners can be told apart.
	 */
	private static ScsLog Log = new ScsLog(ScsResultListener.class);
	/**
	 * Set by start and cleared by stop, both synchronized on this listener. Because of it, a
	 * second start returns before registering again, and a stop without a start never reaches
	 * unregisterReceiver.
	 */
	private boolean mStarted = false;
	/**
	 * The Intent action this listener is bound to. start builds its IntentFilter from it,
	 * onReceive rejects any intent whose action is different, and getNewResponseIntent uses it as
	 * the action of new intents. It is assigned only in the constructor.
	 */
	private String mComponentIdentifier;
	/**
	 * Null until start stores the Context it registers with; stop does not clear it.
	 * showCallFacilityWizardIfRequired checks it for null before use, but
	 * announceAsynchronousEvent calls it directly, so the make-call rebroadcast depends on start
	 * having run first.
	 */
	private Context mContext = null;

	/**
	 * Each key string below is compared with equals, case-sensitively, against the intent's
	 * "result_type" extra in onReceive to choose a branch and a callback. A sender must put
	 * exactly this text. If a value here is changed without changing the sender, that result
	 * matches no branch and reaches no callback. Example: a result_type of "MakeCallResult"
	 * selects the make-call branch, which may show the wizard, calls onMakeCallResult and then
	 * rebroadcasts the intent.
	 */
	public static final String MAKE_CALL_RESULT_DATA = "MakeCallResult";
	public static final String QUERY_SERVER_INFORMATION_EX_RESULT_DATA = "QueryServerInfoExResult";
	public static final String REQUEST_START_LOCATION_INFO_UPDATES_RESULT_DATA = "RequestStartLocationInfoUpdatesResult";
	public static final String REQUEST_STOP_LOCATION_INFO_UPDATES_RESULT_DATA = "RequestStopLocationInfoUpdatesResult";
	public static final String JOIN_CONFERENCE_RESULT_DATA = "JoinConferenceResult";
	public static final String DISCONNECT_CONFERENCE_PARTICIPANT_RESULT_DATA = "DiscConfResult";
	public static final String QUERY_CALL_FACILITY_NUMBERS_RESULT_DATA = "QueryCallFacilityNumbersResult";
	/**
	 * A different key from GET_USER_CONTACT_INFORMATION_RESULT_DATA further down. This key carries
	 * a list of jids plus a list of UserContactInfo and goes to onGetUserContactInfoResult. The
	 * other key carries a single ScsUserContactInfo, read only on success, and goes to
	 * onGetUserContactInformationResult.
	 */
	public static final String GET_USER_CONTACT_INFO_RESULT_DATA = "GetUserContactInfoResult"; 
	public static final String FIND_USER_RESULT_DATA = "FindUserResult";
	public static final String FOLLOW_USER_RESULT_DATA = "FollowUserResult";
	public static final String UNFOLLOW_USER_RESULT_DATA = "UnfollowUserResult";
	public static final String PERSONAL_DIRECTORY_RESULT_DATA = "PersonalDirectoryResult";
	public static final String GET_CALL_LOGS_RESULT_DATA = "GetCallLogsResult";
	public static final String CLEAR_CALL_LOGS_RESULT_DATA = "ClearCallLogsResult";
	public static final String NOTIFY_LOCATION_UPDATED_RESULT_DATA = "NotifyLocationUpdatedResult";
	public static final String SET_CALL_FACILITY_NUMBER_FIELD_RESULT_DATA = "SetCallFacilityNumberResult";
	public static final String QUERY_TWINNING_NUMBER_RESULT_DATA = "QueryTwinningNumberResult";
	public static final String QUERY_TWINNING_ALLOWED_RESULT_DATA = "QueryTwinningAllowedResult";
	public static final String SET_TWINNING_RESULT_DATA = "SetTwinningResult";
	public static final String QUERY_CURRENT_LOCATION_RESULT_DATA = "QueryCurrentLocationResult";
	public static final String LOG_ON_SERVER_RESULT_DATA = "LogOnServerResult";
	/**
	 * The key values do not all follow the constant names or their casing; this one starts in
	 * lower case. Because the comparison in onReceive is case sensitive, the sender must match the
	 * exact spelling.
	 */
	public static final String GET_VOICEMAIL_MESSAGE_RESULT_DATA = "getVoicemailMessageResult";
	public static final String QUERY_FOLLOWED_USERS_RESULT_DATA = "QueryFollowedUsersResult";
	public static final String CONFERENCE_STATUS_RESULT_DATA = "ConferenceStatusResult";
	public static final String LISTEN_IN_ON_VOICEMAIL_RESULT_DATA = "ListenVmResult";
	public static final String PICKUP_VOICEMAIL_RESULT_DATA = "PickupVoicemailResult";
	public static final String QUERY_TELEPHONY_DND_RESULT_DATA = "QueryTelephonyDndResult";
	/**
	 * The text of this key is "SetDndState", not a name ending in Result. onReceive sends it to
	 * onSetTelephonyDndResult together with the new_kind flag and a TwinningActionSource read from
	 * "source".
	 */
	public static final String SET_TELEPHONY_DND_RESULT_DATA = "SetDndState";
	public static final String START_RECORDING_RESULT_DATA = "StartRecordingResult";
	public static final String STOP_RECORDING_RESULT_DATA = "StopRecordingResult";
	public static final String GET_IS_VOICEMAIL_BEING_LEFT_RESULT_DATA = "GetVoicemailBeingLeftResult";
    /**
     * For this key, onReceive parses vm_folder with VoicemailFolder.Type.valueOf directly. The
     * other voicemail keys instead convert a PAUC enum name through fromPaucType.
     */
    public static final String MOVE_VOICEMAIL_TO_FOLDER_FIELD_RESULT_DATA = "moveVoicemailToFolderResult";
    public static final String GET_VCARD_RESULT_DATA = "GetUserVCardResult";
    public static final String SET_AVATAR_RESULT_DATA = "SetUserAvatarResult";
    public static final String TRANSFER_CALL_RESULT_DATA = "TransferCallResult";
    public static final String HANDOFF_CALL_RESULT_DATA = "HandoffCallResult";
    public static final String DISCONNECT_CALL_RESULT_DATA = "DisconnectCallResult";
    public static final String INVITE_TO_CONFERENCE_RESULT_DATA = "InviteToConferenceResult";
    public static final String GET_USER_CONTACT_INFORMATION_RESULT_DATA = "GetUserContactInformationResult";
    public static final String GET_USER_IM_INFORMATION_RESULT_DATA = "GetUserImInformationResult";
    public static final String GET_USER_VOIP_INFORMATION_RESULT_DATA = "GetUserVoipInfo";
	public static final String MAKE_CALL_CONF_BRIDGE_RESULT_DATA = "CallConfResult";
	public static final String GET_VOICEMAIL_FOLDER_STATUS_RESULT_DATA = "GetVoicemailFolderStatusResult";
	public static final String QUERY_CURRENT_DIRECTORY_VERSION_RESULT_DATA = "QueryCurrentDirectoryVersionResult";
	public static final String REQUEST_DELETE_LOCATION_INFO_RESULT_DATA = "RequestDeleteLocationInfoResult";
	public static final String QUERY_ESTABLISHED_CALLS_RESULT_DATA = "QueryEstablishedCallsResult";
    public static final String GET_VOICEMAIL_FOLDER_NAME_RESULT = "GetVoicemailFolderNamesResult";
	public static final String UNLOCK_CONFERENCE_BRIDGE_RESULT_DATA = "UnlockConfResult";
	/**
	 * The lock, unlock, mute, unmute, mute-all and unmute-all keys all read only a
	 * ConferenceActionSource from the "source" extra before calling their callback.
	 */
	public static final String MUTE_CONFERENCE_PARTICIPANT_RESULT_DATA = "MuteConfResult";
	public static final String UNMUTE_CONFERENCE_PARTICIPANT_RESULT_DATA = "UnmuteConfResult";
	public static final String UNMUTE_ALL_CONFERENCE_PARTICIPANTS_FIELD_RESULT_DATA = "UnmuteAllConferenceParticipantsResult";
	public static final String LOCK_CONFERENCE_BRIDGE_RESULT_DATA = "LockConfResult";
	public static final String MUTE_ALL_CONFERENCE_PARTICIPANTS_FIELD_RESULT_DATA = "MuteAllConferenceParticipantsResult";
    public static final String MARK_VOICEMAIL_AS_UNREAD_FIELD_RESULT_DATA = "markVoicemailAsUnreadResult";
    public static final String MARK_VOICEMAIL_AS_READ_FIELD_RESULT_DATA = "markVoicemailAsReadResult";
    public static final String DELETE_VOICEMAIL_FIELD_RESULT_DATA = "deleteVoicemailResult";
    public static final String QUERY_DOMAIN_INFORMATION_RESULT_DATA = "QueryDomainInformationResult";
    public static final String QUERY_PASSWORD_COMPLEXITY_RULES_RESULT_DATA = "QueryPasswordComplexityRulesResult";
    public static final String CHANGE_PASSWORD_RESULT_DATA = "ChangePasswordResult";
    public static final String ADD_TO_ROSTER_RESULT_DATA = "AddToRosterResult";
    public static final String DELETE_FROM_ROSTER_RESULT_DATA = "DeleteFromRosterResult";
    public static final String DIRECTORY_DELTAS_RESULT_DATA = "DirectoryDeltasResult";


	/**
	 * Constructor
	 * @param componentID the Intent action of the component whose results are received
	 */
	public ScsResultListener(String componentID) {
		// Nothing is registered here; intents are delivered only after start is called with a
		// Context.
		super();
		// Stored exactly as given and never reassigned, so one listener serves one component for
		// its whole life.
		mComponentIdentifier = componentID; 
	}

	/**
	 * starts listening to component's Intents
	 */
	synchronized public void start( Context ctx) {

		// A repeated start only logs a warning and returns. The first Context and its registration
		// stay in place, even if a different ctx is passed this time.
		if ( mStarted ) {
			Log.w("ScsCommander","start called more than once");
			return;
		}
		// The filter holds just this one action, so the system delivers only broadcasts carrying
		// that action to this receiver.
		IntentFilter intentFilter = new IntentFilter(mComponentIdentifier);
		// Stored before registering, so the wizard and rebroadcast helpers have a Context by the
		// time the first result is dispatched.
		mContext = ctx;
		// This registerReceiver form takes no permission and no Handler, so onReceive runs on the
		// main thread of the registering process.
		ctx.registerReceiver(this, intentFilter);
		// Set only after registerReceiver returns. If registration throws, the flag stays false
		// and start can be called again.
		mStarted = true;
		Log.d( "ScsCommander", "start for " + mComponentIdentifier );
	}

	/**
	 * stops listening to component's Intents
	 */
	synchronized public void stop( Context ctx ) {
		// When the listener is not started, this guard keeps unregisterReceiver from being called
		// at all.
		if ( mStarted ) {
			// The flag is cleared before unregistering, so the listener counts as stopped even if
			// the next call throws.
			mStarted = false;
			// ctx must be the same Context passed to start. Android unregisters a receiver only
			// through the Context that registered it, and throws IllegalArgumentException for an
			// unknown receiver.
			ctx.unregisterReceiver(this);
			Log.d( "ScsCommander", "stop for " + mComponentIdentifier );
		} else {
			// A stop made twice, or before any start, only logs this warning and leaves the
			// Context untouched.
			Log.w("ScsCommander","stop called when not started");
		}
	}

	/**
	 * Returns true if start has been called successfully
	 */
	public boolean isStarted() {
		// True from a successful start until the next stop. It reflects only calls made on this
		// instance, not the system's own registration table.
		return mStarted;
	}
	
	/**
	 * Constructs a new Intent for this SCS Component.
	 */
	public Intent getNewResponseIntent() {
		// The new Intent carries only the component action and no extras. Because it matches the
		// filter built in start, broadcasting it reaches this listener, but onReceive still drops
		// it unless result_type and a valid scs_result ordinal are added.
		return new Intent(mComponentIdentifier); 
	}

	/**
	 * BroadcastReceiver.onReceive override; dispatches each result to its callback
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both values are read before validation so the verbose log can show them even for intents
		// that are then ignored.
		String action = intent.getAction();
		String resultType = intent.getStringExtra("result_type");
		Log.v( "ScsCommander", "onReceived  comp "+ mComponentIdentifier +" resultType: "+resultType);
		// The registered filter already matches on the action. This check additionally rejects an
		// intent with no action, or with another action, when onReceive is invoked some other way,
		// before any extra is trusted.
		if ( ( action == null ) || ( !action.equals( mComponentIdentifier) ) ){
			Log.v( "ScsCommander", "onReceive "+action+" comp "+ mComponentIdentifier + " ignored result "+resultType );
			return;
		}		
		// The result code arrives as the ordinal of an ScsResult constant. When the extra is
		// missing, the default of 0 selects the first constant.
		int scsResultOrdinal = intent.getIntExtra("scs_result", 0);
		// values() returns a new array on each call, in declaration order, so index i holds the
		// constant whose ordinal is i.
		ScsResult[] scsResultValues = ScsResult.values();
		// Example: scs_result of -1, an ordinal equal to or greater than the number of ScsResult
		// constants, or no result_type at all causes the intent to be logged and dropped with no
		// callback. This bounds check also keeps the array lookup below from throwing.
		if ( ( resultType == null ) || ( scsResultOrdinal < 0 ) || ( scsResultOrdinal >= scsResultValues.length ) ) {
			Log.w( "ScsCommander", "onReceive comp " + mComponentIdentifier + " ignored malformed result "+resultType+" scs_result "+scsResultOrdinal );
			return;
		}
		ScsResult scsResult = scsResultValues[scsResultOrdinal];
		// Null when the sender omitted it; every callback that takes this value receives it as is.
		String naturalLanguageResponse = intent.getStringExtra("natural_language_response");
		// Defaults to 0 when absent, and is passed unchanged to whichever callback is chosen.
		int handle = intent.getIntExtra("handle", 0);		
		// unpack intent result  - dispatch to inheriting application
		Log.d( "ScsCommander", "onReceived resultType: "+resultType+" Result "+scsResult+" Natural "+naturalLanguageResponse+" handle "+handle+" comp "+mComponentIdentifier);
		// The branches are tested in this order and only the first equal key runs. A result_type
		// that matches none of them falls off the end with no callback.
		if ( resultType.equals(MAKE_CALL_RESULT_DATA) ) {
			// Runs before the callback, so the wizard activity is requested before the subclass
			// sees an SCS_CALL_FACILITY_NOT_SET result.
			showCallFacilityWizardIfRequired(scsResult);
			onMakeCallResult(scsResult, naturalLanguageResponse, handle);
			// announce that a call attempt has been made
			announceMakeCallEvent(intent); 
		} else if ( resultType.equals(QUERY_SERVER_INFORMATION_EX_RESULT_DATA) ) {
			// Each server field comes from its own extra and is null when that extra is absent.
			// serverTime is read from the "time_zone" extra and instanceId from "instace_id", so
			// the sender must use those exact keys.
			String serverType = intent.getStringExtra("server_type");
			String buildNumber = intent.getStringExtra("build_number");
			String hostName = intent.getStringExtra("hostname");
			String ipAddress = intent.getStringExtra("ip_address");
			String paucVersion = intent.getStringExtra("pauc_version");
			String serverTime = intent.getStringExtra("time_zone");
			String variant = intent.getStringExtra("variant");
			String version = intent.getStringExtra("version");
			String instanceId = intent.getStringExtra("instace_id");
			// ServerInformation takes the nine strings by position, so reordering these arguments
			// would silently swap fields.
			ServerInformation serverInformation = new ServerInformation( serverType, buildNumber, 
					hostName, ipAddress, paucVersion, serverTime, variant, version, instanceId );
			onQueryServerInformationResult(scsResult,naturalLanguageResponse, serverInformation,handle);
		} else if ( resultType.equals(REQUEST_START_LOCATION_INFO_UPDATES_RESULT_DATA) ) {
			onRequestStartLocationInfoUpdatesResult(scsResult,naturalLanguageResponse,handle);
		} else if ( resultType.equals(REQUEST_STOP_LOCATION_INFO_UPDATES_RESULT_DATA) ) {
			onRequestStopLocationInfoUpdatesResult(scsResult,naturalLanguageResponse,handle);
		} else if ( resultType.equals(JOIN_CONFERENCE_RESULT_DATA) ) {
			// Join-conference shares the wizard check with make-call, before its callback runs.
			showCallFacilityWizardIfRequired(scsResult);
			// The source is read as a Serializable and cast. An absent extra yields null, which
			// the callback receives.
			ConferenceManager.ConferenceActionSource src = (ConferenceManager.ConferenceActionSource) intent.getSerializableExtra("source");
			onCallConferenceBridgeResult(scsResult,naturalLanguageResponse,handle,src);
		} else if ( resultType.equals(DISCONNECT_CONFERENCE_PARTICIPANT_RESULT_DATA) ) {
			String conferenceParticipant = intent.getStringExtra("conference_participant");
			// count and identifier both fall back to 1, not 0, when the sender leaves them out.
			int count = intent.getIntExtra("count", 1);
			int identifier = intent.getIntExtra("identifier", 1);
			ConferenceManager.ConferenceActionSource src = (ConferenceManager.ConferenceActionSource) intent.getSerializableExtra("source");
			onDisconnectConferenceParticipantResult(scsResult,conferenceParticipant,src, identifier, count, naturalLanguageResponse,handle);
		} else if ( resultType.equals(QUERY_CALL_FACILITY_NUMBERS_RESULT_DATA) ) {
			String cellNumber = intent.getStringExtra("cell_number");
			String homeNumber = intent.getStringExtra("home_number");
			onQueryCallFacilityNumbersResult(scsResult, cellNumber,homeNumber,naturalLanguageResponse, handle);
		} else if ( resultType.equals(GET_USER_CONTACT_INFO_RESULT_DATA) ) {
			// Both lists are null when their extras are absent. They are passed on without any
			// check of the result code.
			List<String> jidList = intent.getStringArrayListExtra("jids_list");
			List<UserContactInfo> userContactInfoList = intent.getParcelableArrayListExtra("user_contact_info_list");
			onGetUserContactInfoResult(scsResult, jidList, userContactInfoList, handle);
		} else if ( resultType.equals(FIND_USER_RESULT_DATA) ) {
			onFindUserResult(scsResult,naturalLanguageResponse, handle);
		} else if ( resultType.equals(FOLLOW_USER_RESULT_DATA) ) {
			onFollowUserResult(scsResult,naturalLanguageResponse, handle);
		} else if ( resultType.equals(UNFOLLOW_USER_RESULT_DATA) ) {
			onUnfollowUserResult(scsResult,naturalLanguageResponse, handle);
		} else if ( resultType.equals(GET_CALL_LOGS_RESULT_DATA) ) {
			// callLogType stays null for an SCS_EXPIRED result, because parsing of call_logs_type
			// is skipped in that case.
			CallLogEntryType callLogType = null;
			if (scsResult != ScsResult.SCS_EXPIRED) {
				try{
					// Enum valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException for a missing extra. Both are caught by the handler
					// below.
					CallLogType.CallLogTypeEnum paucCallLogType = CallLogType.CallLogTypeEnum.valueOf(intent.getStringExtra("call_logs_type"));
					callLogType = CallLogEntryType.fromPaucType(paucCallLogType);
				}catch (Exception e) {
					e.printStackTrace();
					Log.e("ScsCommander", "onReceived Failed to map PAUC CallLogType type enum to CallLogEntryType: " + intent.getStringExtra("call_logs_type"));
					// Example: an SCS_OK result with call_logs_type missing becomes
					// SCS_INVALID_PARAMS with a null callLogType. Because the result is then no
					// longer SCS_OK, the list read below is skipped.
					scsResult = ScsResult.SCS_INVALID_PARAMS;
				}			
			}
			List<CallLogEntry> callLogsList = null;
			// Only a result that is still SCS_OK after mapping reads the list. A null list on
			// success is logged but still passed as null.
			if ( scsResult == ScsResult.SCS_OK ){
				callLogsList = intent.getParcelableArrayListExtra("call_logs_list");
				if (callLogsList == null) {
					Log.e("ScsCommander", "onReceived get logs NULL messages array seen on Success return code");
				}
			}
			onGetCallLogsResult(scsResult,callLogType,callLogsList,handle);
		} else if ( resultType.equals(CLEAR_CALL_LOGS_RESULT_DATA) ) {
			CallLogEntryType callLogType = null;
			List<CallLogEntry> callLogsList = null;
			// Unlike the get-logs branch, here the list is read inside the try for any result
			// other than SCS_EXPIRED, not only for SCS_OK.
			if (scsResult != ScsResult.SCS_EXPIRED) {
				try{
					CallLogType.CallLogTypeEnum paucCallLogType = CallLogType.CallLogTypeEnum.valueOf(intent.getStringExtra("call_logs_type"));
					callLogType = CallLogEntryType.fromPaucType(paucCallLogType);
					// If the enum mapping throws first, this read is skipped, so callLogsList
					// stays null alongside the SCS_INVALID_PARAMS result.
					callLogsList = intent.getParcelableArrayListExtra("call_logs_list");
					if (callLogsList == null) {
						Log.e("ScsCommander", "onReceived clear logs NULL messages array seen on Success return code");
					}
				}catch (Exception e) {
					e.printStackTrace();
					Log.e("ScsCommander", "onReceived Failed to map PAUC CallLogType type enum to CallLogEntryType: " + intent.getStringExtra("call_logs_type"));
					scsResult = ScsResult.SCS_INVALID_PARAMS;
				}
			}
			onClearCallLogsResult(scsResult,callLogType,callLogsList,naturalLanguageResponse, handle);
		} else if ( resultType.equals(NOTIFY_LOCATION_UPDATED_RESULT_DATA) ) {
			onNotifyLocationUpdatedResult(scsResult,naturalLanguageResponse,handle);
		} else if ( resultType.equals(SET_CALL_FACILITY_NUMBER_FIELD_RESULT_DATA) ) {
			onSetCallFacilityNumberResponseResult(scsResult,naturalLanguageResponse, handle);
		} else if ( resultType.equals(QUERY_TWINNING_NUMBER_RESULT_DATA) ) {
			boolean twinningFlag = intent.getBooleanExtra("twinning_flag", false);  // absent extra means twinning inactive
            String twinningNumber = intent.getStringExtra("twinning_number");
			onQueryTwinningNumberResult(scsResult,naturalLanguageResponse, twinningFlag, twinningNumber, handle);
		} else if ( resultType.equals(QUERY_TWINNING_ALLOWED_RESULT_DATA) ) {
			boolean twinningAllowed = intent.getBooleanExtra("twinning_allowed", false);  // absent extra means not allowed
			onQueryTwinningAllowedResult(scsResult,naturalLanguageResponse, twinningAllowed, handle);
		} else if ( resultType.equals(SET_TWINNING_RESULT_DATA) ) {
			// new_kind defaults to false. The twinning number and the TwinningActionSource are
			// null when their extras are absent.
			boolean newKind = intent.getBooleanExtra("new_kind", false);
			String twinningNumber = intent.getStringExtra("twinning_number");
			TwinningActionSource src = (TwinningActionSource) intent.getSerializableExtra("source"); 
			onSetTwinningResult(scsResult, newKind, twinningNumber, src, naturalLanguageResponse, handle);
		} else if ( resultType.equals(QUERY_CURRENT_LOCATION_RESULT_DATA) ) {
			// Read and passed for any result code; the list is null when the extra is absent.
			ArrayList<ScsLocation> locations = intent.getParcelableArrayListExtra("locations"); 	
			onQueryCurrentLocationResult(scsResult, naturalLanguageResponse, locations, handle);
		} else if ( resultType.equals(LOG_ON_SERVER_RESULT_DATA) ) {
			ArrayList<String> messagesToLog = intent.getStringArrayListExtra("messages_to_log");
			onLogOnServerResult(scsResult, naturalLanguageResponse, messagesToLog, handle);
		} else if ( resultType.equals(GET_VOICEMAIL_MESSAGE_RESULT_DATA) ) {
			// Read for every result code. It is still passed when the folder mapping below fails.
			ScsVoicemailMessage scsVMessage = intent.getParcelableExtra("voicemail_message");
	        VoicemailFolder.Type vmFolder = null;
	        try {
	        	// vm_folder holds a PAUC VoicemailFolderTypeEnum name that is converted through
	        	// fromPaucType. A missing or unknown name leaves vmFolder null and changes the
	        	// result to SCS_INVALID_PARAMS, even when the server reported success.
	        	vmFolder = VoicemailFolder.Type.fromPaucType(VoicemailFolderTypeEnum.valueOf(intent.getStringExtra("vm_folder")));
	        } catch (Exception e) {
	           e.printStackTrace();
	           Log.e("ScsCommander", "onReceived Failed to map PAUC VoicemailFolder type enum to VoicemailFolder.Type: " + intent.getStringExtra("vm_folder"));
	           scsResult = ScsResult.SCS_INVALID_PARAMS;
	        }
			onGetVoicemailMessageResult(scsResult, naturalLanguageResponse, vmFolder, scsVMessage, handle);
		} else if ( resultType.equals(QUERY_FOLLOWED_USERS_RESULT_DATA) ) {
			ArrayList<String> followedUsers = null;
			// The followed-users list is read only for SCS_OK; any other result passes null.
			if ( scsResult == ScsResult.SCS_OK ){
				followedUsers = intent.getStringArrayListExtra("followed_users_list"); 	
				if ( followedUsers == null ) {
					Log.e("ScsCommander", "onReceived NULL followedUsers array seen on Success return code");
				}
			}
			onQueryFollowedUsersResult( scsResult, followedUsers, naturalLanguageResponse, handle );
		} else if ( resultType.equals(CONFERENCE_STATUS_RESULT_DATA) ) {
			String conferenceExtension = intent.getStringExtra("conference_extension");
			// isLocked is false when the extra is absent. The extension and start time are read
			// whatever the result code, while participants are read only on SCS_OK.
			boolean isLocked = intent.getBooleanExtra("conference_lock", false);
			String conferenceStartTime = intent.getStringExtra("conference_start_time");
			ArrayList<ConferenceParticipant> conferenceParticipants = null;			
			if ( scsResult == ScsResult.SCS_OK ){
				conferenceParticipants = intent.getParcelableArrayListExtra("conference_participants");
				if (conferenceParticipants == null) {
					Log.e("ScsCommander", "onReceived NULL conference participants array seen on Success return code");
				}
			}
			onListConferenceParticipantsResult(scsResult, conferenceExtension, conferenceParticipants, isLocked, conferenceStartTime, naturalLanguageResponse, handle);
		} else if ( resultType.equals(LISTEN_IN_ON_VOICEMAIL_RESULT_DATA) ) {
			String callFacilityExtra = intent.getStringExtra("call_facility_extra");
			String vmHandle = intent.getStringExtra("vm_handle");
			// As with make-call, the wizard check runs after the extras are read and before the
			// callback.
			showCallFacilityWizardIfRequired(scsResult);
			onListenInOnVoicemailResult(scsResult, vmHandle, callFacilityExtra, naturalLanguageResponse, handle);
		} else if ( resultType.equals(QUERY_TELEPHONY_DND_RESULT_DATA) ) {
			boolean dndOn = intent.getBooleanExtra("dnd_on_flag", false);  // absent extra means dnd inactive
			onQueryTelephonyDndStateResult(scsResult,naturalLanguageResponse,dndOn,handle);
		} else if ( resultType.equals(SET_TELEPHONY_DND_RESULT_DATA) ) {
			boolean newKind = intent.getBooleanExtra("new_kind", false);
			TwinningActionSource src = (TwinningActionSource) intent.getSerializableExtra("source"); 
			onSetTelephonyDndResult(scsResult, newKind, src, naturalLanguageResponse, handle);
		} else if ( resultType.equals(PICKUP_VOICEMAIL_RESULT_DATA) ) {
			String callFacilityExtra = intent.getStringExtra("call_facility_extra");
			String vmHandle = intent.getStringExtra("vm_handle");
			showCallFacilityWizardIfRequired(scsResult);
					// Pickup mirrors listen-in: same extras, the same wizard check, then its own
					// callback.
					onPickupVoicemailResult(scsResult, vmHandle, callFacilityExtra, naturalLanguageResponse, handle);
		} else if ( resultType.equals(MOVE_VOICEMAIL_TO_FOLDER_FIELD_RESULT_DATA) ) {
			VoicemailFolder.Type newFolder = null;
			try {
				// Here vm_folder must be the name of a VoicemailFolder.Type constant itself, not a
				// PAUC enum name. A missing or unknown name gives a null folder and
				// SCS_INVALID_PARAMS.
				newFolder = VoicemailFolder.Type.valueOf(intent.getStringExtra("vm_folder"));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("ScsCommander", "onReceived Failed to map VoicemailFolder.Type: " + intent.getStringExtra("vm_folder"));
				scsResult = ScsResult.SCS_INVALID_PARAMS;
			}
			// Read after the folder parse, so a parse failure does not affect the handle passed
			// on.
			String vmHandle = intent.getStringExtra("vm_handle");
			onMoveVoicemailToFolderResult(scsResult, vmHandle, newFolder, naturalLanguageResponse, handle); 
		} else if ( resultType.equals(LOCK_CONFERENCE_BRIDGE_RESULT_DATA) ) {
			// Only the source travels with lock and unlock results; the outcome itself is carried
			// by the ScsResult.
			ConferenceActionSource src = (ConferenceActionSource) intent.getSerializableExtra("source"); 
			onLockConferenceBridgeResult(scsResult, src, naturalLanguageResponse, handle);
		} else if ( resultType.equals(UNLOCK_CONFERENCE_BRIDGE_RESULT_DATA) ) {
			ConferenceActionSource src = (ConferenceActionSource) intent.getSerializableExtra("source"); 
			onUnlockConferenceBridgeResult(scsResult, src, naturalLanguageResponse, handle);
		} else if ( resultType.equals(MUTE_CONFERENCE_PARTICIPANT_RESULT_DATA) ) {
			ConferenceActionSource src = (ConferenceActionSource) intent.getSerializableExtra("source"); 
			onMuteConferenceParticipantResult(scsResult, src, naturalLanguageResponse, handle);
		} else if ( resultType.equals(UNMUTE_CONFERENCE_PARTICIPANT_RESULT_DATA) ) {
			ConferenceActionSource src = (ConferenceActionSource) intent.getSerializableExtra("source"); 
			onUnmuteConferenceParticipantResult(scsResult, src, naturalLanguageResponse, handle);
		} else if ( resultType.equals(UNMUTE_ALL_CONFERENCE_PARTICIPANTS_FIELD_RESULT_DATA) ) {
			ConferenceActionSource src = (ConferenceActionSource) intent.getSerializableExtra("source"); 
			onUnmuteAllConferenceParticipantsResult(scsResult, src, naturalLanguageResponse, handle);
		} else if ( resultType.equals(MUTE_ALL_CONFERENCE_PARTICIPANTS_FIELD_RESULT_DATA) ) {
			ConferenceActionSource src = (ConferenceActionSource) intent.getSerializableExtra("source"); 
			onMuteAllConferenceParticipantsResult(scsResult, src, naturalLanguageResponse, handle);
		} else if ( resultType.equals(START_RECORDING_RESULT_DATA) ) {
			onStartRecordingResult(scsResult, naturalLanguageResponse, handle);
		} else if ( resultType.equals(STOP_RECORDING_RESULT_DATA) ) {
			onStopRecordingResult(scsResult, naturalLanguageResponse, handle);
		} else if ( resultType.equals(GET_IS_VOICEMAIL_BEING_LEFT_RESULT_DATA) ) {
			// The whole intent is handed to the VoicemailDepositInfo constructor, with no check of
			// the result code first.
			onIsVoicemailBeingLeftResult(scsResult, new VoicemailDepositInfo(intent), handle);
		} else if ( resultType.equals(TRANSFER_CALL_RESULT_DATA) ) {
			onTransferCallResult(scsResult, naturalLanguageResponse, handle);
		} else if ( resultType.equals(HANDOFF_CALL_RESULT_DATA) ) {
			onHandoffCallResult(scsResult, naturalLanguageResponse, handle);
		} else if ( resultType.equals(DISCONNECT_CALL_RESULT_DATA) ) {
			onDisconnectCallResult(scsResult, naturalLanguageResponse, handle);
		} else if ( resultType.equals(INVITE_TO_CONFERENCE_RESULT_DATA) ) {
			ConferenceManager.ConferenceActionSource source = (ConferenceManager.ConferenceActionSource) intent.getSerializableExtra("source");
			// Like the disconnect-participant branch, the count and identifier extras default to
			// 1.
			int numberOfParticipants = intent.getIntExtra("count", 1);
			int identifier = intent.getIntExtra("identifier", 1);
			onInviteToConferenceResult(scsResult, source, identifier, numberOfParticipants, naturalLanguageResponse, handle);
		} else if ( resultType.equals(GET_USER_CONTACT_INFORMATION_RESULT_DATA) ) {
			ScsUserContactInfo scsUserContactInfo = null;
			// For the contact, IM and VoIP information branches, the parcelable is read only on
			// SCS_OK; other results pass null. A null value on success is logged and passed
			// unchanged.
			if ( scsResult == ScsResult.SCS_OK ) {
				scsUserContactInfo = intent.getParcelableExtra("user_contact_info");
				if ( scsUserContactInfo == null ) {
					Log.e("ScsCommander", "onReceived NULL user contact info seen on Success return code");
				}
			}
			onGetUserContactInformationResult(scsResult, scsUserContactInfo, handle);
		} else if ( resultType.equals(GET_USER_IM_INFORMATION_RESULT_DATA) ) {
			ScsUserImInfo scsUserImInfo = null;
			if ( scsResult == ScsResult.SCS_OK ) {
				scsUserImInfo = intent.getParcelableExtra("user_im_info");
				if ( scsUserImInfo == null ) {
					Log.e("ScsCommander", "onReceived NULL user IM info seen on Success return code");
				}
			}
			onGetUserImInfoResult(scsResult, scsUserImInfo, handle);
		} else if ( resultType.equals(GET_USER_VOIP_INFORMATION_RESULT_DATA) ) {
			UserVoipInfo userVoipInfo = null;
			if ( scsResult == ScsResult.SCS_OK ) {
				userVoipInfo = intent.getParcelableExtra("user_voip_info");
				if ( userVoipInfo == null ) {
					Log.e("ScsCommander", "onReceived NULL user Voip info seen on Success return code");
				}
			}
			onGetUserVoipInfoResult(scsResult, userVoipInfo, handle);
		} else if ( resultType.equals(GET_VCARD_RESULT_DATA) ) {
			// The jid is read for every result code. A null jid is logged but still passed, and
			// the vCard itself is read only on SCS_OK.
			String jid = intent.getStringExtra("user_vcard_jid");
			UserVCard userVCard = null;
			if ( jid == null ) {
				Log.e("ScsCommander", "onReceived NULL jid");
			}
			if ( scsResult == ScsResult.SCS_OK ) {
				userVCard = intent.getParcelableExtra("user_vcard");
				if ( userVCard == null ) {
					Log.e("ScsCommander", "onReceived NULL vcard seen on Success return code");
				}
			}
			onGetUserVcardResult(scsResult, jid, userVCard, handle);
		} else if ( resultType.equals(SET_AVATAR_RESULT_DATA) ) {
			// As in the vCard branch, a missing jid is logged and then passed as null.
			String jid = intent.getStringExtra("user_vcard_jid");
			if ( jid == null ) {
				Log.e("ScsCommander", "onReceived NULL jid");
			}
			onSetUserAvatarResult(scsResult, jid, handle);
		} else if ( resultType.equals(GET_VOICEMAIL_FOLDER_STATUS_RESULT_DATA) ) {
			ArrayList<ScsVoicemailMessage> messages = null;
			VoicemailFolder.Type vmFolder = null;
			// On SCS_OK, both the folder and the messages are read. A failed folder mapping sets
			// SCS_INVALID_PARAMS, but messages is still read and passed. Any other result passes
			// null for both.
			if ( scsResult == ScsResult.SCS_OK ) {
		        try {
		        	vmFolder = VoicemailFolder.Type.fromPaucType(VoicemailFolderTypeEnum.valueOf(intent.getStringExtra("vm_folder")));
		        } catch (Exception e) {
		           e.printStackTrace();
		           Log.e("ScsCommander", "onReceived Failed to map PAUC VoicemailFolder type enum to VoicemailFolder.Type: " + intent.getStringExtra("vm_folder"));
		           scsResult = ScsResult.SCS_INVALID_PARAMS;
		        }
				messages = intent.getParcelableArrayListExtra("vm_list_extra");
				if ( messages == null ) {
					Log.e("ScsCommander", "onReceived NULL messages array seen on Success return code");
				}
			}
			onGetUserVoicemailList(scsResult, vmFolder, messages, handle);
		} else if ( resultType.equals(GET_VOICEMAIL_FOLDER_NAME_RESULT) ) {
			ArrayList<VoicemailFolder> folders = null;
			if ( scsResult == ScsResult.SCS_OK ) {
				// The folder list is read only on success; other results pass null.
				folders = intent.getParcelableArrayListExtra("vm_folders");
				if ( folders == null ) {
					Log.e("ScsCommander", "onReceived NULL voicemail folders array seen on Success return code");
				}
			}
			onGetUserVoicemailFoldersResult(scsResult, folders, naturalLanguageResponse, handle);			
		} else if ( resultType.equals(QUERY_CURRENT_DIRECTORY_VERSION_RESULT_DATA) ) {
			// -1 is passed when dir_version is missing, and the result code is left unchanged in
			// that case.
			int currentDirectoryVersion = intent.getIntExtra("dir_version", -1);
			onCurrentDirectoryVersionResult(scsResult, naturalLanguageResponse, currentDirectoryVersion, handle);
		} else if ( resultType.equals(QUERY_ESTABLISHED_CALLS_RESULT_DATA) ) {
			// The list is read for any result code and is null when absent.
			ArrayList<ExternalCallData> established_calls = intent.getParcelableArrayListExtra("established_calls");
			onQueryEstablishedCallsResult(scsResult, naturalLanguageResponse, established_calls, handle);
		} else if ( resultType.equals(REQUEST_DELETE_LOCATION_INFO_RESULT_DATA) ) {
			// Here "locations" is read as a string list. The current-location branch reads
			// ScsLocation parcelables under the same key.
			ArrayList<String> locations = intent.getStringArrayListExtra("locations");
			onRequestDeleteLocationInfoResult(scsResult, locations, naturalLanguageResponse, handle);
		} else if ( resultType.equals(MARK_VOICEMAIL_AS_UNREAD_FIELD_RESULT_DATA) ) {
			String vmHandle = intent.getStringExtra("vm_handle");
			onMarkVoicemailAsUnread(scsResult, vmHandle, naturalLanguageResponse, handle);
		} else if ( resultType.equals(MARK_VOICEMAIL_AS_READ_FIELD_RESULT_DATA) ) {
			String vmHandle = intent.getStringExtra("vm_handle");
			onMarkVoicemailAsRead(scsResult, vmHandle, naturalLanguageResponse, handle);
		} else if ( resultType.equals(DELETE_VOICEMAIL_FIELD_RESULT_DATA) ) {
			String vmHandle = intent.getStringExtra("vm_handle");
			onDeleteVoicemail(scsResult, vmHandle, naturalLanguageResponse, handle);
		} else if ( resultType.equals(QUERY_DOMAIN_INFORMATION_RESULT_DATA) ) {
			String sipDomain = intent.getStringExtra("sip_domain");
			String imDomain = intent.getStringExtra("im_domain");
			onQueryDomainInformationResult(scsResult, sipDomain, imDomain, naturalLanguageResponse, handle);
		} else if ( resultType.equals(CHANGE_PASSWORD_RESULT_DATA) ) {
			String changePasswordResultStr = intent.getStringExtra("change_password_result_extra");
			// The three rule values default to -1 here when absent. The result code is not changed
			// for a missing rule value.
			int minimum_pwd_length = intent.getIntExtra("MINIMUM_PWD_LENGTH_RESULT_EXTRA", -1);
			int maximum_pwd_length = intent.getIntExtra("MAXIMUM_PWD_LENGTH_RESULT_EXTRA", -1);
			int minimum_pwd_complexity = intent.getIntExtra("MINIMUM_PWD_COMPLEXITY_RESULT_EXTRA", -1);
			// Stays NOT_INITIALIZED whenever the parse below throws.
			ChangePasswordResultEnum changePasswordResultEnum = ChangePasswordResultEnum.NOT_INITIALIZED;
	        try {
	           // Example: an SCS_OK result with change_password_result_extra missing makes valueOf
	           // throw NullPointerException. The callback then receives SCS_INVALID_PARAMS,
	           // NOT_INITIALIZED, and the length values or -1 for each missing one.
	           changePasswordResultEnum = ChangePasswordResultEnum.valueOf(changePasswordResultStr);
	        } catch (Exception e) {
	           e.printStackTrace();
	           Log.e("ScsCommander", "onReceived(CHANGE_PASSWORD_RESULT_DATA) Failed to map " + changePasswordResultStr + " to enum");
	           scsResult = ScsResult.SCS_INVALID_PARAMS;
	        }
	        onChangePasswordResult(scsResult, minimum_pwd_length, maximum_pwd_length, 
					minimum_pwd_complexity, changePasswordResultEnum, naturalLanguageResponse, handle);
		} else if ( resultType.equals(QUERY_PASSWORD_COMPLEXITY_RULES_RESULT_DATA) ) {
			// These defaults differ from the -1 used for the same three keys in the
			// change-password branch.
			int minimum_pwd_length = intent.getIntExtra("MINIMUM_PWD_LENGTH_RESULT_EXTRA", -666);
			int maximum_pwd_length = intent.getIntExtra("MAXIMUM_PWD_LENGTH_RESULT_EXTRA", -666);
			int minimum_pwd_complexity = intent.getIntExtra("MINIMUM_PWD_COMPLEXITY_RESULT_EXTRA", -666);
			// -666 marks a missing extra
	        if ( ( minimum_pwd_length == -666 ) || 
	        		( maximum_pwd_length == -666 ) ||
	        				( minimum_pwd_complexity == -666) ) {
	           // Example: a minimum length of 8, a missing maximum, and a complexity of 2 leave
	           // maximum at -666. That single missing value is enough to change the result to
	           // SCS_INVALID_PARAMS, and all three numbers, including -666, are still passed on.
	           Log.e("ScsCommander", "onReceived(QUERY_PASSWORD_COMPLEXITY_RULES_RESULT_DATA) invalid params "+ minimum_pwd_length+"; "+maximum_pwd_length+"; "+minimum_pwd_complexity);
	           scsResult = ScsResult.SCS_INVALID_PARAMS;
	        }
	        onQueryPasswordComplexityRules(scsResult, minimum_pwd_length, maximum_pwd_length, 
					minimum_pwd_complexity, naturalLanguageResponse, handle);
		} else if ( resultType.equals(ADD_TO_ROSTER_RESULT_DATA) ) {
			// Roster results carry only the common result, response text and handle.
			onAddToRosterResult(scsResult, naturalLanguageResponse, handle);
		} else if ( resultType.equals(DELETE_FROM_ROSTER_RESULT_DATA) ) {
			// This is the last branch and there is no final else, so unknown keys end here with no
			// callback.
			onDeleteFromRosterResult(scsResult, naturalLanguageResponse, handle);
		}
	}

	/**
	 * Displays the call facility sign-up wizard if call facility not set
	 */
	private void showCallFacilityWizardIfRequired(ScsResult scsResult) {
		// Both conditions apply: the wizard opens only for SCS_CALL_FACILITY_NOT_SET, and only
		// after start has stored a Context.
		if ( ( scsResult == ScsResult.SCS_CALL_FACILITY_NOT_SET ) && ( mContext != null ) ) {
			// An implicit intent addressed by action string, resolved to whichever activity
			// declares that action.
			Intent intent = new Intent("com.jaltatia.ScsCommander.intent.action.SHOW_CALL_FACILITY_WIZARD");
			// The stored Context may not be an Activity, and Android requires
			// FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity Context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} 
	}
	
	
	/**
	 * Callback called upon receiving a make call result
	 */
	public void onMakeCallResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a query server information result
	 */
	public void onQueryServerInformationResult(ScsResult result, String naturalLanguageResponse, ServerInformation information, int handle) {};

	/**
	 * Callback called upon receiving a request start location info updates result
	 */
	public void onRequestStartLocationInfoUpdatesResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a request stop location info updates result
	 */
	public void onRequestStopLocationInfoUpdatesResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a join conference result
	 */
	public void onCallConferenceBridgeResult(ScsResult result, String naturalLanguageResponse, int handle, ConferenceActionSource source) {};

	/**
	 * Callback called upon receiving a disconnect conference participant result
	 */
	public void onDisconnectConferenceParticipantResult(ScsResult result, String conferenceParticipant, ConferenceActionSource source, int identifier, int numberOfParticipants, String naturalLanguageResponse, int handle) {};


	/**
	 * Callback called upon receiving a query call facility numbers result
	 */
	public void onQueryCallFacilityNumbersResult(ScsResult result, String cellNumber, String homeNumber, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a get user contact info result
	 */
	public void onGetUserContactInfoResult(ScsResult result, List<String> jidsList,  List<UserContactInfo> userContactInfoList, int handle) {};

	/**
	 * Callback called upon receiving a find user result
	 */
	public void onFindUserResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback for a follow user notification
	 */
	public void onFollowUserNotification(ScsResult result, String jid, String naturalLanguageResponse, int handle) {}

	/**
	 * Callback called upon receiving a follow user result
	 */
	public void onFollowUserResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving an unfollow user result
	 */
	public void onUnfollowUserResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a get call logs result
	 */
	public void onGetCallLogsResult(ScsResult result, CallLogEntryType callLogType, List<CallLogEntry> callLogsList, int handle) {};

	/**
	 * Callback called upon receiving a clear call logs result
	 */
	public void onClearCallLogsResult(ScsResult result, CallLogEntryType callLogType, List<CallLogEntry> callLogsList, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a notify location updated result
	 */
	public void onNotifyLocationUpdatedResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a set call facility number result
	 */
	public void onSetCallFacilityNumberResponseResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a query twinning number result
	 */
	public void onQueryTwinningNumberResult(ScsResult result, String naturalLanguageResponse, boolean twinningFlag, String twinningNumber, int handle) {};

	/**
	 * Callback called upon receiving a query twinning allowed result
	 */
	public void onQueryTwinningAllowedResult(ScsResult result, String naturalLanguageResponse, boolean twinningAllowed, int handle) {};

	/**
	 * Callback called upon receiving a set twinning result
	 */
	public void onSetTwinningResult(ScsResult result, boolean newKind, String twinningNumber, TwinningActionSource source, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a query current location result
	 */
	public void onQueryCurrentLocationResult(ScsResult result, String naturalLanguageResponse, ArrayList<ScsLocation> locations, int handle) {};

	/**
	 * Callback called upon receiving a log on server result
	 */
	public void onLogOnServerResult(ScsResult result, String naturalLanguageResponse, ArrayList<String> messagesToLog, int handle) {};

	/**
	 * Callback called upon receiving a get voicemail message result
	 */
	public void onGetVoicemailMessageResult(ScsResult result, String naturalLanguageResponse, VoicemailFolder.Type vmFolder, ScsVoicemailMessage message, int handle) {};

	/**
	 * Callback called upon receiving a query followed users result
	 */
	public void onQueryFollowedUsersResult(ScsResult result, ArrayList<String> followedUsers, String naturalLanguageResponse, int handle){};

	/**
	 * Callback called upon receiving a conference status result
	 */
	public void onListConferenceParticipantsResult(ScsResult result, 
			String conferenceExtension, 
			List<ConferenceParticipant> conferenceParticipants, 
			boolean isLocked, 
			String conferenceStartTime, 
			String naturalLanguageResponse, 
			int handle){};

	/**
	 * Callback called upon receiving a listen in on voicemail result
	 */
	public void onListenInOnVoicemailResult(ScsResult result, String vmHandle, String callFacilityExtra, String naturalLanguageResponse, int handle){};

	/**
	 * Callback called upon receiving a query telephony DND state result
	 */
	public void onQueryTelephonyDndStateResult(ScsResult result, String naturalLanguageResponse, boolean dndOn, int handle){};

	/**
	 * Callback called upon receiving a set telephony DND result
	 */
	public void onSetTelephonyDndResult(ScsResult result, boolean newKind, TwinningActionSource source, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a pickup voicemail result
	 */
	public void onPickupVoicemailResult(ScsResult result, String vmHandle, String callFacilityExtra, String naturalLanguageResponse, int handle){};

	/**
	 * Callback called upon receiving a move voicemail to folder result
	 */
	public void onMoveVoicemailToFolderResult(ScsResult result, String vmHandle, VoicemailFolder.Type newFolder, String naturalLanguageResponse, int handle){};

	/**
	 * Callback called upon receiving a mark voicemail as unread result
	 */
	public void onMarkVoicemailAsUnread(ScsResult result, String vmHandle, String naturalLanguageResponse, int handle) {}
	
	/**
	 * Callback called upon receiving a mark voicemail as read result
	 */
	public void onMarkVoicemailAsRead(ScsResult result, String vmHandle, String naturalLanguageResponse, int handle) {}
	
	/**
	 * Callback called upon receiving a delete voicemail result
	 */
	public void onDeleteVoicemail(ScsResult result, String vmHandle, String naturalLanguageResponse, int handle) {}
	
	/**
	 * Callback called upon receiving a lock conference bridge result
	 */
	public void onLockConferenceBridgeResult(ScsResult result, ConferenceActionSource source, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving an unlock conference bridge result
	 */
	public void onUnlockConferenceBridgeResult(ScsResult result, ConferenceActionSource source, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a mute conference participant result
	 */
	public void onMuteConferenceParticipantResult(ScsResult result, ConferenceActionSource source, String naturalLanguageResponse, int handle) {};	

	/**
	 * Callback called upon receiving an unmute conference participant result
	 */
	public void onUnmuteConferenceParticipantResult(ScsResult result, ConferenceActionSource source, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a mute all conference participants result
	 */
	public void onMuteAllConferenceParticipantsResult(ScsResult result, ConferenceActionSource source, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving an unmute all conference participants result
	 */
	public void onUnmuteAllConferenceParticipantsResult(ScsResult result, ConferenceActionSource source, String naturalLanguageResponse, int handle) {};


	/**
	 * Callback called upon receiving a start recording result
	 */
	public void onStartRecordingResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a stop recording result
	 */
	public void onStopRecordingResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving an is voicemail being left result
	 */
	public void onIsVoicemailBeingLeftResult(ScsResult result, VoicemailDepositInfo vmDepositInfo, int handle) {};

	/**
	 * Callback called upon receiving a transfer call result
	 */
	public void onTransferCallResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a handoff call result
	 */
	public void onHandoffCallResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a disconnect call result
	 */
	public void onDisconnectCallResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving an invite to conference result
	 */
	public void onInviteToConferenceResult(ScsResult result, ConferenceManager.ConferenceActionSource source, int identifier, int numberOfParticipants, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a get user contact information result
	 */
	public void onGetUserContactInformationResult(ScsResult result, ScsUserContactInfo scsUserContactInfo, int handle) {};

	/**
	 * Callback called upon receiving a get user IM information result
	 */
	public void onGetUserImInfoResult(ScsResult result, ScsUserImInfo scsUserImInfo, int handle) {};

	/**
	 * Callback called upon receiving a get user VoIP information result
	 */
	public void onGetUserVoipInfoResult(ScsResult result, UserVoipInfo scsUserVoipInfo, int handle) {};

	/**
	 * Callback called upon receiving a get user vCard result
	 */
	public void onGetUserVcardResult(ScsResult result, String jid, UserVCard userVCard, int handle) {};

	/**
	 * Callback called upon receiving a set user avatar result
	 */
	public void onSetUserAvatarResult(ScsResult result, String jid, int handle) {};

	/**
	 * Callback called upon receiving a voicemail folder status result
	 * @param vmFolder the voicemail folder type of the result
	 * @param messages the result list of voicemail messages 
	 */
	public void onGetUserVoicemailList(ScsResult result, VoicemailFolder.Type vmFolder, List<ScsVoicemailMessage> messages, int handle) {};

	/**
	 * Callback called upon receiving a voicemail folder names result
	 * @param folders the result list of voicemail folders 
	 */
	public void onGetUserVoicemailFoldersResult(ScsResult result, List<VoicemailFolder> folders, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a query current directory version result
	 */
	public void onCurrentDirectoryVersionResult(ScsResult result, String naturalLanguageResponse, int currentDirectoryVersion, int handle) {};

	/**
	 * Callback called upon receiving a query established calls result
	 */
	public void onQueryEstablishedCallsResult(ScsResult result, String naturalLanguageResponse, ArrayList<ExternalCallData> established_calls, int handle) {};

	/**
	 * Callback called upon receiving a request delete location info result
	 */
	public void onRequestDeleteLocationInfoResult(ScsResult result, ArrayList<String> locations, String naturalLanguageResponse, int handle) {}

	/**
	 * Callback called upon receiving a query domain information result
	 */
	public void onQueryDomainInformationResult(ScsResult result, String sipDomain, String imDomain, String naturalLanguageResponse, int handle) {}

	/**
	 * Callback called upon receiving a change password result
	 */
	public void onChangePasswordResult(ScsResult result, int minPwdLength, 
			int maxPwdLength, int minPwdComplexity, ChangePasswordResultEnum changePwdRsltEnum,
			String naturalLanguageResponse, int handle) { }

	/**
	 * Callback called upon receiving a query password complexity rules result
	 */
	public void onQueryPasswordComplexityRules(ScsResult result,
			int minPwdLength, int maxPwdLength, int minPwdComplexity,
			String naturalLanguageResponse, int handle) { }

	/**
	 * Broadcasts an asynchronous event (rather than a request/response result)
	 */
	protected void announceAsynchronousEvent(Intent intent) {
		// Sends through the Context stored by start, as a normal unordered broadcast with no
		// permission, so every receiver registered for the intent's action gets it. start must
		// have run first.
		mContext.sendBroadcast(intent);	
	}

	/**
	 * Broadcasts the call attempt made event
	 */
	protected void announceMakeCallEvent(Intent intent) {
		// Overwrites the action on the intent passed in. From onReceive that is the received
		// result intent, so all of its extras, such as result_type, scs_result and handle, go out
		// with the event. Unless the component identifier equals this action, the filter from
		// start does not match it, so the rebroadcast is not delivered back to this listener.
		intent.setAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_ATTEMPT_MADE");
		// Called after onMakeCallResult in onReceive, so the callback sees the intent before its
		// action is replaced.
		announceAsynchronousEvent(intent);
	}

	/**
	 * Callback called upon receiving an add to roster result
	 */
	public void onAddToRosterResult(ScsResult result, String naturalLanguageResponse, int handle) {};

	/**
	 * Callback called upon receiving a delete from roster result
	 */
	public void onDeleteFromRosterResult(ScsResult result, String naturalLanguageResponse, int handle) {};
}
