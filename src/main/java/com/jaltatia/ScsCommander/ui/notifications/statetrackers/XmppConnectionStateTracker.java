/*
 * Follows the XMPP connection state from agent broadcasts and reports each change to the
 * notification manager. initialize() resets the state to XMPP_NOT_CONNECTED and registers on the
 * parent's context. onReceive maps each of the three actions directly to a state, without querying
 * the agent, and calls OnXmppConnectionStateChange only when the state differs. terminate()
 * unregisters and resets the state without notifying.
 */
package com.jaltatia.ScsCommander.ui.notifications.statetrackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsXmppConnectionState;
import com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManagerIf;

/**
 * Tracks the XMPP connection state on behalf of its parent.
 * Notifies its parent when the XMPP connection state changes.
 * 
 */
public class XmppConnectionStateTracker extends BroadcastReceiver {
	private static ScsLog Log = new ScsLog(XmppConnectionStateTracker.class);
	private ScsNotificationManagerIf mParent;
	/**
	 * The same value that initialize() and terminate() set.
	 */
	private ScsXmppConnectionState mScsXmppConnectionState = ScsXmppConnectionState.XMPP_NOT_CONNECTED;
	
	
	public XmppConnectionStateTracker(ScsNotificationManagerIf parent) {
		mParent = parent;
	}

	private void setXmppConnectionState(ScsXmppConnectionState scsXmppConnectionState) {
		mScsXmppConnectionState = scsXmppConnectionState;
	}
	
	public ScsXmppConnectionState getXmppConnectionState() {
		return mScsXmppConnectionState;
	}
	
	public String getXmppConnectionStateString() {
		return mScsXmppConnectionState.getLocalizedString();
	}
	
	/**
	 *  Resets the XMPP connection state and registers for XMPP broadcasts.
	 */
	public void initialize() {
		// initialize the XMPP connection state
		setXmppConnectionState(ScsXmppConnectionState.XMPP_NOT_CONNECTED);
		
    	// Register for XMPP broadcasts
    	IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL"); 
    	intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED"); 
    	intentFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED"); 
    	
    	// Registers through the parent's getContext() rather than the application context;
    	// terminate() unregisters through that same call.
    	mParent.getContext().registerReceiver(this, intentFilter);
	}

	
	public void terminate() {
		// Unregister from XMPP broadcasts
		mParent.getContext().unregisterReceiver(this);
		setXmppConnectionState(ScsXmppConnectionState.XMPP_NOT_CONNECTED);
	}

	// React to XMPP Broadcast intent
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ScsXmppConnectionState oldScsXmppConnectionState = getXmppConnectionState();
		// Stays false unless the action is XMPP_CONNECTED and the intent carries a true init
		// extra; a missing extra reads as false.
		boolean init = false;
		
		Log.d("XmppConnectionStateTracker", "Broadcast RXed: " + action);
		
		if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_OPERATIONAL")) {
			setXmppConnectionState(ScsXmppConnectionState.XMPP_OPERATIONAL);
		}
		else if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_DISCONNECTED")) {
			setXmppConnectionState(ScsXmppConnectionState.XMPP_NOT_CONNECTED);
		}
		else if (action.equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.XMPP_CONNECTED")) {
			setXmppConnectionState(ScsXmppConnectionState.XMPP_CONNECTED);
			init = intent.getBooleanExtra("init", false);
		}
		// Example: from XMPP_NOT_CONNECTED, an XMPP_CONNECTED intent with init true reports
		// (XMPP_NOT_CONNECTED, XMPP_CONNECTED, true); a second XMPP_CONNECTED changes nothing, so
		// it is not reported and its init flag is dropped.
		if (oldScsXmppConnectionState.equals(getXmppConnectionState()) == false) {
			mParent.OnXmppConnectionStateChange(oldScsXmppConnectionState, getXmppConnectionState(), init);
		}
	}
}
