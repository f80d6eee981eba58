/*
 * Wraps android.util.Log so each message goes out under the fixed tag "ScsCommander", prefixed by
 * the calling thread's id in parentheses and the owning class's simple name, then ":::" and the
 * text. A message is emitted only when ScsLogManager.isLoggable allows its level. Overloads that
 * take a tag ignore it and delegate to the tag-less forms. For example, d("start") on thread 12
 * from OngoingLogCollector logs "(12)OngoingLogCollector:::start".
 */
package com.jaltatia.ScsCommander.logging;

import android.util.Log;

import com.jaltatia.ScsCommander.ScsLogManager;

/**
 * Custom implementation of Android Log class. For use with {@link ScsLogManager}
 * 
 */
public class ScsLog {
	private static final String DELIMITER = ":::";
	private String mClassName;

    public ScsLog(@SuppressWarnings("rawtypes") Class theClass){
    	// Computed once per instance, so each message only concatenates strings.
    	mClassName = theClass.getSimpleName();
    }

	/**
	 * The tag argument plays no part; the decision rests on the level alone.
	 */
	private boolean isLoggable(String tag, int level) {
		return ScsLogManager.isLoggable(level);
	}

	public void d(String msg) {
		if (isLoggable("ScsCommander", Log.DEBUG)){
			Log.d("ScsCommander", "(" + Thread.currentThread().getId() + ")" + mClassName + DELIMITER + msg);
		}
	}

	public void d(String msg, Throwable throwable) {
		if (isLoggable("ScsCommander", Log.DEBUG)) {
			Log.d("ScsCommander", "(" + Thread.currentThread().getId() + ")" + mClassName + DELIMITER + msg, throwable);
		}
	}

	/**
	 * The caller's tag is dropped, so every message ends up under "ScsCommander" whatever tag was
	 * passed.
	 */
	public void d(String tag, String msg) {
		d(msg);
	}

	public void d(String tag, String msg, Throwable throwable) {
		d(msg, throwable);
	}

	public void i(String msg) {
		if (isLoggable("ScsCommander", Log.INFO)){
			Log.i("ScsCommander", "(" + Thread.currentThread().getId() + ")" + mClassName + DELIMITER + msg);
		}
	}

	public void i(String msg, Throwable throwable) {
		if (isLoggable("ScsCommander", Log.INFO)) {
			Log.i("ScsCommander", "(" + Thread.currentThread().getId() + ")" + mClassName + DELIMITER + msg, throwable);
		}
	}

	public void i(String tag, String msg) {
		i(msg);
	}

	public void i(String tag, String msg, Throwable throwable) {
		i(msg, throwable);
	}

	public void e(String msg) {
		if (isLoggable("ScsCommander", Log.ERROR)) {
			Log.e("ScsCommander", "(" + Thread.currentThread().getId() + ")" + mClassName + DELIMITER + msg);
		}
	}

	public void e(String msg, Throwable throwable) {
		if (isLoggable("ScsCommander", Log.ERROR)) {
			Log.e("ScsCommander", "(" + Thread.currentThread().getId() + ")" + mClassName + DELIMITER + msg, throwable);
		}
	}

	public void e(String tag, String msg) {
		e(msg);
	}

	public void e(String tag, String msg, Throwable throwable) {
		e(msg, throwable);
	}

	/**
	 * Same delegation as the other levels: the tag is ignored and the verbose check applies.
	 */
	public void v(String tag, String msg) {
		v(msg);
	}

	public void v(String tag, String msg, Throwable throwable) {
		v(msg, throwable);
	}

	public void v(String msg) {
		if (isLoggable("ScsCommander", Log.VERBOSE)) {
			Log.v("ScsCommander", "(" + Thread.currentThread().getId() + ")" + mClassName + DELIMITER + msg);
		}
	}

	public void v(String msg, Throwable throwable) {
		if (isLoggable("ScsCommander", Log.VERBOSE)) {
			Log.v("ScsCommander", "(" + Thread.currentThread().getId() + ")" + mClassName + DELIMITER + msg, throwable);
		}
	}

	public void w(String tag, String msg) {
		w(msg);
	}

	public void w(String tag, String msg, Throwable throwable) {
		w(msg, throwable);
	}

	public void w(String msg) {
		if (isLoggable("ScsCommander", Log.WARN)) {
			Log.w("ScsCommander", "(" + Thread.currentThread().getId() + ")" + mClassName + DELIMITER + msg);
		}
	}

	public void w(String msg, Throwable throwable) {
		if (isLoggable("ScsCommander", Log.WARN)) {
			Log.w("ScsCommander", "(" + Thread.currentThread().getId() + ")" + mClassName + DELIMITER + msg, throwable);
		}
	}
}
