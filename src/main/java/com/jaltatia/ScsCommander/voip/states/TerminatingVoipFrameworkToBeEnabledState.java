/*
 * Waits for the VoIP toolkit to finish terminating. It then either restarts setup in the state
 * that retrieves user VoIP info or rests in the waiting-for-work state. On entry it arms a 30 s
 * timer and calls terminate. Completion arrives through voipTkTerminated or voipTkStopped, and
 * both branch on doNotEnable. disableVoip and enableVoip calls made during the wait only flip that
 * flag, so the last one before completion wins. If the timer fires first, a silent report is sent
 * at most once and a termination notice is passed to the VoipManager.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipToolkit;

/*
 * The client is transitioning from active state to the next state.
 * The VoipFramework termination process has been initiated, and it is awaiting
 * for the callback notification to advance the state forward.
 */
public class TerminatingVoipFrameworkToBeEnabledState extends AbstractVoipManagerState {

	private static ScsLog Log = new ScsLog(TerminatingVoipFrameworkToBeEnabledState.class);
	private VoipToolkit mVoipTk;
	/**
	 * Reset on every entry, set by disableVoip and cleared by enableVoip. It is read only when
	 * termination completes.
	 */
	private boolean doNotEnable = false;
	private static final long UNREASONABLE_TIMEOUT = 30000;
	private static final long WAKELOCK_INTERVAL = 500;
	/**
	 * Because this is static, the delay report is sent at most once per process across all
	 * instances of this state.
	 */
	private static boolean mSendReport = true;

	public TerminatingVoipFrameworkToBeEnabledState(VoipManagerStateMachine fsm) {
		super(fsm);

	}

	public void doEntryAction() {
		Log.d("ScsCommander", "doEntryAction");
		mVoipTk = getVoipManager().getVoipTk();
		if (mVoipTk == null) {
			Log.e("ScsCommander", "doEntryAction voipTk is unavailable - stall voip");
			// With no toolkit there is nothing to terminate, so the state skips the timer and goes
			// directly to waiting for work.
			getFsm().changeState(getFsm().mWaitingForWorkState);
			return;
		}
		doNotEnable = false;
		getVoipManager().armTimer(UNREASONABLE_TIMEOUT, WAKELOCK_INTERVAL);
		mVoipTk.terminate();

		return;
	}

	public void notifyTimerExpired() {
		Log.w("ScsCommander", "notifyTimerExpired - unreasonable delay encountered");
		getVoipManager().disarmTimer();
		if (mSendReport) {
			ScsCommander.getInstance().generateSilentReportAsync(
					new Exception("Unreasonable delay in TerminatingVoipFrameworkToBeEnabledState state"));
			mSendReport = false;
		}

		getVoipManager().voipTkTerminated();
	}

	public void voipTkTerminated() {
		Log.d("ScsCommander", "voipTkTerminated");
		if (doNotEnable) {
			Log.d("ScsCommander", "voipTkTerminated doNotEnable is on");
			getFsm().changeState(getFsm().mWaitingForWorkState);
		} else {
			Log.d("ScsCommander", "voipTkTerminated doNotEnable is off");
			getFsm().changeState(getFsm().mRetrievingUserVoipInfoState);
		}
		return;
	}

	public void voipTkStopped() {
		Log.d("ScsCommander", "voipTkStopped");
		if (doNotEnable) {
			Log.d("ScsCommander", "voipTkStopped doNotEnable is on");
			getFsm().changeState(getFsm().mWaitingForWorkState);
		} else {
			Log.d("ScsCommander", "voipTkStopped doNotEnable is off");
			getFsm().changeState(getFsm().mRetrievingUserVoipInfoState);
		}
		return;
	}

	public void disableVoip(boolean unregister, VoipManager.VoipDisableReason reason) {
		Log.d("ScsCommander", "disableVoip " + unregister);
		doNotEnable = true;
	}

	public void enableVoip() {
		Log.d("ScsCommander", "enableVoip");
		doNotEnable = false;
	}
}
