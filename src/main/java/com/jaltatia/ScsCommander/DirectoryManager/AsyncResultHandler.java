package com.jaltatia.ScsCommander.DirectoryManager;

import android.os.Handler;

import com.jaltatia.ScsCommander.services.ScsAgent.ScsResult;

/**
 * AsyncResultHandler is a simple class that allows a value returned from an asynchronous call to be
 * posted back and processed on the main thread. 
 *
 * @param <T> type of the posted result
 */
public abstract class AsyncResultHandler<T> {
	private T mResult;
	/**
	 * Bound to the Looper of the thread that constructs this object; constructing it on a thread
	 * without a Looper throws.
	 */
	private Handler mHandler = new Handler();
	public abstract void processResult(ScsResult scsResult, T result);
	public void postResult(final ScsResult scsResult, final T result) {
		mResult = result;
		/*
		 * The processResult() call will occur on the thread that created this handler, due to the
		 * default constructor of Handler.
		 */
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				processResult(scsResult, result);		
			}			
		});					
	}
}
