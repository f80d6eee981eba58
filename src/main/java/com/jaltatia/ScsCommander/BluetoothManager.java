package com.jaltatia.ScsCommander;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.voip.VoipManager;

/**
 * This class governs the use of Bluetooth by Cmd.
 */
public class BluetoothManager implements CommanderMgrComponentIf {

	/* ====================  Class - not instance - stuff here	  ======================= */
    private static ScsLog Log = new ScsLog(BluetoothManager.class);

	/* ====================  Instance stuff here ==================== */

	/** broadcast when bluetooth headset audio rendering starts */
	public static final String BLUETOOTH_HEADSET_AUDIO_RENDERING_ACTIVE =
		"com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_AUDIO_RENDERING_ACTIVE";

	/** broadcast when bluetooth headset audio rendering stops */
	public static final String BLUETOOTH_HEADSET_AUDIO_RENDERING_STOPPED =
		"com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_AUDIO_RENDERING_STOPPED";

	/** broadcast when bluetooth headset added.  Note: does not say anything about audio routing */
	public static final String BLUETOOTH_HEADSET_CONNECTED =
		"com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_CONNECTED";

	/** broadcast when bluetooth headset removed.  Note: does not say anything about audio routing */
	public static final String BLUETOOTH_HEADSET_NOT_CONNECTED =
		"com.jaltatia.ScsCommander.BluetoothManager.BLUETOOTH_HEADSET_DISCONNECTED";


    private ScsCommander mApp;
    private AudioManager mAudioManager;

    /** true if the application is using bluetooth.  This is different from isBluetoothHeadsetOn. */
    private boolean mbApplicationRequestedBluetoothState;

    /** sent in when BT is turned off - turn speakers on when BT completely off */
    private boolean mbTurnOnSpeakerOnBluetoothAudioStopped;

    private ScoConnectionState mBluetoothScoConnectionState;

    /** in instances where we have just requested a BT connection, but the android phone is on
     * a cellular call, the BT connection is not requested until the cell call is finished.
     * Track the cell call state so we can connect BT when it is finished. */
    private int mTelephonyCallState;

    /** true iff a headset is connected to this android device */
    private boolean mbIsBluetoothHeadsetConnected;

    /** true when this class is provisioned */
    private boolean mbInitialized;


    /**
     * Transitions: NOT_CONNECTIED goes to CONNECTION_REQUESTED or
     * CONNECTION_PENDING_CELL_DISCONNECT on request. The pending state becomes
     * CONNECTION_REQUESTED when the cell call goes idle. A SCO update moves the state to CONNECTED
     * or back to NOT_CONNECTED.
     */
    public enum ScoConnectionState {
    	/** intermediate state - waiting for the SCO connection to complete */
    	CONNECTION_REQUESTED,

    	CONNECTED,
    	NOT_CONNECTIED,

    	/** intermediate state - waiting for cellular call to complete and to then connect BT */
    	CONNECTION_PENDING_CELL_DISCONNECT,
    };


	public BluetoothManager (ScsCommander scsCommander) {
		mApp = scsCommander;
	}


	/**
	 * This reflects the AudioManager routing, not the app's request flag.
	 */
	public boolean isBluetoothHeadsetOn () {
		return mAudioManager.isBluetoothScoOn();
	}

	/**
	 * @return true if the user has his/her phone paired with a bluetooth headset capable of
	 * transmitting audio between the phone and the headset.  Note: this is not the same as the
	 * headset being "on" (i.e., audio being sent to/from the headset).
	 */
	public boolean isBluetoothHeadsetConnected () {

		// The result stays false when any check fails or an exception is thrown.
		boolean result = false;

		try {

			final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

			if (btAdapter == null) {
				Log.i("ScsCommander", "isBluetoothHeadsetConnected: device does not support bluetooth");
			}
			else if (! btAdapter.isEnabled()) {
				Log.i("ScsCommander", "isBluetoothHeadsetConnected: bluetooth not enabled by user");
			}
			else if (! mAudioManager.isBluetoothScoAvailableOffCall()) {
				Log.i("ScsCommander", "isBluetoothHeadsetConnected: "
					+ "device only supports bluetooth audio for cell calls");
			}
			else {

				/*
				 * Query the headset profile connection state; platforms without
				 * getProfileConnectionState() are treated as having no headset.
				 */
				try {

					int profileState;

					profileState = btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

					if (profileState == BluetoothProfile.STATE_CONNECTED) {
						result = true;
						Log.d("ScsCommander", "isBluetoothHeadsetConnected: found connected headset!");
					}
					else {
						result = false;
						Log.d("ScsCommander", "isBluetoothHeadsetConnected: no headset connected)");
					}

				}  catch (Throwable tIgnore) {
					Log.d("ScsCommander", "isBluetoothHeadsetConnected: getProfileConnectionState not supported - older, unsupported SDK: "
						+ tIgnore.getMessage());
					result = false;
				}

			} // end-else

		}
		catch (Exception e) {
			Log.e("ScsCommander", "isBluetoothHeadsetConnected: " + e, e);
		}

		return result;
	}

	/**
	 * call to enable the ear bud connection (if not already enabled).
	 * The return codes are: success, not available, pending, waiting for free channel.
	 * The request for bluetooth might not immediately occur.  If a cell call is active, the
	 * bluetooth connection is requested once the cell call has ended.
	 */
	public ScsResult setBluetoothHeadsetOn () {

		ScsResult answer;

	    Log.d("ScsCommander", "setBluetoothHeadsetOn: old state: "
	    	+ mbApplicationRequestedBluetoothState
	    	+ "; state=" + mBluetoothScoConnectionState);

		answer = ScsResult.SCS_OK;

	    // The request is idempotent: while the flag is set, repeated calls return SCS_OK and touch
	    // nothing. The flag is cleared again when no headset is connected (SCS_NOT_AVAILABLE), so a
	    // later request is processed; otherwise it stays set until setBluetoothHeadsetOff clears it.
	    if (! mbApplicationRequestedBluetoothState) {
	    	mbApplicationRequestedBluetoothState = true;
		    // This cancels a speaker-on left by an earlier setBluetoothHeadsetOff(true). Without
		    // it, a later SCO disconnect would switch the speakerphone on while the app wants the
		    // headset.
		    mbTurnOnSpeakerOnBluetoothAudioStopped = false;

			if (! mbIsBluetoothHeadsetConnected) {
				mbApplicationRequestedBluetoothState = false;
				answer = ScsResult.SCS_NOT_AVAILABLE;
			}
			else if (mBluetoothScoConnectionState == ScoConnectionState.CONNECTED) {
				// already connected - route audio to it
				Log.d("ScsCommander",
					"setBluetoothHeadsetOn: BT already connected -> route audio to it");
				answer = ScsResult.SCS_OK;
				// The speakerphone is turned off before SCO is routed, so audio goes to the
				// headset and not the loudspeaker.
				mAudioManager.setSpeakerphoneOn(false);
		        Log.d("ScsCommander", "setBluetoothHeadsetOn: "
		        	+ "mAudioManager.setBluetoothScoOn(true)");
				mAudioManager.setBluetoothScoOn(true);
				announceBluetoothHeadsetAudioChange(true);
			}
			else if (mBluetoothScoConnectionState == ScoConnectionState.NOT_CONNECTIED) {
				if (mTelephonyCallState == TelephonyManager.CALL_STATE_IDLE) {

					/*
					 * No cell call in progress - request the BT connection now.  Otherwise
					 * mark as waiting and connect later.
					 */
					Log.d("ScsCommander",
						"setBluetoothHeadsetOn: BT not connected -> requesting connection");
					// startBluetoothSco() completes asynchronously. The outcome arrives as
					// ACTION_SCO_AUDIO_STATE_UPDATED, and processScoAudioStateUpdatedIntent then
					// moves the state to CONNECTED and routes audio.
					mBluetoothScoConnectionState = ScoConnectionState.CONNECTION_REQUESTED;
			        Log.d("ScsCommander", "setBluetoothHeadsetOn: "
			        	+ "mAudioManager.startBluetoothSco()");
					mAudioManager.startBluetoothSco();
					answer = ScsResult.SCS_PENDING;
				}
				else {
					Log.d("ScsCommander",
						"setBluetoothHeadsetOn: BT not connected but on a cell call -> "
						+ "mark request as pending");
					mBluetoothScoConnectionState = ScoConnectionState.CONNECTION_PENDING_CELL_DISCONNECT;
					answer = ScsResult.SCS_WAITING_FOR_FREE_CHANNEL;
				}
			}
			else if (mBluetoothScoConnectionState == ScoConnectionState.CONNECTION_REQUESTED) {
				Log.e("ScsCommander",
					"setBluetoothHeadsetOn: BT connection already pending -> do nothing");
				answer = ScsResult.SCS_PENDING;
			}
			else if (mBluetoothScoConnectionState == ScoConnectionState.CONNECTION_PENDING_CELL_DISCONNECT) {
				Log.e("ScsCommander",
					"setBluetoothHeadsetOn: BT connection already waiting for cell -> do nothing");
				answer = ScsResult.SCS_WAITING_FOR_FREE_CHANNEL;
			}
	    }
	    else {
	    	Log.i("ScsCommander",
	    		"setBluetoothHeadsetOn: no change in state requested - do nothing");
	    	answer = ScsResult.SCS_OK;
	    }

	    Log.d("ScsCommander", "setBluetoothHeadsetOn: new state: " + mBluetoothScoConnectionState);
	    return answer;

	} // end setBluetoothHeadsetOn()


	/**
	 * @param bTurnSpeakersOnWhenStopped - if true, the speakerphone is turned on once the
	 * bluetooth audio has stopped.
	 */
	public ScsResult setBluetoothHeadsetOff (boolean bTurnSpeakersOnWhenStopped) {

		ScsResult answer;

	    Log.d("ScsCommander", "setBluetoothHeadsetOff: old state: "
	    	+ mbApplicationRequestedBluetoothState
	    	+ "; state=" + mBluetoothScoConnectionState);

	    if (mbApplicationRequestedBluetoothState) {
		    mbApplicationRequestedBluetoothState = false;
		    // The speaker-on is one-shot. It is performed and cleared only when the SCO
		    // DISCONNECTED update arrives.
		    mbTurnOnSpeakerOnBluetoothAudioStopped = bTurnSpeakersOnWhenStopped;
	        Log.d("ScsCommander", "setBluetoothHeadsetOff: mAudioManager.startBluetoothSco()");
	    	mAudioManager.stopBluetoothSco();
	    	// The state is reset at once, without waiting for the disconnect broadcast, so an
	    	// immediate setBluetoothHeadsetOn sees NOT_CONNECTIED.
	    	mBluetoothScoConnectionState = ScoConnectionState.NOT_CONNECTIED;
	    	answer = ScsResult.SCS_OK;
	    }
	    else {
	    	Log.i("ScsCommander",
	    		"setBluetoothHeadsetOff: no change in state requested - do nothing");
	    	answer = ScsResult.SCS_OK;
	    }

	    return answer;

	} // end setBluetoothHeadsetOff()




	/*
	 * ========================  CommanderMgrComponentIf methods here ================
	 */

    /**
     * Returns a short descriptive string that identifies this component.
     */
    public String getComponentName () {
    	return "BluetoothManager";
    }

	/**
	 * This method is called when the application instance ends.
	 */
	public void onApplicationShutdown (ScsCommander sFragHost, ScsCommander.AppShutdownOrigin origin) {
		terminate();
	}

	/**
	 * This method is called when the application is started.
	 */
	public void onApplicationStarted (ScsCommander sFragHost) {
		initialize();
	}

	/**
	 * This method is called when the application is restarted.
	 */
	public void onApplicationRestarted (ScsCommander sFragHost) {
		initialize();
	}

	/**
	 * This method is called when the media is mounted.
	 */
	public void onMediaMounted (ScsCommander sFragHost) {
	}

	/**
	 * This method is called when the media is unmounted.
	 */
	public void onMediaUnMounted(ScsCommander sFragHost) {
	}

	/**
	 * This method is called when the network connection has been established.
	 */
	public void onNetworkConnected(ScsCommander sFragHost) {
	}

	/**
	 * This method is called when the network connection has been terminated.
	 */
	public void onNetworkDisconnected(ScsCommander sFragHost) {
	}

	/**
	 * This method is called when the ScsAgentService has been connected by the application.
	 */
	public void onScsAgentServiceBound(
		ScsCommander scsCommander, ScsAgentService.LocalBinder binder) {
	}

	/**
	 * This method is called when the ScsAgentService has been disconnected by the application.
	 */
	public void onScsAgentServiceUnbound(ScsCommander sFragHost) {
	}

	/**
	 * This method is called when an XMPP connection has been established.
	 */
	public void onXmppConnected(
		ScsCommander app, XmppConnection xmppConnection, boolean initialized) {
	}

	/**
	 * This method is called when the xmpp connection has been lost.
	 */
	public void onXmppDisconnected(ScsCommander app) {
	}

	/**
	 * This method is called when the scsUserImInfo data has been obtained.
	 */
	public void onUserImInfoObtained(
		ScsCommander app, ScsUserImInfo scsUserImInfo) {
	}

	/**
	 * This method is called when the application settings have been changed.
	 *
	 * @return false - this component never requests re-authentication.
	 */
	public boolean onApplicationSettingsChanged(ScsCommander scsCommander) {
		return false;
	}

	/**
	 * This method is called when the application becomes operational.
	 */
	public void onAppOperational (ScsCommander sFragHost, ServerInformation serverInfo) {
	}

	/**
	 * This method is called when the application reconnects to the ScsAgentService.
	 */
	public void onApplicationReconnect (
		ScsCommander scsCommander, ScsAgentService.LocalBinder scsAgentSvcBinder) {
	}


	/*
	 * =====================  End of CommanderMgrComponentIf methods here ===============
	 */


	/**
	 * Do general initialization here.  Execute when application
	 * is started or restarted.
	 */
	private void initialize () {

		// Start and restart both call this, so the flag keeps the receiver from being registered
		// twice. terminate() clears it.
		if (! mbInitialized) {

			mbInitialized = true;

            mAudioManager = (AudioManager) mApp.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

            // read the current (sticky) SCO audio state
            IntentFilter intentX = new IntentFilter();
            intentX.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            // Passing a null receiver only returns the last sticky ACTION_SCO_AUDIO_STATE_UPDATED
            // intent. It is null if none was ever broadcast, and the handler accepts null.
            Intent intent = mApp.getApplicationContext().registerReceiver(null, intentX);
            // The current SCO state is read before the receiver is registered, so the connection
            // state is seeded before live updates arrive.
            processScoAudioStateUpdatedIntent (intent);

            // register for bluetooth broadcasts (and telephony state).
            final IntentFilter filterX = new IntentFilter();
            filterX.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            // These are the BluetoothAdapter connection-state and adapter-state broadcast actions.
            // Either one triggers the delayed headset re-check.
            filterX.addAction("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
            filterX.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            // The cell-call state is watched so that a request deferred by a cell call can be
            // started once that call ends.
            filterX.addAction("com.jaltatia.ScsCommander.TelephonyStateMonitor.CALL_STATE_CHANGED");			// for phone call watch for disconnect
            filterX.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT"); // if hung up voip, turn bt off
            filterX.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDING_INTENT"); // if hung up voip, turn bt off
            mApp.getApplicationContext().registerReceiver(mReceiver, filterX);

            // This must follow the AudioManager lookup, because the check calls
            // isBluetoothScoAvailableOffCall() on it.
            mbIsBluetoothHeadsetConnected = isBluetoothHeadsetConnected();
    		Log.d("ScsCommander", "initialize: mbIsBluetoothAudioSupported: " +
    			mbIsBluetoothHeadsetConnected);

            if (mAudioManager == null) {
	          Log.e("ScsCommander", "initialize: null audio manager => terminating");
	          // terminate() clears mbInitialized, so a later start can try initialization again.
	          terminate();
            }

            // note current telephony state
            processNewTelephonyState(mApp.getTelephonyStateMonitor().getTelephonyCallState());
		}

	    return;

	} // end Initialize()


	private void terminate () {

		if (mbInitialized) {
			mbInitialized = false;

			// bluetooth off - do not turn the speakerphone on
			setBluetoothHeadsetOff(false);

			// Unregistering after turning SCO off means the resulting disconnect update may not be
			// delivered here. The state was already set to NOT_CONNECTIED by
			// setBluetoothHeadsetOff.
			mApp.getApplicationContext().unregisterReceiver(mReceiver);
		}

		return;

	}

	/**
	 * Listens for a broadcast intent.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		/*
	     * The method is invoked asynchronously.
	     */
	    @Override
	    public void onReceive (Context context, Intent intent) {

            onReceiveBroadcastIntent(intent);

	    }

	};


	private void onReceiveBroadcastIntent (final Intent intent) {

	    Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);

	    if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
	    	processScoAudioStateUpdatedIntent(intent);
	    }
	    else if (intent.getAction().equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")
	    	|| intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {

	        /*
	         * Re-check the headset availability after a short delay and announce any change.
	         */
	        Log.d("ScsCommander", "onReceiveBroadcastIntent: deferring processing");
	        // The Handler binds to the looper of the receiving thread. The runnable therefore runs
	        // on the same thread as onReceive, about 1000 ms after the broadcast.
	        new Handler().postDelayed(
	            new Runnable() {
	                public void run() {
	                    boolean bOld = mbIsBluetoothHeadsetConnected;
	                    mbIsBluetoothHeadsetConnected = isBluetoothHeadsetConnected();
	                    Log.d("ScsCommander", "onReceiveBroadcastIntent: possible BluetoothAudioSupported change.  "
	                        	+ "Old: " + bOld
	                        	+ "; new: " + mbIsBluetoothHeadsetConnected);
	                    // A broadcast is sent only when the value actually flips, so repeated
	                    // adapter broadcasts with no net change stay silent.
	                    if (bOld != mbIsBluetoothHeadsetConnected)
	                        announceBluetoothHeadetAvailabilityChange (mbIsBluetoothHeadsetConnected);
	                }
	            },
	            1000
	        );
	    }
	    else if (intent.getAction().equals("com.jaltatia.ScsCommander.TelephonyStateMonitor.CALL_STATE_CHANGED")) {
			// A missing extra is read as idle, which can release a connection waiting on a cell
			// call.
			int newState = intent.getIntExtra("state", TelephonyManager.CALL_STATE_IDLE);
	        processNewTelephonyState(newState);
	    }
	    else if (intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT")) {
	    	onCallEndEvent();
	    }
	    else if (intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDING_INTENT")) {
	    	onCallEndEvent();
	    }

		return;

	} // end onReceiveBroadcastIntent()


	/**
	 * Invoked when the underlying voip stack has signaled that a call is ending
	 * (or has ended).  If the VOIP stack has no more calls,
	 * we flip off the bluetooth connection.
	 */
	private void onCallEndEvent () {

		VoipManager vm = mApp.getVoipManager();
        // Both ENDING and ENDED reach this point. A second call to setBluetoothHeadsetOff is a
        // no-op once the request flag is cleared.
        if (vm.getOutgoingEarlyCallCount() == 0 && vm.getEstablishedCallCount() == 0 ) {
            setBluetoothHeadsetOff(false);
        }

		return;
	}


	private void announceBluetoothHeadetAvailabilityChange (boolean bIsBluetoothHeadsetConnected) {

		Intent broadcast;

		// This is only called from the delayed re-check, after the connected flag has already been
		// updated.
		if (bIsBluetoothHeadsetConnected)
			broadcast = new Intent(BLUETOOTH_HEADSET_CONNECTED);
		else
			broadcast = new Intent(BLUETOOTH_HEADSET_NOT_CONNECTED);

	    mApp.getApplicationContext().sendBroadcast(broadcast);

	    return;
	}


	private void announceBluetoothHeadsetAudioChange (boolean isOpen) {

		Intent broadcast;

		if (isOpen)
			broadcast = new Intent(BLUETOOTH_HEADSET_AUDIO_RENDERING_ACTIVE);
		else
			broadcast = new Intent(BLUETOOTH_HEADSET_AUDIO_RENDERING_STOPPED);

	    mApp.getApplicationContext().sendBroadcast(broadcast);

	    return;
	}

	private void processScoAudioStateUpdatedIntent (Intent intent) {

        if (intent != null) {

            // The -1 default matches neither CONNECTED nor DISCONNECTED, so intents without the
            // extra are ignored. Other intermediate SCO states are ignored too.
            int eNewState = intent.getIntExtra(
            	AudioManager.EXTRA_SCO_AUDIO_STATE,
            	-1);

            int ePreviousState = intent.getIntExtra(
            	AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
            	-1);

            Log.d("ScsCommander", "onReceiveBroadcastIntent: ACTION_SCO_AUDIO_STATE_UPDATED -> "
            	+ "previous: " + ePreviousState
            	+ "; new: " + eNewState);

            if (eNewState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {

            	mBluetoothScoConnectionState = ScoConnectionState.CONNECTED;

            	// The connection state is tracked even without an app request, but audio is routed
            	// to the headset only if the app asked for it.
            	if (mbApplicationRequestedBluetoothState) {
    	    		mAudioManager.setSpeakerphoneOn(false);
            		Log.d("ScsCommander", "processScoAudioStateUpdatedIntent: "
            			+ "mAudioManager.setBluetoothScoOn(true)");
            		mAudioManager.setBluetoothScoOn(true);
            		announceBluetoothHeadsetAudioChange(true);
           		}
            }
            else if (eNewState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {

            	mBluetoothScoConnectionState = ScoConnectionState.NOT_CONNECTIED;

                Log.d("ScsCommander", "processScoAudioStateUpdatedIntent: mAudioManager.setBluetoothScoOn(false)");
                // SCO routing is cleared and the stop is announced on every disconnect, whether or
                // not the app requested Bluetooth.
                mAudioManager.setBluetoothScoOn(false);

                if (mbTurnOnSpeakerOnBluetoothAudioStopped) {
                	mbTurnOnSpeakerOnBluetoothAudioStopped = false;
                	mAudioManager.setSpeakerphoneOn(true);
                	Log.d("ScsCommander", "onReceiveBroadcastIntent: deferred speaker on performed");
                }

                announceBluetoothHeadsetAudioChange(false);
            }
        }
        else {
            Log.d("ScsCommander", "processScoAudioStateUpdatedIntent: null intent");
        }

	}

	/**
	 * @param eNewState the value of the TelephonyManager.CALL_STATE_X
	 */
	private void processNewTelephonyState (int eNewState) {

		Log.d("ScsCommander",
			"processNewTelephonyState: new telephony call state : " + eNewState + "; old was: "
			+ mTelephonyCallState);

		// Repeated reports of the same telephony state are ignored.
		if (eNewState != mTelephonyCallState) {

			// The old state is kept so that only a transition out of idle resets the connection. A
			// move between two non-idle states, such as ringing to offhook, does nothing.
			int eOldState = mTelephonyCallState;
			mTelephonyCallState = eNewState;

			/*
			 * if we are marked waiting for the cell call to end, and it has ended,
			 * then we can request bluetooth to connect.
			 */
			if (mTelephonyCallState == TelephonyManager.CALL_STATE_IDLE) {

				// Only a request deferred by a cell call is started here. Every other state is
				// left unchanged when the call ends.
				if (mBluetoothScoConnectionState == ScoConnectionState.CONNECTION_PENDING_CELL_DISCONNECT) {
					Log.d("ScsCommander",
						"processNewTelephonyState: cell call ended - connect bluetooth");
			        Log.d("ScsCommander", "processNewTelephonyState: mAudioManager.startBluetoothSco()");
					mAudioManager.startBluetoothSco();
					mBluetoothScoConnectionState = ScoConnectionState.CONNECTION_REQUESTED;
				}

			}
			else if (eOldState == TelephonyManager.CALL_STATE_IDLE) {

				if (mBluetoothScoConnectionState == ScoConnectionState.CONNECTION_REQUESTED
					|| mBluetoothScoConnectionState == ScoConnectionState.CONNECTED) {

					/*
					 * A cell call has started - reset the BT interface so the request
					 * waits for the cell call to end.
					 */
					setBluetoothHeadsetOff(false);
					// The telephony state was already stored above, so this call takes the
					// cell-call branch and leaves the state at CONNECTION_PENDING_CELL_DISCONNECT.
					// The connection is then requested again when the call returns to idle. Moving
					// this pair before the assignment of mTelephonyCallState would restart SCO
					// immediately instead.
					setBluetoothHeadsetOn();
				}

			}

		}

		return;

	} // end processNewTelephonyState()

} // end class
