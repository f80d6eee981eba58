package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;

/*
 * VoipFramework Registration has failed. It will retry after designated time interval.
 * This is a permanent failure state, therefore it will wait for a longer period of time.
 */
public class VoipFrameworkRegistrationFailedWaitState extends VoipFrameworkRegistrationFailedStateAbstract {

	private static ScsLog Log = new ScsLog(VoipFrameworkRegistrationFailedWaitState.class);
	/**
	 * 1 * 15 * 60 * 1000 = 900000 ms, or 15 minutes.
	 */
	private static final long REGISTRATION_FAILURE_LONG_RETRY_TIMOUT_MSEC = 1 * 15 * 60 * 1000;

	public VoipFrameworkRegistrationFailedWaitState(VoipManagerStateMachine fsm) {
		super(fsm);
		setFailureTimeout(REGISTRATION_FAILURE_LONG_RETRY_TIMOUT_MSEC);
	}

	public void notifyTimerExpired() {
		Log.d("ScsCommander", "notifyTimerExpired");
		getVoipManager().disarmTimer();
		// Uses the same retry path as the short failure state, only after the longer wait.
		getFsm().changeState(getFsm().mTerminatingVoipFrameworkToBeEnabledState);
	}
	
}
