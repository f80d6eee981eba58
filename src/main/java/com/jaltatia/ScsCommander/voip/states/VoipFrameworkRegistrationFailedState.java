/*
 * Short-retry registration-failure state. The shared base arms a 20 s timer (1 × 20 × 1000 ms) on
 * entry. When the timer fires, this state disarms it and moves to terminating-to-be-enabled, which
 * terminates the toolkit and then retries setup unless VoIP was disabled meanwhile.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;

/*
 * VoipFramework Registration has failed. It will retry after designated time interval.
 */
public class VoipFrameworkRegistrationFailedState extends VoipFrameworkRegistrationFailedStateAbstract {

	private static ScsLog Log = new ScsLog(VoipFrameworkRegistrationFailedState.class);
	private static final long REGISTRATION_FAILURE_RETRY_TIMOUT_MSEC = 1 * 20 * 1000;

	public VoipFrameworkRegistrationFailedState(VoipManagerStateMachine fsm) {
		super(fsm);
		setFailureTimeout(REGISTRATION_FAILURE_RETRY_TIMOUT_MSEC);
	}

	public void notifyTimerExpired() {
		Log.d("ScsCommander", "notifyTimerExpired");
		getVoipManager().disarmTimer();
		getFsm().changeState(getFsm().mTerminatingVoipFrameworkToBeEnabledState);
	}
}
