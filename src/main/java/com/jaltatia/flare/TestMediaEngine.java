package com.jaltatia.flare;

import android.content.Context;

import com.jaltatia.scpmedia.SCPMediaEngine;

/**
 * Adds nothing to SCPMediaEngine; it only forwards the context.
 */
public class TestMediaEngine extends SCPMediaEngine {

	/**
	 * Constructs SCP Media Engine object. 
	 * 
	 * @param context Platform context.
	 */
	public TestMediaEngine(Context context) {
		super(context);
	}
}
