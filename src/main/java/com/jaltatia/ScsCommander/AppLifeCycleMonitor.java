/*
 * Tracks how the application spends its time and how often lifecycle events occur, and broadcasts
 * a summary about once a day. Lifecycle callbacks, VoIP and log-transmission broadcasts, and a
 * ten-minute timer feed into the handle*Stats methods. Each one closes the open span for a state,
 * adds its length to a per-network total, and can open a new span stamped with the current
 * elapsed-realtime second. Totals and event counts are loaded from and saved to the default
 * SharedPreferences, so they keep adding up across process restarts. initialize must run before
 * any broadcast is handled, and updateCounters, on each timer tick, sends the report intent and
 * clears the totals once more than 24 wall-clock hours have passed since the last clear.
 */
package com.jaltatia.ScsCommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.jaltatia.ScsCommander.logging.LogTransmitter;
import com.jaltatia.ScsCommander.logging.ScsLog;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsAgentService;
import com.jaltatia.ScsCommander.services.ScsAgent.ScsUserImInfo;
import com.jaltatia.ScsCommander.services.ScsAgent.ServerInformation;
import com.jaltatia.ScsCommander.services.ScsAgent.XmppConnection;
import com.jaltatia.ScsCommander.utils.InsomniousTimer;
import com.jaltatia.ScsCommander.voip.VoipManager;

import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * 
 * This class collects various information about application lifecycle 
 * and sends it out at regular intervals 
 * At present following reports are generated:
 * 		- total number of start, restart, shutdown, connect, disconnect, operational and network events
 * 		- total number of VoIP registrations (secure and not)
 * 		- Components RUNNING time
 * 		- Components CONNECTED time to XMPP server
 * 		- Components DISCONNECTED time to XMPP server  
 *		- Components OPERATIONAL time
 *		- Components VOIP ACTIVE time
 *  	- Components VOIP REGISTERED time
 * 		- For each category the wifi and mobile share is reported
 *
 */

public class AppLifeCycleMonitor implements CommanderMgrComponentIf
{

    private static ScsLog Log = new ScsLog(AppLifeCycleMonitor.class);        

    /**
     * Polling period of the timer. Each expiry splits the open spans through updateCounters and
     * saves the totals, so a crash loses at most about this much counted time.
     */
    private static final int TIMEOUT_MS = 60 * 10 * 1000;  			        // 10 minutes
    /**
     * Length of a collection window in wall-clock seconds (86,400). Once the time since
     * mPersLastClearEvent exceeds it, updateCounters broadcasts the report and starts a new
     * window.
     */
    private static final int COLLECTION_INTERVAL_SECONDS = 60*60*24;         // 24 hours
    /**
     * Action placed on the timer's intent. onReceiveBroadcastIntent compares against it to tell
     * timer expiries from real broadcasts, since both arrive through the same method.
     */
    private static final String TIMER_INTENT = "com.jaltatia.ScsCommander.AppLifeCycleMonitor.TimerIntent";
    
    /**
     * Action of the broadcast sent by generateReport. The public string constants below are the
     * extra keys it carries: counts and percentages as int, INTERVAL_IN_SEC as long, and the port
     * list as a String.
     */
    public static final String APP_LIFE_CYCLE_REPORT = "com.jaltatia.ScsCommander.AppLifeCycleMonitor.APP_LIFE_CYCLE_REPORT";

    public static final String INTERVAL_IN_SEC				=	"INTERVAL_IN_SEC";
    
    public static final String TOTAL_NETWORK_EVENTS			= 	"APP_NETWORK_EVENTS";
    public static final String TOTAL_DISCONNECT_EVENTS  	=	"APP_DISCONNECT_EVENTS";
    public static final String TOTAL_CONNECT_EVENTS			=	"APP_CONNECT_EVENTS";
    public static final String TOTAL_OPER_EVENTS			=	"APP_OPER_EVENTS";
    public static final String TOTAL_VOIP_REG_SECURE_EVENTS	=	"APP_VOIP_REG_SECURE_EVENTS";
    public static final String TOTAL_VOIP_REG_EVENTS		=	"APP_VOIP_REG_EVENTS";
    public static final String TOTAL_APP_RECONNECT_EVENTS   =   "APP_RECONNECT_EVENTS";
    public static final String TOTAL_APP_START_EVENTS		=	"APP_START_EVENTS";
    public static final String TOTAL_APP_SHUTDOWN_EVENTS	=	"APP_SHUTDOWN_EVENTS";
    public static final String TOTAL_APP_RESTART_EVENTS		=	"APP_RESTART_EVENTS";
    public static final String TOTAL_CRASH_REPORT_EVENTS	=	"TOTAL_CRASH_REPORT_EVENTS";
    
    public static final String APP_VOIP_REG_PORTS			=	"APP_VOIP_REG_PORTS"; 
    
    public static final String CONNECTED_TIME_PERCENT		=	"CONNECTED_TIME_PERCENT";
    public static final String CONNECTED_WIFI_TIME_SHARE	=	"CONNECTED_WIFI_TIME_SHARE";
    public static final String CONNECTED_MOBILE_TIME_SHARE	=	"CONNECTED_MOBILE_TIME_SHARE";
    
    public static final String DISCONNECTED_TIME_PERCENT		=	"DISCONNECTED_TIME_PERCENT";    
    public static final String DISCONNECTED_WIFI_TIME_SHARE		=	"DISCONNECTED_WIFI_TIME_SHARE";
    public static final String DISCONNECTED_MOBILE_TIME_SHARE	=	"DISCONNECTED_MOBILE_TIME_SHARE";
    
    public static final String OPERATIONAL_TIME_PERCENT			=	"OPERATIONAL_TIME_PERCENT";
    public static final String OPERATIONAL_WIFI_TIME_SHARE		=	"OPERATIONAL_WIFI_TIME_SHARE";
    public static final String OPERATIONAL_MOBILE_TIME_SHARE	=	"OPERATIONAL_MOBILE_TIME_SHARE";
        
    public static final String VOIP_ENABLED_MOBILE_TIME_SHARE		=	"VOIP_ENABLED_MOBILE_TIME_SHARE";
    public static final String VOIP_ENABLED_WIFI_TIME_SHARE			=	"VOIP_ENABLED_WIFI_TIME_SHARE";
        
    public static final String VOIP_REG_MOBILE_TIME_SHARE		=	"VOIP_REG_MOBILE_TIME_SHARE";
    public static final String VOIP_REG_WIFI_TIME_SHARE			=	"VOIP_REG_WIFI_TIME_SHARE";
        
    public static final String RUNNING_TIME_PERCENT		 	=	"RUNNING_TIME_PERCENT";
    public static final String RUNNING_WIFI_TIME_SHARE	 	=	"RUNNING_WIFI_TIME_SHARE";
    public static final String RUNNING_MOBILE_TIME_SHARE 	=	"RUNNING_MOBILE_TIME_SHARE";
    
    /**
     * Makes a repeated initialize or terminate a no-op until the other has run, and makes
     * onReceiveBroadcastIntent drop events that arrive while it is false.
     */
    private boolean mIsInitialized = false;
    private ScsCommander mApp;
    private InsomniousTimer mTimer;
    
    /**
     * Each mLast* field holds the elapsed-realtime second at which a span for that state and
     * network was opened. 0 means no span is open, which is why every handler tests > 0 before
     * adding.
     */
    private long mLastConnectedTimeWifiSeconds;    
    private long mLastConnectedTimeMobileSeconds;
    
    private long mLastDisconnectedTimeNoNetSeconds;
    private long mLastDisconnectedTimeWifiSeconds;
    private long mLastDisconnectedTimeMobileSeconds;
    
    private long mLastOperationalTimeWifiSeconds;
    private long mLastOperationalTimeMobileSeconds;
    
    private long mLastVoipActiveTimeWifiSeconds;
    private long mLastVoipActiveTimeMobileSeconds;
    
    private long mLastVoipRegTimeWifiSeconds;
    private long mLastVoipRegTimeMobileSeconds;
    
    /**
     * Start of the open running span regardless of network. The three per-network running markers
     * below split the same span, and all four are always opened at the same second.
     */
    private long mLastRunTimeSeconds;
    private long mLastRunTimeNoNetSeconds;
    private long mLastRunTimeWifiSeconds;
    private long mLastRunTimeMobileSeconds;
    
    /**
     * Set in the constructor and moved on each restart; both values are only written to the log.
     */
    private long mStartTimeSeconds;
    private long mRestartTimeSeconds;
    
    /**
     * The mPers* fields are the totals for the current collection window: seconds per state and
     * network, plus the event counts further down. They are loaded by readPersistentStats, saved
     * by writePersistentStats and zeroed by resetCounters.
     */
    private int mPersRunSec;
    private int mPersRunWifiSec;
    private int mPersRunNoNetSec;
    private int mPersRunMobileSec;
    private int mPersConWifiSec;
    private int mPersConMobileSec;
    private int mPersDiscWifiSec;
    private int mPersDiscNoNetSec;
    private int mPersDiscMobileSec;
    private int mPersOperWifiSec;
    private int mPersOperMobileSec;
    private int mPersVoipEnaWifiSec;
    private int mPersVoipEnaMobileSec;
    private int mPersVoipRegWifiSec;
    private int mPersVoipRegMobileSec;
    /**
     * Wall-clock second (System.currentTimeMillis()/1000) at which the current collection window
     * began. Unlike the mLast* markers, it is not elapsed realtime, so it follows changes to the
     * device clock.
     */
    private long mPersLastClearEvent;
    private int mPersCrashReportEvents;

    /**
     * Distinct remote VoIP ports seen in registrations during this window. They are kept as
     * strings so they can be joined with ':' for the preferences and the report.
     */
    private HashSet<String> mRemoteVoipPorts = new HashSet<String>();
    
    private int mPersStartEvents;
    private int mPersShutdownEvents;
    private int mPersRestartEvents;
    private int mPersReconEvents;
    private int mPersOperEvents;
    private int mPersConEvents;
    private int mPersDiscEvents;
    private int mPersNetEvents;
    private int mPersVoipSecureRegEvents;
    private int mPersVoipRegEvents;
  
    /**
     * Server details from the last onAppOperational; initialize clears them to null.
     */
    private ServerInformation mServerInfo;
    
    private VoipManager mVoipManager;

    /**
     * Preference keys for the persisted totals. readPersistentStats and writePersistentStats must
     * use the same key for each field, or that value starts again from 0 on the next load.
     */
    private static final String TOTAL_SECONDS_APP_RUNNING_KEY = "APP_RUNNING_SEC_KEY";
    private static final String TOTAL_SECONDS_APP_RUNNING_WIFI_KEY = "APP_RUNNING_WIFI_SEC_KEY";
    private static final String TOTAL_SECONDS_APP_RUNNING_NO_NETWORK_KEY = "APP_RUNNING_NO_NETWORK_SEC_KEY";
    private static final String TOTAL_SECONDS_APP_RUNNING_MOBILE_KEY = "APP_RUNNING_MOBILE_SEC_KEY";
    private static final String TOTAL_SECONDS_APP_DISCONNECTED_WIFI_KEY = "APP_DISCONNECTED_WIFI_SEC_KEY";
    private static final String TOTAL_SECONDS_APP_DISCONNECTED_NO_NET_KEY = "APP_DISCONNECTED_NO_NET_SEC_KEY";
    private static final String TOTAL_SECONDS_APP_DISCONNECTED_MOBILE_KEY = "APP_DISCONNECTED_MOBILE_SEC_KEY";
    private static final String TOTAL_SECONDS_APP_CONNECTED_WIFI_KEY = "APP_CONNECTED_WIFI_SEC_KEY";
    private static final String TOTAL_SECONDS_APP_CONNECTED_MOBILE_KEY = "APP_CONNECTED_MOBILE_SEC_KEY";
    private static final String TOTAL_SECONDS_APP_OPERATIONAL_WIFI_KEY = "APP_OPERATIONAL_WIFI_SEC_KEY";
    private static final String TOTAL_SECONDS_APP_OPERATIONAL_MOBILE_KEY = "APP_OPERATIONAL_MOBILE_SEC_KEY";
    private static final String TOTAL_SECONDS_VOIP_ENABLED_WIFI_KEY = "VOIP_ENABLED_WIFI_SEC_KEY";
    private static final String TOTAL_SECONDS_VOIP_ENABLED_MOBILE_KEY = "VOIP_ENABLED_MOBILE_SEC_KEY";
    private static final String TOTAL_SECONDS_VOIP_REGISTERED_MOBILE_KEY = "VOIP_REG_MOBILE_SEC_KEY";
    private static final String TOTAL_SECONDS_VOIP_REGISTERED_WIFI_KEY = "VOIP_REG_WIFI_SEC_KEY";
    private static final String LAST_CLEAR_EVENT_KEY = "LAST_CLEAR_EVENT_KEY";
    public static final String TOTAL_CRASH_REPORT_EVENTS_KEY = "TOTAL_CRASH_REPORT_EVENTS_KEY";
    
    private static final String TOTAL_APP_START_EVENTS_KEY = "APP_START_EVENTS_KEY";
    private static final String TOTAL_APP_SHUTDOWN_EVENTS_KEY = "APP_SHUTDOWN_EVENTS_KEY";
    private static final String TOTAL_APP_RESTART_EVENTS_KEY = "APP_RESTART_EVENTS_KEY";
    private static final String TOTAL_APP_RECONNECT_EVENTS_KEY = "APP_RECONNECT_EVENTS_KEY";
    private static final String TOTAL_OPER_EVENTS_KEY = "APP_OPER_EVENTS_KEY";
    private static final String TOTAL_CONNECT_EVENTS_KEY = "APP_CONNECT_EVENTS_KEY";
    private static final String TOTAL_DISCONNECT_EVENTS_KEY = "APP_DISCONNECT_EVENTS_KEY";
    private static final String TOTAL_NETWORK_EVENTS_KEY = "APP_NETWORK_EVENTS_KEY";
    private static final String TOTAL_VOIP_REG_SECURE_EVENTS_KEY = "TOTAL_VOIP_REG_SECURE_EVENTS_KEY";
    private static final String TOTAL_VOIP_REG_EVENTS_KEY = "TOTAL_VOIP_REG_EVENTS_KEY";
    private static final String APP_VOIP_REG_REMOTE_PORTS_KEY = "APP_VOIP_REG_REMOTE_PORTS_KEY";
    
    /**
     * Records the elapsed-realtime start second and creates the timer with mUser. mUser is already
     * assigned here because field initializers run before this body. No receiver is registered
     * until initialize runs.
     */
    public AppLifeCycleMonitor(ScsCommander app)
    {
        Log.d("ScsCommander", "ctor");
        mApp = app;
        mStartTimeSeconds = SystemClock.elapsedRealtime() / 1000;
        mRestartTimeSeconds = mStartTimeSeconds;
        mTimer = new InsomniousTimer(mUser);
        // Fetched once here. updateCounters asks it on every poll for the feature, registration,
        // security and port state.
        mVoipManager = mApp.getVoipManager();
    }

    /**
     * Stops timer-driven polling and broadcast delivery. It is called at the end of
     * onApplicationShutdown, after the final totals are saved. The mIsInitialized check makes a
     * second call return before it unregisters the receiver again.
     */
    private void terminate()
    {
        Log.d("ScsCommander", "terminate");
        if ( !mIsInitialized )
        {
            return;
        }
        mIsInitialized = false;
        disarmTimer();
        mApp.unregisterReceiver(mReceiver);
    }

    /**
     * Starts a monitoring session. It clears the open-span markers, reloads the persisted totals,
     * opens the running and disconnected spans, arms the ten-minute timer and registers for VoIP
     * and log broadcasts. The app counts as disconnected until onXmppConnected, onAppOperational
     * or a poll moves it. Later calls return at once while still initialized.
     */
    private void initialize()
    {
        Log.d("ScsCommander", "initialize");
        if ( mIsInitialized )
        {
            return;
        }
        mIsInitialized = true;

        // Starts with the listed markers at 0, so the first handle*Stats calls open new spans
        // instead of adding time measured from an earlier session's start seconds.
        resetStartEvents();
        
        // Loads the persisted window totals and port set so this session adds to them instead of
        // starting from zero.
        readPersistentStats();
        
        mServerInfo = null;
        
        // Opens a running span on the current network type and a disconnected span. Both close at
        // the next poll or state callback.
        handleRunningStats(true);
        handleDisconnectStats(true);
        
        // The first poll fires ten minutes from now, and every timer expiry arms the next one.
        armTimer(TIMEOUT_MS);

        // register for these events
        IntentFilter f = new IntentFilter();
        // Only these actions reach mReceiver. Timer expiries arrive separately through mUser.
        f.addAction("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_DISABLED");
        f.addAction("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_ENABLED");
        f.addAction("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_REGISTERED");
        f.addAction("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_UNREGISTERED");
        f.addAction("com.jaltatia.ScsCommander.logging.LogTransmitter.LogTransmission");
        mApp.registerReceiver(mReceiver, f);
    }

    /**
     * Each arm carries a new intent with TIMER_INTENT, so the expiry is dispatched like a
     * broadcast.
     */
    private void armTimer(long ms)
    {
        Log.d("ScsCommander", "armTimer in ms: " + ms);
        Intent timerIntent = new Intent(TIMER_INTENT);
        mTimer.armTimer(ms, timerIntent);
    }

    private void disarmTimer()
    {
        Log.d("ScsCommander", "disarmTimer");
        mTimer.disarmTimer();
    }

    /**
     * Timer callback. It routes the expiry intent through the same dispatcher as broadcasts, so
     * the initialized check and the handling are shared.
     */
    private InsomniousTimer.InsomniousTimerUser mUser = new InsomniousTimer.InsomniousTimerUser()
    {
        @Override
        public void onTimerExpired(Intent intent)
        {
            onReceiveBroadcastIntent(intent);
        }
    };

    /**
     * Receives the actions registered in initialize and hands them to the shared dispatcher.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onReceiveBroadcastIntent(intent);
        }
    };

    /**
     * Dispatches by action. A timer tick polls the current state and saves it. The VoIP actions
     * take the network type from the 'network_type' extra (true is treated as Wi-Fi) instead of
     * asking mApp. A log transmission may count a crash report. Any other action does nothing.
     */
    private void onReceiveBroadcastIntent(Intent intent)
    {
        Log.d("ScsCommander", "onReceiveBroadcastIntent " + intent.getAction());
        if ( !mIsInitialized )
        {
            return;
        }        
        if ( intent.getAction().equals(TIMER_INTENT) )
        {
            // The order matters: the counters are split before writing, so the saved totals
            // include the time up to now, and the timer is armed again before the log output.
            updateCounters();
            writePersistentStats();
            armTimer(TIMEOUT_MS);
            logLifeCycleData();
        }
        else if ( intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_DISABLED") )
        {
        	// Disabling the feature closes both the active span and the registration span. A
        	// missing extra defaults to false, which is treated as mobile.
        	boolean wifi = intent.getBooleanExtra("network_type", false);
        	handleVoipActiveStats(false,wifi);
        	handleVoipRegistrationStats(false,wifi,false,0);
        }
        else if ( intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_FEATURE_ENABLED") )
        {
        	boolean wifi = intent.getBooleanExtra("network_type", false);
        	// Only the active span opens here. Registration time starts with the separate
        	// VOIP_REGISTERED broadcast.
        	handleVoipActiveStats(true,wifi);
        }
        else if ( intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_REGISTERED") )
        {
        	boolean wifi = intent.getBooleanExtra("network_type", false);
        	// 'type' is read as the secure flag and 'transport' as the port. With both extras
        	// missing, the result is an insecure registration on port 0, and "0" is still added to
        	// the port set.
        	boolean secure = intent.getBooleanExtra("type", false);
        	int port = intent.getIntExtra("transport", 0);
        	handleVoipRegistrationStats(true,wifi,secure,port);
        }
        else if ( intent.getAction().equals("com.jaltatia.ScsCommander.voip.VoipManager.VOIP_UNREGISTERED") )
        {
        	boolean wifi = intent.getBooleanExtra("network_type", false);
        	// Closes the registration span only. The VoIP-active span stays open until the feature
        	// is disabled or a poll finds it inactive.
        	handleVoipRegistrationStats(false,wifi,false,0);
        }
        else if ( intent.getAction().equals("com.jaltatia.ScsCommander.logging.LogTransmitter.LogTransmission") )
        {
            // The 'source' extra is cast to the origin enum. handleLogTransmissionStats counts
            // only crash-report origins.
            LogTransmitter.LogTransmitOrigin o = (LogTransmitter.LogTransmitOrigin) intent.getSerializableExtra("source");
            handleLogTransmissionStats(o);
        }
    }
    
    /**
     * Counts a transmission only when its origin is CrashReport. Any other origin, including null,
     * just logs the current count. The new count reaches the preferences with the next write.
     */
    private void handleLogTransmissionStats(LogTransmitter.LogTransmitOrigin origin)
    {
    	if ( origin == LogTransmitter.LogTransmitOrigin.CrashReport )
    	{
    		mPersCrashReportEvents++;
    	}
    	Log.d("ScsCommander", "handleLogTransmissionStats mPersCrashReportEvents=" + mPersCrashReportEvents);
    }
    
    /**
     * Sets the markers listed here to 0, meaning no span is open, so the next handlers start fresh
     * instead of adding time from an old start second.
     */
    private void resetStartEvents()
    {
        mLastConnectedTimeWifiSeconds = 0;
        mLastConnectedTimeMobileSeconds = 0;
        
        mLastDisconnectedTimeNoNetSeconds =0;
        mLastDisconnectedTimeWifiSeconds = 0;
        mLastDisconnectedTimeMobileSeconds = 0;
        
        mLastOperationalTimeWifiSeconds = 0;
        mLastOperationalTimeMobileSeconds = 0;
        
        mLastVoipRegTimeMobileSeconds = 0;
        mLastVoipRegTimeWifiSeconds = 0;
        
        mLastRunTimeSeconds = 0;
        mLastRunTimeNoNetSeconds = 0;
        mLastRunTimeMobileSeconds = 0;
        mLastRunTimeWifiSeconds = 0;
    }
    
    @Override
    public void onApplicationStarted(ScsCommander app)
    {
        // Initializes first, so the persisted counts are loaded before the start is counted. If
        // updateCounters then finds the window expired, the start just counted goes into that
        // report and is cleared with it.
        initialize();
        Log.d("ScsCommander", "onApplicationStarted mStartTimeSeconds=" + mStartTimeSeconds + " restarts: " + mPersRestartEvents);
        mPersStartEvents++;
        updateCounters();
        logLifeCycleData();
    }
    
    @Override
    public boolean onApplicationSettingsChanged(ScsCommander app)
    {
        // Returns false for every settings change, because this monitor reads no settings.
        return false;
    }    
    
    @Override
    public void onApplicationReconnect(ScsCommander app, ScsAgentService.LocalBinder b) 
    {
        // Only counted. No span changes, and nothing is saved until the next write.
        mPersReconEvents++;
        
    }

    @Override
    public void onApplicationRestarted(ScsCommander app)
    {
        // Same sequence as onApplicationStarted, but it counts a restart and records the restart
        // second. initialize does nothing if the monitor is already initialized.
        long now = SystemClock.elapsedRealtime() / 1000;
        initialize();
        mRestartTimeSeconds = now;
        Log.d("ScsCommander", "onApplicationRestarted mRestartTimeSeconds=" + mRestartTimeSeconds + " restarts: " + mPersRestartEvents);
        mPersRestartEvents++;
        updateCounters();
        logLifeCycleData();
    }
    
    @Override
    public void onApplicationShutdown(ScsCommander app, ScsCommander.AppShutdownOrigin origin)
    {
        // Closes every open span with start=false and then saves before terminate, so the last
        // partial span reaches the preferences. The VoIP handlers get the current network type,
        // which only matters when a span is opened. This path runs whether or not the monitor was
        // initialized.
        long now = SystemClock.elapsedRealtime() / 1000;
        mPersShutdownEvents++;
        handleConnectStats(false);
        handleDisconnectStats(false);
        handleOperationalStats(false);
        handleRunningStats(false);
        handleVoipRegistrationStats(false,mApp.isActiveNetworkWiFi(),false,0);
        handleVoipActiveStats(false,mApp.isActiveNetworkWiFi());
        writePersistentStats();
        Log.d("ScsCommander", "onApplicationShutdown now=" + now + " totalRun=" + mPersRunSec);
        logLifeCycleData();
        terminate();
    }
    
    @Override
    public void onNetworkConnected(ScsCommander app)
    {
        Log.d("ScsCommander", "onNetworkConnected wifi: " + mApp.isActiveNetworkWiFi() + " con: " + mApp.isNetworkConnected() );
        // A network change forces a poll, so the running and state spans are split when the
        // network type changes. Time before the change stays with the old network.
        handleNetworkEvent();
        logLifeCycleData();
    }
    
    @Override
    public void onNetworkDisconnected(ScsCommander app)
    {
        Log.d("ScsCommander", "onNetworkDisconnected wifi: " + mApp.isActiveNetworkWiFi() + " con: " + mApp.isNetworkConnected());
        // Same handling as a connect; handleNetworkEvent counts both kinds in one counter.
        handleNetworkEvent();
        logLifeCycleData();
    }    

    @Override
    public void onXmppConnected(ScsCommander app, XmppConnection c, boolean restarted)
    {
        long now = SystemClock.elapsedRealtime() / 1000;
        Log.d("ScsCommander", "onXmppConnected now=" + now);
        // Moves to the connected state. The running span is split, the operational and
        // disconnected spans close, and a connected span opens on the current network.
        mPersConEvents++;
        handleRunningStats(true);
        handleOperationalStats(false);
        handleDisconnectStats(false);
        handleConnectStats(true);
    }

    @Override
    public void onXmppDisconnected(ScsCommander app)
    {
        long now = SystemClock.elapsedRealtime() / 1000;
        Log.d("ScsCommander", "onXmppDisconnected now=" + now);
        // Moves to the disconnected state. The running span is split, a disconnected span opens on
        // the current network (or with no network), and the connected and operational spans close.
        mPersDiscEvents++;
        handleRunningStats(true);
        handleDisconnectStats(true);
        handleConnectStats(false);
        handleOperationalStats(false);
    }

    @Override
    public void onScsAgentServiceBound(ScsCommander app, ScsAgentService.LocalBinder binder) 
    {

    }

    @Override
    public void onScsAgentServiceUnbound(ScsCommander app) 
    {

    }

    @Override
    public void onMediaMounted(ScsCommander app) 
    {

    }

    @Override
    public void onMediaUnMounted(ScsCommander app) 
    {

    }

    @Override
    public void onAppOperational(ScsCommander app, ServerInformation si)
    {
        long now = SystemClock.elapsedRealtime() / 1000;
        Log.d("ScsCommander", "onAppOperational now=" + now);
        // Operational replaces connected. Both the connected and disconnected spans close before
        // the operational one opens, so at most one of the three states adds up time at any
        // moment.
        mPersOperEvents++;
        handleRunningStats(true);
        handleDisconnectStats(false);
        handleConnectStats(false);
        handleOperationalStats(true);
        // Stored after the spans are updated; initialize resets it to null.
        mServerInfo = si;
    }
    
    @Override
    public void onUserImInfoObtained(ScsCommander app, ScsUserImInfo userImInfo)
    {
        
    }

    @Override
    public String getComponentName()
    {
        // Returns the simple class name, AppLifeCycleMonitor.
        return AppLifeCycleMonitor.class.getSimpleName();
    }

    
    /**
     * Closes any open running spans and adds each one's length to its total. When start is true,
     * it reopens the overall span plus one of no-network, Wi-Fi or mobile, based on the current
     * network. Time is therefore credited to the network type seen when the span opened. Example:
     * a span opened on Wi-Fi at second 1,000 and closed at 1,600 after a switch to mobile adds 600
     * to both mPersRunWifiSec and mPersRunSec, and a mobile span opens at 1,600.
     */
    private void handleRunningStats(boolean start)
    {
        long now = SystemClock.elapsedRealtime() / 1000;
        // calculate time spent on WIFI
        if ( mLastRunTimeWifiSeconds > 0 )
        {
            mPersRunWifiSec += now - mLastRunTimeWifiSeconds;
            mLastRunTimeWifiSeconds = 0;
            Log.d("ScsCommander", "handleRunningStats WIFI mPersRunWifiSec=" + mPersRunWifiSec);
        }
        
        // calculate time spent on MOBILE
        if ( mLastRunTimeMobileSeconds > 0 )
        {
            mPersRunMobileSec += now - mLastRunTimeMobileSeconds;
            mLastRunTimeMobileSeconds = 0;
            Log.d("ScsCommander", "handleRunningStats Mobile mPersRunMobileSec=" + mPersRunMobileSec);
        }
        
        // calculate time spent on NO NET
        if ( mLastRunTimeNoNetSeconds > 0 )
        {
            mPersRunNoNetSec += now - mLastRunTimeNoNetSeconds;
            mLastRunTimeNoNetSeconds = 0;
            Log.d("ScsCommander", "handleRunningStats NoNet mPersRunNoNetSec=" + mPersRunNoNetSec);
        }
        
        // stats update already started
        if ( mLastRunTimeSeconds > 0 )
        {
            mPersRunSec += now - mLastRunTimeSeconds;
            mLastRunTimeSeconds = 0;
            Log.d("ScsCommander", "handleRunningStats mPersRunSec=" + mPersRunSec);
        }
        
        // With start false, every marker stays 0, so no running time is counted until something
        // reopens the spans.
        if ( start )
        {
            // No network takes precedence. Wi-Fi versus mobile is only checked when a network is
            // connected, and the other two markers are zeroed in each branch.
            if ( !mApp.isNetworkConnected() )
            {
                mLastRunTimeNoNetSeconds = now;
                mLastRunTimeWifiSeconds  = 0;
                mLastRunTimeMobileSeconds = 0;
            }
            else
            {
                if ( mApp.isActiveNetworkWiFi() )
                {
                    mLastRunTimeWifiSeconds = now;
                    mLastRunTimeNoNetSeconds = 0;
                    mLastRunTimeMobileSeconds = 0;
                }
                else
                {
                    mLastRunTimeMobileSeconds = now;
                    mLastRunTimeNoNetSeconds = 0;
                    mLastRunTimeWifiSeconds  = 0;
                }
            }
            // Set on every start, so mPersRunSec covers the no-network, Wi-Fi and mobile spans
            // together.
            mLastRunTimeSeconds = now;
        }
    }
    
    /**
     * Uses the same close-then-reopen steps as handleRunningStats, for the disconnected state,
     * split across no network, Wi-Fi and mobile. There is no separate overall marker, so
     * getDisconnectedTimePercent adds up the three totals.
     */
    private void handleDisconnectStats(boolean start)
    {
        long now = SystemClock.elapsedRealtime() / 1000;
        // calculate time spent on WIFI
        if ( mLastDisconnectedTimeWifiSeconds > 0 )
        {
            mPersDiscWifiSec += now - mLastDisconnectedTimeWifiSeconds;
            mLastDisconnectedTimeWifiSeconds = 0;
            Log.d("ScsCommander", "handleDisconnectStats WIFI mPersDiscWifiSec=" + mPersDiscWifiSec);
        }
        
        // calculate time spent on MOBILE
        if ( mLastDisconnectedTimeMobileSeconds > 0 )
        {
            mPersDiscMobileSec += now - mLastDisconnectedTimeMobileSeconds;
            mLastDisconnectedTimeMobileSeconds = 0;
            Log.d("ScsCommander", "handleDisconnectStats Mobile mPersDiscMobileSec=" + mPersDiscMobileSec);
        }
        
        // calculate time spent on NO NET
        if ( mLastDisconnectedTimeNoNetSeconds > 0 )
        {
            mPersDiscNoNetSec += now - mLastDisconnectedTimeNoNetSeconds;
            mLastDisconnectedTimeNoNetSeconds = 0;
            Log.d("ScsCommander", "handleDisconnectStats NoNet mPersDiscNoNetSec=" + mPersDiscNoNetSec);
        }

        // Unlike connected or operational time, disconnected time is also tracked when there is no
        // network.
        if ( start )
        {
            if ( !mApp.isNetworkConnected() )
            {
                mLastDisconnectedTimeNoNetSeconds = now;
                mLastDisconnectedTimeWifiSeconds = 0;
                mLastDisconnectedTimeMobileSeconds = 0;
            }
            else
            {
                if ( mApp.isActiveNetworkWiFi() )
                {
                    mLastDisconnectedTimeWifiSeconds = now;
                    mLastDisconnectedTimeMobileSeconds = 0;
                    mLastDisconnectedTimeNoNetSeconds = 0;
                }
                else
                {
                    mLastDisconnectedTimeMobileSeconds = now;
                    mLastDisconnectedTimeWifiSeconds = 0;
                    mLastDisconnectedTimeNoNetSeconds = 0;
                }
            }
            
        }
    }    
    
    /**
     * Tracks connected-but-not-operational time on Wi-Fi or mobile only. When start is true but no
     * network is reported, it only logs a warning and opens no span, so that time is not counted
     * as connected.
     */
    private void handleConnectStats(boolean start)
    {
        long now = SystemClock.elapsedRealtime() / 1000;
        // calculate time spent on WIFI
        if ( mLastConnectedTimeWifiSeconds > 0 )
        {
            mPersConWifiSec += now - mLastConnectedTimeWifiSeconds;
            mLastConnectedTimeWifiSeconds = 0;
            Log.d("ScsCommander", "handleConnectStats WIFI mPersConWifiSec=" + mPersConWifiSec);
        }
        
        // calculate time spent on MOBILE
        if ( mLastConnectedTimeMobileSeconds > 0 )
        {
            mPersConMobileSec += now - mLastConnectedTimeMobileSeconds;
            mLastConnectedTimeMobileSeconds = 0;
            Log.d("ScsCommander", "handleConnectStats Mobile mPersConMobileSec=" + mPersConMobileSec);
        }
        
        if ( start )
        {
            if ( !mApp.isNetworkConnected() )
            {
                // The next updateCounters that finds a network and a connection without
                // operational state opens the span.
                Log.w("ScsCommander", "handleConnectStats connected with no net");
            }
            else
            {
                if ( mApp.isActiveNetworkWiFi() )
                {
                    mLastConnectedTimeWifiSeconds = now;
                    mLastConnectedTimeMobileSeconds = 0;
                }
                else
                {
                    mLastConnectedTimeMobileSeconds = now;
                    mLastConnectedTimeWifiSeconds = 0;
                }
            }
            
        }
    }
    
    /**
     * Adds up VoIP-active time per network. The wifi flag comes from the caller (a broadcast
     * extra, or mApp at poll time); this method does not check the network itself. The markers are
     * not zeroed after adding, but every path below overwrites both of them, so no span is added
     * twice.
     */
    private void handleVoipActiveStats(boolean running, boolean wifi) 
    {
        long now = SystemClock.elapsedRealtime() / 1000;
        
        // calculate time spent on WIFI
        if ( mLastVoipActiveTimeWifiSeconds > 0 )
        {
            mPersVoipEnaWifiSec += now - mLastVoipActiveTimeWifiSeconds;
            Log.d("ScsCommander", "handleVoipActiveStats WIFI mPersVoipEnaWifiSec=" + mPersVoipEnaWifiSec);
        }
        
        // calculate time spent on MOBILE
        if ( mLastVoipActiveTimeMobileSeconds > 0 )
        {
            mPersVoipEnaMobileSec += now - mLastVoipActiveTimeMobileSeconds;
            Log.d("ScsCommander", "handleVoipActiveStats Mobile mPersVoipEnaMobileSec=" + mPersVoipEnaMobileSec);
        }
        
        if ( running )
        {
            if ( wifi )
            {
                mLastVoipActiveTimeWifiSeconds = now;
                mLastVoipActiveTimeMobileSeconds = 0;
            }
            else
            {
                mLastVoipActiveTimeWifiSeconds = 0;
                mLastVoipActiveTimeMobileSeconds = now;
            }
        }
        else
        {
            // Feature off: no span is open, so later calls add nothing until the feature is active
            // again.
            mLastVoipActiveTimeWifiSeconds = 0;
            mLastVoipActiveTimeMobileSeconds = 0;
        }
    }
    
    /**
     * Closes any open registration span, then reopens it on the given network when registered is
     * true. wasRegistered is read before the markers change, so a new registration can be told
     * apart from one that continues. Example: registered on Wi-Fi at 2,000, a poll at 2,600 adds
     * 600 to mPersVoipRegWifiSec, reopens the span at 2,600 and leaves the event counts unchanged.
     */
    private void handleVoipRegistrationStats(boolean registered,boolean wifi,boolean secure, int port)
    {
        long now = SystemClock.elapsedRealtime() / 1000;
        boolean wasRegistered = (mLastVoipRegTimeWifiSeconds > 0) || (mLastVoipRegTimeMobileSeconds > 0);
        
        // calculate time spent on WIFI
        if ( mLastVoipRegTimeWifiSeconds > 0 )
        {
            mPersVoipRegWifiSec += now - mLastVoipRegTimeWifiSeconds;
            Log.d("ScsCommander", "handleVoipRegistrationStats WIFI mPersVoipRegWifiSec=" + mPersVoipRegWifiSec);
        }
        
        // calculate time spent on MOBILE
        if ( mLastVoipRegTimeMobileSeconds > 0 )
        {
            mPersVoipRegMobileSec += now - mLastVoipRegTimeMobileSeconds;
            Log.d("ScsCommander", "handleVoipRegistrationStats Mobile mPersVoipRegMobileSec=" + mPersVoipRegMobileSec);
        }
        
        if ( registered )
        {
            if ( wifi )
            {
                mLastVoipRegTimeWifiSeconds = now;
                mLastVoipRegTimeMobileSeconds = 0;
            }
            else
            {
                mLastVoipRegTimeWifiSeconds = 0;
                mLastVoipRegTimeMobileSeconds = now;
            }
            
            // A registration is counted only when no registration interval was open before this
            // call, so the 10-minute polls from updateCounters do not add to these counts while a
            // registration stays up.
            if (!wasRegistered)
            {
            	if (secure)
            	{
            		mPersVoipSecureRegEvents++;
            	}
            	else
            	{
            		mPersVoipRegEvents++;
            	}
            }
            // Added on every registered call, including polls. The set ignores repeats, so ports
            // 5060 and 5061 seen in one window end up as two entries, joined later as "5060:5061"
            // or "5061:5060".
            mRemoteVoipPorts.add(Integer.toString(port));
        }
        else
        {
        	// Unregistered: both markers are cleared. The wifi, secure and port arguments are
        	// ignored on this path.
        	mLastVoipRegTimeWifiSeconds = 0;
        	mLastVoipRegTimeMobileSeconds = 0;
        }
    }
    
    /**
     * Works like handleConnectStats, for the operational state: Wi-Fi and mobile only, and only a
     * warning with no span when started without a network.
     */
    private void handleOperationalStats(boolean start)
    {
        long now = SystemClock.elapsedRealtime() / 1000;
        
        // calculate time spent on WIFI
        if ( mLastOperationalTimeWifiSeconds > 0 )
        {
            mPersOperWifiSec += now - mLastOperationalTimeWifiSeconds;
            mLastOperationalTimeWifiSeconds = 0;
            Log.d("ScsCommander", "handleOperationalStats WIFI mPersOperWifiSec=" + mPersOperWifiSec);
        }
        
        // calculate time spent on MOBILE
        if ( mLastOperationalTimeMobileSeconds > 0 )
        {
            mPersOperMobileSec += now - mLastOperationalTimeMobileSeconds;
            mLastOperationalTimeMobileSeconds = 0;
            Log.d("ScsCommander", "handleOperationalStats Mobile mPersOperMobileSec=" + mPersOperMobileSec);
        }
        
        if ( start )
        {
            if ( !mApp.isNetworkConnected() )
            {
                Log.w("ScsCommander", "handleOperationalStats operational with no net");
            }
            else
            {
                if ( mApp.isActiveNetworkWiFi() )
                {
                    mLastOperationalTimeWifiSeconds = now;
                    mLastOperationalTimeMobileSeconds = 0;
                }
                else
                {
                    mLastOperationalTimeMobileSeconds = now;
                    mLastOperationalTimeWifiSeconds = 0;
                }
            }
        }
    }
    
    private void handleNetworkEvent()
    {
        // Connects and disconnects are counted together. The poll that follows splits the spans at
        // the network change.
        mPersNetEvents++;
        updateCounters();
    }
    
    /**
     * Polls the current application and VoIP state and passes it to every handler. Each call adds
     * the time since the previous call and reopens the spans that still hold on the current
     * network. Afterwards it checks the wall-clock window and, when the window has expired,
     * reports and clears.
     */
    private void updateCounters()
    {
        long now = SystemClock.elapsedRealtime() / 1000;
        boolean isOper = mApp.isOperational();
        boolean isXmppCon = mApp.isXmppConnected();
        Log.d("ScsCommander", "updateCounters now=" + now + " oper:" + isOper + " con:" + isXmppCon);
        
        // update all
        handleRunningStats(true);
        // Operational wins. Connected is chosen only when XMPP is up but not operational, and
        // disconnected only when neither holds, so exactly one of the three states is reopened.
        handleConnectStats((isXmppCon && !isOper));
        handleOperationalStats(isOper);
        handleDisconnectStats((!isXmppCon && !isOper));
            
        // The VoIP state comes from VoipManager here, so the VoIP spans match its view at every
        // poll, whatever broadcasts arrived in between.
        boolean regSession = mVoipManager.isFeatureActive();
        boolean isRegistered = mVoipManager.isRegistered();
        boolean isSecureConnection = mVoipManager.isSecureConnection();
        int port = mVoipManager.getRemotePort();
        
        handleVoipRegistrationStats(isRegistered,mApp.isActiveNetworkWiFi(),isSecureConnection,port);
        handleVoipActiveStats(regSession,mApp.isActiveNetworkWiFi());
        
        // clear counters on interval
        long nowSec = System.currentTimeMillis() / 1000;
        // A window ends when more than 86,400 wall-clock seconds have passed, or when the clock
        // reads earlier than the stored start. Example: a start of 1,000,000 and a current time of
        // 1,090,000 give 90,000 > 86,400, so the report is sent, the totals are zeroed and the new
        // start is saved at once.
        long persLastClearEvent = mPersLastClearEvent;
        if ( (nowSec < persLastClearEvent) || ((nowSec - persLastClearEvent) > COLLECTION_INTERVAL_SECONDS))
        {
        	Log.d("ScsCommander", "updateCounters generate report and reset counters");
        	// The report is built before the reset, so it carries the finished window.
        	// generateReport may decline to broadcast, but the reset below happens either way.
        	generateReport();
            resetCounters();
            writePersistentStats();
        }
    }
    
    /**
     * Builds the report intent from the current totals and broadcasts it through mApp. It
     * declines, with a warning, when the clock reads earlier than the window start or the window
     * is shorter than 3,600 seconds. After a backward clock jump it therefore sends nothing, while
     * the caller still clears the window.
     */
    private void generateReport() 
    {
        Log.d("ScsCommander", "generateReport");
        
        long nowSec = System.currentTimeMillis() / 1000;
        long interval = nowSec - mPersLastClearEvent;
        if ( (nowSec < mPersLastClearEvent) || (interval < 3600) ) 
        {
        	Log.w("ScsCommander", "generateReport interval invalid: " + interval);
        	return;
        }
        
        Log.d("ScsCommander", "generateReport interval in sec: " + interval);
        
        // Each getter divides by its own base. Running time is divided by the window length, and
        // the running network shares by total running time. The connected, disconnected and
        // operational splits use running time on that network, VoIP-enabled uses operational time,
        // and VoIP-registered uses VoIP-enabled time.
        int runTimePercent = getRunningTimePercent();
        int runWifiTimePercent = getRunningWifiTimePercent();
        int runMobileTimePercent = getRunningMobileTimePercent();
        int conTimePercent = getConnectedTimePercent();
        int conWifiTimePercent = getConnectedWifiTimePercent();
        int conMobileTimePercent = getConnectedMobileTimePercent();
        int discTimePercent = getDisconnectedTimePercent();
        int discWifiTimePercent = getDisconnectedWifiTimePercent();
        int discMobileTimePercent = getDisconnectedMobileTimePercent();
        int operTimePercent = getOperationalTimePercent();
        int operWifiTimePercent = getOperationalWifiTimePercent();
        int operMobileTimePercent = getOperationalMobileTimePercent();
        
        int voipEnaMobileTimePercent = getVoipEnabledMobileTimePercent();
        int voipEnaWifiTimePercent = getVoipEnabledWifiTimePercent();
        
        int voipRegMobileTimePercent = getVoipRegMobileTimePercent();
        int voipRegWifiTimePercent = getVoipRegWifiTimePercent();
        
        int crashReportEvents = mPersCrashReportEvents;
        
        int startEvents = mPersStartEvents;
        int shutdownEvents = mPersShutdownEvents;
        int restartEvents = mPersRestartEvents;
        int reconEvents = mPersReconEvents;
        int discEvents = mPersDiscEvents;
        int conEvents = mPersConEvents;
        int operEvents = mPersOperEvents;
        int netEvents = mPersNetEvents;
        int voipRegEvents = mPersVoipRegEvents;
        int voipSecRegEvents = mPersVoipSecureRegEvents;
        // The port set joined with ':'; an empty string when no registration was seen.
        String ports = toPortString(mRemoteVoipPorts); 
        Intent reportIntent = new Intent (APP_LIFE_CYCLE_REPORT);
        
        // INTERVAL_IN_SEC is stored as a long, so receivers must read it with getLongExtra.
        reportIntent.putExtra(INTERVAL_IN_SEC, interval);
        reportIntent.putExtra(TOTAL_APP_RECONNECT_EVENTS, reconEvents);
        reportIntent.putExtra(TOTAL_APP_START_EVENTS, startEvents);
        reportIntent.putExtra(TOTAL_APP_SHUTDOWN_EVENTS, shutdownEvents);
        reportIntent.putExtra(TOTAL_APP_RESTART_EVENTS, restartEvents);
        reportIntent.putExtra(TOTAL_CONNECT_EVENTS, conEvents);
        reportIntent.putExtra(TOTAL_CRASH_REPORT_EVENTS, crashReportEvents);
        reportIntent.putExtra(TOTAL_DISCONNECT_EVENTS, discEvents);
        reportIntent.putExtra(TOTAL_OPER_EVENTS, operEvents);
        reportIntent.putExtra(TOTAL_NETWORK_EVENTS, netEvents);
        reportIntent.putExtra(TOTAL_VOIP_REG_EVENTS, voipRegEvents);
        reportIntent.putExtra(TOTAL_VOIP_REG_SECURE_EVENTS,voipSecRegEvents);
        reportIntent.putExtra(APP_VOIP_REG_PORTS,ports);
        reportIntent.putExtra(RUNNING_TIME_PERCENT, runTimePercent);
        reportIntent.putExtra(RUNNING_WIFI_TIME_SHARE, runWifiTimePercent);
        reportIntent.putExtra(RUNNING_MOBILE_TIME_SHARE, runMobileTimePercent);
        reportIntent.putExtra(CONNECTED_TIME_PERCENT, conTimePercent);
        reportIntent.putExtra(CONNECTED_WIFI_TIME_SHARE, conWifiTimePercent);
        reportIntent.putExtra(CONNECTED_MOBILE_TIME_SHARE, conMobileTimePercent);
        reportIntent.putExtra(DISCONNECTED_TIME_PERCENT, discTimePercent);
        reportIntent.putExtra(DISCONNECTED_WIFI_TIME_SHARE, discWifiTimePercent);
        reportIntent.putExtra(DISCONNECTED_MOBILE_TIME_SHARE, discMobileTimePercent);
        reportIntent.putExtra(OPERATIONAL_TIME_PERCENT, operTimePercent);
        reportIntent.putExtra(OPERATIONAL_WIFI_TIME_SHARE, operWifiTimePercent);
        reportIntent.putExtra(OPERATIONAL_MOBILE_TIME_SHARE, operMobileTimePercent);
        reportIntent.putExtra(VOIP_ENABLED_MOBILE_TIME_SHARE, voipEnaMobileTimePercent);
        reportIntent.putExtra(VOIP_ENABLED_WIFI_TIME_SHARE, voipEnaWifiTimePercent);
        reportIntent.putExtra(VOIP_REG_MOBILE_TIME_SHARE, voipRegMobileTimePercent);
        reportIntent.putExtra(VOIP_REG_WIFI_TIME_SHARE, voipRegWifiTimePercent);
        mApp.sendBroadcast(reportIntent);
    }
    
    /**
     * Zeroes every window total and event count, empties the port set and stamps the new window
     * start with the current wall-clock second. Open mLast* markers are kept, so a span in
     * progress goes on and its time falls into the new window.
     */
    private void resetCounters() 
    {
        Log.d("ScsCommander", "resetCounters");
        mPersNetEvents = 0;
        mPersDiscEvents = 0;
        mPersConEvents = 0;
        mPersShutdownEvents = 0;
        mPersStartEvents = 0;
        mPersRestartEvents = 0;
        mPersReconEvents = 0;
        mPersOperEvents = 0;
        mPersVoipSecureRegEvents = 0;
        mPersVoipRegEvents = 0;
        mPersCrashReportEvents = 0;
        mRemoteVoipPorts.clear();
        
        mPersConWifiSec = 0;
        mPersConMobileSec = 0;
        
        mPersDiscNoNetSec = 0;
        mPersDiscWifiSec = 0;
        mPersDiscMobileSec = 0;
        
        mPersOperWifiSec = 0;
        mPersOperMobileSec = 0;
        
        mPersVoipEnaWifiSec = 0;
        mPersVoipEnaMobileSec = 0;
        
        mPersVoipRegMobileSec = 0;
        mPersVoipRegWifiSec = 0;
        
        mPersRunSec = 0;
        mPersRunWifiSec = 0;
        mPersRunNoNetSec = 0;
        mPersRunMobileSec = 0;
        
        mPersLastClearEvent = System.currentTimeMillis() / 1000;
    }
    
    /**
     * Writes the current totals and derived percentages to the debug log. It changes no state,
     * although each getter also logs its own inputs.
     */
    private void logLifeCycleData()
    {
        
        Log.d("ScsCommander", "Running all=" + mPersRunSec + " wifi=" + mPersRunWifiSec + " mobile=" + mPersRunMobileSec + " noNet=" + mPersRunNoNetSec);
        Log.d("ScsCommander", "Disconnected events=" + mPersDiscEvents + " wifi=" + mPersDiscWifiSec + " mobile=" + mPersDiscMobileSec + " noNet=" + mPersDiscNoNetSec);
        Log.d("ScsCommander", "Connected events=" + mPersConEvents + " wifi=" + mPersConWifiSec + " mobile=" + mPersConMobileSec);
        Log.d("ScsCommander", "Voip secure=" + mPersVoipSecureRegEvents + " not="+mPersVoipRegEvents);
        Log.d("ScsCommander", "Crash reports=" + mPersCrashReportEvents);
        Log.d("ScsCommander", "Oper events=" + mPersOperEvents + " wifi=" + mPersOperWifiSec + " mobile=" + mPersOperMobileSec);
        Log.d("ScsCommander", "Start events=" + mPersStartEvents + " restart=" + mPersRestartEvents+ " shut="+ mPersShutdownEvents + " recon=" + mPersReconEvents );
        Log.d("ScsCommander", "Net events=" + mPersNetEvents + " lastClear=" + mPersLastClearEvent);
        Log.d("ScsCommander", "Run % total=" + getRunningTimePercent() + " Wifi=" + getRunningWifiTimePercent() + " mobile=" + getRunningMobileTimePercent());
        Log.d("ScsCommander", "VoIP Active % total=" + getVoipEnabledTimePercent() + " Wifi=" + getVoipEnabledWifiTimePercent() + " mobile=" + getVoipEnabledMobileTimePercent());
        Log.d("ScsCommander", "VoIP Reg % Wifi=" + getVoipRegWifiTimePercent() + " mobile=" + getVoipRegMobileTimePercent() + " ports: " + toPortString(mRemoteVoipPorts));
        Log.d("ScsCommander", "Oper % total=" + getOperationalTimePercent() + " Wifi=" + getOperationalWifiTimePercent() + " mobile=" + getOperationalMobileTimePercent());
        Log.d("ScsCommander", "Connected % total=" + getConnectedTimePercent() + " Wifi=" + getConnectedWifiTimePercent() + " mobile=" + getConnectedMobileTimePercent());
        Log.d("ScsCommander", "Disconnected % total=" + getDisconnectedTimePercent() + " Wifi=" + getDisconnectedWifiTimePercent() + " mobile=" + getDisconnectedMobileTimePercent());
    }
    
    /**
     * Connected seconds on both networks, as a rounded percentage of total running seconds, or 0
     * when nothing has run. Example: 450 connected seconds out of 600 gives 75.
     */
    private int getConnectedTimePercent() 
    {
        long totalTime  = mPersRunSec;
        long connecTime = mPersConMobileSec + mPersConWifiSec;
        Log.d("ScsCommander", "getConnectedTimePercent " + totalTime + " : " + connecTime);
        if ( totalTime != 0 )
        {
            return Math.round( ( 100.0f * connecTime) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Share of Wi-Fi running time spent connected; 0 when there is no Wi-Fi running time.
     */
    private int getConnectedWifiTimePercent() 
    {
        long totalTime  = mPersRunWifiSec;
        long connectTime = mPersConWifiSec;
        Log.d("ScsCommander", "getConnectedWifiTimePercent " + totalTime + " : " + connectTime);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * connectTime) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Share of mobile running time spent connected; 0 when there is no mobile running time.
     */
    private int getConnectedMobileTimePercent() 
    {
        long totalTime  = mPersRunMobileSec;
        long connectTime = mPersConMobileSec;
        Log.d("ScsCommander", "getConnectedMobileTimePercent " + totalTime + " : " + connectTime);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * connectTime) / totalTime );            
        }
        return 0;
    }
    
    /**
     * VoIP-enabled time over operational time, each added up over Wi-Fi and mobile. Only
     * logLifeCycleData reports this figure.
     */
    private int getVoipEnabledTimePercent()
    {
        long totalTime = mPersOperWifiSec + mPersOperMobileSec;
        long ena = mPersVoipEnaWifiSec + mPersVoipEnaMobileSec;
        Log.d("ScsCommander", "getVoipEnabledTimePercent " + totalTime + " : " + ena);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * ena) / totalTime );            
        }
        return 0;
    }
    
    /**
     * VoIP-enabled Wi-Fi seconds as a percentage of operational Wi-Fi seconds; 0 when there was no
     * operational Wi-Fi time.
     */
    private int getVoipEnabledWifiTimePercent()
    {
        long totalTime = mPersOperWifiSec;
        long enaTime = mPersVoipEnaWifiSec;
        Log.d("ScsCommander", "getVoipEnabledWifiTimePercent " + totalTime + " : " + enaTime);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * enaTime) / totalTime );            
        }
        return 0;
    }
    
    /**
     * VoIP-enabled mobile seconds as a percentage of operational mobile seconds; 0 when there was
     * no operational mobile time.
     */
    private int getVoipEnabledMobileTimePercent()
    {
        long totalTime = mPersOperMobileSec;
        long enaTime = mPersVoipEnaMobileSec;
        Log.d("ScsCommander", "getVoipEnabledMobileTimePercent " + totalTime + " : " + enaTime);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * enaTime) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Registered Wi-Fi seconds as a percentage of VoIP-enabled Wi-Fi seconds; 0 when the feature
     * was never active on Wi-Fi.
     */
    private int getVoipRegWifiTimePercent()
    {
        long totalTime = mPersVoipEnaWifiSec;
        long regTime = mPersVoipRegWifiSec;
        Log.d("ScsCommander", "getVoipRegWifiTimePercent " + totalTime + " : " + regTime);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * regTime) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Registered mobile seconds as a percentage of VoIP-enabled mobile seconds; 0 when the feature
     * was never active on mobile.
     */
    private int getVoipRegMobileTimePercent()
    {
        long totalTime = mPersVoipEnaMobileSec;
        long Time = mPersVoipRegMobileSec;
        Log.d("ScsCommander", "getVoipRegMobileTimePercent " + totalTime + " : " + Time);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * Time) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Operational seconds on both networks over total running seconds. Example: 300 operational
     * seconds out of 1,200 gives 25.
     */
    private int getOperationalTimePercent()
    {
        long totalTime = mPersRunSec;
        long Time = mPersOperMobileSec + mPersOperWifiSec;
        Log.d("ScsCommander", "getOperationalTimePercent " + totalTime + " : " + Time);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * Time) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Share of Wi-Fi running time spent operational.
     */
    private int getOperationalWifiTimePercent()
    {
        long totalTime = mPersRunWifiSec;
        long Time = mPersOperWifiSec;
        Log.d("ScsCommander", "getOperationalWifiTimePercent " + totalTime + " : " + Time);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * Time) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Share of mobile running time spent operational.
     */
    private int getOperationalMobileTimePercent()
    {
        long totalTime = mPersRunMobileSec;
        long Time = mPersOperMobileSec;
        Log.d("ScsCommander", "getOperationalMobileTimePercent " + totalTime + " : " + Time);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * Time) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Disconnected seconds on no network, Wi-Fi and mobile, added up and divided by total running
     * seconds. Example: 100 + 50 + 30 = 180 out of 600 gives 30.
     */
    private int getDisconnectedTimePercent() 
    {
        long totalTime  = mPersRunSec;
        long discTime = mPersDiscMobileSec + mPersDiscWifiSec + mPersDiscNoNetSec;
        Log.d("ScsCommander", "getDisconnectedTimePercent " + totalTime + " : " + discTime);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * discTime) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Share of mobile running time spent disconnected. No-network time is left out here, because
     * it has no mobile base.
     */
    private int getDisconnectedMobileTimePercent() 
    {
        long totalTime  = mPersRunMobileSec;
        long discTime = mPersDiscMobileSec;
        Log.d("ScsCommander", "getDisconnectedMobileTimePercent " + totalTime + " : " + discTime);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * discTime) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Share of Wi-Fi running time spent disconnected.
     */
    private int getDisconnectedWifiTimePercent() 
    {
        long totalTime  = mPersRunWifiSec;
        long discTime = mPersDiscWifiSec;
        Log.d("ScsCommander", "getDisconnectedWifiTimePercent " + totalTime + " : " + discTime);
        if ( totalTime != 0 )
        {
            return Math.round(( 100.0f * discTime) / totalTime );            
        }
        return 0;
    }
    
    
    /**
     * Running seconds as a percentage of the wall-clock seconds since the window started. Example:
     * 43,200 running seconds, 86,400 seconds after the clear, gives 50. Right after a clear the
     * divisor is 0 and the result is 0.
     */
    private int getRunningTimePercent()
    {
        long persLastClearEvent = mPersLastClearEvent;
        long totalTime  = ((System.currentTimeMillis()/1000) - mPersLastClearEvent);
        long runTime = mPersRunSec;
        Log.d("ScsCommander", "getRunningTimePercent " + totalTime + " : " + runTime);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * runTime) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Wi-Fi running seconds over all running seconds. Each share is rounded on its own, so the
     * Wi-Fi, mobile and no-network shares may not add up to exactly 100.
     */
    private int getRunningWifiTimePercent()
    {
        long totalTime =  mPersRunSec;
        long wifiTime = mPersRunWifiSec;
        Log.d("ScsCommander", "getRunningWifiTimePercent " + totalTime + " : " + wifiTime);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * wifiTime) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Mobile running seconds over all running seconds.
     */
    private int getRunningMobileTimePercent()
    {
        long totalTime =  mPersRunSec;
        long mobTime = mPersRunMobileSec;
        Log.d("ScsCommander", "getRunningMobileTimePercent " + totalTime + " : " + mobTime);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * mobTime) / totalTime );            
        }
        return 0;
    }
    
    @SuppressWarnings("unused")
    private int getRunningNoNetTimePercent()
    {
        long totalTime =  mPersRunSec;
        long noNetTime = mPersRunNoNetSec;
        Log.d("ScsCommander", "getRunningNoNetTimePercent " + totalTime + " : " + noNetTime);
        if ( totalTime != 0 )
        {
            return Math.round( (100.0f * noNetTime) / totalTime );            
        }
        return 0;
    }
    
    /**
     * Loads every window total and count from the default shared preferences, using 0 for any key
     * not yet stored. The stored ports are added to mRemoteVoipPorts without clearing it, so ports
     * already in memory are kept.
     */
    private void readPersistentStats()
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mApp);
        mPersRunSec = p.getInt( TOTAL_SECONDS_APP_RUNNING_KEY, 0);
        mPersRunWifiSec = p.getInt( TOTAL_SECONDS_APP_RUNNING_WIFI_KEY, 0);
        mPersRunNoNetSec = p.getInt( TOTAL_SECONDS_APP_RUNNING_NO_NETWORK_KEY, 0);
        mPersRunMobileSec = p.getInt( TOTAL_SECONDS_APP_RUNNING_MOBILE_KEY, 0);
        
        mPersDiscWifiSec = p.getInt( TOTAL_SECONDS_APP_DISCONNECTED_WIFI_KEY, 0);
        mPersDiscNoNetSec = p.getInt( TOTAL_SECONDS_APP_DISCONNECTED_NO_NET_KEY, 0);
        mPersDiscMobileSec = p.getInt( TOTAL_SECONDS_APP_DISCONNECTED_MOBILE_KEY, 0);
        
        mPersConWifiSec = p.getInt( TOTAL_SECONDS_APP_CONNECTED_WIFI_KEY, 0);
        mPersConMobileSec = p.getInt( TOTAL_SECONDS_APP_CONNECTED_MOBILE_KEY, 0);
        
        mPersOperWifiSec = p.getInt( TOTAL_SECONDS_APP_OPERATIONAL_WIFI_KEY, 0);
        mPersOperMobileSec = p.getInt( TOTAL_SECONDS_APP_OPERATIONAL_MOBILE_KEY, 0);
        
        mPersVoipEnaMobileSec = p.getInt( TOTAL_SECONDS_VOIP_ENABLED_MOBILE_KEY, 0);
        mPersVoipEnaWifiSec = p.getInt( TOTAL_SECONDS_VOIP_ENABLED_WIFI_KEY, 0);
        
        mPersVoipRegWifiSec = p.getInt( TOTAL_SECONDS_VOIP_REGISTERED_WIFI_KEY, 0);
        mPersVoipRegMobileSec = p.getInt( TOTAL_SECONDS_VOIP_REGISTERED_MOBILE_KEY, 0);
        
        mPersCrashReportEvents = p.getInt( TOTAL_CRASH_REPORT_EVENTS_KEY, 0);
        
        mPersDiscEvents = p.getInt( TOTAL_DISCONNECT_EVENTS_KEY, 0);
        mPersConEvents = p.getInt( TOTAL_CONNECT_EVENTS_KEY, 0);
        mPersReconEvents = p.getInt(TOTAL_APP_RECONNECT_EVENTS_KEY, 0);
        mPersOperEvents = p.getInt(TOTAL_OPER_EVENTS_KEY, 0);
        mPersVoipRegEvents = p.getInt(TOTAL_VOIP_REG_EVENTS_KEY, 0);
        mPersVoipSecureRegEvents = p.getInt(TOTAL_VOIP_REG_SECURE_EVENTS_KEY, 0);
        mPersNetEvents = p.getInt(TOTAL_NETWORK_EVENTS_KEY, 0);
        mPersStartEvents = p.getInt(TOTAL_APP_START_EVENTS_KEY, 0);
        mPersRestartEvents = p.getInt(TOTAL_APP_RESTART_EVENTS_KEY, 0);
        mPersShutdownEvents = p.getInt(TOTAL_APP_SHUTDOWN_EVENTS_KEY, 0);
        // Stored as a long, unlike the int totals. 0 means it was never set, and it is replaced
        // below.
        mPersLastClearEvent = p.getLong(LAST_CLEAR_EVENT_KEY, 0);
        String ports = p.getString(APP_VOIP_REG_REMOTE_PORTS_KEY, "");
        parsePortString(mRemoteVoipPorts, ports);
        
        // missing or future clear time restarts the collection interval now
        long now = System.currentTimeMillis() / 1000;
        if ( (mPersLastClearEvent == 0) || (mPersLastClearEvent > now) )
        {
        	// commit writes synchronously, so the new window start is on disk before any poll
        	// compares against it.
        	mPersLastClearEvent = now;
        	//ignore commit result
        	p.edit().putLong( LAST_CLEAR_EVENT_KEY, mPersLastClearEvent).commit();
        }
    }
    
    /**
     * Splits on ':' and adds each token. StringTokenizer skips empty tokens, so an empty string or
     * "::" adds nothing, while "5060:5061" adds two entries. Repeated tokens collapse in the set.
     */
    private void parsePortString(HashSet<String> set, String orig)
    {
    	StringTokenizer st = new StringTokenizer(orig,":");
    	while (st.hasMoreTokens())
    	{
    		String remPort = st.nextToken();
    		set.add(remPort);
    	}
    }
    
    /**
     * The inverse of parsePortString: joins the entries with ':' between them and no trailing
     * separator. The order follows HashSet iteration, so it is not sorted, and an empty set gives
     * an empty string.
     */
    private String toPortString(HashSet<String> set)
    {
    	StringBuffer buff = new StringBuffer();
    	boolean first = true;
    	for (String port : set)
    	{
    		if ( first )
    		{
    			first = false;
    		}
    		else
    		{
    			buff.append(":");
    		}
    		buff.append(port);
    	}
    	return buff.toString();
    }
    
    /**
     * Saves every total and count, the window start and the joined port list in one editor, then
     * commits synchronously, so a later readPersistentStats resumes the same window. It is called
     * on each timer poll, at shutdown and after a window reset. The boolean from commit is not
     * checked.
     */
    private void writePersistentStats()
    {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mApp);
        String ports = toPortString(mRemoteVoipPorts);
        //ignore commit result
        p.edit().
        putInt( TOTAL_SECONDS_APP_RUNNING_KEY, mPersRunSec).
        putInt( TOTAL_SECONDS_APP_RUNNING_WIFI_KEY, mPersRunWifiSec ).
        putInt( TOTAL_SECONDS_APP_RUNNING_NO_NETWORK_KEY, mPersRunNoNetSec ).
        putInt( TOTAL_SECONDS_APP_RUNNING_MOBILE_KEY, mPersRunMobileSec ).
        putInt( TOTAL_SECONDS_APP_DISCONNECTED_WIFI_KEY, mPersDiscWifiSec ).
        putInt( TOTAL_SECONDS_APP_DISCONNECTED_NO_NET_KEY, mPersDiscNoNetSec ).
        putInt( TOTAL_SECONDS_APP_DISCONNECTED_MOBILE_KEY, mPersDiscMobileSec ).
        putInt( TOTAL_SECONDS_APP_CONNECTED_WIFI_KEY, mPersConWifiSec ).
        putInt( TOTAL_SECONDS_APP_CONNECTED_MOBILE_KEY, mPersConMobileSec ).
        putInt( TOTAL_SECONDS_APP_OPERATIONAL_WIFI_KEY, mPersOperWifiSec ).
        putInt( TOTAL_SECONDS_APP_OPERATIONAL_MOBILE_KEY, mPersOperMobileSec ).
        putInt( TOTAL_SECONDS_VOIP_ENABLED_MOBILE_KEY, mPersVoipEnaMobileSec ).
        putInt( TOTAL_SECONDS_VOIP_ENABLED_WIFI_KEY, mPersVoipEnaWifiSec ).
        putInt( TOTAL_SECONDS_VOIP_REGISTERED_WIFI_KEY, mPersVoipRegWifiSec ).
        putInt( TOTAL_SECONDS_VOIP_REGISTERED_MOBILE_KEY, mPersVoipRegMobileSec ).
        putInt( TOTAL_CRASH_REPORT_EVENTS_KEY, mPersCrashReportEvents).
        putInt( TOTAL_DISCONNECT_EVENTS_KEY, mPersDiscEvents ).
        putInt( TOTAL_CONNECT_EVENTS_KEY, mPersConEvents ).
        putInt( TOTAL_APP_RECONNECT_EVENTS_KEY, mPersReconEvents ).
        putInt( TOTAL_OPER_EVENTS_KEY, mPersOperEvents ).
        putInt( TOTAL_VOIP_REG_EVENTS_KEY, mPersVoipRegEvents).
        putInt( TOTAL_VOIP_REG_SECURE_EVENTS_KEY, mPersVoipSecureRegEvents).
        putInt( TOTAL_NETWORK_EVENTS_KEY, mPersNetEvents ).
        putInt( TOTAL_APP_START_EVENTS_KEY, mPersStartEvents ).
        putInt( TOTAL_APP_RESTART_EVENTS_KEY, mPersRestartEvents ).
        putLong( LAST_CLEAR_EVENT_KEY, mPersLastClearEvent ).
        putString(APP_VOIP_REG_REMOTE_PORTS_KEY, ports).
        putInt( TOTAL_APP_SHUTDOWN_EVENTS_KEY, mPersShutdownEvents).
        commit();
    }

}
