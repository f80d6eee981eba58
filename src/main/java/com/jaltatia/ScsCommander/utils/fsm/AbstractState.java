package com.jaltatia.ScsCommander.utils.fsm;

public abstract class AbstractState {
	private FiniteStateMachine mFsm;

	/**
	 * Implement state entry logic.
	 */
	public abstract void doEntryAction();

	/**
	 * Implement exit logic.
	 */
	public abstract void doExitAction();

	/**
	 * FSM transition logs use the concrete subclass's simple name.
	 */
	public String getName() {
		return this.getClass().getSimpleName();
	}
}
