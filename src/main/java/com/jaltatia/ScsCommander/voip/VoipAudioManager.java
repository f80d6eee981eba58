/*
 * Drives the app's VoIP audio: it reacts to call events from the VoIP manager and to telephony and
 * bluetooth broadcasts, rings and vibrates for incoming calls, plays local ringback through a tone
 * generator, switches the device into in-call audio mode and routes audio to the handset, the
 * speaker or a bluetooth headset. Call events funnel into adjustAudioSettingsAndRingback, which
 * chooses between ringback, doSetInCallAudio and doUnsetInCallAudio, and those in turn call
 * activateTransducer and the proximity-sensor helpers. The device's speaker, SCO and mode state is
 * saved when in-call audio is entered and written back when it is left, with mIsAudioInCallSet
 * guarding both directions. initialize must run before any audio work because it creates the
 * system audio manager, tone generator, sound pool and proximity manager, and terminate releases
 * them again. Each completed routing change is broadcast as TRANSDUCER_CHANGED_INTENT with the
 * transducer name and the source of the operation.
 */
package com.jaltatia.ScsCommander.voip;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.jaltatia.ScsCommander.BluetoothManager;
import com.jaltatia.ScsCommander.R;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.TelephonyStateMonitor;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.ui.utils.UiUtils;
import com.jaltatia.ScsCommander.utils.ProximityManager;
import com.jaltatia.ScsCommander.utils.ToneGeneratorWrapper;
import com.jaltatia.ScsCommander.voip.data.SipCallData;

import java.util.HashMap;

/*
 audio manager responsibilities:
 -- general audio "engine"
 --- switching to in-call audio, If necessary
 --- audio routing
 --- adjust volume
 --- decide to use the speaker
 --- ring, if necessary
 --- announce routing changes
 */
@SuppressLint("InlinedApi")
public class VoipAudioManager
    {

    private static ScsLog Log = new ScsLog( VoipAudioManager.class );

    private static final String SCS_TAG = "ScsCommander";

    // Types / enums

    public static final int DEFAULT_AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;

    /**
     * These defaults are also the fallbacks initializeAudioSettingsFromPrefs uses when the
     * matching preference is absent or does not parse as a base-10 integer.
     */
    public static final int DEFAULT_AUDIO_STREAM = AudioManager.STREAM_VOICE_CALL;

    public static final int DEFAULT_AUDIO_MODE = AudioManager.MODE_IN_COMMUNICATION;

    /**
     * Output routes. mTransducerToUse holds the requested one and mCurrentlyActiveTransducer the
     * one actually in effect, and the two can differ for a while.
     */
    public enum TransducerType
        {
        TRANSDUCER_HANDSET,
        TRANSDUCER_SPEAKER,
        TRANSDUCER_BLUETOOTH
        }

    // Origin of an audio operation; sent along with transducer change announcements
    public enum AudioOperationSource
        {
        /**
         * Internal routing done by doSetInCallAudio and doUnsetInCallAudio reports AUTOMATIC, and
         * headset connect or disconnect handling reports BLUETOOTH_MONITOR; the other values come
         * from callers of changeTransducer and the mute methods.
         */
        ACTIVE_CALL_SCREEN, NOTIFICATION_BAR, BLUETOOTH_MONITOR, AUTOMATIC
        };

    //
    // public Intent announcenments
    //
    public static final String TRANSDUCER_CHANGED_INTENT =
            "com.jaltatia.ScsCommander.voip.VoipAudioManager.TRANSDUCER_CHANGED";

    //
    // Args for public Intent announcements
    //
    public static final String TRANSDUCER_NAME_EXTRA = "transducerName";

    //
    // Constants
    //

    private static final int DEFAULT_DTMF_TONES_VOLUME = 80;

    public static final int END_CALL_SOUND_DURATION_MSEC = 1500;

    /**
     * Key under which the end-call tone's SoundPool sample id is stored. Its value 0 also serves
     * as the "nothing playing" id: playCallEndTone returns 0 when it played nothing, and
     * stopCallEndTone ignores 0.
     */
    private static final int END_CALL_SOUND_ID = 0;

    /**
     * Maximum number of simultaneous streams passed to the SoundPool constructor; only the
     * end-call tone is loaded into the pool.
     */
    private static final int MAX_SOUND_POOL_STREAMS = 10;

    // Do we need audio-mode API support ?
    private static final String USE_AUDIO_MODE_API = "USE_AUDIO_MODE_API";

    // Do we need the samsung work-around?
    private static final String USE_SAMSUNG_HACK = "USE_SAMSUNG_HACK";

    // Do we need to switch to in-call audio before we establish any call?
    private static final String SETUP_AUDIO_BEFORE_INIT = "SETUP_AUDIO_BEFORE_INIT";

    // Do we want to attempting to auto-connect bluetooth?
    private static final String AUTO_CONNECT_BLUETOOTH = "AUTO_CONNECT_BLUETOOTH";

    // Do we want to restart audio with routing changes?
    private static final String RESTART_AUDIO_ON_ROUTING_CHANGES =
            "RESTART_AUDIO_ON_ROUTING_CHANGES";

    // Audio mode for in-call audio
    private static final String AUDIO_IN_CALL_MODE = "AUDIO_IN_CALL_MODE";

    // Audio stream for in-call audio
    private static final String AUDIO_IN_CALL_STREAM = "AUDIO_IN_CALL_STREAM";

    // Audio source for in-call audio
    private static final String AUDIO_SOURCE = "AUDIO_SOURCE";

    //
    // Members
    //

    private android.media.AudioManager mAudioManager;

    /**
     * Read from AUTO_CONNECT_BLUETOOTH. When false, getDefaultTransducer returns the handset
     * whether or not a headset is connected.
     */
    private boolean mAutoConnectBluetooth;

    /**
     * Source of a bluetooth switch whose announcement is deferred. It is set together with
     * mbAnnounceBluetoothWhenReady and reset to null once the announcement is sent.
     */
    private AudioOperationSource mBluetoothSource;

    private int mAudioSource = DEFAULT_AUDIO_SOURCE;

    /**
     * The route actually in effect, read by isSpeakerOn, isHandsetOn and isBluetoothOn. It lags
     * mTransducerToUse while a bluetooth connection is pending, or while a change is deferred
     * during an established call.
     */
    private TransducerType mCurrentlyActiveTransducer;

    /**
     * Kept so that stopAlerting can stop it; null when no ringtone is playing.
     */
    private Ringtone mCurrentlyPlayingRingtone = null;

    /**
     * Mode used by getAudioTargetMode, except that the speaker route overrides it when the
     * audio-mode API is on.
     */
    private int mInCallMode = DEFAULT_AUDIO_MODE;

    /**
     * Stream used for volume changes and the end-call tone. The sound pool is built with the value
     * present when initialize runs.
     */
    private int mInCallStream = DEFAULT_AUDIO_STREAM;

    private ProximityManager mProximityManager;

    /**
     * The requested route. doSetInCallAudio and doUnsetInCallAudio overwrite it with the caller's
     * preference or with getDefaultTransducer, and changeTransducer sets it directly.
     */
    private TransducerType mTransducerToUse;

    /**
     * Forwards every action registered in initialize to onReceiveBroadcastIntent, which tells them
     * apart.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
        {

        @Override
        public void onReceive( Context context, Intent intent )
            {
            onReceiveBroadcastIntent( intent );
            }
        };

    private boolean mRestartAudioOnRoutingChanges;

    /**
     * mSavedBluetoothState, mSavedMode and mSavedSpeakerState are captured by saveAudioState on
     * entry to in-call audio and written back by restoreAudioState on exit.
     */
    private boolean mSavedBluetoothState;

    private int mSavedMode;

    private boolean mSavedSpeakerState;

    /**
     * When false, keep-alive requests in setInCallAudio and onCallResumeLocally are dropped. It
     * defaults to true.
     */
    private boolean mSetupAudioBeforeInit;

    /**
     * Maps END_CALL_SOUND_ID to the sample id returned by SoundPool.load; terminate clears it.
     */
    private HashMap<Integer, Integer> mSoundIdMap;

    private SoundPool mSoundPool;

    /**
     * Null when construction failed in initialize, or after terminate; the ringback methods check
     * for null before using it.
     */
    private ToneGeneratorWrapper mToneGenerator;

    /**
     * Defaults to true. When false, neither doSetInCallAudio nor restoreAudioState touches the
     * audio mode, and getAudioTargetMode does not override the mode for the speaker.
     */
    private boolean mUseAudioModeApi;

    /**
     * When on together with the audio-mode API, doSetInCallAudio sets MODE_IN_CALL whatever
     * getAudioTargetMode returns.
     */
    private boolean mUseSamsungWorkAround;

    // Announce the routing of audio to bluetooth once the headset's audio rendering becomes active
    private boolean mbAnnounceBluetoothWhenReady;

    /**
     * Set by doAlert and cleared by stopAlerting. While it is true, telephony events and entry
     * into in-call audio restart alerting.
     */
    private boolean mbIsAlterting;

    /**
     * Checked and changed under this object's lock, so startLocalRingback and stopLocalRingback
     * each act only once per transition.
     */
    private boolean mbIsRingback;

    /**
     * Vibrator pattern in milliseconds: a starting delay, then alternating on and off. Here that
     * is wait 10, vibrate 1000, pause 1000, and repeat from index 0.
     */
    private long[] sFullVibratorPattern = new long[] 
        { 10, 1000, 1000 };

    /**
     * Used when another call is already involved: wait 10, buzz 200, pause 100, buzz 200, pause
     * 3000. That gives two short pulses roughly every 3.5 seconds (10+200+100+200+3000 = 3510 ms).
     */
    private long[] sAttenuatedVibratorPattern = new long[] 
        { 10, 200, 100, 200, 3000 };

    /**
     * True between doSetInCallAudio and doUnsetInCallAudio. isInCall reports it, so "in call" here
     * means in-call audio is set up, not merely that a call exists.
     */
    private boolean mIsAudioInCallSet;

    private boolean mIsInitialized;

    /**
     * Taken from the application in the constructor and never refreshed. All call counts and mute
     * operations go through it.
     */
    VoipManager mVoipMgr;

    private ScsCommander mApp;

    /**
     * Starts with the handset both requested and active. System services and sound resources are
     * created later, in initialize, so before that only the getters and the mute delegates are
     * usable.
     */
    public VoipAudioManager( ScsCommander context )
        {
        mTransducerToUse = TransducerType.TRANSDUCER_HANDSET;
        mSoundIdMap = new HashMap<Integer, Integer>( 1 );
        mCurrentlyActiveTransducer = mTransducerToUse;
        mApp = context;
        mVoipMgr = mApp.getVoipManager();
        }

    /**
     * Delegates to the VoIP manager; this class keeps no mute state of its own.
     */
    public void muteCall( String callId ,AudioOperationSource audioOperationSource)
        {
        Log.d( SCS_TAG, "muteCall " + callId);
        mVoipMgr.muteCall( callId ,audioOperationSource);
        }

    public void unmuteCall( String callId ,AudioOperationSource audioOperationSource)
        {
        Log.d( SCS_TAG, "unmuteCall " + callId);
        mVoipMgr.unmuteCall( callId ,audioOperationSource);
        }

    public boolean isCallMuted( String callId )
        {
        Log.d( SCS_TAG, "isCallMuted: " + callId);
        return mVoipMgr.isCallMuted( callId );
        }

    /**
     * True from startLocalRingback until stopLocalRingback. It reports the locally generated tone
     * only, not early media from the far end.
     */
    public boolean isProvidingRingback()
        {
        return mbIsRingback;
        }

    public int getInCallStreamType()
        {
        return mInCallStream;
        }

    public int getAudioSource()
        {
        return mAudioSource;
        }

    public boolean isAlerting()
        {
        return mbIsAlterting;
        }

    /**
     * These three report the route actually in effect. During a pending bluetooth connection they
     * still report the previous route.
     */
    public boolean isSpeakerOn()
        {
        return mCurrentlyActiveTransducer == TransducerType.TRANSDUCER_SPEAKER;
        }

    public boolean isHandsetOn()
        {
        return mCurrentlyActiveTransducer == TransducerType.TRANSDUCER_HANDSET;
        }

    public boolean isBluetoothOn()
        {
        return mCurrentlyActiveTransducer == TransducerType.TRANSDUCER_BLUETOOTH;
        }

    /**
     * Adjusts the stream chosen by the AUDIO_IN_CALL_STREAM preference, rather than whatever
     * stream the platform would pick by default.
     */
    public void adjustStreamVolume( int direction, int flags )
        {
        Log.d( SCS_TAG, "adjustStreamVolume " + direction );
        adjustStreamVolume(getInCallStreamType(), direction, flags);
        }

    /**
     * Requested route; it may differ from getTransducerInUse until routing catches up.
     */
    public TransducerType getTransducerToUse()
        {
        return mTransducerToUse;
        }

    public TransducerType getTransducerInUse()
        {
        return mCurrentlyActiveTransducer;
        }

    //
    // MobilitySCS Controlled Methods
    //

    public void changeTransducer( TransducerType newTransducer ,AudioOperationSource audioOperationSource)
        {
        Log.d( SCS_TAG, "changeTransducer " + newTransducer );

        // Equal requests are ignored, so repeating the same value neither re-activates routing nor
        // re-announces. Example: restart flag on, a call established, not alerting, request
        // SPEAKER. mTransducerToUse becomes SPEAKER and the proximity sensor is turned off, but
        // routing and the announcement wait until in-call audio is set up again with that value,
        // for example through onCallResumeLocally.
        if ( mTransducerToUse != newTransducer )
            {
            mTransducerToUse = newTransducer;

            // With restart-on-routing-change, an established call keeps its audio connection unless we're alerting
            if ( !mRestartAudioOnRoutingChanges || isAlerting() || !isInCall() )
            	{
                activateTransducer( mTransducerToUse ,audioOperationSource);
            	}

            // The proximity sensor follows the requested route even when activation was deferred.
            configureProximitySensor( mTransducerToUse );
            }
        else
            {
            Log.d( SCS_TAG, "changeTransducer: same a previous transducer - do nothing" );
            }
        }

    /**
     * Keep-alive requests are dropped unless SETUP_AUDIO_BEFORE_INIT is on. No preference is
     * passed, so a fresh setup routes to getDefaultTransducer.
     */
    public void setInCallAudio( boolean bKeepAlive )
        {
        Log.d( SCS_TAG, "setInCallAudio: " + bKeepAlive );
        if ( !bKeepAlive || mSetupAudioBeforeInit )
            {
            doSetInCallAudio( bKeepAlive, null );
            }
        }

    public void setInCallAudio( boolean bKeepAlive, TransducerType preferredTransducer )
        {
        Log.d( SCS_TAG, "setInCallAudio: " + bKeepAlive + "; preferredTransducer: "
                + preferredTransducer );
        // Ignore "keep alive" unless audio is set up before init
        if ( !bKeepAlive || mSetupAudioBeforeInit )
            {
            doSetInCallAudio( bKeepAlive, preferredTransducer );
            }
        }

    /**
     * Refreshes only the cached flags and the mode, stream and source numbers. They take effect
     * the next time in-call audio is set up, and the sound pool keeps the stream it was created
     * with. Always returns false.
     */
    public boolean onApplicationSettingsChanged( ScsCommander context )
        {
        Log.d( SCS_TAG, "onApplicationSettingsChanged" );
        initializeAudioSettingsFromPrefs();
        return false;
        }

    /**
     * Start and restart both go through initialize, whose mIsInitialized guard turns a repeated
     * call into a no-op.
     */
    public void onApplicationStarted( ScsCommander context )
        {
        initialize();
        }

    public void onApplicationRestarted( ScsCommander context )
        {
        initialize();
        }

    public void onApplicationShutdown( ScsCommander context )
        {
        terminate();
        }

    public void onNetworkConnected( ScsCommander context )
        {
        }

    /**
     * Losing the network stops ringing and vibration but leaves in-call audio and routing as they
     * are.
     */
    public void onNetworkDisconnected( ScsCommander context )
        {
        stopAlerting();
        }

    //
    //  Internal "call" (VOIP) events
    //

    // Call is alerting or calling ( i.e "provisional" - call progress).
    void onCallAlerting()
        {
        // No preferred route is passed, so if in-call audio is not yet set up the default route is
        // chosen. If a call needs local ringback, that starts instead.
        Log.d( SCS_TAG, "onCallAlerting" );
        adjustAudioSettingsAndRingback( false, null );
        }

    // A call entered an Established ("talking") state
    void onNewEstablishedCall()
        {
        Log.d( SCS_TAG, "onNewEstablishedCall" );
        // Stop alerting unless an incoming call is still ringing
        processIncomingCallEvent();
        adjustAudioSettingsAndRingback( false, null );
        }

    void onCallHeldLocally()
        {
        Log.d( SCS_TAG, "onCallHeldLocally" );
        // Passing mTransducerToUse keeps the user's route. If this hold leaves no active unheld
        // call, doUnsetInCallAudio stores it as the route for the next setup instead of the
        // default.
        adjustAudioSettingsAndRingback( false, mTransducerToUse );
        }

    void onCallResumeLocally( boolean bKeepAlive )
        {
        Log.d( SCS_TAG, "onCallResumeLocally " + bKeepAlive );
        // Keep-alive is only honoured when audio is set up before init
        if ( !bKeepAlive || mSetupAudioBeforeInit )
            {
            adjustAudioSettingsAndRingback( bKeepAlive, mTransducerToUse );
            }
        }

    // A call was rejected locally
    void onCallRejectedLocally()
        {
        Log.d( SCS_TAG, "onCallRejectedLocally" );
        // Stop alerting unless an incoming call is still ringing
        processIncomingCallEvent();
        adjustAudioSettingsAndRingback( false, null );
        }

    // A call was disconnected remotely
    void onCallEnded()
        {
        Log.d( SCS_TAG, "onCallEnded" );
        // Stop alerting unless an incoming call is still ringing
        processIncomingCallEvent();
        adjustAudioSettingsAndRingback( false, null );
        }

    // Ring for incoming call ( i.e "live"  call).
    void onNewIncomingCall()
        {
        Log.d( SCS_TAG, "onNewIncomingCall" );
        // Example: with one incoming call ringing, alert runs. Once that call is answered or
        // rejected the count drops to 0, and the callers above stop alerting through the same
        // method.
        processIncomingCallEvent();
        }

    void onAtEaseNewIncomingCall()
        {
        Log.d( SCS_TAG, "onAtEaseNewIncomingCall" );
        // Handled exactly like onNewIncomingCall.
        processIncomingCallEvent();
        }

    // A telephony call state change event occurred
    void onTelephonyCallStateChange( int telephonyCallState )
        {
        Log.d( SCS_TAG, "onTelephonyCallStateChange " + telephonyCallState );
        processTelephonyStateEvent( telephonyCallState );
        }

    void onLastCallEnded( String lastCallHandle )
        {
        Log.d( SCS_TAG, "onLastCallEnded " + lastCallHandle);
        // When the last call is ended the call is unmuted
        mVoipMgr.unmuteCall( lastCallHandle,AudioOperationSource.AUTOMATIC );
        }

    void onFirstCallOutstanding( String firstCallHandle )
        {
        Log.d( SCS_TAG, "onFirstCallOutstanding " + firstCallHandle);
        // When the first call is outstanding the call is unmuted
        mVoipMgr.unmuteCall( firstCallHandle, AudioOperationSource.AUTOMATIC );
        }

    //
    //  Internal "broadcast" events
    //

    // Received broadcast intent
    protected void onReceiveBroadcastIntent( Intent intent )
        {
        // Action strings are compared literally and must match the four added to the filter in
        // initialize; any other action falls through every branch and is ignored.
        Log.d( SCS_TAG, "onReceiveBroadcastIntent: received " + intent.getAction() );

        if ( intent.getAction()
                .equals( "com.jaltatia.ScsCommander.TelephonyStateMonitor.CALL_STATE_CHANGED" ) )
            {
            // A telephony call state change event occurred
            int telephonyCallState =
                    intent.getIntExtra( "state", TelephonyManager.CALL_STATE_IDLE );
            // A missing "state" extra is treated as CALL_STATE_IDLE.
            onTelephonyCallStateChange( telephonyCallState );
            }
        else if ( intent.getAction()
                .equals( "com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_CONNECTED" ) )
            {
            // Bluetooth headset API 'connected'
            processBluetoothHeadsetChange( true );
            }
        else if ( intent.getAction()
                .equals( "com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_DISCONNECTED" ) )
            {
            // Bluetooth headset API 'disconnected'
            processBluetoothHeadsetChange( false );
            }
        else if ( intent.getAction()
                .equals( "com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_AUDIO_RENDERING_ACTIVE" ) )
            {
            // The flag is set only when activateTransducer got a pending or waiting result for
            // bluetooth. Any later activateTransducer call clears it, so a rendering-active
            // broadcast that arrives after the user moved to another route changes nothing.
            if ( mbAnnounceBluetoothWhenReady )
                {
                mbAnnounceBluetoothWhenReady = false;
                mCurrentlyActiveTransducer = TransducerType.TRANSDUCER_BLUETOOTH;
                announceTransducerChanged( mCurrentlyActiveTransducer, mBluetoothSource );
                mBluetoothSource = null;
                }
            }
        }

    //
    // "Model" methods
    //

    private synchronized void initialize()
        {
        // Synchronized and guarded by mIsInitialized, so concurrent or repeated start events set
        // up resources once.
        Log.d( SCS_TAG, "initialize " + mIsInitialized );

        if ( mIsInitialized )
            {
            return;
            }

        mIsInitialized = true;

        // Register for application level
        IntentFilter filter = new IntentFilter();

        filter.addAction( "com.jaltatia.ScsCommander.TelephonyStateMonitor.CALL_STATE_CHANGED" );
        filter.addAction( "com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_CONNECTED" );
        filter.addAction( "com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_DISCONNECTED" );
        filter.addAction( "com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_AUDIO_RENDERING_ACTIVE" );

        // Pairs with unregisterReceiver in terminate; the mIsInitialized guard prevents a second
        // registration of the same receiver.
        mApp.registerReceiver( mReceiver, filter );

        // Preferences are read before initSoundPool, which takes its stream type from
        // mInCallStream.
        initializeAudioSettingsFromPrefs();

        // mAudioManager stays null until this point, so any method touching audio requires
        // initialize first.
        mAudioManager = (AudioManager) mApp.getSystemService( Context.AUDIO_SERVICE );

        mIsAudioInCallSet = false;

        mProximityManager = new ProximityManager( mApp );

        try
            {
            // A failure here is tolerated. Ringback then plays nothing and only a warning is
            // logged when it is requested.
            mToneGenerator =
                    new ToneGeneratorWrapper( AudioManager.STREAM_DTMF, DEFAULT_DTMF_TONES_VOLUME );
            }
        catch ( Exception e )
            {
            Log.e( SCS_TAG, "initialize failed to initialize tone generator - continuing without it" );
            mToneGenerator = null;
            }

        mIsAudioInCallSet = false;
        initSoundPool();

        //set the default ringtone preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( ScsCommander.getInstance() );
        // Writes a default ringtone setting once, only when the key is absent, so an existing user
        // choice is never overwritten.
        if ( prefs.getString( "VOIP_RINGTONE_PREF", null ) == null )
            {
            // if the key to the ringtone doesn't exist then we assume this is first time  and set a default ringtone preference.
            prefs.edit()
                    .putString( "VOIP_RINGTONE_PREF", "content://settings/system/ringtone" )
                    .commit();
            }
        }

    /**
     * Must run after preferences are read, and once per initialize, because terminate releases the
     * pool and clears the map.
     */
    private void initSoundPool()
        {
        // mSoundPool Construction for end call tone
        mSoundPool = new SoundPool( MAX_SOUND_POOL_STREAMS, getInCallStreamType(), 0 );
        // Stored under END_CALL_SOUND_ID, which playCallEndTone uses for the lookup.
        mSoundIdMap.put( END_CALL_SOUND_ID, mSoundPool.load( mApp, R.raw.callendtone, 1 ) );
        }

    /**
     * Undoes initialize. The guard makes a second call, or a call before initialize, do nothing.
     */
    private synchronized void terminate()
        {
        Log.d( SCS_TAG, "terminate " + mIsInitialized );

        if ( !mIsInitialized )
            {
            return;
            }

        mIsInitialized = false;

        // Unregistering first stops broadcast handlers from reaching alerting or routing code
        // while the members below are released.
        mApp.unregisterReceiver( mReceiver );

        // Stop alerting
        stopAlerting();
        // Restores the saved speaker, SCO and mode if in-call audio was still set up; otherwise
        // this returns at once.
        unsetInCallAudio( null );

        mProximityManager.terminate();
        // Null makes the proximity helpers skip their work after shutdown.
        mProximityManager = null;

        if ( mToneGenerator != null )
            {
            mToneGenerator.release();
            mToneGenerator = null;
            }
        // After this, playCallEndTone returns 0 and stopCallEndTone returns false.
        mSoundPool.release();
        mSoundPool = null;
        mSoundIdMap.clear();
        }

    /**
     * Defaults when a key is absent: the work-around, bluetooth auto-connect and
     * restart-on-routing flags are off, while SETUP_AUDIO_BEFORE_INIT and USE_AUDIO_MODE_API are
     * on.
     */
    private void initializeAudioSettingsFromPrefs()
        {
        Log.d( SCS_TAG, "initializeAudioSettingsFromPrefs" );

        // Get user preferences
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences( ScsCommander.getInstance() );

        //Get the android workarounds we need

        mUseSamsungWorkAround = sharedPreferences.getBoolean( USE_SAMSUNG_HACK, false );
        mAutoConnectBluetooth = sharedPreferences.getBoolean( AUTO_CONNECT_BLUETOOTH, false );
        mRestartAudioOnRoutingChanges =
                sharedPreferences.getBoolean( RESTART_AUDIO_ON_ROUTING_CHANGES, false );
        mSetupAudioBeforeInit = sharedPreferences.getBoolean( SETUP_AUDIO_BEFORE_INIT, true );
        mUseAudioModeApi = sharedPreferences.getBoolean( USE_AUDIO_MODE_API, true );

        //Get the audio mode
        String str_audioMode =
                sharedPreferences.getString( AUDIO_IN_CALL_MODE, Integer.toString( DEFAULT_AUDIO_MODE ) );
        try
            {
            // Values are stored as strings and parsed in base 10. A value such as "x1" logs a
            // warning and falls back to the default rather than failing; the stream and source
            // below follow the same rule.
            mInCallMode = Integer.parseInt( str_audioMode, 10 );
            }
        catch ( NumberFormatException ex )
            {
            Log.w( SCS_TAG, "initializeAudioSettingsFromPrefs can't parse mode int " + str_audioMode, ex );
            mInCallMode = DEFAULT_AUDIO_MODE;
            }

        //Get the audio stream
        String str_AudioInCallStreamDefault = Integer.toString( DEFAULT_AUDIO_STREAM );
        String str_audioStream =
                sharedPreferences.getString( AUDIO_IN_CALL_STREAM, str_AudioInCallStreamDefault );

        try
            {
            mInCallStream = Integer.parseInt( str_audioStream, 10 );
            }
        catch ( NumberFormatException ex )
            {
            Log.w( SCS_TAG, "initializeAudioSettingsFromPrefs can't parse stream int "
                    + str_audioStream, ex );
            mInCallStream = DEFAULT_AUDIO_STREAM;
            }

        String str_audioSource =
                sharedPreferences.getString( AUDIO_SOURCE, Integer.toString( DEFAULT_AUDIO_SOURCE ) );

        try
            {
            mAudioSource = Integer.parseInt( str_audioSource, 10 );
            }
        catch ( NumberFormatException ex )
            {
            Log.w( SCS_TAG, "initializeAudioSettingsFromPrefs can't parse source int "
                    + str_audioSource, ex );
            mAudioSource = DEFAULT_AUDIO_SOURCE;
            }

        Log.d( SCS_TAG, "initializeAudioSettingsFromPrefs mode " + mInCallMode + " stream "
                + mInCallStream + " source " + mAudioSource );
        }

    //
    // "Controller" methods (manipulate the model to meet  our needs and "push" updates to listeners) 
    //

    private void processTelephonyStateEvent( int telephonyCallState )
        {
        Log.d( SCS_TAG, "processTelephonyStateEvent " + telephonyCallState );
        // Restart alerting so ring and vibration reflect the new telephony state
        if ( isAlerting() )
            {
            // stopAlerting followed by alert re-runs the ringer-mode and involved-call checks.
            // Example: if the telephony monitor now reports a non-idle state, ringing stops and,
            // if vibration is on, the attenuated pattern takes over.
            stopAlerting();
            alert();
            }
        }

    private void processBluetoothHeadsetChange( boolean bConnected )
        {
        Log.d( SCS_TAG, "processBluetoothHeadsetChange " + bConnected + "; transducer in use: "
                + mTransducerToUse );
        // Headset changes are ignored unless in-call audio is set up. Outside a call, the next
        // doSetInCallAudio picks up the headset through getDefaultTransducer.
        if ( isInCall() )
            {
            // Connecting switches only when auto-connect is on and the manager reports a headset.
            // Disconnecting falls back to getDefaultTransducer only if bluetooth was the requested
            // route. Both paths go through changeTransducer, so with the restart preference on and
            // a call established only the requested route changes.
            if ( bConnected )
                {
                // Bluetooth has been connected
                if ( getDefaultTransducer() == TransducerType.TRANSDUCER_BLUETOOTH )
                    {
                    // Change to bluetooth if default transducer is bluetooth
                    changeTransducer( TransducerType.TRANSDUCER_BLUETOOTH ,AudioOperationSource.BLUETOOTH_MONITOR );
                    Log.d( SCS_TAG, "processBluetoothHeadsetChange: changing to bluetooth" );
                    }
                }
            else
                {
                // Bluetooth disconnected
                if ( mTransducerToUse == TransducerType.TRANSDUCER_BLUETOOTH )
                    {
                    changeTransducer( getDefaultTransducer() ,AudioOperationSource.BLUETOOTH_MONITOR );
                    Log.d( SCS_TAG, "processBluetoothHeadsetChange: stop using bluetooth" );
                    }
                }
            }
        else
            {
            Log.d( SCS_TAG, "processBluetoothHeadsetChange: not in call - do nothing" );
            }
        }

    private void processIncomingCallEvent()
        {
        Log.d( SCS_TAG, "processIncomingCallEvent" );

        // Ring if necessary

        if ( mVoipMgr.getIncomingRingingCallCount() > 0 )
            {
            // alert restarts alerting even when it is already running, because doAlert calls
            // stopAlerting first. Example: two calls are ringing and one is answered; the count is
            // 1, and alert now sees an established call, so the ringtone stops and the attenuated
            // vibration is used.
            alert();
            }
        else
            {
            stopAlerting();
            }
        }

    /**
     * Ringback takes priority: while any outgoing ringing call lacks early media, only
     * startLocalRingback runs, and it sets up in-call audio itself. Otherwise ringback stops
     * without unsetting audio, because the next step either keeps audio set or unsets it with the
     * given route. Example: one established call held locally and nothing else gives 0 active and
     * 0 early, so audio returns to the saved device state.
     */
    private void adjustAudioSettingsAndRingback( boolean bKeepAlive, TransducerType transducer )
        {
        Log.d( SCS_TAG, "adjustAudioSettingsAndRingback" );
        // Decides how in-call audio and local ringback should be played

        int numOfUnheldCalls = getNumberOfActiveUnheldCalls();

        if ( getNumberOfCallsRequiringLocalRingback() > 0 )
            {
            startLocalRingback( transducer );
            }
        else if ( numOfUnheldCalls > 0 || getNumberOfEarlyOutgoingCalls() > 0 )
            {
            stopLocalRingback( false );
            // There is at least one active or early outgoing call
            setInCallAudio( bKeepAlive, transducer );
            }
        else
            {
            stopLocalRingback( false );
            // There aren't any - inactivate audio settings if necessary
            unsetInCallAudio( transducer );
            }
        }

    /**
     * The flag is checked and set under the lock so that concurrent callers start the tone once;
     * the tone itself starts outside the lock. In-call audio is requested first with keep-alive,
     * which is dropped unless SETUP_AUDIO_BEFORE_INIT is on, then again without it;
     * doSetInCallAudio returns early on the second request if the first already set audio up.
     */
    private void startLocalRingback( TransducerType transducer )
        {
        Log.d( SCS_TAG, "startRingback" );
        synchronized ( this )
            {
            if ( mbIsRingback )
                {
                // Already propagating ringback
                return;
                }

            mbIsRingback = true;
            }

        // Set in-call audio before starting to play off our ToneGeneratorWrapper
        setInCallAudio( true, transducer );

        //Start the mToneGenerator
        if ( mToneGenerator != null )
            {
            mToneGenerator.startTone( 35 );
            }
        else
            {
            Log.w( SCS_TAG, "startRingback noop - tone generator dead" );
            }

        setInCallAudio( false, transducer );
        }

    /**
     * Returns early when no ringback is running, so it can be called from every branch of
     * adjustAudioSettingsAndRingback. With unsetAudio true it also leaves in-call audio.
     */
    private void stopLocalRingback( boolean unsetAudio )
        {
        Log.d( SCS_TAG, "stopRingback: " + unsetAudio );

        synchronized ( this )
            {
            if ( !mbIsRingback )
                {
                // Already stopped propagating ringback
                return;
                }

            mbIsRingback = false;
            }

        //Stop the mToneGenerator
        if ( mToneGenerator != null )
            {
            mToneGenerator.stopTone();
            }
        else
            {
            Log.w( SCS_TAG, "stopLocalRingback noop - tone generator dead" );
            }

        if ( unsetAudio )
            {
            unsetInCallAudio( null );
            }
        }

    /**
     * Falls back to the platform's default ringtone when the preference is absent or its value
     * throws during parsing.
     */
    private Uri getRingtoneUri()
        {
        Log.d( SCS_TAG, "getRingtoneUri" );
        Uri ringtoneUri = null;
        String ringtone = ScsSharedPreferences.getInstance().getString( "VOIP_RINGTONE_PREF", null );
        if ( ringtone != null )
            {
            try
                {
                ringtoneUri = Uri.parse( ringtone );
                }
            catch ( Exception ex )
                {
                Log.e( SCS_TAG, "getRingtoneUri: can't parse ringtone uri: " + ringtone, ex );
                ringtoneUri = android.media.RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
                }
            }
        else
            {
            ringtoneUri = android.media.RingtoneManager.getDefaultUri( RingtoneManager.TYPE_RINGTONE );
            }
        return ringtoneUri;
        }

    /**
     * Decides ring and vibrate from the ringer mode and from whether another call is involved,
     * meaning an established VoIP call or a non-idle telephony state; a null telephony monitor
     * counts as idle. Silent and unknown modes return without touching any current alerting.
     * Example: normal mode, no other call and vibrate_when_ringing set to 1 on a newer platform
     * give ring and vibrate with the full pattern.
     */
    private synchronized void alert()
        {
        Log.d( SCS_TAG, "alert" );
        int ringerMode;
        boolean bRing;
        boolean bVibrate;
        boolean bDoInvolvedCallVibration;

        AudioManager audio = (AudioManager) mApp.getSystemService( Context.AUDIO_SERVICE );

        TelephonyStateMonitor tsm = mApp.getTelephonyStateMonitor();

        // && binds tighter than ||, so the telephony check applies only when the monitor exists.
        bDoInvolvedCallVibration = mVoipMgr.getEstablishedCallCount() > 0
                || tsm != null && tsm.getTelephonyCallState() != TelephonyManager.CALL_STATE_IDLE;

        ringerMode = audio.getRingerMode();
        switch ( ringerMode )
            {
            case AudioManager.RINGER_MODE_SILENT:
                Log.d( SCS_TAG, "alert: ringerMode is RINGER_MODE_SILENT - nothing to do" );
                // "Silent" - don't ring and don't vibrate
                return;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.d( SCS_TAG, "alert: ringerMode is RINGER_MODE_VIBRATE - vibrate" );
                // "Vibrate" - vibrate without ringing

                bVibrate = true;
                bRing = false;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.d( SCS_TAG, "alert: ringerMode is RINGER_MODE_NORMAL - ring and possibly vibrate" );
                // Don't ring while another call is in progress
                bRing = !bDoInvolvedCallVibration;

                // API level 15 and lower read the legacy vibrate setting, where any involved call
                // also forces vibration. Newer levels read the vibrate_when_ringing system
                // setting, and a missing setting means no vibration.
                if ( Build.VERSION.SDK_INT <= 15 )
                    {
                    int vibrateSetting = audio.getVibrateSetting( AudioManager.VIBRATE_TYPE_RINGER );
                    Log.d( SCS_TAG, "alert: vibrateSetting: " + vibrateSetting );

                    bVibrate = vibrateSetting == AudioManager.VIBRATE_SETTING_ON
                            || vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT
                            || bDoInvolvedCallVibration;
                    }
                else
                    {
                    try
                        {
                        bVibrate =
                                Settings.System.getInt( ScsCommander.getInstance()
                                        .getContentResolver(), "vibrate_when_ringing" ) != 0;
                        }
                    catch ( Settings.SettingNotFoundException exp )
                        {
                        Log.e( SCS_TAG, "alert: caught exception: " + exp.getMessage() );
                        bVibrate = false;
                        }
                    }

                break;
            default:
                Log.e( SCS_TAG, "play: unknown ringerMode: " + ringerMode );
                return;
            }

        doAlert( bRing, bVibrate, bDoInvolvedCallVibration );
        }

    /**
     * An involved call forces bRing to false and selects the attenuated pattern, so the ringtone
     * is never started during another call. Current alerting is stopped before the new ringtone
     * and vibration start, so repeated calls replace alerting rather than stacking it.
     */
    private void doAlert( boolean bRing, boolean bVibrate, boolean bDoInvolvedCallVibration )
        {
        Log.d( SCS_TAG, "doAlert: " + bRing + "; " + bVibrate + "; " + bDoInvolvedCallVibration );

        long[] pattern;

        if ( bDoInvolvedCallVibration )
            {
            pattern = sAttenuatedVibratorPattern;
            // Tell ring it shouldn't ring
            bRing = false;
            }
        else
            {
            pattern = sFullVibratorPattern;
            }

        stopAlerting();

        if ( bRing )
            {
            // get uri
            Uri ringtoneUri = getRingtoneUri();

            //Ringtone play
            Ringtone ringtone = RingtoneManager.getRingtone( mApp, ringtoneUri );
            if ( ringtone != null )
                {
                // The ringtone plays on the ring stream, independent of the in-call stream
                // preference.
                ringtone.setStreamType( android.media.AudioManager.STREAM_RING );
                ringtone.play();

                // Save reference for later call to ringtone.stop()
                mCurrentlyPlayingRingtone = ringtone;
                }
            else
                {
                Log.e( SCS_TAG, "doRing: ringtone not found " + ringtoneUri.toString() );
                }
            }

        if ( bVibrate )
            {
            Vibrator vibrator =
                    (Vibrator) mApp.getSystemService( ScsCommander.VIBRATOR_SERVICE );
            if ( vibrator != null )
                {
                // Repeat the pattern until cancelled
                vibrator.vibrate( pattern, 0 );
                }
            else
                {
                Log.e( SCS_TAG, "doAlert: null vibrator" );
                }
            }

        // Set even when neither ring nor vibration started, so isAlerting reports that alerting
        // was requested, not that something is audible.
        mbIsAlterting = true;
        }

    /**
     * Stops the ringtone and cancels vibration whether or not alerting was active, so it can be
     * called repeatedly.
     */
    private void stopAlerting()
        {
        Log.d( SCS_TAG, "stopAlerting" );

        if ( mCurrentlyPlayingRingtone != null )
            {
            mCurrentlyPlayingRingtone.stop();
            mCurrentlyPlayingRingtone = null;
            }

        Vibrator vibrator = (Vibrator) mApp.getSystemService( ScsCommander.VIBRATOR_SERVICE );
        vibrator.cancel();

        mbIsAlterting = false;
        }

    /**
     * Example: auto-connect on with a headset connected gives BLUETOOTH. Auto-connect on with no
     * bluetooth manager or no headset, or auto-connect off, gives HANDSET. The speaker is never
     * returned as a default.
     */
    private TransducerType getDefaultTransducer()
        {
        TransducerType rval;

        if ( mAutoConnectBluetooth )
            {
            BluetoothManager bluetoothManager =
                    ScsCommander.getInstance().getBluetoothManager();
            if ( bluetoothManager != null && bluetoothManager.isBluetoothHeadsetConnected() )
                {
                rval = TransducerType.TRANSDUCER_BLUETOOTH;
                }
            else
                {
                rval = TransducerType.TRANSDUCER_HANDSET;
                }
            }
        else
            {
            rval = TransducerType.TRANSDUCER_HANDSET;
            }
        Log.d( SCS_TAG, "getDefaultTransducer returns " + rval );
        return rval;
        }

    private boolean isInCall()
        {
        boolean bIsInCall = mIsAudioInCallSet;
        return bIsInCall;
        }

    /**
     * The guard makes entry one-shot until doUnsetInCallAudio clears the flag, so repeated setups
     * keep the first chosen route and the first saved device state. bKeepAlive is only logged
     * here.
     */
    private void doSetInCallAudio( boolean bKeepAlive, TransducerType preferredTransducer )
        {
        Log.d( SCS_TAG, "doSetInCallAudio: " + bKeepAlive );

        AudioManager audio = mAudioManager;

        synchronized ( this )
            {
            if ( mIsAudioInCallSet )
                {
                return;
                }

            mIsAudioInCallSet = true;
            }

        // Alerting is restarted so the ring and vibration decision is recomputed as call audio
        // begins.
        if ( isAlerting() )
            {
            stopAlerting();
            alert();
            }

        int targetMode;

        // The route must be decided before getAudioTargetMode, which checks it for the speaker
        // case.
        if ( preferredTransducer == null )
            {
            mTransducerToUse = getDefaultTransducer();
            }
        else
            {
            mTransducerToUse = preferredTransducer;
            }

        // saveAudioState runs before setMode and routing, so mSavedMode holds the device mode from
        // before the call.
        targetMode = getAudioTargetMode();

        // Save current audio state
        saveAudioState( targetMode );

        //Apply the audio mode

        if ( mUseAudioModeApi )
            {

            // Example: a configured MODE_IN_COMMUNICATION with the work-around on gives
            // MODE_IN_CALL. A target already equal to MODE_IN_CALL takes the else branch with the
            // same result.
            if ( targetMode != AudioManager.MODE_IN_CALL && mUseSamsungWorkAround )
                {
                // The Samsung work-around requires MODE_IN_CALL
                audio.setMode( AudioManager.MODE_IN_CALL );
                Log.d( SCS_TAG, "doSetInCallAudio setMode " + AudioManager.MODE_IN_CALL );
                }
            else
                {
                audio.setMode( targetMode );
                Log.d( SCS_TAG, "doSetInCallAudio setMode " + targetMode );
                }
            }

        // reconfigure audio connection for audio
        activateTransducer( mTransducerToUse ,AudioOperationSource.AUTOMATIC);

        configureProximitySensor( mTransducerToUse );

        // Ensure the microphone is not muted
        audio.setMicrophoneMute( false );
        Log.d( SCS_TAG, "doSetInCallAudio setMicrophoneMute false" );
        }

    /**
     * Same as unsetInCallAudio(null): the next route comes from getDefaultTransducer.
     */
    public void unsetInCallAudio()
        {
        Log.d( SCS_TAG, "unsetInCallAudio" );
        doUnsetInCallAudio( null );
        }

    public void unsetInCallAudio( TransducerType preferredTransducer )
        {
        Log.d( SCS_TAG, "unsetInCallAudio: " + preferredTransducer );
        doUnsetInCallAudio( preferredTransducer );
        }

    /**
     * Leaves in-call audio in the reverse order of entry. Handset routing comes first, which
     * releases bluetooth and the speaker, then the proximity sensor is turned off, then the saved
     * speaker, SCO and mode are written back. Only after that are the flag cleared and the next
     * route stored, so a following doSetInCallAudio starts from the restored state.
     */
    private void doUnsetInCallAudio( TransducerType preferredTransducer )
        {
        Log.d( SCS_TAG, "doUnsetInCallAudio" );

        synchronized ( this )
            {
            if ( !mIsAudioInCallSet )
                {
                return;
                }
            }

        // Return to the handset
        activateTransducer( TransducerType.TRANSDUCER_HANDSET ,AudioOperationSource.AUTOMATIC);

        disableProximitySensor();

        restoreAudioState();

        mIsAudioInCallSet = false;

        if ( preferredTransducer == null )
            {
            mTransducerToUse = getDefaultTransducer();
            }
        else
            {
            mTransducerToUse = preferredTransducer;
            }
        }

    /**
     * Example: mInCallMode is MODE_IN_CALL and the mode API is on. Route SPEAKER gives
     * MODE_IN_COMMUNICATION, while route HANDSET gives MODE_IN_CALL.
     */
    private int getAudioTargetMode()
        {

        Log.d( SCS_TAG, "getAudioTargetMode" );

        int targetMode = mInCallMode;
        if ( mUseAudioModeApi && mTransducerToUse == TransducerType.TRANSDUCER_SPEAKER )
            {
            // Speaker always uses MODE_IN_COMMUNICATION
            targetMode = AudioManager.MODE_IN_COMMUNICATION;
            }
        Log.d( SCS_TAG, "getAudioTargetMode returning " + targetMode );

        return targetMode;
        }

    /**
     * Captures speakerphone, SCO and mode from mAudioManager. The values are overwritten on each
     * entry into in-call audio, and the guard in doSetInCallAudio allows one entry per exit.
     */
    private void saveAudioState( int targetMode )
        {

        Log.d( SCS_TAG, "saveAudioState" );

        // Save current audio settings:

        mSavedSpeakerState = mAudioManager.isSpeakerphoneOn();

        mSavedBluetoothState = mAudioManager.isBluetoothScoOn();
        Log.d( SCS_TAG, "saveAudioState isSpeakerphoneOn " + mSavedSpeakerState );

        mSavedMode = mAudioManager.getMode();
        Log.d( SCS_TAG, "saveAudioState getMode " + mSavedMode );

        }

    /**
     * Writes speakerphone and SCO back unconditionally, but writes the mode back only when the
     * mode API is on, matching the condition under which doSetInCallAudio changed it.
     */
    private void restoreAudioState()
        {

        Log.d( SCS_TAG, "restoreAudioState" );

        // restore saved values

        mAudioManager.setSpeakerphoneOn( mSavedSpeakerState );
        Log.d( SCS_TAG, "restoreAudioState setSpeakerphoneOn " + mSavedSpeakerState );

        mAudioManager.setBluetoothScoOn( mSavedBluetoothState );
        Log.d( SCS_TAG, "restoreAudioState setBluetoothScoOn " + mSavedBluetoothState );

        if ( mUseAudioModeApi )
            {
            mAudioManager.setMode( mSavedMode );
            Log.d( SCS_TAG, "restoreAudioState setMode " + mSavedMode );
            }

        }

    /**
     * Switches the platform route and updates mCurrentlyActiveTransducer. Handset and speaker take
     * effect and are announced immediately; bluetooth depends on the bluetooth manager's result.
     * Clearing the pending flag first cancels any earlier bluetooth announcement still awaited.
     */
    private void activateTransducer( TransducerType newTransducerType, AudioOperationSource audioOperationSource )
        {

        Log.d( SCS_TAG, "activateTransducer: " + newTransducerType );

        BluetoothManager bluetoothManager =
                ScsCommander.getInstance().getBluetoothManager();

        mbAnnounceBluetoothWhenReady = false;

        switch ( newTransducerType )
            {

            case TRANSDUCER_BLUETOOTH:

                if ( mAudioManager.isSpeakerphoneOn() )
                    {
                    mAudioManager.setSpeakerphoneOn( false );
                    }

                // OK switches and announces now. Waiting-for-free-channel shows feedback and
                // defers, and pending defers without feedback. Not-available shows a failure
                // message, and it and any other result leave the active route as it was.
                ScsResult result = bluetoothManager.setBluetoothHeadsetOn();
                if ( result == ScsResult.SCS_OK )
                    {
                    mCurrentlyActiveTransducer = newTransducerType;

                    announceTransducerChanged( TransducerType.TRANSDUCER_BLUETOOTH ,audioOperationSource);
                    }
                else if ( result == ScsResult.SCS_WAITING_FOR_FREE_CHANNEL )
                    {
                    // Announced once BLUETOOTH_HEADSET_AUDIO_RENDERING_ACTIVE is received
                    UiUtils.showFeedback( R.string.bluetooth_used_by_mobile );
                    mbAnnounceBluetoothWhenReady = true;
                    mBluetoothSource = audioOperationSource;
                    }
                else if ( result == ScsResult.SCS_PENDING )
                    {
                    // Announced once BLUETOOTH_HEADSET_AUDIO_RENDERING_ACTIVE is received
                    mbAnnounceBluetoothWhenReady = true;
                    mBluetoothSource = audioOperationSource;
                    }
                else if ( result == ScsResult.SCS_NOT_AVAILABLE )
                    {
                    UiUtils.showFeedback( R.string.operation_failed );
                    }

                break;

            case TRANSDUCER_HANDSET:
                // Bluetooth is released only when it was the active route; the speaker is turned
                // off in every case.
                if ( mCurrentlyActiveTransducer != null )
                    {
                    if ( mCurrentlyActiveTransducer == TransducerType.TRANSDUCER_BLUETOOTH )
                        {
                        // was using bluetooth as transducer
                        bluetoothManager.setBluetoothHeadsetOff( false );
                        }
                    }

                // No matter what: set speaker off
                if ( mAudioManager.isSpeakerphoneOn() )
                    {
                    mAudioManager.setSpeakerphoneOn( false );
                    }

                mCurrentlyActiveTransducer = newTransducerType;

                announceTransducerChanged( TransducerType.TRANSDUCER_HANDSET ,audioOperationSource);

                break;

            case TRANSDUCER_SPEAKER:
                // When the active route is bluetooth, only setBluetoothHeadsetOff(true) is called
                // and setSpeakerphoneOn is skipped. From any other route the platform speakerphone
                // is switched on directly.
                if ( mCurrentlyActiveTransducer != null
                        && mCurrentlyActiveTransducer == TransducerType.TRANSDUCER_BLUETOOTH )
                    {
                    // was using bluetooth as transducer
                    bluetoothManager.setBluetoothHeadsetOff( true );
                    }
                else
                    {
                    mAudioManager.setSpeakerphoneOn( true );
                    }

                mCurrentlyActiveTransducer = newTransducerType;

                announceTransducerChanged( TransducerType.TRANSDUCER_SPEAKER,audioOperationSource );

                break;

            default:
                Log.e( SCS_TAG, "activateTransducer: unknown transducer " + newTransducerType );
                return;
            }
        }

    /**
     * The transducer goes into the intent as its enum constant name, such as "TRANSDUCER_SPEAKER",
     * and the source goes in as the enum itself under the "source" key.
     */
    private void announceTransducerChanged( TransducerType transducerType ,AudioOperationSource audioOperationSource)
        {
        Intent intent =
                new Intent( TRANSDUCER_CHANGED_INTENT );
        intent.putExtra( TRANSDUCER_NAME_EXTRA, transducerType.toString() );
        intent.putExtra( "source", audioOperationSource);

        mApp.sendBroadcast( intent );
        }

    //
    //  Proximity sensor methods
    //

    private void configureProximitySensor( TransducerType transducerType )
        {
        Log.d( SCS_TAG, "configureProximitySensor: " + transducerType );

        // After terminate the manager is null and nothing happens. Only the handset route enables
        // the sensor; bluetooth and speaker disable it.
        if ( mProximityManager != null )
            {
            synchronized ( this )
                {
                boolean bEnable;
                if ( transducerType == TransducerType.TRANSDUCER_BLUETOOTH
                        || transducerType == TransducerType.TRANSDUCER_SPEAKER )
                    {
                    bEnable = false;
                    }
                else
                    {
                    bEnable = true;
                    }

                // Prevent disable() of an already disabled proximity manager
                if ( bEnable != mProximityManager.isEnabled() )
                    {
                    if ( bEnable )
                        {
                        mProximityManager.enable();
                        }
                    else
                        {
                        mProximityManager.disable();
                        }
                    }
                }
            }
        }

    /**
     * Unlike configureProximitySensor, this calls disable without checking isEnabled first.
     */
    private void disableProximitySensor()
        {
        Log.d( SCS_TAG, "disableProximitySensor: " );

        if ( mProximityManager != null )
            {
            synchronized ( this )
                {
                mProximityManager.disable();
                }
            }
        }

    //
    // Query calls for VoIP interface (by type and states: incoming/oubound, early/established then hold etc).
    //

    private int getNumberOfEarlyOutgoingCalls()
        {
        Log.d( SCS_TAG, "getNumberOfEarlyOutgoingCalls" );
        // Any such call keeps in-call audio set in adjustAudioSettingsAndRingback, even when no
        // call is active yet.
        return mVoipMgr.getOutgoingEarlyCallCount();
        }

    private int getNumberOfRingingCalls()
        {
        Log.d( SCS_TAG, "getNumberOfRingingCalls" );
        int numOfRingingCalls = 0;

        for ( SipCallData callData : mVoipMgr.getOutgoingEarlyCalls() )
            {
            if ( callData.getCallState() == SipCallData.CallState.RINGING )
                {
                numOfRingingCalls++;
                }
            }

        return numOfRingingCalls;
        }

    /**
     * Only outgoing early calls are scanned, so incoming calls never trigger local ringback.
     * Example: two outgoing calls, both RINGING, one with early media, gives 1.
     */
    private int getNumberOfCallsRequiringLocalRingback()
        {
        Log.d( SCS_TAG, "getCallsRequiringLocalRingbackCount" );
        int numOfCallsRequiringLocalRingback = 0;
        for ( SipCallData callData : mVoipMgr.getOutgoingEarlyCalls() )
            {
            // A call needs local ring back if  it is ringing but has no early media
            if ( callData.getCallState() == SipCallData.CallState.RINGING && !callData.hasEarlyMedia() )
                {
                Log.d( SCS_TAG,
                        "getCallsRequiringLocalRingbackCount found alerting call no ealry media "
                                + callData.getHandle() );
                numOfCallsRequiringLocalRingback++;
                }

            }
        return numOfCallsRequiringLocalRingback;
        }

    /**
     * Only established calls in the ACTIVE state count; a call in any other state is skipped.
     * Example: two established calls, one ACTIVE and one in another state, gives 1.
     */
    private int getNumberOfActiveUnheldCalls()
        {
        Log.d( SCS_TAG, "getNumberOfActiveUnheldCalls" );

        int numOfActiveUnheldCalls = 0;

        for ( SipCallData callData : mVoipMgr.getEstablishedCallList() )
            {
            if ( callData.getCallState() == SipCallData.CallState.ACTIVE )
                {
                Log.d( SCS_TAG, "getNumberOfActiveUnheldCalls found active call "
                        + callData.getHandle() );
                numOfActiveUnheldCalls++;
                }
            }
        return numOfActiveUnheldCalls;
        }

    private void setStreamVolume( int audioStream, int index, int flags )
        {
        mAudioManager.setStreamVolume( audioStream, index, flags );
        }

    /**
     * Adjust the volume of a particular stream by one step in a direction.
     * 
     * @param audioStream
     *            The stream type to adjust.
     * @param direction
     *            The direction to adjust the volume.
     * @param flags
     *            One or more flags.
     */

    private void adjustStreamVolume( int audioStream, int direction, int flags )
        {
        Log.d( SCS_TAG, "adjustStreamVolume stream " + audioStream + " dir " + direction );

        mAudioManager.adjustStreamVolume( audioStream, direction, flags );
        }

    /**
     * Returns the SoundPool stream id to pass to stopCallEndTone, or 0 when the pool is gone or
     * play fails. The volume is the in-call stream's current level.
     */
    public int playCallEndTone()
        {
        Log.d( SCS_TAG, "playCallEndTone" );
        int returnId = 0;
        if ( mSoundPool == null )
            {
            Log.w( SCS_TAG, "playCallEndTone mSoundPool is null" );
            return returnId;
            }

        // get the playing stream type
        int streamType = getInCallStreamType();
        float volume = mAudioManager.getStreamVolume( streamType );

        // The sound is looked up under END_CALL_SOUND_ID, the key initSoundPool stores it
        // under. SoundPool loads asynchronously, so a play requested before the load
        // completes returns 0. Loop 0 plays once and rate 1 plays at normal speed.
        returnId = mSoundPool.play( mSoundIdMap.get( END_CALL_SOUND_ID ), volume, volume, 0,
                0, 1 );

        return returnId;
        }

    /**
     * Pauses and then stops the stream. It returns false for id 0, which playCallEndTone returns
     * when nothing played, and after terminate has released the pool.
     */
    public boolean stopCallEndTone( int endTonePlaybackId )
        {
        Log.d( SCS_TAG, "stopCallEndTone " + endTonePlaybackId );
        boolean stopped = false;
        if ( endTonePlaybackId != END_CALL_SOUND_ID && mSoundPool != null )
            {
            mSoundPool.pause( endTonePlaybackId );
            mSoundPool.stop( endTonePlaybackId );
            stopped = true;
            }
        else
            {
            Log.w( SCS_TAG, "stopCallEndTone id: " + endTonePlaybackId );
            }

        return stopped;
        }

    }
