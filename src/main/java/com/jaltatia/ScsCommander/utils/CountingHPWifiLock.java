/*
 * Keeps one process-wide high-performance Wi-Fi lock held while any caller holds a reference,
 * using a static counter guarded by the class monitor. acquire takes the platform lock only when
 * the counter goes from 0 to 1, and release drops it only when the counter goes from 1 to 0, so
 * each acquire must be paired with one release. On each final release the held duration is added
 * to a running total and compared with a longest interval stored in shared preferences. Abnormal
 * counters or hold times send at most one silent report per held period. Below API level 12 the
 * lock is taken through CountingWifiLock and counted there.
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

public class CountingHPWifiLock {
    private static ScsLog Log = new ScsLog(CountingHPWifiLock.class);

    /**
     * Number of outstanding acquire calls; the lock is taken when this leaves zero and released
     * when it returns to zero.
     */
    private static int mCounter = 0;
    /**
     * Set after one silent report so that further anomalies in the same held period send nothing
     * more; cleared on the final release.
     */
    private static boolean mSent = false;
    /**
     * Sum of all completed held periods in ms, kept only in memory and only logged.
     */
    private static long mElapsedTime = 0;
    /**
     * Longest held period; zero means it has not been loaded from preferences yet, so it is read
     * on the next final release.
     */
    private static long mLongestTime = 0;
    /**
     * elapsedRealtime at the 0-to-1 transition; every release, nested or final, measures from
     * here.
     */
    private static long mStartLock;
    private static WifiManager.WifiLock mWifiLock;
    private static int mApiLevel = Build.VERSION.SDK_INT;

    private static final int UNREASONABLY_LARGE_COUNTER = 10;
    private static final long UNREASONABLY_LONG_TIME = 1471228928;
    private static final String LONGEST_LOCK_INTERVAL = "LONGEST_WIFI_LOCK_INTERVAL";

    public static class WifiHPLockException extends Exception {
        private static final long serialVersionUID = 123456465670L;

        WifiHPLockException(String message) {
            super(message);
        }
    }

    public synchronized static void acquire() {
        if (0 == mCounter){
            // The start time is taken before the lock is acquired, so the measured interval
            // includes the time acquireLock spends.
            mStartLock = SystemClock.elapsedRealtime();
            acquireLock();
        }
        Log.d("ScsCommander", "acquire before: " + mCounter);
        ++mCounter;
        // Example: the eleventh nested acquire makes the counter 11, which exceeds 10, so it warns
        // and reports if no report was sent in this held period.
        if (mCounter > UNREASONABLY_LARGE_COUNTER){
            Log.w("ScsCommander", "acquire !!!! abnormal lock counter " + mCounter);
            if (!mSent){
                WifiHPLockException unreasonable = new WifiHPLockException("Wifi lock held counter: " + mCounter);
                ScsCommander.getInstance().generateSilentReportAsync(unreasonable);
                mSent = true;
            }
        }
    }

    public synchronized static void release()
    {
        Log.d("ScsCommander", "release before: " + mCounter);
        long elapsed = SystemClock.elapsedRealtime() - mStartLock;
        // An unmatched release warns and returns without touching the counter, the lock or the
        // statistics.
        if ((0 == mCounter) ) {
            Log.w("ScsCommander", "release !!!! abnormal lock counter: " + mCounter);
            if (!mSent){
                WifiHPLockException unreasonable = new WifiHPLockException("Wifi lock abnormal counter: " + mCounter);
                ScsCommander.getInstance().generateSilentReportAsync(unreasonable);
                mSent = true;
            }
            return;
        }
        else if (elapsed > UNREASONABLY_LONG_TIME) {
            Log.w("ScsCommander", "release !!!! abnormal elapsed: " + elapsed);
            if (!mSent){
                WifiHPLockException unreasonable = new WifiHPLockException("Wifi lock held ms: " + elapsed);
                ScsCommander.getInstance().generateSilentReportAsync(unreasonable);
                mSent = true;
            }
        }
        --mCounter;
        if (0 == mCounter) {
            mElapsedTime += elapsed;
            // Loads the persisted maximum lazily; if the stored value is also 0, it is read again
            // on the next final release.
            if(0 == mLongestTime){
                mLongestTime = ScsSharedPreferences.getInstance().getLong(LONGEST_LOCK_INTERVAL, 0);
            }
            if (elapsed > mLongestTime){
                mLongestTime = elapsed;
                // commit writes synchronously, on the caller's thread while the class monitor is
                // held.
                ScsSharedPreferences.getInstance().edit().putLong(LONGEST_LOCK_INTERVAL, mLongestTime).commit();
            }
            mSent = false;
            releaseLock();
        }
        Log.d("ScsCommander", "release elapsed: " + elapsed + ":" + mElapsedTime + ":" + mLongestTime);
    }

    @SuppressLint("InlinedApi")
    private synchronized static void acquireLock (){
        // On API 12+ this drops any lock object still referenced before a new one is created.
        releaseLock();
        WifiManager wifiManager = (WifiManager) ScsCommander.getInstance().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL_HIGH_PERF exists from API 12; older devices use the regular counted Wi-Fi
        // lock instead.
        if (mApiLevel >= 12) {
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.jaltatia.ScsCommander.ScSCommander." +
                    "WIFIHPLock");
            mWifiLock.acquire();
        }
        else {
            CountingWifiLock.acquire();
            Log.d("ScsCommander", "acquireLock using regular WifiLock with API level " + mApiLevel);
        }
    }

    /**
     * Uses the same API-level branch as acquireLock; on older devices it calls
     * CountingWifiLock.release, which decrements that class's shared counter instead of releasing
     * a local object.
     */
    private static synchronized void releaseLock (){
        if (mApiLevel >= 12) {
            if (null != mWifiLock) {
                mWifiLock.release();
                mWifiLock = null;
            }
        }
        else {
            Log.d("ScsCommander", "releaseLock using regular WifiLock with API level " + mApiLevel);
            CountingWifiLock.release();
        }
    }
}
