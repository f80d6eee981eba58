/*
 * Drives one registration attempt: on entry it arms a 5 min (300000 ms) timer, calls register and
 * waits for a callback. Success moves to the registered state, and on failure the error code picks
 * a short-retry or a long-wait failed state. If the timer fires first, a silent report is sent at
 * most once and INTERNAL_ERROR is reported as a registration failure through the VoipManager.
 * Disabling mid-attempt unregisters or terminates according to the unregister flag.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipRegistrationError;
import com.jaltatia.ScsCommander.voip.VoipToolkit;

/*
 * VoipFramework is in the process of registering.
 * 
 */
public class VoipFrameworkRegisteringState extends AbstractVoipManagerState {

	private static ScsLog Log = new ScsLog(VoipFrameworkRegisteringState.class);
	private VoipToolkit mVoipTk;
	private static final long UNREASONABLE_TIMEOUT = 300000;
	/**
	 * Because this is static, the delay report is sent at most once per process, however often
	 * this state times out.
	 */
	private static boolean mSendReport = true;

	public VoipFrameworkRegisteringState(VoipManagerStateMachine fsm) {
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
		mVoipTk.register();

		return;
	}

	public void notifyTimerExpired() {
		Log.w("ScsCommander", "notifyTimerExpired - unreasonable delay encountered");
		getVoipManager().disarmTimer();
		if (mSendReport) {
			ScsCommander.getInstance().generateSilentReportAsync(
					new Exception("Unreasonable delay in VoipFrameworkRegisteringState state"));
			mSendReport = false;
		}
		getVoipManager().voipTkRegistrationFailed(VoipRegistrationError.INTERNAL_ERROR);
	}



	public void disableVoip(boolean unregister, VoipManager.VoipDisableReason reason) {
		Log.d("ScsCommander", "disableVoip " + unregister);
		if (unregister) {
			getFsm().changeState(getFsm().mVoipFrameworkUnregisteringState);
		} else {
			getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
		}
	}

	public void voipTkRegistrationSuccessful() {
		Log.d("ScsCommander", "voipTkRegistrationSuccessful");
		getFsm().changeState(getFsm().mVoipFrameworkRegisteredState);
	}

	public void voipTkRegistrationFailed(VoipRegistrationError e) {
		Log.d("ScsCommander", "voipTkRegistrationFailed " + e + " code " + e.getErrorCode() + " reason " + e.getReason());
		
		// These error codes wait longer before the next retry
		if (e.getErrorCode() == 401 
				|| e.getErrorCode() == 403
				|| e.getErrorCode() == 666) {
			// Codes 401, 403 and 666 go to the wait state, whose retry timer is 15 min, instead of
			// the ordinary failed state with its 20 s timer. Any other code, such as 408, takes
			// the ordinary failed state.
			getFsm().changeState(getFsm().mVoipFrameworkRegistrationFailedWaitState);
			return;
		}
		getFsm().changeState(getFsm().mVoipFrameworkRegistrationFailedState);
		return;
	}
}
