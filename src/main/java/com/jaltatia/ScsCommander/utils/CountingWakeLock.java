/*
 * Keeps one process-wide partial wake lock held while any caller holds a reference, counted in
 * static state guarded by the class monitor. acquire creates and takes the wake lock only when the
 * counter goes from 0 to 1, and release drops it only when the counter returns to 0, so each
 * acquire needs one matching release. Each final release adds the held time to a running total and
 * updates a longest interval stored in shared preferences. It also times the release call itself;
 * a delay over five seconds is counted, and the longest such delay is stored in preferences.
 * Abnormal counters or hold times send at most one silent report per held period.
 */
package com.jaltatia.ScsCommander.utils;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;

public class CountingWakeLock {
    private static ScsLog Log = new ScsLog(CountingWakeLock.class);

    /**
     * Exception used only as a report payload; this class builds it and passes it to the silent
     * report, never throws it.
     */
    public static class CountingWakeLockException extends Exception {
        private static final long serialVersionUID = 8912345670L;

        CountingWakeLockException(String message) {
            super(message);
        }
    }

    private static int mCounter = 0;
    private static boolean mSent = false;
    private static long mElapsedTime = 0;
    private static long mLongestTime = 0;
    /**
     * Set after acquireLock returns, so, unlike the Wi-Fi lock classes, the interval excludes the
     * time taken to create and take the wake lock.
     */
    private static long mStartLock;
    /**
     * Longest release delay above the five-second threshold; zero means it has not been loaded
     * from preferences yet.
     */
    private static long mLongestReleaseDelta = 0;
    /**
     * Count of release delays above the threshold, stored in preferences; zero triggers a reload
     * from preferences before it is incremented.
     */
    private static long mLongReleaseDeltaCounter = 0;
    private static PowerManager.WakeLock mWakeLock;

    private static final int  UNREASONABLY_LARGE_COUNTER = 20;
    private static final long UNREASONABLY_LONG_TIME_MSEC = 5*60*1000;  // 5 mins
    private static final long VERY_LONG_SLEEP_AFTER_RELEASE_MSEC = 5*1000; // 5 seconds
    private static final int  LIMIT_DELTA_AFTER_RELEASE = 10;
    private static final String LONGEST_LOCK_INTERVAL = "LONGEST_LOCK_INTERVAL";
    private static final String LONGEST_DELTA_AFTER_RELEASE = "LONGEST_DELTA_AFTER_RELEASE";
    private static final String LONG_DELTA_AFTER_RELEASE_COUNTER = "LONG_DELTA_AFTER_RELEASE_COUNTER";
    
    public synchronized static void acquire() {
        if (0 == mCounter){
            acquireLock();
            mStartLock = SystemClock.elapsedRealtime();
        }
        Log.d("ScsCommander", "acquire before: " + mCounter);
        ++mCounter;
        // With a limit of 20, the twenty-first nested acquire is the first one to warn.
        if (mCounter > UNREASONABLY_LARGE_COUNTER){
            Log.w("ScsCommander", "acquire !!!! abnormal lock counter " + mCounter);
            if (!mSent){
                CountingWakeLockException unreasonable = new CountingWakeLockException("Wake lock held counter: " + mCounter);
                ScsCommander.getInstance().generateSilentReportAsync(unreasonable);
                mSent = true;
            }
        }
    }

    public synchronized static void release()
    {
        Log.d("ScsCommander", "release before: " + mCounter);
        // Measured before the counter check, so nested releases also log the time since the first
        // acquire.
        long elapsed = SystemClock.elapsedRealtime() - mStartLock;
        if ((0 == mCounter) ) {
            Log.w("ScsCommander", "release !!!! abnormal lock counter: " + mCounter);
            if (!mSent){
                CountingWakeLockException unreasonable = new CountingWakeLockException("Wake lock abnormal counter: " + mCounter);
                ScsCommander.getInstance().generateSilentReportAsync(unreasonable);
                mSent = true;
            }
            return;
        }
        else if (elapsed > UNREASONABLY_LONG_TIME_MSEC) {
            Log.w("ScsCommander", "release !!!! abnormal elapsed: " + elapsed);
            if (!mSent){
                CountingWakeLockException unreasonable = new CountingWakeLockException("Wake lock held ms: " + elapsed);
                ScsCommander.getInstance().generateSilentReportAsync(unreasonable);
                mSent = true;
            }
        }
        --mCounter;
        long releaseDelta = 0;
        // Only the final release frees the lock and updates statistics; nested releases just
        // decrement.
        if (0 == mCounter) {
            // Timestamp before release.
            long beforeReleaseTimestamp = SystemClock.elapsedRealtime();
            // Add to elapsed time, and check if it's most interval than most locked interval
            mElapsedTime += elapsed;
            if(0 == mLongestTime){
                mLongestTime = ScsSharedPreferences.getInstance().getLong(LONGEST_LOCK_INTERVAL, 0);
            }
            if (elapsed > mLongestTime){
                mLongestTime = elapsed;
                ScsSharedPreferences.getInstance().edit().putLong(LONGEST_LOCK_INTERVAL, mLongestTime).commit();
            }
            // The release sits between the two timestamps, and elapsedRealtime keeps counting
            // through deep sleep, so a large delta means the device slept right after the wake
            // lock was let go.
            releaseLock();
            mSent = false;
            //Timestamp after release.
            long afterReleaseTimestamp = SystemClock.elapsedRealtime();
            // To check whether devices are going on sleep with aggressive power management 
            releaseDelta =  afterReleaseTimestamp - beforeReleaseTimestamp;
            // Example: timestamps of 10000 and 16500 give a releaseDelta of 6500, which is above
            // 5000, so the counter is incremented, and 6500 replaces a stored longest of 6000.
            if (releaseDelta > VERY_LONG_SLEEP_AFTER_RELEASE_MSEC) {
                if (0 == mLongestReleaseDelta) {
                    mLongestReleaseDelta = ScsSharedPreferences.getInstance().getLong(LONGEST_DELTA_AFTER_RELEASE, 0);
                }
                // The counter is loaded before it is incremented, so the stored count keeps
                // growing across process restarts.
                if (0 == mLongReleaseDeltaCounter) {
                    mLongReleaseDeltaCounter = ScsSharedPreferences.getInstance().getLong(LONG_DELTA_AFTER_RELEASE_COUNTER, 0);
                }
                Log.w("ScsCommander", "release found device with aggressive power management " + releaseDelta + " count: " + mLongReleaseDeltaCounter);
                ++mLongReleaseDeltaCounter;
                // Each long delay costs one or two synchronous commits while the class monitor is
                // held.
                ScsSharedPreferences.getInstance().edit().putLong(LONG_DELTA_AFTER_RELEASE_COUNTER, mLongReleaseDeltaCounter).commit();
                
                if (releaseDelta > mLongestReleaseDelta) {
                    mLongestReleaseDelta  = releaseDelta;
                    ScsSharedPreferences.getInstance().edit().putLong(LONGEST_DELTA_AFTER_RELEASE, mLongestReleaseDelta).commit();
                }
                // After the increment the counter is at least 1; the extra warning is logged only
                // for counts that isPowerOfTwo accepts.
                if (mLongReleaseDeltaCounter > 0 && ScsCommander.isPowerOfTwo(mLongReleaseDeltaCounter)) {
                    Log.w("ScsCommander", "release report aggressive power management " + releaseDelta + " count:" + mLongReleaseDeltaCounter);
                }  
            }
        }
        Log.d("ScsCommander", "release elapsed:"  + elapsed + " cumulative:" + mElapsedTime + " longest:" + mLongestTime + " release delta:" + releaseDelta);
    }
    
    private synchronized static void acquireLock (){
        // Drops any previous wake lock object before a new one is created, so at most one is
        // referenced.
        releaseLock();
        PowerManager powerManager = (PowerManager) ScsCommander.getInstance().getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.jaltatia.ScsCommander.ScSCommander");
        mWakeLock.acquire();
    }

    /**
     * The null check makes this a no-op when nothing is held, which is the case on the first
     * acquire.
     */
    private synchronized static void releaseLock (){
        if (null != mWakeLock) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
}
