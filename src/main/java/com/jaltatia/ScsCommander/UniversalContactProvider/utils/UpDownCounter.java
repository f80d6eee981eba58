package com.jaltatia.ScsCommander.UniversalContactProvider.utils;

/**
 * Counts the answers still awaited from a number of asynchronous requests.
 *
 * decrement() returns true exactly once, for the answer that brings the count to zero. After
 * clear() no later decrement() returns true, so the remaining answers are ignored.
 */
public class UpDownCounter {

	private int mCount;
	private boolean mCleared;

	public UpDownCounter(int count) {
		mCount = count;
	}

	/**
	 * @return true only for the call that brings the count to zero
	 */
	public synchronized boolean decrement() {
		if (mCleared || mCount <= 0) {
			return false;
		}
		mCount--;
		return mCount == 0;
	}

	public synchronized void clear() {
		mCleared = true;
		mCount = 0;
	}
}
