/*
 * Keeps a cached copy of the current active VoIP call and tells a listener when it changes.
 * initialize() computes the call once, then registers this receiver on the application context for
 * call and audio broadcasts. Each broadcast re-reads the VoIP manager's established call list
 * through setActiveCall(), compares the result with the cached call, and calls
 * OnVoipActiveCallChange on the listener. terminate() unregisters and clears the cache without
 * notifying, so it needs a prior initialize(), since Android throws when unregistering a receiver
 * that was never registered.
 */
package com.jaltatia.ScsCommander.ui.notifications.statetrackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.data.SipCallData;

import java.util.Iterator;
import java.util.List;

/**
 * Tracks the active VoIP call on behalf of its parent.
 * Notifies its parent when the active VoIP call changes.
 * 
 */
public class VoipActiveCallTracker extends BroadcastReceiver {
	private static ScsLog Log = new ScsLog(VoipActiveCallTracker.class);
	private VoipActiveCallTrackerListener mParent;
	/**
	 * Null while VoIP is unavailable or disabled, or while no established call is active; only
	 * setActiveCall(SipCallData) writes it.
	 */
	private SipCallData mActiveVoipCall = null;

	public VoipActiveCallTracker(VoipActiveCallTrackerListener parent) {
		mParent = parent;
	}
	
	public SipCallData getActiveVoipCall() {
		return mActiveVoipCall;
	}
	
	/**
	 * The call is computed before registering so the first broadcast has a baseline to compare
	 * against; no notification is sent for this initial value.
	 */
	public void initialize() {
		// initialize the active call
		setActiveCall();
		
		// Register for VoIP broadcasts
    	IntentFilter intentFilter = new IntentFilter();
    	// Each of these actions triggers a full re-read of the established call list rather than
    	// an update specific to the action.
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDED_INTENT"); 
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_ENDING_INTENT");
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_HELD_LOCALLY_INTENT");
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_INFO_UPDATED_INTENT");
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_RESUMED_LOCALLY_INTENT");
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.NEW_ESTABLISHED_CALL_INTENT"); 
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_MUTED_INTENT"); 
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.CALL_UNMUTED_INTENT");
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipAudioManager.TRANSDUCER_CHANGED");

		ScsCommander.getInstance().getApplicationContext().registerReceiver(this, intentFilter);
	}
	
	public void terminate() {
		// Unregister from VOIP broadcasts
		ScsCommander.getInstance().getApplicationContext().unregisterReceiver(this);
		setActiveCall(null);
	}

	// React to VoIP Broadcast intent
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Captured before the re-read because setActiveCall() overwrites the cached field.
		SipCallData oldVoipCall = getActiveVoipCall();

        Log.d("ScsCommander", "onReceive RXed: " + action);
		
		SipCallData newVoipCall = setActiveCall();
		
		// Mute, unmute and transducer events are always reported for an active call
		if (newVoipCall != null && (
			action.equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_MUTED_INTENT") ||
			action.equals("com.jaltatia.ScsCommander.voip.VoipManager.CALL_UNMUTED_INTENT")  ||
			action.equals("com.jaltatia.ScsCommander.voip.VoipAudioManager.TRANSDUCER_CHANGED"))) {
			Log.d("onReceive", "onReceive mute/unmute/transducer event for callId: " + newVoipCall.getHandle());

			// Reported even when old and new are the same call; for example, muting active call A
			// gives OnVoipActiveCallChange(A, A).
			mParent.OnVoipActiveCallChange(oldVoipCall, newVoipCall);
		}
		else if (oldVoipCall != null) {
			// Covers a call ending (new is null) or a different call becoming active, with
			// sameness decided by SipCallData.equals.
			if (!oldVoipCall.equals(newVoipCall)) {
				Log.d("onReceive", "onReceive old callId: " + oldVoipCall.getHandle() + " new: " + newVoipCall);

				mParent.OnVoipActiveCallChange(oldVoipCall, newVoipCall);
			}
		}
		else if (newVoipCall != null) {
			// Reached only when no call was tracked before and one is tracked now.
			if (!newVoipCall.equals(oldVoipCall)) {
				Log.d("onReceive", "onReceive old: " + oldVoipCall + " new callId: " + newVoipCall.getHandle());

				mParent.OnVoipActiveCallChange(oldVoipCall, newVoipCall);
			}
		}
		else {
			Log.d("onReceive", "onReceive old: null new: null");
		}
	}
	
	/**
	 * The result is null unless the agent binder exists and is operational, VoIP is supported and
	 * active, and the established list is non-null with an active entry; it is stored in
	 * mActiveVoipCall and also returned.
	 */
	private SipCallData setActiveCall() {
		boolean isCallActive = false;
		ScsAgentService.LocalBinder binder = ScsCommander.getInstance().getScsAgent();
		VoipManager voipManager = ScsCommander.getInstance().getVoipManager();
		List<SipCallData> establishedCallList;

		if ((binder != null && binder.isOperational()) &&
		    voipManager.isFeatureSupported()) {
			if (voipManager.isFeatureActive() == false) {
				Log.d("ScsCommander", "setActiveCall VoIP disabled");
				setActiveCall(null);
			}
			else {
				establishedCallList = voipManager.getEstablishedCallList();
				
				if (establishedCallList != null) {
					Log.d("ScsCommander", "setActiveCall list size: " + establishedCallList.size());
					Iterator<SipCallData> iter = establishedCallList.iterator();
					// The first active call in the list becomes the tracked call
					while (isCallActive == false && iter.hasNext()) {
						SipCallData sipCall = iter.next();
						if (sipCall.isActive()) {
							isCallActive = true;
							setActiveCall(sipCall);
							Log.d("ScsCommander", "setActiveCall new active callId: " + sipCall.getHandle() + 
									" state " + sipCall.getCallState().name());
						}						
					}
					if (isCallActive == false) {
						Log.d("ScsCommander", "setActiveCall no active call found in list");
						setActiveCall(null);
					}
				}
				else {
					Log.d("ScsCommander", "setActiveCall list is null");
					setActiveCall(null);
				}
			}
		}
		else {
			Log.d("ScsCommander", "setActiveCall VoIP not supported");
			setActiveCall(null);
		}	

		return mActiveVoipCall;
	}

	private void setActiveCall(SipCallData newActiveCall) {
			mActiveVoipCall = newActiveCall;
	}

	public SipCallData getActiveCall() {
		return mActiveVoipCall;
	}

}
