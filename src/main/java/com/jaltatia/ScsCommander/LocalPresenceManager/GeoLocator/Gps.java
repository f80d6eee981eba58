package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;

import java.util.Calendar;

/**
 * Class {@code Gps} delivers events from the system GPS subsystem to its
 * {@link GpsLocationListener}.
 * 
 * Locations are only reported after {@link #initialize()} has been called.
 *
 */
public class Gps implements LocationListener, GpsStatus.Listener {

    private static final long WAIT_FOR_FIRST_FIX_TIMEOUT_MS = 120000;      // 120 sec * millisecs in sec
    private static final long WAITING_FOR_POWER_SAVE_MODE_TIMEOUT_MS = 10000; // 10 sec * millisecs in sec
    private static final long MIN_ACTIVE_TIMEOUT_MS = 30000; // 30 sec *  millisecs in sec
    private static final long POWER_SAVE_MODE_NO_FIX_TIMEOUT_MS = 300000; // 300 sec *  millisecs in sec
    private static final long POWER_SAVING_MODE_THRESHOLD_MSECS = 120000;   // 120 sec
    private static final long MIN_TIME_MINIMUM = 1000; //1 second - the minimum time passed to the Location Manager
    private static final float MIN_DISTANCE_TO_REPORT_LOCATION_METERS = 2; // if the device has moved at least two meters then report the location - even if the time lapse is less than 60 sec
    private static final long MIN_TIME_TO_REPORT_LOCATION_IF_DISTANCE_CONST_MS = 60000; // 60 sec
    private static final long MINIMUM_LOCATION_UPDATE_MISS = 30000; // 30 sec
    private static final long TIME_COEFFICIENT = 2;

    private Location mLastDiscoveredLocation;
    private Location mLastReportedLocation;
    /**
     * Both times are device clock milliseconds, and 0 means none yet.
     */
    private long mLastReportedLocationMilliSec;
    private long mLastLocationUpdateMilliSec;

    private float mMinDistance;
    private long mMinTime;
    private GpsLocationListener mListener;
    private boolean mIsInitialized;
    private GpsState mGpsState;
    private Application mApp;
    private LocationManager mLocationManager;
    
    private static ScsLog Log = new ScsLog(Gps.class);
    private InsomniousTimer mTimer;
    private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.Gps.TimerIntent";
    /**
     * This is never cleared, so failed update requests send at most one silent report per
     * instance.
     */
    private boolean mSilentReportSent;

    /**
     * The GPS status listener is refused from Android 12 on: the GNSS callback hands its first fix on.
     */
    private int mTimeToFirstFix;
    private GnssStatus.Callback mGnssStatusCallback = new GnssStatus.Callback() {
        @Override
        public void onFirstFix(int ttffMillis) {
            mTimeToFirstFix = ttffMillis;
            onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
        }
    };
    
    /**
     * Timer expiry arrives as an intent, and only TIMER_INTENT actions are acted on.
     */
    private void onReceiveBroadcastIntent(Intent intent){
        if(intent.getAction().equals(TIMER_INTENT)){
            Gps.this.handleTimerExpiry();
        }
    }
    
    private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser() {
        @Override
        public void onTimerExpired(Intent intent) {
           Gps.this.onReceiveBroadcastIntent(intent);            
        }
    };

    /**
     * The timer drives the cycle. WAITING_FOR_FIRST_FIX gets 120 s, then moves to ACTIVE, or to
     * WAITING_FOR_POWER_SAVE_MODE for 10 s when power saving is used. Both power save states keep
     * the GPS off until their timer re-requests updates. IDLE ignores the timer.
     */
    private enum GpsState
    {
        IDLE,
        WAITING_FOR_FIRST_FIX,
        ACTIVE,
        WAITING_FOR_POWER_SAVE_MODE,
        POWER_SAVE_MODE,
        POWER_SAVE_MODE_NO_LAST_FIX,
    }
    

    /**
     * Constructor
     *
     * @param listener - listener of GpsLocator
     * @param app      - Application Context
     */
    public Gps(GpsLocationListener listener, Application app) {
        // This runs before the other fields are set, so the first log shows a transition from
        // null.
        changeGpsState(GpsState.IDLE);
        mListener = listener;
        mApp = app;
        mLastLocationUpdateMilliSec = 0;
        mLastDiscoveredLocation = null;
        mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        mTimer = new InsomniousTimer(mUser);
        
    }

    /**
     * Adds listener to GPS Provider
     */
    public synchronized void initialize() {

        // Repeat calls do nothing, so the status listener is added only once.
        if (mIsInitialized) {
            return;
        }

        Log.d("ScsCommander", "initialize");
        mIsInitialized = true;

        if (mLocationManager != null) {
            mLocationManager.registerGnssStatusCallback(mGnssStatusCallback);
        }
    }

    /**
     * Checks if GPS is supported by device
     *
     * @return true if GPS feature is present on device, false otherwise
     */
    boolean isSupportedByDevice() {
        //check if GPS feature exists on device
        return (mLocationManager != null && mLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null);
    }

    /**
     * Checks if GPS is enabled
     *
     * @return true if GPS is enabled, false otherwise
     */
    public boolean isEnabled() {
        return (mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * Requests location update from GPS Provider
     *
     * @param time     - minimum time interval in milliseconds between notifications
     * @param distance - minimum change in distance between notifications, in meters
     */
    public synchronized void requestLocationUpdates(long time, float distance) {
        Log.d("ScsCommander", "requestLocationUpdates time: " + time + " dist: " + distance);

        // Values under 1 s are raised to 1000 ms, and mMinTime keeps the raised value.
        if (time < MIN_TIME_MINIMUM) {
            Log.d("ScsCommander", "requestLocationUpdates adjusting minTime from " + time + " to " + MIN_TIME_MINIMUM);
            time = MIN_TIME_MINIMUM;
        }

        mMinTime = time;
        mMinDistance = distance;

        // This leaves the object IDLE with no timer and no last reported location, so the first
        // fix after a new request always passes the report filter.
        removeUpdates();

        long currentTime = System.currentTimeMillis();


        // This shortcut applies only in power saving mode. If a fix exists and is younger than
        // mMinTime, it is re-reported and the GPS stays off instead of waiting for a new fix. When
        // initialized, that re-report stamps mLastLocationUpdateMilliSec with the current time, so
        // the power save timer comes out close to the full mMinTime.
        if (isPowerSavingModeToBeUsed() && (mLastLocationUpdateMilliSec > 0)) {

            long elapsedTime = currentTime - mLastLocationUpdateMilliSec;
            if (elapsedTime < mMinTime) {

                Log.d("ScsCommander", "requestLocationUpdates " + currentTime + " elapsed " + elapsedTime +
                        " since last discovered location with minTime " + mMinTime);

                // report discovered location because its age < MinTime
                onLocationChanged(mLastDiscoveredLocation);
                changeGpsState(GpsState.WAITING_FOR_POWER_SAVE_MODE);
                // ignore MINIMUM_ACTIVE_TIMEOUT to enter power save mode as soon as there is no new fix
                // but do not use POWER_SAVE_MODE_NO_FIX_TIMEOUT to allow location reports generation right after power save mode
                handleTimerExpiryInWait4PowerSaveState();

                return;
            }
        }

        changeGpsState(GpsState.WAITING_FOR_FIRST_FIX);

        // If the request throws, the state and the 120 s timer are still set. The object then
        // falls to power save and retries the request after 300 s.
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    mMinTime,
                    mMinDistance,
                    this, Looper.getMainLooper());
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("ScsCommander", "requestLocationUpdates exception thrown " + e.getMessage(), e);
            
            //generate silent log
            if (mSilentReportSent == false) {
                mSilentReportSent = true;
                ScsCommander.getInstance().generateSilentReportAsync(new Exception("Android LocationManager.requestLocationUpdates throw"));
            }
        }
        armTimer(WAIT_FOR_FIRST_FIX_TIMEOUT_MS);
    }

    private boolean isPowerSavingModeToBeUsed() {
        // The test is strictly above 120 s. For example, a 300000 ms minTime uses power saving,
        // while 120000 and 30000 do not.
        return mMinTime > POWER_SAVING_MODE_THRESHOLD_MSECS;
    }
    
    private boolean isReceivingLocationUpdates() {
        long currentMilliSec = System.currentTimeMillis();
        long timeElapsedSinceLastUpdate = currentMilliSec - mLastLocationUpdateMilliSec;

        // An update counts as missed after twice mMinTime, but never sooner than 30 s. For
        // example, mMinTime 1000 gives 30000 and mMinTime 60000 gives 120000.
        long max = TIME_COEFFICIENT * mMinTime;
        if (max < MINIMUM_LOCATION_UPDATE_MISS) {
            max = MINIMUM_LOCATION_UPDATE_MISS;
        }
        
        return (timeElapsedSinceLastUpdate < max);
    }
    
    private void armTimer(long timeoutInMS) {
        Log.d("ScsCommander", "Arming timer in ms: " + timeoutInMS);
        mTimer.armTimer(timeoutInMS, new Intent(TIMER_INTENT));
    }

    private void disarmTimer() {
        Log.d("ScsCommander", "Disarming timer");
        mTimer.disarmTimer();
    }

    /**
     * Stops GPS Provider
     */
    public synchronized void removeUpdates() {
        Log.d("ScsCommander", "removeUpdates");
        changeGpsState(GpsState.IDLE);
        disarmTimer();
        mLastReportedLocation = null;
        mLastReportedLocationMilliSec = 0;
        mLocationManager.removeUpdates(this);
    }

    /**
     * Overrided function of {@link LocationListener} interface
     * <p/>
     * Notifies the listener of a new detected Location if next criteria are satisfied:
     * 1.retrieved Location is not null;
     * 2.this object is initialized;
     * 3.no location was reported yet, or the device moved at least
     * {@link #MIN_DISTANCE_TO_REPORT_LOCATION_METERS}, or more than
     * {@link #MIN_TIME_TO_REPORT_LOCATION_IF_DISTANCE_CONST_MS} passed since the last report
     * 
     */
    @Override
    public void onLocationChanged(Location location) {
        if (null != location && mIsInitialized) {
            Log.d("ScsCommander", "onLocationChanged accuracy: " + location.getAccuracy() + " time: " + location.getTime());
            // use device time source
            long curTime = Calendar.getInstance().getTimeInMillis();
            if (mListener != null && mListener.isUseDeviceTimeSource()) {
                Log.d("ScsCommander", "onLocationChanged c: " + curTime + " l: " + location.getTime());
                // The Location object itself is changed, so the cached mLastDiscoveredLocation
                // carries the device time too.
                location.setTime(curTime);
            }

            // This is stamped with the device clock even when the location keeps its own time, so
            // the staleness checks against System.currentTimeMillis compare like clocks.
            mLastLocationUpdateMilliSec = curTime;
            mLastDiscoveredLocation = location;

            boolean distanceConditionMet = mLastReportedLocation == null || mLastReportedLocation.distanceTo(location) >= MIN_DISTANCE_TO_REPORT_LOCATION_METERS;
            // After removeUpdates the report time is 0, so this holds at once. Otherwise a fix 59
            // s after the last report and 1 m away is dropped, while one 61 s after is reported.
            boolean timeConditionMet = mLastLocationUpdateMilliSec - mLastReportedLocationMilliSec > MIN_TIME_TO_REPORT_LOCATION_IF_DISTANCE_CONST_MS;
            boolean shouldReport = distanceConditionMet || timeConditionMet;
                    
            if (mListener != null && shouldReport) {
                mLastReportedLocation = location;
                mLastReportedLocationMilliSec = mLastLocationUpdateMilliSec;
                mListener.onLocationChanged(location);
            }
        }
    }

    /**
     * Implementation of {@link LocationListener} interface. Used for
     * {@link LocationListener} to get the notification when GPS provider disabled
     * 
     * 
     */
    @Override
    public void onProviderDisabled(String provider) {
        Log.d("ScsCommander", "onProviderDisabled " + provider);
        if (mListener != null && mIsInitialized) {
            mListener.onGpsDisabled();
        }
    }

    /**
     * Implementation of {@link LocationListener} interface. Used for
     * {@link LocationListener} to get the notification when GPS provider enabled
     * 
     * 
     */
    @Override
    public void onProviderEnabled(String provider) {
        Log.d("ScsCommander", "onProviderEnabled " + provider);
        if (mListener != null && mIsInitialized) {
            mListener.onGpsEnabled();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        String ssts = "UNKNOWN";
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE: {
                ssts = "OUT_OF_SERVICE";
                break;
            }
            case LocationProvider.TEMPORARILY_UNAVAILABLE: {
                ssts = "TEMPORARILY_UNAVAILABLE";
                break;
            }
            case LocationProvider.AVAILABLE: {
                ssts = "AVAILABLE";
                break;
            }
            default: {
                ssts = Integer.toString(status);    
            }
        }
        Log.d("ScsCommander", "onStatusChanged provider: " + provider + " status: " + ssts);
    }

    /**
     * Gps Status Listener interface implementation
     */
    @Override
    public synchronized void onGpsStatusChanged(int event) {

        String sEvent = "UNKNOWN";

        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX: {
                sEvent = "GPS_EVENT_FIRST_FIX";

                String sfix = "unknown";
                // A first fix is acted on only while waiting for one. In other states the event is
                // just logged.
                if (mGpsState == GpsState.WAITING_FOR_FIRST_FIX) {
                    sfix = Integer.toString(mTimeToFirstFix);

                    Log.d("ScsCommander", "onGpsStatusChanged got first fix: " + sfix);

                    if (isPowerSavingModeToBeUsed()) {
                        changeGpsState(GpsState.WAITING_FOR_POWER_SAVE_MODE);
                        armTimer(WAITING_FOR_POWER_SAVE_MODE_TIMEOUT_MS);
                    }
                    else {
                        changeGpsState(GpsState.ACTIVE);
                        // The update flow is checked no sooner than every 30 s. For example,
                        // mMinTime 1000 arms 30000.
                        armTimer(Math.max(MIN_ACTIVE_TIMEOUT_MS, mMinTime));
                    }
                }
                break;
            }
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                sEvent = "GPS_EVENT_SATELLITE_STATUS";
                break;
            }
            case GpsStatus.GPS_EVENT_STARTED: {
                sEvent = "GPS_EVENT_STARTED";
                break;
            }
            case GpsStatus.GPS_EVENT_STOPPED: {
                sEvent = "GPS_EVENT_STOPPED";
                break;
            }
            default: {
                sEvent = Integer.toString(event);
            }
        }
        Log.d("ScsCommander", "onStatusChanged: " + sEvent);
    }

    /**
     * Returns the last location discovered by the GPS.
     * 
     * @param provider the name of the provider - ignored
     * @return the last discovered location, may be null.
     * 
     */
    public Location getLastKnownLocation(String provider) {
        // The provider argument is ignored. This is the fix cached here, not one queried from the
        // LocationManager.
        return mLastDiscoveredLocation;
    }

    private synchronized void handleTimerExpiryInActiveState() {

        if (isReceivingLocationUpdates()) {
            armTimer(Math.max(MIN_ACTIVE_TIMEOUT_MS, mMinTime));
        }
        else {
            Log.d("ScsCommander", "no GPS updates - enter powersave mode");
            // Only the location updates are dropped, not removeUpdates(), so the last reported
            // location and its time survive and keep filtering reports after power save.
            mLocationManager.removeUpdates(this);
            changeGpsState(GpsState.POWER_SAVE_MODE_NO_LAST_FIX);

            armTimer(POWER_SAVE_MODE_NO_FIX_TIMEOUT_MS);
        }

    }

    private synchronized void handleTimerExpiryInWait4FixState() {
        Log.d("ScsCommander", "no first fix - enter powersave mode");
        mLocationManager.removeUpdates(this);
        changeGpsState(GpsState.POWER_SAVE_MODE_NO_LAST_FIX);
        armTimer(POWER_SAVE_MODE_NO_FIX_TIMEOUT_MS);
    }

    private synchronized void handleTimerExpiryInWait4PowerSaveState() {
        long curMilliSec = System.currentTimeMillis();
        long elapsedTime = curMilliSec - mLastLocationUpdateMilliSec;

        Log.d("ScsCommander", "enter powersave mode" +
            " lastUpdateMilliSec cur: " + curMilliSec +
            " last: " + mLastLocationUpdateMilliSec +
            " elapsed: " + elapsedTime);

        mLocationManager.removeUpdates(this);
        changeGpsState(GpsState.POWER_SAVE_MODE);

        // Wait only for the rest of mMinTime since the last fix. For example, mMinTime 900000 with
        // the last fix 10000 ms ago gives 890000. With no fix yet the full mMinTime is used, and a
        // negative rest is raised to MIN_ACTIVE_TIMEOUT_MS.
        long timeoutValue = mMinTime;
        if (mLastLocationUpdateMilliSec > 0) {
            timeoutValue -= elapsedTime;
        }

        armTimer(Math.max(MIN_ACTIVE_TIMEOUT_MS, timeoutValue));
    }

    private synchronized void handleTimerExpiryInPowerSaveState() {
        Log.d("ScsCommander", "coming off powersave mode");
        // This is the same sequence as a fresh request but without removeUpdates, so the last
        // reported location is kept.
        changeGpsState(GpsState.WAITING_FOR_FIRST_FIX);
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    mMinTime,
                    mMinDistance,
                    this, Looper.getMainLooper());
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("ScsCommander", "handleTimerExpiryInPowerSaveState exception thrown " + e.getMessage(), e);
            
            if (mSilentReportSent == false) {
                mSilentReportSent = true;
                ScsCommander.getInstance().generateSilentReportAsync(new Exception("Android LocationManager.requestLocationUpdates throw"));
            }
        }
        armTimer(WAIT_FOR_FIRST_FIX_TIMEOUT_MS);

    }
    

    protected synchronized void handleTimerExpiry() {

        Log.d("ScsCommander", "timer expires in state " + mGpsState.name());

        if (mGpsState == GpsState.ACTIVE) {
            // GPS has fix and is in active state
            handleTimerExpiryInActiveState();
        }
        else if (mGpsState == GpsState.WAITING_FOR_FIRST_FIX) {
            // this is the 120 sec timer waiting for the first fix before going into power save mode
            handleTimerExpiryInWait4FixState();
        }
        else if (mGpsState == GpsState.WAITING_FOR_POWER_SAVE_MODE) {
            // this is the 10 sec timer running after getting first fix to go in power save mode
            handleTimerExpiryInWait4PowerSaveState();
        }
        else if (mGpsState == GpsState.POWER_SAVE_MODE || mGpsState == GpsState.POWER_SAVE_MODE_NO_LAST_FIX) {
            handleTimerExpiryInPowerSaveState();
        }
    }
    
    private void changeGpsState(GpsState newState) {
        Log.d("ScsCommander", "changeGpsState from " + mGpsState + " to " + newState);
        mGpsState = newState;
    }

    /**
     * Resets all variables
     */
    public void reset() {
        // Unlike removeUpdates, this also forgets the discovered fix. getLastKnownLocation then
        // returns null, and the next request cannot take the power save shortcut.
        removeUpdates();
        mLastDiscoveredLocation = null;
        mLastLocationUpdateMilliSec = 0;
    }

    /**
     * Removes listener from GPS Provider
     */
    public synchronized void terminate() {

        if (!mIsInitialized) {
            return;
        }

        // This is cleared first, so fixes arriving during and after teardown are neither cached
        // nor reported.
        mIsInitialized = false;

        Log.d("ScsCommander", "terminate");
        reset();

        mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
    }
}
