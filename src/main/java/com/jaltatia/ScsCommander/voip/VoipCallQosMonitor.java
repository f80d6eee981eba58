/*
 * Collects per-call voice quality data into pipe-separated text reports and logs them on the
 * server through the ScsAgent binder. VoIP manager broadcasts (call established, ended, info
 * updated) and InsomniousTimer expiries all enter through onReceiveBroadcastIntent. Each tracked
 * call has a CallQoSData in mCallDetails whose buffer gathers key:value fields. While at least one
 * call is tracked, a 5000 ms timer polls audio details and appends only what changed, and a buffer
 * over 2048 chars is sent. At call end the final fields are added and sent; a report that cannot
 * be sent waits in mFailedTransmissions until onAppOperational retries it. initialize() must run
 * before any event, since it creates the timer and fetches mVoipMgr; terminate() undoes that
 * setup.
 */
package com.jaltatia.ScsCommander.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResultListener;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import com.jaltatia.ScsCommander.voip.data.SipCallData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.renratro.commons.paucparser.messages.complextypes.LogLevel;

/**
 * Monitors QoS related data of VoIP calls. It listens to call events and polls the audio details of active calls.
 * The collected data (codec, addresses, RX/TX counters, jitter, loss and round trip time, plus call details)
 * is logged on the server through the ScsAgent.
 */
public class VoipCallQosMonitor implements CommanderMgrComponentIf {

	/***********************
	 * Constants
	 *********************/
	private static ScsLog Log = new ScsLog( VoipCallQosMonitor.class );
	
	/**
	 * Action of the QoS monitor timer intent
	 */
	private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.voip.VoipCallQosMonitor.TIMER_INTENT";
	
	/***********************
	 * State
	 *********************/

	/**
	 * Once an ongoing call's buffer exceeds this limit, the report is sent to the server.
	 */
	private static final int BUFFER_SIZE_LIMIT = 2048;
	
	/**
	 * How often call quality data is collected
	 */
	private static final long CALL_QOS_MONITOR_TIMEOUT = 5000;
	
	/**
	 * Whether initialize() has run without a following terminate()
	 */
	private boolean mInitialized;
	
	/**
	 * The application
	 */
	private ScsCommander mApp;		

	/**
	 * Fetched in initialize() and null before it; the call-info, timer and new-call handlers all
	 * dereference it.
	 */
	private VoipManager mVoipMgr;

    /***********************
     * Monitor
     *********************/

    private ScsResultListener mResultListener = new ScsResultListener( toString() ) {
        
        /*
         * No need to do anything; VoipCallQosMonitor doesn't care about these notifications, it will continue monitoring call QoS. 
         */
    	
    };
    
    /**
     * We detect events related to VoIP module
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts and timer expiries share one dispatcher, so all call state changes go
			// through the same path.
			onReceiveBroadcastIntent(intent);			
		}
    };
    
	/**************************
	 * Timer
	 *************************/
    
    private InsomniousTimer mTimer;
    
	/**
	 * Receives the expiry of the QoS monitor timer
	 */
	private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser() {

		@Override
		public void onTimerExpired(Intent intent) {
			// The timer intent built in armTimer carries TIMER_INTENT, so the dispatcher routes
			// this to onTimerExpiry.
			onReceiveBroadcastIntent(intent);
		}
	};
	
    /**
     * QoS data of the active calls, keyed by call id. Cleared on terminate
     */
    private HashMap<String,CallQoSData> mCallDetails = new HashMap<String,CallQoSData>();
    
    /**
     * Reports that could not be sent, resent once the application is operational.
     */
    private HashMap<String,StringBuffer> mFailedTransmissions = new HashMap<String,StringBuffer>();

    /**
     * Passed to every logOnServer call and post-incremented, so each request gets the next handle
     * in sequence.
     */
    private int mHandle = 0x2C46;
    
	/****************************************************************
	 * 
	 * Helper structure to hold call information wrt detailed QoS monitoring
	 *
	 ***************************************************************/
	
	/**
	 * This data structure saves the call QoS data for out-going transmission. It collects data about a call and 
	 * 	it understands change of information over time.
	 */
	class CallQoSData {
		/**
		 * Call details
		 */
		private String mCallId;
		/**
		 * Far-end URI and display name; handleCallInfoUpdateEvent overwrites both when the call
		 * details change.
		 */
		private String mFarEnd;
		private String mFarEndName;
		/**
		 * Both times are seconds since the epoch, from milliseconds divided by 1000 with
		 * truncation.
		 */
		private long mAnswerTimeSec;
		private long mStartTimeSec;
		
		/**
		 * Report buffer pending transmission
		 */
		private StringBuffer mBuf;
		/**
		 * Incremented by sendCallQosReport on each successful send.
		 */
		private int mBuffersSent;
		
		/**
		 * Baseline for change detection; it starts as a default instance, so the first poll is
		 * compared against default values.
		 */
		private VoipAudioDetails mLastAudioData = new VoipAudioDetails();
		
		/**
		 * The start time comes before the answer time in the parameter order. The buffer starts
		 * empty, so the first updateBuffer writes the call header.
		 */
		CallQoSData( String callid, String farEnd, String farEndName, long startTimeSec, long answerTimeSec ) {
			mCallId = callid;
			mFarEnd = farEnd;
			mFarEndName = farEndName;
			mAnswerTimeSec = answerTimeSec;
			mStartTimeSec = startTimeSec;			
			mBuf = new StringBuffer();
			mBuffersSent = 0;
		}
	}
	
	/***********************
	 * Constructor
	 *********************/
	
	public VoipCallQosMonitor( ScsCommander app ) {
		// Only stores the application; the receiver, timer and VoIP manager are set up in
		// initialize().
		mApp = app;
	}
	
	/***********************
	 * Lifecycle
	 ***********************/

	protected void onReceiveBroadcastIntent(Intent intent) {
		Log.d( "ScsCommander", "onReceiveBroadcastIntent intent: " + intent );

		// Actions are matched by exact string; any other action is ignored.
		if ( intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.NEW_ESTABLISHED_CALL_INTENT") ) {
			onNewEstablishedCall(intent);
		} else
		if ( intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT") ) {
			onCallEnded(intent);
		} else
		if ( intent.getAction().equals(TIMER_INTENT) ) {
			onTimerExpiry();
		} else
		if ( intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_INFO_UPDATED_INTENT" ) ) {
			// Only the call handle extra is used; the fresh details are read back from the VoIP
			// manager.
			handleCallInfoUpdateEvent(intent.getStringExtra( "sip_call_handle" ) );
		} 
	}

	private void handleCallInfoUpdateEvent(String callId) {
		Log.d( "ScsCommander", "handleCallInfoUpdateEvent " + callId );
		// Updates only when both the SIP call and a tracked entry exist; an untracked or vanished
		// call is just logged.
		SipCallData callData =  mVoipMgr.getSipCallData( callId );
		CallQoSData callQosData = mCallDetails.get( callId );
		if ( callData != null && callQosData != null ) {
			callQosData.mFarEndName = callData.getFarEndDisplayName();
			callQosData.mFarEnd = callData.getFarEndUri();
			// Millisecond times are truncated to seconds, e.g. 12345 ms becomes 12.
			callQosData.mAnswerTimeSec = callData.getCallAnswerTimeMillisec() / 1000 ;
			callQosData.mStartTimeSec = callData.getCallStartTimeMillisec() / 1000;
			// A time marker and then a full header block are appended, so the report shows the new
			// details mid-call.
			updateCurrentTime( callQosData );
			updateBufferCallData( callQosData );
		} else {
			Log.d( "ScsCommander", "handleCallInfoUpdateEvent call not found: " + callId );
		}						
	}

	/**
	 * Triggers packet collection and reporting.
	 */
	private void onTimerExpiry() {
		Log.d( "ScsCommander", "onTimerExpiry" );
		// Re-arm the timer for the next collection
		armTimer( CALL_QOS_MONITOR_TIMEOUT );
		
		// A send inside updateBuffer only replaces the entry's buffer and never changes the map,
		// so iterating the values is unaffected.
		for ( CallQoSData callQosData : mCallDetails.values() ) {
			VoipAudioDetails audioDetails = mVoipMgr.getAudioDetails( callQosData.mCallId );
			updateBuffer( callQosData, audioDetails, true );
		}
	}

	/**
	 * Appends the seconds elapsed since the call start
	 * @param callQosData
	 */
	private void updateCurrentTime(CallQoSData callQosData) {
        long currentTimeSec = System.currentTimeMillis() / 1000;
		// The marker opens each batch of fields with the elapsed seconds, e.g. start 940 and now
		// 1000 give "|D:60|".
		callQosData.mBuf.append( "|D:" ).append( currentTimeSec - callQosData.mStartTimeSec ).append( "|" );		
	}

	/**
	 * Insert the platform and call details at the start of a report
	 * @param callQosData
	 */
	private void updateBufferCallData(CallQoSData callQosData) {
		// The header holds the Android release, device model and whether the active network is
		// WiFi, followed by the call id, far end, name, start and answer seconds.
		callQosData.mBuf.append( "PA:" ).append( Build.VERSION.RELEASE ).append( "|" );
		callQosData.mBuf.append( "PM:" ).append( Build.MODEL ).append( "|" );
		callQosData.mBuf.append( "WI:" ).append( mApp.isActiveNetworkWiFi() ).append( "|" );
		callQosData.mBuf.append( "Cid:" ).append( callQosData.mCallId ).append( "|" );
		callQosData.mBuf.append( "FE:" ).append( callQosData.mFarEnd ).append( "|" );
		callQosData.mBuf.append( "FN:" ).append( callQosData.mFarEndName ).append( "|" );
		callQosData.mBuf.append( "ST:" ).append( callQosData.mStartTimeSec ).append( "|" );
		callQosData.mBuf.append( "AT:" ).append( callQosData.mAnswerTimeSec ).append( "|" );	
	}

	/**
	 * Update buffer with the changes of the audio details since the last update
	 * @param callData
	 * @param audioData current audio details, may be null
	 * @param isOngoing if we should trigger report if buffer size exceeded
	 */
	private void updateBuffer( CallQoSData callData, VoipAudioDetails audioData, boolean isOngoing ) {
		Log.d( "ScsCommander", "updateBuffer " + isOngoing );
		/**
		 * An empty buffer starts a new report, which begins with the call details
		 */
		boolean isNewCall = callData.mBuf.length() == 0;	

		/**
		 * Mark the elapsed call time in the buffer
		 */
		updateCurrentTime( callData );
		
		// isNewCall was taken before the time marker, since that append makes the buffer
		// non-empty. The header is therefore written into every fresh report, including after a
		// send resets the buffer.
		if ( isNewCall ) {
			updateBufferCallData( callData );
		}
		
		// With null audio data only the marker (and header) are written, and the baseline is kept
		// for the next poll.
		if ( audioData != null ) {
			VoipAudioDetails lastAudio = callData.mLastAudioData;
			// Codec and packetization are written together whenever either one changes.
			if ( lastAudio.getCodec().equals( audioData.getCodec() ) == false || lastAudio.getPacketizationMs() != audioData.getPacketizationMs() ) {
				callData.mBuf.append( "CP:" ).append( audioData.getCodec() ).append( "/" ).append( audioData.getPacketizationMs() ).append( "|" );
			}
			
			// The RFC 2833 payload type is written only when it differs from the baseline.
			if ( lastAudio.getRFC2833PayloadType() != audioData.getRFC2833PayloadType()  ) {
				callData.mBuf.append( "RF:" ).append( audioData.getRFC2833PayloadType() ).append( "|" );				
			}
			
			boolean isFlowChanged = false;
			// A changed remote address or port counts as a new media flow.
			if ( lastAudio.getRemoteIPAddress().equals( audioData.getRemoteIPAddress() ) == false || lastAudio.getRemotePort() != audioData.getRemotePort() ) {
				callData.mBuf.append( "RA:" ).append( audioData.getRemoteIPAddress() ).append( "/" ).append( audioData.getRemotePort() ).append( "|" );
				isFlowChanged = true;
			} 
			
			// A local address or port change also marks a new flow.
			if ( lastAudio.getLocalIPAddress().equals( audioData.getLocalIPAddress()  ) == false || lastAudio.getLocalPort() != audioData.getLocalPort() ) {
				callData.mBuf.append( "LA:" ).append( audioData.getLocalIPAddress() ).append( "/" ).append( audioData.getLocalPort() ).append( "|" );
				isFlowChanged = true;
			}
			
			// A changed media flow reports the full values, otherwise only the changes are reported
			if ( isFlowChanged ) {
				// On a new flow the absolute counters are written under F-suffixed keys instead of
				// differences, giving the server a fresh base for later deltas.
				int bytesRx = audioData.getBytesReceived();
				int packetsRx = audioData.getPacketsReceived();
				callData.mBuf.append( "RXF:" ).append( bytesRx ).append( "/" ).append( packetsRx ).append( "|" );
							
				int bytesTx = audioData.getBytesTransmitted();
				int packetsTx = audioData.getPacketsTransmitted();
				callData.mBuf.append( "TXF:" ).append( bytesTx ).append( "/" ).append( packetsTx ).append( "|" );
			
				int avgJitterLocal = audioData.getAverageJitterLocalMs();
				int avgJitterRemote = audioData.getAverageJitterRemoteMs();
				callData.mBuf.append( "JTF:" ).append( avgJitterLocal ).append( "/" ).append( avgJitterRemote ).append( "|" );
			
	            int fractionLossLocal = audioData.getFractionLostLocal();
	            int fractionLossRemote = audioData.getFractionLostRemote();
				callData.mBuf.append( "LSF:" ).append( fractionLossLocal ).append( "/" ).append( fractionLossRemote ).append( "|" );
			
				int roundTripTime = audioData.getRoundTripTimeMs();
				callData.mBuf.append( "RTTF:" ).append( roundTripTime ).append( "|" );
						
			} else {
				// These are deltas against the baseline, e.g. 1000 bytes/10 packets before and
				// 1600/15 now give "RX:600/5|". They are written only if either counter moved.
				if ( lastAudio.getBytesReceived() != audioData.getBytesReceived() || lastAudio.getPacketsReceived() != audioData.getPacketsReceived() ) {
					int bytesRx = audioData.getBytesReceived() - lastAudio.getBytesReceived();
					int packetsRx = audioData.getPacketsReceived() - lastAudio.getPacketsReceived();
					callData.mBuf.append( "RX:" ).append( bytesRx ).append( "/" ).append( packetsRx ).append( "|" );
				}
				
				// Transmit counters follow the same delta rule as receive.
				if ( lastAudio.getBytesTransmitted() != audioData.getBytesTransmitted() || lastAudio.getPacketsTransmitted() != audioData.getPacketsTransmitted() ) {
					int bytesTx = audioData.getBytesTransmitted() - lastAudio.getBytesTransmitted();
					int packetsTx = audioData.getPacketsTransmitted() - lastAudio.getPacketsTransmitted();
					callData.mBuf.append( "TX:" ).append( bytesTx ).append( "/" ).append( packetsTx ).append( "|" );
				}
				
				// Jitter is written as the current averages, not differences; the local variables
				// only reuse the RX names.
				if ( lastAudio.getAverageJitterLocalMs() != audioData.getAverageJitterLocalMs() || lastAudio.getAverageJitterRemoteMs() != audioData.getAverageJitterRemoteMs() ) {
					int bytesRx = audioData.getAverageJitterLocalMs();
					int packetsRx = audioData.getAverageJitterRemoteMs();
					callData.mBuf.append( "JT:" ).append( bytesRx ).append( "/" ).append( packetsRx ).append( "|" );
				}
				
				// Loss fractions are written as the current local and remote values whenever
				// either one changes.
				if ( lastAudio.getFractionLostLocal() != audioData.getFractionLostLocal() || lastAudio.getFractionLostRemote() != audioData.getFractionLostRemote() ) {
		            int fractionLossLocal = audioData.getFractionLostLocal();
		            int fractionLossRemote = audioData.getFractionLostRemote();
					callData.mBuf.append( "LS:" ).append( fractionLossLocal ).append( "/" ).append( fractionLossRemote ).append( "|" );
				}
				
				// Round trip time is written as the current value when it changes.
				if ( lastAudio.getRoundTripTimeMs() != audioData.getRoundTripTimeMs() ) {
					int roundTripTime = audioData.getRoundTripTimeMs();
					callData.mBuf.append( "RTT:" ).append( roundTripTime ).append( "|" );
				}
			}
			
			// The baseline moves only when audio data was present, so the next comparison starts
			// from this poll.
			callData.mLastAudioData = audioData;
		}

		// Only ongoing calls are sent here, e.g. once the buffer reaches 2100 chars. At call end
		// isOngoing is false and handleCallEndedData sends the rest with the final fields.
		if ( isOngoing && callData.mBuf.length() > BUFFER_SIZE_LIMIT ) {
			sendCallQosReport( callData );
		}
	}	
	
	/**
	 * Sends call quality report for a certain call. No send if connection broken.
	 * @param callData
	 * @return true if data sent to ScsAgent
	 */
	private boolean sendCallQosReport( CallQoSData callData ) {
		Log.d( "ScsCommander", "sendCallQosReport call: " + callData.mCallId );
		boolean isOk = false;
		
		ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent();
		// Without a bound, operational agent this returns false and leaves the buffer intact, so
		// data keeps accumulating.
		if ( scsAgent != null && scsAgent.isOperational() ) {
			ArrayList<String> arrList = new ArrayList<String>();
			// The whole buffer goes to the server log as one entry at info level.
			arrList.add( callData.mBuf.toString() );
			com.jaltatia.ScsCommander.services.ScsAgent.ScsResult rc = scsAgent.logOnServer(arrList, LogLevel.LogLevelEnum.info,mResultListener, mHandle++ );
			if ( rc != com.jaltatia.ScsCommander.services.ScsAgent.ScsResult.SCS_OK ) {
				Log.w( "ScsCommander", "sendCallQosReport failed call: " + callData.mCallId + " rc: " + rc.name() );
			} else {
				isOk = true;
				callData.mBuffersSent++;
				// After a successful send the buffer is empty, so the next updateBuffer starts a
				// new report with the header.
				callData.mBuf = new StringBuffer();
			}
		}
	
		return isOk;
	}	
	
	private void onNewEstablishedCall( Intent intent ) {
		String callId = intent.getStringExtra( "sip_call_handle" );
		String farEnd = intent.getStringExtra( "sip_far_end_duration" );
		String farEndName = intent.getStringExtra( "sip_far_end_display_name" );
		// A missing time extra defaults to -1, and integer division gives -1 / 1000 = 0.
		long answerTimeSec = intent.getLongExtra( "sip_call_duration", -1 ) / 1000;
		long startTimeSec = intent.getLongExtra( "sip_call_start_time", -1 ) / 1000;
		Log.d( "ScsCommander", "onNewEstablishedCall call: " + callId + " farEnd " + farEnd + " farEndName: " + farEndName );
		
		/**
		 * Ignore calls that are already monitored
		 */
		if ( mCallDetails.containsKey( callId ) ) {
			// A repeated established event for a tracked call is ignored, keeping its existing
			// data and baseline.
			Log.w( "ScsCommander", "onNewEstablishedCall call already call: " + callId );
			return;
		}

		CallQoSData callQosData = new CallQoSData( callId, farEnd, farEndName, startTimeSec, answerTimeSec );
		mCallDetails.put( callId, callQosData );
		
		// The first tracked call starts the timer, and later calls share it.
		if ( mCallDetails.size() == 1 ) {
			startQoSMonitor();
		} 
		
		// An immediate poll opens the report with the header and the first audio snapshot at
		// establishment.
		VoipAudioDetails audioDetails = mVoipMgr.getAudioDetails( callQosData.mCallId );
		updateBuffer( callQosData, audioDetails, true );
	}
	
	private void startQoSMonitor() {
		Log.d( "ScsCommander", "startQoSMonitor" );
		// The timer is re-armed on each expiry, so this starts a repeating cycle that
		// stopQoSMonitor ends.
		armTimer( CALL_QOS_MONITOR_TIMEOUT );
	}

	private void  stopQoSMonitor() {
		Log.d( "ScsCommander", "stopQoSMonitor" );		
		disarmTimer();		
	}
	
	private void onCallEnded( Intent intent ) {
		Log.d( "ScsCommander", "onCallEnded" );
		String callId = intent.getStringExtra( "sip_call_handle" );
		String farEnd = intent.getStringExtra( "sip_far_end_duration" );
		String farEndName = intent.getStringExtra( "sip_far_end_display_name" );
		long answerTimeSec = intent.getLongExtra( "sip_call_duration", -1 ) / 1000;
		long startTimeSec = intent.getLongExtra( "sip_call_start_time", -1 ) / 1000;
		// The error enum is serialized in the intent and is used for the CT and FT fields.
		VoipCallError.VoipCallErrorEnum callError = (VoipCallError.VoipCallErrorEnum) intent.getSerializableExtra( "sip_call_error" );
		long currentTimeSec = System.currentTimeMillis() / 1000;
		// Without a non-negative duration extra, the answer time is set to now in seconds.
		if ( intent.getLongExtra( "sip_call_duration", -1 ) < 0 ) {
			answerTimeSec = currentTimeSec;
		}
		// Duration runs from the start-time extra to now, e.g. start 940 and now 1000 give 60.
		long callDurationSec = currentTimeSec - startTimeSec;
		
		// The final audio snapshot comes from the intent rather than from polling the VoIP
		// manager.
		VoipAudioDetails audioDetails = (VoipAudioDetails) intent.getParcelableExtra( "sip_call_audio_details" );
		
		Log.d( "ScsCommander", "onCallEnded with " + farEnd + " duration sec: " + callDurationSec  );
		if ( audioDetails != null ) {
			Log.d( "ScsCommander", "onCallEnded audio " + audioDetails.toPrintableString() );
		}
		
		CallQoSData callQosData = mCallDetails.remove(callId);
        // The timer stops only when a tracked call's removal leaves the map empty; an untracked
        // call never touches it.
        if ( mCallDetails.size() == 0 && callQosData != null ) {
        	stopQoSMonitor();
		}

		/**
		 * The call was not monitored, still report it
		 */
		if ( callQosData == null ) {
			// An untracked call gets an entry built from the intent extras; its empty buffer makes
			// updateBuffer write the header.
			callQosData = new CallQoSData( callId, farEnd, farEndName, startTimeSec, answerTimeSec );
		}
		// isOngoing is false so no size-triggered send happens here; the report is sent once,
		// complete, below.
		updateBuffer( callQosData, audioDetails, false );
		handleCallEndedData( callQosData, callError, callDurationSec );
	}

	private void handleCallEndedData( CallQoSData callQosData, VoipCallError.VoipCallErrorEnum callError, long durationSec) {
		Log.d( "ScsCommander", "onCallEnded " + callQosData.mCallId );
		// The call duration in seconds and the error name close the report.
		callQosData.mBuf.append( "CD:" ).append( durationSec).append( "|" );
		callQosData.mBuf.append( "CT:" ).append( callError.name()).append( "|" );
		boolean isOk = sendCallQosReport( callQosData );
		if ( isOk == false ) {
			Log.d( "ScsCommander", "onCallEnded failed to send report callId: " + callQosData.mCallId  );
			// An unsent report gets an FT marker and is stored by call id, so a later failure for
			// the same id replaces it. The entry's buffer is then reset so the stored one is no
			// longer attached to it.
			callQosData.mBuf.append( "FT" ).append( callError.name()).append( "|" );
			mFailedTransmissions.put( callQosData.mCallId, callQosData.mBuf );
			callQosData.mBuf = new StringBuffer();
		}
	}	
		
	/**
	 * Synchronized and guarded, so start and restart can both call it and only the first does the
	 * setup.
	 */
	private synchronized void initialize() {
		Log.d( "ScsCommander", "initialize " + mInitialized );
		if ( mInitialized ) {
			return;
		}
		mInitialized = true;
		
		// The timer must exist before armTimer or disarmTimer is called.
		mTimer = new InsomniousTimer( mUser );
		
    	IntentFilter filter = new IntentFilter();
    	filter.addAction( "com.jaltatia.ScsCommander.voip.VoipManager.NEW_ESTABLISHED_CALL_INTENT" );
    	filter.addAction( "com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT" );
    	filter.addAction( "com.jaltatia.ScsCommander.voip.VoipManager.CALL_INFO_UPDATED_INTENT" );
    			
    	// The timer action is not in the filter; expiries arrive through mUser instead.
    	mApp.getApplicationContext().registerReceiver( mReceiver, filter);
    	mResultListener.start( mApp );
    	
    	// The VoIP manager is fetched last, after the receiver is registered.
    	mVoipMgr = mApp.getVoipManager();
	}
	
	
	/**
	 * Stops the timer and drops all tracked calls and unsent reports before unregistering the
	 * receiver.
	 */
	synchronized void terminate() {
		Log.d( "ScsCommander", "terminate " + mInitialized );
		if ( mInitialized == false ) {
			return;
		}
		mInitialized = false;
		
        stopQoSMonitor();
        mCallDetails.clear();
        mFailedTransmissions.clear();
        
        mApp.getApplicationContext().unregisterReceiver( mReceiver );
        
    	/**
    	 * Remove the listener saved in the app
    	 */
        mResultListener.stop( mApp );
		
	}
	
	/****************************************************************
	 * 
	 * Timer methods
	 * 
	 ***************************************************************/

	/**
	 * Arms the QoS monitor timer
	 * @param intervalInMillis delay until the timer expires
	 */
	public void armTimer( long intervalInMillis ) {
		Log.d( "ScsCommander", "armTimer in ms: " + intervalInMillis );
		Intent intent = new Intent( TIMER_INTENT );
		// Each arm builds a new intent with TIMER_INTENT so the expiry is dispatched to
		// onTimerExpiry.
		mTimer.armTimer( intervalInMillis, intent );		
	}

	public void disarmTimer() {
		Log.d( "ScsCommander", "disarmTimer" );
		// Cancels the pending expiry; it is used when the last call ends and on terminate.
		mTimer.disarmTimer();
	}

	/****************************************************************
	 * 
	 * Component methods
	 * 
	 ***************************************************************/

    @Override
	public String getComponentName() {
    	// The component is identified by its simple class name.
    	return VoipCallQosMonitor.class.getSimpleName();
	}    

    @Override
	public void onApplicationStarted( ScsCommander app ) {
		// Start and restart both initialize, and the guard in initialize() makes the second call
		// harmless.
		initialize();
	}    
	
	@Override
	public void onApplicationRestarted(ScsCommander app ) {
		initialize();
	}     
	
	@Override
	public void onNetworkConnected(ScsCommander app ) {
	}

	@Override
	public void onNetworkDisconnected(ScsCommander app ) {
	}

    @Override
	public boolean onApplicationSettingsChanged( ScsCommander app ) {
		return false;
	}
    
	@Override	
	public void onAppOperational(ScsCommander app, ServerInformation serverInfo ) {
		Log.d( "ScsCommander", "onAppOperational" );
		/**
		 * Resend the reports that failed earlier
		 */
		ScsAgentService.LocalBinder scsAgent = mApp.getScsAgent(); 
		// Without a bound, operational agent the failed reports stay queued for the next call.
		if ( scsAgent == null || scsAgent.isOperational() == false ) {
			return;
		}
		
		// Each stored report is sent as its own single-entry list, with arrList reused after
		// clearing.
		Iterator<Map.Entry<String, StringBuffer>> iter = mFailedTransmissions.entrySet().iterator();

		ArrayList<String> arrList = new ArrayList<String>();
		while( iter.hasNext() ) {
			Map.Entry<String, StringBuffer> entry = iter.next();

			Log.d( "ScsCommander", "onTimerExpiry send failed report callId: " + entry.getKey() );
			arrList.clear();
			arrList.add(entry.getValue().toString());
			com.jaltatia.ScsCommander.services.ScsAgent.ScsResult rc = scsAgent.logOnServer(arrList, LogLevel.LogLevelEnum.info, mResultListener, mHandle++);
			if ( rc != com.jaltatia.ScsCommander.services.ScsAgent.ScsResult.SCS_OK ) {
				/**
				 * We accept that we lose these reports
				 */
				Log.w( "ScsCommander", "onTimerExpiry failed to send report callId: " + entry.getKey() );
			}
			// The entry is removed whether or not the send succeeded, so each stored report gets
			// exactly one retry.
			iter.remove();
		}		
	}

	@Override
	public void onApplicationReconnect(ScsCommander app, ScsAgentService.LocalBinder serverInfo ) {

	}

	@Override
	public void onApplicationShutdown(ScsCommander app, ScsCommander.AppShutdownOrigin origin ) { 
		// Shutdown releases everything initialize() set up.
		terminate();
	}

    @Override
	public void onMediaMounted( ScsCommander app ) {
	} 
	
    @Override
	public void onMediaUnMounted( ScsCommander app ) {
	}

    @Override
	public void onXmppConnected( ScsCommander app, XmppConnection connection, boolean isReconnect ) {
	}
    
    @Override
	public void onScsAgentServiceBound( ScsCommander app, ScsAgentService.LocalBinder scsAgent ) {
	}
    
    @Override
	public void onScsAgentServiceUnbound( ScsCommander app ) {
	}

	@Override
	public void onXmppDisconnected( ScsCommander app ) { 
	}

	@Override
	public void onUserImInfoObtained(ScsCommander app, ScsUserImInfo imInfo ) {
	} 	
}
