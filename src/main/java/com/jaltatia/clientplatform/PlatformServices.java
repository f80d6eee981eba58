package com.jaltatia.clientplatform;

/**
* 
* Interface to platform services used by the native core
*
*/
public interface PlatformServices
{
	/**
	* Get the time [in milliseconds] that will be used to test timeouts against
	* 
	* @return	time [in milliseconds]
	*/
	public long getTime();

	/**
	* Set a timer call back
	*
	* @param timeout gracetime before the alarm will be fired[in milliseconds]
	* @param alarmToken will be passed back, when the alarm is fired
	* @return alarmHandle to be used when the alarm is cancelled
	*/
	public long setAlarm(long timeout, long alarmToken);
	
	/**
	* Callback when the Alarm is fired.
	* @param alarmHandle the handle of the fired alarm; 0 is invalid
	* @param alarmToken will be passed back, when the alarm is fired
	*/
	public void onAlarmFired(long alarmHandle, long alarmToken);

	/**
	* Cancel alarm before it is fired.
	* Calling this function for an invalid alarmHandle should be harmless.
	* @param alarmHandle is the handle returned by "setAlarm"
	*/
	public void cancelAlarm(long alarmHandle);
	
	/**
	* Acquire wake lock in platform.
	* @return wakeLockHandle which will be used to release the wake lock
	*/
	public long getWakeLock();
		
	/**
	* Notification to platform that client is done with processing notification received.
	* This is an indication to platform that, it can go into sleep mode if necessary.
	* @param wakeLockHandle is the handle of the wake lock returned by getWakeLock().
	*/
	public void releaseWakeLock(long wakeLockHandle);
	
	/**
	* Sets how long the platform waits after releaseWakeLock() before actually releasing the wake lock.
	* @param delayInMs is the time in milliseconds to wait before releasing the wake lock.
	*/
	public void setWakeLockReleaseDelay(int delayInMs);

	/**
	* Reports delays measured by the core.
	* @param laddr receive latency.
	* @param llm latency, low to medium.
	* @param lmh latency, medium to high.
	* @param lmax latency, medium max.
	*/
	public void reportDelays(long laddr, long llm, long lmh, long lmax);
}
