/*
 * Loads gnustl_shared before breakpad at class load, then exposes two native minidump calls.
 */
package com.jaltatia.breakpad;

public class Breakpad {
	static {
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("breakpad");
	}

	public static native void installExceptionHandler(final String dumpPath);
	public static native boolean writeMinidump(final String dumpPath);
}
