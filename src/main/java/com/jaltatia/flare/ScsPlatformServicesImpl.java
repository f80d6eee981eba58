/*
 * Wraps the base platform services so that each alarm and wake-lock handle it hands out is
 * recorded, letting doCleanup cancel or release whatever is still outstanding before it sets
 * mTerminated, which turns the alarm and wake-lock methods into no-ops. Wake locks go through
 * CountingWakeLock: getWakeLock acquires one and records a new handle, while releaseWakeLock only
 * schedules doReleaseWakeLock on the UI thread 5 ms later. Unknown or excess releases are logged
 * and raise at most one silent report. reportDelays keeps a call count and the largest of two
 * delay arguments in shared preferences.
 */
package com.jaltatia.flare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.ScsSharedPreferences;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.CountingWakeLock;
import com.jaltatia.clientplatform.PlatformServicesImpl;

import java.util.HashSet;
import java.util.Iterator;

public class ScsPlatformServicesImpl extends PlatformServicesImpl {

    private static ScsLog Log = new ScsLog(ScsPlatformServicesImpl.class);

    /**
     * Pre-incremented by getWakeLock, so the first handle returned is 2; a live handle is never 0,
     * the value returned after termination.
     */
    private long mWakeLockId = 1;
    /**
     * Wake locks acquired through this object and not yet released; doReleaseWakeLock and
     * doCleanup decrement it.
     */
    private int mWakeLockCounter = 0;
    /**
     * Set only by doCleanup and never cleared, so cleanup is one-way for this instance.
     */
    private boolean mTerminated = false;
    /**
     * Alarm handles from super.setAlarm that have neither fired nor been cancelled.
     */
    private HashSet<Long> mAlarms = new HashSet<Long>();
    /**
     * Wake-lock handles from getWakeLock that have not yet been released.
     */
    private HashSet<Long> mWakeLocks = new HashSet<Long>();
    private final long RELEASE_WAKELOCK_DELAY_MILISEC = 5;

    /**
     * Static, so across all instances at most one wake-lock mismatch or failure report is
     * generated.
     */
    private static boolean mSilentReportSent = false;

    public ScsPlatformServicesImpl(Context context) {
        super(context);
        Log.d("ScsCommander", "ctor " + this);
    };

    @Override
    protected void finalize() throws Throwable {
        Log.d("ScsCommander", "finalize " +  this);
        super.finalize();
    }
    
    /**
     * The base alarm is cancelled even when the handle is not tracked; the missing entry is only
     * logged.
     */
    @Override
    public synchronized void cancelAlarm(long alarm) {

        Log.d("ScsCommander", "cancelAlarm " +  alarm + " " + this);

        if( mTerminated == true ) {
            Log.w("ScsCommander", "cancelAlarm TERMINATED " +  alarm + " " + this);
            return;
        }

        super.cancelAlarm(alarm);

        if( mAlarms.remove(alarm) == false ) {
            Log.e("ScsCommander", "cancelAlarm alarm not found " +  alarm + " " + this);
        }

    }
    
    /**
     * After termination no alarm is scheduled and 0 is returned; otherwise the handle from the
     * base class is recorded for cleanup.
     */
    @Override
    public synchronized long setAlarm(long delay, long context) {

        Log.d("ScsCommander", "setAlarm delay: " + delay + " key: " + context + " " + this);

        if( mTerminated == true ) {
            Log.w("ScsCommander", "setAlarm TERMINATED delay: " + delay + " key: " + context + " " + this);
            return 0;
        }

    	Long retval = super.setAlarm(delay, context);
        mAlarms.add(retval);
    	
    	return retval;
    }
    
    /**
     * Only the check and removal hold the monitor; the base handler then runs outside it. An alarm
     * already cancelled or cleared by doCleanup is not in the set, so it is dropped without
     * reaching the base class.
     */
    @Override
    public void onAlarmFired(long alarm, long context) {

        Log.d("ScsCommander", "onAlarmFired " +  alarm + " " + this);

        synchronized(this) {
            if( mTerminated == true ) {
                Log.w("ScsCommander", "onAlarmFired TERMINATED " +  alarm + " " + this);
                return;
            }
            if( mAlarms.remove(alarm) == false ) {
                Log.e("ScsCommander", "onAlarmFired alarm not found " +  alarm + " " + this);
                return;
            }
        }

        super.onAlarmFired(alarm, context);
    }
    
    /**
     * Returns at once; the lock is actually released later, after a hop to the UI thread and a 5
     * ms postDelayed through a Handler created on that thread.
     */
    @Override
    public synchronized void releaseWakeLock(final long wakeLockHandle) {

        Log.d("ScsCommander", "releaseWakeLock handle: " +  wakeLockHandle + " " + this);

        if( mTerminated == true ) {
            Log.w("ScsCommander", "releaseWakeLock TERMINATED handle: " +  wakeLockHandle + " " + this);
            return;
        }

        ScsCommander.getInstance().runOnUiThread(
                new Runnable() {
                    public void run() {
                        // hold the wake lock for extra time to avoid CPU sleep due
                        // to handler delay
                        Handler hand = new Handler();
                        hand.postDelayed(
                        new Runnable() {
                            public void run() {
                                doReleaseWakeLock(wakeLockHandle);
                            }
                        }, RELEASE_WAKELOCK_DELAY_MILISEC); // 5 milliseconds
                    }
                });
    }

    /**
     * Checks mTerminated again because doCleanup may run during the delay and has already released
     * every tracked lock; releasing here too would release twice. An unknown handle leaves the
     * counter unchanged, and a counter that drops below zero skips CountingWakeLock.release.
     */
    private synchronized void doReleaseWakeLock(long wakeLockHandle){

        Log.d("ScsCommander", "doReleaseWakeLock handle: " +  wakeLockHandle + " currentHandle: " + mWakeLockId + " counter " + mWakeLockCounter + " " + this);

        if( mTerminated == true ) {
            Log.w("ScsCommander", "doReleaseWakeLock TERMINATED handle: " +  wakeLockHandle + " currentHandle: " + mWakeLockId + " counter " + mWakeLockCounter + " " + this);
            return;
        }

        if(!mWakeLocks.remove(wakeLockHandle)){
            Log.e("ScsCommander", "doReleaseWakeLock error handle: " + wakeLockHandle 
                    + " currentHandle: " + mWakeLockId + " counter " + mWakeLockCounter);
            if( mSilentReportSent == false ) {
                mSilentReportSent = true;
                ScsCommander.getInstance().generateSilentReportAsync(new Exception("ScsPlatformServices wake lock mismatch"));
            }
        } else {

            --mWakeLockCounter;

            if (mWakeLockCounter < 0) 
            {
                Log.e("ScsCommander", "doReleaseWakeLock error handle: " + wakeLockHandle + " currentHandle: " + mWakeLockId + " counter " + mWakeLockCounter);
                if( mSilentReportSent == false ) {
                    mSilentReportSent = true;
                    ScsCommander.getInstance().generateSilentReportAsync(new Exception("ScsPlatformServices wake lock failure"));
                }
            } else {
                CountingWakeLock.release();
            }
        }

    }
    
    /**
     * The lock is acquired before the handle is stored, and the id skips 0 if the counter ever
     * wraps through it.
     */
    @Override
    public synchronized long getWakeLock() {
        
        if( mTerminated == true ) {
            Log.w("ScsCommander", "getWakeLock TERMINATED handle: " +  mWakeLockId + " counter " + mWakeLockCounter + " " + this);
            return 0;
        }

        ++mWakeLockId;
        if (mWakeLockId == 0) {
            ++mWakeLockId;
        }

        CountingWakeLock.acquire();

        Log.d("ScsCommander", "getWakeLock handle: " + mWakeLockId + " counter " + mWakeLockCounter + " " + this);

        ++mWakeLockCounter;

        mWakeLocks.add(mWakeLockId);

        return mWakeLockId;
    }

    /**
     * Alarms are cancelled through super.cancelAlarm, not this class's override, because the
     * override would remove from mAlarms while it is being iterated and throw
     * ConcurrentModificationException; iterator.remove keeps the iteration valid. A second call
     * only logs.
     */
    public synchronized void doCleanup() {
        
        Log.d("ScsCommander", "doCleanup " +  this);

        if( mTerminated == true ) {
            Log.w("ScsCommander", "doCleanup TERMINATED " +  this);
            return;
        }

        Log.w("ScsCommander", "doCleanup WakeLock currentHandle: " +  mWakeLockId + " counter " + mWakeLockCounter + " " + this);

        Iterator<Long> iter = mWakeLocks.iterator();

        while(iter.hasNext()){
            Long handle = iter.next();
            Log.w("ScsCommander", "doCleanup release WakeLock handle: " +  handle + " " + this);
            iter.remove();
            --mWakeLockCounter;
            CountingWakeLock.release();
        }

        Log.w("ScsCommander", "doCleanup Alarms counter: " + mAlarms.size() + " " + this);

        Iterator<Long> anotherIter = mAlarms.iterator();

        while(anotherIter.hasNext()){
            Long handle = anotherIter.next();
            Log.w("ScsCommander", "doCleanup cancelling alarm : " +  handle + " " + this);
            super.cancelAlarm(handle);
            anotherIter.remove();
        }

        mTerminated = true;
    }

    /**
     * Shared-preference keys for the call count and the two stored maximum delays.
     */
    private static final String CPCORE_DELAY_COUNT = "CPCORE_DELAY_COUNTER";
    private static final String CPCORE_WAKE_LOCK_RELEASE_DELAY = "CPCORE_WAKE_LOCK_RELEASE_DELAY";
    private static final String CPCORE_WAKE_LOCK_ACQUIRE_DELAY = "CPCORE_WAKE_LOCK_ACQUIRE_DELAY";

    /**
     * Static, so at most one delay report is sent while the class stays loaded.
     */
    private static boolean mSendReport = true;

    /**
     * Only i2 and i4 are tracked as maxima; i1 and i3 appear only in the log and report. Example:
     * stored count 3 and max 10, then a call with i2 = 12 writes count 4 and max 12 and sets
     * change, so a report goes out if none has yet.
     */
    @Override
    public void reportDelays(long i1, long i2, long i3, long i4) {
        Log.d("ScsCommander", "reportDelays " + i1 + " " + i2 + " " + i3 + " " + i4 + " " + this);
    
        long count = ScsSharedPreferences.getInstance().getLong(CPCORE_DELAY_COUNT, 0);

        long max_i2 = ScsSharedPreferences.getInstance().getLong(CPCORE_WAKE_LOCK_RELEASE_DELAY, 0);
        long max_i4 = ScsSharedPreferences.getInstance().getLong(CPCORE_WAKE_LOCK_ACQUIRE_DELAY, 0);

        boolean change = false;

        SharedPreferences.Editor edit = ScsSharedPreferences.getInstance().edit();
        edit.putLong(CPCORE_DELAY_COUNT, ++count);

        if( i2 > max_i2 ) {
            edit.putLong(CPCORE_WAKE_LOCK_RELEASE_DELAY, i2);
            change = true;
        }

        if( i4 > max_i4 ) {
            edit.putLong(CPCORE_WAKE_LOCK_ACQUIRE_DELAY, i4);
            change = true;
        }

        // Also reports when ScsCommander.isPowerOfTwo accepts the new count, even if neither
        // maximum grew.
        if( ScsCommander.isPowerOfTwo(count) ) {
            change = true;
        }

        edit.commit();

        if( change == true && mSendReport == true ) {
            mSendReport = false;
            ScsCommander.getInstance().generateSilentReportAsync(new Exception("reportDelays " + i1 + " " + i2 + " " + i3 + " " + i4));
        }
    }    
    
}
