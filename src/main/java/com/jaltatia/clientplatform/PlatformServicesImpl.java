package com.jaltatia.clientplatform;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
* Android implementation of PlatformServices.
*/
public class PlatformServicesImpl implements PlatformServices
{
	/****************************************************************************/
	/* START STATIC  */
	private static final boolean DEBUG_WAKE = false;
	/**
	 * Also used as the wake lock's tag.
	 */
	private static final String TAG = "PlatformServicesImpl";

	/** The name of the action broadcasted when an alarm expires */
	private static final String ALARM_ACTION_NAME_BASE =
			"ClientPlatformCore.PLATFORM_SERVICES_ALARM-";
	
	/** The default delay [in milliseconds] before the wake lock is released */
	protected static final int DEFAULT_WAKE_LOCK_RELEASE_DELAY = 50;
	/* END STATIC  */
	/****************************************************************************/
	/* START INSTANCE  */
	
	protected PowerManager.WakeLock mWakeLock = null;
	/**
	 * A delay in milliseconds, applied to every release; the default is 50.
	 */
	protected int mWakeLockReleaseDelay = DEFAULT_WAKE_LOCK_RELEASE_DELAY;
	/**
	 * Both counters start at 0, so the first handle issued is 1. Zero stays reserved as the
	 * invalid handle.
	 */
	protected long mAlarmHandle = 0;
	protected long mWakeLockHandle = 0;	
	/**
	 * Both maps are keyed by the same alarm handle and are only touched under this object's lock.
	 */
	protected Map<Long, PendingIntent> mAlarms =
			new HashMap<Long, PendingIntent>();
	protected Map<Long, PlatformServicesBroadcastReceiver> mBroadcastReceivers =
			new HashMap<Long, PlatformServicesBroadcastReceiver>();
	protected Context mAppContext;
	protected Handler mHandler = null;
	
	/**
	 * App has to create this class directly with the valid context
	 * @param appContext Application's context
	 * */
	public PlatformServicesImpl(Context appContext)
	{
	    PowerManager manager =
	           (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);

        // A partial wake lock keeps the CPU running while the screen may be off. Android wake
        // locks are reference-counted by default, so every acquire needs one matching release.
        mWakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

	    this.mAppContext = appContext;
	    // A Handler created this way binds to the constructing thread's Looper, so construct this
	    // object on a thread that has one, such as the main thread.
	    mHandler = new Handler();
	}
	/* END INSTANCE  */
	/****************************************************************************/

	/**
	 * Get the time [in milliseconds] that will be used to test timeouts against
	 * @return	time [in milliseconds]
	 * */
	public long getTime()
	{
		// Counts through deep sleep and ignores wall-clock changes, matching the
		// ELAPSED_REALTIME_WAKEUP base used in setAlarm.
		return SystemClock.elapsedRealtime();
	}

	/**
	 *	Callback when the Alarm is fired.
	 *	@param alarmHandle the handle of the fired alarm; 0 is invalid
	 *	@param alarmToken will be passed back, when the alarm is fired
	 */
	public void onAlarmFired(long alarmHandle, long alarmToken)
	{
		// 0 arrives when a broadcast lacks the "alarmHandle" extra, because getLongExtra returns
		// its default; such broadcasts are ignored.
		if (alarmHandle != 0)
		{
			// The wake lock is taken before the core runs so the device stays awake while it
			// processes; the core's releaseWakeLock call undoes it.
			ClientPlatformCore.alarmExpiryCallback(alarmToken, getWakeLock());

			// Once fired, the handle is forgotten, so a later cancelAlarm on it finds nothing and
			// does nothing.
			removeAlarm(alarmHandle);	
			removeReceiver(alarmHandle);
		}
	}

	protected synchronized PendingIntent removeAlarm(long alarmHandle)
	{
		return mAlarms.remove(alarmHandle);
	}
	
	protected synchronized void removeReceiver(long handle)
	{
		PlatformServicesBroadcastReceiver receiver = 
				mBroadcastReceivers.remove(handle);
		
		if (receiver != null)
		{
			// Unregistered on the same application context that registered it.
			mAppContext.unregisterReceiver(receiver);
		}
	}

	/**
	 * Cancel alarm before it is fired.
	 * Calling this function for an invalid alarmHandle is harmless.
	 * @param alarmHandle
	 * */
	public synchronized void cancelAlarm(long alarmHandle)
	{
		// An unknown, zero or already-fired handle yields null here, so the AlarmManager cancel is
		// skipped.
		PendingIntent pi = removeAlarm(alarmHandle);

		if (pi != null)
		{
			AlarmManager alarmManager =
					(AlarmManager)
					mAppContext.getSystemService(Context.ALARM_SERVICE);

			alarmManager.cancel(pi);
		}

		removeReceiver(alarmHandle);
	}

	/**
	 * Schedules an alarm that calls onAlarmFired once the timeout expires.
	 * @param timeout gracetime before the alarm will be fired. [in
	 * milliseconds]
	 * @param alarmToken will be passed back, when the alarm is fired
	 * @return alarmHandle to be used when the alarm is cancelled. Zero
	 * is reserved for invalid alarm and cancelAlarm(0) is
	 * harmless
	 * */
	public synchronized long setAlarm(long timeout, long alarmToken)
	{
		AlarmManager alarmManager = (AlarmManager) 
				mAppContext.getSystemService(Context.ALARM_SERVICE);
		
		// Skips zero on wraparound: Long.MAX_VALUE + 1 becomes Long.MIN_VALUE, and incrementing -1
		// gives 0, which is bumped to 1.
		mAlarmHandle++;
		
		if (mAlarmHandle == 0) 
		{
			// Handle is invalid, so make sure it starts at
			// 1 instead if rolling over
			mAlarmHandle++;
		}
		
		long alarmHandle = mAlarmHandle;
		
		/* The package name keeps our Intent from conflicting with other apps' intents */
		String intentName = mAppContext.getPackageName() + "." +
									ALARM_ACTION_NAME_BASE +
									String.valueOf(alarmHandle);
		
		/* This intent will be broadcast to our receiver and include the handle
		 * and user data */
		Intent alarmIntent = new Intent(intentName);	
		
		/* Create an IntentFilter to filter for the broadcast in our
		 * PlatformServicesBroadcast Receiver */
		IntentFilter filter = new IntentFilter(intentName);	
		
		PlatformServicesBroadcastReceiver broadcastReciever =
				new PlatformServicesBroadcastReceiver();
		
		// The receiver is registered before the alarm is armed, so a short timeout cannot fire
		// before anyone listens.
		mBroadcastReceivers.put(alarmHandle, broadcastReciever);
		
		/* Register our receiver with the alarm intent */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mAppContext.registerReceiver(broadcastReciever, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mAppContext.registerReceiver(broadcastReciever, filter);
		}
		
		/* Build the broadcast intent with our handle and user data */
		alarmIntent.putExtra("alarmHandle", mAlarmHandle);			
		// Each handle gets its own action name. Without that, getBroadcast with request code 0 and
		// FLAG_UPDATE_CURRENT would hand back one shared PendingIntent and overwrite earlier
		// alarms' extras.
		alarmIntent.putExtra("alarmToken", alarmToken);	
		
		/* Build the pending intent */
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mAppContext,
																 0,
																 alarmIntent,
																 PendingIntent.FLAG_UPDATE_CURRENT);

		// Kept so cancelAlarm can pass this same PendingIntent to AlarmManager.cancel.
		mAlarms.put(alarmHandle, pendingIntent);
		
		/* ELAPSED_REALTIME_WAKEUP : elapsed realtime since last system restart
		 * (including sleep time); wakes the device when the alarm goes off */
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
						 SystemClock.elapsedRealtime() + timeout, 
						 pendingIntent);	
		
		return alarmHandle;
	}  

	/**
	 * Releases the wake lock after the configured release delay.
	 * @param wakeLockHandle is the handle of the wake lock returned by
	 * getWakeLock().
	 * */
	public synchronized void releaseWakeLock(long wakeLockHandle)
	{
		if (mWakeLock != null)
		{
			// All handles share one wake lock, so each release undoes exactly one acquire.
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					mWakeLock.release();
				}
			};
			
			// The release runs later on the handler's thread, outside this lock. For example, with
			// the default it happens 50 ms after the call.
			mHandler.postDelayed(runnable, mWakeLockReleaseDelay);
		}
	}

	/**
	 * Acquires the wake lock.
	 * @return a new, non-zero wakeLockHandle.
	 * */
	public synchronized long getWakeLock()
	{
		// Zero is skipped here the same way as for alarm handles.
		mWakeLockHandle++;
		if (mWakeLockHandle == 0)
		{
			mWakeLockHandle++;
		}
		long wakeLockHandle = mWakeLockHandle;
		
		mWakeLock.acquire();
		
		return wakeLockHandle;
	}

	/**
	 * Update the wake lock release delay time
	 * 
	 * @param delayInMs
	 */
	public synchronized void setWakeLockReleaseDelay(int delayInMs)
	{	    
		mWakeLockReleaseDelay = delayInMs;
	}

	public void reportDelays(long laddr, long llm, long lmh, long lmax)
	{
		// Logged at DEBUG, so with the default ERROR threshold this output is dropped.
		Log.d("reportDelays [" + laddr + ", " + llm + ", " + lmh + ", " + lmax + "]");
	}

	/************************* INNER CLASSES ************************************/
	protected class PlatformServicesBroadcastReceiver
	extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			long alarmHandle = intent.getLongExtra("alarmHandle", 0);
			long alarmToken = intent.getLongExtra("alarmToken", 0);
		
			// onReceive runs on the main thread, since the receiver was registered without a
			// Handler.
			onAlarmFired(alarmHandle, alarmToken);
		}
	}
}
