package com.jaltatia.ScsCommander.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the proximity sensor is covered (the phone held to the ear during a
 * call), through a proximity screen-off wake lock. Does nothing on devices without one.
 */
public class ProximityManager {

	private PowerManager.WakeLock mWakeLock;
	private boolean mIsEnabled;

	public ProximityManager(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			mWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ScsCommander:proximity");
			mWakeLock.setReferenceCounted(false);
		}
	}

	public synchronized void enable() {
		mIsEnabled = true;
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
	}

	/**
	 * The screen comes back on once the sensor is uncovered.
	 */
	public synchronized void disable() {
		mIsEnabled = false;
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
		}
	}

	public synchronized boolean isEnabled() {
		return mIsEnabled;
	}

	public synchronized void terminate() {
		disable();
		mWakeLock = null;
	}
}
