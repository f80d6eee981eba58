/*
 * Entered once the user's VoIP settings are known, this state prepares the VoipToolkit taken from
 * the manager and waits for the result of its start, with a 30-second guard timer. A timeout
 * counts as a start failure. A silent report is sent once per app run, tracked by a static flag
 * that all instances share.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipToolkit;

// Restarts the VoIP toolkit; on success switches to VoipFrameworkRegisteringState,
// on failure switches to TerminatingVoipFrameworkState.
public class InitializingVoipFrameworkState extends AbstractVoipManagerState {

	private static ScsLog Log = new ScsLog(InitializingVoipFrameworkState.class);

	private static final long UNREASONABLE_TIMEOUT = 30000; // 30 seconds
	private static final long WAKELOCK_INTERVAL = 500;
	
	private static boolean mSendReport = true;
	private VoipToolkit mVoipTk;
	
	public InitializingVoipFrameworkState(VoipManagerStateMachine voipManagerStateMachine) {
		super(voipManagerStateMachine);
	}
	
	@Override
	public void doEntryAction()
	{
		Log.d("ScsCommander", "doEntryAction");
		mVoipTk = getVoipManager().getVoipTk();
		// With no VoipToolkit there is nothing to start, so the machine parks in the waiting
		// state.
		if (mVoipTk == null) {
			Log.e("ScsCommander", "doEntryAction voipTk is unavailable - stall voip");
			getFsm().changeState(getFsm().mWaitingForWorkState);
		}
		else {
			// The guard timer is armed before the toolkit calls, so a start that never reports
			// back still ends in notifyTimerExpired. The toolkit gets initialize, then the config,
			// then restart, in that order.
			getVoipManager().armTimer(UNREASONABLE_TIMEOUT, WAKELOCK_INTERVAL );			
			mVoipTk.initialize(getVoipManager());
			mVoipTk.updateConfig(getVoipManager().getVoipConfig());
			mVoipTk.restart();
		}
	}
	
	@Override
	public void notifyTimerExpired() {
		Log.w("ScsCommander", "notifyTimerExpired" + " - unreasonable delay encountered");
		getVoipManager().disarmTimer();
		if (mSendReport) {
			ScsCommander.getInstance().generateSilentReportAsync(new Exception("Unreasonable delay in InitializingVoipFrameworkState state"));
			mSendReport = false;  // only send once in app lifetime
		}
		// Hands the timeout to the manager as a start failure and does not switch state here.
		getVoipManager().voipTkStartFailed();
	}
	
	@Override
	public void disableVoip(boolean voluntary, VoipManager.VoipDisableReason reason) {
		Log.d("ScsCommander", "disableVoip " + voluntary);
		getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
	}
	
	@Override
	public void voipTkStarted() {
		Log.d("ScsCommander", "voipTkStarted");
		// A first start and a restart are handled the same way, and so are their failures below.
		voipTkRestarted();
	}

	@Override
	public void voipTkRestarted() {
		Log.d("ScsCommander", "voipTkRestarted");
		getFsm().changeState(getFsm().mVoipFrameworkRegisteringState);
	}

	@Override
	public void voipTkStartFailed() {
		Log.w("ScsCommander", "voipTkStartFailed");
		voipTkRestartFailed();
	}

	@Override
	public void voipTkRestartFailed() {
		Log.w("ScsCommander", "voipTkRestartFailed - stall voip");
		getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
	}
}
