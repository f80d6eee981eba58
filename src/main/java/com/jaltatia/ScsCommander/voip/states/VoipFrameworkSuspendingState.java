/*
 * Suspends the toolkit and waits for voipTkSuspended. It remembers whether an enable request
 * arrived meanwhile, so it can go straight to resuming instead of resting suspended. Disable
 * requests for the four suspend-compatible reasons let the suspend continue but cancel any pending
 * enable; other reasons terminate. A registration failure during the suspend also terminates,
 * while a termination callback is only logged.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipRegistrationError;
import com.jaltatia.ScsCommander.voip.VoipToolkit;

/*
 * VoipFramework is being suspended
 */
public class VoipFrameworkSuspendingState extends AbstractVoipManagerState {

	private static ScsLog Log = new ScsLog(VoipFrameworkSuspendingState.class);
	private VoipToolkit mVoipTk;
	/**
	 * Cleared on entry and by every disableVoip call, and set by enableVoip. It is read once, when
	 * the suspend completes.
	 */
	private boolean mIsToBeEnabled = false;
	
	public VoipFrameworkSuspendingState(VoipManagerStateMachine fsm) {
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

		mIsToBeEnabled = false;
		mVoipTk.suspend();

		return;
	}

	public void voipTkTerminated() {
		Log.d("ScsCommander", "voipTkTerminated");
	}

	public void disableVoip(boolean unregister, VoipManager.VoipDisableReason reason) {
		Log.d("ScsCommander", "disableVoip " + unregister);
		// Cleared before the reason check, so even an ignored disable cancels a pending resume.
		mIsToBeEnabled = false;
		if (reason == VoipManager.VoipDisableReason.NetworkDisconnected
				|| reason == VoipManager.VoipDisableReason.AppStateChange
				|| reason == VoipManager.VoipDisableReason.FeatureNotActive
				|| reason == VoipManager.VoipDisableReason.XmppDisconnected ) {
			return;
		} else {
			getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
		}
	}

	public void enableVoip() {
		Log.d("ScsCommander", "enableVoip");
		mIsToBeEnabled = true;
		// Resumes once voipTkSuspended reports that the suspend has completed.
		return;
	}

	public void voipTkSuspended() {
		Log.d("ScsCommander", "voipTkSuspended");
		// For example, an enable followed by NetworkDisconnected before completion leaves the flag
		// false, so the state goes to suspended rather than resuming.
		if (mIsToBeEnabled) {
			getFsm().changeState(getFsm().mVoipFrameworkResumingState);
		} else {
			getFsm().changeState(getFsm().mVoipFrameworkSuspendedState);
		}
	}

	public void voipTkRegistrationFailed(VoipRegistrationError e) {
		Log.d("ScsCommander", "voipTkRegistrationFailed " + e + " code " + e.getErrorCode() + " reason " + e.getReason());
		getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
		return;
	}

}
