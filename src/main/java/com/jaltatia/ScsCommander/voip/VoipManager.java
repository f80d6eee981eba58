package com.jaltatia.ScsCommander.voip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsCommander.AppShutdownOrigin;
import com.jaltatia.ScsCommander.ScsCommander.NetworkConnectionType;
import com.jaltatia.ScsCommander.ScsLogManager;
import com.jaltatia.ScsCommander.ScsLogManager.LogLevel;
import com.jaltatia.ScsCommander.ServerCapabilitiesManager.ServerCapabilitiesManager;
import com.jaltatia.ScsCommander.TelephonyStateMonitor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.LocalBinder;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsCallFacility;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.ui.ActiveCallScreen.ActiveCallData.ActiveCallData;
import com.jaltatia.ScsCommander.utils.CountingHPWifiLock;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import com.jaltatia.ScsCommander.utils.InsomniousTimer.InsomniousTimerUser;
import com.jaltatia.ScsCommander.voip.UserVoipInfo.MediaTransport;
import com.jaltatia.ScsCommander.voip.UserVoipInfo.Transport;
import com.jaltatia.ScsCommander.voip.VoipAudioCodecManager.CodecNetworkType;
import com.jaltatia.ScsCommander.voip.VoipAudioManager.AudioOperationSource;
import com.jaltatia.ScsCommander.voip.VoipAudioManager.TransducerType;
import com.jaltatia.ScsCommander.voip.VoipCallError.VoipCallErrorEnum;
import com.jaltatia.ScsCommander.voip.VoipToolkit.VoipToolkitSettings;
import com.jaltatia.ScsCommander.voip.VoipUserSettingsRetriever.VoipUserSettingsRetrieverUser;
import com.jaltatia.ScsCommander.voip.data.SipCallData;
import com.jaltatia.ScsCommander.voip.data.SipCallData.CallState;
import com.jaltatia.ScsCommander.voip.data.SipCallData.CallTransferState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The main part of the module that is responsible for disabling/enabling VoIP and initializing/terminating VoIP toolkit 
 */
public class VoipManager implements VoipManagerActions, 
									CommanderMgrComponentIf,
									VoipUserSettingsRetrieverUser {
	/** Logger reference. */
	private static ScsLog Log = new ScsLog( VoipManager.class);
	 
	private static final String VOIP_BYPASS_SETTINGS_RETRIEVAL = "VOIP_BYPASS_SETTINGS_RETRIEVAL";
	private static final String VOIP_SIP_DOMAIN_OVERRIDE = "VOIP_SIP_DOMAIN_OVERRIDE";
	private static final String VOIP_USERNAME_OVERRIDE = "VOIP_USERNAME_OVERRIDE";
	private static final String VOIP_PASSWORD_OVERRIDE = "VOIP_PASSWORD_OVERRIDE";
	private static final String VOIP_DISPLAYNAME_OVERRIDE = "VOIP_DISPLAYNAME_OVERRIDE";
	private static final String VOIP_PROXY_OVERRIDE = "VOIP_PROXY_OVERRIDE";
	private static final String VOIP_PROXY_PORT_OVERRIDE = "VOIP_PROXY_PORT_OVERRIDE";
	
	public static final String VOIP_SIGNALING_TRANSPORT_OVERRIDE = "VOIP_SIGNALING_TRANSPORT_OVERRIDE";
	private static final String VOIP_PREFER_TLS = "VOIP_PREFER_TLS";
	public static final boolean VOIP_PREFER_TLS_DEFAULT_VALUE = true;
	private static final String VOIP_PREFER_SRTP = "VOIP_PREFER_SRTP";
	public static final boolean VOIP_PREFER_SRTP_DEFAULT_VALUE = false;
	
	
	public static final String VOIP_MODE_KEY = "VOIP_MODE";
	
	public static final int RFC2833_DEFAULT_PAYLOAD_TYPE = 101;
	
	public static final int VOIP_DEFAULT_AUDIO_QOS = 46;
	public static final int VOIP_DEFAULT_SIGNALING_QOS = 34;
	
	private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.TIMER_INTENT";

	public static final String VOIP_MODE_CHANGE_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.VOIP_MODE_CHANGE_INTENT";
	public static final String VOIP_CODEC_PREFS_CHANGE_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.VOIP_CODEC_PREFS_CHANGE_INTENT";
	
	public static final String VOIP_FEATURE_ENABLED = "com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_ENABLED";
	public static final String VOIP_FEATURE_DISABLED = "com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_DISABLED";

	public static final String NEW_INCOMING_CALL_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.NEW_INCOMING_CALL_INTENT";
	public static final String NEW_OUTGOING_CALL_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.NEW_OUTGOING_CALL_INTENT";
	public static final String NEW_OUTGOING_CALL_FAILED_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.NEW_OUTGOING_CALL_FAILED_INTENT";
	public static final String CALL_ALERTING_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.CALL_ALERTING_INTENT";
	public static final String NEW_ESTABLISHED_CALL_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.NEW_ESTABLISHED_CALL_INTENT";
	public static final String CALL_ENDING_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDING_INTENT";
	public static final String CALL_ENDED_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT";
	public static final String CALL_MUTED_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.CALL_MUTED_INTENT";
	public static final String CALL_UNMUTED_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.CALL_UNMUTED_INTENT";
	public static final String CALL_HELD_LOCALLY_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.CALL_HELD_LOCALLY_INTENT";
	public static final String CALL_RESUMED_LOCALLY_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.CALL_RESUMED_LOCALLY_INTENT";
	public static final String CALL_HOLD_FAILED_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.CALL_HOLD_FAILED_INTENT";
	public static final String CALL_RESUME_FAILED_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.CALL_RESUMEFAILED_INTENT";
	public static final String CALL_TRANSFER_FAILED_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.CALL_TRANSFER_FAILED_INTENT";
	public static final String CALL_INFO_UPDATED_INTENT = "com.jaltatia.ScsCommander.voip.VoipManager.CALL_INFO_UPDATED_INTENT";
	
	public static final String ACTION_CALL_END = "com.jaltatia.ScsCommander.voip.VoipManager.ACTION_CALL_END";
	public static final String ACTION_MUTE_CALL = "com.jaltatia.ScsCommander.voip.VoipManager.ACTION_MUTE_CALL";
	public static final String ACTION_UNMUTE_CALL = "com.jaltatia.ScsCommander.voip.VoipManager.ACTION_UNMUTE_CALL";
	public static final String ACTION_TRANSDUCER_CHANGE = "com.jaltatia.ScsCommander.voip.VoipManager.ACTION_TRANSDUCER_CHANGE";
	
	public static final String EXTRA_CALL_HANDLE = "com.jaltatia.ScsCommander.voip.VoipManager.EXTRA_CALL_HANDLE";
	public static final String EXTRA_TRANSDUCER_TYPE = "com.jaltatia.ScsCommander.voip.VoipManager.EXTRA_TRANSDUCER_TYPE";
	
	public static final int MAX_REGISTRATION_TIME_SECONDS = 300;	//5 minutes
	public static final int KEEPALIVE_INTERVAL_SECONDS = 30;		//30 seconds
	
	public static final String VOIP_REGISTERED = "com.jaltatia.ScsCommander.voip.VoipManager.VOIP_REGISTERED";
	public static final String VOIP_UNREGISTERED = "com.jaltatia.ScsCommander.voip.VoipManager.VOIP_UNREGISTERED";
	
	private VoipOperationMode mCurrentMode = VoipOperationMode.NEVER;
	private ScsCommander mApp;

	/** VoIP manager finite state machine. */
	private VoipManagerStateMachine mFsm;

	// Container of the known calls
	private HashMap<String, SipCallData> mSipCalls = new HashMap<String, SipCallData>();
	// Currently transferring call
	private SipCallData mTransferringCall;
	
	/** Timers module */
	private InsomniousTimer mTimer;

	private VoipUserSettingsRetriever mVoipSettingsRetriever;
	
	// VoIP audio manager
	private VoipAudioManager mVoipAudioMgr;

	// VoIP toolkit module
	private VoipToolkit mVoipTk;
	
	// Telephony state monitor
	private TelephonyStateMonitor mTelStateMon;
	
	//timer received intent handler
	private InsomniousTimerUser mUser = new InsomniousTimerUser() {
		@Override
		public void onTimerExpired(Intent intent) {
			onReceiveBroadcastIntent(intent);
		}
	};

	//Service binder for Method/Intent invocations
	private ScsResultListener mResultListener = new ScsResultListener(this.toString()){
		
	};

	private Handler mHandler;

	//Intent broadcast receiver
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onReceiveBroadcastIntent(intent);
		}
	};

	private boolean mInitialized = false;
	private boolean mIsFeatureSupported = false;
	private boolean mIsSupportedAndroidVersion = false;
	private boolean mIsFeatureActive = false;
	private boolean mIsRegistered = false;
	private boolean mIsSecureConnection = false;
	private boolean mIsShutdownRequested = false;
	private boolean mIsRunningOnWifi = false;
	private boolean mIsVoipTkSuspendSupported = false;
	
	private VoipRegistrationError mRegistrationError = VoipRegistrationError.NO_ERROR;
	
	private int mRemotePort;

	private UserVoipInfo mUserVoipInfo;
	private UserVoipInfo mUserVoipInfoOverride;
	private VoipAudioCodecManager mCodecManager;
	
	private VoipAudioCodec[] mCodecOrderedList = new VoipAudioCodec[] {
			VoipAudioCodec.G711A,
			VoipAudioCodec.G711U,
			VoipAudioCodec.G729,
			VoipAudioCodec.G722,
			VoipAudioCodec.G726,
			VoipAudioCodec.ISAC,
		};

	private VoipAudioCodec[] mMobileCodecOrderedList;
	private VoipAudioCodec[] mWifiCodecOrderedList;
	
	/**
	 * VoipManager constructor
	 * 
	 * @param app Local application reference
	 */
	public VoipManager( ScsCommander app) {
		Log.d( "ScsCommander", "ctor " + this);
		
		this.mApp = app;

		// create FSM
		this.mFsm = new VoipManagerStateMachine( this);
		
		// create timers module
		this.mTimer = new InsomniousTimer( this.mUser);
		
		// create VOIP codec manager
		mCodecManager = new VoipAudioCodecManager();

		// create a handler object
		mHandler = new Handler();
		
		int apiLevel = Build.VERSION.SDK_INT;
		this.mIsSupportedAndroidVersion = (apiLevel >= 14);
		
		//read codec preference values
		Log.d( "ScsCommander", "initialize API level: " + apiLevel);
		mWifiCodecOrderedList = mCodecManager.getCodecPreferences( CodecNetworkType.CODEC_NETWORK_TYPE_WIFI);
		mMobileCodecOrderedList = mCodecManager.getCodecPreferences( CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE);
	}

	/**
	 * Retrieves the VoIP audio manager object
	 * 
	 * @return VoipAudioManager reference
	 */
	public VoipAudioManager getVoipAudioManager() {
		return mVoipAudioMgr;
	}

	/**
	 * Retrieves whether the device is declared by Jaltatia as supported
	 * 
	 * @return true if the device officially supports VoIP
	 */
	public static boolean isDeviceOfficiallySupported() {
		return ScsCommander.getInstance().getDeviceCapabilitiesManager( ).getDeviceBooleanSetting( "voip_is_jaltatia_tested", false);
	}
	
	/**
	 * Retrieves whether the feature is supported, i.e. running on a supported version of Android and server feature request was successful 
	 * 
	 * @return true if the device supports VoIP 
	 */
	public boolean isFeatureSupported() {
		return  this.isSupportedAndroidVersion() && this.mIsFeatureSupported;
	}
	
	/**
	 * Retrieves whether the feature is active, i.e. VoIP mode is not "NEVER" or "WIFIONLY" when not on WiFi 
	 * 
	 * @return true if the VoIP feature is active
	 */
	public boolean isFeatureActive() {
		return mIsFeatureActive;
	}

	/**
	 * Retrieves whether ASC runs on a supported Android version
	 * 
	 * @return true if Android version is Ice Cream Sandwich or above
	 */
	public boolean isSupportedAndroidVersion() {
		return mApp.isDebugBuild() || this.mIsSupportedAndroidVersion;
	}
	
	/**
	 * Retrieves the SIP proxy remote port
	 * Valid only if registration was successful
	 * 
	 * @return The SIP proxy remote port
	 */
	public int getRemotePort() {
		return mRemotePort;
	}
	
	/**
	 * Retrieves whether the registration was successful 
	 * 
	 * @return true if registered
	 */
	public boolean isRegistered() {
		return mIsRegistered;
	}
	
	/**
	 * Retrieves whether the connection to the SIP proxy is secure 
	 * 
	 * @return true if the connection is secure, i.e. TLS is used
	 */
	public boolean isSecureConnection() {
		return mIsSecureConnection;
	}
	
	/**
	 * Retrieves the current registration error
	 * 
	 * @return The current registration error, if no error an object with NO_ERROR error code
	 */
	public VoipRegistrationError getCurrentError() {
		return mRegistrationError;
	}
	
	/**
	 * Retrieves a string containing information on the media in a format that can be used in the UI.
	 * 
	 * @return The string for print. If an error occurs, an empty string will be returned.
	 */
	public String getPrintableAudioSettingsString(){
		if (mVoipTk != null){
			return mVoipTk.getPrintableAudioSettingsString();
		} else {
			return "";
		}
	}
	
	/**
	 * Indicates whether this call is local conference call
	 * 
	 * @param sipCallHandle id of the call 
	 * 
	 * @return true if the call is local conference call
	 */
	public boolean isConference(String sipCallHandle) {
		if ( mVoipTk != null)
			return mVoipTk.isConference(sipCallHandle);
		
		return false;
	}
	
	/**
	 * Retrieves all established calls
	 * 
	 * @return List of established calls
	 */
	public List<SipCallData> getEstablishedCallList()
	{
		List<SipCallData> out = new ArrayList<SipCallData>();

		for (SipCallData call : mSipCalls.values())
		{
			if (call.isEstablished())
				out.add(call);
		}

		return out;
	}

	/**
	 * Retrieves all outgoing early calls
	 * 
	 * @return List of outgoing early calls
	 */
	public List<SipCallData> getOutgoingEarlyCalls()
	{
		List<SipCallData> out = new ArrayList<SipCallData>();

		for (SipCallData call : mSipCalls.values())
		{
			if (((call.isRinging()) || (call.isTrying())) && (!call.isIncoming()))
				out.add(call);
		}

		return out;
	}

	/**
	 * Retrieves all incoming ringing calls
	 * 
	 * @return List of incoming ringing calls
	 */
	public List<SipCallData> getIncomingRingingCalls()
	{
		List<SipCallData> out = new ArrayList<SipCallData>();

		for (SipCallData call : mSipCalls.values())
		{
			if ((call.isRinging()) && (call.isIncoming()))
				out.add(call);
		}

		return out;
	}

	/**
	 * Get total number of cached calls
	 * 
	 * @return number of known calls
	 */
	public int getCallCount() {
		return mSipCalls.size(); 
	}		

	/**
	 * Get number of established calls
	 * 
	 * @return number of established calls
	 */
	public int getEstablishedCallCount() {
		return getEstablishedCallList( ).size(); 
	}		

	/**
	 * Get number of outgoing calls in early state
	 * 
	 * @return number of outgoing calls in early state
	 */
	public int getOutgoingEarlyCallCount() {
		return getOutgoingEarlyCalls( ).size(); 
	}		

	/**
	 * Get number of incoming ringing calls
	 * 
	 * @return number of incoming ringing calls
	 */
	public int getIncomingRingingCallCount() {
		return getIncomingRingingCalls( ).size(); 
	}		

	/**
	 * Retrieves call data object
	 * 
	 * @param id The call identifier
	 * 
	 * @return SipCallData object for a given identifier if such exists, null otherwise
	 */
	public SipCallData getSipCallData(String id) {
		return mSipCalls.get(id);
	}

	/**
	 * Updates displayName and DTMF naming scheme of a call
	 * 
	 * @param callId call id obtained from ReceivedNewOutgoingCall callback
	 * @param displayName Name used for displaying of a call to the ui screen
	 * @param dtmfNeccessary the naming scheme for DTMF tones, uses 0-9. if false it uses 1-0 
	 */
	public void updateSipCallData(String callId, String displayName, boolean dtmfNeccessary)
	{
		Log.d( "ScsCommander", "updateSipCallData " + callId);

		if (callId == null) {
			Log.w( "ScsCommander", "updateSipCallData invalid callId");
			return;
		}
		
		if (mSipCalls.containsKey(callId))
		{
			SipCallData call = mSipCalls.get(callId);
			call.updateCallData(displayName, dtmfNeccessary);
			mSipCalls.put(callId, call);

			// let everybody know that some call info was updated
			announceCallInfoUpdated( callId);
		}
		else
			Log.w("ScsCommander", "updateSipCallData call does not exist id: " + callId);
	}
	

	/**
	 * Updates destination of an outgoing call
	 * 
	 * @param callHandle Id of SIP call being updated
	 * @param displayName Name used for displaying of a call to the ui screen
	 * @param dialedString Destination of call
	 */
	public void updateSipCallData(String callHandle, String displayName, String dialedString)
	{
		Log.d( "ScsCommander", "updateSipCallData " + callHandle);

		if (callHandle == null) {
			Log.w( "ScsCommander", "updateSipCallData invalid callId");
			return;
		}
		
		if (mSipCalls.containsKey(callHandle))
		{
			SipCallData call = mSipCalls.get(callHandle);
			call.updateCallData(displayName, dialedString);

			// let everybody know that some call info was updated
			announceCallInfoUpdated( callHandle);
		}
		else
			Log.w("ScsCommander", "updateSipCallData call does not exist id: " + callHandle);
	}
	

	/**
	 * Accept an incoming call
	 * 
	 * @param id The call identifier to accept
	 */
	public void acceptCall(String id) {
		Log.d( "ScsCommander", "acceptCall: " + id);

		SipCallData call = mSipCalls.get(id);
		if ( call != null && call.getCallState( ) != CallState.TERMINATED)
		{
			// Set global audio mode to 'InCall' 
			mVoipAudioMgr.setInCallAudio( true);
			
			// flag that this call has just been answered
			call.setCallState( CallState.ANSWERED);
			
			// Perform the call accept operation
			getVoipTk( ).acceptCall( id);
		}
		else
			Log.e("ScsCommander", "acceptCall: sip call handle not found: " + id);
	}
	
	/**
	 * Hold an established call
	 * 
	 * @param id The call identifier to hold
	 */
	public void holdCall(String id) {
		Log.d( "ScsCommander", "holdCall: " + id);

		SipCallData call = mSipCalls.get(id);
		if ( call != null && call.getCallState( ) != CallState.TERMINATED)
		{
			// flag that this call is about to transition to state HELD
			call.setCallState( CallState.HELD);
			
			getVoipTk( ).holdCall( id);
		}
		else
			Log.e("ScsCommander", "holdCall: sip call handle not found: " + id);
	}
	
	/**
	 * Resume a held call
	 * 
	 * @param id The call identifier to resume
	 */
	public void resumeCall(String id) {
		Log.d( "ScsCommander", "resumeCall: " + id);

		SipCallData call = mSipCalls.get(id);
		if ( call != null && call.getCallState( ) != CallState.TERMINATED)
		{
			// flag that this call is about to transition to state ACTIVE
			call.setCallState( CallState.ACTIVE);
			
			// request VoipAudio manager to allow resume if necessary
			mVoipAudioMgr.onCallResumeLocally( true);
			
			// perform resume
			getVoipTk( ).resumeCall( id);
		}
		else
			Log.e("ScsCommander", "resumeCall: sip call handle not found: " + id);
	}
	
	/**
	 * Mute an active call
	 * 
	 * @param id identifier of the call to mute 
	 * @param audioOperationSource the source of the operation
	 */
	void muteCall(String id, AudioOperationSource audioOperationSource) {
		Log.d( "ScsCommander", "muteCall: " + id + " " + audioOperationSource);

		// Mute the call in the VoIP toolkit
		getVoipTk( ).muteCall( id);
	}
	
	/**
	 * Un-mute an active call
	 * 
	 * @param id identifier of the call to un-mute 
	 * @param audioOperationSource the source of the operation
	 */
	void unmuteCall(String id, AudioOperationSource audioOperationSource) {
		Log.d( "ScsCommander", "unmuteCall: " + id + " " + audioOperationSource);

		// Un-mute the call in the VoIP toolkit
		getVoipTk( ).unmuteCall( id);
	}
	
	/**
	 * Retrieve muted status of a call
	 * 
	 * @param id The call id to retrieve the status of
	 * 
	 * @return true if the call is muted
	 */
	boolean isCallMuted(String id) {
		Log.d( "ScsCommander", "isCallMuted: " + id);

		return getVoipTk( ).isCallMuted( id);
	}

	/**
	 * Retrieves whether a call is terminating or already terminated
	 * 
	 * @param id The call id to retrieve the status of
	 * 
	 * @return true if a call is terminating or already terminated
	 */
	public boolean isCallDying(String id) {
		Log.d( "ScsCommander", "isCallDying: " + id);

		// Find call
		SipCallData call = mSipCalls.get(id);

		if (call != null) {
			CallState state = call.getCallState( );
			
			return (state == CallState.TERMINATED || state == CallState.TERMINATING|| state == CallState.REJECTED);
		} else {
			Log.w( "ScsCommander", "isCallDying: sip call handle not found: " + id);
			return true;
		}
	}
	
	/**
	 * reject a call based on the saved state of the call
	 * @param id The call id to retrieve the status of
	 * @param errorType of the new incoming call
	 */
	public void rejectCall(String id, VoipCallError errorType) {
		Log.d( "ScsCommander", "rejectCall: " + id);

		// Find call
		SipCallData call = mSipCalls.get(id);

		if (call != null) {
			if ((call.getCallState() != CallState.TERMINATED) && (call.getCallState() != CallState.REJECTED)) {

				// send a rejection signal to the network
				getVoipTk().rejectCall(id, errorType );
				call.setCallState(CallState.REJECTED);
				call.setCallError( errorType );
				
				// let the audio manager know that the call was rejected locally
				mVoipAudioMgr.onCallRejectedLocally();
			} else {
				Log.w( "ScsCommander", "rejectCall: wrong state: " + call.getCallState());
			}
		} else {
			Log.w( "ScsCommander", "rejectCall: sip call handle not found: " + id);
		}
	}

	/**
	 * Dial a call
	 * 
	 * @param destination The string with the destination (either phone number or sip address) of the outgoing call

	 * @return ScsResult The result of the operation
	 */
	public ScsResult makeCall(String destination) {
		Log.d( "ScsCommander", "makeCall: " + destination);

		// Are there active cellular calls?
		if ( mTelStateMon.getTelephonyCallState( ) == TelephonyManager.CALL_STATE_OFFHOOK) {
			// Yes; outgoing VoIP calls are not allowed in this case.
			Log.w( "ScsCommander", "makeCall: " + destination + " rejecting VoIP calls while cellular calls are active");
			return ScsResult.SCS_TELEPHONY_CALL_IN_PROGRESS;
		}
		
		// Set global audio mode to 'InCall'
		mVoipAudioMgr.setInCallAudio( true);
		
		// perform call
		 if ( getVoipTk( ).makeCall( destination))
			return ScsResult.SCS_OK;
		 else
			return ScsResult.SCS_UNKNOWN_ERROR;
	}

	@Override
	public void voipTkEndCall(String id, VoipCallError errorDetail) {
		Log.d( "ScsCommander", "voipTkEndCall: " + id +  " error: " + errorDetail.getError().name());
		endCall(id, errorDetail);
	}

	/**
	 * Terminate a call
	 * 
	 * @param id The id of the call to terminate
	 */
	public void endCall(String id, VoipCallError errorDetail) {
		Log.d( "ScsCommander", "endCall: " + id);

		SipCallData call = mSipCalls.get(id);
		if ( call != null)
		{
			if ((call.getCallState( ) != CallState.TERMINATED) && (call.getCallState( ) != CallState.TERMINATING)) {
				// Perform the call end operation
				getVoipTk( ).endCall( id);
								
				endCallCheckTransfer( call);
				
				// let everybody know that this call is being terminated
				call.setCallState( CallState.TERMINATING);
				call.setCallError( errorDetail);
				announceCallEnding( id, call, errorDetail);

			} else {
				Log.w( "ScsCommander", "endCall: wrong state: " + call.getCallState( ));
			}
		} else {
			Log.w( "ScsCommander", "endCall: sip call handle not found: " + id);
		}
	}
	
	/**
	 * Transfer a call.
	 * 
	 * @param id The id of the call to be transferred
	 * @param target The transfer target
	 * @param consult If true then transfer will be in consultative mode
	 */
	public void transferCall(String id, String target, boolean consult) {
		Log.d( "ScsCommander", "transferCall id: " + id + " target: " + target + " consult " + consult);

		SipCallData call = mSipCalls.get(id);
		if ((call != null) && (call.getCallState( ) != CallState.TERMINATED)) {
			if ( !consult) {
				// blind transfer
				
				// flag call as being blindy transferred
				call.setCallTransferState( CallTransferState.BEINGTRANSFERRED_BLIND);
				call.setTransferTarget(target);
				
				// send transfer request to Toolkit
				mVoipTk.transferCall( id, target, consult);
				
			} else if ( target != null) {
				// consultative transfer
				// initiate second call to transfer target
				
				// flag call as being consultatively transferred
				// and establish cross references
				// Disallow multiple consult calls simultaneously
				if ( mTransferringCall != null) {
					Log.w( "ScsCommander", "transferCall consult transfer in progress id: " + mTransferringCall.getHandle( ));
					return;
				}
				call.setCallTransferState( CallTransferState.TRANSFERRING_CONSULTATIVELY);
				call.setTransferTarget( target);
				mTransferringCall = call;
				
				// start the call
				mVoipTk.makeCall( target);
			} else {
				// consultative transfer; complete operation by a call to Toolkit API
				SipCallData transferCall = call.getTransferCall();
				if (transferCall != null) {
					mVoipTk.completeCallTransfer( transferCall.getTransferTarget(), transferCall.getHandle(), call.getHandle());
				}
			}
		} else {
			Log.e( "ScsCommander", "endCall: sip call handle not found: " + id);
		}
	}
	
	private void endCallCheckTransfer( SipCallData call) {
		// Retrieve call id
		String id = call.getHandle();
		Log.d( "ScsCommander", "endCallCheckTransfer " + id);
		
		if ( call.getCallTransferState( ) != CallTransferState.IDLE) {
			Log.d( "ScsCommander", "endCallCheckTransfer " + id + " in transfer state " + call.getCallTransferState( ));
			if ( call.isConsultCall( )) {
				SipCallData transferCall = call.getTransferCall();
				if (transferCall != null) {
					Log.d( "ScsCommander", "endCallCheckTransfer " + id+ " transfering call found " + transferCall.getHandle( ));
					transferCall.setConsultCall( null);
					transferCall.setCallTransferState( CallTransferState.IDLE);
					transferCall.setTransferTarget(null);
				}
			}
			if (call.isBeingConsultativelyTransfered( )) {
				SipCallData consultCall = call.getConsultCall();
				if (consultCall != null) {
					Log.d( "ScsCommander", "endCallCheckTransfer " + id+ " consult call found " + consultCall.getHandle( ));
					consultCall.setTransferCall( null);
					consultCall.setCallTransferState( CallTransferState.IDLE);
				}
			}
		}
	}

	@Override
	public void onVoipInfoResult( ScsResult rc, UserVoipInfo userVoipInfo) {
		// Log Event
		Log.d( "ScsCommander", "onVoipInfoResult rc: " + rc.name( ));
		
		// Process result
		processVoipInfoResult( rc, userVoipInfo);
	
		// Release internal object reference
		mVoipSettingsRetriever = null;
	}

	/**
	 * Retrieves VoIP settings from the server
	 * 
	 * @param listener The service ScsResult listener object reference
	 * @param listenerToken The caller's token to differentiate between multiple callers
	 */
	@Override
	public ScsResult getUserVoipInformation( ScsResultListener listener, int listenerToken) {
		Log.d( "ScsCommander", "getUserVoipInformation");
		
		// Retrieve the service handle
	    LocalBinder agent = mApp.getScsAgent( );
	    
	    // Check if the service handle is null
	    if ( agent == null) {
			Log.d( "ScsCommander", "getUserVoipInformation agent is null");
			return ScsResult.SCS_INVALID_STATE;
		}

	    // Perform operation against the service
	    return agent.getUserVoipInformation( listener, listenerToken);	   
	}
	
	private void processVoipInfoResult( ScsResult rc, UserVoipInfo userVoipInfo) {
		// Log Event
		Log.d( "ScsCommander", "processVoipInfoResult " + rc.name( ));
		
		// Make adjustments of the result if VOIP settings retrieval bypass is requested  
		if ( mUserVoipInfoOverride.getBypass( ) == true) {
			Log.d( "ScsCommander", "processVoipInfoResult bypass VoIP settings retrieval");
			userVoipInfo = mUserVoipInfoOverride; 
		}
		
		// Forward event to FSM module
		mFsm.processVoipInfoResult( rc, userVoipInfo);
	}
	
	private void disableVoip(VoipDisableReason reason) {
		Log.d( "ScsCommander", "disableVoip " + reason.name( ));

		// Flag that feature is no longer active
		mIsFeatureActive = false;
		
		// Perform FSM operation
		mFsm.disableVoip(true, reason);
		
		// Annouce initiation of VOIP feature disabling
		announceVoipFeatureDisabled();
	}

	@Override
	public VoipDisableReason getLastDisableReason() {
		// Retrieve and return the last disable reason
		return mFsm.getLastDisableReason();
	}
	
	/**
	 * Arms the timer with given timeout.
	 * 
	 * @param ms timeout in milliseconds
	 */
	@Override
	public void armTimer( long ms) {
		Log.d( "ScsCommander", "armTimer in ms: " + ms);
		
		final Intent intent = new Intent(TIMER_INTENT);
		mTimer.armTimer(ms, intent);
	}

	/**
	 * Arms the timer with given timeout.
	 * 
	 * @param ms timeout in milliseconds
	 */
	@Override
	public void armTimer( long ms, long sms) {
		Log.d( "ScsCommander", "armTimer in ms: " + ms + ", " + sms);
		
		final Intent intent = new Intent(TIMER_INTENT);
		mTimer.armTimer(ms, intent, sms);
	}

	/**
	 * Disarms the timer
	 */
	@Override
	public void disarmTimer() {
		Log.d( "ScsCommander", "disarmTimer");
		
		mTimer.disarmTimer();
	}

	@Override
	public VoipAudioCodec[] voipTkGetAudioCodecs() {
		Log.d("ScsCommander", "voipTkGetAudioCodecs");
		return mCodecOrderedList;
	}

	@Override
	public LogLevel getLogLevel() {
		return ScsLogManager.getLogLevel();
	}

	/**
	 * Retrieves whether the VoIP toolkit is capable of 
	 * accepting a suspend order during operation and resuming after its successful completion
	 * 
	 * @return true if the VoipToolkit can be suspended
	 */
	@Override
	public boolean shouldVoipTkBeSuspended() {
		Log.d("ScsCommander", "shouldVoipTkBeSuspended");
		
		// Should VoipToolkit be suspended?
		return mIsVoipTkSuspendSupported && (getEstablishedCallCount( ) > 0);
	}

	@Override
	public boolean getUserVoipSettings() {
		Log.d( "ScsCommander", "getUserVoipSettings");
		
		// Check if the VOIP settings retrieval is to be bypassed
		if ( mUserVoipInfoOverride.getBypass( ) == true) {
			Log.d( "ScsCommander", "getUserVoipSettings bypass VoIP sessings retrieval");

			// Run processing operation on the UI thread
			mApp.runOnUiThread(new Runnable( ) {
				@Override
				public void run( ) {
					// Trigger processing of the "VoIP Settings Results" on the UI thread
					processVoipInfoResult( ScsResult.SCS_OK, null);
				}
			});
						
			// Exit operation
			return true;
		}
		
		// Check in progress operation
		if ( mVoipSettingsRetriever != null) {
			Log.d( "ScsCommander", "getUserVoipSettings already in progress");
			return false;
		}
		
		// Retrieve VOIP settings
		mVoipSettingsRetriever = new VoipUserSettingsRetriever( );
		mVoipSettingsRetriever.retrieve( mApp, this);
		
		// Exit operation on success
		return true;
	}

	@Override
	public void setUserVoipSettings(UserVoipInfo voipInfo) {
		Log.d( "ScsCommander", "setUserVoipSettings "  + voipInfo + " " + this);
		
		// Update object reference 
		this.mUserVoipInfo = voipInfo;
		
		// Trace new settings to log file
		if ( this.mUserVoipInfo != null)
			Log.d( "ScsCommander", "setUserVoipSettings " + voipInfo.toDisplayString( ));
		else
			Log.w( "ScsCommander", "setUserVoipSettings " + "null");
	}

	@Override
	public boolean interruptGetUserVoipSettings() {
		// Check if the VoIP settings retriever object is initialized
		// and not finished yet
		if ( mVoipSettingsRetriever != null && !mVoipSettingsRetriever.isDone( )) {
			// Cancel the VoIP settings retrieval operation
			mVoipSettingsRetriever.finish( );
		}
		
		// Sets the VoIP settings retriever object to null
		// and returns a success
		mVoipSettingsRetriever = null;
		return true;
	}

	/**
	 * Retrieves the name of this component
	 * 
	 * @return The name of this component
	 */
	@Override
	public String getComponentName( ) {
		return VoipManager.class.getSimpleName( );
	}
	
	/**
	 * Called once the local application instance has obtained a reference to
	 * the remote Communication Agent Service after the __latter__ has been
	 * restarted
	 * 
	 * @param app The local application instance reference
	 * @param agent The Communication Agent Service binder reference
	 */
	@Override
	public void onApplicationReconnect( ScsCommander app, LocalBinder agent) {
		// Log event
		Log.d( "ScsCommander", "onApplicationReconnect");
	}

	/**
	 * Called once the local application instance has been started. 
	 * 
	 * @param app The local application instance reference
	 */
	@Override
	public void onApplicationStarted( ScsCommander app) {
		// Perform initialization of all necessary objects and structures
		initialize( );
		
		//forward to audio manager
		if (this.mVoipAudioMgr != null){
			mVoipAudioMgr.onApplicationStarted( app);
		}
	}

	@Override
	public void onApplicationRestarted(ScsCommander app) {
		// Perform initialization of all necessary objects and structures
		initialize( );
		
		//forward to audio manager
		if (this.mVoipAudioMgr != null){
			mVoipAudioMgr.onApplicationRestarted( app);
		}
	}

	/**
	 * Called once the application settings have changed. 
	 * 
	 * @param app The local application instance reference
	 */
	@Override
	public boolean onApplicationSettingsChanged( ScsCommander app) {
		// Log Event
		Log.d( "ScsCommander", "onApplicationSettingsChanged");
		
		// Reset flag for feature being supported by the server
		mIsFeatureSupported = false;
		
		//get the current mode and read the new one
		VoipOperationMode oldMode = getCurrentVoipMode();
		VoipOperationMode mode = readCurrentVoipMode();
		
		//if we have a new VoIP operation mode - announce the change
		if(!oldMode.equals( mode)) {
			announceVoipModeChange( oldMode, mode);
		}
		
		// read any VoIP overrides
		UserVoipInfo overrides = readCurrentVoipOverrides( );
		
		// re-evaluate VoIP feature support
		checkVoipFeature( overrides);
		
		// update VoIP codec preferences
		updateCodecPreferences();
		
		//forward to audio manager
		if (this.mVoipAudioMgr != null){
			return mVoipAudioMgr.onApplicationSettingsChanged( app);
		}
		
		return false;
	}
	
	private void announceVoipModeChange(VoipOperationMode oldMode, VoipOperationMode newMode) {
		Log.d( "ScsCommander", "announceVoipModeChange from " + oldMode + " to " + newMode);
		
		final Intent intent = new Intent();
	    intent.setAction( VOIP_MODE_CHANGE_INTENT);
	    intent.putExtra( "old_kind", oldMode);
	    intent.putExtra( "new_kind", newMode);
	    
	    // Announce the VoIP mode change
	    mApp.sendBroadcast( intent);
	}
	
	private void announceVoipCodecsChange(NetworkConnectionType nctType, VoipAudioCodec [] oldCodecs, VoipAudioCodec [] newCodecs) {
		String oldCodecsString = VoipAudioCodec.voipAudioCodecArrayToString( oldCodecs);
		String newCodecsString = VoipAudioCodec.voipAudioCodecArrayToString( newCodecs);
		
		Log.d( "ScsCommander", "announceVoipCodecsChange " + nctType.name()+ " from " + oldCodecsString + " to " + newCodecsString);
		
		final Intent intent = new Intent();
	    intent.setAction( VOIP_CODEC_PREFS_CHANGE_INTENT);
	    intent.putExtra( "old_kind", oldCodecsString);
	    intent.putExtra( "new_kind", newCodecsString);
	    intent.putExtra("network_type", nctType);
	    
	    // Announce the codec preferences change
	    mApp.sendBroadcast( intent);
	}

	/**
	 * Called when an XMPP connection is obtained after the __application__
	 * has been restarted.
	 * 
	 * @param app The local application instance reference
	 * @param xmpp The XMPP connection object reference
	 * @param hasGLMS Whether the application has GLMS configured 
	 */
	@Override
	public void onXmppConnected( ScsCommander app, XmppConnection xmpp, boolean hasGLMS) {
		// Check if GLMS is not configured for this user 
		if ( !hasGLMS)
		{
			// Flag that feature is not active
			disableVoip(VoipDisableReason.AppStateChange);
		}
	}

	/**
	 * Called once the application returns in an operational state.
	 * 
	 * @param app The local application instance reference 
	 * @param serverInfo Server information object reference
	 */
	@Override
	public void onAppOperational( ScsCommander app, ServerInformation serverInfo) {
		// Log Event
		Log.d( "ScsCommander", "onOperational");
		
		// re-evaluate VoIP feature support.
		// assume the same overrides and same supported/enabled states
		checkVoipFeature( null);
	}

	@Override
	public void onXmppDisconnected( ScsCommander app) {
		Log.d( "ScsCommander", "onXmppDisconnected");
		
		// Flag that feature is no longer active
		disableVoip(VoipDisableReason.XmppDisconnected);
	}

	@Override
	public void onApplicationShutdown( ScsCommander app, AppShutdownOrigin origin) {
		// Log Event
		Log.d( "ScsCommander", "onApplicationShutdown");
		
		// Remember that application shutdown was requested
		// and disable Voip feature
		mIsShutdownRequested = true;
		this.disableVoip( VoipDisableReason.AppShutdown);
	}
	
	/*onApplicationShutdown method part executed after the disabling is done
    we have to disarm the timers and unregister the intents*/
	private void onVoipDisabledCompleteShutdown() {
		// Log Event
		Log.d( "ScsCommander", "onVoipDisabledCompleteShutdown");
		
		//terminate
		this.terminate( );

	    //forward to audio manager
	    if (this.mVoipAudioMgr != null){
	    	mVoipAudioMgr.onApplicationShutdown( this.mApp);
		}
	}

	@Override
	public void onMediaUnMounted( ScsCommander app) {
	}

	@Override
	public void onMediaMounted( ScsCommander app) {
	}

	@Override
	public void onNetworkConnected( ScsCommander app) {
		// Log Event
		Log.d( "ScsCommander", "onNetworkConnected " + mCurrentMode.name( ));
		
		// Notify VOIP feature of network connection establishment
		// again assume same overrides and same supported/enabled states
		checkVoipFeature( null);
				
		//update codec preferences
		updateCodecPreferences();
		
		// forward to audio manager
		if (this.mVoipAudioMgr != null){
			this.mVoipAudioMgr.onNetworkConnected( app);
		}
	}
	
	private boolean checkVoipFeature( UserVoipInfo overrides) {
		Log.d( "ScsCommander", "checkVoipFeature " + mCurrentMode.name());
		boolean wasFeatureActive = mIsFeatureActive;
		
		// Assume no overrides and proceed forward with previous decisions
		boolean isNewOverride = false;	
		if ( overrides != null && !overrides.equals( mUserVoipInfoOverride)) {
			// There is new operational override is passed to us
			Log.d( "ScsCommander", "checkVoipFeature new override");
			mUserVoipInfoOverride = overrides;
			isNewOverride = true;
		}
		
		// retrieve handle to ScsAgent
		LocalBinder scsAgent = mApp.getScsAgent( );
		
		// Check if ASC is not operational
		if ( scsAgent == null || !scsAgent.isOperational( )) {
			// ASC is not operational; this means no VoIP feature either 
			Log.d( "ScsCommander", "checkVoipFeature not operational");
			mIsFeatureActive = false;
		} 
	
		// Check if the VOIP feature verification is bypassed
		if ( mUserVoipInfoOverride.getBypass( ) == true) {
			Log.d( "ScsCommander", "checkVoipFeature VoIP bypass feature verification and setting retrieval");
		}
		
		// Retrieve the SvcCapManager object
		ServerCapabilitiesManager serverCapabilitiesManager = mApp.getServerCapabilitiesManager( );			
	
		// Check if feature is not supported by the server
		if ( scsAgent == null || !scsAgent.isOperational( )) {
	
			// ASC is not operational - the VOIP feature is not active
			Log.d( "ScsCommander", "checkVoipFeature not operational - VoIP feature not active");
			mIsFeatureActive = false;
		
		} else if ( mUserVoipInfoOverride.getBypass( ) == false && !serverCapabilitiesManager.isSupported( "Voip", false, false)) {
			
			// ASC is operational and VoIP feature is not supported by the server and 
			// no override to bypass actual feature support was specified
			Log.d( "ScsCommander", "checkVoipFeature VoIP feature not supported");
			mIsFeatureSupported = false;
			mIsFeatureActive = false;
		
		} else {
			// VoIP feature is supported, proceed with evaluation
			
			Log.d( "ScsCommander", "checkVoipFeature VoIP feature is supported");
			mIsFeatureSupported = true;
			
			// Check if VoIP mode is set to never
			if ( mCurrentMode.equals( VoipOperationMode.NEVER)) {
				// Per user settings the feature is disabled 
				Log.d( "ScsCommander", "checkVoipFeature VoIP feature disabled");
				mIsFeatureActive = false;
				
			} else if ( mCurrentMode.equals( VoipOperationMode.WIFIONLY) && !mApp.isActiveNetworkWiFi( )) {
				// VoIP mode is set to WIFIONLY but and there is no Wi-Fi connection 
				// Per user settings the feature is disabled
				Log.d( "ScsCommander", "checkVoipFeature WIFIONLY VoIP feature disabled since not on WIFI");
				mIsFeatureActive = false;
				
			} else if ( mCurrentMode.equals( VoipOperationMode.WIFIONLY_WITH_FALLBACK)) {
				
				if ( mApp.isActiveNetworkWiFi( )) {
					
					// Per user settings the feature is enabled since the device is on Wi-Fi 
					Log.d( "ScsCommander", "checkVoipFeature WIFIONLY_WITH_FALLBACK: VoIP feature enabled since on WIFI");
					
					// Clear the call facility override
					scsAgent.clearCallFacilityOverride();
					
					mIsFeatureActive = true;
					
				} else {

					// VoIP mode is set to WIFIONLY_WITH_FALLBACK and there is no Wi-Fi connection 
					// Per user settings the feature should be disabled even if there is
					// an active Cell connection
					Log.d( "ScsCommander", "checkVoipFeature WIFIONLY_WITH_FALLBACK: VoIP feature disabled since not on WIFI.");
					mIsFeatureActive = false;
					
					// Retrieve and test the user selected call facility
					ScsCallFacility callFacility = scsAgent.getUserSelectedCallFacility( );
					if ( callFacility.getCallFacility( ) == ScsCallFacility.Facility.voip) {
						// VoIP is the selected facility - override it with Cell
						Log.d( "ScsCommander", "checkVoipFeature WIFIONLY_WITH_FALLBACK: overriding call facility.");
						scsAgent.setCallFacilityOverride( new ScsCallFacility( ScsCallFacility.Facility.cell));
						
					} else {
						// Some other facility is selected; no override needed
						Log.d( "ScsCommander", "checkVoipFeature WIFIONLY_WITH_FALLBACK: VoIP feature disabled since not on WIFI.");
						scsAgent.clearCallFacilityOverride( );
					}
				}
			} else {
				// Per settings the feature can be enabled; enabled VoIP feature now
				Log.d( "ScsCommander", "checkVoipFeature enabble VoIP feature");
				mIsFeatureActive = true;
			}
		}
		
		// Check if feature is supported and active
		if ( isFeatureSupported( ) && isFeatureActive( )) {
			// Check if VoIP toolkit is NULL
			if ( getVoipTk( ) == null) {
				// warn on this anomaly and disable feature
				// FSM will take care of VoIP toolkit termination if necessary
				// and thy announcement will be made.
				Log.e( "ScsCommander", "checkVoipFeature VoIP toolkit is null - disable VoIP");
				mIsFeatureSupported = false;
				mIsFeatureActive = false;
				mFsm.disableVoip( true, VoipDisableReason.FeatureNotSupported);
				announceVoipFeatureDisabled( );
				return false;
			}
			//check if the feature was active but the overrides are different. In that case - restart VoIP completely
			else if (wasFeatureActive && isNewOverride){
				Log.d("ScsCommander", "checkVoipFeature restart VoIP due to new override");
				mFsm.disableVoip(true, VoipDisableReason.ConfigurationChange);
			}
			
			//Check if the current active network is WiFi
			if(mApp.isActiveNetworkWiFi()){
				mIsRunningOnWifi = true;
			} else {
				mIsRunningOnWifi = false;
			}
			mFsm.enableVoip( );
			announceVoipFeatureEnabled( );
			return true;
			
		} else {
			// Feature is either not active or not supported,
			// forward to FSM to perform any needed deactivation
		
			// Check if there is an irregularity - feature supported but not active
			VoipDisableReason reason = (isFeatureSupported()? VoipDisableReason.FeatureNotActive : VoipDisableReason.FeatureNotSupported); 
			
			// Disable VOIP feature
			mFsm.disableVoip( false, reason);
			announceVoipFeatureDisabled( );
			return false;
		}
	}

	@Override
	public void onNetworkDisconnected( ScsCommander app) {
		// Log Event
		Log.d( "ScsCommander", "onNetworkDisconnected");
		
		// Flag that feature is no longer active
		mIsFeatureActive = false;
		
		// Notify VOIP feature of not having a network connection
		mFsm.disableVoip( false, VoipDisableReason.NetworkDisconnected);

		// Forward to audio manager if necessary
		if ( this.mVoipAudioMgr != null)
			this.mVoipAudioMgr.onNetworkDisconnected( app);
		
		// Annouce initiation of VOIP feature disabling
		announceVoipFeatureDisabled( );
	}

	/**
	 * VoIP operation mode (how should VoIP be used)
	 */
	public enum VoipOperationMode {
		/** VoIP is not allowed at all */
		NEVER("NEVER"),
		/** VoIP is allowed over any network */
		ALWAYS ("ALWAYS"),
		/** VoIP is allowed ONLY over WiFi */
		WIFIONLY ("WIFIONLY"),
		/** VoIP is allowed ONLY over WiFi; otherwise calls fall back to the cellular facility */
		WIFIONLY_WITH_FALLBACK("WIFIONLY_WITH_FALLBACK");

		private String mStringVoipMode;
		
		VoipOperationMode( String mode) {
			mStringVoipMode = mode;
		}
		
		/**
		 * Retrieves the String representation of the given enum value
		 * 
		 * @return String representation
		 */
		public String getString() {
			return mStringVoipMode;
		}
	}
	
	/**
	 * Retrieves the current VoIP mode.
	 *
	 * @return VoipOperationMode
	 */
	public VoipOperationMode getCurrentVoipMode() {
		return mCurrentMode;
	}

	/**
	 * Possible reasons for VoIP disabling. 
	 */
	public enum VoipDisableReason {
		/** Local application shutdown */
		AppShutdown,
		/** Connection problems */
		ConnectionProblems,
		/** Configuration change */
		ConfigurationChange,
		/** Local application changed state */
		AppStateChange,
		/** XMPP disconnected */
		XmppDisconnected,
		/** Cellular/Wi-Fi network has been disconnected */
		NetworkDisconnected,
		/** VoIP feature is not supported by the server */
		FeatureNotSupported,
		/** VoIP feature is not active */
		FeatureNotActive,
		/** VoIP feature disabled for unknown reason */
		NoReason
	}
	
	/*
	 * Initialize the manager.
	 */
	private synchronized void initialize() {
		Log.d( "ScsCommander", "initialize " + mInitialized);
		
		if ( mInitialized)
			return;			// already initialized
		
		mInitialized = true;
		mIsFeatureSupported = false;
		
		mIsRegistered = false;
		mIsShutdownRequested = false;
		mIsSecureConnection = false;
		mRemotePort = 0;
		
		mRegistrationError = VoipRegistrationError.NO_ERROR;
		mSipCalls.clear( );
		
		if (isSupportedAndroidVersion( ))
		{
			// create VoIP audio manager
			mVoipAudioMgr = new VoipAudioManager( mApp);
		
			mTelStateMon = mApp.getTelephonyStateMonitor( );
		}

		readCurrentVoipMode( );
		mUserVoipInfoOverride = readCurrentVoipOverrides( );
	
		initializeCodecPreferences();
		
		// register for the necessary intents
		IntentFilter filter = new IntentFilter( );
		
		filter.addAction( "com.jaltatia.ScsCommander.TelephonyStateMonitor.CALL_STATE_CHANGED");
		filter.addAction( ACTION_CALL_END);
		filter.addAction( ACTION_MUTE_CALL);
		filter.addAction( ACTION_UNMUTE_CALL);
		filter.addAction( ACTION_TRANSDUCER_CHANGE);
		filter.addAction( "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_FACILITY_CHANGED_ACTION");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mApp.getApplicationContext( ).registerReceiver( this.mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mApp.getApplicationContext( ).registerReceiver( this.mReceiver, filter);
		}
		
		this.mResultListener.start( mApp);
		
		// Initialize the FSM module
		this.mFsm.start( );
	}

	/*
	 * Terminate the manager.
	 */
	private synchronized void terminate() {
		Log.d( "ScsCommander", "terminate " + mInitialized);
		
		if ( !mInitialized)
			return;			// already terminated
		
		mInitialized = false;
		
		// Stop any outstanding timers.
		disarmTimer();

		// Flag that feature is no longer supported or active
		mIsFeatureSupported = false;
		mIsFeatureActive = false;
		// Disable VoIP in the FSM
		mFsm.disableVoip( false, VoipDisableReason.AppShutdown);
		
		// Announce initiation of VOIP feature disabling
		announceVoipFeatureDisabled( );
		
		// unregister necessary intents 
		mApp.getApplicationContext( ).unregisterReceiver( this.mReceiver);
		
		this.mResultListener.stop( mApp);
		
		// Terminate the FSM module
		this.mFsm.stop();
		
		// shutdown Voip toolkit
		if (mVoipTk != null) {
			mVoipTk.shutdown();
		}
	}
	
	/*
	 * Read the current VoIP mode from shared prefs.
	 */
	private VoipOperationMode readCurrentVoipMode( ) {
		//read the shared preference key for the VoIP mode
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		String voipMode = prefs.getString(VOIP_MODE_KEY, VoipOperationMode.NEVER.getString());
		Log.d("ScsCommander", "readCurrentVoipMode voipMode : " + voipMode);
		
		//choose the right mode and assign
		try {
			mCurrentMode = VoipOperationMode.valueOf(voipMode);
		} catch (Exception e) {
			Log.e("ScsCommander", "readCurrentVoipMode unknown mode: " + voipMode);
			mCurrentMode = VoipOperationMode.NEVER;
		}
		
		return mCurrentMode;
	}
	
	private UserVoipInfo.Transport readVoipTransportOverride() {
		String voipTransport;
		Transport retVal = Transport.tcp;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		//read the signaling transport override
		voipTransport = prefs.getString( VOIP_SIGNALING_TRANSPORT_OVERRIDE, Transport.tcp.getString( ));
		try {
			retVal = Transport.fromString( voipTransport);
			if ( retVal == null) {
				Log.w( "ScsCommander", "readVoipTransportOverride unknown transport: " + retVal);
				retVal = Transport.tcp;
			}
		} catch (Exception e) {
			Log.w( "ScsCommander", "readVoipTransportOverride unknown transport: " + retVal);
			return Transport.tcp;
		}
	
		Log.d( "ScsCommander", "readVoipTransportOverride transport string: " + voipTransport + " transport " + retVal.name( ));
		
		// read the override for using TLS if available for signaling transport
		boolean voipPreferTls = prefs.getBoolean(VOIP_PREFER_TLS, VOIP_PREFER_TLS_DEFAULT_VALUE);
		Log.d("ScsCommander", "readVoipTransportOverride preferTls is: " + voipPreferTls);
		if (voipPreferTls && retVal == Transport.tcp) {
			return Transport.auto;
		}
		return retVal;
	}
	
	private UserVoipInfo.MediaTransport readVoipMediaTransportOverride() {
		// read the override for preferring SRTP for media transport
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		boolean voipPreferSrtp = prefs.getBoolean(VOIP_PREFER_SRTP, VOIP_PREFER_SRTP_DEFAULT_VALUE);
		Log.d("ScsCommander", "readVoipMediaTransportOverride preferSrtp is: " + voipPreferSrtp);
		
		if(voipPreferSrtp) {
			return MediaTransport.srtp;
		} else {
			return MediaTransport.auto;
		}
	}
	
	/*
	 * Read the current overrides for VoIP from shared prefs.
	 */
	private UserVoipInfo readCurrentVoipOverrides() {
		String domainOverride = "";
		String usernameOverride = "";
		String passwordOverride = "";
		String displayNameOverride = "";
		String proxyOverride = "";
		String proxyPortOverride = "";
		int proxyPort = 0;
		
		//get VoIP overrides from shared prefs
		Log.d( "ScsCommander", "readCurrentVoipOverrides");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		boolean bypassSettingsRetrieval = prefs.getBoolean(VOIP_BYPASS_SETTINGS_RETRIEVAL, false);
		domainOverride = prefs.getString(VOIP_SIP_DOMAIN_OVERRIDE, "");
		usernameOverride = prefs.getString(VOIP_USERNAME_OVERRIDE, "");
		passwordOverride = prefs.getString(VOIP_PASSWORD_OVERRIDE, "");
		displayNameOverride = prefs.getString(VOIP_DISPLAYNAME_OVERRIDE, "");
		proxyOverride = prefs.getString(VOIP_PROXY_OVERRIDE, "");
		proxyPortOverride = prefs.getString(VOIP_PROXY_PORT_OVERRIDE, "0");
		
		//convert proxy port override
		try {
			proxyPort = Integer.parseInt( proxyPortOverride);
		}
		catch ( Exception e) {			
		}
		
		// Reads the signaling transport override
		Transport voipTransport = readVoipTransportOverride();
		
		// Reads the VoIP Media Transport override
		MediaTransport voipMediaTransport = readVoipMediaTransportOverride();
		
		UserVoipInfo retval = new UserVoipInfo();
		retval.setDisplayname( displayNameOverride);
		retval.setOutboundProxy( proxyOverride);
		retval.setOutboundProxyPort( proxyPort);
		retval.setUsername( usernameOverride);
		retval.setPassword( passwordOverride);
		retval.setIdentity( usernameOverride + "@" + domainOverride);
		retval.setBypass( bypassSettingsRetrieval);
		retval.setTransport( voipTransport);
		retval.setMediaTransport( voipMediaTransport);
		
		return retval;
	}
	
	private void processTelephonyStateEvent( int newTelState) {
		Log.d( "ScsCommander", "processTelephonyStateEvent " + newTelState);
		
		if ( newTelState == TelephonyManager.CALL_STATE_OFFHOOK) {
			// new cell call has become active
			Log.d( "ScsCommander", "processTelephonyStateEvent active cellular call");
			
			// move existing active calls to hold
			List<SipCallData> estCalls = getEstablishedCallList();
			for ( SipCallData call: estCalls) {
				if ( call.getCallState( ) == CallState.ACTIVE) {
					Log.d( "ScsCommander", "processTelephonyStateEvent requesting hold for active call " + call.getHandle( ));
					holdCall( call.getHandle( ));
				}
			}
			
			// reject incoming calls in early state 
			List<SipCallData> inEarlyCalls = getIncomingRingingCalls( );
			for ( SipCallData call: inEarlyCalls) {
				Log.d( "ScsCommander", "processTelephonyStateEvent requesting end for incoming ringing call " + call.getHandle( ));
				rejectCall(call.getHandle( ), VoipCallError.LOCAL_REJECT_YIELD_TO_CELL_CALL);
			}
			
			// end outgoing early calls
			List<SipCallData> inRingingCalls = getOutgoingEarlyCalls( );
			for ( SipCallData call: inRingingCalls) {
				Log.d( "ScsCommander", "processTelephonyStateEvent requesting end of outgoing alerting call " + call.getHandle( ));
				endCall(call.getHandle( ),VoipCallError.LOCAL_CLEARING_YIELD_TO_CELL_CALL);
			}
		}
	}
	
	/*
	 * Receives all intents sent on the default channel.
	 */
	private void onReceiveBroadcastIntent( Intent intent) {
		Log.d( "ScsCommander", "onReceiveBroadcastIntent intent: " + intent);
		
		if ( intent.getAction( ).equals( TIMER_INTENT)) {
			mFsm.getCurrentState( ).notifyTimerExpired( );
		}
		else if ( intent.getAction( ).equals( "com.jaltatia.ScsCommander.TelephonyStateMonitor.CALL_STATE_CHANGED")) {
			// Extract the telephony state from the intent
			int telState = intent.getIntExtra( "state", TelephonyManager.CALL_STATE_IDLE);
			processTelephonyStateEvent( telState);								
		}	
    	else if (intent.getAction().equals( ACTION_CALL_END)) {
    		// The VoIP notification has been clicked to end the call
    		String handle = intent.getStringExtra( EXTRA_CALL_HANDLE);
    		endCall(handle, VoipCallError.LOCAL_CLEARING);
    	}
    	else if (intent.getAction().equals( ACTION_MUTE_CALL)) {
    		// The VoIP notification has been clicked to mute the call
    		String handle = intent.getStringExtra( EXTRA_CALL_HANDLE);
    		if ((mVoipAudioMgr != null) && (handle != null)) {
    			mVoipAudioMgr.muteCall( handle, AudioOperationSource.NOTIFICATION_BAR);
    		} else {
    			Log.w( "ScsCommander", "onReceiveBroadcastIntent mute failed handle: " + handle);
    		}
    	}
    	else if (intent.getAction().equals( ACTION_UNMUTE_CALL)) {
    		// The VoIP notification has been clicked to unmute the call
    		String handle = intent.getStringExtra( EXTRA_CALL_HANDLE);
    		if ((mVoipAudioMgr != null) && (handle != null)) {
    			mVoipAudioMgr.unmuteCall( handle, AudioOperationSource.NOTIFICATION_BAR);
    		} else {
    			Log.w( "ScsCommander", "onReceiveBroadcastIntent unmute failed handle: " + handle);
    		}
    	}
    	else if (intent.getAction().equals( ACTION_TRANSDUCER_CHANGE)) {
    		// The VoIP notification has been clicked to handle the change of transducer
    		TransducerType type = (TransducerType) intent.getSerializableExtra( EXTRA_TRANSDUCER_TYPE);
    		if ((mVoipAudioMgr != null) && (type != null)) {
    			mVoipAudioMgr.changeTransducer( type, AudioOperationSource.NOTIFICATION_BAR);
    		} else {
    			Log.w( "ScsCommander", "onReceiveBroadcastIntent transducer change failed type: " + type);
    		}
    	}
		//handle changes in call facility selection
	    else if ( intent.getAction( ).equals( "com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_CALL_FACILITY_CHANGED_ACTION")) {
	    	ScsAgentService.LocalBinder agent = mApp.getScsAgent( );
			if ( agent != null) {
				
	    		// Test current call facility
				ScsCallFacility facility = agent.getUserSelectedCallFacility( );
				
				// Is the facility VoIP, VoIP mode is WIFIONLY_WITH_FALLBACK 
				// and current network is not Wi-Fi?
				if ( facility.getCallFacility( ) == ScsCallFacility.Facility.voip
					 && getCurrentVoipMode( ) == VoipOperationMode.WIFIONLY_WITH_FALLBACK
					 && !mApp.isActiveNetworkWiFi( )) {
					// Change the call facility to CELL to allow Cell calls
					agent.setCallFacilityOverride( new ScsCallFacility( ScsCallFacility.Facility.cell));
				} else {
					// Reset any call facility override set previously
					agent.clearCallFacilityOverride( );
				}
	    	} else {
	    		// Log Event
	    		Log.e( "ScsCommander", "onReceiveBroadcastIntent: null agent");
	    	}
	    }
	}

	/*
	 * Initializes the audio codec preferences
	 */
	private void initializeCodecPreferences() {
		Log.d("ScsCommander", "initializeCodecPreferences");
		//read the new values
		mWifiCodecOrderedList = mCodecManager.getCodecPreferences( CodecNetworkType.CODEC_NETWORK_TYPE_WIFI);
		mMobileCodecOrderedList = mCodecManager.getCodecPreferences( CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE);
		
		//set the current list
		if (mApp.isActiveNetworkWiFi()){
			mCodecOrderedList = mWifiCodecOrderedList;
		} else {
			mCodecOrderedList = mMobileCodecOrderedList;
		}
	}

	/*
	 * Updates the preferences for the audio codecs according to the right network and calls setCodecPreferences on the toolkit
	 */
	private void updateCodecPreferences() {
		Log.d("ScsCommander", "updateCodecPreferences");
		
		//check for preference changes - both lists
		VoipAudioCodec[] oldWifiCodecs = mWifiCodecOrderedList;
		VoipAudioCodec[] oldMobileCodecs = mMobileCodecOrderedList;
		
		//get the updated values
		mWifiCodecOrderedList = mCodecManager.getCodecPreferences( CodecNetworkType.CODEC_NETWORK_TYPE_WIFI);
		mMobileCodecOrderedList = mCodecManager.getCodecPreferences( CodecNetworkType.CODEC_NETWORK_TYPE_MOBILE);
		
		//propagate any wifi changes
		boolean changed = onCodecPreferenceUpdate( NetworkConnectionType.WIFI, oldWifiCodecs, mWifiCodecOrderedList);
		
		//propagate any mobile changes
		boolean mobileChanged = onCodecPreferenceUpdate( NetworkConnectionType.MOBILE, oldMobileCodecs, mMobileCodecOrderedList);
		
		//set the current list; only changes of the current network's list count
		if (mApp.isActiveNetworkWiFi()){
			mCodecOrderedList = mWifiCodecOrderedList;
		} else {
			mCodecOrderedList = mMobileCodecOrderedList;
			changed = mobileChanged;
		}
		
		//call setCodecPreferences in the toolkit
		if (changed == true){
			setCodecPreferences();
		}
	}

	/*
	 * Executes any actions needed based on the new codec preferences list
	 */
	private boolean onCodecPreferenceUpdate(NetworkConnectionType nctType, VoipAudioCodec[] oldPrefs, VoipAudioCodec[] newPrefs) {
		//check if the codecs are different
		boolean areDifferent = VoipAudioCodec.areCodecPreferencesDifferent( oldPrefs, newPrefs);
		
		//pop up a notification about this if necessary
		if (areDifferent == true){
			announceVoipCodecsChange( nctType, oldPrefs, newPrefs);
		}
		
		return areDifferent;
	}

	/*
	 * Calls the toolkit's method to set the new preference list
	 */
	private void setCodecPreferences() {
		Log.d("ScsCommander", "setCodecPreferences");
		
		//pass the current list to the toolkit
		if ((mVoipTk != null) && (mCodecOrderedList != null)) {
			mVoipTk.setCodecPreferences( mCodecOrderedList);
		}
	}

	/**
	 * Retrieves the VoipToolkit reference
	 * 
	 * @return VoipToolkit reference
	 */
	@Override
	public synchronized VoipToolkit getVoipTk() {
		if ( mVoipTk == null)
		{
			mVoipTk = VoipToolkit.getInstance( );
			if ( mVoipTk != null)
				mVoipTk.initialize( this);
		}
		
		return mVoipTk;
	}

	@Override
	public void voipTkStarted() {
		Log.d( "ScsCommander", "voipTkStarted");
		mFsm.voipTkStarted( );
	}

	@Override
	public void voipTkStopped() {
		Log.d( "ScsCommander", "voipTkStopped");
		
		mIsRegistered = false;
		mIsSecureConnection = false;
		mRemotePort = 0;
		
		mRegistrationError = VoipRegistrationError.NO_ERROR;
		mFsm.voipTkStopped( );
	}

	@Override
	public void voipTkRestarted() {
		Log.d( "ScsCommander", "voipTkRestarted");
		mFsm.voipTkRestarted( );
	}

	@Override
	public void voipTkStartFailed() {
		Log.d( "ScsCommander", "voipTkStartFailed");
		
		mIsRegistered = false;
		mIsSecureConnection = false;
		mRemotePort = 0;
		// Set the error reason
		mRegistrationError = VoipRegistrationError.INTERNAL_ERROR;
		mFsm.voipTkStartFailed( );
	}

	@Override
	public void voipTkRestartFailed() {
		Log.d( "ScsCommander", "voipTkRestartFailed");

		mIsRegistered = false;
		mIsSecureConnection = false;
		mRemotePort = 0;
		// Set the error reason
		mRegistrationError = VoipRegistrationError.INTERNAL_ERROR;
		mFsm.voipTkRestartFailed( );
	}

	@Override
	public void voipTkRegistrationSuccessful(boolean isSecureConnection, String remoteHost, int remotePort) {
		Log.d( "ScsCommander", "voipTkRegistrationSuccessful " + isSecureConnection + " " + remoteHost + ":" + remotePort);
		mIsRegistered = true;
		
		// Update connection details
		mIsSecureConnection = isSecureConnection;
		mRemotePort = remotePort;

		// Reset registration error code
		mRegistrationError = VoipRegistrationError.NO_ERROR;
		
		// Annouce successful registration
		announceVoipRegistered( );		
		
		// Forward event
		mFsm.voipTkRegistrationSuccessful( );
	}
	
	@Override
	public void voipReportError( VoipRegistrationError registrationError) {
		// Log Event
		Log.d( "ScsCommander", "voipReportError " + registrationError + " code " + registrationError.getErrorCode( ) + " reason: " + registrationError.getReason( ));
		
		// Cache the error code value
		mRegistrationError = registrationError;
	}
	
	@Override
	public void voipTkRegistrationFailed( VoipRegistrationError registrationError)
	{
		// Log Event
		Log.d( "ScsCommander", "voipTkRegistrationFailed " + registrationError + " code " + registrationError.getErrorCode( ) + " reason: " + registrationError.getReason( ));
		
		mIsRegistered = false;
		mIsSecureConnection = false;
		mRemotePort = 0;
		
		// Cache the error code value
		mRegistrationError = registrationError;

		// Annouce that the client is no longer registered
		announceVoipUnregistered( );		

		// Forward event
		mFsm.voipTkRegistrationFailed( registrationError);
	}

	@Override
	public void voipTkSuspended() {
		Log.d( "ScsCommander", "voipTkSuspended");
		mFsm.voipTkSuspended( );
		
		// this event is the functional equivalent of terminate event
		// so treat it as such.
		voipTkTerminated( );
	}

	@Override
	public void voipTkTerminated() {
		Log.d( "ScsCommander", "voipTkTerminated");
		
		mIsRegistered = false;
		mIsSecureConnection = false;
		mRemotePort = 0;
		
		mRegistrationError = VoipRegistrationError.NO_ERROR;
		
		announceVoipUnregistered( );		

		mFsm.voipTkTerminated( );
		
		if (mIsShutdownRequested) {
			// the shutdown has been requested but the disabling of VoIP was already successful
			// so we can continue with the shutdown of the VoIP module
			mIsShutdownRequested = false;
			onVoipDisabledCompleteShutdown();
		}
	}

	@Override
	public VoipToolkitSettings getVoipConfig() {
		// Log Event
		Log.d( "ScsCommander", "getVoipConfig " + mUserVoipInfo + " " + this);
		
		// convert the config info to the toolkit required type
		return getVoipConfig( mUserVoipInfo, mUserVoipInfoOverride);	
	}
	
	@Override
	public void voipTkUnregistered() {
		Log.d( "ScsCommander", "voipTkUnregistered");
		
		mIsRegistered = false;
		mIsSecureConnection = false;
		mRemotePort = 0;
		
		//Clear any registration error
		mRegistrationError = VoipRegistrationError.NO_ERROR;
		
		//let everybody know that we're no longer registered to the proxy
		announceVoipUnregistered( );		

		//pass to state machine
		mFsm.voipTkUnregistered();
	}

	@Override
	public void voipTkUnregisteredWithError(VoipRegistrationError e) {
		Log.d( "ScsCommander", "voipTkUnregisteredWithError " + e);
		
		mIsRegistered = false;
		mIsSecureConnection = false;
		mRemotePort = 0;
		
		//Clear any registration error
		mRegistrationError = VoipRegistrationError.NO_ERROR;
		
		//let everybody know that we're no longer registered to the proxy
		announceVoipUnregistered( );		

		//pass to state machine
		mFsm.voipTkUnregisteredWithError(e);
	}

	/*
	 * Converts a VoipUserInfo to VoipToolkitSettings.
	 */
	private VoipToolkitSettings getVoipConfig(UserVoipInfo userVoipInfo, UserVoipInfo overridenUserVoipInfo) {
		VoipToolkitSettings retVal = null;
			
		if (userVoipInfo != null) {
			//user voip info is fine, the settings were retrieved correctly
			//fill in some additional info
			retVal = userVoipInfo.getVoipConfig( overridenUserVoipInfo);
			
			if (retVal != null) {
				//get audio source and stream from audio manager
				if (mVoipAudioMgr != null){
					retVal.setAudioSource( mVoipAudioMgr.getAudioSource());
					retVal.setAudioStream( mVoipAudioMgr.getInCallStreamType());
				}

				ScsAgentService.LocalBinder agent = mApp.getScsAgent( );
				if (agent != null) {
					retVal.setValidateCerts( agent.getValidateCerts( ));
				}
			}
		} else {
			Log.w( "ScsCommander", "getVoipConfig userVoipInfo is null");
		}

		return retVal;
	}

	/*
	 * Announces to the rest of the application that VoIP is now enabled
	 */
	private void announceVoipFeatureEnabled() {
		Log.d( "ScsCommander", "announceVoipFeatureEnabled");
		
		// Reset At Ease setting for new incoming calls
		if (mVoipAudioMgr != null) {
			mVoipAudioMgr.onAtEaseNewIncomingCall( );
		}
		
		final Intent intent = new Intent();
		intent.setAction( VOIP_FEATURE_ENABLED);
		intent.putExtra("network_type", mIsRunningOnWifi);

		// Announce that the feature is enabled
		mApp.sendBroadcast( intent);
	}
	
	/*
	 * Announces to the rest of the application that VoIP is now disabled
	 */
	private void announceVoipFeatureDisabled() {
		Log.d( "ScsCommander", "announceVoipFeatureDisbled");

		// Reset At Ease setting for new incoming calls
		if (mVoipAudioMgr != null) {
			mVoipAudioMgr.onAtEaseNewIncomingCall( );
		}
		
		final Intent intent = new Intent();
		intent.setAction( VOIP_FEATURE_DISABLED);
		intent.putExtra("network_type", mApp.isActiveNetworkWiFi( ));

		// Announce that the feature is disabled
		mApp.sendBroadcast( intent);
	}
	
	/**
	 * Announce to the rest of the application that VoIP service is now registered to the remote proxy.
	 */
	private void announceVoipRegistered() {
		Log.d( "ScsCommander", "announceVoipRegistered");
		
		final Intent intent = new Intent();
		intent.setAction( VOIP_REGISTERED);
		intent.putExtra("network_type", mIsRunningOnWifi);
		intent.putExtra("type", mIsSecureConnection);
		intent.putExtra("transport", mRemotePort);
		// Announce the registration
		mApp.sendBroadcast( intent);

	}
	
	/**
	 * Announce to the rest of the application that VoIP service is now unregistered from the remote proxy.
	 */
	private void announceVoipUnregistered() {
		Log.d( "ScsCommander", "announceVoipUnregistered");
		
		final Intent intent = new Intent();
		intent.setAction( VOIP_UNREGISTERED);
		intent.putExtra("network_type", mApp.isActiveNetworkWiFi( ));
		// Announce the unregistration
		mApp.sendBroadcast( intent);

	}
	
	private void announceNewIncomingCall(final String callHandle) {
		// log event
		Log.d( "ScsCommander", "announceNewIncomingCall " + callHandle);
		
		//validate the input
		if ((callHandle == null) || (callHandle.length() <= 0)){
			Log.e( "ScsCommander", "announceNewIncomingCall: null sip call handle", new Exception( ));
			return;
		}
		
		CountingWakeLock.acquire();			// will be released by the receiver
		
		// let the audio manager know about the new incoming call
		mVoipAudioMgr.onNewIncomingCall();

		// and now get the intent across
		final Intent intent = new Intent( );
	    intent.setAction( NEW_INCOMING_CALL_INTENT);
	    intent.putExtra( "sip_call_handle", callHandle);
	    
	    // Announce the new incoming call
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver() {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceNewIncomingCall BR " + callHandle);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
	}
	
	private void announceNewOutgoingCall(String callHandle) {
		//log event
		Log.d( "ScsCommander", "announceNewOutgoingCall " + callHandle);
		
		//validate the input
		if ((callHandle == null) || (callHandle.length() <= 0)){
			Log.e( "ScsCommander", "announceNewOutgoingCall: null sip call handle", new Exception( ));
			return;
		}
		
		final Intent intent = new Intent( );
	    intent.setAction( NEW_OUTGOING_CALL_INTENT);
	    intent.putExtra( "sip_call_handle", callHandle);
	    
	    // Announce the new outgoing call
	    mApp.sendBroadcast( intent);
	}

	private void announceCallInfoUpdated(final String callHandle) {
		// log event
		Log.d( "ScsCommander", "announceCallInfoUpdated " + callHandle);
		
		//validate the input
		if ((callHandle == null) || (callHandle.length() <= 0)){
			Log.e( "ScsCommander", "announceCallInfoUpdated: null sip call handle", new Exception( ));
			return;
		}
		
		CountingWakeLock.acquire();			// will be released by the receiver
		
		// and now get the intent across
		final Intent intent = new Intent( );
	    intent.setAction( CALL_INFO_UPDATED_INTENT);
	    intent.putExtra( "sip_call_handle", callHandle);
	    
	    // Announce the updated call info
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver() {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceCallInfoUpdated BR " + callHandle);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
	}

	/*
	 * Announces to the rest of the application that an attempt to place a call has failed 
	 */
	private void announceNewOutgoingCallFailed(final String callDestination, VoipCallError errorDetail) {
		//log event
		Log.d( "ScsCommander", "announceNewOutgoingCallFailed " + callDestination);
		
		//validate the input
		if ((callDestination == null) || (callDestination.length() <= 0)){
			Log.e( "ScsCommander", "announceNewOutgoingCallFailed: null sip call handle", new Exception( ));
			return;
		}
		
		CountingWakeLock.acquire();			// will be released by the receiver
		
		// create and modify the intent
		final Intent intent = new Intent( );
	    intent.setAction( NEW_OUTGOING_CALL_FAILED_INTENT);
	    intent.putExtra( "sip_call_destination", callDestination);
	    
	    // Announce the failed outgoing call
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver() {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceNewOutgoingCallFailed BR " + callDestination);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
	}
	
	/*
	 * Announces to the rest of the application that we have a new alerting call
	 */
	private void announceNewAlertingCall(final String callHandle, boolean hasEarlyMedia) {
		//log event
		Log.d( "ScsCommander", "announceNewAlertingCall " + callHandle + " " + hasEarlyMedia);
		
		//validate the input
		if ((callHandle == null) || (callHandle.length() <= 0)){
			Log.e( "ScsCommander", "announceNewAlertingCall: null sip call handle", new Exception( ));
			return;
		}
		
		CountingWakeLock.acquire();			// will be released by the receiver
		
		// let the audio manager know about the alerting call
		mVoipAudioMgr.onCallAlerting();

		// create and modify the intent
		final Intent intent = new Intent( );
	    intent.setAction( CALL_ALERTING_INTENT);
	    intent.putExtra( "sip_call_handle", callHandle);
	    intent.putExtra( "early_media", hasEarlyMedia);
	    
	    // Announce the alerting call
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver( ) {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceNewAlertingCall BR " + callHandle);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
	}
	
	/*
	 * Announces to the rest of the application that we have a new established call
	 */
	private void announceNewEstablishedCall(final String callHandle, SipCallData data) {
		//log event
		Log.d( "ScsCommander", "announceNewEstablishedCall " + callHandle);
		
		//validate the input
		if ((callHandle == null) || (callHandle.length() <= 0)){
			Log.e( "ScsCommander", "announceNewEstablishedCall: null sip call handle", new Exception( ));
			return;
		}
		
		CountingWakeLock.acquire();			// will be released by the receiver
		
		// let the audio manager know about the established call
		mVoipAudioMgr.onNewEstablishedCall();
		
		// create and modify the intent
		final Intent intent = new Intent( );
	    intent.setAction( NEW_ESTABLISHED_CALL_INTENT);
	    intent.putExtra( "sip_call_handle", callHandle);
	    if ( data != null) {
		    intent.putExtra( "sip_call_start_time", data.getCallStartTimeMillisec( ));
		    intent.putExtra( "sip_call_duration", data.getCallAnswerTimeMillisec( ));
		    intent.putExtra( "sip_far_end_duration", data.getFarEndUri( ));
		    intent.putExtra( "sip_far_end_display_name", data.getFarEndDisplayName( ));
	    }
	    
	    // Announce the established call
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver( ) {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceNewEstablishedCall BR " + callHandle);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
	}
	
	private void announceCallEnding(String id, SipCallData sipCallData, VoipCallError errorDetail) {
		Log.d( "ScsCommander", "announceCallEnding " + id);

		// Validate input parameters
		if (id == null || id.length() <= 0) {
			Log.e( "ScsCommander", "announceCallEnding: null sip call handle", new Exception( ));
			return;
		}
		
		final Intent intent = new Intent( );
	    intent.setAction( CALL_ENDING_INTENT);
	    intent.putExtra( "sip_call_handle", id);
	    intent.putExtra( "sip_call_error", errorDetail.getError( ));
	    if (sipCallData != null) {
	    	intent.putExtra( "sip_call_start_time", sipCallData.getCallStartTimeMillisec( ));
		    intent.putExtra( "sip_call_duration", sipCallData.getCallAnswerTimeMillisec( ));
		    intent.putExtra( "sip_far_end_duration", sipCallData.getFarEndUri( ));
		    intent.putExtra( "sip_far_end_display_name", sipCallData.getFarEndDisplayName( ));
		    intent.putExtra( "sip_is_meet_me_conference_call", sipCallData.isConferenceCall( ));
	    }
	    
	    // Announce the ending call
	    mApp.sendBroadcast( intent);
	}
	
	private void announceCallEnded(final String id, SipCallData sipCallData, VoipCallError errorDetail, VoipAudioDetails audioDetails) {
		Log.d( "ScsCommander", "announceCallEnded " + id + " error " + errorDetail.getError( ).name( ));

		// Validate input parameters
		if (id == null || id.length() <= 0) {
			Log.e( "ScsCommander", "announceCallEnded: null sip call handle", new Exception( ));
			return;
		}
		
		CountingWakeLock.acquire();			// will be released by the receiver	
		
		final Intent intent = new Intent( );
	    intent.setAction( CALL_ENDED_INTENT);
	    intent.putExtra( "sip_call_handle", id);
	    intent.putExtra( "sip_call_error", errorDetail.getError( ));
	    if (sipCallData != null) {
	    	intent.putExtra( "type", sipCallData.isIncoming( ));
	    	intent.putExtra( "network_type", sipCallData.getCallNetworkType( ));
	    	intent.putExtra( "sip_call_start_time", sipCallData.getCallStartTimeMillisec( ));
		    intent.putExtra( "sip_call_duration", sipCallData.getCallAnswerTimeMillisec( ));
		    intent.putExtra( "sip_far_end_duration", sipCallData.getFarEndUri( ));
		    intent.putExtra( "sip_far_end_display_name", sipCallData.getFarEndDisplayName( ));
		    intent.putExtra( "sip_is_meet_me_conference_call", sipCallData.isConferenceCall( ));
	    }
	    
	    if ( audioDetails != null) {
	    	intent.putExtra( "sip_call_audio_details", audioDetails);
	    }
	    
	    // Announce the ended call
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver( ) {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceCallEnded BR " + id);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
	}
	
	/*
	 * Announces to the rest of the application that an active call is muted
	 */
	private void announceCallMuted(String callHandle, AudioOperationSource audioOperationSource) {
		//log event
		Log.d( "ScsCommander", "announceCallMuted " + callHandle);
		
		// Validate input parameters
		if ((callHandle == null) || (callHandle.length() <= 0)) {
			Log.e( "ScsCommander", "announceCallMuted: null sip call handle", new Exception( ));
			return;
		}
		
		CountingWakeLock.acquire();			// will be released by the receiver
		
		// create and update the intent description
		final Intent intent = new Intent( );
	    intent.setAction( CALL_MUTED_INTENT);
	    intent.putExtra( "sip_call_handle", callHandle);
	    intent.putExtra( "source", audioOperationSource);
	    
	    // Announce the muted call
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver( ) {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceCallMuted BR " + callHandle);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
	}
	
	/*
	 * Announces to the rest of the application that a formerly muted call is unmuted
	 */
	private void announceCallUnmuted(String callHandle, AudioOperationSource audioOperationSource) {
		//log event
		Log.d( "ScsCommander", "announceCallUnmuted " + callHandle);
		
		// Validate input parameters
		if ((callHandle == null) || (callHandle.length() <= 0)) {
			Log.e( "ScsCommander", "announceCallUnmuted: null sip call handle", new Exception( ));
			return;
		}
		
		CountingWakeLock.acquire();			// will be released by the receiver
		
		// create and update the intent description
		final Intent intent = new Intent( );
	    intent.setAction( CALL_UNMUTED_INTENT);
	    intent.putExtra( "sip_call_handle", callHandle);
	    intent.putExtra( "source", audioOperationSource);
	    
	    // Announce the unmuted call
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver( ) {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceCallUnmuted BR " + callHandle);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
	}
	
	/*
	 * Announces to the rest of the application that a call has been locally held.
	 */
	private void announceCallHeldLocally(String callHandle) {
		//log event
		Log.d( "ScsCommander", "announceCallHeldLocally " + callHandle);
		
		// Validate input parameters
		if ((callHandle == null) || (callHandle.length() <= 0)) {
			Log.e( "ScsCommander", "announceCallHeldLocally: null sip call handle", new Exception( ));
			return;
		}
		
		CountingWakeLock.acquire();			// will be released by the receiver
		
		// let the audio manager know about the held call
		mVoipAudioMgr.onCallHeldLocally();

		// create and update the intent description
		final Intent intent = new Intent( );
	    intent.setAction( CALL_HELD_LOCALLY_INTENT);
	    intent.putExtra( "sip_call_handle", callHandle);
	    
	    // Announce the held call
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver( ) {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceCallHeldLocally BR " + callHandle);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
	}

	/*
	 * Announces to the rest of the application that a call has been locally resumed
	 */
	private void announceCallResumedLocally(String callHandle) {
		//log event
		Log.d( "ScsCommander", "announceCallResumedLocally " + callHandle);
		
		// Validate input parameters
		if ((callHandle == null) || (callHandle.length() <= 0)) {
			Log.e( "ScsCommander", "announceCallResumedLocally: null sip call handle", new Exception( ));
			return;
		}
		
		CountingWakeLock.acquire();			// will be released by the receiver
		
		// let the audio manager know about the resumed call
		mVoipAudioMgr.onCallResumeLocally( false);
		
		// create and update the intent description
		final Intent intent = new Intent( );
	    intent.setAction( CALL_RESUMED_LOCALLY_INTENT);
	    intent.putExtra( "sip_call_handle", callHandle);
	    
	    // Announce the resumed call
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver( ) {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceCallResumedLocally BR " + callHandle);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
	}

	/*
	 * Announces to the rest of the application that a pending hold operation has failed
	 */
	private void announceCallHoldFailed(String callHandle) {
		//log event
		Log.d( "ScsCommander", "announceCallHoldFailed " + callHandle);
		
		// Validate input parameters
		if ((callHandle == null) || (callHandle.length() <= 0)) {
			Log.e( "ScsCommander", "announceCallHoldFailed: null sip call handle", new Exception( ));
			return;
		}
		
		// create and update the intent description
		final Intent intent = new Intent( );
	    intent.setAction( CALL_HOLD_FAILED_INTENT);
	    intent.putExtra( "sip_call_handle", callHandle);
	    
	    CountingWakeLock.acquire();			// will be released by the receiver
				
		// Announce the failed hold
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver( ) {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceCallHoldFailed BR " + callHandle);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
	}
	
	/*
	 * Announces to the rest of the application that a pending resume operation has failed
	 */
	private void announceCallResumeFailed(String callHandle) {
		//log event
		Log.d( "ScsCommander", "announceCallResumeFailed " + callHandle);
		
		// Validate input parameters
		if ((callHandle == null) || (callHandle.length() <= 0)) {
			Log.e( "ScsCommander", "announceCallResumeFailed: null sip call handle", new Exception( ));
			return;
		}
		
		CountingWakeLock.acquire();			// will be released by the receiver
		
		// create and update the intent description
		final Intent intent = new Intent( );
	    intent.setAction( CALL_RESUME_FAILED_INTENT);
	    intent.putExtra( "sip_call_handle", callHandle);
	    
	    // Announce the failed resume
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver( ) {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceCallResumeFailed BR " + callHandle);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
	}
	
	/*
	 * Announces to the rest of the application that a pending transfer operation has failed
	 */
	private void announceCallTransferFailed(String callHandle) {
		//log event
		Log.d( "ScsCommander", "announceCallTransferFailed " + callHandle);
		
		// Validate input parameters
		if ((callHandle == null) || (callHandle.length() <= 0)) {
			Log.e( "ScsCommander", "announceCallTransferFailed: null sip call handle", new Exception( ));
			return;
		}
		
		CountingWakeLock.acquire();			// will be released by the receiver
		
		// create and update the intent description
		final Intent intent = new Intent( );
	    intent.setAction( CALL_TRANSFER_FAILED_INTENT);
	    intent.putExtra( "sip_call_handle", callHandle);
	    
	    // Announce the failed transfer
	    mApp.sendOrderedBroadcast( intent, null, new BroadcastReceiver( ) {
			public void onReceive( Context context, Intent intent) {
				//just log and proceed
				Log.d( "ScsCommander", "announceCallTransferFailed BR " + callHandle);
				CountingWakeLock.release();
			}
		}, null, Activity.RESULT_OK, null, null);
		
	}

	@Override
	public void voipTkOnNewIncomingCall( String id, SipCallData callData) {
		// log event
		Log.d( "ScsCommander", "voipTkOnNewIncomingCall id: " + id);
		
		// add entry to container
		if (  !mSipCalls.containsKey( id)) {
			boolean newEntry = (mSipCalls.put(id, callData) == null);
			
			if (newEntry && (mSipCalls.size() == 1)) {
				// trigger audio manager that there is at least 1 call outstanding
				CountingHPWifiLock.acquire();
				mVoipAudioMgr.onFirstCallOutstanding( id);
			}
		} else {
			Log.w( "ScsCommander", "voipTkOnNewIncomingCall call exists id: " + id);
			return;
		}	
		
		// An incoming VoIP call is not allowed while a cellular call is active
		if ( mTelStateMon.getTelephonyCallState( ) != TelephonyManager.CALL_STATE_OFFHOOK) {
			// No cellular call in progress; allow incoming VoIP call
			announceNewIncomingCall( id);
		}
		else {
			// Reject VoIP call
			Log.d( "ScsCommander", "voipTkOnNewIncomingCall id: " + id + " rejecting incoming call while cellular call is active");
			rejectCall( id, VoipCallError.USER_TEMPORARILY_UNAVAILABLE);
		}
	}

	@Override
	public void voipTkOnNewOutgoingCall( String id, SipCallData callData) {
		// log event
		Log.d("ScsCommander", "voipTkOnNewOutgoingCall id: " + id);
		
		//sanity check on the input
		if ((id == null) || (callData == null)){
			Log.w( "ScsCommander", "voipTkOnNewOutgoingCall call failed");
			return;
		}
		
		// add entry to container
		if (  !mSipCalls.containsKey(id)) {
			boolean newEntry = (mSipCalls.put(id, callData) == null);
			
			if (newEntry && (mSipCalls.size() == 1)) {
				// trigger audio manager that there is at least 1 call outstanding
				CountingHPWifiLock.acquire();
				mVoipAudioMgr.onFirstCallOutstanding( id);
			}
		} else {
			Log.w( "ScsCommander", "voipTkOnNewOutgoingCall call exists id: " + id);
			return;
		}
		
		// create & announce a new outgoing call intent
		announceNewOutgoingCall( id);
		
		// check if there is pending transfer operation for the created new call
		if ( mTransferringCall != null) {
			if ( mTransferringCall.getTransferTarget( ).equals( callData.getFarEndUri( ))) {	
				
				
				Log.d( "ScsCommander", "voipTkOnNewOutgoingCall consult call " + id);
				
				// The case is the consult call to transfer target was established
				// Update cross references
				mTransferringCall.setConsultCall( callData);
				callData.setTransferCall( mTransferringCall);
				callData.setCallTransferState( CallTransferState.BEINGTRANSFERRED_CONSULTATIVELY);
				
				mTransferringCall = null;
			}
		}
	}
	
	@Override
	public void voipTkOnNewOutgoingCallFailed(String destination, VoipCallError errorDetail) {
		// Log Event
		Log.d( "ScsCommander", "voipTkOnNewOutgoingCallFailed to: " + destination + " error " + errorDetail.getError( ).name( ));
		
		// Announce call failed
		announceNewOutgoingCallFailed( destination, errorDetail);
		
		// Check for initiation of transfer operation in progress
		if ( mTransferringCall != null) {
			if ( mTransferringCall.getTransferTarget( ).equals( destination)) {	
				
				
				Log.d( "ScsCommander", "voipTkOnNewOutgoingCallFailed consult call to " + destination);
				
				// Update cross references to reflect that the call failed
				mTransferringCall.setConsultCall( null);
				mTransferringCall.setTransferTarget( null);
				mTransferringCall.setCallTransferState( CallTransferState.IDLE);
				
				mTransferringCall = null;
			}
		}
	}
	
	@Override
	public void voipTkOnCallInfoUpdated(String id, SipCallData callData) {
		// log event
		Log.d("ScsCommander", "voipTkOnCallInfoUpdated id: " + id);

		// Update the SIP call data
		this.updateSipCallData(callData.getHandle(), callData.getFarEndDisplayName(), callData.getFarEndUri());
	}

	@Override
	public void voipTkOnCallEnded(String id, VoipAudioDetails audioDetails) {
		// log event
		Log.d("ScsCommander", "voipTkOnCallEnded id: " + id);
		
		// check if the call is in the container and remove
		boolean process = false;
		boolean endCallTone = false;
		
		//get the call from the container
		VoipCallError errorDetail = VoipCallError.INTERNAL_ERROR;		// we'll use this as default
		SipCallData sipCallData = mSipCalls.get(id);
		
		if (sipCallData == null) {
			// The call to be removed does not exist
			Log.w("ScsCommander", "voipTkOnCallEnded call does not exist id: " + id);
		} else {
			if (sipCallData.getCallState( ) != CallState.TERMINATED) {
				//if the callstate is terminated, it means that has already been processed
				process = true;
				endCallTone = isEndCallToneRequired( sipCallData);
				endCallCheckTransfer( sipCallData);
				sipCallData.setCallState( CallState.TERMINATED);
				errorDetail = sipCallData.getCallError();
			}		
		}
		
		if (process){
			// perform pre-processing before announcing call end
			endCallPreProcessing(id, sipCallData, errorDetail, audioDetails);
			if (endCallTone){
				// play the endcall tone
				final int stopId = mVoipAudioMgr.playCallEndTone( );
				if (stopId != 0) {				
					// forward call removal to the end of the timeline
					mHandler.postDelayed(new Runnable(){
						public void run(){
							// Stop the end call tone
							mVoipAudioMgr.stopCallEndTone( stopId);

							// Perform post processing and cleanup
							endCallPostProcessing( id);
						}
			    	}, 1500L);
				} else {
					// post processing must handle non existing call icon
					endCallPostProcessing( id);
				}
			} else {
				// perform post processing and cleanup
				endCallPostProcessing( id);
			}
		}
	}

	private boolean isEndCallToneRequired( SipCallData callData) {
		Log.d( "ScsCommander", "isEndCallToneRequired " + callData.getHandle( ));
		
		if ( mIsShutdownRequested) {
			return false;
		}
		
		// endcall tone is played for established or outgoing calls
		return callData.isEstablished() || callData.isOutgoing();
	}
	
	private void endCallPreProcessing( String id, SipCallData sipCallData, VoipCallError errorDetail, VoipAudioDetails audioDetails) {
		Log.d( "ScsCommander", "endCallPreProcessing " + id);
		
		// Announce call end
		announceCallEnded( id, sipCallData, errorDetail, audioDetails);
	}

	private void endCallPostProcessing(String id) {
		Log.d( "ScsCommander", "endCallPostProcessing " + id);
		
		// let the audio manager know about the new ended call
		mVoipAudioMgr.onCallEnded();

		// Remove the call from the collection
		boolean storedCall = (mSipCalls.remove( id) != null);
		if (storedCall && mSipCalls.size() == 0) {		// the removed call was the last one
			// no more calls alive; reset audio settings
			mVoipAudioMgr.unsetInCallAudio( );

			// let the audio manager know that we've concluded all calls
			mVoipAudioMgr.onLastCallEnded(id);
			CountingHPWifiLock.release();
		} else {
			Log.d ("ScsCommander", "endCallPostProcessing not the last call " + mSipCalls.size()) ;
		}

	}
	
	@Override
	public void voipTkOnCallFailed( String id, VoipCallError errorDetail) {
		// Log Event
		Log.d( "ScsCommander", "voipTkOnCallFailed id: " + id + " error " + errorDetail.getError( ).name( ));
		
		SipCallData call = mSipCalls.get( id);
		if ( call != null)
			call.setCallError( errorDetail);
		else {
			Log.w( "ScsCommander", "voipTkOnCallFailed call not found " + id);
		}
		
		// Tear down the call
		mVoipTk.endCall( id);
	}
	
	@Override
	public void voipTkOnCallRejected( String id) {
		// Log Event
		Log.d( "ScsCommander", "voipTkOnCallRejected ::: sip call id: " + id);
		
		SipCallData call = mSipCalls.get( id);
		if ( call != null && call.getCallError() != null) {
			Log.d( "ScsCommander", "voipTkOnCallRejected ::: sip call rejected by the error code : "+call.getCallError().getError());
			
			switch (call.getCallError().getError()) {
			case USER_TEMPORARILY_UNAVAILABLE:
			case LOCALLY_REJECTED_TO_YIELD_TO_CELL_CALL:
				// VOIP call was rejected for one of the above reasons -- do not change 
				break;
			default:
				call.setCallError(VoipCallError.LOCALLY_REJECTED );

    		}
		} else {
			Log.w( "ScsCommander", "voipTkOnCallRejected call not found " + id);
		}
		
	}
	
	@Override
	public void voipTkOnCallRejectFailed( String id) {
		// Log Event
		Log.d( "ScsCommander", "voipTkOnCallRejectFailed id: " + id);
		
		SipCallData call = mSipCalls.get( id);
		if ( call != null)
			call.setCallError( VoipCallError.LOCAL_REJECT_FAILED);
		else {
			Log.w( "ScsCommander", "voipTkOnCallRejectFailed call not found " + id);
		}
		
		// Tear down the call
		mVoipTk.endCall( id);
	}
	
	@Override
	public void voipTkOnCallResumed(String id) {
		// Log Event
		Log.d( "ScsCommander", "voipTkOnCallResumed id: " + id);
		
		SipCallData call = mSipCalls.get( id);
		if ( call != null) {
			call.setCallState( SipCallData.CallState.ACTIVE);
			
			//announce that the call has been resumed
			announceCallResumedLocally( id);
		} else {
			Log.e( "ScsCommander", "voipTkOnCallResumed: sip call handle not found: " + id);
		}
	}
	
	@Override
	public void voipTkOnCallHeld(String id) {
		// Log Event
		Log.d( "ScsCommander", "voipTkOnCallHeld id: " + id);
		
		SipCallData call = mSipCalls.get( id);
		if ( call != null) {
			call.setCallState( SipCallData.CallState.HELD);
			
			//announce that the call has been held
			announceCallHeldLocally( id);
		} else {
			Log.e( "ScsCommander", "voipTkOnCallHeld: sip call handle not found: " + id);
		}
	}
	
	@Override
	public void voipTkOnCallAlerting( String id, boolean isEarlyMedia) {
		// Log event
		Log.d( "ScsCommander", "voipTkOnCallAlerting id: " + id + " " + isEarlyMedia);
		
		SipCallData call = mSipCalls.get( id);
		if ( call != null) {
			call.setCallState( SipCallData.CallState.RINGING);
			call.setHasEarlyMedia(isEarlyMedia);
			
			//announce the new alerting call
			announceNewAlertingCall( id, isEarlyMedia);
		} else {
			Log.e( "ScsCommander", "voipTkOnCallAlerting: sip call handle not found: " + id);
		}
	}
	
	@Override
	public void voipTkOnCallEstablished( String id) {
		// Log Event
		Log.d( "ScsCommander", "voipTkOnCallEstablished id: " + id);

		SipCallData call = mSipCalls.get( id);
		if ( call != null && call.getCallState( ) != CallState.TERMINATED) {
			// unset global in-call audio setting but not resume audio; call was just answered
			mVoipAudioMgr.setInCallAudio( false);
			
			if (!call.getCallState().equals(SipCallData.CallState.ACTIVE)){
				//set the call data to the established state
				call.setCallState( SipCallData.CallState.ACTIVE);
				//mark the time the call was answered
				call.callAnswered();
			}
			
			//announce a new established call
			announceNewEstablishedCall( id, call);
		} else {
			Log.e( "ScsCommander", "voipTkOnCallEstablished: sip call handle not found: " + id);
		}
	}
	
	@Override
	public void voipTkOnCallHoldFailed(String id) {
		// Log event
		Log.d( "ScsCommander", "voipTkOnCallHoldFailed id: " + id);
		
		SipCallData call = mSipCalls.get( id);
		if ( call != null && call.getCallState( ) != CallState.TERMINATED) {
			// enforce call state
			call.setCallState( SipCallData.CallState.ACTIVE);

			// represent cal to user
			announceCallHoldFailed( id);
		} else {
			Log.e( "ScsCommander", "voipTkOnCallHoldFailed: sip call handle not found: " + id);
		}
	}
	
	@Override
	public void voipTkOnCallResumeFailed(String id) {
		// Log event
		Log.d( "ScsCommander", "voipTkOnCallResumeFailed id: " + id);
		
		SipCallData call = mSipCalls.get( id);
		if ( call != null) {
			// enforce call state
			call.setCallState( SipCallData.CallState.HELD);

			// represent cal to user
			announceCallResumeFailed( id);
		} else {
			Log.e( "ScsCommander", "voipTkOnCallResumeFailed: sip call handle not found: " + id);
		}
	}

	@Override
	public void voipTkOnCallTransferFailed( String id) {
		// Log Event
		Log.d( "ScsCommander", "voipTkOnCallTransferFailed id: " + id);
		
		// Try to retrieve the call from the list
		SipCallData call = mSipCalls.get(id);
		if ( call != null) {
			// Test if the call has an established consultation call
			SipCallData consultCall = call.getConsultCall( );
			if ( consultCall != null) {
				// Null cross references between calls
				consultCall.setConsultCall( null);
				consultCall.setTransferCall( null);
				consultCall.setCallTransferState( CallTransferState.IDLE);
			}
			
			// Null cross references between consultation and the call
			call.setConsultCall( null);
			call.setTransferCall( null);
			call.setTransferTarget( null);
			call.setCallTransferState( CallTransferState.IDLE);
			
			// Announce transfer operation failure
			announceCallTransferFailed( id);
		} else {
			Log.e( "ScsCommander", "voipTkOnCallTransferFailed: sip call handle not found: " + id);
		}
	}

	@Override
	public void voipTkOnCallTransferSuccessful( String id) {
		// Log Event
		Log.d( "ScsCommander", "voipTkOnCallTransferSuccessful id: " + id);
		
		// Try to retrieve the call from the list
		SipCallData call = mSipCalls.get(id);
		if ( call != null) {
			// Test if the call has an established consultation call
			SipCallData consultCall = call.getConsultCall( );
			if ( consultCall != null) {
				// Null cross references between calls
				consultCall.setConsultCall( null);
				consultCall.setTransferCall( null);
				consultCall.setCallTransferState( CallTransferState.IDLE);
			}
			
			// Null cross references between consultation and the call
			call.setConsultCall( null);
			call.setTransferCall( null);
			call.setTransferTarget( null);
			call.setCallTransferState( CallTransferState.IDLE);
		} else {
			Log.e( "ScsCommander", "voipTkOnCallTransferFailed: sip call handle not found: " + id);
		}
	}

	@Override
	public void voipTkOnMuteStatusChanged(String id, boolean isMuted) {
		// Log Event
		Log.d( "ScsCommander", "voipTkOnMuteStatusChanged id: " + id);
		
		SipCallData call = mSipCalls.get( id);
		if ( call != null) {
			// Announce call muting/un-muting
			if (isMuted) {
				announceCallMuted( id, AudioOperationSource.ACTIVE_CALL_SCREEN);
			} else {
				announceCallUnmuted( id, AudioOperationSource.ACTIVE_CALL_SCREEN);
			}
		} else {
			Log.e( "ScsCommander", "voipTkOnMuteStatusChanged: sip call handle not found: " + id);
		}
	}
	
	/**
	 * Sends DTMF
	 * @param id call id
	 * @param tone string
	 */
	public void sendDtmf(String id, String tone) {
		Log.d( "ScsCommander", "sendDtmf id: " + id + " tone " + tone);
		
		SipCallData call = mSipCalls.get( id);
		if ( call != null && call.getCallState( ) != CallState.TERMINATED) {
			Log.d( "ScsCommander", "sendDtmf call: " + id + " state " + call.getCallState( ).name( ));
			mVoipTk.sendDtmf( id, tone);
		} else {
			Log.w( "ScsCommander", "sendDtmf call not found id: " + id);
		}
	}

	/**
	 * Retrieves the codec manager object.
	 * 
	 * @return The codec manager object reference.
	 */
	public VoipAudioCodecManager getAudioCodecManager() {
		return mCodecManager;
	}
	
	/**
	 * Retrieves audio details
	 */
	public VoipAudioDetails getAudioDetails(String id) {
		Log.d( "ScsCommander", "getAudioDetails call: " + id);
		
		SipCallData call = mSipCalls.get( id);
		if ( call != null && call.getCallState( ) != CallState.TERMINATED) {
			return mVoipTk.getAudioDetails(id);
		} else {
			Log.w( "ScsCommander", "getAudioDetails call not found id: " + id);
			return new VoipAudioDetails();
		}
	}

	/**
	 * Retrieves audio details
	 * @param call passed
	 */
	public VoipAudioDetails getAudioDetails(ActiveCallData call) {
		Log.d( "ScsCommander", "getAudioDetails call: " + call.getHandle( ));
		
		return getAudioDetails(call.getHandle( ));
	}
	
	public static boolean isLocallyCleared(VoipCallErrorEnum vcee) {
		boolean isLocalClear = false;
		switch ( vcee) {
			case LOCAL_CLEARING:
	        case LOCAL_CLEARING_APPLICATION_SHUTDOWN: 
	        case LOCAL_CLEARING_APPLICATION_STATE_CHANGE:
	        case LOCAL_CLEARING_CONFIGURATION_CHANGE:
	        case LOCAL_CLEARING_CONNECTION_PROBLEMS:
			case LOCAL_CLEARING_FEATURE_NOT_SUPPORTED:
			case LOCAL_CLEARING_NETWORK_DISCONNECTED:
	        case LOCAL_CLEARING_XMPP_DISCONNECTED:
	        case LOCAL_CLEARING_YIELD_TO_CELL_CALL:
	        	isLocalClear = true;
	        	break;
 		}
		return isLocalClear;
	}

	@Override
	public void onUserImInfoObtained(ScsCommander app, ScsUserImInfo imInfo) {
		
	}

	@Override
	public void onScsAgentServiceBound(ScsCommander app, LocalBinder agent) {
		
	}

	@Override
	public void onScsAgentServiceUnbound(ScsCommander app) {
		
	}
}
