/*
 * Keeps one process-wide Wi-Fi lock held while any caller holds a reference, using a static
 * counter guarded by the class monitor. acquire takes the platform lock only when the counter goes
 * from 0 to 1, and release drops it only when it returns to 0. Each final release adds the held
 * time to an in-memory total and updates a longest interval stored in shared preferences. Abnormal
 * counters or hold times send at most one silent report per held period. The lock mode is read
 * from a preference on each fresh hold, so a change takes effect on the next 0-to-1 acquire.
 */
package com.jaltatia.ScsCommander.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;

public class CountingWifiLock {
    private static ScsLog Log = new ScsLog(CountingWifiLock.class);

    public static class  WifiLockException extends Exception {
        private static final long serialVersionUID = 123456465670L;

        WifiLockException(String message) {
            super(message);
        }
    }

    private static int mCounter = 0;
    private static boolean mSent = false;
    private static long mElapsedTime = 0;
    private static long mLongestTime = 0;
    private static long mStartLock;
    private static WifiManager.WifiLock mWifiLock;
    private static int mApiLevel = Build.VERSION.SDK_INT;
    /**
     * The last value read from the preference; it is refreshed on each fresh acquire at API 12+
     * and used only there.
     */
    private static boolean mUseHighPowerWifiLock = false;

    private static final int UNREASONABLY_LARGE_COUNTER = 10;
    private static final long UNREASONABLY_LONG_TIME = 1471228928;
    /**
     * The same key string that CountingHPWifiLock uses, so both classes read and update one stored
     * maximum.
     */
    private static final String LONGEST_LOCK_INTERVAL = "LONGEST_WIFI_LOCK_INTERVAL";
    private static final String USE_HIGH_POWER_WIFI_LOCK = "USE_HIGH_POWER_WIFI_LOCK";

    public synchronized static void acquire() {
        if (0 == mCounter){
            // The start time is taken before acquiring, so the interval includes the time
            // acquireLock spends.
            mStartLock = SystemClock.elapsedRealtime();
            acquireLock();
        }
        Log.d("ScsCommander", "acquire before: " + mCounter);
        ++mCounter;
        // Example: the eleventh nested acquire gives a counter of 11, which exceeds 10, so it
        // warns and reports at most once until the final release.
        if (mCounter > UNREASONABLY_LARGE_COUNTER){
            Log.w("ScsCommander", "acquire !!!! abnormal lock counter " + mCounter);
            if (!mSent){
                WifiLockException unreasonable = new WifiLockException("Wifi lock held counter: " + mCounter);
                ScsCommander.getInstance().generateSilentReportAsync(unreasonable);
                mSent = true;
            }
        }
    }

    public synchronized static void release()
    {
        Log.d("ScsCommander", "release before: " + mCounter);
        long elapsed = SystemClock.elapsedRealtime() - mStartLock;
        // An unmatched release warns and returns early, leaving the counter, the lock and the
        // statistics untouched.
        if ((0 == mCounter) ) {
            Log.w("ScsCommander", "release !!!! abnormal lock counter: " + mCounter);
            if (!mSent){
                WifiLockException unreasonable = new WifiLockException("Wifi lock abnormal counter: " + mCounter);
                ScsCommander.getInstance().generateSilentReportAsync(unreasonable);
                mSent = true;
            }
            return;
        }
        else if (elapsed > UNREASONABLY_LONG_TIME) {
            Log.w("ScsCommander", "release !!!! abnormal elapsed: " + elapsed);
            if (!mSent){
                WifiLockException unreasonable = new WifiLockException("Wifi lock held ms: " + elapsed);
                ScsCommander.getInstance().generateSilentReportAsync(unreasonable);
                mSent = true;
            }
        }
        --mCounter;
        if (0 == mCounter) {
            mElapsedTime += elapsed;
            // Loads the persisted maximum lazily; a stored value of zero is read again on the next
            // final release.
            if(0 == mLongestTime){
                mLongestTime = ScsSharedPreferences.getInstance().getLong(LONGEST_LOCK_INTERVAL, 0);
            }
            if (elapsed > mLongestTime){
                mLongestTime = elapsed;
                ScsSharedPreferences.getInstance().edit().putLong(LONGEST_LOCK_INTERVAL, mLongestTime).commit();
            }
            // The report latch is cleared only when the lock is fully released, so the next held
            // period can report again.
            mSent = false;
            releaseLock();
        }
        Log.d("ScsCommander", "release elapsed: " + elapsed + ":" + mElapsedTime + ":" + mLongestTime);
    }

    @SuppressLint("InlinedApi")
    private synchronized static void acquireLock (){
        // Drops any lock object still referenced before a new one is created, so at most one is
        // held.
        releaseLock();
        WifiManager wifiManager = (WifiManager) ScsCommander.getInstance().getSystemService(Context.WIFI_SERVICE);
        // The default for every API level; it is upgraded only when the API is 12+ and the
        // preference is true.
        int wifiLockMode = WifiManager.WIFI_MODE_FULL;

        if (mApiLevel >= 12) {
            // Read with a default of false, so without the preference the regular full mode is
            // used.
            mUseHighPowerWifiLock = ScsSharedPreferences.getInstance().getBoolean(USE_HIGH_POWER_WIFI_LOCK, false);
            if (mUseHighPowerWifiLock)
            wifiLockMode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            }
        mWifiLock = wifiManager.createWifiLock(wifiLockMode, "com.jaltatia.ScsCommander.ScSCommander." +
                "WIFILock");
        mWifiLock.acquire();
    }

    /**
     * A no-op when nothing is held, which is the case on the first acquire.
     */
    private static synchronized void releaseLock (){
        if (null != mWifiLock) {
            mWifiLock.release();
            mWifiLock = null;
        }
    }


}
