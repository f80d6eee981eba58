/*
 * Holds the registered toolkit and decides how to leave when told to disable or when registration
 * fails later. disableVoip suspends rather than tears down only when the VoipManager says the
 * toolkit should be suspended and the reason is a network, app-state, feature or XMPP disconnect.
 * Otherwise it unregisters or terminates according to the unregister flag. A registration failure
 * reported while registered goes to the registration-failed state, which retries after a delay.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipRegistrationError;
import com.jaltatia.ScsCommander.voip.VoipToolkit;

/*
 * VoipFramework has been registered and is ready for communications.
 * 
 */
public class VoipFrameworkRegisteredState extends AbstractVoipManagerState {

	private static ScsLog Log = new ScsLog(VoipFrameworkRegisteredState.class);
	private VoipToolkit mVoipTk;

	public VoipFrameworkRegisteredState(VoipManagerStateMachine fsm) {
		super(fsm);

	}

	public void doEntryAction() {
		Log.d("ScsCommander", "doEntryAction");
		mVoipTk = getVoipManager().getVoipTk();
		if (mVoipTk == null) {
			Log.e("ScsCommander", "doEntryAction voipTk is unavailable - stall voip");
			getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
			return;
		}		
		return;
	}


	public void disableVoip(boolean unregister, VoipManager.VoipDisableReason reason) {
		Log.d("ScsCommander", "disableVoip " + unregister);
		
		// Both conditions must hold. For example, reason NetworkDisconnected with
		// shouldVoipTkBeSuspended false falls through to the unregister check.
		if (getVoipManager().shouldVoipTkBeSuspended() 
				&& (reason == VoipManager.VoipDisableReason.NetworkDisconnected
				|| reason == VoipManager.VoipDisableReason.AppStateChange
				|| reason == VoipManager.VoipDisableReason.FeatureNotActive
				|| reason == VoipManager.VoipDisableReason.XmppDisconnected)) {
			getFsm().changeState(getFsm().mVoipFrameworkSuspendingState);
			return;
		} else if (unregister) {
			getFsm().changeState(getFsm().mVoipFrameworkUnregisteringState);
		} else {
			getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
		}
	}

	public void voipTkRegistrationFailed(VoipRegistrationError e) {
		Log.d("ScsCommander", "voipTkRegistrationFailed " + e + " code " + e.getErrorCode() + " reason " + e.getReason());
		
		getFsm().changeState(getFsm().mVoipFrameworkRegistrationFailedState);
		return;
	}
	
}
