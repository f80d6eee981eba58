/*
 * Runs an unregistration: entry arms a 5 min timer and calls unregister. Either completion
 * callback, with or without an error, leads to terminating the toolkit. If the timer fires first,
 * a silent report is sent at most once and an INTERNAL_ERROR unregistration is reported through
 * the VoipManager. A disable request goes to terminating for either value of the unregister flag.
 * An enable request moves to the unregistering-to-be-enabled state.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipRegistrationError;
import com.jaltatia.ScsCommander.voip.VoipToolkit;

/*
 * VoipFramework is unregistering.
 * 
 */
public class VoipFrameworkUnregisteringState extends AbstractVoipManagerState {

	private static ScsLog Log = new ScsLog(VoipFrameworkUnregisteringState.class);
	private VoipToolkit mVoipTk;
	private static final long UNREASONABLE_TIMEOUT = 300000;
	/**
	 * Because this is static, the delay report is sent at most once per process across all
	 * instances of this state.
	 */
	private static boolean mSendReport = true;

	public VoipFrameworkUnregisteringState(VoipManagerStateMachine fsm) {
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
		getVoipManager().armTimer(UNREASONABLE_TIMEOUT);
		mVoipTk.unregister();

		return;
	}

	public void notifyTimerExpired() {
		Log.w("ScsCommander", "notifyTimerExpired - unreasonable delay encountered");
		getVoipManager().disarmTimer();
		if (mSendReport) {
			ScsCommander.getInstance().generateSilentReportAsync(
					new Exception("Unreasonable delay in VoipFrameworkUnregisteringState state"));
			mSendReport = false;
		}
		getVoipManager().voipTkUnregisteredWithError(VoipRegistrationError.INTERNAL_ERROR);
	}

        public void voipTkUnregistered() {
		Log.d("ScsCommander", "voipTkUnregistered");
		getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
		return;
	}

	public void voipTkUnregisteredWithError(VoipRegistrationError e) {
		Log.d("ScsCommander", "voipTkUnregisteredWithError " + e );
		getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
		return;
	}

	public void disableVoip(boolean unregister, VoipManager.VoipDisableReason reason) {
		Log.d("ScsCommander", "disableVoip " + unregister);
		if (unregister) {
			getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
		} else {
			getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
		}
	}

	public void enableVoip() {
		Log.d("ScsCommander", "enableVoip");
		// Hands off to a separate state that records the pending enable, since this state has no
		// flag for it.
		getFsm().changeState(getFsm().mVoipFrameworkUnregisteringToBeEnabledState);
		return;
	}
}
