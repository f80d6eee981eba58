/*
 * Resumes a suspended toolkit: entry calls resume and then waits for the registration outcome.
 * Success returns to the registered state. A failure with code 401, 403 or 666 goes to the
 * long-wait failed state, and any other code goes to the 20 s retry state. Disabling while
 * resuming always terminates, and enableVoip only logs because a resume is already under way.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipRegistrationError;
import com.jaltatia.ScsCommander.voip.VoipToolkit;

/*
 * Suspended VoipFramework is being resumed.
 */
public class VoipFrameworkResumingState extends AbstractVoipManagerState {

	private static ScsLog Log = new ScsLog(VoipFrameworkResumingState.class);
	private VoipToolkit mVoipTk;

	public VoipFrameworkResumingState(VoipManagerStateMachine fsm) {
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
		mVoipTk.resume();

		return;
	}

	public void disableVoip(boolean unregister, VoipManager.VoipDisableReason reason) {
		Log.d("ScsCommander", "disableVoip " + unregister);
		// The unregister flag and the reason are both ignored here, unlike in the registered
		// state.
		getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
	}

	public void enableVoip() {
		Log.d("ScsCommander", "enableVoip");
		return;
	}

	public void voipTkRegistrationSuccessful() {
		Log.d("ScsCommander", "voipTkRegistrationSuccessful");
		getFsm().changeState(getFsm().mVoipFrameworkRegisteredState);
		return;
	}

	public void voipTkRegistrationFailed(VoipRegistrationError e) {
		Log.d("ScsCommander", "voipTkRegistrationFailed " + e + " code " + e.getErrorCode() + " reason " + e.getReason());
		
		// These error codes wait longer before the next retry
		if (e.getErrorCode() == 401 
				|| e.getErrorCode() == 403
				|| e.getErrorCode() == 666) {
			getFsm().changeState(getFsm().mVoipFrameworkRegistrationFailedWaitState);
			return;
		}
		
		getFsm().changeState(getFsm().mVoipFrameworkRegistrationFailedState);
		return;
	}

}
