/*
 * Extends ToneGenerator to count live instances in a static atomic counter, incremented on
 * construction and decremented in finalize. Each change logs the new count, and the verbose log
 * attaches a fresh Exception so its stack trace shows where the instance was created or finalized.
 */
package com.jaltatia.ScsCommander.utils;

import android.media.ToneGenerator;

import com.jaltatia.ScsCommander.logging.ScsLog;

import java.util.concurrent.atomic.AtomicInteger;

public class ToneGeneratorWrapper extends ToneGenerator {
	
	private static ScsLog Log = new ScsLog(ToneGeneratorWrapper.class);

	// Number of live instances
	private static final AtomicInteger sm_instanceCounter = new AtomicInteger(0);

	public ToneGeneratorWrapper(int streamType, int volume) {
		super(streamType, volume);
		
		int instance = sm_instanceCounter.incrementAndGet();
		
		Log.d("ScsCommander", "ctor count: " + instance + " this: " + this);
		Log.v("ScsCommander", "ctor count: " + instance + " this: " + this, new Exception(""));
	}
	@Override
	protected void finalize() {

		int instance = sm_instanceCounter.decrementAndGet();
		
		Log.d("ScsCommander", "finalize count: " + instance + " this: " + this);
		Log.v("ScsCommander", "finalize count: " + instance + " this: " + this, new Exception(""));

		// Calls super.finalize so ToneGenerator's own finalization still runs after the count
		// drops.
		super.finalize();
	}	

}
