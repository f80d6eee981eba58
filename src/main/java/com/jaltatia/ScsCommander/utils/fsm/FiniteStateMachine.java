/*
 * Keeps one current state for a named machine and runs its entry and exit hooks: start enters the
 * first state, changeState exits the old state before entering the new one, and stop exits without
 * entering.
 */
package com.jaltatia.ScsCommander.utils.fsm;

import com.jaltatia.ScsCommander.logging.ScsLog;

public class FiniteStateMachine {

	private static ScsLog Log = new ScsLog(FiniteStateMachine.class);

	private String mName;
	private AbstractState mCurrentState = null;

	/**
	 * Requires an earlier start, since both the log line and doExitAction dereference the current
	 * state.
	 */
	public void changeState(AbstractState state) {
		Log.d("ScsCommander", "FSM '" + mName + "' transitioning states: "
				+ mCurrentState.getName() + "->" + state.getName());
		mCurrentState.doExitAction();
		mCurrentState = state;
		mCurrentState.doEntryAction();
	};

	protected FiniteStateMachine(String name) {
		mName = name;
	}

	protected void start(AbstractState state) {
		Log.d("ScsCommander", "Starting FSM '" + mName
				+ "' with initial state " + state.getName());
		mCurrentState = state;
		mCurrentState.doEntryAction();
	}

	/**
	 * The given final state becomes current, but its doEntryAction is never run; end then sets the
	 * current state to null.
	 */
	protected void stop(AbstractState state) {
		Log.d("ScsCommander", "Stoping FSM '" + mName
				+ "' with final state " + state.getName());
		mCurrentState.doExitAction();
		mCurrentState = state;
	}

	protected void end() {
		Log.d("ScsCommander", "End FSM");
		mCurrentState = null;
	}

	protected AbstractState getCurrentState() {
		return mCurrentState;
	}

}
