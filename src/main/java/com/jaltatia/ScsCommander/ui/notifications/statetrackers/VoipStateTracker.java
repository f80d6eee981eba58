/*
 * Keeps a cached VoIP availability state and tells a listener when it changes. initialize()
 * computes the state once, then registers on the application context for feature and registration
 * broadcasts. Each such broadcast re-derives the state from the agent binder and the VoIP manager,
 * and OnVoipStateChange runs only when the value differs from before. terminate() unregisters and
 * sets DISABLED without notifying.
 */
package com.jaltatia.ScsCommander.ui.notifications.statetrackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.ui.ScsVoipState;
import com.jaltatia.ScsCommander.voip.VoipManager;

/**
 * Tracks the availability of VoIP on behalf of its parent.
 * Notifies its parent when the availability of VoIP changes.
 * 
 */
public class VoipStateTracker extends BroadcastReceiver {
	private static ScsLog Log = new ScsLog(VoipStateTracker.class);
	private VoipStateTrackerListener mParent;
	/**
	 * Keeps this value until initialize() runs setState().
	 */
	private ScsVoipState mVoipState = ScsVoipState.NOT_SUPPORTED;

	public VoipStateTracker(VoipStateTrackerListener parent) {
		mParent = parent;
	}
	
	public ScsVoipState getVoipState() {
		return mVoipState;
	}
	
	public void initialize() {
		// initialize the VoIP state
		setState();
		
		// Register for VoIP broadcasts
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_DISABLED"); 
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_ENABLED");
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_REGISTERED");
    	intentFilter.addAction("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_UNREGISTERED");

    	ScsCommander.getInstance().getApplicationContext().registerReceiver(this, intentFilter);
	}
	
	public void terminate() {
		// Unregister from VOIP broadcasts
		ScsCommander.getInstance().getApplicationContext().unregisterReceiver(this);
		// Forces DISABLED instead of re-deriving the state, and sends no change report.
		setState(ScsVoipState.DISABLED);
	}

	// React to VoIP Broadcast intent
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ScsVoipState oldVoipState = getVoipState();
		
		Log.d("onReceive", "Broadcast RXed: " + action);
		
		// Any other action leaves the state unchanged, so the comparison below finds no change.
		if (action.equals("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_DISABLED") ||
			action.equals("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_ENABLED")  ||
			action.equals("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_REGISTERED")       ||
			action.equals("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_UNREGISTERED") ) {
			
			setState();
		}
		
		// Example: the state is REGISTERED and VOIP_UNREGISTERED arrives while the manager reports
		// it is not registered, so the state becomes NOT_REGISTERED and the listener gets
		// (REGISTERED, NOT_REGISTERED); a repeat with the same result sends nothing.
		if (oldVoipState.equals(getVoipState()) == false) {
			mParent.OnVoipStateChange(oldVoipState, getVoipState());
		}
	}

	/**
	 * A missing or non-operational binder, or an unsupported feature, gives NOT_SUPPORTED; a
	 * supported but inactive feature gives DISABLED; otherwise isRegistered() picks REGISTERED or
	 * NOT_REGISTERED.
	 */
	private void setState() {
		boolean voipRegistered = false;
		ScsAgentService.LocalBinder binder = ScsCommander.getInstance().getScsAgent();
		VoipManager voipManager = ScsCommander.getInstance().getVoipManager();
			
		if ((binder != null && binder.isOperational()) &&
			voipManager.isFeatureSupported()) {
			if (voipManager.isFeatureActive() == false) {
				Log.d("ScsCommander", "setVoipStatus disabled");
				setState(ScsVoipState.DISABLED);
			} else {
				voipRegistered = voipManager.isRegistered();
				if (voipRegistered) {
					Log.d("ScsCommander", "setVoipStatus registered");
					setState(ScsVoipState.REGISTERED);
				}
				else {
					Log.d("ScsCommander", "setVoipStatus unregistered");
					setState(ScsVoipState.NOT_REGISTERED);
				}
			}
		}
		else {
			Log.d("ScsCommander", "setVoipStatus not supported");
			setState(ScsVoipState.NOT_SUPPORTED);
		}	
	}

	private void setState(ScsVoipState status) {
		mVoipState = status;
	}
}
