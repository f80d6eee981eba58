/*
 * Base class for the VoIP manager's states. It holds the state machine, reaches the manager
 * through it, and gives every event a default handler that only logs an error naming the current
 * state. A state overrides just the events it accepts, so an event it does not expect is logged
 * and then ignored, with no transition. Timeouts belong to one state: the exit action disarms the
 * manager's timer on every state change, so a state that needs a timeout arms its own.
 */
package com.jaltatia.ScsCommander.voip.states;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.utils.fsm.AbstractState;
import com.jaltatia.ScsCommander.voip.UserVoipInfo;
import com.jaltatia.ScsCommander.voip.VoipManager;
import com.jaltatia.ScsCommander.voip.VoipManagerActions;
import com.jaltatia.ScsCommander.voip.VoipManagerStateMachine;
import com.jaltatia.ScsCommander.voip.VoipRegistrationError;

public abstract class AbstractVoipManagerState extends AbstractState
{
	private static ScsLog Log = new ScsLog(AbstractVoipManagerState.class);

	private VoipManagerStateMachine mVoipManagerStateMachine;
	
	public AbstractVoipManagerState(VoipManagerStateMachine voipManagerStateMachine)
	{
		mVoipManagerStateMachine = voipManagerStateMachine;
	}

	/**
	 * Package-private accessors for the states; the manager is always reached through the machine
	 * and is not stored here.
	 */
	VoipManagerStateMachine getFsm() { return mVoipManagerStateMachine; }
	VoipManagerActions getVoipManager() { return getFsm().getVoipManager(); }

	/**
	 * Runs on every exit, so a timeout armed by one state is disarmed before the next state takes
	 * over.
	 */
	@Override
	public void doExitAction() {
		getVoipManager().disarmTimer();
	}

	/**
	 * Helper for subclasses that takes an int delay; the states shown call the manager's armTimer
	 * directly with long delays instead.
	 */
	protected void armTimer(int delay) {
		getVoipManager().armTimer(delay);
	}

	public void notifyXmppConnectionUp()
	{
		Log.e("ScsCommander", "notifyXmppConnectionUp Unexpected event while in state " + getName());
	}

	public void notifyXmppConnectionDown()
	{
		Log.e("ScsCommander", "notifyXmppConnectionDown Unexpected event while in state " + getName());
	}

	public void notifyTimerExpired()
	{
		Log.e("ScsCommander", "notifyTimerExpired Unexpected event while in state " + getName());
	}
	
	public void processVoipInfoResult(ScsResult op, UserVoipInfo voipSettings) {
		Log.e("ScsCommander", "processVoipInfoResult Unexpected event while in state " + getName());
	}

	public void enableVoip() {
		Log.e("ScsCommander", "enableVoip Unexpected event while in state " + getName());
	}

	public void disableVoip(boolean involuntary, VoipManager.VoipDisableReason reason) {
		Log.e("ScsCommander", "disableVoip(" + involuntary + ", " + reason + ") Unexpected event while in state " + getName());
	}

	public void voipTkSuspended() {
		Log.e("ScsCommander", "voipTkSsuspended Unexpected event while in state " + getName());
	}

	public void voipTkStarted() {
		Log.e("ScsCommander", "voipTkStarted Unexpected event while in state " + getName());
	}

	public void voipTkStopped() {
		Log.e("ScsCommander", "voipTkStopped Unexpected event while in state " + getName());
	}

	public void voipTkRestarted() {
		Log.e("ScsCommander", "voipTkRestarted Unexpected event while in state " + getName());
	}

	public void voipTkStartFailed() {
		Log.e("ScsCommander", "voipTkStartFailed Unexpected event while in state " + getName());
	}

	public void voipTkRestartFailed() {
		Log.e("ScsCommander", "voipTkRestartFailed Unexpected event while in state " + getName());
	}

	public void voipTkTerminated() {
		Log.e("ScsCommander", "voipTkTerminated Unexpected event while in state " + getName());
	}

	public void voipTkRegistrationSuccessful() {
		Log.e("ScsCommander", "voipTkRegistrationSuccessful Unexpected event while in state " + getName());
	}

	/**
	 * The error argument does not appear in the log, unlike disableVoip, which logs both its
	 * arguments.
	 */
	public void voipTkRegistrationFailed(VoipRegistrationError error) {
		Log.e("ScsCommander", "voipTkRegistrationFailed Unexpected event while in state " + getName());
	}

	public void voipTkUnregistered() {
		Log.e("ScsCommander", "voipTkUnregistered Unexpected event while in state " + getName());
	}

	public void voipTkUnregisteredWithError(VoipRegistrationError error) {
		Log.e("ScsCommander", "voipTkUnregisteredWithError Unexpected event while in state " + getName());
	}
}
