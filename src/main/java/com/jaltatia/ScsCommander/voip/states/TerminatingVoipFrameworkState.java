/*
 * doNotEnable records the latest enable or disable request made while termination runs. Each entry
 * resets it to true, so only an enableVoip that arrives during this visit sends the machine back
 * to settings retrieval. A terminated or a stopped notification ends the state with the same
 * choice. A 30-second guard timer covers a VoipToolkit that never reports, and a silent report is
 * sent at most once per app run, through a static flag kept apart from the initializing state's
 * flag.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipToolkit;

// Terminates the VoIP toolkit; once it has stopped, switches to WaitingForWorkState,
// or to RetrievingUserVoipInfoState if enabling was requested meanwhile.
public class TerminatingVoipFrameworkState extends AbstractVoipManagerState {
	
	private static ScsLog Log = new ScsLog(TerminatingVoipFrameworkState.class);

	private static final long UNREASONABLE_TIMEOUT = 30000; // 30 seconds
	private static final long WAKELOCK_INTERVAL = 500;
	
	private boolean doNotEnable = true;
	private static boolean mSendReport = true;
	private VoipToolkit mVoipTk;
	
	public TerminatingVoipFrameworkState(VoipManagerStateMachine voipManagerStateMachine) {
		super(voipManagerStateMachine);
	}
	
	public void doEntryAction()
	{
		Log.d("ScsCommander", "doEntryAction");
		mVoipTk = getVoipManager().getVoipTk();
		if (mVoipTk == null) {
			Log.e("ScsCommander", "doEntryAction voipTk is unavailable - stall voip");
			getFsm().changeState(getFsm().mWaitingForWorkState);
		}
		else {
			// The reset is needed because the field belongs to the instance and keeps its value
			// from the last visit.
			doNotEnable = true;
			getVoipManager().armTimer(UNREASONABLE_TIMEOUT, WAKELOCK_INTERVAL);
			mVoipTk.terminate();
		}
	}

	@Override
	public void notifyTimerExpired() {
		Log.w("ScsCommander", "notifyTimerExpired" + " - unreasonable delay encountered");
		getVoipManager().disarmTimer();
		if (mSendReport) {
			ScsCommander.getInstance().generateSilentReportAsync(new Exception("Unreasonable delay in TerminatingVoipFrameworkState state"));
			mSendReport = false;  // only send once in app lifetime
		}
		// On timeout the manager is told the VoipToolkit terminated, instead of waiting any longer
		// for the VoipToolkit to report.
		getVoipManager().voipTkTerminated();
	}

	@Override
	public void voipTkTerminated() {
		if (doNotEnable) {
			Log.d("ScsCommander", "voipTkTerminated doNotEnable is on");
			getFsm().changeState(getFsm().mWaitingForWorkState);
		}
		else {
			Log.d("ScsCommander", "voipTkTerminated doNotEnable is off");
			getFsm().changeState(getFsm().mRetrievingUserVoipInfoState);
		}
	}
	
	@Override
	public void voipTkStopped() {
		Log.d("ScsCommander", "voipTkStopped");
		if (doNotEnable) {
			Log.d("ScsCommander", "voipTkStopped doNotEnable is on");
			getFsm().changeState(getFsm().mWaitingForWorkState);
		}
		else {
			Log.d("ScsCommander", "voipTkStopped doNotEnable is off");
			getFsm().changeState(getFsm().mRetrievingUserVoipInfoState);
		}
	}
	
	@Override
	public void disableVoip(boolean voluntary, VoipManager.VoipDisableReason reason) {
		Log.d("ScsCommander", "disableVoip " + voluntary);
		doNotEnable = true;
	}
	
	@Override
	public void enableVoip() {
		Log.d("ScsCommander", "enableVoip");
		doNotEnable = false;
	}		
}
