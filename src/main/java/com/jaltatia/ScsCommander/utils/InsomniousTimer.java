package com.jaltatia.ScsCommander.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;

/**
 * Timer based on Android AlarmManager.
 * Supports an interval broadcast that does not wake up the device every interval but keeps the device aaware for a while.
 */
public class InsomniousTimer {
    private static ScsLog Log = new ScsLog(InsomniousTimer.class);
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	onReceiveBroadcastIntent(intent);
        }
    };
    
	private BroadcastReceiver mWakeLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBroadcastIntent(intent);
        }
	};

	private InsomniousTimerUser mUser;
	private long mKeepWakeLockIntervalMilli;
	private boolean mIsHoldingWakeLock;
	private Intent mLastIntent = null;
	private Intent mLastUserIntent = null;
	private boolean mIsRegistered = false;

	/**
	 * User of this class must implement this interface
	 */
	public static interface InsomniousTimerUser {
		public void onTimerExpired(Intent intent);
	}

	/**
	 * Constructor.
	 * @param user the implementation of InsomniousTimerUser to call back on timer expired
	 */
	public InsomniousTimer(InsomniousTimerUser user) {
		mUser = user;
	}

	protected void onReceiveBroadcastIntent(Intent intent) {
		Log.d("ScsCommander", "onReceiveBroadcastIntent intent: " + intent);
		if (toString().equals(intent.getAction())) {
			releaseWakeLock();
		} else {
			Intent userIntent;
			synchronized (this) {
				if ((mLastUserIntent != null) && (mLastIntent != null) && (intent.getAction().equals(mLastIntent.getAction()))) {
					acquireWakeLock();
					userIntent = mLastUserIntent;
					disarmTimer();
				} else {
					return;
				}
			}
			mUser.onTimerExpired(userIntent);
		}
	}

	/**
	 * Hold on to wake lock (and aquire one if we dont have one)
	 */
	private synchronized void acquireWakeLock() {
		if ((mKeepWakeLockIntervalMilli != 0) && (!mIsHoldingWakeLock)) {
			AlarmManager _am = (AlarmManager) ScsCommander.getInstance().getSystemService(Context.ALARM_SERVICE);
			if (_am != null) {
				CountingWakeLock.acquire();
				Log.d("ScsCommander", "acquireWakeLock " + toString());
				Intent wakeLockIntent = new Intent (toString());
				prepareToAquireWakeLock(wakeLockIntent);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(ScsCommander.getInstance(), 0, wakeLockIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				_am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+mKeepWakeLockIntervalMilli, pendingIntent);
				mIsHoldingWakeLock = true;
			}
		}
	}
	
	private synchronized void releaseWakeLock() {
		if (mIsHoldingWakeLock) {
			Log.d("ScsCommander", "releaseWakeLock " + toString());
			mIsHoldingWakeLock = false;
			ScsCommander.getInstance().unregisterReceiver(mWakeLockReceiver);
			CountingWakeLock.release();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		Log.d("ScsCommander", "finalize " + toString());
		releaseWakeLock();
		super.finalize();
	}

	/**
	 * register the receiver for the intent that ends the wake lock
	 * @param intent
	 */
	private void prepareToAquireWakeLock(Intent intent) {
       	IntentFilter filter = new IntentFilter();
        filter.addAction(intent.getAction());
        ScsCommander.getInstance().registerReceiver(mWakeLockReceiver, filter);
    }

	/**
	 * register the receiver for the timer intent
	 * @param intent
	 */
	private void prepareToArm(Intent intent) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(intent.getAction());
        ScsCommander.getInstance().registerReceiver(mReceiver, filter);
        mIsRegistered = true;
	}

	/**
	 * arm the timer for the specified amount of milliseconds
	 * @param milli delay in milliseconds from now
	 * @param intent to use with the timer
	 * @return <code>true</code> if the timer was armed, <code>false</code> otherwise.
	 */
	public synchronized boolean armTimer(long milli, Intent intent) {
		return armTimer(milli, intent, 0);
	}

	/**
	 * arm the timer for the specified amount of milliseconds
	 * @param milli delay in milliseconds from now
	 * @param keepAwakeMilli keep the system awake for this many milliseconds upon time out
	 * @param intent the intent to use with the timer
	 * @return <code>true</code> if the timer was armed, <code>false</code> otherwise.
	 */
	public synchronized boolean armTimer(long milli, Intent intent, long keepAwakeMilli) {
		Log.d("ScsCommander", "armTimer in ms: " + milli + " wake: " + keepAwakeMilli + " action: " + intent.getAction());

		if (null != mLastIntent) {
			Log.d("ScsCommander", "armTimer disarm timer for " + mLastIntent);
			disarmTimer();
		}
		AlarmManager _am = (AlarmManager) ScsCommander.getInstance().getSystemService(Context.ALARM_SERVICE);
		if (_am != null) {
			mLastUserIntent = intent;
			mLastIntent = new Intent(intent);
			mLastIntent.setAction(mLastIntent.getAction() + "." + toString());
			mKeepWakeLockIntervalMilli = keepAwakeMilli;
			prepareToArm(mLastIntent);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(ScsCommander.getInstance(), 0, mLastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			_am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+milli, pendingIntent);
			return true;
		} else {
			Log.e("ScsCommander", "armTimer failed");
		}
		return false;
	}

	/**
	 * cancel the timer. Any wake lock held is kept.
	 * Can be called even if the timer was not armed.
	 */
	public synchronized void disarmTimer() {
		Log.d("ScsCommander", "disarmTimer");
		if (mIsRegistered) {
			ScsCommander.getInstance().unregisterReceiver(mReceiver);
			mIsRegistered = false;
		}
		if (null != mLastIntent) {
			Log.d("ScsCommander", "disarmTimer action: " + mLastIntent.getAction());
			AlarmManager _am = (AlarmManager) ScsCommander.getInstance().getSystemService(Context.ALARM_SERVICE);
			if (_am != null) {
				PendingIntent pendingIntent = PendingIntent.getBroadcast(ScsCommander.getInstance(), 0, mLastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				_am.cancel(pendingIntent);
			} else {
				Log.e("ScsCommander", "disarmTimer failed");
			}
			mLastIntent = null;
			mLastUserIntent = null;
		} else {
			Log.d("ScsCommander", "disarmTimer timer not armed");
		}
	}
	
	/**
	 * cancel the keep awake alarm and release the wake lock if held
	 */
	public synchronized void releaseTimerWakeLock() {
		Log.d("ScsCommander", "releaseTimerWakeLock");
		if (mIsHoldingWakeLock) {
			AlarmManager _am = (AlarmManager) ScsCommander.getInstance().getSystemService(Context.ALARM_SERVICE);
			if (_am != null) {
				Intent wakeLockIntent = new Intent (toString());
				PendingIntent pendingIntent = PendingIntent.getBroadcast(ScsCommander.getInstance(), 0, wakeLockIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				_am.cancel(pendingIntent);
			} else {
				Log.e("ScsCommander", "releaseTimerWakeLock failed");
			}
			releaseWakeLock();
		} else {
			Log.d("ScsCommander", "releaseTimerWakeLock not holding WakeLock");
		}
	}
}
