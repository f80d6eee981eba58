/*
 * Shared behavior of the registration-failed states. Subclasses set the retry delay in their
 * constructor, and entry arms the VoipManager timer with it. Any disableVoip call moves to
 * terminating, whatever its arguments. Expiry handling is left to subclasses, since this class
 * defines no notifyTimerExpired.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipToolkit;

/*
 * VoipFramework Registration has failed. It will retry after designated time interval.
 */
public class VoipFrameworkRegistrationFailedStateAbstract extends AbstractVoipManagerState {

	private static ScsLog Log = new ScsLog(VoipFrameworkRegistrationFailedStateAbstract.class);
	private VoipToolkit mVoipTk;
	/**
	 * Stays 0 until setFailureTimeout is called; both subclasses set it in their constructors,
	 * before the state can be entered.
	 */
	private long mFailureTimeoutMsec;

	public VoipFrameworkRegistrationFailedStateAbstract(VoipManagerStateMachine fsm) {
		super(fsm);

	}

	void setFailureTimeout(long failureTimeoutMsec) {
		mFailureTimeoutMsec = failureTimeoutMsec;
	}
	
	public void doEntryAction() {
		Log.d("ScsCommander", "doEntryAction");
		mVoipTk = getVoipManager().getVoipTk();
		if (mVoipTk == null) {
			Log.e("ScsCommander", "doEntryAction voipTk is unavailable - stall voip");
			getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
			return;
		}
		
		getVoipManager().armTimer(mFailureTimeoutMsec);
		return;
	}

	public void disableVoip(boolean unregister, VoipManager.VoipDisableReason reason) {
		Log.d("ScsCommander", "disableVoip " + unregister);
		getFsm().changeState(getFsm().mTerminatingVoipFrameworkState);
		return;
	}
}
