package com.calmelio.beehd.utils;

/**
 * Lets native code schedule a wake-up of the device for a critical operation and cancel it.
 */
public interface ICriticalOpScheduler {
	/**
	 * @return the id of the scheduled op, or -1 when it can't be scheduled.
	 */
	public int scheduleCriticalOp(long startingSince, long duration, long appCookie);

	public void cancelCriticalOp(int opId);
}
