/*
 * Schedules wake-ups at which native code runs a critical operation, then keeps the CPU awake for
 * a bounded time. scheduleCriticalOp stores an OpInfo under a new id and sets an RTC_WAKEUP alarm.
 * AlarmReceiver routes the firing to onCriticalOpStarted, which calls the native onCriticalOp,
 * takes a partial wake lock and starts a thread that holds it until cancelCriticalOp releases the
 * op's semaphore or the finish time passes. The op map is shared by caller, broadcast and waiter
 * threads and is locked on itself. newScheduler must be called first, because the receiver reaches
 * only the static instance.
 */
package com.calmelio.beehd.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CriticalOpScheduler implements ICriticalOpScheduler {
	private static final boolean DEBUG = false;
	private static final boolean FAKEIT = false; // DEBUG
	private static final long MAXDURATION = 5000; // Use 5s (or less if given) no matter what
	private Context ctx;
	/**
	 * Keyed by op id; each access locks the map itself, because scheduling, cancelling, the alarm
	 * receiver and the waiter threads all touch it.
	 */
	private Map<Integer,OpInfo> opMap;
	private AtomicInteger curId;
	private AlarmManager alarmManager;
	private PowerManager powerManager;
	private PrintStream out;
	private long jniCookie; // this is a pointer to JNI structure holding native events
	
	/**
	 * The low 32 bits of the clock at class load. Each op id is added to it, so each op gets its
	 * own request code and its own PendingIntent.
	 */
	private static final int requestCodeBase = (int)System.currentTimeMillis();
	
	class OpInfo {
		int id;
		PendingIntent alarm;
		long appCookie;
		long opStartTime;
		long opFinishTime;
		Semaphore cpuRelease;
	}
	
	private OpInfo getOpInfo(int id) {
		synchronized(opMap) {
			return opMap.get(id);
		}
	}
	
	private void addOpInfo(OpInfo info) {
		synchronized(opMap) {
			opMap.put(info.id, info);
		}
	}
	
	private OpInfo removeOpInfo(int id) {
		synchronized(opMap) {
			return opMap.remove(id);
		}
	}
	
	static CriticalOpScheduler instance;
	
	static CriticalOpScheduler getScheduler() {
		return instance;
	}
	
	private static long timestamp() {
		return System.currentTimeMillis();
	}
	
	private synchronized void log(String fmt, Object... args) {
	}
	
	@Override
	public void finalize() {
		unregister(jniCookie);
		if(out != null) {
			out.close();
		}
	}
	
	public static CriticalOpScheduler newScheduler(Context ctx) {
		instance = new CriticalOpScheduler(ctx.getApplicationContext());
		return instance;
	}
	
	private CriticalOpScheduler(Context ctx) {
		this.ctx = ctx;
		curId = new AtomicInteger(1);
		opMap = new HashMap<Integer,OpInfo>();
		jniCookie = register();
		alarmManager = (AlarmManager) this.ctx.getSystemService(Context.ALARM_SERVICE);
		powerManager = (PowerManager) this.ctx.getSystemService(Context.POWER_SERVICE);
	}

	void onCriticalOpStarted(final int opId) {
		final OpInfo opInfo = getOpInfo(opId);
		if(opInfo == null) {
			// opId is unknown, the operation must have been finished or cancelled already
			return;
		}
		log("CritOp started for opId=%d", opId);
		onCriticalOp(opInfo.appCookie);
		// Marks the op as fired. A later cancelCriticalOp then neither cancels the alarm nor
		// removes the entry; it only wakes the waiter, which removes the entry itself.
		opInfo.alarm = null; // alarm has fired, so reset the saved value
		int wakeFlags = PowerManager.PARTIAL_WAKE_LOCK;
		final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(wakeFlags, "NoTag");
		// Taken before the receiver returns, so the CPU stays awake after the alarm broadcast's
		// own wake lock ends.
		wakeLock.acquire();
		// wait here holding 'wakeLock' to keep CPU from going to sleep
		Thread waiter = new Thread(new Runnable() {
			@Override
			public void run() {
				long now = timestamp();
				long targetTime = opInfo.opFinishTime;
				int delta = (int)(targetTime - now)/1000;
				log("CPU acquired for max %d seconds for opId=%d", delta, opId);
				boolean jobdone = false;
				while(!jobdone && now < targetTime) {
					long timeleft = targetTime - now;
					try {
						// The tryAcquire result is not checked, so a permit from cancelCriticalOp
						// and a timeout both end the loop; only an interrupt makes it wait again
						// for the time left.
						opInfo.cpuRelease.tryAcquire(timeleft, TimeUnit.MILLISECONDS);
						jobdone = true;
					} catch(InterruptedException e) {
						// some false positive wakeup
					}
					now = timestamp();
				}
				log("CPU released for opId=%d", opId);
				wakeLock.release();
				removeOpInfo(opInfo.id);
			}
		});
		waiter.start();
	}
	
	@Override
	public int scheduleCriticalOp(long startingSince, long duration, long appCookie) {
		// this method is able to schedule a one wake up
		long startingAt = timestamp() + startingSince;
		long maxDuration = (duration < MAXDURATION) ? duration : MAXDURATION;
		// Example: startingSince 2000 and duration 8000 at time T give startingAt T+2000 and
		// endingAt T+7000. A negative duration gives Long.MAX_VALUE, so only a cancel ends the
		// wait.
		long endingAt = (maxDuration < 0) ? Long.MAX_VALUE : startingAt + maxDuration;
		// E.g. startingSince -10000 with duration 3000 ends 7000 ms ago, so the call returns -1.
		if(endingAt < timestamp()) {
			log("Error: targetTime in the past");
			return -1;
		}
		OpInfo info = new OpInfo();
		info.id = curId.getAndIncrement();
		info.opStartTime = startingAt;
		info.opFinishTime = endingAt;
		info.cpuRelease = new Semaphore(0);
		info.appCookie = appCookie;
		
		Intent intent = new Intent(ctx, AlarmReceiver.class);
		intent.putExtra("opID", info.id);
		int requestCode = requestCodeBase + info.id;
		info.alarm = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
		// Stored before the alarm is set, so an alarm that fires at once because its start time
		// has already passed still finds the entry.
		addOpInfo(info);
		alarmManager.set(AlarmManager.RTC_WAKEUP, startingAt, info.alarm);
		log("CriticalOp scheduled opId=%d, expected wakeup time=%tT", info.id, new Date(startingAt));
		return info.id;
	}

	@Override
	public void cancelCriticalOp(int opId) {
		log("Canceling opId=%d", opId);
		OpInfo opInfo = getOpInfo(opId);
		if(opInfo == null) {
			log("CriticalOp opId=%d vanished", opId);
			return;
		}
		if (opInfo.alarm != null) {
			alarmManager.cancel(opInfo.alarm);
			opInfo.alarm = null;
			removeOpInfo(opId);
			log("Alarm canceled opId=%d", opId);
		}
		// Always released. If the alarm has fired, this ends the waiter early; if not, the entry
		// is already gone and no waiter will ever take the permit.
		opInfo.cpuRelease.release();
		log("Cpu released opId=%d", opId);
	}
	
	private void runSleeper() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long prevTime = timestamp();
				log("Sleeper started");
				int i = 0, awakeMax = 3000/100; // no awake time longer than 30s (assuming 1s tick)
				long awakeTime = prevTime;
				while(true) {
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						// not interested
					}
					long now = timestamp();
					long delta = (now - prevTime)/1000;
					if(delta <= 1) {
						if(++i >= awakeMax) {
							log("Awake for more than %ds", awakeMax);
							i = 0;
						}
					} else {
						// A longer gap means the device slept. E.g. awake since 0, last tick at
						// 12000 and now 40000 logs Awake: 12s, Asleep: 28s.
						int awakeDelta = (int)((prevTime - awakeTime)/1000);
						int sleepDelta = (int)(delta);
						if(awakeDelta < 1) {
							log("Awake <1s, Asleep: %ds", sleepDelta);
						} else {
							log("Awake: %ds, Asleep: %ds", awakeDelta, sleepDelta);
						}
						awakeTime = now;
						i = 0;
					}
					prevTime = now;
				}
			}
		}).start();		
	}
	
	private native long register();
	private native void unregister(long jniCookie);
	private native void onCriticalOp(long appCookie);
}
