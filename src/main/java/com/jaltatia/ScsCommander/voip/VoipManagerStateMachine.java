/*
 * Runs the VoIP manager as a finite state machine: the constructor builds one instance of each
 * state bound to this machine, and every outside event (enable or disable requests,
 * settings-retrieval results, toolkit callbacks) is handed to whichever state is current, which
 * decides what happens next. start enters the waiting-for-work state. stop parks the machine in a
 * null state whose entry action does nothing. Both reset the last disable reason. State changes,
 * start and stop each hold a counting wake lock for their duration, and any Throwable they raise
 * is logged rather than passed to the caller.
 */
package com.jaltatia.ScsCommander.voip;

import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;
import com.jaltatia.ScsCommander.utils.fsm.AbstractState;
import com.jaltatia.ScsCommander.utils.fsm.FiniteStateMachine;
import com.jaltatia.ScsCommander.voip.states.AbstractVoipManagerState;
import com.jaltatia.ScsCommander.voip.states.InitializingVoipFrameworkState;
import com.jaltatia.ScsCommander.voip.states.RetrievingUserVoipSettingsState;
import com.jaltatia.ScsCommander.voip.states.RetrievingUserVoipSettingsToBeEnabledState;
import com.jaltatia.ScsCommander.voip.states.TerminatingVoipFrameworkState;
import com.jaltatia.ScsCommander.voip.states.TerminatingVoipFrameworkToBeEnabledState;
import com.jaltatia.ScsCommander.voip.states.VoipFrameworkRegisteredState;
import com.jaltatia.ScsCommander.voip.states.VoipFrameworkRegisteringState;
import com.jaltatia.ScsCommander.voip.states.VoipFrameworkRegistrationFailedState;
import com.jaltatia.ScsCommander.voip.states.VoipFrameworkRegistrationFailedWaitState;
import com.jaltatia.ScsCommander.voip.states.VoipFrameworkResumingState;
import com.jaltatia.ScsCommander.voip.states.VoipFrameworkSuspendedState;
import com.jaltatia.ScsCommander.voip.states.VoipFrameworkSuspendingState;
import com.jaltatia.ScsCommander.voip.states.VoipFrameworkUnregisteringState;
import com.jaltatia.ScsCommander.voip.states.VoipFrameworkUnregisteringToBeEnabledState;
import com.jaltatia.ScsCommander.voip.states.WaitingForWorkState;

public class VoipManagerStateMachine extends FiniteStateMachine {

	private static ScsLog Log = new ScsLog(VoipManagerStateMachine.class);
	/**
	 * Set by disableVoip and reset to NoReason by enableVoip, start and stop, so states can read
	 * through getLastDisableReason why VoIP was last turned off.
	 */
	private VoipManager.VoipDisableReason mLastDisableReason;

	/**
	 * Every state receives this machine as its owner, while the null state receives none.
	 */
	protected VoipManagerStateMachine(VoipManagerActions voipManager) {
		super("VoipManagerFsm");
		Log.d("ScsCommander","ctor " + this.toString());
		mVoipManager = voipManager;
		this.mNullState = new NullVoipManagerState();
		this.mWaitingForWorkState = new WaitingForWorkState(this);
		this.mRetrievingUserVoipInfoState = new RetrievingUserVoipSettingsState(
				this);
		this.mInitializingVoipFrameworkState = new InitializingVoipFrameworkState(
				this);
		this.mTerminatingVoipFrameworkState = new TerminatingVoipFrameworkState(
				this);
		this.mVoipFrameworkRegisteringState = new VoipFrameworkRegisteringState(
				this);
		this.mVoipFrameworkRegisteredState = new VoipFrameworkRegisteredState(
				this);
		this.mVoipFrameworkUnregisteringState = new VoipFrameworkUnregisteringState(
				this);
		this.mVoipFrameworkRegistrationFailedState = new VoipFrameworkRegistrationFailedState(
				this);
		this.mVoipFrameworkRegistrationFailedWaitState = new VoipFrameworkRegistrationFailedWaitState(
				this);
		this.mTerminatingVoipFrameworkToBeEnabledState = new TerminatingVoipFrameworkToBeEnabledState(
				this);
		this.mVoipFrameworkUnregisteringToBeEnabledState = new VoipFrameworkUnregisteringToBeEnabledState(
				this);
		this.mVoipFrameworkSuspendedState = new VoipFrameworkSuspendedState(this);
		this.mVoipFrameworkSuspendingState = new VoipFrameworkSuspendingState(this);
		this.mVoipFrameworkResumingState = new VoipFrameworkResumingState(this);
		this.mRetrievingUserVoipSettingsToBeEnabledState = new RetrievingUserVoipSettingsToBeEnabledState(
				this);
	}

	public VoipManagerActions getVoipManager() {
		return mVoipManager;
	}

	public VoipManager.VoipDisableReason getLastDisableReason() {
		return mLastDisableReason;
	}
	
	/**
	 * The cast holds for every state built in the constructor, including the null state, since all
	 * of them extend AbstractVoipManagerState.
	 */
	public AbstractVoipManagerState getCurrentState() {
		return (AbstractVoipManagerState) super.getCurrentState();
	}

	/**
	 * Because the catch swallows every Throwable from the transition, execution always reaches the
	 * release, so each acquire is matched by one release even when a state's entry action fails.
	 */
	public void changeState(AbstractState newState) {
		CountingWakeLock.acquire();
		try {
			super.changeState(newState);
		} catch (Throwable t) {
			Log.w("ScsCommander","changeState " + this.toString(), t);
		}
		CountingWakeLock.release();
	}


	public void start() {
		CountingWakeLock.acquire();
		try {
			// The reason is reset before entering the first state, so that state's entry action
			// already sees NoReason.
			mLastDisableReason = VoipManager.VoipDisableReason.NoReason;
			super.start(mWaitingForWorkState);
		} catch (Throwable t) {
			Log.w("ScsCommander","start " + this.toString(), t);
		}
		CountingWakeLock.release();
	}

	public void stop() {
		CountingWakeLock.acquire();
		try {
			// The reason is cleared only after the machine has moved to the null state.
			super.stop(mNullState);
			mLastDisableReason = VoipManager.VoipDisableReason.NoReason;
		} catch (Throwable t) {
			Log.w("ScsCommander","stop " + this.toString(), t);
		}
		CountingWakeLock.release();
	}

	public void enableVoip() {
		// The reason is cleared before the event is forwarded, so the current state sees NoReason
		// while it handles the request.
		mLastDisableReason = VoipManager.VoipDisableReason.NoReason;
		getCurrentState().enableVoip();
	}

	public void disableVoip(boolean bLogout, VoipManager.VoipDisableReason disableReason) {
		// The reason is recorded before forwarding, even if the current state ignores the request,
		// so the state and any state it moves to can read it.
		mLastDisableReason = disableReason;
		getCurrentState().disableVoip(bLogout, disableReason);
	}

	public void processVoipInfoResult(ScsResult scsResult,
			UserVoipInfo userVoipInfoResult) {
		// Events are forwarded without a wake lock; the lock is held only if the receiving state
		// calls changeState.
		getCurrentState().processVoipInfoResult(scsResult, userVoipInfoResult);
	}

	public void voipTkStarted() {
		getCurrentState().voipTkStarted();
	}

	public void voipTkStopped() {
		getCurrentState().voipTkStopped();
	}

	public void voipTkStartFailed() {
		getCurrentState().voipTkStartFailed();
	}

	public void voipTkRestarted() {
		getCurrentState().voipTkRestarted();
	}

	public void voipTkRestartFailed() {
		getCurrentState().voipTkRestartFailed();
	}

	public void voipTkRegistrationSuccessful() {
		getCurrentState().voipTkRegistrationSuccessful();
	}

	public void voipTkRegistrationFailed(VoipRegistrationError error) {
		getCurrentState().voipTkRegistrationFailed(error);
	}

	public void voipTkSuspended() {
		getCurrentState().voipTkSuspended();
	}

	public void voipTkTerminated() {
		getCurrentState().voipTkTerminated();
	}

	public void voipTkUnregistered() {
		getCurrentState().voipTkUnregistered();
	}

	public void voipTkUnregisteredWithError(VoipRegistrationError error) {
		getCurrentState().voipTkUnregisteredWithError(error);
	}

	/**
	 * Each state object is created once in the constructor and is public, so it can be passed to
	 * changeState as a transition target.
	 */
	public WaitingForWorkState mWaitingForWorkState;
	public RetrievingUserVoipSettingsState mRetrievingUserVoipInfoState;
	public InitializingVoipFrameworkState mInitializingVoipFrameworkState;
	public TerminatingVoipFrameworkState mTerminatingVoipFrameworkState;
	public VoipFrameworkRegisteringState mVoipFrameworkRegisteringState;
	public VoipFrameworkRegisteredState mVoipFrameworkRegisteredState;
	public VoipFrameworkUnregisteringState mVoipFrameworkUnregisteringState;
	public VoipFrameworkRegistrationFailedState mVoipFrameworkRegistrationFailedState;
	public VoipFrameworkRegistrationFailedWaitState mVoipFrameworkRegistrationFailedWaitState;

	public TerminatingVoipFrameworkToBeEnabledState mTerminatingVoipFrameworkToBeEnabledState;
	public VoipFrameworkUnregisteringToBeEnabledState mVoipFrameworkUnregisteringToBeEnabledState;

	public VoipFrameworkSuspendedState mVoipFrameworkSuspendedState;
	public VoipFrameworkSuspendingState mVoipFrameworkSuspendingState;
	public VoipFrameworkResumingState mVoipFrameworkResumingState;

	public RetrievingUserVoipSettingsToBeEnabledState mRetrievingUserVoipSettingsToBeEnabledState;

	// State the machine is parked in once stopped; does nothing on entry.
	private class NullVoipManagerState extends AbstractVoipManagerState {

		/**
		 * It has no owning machine, so this state has nothing to call back into.
		 */
		NullVoipManagerState() {
			super(null);
		}

		/**
		 * Empty, so that stopping starts no further work.
		 */
		@Override
		public void doEntryAction() {
		}

	}

	/**
	 * The state that stop moves the machine into.
	 */
	private NullVoipManagerState mNullState;
	/**
	 * Supplied to the constructor and returned by getVoipManager.
	 */
	private VoipManagerActions mVoipManager;

}
