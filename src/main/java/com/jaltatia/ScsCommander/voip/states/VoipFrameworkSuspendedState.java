/*
 * Resting state for a suspended toolkit. Disable requests for network, app-state, feature or XMPP
 * reasons leave it suspended, since these are the same reasons that lead into suspension; any
 * other reason terminates. enableVoip starts a resume, and a termination callback is only logged
 * and causes no transition.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipToolkit;

/*
 * VoipFramework has been suspended
 */
public class VoipFrameworkSuspendedState extends AbstractVoipManagerState {

	private static ScsLog Log = new ScsLog(VoipFrameworkSuspendedState.class);
	private VoipToolkit mVoipTk;

	public VoipFrameworkSuspendedState(VoipManagerStateMachine fsm) {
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
	}

	public void voipTkTerminated() {
		Log.d("ScsCommander", "voipTkTerminated");
	}

	public void disableVoip(boolean unregister, VoipManager.VoipDisableReason reason) {
		Log.d("ScsCommander", "disableVoip " + unregister);
		
		if (reason == VoipManager.VoipDisableReason.NetworkDisconnected
				|| reason == VoipManager.VoipDisableReason.AppStateChange
				|| reason == VoipManager.VoipDisableReason.FeatureNotActive
				|| reason == VoipManager.VoipDisableReason.XmppDisconnected) {
			// For example, a second NetworkDisconnected while suspended keeps this state, while a
			// null reason matches none of the four and terminates.
			return;
		} 
		getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
	}

	public void enableVoip() {
		Log.d("ScsCommander", "enableVoip");
		getFsm().changeState(getFsm().mVoipFrameworkResumingState);
	}	
}
