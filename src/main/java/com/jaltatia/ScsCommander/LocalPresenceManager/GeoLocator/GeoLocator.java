/*
 * Tracks the device location and publishes it as presence through a finite state machine in which
 * the current state receives every event. Settings broadcasts, GPS callbacks, observation intents
 * and XMPP connection callbacks go through private notify methods to the current state. The states
 * call back into startTrackingPosition, stopTrackingPosition, publishLocationChange and the
 * announce methods. Raw fixes are queued on a background CoordinatesProcessorThread, and results
 * return through onCoordinatesProcessingDone to LocalPresenceManager. initialize must run before
 * any event, since it loads preferences, registers receivers, starts the thread and starts the
 * machine; terminate undoes this.
 */
package com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.Location;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.CommanderMgrComponentIf;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.states.AbstractGeoLocatorState;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.states.GeoPresenceDisabled;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.states.GeoPresenceEnabled_GpsDisabled;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.states.GeoPresenceEnabled_GpsEnabled;
import com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.states.GeoPresenceNotSupported;
import com.jaltatia.ScsCommander.LocalPresenceManager.LocalPresenceManager;
import com.jaltatia.ScsCommander.ScsCommander;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.ui.notifications.ScsNotificationManagerIf;
import com.jaltatia.ScsCommander.utils.fsm.AbstractState;
import com.jaltatia.ScsCommander.utils.fsm.FiniteStateMachine;

import java.util.Locale;

/**
 * Location tracking for SCS.
 * 
 * The functionality is implemented as a class derived from FiniteStateMachine template class and 
 * with states from the GeoLocator.states package - according to the state design pattern.
 * 
 */
public class GeoLocator extends FiniteStateMachine implements GpsLocationListener, CoordinatesProcessingResultListener, CommanderMgrComponentIf {
    /**
     * Coarse state reported by the current FSM state through getGeoLocationState, so callers can
     * show it without knowing the state classes.
     */
    public enum GeoLocationState {
        DISABLED,
        ENABLED_BUT_GPS_OFF,
        ENABLED,
        NOT_SUPPORTED
    }

    /**
     * Actions of the broadcasts sent by announcePrecisionChanged and
     * announcePublishGeoSettingChanged whenever a setting read in onReceiveBroadcastIntent differs
     * from the held value.
     */
    public static final String GEO_PRESENCE_PRECISION_CHANGED = "com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GEO_PRESENCE_PRECISION_CHANGED";
    public static final String GEO_PUBLISH_SETTING_CHANGED = "com.jaltatia.ScsCommander.LocalPresenceManager.GeoLocator.GEO_PUBLISH_SETTING_CHANGED";
    /**
     * The string stored under LOCATION_PRECISION_KEY must equal a LocationPrecision constant name,
     * or readLocationPrecisionSetting falls back to CITY.
     */
    public static final String LOCATION_PRECISION_KEY = "LOCATION_PRECISION";
    public static final String PUBLISH_GEO_LOCATION_KEY = "PUBLISH_LOCATION";

    private final static int GPS_NOT_ENABLED_ID = 1792155254;
    private final static int GPS_ENABLED_ID = 1792155255;
    private final static int UNIQUE_ACTIVITY_REQUEST_CODE = 884859176;

    private static final float DEFAULT_LONG_DISTANCE_IN_METERS = 100000f;
    private static final long DEFAULT_LONG_TIMEOUT_IN_MS = 3600000; // 60 minutes

    private static ScsLog Log = new ScsLog(GeoLocator.class);
    
    private LocalPresenceManager mLocalPresenceManager;
    /**
     * Last location handed to LocalPresenceManager, used to suppress repeats; null means the next
     * processed location is always published.
     */
    private ScsLocation mCurrentLocation;
    private ScsCommander mApp;
    
    private Gps mGps;
    
    private LocationPrecision mLocationPrecision;
    

    /**
     * Builds the Gps wrapper with this object as its listener and creates only the states that fit
     * the device. No preference or receiver work happens here; that waits for initialize.
     */
    public GeoLocator(ScsCommander app) {
        super("GeoLocatorFsm");
        Log.d("ScsCommander", "ctor");
        mApp = app;
        mGps = new Gps(this, mApp);
        mLocalPresenceManager = mApp.getLocalPresenceManager();

        // Prepare coordinates processing task
        CoordinatesProcessingTask.setGeocoder(new Geocoder(mApp.getApplicationContext(), Locale.getDefault()));
        
        // Instantiate states
        if (mGps.isSupportedByDevice()) {
            // On a GPS-capable device the three geo-presence states are created and
            // mGeoPresenceNotSupported stays null.
            mGeoPresenceDisabled = new GeoPresenceDisabled(this);
            mGeoPresenceEnabled_GpsDisabled = new GeoPresenceEnabled_GpsDisabled(this);
            mGeoPresenceEnabled_GpsEnabled = new GeoPresenceEnabled_GpsEnabled(this);
        }
        else {
            // Without GPS only this state exists, so the other three state fields stay null and
            // initialize starts the machine here.
            mGeoPresenceNotSupported = new GeoPresenceNotSupported(this);
        }
    }

    private void announcePrecisionChanged(LocationPrecision newPrecision) {
    	Log.d("ScsCommander", "announcePrecisionChanged " + newPrecision);
        Intent intent = new Intent(GEO_PRESENCE_PRECISION_CHANGED);
        // The enum is stored as a Serializable extra under "location_precision".
        intent.putExtra("location_precision", newPrecision);
        mApp.sendBroadcast(intent);
    }
    
    private void announcePublishGeoSettingChanged(boolean newSetting) {
        Log.d("ScsCommander", "announcePublishGeoSettingChanged " + newSetting);
        Intent intent = new Intent(GEO_PUBLISH_SETTING_CHANGED);
        intent.putExtra("publish_location", newSetting);
        mApp.sendBroadcast(intent);
    }

    /**
     * Derives the device-time flag and the notification sound and vibrate flags from preferences.
     * It is also run again on every preference change. The flags go into locals first and are
     * assigned together at the end. Example: ENABLE_GEO_NOTIFY_KEY true and NOTIFY_MODE equal to
     * VIBRATE_ONLY give vibrate true and sound false. A disabled notify key or the default
     * BE_QUIET mode leaves both false.
     */
    private void initializeSettings() {
        boolean	bSound = false;
        boolean	bVibrate = false;

    	// The device-time source defaults to true when the key is absent.
    	if (mApplicationSettings.getBoolean("PUBLISH_DEVICETIMESRC", true)) {
            mUseDeviceTime = true;
        }
        else {
            mUseDeviceTime = false;
        }
        
        if (mApplicationSettings.getBoolean("ENABLE_GEO_NOTIFY_KEY", false)) {
            final String	mode = mApplicationSettings.getString("NOTIFY_MODE", ScsNotificationManagerIf.NotifyMode.BE_QUIET.getString());
            
            if (mode.equals(ScsNotificationManagerIf.NotifyMode.VIBRATE_SOUND.getString())) {
            	bVibrate = true;
            	bSound = true;
            }
            else if (mode.equals(ScsNotificationManagerIf.NotifyMode.VIBRATE_ONLY.getString())) {
            	bVibrate = true;
            }
            else if (mode.equals(ScsNotificationManagerIf.NotifyMode.SOUND_ONLY.getString())) {
            	bSound = true;                                
            }
        }
        mEnableSound = bSound;    
        mEnableVibrate = bVibrate;    
    }
    
    /**
     * Synchronized and guarded by mIsInitialized, so a second call from onApplicationStarted or
     * onApplicationRestarted does nothing until terminate clears the flag.
     */
    private synchronized void initialize() {
    	Log.d("ScsCommander", "initialize " + mIsInitialized);
        if (mIsInitialized) return; // Already initialized

        mIsInitialized = true;
        // Preferences must be loaded before initializeSettings and readLocationPrecisionSetting,
        // which both read mApplicationSettings.
        mApplicationSettings = PreferenceManager.getDefaultSharedPreferences(ScsCommander.getInstance().getApplicationContext());
        
        initializeSettings();
        // The listener instance kept in mChangeListener is the one terminate must pass to
        // unregister.
        mApplicationSettings.registerOnSharedPreferenceChangeListener(mChangeListener);
        mGps.initialize();
        
        if (mGps.isSupportedByDevice()) {
            // The receiver is registered only on GPS-capable devices, and terminate unregisters it
            // under the same condition.
            IntentFilter addedFilter = new IntentFilter();
            addedFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.SETTINGS_CHANGED");
            addedFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_OBSERVED");
            addedFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_NOT_OBSERVED");
            addedFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATE_NOW");
            addedFilter.addAction("com.jaltatia.ScsCommander.ScsAgent.intent.action.INCOMING_IM");
            mApp.registerReceiver(mReceiver, addedFilter);
    
            // The publish flag and precision are read before the machine starts, so the first
            // events see current values.
            mbGeoPresenceEnabled = mApplicationSettings.getBoolean(PUBLISH_GEO_LOCATION_KEY, false);
            mLocationPrecision = readLocationPrecisionSetting();
            // The processing thread is started before the machine so that publishLocationChange
            // has somewhere to post tasks once a state begins tracking.
            mCoordinatesProcessorThread = new CoordinatesProcessorThread();
            mCoordinatesProcessorThread.start();
         // Start with disabled state
            super.start(mGeoPresenceDisabled);
            // The machine always starts in the disabled state. An enabled setting is then
            // delivered as an ordinary enable event, so the disabled state picks the GPS-enabled
            // or GPS-disabled target.
            if (mbGeoPresenceEnabled) {
                // If still enabled, send an Enable event to the initial disabled state to transition to Enabled state (GpsEnabled/GpsDisabled) 
                notifyGeoPresenceEnabled(); 
            }
        }
        else {
            // Unsupported devices get no receiver, settings snapshot or processing thread; only
            // Gps initialize and terminate run for them.
            super.start(mGeoPresenceNotSupported);
        }
    }

    /**
     * Narrows the FSM's state type. The constructor only creates AbstractGeoLocatorState
     * subclasses to start the machine with.
     */
    @Override
	public AbstractGeoLocatorState getCurrentState() {
        return (AbstractGeoLocatorState)super.getCurrentState();
    }
    
    /**
     * Handles SETTINGS_CHANGED, LOCATION_OBSERVED, LOCATION_NOT_OBSERVED and LOCATE_NOW. Any other
     * action, such as INCOMING_IM, matches no branch and has no effect.
     */
    private void onReceiveBroadcastIntent(Intent intent) {
        if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.SETTINGS_CHANGED")) {
            final boolean	publish = mApplicationSettings.getBoolean(PUBLISH_GEO_LOCATION_KEY, false);

            // Acts only on a real change, so repeated SETTINGS_CHANGED broadcasts with the same
            // value send no duplicate enable or disable events.
            if (mbGeoPresenceEnabled != publish) {
            	Log.d("ScsCommander", "onReceiveBroadcastIntent publish flag changed to: " + publish);

            	if (publish) {
                    notifyGeoPresenceEnabled();
                }
                else {
                    notifyGeoPresenceDisabled();
                }
                
                // The held flag is updated after the state has handled the event, and the
                // broadcast then carries the new value.
                mbGeoPresenceEnabled = publish;
                announcePublishGeoSettingChanged(mbGeoPresenceEnabled);
            }
            
            LocationPrecision precision = readLocationPrecisionSetting();
            // Enum constants are singletons, so != compares values here. The field is updated
            // before the state event, so getLocationPrecisionSetting returns the new precision
            // while the state reacts.
            if (precision != mLocationPrecision) {
                Log.d("ScsCommander", "onReceiveBroadcastIntent location precision changed to: " + precision);
                mLocationPrecision = precision;
                notifyLocationPrecisionChange(precision);
                announcePrecisionChanged(mLocationPrecision);
            }
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_OBSERVED")) {
        	notifyLocationBeingObservedIfRequired();
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATION_NOT_OBSERVED")) {
        	notifyLocationNotBeingObserved();
        }
        else if (intent.getAction().equals("com.jaltatia.ScsCommander.ScsAgent.intent.action.LOCATE_NOW")) {
            notifyLocateNow();
        }
    }
    
    /**
     * Mirrors initialize in reverse and is guarded by the same flag, so repeated shutdown calls
     * are harmless.
     */
    private synchronized void terminate() {
    	Log.d("ScsCommander", "terminate " + mIsInitialized);
        if (!mIsInitialized) return; // Already terminated
        mIsInitialized = false;
        mApplicationSettings.unregisterOnSharedPreferenceChangeListener(mChangeListener);
        
        if (mGps.isSupportedByDevice()) {
            mApp.unregisterReceiver(mReceiver);

            // Location updates are removed before the Gps wrapper is terminated.
            stopTrackingPosition();
            mGps.terminate();
            mCoordinatesProcessorThread.terminate();
            // The field is cleared so that publishLocationChange drops any later fixes instead of
            // posting to a stopped thread.
            mCoordinatesProcessorThread = null;
        }
        else {
            mGps.terminate();
        }
    }
    
    /** 
     * @param location
     */
    @Override
    public void onCoordinatesProcessingDone(ScsLocation location) {
    	// Runs as the completion callback of a CoordinatesProcessingTask created in
    	// publishLocationChange.
    	Log.d("ScsCommander", "onCoordinatesProcessingDone: " + location.toString());
        // With mCurrentLocation null, equals returns false, so the first result after startup or
        // clearCurrentLocation is always published. TRACK precision publishes every result even if
        // unchanged.
        if (getLocationPrecisionSetting() != LocationPrecision.TRACK && location.equals(mCurrentLocation)) {
        	Log.d("ScsCommander", "onCoordinatesProcessingDone: skipping new location as it is the same as last time");
        	/* If the precision level is not TRACK and the newly processed location is equal to the latest location that was published,
        	 * we should NOT publish the new location. We can rely on equals method since ScsLocation supports it. */
            return;
        }
        mCurrentLocation = location;
        // The field is set first, so the next comparison uses the location just announced.
        mLocalPresenceManager.announceNewLocation(location);
    }

    /**
     * Clearing forces the next processed location to be announced even if it equals the previous
     * one.
     */
    public void clearCurrentLocation() {
        mCurrentLocation = null;
    }

    /**
     * Returns the cached value; readLocationPrecisionSetting reads the stored preference instead.
     */
    public LocationPrecision getLocationPrecisionSetting() {
        return mLocationPrecision;
    }
    
    /**
     * Maps the stored string to the enum by constant name. Example: a stored "TRACK" yields TRACK.
     * A missing key yields "<not set>", which matches no constant; valueOf throws, and the result
     * is CITY.
     */
    public LocationPrecision readLocationPrecisionSetting() {
        LocationPrecision ret;
        
        try {
            ret = LocationPrecision.valueOf(mApplicationSettings.getString(LOCATION_PRECISION_KEY, "<not set>"));
        }
        catch (Exception e) {
            Log.e("ScsCommander", "readLocationPrecisionSetting could not map location precision setting to enum - defaulting to 'CITY': " + mApplicationSettings.getString(LOCATION_PRECISION_KEY, "<not set>"));
            ret = LocationPrecision.CITY;
        }
        
        return ret;
    }

    /**
     * Reports false when no agent service binder is available, and otherwise asks the service
     * whether it is operational.
     */
    public boolean isXmppConnectionUp() {
    	ScsAgentService.LocalBinder service = ScsCommander.getInstance().getScsAgent();
    	boolean ret = false;
    	if (service != null) {
    		ret = service.isOperational();
    	}
    	
        return ret;
    }
    
    public boolean isLocationBeingObserved() {
        return mbLocationBeingObserved;
    }
    
    public boolean isLocationProviderEnabled() {
        return mGps.isEnabled();
    }

    /**
     * The precision supplies the minimum time and distance between GPS updates, so a precision
     * change has to restart tracking to take effect.
     */
    public void startTrackingPosition(LocationPrecision locationPrecision) {
        Log.d("LocalPresence", "startTrackingPosition at precision level " + locationPrecision.toString());
        
        mGps.requestLocationUpdates(locationPrecision.getMinTime(), locationPrecision.getMinDistance());
    }

    public void stopTrackingPosition() {
        Log.d("LocalPresence", "stopTrackingPosition");

        mGps.removeUpdates();
    }

    /**
     * The task captures the current JID and precision at posting time. The thread field is copied
     * to a local so a concurrent terminate setting it to null cannot fail between the check and
     * the post.
     */
    public void publishLocationChange(Location location) {
        CoordinatesProcessingTask task = new CoordinatesProcessingTask(mOurFullJid, location, getLocationPrecisionSetting(), this);
        CoordinatesProcessorThread processorThread = mCoordinatesProcessorThread;
        if (processorThread != null) {
        	processorThread.postNewTask(task);
        }
    }
    
    public void announceLocationInfoAvailability() {
        mLocalPresenceManager.announceLocationInfoAvailability();
    }

    public void announceLocationInfoUnavailability() {
    	mLocalPresenceManager.announceLocationInfoUnavailability();
    }

    /*
     * Polymorphic events, mapped directly to State.notifyXXX events.
     */
	private void notifyGeoPresenceEnabled() {
        Log.d("LocalPresence", "Event notifyGeoPresenceEnabled received in state " + getCurrentState().getName());
        getCurrentState().notifyGeoPresenceEnabled();
    }
	
	/**
	 * The state handles the disable first; only then is the Gps wrapper's internal state reset.
	 */
	private void notifyGeoPresenceDisabled() {
        Log.d("LocalPresence", "Event notifyGeoPresenceDisabled received in state " + getCurrentState().getName());
        getCurrentState().notifyGeoPresenceDisabled();
        // Refresh GPS internal state
        mGps.reset();
    }

	private void notifyLocationPrecisionChange(LocationPrecision newPrecision) {
        Log.d("LocalPresence", "Event notifyLocationPrecisionChange received in state " + getCurrentState().getName());
        getCurrentState().notifyLocationPrecisionChange(newPrecision);
    }
    
    /**
     * GPS callbacks from Gps, forwarded unchanged to the current state.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d("LocalPresence", "Event onLocationChanged received in state " + getCurrentState().getName());
        getCurrentState().notifyLocationChanged(location);
    }

    @Override
    public void onGpsEnabled() {
        Log.d("LocalPresence", "Event onGpsEnabled received in state " + getCurrentState().getName());
        getCurrentState().notifyLocationProviderEnabled();
    }

    @Override
    public void onGpsDisabled() {
        Log.d("LocalPresence", "Event onGpsDisabled received in state " + getCurrentState().getName());
        getCurrentState().notifyLocationProviderDisabled();
    }

    /**
     * XMPP callbacks can arrive before initialize starts the machine, hence the null check.
     * Observation is cleared because watchers are lost with the connection.
     */
    private void notifyXmppConnectionDown() {
        if (getCurrentState() != null) {    // null until the state machine has been started
        	Log.d("LocalPresence", "Event notifyXmppConnectionDown received in state " + getCurrentState().getName());
        	mbLocationBeingObserved = false;
        	getCurrentState().notifyXmppConnectionDown();
        }
    }

    private void notifyXmppConnectionUp() {
        Log.d("LocalPresence", "Event notifyXmppConnectionUp received in state " + getCurrentState().getName());
        getCurrentState().notifyXmppConnectionUp();
    }
    
    private void notifyLocationNotBeingObserved() {
        Log.d("LocalPresence", "Event notifyLocationNotBeingObserved received in state " + getCurrentState().getName());
        mbLocationBeingObserved = false;
    	getCurrentState().notifyLocationNotBeingObserved();
    }

    /**
     * Synchronized so that two observation broadcasts forward only one
     * notifyLocationBeingObserved. The flag stays set until LOCATION_NOT_OBSERVED or a connection
     * drop clears it.
     */
    private synchronized void notifyLocationBeingObservedIfRequired() {
        Log.d("LocalPresence", "Event notifyLocationBeingObserved received in state " + getCurrentState().getName());
        if (!mbLocationBeingObserved) {
            mbLocationBeingObserved = true;
            getCurrentState().notifyLocationBeingObserved();
        }
    }

    private void notifyLocateNow() {
        Log.d("LocalPresence", "Event notifyLocateNow received in state " + getCurrentState().getName());
        getCurrentState().notifyLocateNow();
    }

    /**
     * Created in initialize and set to null in terminate; null on devices without GPS.
     */
    private CoordinatesProcessorThread mCoordinatesProcessorThread;

    /**
     * Public so that the state classes can name their transition targets. Which of them are
     * non-null depends on GPS support, as set in the constructor.
     */
    public GeoPresenceDisabled mGeoPresenceDisabled;
    public GeoPresenceEnabled_GpsDisabled mGeoPresenceEnabled_GpsDisabled;
    public GeoPresenceEnabled_GpsEnabled mGeoPresenceEnabled_GpsEnabled;
    public GeoPresenceNotSupported mGeoPresenceNotSupported;  
    
    private SharedPreferences   mApplicationSettings;
    private boolean             mUseDeviceTime;
    /**
     * Filled in onAppOperational and copied into each CoordinatesProcessingTask; null until the
     * agent has reported operational.
     */
    private String              mOurFullJid;
    private boolean             mbGeoPresenceEnabled;
    /**
     * Guards notifyLocationBeingObservedIfRequired against forwarding duplicate observation
     * events.
     */
    private boolean             mbLocationBeingObserved = false;
    private boolean             mIsInitialized = false;
    
    private boolean                 mEnableSound;
	private boolean                 mEnableVibrate;
    
    /**
     * Held in a field so that the same instance registered in initialize is unregistered in
     * terminate.
     */
    private BroadcastReceiver       mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBroadcastIntent(intent);
        }
    };    

    /**
     * Delegates every preference change to onSharedPreferenceChanged, which rereads all
     * notification and time-source settings regardless of key.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener   mChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            GeoLocator.this.onSharedPreferenceChanged(sharedPreferences, key);
        }
    };
    
    
    @Override
    public String getComponentName() {
        return GeoLocator.class.getSimpleName();
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onApplicationStarted(com.jaltatia.ScsCommander.ScsCommander)
     */
    @Override
    public void onApplicationStarted(ScsCommander app) {
        // Initialize this component
        initialize();
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onApplicationReconnect(com.jaltatia.ScsCommander.ScsCommander, com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.LocalBinder)
     */
    @Override
    public void onApplicationReconnect(ScsCommander app, ScsAgentService.LocalBinder scsAgent) {
        // ignore
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onApplicationRestarted(com.jaltatia.ScsCommander.ScsCommander)
     */
    @Override
    public void onApplicationRestarted(ScsCommander app) {
    	// Initialize this component
    	initialize();
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onApplicationSettingsChanged(com.jaltatia.ScsCommander.ScsCommander)
     */
    @Override
    public boolean onApplicationSettingsChanged(ScsCommander app) {
    	// ignore
    	return false;
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onApplicationShutdown(com.jaltatia.ScsCommander.ScsCommander, com.jaltatia.ScsCommander.ScsCommander.AppShutdownOrigin)
     */
    @Override
    public void onApplicationShutdown(ScsCommander app, ScsCommander.AppShutdownOrigin origin) {
    	// Terminate this component
    	terminate();
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onAppOperational(com.jaltatia.ScsCommander.ScsCommander, com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation)
     */
    @Override
    public void onAppOperational(ScsCommander app, ServerInformation info) {
    	// Get our full JID
    	ScsAgentService.LocalBinder scsService =  ScsCommander.getInstance().getScsAgent();
    	// The JID is fetched before the connection-up event so that tasks posted afterwards carry
    	// it. If no binder is available, the previous value stays.
    	if (scsService != null) {
            mOurFullJid =  scsService.getOurFullJid();
    	}
    	notifyXmppConnectionUp();
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onMediaMounted(com.jaltatia.ScsCommander.ScsCommander)
     */
    @Override
    public void onMediaMounted(ScsCommander app) {
    	// ignore
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onMediaUnMounted(com.jaltatia.ScsCommander.ScsCommander)
     */
    @Override
    public void onMediaUnMounted(ScsCommander app) {
    	// ignore
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onNetworkConnected(com.jaltatia.ScsCommander.ScsCommander)
     */
    @Override
    public void onNetworkConnected(ScsCommander app) {
    	// ignore
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onNetworkDisconnected(com.jaltatia.ScsCommander.ScsCommander)
     */
    @Override
    public void onNetworkDisconnected(ScsCommander app) {
    	// ignore
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onScsAgentServiceBound(com.jaltatia.ScsCommander.ScsCommander, com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService.LocalBinder)
     */
    @Override
    public void onScsAgentServiceBound(ScsCommander app, ScsAgentService.LocalBinder scsAgent) {
    	// ignore
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onScsAgentServiceUnbound(com.jaltatia.ScsCommander.ScsCommander)
     */
    @Override
    public void onScsAgentServiceUnbound(ScsCommander app) {
    	// ignore
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onUserImInfoObtained(com.jaltatia.ScsCommander.ScsCommander, com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo)
     */
    @Override
    public void onUserImInfoObtained(ScsCommander app, ScsUserImInfo userImInfo) {
    	// ignore
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onXmppConnected(com.jaltatia.ScsCommander.ScsCommander, com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection, boolean)
     */
    @Override
    public void onXmppConnected(ScsCommander app, XmppConnection wasConnection, boolean success) {
    	// Get connection status
    	if (!success) {
    		// Only a failed connect is reported here; a successful one reaches the states through
    		// onAppOperational.
    		notifyXmppConnectionDown();
    	}
    }
    
    /* (non-Javadoc)
     * @see com.jaltatia.ScsCommander.CommanderMgrComponentIf#onXmppDisconnected(com.jaltatia.ScsCommander.ScsCommander)
     */
    @Override
    public void onXmppDisconnected(ScsCommander app) {
    	// Get connection status
    	notifyXmppConnectionDown();
    }
    
    /**
     * Re-reads the notification settings whenever a shared preference changes.
     * 
     * @param sharedPreferences
     * @param key
     */
    private void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Update settings
    	initializeSettings();
    }
    
    /**
     * Set notification default value.
     * 
     * @param notification
     */
    private void setNotificationDefault(Notification notification) {
    	// Lights are always added; sound and vibrate depend on the flags from initializeSettings.
    	// Example: VIBRATE_SOUND on a device in vibrate mode that allows vibration gives
    	// DEFAULT_LIGHTS and DEFAULT_VIBRATE, without sound.
    	notification.defaults |= Notification.DEFAULT_LIGHTS;

    	if (mEnableVibrate) {
    		Log.d("setNotificationDefault: vibration notification is enabled.");
    		notification.defaults |= Notification.DEFAULT_VIBRATE;
    	}
    	if (mEnableSound) {
        	ScsNotificationManagerIf	notificationManager = mApp.getNotificationManager();

        	// In vibrate mode a sound request becomes vibration if the device allows it, and
        	// otherwise adds nothing.
        	if (notificationManager.isDeviceOnVibrateMode()) {
        		if (notificationManager.isDeviceVibrateAllowed()) {
            		Log.d("setNotificationDefault: sound notification is selected but convert to vibrate.");
            		notification.defaults |= Notification.DEFAULT_VIBRATE;
        		}
        		else {
        			Log.d("setNotificationDefault: sound notification is disabled.");
        		}
        	}
        	else {
        		Log.d("setNotificationDefault: sound notification is enabled.");
        		notification.defaults |= Notification.DEFAULT_SOUND;
        	}
    	}
    }

    /**
     * Delegates to the current state, so it needs the machine to have been started by initialize.
     */
    public GeoLocationState getGeoLocationState() {
    	return getCurrentState().getGeoLocationState();
    }
    
	/**
	 * Every transition made through changeState is followed by a state-changed broadcast, so
	 * listeners can call getGeoLocationState again.
	 */
	@Override
	public void changeState(AbstractState newState) {
		super.changeState(newState);
		// Send change event
		announceGeoLocationStateChanged();
	}
	
	/**
	 * Announce that the geo location state has changed.
	 */
	private void announceGeoLocationStateChanged() {
        Intent intent = new Intent("com.jaltatia.ScsCommander.ScsAgent.intent.action.SCS_AGENT_GEO_LOCATION_STATE_CHANGED");
        mApp.getApplicationContext().sendBroadcast(intent);		
	}

	/**
	 * Value taken from PUBLISH_DEVICETIMESRC by initializeSettings and updated whenever
	 * preferences change.
	 */
	@Override
	public boolean isUseDeviceTimeSource() {
		return mUseDeviceTime;
	}
}
